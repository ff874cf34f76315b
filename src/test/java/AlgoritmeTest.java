import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.ResourceBundle;

import org.junit.Test;

/**
 * The processing algorithms as the program builds them: Mikser.lagLyd on the selected
 * sound, then the editor's duration, a new sample buffer and lagLyd.
 */
public class AlgoritmeTest {

  private static final double RATE = 44100;

  private final Prefs mPrefs = new Prefs();
  private final Mikser mMikser;

  public AlgoritmeTest() {
    // Menu texts and curve names are read from this bundle, as the program does, so no translated
    // text appears in the tests.
    mPrefs.setMsg(ResourceBundle.getBundle("meldinger"));
    mMikser = new Mikser(mPrefs);
  }

  private String msg(String key) {
    return mPrefs.getMsg().getString(key);
  }

  // A sound of sek seconds holding a sine of f Hz
  private Lyd sinus(double f, double sek) {
    short[] s = new short[(int)(sek*RATE)];
    for (int i=0; i<s.length; i++)
      s[i] = (short)(10000*Math.sin(2*Math.PI*f*i/RATE));
    Lyd lyd = mMikser.lagLyd(null, null, "", "");
    lyd.setSamples(s);
    return lyd;
  }

  // The sound of the menu item key made on innLyd
  private Lyd lag(String key, Lyd innLyd) {
    return mMikser.lagLyd(innLyd, msg(key), "", "");
  }

  private static Lyd bygg(Lyd lyd, double varighet) {
    // Same order as the editor: duration first, then the buffer, then the build.
    lyd.setVarighet(varighet);
    lyd.allokerSamples();
    lyd.lagLyd();
    return lyd;
  }

  private static void settKurve(Lyd lyd, String navn, double y) {
    Kurve k = lyd.getKurve(navn);
    for (int i=0; i<k.getSize(); i++)
      k.endre(i, k.get(i).x, y);
  }

  private static int maks(Lyd lyd) {
    int m = 0;
    for (int i=0; i<lyd.getNSamples(); i++)
      m = Math.max(m, Math.abs(lyd.getSample(i)));
    return m;
  }

  // Share of the power of 0.2 s in the middle of the sound that a sinusoid of f Hz explains
  private static double andel(Lyd lyd, double f) {
    // 8820 samples starting at the middle of the sound.
    int fra = lyd.getNSamples()/2, n = (int)(0.2*RATE);
    double re = 0, im = 0, sum = 0;
    for (int i=fra; i<fra+n; i++) {
      double w = 2*Math.PI*f*i/RATE;
      re += lyd.getSample(i)*Math.cos(w);
      im += lyd.getSample(i)*Math.sin(w);
      sum += (double)lyd.getSample(i)*lyd.getSample(i);
    }
    // A pure sine of amplitude a at f gives re^2+im^2 about (n*a/2)^2 and sum about n*a^2/2, so
    // the share is about 1.
    return 2*(re*re + im*im)/n/sum;
  }

  // The frequency (5 Hz steps) with the strongest spectral peak
  private static double topp(Lyd lyd) {
    double best = 0, bestF = 0;
    // Only 100 to 1995 Hz is searched.
    for (double f=100; f<2000; f+=5)
      if (andel(lyd, f) > best) {
        best = andel(lyd, f);
        bestF = f;
      }
    return bestF;
  }

  @Test
  public void everyProcessingAlgorithmBuildsSoundAlsoLongerThanItsInput() {
    String[] keys = {
      "DSP2_meny_forvr_GRANULER", "DSP2_meny_forvr_SKRATSJ", "DSP2_meny_forvr_STREKK",
      "DSP2_meny_forvr_SPEKTRUMSKIFT", "DSP2_meny_forvr_SPEKTRALSIL", "DSP2_meny_forvr_ALGKOMP",
      "DSP2_meny_effekt_FILTER", "DSP2_meny_effekt_KOR", "DSP2_meny_effekt_RINGMOD",
      "DSP2_meny_effekt_HARMONI", "DSP2_meny_effekt_ROMKLANG", "DSP2_meny_effekt_EKKO"
    };
    Lyd inn = sinus(440, 1);
    for (String key : keys)
      for (double varighet : new double[] {1, 2}) {
        Lyd lyd = bygg(lag(key, inn), varighet);
        // The length is the duration in samples plus one: 1 s gives 44101.
        assertEquals(key, (int)(varighet*RATE)+1, lyd.getNSamples());
        assertTrue(key+" "+varighet+" s is silent", maks(lyd) > 500);
      }
    // AlgKomp on an input shorter than one of its transposed pieces
    assertTrue(maks(bygg(lag("DSP2_meny_forvr_ALGKOMP", sinus(440, 0.05)), 1)) > 500);
  }

