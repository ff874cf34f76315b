import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.util.LinkedList;

/**
 * Draws one track of the mixer as a row with one LydGUI per sound, and hands mouse presses, drags
 * and releases on to the sound under the pointer.
 */
public class SporGUI {
    private Spor mSpor = null;
    private int mX = 0;
    private int mY = 0;
    private int mW = 0;
    private int mH = 0;
    private double mScale = 1.0;
    private Prefs mPrefs = null;
    
    private LinkedList mLydGUIListe = new LinkedList(); // én LydGUI per lyd på sporet
    private LydGUI mAktivLydGUI = null; // LydGUI som musa arbeider på
    
    
    /**
     * The area is inset by one pixel, as in SporCtrl: x and y go up by one, and w and h go down by
     * one. The setters do the same.
     */
    SporGUI(Spor s_, int x_, int y_, int w_, int h_, Prefs p_) {
        mSpor = s_;
        mPrefs = p_;
        mX = x_ + 1;
        mY = y_ + 1;
        mW = w_ - 1;
        mH = h_ - 1;
    }
    
    
    public void paint(Graphics2D g_, boolean aktiv_, boolean useAmp_, boolean usePan_) {
        // When the track is the active one, it is drawn with the select color.
        g_.setBackground( (aktiv_ ? mPrefs.getSelectColor() : mPrefs.getSporBGColor()) );
        // clearRect fills with the background color set just above.
        g_.clearRect(mX, mY, mW, mH);
        g_.setPaint(mPrefs.getSporFGColor());
        // Line along the bottom edge that separates this track from the next.
        g_.drawLine(mX, mY + mH - 1, mX + mW, mY + mH - 1);
        
        // Rebuilt before drawing so sounds removed from the track are not drawn or hit.
        oppdaterLydGUIListe();
        // The sounds are drawn in list order, so the last one lies on top; sjekkMousePress
        // searches from the end for the same reason.
        for (int i = 0; i < mLydGUIListe.size(); i++) {
            LydGUI gui = (LydGUI) mLydGUIListe.get(i);
            Lyd lyd = gui.getLyd();
            gui.setScale(mScale);
            // For example, start time 2.0 at scale 50 places the view 100 pixels from the track's
            // left edge.
            gui.setX(mX + (int) (lyd.getStartTime() * mScale));
            gui.setY(mY + 2);
            gui.setW((int) (lyd.getVarighet() * mScale));
            // The view sits 2 pixels below the track's top and leaves 3 pixels at the bottom.
            gui.setH(mH - 5);
            gui.paint(g_, mSpor.getAktivLydListe().contains(lyd), useAmp_, usePan_);
        }
    }
    
    
    /**
     * Keeps one LydGUI per sound of the track, in the track's order: views of sounds that left the
     * track are dropped and new sounds get a view.
     */
    private void oppdaterLydGUIListe() {
        LinkedList liste = new LinkedList();
        for (int i = 0; i < mSpor.getLydListe().size(); i++) {
            Lyd lyd = (Lyd) mSpor.getLydListe().get(i);
            LydGUI gui = finnLydGUI(lyd);
            if (gui == null) {
                // The bounds given here are only provisional; paint sets the real ones right
                // after.
                gui = new LydGUI(lyd, mX, mY, (int) (lyd.getVarighet() * mScale), mH, false, true);
            }
            liste.add(gui);
        }
        mLydGUIListe = liste;
    }
    
    
    private LydGUI finnLydGUI(Lyd lyd_) {
        for (int i = 0; i < mLydGUIListe.size(); i++) {
            // Identity, not equals: every sound object keeps its own view.
            if (((LydGUI) mLydGUIListe.get(i)).getLyd() == lyd_) {
                return (LydGUI) mLydGUIListe.get(i);
            }
        }
        return null;
    }
    
    
    public boolean contains(double x_, double y_) {
        Rectangle2D r = new Rectangle2D.Double(mX, mY, mW, mH);
        return r.contains(x_, y_);
    }
    
    
    private LydGUI finnLydGUI(MouseEvent e_) {
        // From the end of the list, so the view drawn on top wins.
        for (int i = mLydGUIListe.size() - 1; i >= 0; i--) {
            LydGUI gui = (LydGUI) mLydGUIListe.get(i);
            if (gui.contains(e_.getX(), e_.getY())) {
                return gui;
            }
        }
        return null;
    }
    
    
    /**
     * Returns the sound view under the pointer, or null. kurvePressed_ tells whether that view took
     * the press on an amp or pan curve (shift removes a curve point, as in the editor).
     */
    public LydGUI sjekkMousePress(MouseEvent e_, boolean ctrl_, boolean shift_, Bool kurvePressed_) {
        mAktivLydGUI = finnLydGUI(e_);
        // The flag is always written, and is false when no sound is hit.
        kurvePressed_.value = (mAktivLydGUI != null) && mAktivLydGUI.sjekkMousePress(e_, shift_);
        return mAktivLydGUI;
    }
    
    
    public boolean sjekkMouseDrag(MouseEvent e_) {
        // A drag that did not start on a sound does nothing.
        if (mAktivLydGUI == null) return false;
        return mAktivLydGUI.sjekkMouseDrag(e_);
    }
    
    
    public void sjekkMouseRelease(MouseEvent e_) {
        if (mAktivLydGUI != null) mAktivLydGUI.sjekkMouseRelease(e_);
        // The gesture ends with the release, so later drags go nowhere until the next press.
        mAktivLydGUI = null;
    }
    
    
    /**
     * Unlike sjekkMousePress, this leaves the active view unchanged.
     */
    public boolean lydErKlikket(MouseEvent e_) {
        return finnLydGUI(e_) != null;
    }
    
    
    public void setScale(double d_) { mScale = d_; }
    public void setX(int i_) { mX = i_ + 1; }
    public void setY(int i_) { mY = i_ + 1; }
    /**
     * The setters apply the same one-pixel inset as the constructor.
     */
    public void setW(int i_) { mW = i_ - 1; }
    public void setH(int i_) { mH = i_ - 1; }
    
    public Spor getSpor() { return mSpor; }
    
}
