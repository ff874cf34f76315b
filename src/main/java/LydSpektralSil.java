/*
 * Runs a short-time FFT analysis–resynthesis of the input and keeps only the strongest spectral
 * bins in each frame, with their count set by a time curve. Each frame shifts new input into a
 * 1024-sample window, folds and transforms it, converts the spectrum, zeroes all but the chosen
 * bins, converts back, inverse-transforms it and overlap-adds it into the output. The Utils calls
 * share the position holders and the two accumulators, so they must run in this order.
 */
import java.awt.Color;

public class LydSpektralSil extends Lyd {

    public String getAlg () {
	return mPrefs.getMsg().getString("Lyd_spektralsil_navn");
    }

    public int getType () {
	return 1;
    }

    LydSpektralSil (Lyd innLyd, String navn, Prefs prefs) {
	super (innLyd, navn, prefs);
    }

    protected void setKurver () {
	Kurve k = new  Kurve (mPrefs.getMsg().getString("Lyd_spektralsil_krv_antdeltoner"), 0.0, 1.0, mUndoSupport);
	k.leggTil (0.0, 1.0);
	k.leggTil (getVarighet(), 0.0);
	k.setColor (Color.blue);
	mKurveListe.add ((k));
	setParamEndret (true);
    }

    protected void setParametre () {}

    public void lagLyd () {
	System.out.println ("LydSpektralSil.lagLyd");
	int n=1024;
	int ovsampllengden=8;
	int fftlengde=n;
	// The hop is 1024/8 = 128 samples, so consecutive frames overlap by seven eighths.
	int ovsampllengde=fftlengde/ovsampllengden;
	int ovsampl_under=ovsampllengde;
	int fftlengde_over=n>>1;
	int nya=fftlengde>>1;
	double indat[] = new double[fftlengde];
	double window1[] = new double[fftlengde];
	double window2[] = new double[fftlengde];
	double fftbuff[] = new double[n];
	double conv_buff[] = new double[n+2];
	double dummy[] = new double[n/2+1];
	double prevphase[] = new double[513];
	double phase[] = new double[513];
	double ut[] = new double[2048];
	int    i;
	Utils.makewindows(window1,window2,fftlengde,n,ovsampl_under); // lag vinduene

	for (i=0; i<2048; i++) ut[i]=0;
	for (i=0; i<513 ; i++) {prevphase[i]=0;phase[i]=0;}

	Int indat_pos   = new Int(-1); // inndataposisjonen
	Int fft_posisjon=new Int(0);
	Int utposteller = new Int(0); // utdata-posisjon
	int input_acc=-fftlengde;
	// Both accumulators start one FFT length behind and advance by the 128-sample hop on each
	// frame.
	int output_acc=-(fftlengde*ovsampl_under/ovsampllengde);
	boolean ferdig = false;

	Kurve k = getKurve(mPrefs.getMsg().getString("Lyd_spektralsil_krv_antdeltoner"));

	while (!ferdig && !Thread.currentThread().isInterrupted()) {
	    output_acc+=ovsampl_under;
	    input_acc+=ovsampllengde;
	    // tilfører nye sampler fra innfila til analysevinduet
	    ferdig=Utils.shiftin(indat,fftlengde,ovsampllengde,indat_pos, mInnLyd.mSamples, fft_posisjon,mInnLyd.mNSamples);
	    // The loop ends only when shiftin reports that the input is used up or the thread is
	    // interrupted.
	    if (ferdig) {
		break;
	    }
	    Utils.fold(indat,window1,fftlengde,fftbuff,n,input_acc);
	    Utils.rfft(fftbuff,fftlengde_over,1);		// analysere
	    Utils.convert(fftbuff,conv_buff,fftlengde_over,ovsampllengde,(int)mSampleRate,prevphase);
	    double t=fft_posisjon.value/mSampleRate;
	    double denom=6.0;
	    // antall deltoner som beholdes
	    double antdel = 500.0*(Math.exp(denom*k.getValue(t))-1)/(Math.exp(denom)-1) + 1.0;
	    for (i=0; i<513; i++) dummy[i]=0;
	    // behold bare de sterkeste deltonene
	    for (i=0; i<(int)antdel; i++) {
		int delete_i = 0;
		double max_i = 0;
		for (int j=0; j<513; j++)
		    if (conv_buff[j+j]>=max_i) {
			max_i=conv_buff[j+j];
			delete_i = j;
		    }
		dummy[delete_i] = max_i;
		conv_buff[delete_i+delete_i] = -1;
	    }
	    // Only the even entries are replaced, so unchosen bins become 0 while the odd entries pass
	    // to unconvert unchanged.
	    for (i=0; i<513; i++) conv_buff[i+i] = dummy[i];
	    Utils.unconvert (conv_buff, fftbuff, fftlengde_over, ovsampl_under, (int)mSampleRate, phase);
	    Utils.rfft(fftbuff,fftlengde_over,0);		// syntesere
	    Utils.overlapadd(fftbuff,n, window2, ut,fftlengde,output_acc);  // overlapper og bruke syntesevinduet
	    Utils.shiftout(fftlengde,ovsampl_under,output_acc,ut,mSamples,utposteller); // manipulert lyd til mSamples

	    report(t/mVarighet);
	}
	setParamEndret (false);
	setChanged();
	notifyObservers();
    }
}
