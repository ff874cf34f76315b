/*
 * Produces a chorus by mixing the dry input with a copy read from a circular delay line whose
 * length swings sinusoidally. Three time curves (sweep rate, depth and feedback) and a mix
 * parameter set the sound. lagLyd looks these up by the same localized names that setKurver and
 * setParametre register, so both sides must use the same message keys. The loop stops early if the
 * thread is interrupted, and observers are notified at the end.
 */
import java.awt.Color;

public class LydKor extends Lyd {

    public String getAlg () {
	return mPrefs.getMsg().getString("Lyd_kor_navn");
    }

    public int getType () {
	return 1;
    }

    LydKor (Lyd innLyd, String navn, Prefs prefs) {
	super (innLyd, navn, prefs);
    }

    protected void setKurver () {
	// freq. [Hz]
	Kurve k = new  Kurve (mPrefs.getMsg().getString("Lyd_kor_krv_frekvens"), 0.1, 10.0, mUndoSupport);
	k.leggTil (0.0, 0.3);
	k.leggTil (getVarighet(), 0.7);
	k.setColor (Color.blue);
	mKurveListe.add (k);

	// Depth is a time in seconds, which lagLyd scales by half the sample rate: at 44100 Hz the
	// default start of 0.002 sweeps the effective delay over about 0 to 88 samples.
	k = new Kurve (mPrefs.getMsg().getString("Lyd_kor_krv_dybde"), 0.0, 0.02, mUndoSupport);
	k.leggTil (0.0, 0.002);
	k.leggTil (getVarighet(), 0.019);
	k.setColor (Color.red);
	mKurveListe.add (k);

	k = new Kurve (mPrefs.getMsg().getString("Lyd_kor_krv_feedback"), 0.0, 0.9, mUndoSupport);
	k.leggTil (0.0, 0.8);
	k.leggTil (getVarighet(), 0.1);
	k.setColor (Color.green);
	mKurveListe.add (k);
	setParamEndret (true);
    }

    protected void setParametre () {
	// miks blandingsforhold mellom korlyd og originallyd
	Parameter p = new Parameter (mPrefs.getMsg().getString("Lyd_kor_par_miks"), 0.5, 0.0, 1.0);
	mParameterListe.add (p);
	setParamEndret (true);
    }

    public void lagLyd () {
	System.out.println ("LydKor.lagLyd");
        double dw  = 2*Math.PI / mSampleRate;
        double dt = 1.0/mSampleRate;
    	int	  lengde,inout;
    	long	  postest;
        double    dybde,t2,frek,feed,miks,t;
		long f5,f6;
		double dryvet;
        double pms=0;
        double Timm;
		t=0;
        lengde=48000;         // store nok til forsinkelsene
        short[] buffer=new short[lengde+2000];
        for (int indeks=0; indeks<lengde+2000; indeks++) buffer[indeks]=0;
		inout=0;
    	Kurve kFrek =    getKurve(mPrefs.getMsg().getString("Lyd_kor_krv_frekvens"));
    	Kurve kDybde =   getKurve(mPrefs.getMsg().getString("Lyd_kor_krv_dybde"));
    	Kurve kFeedback =getKurve(mPrefs.getMsg().getString("Lyd_kor_krv_feedback"));

		int mst=0;
		// The mix is read once before the loop, so unlike the curves it stays constant for the
		// whole sound; 0 gives only the dry signal and 1 only the chorus path.
		miks=getParameter(mPrefs.getMsg().getString("Lyd_kor_par_miks")).getVal();
		dryvet=1-miks;
		double mDry;
    	while (mst<mNSamples && !Thread.currentThread().isInterrupted()) {
    	     //beregn dybdegraden
    	     dybde=kDybde.getValue(t)*mSampleRate/2;
    	     feed =kFeedback.getValue(t);	// feedbackgrad
    	     frek = kFrek.getValue(t)*dw;	// faseøkning per sample
    	     // The delay runs from 1 to 2·dybde+1 samples as sin(pms) goes from -1 to 1; pms
    	     // advances by the curve frequency times 2π/rate on each sample.
    	     t2=dybde*(Math.sin(pms)+1)+1;	// forsinkelse i samples
    	     Timm=(long)t2;
    	     pms=pms+frek;
    	     // t2 is reused as the weight 1 minus the fractional delay: a delay of 10.3 gives Timm
    	     // 10 and weight 0.7, so f6 becomes 0.3·buffer[inout−10] + 0.7·buffer[inout−9], an
    	     // effective delay of 9.3 samples.
    	     t2=1-t2+Timm;
    	     // The raw input is stored first so that the shortest delay can read the current
    	     // sample; it is overwritten below with the feedback sum once f6 has been taken.
    	     buffer[inout]=mInnLyd.getSample(mst); // store info bakover i bufferet

    	     // A negative index wraps once by lengde, which covers any delay shorter than the
    	     // 48000-sample ring.
    	     postest=(long)(inout-Timm+1);
    	     if (postest<0) postest+=lengde;
    	     f5=buffer[(int)postest];
    	     postest=(long)(inout-Timm);
    	     if (postest<0) postest+=lengde;
    	     f6=(long)(buffer[(int)postest]+t2*(f5-buffer[(int)postest]));// f6 er korsignalet

    	     // Past the end of mInnLyd the input is silence.
    	     mDry=mInnLyd.getSample(mst);
    	     // mikse med originalsignalet
    	     mSamples[mst]=(short)((1-feed)*f6*miks+mDry*dryvet);
    	     // feedbacksignalet legges inn i bufferet
    	     buffer[inout]=(short)(mDry+feed*f6);
    		inout++;
    		if (inout==lengde) inout=0;

    		mst++;
    	     t=t+dt;
    	     if (mst%1000==0) {
    	    		double proc=(double)mst/mNSamples;
    	        report(proc);
    	     }
    	}
	setParamEndret (false);
	setChanged();
	notifyObservers();
    }
}
