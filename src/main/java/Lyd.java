import com.softsynth.jsyn.EnvelopePlayer;
import com.softsynth.jsyn.LineOut;
import com.softsynth.jsyn.PanUnit;
import com.softsynth.jsyn.SampleReader_16V1;
import com.softsynth.jsyn.Synth;
import com.softsynth.jsyn.SynthEnvelope;
import com.softsynth.jsyn.SynthException;
import com.softsynth.jsyn.SynthSample;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;
import java.util.Observable;

import javax.swing.Timer;

/**
*  Klasse for \u00e5 lagre lydinformasjon
*/
abstract class Lyd extends Observable
{
	// Objektvariabler
	// Lyd jeg er inne i, null hvis ingen
	protected Lyd mInnLyd = null;
	// ID for lyd, en for hvert tonesett
	protected String  mID        = null;
	// Navn p\u00e5 lyden
	protected String  mNavn      = null;
	// Start-tidspunkt for lyden
	protected double  mStartTime = 0;
	// Start-tidspunkt for originalen av lyden
	protected double  mOrigStartTime = 0;
	// Lengde av lyden
	protected double  mVarighet  = 4;
	// Samplerate for lyden
	protected double  mSampleRate = 44100;
	// Antall samples
	protected int     mNSamples  = 0;
	// Selve samplene
	protected short mSamples[] = null;
	
	// Kurver (DSP-funksjoner) i lyden, vha. LinkedList enkel S\u00f8ke-algoritme
	protected LinkedList  mKurveListe     = null;
	// Parametre i lyden
	protected LinkedList  mParameterListe = null;
	// Er parametrene endret?
	private boolean   mParamEndret = false;
	// Skal lyden lagres?
	private boolean   mIsDirty     = false;
	// Amp-kurven
	private Kurve     mAmpKurve    = null;
	// Pan-kurven
	private Kurve     mPanKurve    = null;
	// Maks verdi i samplene
	// Noe mindre enn maks short-verdi
	private short   mMaxVal     = 32200;	
	// Min verdi i samplene
	// Noe st\u00f8rre enn min short-verdi
	private short   mMinVal     = 0;
	// Er lyden stoppet?
	private boolean   mIsStopped   = true;
	// Er lyden pauset?
	private boolean   mIsPaused    = false;
	// Spilletidspunktmarkør
	private Markor    mSpilleMarkor = null;
	
	// Preferanser i programmet
	protected Prefs     mPrefs     = null;
	// Støtte for angring
	protected UndoSupport mUndoSupport = new UndoSupport();

	// For avspilling
	// Spill-timer
	private Timer           mPlayTimer = null;
	// Tider for spill-timer
	private TimerHit        mTimerHit  = null;
	// Timer-resultat
	private int             mTimerUpdate = 100;
	// For å holde tritt med spillposisjonen
	private double					mPauseTime = 0;
	private double					mPauseDiff = 0;
	// Samples i SynthSample-format
	private SynthSample     mSynthSample = null;
	// For å spille av signalet
	public SampleReader_16V1 mSamplePlayer = new SampleReader_16V1();
	// For å spille av amp-kurven
	public EnvelopePlayer   mAmpEnvPlayer  = new EnvelopePlayer();
	// For å spille av pan-kurven
	public EnvelopePlayer   mPanEnvPlayer  = new EnvelopePlayer();
	// For å spille av signalet med panorering
	public PanUnit          mPanUnit       = new PanUnit();
	// Utgang til høyttaleren
	private LineOut         mLineOut       = new LineOut();
		
  /**
   * Returnerer algoritmen som benyttes
   */
  abstract String getAlg();

  /**
   * Returnerer lydtypen
   */
  abstract int getType();

	/**
	* Setter kurvene for lyden
	* Brukes når lyden hentes fra fil eller skal tegnes.
	* Hvis konstruktøren får med seg en annen lyd av samme type,
	* kopieres kurvene over og denne metoden trenges ikke.
	*/
	abstract void setKurver();

