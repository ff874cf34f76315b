import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Font;
import java.awt.image.BufferedImage;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ResourceBundle;

import javax.swing.JPanel;
import javax.swing.event.UndoableEditListener;
import javax.swing.undo.UndoManager;

import org.junit.Test;

/**
 * The sound editor through its own buttons. An Editor is a JDialog, whose
 * constructor throws when headless, so the editor here is made without running its constructors
 * and is given the panels its constructor makes, in the same order; the buttons, actions, edits
 * and the build thread are then the editor's own.
 */
public class EditorTest {

  private final Prefs mPrefs = new Prefs();
  private final Mikser mMikser;

  public EditorTest() {
    mPrefs.setMsg(ResourceBundle.getBundle("meldinger"));
    mMikser = new Mikser(mPrefs);
  }

  /**
   * Unsafe.allocateInstance gives an editor with every field at its default (null, false, 0), and
   * no JDialog setup has run. Every field the tests reach is therefore set by hand. KurveArea
   * comes first and gets the sound; the panels follow in the constructor's order, so each finds
   * the fields set before it.
   */
  private LydEditor editor(Lyd lyd) throws Exception {
    // Unsafe is looked up by name and its single instance read through its private field.
    Class<?> u = Class.forName("sun.misc.Unsafe");
    Field f = u.getDeclaredField("theUnsafe");
    f.setAccessible(true);
    LydEditor ed = (LydEditor) u.getMethod("allocateInstance", Class.class).invoke(f.get(null), LydEditor.class);
    sett(ed, "mPrefs", mPrefs);
    sett(ed, "mVisKurver", true);
    sett(ed, "mUndoManager", new UndoManager());
    sett(ed, "mUndoSupport", new UndoSupport());
    sett(ed, "mFontPlain9", new Font(null, Font.PLAIN, 9));
    sett(ed, "mFontBold24", new Font(null, Font.BOLD, 24));
    sett(ed, "mKurveArea", ny("KurveArea", ed, lyd));
    for (String panel : new String[] {"KurveCtrl", "VerktoyPanel", "StartVarPanel", "ProgressPanel",
                                      "AlgPanel", "SpillCtrlPanel", "ButtonPanel"})
      sett(ed, "m" + panel, ny(panel, ed));
    kall(felt(ed, "mVerktoyPanel"), "enableAll");
    ed.leggTilParametre();
    ((UndoSupport) felt(ed, "mUndoSupport")).addUndoableEditListener((UndoableEditListener) ny("UndoAdapter", ed));
    ((UndoManager) felt(ed, "mUndoManager")).setLimit(5);
    return ed;
  }

  private static Object ny(String klasse, Object... args) throws Exception {
    // The first declared constructor is taken, so each nested class needs exactly one. Inner
    // classes take the enclosing editor as their first argument, which is why ed is passed first.
    Constructor<?> c = Class.forName("Editor$" + klasse).getDeclaredConstructors()[0];
    c.setAccessible(true);
    return c.newInstance(args);
  }

  private static Field finnFelt(Object o, String navn) {
    // Walks up from the object's class, so a field in a subclass hides one of the same name higher
    // up. A name found nowhere ends in a NullPointerException once the walk passes Object.
    for (Class<?> c = o.getClass(); ; c = c.getSuperclass())
      for (Field f : c.getDeclaredFields())
        if (f.getName().equals(navn)) {f.setAccessible(true); return f;}
  }

  private static Object felt(Object o, String navn) throws Exception {return finnFelt(o, navn).get(o);}

  private static void sett(Object o, String navn, Object v) throws Exception {finnFelt(o, navn).set(o, v);}

  /**
   * Only methods without parameters match; the first one found up the hierarchy is invoked.
   */
  private static void kall(Object o, String navn) throws Exception {
    for (Class<?> c = o.getClass(); ; c = c.getSuperclass())
      for (Method m : c.getDeclaredMethods())
        if (m.getName().equals(navn) && m.getParameterCount() == 0) {m.setAccessible(true); m.invoke(o); return;}
  }

  // Clicks the tool of the editor's tool bar, as its key does
  private static void verktoy(LydEditor ed, String klikk) throws Exception {kall(felt(ed, "mVerktoyPanel"), klikk);}

  private static void spill(LydEditor ed, String klikk) throws Exception {kall(felt(ed, "mSpillCtrlPanel"), klikk);}

  private static void velg(LydEditor ed, double fra, double til) throws Exception {
    Markor m = (Markor) felt(felt(ed, "mKurveArea"), "mMarkor");
    m.setFraVerdi(fra);
    m.setTilVerdi(til);
  }

