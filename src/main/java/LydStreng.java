/**
   Lag lyd: streng
   <p>
   Plukket streng: en forsinkelseslinje fylles med støy og filtreres
   (lavpass og allpass) for hver runde.
   <p>
   Rutiner:<br>
   getAlg: navnet på algoritmen<br>
   getType: hvilken type lydeffekt (0 = lager ny lyd)<br>
   setKurver: default kurve(r)<br>
   setParametre: parametre<br>
   lagLyd: signalbehandlingen<br>
**/

public class LydStreng extends Lyd {

  public String getAlg() { return mPrefs.getMsg().getString("Lyd_streng_navn"); }
  public int getType() { return 0; }

  LydStreng(Lyd innlyd, String id, Prefs prefs) {
    super(innlyd, id, prefs);
  }

  protected void setKurver() {
    // Ingen kurver
  }

  protected void setParametre() {
    Parameter par = new Parameter(mPrefs.getMsg().getString("Lyd_streng_par_amplitude"), 0.7, 0.0, 1.0);
    mParameterListe.add(par);

    par = new Parameter(mPrefs.getMsg().getString("Lyd_streng_par_frekvens"), 220., 10.0, 870.0);
    mParameterListe.add(par);

    par = new Parameter(mPrefs.getMsg().getString("Lyd_streng_par_utdoing"), 20., 1.0, 50.0);
    mParameterListe.add(par);

    // Kurver IKKE endret, men parameteret er
    setParamEndret(true);
  }

