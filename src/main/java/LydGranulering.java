/*
 * Granular synthesis: the output is built by adding many short, faded copies of the input sound
 * ("grains") into mSamples. setKurver creates ten curves spanning the sound's duration, and lagLyd
 * reads each one at the current output time by the same message-bundle name, so names used in both
 * methods must stay identical. For each grain, lagLyd picks a start point a random amount back in
 * the input, a resampling step from pitch, a random resonant filter and a random gain. It then
 * adds the interpolated, faded samples into the output, clipped to the short range. Finally it
 * clears the parameter-changed flag and notifies observers.
 */
import java.awt.Color;

//-------------------------------------------------------------------------------------------------
// Klasse for lydgranulering objekter
//-------------------------------------------------------------------------------------------------
public class LydGranulering extends Lyd
{

  //-----------------------------------------------------------------------------------------------
  // Returner navn på algoritmen
  //-----------------------------------------------------------------------------------------------
  public String getAlg() { return (mPrefs.getMsg().getString("Lyd_granulering_navn")); }

  //-----------------------------------------------------------------------------------------------
  // Returner type lyd (1 - audiofilter)
  //-----------------------------------------------------------------------------------------------
  public int getType() { return (1); }

  //-----------------------------------------------------------------------------------------------
  // Konstruktør
  //-----------------------------------------------------------------------------------------------
  LydGranulering(Lyd innLyd, String navn, Prefs prefs) 
  {
    super (innLyd,navn,prefs);

  } // constructor (lydgranulering)

  //-----------------------------------------------------------------------------------------------
  // Lag kurvene
  //-----------------------------------------------------------------------------------------------
  protected void setKurver () 
  {
    Kurve kurve;

    // Grain
    kurve = new Kurve (mPrefs.getMsg().getString("Lyd_granulering_krv_grain"), 
                      0.01, 1.0, mUndoSupport);
    // Each curve gets a bundle name, a lower and upper limit and two points, at time 0 and at
    // getVarighet(). Grain size is in seconds, because lagLyd multiplies it by mSampleRate, so
    // this one runs from 0.1 s down to 0.04 s.
    kurve.leggTil (0.0, 0.1);
    kurve.leggTil (getVarighet(), 0.04);
    kurve.setColor(Color.green);
    mKurveListe.add(kurve);

    // Overlap
    kurve = new Kurve (mPrefs.getMsg().getString("Lyd_granulering_krv_overlap"), 
                      0.5, 30.0, mUndoSupport);
    // Grains start grainSize/overlap seconds apart in the output. An overlap of 1 makes grains
    // just touch; with a grain of 0.1 s and overlap 2 the next grain starts 0.05 s later.
    kurve.leggTil (0.0, 1.0);
    kurve.leggTil (getVarighet(), 20.0);
    kurve.setColor(Color.yellow);
    mKurveListe.add(kurve);

    // Stretch
    kurve = new Kurve (mPrefs.getMsg().getString("Lyd_granulering_krv_stretch"), 
                      0.5, 10.0, mUndoSupport);
    // Stretch divides the step of outTime, which sets where in the input grains are read. A
    // stretch of 5 makes the input position advance at one fifth of the output position's speed.
    kurve.leggTil (0.0, 1.0);
    kurve.leggTil (getVarighet(), 5.0);
    kurve.setColor(Color.pink);
    mKurveListe.add(kurve);

    // Pitch
    kurve = new Kurve (mPrefs.getMsg().getString("Lyd_granulering_krv_pitch"), 
                      -24.0, 24.0, mUndoSupport);
    // lagLyd turns this value into a read step of 2^(value/12), so -12 gives 0.5 (reads half as
    // fast) and 12 gives 2.0.
    kurve.leggTil (0.0, -12.0);
    kurve.leggTil (getVarighet(), 12.0);
    kurve.setColor(Color.blue);
    mKurveListe.add(kurve);

    // Range
    kurve = new Kurve (mPrefs.getMsg().getString("Lyd_granulering_krv_range"), 
                      0.0, 2.0, mUndoSupport);
    // Range is the largest distance in seconds that a grain's read start may lie before outTime.
    kurve.leggTil (0.0, 0.1);
    kurve.leggTil (getVarighet(), 0.04);
    kurve.setColor(Color.cyan);
    mKurveListe.add(kurve);

    // Splice
    kurve = new Kurve (mPrefs.getMsg().getString("Lyd_granulering_krv_splice"), 
                      0.005, 0.5, mUndoSupport);
    // Splice is the fade-in and fade-out length in seconds at each end of a grain.
    kurve.leggTil (0.0, 0.01);
    kurve.leggTil (getVarighet(), 0.1);
    kurve.setColor(Color.white);
    mKurveListe.add(kurve);

    // Pitch Random
    kurve = new Kurve (mPrefs.getMsg().getString("Lyd_granulering_krv_pitchrandom"), 
                      0.0, 24.0, mUndoSupport);
    // Pitch random is added to the pitch as a uniform offset of ±value before the power of two is
    // taken, so 2 means up to ±2 of the same units.
    kurve.leggTil (0.0, 2.0);
    kurve.leggTil (getVarighet(), 18.0);
    kurve.setColor(Color.gray);
    mKurveListe.add(kurve);

    // Filter Random
    kurve = new Kurve (mPrefs.getMsg().getString("Lyd_granulering_krv_filterrandom"), 
                      0.0, 100.0, mUndoSupport);
    // Filter random is a percentage. lagLyd scales a random 0..1 by it to get the wet/dry mix of
    // the per-grain filter, and 0 switches the filter off.
    kurve.leggTil (0.0, 10.0);
    kurve.leggTil (getVarighet(), 70.0);
    kurve.setColor(Color.orange);
    mKurveListe.add(kurve);

    // Amp Random
    kurve = new Kurve (mPrefs.getMsg().getString("Lyd_granulering_krv_amprandom"), 
                      0.0, 100.0, mUndoSupport);
    // Amp random is a percentage of gain spread: the grain gain is 0.1×(1 ± value/100×r) with r in
    // 0..1.
    kurve.leggTil (0.0, 10.0);
    kurve.leggTil (getVarighet(), 70.0);
    kurve.setColor(Color.red);
    mKurveListe.add(kurve);

    // Position Random / scatter
    kurve = new Kurve (mPrefs.getMsg().getString("Lyd_granulering_krv_scatter"), 
                      0.0, 1.0, mUndoSupport);
    // Scatter is a fraction of the grain spacing grainSize/overlap by which a grain's output start
    // is pushed forward at random.
    kurve.leggTil (0.0, 0.1);
    kurve.leggTil (getVarighet(), 0.9);
    kurve.setColor(Color.black);
    mKurveListe.add(kurve);

    // Marks the curves as changed; lagLyd sets the flag back to false once it has read them.
    setParamEndret (true);
  
  } // setKurver (LydGranulering)
  
