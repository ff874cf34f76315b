/*
 * A Swing panel that shows and edits a mixer model. It has a fixed left column of per-track
 * controls, a horizontally scrolling track area with a ruler, sound blocks and two markers, a name
 * field, and a transport bar. The outer panel observes the mixer. On each notification it either
 * resets its sub-panels or resizes the track area to the current duration and repaints. It passes
 * "update_menus" and "edit_lyd" on to its own observers through an inner Observable. Per-track
 * views are created lazily while painting and matched to tracks by identity. The mouse handlers
 * hit-test only views that have already been painted. A pixel position is a time value multiplied
 * by the track area's scale.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.LinkedList;
import java.util.Observable;
import java.util.Observer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.MouseInputAdapter;

/**
 * Outer container and mixer observer; every inner panel reaches the shared model, prefs, fonts and
 * sibling panels through its owner reference to this object.
 */
public class MikserGUI extends JPanel implements Observer {

    /**
     * The single model all inner panels read and write; it is never null once the constructor has
     * run.
     */
    private Mikser          mMikser           = null;
    private SporCtrlPanel   mSporCtrlPanel    = null;
    private SporLydPanel    mSporLydPanel     = null;
    private JScrollPane     mSporLydScroll    = null;
    private JPanel          mSporPanel        = null;
    private NavnPanel       mNavnPanel        = null;
    private MikserCtrl      mMikserCtrl       = null;
    /**
     * Outside components observe this to receive the "update_menus" and "edit_lyd" messages sent
     * by this panel.
     */
    private ObservableMikserGUI mObservable   = null;
    /**
     * Fixed pixel width of the control column; the increase image drawn at x 42 with 8 px of width
     * fits exactly inside it.
     */
    private int             mCtrlW            = 50;
    private Prefs           mPrefs            = null;
    /**
     * Shared by the ruler painting so tick lines keep a 1 px width whatever stroke an earlier
     * painter left on the Graphics.
     */
    private Stroke          mStroke           = new BasicStroke(1f);
    private Font            mFontPlain9       = new Font( null, Font.PLAIN, 9 );


    public Mikser getMikser()
    {
        return( mMikser );
    }



    /**
     * Callers register here to hear about menu refreshes and double-clicks on sounds.
     */
    public ObservableMikserGUI getObservable()
    {
        return( mObservable );
    }



    /**
     * Prefs and the mixer must be assigned before the sub-panels are built, because their
     * constructors read owner.mMikser (duration, markers, name, volume) and owner.mPrefs directly.
     * A null mixer argument makes the panel create its own from the prefs.
     */
    MikserGUI( Mikser mikser, Prefs prefs )
    {
        mPrefs = prefs;

        if( mikser != null )
            mMikser = mikser;
        else
            mMikser = new Mikser( mPrefs );

        mMikser.addObserver( this );
        mObservable = new ObservableMikserGUI( this );

        mSporCtrlPanel = new SporCtrlPanel( this );
        mSporLydPanel = new SporLydPanel( this );
        mSporLydScroll = new JScrollPane( mSporLydPanel );
        mSporPanel = new JPanel();
        mMikserCtrl = new MikserCtrl( this );
        mNavnPanel = new NavnPanel( this );

        // A fixed width keeps the control column from growing when the window widens, so all extra
        // width goes to the scroll pane.
        mSporCtrlPanel.setPreferredSize( new Dimension( mCtrlW, -1 ) );
        mSporCtrlPanel.setMinimumSize( new Dimension( mCtrlW, -1 ) );

        // Width of the whole duration plus 10 extra pixels
        int x = (int)(mMikser.getVarighet() * mSporLydPanel.getScale() + 10);

        // Example: a duration of 120 at the default scale of 20 gives a preferred width of 2410
        // px.
        mSporLydPanel.setPreferredSize( new Dimension( x, -1 ) );

        mSporLydScroll.setHorizontalScrollBarPolicy( JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS );

        // The control column sits outside the scroll pane, so it stays fixed while the track area
        // scrolls sideways. Its row heights are derived from the track area's height, so the rows
        // in both still line up.
        mSporPanel.setLayout( new BoxLayout(mSporPanel, BoxLayout.X_AXIS) );
        mSporPanel.add( mSporCtrlPanel );
        mSporPanel.add( mSporLydScroll );

        // The vertical stack is the track row, the name panel and the transport bar, with rigid
        // gaps between them.
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        add(Box.createRigidArea(new Dimension(10,0)));
        add(mSporPanel);
        add(Box.createRigidArea(new Dimension(10,10)));
        add(mNavnPanel);
        add(Box.createRigidArea(new Dimension(10,10)));
        add(mMikserCtrl);
        add(Box.createRigidArea(new Dimension(10,0)));

        setBorder( BorderFactory.createEmptyBorder(10, 10, 10, 10)  );  // top, left, bottom, right
        setBackground( mPrefs.getMainBGColor() );
    }
            


    /**
     * Runs on mixer notifications. The message "opprett_ny" means a fresh mixer state, so every
     * cached per-track view and the marker views are discarded. Any other message is treated as a
     * possible change of duration, name, tracks or playback state.
     */
    public void update( Observable obs, Object obj )
    {
        if( mMikser == null || mMikser.getSporListe() == null )
            return;

        boolean new_mikser = obj != null && obj instanceof String && ((String)obj).equals( "opprett_ny" );

        if( new_mikser )
        {
            // The controls list is cleared directly because SporCtrlPanel has no reset of its own;
            // the views are then rebuilt on the next paint.
            mSporLydPanel.reset();
            // Resetting the name panel also writes an empty name into the mixer and shows the
            // "enter a name" hint.
            mNavnPanel.reset();
            mSporCtrlPanel.mSporCtrlListe.clear();
            mMikserCtrl.updateGUI();
        }
        else
        {
            // Varighet kan ha blitt endret:
            mObservable.sendMessage( "update_menus" );

            // Same width formula as the constructor: the duration multiplied by the scale, plus 10
            // px of margin.
            int x = (int)(mMikser.getVarighet() * mSporLydPanel.getScale() + 10);

            // Resizing only when the width changes avoids needless relayout; 10 pixels are added
            // past the end of the duration, as in the constructor. The scroll pane is told too.
            if( x != mSporLydPanel.getWidth() )
            {
                mSporLydPanel.setPreferredSize( new Dimension( x, -1 ) );
                mSporLydPanel.revalidate();
            }

            // An empty mixer name is not pushed into the name field, so the field is only
            // overwritten when the model has a name.
            if( ! mMikser.getNavn().equals("") )
            {
                mNavnPanel.setNavn( mMikser.getNavn() );
            }

            // Brings the volume slider, checkboxes and play/pause icon in line with the model
            // before both track panels repaint.
            mMikserCtrl.updateGUI();
            mSporCtrlPanel.repaint();
            mSporLydPanel.repaint();
        }
    }

