/*
 * Tests DSP2's top-level behaviour against a Mikser: where a newly built sound lands on the
 * tracks, whether a saved composition reopens the same, and which message bundle each language
 * number picks. Each test builds its own Prefs, with messages from DSP2.lesMeldinger, and its own
 * Mikser. Sounds and effects are chosen by their menu text from that bundle, so a test works in
 * either language. tilstand flattens a mixer into one string so that two mixers compare by plain
 * equality.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.Test;

public class DSP2Test {

  /**
   * The messages come from DSP2.lesMeldinger for the given language number, the same lookup the
   * language test checks.
   */
  private static Prefs prefs(int language) {
    Prefs prefs = new Prefs();
    prefs.setMsg(DSP2.lesMeldinger(language));
    return prefs;
  }

  /**
   * Tracks are counted from 1 here and in the list from 0, so track nr sits at index nr - 1.
   */
  private static Spor spor(Mikser m, int nr) { return (Spor) m.getSporListe().get(nr - 1); }

  // track by track: name, algorithm, class and curves of each sound
  private static String tilstand(Mikser m) {
    StringBuilder sb = new StringBuilder();
    for (Object o : m.getSporListe()) {
      // The '|' before each track makes a sound that moved to another track change the string.
      sb.append('|');
      for (Object l : ((Spor) o).getLydListe()) {
        Lyd lyd = (Lyd) l;
        sb.append(lyd.getNavn()).append('/').append(lyd.getAlg()).append('/')
          .append(lyd.getClass().getName()).append('/').append(lyd.getStartTime());
        // Curve names are added so that a curve lost or renamed in a reload shows as a difference.
        for (Object k : lyd.getKurveListe()) sb.append('/').append(((Kurve) k).getNavn());
        sb.append(' ');
      }
    }
    return sb.toString();
  }

  @Test
  public void nyLydLagresPaaAktivtSporOgErstatterInnLyden() {
    Prefs prefs = prefs(2);
    Mikser m = new Mikser(prefs);
    // Sound menu: a new FM sound, saved in the editor
    Lyd fm = m.lagLyd(null, prefs.getMsg().getString("DSP2_meny_lyd_FM"), "", "");
    DSP2.leggPaaSpor(m, fm, null);
    assertTrue(spor(m, 1).getLydListe().contains(fm));
    assertSame(fm, m.finnLyd(fm.getNavn()));
    // Effect menu on that sound, saved while track 3 is active: it replaces its input
    m.aktiverSpor(spor(m, 3));
    Lyd filter = m.lagLyd(fm, prefs.getMsg().getString("DSP2_meny_effekt_FILTER"), "", "");
    // Passing the filter's input as the sound to replace makes the filter take fm's place: fm
    // leaves track 1, and the filter, under fm's name, goes onto the active track.
    DSP2.leggPaaSpor(m, filter, filter.getInnLyd());
    assertFalse(spor(m, 1).getLydListe().contains(fm));
    // Track 3 was empty, so a size of 1 means only the filter was added there.
    assertEquals(1, spor(m, 3).getLydListe().size());
    assertSame(filter, m.finnLyd(fm.getNavn()));
  }

  @Test
  public void lagretKomposisjonAapnesMedSammeSporOgLyder() throws Exception {
    Prefs prefs = prefs(1);
    Mikser m = new Mikser(prefs);
    Lyd buzz = m.lagLyd(null, prefs.getMsg().getString("DSP2_meny_lyd_BUZZ"), "", "");
    // A start time other than 0 shows whether the reload keeps start times.
    buzz.setStartTime(2.0);
    DSP2.leggPaaSpor(m, buzz, null);
    m.aktiverSpor(spor(m, 2));
    spor(m, 2).leggTilLyd(m.lagLyd(buzz, prefs.getMsg().getString("DSP2_meny_forvr_SPEKTRUMSKIFT"), "Shifted", ""));
    String lagret = tilstand(m);
    File mappe = Files.createTempDirectory("komp").toFile();
    m.lagreKomp(mappe, false);

    // A fresh mixer, so the comparison covers only what lesKomp reads back from the folder.
    Mikser m2 = new Mikser(prefs);
    m2.lesKomp(mappe);
    assertEquals(lagret, tilstand(m2));
  }

  @Test
  public void spraakVelgerRiktigFilUansettLokalSpraak() {
    // The default locale is restored in finally so that later tests see it unchanged.
    Locale lokal = Locale.getDefault();
    try {
      Locale.setDefault(Locale.ENGLISH);
      // Numbers 1 and 2 pick a fixed language whatever the default is, while 0 follows the default
      // locale, as the last assertion shows.
      assertEquals("Fil", DSP2.lesMeldinger(2).getString("DSP2_meny_fil"));
      assertEquals("File", DSP2.lesMeldinger(0).getString("DSP2_meny_fil"));
      Locale.setDefault(new Locale("nb", "NO"));
      assertEquals("File", DSP2.lesMeldinger(1).getString("DSP2_meny_fil"));
      assertEquals("Fil", DSP2.lesMeldinger(0).getString("DSP2_meny_fil"));
    } finally {
      Locale.setDefault(lokal);
    }
  }
}
