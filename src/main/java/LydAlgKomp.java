import java.awt.Color;

/**
 * LydAlgKomp.java
 * 
 * Genererer algoritmisk komponert lyd ved å endre et eksisterende
 * lydinnsignal: biter av innsignalet transponeres med tonehøyder
 * som velges av en av flere algoritmer (AlgIdx).
 *
 * Lydalgoritme algoritmisk komponering
 *
 */
public class LydAlgKomp extends Lyd {
   // Privat
   private long gasdev_iset;
   private double gasdev_gset;

   // Fabrikkmetode initialisering
   public String getAlg() {return mPrefs.getMsg().getString("Lyd_algkomp_navn");}
   
   /**
    * Type 1 marks processing of an existing sound, read from mInnLyd.
    */
   public int getType() {return 1;} //Bearbeidelse
   
   LydAlgKomp (Lyd l, String s, Prefs p) {
      super(l, s, p);
   }
      
   // Metode for å sette inn standard kurver -------------------------------------
   protected void setKurver(){
      // Tempokurve
      Kurve k = new Kurve(mPrefs.getMsg().getString("Lyd_algkomp_krv_tempo"), 1, 10, mUndoSupport);
      // Tempo is in events per second; each loop step advances t by 1/tempo.
      k.leggTil(0, 4); 
      k.leggTil(getVarighet(), 6); 
      k.setColor(Color.red);
      mKurveListe.add(k);
      
      // Tetthetskurve
      k = new Kurve(mPrefs.getMsg().getString("Lyd_algkomp_krv_tetthet"), 0, 1, mUndoSupport);
      k.leggTil(0, 0.8); 
      k.leggTil(getVarighet(), 1); 
      k.setColor(Color.blue);
      mKurveListe.add(k);
      
      // Spredningskurve
      k = new Kurve(mPrefs.getMsg().getString("Lyd_algkomp_krv_spredning"), 0, 1, mUndoSupport);
      k.leggTil(0, 0.9); 
      k.leggTil(getVarighet(), 0.7); 
      k.setColor(Color.green);
      mKurveListe.add(k);
      
      // Tilleggskurve
      k = new Kurve(mPrefs.getMsg().getString("Lyd_algkomp_krv_tillegg"), -0.5, 0.5, mUndoSupport);
      k.leggTil(0, 0.1); 
      k.leggTil(getVarighet(), 0); 
      k.setColor(Color.yellow);
      mKurveListe.add(k);
      
      setParamEndret(true); 
   }
   
   // Metode for å sette inn standard parametere ----------------------------------
   protected void setParametre() {
      Parameter p;
      // Algoritmeparametere
      p = new Parameter("AlgIdx", 0);
      mParameterListe.add(p);
      
      setParamEndret(true); 
   }
   