    /**
     * Setting the current name again rebuilds the label and the hint text from the message bundle,
     * which picks up a changed language.
     */
    public void updateLanguage()
    {
        mNavnPanel.setNavn( mNavnPanel.getNavn() );
    }



    /**
     * Left column of per-track controls, painted by hand with a null layout. Its SporCtrl objects
     * are cached in mSporCtrlListe and are the only targets for its mouse presses.
     */
    static class SporCtrlPanel extends JPanel
    {
        /**
         * Cache of SporCtrl objects, one per painted track. The outer update clears it on a new
         * mixer, and the mouse handler scans it for hit tests.
         */
        protected LinkedList    mSporCtrlListe  = null;
        private Image           mDecImg;
        private Image           mIncImg;
        private final MikserGUI owner;



        SporCtrlPanel( MikserGUI owner )
        {
            this.owner = owner;
            mSporCtrlListe = null;
            mSporCtrlListe = new LinkedList();

            setBackground( Utils.mDarkGrey );
            setLayout(null);

            // Load images:
            Toolkit tk = Toolkit.getDefaultToolkit();
            ClassLoader cl = getClass().getClassLoader();
            // Images are resolved through the class loader, so the "images/..." paths are taken
            // from the root of the classpath.
            mDecImg = tk.getImage( cl.getResource("images/dec.gif") );
            mIncImg = tk.getImage( cl.getResource("images/inc.gif") );

            MouseHandler mouseHandler = new MouseHandler( this );
            addMouseListener( mouseHandler );
            addMouseMotionListener( mouseHandler );

            validate();
        }



        public void paintComponent( Graphics g )
        {
            super.paintComponent( g );

            Rectangle rect = g.getClipBounds();

            // Controls are painted first and the composition-length widget last, so the widget at
            // the bottom stays on top.
            paintSporCtrl( (Graphics2D)g );
            paintDecInc( (Graphics2D)g );

            validate();
        }


        /**
         * Rows line up with the track area: each row is (track area height − 11) / trackCount
         * high, starting at y 11 under the separator. Example: a height of 411 with 4 tracks gives
         * rows of 100 px at y 11, 111, 211 and 311. The remainder of the integer division stays
         * unused at the bottom.
         */
        private void paintSporCtrl( Graphics2D g2 )
        {
            if( owner.mMikser == null || owner.mMikser.getSporListe() == null )
                return;

            g2.setPaint( Utils.mDarkestGrey );
            g2.drawLine( 0, 10, owner.mSporCtrlPanel.getWidth(), 10 );

            g2.setPaint( Color.white );
            g2.drawLine( 0, 11, owner.mSporCtrlPanel.getWidth(), 11 );

            Rectangle clip_rect = g2.getClipBounds();

            // Drop the controls of tracks that have left the mixer, so they take no presses.
            for( int j = mSporCtrlListe.size() - 1; j >= 0; j-- )
                if( ! owner.mMikser.getSporListe().contains( ((SporCtrl)mSporCtrlListe.get(j)).getSpor() ) )
                    mSporCtrlListe.remove( j );
            
            // With an empty track list this loop never runs, so the height division below never
            // divides by zero.
            for( int i = 0; i < owner.mMikser.getSporListe().size(); i++ )
            {
                Spor spor = (Spor) owner.mMikser.getSporListe().get( i );

                SporCtrl ctrl = null;

                int w = owner.mSporCtrlPanel.getWidth();
                int h = ( owner.mSporLydPanel.getHeight() - 11 ) / owner.mMikser.getSporListe().size();
                int x = -1;
                int y = 11 + i * h;

                // Only rows inside the clip are painted, so a control object comes into being the
                // first time its row is repainted.
                if( clip_rect.intersects(new Rectangle(x,y,w,h)) )
                {
                    boolean exists = false;

                    // SporCtrl objects are matched to tracks by identity and reused across
                    // repaints; they are dropped above once their track is gone.
                    for( int j = 0; j < mSporCtrlListe.size() && ! exists; j++ )
                    {
                        ctrl = (SporCtrl)mSporCtrlListe.get( j );

                        if( ctrl.getSpor() == spor )
                            exists = true;
                    }

                    if( ! exists )
                    {
                        ctrl = new SporCtrl( spor, x, y, w, h, this, owner.mPrefs );
                        mSporCtrlListe.add(ctrl);
                    }

                    // Geometry is refreshed on every paint because the panel can be resized.
                    // mousePressed hit-tests against the values from the last paint.
                    ctrl.setX( x );
                    ctrl.setY( y );
                    ctrl.setW( w );
                    ctrl.setH( h );
                
                    // The control is drawn highlighted when its track is the mixer's active track.
                    ctrl.paint( g2, spor == owner.mMikser.getAktivSpor() );
                }
            }
        }



        /**
         * Draws the decrease and increase images at the bottom-left and bottom-right of the 50 px
         * column, with the composition length between them. Example: 150 s prints "2m 30s" (6
         * chars) at x = 21 − 2·6 = 9, which roughly centres the text at 2 px per character. It
         * returns early when there are no tracks.
         */
        private void paintDecInc( Graphics2D g2 )
        {
            if( owner.mMikser == null || owner.mMikser.getSporListe() == null ||
                owner.mSporLydPanel == null )
                return;

            Rectangle clip_rect = g2.getClipBounds();

            LinkedList spor_liste = owner.mMikser.getSporListe();

            if( spor_liste.size() == 0 )
                return;

            int spor_h = ( owner.mSporLydPanel.getHeight() - 11 ) / spor_liste.size();

            int y = getHeight() - 15;

            g2.drawImage( mDecImg, 0, y, this );
            g2.drawImage( mIncImg, 42, y, this );

            int kompmin = owner.mPrefs.getKompLen() / 60;
            int kompsec = owner.mPrefs.getKompLen() % 60;
            String s = new StringBuffer().append(kompmin).append("m ").append(kompsec).append("s").toString();

            int x = 21 - 2 * s.length();

            g2.setFont( owner.mFontPlain9 );
            g2.setPaint( Color.black );
            g2.drawString( s, x, y + 9 );
        }