	/**
	* Setter parametrene for lyden
	* Brukes når lyden hentes fra fil eller skal tegnes.
	* Hvis konstruktøren får med seg en annen lyd av samme type,
	* kopieres parametrene over og denne metoden trenges ikke.
	*/
	abstract void setParametre();

	// Generer lyden
	abstract void lagLyd();

	/**
	* Konstruktør
	*/
	Lyd(Lyd innLyd, String id, Prefs prefs) {
		mPrefs     = prefs;
		// Opprett nytt ID hvis det ikke er angitt
		if (id==null || id.equals(""))
			// Bruk innLyd hvis denne er med
			if (innLyd != null)
				mID = innLyd.mID;
			// Ellers bruk klassens toString
			else
				mID     = getAlg()+"-"+this.toString();
		else
			mID     = id;
			
		// The name is the part of the ID before the first "-". An ID without "-" is used as it is.
		if (innLyd!=null)
			// Bruk navn fra innLyd
			mNavn   = innLyd.getNavn();
		else {
			// Trekk ut navnet fra ID
			if (mID.indexOf("-") != -1)
				mNavn = mID.substring(0, mID.indexOf("-"));
			else
				mNavn = mID;
		}

		// opprettNy copies mID and mNavn from innLyd again when innLyd is not null. It also calls
		// the abstract setKurver and setParametre, which run before any field initialisers in a
		// subclass.
		opprettNy(innLyd);
	}

	/**
	* Gjør opp til f.eks. å fjerne referanser til observers
	*/
	public void cleanup() {
		// Drops the link to the source sound and to all observers so that neither is kept alive
		// through this object.
		mInnLyd = null;
		deleteObservers();
	}

	/**
	* Brukes for å opprette nye lyder, eventuelt som kopi av en annen lyd.
	*/
	public void opprettNy(Lyd innLyd) {
		System.out.println("Lyd.opprettNy");

		mInnLyd = innLyd;
		
		if (innLyd!=null) {
			System.out.println("Lyd.opprettNy,innLyd alg:"+innLyd.getAlg());
			// Sett aktuelle variable
			mID        = innLyd.mID;
			mNavn      = innLyd.mNavn;
			mStartTime = innLyd.mStartTime;
			mVarighet  = innLyd.mVarighet;
			// The original start time is taken from the start time of innLyd, not from its
			// mOrigStartTime.
			mOrigStartTime = innLyd.mStartTime;
			mSampleRate = innLyd.mSampleRate;
			mParamEndret = innLyd.mParamEndret;
		}

		// Opprett spillemarkør
		mSpilleMarkor = new Markor();
		
		// Opprett nytt samplebufferet
		allokerSamples();

		// Kopier samplene fra innLyd så langt det er plass
		if (innLyd!=null)
			for (int i=0;
						i<mNSamples
					&& i<innLyd.mNSamples;
					i++)
				mSamples[i] = innLyd.mSamples[i];

		// Opprett amp-kurven, konstant 1
		allocAmpKurve();
		mAmpKurve.leggTil(0.0, 1.0);
		mAmpKurve.leggTil(mVarighet, 1.0);
		mAmpKurve.setColor(Color.green);
		// Opprett pan-kurven, konstant 0
		allocPanKurve();
		mPanKurve.leggTil(0.0, 0.0);
		mPanKurve.leggTil(mVarighet, 0.0);
		mPanKurve.setColor(Color.red);

		// Opprett parameter- og kurve-lister uansett
		mKurveListe = null;
		mKurveListe = new LinkedList();
		mParameterListe = null;
		mParameterListe = new LinkedList();
		
		// Hvis innLyd har samme algoritme, kopier kurver og parametre
		if (	innLyd!=null
			&&	innLyd.getAlg().equals(getAlg())) {
			kopierKurver(innLyd);
			kopierParametre(innLyd);
		} else {
			// Sett kurvene fra beskrivelsene i konstruktøren
			setKurver();
			 
			// Sett parametrene fra beskrivelsene i konstruktøren
			setParametre();
		}

		// Skriv ut noen variable til kontroll
		System.out.println("Lyd.opprettNy,mStartTime :"+mStartTime);
		System.out.println("Lyd.opprettNy,mVarighet  :"+mVarighet);
		System.out.println("Lyd.opprettNy,mSampleRate:"+mSampleRate);
		System.out.println("Lyd.opprettNy,mNSamples  :"+mNSamples);

		// Ikke skittent objekt, venter fremdeles
		mIsDirty = false;

		// Ikke spillende
		mIsStopped = true;
		mIsPaused = false;
		
		setChanged();
		notifyObservers();
	}

