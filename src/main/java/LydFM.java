import java.awt.Color;

/**
 * LydFM.java
 * 
 * Genererer lyd med frekvensmodulasjon.
 *
 * Lydalgoritme frekvensmodulasjon.
 * f-kurva gjev berefrekvensen. a-kurva gjev basisamplitudekurva, 
 * medan c/m-parameteren gjev fast forhold mellom berefrekvensen og modulasjonsfrekvensen. 
 * I-kurva ('indeks') gjev modulasjonsindeksen.
 *
 */
public class LydFM extends Lyd {
	// Fabrikkmetode initialisering
	public String getAlg() {return mPrefs.getMsg().getString("Lyd_fm_navn");}
			
	/**
	 * Type 0 marks a generating algorithm.
	 */
	public int getType() {return 0;} //Algoritme
		
	LydFM (Lyd l, String s, Prefs p) {
			super(l, s, p);
	}
		  
	// Metode for å sette inn standard kurver -------------------------------------
	protected void setKurver(){
		// Berefrekvenskurve (hertz)
		Kurve k = new Kurve(mPrefs.getMsg().getString("Lyd_fm_krv_frekvens"), Math.log(20), Math.log(5000), mUndoSupport);
		k.leggTil(0, Math.log(297)); 
		k.leggTil(getVarighet(), Math.log(297)); 
		k.setColor(Color.red);
		mKurveListe.add(k);
		  
		// Amplitudekurve
		k = new Kurve(mPrefs.getMsg().getString("Lyd_fm_krv_amplitude"), Math.log(1), Math.log(20000), mUndoSupport);
		k.leggTil(0, Math.log(19990)); 
		k.leggTil(getVarighet(), Math.log(138));
		k.setColor(Color.blue);
		mKurveListe.add(k);
		
		// Indeks 
		k = new Kurve(mPrefs.getMsg().getString("Lyd_fm_krv_indeks"), 0.1, 20, mUndoSupport);
		// The index falls from 20 to 1, so the spectrum starts bright and narrows toward a
		// near-pure sine.
		k.leggTil(0, 20); 
		k.leggTil(getVarighet(), 1); 
		k.setColor(Color.green);
		mKurveListe.add(k); 
		
		setParamEndret(true);
	}
	   
	   // Metode for å sette inn standard parametere ----------------------------------
	protected void setParametre() {
			Parameter p;
			  
			// Algoritmeparametere
			p = new Parameter(mPrefs.getMsg().getString("Lyd_fm_par_cm"), 1.42, 0, 2);
			mParameterListe.add(p);

			setParamEndret(true);
		 }
		   
		   // Metode for å starte lydgenerering -------------------------------------------
		 public void lagLyd() {
			 System.out.println("LydFM.lagLyd");
			 double t, dt;
			 double phiC, phiCp, phiM, phiMp;
			 double dCdt, dMdt, dp;
			 double x;
			 double omegaInv;
			 double stp, dp1, dpv;
			 
			 // Sett inn initialverdier
			 omegaInv = 2*Math.PI/mSampleRate;
			 dt = 1.0/mSampleRate;
			 t = 0;
			 phiCp = 0;
			 phiM = 0; phiMp = 0;
			 stp = 0;
			 dp1 = 0; dpv = 0;
			 
			 // Hent kurver
			 Kurve fKurve = getKurve(mPrefs.getMsg().getString("Lyd_fm_krv_frekvens"));
			 Kurve aKurve = getKurve(mPrefs.getMsg().getString("Lyd_fm_krv_amplitude"));
			 Kurve IKurve = getKurve(mPrefs.getMsg().getString("Lyd_fm_krv_indeks"));
			
			 // Generer lyd for alle tidssky
			 for(int i=0; i<mNSamples && !Thread.currentThread().isInterrupted(); i++) {
			 // Integrer fasevinklar for bere og modulator
			 dCdt = Math.exp(fKurve.getValue(t))*omegaInv; // Frekvens i hertz
			 // Uses the modulator phase from before this step, so both oscillators use phases from
			 // the same instant.
			 dp = IKurve.getValue(t)*Math.sin(phiMp);
			 // Reads the parameter on every sample, so its value is fixed for the whole render
			 // only if nothing changes it meanwhile.
			 dMdt = dCdt * getParameter(mPrefs.getMsg().getString("Lyd_fm_par_cm")).getVal();
			 phiM = phiMp + dMdt;
			 phiMp = phiM;
		    
			 // FM-signal
			 x = Math.sin(phiCp + dp);
			 phiC = phiCp + dCdt;
			 phiCp = phiC;
			 
			 // Amplitudemodulasjon og konvertering til short 16-bit
			 mSamples[i] = (short) (Math.exp(aKurve.getValue(t))*x);
			 
			 // Øk tid og utfør evt. oppdatering av progressbar
			 t = t+dt;
			 if (i/1000.0 == i/1000) report((double)i/mNSamples); 
			 }
			  
			 // Sett paramEndret til false, og informer observers at lyden er endret
			 setParamEndret(false);
			 setChanged();
			 notifyObservers();
		   }
}
