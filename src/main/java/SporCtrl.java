/*
 * Draws the control box for one track and answers clicks on it. The box shows a white circle with
 * the track number, a divider at mid-height, a speaker icon chosen by mute state and selection,
 * and a bottom edge. Three height tiers (above 70, above 50, otherwise) pick the font, the circle
 * size and the icon set. contains tests whether a point falls in the box, and checkMute toggles
 * the box's own mute flag and pushes it to the Spor.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;

public class SporCtrl {
    private Spor mSpor = null;
    /**
     * Bounds sit 1 pixel inside the given rectangle: x and y shifted by 1, width and height
     * reduced by 1.
     */
    private int mX = 0;
    private int mY = 0;
    private int mW = 0;
    private int mH = 0;
    private boolean mIsMuted = false;
    private Font mFontBig = new Font("SansSerif", Font.BOLD, 16);
    private Font mFontMedium = new Font("SansSerif", Font.BOLD, 14);
    private Font mFontSmall = new Font("SansSerif", Font.BOLD, 12);
    /**
     * The icon set in use, copied from one of the three tiers below by setSpeakerImages.
     */
    private Image mVolOnImg = null;
    private Image mVolOnImgSel = null;
    private Image mVolOffImg = null;
    private Image mVolOffImgSel = null;
    private Image mVolOnImgL = null;
    private Image mVolOnImgSelL = null;
    private Image mVolOffImgL = null;
    private Image mVolOffImgSelL = null;
    private Image mVolOnImgM = null;
    private Image mVolOnImgSelM = null;
    private Image mVolOffImgM = null;
    private Image mVolOffImgSelM = null;
    private Image mVolOnImgS = null;
    private Image mVolOnImgSelS = null;
    private Image mVolOffImgS = null;
    private Image mVolOffImgSelS = null;
    private Prefs mPrefs = null;
    /**
     * Given to drawImage as the image observer, so the component is told as image data arrives.
     */
    private JComponent mJComp = null;
    
    private boolean mIsActive = false;
    
    
    public boolean isMuted() {
        return mIsMuted;
    }
    
    SporCtrl(Spor s_, int x_, int y_, int w_, int h_, JComponent c_, Prefs p_) {
        Toolkit tk = Toolkit.getDefaultToolkit();
        ClassLoader cl = this.getClass().getClassLoader();
        
        mJComp = c_;
        
        mSpor = s_;
        mPrefs = p_;
        // Example: rectangle (0, 100, 80, 60) gives mX 1, mY 101, mW 79, mH 59.
        mX = x_ + 1;
        mY = y_ + 1;
        mW = w_ - 1;
        mH = h_ - 1;
        
        mVolOnImgL = tk.getImage(cl.getResource("images/speaker_large_on.gif"));
        mVolOffImgL = tk.getImage(cl.getResource("images/speaker_large_off.gif"));
        mVolOnImgSelL = tk.getImage(cl.getResource("images/speaker_large_on_sel.gif"));
        mVolOffImgSelL = tk.getImage(cl.getResource("images/speaker_large_off_sel.gif"));
        mVolOnImgM = tk.getImage(cl.getResource("images/speaker_medium_on.gif"));
        mVolOffImgM = tk.getImage(cl.getResource("images/speaker_medium_off.gif"));
        mVolOnImgSelM = tk.getImage(cl.getResource("images/speaker_medium_on_sel.gif"));
        mVolOffImgSelM = tk.getImage(cl.getResource("images/speaker_medium_off_sel.gif"));
        mVolOnImgS = tk.getImage(cl.getResource("images/speaker_small_on.gif"));
        mVolOffImgS = tk.getImage(cl.getResource("images/speaker_small_off.gif"));
        mVolOnImgSelS = tk.getImage(cl.getResource("images/speaker_small_on_sel.gif"));
        mVolOffImgSelS = tk.getImage(cl.getResource("images/speaker_small_off_sel.gif"));
        
        setSpeakerImages();
    }
    
    
    /**
     * Picks the tier from mH; mH 59 is above 50 but not 70, so the medium images.
     */
    private void setSpeakerImages() {
        if (mH > 70) {
                mVolOnImg = mVolOnImgL;
                mVolOffImg = mVolOffImgL;
                mVolOnImgSel = mVolOnImgSelL;
                mVolOffImgSel = mVolOffImgSelL;
        } else if (mH > 50) {
                mVolOnImg = mVolOnImgM;
                mVolOffImg = mVolOffImgM;
                mVolOnImgSel = mVolOnImgSelM;
                mVolOffImgSel = mVolOffImgSelM;
        } else {
                mVolOnImg = mVolOnImgS;
                mVolOffImg = mVolOffImgS;
                mVolOnImgSel = mVolOnImgSelS;
                mVolOffImgSel = mVolOffImgSelS;
        }
    }
        

    public void paint(Graphics2D g_, boolean isActive) {
        mIsActive = isActive;
    
        // Selection colour when active, otherwise the normal control background from Prefs.
        g_.setBackground( (mIsActive ? mPrefs.getSelectColor() : mPrefs.getSporCtrlBGColor()) ); // vis med utvalgsfarge hvis aktiv...
        g_.clearRect(mX, mY, mW, mH);
        
        g_.setPaint(Color.white);
        int iconSize = 0; // for å endre størrelsen på kulen avhengig av størrelsen på SporCtrl-komponenten...
        // mH 59 gives 16, matching the medium images and font.
        if (mH > 70) {
                iconSize = 20;
        } else if (mH > 50) {
                iconSize = 16;
        } else {
                iconSize = 12;
        }
        // Integer division throughout: with mH 59 and size 16 the top is mY + 14 - 8, so mY + 6.
        g_.fillOval( (mW / 2 - iconSize / 2), (mY + (mH / 4 - iconSize / 2)), iconSize, iconSize);
        
        g_.setPaint(mPrefs.getSporCtrlFGColor());
        Font font = null;
        if (mH > 70) {
                font = mFontBig;
        } else if (mH > 50) {
                font = mFontMedium;
        } else {
                font = mFontSmall;
        }
        g_.setFont(font);
        // The track number, drawn as text near the circle in the tier's font.
        g_.drawString((new StringBuffer().append("").append(mSpor.getNr())).toString(), (mW / 2 - iconSize / 4 + 1), mY + (mH / 4 + iconSize / 4) + 1);
        
        g_.setPaint(Utils.mDarkestGrey);
        // A dark grey line and a white line just below it, 5 pixels in from each side.
        g_.drawLine((mX + 5), (mY + (mH / 2) - 1), (mX + mW - 5), (mY + (mH / 2) - 1));
        g_.setPaint(Color.white);
        g_.drawLine((mX + 5), (mY + (mH / 2)), (mX + mW - 5), (mY + (mH / 2)));
        
        // Chosen again here because setH can change mH after construction.
        setSpeakerImages();
        Image volImg = null;
        if (mIsMuted) {
                if (mIsActive) {
                    volImg = mVolOffImgSel;
                } else {
                    volImg = mVolOffImg;
                }
        } else {
                if (mIsActive) {
                    volImg = mVolOnImgSel;
                } else {
                    volImg = mVolOnImg;
                }
        }

        // The icon is placed below the divider, offset by the tier's circle size.
        g_.drawImage(volImg, (mW / 2 - iconSize / 4 - 2), ((mY + (mH / 2)) + iconSize / 4 + 2), mJComp);
        
        g_.setPaint(Utils.mDarkestGrey);
        // Bottom edge drawn the same way: dark grey, then white one pixel lower.
        g_.drawLine(mX, mY + mH - 2, (mX + mW), (mY + mH - 2));
        g_.setPaint(Color.white);
        g_.drawLine(mX, mY + mH - 1, (mX + mW), (mY + mH - 1));
    }


    /**
     * The hit area is 40 by 30, starting 10 pixels right of mX and 10 below the divider. The flag
     * toggles only for a point inside, but the value is always passed to the Spor; the return is
     * the current state either way.
     */
    public boolean checkMute(int x_, int y_) {
        Rectangle2D r = new Rectangle2D.Double(mX + 10.0, mY + (mH / 2) + 10.0, 40.0, 30.0);
        
        if (r.contains(x_, y_)) {
            mIsMuted = !mIsMuted;
        }
        mSpor.setMuted(mIsMuted);
        return mIsMuted;
    }


    /**
     * Tested against the inset bounds, so the outer 1-pixel border does not count.
     */
    public boolean contains(int x_, int y_) {
        Rectangle2D r = new Rectangle2D.Double(mX, mY, mW, mH);
        if (r.contains(x_, y_)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The setters apply the same 1-pixel inset as the constructor; icon tiers follow at the next
     * paint.
     */
    public void setX(int i_) { mX = i_ + 1; }
    public void setY(int i_) { mY = i_ + 1; }
    public void setW(int i_) { mW = i_ - 1; }
    public void setH(int i_) { mH = i_ - 1; }
    
    public Spor getSpor() { return mSpor; }
    
}