	/**
	* Setter referanse til angre-holder
	*/
	public void setUndoSupport(UndoSupport u) {
		mUndoSupport = u;
		if (mAmpKurve!=null)
			mAmpKurve.setUndoSupport(u);
		if (mPanKurve!=null)
			mPanKurve.setUndoSupport(u);
		// mKurveListe has to be set already. It is null before opprettNy or resetLister has run.
		for (int i=0; i<mKurveListe.size(); i++) {
			Kurve kurve = (Kurve) mKurveListe.get(i);
			kurve.setUndoSupport(u);
		}
	}

	/**
	* Allokerer ampKurven
	*/
	public Kurve allocAmpKurve() {
		mAmpKurve = new Kurve(
						mPrefs.getMsg().getString("DSP2_amp"),
						0.0,
						1.0,
						mUndoSupport);
		return mAmpKurve;
	}

	/**
	* Allokerer panKurven
	*/
	public Kurve allocPanKurve() {
		mPanKurve = new Kurve(
						mPrefs.getMsg().getString("DSP2_pan"),
						-1.0,
						1.0,
						mUndoSupport);
		return mPanKurve;
	}

	/**
	* Allokerer varianbler til parametre og kurver
	*/
	public void resetLister() {
			mKurveListe = null;
			mKurveListe = new LinkedList();
			mParameterListe = null;
			mParameterListe = new LinkedList();
	}

	/**
	* Se etter riktig kurve
	*/
	Kurve finnKurve(String navn) {
		// Se i alle kurver
		for (int i=0; i<mKurveListe.size(); i++) {
			Kurve k = (Kurve) mKurveListe.get(i);
			// Sammenlign og returner hvis likt
			if (navn.equals(k.getNavn()))
				return k;
		}
		// Ikke funnet kurven
		return null;
	}

	/**
	* Se etter riktig parameter
	*/
	Parameter finnParameter(String navn) {
		// Se gjennom alle parametrene
		for (int i=0; i<mParameterListe.size(); i++) {
			Parameter p =  (Parameter) mParameterListe.get(i);
			// Sammenlign og returner hvis like
			if (navn.equals(p.getName()))
				return p;
		}
		// Ikke funnet parameteren
		return null;
	}

	/**
	* Kopierer alle kurvene
	*/
	private void kopierKurver(Lyd innLyd) {
		// Amp-kurven
		Kurve origA = innLyd.getAmpKurve();
		Kurve kopiA = new Kurve(
							origA.getNavn(),
							origA.getMinY(), origA.getMaxY(),
							mUndoSupport);
		kopiA.setColor(origA.getColor());

		for (int j=0; j<origA.getSize(); j++)
			kopiA.leggTil(
				origA.get(j).x, origA.get(j).y);
		mAmpKurve = kopiA;

		// Pan-kurven
		Kurve origP = innLyd.getPanKurve();
		Kurve kopiP = new Kurve(
							origP.getNavn(),
							origP.getMinY(), origP.getMaxY(),
							mUndoSupport);
		kopiP.setColor(origP.getColor());

		for (int j=0; j<origP.getSize(); j++)
			kopiP.leggTil(
				origP.get(j).x, origP.get(j).y);
		mPanKurve = kopiP;
		
		// Andre kurver
		for (int i=0; i<innLyd.mKurveListe.size(); i++) {
			Kurve orig = (Kurve) innLyd.mKurveListe.get(i);
			Kurve kopi = new Kurve(
								orig.getNavn(),
								orig.getMinY(), orig.getMaxY(),
								mUndoSupport);
			kopi.setColor(orig.getColor());

			for (int j=0; j<orig.getSize(); j++)
				kopi.leggTil(
					orig.get(j).x, orig.get(j).y);
			mKurveListe.add(kopi);
		}
	}

