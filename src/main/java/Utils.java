import java.awt.Color;

/**
   Hjelperutiner
   <p>
   Fargene i programmet, avrunding, normalisering og fasevokoderen
   (korttids-Fourier-analyse og -syntese) som spektralalgoritmene bruker.
   <p>
   Fasevokoderen: et analysevindu på Nw sampler flyttes D sampler om gangen
   (shiftin), vindusveies og brettes rundt til N punkter (fold), transformeres
   (rfft) og gjøres om til par av amplitude og frekvens i Hz (convert).
   Syntesen går motsatt vei (unconvert, rfft, overlapadd, shiftout) med
   I sampler mellom rammene.
**/

public class Utils {

// Farger
  public static final Color mDarkestGrey = new Color(64, 64, 64);
  public static final Color mDarkGrey = new Color(112, 112, 112);
  public static final Color mLightGrey = new Color(192, 192, 192);
  public static final Color mLightestGrey = new Color(230, 230, 230);
  public static final Color mYellow = new Color(255, 220, 0);
  public static final Color mGreen = new Color(0, 160, 0);

  // Lydens øvre grense for samplene (Lyd.getMaxVal())
  private static final double MAXVAL = 32200;

  /**
   * Runder av x til det gitte antallet desimaler
   */
  public static double dtrunc(double x, int desimaler) {
    double f = Math.pow(10, desimaler);
    // For example, 3.14159 with 2 decimals gives f = 100 and round(314.159) = 314, so 3.14.
    return Math.round(x*f)/f;
  }

  /**
   * Skalerer de n første verdiene slik at den sterkeste når Lyd.getMaxVal()
   */
  public static void normalize(double[] x, int n) {
    double maks = 0;
    for (int i=0; i<n; i++)
      maks = Math.max(maks, Math.abs(x[i]));
    // An all-zero input is left as it is, which also avoids dividing by zero.
    if (maks == 0)
      return;
    for (int i=0; i<n; i++)
      x[i] *= MAXVAL/maks;
  }

  /**
   * Lager analysevinduet A (Hann, skalert slik at en sinus med amplitude a gir
   * amplitude a i spekteret) og syntesevinduet S, slik at summen av A*S over
   * rammer med avstand I blir 1 (perfekt rekonstruksjon).
   */
  public static void makewindows(double[] A, double[] S, int Nw, int N, int I) {
    double sum = 0;
    for (int i=0; i<Nw; i++) {
      // The periodic Hann window divides by Nw, so its sum is exactly Nw/2.
      A[i] = 0.5 - 0.5*Math.cos(2*Math.PI*i/Nw);
      sum += A[i];
    }
    for (int i=0; i<Nw; i++)
      A[i] *= 2/sum;
    for (int i=0; i<Nw; i++) {
      double d = 0;
      for (int j=i%I; j<Nw; j+=I)
        d += A[j]*A[j];
      S[i] = A[i]/d;
    }
  }

  /**
   * Flytter analysebufferet A (N sampler) D plasser og leser D nye sampler fra
   * in[pos] (nSamples er innlydens lengde; etter slutten leses stillhet).
   * valid er -1 første gang og holder siden hvor langt bufferet har gyldige
   * sampler. Returnerer true når bufferet ikke har flere sampler fra innlyden.
   */
  public static boolean shiftin(double[] A, int N, int D, Int valid, short[] in, Int pos, int nSamples) {
    if (valid.value < 0)
      valid.value = N;
    // D must not exceed N.
    System.arraycopy(A, D, A, 0, N-D);
    if (valid.value < N)
      valid.value -= D;
    for (int i=N-D; i<N; i++) {
      if (pos.value < nSamples)
        A[i] = in[pos.value++];
      else {
        if (valid.value == N)
          valid.value = i;
        A[i] = 0;
      }
    }
    // True once every real sample has been shifted out.
    return valid.value <= 0;
  }

  /**
   * Vindusveier de Nw samplene i I med W og bretter dem inn i O (N punkter),
   * rotert med tiden n slik at fasen regnes fra tiden 0.
   */
  public static void fold(double[] I, double[] W, int Nw, double[] O, int N, int n) {
    for (int i=0; i<N; i++)
      O[i] = 0;
    // Brought into 0..N-1 also for negative n: n = -3 with N = 8 gives 5.
    n = ((n%N)+N)%N;
    for (int i=0; i<Nw; i++) {
      // When Nw exceeds N, samples past N wrap round and add onto earlier points.
      O[n] += I[i]*W[i];
      if (++n == N)
        n = 0;
    }
  }

  /**
   * Reell FFT av 2N reelle tall i x, pakket som N komplekse punkter:
   * x[0] = DC, x[1] = Nyquist, x[2k],x[2k+1] = re,im for bin k.
   * forward 1 = analyse (x er signal inn, spekter ut), 0 = syntese.
   */
  public static void rfft(double[] x, int N, int forward) {
    // fft needs n = 2N to be a power of two.
    int n = 2*N;
    double[] re = new double[n];
    double[] im = new double[n];
    if (forward == 1) {
      for (int i=0; i<n; i++)
        re[i] = x[i];
      fft(re, im, -1);
      x[0] = re[0];
      // For real input the bin at N is real, so it takes the imaginary slot of bin 0.
      x[1] = re[N];
      for (int k=1; k<N; k++) {
        x[2*k] = re[k];
        x[2*k+1] = im[k];
      }
    } else {
      re[0] = x[0];
      re[N] = x[1];
      for (int k=1; k<N; k++) {
        // Mirrored as complex conjugates, so the inverse transform is real.
        re[k] = re[n-k] = x[2*k];
        im[k] = x[2*k+1];
        im[n-k] = -x[2*k+1];
      }
      fft(re, im, 1);
      for (int i=0; i<n; i++)
        x[i] = re[i]/n;
    }
  }

