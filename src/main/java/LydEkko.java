import java.awt.Color;

/**
 * LydEkko.java
 * 
 * Tilfører lydinnsignalet ekko med tilbakekobling.
 *
 * Lydalgoritme ekko.
 * Tid-kurva gjev forsinkinga i sekund. Feedback-kurva gjev kor
 * mykje av ekkoet som blir ført tilbake. Miks-kurva blandar ekkoet
 * med innsignalet (0 for berre innsignal og 1 for berre ekko).
 *
 */
public class LydEkko extends Lyd {
	// Fabrikkmetode initialisering
	public String getAlg() {return mPrefs.getMsg().getString("Lyd_ekko_navn");}
			
	public int getType() {return 1;} //Bearbeidelse
		
	LydEkko (Lyd l, String s, Prefs p) {
			super(l, s, p);
	}
		  
	// Metode for å sette inn standard kurver -------------------------------------
	protected void setKurver(){
		// Tidskurve (sekunder)
		Kurve k = new Kurve(mPrefs.getMsg().getString("Lyd_ekko_krv_tid"), 0.01, 1, mUndoSupport);
		k.leggTil(0, 0.2); 
		k.leggTil(getVarighet(), 0.2); 
		k.setColor(Color.red);
		mKurveListe.add(k);
		  
		// Feedbackkurve  (faktor)
		k = new Kurve(mPrefs.getMsg().getString("Lyd_ekko_krv_feedback"), 0, 1, mUndoSupport);
		k.leggTil(0, 0.2); 
		k.leggTil(getVarighet(), 0.2); 
		k.setColor(Color.blue);
		mKurveListe.add(k);
		
		// Miksekurve (0=kun lyd inn, 1=kun ekko)
		k = new Kurve(mPrefs.getMsg().getString("Lyd_ekko_krv_miks"), 0, 1, mUndoSupport);
		k.leggTil(0, 0.5); 
		k.leggTil(getVarighet(), 0.5); 
		k.setColor(Color.green);
		mKurveListe.add(k);
		  
		setParamEndret(true);
	}
	   
	// Metode for å sette inn standard parametere ----------------------------------
	protected void setParametre() {
		// Ingen parametre
	}
		   
	   // Metode for å starte lydgenerering -------------------------------------------
	 public void lagLyd() {
		 System.out.println("LydEkko.lagLyd");
		 double t, dt;
		 double tid, feedback, miks;
		 // Ring buffer of 50000 samples; at 44100 Hz that is about 1.13 s, so delays longer than
		 // tmax samples wrap incorrectly.
		 int tmax=50000;
		 short inn;
		 int mem[];
		 long pek, pekStart, pekSlutt, offset, ut;
		 double pl;

		 // Sett inn initialverdier
		 dt = 1.0/mSampleRate;
		 t = 0;
		 mem = new int[tmax];
		 for (int k=0; k<tmax; k++) mem[k]=0;
		 pek = 0;
		 
		// Hent kurver
		 Kurve tidKurve = getKurve(mPrefs.getMsg().getString("Lyd_ekko_krv_tid"));
		 Kurve feedbackKurve = getKurve(mPrefs.getMsg().getString("Lyd_ekko_krv_feedback"));
		 Kurve miksKurve = getKurve(mPrefs.getMsg().getString("Lyd_ekko_krv_miks"));
		 
		 // Generer lyd for alle tidssky
		 for(int i=0; i<mNSamples && !Thread.currentThread().isInterrupted(); i++) {
		 // Hent sample
		 if (i<mInnLyd.mNSamples)
		 	inn = mInnLyd.mSamples[i];
		 else
		 	inn = 0;
		 
		 // Hent ekkoparametre
		 tid = tidKurve.getValue(t)*mSampleRate;
		 // At least one sample of delay, so the read position never equals the slot about to be
		 // written.
		 if (tid<1) tid = 1;
		 feedback = feedbackKurve.getValue(t);
		 miks = miksKurve.getValue(t);
		 offset = (int) tid; // heiltalsdel av forsinkinga
		 // Linear interpolation weight between two adjacent delay taps; e.g. tid 8820.3 gives
		 // offset 8820 and pl 0.7.
		 pl = 1 - tid + offset; // interpolasjonsvekt
		 pekStart = pek - offset;
		 if (pekStart < 0) pekStart = pekStart + tmax;
		 pekSlutt = pek - offset + 1;
		 if (pekSlutt < 0) pekSlutt = pekSlutt+tmax;

		 ut =  mem[(int) pekStart] + (int) (pl*(mem[(int) pekSlutt]-mem[(int) pekStart]));
		 // Feeding back the delayed output gives repeating echoes; feedback below 1 makes them
		 // decay.
		 mem[(int) pek] = inn + (int) (feedback*ut);
		 // Øk ringbufferpeikaren
		 pek = pek+1;
		 if (pek == tmax) pek = 0;
		 // Miks ut signal
		 ut = (int) (miks*ut + (1-miks)*inn);
	
		 // Skriv ut sample
		 mSamples[i] = (short) ut;
	
		 // Øk tid og utfør evt. oppdatering av progressbar
		 t = t+dt;
		 if ((i+1)/1000.0 == (i+1)/1000) report((double)(i+1)/mNSamples); 
		 }
		  
		 // Sett paramEndret til false, og informer observers at lyden er endret
		 setParamEndret(false);
		 setChanged();
		 notifyObservers();
	   }
}
