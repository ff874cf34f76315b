import java.awt.Color;

/**
 * LydBuzz.java
 * 
 * Genererer buzztone av den type som brukes for vokalklanger.
 * Inkluderer to formantfiltre for å oppnå vokallyder, og en svak
 * frekvensvariasjon for å gi naturlighet.
 *
 * Lydalgoritme:
 * N (deltoner) angir talet på deltonar som blir summerte; eit partal
 * blir auka til neste oddetal. a-kurva gjev amplitudekurva.
 *
 */
public class LydBuzz extends Lyd {
	// Fabrikkmetode initialisering
	public String getAlg() {return mPrefs.getMsg().getString("Lyd_buzz_navn");}
			
	/**
	 * Type 0 marks a generating algorithm.
	 */
	public int getType() {return 0;} //Algoritme
		
	LydBuzz (Lyd l, String s, Prefs p) {
			super(l, s, p);
	}
		  
	// Metode for å sette inn standard kurver -------------------------------------
	protected void setKurver(){
		// Frekvenskurve (hertz)
		Kurve k = new Kurve(mPrefs.getMsg().getString("Lyd_buzz_krv_frekvens"), Math.log(20), Math.log(5000), mUndoSupport);
		k.leggTil(0, Math.log(312)); 
		k.leggTil(getVarighet(), Math.log(298)); 
		k.setColor(Color.red);
		mKurveListe.add(k);
		  
		// Amplitudekurve
		k = new Kurve(mPrefs.getMsg().getString("Lyd_buzz_krv_amplitude"), Math.log(1), Math.log(20000), mUndoSupport);
		k.leggTil(0, Math.log(20000)); 
		k.leggTil(getVarighet(), Math.log(1)); 
		k.setColor(Color.blue);
		mKurveListe.add(k);
		
		// Formant1kurve (hertz)
		k = new Kurve(mPrefs.getMsg().getString("Lyd_buzz_krv_formant1"), Math.log(100), Math.log(3000), mUndoSupport);
		k.leggTil(0, Math.log(614.719)); 
		// Formant 1 stays flat until 0.082 s, then sweeps to 2560 Hz at 0.36 s and returns by the
		// end.
		k.leggTil(0.082, Math.log(614.719));
		k.leggTil(0.360, Math.log(2560.606)); 
		k.leggTil(getVarighet(), Math.log(614.719)); 
		k.setColor(Color.green);
		mKurveListe.add(k);
		
		// Formant2kurve (hertz)
		k = new Kurve(mPrefs.getMsg().getString("Lyd_buzz_krv_formant2"), Math.log(100), Math.log(3000), mUndoSupport);
		k.leggTil(0, Math.log(1003.896)); 
		k.leggTil(getVarighet(), Math.log(1003.896)); 
		k.setColor(Color.yellow);
		mKurveListe.add(k);
		  
		setParamEndret(true);
	}
	   
	// Metode for å sette inn standard parametere ----------------------------------
	protected void setParametre() {
			Parameter p;
			  
			// Algoritmeparametere
			p = new Parameter(mPrefs.getMsg().getString("Lyd_buzz_par_deltoner"), 20, 0, 100);
			mParameterListe.add(p);
		  
			setParamEndret(true);
		 }
		   
		   // Metode for å starte lydgenerering -------------------------------------------
		 public void lagLyd() {
			 System.out.println("LydBuzz.lagLyd");
			 double t, dt;
			 double phi, dphidt, dp;
			 double x, y1, y2;
			 double omegaInv, w1, w2;
			 int N;
			 double e1, e2, e3, e4, e5, e6, e7, e8, e9, e10, e11, e12;
			 double e13, e14, e15, e16, e17, e18;
			  
			 // Sett inn initialverdier
			 omegaInv = 2*Math.PI/mSampleRate;
			 dt = 1.0/mSampleRate;
			 t = 0;
			 phi = 0;
			 e1 = 0; e2 = 0; e3 = 0; e4 = 0; e5 = 0; e6 = 0;
			 e7 = 0; e8 = 0; e9 = 0; e10 = 0; e11 = 0; e12 = 0;
			 e13 = 0; e14 = 0; e15 = 0; e16 = 0; e17 = 0; e18 = 0;

			// Hent parametre
			N = (int) getParameter(mPrefs.getMsg().getString("Lyd_buzz_par_deltoner")).getVal();
			// Raises an even N to the next odd number, e.g. 20 becomes 21.
			if ((float) N/2 == N/2) N++;  // Sørg for oddetal deltoner
			
			// Hent kurver
			 Kurve fKurve = getKurve(mPrefs.getMsg().getString("Lyd_buzz_krv_frekvens"));
			 Kurve aKurve = getKurve(mPrefs.getMsg().getString("Lyd_buzz_krv_amplitude"));
			 Kurve f1Kurve = getKurve(mPrefs.getMsg().getString("Lyd_buzz_krv_formant1"));
			 Kurve f2Kurve = getKurve(mPrefs.getMsg().getString("Lyd_buzz_krv_formant2"));
			 
			 // Generer lyd for alle tidssky
			 for(int i=0; i<mNSamples && !Thread.currentThread().isInterrupted(); i++) {
			 // Fasetilvekst med svak vibrato
			 dphidt = Math.exp(fKurve.getValue(t))* ( 1 + 0.01*Math.sin(40*t) ) * omegaInv; // Frekvens i hertz
			  
			 // Generer lyd
			 // Sum av N cosinus-deltonar på lukka form: sin(N*x)/sin(x) * cos((N+1)*x)/N
			 double phi2 = phi*0.5;
			 // Near multiples of 2*pi, sin(phi/2) approaches 0, so the closed form is replaced by
			 // its limit N.
			 if (phi-(int)(phi/(2*Math.PI))*2*Math.PI < 1E-6 || phi-(int)(phi/(2*Math.PI))*2*Math.PI > 2*Math.PI-1E-6) 
			 	dp = N; 
			 else 
			 	dp = Math.sin(N*phi2)/Math.sin(phi2); 
			 // Dividing by N normalizes the peak of the partial sum to about 1 regardless of how
			 // many partials there are.
			 dp = Math.cos((N+1)*phi2)* dp/N; 
			 phi = phi + dphidt;
		    
			 // Formantfiltre (tilstandsvariabelfilter med demping 0.15)
			 // Filter 1
			 w1 = Math.exp(f1Kurve.getValue(t))*omegaInv;
			 // Order matters: the integrator updates with the old e1 before e1 is replaced by the
			 // new bandpass output.
			 e2 = e2 + w1*e1;
			 y1 = w1*(dp - e2 - 0.15*e1) + e1;
			 e1 = y1;
			 // Filter 2
			 w2 = Math.exp(f2Kurve.getValue(t))*omegaInv;
			 e4 = e4 + w2*e3;
			 y2 = w2*(dp - e4 - 0.15*e3) + e3;
			 e3 = y2;
			 // Sum av formantfiltre
			 x = y1 + y2*0.5;
			 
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
