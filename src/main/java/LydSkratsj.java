/*
 * Scrubs through the input by following a position curve: each output sample reads the input at
 * the curve's fraction of the sound length, with linear interpolation, so a falling curve such as
 * the default 0.7 to 0.3 plays a stretch backwards.
 */
import java.awt.Color;

public class LydSkratsj extends Lyd {

    public String getAlg () {
	return mPrefs.getMsg().getString("Lyd_skratsj_navn");
    }

    public int getType () {
	return 1;
    }

    LydSkratsj (Lyd innLyd, String navn, Prefs prefs) {
	super (innLyd, navn, prefs);
    }

    protected void setKurver () {
	Kurve k = new  Kurve (mPrefs.getMsg().getString("Lyd_skratsj_krv_posisjon"), 0.0, 1.0, mUndoSupport);
	k.leggTil (0.0, 0.7);
	k.leggTil (getVarighet(), 0.3);
	k.setColor (Color.red);
	mKurveListe.add ((k));
	setParamEndret (true);
    }

    protected void setParametre () {}

    public void lagLyd () {
	System.out.println ("LydSkratsj.lagLyd");
	double t=0.0;							// klokka
	double dt=1.0/mSampleRate;
	Kurve k = getKurve(mPrefs.getMsg().getString("Lyd_skratsj_krv_posisjon"));
	int gjPosition=0;
	double indx2;
	int ms=0;
	while (ms<mNSamples && !Thread.currentThread().isInterrupted()) {
	    // The fraction is scaled by this sound's own length, not the input's, and reads past the
	    // input's end give silence.
	    indx2=k.getValue(t)*mNSamples;	 // lokaliser plassen i filen

	    gjPosition=(int)indx2;

	    if (gjPosition>=0)
		{
		    // The index is clamped so that the next neighbour index stays inside the output
		    // length.
		    if (gjPosition>=mNSamples-1) gjPosition=mNSamples-2;
		    // For example, indx2 = 250.4 gives gjPosition 250 and weight 0.4, so the output is
		    // s[250] + 0.4·(s[251] − s[250]).
		    indx2=indx2-gjPosition;	// vekten mellom naboverdiene i fila
		    double tmp1=0.0;
		    if (gjPosition+1<mInnLyd.mNSamples) tmp1=mInnLyd.mSamples[gjPosition+1]-mInnLyd.mSamples[gjPosition];
		    if (gjPosition<mInnLyd.mNSamples) mSamples[ms]=(short)(mInnLyd.mSamples[gjPosition]+indx2*tmp1);
		    else mSamples[ms]=0;
		} else {
		    // A negative index falls back to the first input sample.
		    mSamples[ms]=mInnLyd.mSamples[0];
		}
	    t=t+dt;
	    if (ms%1000==0) {
		double proc=(double)ms/mNSamples;
		report(proc);
	    }
	    ms++;
	}
	setParamEndret (false);
	setChanged();
	notifyObservers();
    }
}