  private static Thread bygger(LydEditor ed) throws Exception {return (Thread) felt(ed, "mLagLydThread");}

  private Lyd fm() {return mMikser.lagLyd(null, mPrefs.getMsg().getString("Lyd_fm_navn"), "", "");}

  /**
   * Cloned so the caller's array stays the untouched original that undo is compared with.
   */
  private Lyd lyd(double rate, short[] s) {
    Lyd lyd = mMikser.lagLyd(null, null, "", "");
    lyd.setSampleRate(rate);
    lyd.setSamples(s.clone());
    return lyd;
  }

  private static boolean stille(Lyd lyd) {
    for (int i=0; i<lyd.getNSamples(); i++) if (lyd.getSample(i) != 0) return false;
    return true;
  }

  // A new FM sound, its c/m slider moved, then Play builds it with the new value
  @Test
  public void nyFmLydMedFlyttetSliderBlirBygdVedSpill() throws Exception {
    Lyd lyd = fm();
    LydEditor ed = editor(lyd);
    String cm = mPrefs.getMsg().getString("Lyd_fm_par_cm");
    ed.mAlgPanel.finnSlider(cm).setValue(250);  // a quarter of 0..2
    spill(ed, "klikkSpill");
    // Waits for the build thread, so the asserts see the finished sound.
    bygger(ed).join();
    // 250 of the slider's 0..1000 steps is 0.5.
    assertEquals(0.5, lyd.getParameter(cm).getVal(), 1e-9);
    assertFalse(lyd.isParamEndret());
    assertFalse(stille(lyd));
    assertTrue(lyd.isPlaying());
    spill(ed, "klikkStopp");
  }

  // Play after a cut plays the cut sound: the duration field (cut to 3 decimals) does not rebuild it
  @Test
  public void klipptLydBlirIkkeBygdPaaNyttVedSpill() throws Exception {
    Lyd lyd = fm();
    LydEditor ed = editor(lyd);
    ed.mStartVarPanel.setVarighet(0.5);
    spill(ed, "klikkSpill");
    Thread forste = bygger(ed);
    forste.join();
    spill(ed, "klikkStopp");
    velg(ed, 0.1, 0.2);
    verktoy(ed, "klikkKlippUt");
    int n = lyd.getNSamples();
    // 0.5 s at 44100 Hz is 22050 samples plus the one at the end; cutting 0.1..0.2 s removes 4410.
    assertEquals(22051 - 4410, n);
    spill(ed, "klikkSpill");
    // The same thread object means Play started no new build.
    assertSame(forste, bygger(ed));
    assertEquals(n, lyd.getNSamples());
    spill(ed, "klikkStopp");
  }

  // Stop while the sound is built ends the build and nothing plays; a second Play starts no second build
  @Test
  public void stoppUnderByggingStopperOgSpillerIkke() throws Exception {
    Lyd lyd = fm();
    LydEditor ed = editor(lyd);
    ed.mStartVarPanel.setVarighet(20);  // a build of some seconds
    spill(ed, "klikkSpill");
    Thread t = bygger(ed);
    spill(ed, "klikkSpill");
    assertSame(t, bygger(ed));
    spill(ed, "klikkStopp");
    // The timeout makes a build that ignores Stop fail the test instead of hanging it.
    t.join(5000);
    assertFalse(t.isAlive());
    assertFalse(lyd.isPlaying());
    // The build never finished, so the parameters still count as changed and the next Play builds
    // again.
    assertTrue(lyd.isParamEndret());
  }