	/**
	* Kopierer alle verdiene
	*/
	private void kopierParametre(Lyd innLyd) {
		// Kopier alle parametre
		for (int i=0; i<innLyd.mParameterListe.size(); i++) {
			Parameter orig = (Parameter) innLyd.mParameterListe.get(i);
			// Lag en kopi av gammel parameter
			Parameter kopi = new Parameter(
						orig.getName(),
						orig.getVal(),
						orig.getMin(),
						orig.getMax());
			// Legg til parameter
			mParameterListe.add(kopi);
		}
	}

	/**
	* Setter verdien til en parameter, for å kunne endre parameter
	* i klienten uten lokale variable.
	*/
	public void setParameter(String navn, double val) {
		// Let gjennom alle parametrene
		for (int i=0; i<mParameterListe.size(); i++) {
			Parameter p = (Parameter) mParameterListe.get(i);
			// Sammenlign navnene
			if (	p.getName().equals(navn)
				// Sjekk om det er noen endring
				&& 	p.getVal() != val) {
				p.setVal(val);
				System.out.println("Lyd.setParameter "+navn+"="+val);
				// Sett endring
				mParamEndret = true;
				// Tegn på nytt
				setChanged();
				notifyObservers();
				break;
			}
		}
	}

	/**
	* Sette paramEndret-variabel
	*/
	public void setParamEndret(boolean endret) {
		mParamEndret = endret;
	}

	/**
	* Setter spilletidspunktet (i sekunder)
	*/
	public void setSpilleMarkor(double p) {
		// An unchanged position returns early, so observers are not notified on every timer tick
		// while the position stays the same.
		if (p == mSpilleMarkor.getFraVerdi())
			return;

		mSpilleMarkor.setFraVerdi(p);
		// Samme til
		mSpilleMarkor.setTilVerdi(p);
		
		setChanged();
		notifyObservers();
	}

	/**
	* Gir et nytt navn til lyden
	*/
	public void setNavn(String navn) {
		mNavn = navn;
	}

	/**
	* Setter start-tidspunktet for lyden
	*/
	public void setStartTime(double startTime) {
		setStartTime(startTime, false);
	}

	/**
	* Setter start-tidspunktet for lyden
	*/
	public void setStartTime(double startTime, boolean isPlaying) {
		// Returns early when nothing changed, so the sound is not marked dirty for nothing.
		// Negative times are clamped to 0 below.
		if (startTime == mStartTime)
			return;
		
		if (startTime < 0)
			// Null er startverdi
			startTime = 0;
		System.out.println("Lyd.setStartTime:"+startTime
			+",var:"+mStartTime);

		mStartTime = startTime;

		// Skitten lyd
		mIsDirty = true;

		// Tegne på nytt
		if (!isPlaying)
			return;
		
		setChanged();
		notifyObservers();
	}

