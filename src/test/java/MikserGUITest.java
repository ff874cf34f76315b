/*
 * Drives MikserGUI's track panel with mouse events and no window on screen. The view is sized and
 * laid out by hand and painted before the track positions are read. Presses, drags, releases and a
 * double click then go straight to the panel through dispatchEvent. Track rows are found by
 * probing each track view, so the test does not depend on exact layout sizes. The outcome is read
 * from the mixer's tracks and from the messages the GUI's observable sends.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import org.junit.Test;

/**
 * The mixer view through its track views: a press on a sound selects it, a drag moves it
 * in time and to another track, a double-click asks for the editor.
 */
public class MikserGUITest {

  /**
   * doLayout lays out only the component itself, so the walk goes down the whole tree to give
   * nested panels their bounds.
   */
  private static void leggUt(Component c) {
    c.doLayout();
    if (c instanceof Container)
      for (Component barn : ((Container) c).getComponents()) leggUt(barn);
  }

  private static void mus(Component panel, int id, int x, int y, int klikk) {
    // Each event is a left-button event with the button's down mask; klikk sets the click count,
    // which tells a single press from a double click.
    panel.dispatchEvent(new MouseEvent(panel, id, 0, InputEvent.BUTTON1_DOWN_MASK, x, y, klikk, false, MouseEvent.BUTTON1));
  }

  @Test
  public void lydVelgesDrasOgDobbeltklikkesISporvisningen() {
    Prefs prefs = new Prefs();
    // Locale.ROOT gives the base message file whatever the default locale is.
    prefs.setMsg(ResourceBundle.getBundle("meldinger", Locale.ROOT));
    MikserGUI gui = new MikserGUI(null, prefs);
    Mikser m = gui.getMikser();
    Lyd a = m.lagLyd(null, null, "A", "A-1");
    a.setStartTime(2.0);
    ((Spor) m.getSporListe().get(0)).doLeggTilLyd(a);
    // Nothing is selected afterwards, so only the press below can select A.
    m.deaktiverAlleSpor();
    List<Object> meldinger = new ArrayList<>();
    gui.getObservable().addObserver((o, msg) -> meldinger.add(msg));

    gui.setSize(900, 560);
    leggUt(gui);
    Component panel = finn(gui, MikserGUI.SporLydPanel.class);
    panel.setSize(2000, 400);
    leggUt(panel);
    panel.paint(new BufferedImage(2000, 400, BufferedImage.TYPE_INT_RGB).createGraphics());

    SporGUI spor1 = null, spor2 = null;
    for (Object o : ((MikserGUI.SporLydPanel) panel).mSporGUIListe) {
      SporGUI s = (SporGUI) o;
      if (s.getSpor().getNr() == 1) spor1 = s;
      if (s.getSpor().getNr() == 2) spor2 = s;
    }
    double skala = ((MikserGUI.SporLydPanel) panel).getScale();
    // For each track, the first row that its view contains at x, plus 5 px, puts the press inside
    // the track rather than on its edge.
    int x = (int) (2.5 * skala), y = -1, y2 = -1;
    for (int i = 0; i < 400 && (y < 0 || y2 < 0); i++) {
      if (y < 0 && spor1.contains(x, i)) y = i + 5;
      if (y2 < 0 && spor2.contains(x, i)) y2 = i + 5;
    }

    mus(panel, MouseEvent.MOUSE_PRESSED, x, y, 1);
    assertTrue(((Spor) m.getSporListe().get(0)).getAktivLydListe().contains(a));
    // Dragging 3 s to the right from a start of 2.0 s gives 5.0 s; the 0.1 s tolerance allows for
    // pixel rounding through skala.
    mus(panel, MouseEvent.MOUSE_DRAGGED, x + (int) (3 * skala), y2, 1);
    mus(panel, MouseEvent.MOUSE_RELEASED, x + (int) (3 * skala), y2, 1);
    assertTrue(((Spor) m.getSporListe().get(1)).getLydListe().contains(a));
    assertEquals(5.0, a.getStartTime(), 0.1);

    // Painting again after the move lets the double click at the new place hit the moved sound.
    panel.paint(new BufferedImage(2000, 400, BufferedImage.TYPE_INT_RGB).createGraphics());
    int xNy = x + (int) (3 * skala);
    // Press, release and click, each with a count of 2, as for a double click.
    mus(panel, MouseEvent.MOUSE_PRESSED, xNy, y2, 2);
    mus(panel, MouseEvent.MOUSE_RELEASED, xNy, y2, 2);
    mus(panel, MouseEvent.MOUSE_CLICKED, xNy, y2, 2);
    assertTrue(meldinger.contains("edit_lyd"));
  }

  /**
   * A depth-first search that returns the first match, or null when none is found.
   */
  private static Component finn(Container c, Class<?> type) {
    for (Component barn : c.getComponents()) {
      if (type.isInstance(barn)) return barn;
      if (barn instanceof Container) {
        Component funnet = finn((Container) barn, type);
        if (funnet != null) return funnet;
      }
    }
    return null;
  }
}
