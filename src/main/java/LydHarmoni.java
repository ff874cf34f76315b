public class LydHarmoni extends Lyd {

    public String getAlg () {
	return mPrefs.getMsg().getString("Lyd_harmoni_navn");
    }

    public int getType () {
	return 1;
    }

    LydHarmoni (Lyd innLyd, String navn, Prefs prefs) {
	super (innLyd, navn, prefs);
    }

    protected void setKurver () {
	Kurve k = new  Kurve (mPrefs.getMsg().getString("Lyd_harmoni_krv_intervall"), -12.0, 12.0, mUndoSupport);
	k.leggTil (0.0, -4.0);
	k.leggTil (getVarighet(), 4.0);
	mKurveListe.add (k);
	setParamEndret (true);
    }

    protected void setParametre () {
	Parameter p = new Parameter (mPrefs.getMsg().getString("Lyd_harmoni_par_miks"), 0.5, 0.0, 1.0);
	mParameterListe.add (p);
	setParamEndret (true);
    }

    public void lagLyd () {
	System.out.println ("LydHarmoni.lagLyd");

	double hentpos=0.0;	// hvor langt er det hentet i inngangen
        double kvartSin[] = new double[4100];	// kvadrant av sinusfunksjon brukt som vindusvekt
	int indx;
	double indx2;
        for (indx=0; indx<4095; indx++)
           {indx2 = indx>=2048 ? 4096-indx : indx;
            if (indx2<512) indx2=0.0;
            else if (indx2>=1546) indx2=1.0;
            else indx2=(indx2-512)/1024.0;
            kvartSin[indx]=Math.cos(Math.PI/2*(1-indx2));
           }			// funksjonen er fylt ut og kvartSin er klart til bruk
	// The read heads look back up to bredde samples from half the buffer length (5000), so bredde
	// must stay below 5000 or the reads wrap over fresh input; 0.065 s at 48 kHz is 3120.
	int    bufferlengde = 5000*2;	// ringbufferet som transponatet leses fra
	short  bufferet[] = new short[bufferlengde+1000];
	long   inout = 0;	// skriveposisjon i bufferet
	for (indx=0; indx<bufferet.length;indx++) bufferet[indx]=0;	// nullstill bufferet
	double dt=1.0/mSampleRate;
	double t=0.0;		// aktuelt tidspunkt
        double F = Math.log(2)/12;           // konstanten for halvtonebeskrivelsen
	double bredde = 0.065*mSampleRate;   // antall samples i vinduet
	double hentfrek;				// frekvensen det skal hentes fra bufferet
	Kurve k = getKurve(mPrefs.getMsg().getString("Lyd_harmoni_krv_intervall"));	// kurve for intervallet
	long   indx1;
	long   indx5;
	long   indx4;
	double FaseInv;
	double pos;
	double vekt;
	long   tmp1, tmp2;
	double t5;
	int    stillmyk = 5000;		// forsinkelse av tørrlyden i samples

	indx=0;
	while (indx<mNSamples && !Thread.currentThread().isInterrupted()) {
 	    // Interval k in semitones gives ratio exp(k*ln2/12); with k=12 the ratio is 2 and
 	    // hentfrek=-1/bredde, so the phase steps one window per bredde samples.
 	    hentfrek=(1-Math.exp(k.getValue(t)*F))/bredde; // ny frekvens for aktuelt tidspunkt

	    // hentfrek is negative for upward intervals, so FaseInv can be negative; the window lookup
	    // uses its absolute value.
	    FaseInv=hentpos-(int)hentpos;	// fasen til første lesehode
	    pos=bredde*FaseInv+(bufferlengde/2);	// leseposisjon bakover i bufferet
	    indx1=(long)pos;
	    vekt=1-pos+indx1;	// vekten mellom naboverdiene

	    if (indx<mInnLyd.mNSamples) {
	        bufferet[(int)inout]=mInnLyd.mSamples[indx]; // kopier fra inngang til buffer
	    }

	    // Offsets are taken from inout and wrapped once by adding bufferlengde; this only works
	    // while indx1 stays below bufferlengde.
	    indx5=inout-indx1;
	    if (indx5<0) indx5+=bufferlengde;
	    tmp2=bufferet[(int)indx5];			// hent lyden fra buffer
	    indx5=inout-indx1+1;		// neste sampel
	    if (indx5<0) indx5+=bufferlengde;
	    tmp1=bufferet[(int)indx5]-tmp2;		// diff i buffer
	    t5=kvartSin[(int)(Math.abs(FaseInv)*4096)]*(tmp2+vekt*tmp1);	// vektet med vindusfunksjonen

	    // The second head is half a period behind, so where one head's window is near 0 the other
	    // is near 1 and the crossfade hides the jumps.
	    FaseInv=hentpos+0.5-(int)(hentpos+0.5);	// fasen til andre lesehode, en halv periode forskjøvet
	    hentpos=hentpos+hentfrek;		// øk inndeksen

	    pos=bredde*FaseInv+(bufferlengde/2);
	    indx4=(int)pos;
	    vekt=1-pos+indx4;	// vekten mellom naboverdiene

	    indx5=inout-indx4;		// gå inn bufferet
	    if (indx5<0) indx5+=bufferlengde;
	    tmp2=bufferet[(int)indx5];
	    indx5=inout-indx4+1;
	    if (indx5<0) indx5+=bufferlengde;
	    tmp1=bufferet[(int)indx5]-tmp2;		// ta diff
	    t5=t5+kvartSin[(int)(Math.abs(FaseInv)*4096)]*(tmp2+vekt*tmp1);

	    // bland forsinket tørrlyd med transponert lyd
	    if (indx<mInnLyd.mNSamples) {
		double t8=getParameter(mPrefs.getMsg().getString("Lyd_harmoni_par_miks")).getVal();
		// The dry signal is delayed by stillmyk samples, so the first 5000 outputs are silent.
		if (indx<stillmyk) mSamples[indx]=0;
		else mSamples[indx]=(short)((1-t8)*mInnLyd.mSamples[indx-stillmyk]+t8*t5);
	    }

	    inout++;

	    if (inout==bufferlengde)
		inout=0;

	    indx++;
	    t=t+dt;
	    if (indx%1000==0) {
		double proc=(double)indx/mNSamples;
		report(proc);
	    }
	}
	setParamEndret (false);
	setChanged();
	notifyObservers();
    }
}