  public void lagLyd() {
    System.out.println("LydStreng.lagLyd");

    double feedBackGain,  feedForwardGain, lowPassGain, decay;
    long firstElementPos, numberOfValues;

    double stringFrequency = getParameter(mPrefs.getMsg().getString("Lyd_streng_par_frekvens")).getVal();
    // Samples per string period: at 44100 Hz and 220 Hz this is about 200.45, so the delay line
    // gets 200 cells and the fraction is left to the allpass below.
    double freqToSR = mSampleRate/stringFrequency;
    long delaySR = (long) freqToSR;

    feedBackGain = 1.;
    feedForwardGain = 0.5;
    lowPassGain = .9999;

    double pi = Math.PI;
    double decay60 = getParameter(mPrefs.getMsg().getString("Lyd_streng_par_utdoing")).getVal();
    decay60 = -decay60;
    // Spreads the dB attenuation over every pass of the delay line in the sound's duration: with
    // 20 dB, 220 Hz and 2 s, decay is about 0.9948 per pass, and 440 passes give 0.1, or -20 dB at
    // the end.
    decay60 = (decay60) / ((20. * stringFrequency) * getVarighet());

    decay = Math.pow(10., decay60);  // dempingen

    // c is the gain at the string frequency of an even two-sample average; if that already damps
    // enough, the rest of the loss goes into feedBackGain.
    double c = Math.cos(pi * stringFrequency / mSampleRate); // sjekk stabilitet
    if (decay <= c)  { feedBackGain = decay / c; }
    else {  // ikke stabil: bruk et filter med ett nullpunkt
      double b = Math.cos(2 * pi * stringFrequency / mSampleRate);
      double A, B, C;
      // Solves 2(1-b)S² - 2(1-b)S + (1-decay²) = 0 for the weight S of the filter (1-S) + S·z^-1,
      // whose gain at the string frequency then equals decay; root0 is kept if it lies in (0,
      // 0.5].
      A = 2 - 2 * b;
      B = 2 * b - 2;
      C = 1 - ((decay) * (decay));

      double discriminant, rdisc, denominator, root0, root1;

      discriminant = ((B * B) - 4 * A * C);
      rdisc = (Math.sqrt (discriminant));
      denominator = 2*A;
      root0 = (-B + rdisc) / denominator;
      root1 = (-B - rdisc) / denominator;

      if (root0 > 0.0 && root0 <= 0.5)  { feedForwardGain = root0; }
      else { feedForwardGain = root1; }
    }

    // The one-zero filter adds about feedForwardGain samples of delay, so the integer delay drops
    // by one when the total would exceed the period.
    double smooth = delaySR + feedForwardGain;
    if (smooth > freqToSR) {  // kort ned forsinkelsen slik at tonehøyden holdes
      delaySR -= 1;
      smooth = delaySR + feedForwardGain;
    }

    // The leftover fraction d is made up by a first-order allpass with coefficient (1-d)/(1+d); d
    // = 0.45 gives about 0.38.
    double a = (freqToSR - smooth);  // allpass-koeffisient for brøkdelsforsinkelsen
    a = (1. - a)/(1. + a);

    // lag lyd bare når filtrene er stabile
    if (!(feedForwardGain <= 0. || feedForwardGain > .50 || feedBackGain < 0. || feedBackGain > 1
          || Math.abs(a) > 1)) {

      // Excitation is noise in (-0.975, 0.975), shifted to zero mean and scaled so its peak equals
      // the amplitude parameter.
      double delayBuffer[] = new double[(int)delaySR];

      for (int z = 0; z < delaySR; z++) {
        delayBuffer[z] = 1.95 * (Math.random()-.5);
      }

      double sum=0.;
      for (int b=0;b<delaySR;b++)  {
        sum += delayBuffer[b];
      }
      double average = sum/delaySR;

      for (int b=0;b<delaySR;b++)  {
        delayBuffer[b] = delayBuffer[b]-average;
      }

      double max=0.;
      for (int b=0;b<delaySR;b++)  {
        if (max<Math.abs(delayBuffer[b]))  { max=Math.abs(delayBuffer[b]); }
      }

      double normalizer = getParameter(mPrefs.getMsg().getString("Lyd_streng_par_amplitude")).getVal();
      normalizer = normalizer / max;

      for (int b=0;b<delaySR;b++)  {
        delayBuffer[b] = delayBuffer[b] * normalizer;
      }

      double pickDecay=1.-feedForwardGain;
      double lagIn=0., lagOut=0., allPassTemp=0.;

      numberOfValues = 0;
      long n = 0;

      while (n < mNSamples && !Thread.currentThread().isInterrupted()) {
        // Cycles through the delay line, one cell per output sample; each cell is clipped to [-1,
        // 1], written as a 16-bit sample, then replaced by its filtered value.
        for (firstElementPos = 0; (firstElementPos < delaySR) && (n < mNSamples); n++, firstElementPos++) {

	  if (delayBuffer[(int)firstElementPos]>1) delayBuffer[(int)firstElementPos]=1;
	  if (delayBuffer[(int)firstElementPos]<-1) delayBuffer[(int)firstElementPos]=-1;
          mSamples[(int) n] = (short) (delayBuffer[(int) firstElementPos] * 32767.);

	  numberOfValues += 1;

	  if (numberOfValues == 1024)  {
	    numberOfValues = 0;
	  }

	  // Lowpass over this cell and the previous one (lagIn), scaled by feedBackGain.
	  double allPassIn = feedBackGain * (pickDecay * (delayBuffer[(int) firstElementPos]) + feedForwardGain * (lagIn));
	  lagIn = delayBuffer[(int) firstElementPos];
	  // Allpass y = a(x - y_prev) + x_prev, where lagOut holds x_prev and allPassTemp y_prev.
	  allPassTemp = a * (allPassIn - allPassTemp) + lagOut;
	  delayBuffer[(int) firstElementPos] = allPassTemp;

          lagOut = allPassIn;
        }
        if ((double) n / 1000 == (int) (n / 1000)) report((double) n / mNSamples);
      }

      Object fid = null;
    }

    // Reached even when the filter check failed and no samples were written.
    setParamEndret(false);
    setChanged();
    notifyObservers();
  }

} // class LydStreng
