import java.awt.Color;

//-------------------------------------------------------------------------------------------------
// Klasse for lydfilter objekter
//-------------------------------------------------------------------------------------------------
public class LydFilter extends Lyd
{

  //-----------------------------------------------------------------------------------------------
  // Returner navn på algoritmen
  //-----------------------------------------------------------------------------------------------
  public String getAlg() { return(mPrefs.getMsg().getString("Lyd_filter_navn")); }

  //-----------------------------------------------------------------------------------------------
  // Returner type lyd (1 - audiofilter)
  //-----------------------------------------------------------------------------------------------
  public int getType() { return(1); }

  //-----------------------------------------------------------------------------------------------
  // Konstruktør
  //-----------------------------------------------------------------------------------------------
  LydFilter(Lyd innLyd, String navn, Prefs prefs)
  {
    super(innLyd,navn,prefs);

  } // constructor (lydfilter)

  //-----------------------------------------------------------------------------------------------
  // Lag kurvene
  //-----------------------------------------------------------------------------------------------
  protected void setKurver()
  {
    Kurve kurve;

    // Frekvenskurve
    kurve = new Kurve(mPrefs.getMsg().getString("Lyd_filter_krv_frekvens"), 
                      20.0, 5000.0, mUndoSupport);
    // Frequency curve is limited to 20-5000 and runs from 1000 at the start down to 100 at the end
    // of the sound.
    kurve.leggTil(0.0,1000.0);
    kurve.leggTil(getVarighet(),100.0);
    kurve.setColor(Color.red);
    mKurveListe.add(kurve);

    // Q/dempningskurve
    kurve = new Kurve(mPrefs.getMsg().getString("Lyd_filter_krv_qfaktor"), 
                      0.5, 10.0, mUndoSupport);
    // Values on this curve are Q, not damping; lagLyd turns them into damping as 1/Q, so the 0.5
    // lower bound gives at most damping 2.
    kurve.leggTil(0.0,0.7);
    kurve.leggTil(getVarighet(),5.0);
    kurve.setColor(Color.blue);
    mKurveListe.add(kurve);

    // A new curve list marks the parameters as changed, so the sound is made again before it is
    // used.
    setParamEndret(true);

  } // setKurver (LydFilter)

  //-----------------------------------------------------------------------------------------------
  // Lag parametre
  //-----------------------------------------------------------------------------------------------
  protected void setParametre()
  {
    Parameter param;

    // Algoritme: 0 - lavpass, 1 - høypass, 2 - båndpass, 3- båndstopp
    param = new Parameter("AlgIdx",0.0);
    mParameterListe.add(param);

    setParamEndret(true);

  } // setParametre (LydFilter)

  //-----------------------------------------------------------------------------------------------
  // Lag lyd for aktuelle verdier av kurver og parametre 
  //-----------------------------------------------------------------------------------------------
  public void lagLyd()
  {
    System.out.println("LydFilter.lagLyd");

    double time;
    double bp,lp,hp,in;
    double dt,w;
    double f,q;
    double gain;
    Kurve frekvensKurve;
    Kurve qKurve;
    long t;
    int algIdx;

    // Sett startverdier
    lp = 0.0;
    bp = 0.0;
    // One sample step in seconds; time moves forward by this amount so the curves are read at the
    // right point.
    dt = 1.0/mSampleRate;
    // Radians per Hz for one sample. With 44100 Hz, f=1000 gives about 0.142 as the tuning factor.
    w = 2*Math.PI/mSampleRate;

    // Verdifiltrering
    gain = 0.5;             

    // Starttid
    time = 0.0;

    // Hent kurver
    frekvensKurve = getKurve(mPrefs.getMsg().getString("Lyd_filter_krv_frekvens"));
    qKurve = getKurve(mPrefs.getMsg().getString("Lyd_filter_krv_qfaktor"));

    // Kjør filter
    t = 0;
    // Checking for an interrupt on every sample lets a new computation stop this one part way
    // through; the samples already written stay in mSamples.
    while  ((t < mNSamples) && (!Thread.currentThread().isInterrupted()))
    {

      // Finn faktisk sweep etc på aktuell 'time'
      q = 1.0/qKurve.getValue(time);
      f = frekvensKurve.getValue(time)*w;

      // Filter
      in = mInnLyd.getSample((int)t);
      // This is a state-variable filter. lp has to be updated from the old bp before hp is worked
      // out, and bp after that; a different order changes the response.
      lp = lp + f*bp;
      hp = in - lp - q*bp;
      bp = bp + f*hp;

      // Velg utgang fra filtertypene eller en kombinasjon
      algIdx = (int)(getParameter("AlgIdx").getVal());
      switch (algIdx)
      {

        case 0:
          // Lavpass
          mSamples[(int)t] = (short)(lp*gain);
          break;

        case 1:
          // Høypass
          mSamples[(int)t] = (short)(hp*gain);
          break;

        case 2:
          // Båndpass
          mSamples[(int)t] = (short)(bp*gain);
          break;

        case 3:
          // Båndstopp
          mSamples[(int)t] = (short)((lp+hp)*gain);
          break;

      } // switch (algIdx)

      // Klart for neste sample
      t++;
      time += dt;

      // Status
      if (t/1000.0 == (int)(t/1000))
        report((double)t/mNSamples);

    } // while

    // Parametre lest, kan sette endret status
    setParamEndret(false);

    // Må initialisere endringsindikator slik at views kan oppdateres
    setChanged();
    notifyObservers();

  } // lagLyd (Lydfilter)

} // LydFilter klassen