        /**
         * The hit boxes are 8×12 px at the same spots where paintDecInc draws the images. Each
         * click changes the length by 30 and copies it into the mixer's duration, then the track
         * area is resized with the usual formula.
         */
        private void checkDecInc( int x, int y )
        {
            Rectangle2D dec_rect = new Rectangle2D.Double( 0, getHeight() - 15, 8, 12 );
            Rectangle2D inc_rect = new Rectangle2D.Double( 42, getHeight() - 15, 8, 12 );

            // Decreasing only happens if at least 30 remains. Example: 60 can drop to 30, but 30
            // stays at 30. Increasing has no upper limit.
            if( dec_rect.contains(x,y) && owner.mPrefs.getKompLen() - 30 >= 30 )
            {
                owner.mPrefs.setKompLen( owner.mPrefs.getKompLen() - 30 );
                owner.mMikser.setVarighet( owner.mPrefs.getKompLen() );
                owner.mMikser.setVarighet( owner.mPrefs.getKompLen() );
                int w = (int)(owner.mMikser.getVarighet() * owner.mSporLydPanel.getScale() + 10);
                owner.mSporLydPanel.setPreferredSize( new Dimension( w, -1 ) );
                owner.mSporLydPanel.revalidate();
            }

            if( inc_rect.contains(x,y) )
            {
                owner.mPrefs.setKompLen( owner.mPrefs.getKompLen() + 30 );
                owner.mMikser.setVarighet( owner.mPrefs.getKompLen() );
                int w = (int)(owner.mMikser.getVarighet() * owner.mSporLydPanel.getScale() + 10);
                owner.mSporLydPanel.setPreferredSize( new Dimension( w, -1 ) );
                owner.mSporLydPanel.revalidate();
            }
        }



        /**
         * Static so it holds only the panel it was given; it reaches the mixer through
         * panel.owner.
         */
        private static class MouseHandler extends MouseInputAdapter
        {
            private final SporCtrlPanel panel;

            private MouseHandler( SporCtrlPanel panel )
            {
                this.panel = panel;
            }



            /**
             * Each cached control is checked in turn. The one under the press activates its track
             * and every other control deactivates its own track, so a press outside all controls
             * deactivates every cached track. checkMute runs on each control so that control can
             * test the point against its own mute area.
             */
            public void mousePressed( MouseEvent e )
            {
                int x = e.getX();
                int y = e.getY();

                // update active track and mute
                for(int i = 0; i < panel.mSporCtrlListe.size(); i++)
                {
                    SporCtrl ctrl = (SporCtrl) panel.mSporCtrlListe.get(i);

                    if( ctrl.contains(x,y) )
                        panel.owner.mMikser.aktiverSpor( ctrl.getSpor() );
                    else
                        panel.owner.mMikser.deaktiverSpor( ctrl.getSpor() );

                    ctrl.checkMute(x,y);
                }
                
                // The length buttons are checked after the track controls, and one repaint then
                // shows every change together.
                panel.checkDecInc(x,y);
                panel.repaint();
            }


        }
    }



    /**
     * Scrolling track area with a null layout. It paints the ruler, then the tracks, then the
     * markers, so the markers stay on top. It also observes both marker objects, so moving a
     * marker repaints only the affected strip.
     */
    static class SporLydPanel extends JPanel implements Observer
    {
        /**
         * Cache of SporGUI views matched to tracks by identity; paintSpor adds and prunes entries,
         * and the mouse handler hit-tests them.
         */
        protected LinkedList    mSporGUIListe = null;

        /**
         * View of the selection marker, painted on every repaint.
         */
        private MarkorGUI       mMarkorGUI  = null;
        /**
         * View of the playback marker, painted only while playing or paused.
         */
        private MarkorGUI       mSpilleMarkorGUI  = null;
        /**
         * Pixels per time unit; every conversion between mouse x and model time in this panel
         * divides or multiplies by it.
         */
        private double          mScale      = 20.0;

        /**
         * Set by KeyHandler and passed to SporGUI.sjekkMousePress; they only track the keyboard
         * while this panel has focus.
         */
        private boolean         mCtrlIsDown = false;
        private boolean         mShiftIsDown  = false;
        private final MikserGUI owner;



        public double getScale()
        {
            return( mScale );
        }
        

        /**
         * Reads owner.mMikser, so the owner's mixer must already be assigned. getHeight() is still
         * 0 here, which is why paintComponent resets the marker heights on every paint.
         */
        SporLydPanel( MikserGUI owner )
        {
            this.owner = owner;
            mSporGUIListe = null;

            mMarkorGUI = null;
            mSpilleMarkorGUI = null;
            mScale = 20;
            mCtrlIsDown = false;
            mShiftIsDown = false;

            setBackground( Utils.mDarkGrey );
            mSporGUIListe = new LinkedList();
            int w = (int)(owner.mMikser.getVarighet() * mScale);
            int h = getHeight();
            mMarkorGUI = new MarkorGUI( owner.mMikser.getMarkor(), 0, 0, w, h );
            mSpilleMarkorGUI = new MarkorGUI( owner.mMikser.getSpilleMarkor(), 0, 0, w, h );
            mSpilleMarkorGUI.setColor( owner.mPrefs.getSpilleMarkorColor() );
            // Called after the marker views exist so they receive the initial scale.
            setScale( mScale );
            
            setLayout(null);

            if( owner.mMikser.getMarkor() != null )
                owner.mMikser.getMarkor().addObserver( this );

            if( owner.mMikser.getSpilleMarkor() != null )
                owner.mMikser.getSpilleMarkor().addObserver( this );

            addKeyListener( new KeyHandler() );

            MouseHandler mouseHandler = new MouseHandler( this );
            addMouseListener( mouseHandler );
            addMouseMotionListener( mouseHandler );

            validate();
        }



        /**
         * Drops every cached track view and builds new marker views for the mixer's current
         * markers. It registers as an observer again because the markers may be new objects.
         * java.util.Observable ignores an observer that is already registered, so a repeated reset
         * on the same markers adds no duplicate.
         */
        public void reset()
        {
            if( mSporGUIListe != null )
            {
                for( int i = mSporGUIListe.size() - 1; i >= 0; i-- )
                {
                    SporGUI spor_gui = (SporGUI) mSporGUIListe.get( i );
                    mSporGUIListe.remove( spor_gui );
                    spor_gui = null;
                }

                mSporGUIListe.clear();
            }

            mSporGUIListe = new LinkedList();
            int w = (int)(owner.mMikser.getVarighet() * mScale);
            int h = getHeight();
            mMarkorGUI = new MarkorGUI( owner.mMikser.getMarkor(), 0, 0, w, h );
            mSpilleMarkorGUI = new MarkorGUI( owner.mMikser.getSpilleMarkor(), 0, 0, w, h );
            mSpilleMarkorGUI.setColor( owner.mPrefs.getSpilleMarkorColor() );
            setScale( mScale );
            
            if( owner.mMikser.getMarkor() != null )
                owner.mMikser.getMarkor().addObserver( this );

            if( owner.mMikser.getSpilleMarkor() != null )
                owner.mMikser.getSpilleMarkor().addObserver( this );
        }