  @Test
  public void spectrumShiftMovesSinePeak() {
    Lyd lyd = lag("DSP2_meny_forvr_SPEKTRUMSKIFT", sinus(440, 1));
    settKurve(lyd, msg("Lyd_spektskift_krv_frekvens"), 300);
    // 440 + 300 = 740 Hz; the tolerance covers the 5 Hz search grid.
    assertEquals(740, topp(bygg(lyd, 1)), 15);
  }

  @Test
  public void spectralSieveKeepingFewPartialsLeavesSine() {
    Lyd lyd = lag("DSP2_meny_forvr_SPEKTRALSIL", sinus(440, 1));
    // With the partial-count curve at 0, the result must still be a 440 Hz sine carrying over 90%
    // of the power.
    settKurve(lyd, msg("Lyd_spektralsil_krv_antdeltoner"), 0);
    bygg(lyd, 1);
    assertTrue(maks(lyd) > 3000);
    assertEquals(440, topp(lyd), 10);
    assertTrue(andel(lyd, topp(lyd)) > 0.9);
  }

  @Test
  public void reverbIsNormalizedToCeiling() {
    Lyd lyd = bygg(lag("DSP2_meny_effekt_ROMKLANG", sinus(440, 1)), 1);
    // Within 1 of the ceiling, as normalize scales the peak to it.
    assertEquals(lyd.getMaxVal(), maks(lyd), 1);
  }

  @Test
  public void chorusAtFullMixIsNotSilent() {
    Lyd lyd = lag("DSP2_meny_effekt_KOR", sinus(440, 1));
    lyd.setParameter(msg("Lyd_kor_par_miks"), 1.0);
    assertTrue(maks(bygg(lyd, 1)) > 1000);
  }

  @Test
  public void granulationRandomnessTakesEffect() {
    Lyd inn = sinus(440, 1);
    Lyd en = bygg(lag("DSP2_meny_forvr_GRANULER", inn), 1);
    Lyd to = bygg(lag("DSP2_meny_forvr_GRANULER", inn), 1);
    // Two builds of the same input must differ.
    assertFalse(Arrays.equals(en.getSamples(), to.getSamples()));
    // amp random at its top still leaves grains
    Lyd lyd = lag("DSP2_meny_forvr_GRANULER", inn);
    settKurve(lyd, msg("Lyd_granulering_krv_amprandom"), 100);
    assertTrue(maks(bygg(lyd, 1)) > 500);
    // the random filter alone, all other randomness off, changes the sound from build to build
    Lyd[] f = new Lyd[2];
    for (int k=0; k<2; k++) {
      f[k] = lag("DSP2_meny_forvr_GRANULER", inn);
      for (String krv : new String[] {"pitchrandom", "amprandom", "range", "scatter"})
        settKurve(f[k], msg("Lyd_granulering_krv_"+krv), 0);
      settKurve(f[k], msg("Lyd_granulering_krv_filterrandom"), 100);
      bygg(f[k], 1);
    }
    int forskjell = 0;
    for (int i=0; i<f[0].getNSamples(); i++)
      forskjell = Math.max(forskjell, Math.abs(f[0].getSample(i)-f[1].getSample(i)));
    assertTrue(forskjell > 1000);
  }

  // Loud settings are clipped to the 16-bit range, not wrapped round to the other sign
  @Test
  public void loudSoundsAreClippedNotWrapped() {
    Lyd add = mMikser.lagLyd(null, msg("DSP2_meny_lyd_ADDITIV"), "", "");
    settKurve(add, msg("Lyd_additiv_krv_amplitude"), Math.log(20000));
    bygg(add, 1);
    int hopp = 0;  // a wrap shows as a jump of most of the 16-bit range between two samples
    for (int i=1; i<add.getNSamples(); i++)
      hopp = Math.max(hopp, Math.abs(add.getSample(i)-add.getSample(i-1)));
    assertTrue(maks(add) >= 32767);
    // A wrap from 32767 to -32768 would jump 65535.
    assertTrue(hopp < 40000);

    short[] s = new short[(int)RATE];
    Arrays.fill(s, (short)30000);  // grains of a positive input sum to no negative sample
    Lyd inn = mMikser.lagLyd(null, null, "", "");
    inn.setSamples(s);
    Lyd gran = lag("DSP2_meny_forvr_GRANULER", inn);
    settKurve(gran, msg("Lyd_granulering_krv_overlap"), 30);
    settKurve(gran, msg("Lyd_granulering_krv_filterrandom"), 0);
    bygg(gran, 1);
    for (int i=0; i<gran.getNSamples(); i++) assertTrue(gran.getSample(i) >= 0);
    // Exactly at the 16-bit ceiling, so the sum was clipped.
    assertEquals(32767, maks(gran));
  }

  // Stretch factor 0, the bottom of its range, reads the first block and then runs past the input
  @Test
  public void stretchByZeroBuildsSound() {
    Lyd lyd = lag("DSP2_meny_forvr_STREKK", sinus(440, 1));
    lyd.setParameter(msg("Lyd_strekk_par_strekkfaktor"), 0.0);
    assertTrue(maks(bygg(lyd, 1)) > 500);
  }
}