  // Kompleks radix-2-FFT på plass, fortegn -1 forover og 1 bakover (uten skalering)
  private static void fft(double[] re, double[] im, int fortegn) {
    int n = re.length;
    // Bit-reversal reordering, done before the butterflies.
    for (int i=1, j=0; i<n; i++) {
      int bit = n>>1;
      for (; (j & bit) != 0; bit >>= 1)
        j ^= bit;
      j ^= bit;
      if (i < j) {
        double t = re[i]; re[i] = re[j]; re[j] = t;
        t = im[i]; im[i] = im[j]; im[j] = t;
      }
    }
    for (int len=2; len<=n; len<<=1) {
      double v = fortegn*2*Math.PI/len;
      for (int i=0; i<n; i+=len)
        for (int k=0; k<len/2; k++) {
          double wr = Math.cos(v*k), wi = Math.sin(v*k);
          int a = i+k, b = i+k+len/2;
          double tr = re[b]*wr - im[b]*wi;
          double ti = re[b]*wi + im[b]*wr;
          re[b] = re[a]-tr; im[b] = im[a]-ti;
          re[a] += tr; im[a] += ti;
        }
    }
  }

  /**
   * Gjør spekteret S (N2 komplekse punkter fra rfft) om til N2+1 par i C:
   * C[2k] = amplitude, C[2k+1] = frekvens i Hz, funnet fra faseendringen siden
   * forrige ramme (D sampler før, samplerate R). lastphase holder fasene.
   */
  public static void convert(double[] S, double[] C, int N2, int D, int R, double[] lastphase) {
    // For example, R = 44100 and N2 = 512 give bins 43.07 Hz apart.
    double binFrekv = (double)R/(2*N2);
    for (int k=0; k<=N2; k++) {
      double re = k==0 ? S[0] : k==N2 ? S[1] : S[2*k];
      double im = k==0 || k==N2 ? 0 : S[2*k+1];
      C[2*k] = Math.hypot(re, im);
      double dfase = 0;
      // A zero bin keeps its last phase and reports the bin's centre frequency.
      if (C[2*k] != 0) {
        double fase = Math.atan2(im, re);
        dfase = fase - lastphase[k];
        lastphase[k] = fase;
        // Brings the phase change into -pi..pi, so it reads as the smallest deviation from the bin
        // centre.
        dfase -= 2*Math.PI*Math.floor(dfase/(2*Math.PI) + 0.5);
      }
      C[2*k+1] = k*binFrekv + dfase*R/(2*Math.PI*D);
    }
  }

  /**
   * Motsatt av convert: gjør amplitude/frekvens-parene i C om til spekteret S,
   * med I sampler mellom syntese-rammene. accumphase holder fasene.
   */
  public static void unconvert(double[] C, double[] S, int N2, int I, int R, double[] accumphase) {
    double binFrekv = (double)R/(2*N2);
    for (int k=0; k<=N2; k++) {
      // Only the offset from the bin centre advances the phase, matching how convert built the
      // frequency.
      accumphase[k] += 2*Math.PI*I*(C[2*k+1] - k*binFrekv)/R;
      double re = C[2*k]*Math.cos(accumphase[k]);
      double im = C[2*k]*Math.sin(accumphase[k]);
      if (k == 0)
        S[0] = re;
      else if (k == N2)
        S[1] = re;
      else {
        S[2*k] = re;
        S[2*k+1] = im;
      }
    }
  }

  /**
   * Legger rammen I (N punkter, rotert med tiden n) vindusveid med W til
   * utbufferet O (Nw sampler).
   */
  public static void overlapadd(double[] I, int N, double[] W, double[] O, int Nw, int n) {
    // The same rotation as fold, so analysis and synthesis line up.
    n = ((n%N)+N)%N;
    for (int i=0; i<Nw; i++) {
      O[i] += I[n]*W[i];
      if (++n == N)
        n = 0;
    }
  }

  /**
   * Skriver de I første samplene i utbufferet A (Nw sampler) til out[pos]
   * når tiden n har nådd 0, og flytter bufferet I plasser.
   */
  public static void shiftout(int Nw, int I, int n, double[] A, short[] out, Int pos) {
    // Frames before time 0 write nothing but still shift the buffer.
    if (n >= 0)
      for (int i=0; i<I && pos.value<out.length; i++)
        out[pos.value++] = (short) Math.max(-32768, Math.min(32767, A[i]));
    System.arraycopy(A, I, A, 0, Nw-I);
    // The freed tail is zeroed so the next overlapadd starts from silence.
    for (int i=Nw-I; i<Nw; i++)
      A[i] = 0;
  }
}