        /**
         * A "markor" message repaints only around the playback marker's span, using 10 px of
         * slack. Example at scale 20: from = to = 5 repaints x 90 to 110. With from 5 and to 8 the
         * width becomes 60 + 10 = 70, so x 90 to 160 is repainted. Any other message repaints
         * everything.
         */
        public void update( Observable obs, Object obj )
        {
            if( obj != null && obj instanceof String && ((String)obj).equals( "markor" ) )
            {
                // Bruk repaint( x, y, w, h ) istedet for bare repaint(),
                // for å effektivisere opp tegning av markør.
                int extra = 10;  // La en liten "bredde" innen for start- og slutt-markørgui.
                int x = (int)(owner.mMikser.getSpilleMarkor().getFraVerdi() * mScale) - extra;
                int y = 0;
                int w = extra * 2;
                int h = getHeight();

                // Dersom start og slutt markørene på samme sted, dvs. ikke noe markert
                // område, foreta da repaint på et enda mindre område:
                if( owner.mMikser.getSpilleMarkor().getFraVerdi() != owner.mMikser.getSpilleMarkor().getTilVerdi() )
                    w = (int)((owner.mMikser.getSpilleMarkor().getTilVerdi()-owner.mMikser.getSpilleMarkor().getFraVerdi()) * mScale) + extra;

                repaint( x, y, w, h );
            }
            else
                repaint();
        }



        /**
         * The marker heights are updated here because the height is only known after layout.
         */
        public void paintComponent( Graphics g )
        {
            super.paintComponent( g );

            Rectangle clip_rect = g.getClipBounds();

            mMarkorGUI.setH( getHeight() );
            mSpilleMarkorGUI.setH( getHeight() );

            paintLinjal( (Graphics2D)g );
            paintSpor( (Graphics2D)g );
            paintMarkor( (Graphics2D)g );
        }


        /**
         * Draws the ruler in the top band, with one tick every mScale pixels (one per time unit)
         * and a number at every tenth tick. It returns at once when the clip misses the top 10 px.
         */
        private void paintLinjal( Graphics2D g2 )
        {
            int w = getWidth();

            Rectangle clip_rect = g2.getClipBounds();

            if( !clip_rect.intersects(new Rectangle( 0, 0, w, 10 )) )
                return;

            g2.setStroke( owner.mStroke );
            g2.setPaint( owner.mPrefs.getSporFGColor() );
            g2.setFont( owner.mFontPlain9 );

            double d = 0.0;

            for( int i = 0; i < (int)(owner.mMikser.getVarighet() * mScale + 1); i = i + (int)mScale )
            {
                // A tick is drawn when it lies within 6 px of either clip edge or to the right of
                // the clip's left edge minus 6. Example at scale 20 with a clip of x 200 to 400:
                // ticks at 200 through 400 are drawn, and 200 gets the label "10".
                if( ( clip_rect.x > i-6 && clip_rect.x < i+6 ) ||
                    ( clip_rect.x + clip_rect.width > i-6 && clip_rect.x + clip_rect.width < i+6 ) ||
                    ( clip_rect.x < i-6 && clip_rect.x + clip_rect.width > i-6 ) )
                {
                    // d counts ticks, so this is true only for multiples of 10. The label at 0 is
                    // placed at x 1 so it is not cut off at the left edge.
                    if( d/10 == (int)(d/10) )
                        g2.drawString( (new Integer((int)d)).toString(), ( i == 0 ? 1 : i-4 ), mMarkorGUI.getSelSize() - 3 );

                    g2.draw( new Line2D.Double( i, 3 * (mMarkorGUI.getSelSize()/4), i, mMarkorGUI.getSelSize() - 2 ) );
                }

                d = d + 1.0;
            }
        }



        /**
         * Removes views whose track has left the mixer, then paints each visible track row. Row
         * height is (height − marker band − 1) / trackCount. An empty track list skips the loop
         * and so avoids dividing by zero.
         */
        private void paintSpor( Graphics2D g2 )
        {
            if( owner.mMikser == null || owner.mMikser.getSporListe() == null )
                return;

            // Fjern evt. SporGUI som det ennå ikke er blitt slettet i Mikser!
            for( int i = mSporGUIListe.size() - 1; i >= 0; i-- )
            {
                SporGUI gui = (SporGUI)mSporGUIListe.get( i );

                if( ! harSpor(gui) )
                {
                    mSporGUIListe.remove( gui );
                    gui = null;
                }
            }

            Rectangle clip_rect = g2.getClipBounds();

            for( int i = 0; i < owner.mMikser.getSporListe().size(); i++ )
            {
                int lyd_h = ( getHeight() - mMarkorGUI.getSelSize() - 1 ) / owner.mMikser.getSporListe().size();
                int w = (int)(owner.mMikser.getVarighet() * mScale);
                int x = -1;
                // Rows start one pixel above the bottom of the marker band, so the first row meets
                // the separator lines drawn after the loop.
                int y = mMarkorGUI.getSelSize() - 1 + i * lyd_h;

                // Tegn kun dem som er synlige, innenfor clip_rect!
                if( clip_rect.intersects(new Rectangle(x,y,w,lyd_h)) )
                {
                    Spor spor = (Spor) owner.mMikser.getSporListe().get( i );

                    SporGUI spor_gui = null;

                    boolean exists = false;
                    for( int j = 0; j < mSporGUIListe.size() && ! exists; j++ )
                    {
                        spor_gui = (SporGUI)mSporGUIListe.get( j );

                        if( spor_gui.getSpor() == spor )
                            exists = true;
                    }

                    if( ! exists )
                    {
                        spor_gui = new SporGUI( spor, x, y, w, lyd_h, owner.mPrefs );
                        mSporGUIListe.add( spor_gui );
                        // A new view takes focus so that modifier keys and shortcuts reach
                        // KeyHandler without a click first.
                        requestFocus();
                    }

                    // Scale and geometry are pushed on every paint, so resizing or rescaling needs
                    // no separate update of the views.
                    spor_gui.setScale( mScale );
                    spor_gui.setX( x );
                    spor_gui.setY( y );
                    spor_gui.setW( w );
                    spor_gui.setH( lyd_h );

                    spor_gui.paint( g2, spor == owner.mMikser.getAktivSpor(), owner.mMikser.getUseAmp(), owner.mMikser.getUsePan() );
                }
            }

            // The two separator lines are drawn after the tracks so they lie over the top edge of
            // the first row.
            g2.setPaint( Utils.mDarkestGrey );
            g2.drawLine( 0, mMarkorGUI.getSelSize() - 1, (int)(owner.mMikser.getVarighet() * mScale), mMarkorGUI.getSelSize() - 1 );
            g2.setPaint( Color.white );
            g2.drawLine( 0, mMarkorGUI.getSelSize(), (int)(owner.mMikser.getVarighet() * mScale), mMarkorGUI.getSelSize() );
        }



