import java.awt.Color;

/**
   Lag lyd: sus
   <p>
   Tilfeldig støy der amplituden styres av en kurve (naturlig logaritme
   av amplituden).
   <p>
   Rutiner:<br>
   getAlg: navnet på algoritmen<br>
   getType: hvilken type lydeffekt (0 = lager ny lyd)<br>
   setKurver: default kurve(r)<br>
   setParametre: parametre<br>
   lagLyd: signalbehandlingen<br>
**/

public class LydSus extends Lyd {

  public String getAlg() { return mPrefs.getMsg().getString("Lyd_sus_navn"); }
  public int getType() { return 0; }

  LydSus(Lyd innlyd, String id, Prefs prefs) {
    super(innlyd, id, prefs);
  }

  protected void setKurver() {
    // Lag ny kurve (med navn)
    Kurve krv = new Kurve(mPrefs.getMsg().getString("Lyd_sus_krv_amplitude"), 1, Math.log(20000.), mUndoSupport);
    // Legg til start- og sluttpunkt
    krv.leggTil(0, Math.log(20000.));
    krv.leggTil(getVarighet(), 1);
    krv.setColor(Color.blue);
    // Legg kurven i listen
    mKurveListe.add(krv);
    // Kurver og parametere er endret
    setParamEndret(true);
  }

  protected void setParametre() {
    // Gjoer ingenting
  }

  public void lagLyd() {
    System.out.println("LydSus.lagLyd");
// Her skjer selve signal-behandlingen

    double t = 0;
    double dt = 1./mSampleRate;

    Kurve krvAmplitd = getKurve(mPrefs.getMsg().getString("Lyd_sus_krv_amplitude"));
    for(int i = 0; i < mNSamples && ! Thread.currentThread().isInterrupted(); i++) {
      double calc_ampl = Math.exp(krvAmplitd.getValue(t));
      // Random values lie in -0.5..0.5, so the peak sample is half of the exponent's value, at
      // most 10000 for the default curve.
      mSamples[i] = (short)(calc_ampl*(Math.random()-.5));
      t = t + dt;
      // Progress is reported every 1000 samples; integer division makes the comparison true only
      // at multiples of 1000.
      if((double)i/1000==i/1000) report((double)i/mNSamples);
    }


    setParamEndret(false);
    setChanged();
    notifyObservers();
  }

} // class LydSus
