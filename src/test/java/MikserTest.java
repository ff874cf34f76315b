import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TreeSet;

import javax.swing.JPanel;

import org.junit.Test;

public class MikserTest {

  private static Mikser nyMikser() {
    Prefs prefs = new Prefs();
    // Locale.ROOT reads the base file whatever the default locale is.
    prefs.setMsg(ResourceBundle.getBundle("meldinger", Locale.ROOT));
    return new Mikser(prefs);
  }

  private static Spor spor(Mikser m, int nr) { return (Spor) m.getSporListe().get(nr - 1); }

  private static Lyd lyd(Mikser m, String navn, double start) {
    Lyd lyd = m.lagLyd(null, null, navn, navn + "-1");
    lyd.setStartTime(start);
    return lyd;
  }

  // tracks with their sounds (name without copy number, start time), in sorted order
  private static String tilstand(Mikser m) {
    StringBuilder sb = new StringBuilder();
    for (Object o : m.getSporListe()) {
      TreeSet<String> lyder = new TreeSet<>();
      for (Object l : ((Spor) o).getLydListe())
        lyder.add(((Lyd) l).getNavn().replaceAll("@.*", "") + "@" + ((Lyd) l).getStartTime());
      sb.append(((Spor) o).getNr()).append(lyder);
    }
    return sb.toString();
  }

  /**
   * Leaves only the named sound selected, on whichever track holds it.
   */
  private static void velg(Mikser m, String navn) {
    m.deaktiverAlleSpor();
    Lyd lyd = m.finnLyd(navn);
    for (Object o : m.getSporListe())
      if (((Spor) o).getLydListe().contains(lyd)) ((Spor) o).aktiverLyd(lyd);
  }

  // the edit changes the state; undo gives back the state before it, redo the state after it
  private static void sjekk(Mikser m, Runnable edit) {
    String foer = tilstand(m);
    edit.run();
    String etter = tilstand(m);
    assertNotEquals(foer, etter);
    m.undo();
    assertEquals(foer, tilstand(m));
    m.redo();
    assertEquals(etter, tilstand(m));
    // Ends undone, so the next check starts from the same state.
    m.undo();
    assertEquals(foer, tilstand(m));
  }

  // every mixer edit on a mixer with A on track 1 at 0 s and B on track 2 at 5 s
  private static void sjekkRedigeringer(Mikser m) {
    String start = tilstand(m);
    m.undo(); // nothing from building or loading the mixer can be undone
    assertEquals(start, tilstand(m));
    sjekk(m, () -> { m.aktiverSpor(spor(m, 1)); m.fjernSpor(); });
    m.undo(); // the removal was undone once, and only once
    assertEquals(start, tilstand(m));
    sjekk(m, () -> m.leggTilSpor(-1));
    // The two steps with setMoveIsDone between them are one edit: a single undo puts A back on
    // track 1 at 0 s.
    sjekk(m, () -> { velg(m, "A"); m.flyttLyder(1, 2.0); m.setMoveIsDone(true); m.flyttLyder(0, 0.0); });
    // a move redone after another selection moves the sounds it moved
    velg(m, "A");
    m.flyttLyder(1, 2.0);
    m.setMoveIsDone(true);
    m.flyttLyder(0, 0.0);
    String flyttet = tilstand(m);
    m.undo();
    // Another sound is selected before the redo; the redo must still move A, not B.
    velg(m, "B");
    m.redo();
    assertEquals(flyttet, tilstand(m));
    m.undo();
    assertEquals(start, tilstand(m));
    sjekk(m, () -> { velg(m, "B"); m.fjernLyder(); });
    // Copy B, then paste it at 10 s on track 3.
    sjekk(m, () -> { velg(m, "B"); m.kopierLyd(); m.aktiverSpor(spor(m, 3)); m.setMarkor(10.0); m.limInnLyd(); });
    sjekk(m, () -> { velg(m, "A"); m.klippUtLyd(); });
    // cut A, paste it elsewhere: undo both, then redo both
    velg(m, "A");
    // Cut and paste are two edits, undone and redone one at a time.
    m.klippUtLyd();
    String klippet = tilstand(m);
    m.aktiverSpor(spor(m, 2));
    m.setMarkor(20.0);
    m.limInnLyd();
    String limt = tilstand(m);
    m.undo();
    assertEquals(klippet, tilstand(m));
    m.undo();
    assertEquals(start, tilstand(m));
    m.redo();
    assertEquals(klippet, tilstand(m));
    m.redo();
    assertEquals(limt, tilstand(m));
    m.undo();
    m.undo();
    assertEquals(start, tilstand(m));
  }