        /**
         * Tests by identity against the mixer's current track list. A view with a null track
         * counts as orphaned.
         */
        private boolean harSpor( SporGUI gui )
        {
            if( gui.getSpor() == null )
                return( false );

            for( int j = 0; j < owner.mMikser.getSporListe().size(); j++ )
            {
                if( (Spor)owner.mMikser.getSporListe().get( j ) == gui.getSpor() )
                    return( true );
            }

            return( false );
        }



        private void paintMarkor( Graphics2D g2 )
        {
            mMarkorGUI.paint( g2 );

            // The playback marker is hidden when stopped, even though its position is kept.
            if( owner.mMikser.isPlaying() || owner.mMikser.isPaused() )
                mSpilleMarkorGUI.paint( g2 );
        }


        /**
         * Rescales the cached views and both markers, but does not resize or repaint the panel;
         * the caller has to do that.
         */
        public void setScale( double scale )
        {
            mScale = scale;

            for( int i = 0; i < mSporGUIListe.size(); i++ )
                ((SporGUI)mSporGUIListe.get(i)).setScale( mScale );

            if( mMarkorGUI != null )
                mMarkorGUI.setScale( mScale );

            if( mSpilleMarkorGUI != null )
                mSpilleMarkorGUI.setScale( mScale );
        }



        /**
         * Per-gesture state. mLastX gives the drag direction. mDiffX is the offset from a sound's
         * left edge to where it was grabbed. mFra and mTil record which end of the selection is
         * being dragged. mLydPressed and mKurvePressed record what the press started on.
         */
        private static class MouseHandler extends MouseInputAdapter
        {
            private double  mLastX;
            private double  mDiffX;
            private boolean mFra;
            private boolean mTil;
            private boolean mLydPressed = false;
            private boolean mKurvePressed = false;
            private Lyd     mPressedLyd = null;
            private final SporLydPanel panel;
            
            private MouseHandler( SporLydPanel panel )
            {
                this.panel = panel;
                mLastX = 0.0;
                mDiffX = 0.0;
                mFra = false;
                mTil = false;
                mLydPressed = false;
                mKurvePressed = false;
                mPressedLyd = null;
            }



            /**
             * Focus is requested first so that modifier keys pressed afterwards are tracked. The
             * scan stops at the first view containing the point; if none does, spor_gui is left as
             * the last cached view, and it is null only when no track has been painted yet.
             */
            public void mousePressed( MouseEvent e )
            {
                panel.requestFocus();
                double x = e.getX();
                double y = e.getY();

                SporGUI spor_gui = null;
                for( int i = 0; i < panel.mSporGUIListe.size(); i++ )
                {
                    spor_gui = (SporGUI)panel.mSporGUIListe.get(i);

                    if( spor_gui.contains(x,y) )
                        break;
                }

                if( spor_gui == null )
                    return;

                panel.owner.mMikser.aktiverSpor( spor_gui.getSpor() );
                Bool kurvePressed = new Bool(false);
                // Returns the sound view under the press, or null. Through the Bool holder it also
                // reports whether a curve point was hit.
                LydGUI lyd_gui = spor_gui.sjekkMousePress( e, panel.mCtrlIsDown, panel.mShiftIsDown, kurvePressed );
                mKurvePressed = kurvePressed.value;
                mLydPressed = (lyd_gui != null);

                if( mLydPressed )
                {
                    // Without Ctrl, pressing a sound that is not already active first clears every
                    // activation. With Ctrl the sound is added to the current selection.
                    if( !panel.mCtrlIsDown && !spor_gui.getSpor().getAktivLydListe().contains(lyd_gui.getLyd()) )
                        panel.owner.mMikser.deaktiverAlleSpor();

                    spor_gui.getSpor().aktiverLyd( lyd_gui.getLyd() );
                    // Example: a press at x 130 on a sound view starting at x 100 stores 30, so
                    // dragging keeps the grab point under the cursor.
                    mDiffX = x - lyd_gui.getX();
                    mPressedLyd = lyd_gui.getLyd();
                }
                else
                {
                    panel.owner.mMikser.deaktiverAlleSpor();

                    // A press on empty track space edits the selection marker. Within 5 px of the
                    // start it grabs the start, within 5 px of the end it grabs the end, and
                    // anywhere else both ends collapse to the press point. Example at scale 20
                    // with a selection of 2 to 6 (40 to 120 px): a press at x 43 moves the start
                    // to 2.15. When the two ends coincide, the start wins.
                    int fra = (int) (panel.owner.mMikser.getMarkor().getFraVerdi() * panel.mScale);
                    int til = (int) (panel.owner.mMikser.getMarkor().getTilVerdi() * panel.mScale);

                    if( x > fra-5 && x < fra+5 )
                    {
                        panel.owner.mMikser.getMarkor().setFraVerdi( x/panel.mScale );
                        mFra = true;
                        mTil = false;
                    }
                    else if( x > til-5 && x < til+5 )
                    {
                        panel.owner.mMikser.getMarkor().setTilVerdi( x/panel.mScale );
                        mFra = false;
                        mTil = true;
                    }
                    else
                    {
                        panel.owner.mMikser.getMarkor().setFraVerdi( x/panel.mScale );
                        panel.owner.mMikser.getMarkor().setTilVerdi( x/panel.mScale );
                    }
                }

                mLastX = x;
            }