	/**
	* Setter lengden på lyden
	*/
	public void setVarighet(double lengde) {
		if (lengde == mVarighet)
			return;
		
		System.out.println("Lyd.setVarighet:"+lengde
			+",var:"+mVarighet);
		mVarighet = lengde;

		// Initkurvene
		for (int i=0; i<mKurveListe.size(); i++) {
			Kurve kurve  = (Kurve) mKurveListe.get(i);
			// Sett kurvens lengde
			kurve.setVarighet(lengde);
		}

		mAmpKurve.setVarighet(lengde);
		mPanKurve.setVarighet(lengde);

		// Signaler forandring
		mParamEndret = true;
		
		// Skitten lyd
		mIsDirty = true;

		// Tegne kurvene på nytt
		setChanged();
		notifyObservers();
	}

	/**
	* Setter samplerate
	*/
	public void setSampleRate(double sampleR) {
		if (sampleR == mSampleRate)
			return;

		// Sett variabel
		mSampleRate = sampleR;
		
		mParamEndret = true;
		
			// Skitten lyd
			mIsDirty = true;
		
		// Tegne på nytt
		setChanged();
		notifyObservers();
	}

	/**
	* Samplene
	*/
	public void setSampleVal(int i, short sample) {
		// Ingenting om det lille bufferet ble for lite
		if (i >= mNSamples)
			return;
		mSamples[i] = sample;
	}

	/**
	* Samplene
	*/
	public void setSamples(short[] samples) {
		// Sett samplene
		mSamples = samples;
		// Tallet må være lik n=mVarighet*mSampleRate
		mNSamples = samples.length;
		// Merk at varigheten kan gå litt fort
		mVarighet = mNSamples / mSampleRate;
	}

	/**
	* Setter sample
	*/
	public void setSample(SynthSample sample) {
		// The rate must be set before the duration so that the duration, frames divided by rate,
		// and the buffer size from allokerSamples agree with the sample. Both setters notify
		// observers, while the buffer is still the old size.
		setSampleRate(sample.getSampleRate());
		setVarighet(sample.getNumFrames() / sample.getSampleRate());
		// Opprett samplene
		allokerSamples();

		System.out.println("Lyd.setSample,getNumFrames:"+sample.getNumFrames());
		System.out.println("Lyd.setSample,mStartTime :"+mStartTime);
		System.out.println("Lyd.setSample,mSamples:"+mNSamples);
		System.out.println("Lyd.setSample,mVarighet:"+mVarighet);
		
		// Les samplene
		sample.read(0, mSamples, 0, sample.getNumFrames());

		// Skitten lyd
		mIsDirty = true;
	}

	/**
	* Oppretter arrayen med samples
	* Lengden på den er gitt av lengden mVarighet i sekunder.
	*/
	public void allokerSamples() {
		// Opprett nye samples
		mNSamples = (int) (mSampleRate * mVarighet) + 1;
		System.out.println("Lyd.allokerSamples,mNSamples:"+mNSamples);
		mSamples = null;
		mSamples = new short[mNSamples];
	}

	/**
	* Resetter skitten bit, f.eks. når lyden har blitt lagret
	*/
	public void setClean() {
		mIsDirty = false;
	}
	