  @Test
  public void mikserRedigeringerAngresOgGjoeresOmOgsaaEtterOpen() throws Exception {
    Mikser m = nyMikser();
    m.opprettNy(); // New
    spor(m, 1).doLeggTilLyd(lyd(m, "A", 0.0));
    spor(m, 2).doLeggTilLyd(lyd(m, "B", 5.0));
    String bygd = tilstand(m);
    sjekkRedigeringer(m);

    // a sound file that cannot be written fails the save, which leaves the mixer unsaved
    File feil = Files.createTempDirectory("komp").toFile();
    // A folder named B.wav is in the way of B's sound file, so writing it fails.
    new File(feil, "B.wav").mkdir();
    try {
      m.lagreKomp(feil, false);
      fail();
    } catch (DSP2Exception e) {
      assertTrue(m.isDirty());
    }

    File mappe = Files.createTempDirectory("komp").toFile();
    m.lagreKomp(mappe, false);
    // Open runs every edit again, to check the loaded mixer edits and undoes as a built one does.
    m.lesKomp(mappe); // Open
    assertEquals(bygd, tilstand(m)); // same tracks and sounds
    // After Open no sound is selected.
    for (Object o : m.getSporListe()) assertTrue(((Spor) o).getAktivLydListe().isEmpty());
    sjekkRedigeringer(m);
  }

  @Test
  public void utsnittMiksesMedUtsnittetsLengde() throws Exception {
    Mikser m = nyMikser();
    spor(m, 1).doLeggTilLyd(lyd(m, "A", 0.0));
    // Selecting 1..3 s gives a 2 s mix.
    m.getMarkor().setFraVerdi(1.0);
    m.getMarkor().setTilVerdi(3.0);
    File fil = File.createTempFile("miks", ".wav");
    m.miksTilDisk(fil, false);
    try (RandomAccessFile wav = new RandomAccessFile(fil, "r")) {
      double sekunder = (wav.length() - 44) / 2 / 44100.0; // mono, 16 bit, 44-byte header
      assertEquals(2.0, sekunder, 0.05);
    }
  }

  // The track's own edits: a move counts each step once and is undone and redone, more than once
  // and after another selection, on the sounds it moved; a removal is redone on the sound it removed
  @Test
  public void sporetsFlyttOgFjernAngresOgGjoeresOmPaaSineLyder() {
    Mikser m = nyMikser();
    Spor s = spor(m, 1);
    Lyd a = lyd(m, "A", 1.0), b = lyd(m, "B", 3.0);
    s.doLeggTilLyd(a);
    s.doLeggTilLyd(b);
    // Only A is left selected, so only A moves: 1.0 + 0.5 + 0.25 = 1.75.
    s.deaktiverLyd(b);
    s.flyttLyder(0.5);
    s.setMoveIsDone(true);
    s.flyttLyder(0.25);
    assertEquals(1.75, a.getStartTime(), 1e-9);
    m.undo();
    assertEquals(1.0, a.getStartTime(), 1e-9);
    s.deaktiverAlleLyder();
    // B is selected before the redo; the redo still moves A, and B stays at 3.0.
    s.aktiverLyd(b);
    m.redo();
    assertEquals(1.75, a.getStartTime(), 1e-9);
    assertEquals(3.0, b.getStartTime(), 1e-9);
    m.undo();
    assertEquals(1.0, a.getStartTime(), 1e-9);

    s.deaktiverAlleLyder();
    s.aktiverLyd(a);
    s.fjernLyder();
    m.undo();
    s.deaktiverAlleLyder();
    // The removal is redone on A, which it removed, not on the now selected B.
    s.aktiverLyd(b);
    m.redo();
    assertFalse(s.getLydListe().contains(a));
    assertTrue(s.getLydListe().contains(b));
  }