            /**
             * Only left-button drags edit anything, but every drag repaints. x is clamped to 0 and
             * y to the bottom of the marker band, so dragging over the ruler still maps to a track
             * row.
             */
            public void mouseDragged( MouseEvent e )
            {
                if( SwingUtilities.isLeftMouseButton(e) )
                {
                    double x = e.getX();
                    double y = e.getY();

                    if( x < 0 )
                        x = 0;

                    if( y < panel.mMarkorGUI.getSelSize() )
                        y = panel.mMarkorGUI.getSelSize();
                    
                    SporGUI spor_gui = null;
                    for( int i = 0; i < panel.mSporGUIListe.size(); i++ )
                    {
                        spor_gui = (SporGUI)panel.mSporGUIListe.get(i);

                        if( spor_gui.contains(x,y) )
                            break;
                    }

                    if( spor_gui == null )
                        return;
                    
                    if( mKurvePressed )
                        spor_gui.sjekkMouseDrag( e );
                    else if( mLydPressed )
                    {
                        // Moving sounds only when amp/pan editing is off
                        if( ! panel.owner.mMikser.getUseAmp() && ! panel.owner.mMikser.getUsePan() )
                        {
                            // The sound's new start is (x − grab offset) / scale, clamped to 0.
                            // Example: scale 20, offset 30, x 230 gives 10, and with a current
                            // start of 8 the move is 2.
                            double x_pos = ( x - mDiffX ) / panel.mScale;

                            if( x_pos < 0 )
                                x_pos = 0;

                            double x_diff = 0;

                            if ( mPressedLyd != null )
                            {
                                x_diff = x_pos - mPressedLyd.getStartTime();
                            }

                            // The track shift is relative to the currently active track. The
                            // target track is then activated, so every drag event moves only by
                            // the step since the previous event.
                            int spor_diff = spor_gui.getSpor().getNr() - panel.owner.mMikser.getAktivSpor().getNr();

                            System.out.println( new StringBuffer().append("x_diff:").append( x_diff ).toString() );
                            panel.owner.mMikser.flyttLyder( spor_diff, x_diff );
                            panel.owner.mMikser.aktiverSpor( spor_gui.getSpor() );
                        }
                    }
                    else
                    {
                        // Selection drag. Crossing the start or end swaps which end is being
                        // dragged. Example: dragging the end of 2 to 6 left of x 41 at scale 20
                        // first collapses the end to 2, and then the start follows the cursor.
                        // Between the ends, moving right sets the start and moving left sets the
                        // end.
                        double dx = x - mLastX;
                        Markor markor = panel.owner.mMikser.getMarkor();

                        // Om x-posisjonen er mindre enn start-markoren:
                        if( x < (markor.getFraVerdi() * panel.mScale + 1) )
                        {
                            if( mTil )
                                markor.setTilVerdi( markor.getFraVerdi() );

                            mFra = true;
                            mTil = false;
                            markor.setFraVerdi( x/panel.mScale );
                        }
                        // Om x-posisjonen er større enn slutt-markoren:
                        else if( x > (markor.getTilVerdi() * panel.mScale - 1) )
                        {
                            if( mFra )
                                markor.setFraVerdi( markor.getTilVerdi() );

                            mFra = false;
                            mTil = true;
                            markor.setTilVerdi( x/panel.mScale );
                        }
                        // Om markor beveges mot høyre:
                        else if( dx > 0 )
                            markor.setFraVerdi( x/panel.mScale );
                        // Om markor beveges mot venstre:
                        else if( dx < 0 )
                            markor.setTilVerdi( x/panel.mScale );
                    }

                    // mLastX changes only on left-button drags, so the next dx is measured from
                    // the last left-button position.
                    mLastX = x;
                }

                panel.repaint();
            }



            public void mouseReleased( MouseEvent e )
            {
                System.out.println( "--mouseReleased--" );

                double x = e.getX();
                double y = e.getY();

                SporGUI spor_gui = null;
                boolean exists = false;
                for( int i = 0; i < panel.mSporGUIListe.size(); i++ )
                {
                    spor_gui = (SporGUI)panel.mSporGUIListe.get(i);

                    if( spor_gui.contains(x,y) )
                    {
                        exists = true;
                        break;
                    }
                }

                // A release outside every track activates no track, but still ends the move and
                // clears the drag flags.
                if( spor_gui != null && exists )
                {
                    // The view under the release point handles the end of its own gesture before
                    // its track is made active.
                    spor_gui.sjekkMouseRelease( e );

                    panel.owner.mMikser.aktiverSpor( spor_gui.getSpor() );
                }
                // The move flag is set before the zero-length move call, so the mixer sees it as
                // set when that call arrives.
                panel.owner.mMikser.setMoveIsDone( true );

                if( mLydPressed )
                    panel.owner.mMikser.flyttLyder( 0, 0.0 );

                // Press flags are cleared so a later drag that starts without a new press cannot
                // move sounds or curves.
                mKurvePressed = false;
                mLydPressed = false;
                mPressedLyd = null;
            }



            /**
             * On a double left click, every view that reports a clicked sound triggers one
             * "edit_lyd" message to the outer observers.
             */
            public void mouseClicked( MouseEvent e )
            {
                if( SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2 )
                {
                    for( int i = 0; i < panel.mSporGUIListe.size(); i++ )
                    {
                        SporGUI spor_gui = (SporGUI)panel.mSporGUIListe.get(i);

                        if( spor_gui.lydErKlikket(e) )
                            panel.owner.mObservable.sendMessage( "edit_lyd" );
                    }
                }
            }

        }



        /**
         * Inner class that writes the enclosing panel's modifier flags and fires transport buttons
         * through doClick, so the shortcuts go through the same guards as mouse clicks.
         */
        private class KeyHandler implements KeyListener
        {
            public void keyTyped( KeyEvent e )
            {
            }



            public void keyPressed( KeyEvent e )
            {
                // A flag is set only when Shift or Ctrl is the only modifier; pressing both sets
                // neither.
                if( e.getModifiers() == KeyEvent.SHIFT_MASK )
                    mShiftIsDown = true;
                else if( e.getModifiers() == KeyEvent.CTRL_MASK )
                    mCtrlIsDown = true;
            }



            public void keyReleased( KeyEvent e )
            {
                // Any key release clears both flags, so a modifier counts as held only until the
                // next release of any key.
                mShiftIsDown = false;
                mCtrlIsDown = false;

                // Sjekk om spor er aktivert:
                if( owner.mMikser.getAktivSpor() == null )
                    return;

                if( e.getKeyCode() == KeyEvent.VK_ESCAPE )
                {
                    owner.mMikserCtrl.mStoppBtn.doClick();
                }
                else if( e.getKeyCode() == KeyEvent.VK_SPACE )
                    owner.mMikserCtrl.mSpillBtn.doClick();
                else if( e.getKeyCode() == KeyEvent.VK_LEFT )
                    owner.mMikserCtrl.mTilbakeBtn.doClick();

                // Ctrl-P is checked apart from the other keys. On release of P the modifiers are
                // still CTRL_MASK while Ctrl is held.
                if( e.getModifiers() == KeyEvent.CTRL_MASK )
                {
                    if( e.getKeyCode() == KeyEvent.VK_P )
                        owner.mMikserCtrl.mSpillBtn.doClick();
                }
            }
        }
    }