   // Metode for å starte lydgenerering -------------------------------------------
   public void lagLyd() {
      System.out.println("LydAlgKomp.lagLyd");
      // Innføre parametre
      double t = 0;  // Faktisk spilletid
      
      // Variabler
      double log2 = 0;
      double walk = 0;
      double logm = 0.5;
      double tetthet, tempo, spredning, tillegg;
      // Var for bindealgoritme
      long sum, ini;

      // Kurver
      Kurve tempoK = getKurve(mPrefs.getMsg().getString("Lyd_algkomp_krv_tempo"));
      Kurve tetthetK = getKurve(mPrefs.getMsg().getString("Lyd_algkomp_krv_tetthet"));
      Kurve spredningK = getKurve(mPrefs.getMsg().getString("Lyd_algkomp_krv_spredning"));
      Kurve tilleggK = getKurve(mPrefs.getMsg().getString("Lyd_algkomp_krv_tillegg"));
      
      ini = 50;
      
      // Sky med tilfeldige tonehøyder
      while (t < mVarighet && !Thread.currentThread().isInterrupted()) {
          // Hent verdier for parametre
          tempo = tempoK.getValue(t);
          tetthet = tetthetK.getValue(t);
          spredning = spredningK.getValue(t);
          tillegg = tilleggK.getValue(t);
          
          // AlgIdx is truncated to int; values outside 0..4 leave log2 unchanged from the previous
          // event.
          switch ((int)getParameter("AlgIdx").getVal()) {
		  	case 0: // Uniform fordeling
		  			// Uniform in [-spredning, spredning], shifted by tillegg, in octaves.
		  			log2 = (2 * Math.random() - 1) * spredning + tillegg; 
		  			break;
		  	case 1: // Normalfordeling
		  			// Dividing by 5 keeps most Gaussian values within one spread width.
		  			log2 = gasdev() * spredning / 5 + tillegg;
		  			break;
		  	case 2: // Random walk
		  			log2 = walk + tillegg;
		  			// The walk is read before it steps, so the first event always uses walk = 0
		  			// plus tillegg.
		  			walk = walk + gasdev()/10;
		  			// Begrens
		  			if (walk < -spredning) walk = -spredning;
		  			if (walk > spredning) walk = spredning;
		  			
		  			break;
		  	case 3: // Bindealgoritme
		  			long bit, shft, temp;
		  			double pfeil;
		  			sum = 0;
		  			temp = ini;
		  			// Bits are weighted 50, 25, 12, 6, 3, 1 by integer halving, so sum ranges
		  			// 0..97 and ini starts mid-range at 50.
		  			bit = 50;
		  			pfeil = (double) 1/32;
		  			while (bit >= 1) {
		  				// "Finn biten"
		  				shft = temp/bit;
		  				// Fjern biten oppover
		  				if (shft == 1)
		  					temp = temp - bit;
		  				// Bitinversjon? 
		  				if (Math.random() < pfeil)
		  					shft = 1 - shft;
		  				sum = sum + shft*bit;
		  				// Neste bit
		  				bit = bit/2;
		  				// Flip probability doubles per bit, from 1/32 for the heaviest bit to 1
		  				// for the lightest, which therefore always flips.
		  				pfeil = 2*pfeil;
		  			}
		  			// Nytt parameterutvalg
		  			log2 = (sum/50.0-1)*spredning + tillegg;
		  			ini = sum;		  					  
		  			break;
		  	case 4: // Logistisk likning (kaos)
		  			// The logistic growth rate rises from 3.4 to 4.0 over the sound, moving from
		  			// periodic toward chaotic values; logm stays in 0..1.
		  			logm = (3.4 + 0.6*t/mVarighet) * logm * (1-logm);
		  			log2 = (2*logm-1)*spredning + tillegg;
		  			break;
		  	default:
		  			break;
          }          
          
          // Begrens
          if (log2 < -1) log2 = -1;
          // log2 is in octaves here, so the clamp limits transposition to between half and double
          // speed.
          if (log2 > 1) log2 = 1;
          
          // Invers logaritme
          log2 = Math.pow(2, log2);
          
          // Bearbeid deler av lyd
          transpo(t, log2, tetthet/tempo);
          t = t + 1/tempo;
          
          // Rapporter progresjon
          report(t/mVarighet);         
      }
 
      
      // Sett paramEndret til false, og informer observers at lyden er endret
      setParamEndret(false);
      setChanged();
      notifyObservers();
      
   }
   
   // Bearbeid deler av lyden - transponering ---------------------------------------
   private void transpo(double t0, double log2, double length){
      long i0, i1;
      double i, t1;
      double log2mult = 1;
      
      // Temposmussing
      t1 = t0+length; // Sluttidspunkt
      i1 = (long) (mSampleRate*t1);
      // Clamps the end index so writes never pass the output buffer.
      if (i1 >= mNSamples) i1 = mNSamples-1;
      
      
      // Transponering fra t0 til t0+dt
      i = 0;
      // The segment always reads the input from its start (i = 0), not from position t0.
      for(i0 = (int) (mSampleRate*t0); i0< i1; i0++){
         // Transponer med lineær interpolasjon
    	 long idx = (long)i;
    	 if (idx >= 0) {
    		// Keeps idx+1 inside the input buffer for interpolation.
    		if (idx >= mInnLyd.mNSamples-1) idx = mInnLyd.mNSamples-2;
    	 	double k = mInnLyd.mSamples[(int) idx+1] - mInnLyd.mSamples[(int) idx];
    	 	mSamples[(int)i0] = (short) (mInnLyd.mSamples[(int)idx] + (i-idx)*k);
    	 }
    	 else
    	 	mSamples[(int)i0] = mInnLyd.mSamples[0];
    	// Ton ut de siste 1000 samplene
    	if (i0 > i1-1000) {
    		// Scaling by 0.99 per sample over the last 1000 samples fades the end by about
    		// 0.99^1000, roughly 4e-5, to avoid a click.
    		mSamples[(int) i0] = (short) (mSamples[(int) i0]*log2mult);
    		log2mult = log2mult*0.99;
    	}
    	// Stepping the read index by the ratio log2 resamples the input; 2 raises the pitch an
    	// octave.
    	i = i + log2;   
      }
      
   }
   
   // Normalfordelt tilfeldig tall (polar Box-Muller), genererer to om gangen
   private double gasdev() {    	
   	double fac,r,v1,v2;  	
    
    	// The polar method yields two independent normals per accepted pair; the second is cached
    	// in gasdev_gset for the next call.
    	if  (gasdev_iset == 0){
        	do {
            	v1=2.0*Math.random()-1.0;
            	v2=2.0*Math.random()-1.0;
            	r=v1*v1+v2*v2;
        	} while (r >= 1.0 || r == 0.0);
        	fac=Math.sqrt(-2.0*Math.log(r)/r);
        	gasdev_gset=v1*fac;
        	gasdev_iset=1;
        	return v2*fac;
    	} else {
    		gasdev_iset=0;
        	return gasdev_gset;
    	}
	}

}
