public class LydRomklang extends Lyd {

    public String getAlg () {
	return mPrefs.getMsg().getString("Lyd_romklang_navn");
    }

    public int getType () {
	return 1;
    }

    LydRomklang (Lyd innLyd, String navn, Prefs prefs) {
	super (innLyd, navn, prefs);
    }

    protected void setKurver () {
	Kurve k = new  Kurve (mPrefs.getMsg().getString("Lyd_romklang_krv_gain"), 0.0, 1.0, mUndoSupport);
	k.leggTil (0.0, 0.8);
	k.leggTil (getVarighet(), 0.8);
	mKurveListe.add ((k));
	setParamEndret (true);
    }

    protected void setParametre () {
	Parameter p = new Parameter (mPrefs.getMsg().getString("Lyd_romklang_par_etterklang"), 3.0, 0.0, 20.0);
	mParameterListe.add (p);
	setParamEndret (true);
    }

    public void lagLyd () {
	System.out.println ("LydRomklang.lagLyd");
	double[] out = new double[mNSamples];
	int    niapos=0;
	int    niarpos=0;
	// tidspunkt for starttapsene i sekunder
	double tapTid[] = {
	    0.0, 0.0043, 0.0215, 0.0225, 0.0268, 0.027, 0.0298, 0.0458, 0.0485, 0.0572, 0.0587, 0.0595,
	    0.0612, 0.0707, 0.0708, 0.0726, 0.0741, 0.0753, 0.0797
	};
	// styrken til hver starttap
	double tapGain[] = {
	    1.0, 0.841, 0.504, 0.491, 0.379, 0.38, 0.346, 0.289, 0.272, 0.192, 0.193, 0.217, 0.181, 0.18,
	    0.181, 0.176, 0.142, 0.167, 0.134
	};
	// forsinkelsen i kamfiltrene i sekunder
	double combTid[] = {
	    0.0, 0.04999, 0.05591, 0.06101, 0.06803, 0.07207, 0.07793
	};
	double combfeed[] = {
	    0.0, 0.46, 0.48, 0.5, 0.52, 0.53, 0.55
	};
	double gain=0.8;
	// The comb lines hold 4000 samples, so combTid*rate must stay below 4000; at 48 kHz the
	// longest is 3740.
	double combst[][] = new double[7][4000];
	double combgain[] = new double[7];
	double combfeed2[] = new double[7];
	double nia[] = new double[300];
	double niar[] = new double[4000];
	int niatime[] = new int[20];
	int combdel[] = new int[7];
	int combpos[] = new int[7];
	double a,ti;
	int    k,indx;
	// tilbakekoblingen bestemmes av etterklangstiden
	double tilbake=1-0.366/getParameter(mPrefs.getMsg().getString("Lyd_romklang_par_etterklang")).getVal();
	for(k=1;k<=6;k++) {
	    combdel[k]=(int)(combTid[k]*mSampleRate);
	    combgain[k]=tilbake*(1-combfeed[k]);
	    combfeed2[k]=0;
	    combpos[k]=0;
	}
	for (k=0; k<=18; k++) niatime[k]=(int)(tapTid[k]*mSampleRate);
	int niadel=(int)(0.006*mSampleRate);
	// The late reverb is delayed by the last early tap minus the longest comb delay, so it follows
	// the early taps; the result must lie between 0 and 3999.
	int niardel=niatime[18]-combdel[6];
	double t=0.0;

	Kurve k1 = getKurve(mPrefs.getMsg().getString("Lyd_romklang_krv_gain"));
	for (int i = 0; i < mNSamples && !Thread.currentThread().isInterrupted(); i++) {
	    double t2=0.0;	// summen av starttapsene
	    for (k=0; k<=18; k++)	// kjør starttaps fra ekkoet
		{
               indx=i-niatime[k];
               double inn;
               if (indx<0) inn=0.0;
               else if (indx<mInnLyd.mNSamples) inn=mInnLyd.mSamples[indx];
               else inn=0.0;
               t2=t2+tapGain[k]*inn; // start-taps av ekkoet
	    }
	    double tt=0.0;	// summen fra kamfiltrene
	    for (k=1; k<=6; k++)	// gå gjennom kamfiltrene
		{
            	    // Each comb adds its input to low-pass-filtered feedback; combfeed sets the
            	    // damping and combgain keeps the loop gain near tilbake.
            	    combst[k][combpos[k]]=t2+combgain[k]*combfeed2[k]; // lyden legges inn
            	    a=combst[k][(4000+combpos[k]-combdel[k])%4000];	// hent ut det forsinkede sampelet
            	tt=tt+a; // legges til summen
            	combfeed2[k]=combfeed[k]*combfeed2[k]+a; // lavpassfiltrert tilbakekobling
            	combpos[k]=(combpos[k]+1)%4000;	// plassen i filteret økes
	    }
	    a=nia[(300+niapos-niadel)%300];	// hent ut et gammelt sample
	    // A 6 ms allpass with coefficient 0.7 spreads the comb output without coloring the
	    // spectrum; niadel must stay below 300.
	    ti=0.7*(tt-a);
	    nia[niapos]=tt+ti;			// sett inn det nye sampelet
	    tt=ti+a;				// allpassfilter
	    niapos=(niapos+1)%300;

	    niar[niarpos]=tt;
	    double ut=niar[(4000+niarpos-niardel)%4000];	// forsinket etterklang
	    niarpos=(niarpos+1)%4000;

	    // If mSampleRate were an int, this would be integer division and t would step in whole
	    // seconds.
	    t=i/mSampleRate;
	    double g=k1.getValue(t);			// hent ut gain fra kurven
	    ut=(1-g)*ut+g*t2;			// bland etterklang og starttaps

            mSamples[i]=(short)ut;			// legg ut
	    out[i]=ut;
	    if (i%1000==0) {
		double proc=(double)i/mNSamples;
		report(proc);
	    }
	}
	// The short values written during the loop are temporary; they are replaced by the normalized
	// values.
	Utils.normalize (out, mNSamples);
	for (int i=0; i<mNSamples; i++)
	    mSamples[i] = (short)out[i];
	setParamEndret (false);
	setChanged();
	notifyObservers();
    }
}
