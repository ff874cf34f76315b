/**
   Lag lyd: strekk
   <p>
   Strekker innlyden i tid: overlappende blokker med vindu legges ut med fast
   avstand, mens lesingen i innlyden flytter seg blokklengde/strekkfaktor
   (pluss litt tilfeldig variasjon) for hver blokk.
   <p>
   Rutiner:<br>
   getAlg: navnet på algoritmen<br>
   getType: hvilken type lydeffekt (1 = behandler innlyden)<br>
   setKurver: default kurve(r)<br>
   setParametre: parametre<br>
   lagLyd: signalbehandlingen<br>
**/

public class LydStrekk extends Lyd {

  public String getAlg() { return mPrefs.getMsg().getString("Lyd_strekk_navn"); }
  public int getType() { return 1; }

  LydStrekk(Lyd innlyd, String id, Prefs prefs) {
    super(innlyd, id, prefs);
  }

  protected void setKurver() {
    // Ingen kurver
  }

  protected void setParametre() {
    Parameter par = new Parameter(mPrefs.getMsg().getString("Lyd_strekk_par_strekkfaktor"), 2., 0., 9.9);
    mParameterListe.add(par);
    // Kurver IKKE endret, men parameteret er
    setParamEndret(true);
  }

  public void lagLyd() {
    System.out.println("LydStrekk.lagLyd");
    // Her skjer selve signal-behandlingen

    double strekkFaktor = getParameter(mPrefs.getMsg().getString("Lyd_strekk_par_strekkfaktor")).getVal();

    // tabulerer vinduet: 4096 punkter, stiger fra 0 til 1 og er flatt i midten
    double dwin[] = new double[4100];
    // The window has 4096 points: zero for the first and last 512, one from 1536 to 2560, and a
    // quarter-cosine ramp between.
    for (int i=0;i<=4095;i++) {
      int d2 = (i<2048) ? i : 4096-i;
      double dw;
      if (d2<512)
	dw=0;
      else if (d2>=1536)
	dw=1;
      else dw=(d2-512)/1024.;
      // The cosine of the linear ramp gives a sine-shaped rise, so two blocks placed 2048 apart
      // overlap on their ramps.
      dwin[i]=Math.cos((1-dw)*(Math.PI/2));
    }

    double de_phs=0;
    int wi_phs=0;
    for (int i=0;i<mNSamples;i++) mSamples[i]=0;

    while (wi_phs<mNSamples && !Thread.currentThread().isInterrupted()) {
      int inn=(int)de_phs;
      int slutt=wi_phs+4095;
      if (slutt>=mNSamples) slutt=mNSamples-1;
      // legg til en blokk med vindu
      for (int ut=wi_phs; ut<slutt; ut++) {
	// Output past the input's end is left silent rather than read out of bounds. A factor of 0
	// moves the read position infinitely far, to the largest int, and inn++ then wraps negative.
	if (ut<mNSamples && inn>=0 && inn<mInnLyd.mNSamples && ut-wi_phs<4100) {
	  // The product is cast to short before halving, so values above 32767 wrap before the
	  // division.
	  mSamples[ut] += (short)(mInnLyd.mSamples[inn]*dwin[ut-wi_phs])/2;
	}
	inn++;
      }
      // neste blokk
      de_phs += 2048./strekkFaktor + Math.random()*200;
      wi_phs += 2048;
      report((double)wi_phs/mNSamples);
    }

    setParamEndret(false);
    setChanged();
    notifyObservers();
  }

} // class LydStrekk