	/**
	* Viser framdrift
	*/
	protected void report(double d) {
		try {
			setChanged();
			// Progress is sent to observers as a percent. 0.25 becomes 25.0.
			notifyObservers(new Double(100*d));

			// Gi andre tråder sjansen til å oppdatere
			Thread.sleep(1);
		} catch(InterruptedException e) {
			// Sett avbruddet igjen, så lagLyd stopper
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Setter verdier i en shortbuffer for bruk i JSyn.
	 * @param delay  Tiden til avspilling starter.
	 * @param offset Tiden i mSamples der avspillingen skal starte.
	 * @param amp    Skal ampKurven brukes?
	 * @param pan    Skal panKurven brukes?
	 */
	public void enqueue(double delay, double offset, boolean amp, boolean pan) {
		// Wrapped again on every call, so later edits to mSamples are picked up the next time the
		// sound is queued.
		mSynthSample = new SynthSample(mNSamples);
		mSynthSample.write(mSamples);

		// A new reader on every call. The old one is not reused, so connections set up by earlier
		// calls do not carry over to it.
		mSamplePlayer = new SampleReader_16V1();

		// Sett samples
		if (mNSamples > 0 && mSynthSample != null) {
			mSamplePlayer.rate.set(mSampleRate);
			// Kontroller startposisjon
			if (offset < 0)
				offset = 0;
			// Offset in seconds becomes a frame index. An offset of 1.5 at 44100 Hz starts at
			// frame 66150. Indexes past the end are clamped to the last frame, so at least one
			// frame is always queued.
			int startFrame = (int) (offset*mSampleRate);
			if (startFrame >= mNSamples)
				startFrame = mNSamples - 1;
			// The delay in seconds becomes a JSyn tick time. With a tick rate of 689 and a delay
			// of 0.5 the sample starts about 344 ticks after the current tick count.
			int startTime = (int) (Synth.getTickCount() + delay * Synth.getTickRate());
			// Queues from startFrame to the end of the buffer, so the frame count is mNSamples
			// minus startFrame and is never zero or negative after the clamp above.
			mSamplePlayer.samplePort.queue(startTime, mSynthSample, startFrame, mNSamples-startFrame );
		}

		// Sett ampKurve i enveloppen hvis det er ønskelig
		if (amp) {
			// The curve is flattened into x,y pairs for SynthEnvelope. A curve with 2 points gives
			// 4 doubles: x0, y0, x1, y1.
			double[] dataAmp = new double[mAmpKurve.getSize()*2];
			for (int i=0; i<dataAmp.length; i+=2) {
				dataAmp[i] = mAmpKurve.get(i/2).x;
				dataAmp[i+1] = mAmpKurve.get(i/2).y;
			}
	
			// Merk at enveloppen (SynthEnvelope) bruker double-arrays
			SynthEnvelope envelope = new SynthEnvelope(dataAmp);
	
			mAmpEnvPlayer  = new EnvelopePlayer();
			mAmpEnvPlayer.envelopePort.queue(envelope);
			mAmpEnvPlayer.output.connect(mSamplePlayer.amplitude);
		}

		// Sett panKurven i enveloppen hvis det er ønskelig
		if (pan) {
			mPanUnit = new PanUnit();
			double[]  dataPan = new double[mPanKurve.getSize()*2];
			for (int i=0; i<dataPan.length; i+=2) {
				dataPan[i] = mPanKurve.get(i/2).x;
				dataPan[i+1] = mPanKurve.get(i/2).y;
			}

			SynthEnvelope envelopePan = new SynthEnvelope(dataPan);
			mPanEnvPlayer  = new EnvelopePlayer();
			mPanEnvPlayer.envelopePort.queue(envelopePan);
			mPanEnvPlayer.output.connect(mPanUnit.pan);

			// Only in the pan case does the sample output go through the pan unit. Otherwise the
			// caller connects mSamplePlayer.output itself.
			mSamplePlayer.output.connect( mPanUnit.input );
		}
	}

	/**
	* Spiller av lyden
	*/
	public void play() {
		System.out.println("Lyd.play");
		System.out.println("mStartTime :"+mStartTime);
		System.out.println("mVarighet  :"+mVarighet);
		System.out.println("mSampleRate:"+mSampleRate);
		System.out.println("mNSamples  :"+mNSamples);

		// stopp runs first so that an earlier timer and reader are shut down before new ones are
		// made. Note that stopp sets mSamplePlayer to null, and enqueue creates it again.
		try {
			// Ta bort evnt. forrige spilling
			stopp();

			mIsStopped = false;
			mIsPaused  = false;

			// Start playtimer for å holde styr på tiden
			mOrigStartTime = Synth.getTickCount();
			mPauseTime     = 0;
			mPauseDiff     = 0;
			mTimerHit  = new TimerHit();
			mPlayTimer = new Timer(mTimerUpdate, mTimerHit);
			mPlayTimer.setInitialDelay(0);

			// Fire inn lydene
			enqueue(0, 0, false, false);

			// The mono sample output goes to both channels of the line out, left (0) and right
			// (1).
			mSamplePlayer.output.connect(0, mLineOut.input, 0);
			mSamplePlayer.output.connect(0, mLineOut.input, 1);

			// The envelope and pan players from the field initialisers or from earlier enqueue
			// calls are also started, even though this call asks for neither amp nor pan.
			mAmpEnvPlayer.start(Synth.getTickCount());
			mPanEnvPlayer.start(Synth.getTickCount());
			mPanUnit.start(Synth.getTickCount());

			mSamplePlayer.start(Synth.getTickCount());
			mLineOut.start(Synth.getTickCount());

			// Start timeren
			mPlayTimer.start();

			setChanged();
			notifyObservers();
		} catch(SynthException sex) {
			String feil = "Lyd.play: JSyn error\n"
				+sex.getMessage() + "\n"
				+sex.getLocalizedMessage() + "\n"
				+sex.toString();
			System.out.println(feil);
			// If JSyn fails, the state falls back to stopped so that isPlaying reports false.
			mIsStopped = true;
			mIsPaused  = false;
		}
	}

	/**
	* Pauser lydavspillingen
	*/
	public synchronized void pause() {
		// Paused counts as neither playing nor stopped. isPlaying returns false while paused.
		mIsStopped = false;
		mIsPaused  = true;

		// Stopp lydavspillingen
		if (mSamplePlayer != null)
			mSamplePlayer.stop();
		
		// Stopp timeren
		if (mPlayTimer != null)
			mPlayTimer.stop();
		mPlayTimer = null;

		mPauseTime = Synth.getTickCount();

		setChanged();
		notifyObservers();
	}

	/**
	* Gjenopptar lydavspillingen
	*/
	public synchronized void resume() {
		mIsStopped = false;
		mIsPaused  = false;

		// Beregn pausetid
		mPauseTime = Synth.getTickCount()- mPauseTime;
		mPauseDiff += mPauseTime;

		// Start lydavspillingen
		if (mSamplePlayer != null)
			mSamplePlayer.start();
		
		// Start ny timer for å holde styr på tiden
		mTimerHit  = new TimerHit();
		mPlayTimer = new Timer(mTimerUpdate, mTimerHit);
		mPlayTimer.setInitialDelay(0);
		mPlayTimer.start();

		setChanged();
		notifyObservers();
	}

	/**
	* Stopper spilling av lyden
	*/
	public void stopp() {
		if (mPlayTimer != null)
			mPlayTimer.stop();

		mPlayTimer = null;
		mIsStopped = true;
		mIsPaused  = false;
		try {
			mLineOut.stop();
			if (mSamplePlayer != null) {
				mSamplePlayer.stop();
				mSamplePlayer.samplePort.clear();
				mSamplePlayer = null;
			}

			// Nullstille markør og pause-tider
			mPauseTime = 0;
			mPauseDiff = 0;
			// setSpilleMarkor notifies observers only if the marker actually moved, and
			// notifyObservers below is called in any case.
			setSpilleMarkor(0);

			setChanged();
			notifyObservers();
		} catch(SynthException sex) {
			String feil = "Lyd.stopp: JSyn error\n"
				+sex.getMessage() + "\n"
				+sex.getLocalizedMessage() + "\n"
				+sex.toString();
			System.out.println(feil);
		}
	}

	/**
	 * Klasse for å gi trykk i timeren for avspilling
	 */
	private class TimerHit implements ActionListener {
		private double  mPlayTime  = 0;
		
		public double getTime() {
			return mPlayTime;
		}

		// Kalt fra timeren
		public void actionPerformed(ActionEvent e) {
			// Spilletiden, korrigert for pausetidsdifferansen
			mPlayTime = (Synth.getTickCount() - mOrigStartTime - mPauseDiff) / Synth.getTickRate();
			
			setSpilleMarkor(mPlayTime);

			// Hvis tiden er ute, stop spillingen
			if (mSpilleMarkor.getFraVerdi() >= mVarighet)
				stopp();
		}
	}


	/**
	* Returnerer innerLyden
	*/
	public Lyd getInnLyd() {
		return mInnLyd;
	}


	/**
	* Returnerer navnet til lyden
	*/
	public String getNavn() {
		return mNavn;
	}

	/**
	* Returnerer tonesett-ID
	*/
	public String getID() {
		return mID;
	}

	/**
	* Returnerer starttidspunktet
	*/
	public double getStartTime() {
		return mStartTime;
	}

	/**
	* Returnerer lengden på lyden
	*/
	public double getVarighet() {
		return mVarighet;
	}

	/**
	* Returnerer samplerate
	*/
	public double getSampleRate() {
		return mSampleRate;
	}

	/**
	* Returnerer antall samples
	*/
	public int getNSamples() {
		return mNSamples;
	}

	/**
	* Returnerer sample-arrayen
	*/
	public short[] getSamples() {
		return mSamples;
	}

	/**
	* Returnerer samplene
	*/
	public short getSample(int i) {
		// Reads past the end return silence, 0, instead of throwing.
		return i<mNSamples?mSamples[i]:0;
	}

	/**
	* Returnerer ampKurven
	*/
	public Kurve getAmpKurve() {
		return mAmpKurve;
	}

	/**
	* Returnerer panKurven
	*/
	public Kurve getPanKurve() {
		return mPanKurve;
	}

	/**
	* Returnerer maksverdien for lydstyrken
	*/
	public short getMaxVal() {
		return mMaxVal;
	}


	/**
	* Returnerer kurvelisten
	*/
	public LinkedList getKurveListe() {
		return mKurveListe;
	}

	/**
	* Returnerer parameterlisten
	*/
	public LinkedList getParameterListe() {
		return mParameterListe;
	}

	/**
	* Har parametrene endret seg?
	*/
	public boolean isParamEndret() {
		return mParamEndret;
	}

	/**
	* Er lyden skitten, dvs. å foretrekke å lagre?
	*/
	public boolean isDirty() {
		return mIsDirty;
	}

	/**
	* Spilles lyden?
	*/
	public boolean isPlaying() {
		return (!mIsPaused && !mIsStopped);
	}

	/**
	* Er lyden pauset?
	*/
	public boolean isPaused() {
		return mIsPaused;
	}

	/**
	* Er lyden stoppet?
	*/
	public boolean isStopped() {
		return mIsStopped;
	}

	/**
	* Returnerer spilletidsmarkøren
	*/
	public Markor getSpilleMarkor() {
		return mSpilleMarkor;
	}

	/**
	* Hent riktig kurve
	*/
	public Kurve getKurve(String navn) {
		// Se gjennom alle kurver-en
		for (int i=0; i<mKurveListe.size(); i++) {
			// Hent en kurve fra mKurveListe
			Kurve k = (Kurve) mKurveListe.get(i);
			// Sammenlign og returner hvis like
			if (k.getNavn().equals(navn))
				return k;
		}
		// Ikke funnet kurven
		return null;
	}

	/**
	* Hent y-verdien for en gitt x-verdi i den angitte kurven
	*/
	public double getValue(String navn, double x) {
		double y = 0;
		Kurve k = getKurve(navn);
		if (k!= null)
			y = k.getValue(x);
		return y;
	}

	/**
	* Returnerer input-parametre
	*/
	public Parameter getParameter(String navn) {
		for (int i=0; i<mParameterListe.size(); i++) {
			Parameter p = (Parameter) mParameterListe.get(i);
			if (p.getName().equals(navn))
				return p;
		}
		// Ikke funnet parameteren
		return null;
	}
}