    /**
     * Name entry plus a hint label. Committing the field writes the name into the mixer, and the
     * hint is chosen from the mixer's state at that moment.
     */
    private static class NavnPanel extends JPanel implements ActionListener, FocusListener
    {
        private JLabel      mLabel;
        private JTextField  mText;
        private JLabel      mInfo;
        private Font        mFont;
        private final MikserGUI owner;
        


        public String getNavn()
        {
            return( mText.getText() );
        }



        NavnPanel( MikserGUI owner )
        {
            this.owner = owner;
            // The label text comes from the prefs message bundle, with a space on each side.
            mLabel = new JLabel( new StringBuffer().append(" ").append(owner.mPrefs.getMsg().getString("DSP2_komp_navn")).append(" ").toString() );
            mText = new JTextField( 20 );
            mInfo = new JLabel();
            mFont = new Font( null, Font.BOLD, 11 );

            // Writes the mixer's current name back into the mixer and fills the field and hint. A
            // null name leaves the field empty and the hint unset.
            setNavn( owner.mMikser.getNavn() );

            mLabel.setFont( mFont );
            mInfo.setFont( mFont );
            mText.setFont( mFont );

            // The wide hint label and the narrow text field set the panel's horizontal
            // proportions.
            mInfo.setPreferredSize( new Dimension( 600, 40 ) );
            mText.setMaximumSize( new Dimension( 100, 20 ) );

            setBackground( owner.mPrefs.getSelectColor() );
            setLayout( new BoxLayout(this, BoxLayout.X_AXIS) );
            add( Box.createRigidArea(new Dimension(10,40)) );
            add( mLabel );
            add( mText );
            add( Box.createRigidArea(new Dimension(10,40)) );
            add( mInfo );
            add( Box.createHorizontalGlue() );

            mText.addActionListener( this );
            mText.addFocusListener( this );
        }



        /**
         * Also clears the mixer's name, because setNavn writes through to the model.
         */
        public void reset()
        {
            setNavn( "" );
        }



        /**
         * A null name is ignored. Otherwise the name goes to both the mixer and the field, and the
         * hint is picked in this order: no name, then no active track, then no active sounds on
         * that track, then the editing hint. The label is rebuilt too, so a changed language takes
         * effect.
         */
        public void setNavn( String navn )
        {
            if( navn == null )
                return;

            mLabel.setText( new StringBuffer().append(" ").append(owner.mPrefs.getMsg().getString("DSP2_komp_navn")).append(" ").toString() );
            owner.mMikser.setNavn( navn );
            mText.setText( navn );

            if( navn.equals("") )
                mInfo.setText( owner.mPrefs.getMsg().getString("DSP2_komp_gi_inn_msg") );
            else if( owner.mMikser.getAktivSpor() == null )
                mInfo.setText( owner.mPrefs.getMsg().getString("DSP2_komp_velg_spor_msg") );
            else if( owner.mMikser.getAktivSpor().getAktivLydListe().size() == 0 )
                mInfo.setText( owner.mPrefs.getMsg().getString("DSP2_komp_velg_alg_msg") );
            else
                mInfo.setText( owner.mPrefs.getMsg().getString("DSP2_komp_edit_lyd_msg") );
        }



        /**
         * Enter commits the name the same way as losing focus does.
         */
        public void actionPerformed( ActionEvent event )
        {
            focusLost( null );
        }

        public void focusGained( FocusEvent event ) { }

        /**
         * Also called with a null event from actionPerformed, so the event is never read. Focus
         * moves to the track area afterwards so keyboard shortcuts work at once.
         */
        public void focusLost( FocusEvent event )
        {
            setNavn( getNavn() );
            owner.mSporLydPanel.requestFocus();
        }
    }



    /**
     * Transport bar with volume, amp/pan toggles, rewind, play/pause and stop. KeyHandler reaches
     * its buttons directly to fire them with doClick.
     */
    private static class MikserCtrl extends JPanel
    {
        private JLabel      mVolumeLab;
        private JSlider     mVolumeSlider;
        private JButton     mTilbakeBtn;
        private JButton     mSpillBtn;
        private JButton     mStoppBtn;
        private JCheckBox   mAmpCheck;
        private JCheckBox   mPanCheck;

        private Image       mLogoImg;

        private ImageIcon   mVolumeIcon;
        private ImageIcon   mPlayIcon;
        private ImageIcon   mPauseIcon;
        private ImageIcon   mRewindIcon;
        private ImageIcon   mStopIcon;

        private VolumeHandler   mVolumeHandler;
        private AmpPanHandler   mAmpPanHandler;
        private RewindHandler   mRewindHandler;
        private PlayHandler     mPlayHandler;
        private StopHandler     mStopHandler;
        private final MikserGUI owner;



