import java.awt.Color;

/**
   Lag lyd: spektrumskift
   <p>
   Skifter alle frekvenskomponentene i innlyden med et antall Hz som er gitt
   av kurven, ved hjelp av FFT-analyse og -syntese.
   <p>
   Rutiner:<br>
   getAlg: navnet på algoritmen<br>
   getType: hvilken type lydeffekt (1 = behandler innlyden)<br>
   setKurver: default kurve(r)<br>
   setParametre: parametre<br>
   lagLyd: signalbehandlingen<br>
**/

public class LydSpektrumSkift extends Lyd  {

  public String getAlg() { return mPrefs.getMsg().getString("Lyd_spektskift_navn"); }
  public int getType() { return 1; }

  LydSpektrumSkift(Lyd innlyd, String id, Prefs prefs) {
    super(innlyd, id, prefs);
  }

  protected void setKurver() {
    // Lag ny kurve (med navn)
    Kurve krv = new Kurve(mPrefs.getMsg().getString("Lyd_spektskift_krv_frekvens"), -1000., 1000., mUndoSupport);
    // Legg til start- og sluttpunkt
    krv.leggTil(0, -844.);
    // The default curve sweeps the shift linearly from -844 Hz at the start to +844 Hz at the end,
    // inside the curve's -1000..1000 range.
    krv.leggTil(getVarighet(), 844.);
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
    System.out.println("LydSpektrumSkift.lagLyd");

    // The frame is 1024 samples with 8-fold overlap, so each pass advances 128 samples; at 44100
    // Hz a bin is about 43 Hz wide.
    int N = 1024;
    int osamp = 8;
    int fftFrameSize = N;
    int stepSize = fftFrameSize/osamp;
    int gInFIFOLatency = stepSize;
    int gRover = fftFrameSize/2;
    int fftSize = N/2;
    double gInFIFO[] = new double[fftFrameSize];
    double gAnaWin[] = new double[fftFrameSize];
    double gOutWin[] = new double[fftFrameSize];
    double gFFTworksp[] = new double[N];
    double gAnaFreq[] = new double[N+2];
    double gSynMagn[] = new double[N/2+1];
    double gSynFreq[] = new double[N/2+1];
    double gLastPhase[] = new double[513];
    double gSumPhase[] = new double[513];
    double gOutFIFO[] = new double[2048];

// initialisering
    Utils.makewindows(gAnaWin, gOutWin, fftFrameSize, N, gInFIFOLatency);
    for(int i=0;i<2048;i++) gOutFIFO[i]=0;
    for(int i=0;i<513;i++) {
      gLastPhase[i]=0;
      gSumPhase[i]=0;
    }
    // frekvensavstand mellom to FFT-bins
    double freqPerBin = mSampleRate / N;
    Int inFifoLatencyI = new Int(-1);
    Int inSampleNrI = new Int(0);
    Int outSampleNrI = new Int(0);

    int inOffset = -fftFrameSize;
    int outOffset = -fftFrameSize*gInFIFOLatency/stepSize;
    boolean ferdig = false;
    Kurve krvFrekvens = getKurve(mPrefs.getMsg().getString("Lyd_spektskift_krv_frekvens"));

    while (!ferdig && !Thread.currentThread().isInterrupted()) {
      outOffset += gInFIFOLatency;
      inOffset += stepSize;
      // les inn neste blokk; slutt når innlyden er brukt opp
      ferdig = Utils.shiftin(gInFIFO, fftFrameSize, stepSize, inFifoLatencyI, mInnLyd.mSamples, inSampleNrI, mInnLyd.mNSamples);
      // shiftin returns true only once no input is left in the block, which ends the loop before
      // analysis; a partially filled last block is still processed.
      if (ferdig) break;

// vindu og re,im-fletting
      Utils.fold(gInFIFO,gAnaWin,fftFrameSize,gFFTworksp,N,inOffset);

// ***************** ANALYSE *******************
      Utils.rfft(gFFTworksp, fftSize, 1);

// beregn amplitude og frekvens
      Utils.convert(gFFTworksp, gAnaFreq, fftSize, stepSize, (int)mSampleRate, gLastPhase);

// ***************** BEHANDLING *******************
      double t = inSampleNrI.value / mSampleRate;
      double freq = krvFrekvens.getValue(t);

      // The accumulator must be cleared every frame, otherwise a loud component from an earlier
      // frame would block quieter ones in the same bin.
      for (int fo_k = 0; fo_k <= fftSize; fo_k++) {
	gSynMagn[fo_k]=0;
      }
      for (int fo_k = 0; fo_k <= fftSize; fo_k++) {
	// Each bin is an interleaved pair: even index holds magnitude, odd index holds frequency in
	// Hz, so the shift adds the curve value to the odd slot.
	gAnaFreq[2*fo_k+1] += freq; // skift frekvensen
        // demp komponenter under 20 Hz
        if(gAnaFreq[2*fo_k+1]<20) {
          // Below 20 Hz the magnitude is scaled linearly by frequency/20, so a component shifted
          // to 10 Hz keeps half its strength and anything at or below 0 Hz is zeroed or inverted.
          gAnaFreq[2*fo_k] *= gAnaFreq[2*fo_k+1] / 20.;
        }

	// behold den sterkeste komponenten i hver bin
	if(gAnaFreq[2*fo_k+1]>0. &&  gAnaFreq[2*fo_k+1]<mSampleRate/2.) {
          // Shifted components are rebinned to the nearest bin by rounding; the range check above
          // keeps the index between 0 and fftSize, so the 513-entry arrays are never overrun.
          int bin = (int) ( .5+gAnaFreq[2*fo_k+1]/freqPerBin);
          if (gAnaFreq[2*fo_k] > gSynMagn[bin]) {
            gSynMagn[bin] = gAnaFreq[2*fo_k];
            gSynFreq[bin] = gAnaFreq[2*fo_k+1];
          }
	}
      }
// legg resultatet tilbake i fletteformat
      for (int i = 0; i <= fftSize; i++) {
        // gSynFreq is not cleared per frame, so an empty bin keeps its last frequency, but its
        // magnitude is zero.
        gAnaFreq[2*i+1]=gSynFreq[i];
        gAnaFreq[2*i]=gSynMagn[i];
      }

// ***************** SYNTESE *******************
      Utils.unconvert(gAnaFreq, gFFTworksp, fftSize, gInFIFOLatency, (int)mSampleRate, gSumPhase);

// invers transform
      Utils.rfft(gFFTworksp, fftSize, 0);

      Utils.overlapadd(gFFTworksp, N, gOutWin, gOutFIFO, fftFrameSize, outOffset);
      Utils.shiftout(fftFrameSize, gInFIFOLatency, outOffset, gOutFIFO, mSamples, outSampleNrI);

      report(t/mVarighet);
    }

    setParamEndret(false);
    setChanged();
    notifyObservers();
  }

}