  private static MouseEvent mus(int id, int x, int y) {
    return new MouseEvent(new JPanel(), id, 0, InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1);
  }

  @Test
  public void draOgAngreAmpPunktEtterKlikkUtenforKurva() {
    Mikser m = nyMikser();
    Lyd a = lyd(m, "A", 0.0);
    spor(m, 1).doLeggTilLyd(a);
    Kurve amp = a.getAmpKurve(); // (0,1) and (4,1)
    KurveGUI gui = new KurveGUI(amp, -1, -1, 401, 101); // 400x100 from (0,0)
    // 100 px per second: the point at 4 s lies at x 400. y 0 is the top of the 100 px view, value
    // 1.0.
    gui.setScale(100);
    gui.sjekkMousePressed(mus(MouseEvent.MOUSE_PRESSED, 200, 60), false); // no point, no line
    gui.sjekkMouseReleased(mus(MouseEvent.MOUSE_RELEASED, 200, 60));
    gui.sjekkMousePressed(mus(MouseEvent.MOUSE_PRESSED, 400, 0), false);
    gui.sjekkMouseDragged(mus(MouseEvent.MOUSE_DRAGGED, 400, 50));
    gui.sjekkMouseReleased(mus(MouseEvent.MOUSE_RELEASED, 400, 50));
    // Dragged to y 50, halfway down the 100 px view: 1.0 becomes 0.5.
    assertEquals(0.5, amp.get(1).y, 1e-9);
    m.undo();
    assertEquals(1.0, amp.get(1).y, 1e-9);
  }

  // A click on the line just above the top adds no point, and no edit; a press on one point
  // without a drag does not take over the next drag's edit; the value at the start is the first point's
  @Test
  public void ampKurvaAngrerRiktigPunktOgGirVerdiFraStart() {
    Mikser m = nyMikser();
    Lyd a = lyd(m, "A", 0.0);
    spor(m, 1).doLeggTilLyd(a);
    Kurve amp = a.getAmpKurve(); // (0,1) and (4,1), range 0..1
    KurveGUI gui = new KurveGUI(amp, -1, -1, 401, 101);
    gui.setScale(100);
    gui.sjekkMousePressed(mus(MouseEvent.MOUSE_PRESSED, 200, -3), false); // y 1.03
    gui.sjekkMouseReleased(mus(MouseEvent.MOUSE_RELEASED, 200, -3));
    // The click added no edit, so this undo changes nothing and both points remain.
    m.undo();
    assertEquals(2, amp.getSize());

    // A press and release on the point at 4 s without a drag leaves no edit of its own.
    gui.sjekkMousePressed(mus(MouseEvent.MOUSE_PRESSED, 400, 0), false);
    gui.sjekkMouseReleased(mus(MouseEvent.MOUSE_RELEASED, 400, 0));
    gui.sjekkMousePressed(mus(MouseEvent.MOUSE_PRESSED, 0, 0), false);
    gui.sjekkMouseDragged(mus(MouseEvent.MOUSE_DRAGGED, 0, 50));
    gui.sjekkMouseReleased(mus(MouseEvent.MOUSE_RELEASED, 0, 50));
    // The undo must restore the point at 0 s that was dragged, not the one pressed before.
    m.undo();
    assertEquals(1.0, amp.get(0).y, 1e-9);

    // With the point at 4 s at 0.5, the line gives 0.75 halfway, at 2 s.
    amp.endre(1, 4.0, 0.5);
    assertEquals(1.0, amp.getValue(0.0), 1e-9);
    assertEquals(0.75, amp.getValue(2.0), 1e-9);

    Kurve ett = new Kurve("ett", 0.0, 1.0, new UndoSupport());
    ett.leggTil(1.0, 0.5);
    ett.setVarighet(2.0); // one point has no length to stretch
    assertEquals(1.0, ett.get(0).x, 1e-9);
  }
}