        MikserCtrl( MikserGUI owner )
        {
            this.owner = owner;
            // Load images:
            mLogoImg = Toolkit.getDefaultToolkit().getImage( getClass().getClassLoader().getResource("images/logo.gif") );

            // MikserGUI has no package, so Class.getResource with a relative path resolves from
            // the same root as the class-loader lookup used for the logo.
            mVolumeIcon = new ImageIcon(getClass().getResource("images/speaker_large.gif"));
            mPlayIcon = new ImageIcon(getClass().getResource("images/play.gif"));
            mPauseIcon = new ImageIcon(getClass().getResource("images/pause.gif"));
            mRewindIcon = new ImageIcon(getClass().getResource("images/rewind.gif"));
            mStopIcon = new ImageIcon(getClass().getResource("images/stop.gif"));

            mVolumeHandler = new VolumeHandler();
            mAmpPanHandler = new AmpPanHandler();
            mRewindHandler = new RewindHandler();
            mPlayHandler = new PlayHandler();
            mStopHandler = new StopHandler();

            mVolumeLab = new JLabel( mVolumeIcon );
            // The volume slider runs from 0 to 10, and its start value is the mixer volume
            // truncated to an int.
            mVolumeSlider = new JSlider( JSlider.HORIZONTAL, 0, 10, (int) owner.mMikser.getVolume() );
            mAmpCheck = new JCheckBox( owner.mPrefs.getMsg().getString("DSP2_amp") );
            mPanCheck = new JCheckBox( owner.mPrefs.getMsg().getString("DSP2_pan") );
            mTilbakeBtn = new JButton( mRewindIcon );
            mSpillBtn = new JButton( mPlayIcon );
            mStoppBtn = new JButton( mStopIcon );

            mVolumeSlider.setMajorTickSpacing( 5 );
            mVolumeSlider.setMinorTickSpacing( 1 );
            mVolumeSlider.setPaintLabels( true );
            mVolumeSlider.setPreferredSize( new Dimension( -1, -1 ) );
            mVolumeSlider.setToolTipText( owner.mPrefs.getMsg().getString("DSP2_komp_vol") );
            mVolumeLab.setToolTipText( owner.mPrefs.getMsg().getString("DSP2_komp_vol") );

            mTilbakeBtn.setToolTipText( owner.mPrefs.getMsg().getString("DSP2_rewind_msg") );
            mSpillBtn.setToolTipText( new StringBuffer().append(owner.mPrefs.getMsg().getString("DSP2_play_msg")).append("  CTRL-P").toString() );
            mStoppBtn.setToolTipText( new StringBuffer().append(owner.mPrefs.getMsg().getString("DSP2_stop_msg")).append("  ESC").toString() );

            setBackground( owner.mPrefs.getMainBGColor() );
            setLayout( new BoxLayout(this, BoxLayout.X_AXIS) );
            add( Box.createRigidArea(new Dimension(16,40)) );
            add( mVolumeLab );
            add( mVolumeSlider );
            add( Box.createRigidArea(new Dimension(40,0)) );
            add( mAmpCheck );
            add( mPanCheck );
            add( Box.createRigidArea(new Dimension(30,0)) );
            add( Box.createHorizontalGlue() );
            add( mTilbakeBtn );
            add( mSpillBtn );
            add( mStoppBtn );
            add( Box.createRigidArea(new Dimension(220,0)) );
            add( Box.createHorizontalGlue() );

            mVolumeSlider.addChangeListener( mVolumeHandler );
            mAmpCheck.addActionListener( mAmpPanHandler );
            mPanCheck.addActionListener( mAmpPanHandler );
            mTilbakeBtn.addActionListener( mRewindHandler );
            mSpillBtn.addActionListener( mPlayHandler );
            mStoppBtn.addActionListener( mStopHandler );

            validate();
        }



        public void paintComponent( Graphics g )
        {
            super.paintComponent( g );
            Graphics2D g2 = (Graphics2D) g;
            // The logo is drawn 10 px from the right edge. Because the panel is the image
            // observer, it repaints once the image width is known.
            g2.drawImage( mLogoImg, getWidth() - mLogoImg.getWidth(this) - 10, 3, this );
        }



        /**
         * Copies the model state into the controls. A changed slider value fires VolumeHandler,
         * which writes the same volume back to the mixer.
         */
        private void updateGUI()
        {
            mVolumeSlider.setValue( (int) owner.mMikser.getVolume() );
            mAmpCheck.setSelected( owner.mMikser.getUseAmp() );
            mPanCheck.setSelected( owner.mMikser.getUsePan() );

            updateButtons();
        }



        private void updateButtons()
        {
            // While playing, the play button shows the pause icon, matching what the next click
            // will do.
            if( owner.mMikser.isPlaying() )
                mSpillBtn.setIcon( mPauseIcon );
            else
                mSpillBtn.setIcon( mPlayIcon );
        }
        


        class VolumeHandler implements ChangeListener
        {
            /**
             * Fires on every value change, including while the knob is being dragged.
             */
            public void stateChanged( ChangeEvent e )
            {
                JSlider src = (JSlider) e.getSource();
                owner.mMikser.setVolume( src.getValue() );
            }
        }
        

        class PlayHandler implements ActionListener
        {
            public void actionPerformed( ActionEvent ae )
            {
                // With no sounds in the mixer the button does nothing, and this guard also covers
                // the space and Ctrl-P shortcuts.
                if( owner.mMikser.getAntallLyder() <= 0 )
                    return;

                // Three states: playing pauses, paused resumes, and stopped starts playback.
                if( owner.mMikser.isPlaying() )
                    owner.mMikser.pause();
                else if( owner.mMikser.isPaused() )
                    owner.mMikser.resume();
                else
                    owner.mMikser.play();

                updateButtons();
            }
        }


        class StopHandler implements ActionListener
        {
            public void actionPerformed( ActionEvent ae )
            {
                if( owner.mMikser.getAntallLyder() <= 0 )
                    return;

                owner.mMikser.stopp();
                updateButtons();
            }
        }


        class RewindHandler implements ActionListener
        {
            public void actionPerformed( ActionEvent ae )
            {
                // While playing it calls play() again; while paused it stops. When idle it moves
                // both markers to 0 and repaints the whole parent so the ruler and tracks show the
                // new positions.
                if( owner.mMikser.isPlaying() )
                {
                    owner.mMikser.play();
                    updateButtons();
                }
                else if( owner.mMikser.isPaused() )
                {
                    owner.mMikser.stopp();
                    updateButtons();
                }
                else
                {
                    owner.mMikser.setMarkor( 0.0 );
                    owner.mMikser.setSpilleMarkor( 0.0 );
                    getParent().repaint();
                }
            }
        }


        class AmpPanHandler implements ActionListener
        {
            public void actionPerformed( ActionEvent e )
            {
                // The model flag is toggled instead of reading the checkbox, so updateGUI keeps
                // the box in sync. While either flag is set, sound dragging in the track area is
                // turned off.
                Object check = e.getSource();

                if( check == mAmpCheck )
                    owner.mMikser.setUseAmp( ! owner.mMikser.getUseAmp() );
                else if( check == mPanCheck )
                    owner.mMikser.setUsePan( ! owner.mMikser.getUsePan() );

                getParent().repaint();
            }
        }
    }

    
    

    /**
     * The outer panel's outgoing channel; it is created in the MikserGUI constructor before any
     * sub-panel can send through it.
     */
    static class ObservableMikserGUI extends Observable
    {
        private final MikserGUI owner;

        
        
        ObservableMikserGUI( MikserGUI owner )
        {
            this.owner = owner;
        }
        
        
        
        /**
         * setChanged is needed because java.util.Observable only notifies observers after its
         * changed flag has been set. The method is private but still callable from the enclosing
         * class.
         */
        private void sendMessage( Object message )
        {
            setChanged();
            notifyObservers( message );

        }
    }
}
