import java.awt.Color;

/**
 * LydAdditiv.java
 * 
 * Genererer lyd med additiv syntese:
 * Summering av en rekke toner, som typisk er heltallige
 * multipler av en grunntone (overtoner).
 *
 * Lydalgoritme additiv syntese. f-kurve angir grunnfrekvens samt
 * delton-frekvensene som multipliseres denne. a-kurve angir
 * baseamplitude. De 8 parametrene angir amplitude for hvert av de åtte
 * separate signalene, som summeres før de multipliseres med a-kurven.
 *
 */
public class LydAdditiv extends Lyd {
   // Fabrikkmetode initialisering
   public String getAlg() {return mPrefs.getMsg().getString("Lyd_additiv_navn");}
   
   /**
    * Type 0 marks a generating algorithm that needs no input sound, as opposed to type 1 for
    * processing.
    */
   public int getType() {return 0;} //Algoritme
   
   LydAdditiv (Lyd l, String s, Prefs p) {
      super(l, s, p);
   }
      
   // Metode for å sette inn standard kurver -------------------------------------
   protected void setKurver(){
      // Frekvenskurve
      Kurve k = new Kurve(mPrefs.getMsg().getString("Lyd_additiv_krv_frekvens") , Math.log(20), Math.log(5000), mUndoSupport);
      // Curve values are natural logs of hertz, so 297 Hz is stored as ln(297) and exp() recovers
      // it in lagLyd.
      k.leggTil(0, Math.log(297)); 
      k.leggTil(getVarighet(), Math.log(297)); 
      k.setColor(Color.red);
      mKurveListe.add(k);
      
      // Amplitudekurve
      k = new Kurve(mPrefs.getMsg().getString("Lyd_additiv_krv_amplitude"), Math.log(1), Math.log(20000), mUndoSupport);
      // Amplitude is also stored as a log; ln(10000) falling to ln(1) gives an exponential fade
      // rather than a linear one.
      k.leggTil(0, Math.log(10000)); 
      k.leggTil(getVarighet(), Math.log(1)); 
      k.setColor(Color.blue);
      mKurveListe.add(k);
      
      setParamEndret(true); 
   }
   
   // Metode for å sette inn standard parametere ----------------------------------
   protected void setParametre() {
      Parameter p;
      
      // Algoritmeparametere
      p = new Parameter(mPrefs.getMsg().getString("Lyd_additiv_par_grunnfrek"), (double)4/5, 0, 1);
      mParameterListe.add(p);
      p = new Parameter(mPrefs.getMsg().getString("Lyd_additiv_par_overtone1"), (double)4/5, 0, 1);
      mParameterListe.add(p);
      p = new Parameter(mPrefs.getMsg().getString("Lyd_additiv_par_overtone2"), (double)4/5, 0, 1);
      mParameterListe.add(p);
      p = new Parameter(mPrefs.getMsg().getString("Lyd_additiv_par_overtone3"), (double)4/5, 0, 1);
      mParameterListe.add(p);
			// Overtone 4 defaults to 0.99 while the rest default to 0.8.
			p = new Parameter(mPrefs.getMsg().getString("Lyd_additiv_par_overtone4"), (double)99/100, 0, 1);
      mParameterListe.add(p);
      p = new Parameter(mPrefs.getMsg().getString("Lyd_additiv_par_overtone5"), (double)4/5, 0, 1);
      mParameterListe.add(p);
      p = new Parameter(mPrefs.getMsg().getString("Lyd_additiv_par_overtone6"), (double)4/5, 0, 1);
      mParameterListe.add(p);
      p = new Parameter(mPrefs.getMsg().getString("Lyd_additiv_par_overtone7"), (double)4/5, 0, 1);
      mParameterListe.add(p);
			
    setParamEndret(true); 
   }
   
   // Metode for å starte lydgenerering -------------------------------------------
   public void lagLyd() {
	  System.out.println("LydAdditiv.lagLyd");
      double t, dt, dp, dpdt;
      double phi, omegaInv;
      double[] pa = new double [8];
      
      // Sett inn initialverdier
      omegaInv = 2 * Math.PI / mSampleRate;
      dt = 1.0 / mSampleRate;
      t = 0;
      phi = 0;
      
      // Hent parametre
      pa[0] = getParameter(mPrefs.getMsg().getString("Lyd_additiv_par_grunnfrek")).getVal();
      // Parameters are looked up by their localized names, so these keys must match the ones used
      // in setParametre.
      pa[1] = getParameter(mPrefs.getMsg().getString("Lyd_additiv_par_overtone1")).getVal();
      pa[2] = getParameter(mPrefs.getMsg().getString("Lyd_additiv_par_overtone2")).getVal();
      pa[3] = getParameter(mPrefs.getMsg().getString("Lyd_additiv_par_overtone3")).getVal();
      pa[4] = getParameter(mPrefs.getMsg().getString("Lyd_additiv_par_overtone4")).getVal();
      pa[5] = getParameter(mPrefs.getMsg().getString("Lyd_additiv_par_overtone5")).getVal();
      pa[6] = getParameter(mPrefs.getMsg().getString("Lyd_additiv_par_overtone6")).getVal();
      pa[7] = getParameter(mPrefs.getMsg().getString("Lyd_additiv_par_overtone7")).getVal();
      
	  // Normaliser amplituder
	  for (int k=0; k<8; k++) pa[k] = 0.5*pa[k];
	  
      // Hent kurver
      Kurve fKurve = getKurve(mPrefs.getMsg().getString("Lyd_additiv_krv_frekvens"));
      Kurve aKurve = getKurve(mPrefs.getMsg().getString("Lyd_additiv_krv_amplitude"));
      
      // Generer lyd for alle tidssky
      for(int i=0; i<mNSamples && !Thread.currentThread().isInterrupted(); i++) {
		// Integrer fasevinkel
		dpdt = Math.exp(fKurve.getValue(t)) * omegaInv;
		// Phase is accumulated rather than computed as 2*pi*f*t, so a changing frequency curve
		// glides without phase jumps.
		phi = phi + dpdt;
		
		// Beregn additive grunntoner signal
		dp = 0;
		// Partial k runs at k times the fundamental phase; after halving, each weight is at most
		// 0.5, so dp stays within -4..4 for eight partials.
		for (int k=1; k<=8; k++) dp = dp + pa[k-1]*Math.sin(k*phi);
		
		// Amplitudemodulasjon og konvertering til short 16-bit, klippet til short-området
		mSamples[i] = (short) Math.max(-32768, Math.min(32767, Math.exp(aKurve.getValue(t))*dp));
	
		// Øk tid og utfør evt. oppdatering av progressbar
		t = t+dt;
		// True only when i is a multiple of 1000, so progress is reported every 1000 samples.
		if (i/1000.0 == i/1000) report((double)i/mNSamples); 
      }
      
      // Sett paramEndret til false, og informer observers at lyden er endret
      setParamEndret(false);
      setChanged();
      notifyObservers();
	  System.out.println("additiv done");
   }
}