  //-----------------------------------------------------------------------------------------------
  // Lag parametre
  //-----------------------------------------------------------------------------------------------
  protected void setParametre () 
  {
    // Ingen parametre i denne lydalgoritmen!
  
  } // setParametre (LydGranulering)
  
  //-----------------------------------------------------------------------------------------------
  // Lag lyd for aktuelle verdier av kurver og parametre 
  //-----------------------------------------------------------------------------------------------
  public void lagLyd() 
  {
    System.out.println("LydGranulering.lagLyd");

    int t;
    double in;
    double time;
    double filterRandom;
    double grainSize,grainLoop;
    double overlap,stretch;
    double outTime;
    double outPos;
    int inPos;
    double readPos;
    int i,idx;
    double fade,ampFaktor;
    double random;
    double spliceLen;
    int spliceSamples;
    double pitchRandom;
    double ampRandom;
    double mix;
    double reportNum;
    double scatterPos;
    double kvartstones;
    double grainPos;
    double filterW,filterQ;
    double filterOut,filterIntegrator;
    int outLoop;

    //--------------------------------------------------------------------------------------------//
    // Initier
    //--------------------------------------------------------------------------------------------//

    // Tid i utlyden
    outTime = 0.0;

    // Posisjon for neste grain i utlyden
    outPos = 0.0;

    // Høyeste sample skrevet
    outLoop = 0;

    // Starting at 0 makes the first loop test just outTime < duration. Later tests use the grain
    // size of the previous grain.
    grainSize = 0.0;

    // Progresjon
    reportNum = 0.0;

    //--------------------------------------------------------------------------------------------//
    // Tidsloop
    //--------------------------------------------------------------------------------------------//

    while ((!Thread.currentThread().isInterrupted()) && (outTime + grainSize < getVarighet ())) 
    {

    //--------------------------------------------------------------------------------------------//
    // Parametre og random
    //--------------------------------------------------------------------------------------------//

    // Grainstørrelse gjeldende
    grainSize = getValue (mPrefs.getMsg().getString("Lyd_granulering_krv_grain"), outTime);

    // Grainoverlapp
    overlap = getValue (mPrefs.getMsg().getString("Lyd_granulering_krv_overlap"), outTime);

    // Stretch
    stretch = getValue (mPrefs.getMsg().getString("Lyd_granulering_krv_stretch"), outTime);

    // Frekvens
    kvartstones=getValue (mPrefs.getMsg().getString("Lyd_granulering_krv_pitch"), outTime);

    // Spread = hvor langt tilbake i lydfila kan vi gå?
    random = getValue (mPrefs.getMsg().getString("Lyd_granulering_krv_range"), outTime);

    // Splicelengde (interpolasjonslengde mellom lydbiter)
    spliceLen = getValue (mPrefs.getMsg().getString("Lyd_granulering_krv_splice"), outTime);

    // Pitch random
    pitchRandom = getValue (mPrefs.getMsg().getString("Lyd_granulering_krv_pitchrandom"), outTime);

    // Filter random
    filterRandom = getValue (mPrefs.getMsg().getString("Lyd_granulering_krv_filterrandom"), outTime);

    // Amp random
    ampRandom = getValue (mPrefs.getMsg().getString("Lyd_granulering_krv_amprandom"), outTime);

    // Scatter
    scatterPos = getValue (mPrefs.getMsg().getString("Lyd_granulering_krv_scatter"), outTime);

    // Beregn frekvensjustering
    kvartstones=Math.pow (2.0,(kvartstones+pitchRandom*(2.0*Math.random()-1.0))/12.0);

    // Beregn ampjustering
    ampFaktor=(1.0+ampRandom*(2.0*Math.random()-1.0)/100.0)*0.1;

    // Splicelengde i sample
    spliceSamples=(int)(spliceLen*mSampleRate); 
    // The grain must hold a full fade-in plus fade-out. With a splice of 0.1 s and a grain of 0.04
    // s, the grain becomes 0.2 s.
    if (grainSize < spliceLen * 2.0)
      grainSize = spliceLen * 2.0;

    //--------------------------------------------------------------------------------------------//
    // Neste grain hentes et stykke tilbake fra gjeldende tid, men innenfor lydfila
    //--------------------------------------------------------------------------------------------//

    // Gå tilbake
    time = outTime-random*(Math.random());

    // Er vi innafor lydfila?
    if (time < 0.0)
      time = outTime;
    // time is outTime minus range×U, with U random in 0..1. If that falls before the start, the
    // grain reads from outTime itself: outTime 0.05, range 0.1, U 0.8 gives -0.03, so 0.05 is
    // used.
    inPos = (int)(time*mSampleRate);

    //--------------------------------------------------------------------------------------------//
    // Behandle grain
    //--------------------------------------------------------------------------------------------//

    readPos=0.0;
    // The output start is outPos converted to samples, moved forward by a random scatter.
    t=(int)((outPos+scatterPos*(Math.random())*grainSize/overlap)*mSampleRate);
    // The filter state is reset for each grain so it starts from rest. Its centre is 70×2^(7U) Hz,
    // between 70 and 8960 Hz, converted to radians per sample. Its damping 1/(20·mix+2.8) falls
    // from about 0.357 at mix 0 to about 0.044 at mix 1.
    filterOut=0.0;
    filterIntegrator=0.0;

    // Filterfrekvens
    filterW = 2.0*Math.PI*(70.0*Math.pow (2.0,7.0 * Math.random ()))/mSampleRate;

    // Intensitet på filter
    mix = filterRandom*Math.random()/100.0;

    // Dempning (1/Q)
    filterQ = 1.0 / (mix*20.0 + 2.8);

    // Hvor mange sample
    grainLoop = mSampleRate * grainSize;

    // i counts samples into the grain and shapes the fade. The fade rises from 0 to 2 along 1−cos
    // over spliceSamples, stays at 2, then falls back to 0 over the last spliceSamples. in keeps
    // its last value when the input check below fails.
    i=0;
    in=0.0;

    // The grain stops at the end of the output, when the read position comes within two samples of
    // this sound's own length, or after grainLoop samples (inclusive). The input's own length is
    // checked separately at each read.
    while  ((t < mNSamples) && 
            (Math.ceil(readPos+inPos) < mNSamples-2) && 
            (i <= grainLoop) && 
            (!Thread.currentThread().isInterrupted())) 
    {

      //----------------------------------------------------------------------------------------//
      // Aktuell posisjon i grain (0 - 1)
      //----------------------------------------------------------------------------------------//

      grainPos = i / grainLoop;

      //----------------------------------------------------------------------------------------//
      // Ampjustering over grain:
      //   stig i starten, flatt i midten, fall mot slutten
      //----------------------------------------------------------------------------------------//

      if (i < spliceSamples)
        fade = 1.0 - Math.cos (Math.PI * i / spliceSamples);
      else if (i < grainLoop - spliceSamples)
        fade = 2.0;
      else
        fade = 1.0 + Math.cos (Math.PI * (i - grainLoop + spliceSamples) / spliceSamples);

      //----------------------------------------------------------------------------------------//
      // Hent inndata med lineær interpolering
      //----------------------------------------------------------------------------------------//

      idx = (int)Math.floor(readPos);
      // Linear interpolation between two neighbouring input samples: readPos 3.25 gives
      // 0.75×s[3+inPos] + 0.25×s[4+inPos].
      if (idx+inPos < mInnLyd.mNSamples && idx+1+inPos < mInnLyd.mNSamples)
        in=mInnLyd.mSamples[idx+inPos]*(idx+1-readPos)+
           mInnLyd.mSamples[idx+1+inPos]*(readPos-idx);

      //----------------------------------------------------------------------------------------//
      // Filtrer dersom random filter er aktivert
      //----------------------------------------------------------------------------------------//

      if (filterRandom != 0.0) 
      {
        // A state-variable filter: filterIntegrator holds the low-pass state and filterOut the
        // band-pass state. The output blends dry input with the band-pass by mix, so mix 0.3 gives
        // 70% dry and 30% filtered.
        filterIntegrator = filterIntegrator + filterW * filterOut;
        filterOut = filterOut + filterW * (in - filterIntegrator - filterQ * filterOut);
        in=in*(1.0-mix) + filterOut*mix;
      }

      //----------------------------------------------------------------------------------------//
      // Legg grainet til gjeldende sample
      //----------------------------------------------------------------------------------------//

      // The sum is clipped to the short range rather than wrapping round
      mSamples[t] = (short)Math.max(-32768, Math.min(32767, mSamples[t] + in * fade * ampFaktor));

      // outLoop records the highest output index written so far.
      if (t > outLoop)
        outLoop = t;

      //----------------------------------------------------------------------------------------//
      // Neste sample
      //----------------------------------------------------------------------------------------//

      t++;
      // The read position moves by the pitch ratio per output sample, so a ratio of 2 covers twice
      // the input span in the same grain length.
      readPos = readPos+kvartstones;
      i++;

    } // while grain

    //--------------------------------------------------------------------------------------------//
    // Klart for neste grain
    //--------------------------------------------------------------------------------------------//

    outTime = outTime + grainSize / (overlap * stretch); 
    // With a grain of 0.1, overlap 2 and stretch 5, outPos moves 0.05 s and outTime moves 0.01 s,
    // so later grains read input that lags further behind their output position.
    outPos  = outPos  + grainSize / overlap; 

    // Status
    if (reportNum / 10.0 == (int)(reportNum / 10.0))
      report (outTime / mVarighet);
    // Progress is reported on grains 0, 10, 20 and so on, as outTime over the total duration.
    reportNum += 1.0;

    } // while time

    //--------------------------------------------------------------------------------------------//
    // Parametre lest, endre status
    //--------------------------------------------------------------------------------------------//

    setParamEndret(false);

    //--------------------------------------------------------------------------------------------//
    // Fortell interessante objekter at vi er klare med ny lyd
    //--------------------------------------------------------------------------------------------//

    setChanged();
    // Observers are told only after the whole grain loop ends and the changed flag is cleared, so
    // views redraw from finished samples.
    notifyObservers();
   
  } // lagLyd (LydGranulering)
    
} // LydGranulering klassen
