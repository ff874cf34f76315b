/*
 * Ring-modulates the input by a sine oscillator whose frequency and wet amount follow two time
 * curves, integrating the frequency into a running phase.
 */
import java.awt.Color;

public class LydRingmodulator extends Lyd {

    public String getAlg () {
	return mPrefs.getMsg().getString("Lyd_ringmod_navn");
    }

    public int getType () {
	return 1;
    }

    LydRingmodulator (Lyd innLyd, String navn, Prefs prefs) {
	super (innLyd, navn, prefs);
    }

    protected void setKurver() {
	Kurve k = new  Kurve (mPrefs.getMsg().getString("Lyd_ringmod_krv_frekvens"), 1.0, 2000.0, mUndoSupport);
	k.leggTil (0.0, 900.0);
	k.leggTil (getVarighet(), 900.0);
	k.setColor (Color.red);
	mKurveListe.add (k);
	k = new Kurve (mPrefs.getMsg().getString("Lyd_ringmod_krv_miks"), 0.0, 1.0, mUndoSupport);
	k.leggTil (0.0, 0.5);
	k.leggTil (getVarighet(), 0.5);
	k.setColor (Color.blue);
	mKurveListe.add (k);
	setParamEndret (true);
    }
    protected void setParametre() {}

    public void lagLyd () {
	System.out.println ("LydRingmodulator.lagLyd");
	double dw  = 2*Math.PI / mSampleRate;
	double dt = 1.0/mSampleRate;
	double t=0.0;
	double freq;
	double mod;
	double pos=0;
	int ms=0;
	Kurve kFrq = getKurve(mPrefs.getMsg().getString("Lyd_ringmod_krv_frekvens"));
	Kurve kMiks = getKurve(mPrefs.getMsg().getString("Lyd_ringmod_krv_miks"));
	// The loop ends at the shorter of the output and input lengths, and any later output samples
	// are left as they were.
	while (ms<mNSamples && ms<mInnLyd.mNSamples && !Thread.currentThread().isInterrupted()) {
	    freq=kFrq.getValue(t)*dw;
	    mod=kMiks.getValue(t);
	    // The gain factor is 1 when mix is 0, so the input passes unchanged, and pure sine
	    // multiplication when mix is 1; the default 0.5 swings the factor between 0 and 1.
	    mSamples[ms]=(short)((mod*Math.sin(pos)+1-mod)*mInnLyd.mSamples[ms]);
	    pos=pos+freq;
	    t=t+dt;
	    ms++;
	    if (ms%1000==0) {
		double proc=(double)ms/mNSamples;
		report(proc);
	    }
	}
	setParamEndret (false);
	setChanged();
	notifyObservers();
    }
}