  // Reverse, amp, cut and paste on a selection, each undone; select all reaches the last sample
  @Test
  public void verktoyPaaUtvalgOgAngre() throws Exception {
    short[] s = {1000, 2000, 3000, 4000, 5000, 6000, 7000, 31000};
    Lyd lyd = lyd(8, s);  // sample i lies at i/8 s
    LydEditor ed = editor(lyd);

    // At 8 Hz, 0.25..0.75 s covers samples 2 to 5; sample 6 at 0.75 s is left out.
    velg(ed, 0.25, 0.75);
    verktoy(ed, "klikkReverse");
    assertArrayEquals(new short[] {1000, 2000, 6000, 5000, 4000, 3000, 7000, 31000}, lyd.getSamples());
    ed.undo();
    assertArrayEquals(s, lyd.getSamples());

    velg(ed, 0, 0.25);
    verktoy(ed, "klikkAmpOpp");
    // Up is +10% on samples 0 and 1: 1000 becomes 1100.
    assertArrayEquals(new short[] {1100, 2200, 3000, 4000, 5000, 6000, 7000, 31000}, lyd.getSamples());
    ed.undo();
    kall(felt(ed, "mKurveArea"), "velgAlt");
    verktoy(ed, "klikkAmpOpp");  // 31000 would go past the top: nothing changes
    assertArrayEquals(s, lyd.getSamples());
    verktoy(ed, "klikkAmpNed");
    // Down is -10% on all samples: 31000 becomes 27900.
    assertArrayEquals(new short[] {900, 1800, 2700, 3600, 4500, 5400, 6300, 27900}, lyd.getSamples());
    ed.undo();
    assertArrayEquals(s, lyd.getSamples());

    velg(ed, 0.25, 0.75);
    verktoy(ed, "klikkKlippUt");
    assertArrayEquals(new short[] {1000, 2000, 7000, 31000}, lyd.getSamples());
    velg(ed, 0.5, 0.5);  // the end of the cut sound
    verktoy(ed, "klikkLimInn");
    assertArrayEquals(new short[] {1000, 2000, 7000, 31000, 3000, 4000, 5000, 6000}, lyd.getSamples());
    // The first undo takes back the paste, the second the cut.
    ed.undo();
    ed.undo();
    assertArrayEquals(s, lyd.getSamples());

    kall(felt(ed, "mKurveArea"), "velgAlt");
    verktoy(ed, "klikkKlippUt");
    assertEquals(0, lyd.getNSamples());
    ed.undo();
    assertArrayEquals(s, lyd.getSamples());
  }

  // A sound longer in seconds than the view is wide in pixels: the ruler is drawn and paint returns
  @Test(timeout = 10000)
  public void lydLengreEnnVisningaTegnesUtenAaHenge() throws Exception {
    // 200 samples at 1 Hz is 200 s drawn into 100 px, under one pixel per second.
    JPanel omraade = (JPanel) felt(editor(lyd(1, new short[200])), "mKurveArea");  // 200 s
    omraade.setSize(100, 50);
    omraade.paint(new BufferedImage(100, 50, BufferedImage.TYPE_INT_RGB).createGraphics());
  }

  // The waveform: fewer samples than pixels still shows them, somewhat more stay inside the width
  @Test
  public void boelgeformaVisesOgHoldesInnaforBredda() {
    short[] s = new short[50];
    java.util.Arrays.fill(s, (short) 10000);
    BufferedImage bilde = new BufferedImage(300, 101, BufferedImage.TYPE_INT_RGB);
    new LydGUI(lyd(50, s), -1, -1, 201, 101, true, false).paintLyd(bilde.createGraphics());  // 200x100
    assertTrue(bilde.getRGB(10, 60) != bilde.getRGB(10, 90));  // drawn below the middle, 50 + 15 px

    bilde = new BufferedImage(300, 101, BufferedImage.TYPE_INT_RGB);
    new LydGUI(lyd(300, new short[300]), -1, -1, 201, 101, true, false).paintLyd(bilde.createGraphics());
    assertTrue(bilde.getRGB(100, 50) != bilde.getRGB(250, 90));
    assertEquals(bilde.getRGB(250, 50), bilde.getRGB(250, 90));  // nothing right of the width
  }

  // Fades over the whole sound: no overshoot, no flipped polarity, the last sample faded too
  @Test
  public void fadeOverAltOgAngre() throws Exception {
    short[] s = new short[1000];
    java.util.Arrays.fill(s, (short) 10000);
    Lyd lyd = lyd(1000, s);
    LydEditor ed = editor(lyd);
    kall(felt(ed, "mKurveArea"), "velgAlt");

    verktoy(ed, "klikkFadeUt");
    assertEquals(10000, lyd.getSample(0));
    for (int i=1; i<1000; i++) assertTrue(lyd.getSample(i) >= 0 && lyd.getSample(i) <= lyd.getSample(i-1));
    // The last sample is faded to under 1% of 10000.
    assertTrue(lyd.getSample(999) < 100);
    ed.undo();
    assertArrayEquals(s, lyd.getSamples());

    verktoy(ed, "klikkFadeInn");
    assertEquals(0, lyd.getSample(0));
    for (int i=1; i<1000; i++) assertTrue(lyd.getSample(i) >= lyd.getSample(i-1) && lyd.getSample(i) <= 10000);
    assertTrue(lyd.getSample(999) > 9900);
    ed.undo();
    assertArrayEquals(s, lyd.getSamples());
  }
}
