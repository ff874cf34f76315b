/*
 * Modal dialog that edits one Lyd. A KurveArea draws the Lyd's samples with a time selection, and
 * the tool buttons cut, copy, paste, fade, scale or reverse the selected sample range. Each action
 * that changes samples first copies them into an AbstractUndoableEdit, posted through mUndoSupport
 * to a five-step UndoManager, while mClipSamples is the clipboard shared by cut, copy and paste.
 * Subclasses add parameter controls through leggTilParametre and AlgPanel, and paramTilLyd copies
 * them into the Lyd before lagOgSpill decides whether a LagLydThread must rebuild the samples.
 * Keyboard shortcuts press the same buttons via doClick.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.LinkedList;
import java.util.Observable;
import java.util.Observer;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.MouseInputAdapter;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEdit;

abstract class Editor extends JDialog {
    /**
     * Source of every colour and localized string the panels use, read through getMsg(). It is
     * assigned first in the constructor because each inner panel reads it while it is being built.
     */
    protected Prefs mPrefs = null;
    /**
     * Clipboard for cut, copy and paste, null until the first cut or copy. Each cut or copy
     * replaces it with a new array sized to the selection, and paste returns early while it is
     * still null.
     */
    private short[] mClipSamples = null;
    /**
     * Set to true only on the save path that closes the dialog and to false by cancel. The dialog
     * is modal, so the caller reads it through isLagre once setVisible has returned.
     */
    private boolean mIsLagre;
  
    /**
     * Most recent build thread. lagOgSpill uses it to refuse a second build while one is alive,
     * ProgressPanel moves the bar only while it is alive, and abortThread interrupts it.
     */
    private LagLydThread mLagLydThread = null;
    /**
     * Holds the Lyd through its LydGUI, and getLyd reads it from here. It must therefore exist
     * before any other panel is built, since their constructors call getLyd.
     */
    private KurveArea mKurveArea = null;
    private KurveCtrl mKurveCtrl = null;
    private VerktoyPanel mVerktoyPanel;
    private JPanel mLinjePanel;
    protected StartVarPanel mStartVarPanel;
    protected AlgPanel mAlgPanel;
    private ProgressPanel mProgressPanel;
    private SpillCtrlPanel mSpillCtrlPanel;
    private ButtonPanel mButtonPanel;
    /**
     * Registered both on the dialog and on the KurveArea, which takes focus on every mouse press,
     * so shortcuts still work after the user clicks in the drawing.
     */
    private KeyHandler mKeyHandler;
    /**
     * Set by KeyHandler when Shift or Ctrl alone is pressed and cleared on any key release. The
     * shift flag is passed to LydGUI.sjekkMousePress with every mouse press.
     */
    private boolean mShiftIsDown = false;
    private boolean mCtrlIsDown = false;
    /**
     * When false, the constructor adds no curves and disables the duration field, the curve check
     * boxes and parameter controls are skipped, and lagOgSpill never calls paramTilLyd or rebuilds
     * samples: it only plays what the Lyd already has.
     */
    protected boolean mVisKurver = true;
  
    // postion for visning av musa
    private Point2D.Double mPos;
  
    /**
     * The small font is used for the ruler numbers, the bold one for the Lyd name field.
     */
    private Font mFontPlain9 = new Font(null, Font.PLAIN, 9);
    private Font mFontBold24 = new Font(null, Font.BOLD, 24);
    
    /**
     * Receives the edits forwarded by UndoAdapter. The constructor limits it to five, so older
     * edits drop out and can no longer be undone.
     */
    private UndoManager mUndoManager = new UndoManager();
    /**
     * Each edit is posted here after the samples have changed. The listener added in the
     * constructor forwards it to mUndoManager. Its mCanUndo and mCanRedo flags decide whether undo
     * and redo call the manager at all. The same object is handed to the Lyd in KurveArea.
     */
    private UndoSupport mUndoSupport = new UndoSupport();

    /**
     * Only stores the flag. Panels and curves set up in the constructor are not rebuilt, so a
     * later call affects only code that reads mVisKurver afterwards, such as lagOgSpill and
     * leggTilSlider.
     */
    protected void setVisKurver(boolean visKurver) {mVisKurver = visKurver;}
    /**
     * Called from the constructor after the curves are registered and before the panels are
     * placed. It runs inside the Editor constructor, so the subclass's own field initializers have
     * not yet run when it executes. Implementations add controls through mAlgPanel.
     */
    abstract void leggTilParametre();
    /**
     * Called by AlgPanel's slider listener on every slider change, after the slider's label text
     * has been updated, with the slider's current double value.
     */
    abstract void ekstraSliderFunk(double val); 
    /**
     * Called by the help button just before the window from getHaandbok() is made visible.
     */
    abstract void visHjelp();
    /**
     * Called only by lagOgSpill and only when mVisKurver is true, after the start time and
     * duration from the text fields have been written into the Lyd. Whether a rebuild follows
     * depends on isParamEndret afterwards.
     */
    abstract void paramTilLyd();
    
    protected boolean isLagre() {return mIsLagre;}
    /**
     * Both selection bounds are in seconds, as stored by the KurveArea's Markor.
     */
    private double getTilVerdi() {return mKurveArea.getTilVerdi();}
    private double getFraVerdi() {return mKurveArea.getFraVerdi();}
    /**
     * Returns null while the KurveArea is still being built, because mKurveArea is assigned only
     * after its constructor returns, and also after the KurveArea's removeNotify has dropped its
     * LydGUI.
     */
    protected Lyd getLyd() {return (mKurveArea != null) ? mKurveArea.getLyd() : null;}
  
    Editor(Lyd lyd, Prefs prefs, boolean visKurver) {
      // Passing a null owner with modal true makes setVisible block the caller until dispose is
      // called by save or cancel.
      super((JFrame) null,prefs.getMsg().getString("Editor_title"),true);
    
      mPrefs = prefs;
      mVisKurver = visKurver;
      // Built first because every later panel reads the Lyd through getLyd, which goes through
      // mKurveArea. It also sets mPos, which KurveCtrl's panels paint.
      mKurveArea = new KurveArea(this,lyd);
      mKurveCtrl = new KurveCtrl(this);
      mVerktoyPanel = new VerktoyPanel(this);
      mLinjePanel = new JPanel();
      mStartVarPanel = new StartVarPanel(this);
      mProgressPanel = new ProgressPanel(this);
      mAlgPanel = new AlgPanel(this);
      mSpillCtrlPanel = new SpillCtrlPanel(this);
      mButtonPanel = new ButtonPanel(this);
    
      mKurveCtrl.setBackground(mPrefs.getMainBGColor());
      mKurveArea.setBackground(mPrefs.getMainBGColor());
      mVerktoyPanel.setBackground(mPrefs.getMainBGColor());
      mLinjePanel.setBackground(mPrefs.getSelectColor());
      mStartVarPanel.setBackground(mPrefs.getMainBGColor());
      mProgressPanel.setBackground(mPrefs.getMainBGColor());
      mAlgPanel.setBackground(mPrefs.getMainBGColor());
      mSpillCtrlPanel.setBackground(mPrefs.getMainBGColor());
      mButtonPanel.setBackground(mPrefs.getMainBGColor());
      getContentPane().setBackground(mPrefs.getMainBGColor());
      // The layout object is created after all panels exist, because getGBLayout registers
      // constraints against these exact component references.
      getContentPane().setLayout(getGBLayout());
    
      // Every tool Action is created disabled, so the buttons stay greyed out until this call.
      // LagLydThread calls it again after a build.
      mVerktoyPanel.enableAll();
    
      // Registers the KurveArea as observer of each Kurve, so a change to a curve repaints the
      // drawing.
      leggTilKurver();
    
      leggTilParametre();
      // With curves hidden, the duration cannot be edited, because lagOgSpill would not rebuild
      // the samples to match it.
      if(!mVisKurver) mStartVarPanel.disableVarighet();
    
      getContentPane().add(mVerktoyPanel);
      getContentPane().add(mKurveCtrl);
      getContentPane().add(mKurveArea);
      getContentPane().add(mLinjePanel);
      getContentPane().add(mStartVarPanel);
      getContentPane().add(mProgressPanel);
      getContentPane().add(mAlgPanel);
      getContentPane().add(mSpillCtrlPanel);
      getContentPane().add(mButtonPanel);    
    
      mKeyHandler = new KeyHandler();

      addKeyListener(mKeyHandler);
      mKurveArea.addKeyListener(mKeyHandler);
    
      // Without this listener, posted edits would reach no UndoManager and undo would have nothing
      // to replay. Both flags start false so undo and redo skip the manager until the first edit.
      mUndoSupport.addUndoableEditListener( new UndoAdapter() );
      mUndoManager.setLimit(5);
      mUndoSupport.mCanUndo = false;
      mUndoSupport.mCanRedo = false;
    
      // pack computes preferred sizes first. The fixed 800x600 size then overrides them, and a
      // null location centres the dialog on the screen.
      pack();
      setSize(new Dimension(800,600));    
    
      setLocationRelativeTo(null);
    }  
    
    /**
     * Key listeners are removed after the window is released. The panels' removeNotify methods run
     * as their peers go away and detach the observers and listeners they added.
     */
    public void dispose() {
      super.dispose();
      System.out.println("Editor.dispose");
      removeKeyListener(mKeyHandler);
      mKurveArea.removeKeyListener(mKeyHandler);
    }
    
    /**
     * Builds the dialog grid. Row 0 holds the tool panel at full width. Row 1 holds the curve list
     * in column 0 and the drawing, which takes all spare width and height. Row 2 is the coloured
     * separator line. Rows 3 and 4 hold start/duration above progress, the parameter panel
     * spanning down in column 1, and the play and save buttons in column 2. One GridBagConstraints
     * object is reused, which works because setConstraints keeps a copy of it.
     */
    private GridBagLayout getGBLayout() {
      GridBagLayout gridbag;
      GridBagConstraints c;
      gridbag = new GridBagLayout();
      c = new GridBagConstraints();
    
      c.gridx = 0;
      c.gridy = 0;
      c.gridwidth = GridBagConstraints.REMAINDER; 
      c.gridheight = 1;
      c.anchor = GridBagConstraints.NORTHWEST;
      c.fill   = GridBagConstraints.BOTH;; 
      c.weightx = 0.0;
      c.weighty = 0.0;                             
      c.insets = new Insets(10,10,0,10);
      gridbag.setConstraints(mVerktoyPanel,c);
    
      c.gridx = 0;
      c.gridy = 1; 
      c.gridwidth = 1; 
      c.gridheight = 1;
      c.anchor = GridBagConstraints.NORTHWEST;
      c.fill   = GridBagConstraints.BOTH;;
      c.weightx = 0.0;
      // Row 1 is the only row with vertical weight, so all extra height goes to the curve list and
      // the drawing.
      c.weighty = 1.0;
      c.insets = new Insets(10,10,0,10);
      gridbag.setConstraints(mKurveCtrl,c);         
    
      c.gridx = 1;
      c.gridy = 1; 
      c.gridwidth = GridBagConstraints.REMAINDER; 
      c.gridheight = 1;
      c.anchor = GridBagConstraints.NORTHWEST;
      c.fill   = GridBagConstraints.BOTH;;
      c.weightx = 1.0;
      c.weighty = 1.0; 
      c.insets = new Insets(10,10,0,10);
      gridbag.setConstraints(mKurveArea,c);
    
      c.gridx = 0;
      c.gridy = 2; 
      c.gridwidth = GridBagConstraints.REMAINDER; 
      c.gridheight = 1;
      // fill is not reset here and stays BOTH from the previous component, so the separator panel
      // stretches across the full width as a bar in the selection colour.
      c.anchor = GridBagConstraints.CENTER;
      c.weightx = 0.0;
      c.weighty = 0.0; 
      c.insets = new Insets(10,10,0,10);
      gridbag.setConstraints(mLinjePanel,c);
    
      c.gridx = 0;
      c.gridy = 3; 
      c.gridwidth = 1; 
      c.gridheight = 1;
      c.anchor = GridBagConstraints.NORTHWEST;
      c.fill   = GridBagConstraints.BOTH;;
      c.weightx = 0.0;
      c.weighty = 0.0; 
      c.insets = new Insets(10,10,0,10);
      gridbag.setConstraints(mStartVarPanel,c);
    
      c.gridx = 0;
      c.gridy = 4; 
      c.gridwidth = 1; 
      c.gridheight = GridBagConstraints.REMAINDER;
      c.anchor = GridBagConstraints.NORTHWEST;
      c.fill   = GridBagConstraints.BOTH;;
      c.weightx = 0.0;
      c.weighty = 0.0; 
      c.insets = new Insets(8,10,8,10);
      gridbag.setConstraints(mProgressPanel,c);
    
      c.gridx = 1;
      c.gridy = 3; 
      c.gridwidth = 1; 
      c.gridheight = GridBagConstraints.REMAINDER;
      c.anchor = GridBagConstraints.NORTHWEST;
      c.fill   = GridBagConstraints.BOTH;;
      // The only weight in rows 3 and 4, so the parameter panel takes the spare width there and
      // pushes the play and save buttons to the right edge.
      c.weightx = 1.0;
      c.weighty = 0.0; 
      c.insets = new Insets(10,10,10,10);
      gridbag.setConstraints(mAlgPanel,c);
    
      c.gridx = 2;
      c.gridy = 3; 
      c.gridwidth = GridBagConstraints.REMAINDER; 
      c.gridheight = 1;
      c.anchor = GridBagConstraints.EAST;
      c.fill   = GridBagConstraints.BOTH;;
      c.weightx = 0.0;
      c.weighty = 0.0; 
      c.insets = new Insets(10,10,0,10);
      gridbag.setConstraints(mSpillCtrlPanel,c);  
    
      c.gridx = 2;
      c.gridy = 4; 
      c.gridwidth = GridBagConstraints.REMAINDER; 
      c.gridheight = 1;
      c.anchor = GridBagConstraints.EAST;
      c.fill   = GridBagConstraints.BOTH;;
      c.weightx = 0.0;
      c.weighty = 0.0; 
      c.insets = new Insets(10,10,10,10);
      gridbag.setConstraints(mButtonPanel,c);
    
      return gridbag;
    }
    
    /**
     * Does nothing without a Lyd or when curves are hidden. Otherwise it walks the Lyd's curve
     * list in order and hands each Kurve to the KurveArea as a source of repaint notifications.
     */
    private void leggTilKurver() {
      Kurve kurve;
      if((getLyd() == null) || !mVisKurver) return;
      for(int i=0; i<getLyd().getKurveListe().size(); i++) {
        kurve = (Kurve) getLyd().getKurveListe().get(i);
        mKurveArea.leggTilKurve(kurve);
      }   
    }
    
    /**
     * Chooses between rebuilding and plain playback. The field values are written into the Lyd,
     * the subclass parameters are copied in, and then a LagLydThread is started only if the Lyd
     * reports changed parameters and curves are shown. Otherwise the existing samples are played
     * at once.
     */
    private void lagOgSpill() {
      // A Lyd whose algorithm name equals the localized string under the key Lyd_basis_navn is
      // never built or played from this dialog.
      if((getLyd() == null) || getLyd().getAlg().equals(mPrefs.getMsg().getString("Lyd_basis_navn"))) 
        return;
      // A sound still being built is not started again on the same samples.
      if((mLagLydThread != null) && mLagLydThread.isAlive()) return;
      System.out.println("lagOgSpill");
      // The duration and start are pushed into the sound before paramTilLyd, so subclasses read
      // the values from the text fields. The duration only when the field differs from the
      // sound's own cut to 3 decimals like the field, or an edited sound would be rebuilt.
      if(mStartVarPanel.getVarighet() != Utils.dtrunc(getLyd().getVarighet(),3))
        getLyd().setVarighet(mStartVarPanel.getVarighet());
      // The start time is always written, unlike the duration, because changing it does not
      // reshape the samples.
      getLyd().setStartTime(mStartVarPanel.getStartTime());
      if(mVisKurver) paramTilLyd();
      System.out.println("lagOgSpill,varighet:" + getLyd().getVarighet());
      System.out.println("lagOgSpill,start   :" + getLyd().getStartTime());
      // allokerSamples runs on this thread before the worker starts, so the sample buffer already
      // exists when lagLyd fills it in the background.
      if(getLyd().isParamEndret() && mVisKurver) {
        getLyd().allokerSamples();
        mLagLydThread = null;
        mLagLydThread = new LagLydThread(this);
        // The build runs at the lowest thread priority, so the event thread keeps priority over it
        // while the samples are generated.
        mLagLydThread.setPriority(Thread.MIN_PRIORITY);
        mLagLydThread.start();
      } else getLyd().play();
    }
    
    /**
     * Background worker that generates the samples and then plays them, unless it was stopped
     * meanwhile: then the sound is left marked as changed, to be built again. It holds the sound
     * it started with, and does not play it if the KurveArea has dropped it in the meantime.
     */
    static class LagLydThread extends Thread {
      private final Editor editor;
      public LagLydThread(Editor editor) { this.editor = editor; }
      public void run() {
        System.out.println("run");
        // The sound is read once, as the editor may drop it meanwhile; the buttons are left to
        // the event thread.
        Lyd lyd = editor.getLyd();
        if(lyd != null) {
          lyd.lagLyd();
          SwingUtilities.invokeLater(new Runnable() {public void run() {editor.mVerktoyPanel.enableAll();}});
        }
        // The interrupt flag is read only after lagLyd has returned. A stop sent by abortThread
        // during the build therefore skips playback and marks the Lyd as changed, so the next play
        // starts a new build.
        if((lyd != null) && isInterrupted()) lyd.setParamEndret(true);
        else if((lyd != null) && (editor.getLyd() == lyd)) lyd.play();
        System.out.println("run done");
      }  
    }
    
    /**
     * Only signals the thread and stops playback. It does not wait for the thread to end, so a
     * build in progress may still finish its lagLyd call afterwards.
     */
    public void abortThread() {
      if(mLagLydThread != null) mLagLydThread.interrupt();
      if(getLyd() != null) getLyd().stopp();
    }
  
  
    /**
     * Returns true even when there was nothing to undo. It returns false only when the manager
     * throws, for example after five undos the sixth finds no edit left. mCanUndo is then cleared,
     * and it becomes true again when an edit is created or redone.
     */
    public boolean undo() {
      try {
        if(mUndoSupport.mCanUndo) {
          System.out.println("editor undo");
          mUndoManager.undo();
        }
        else System.out.println("editor cannot undo");
        return true;
      }
      catch(CannotUndoException cue) {
        System.out.println("editor can't undo");
        mUndoSupport.mCanUndo = false;
        return false;
      }
    }
  
    /**
     * Mirrors undo. mCanRedo becomes true only when an edit's undo runs, and it is cleared once
     * the manager reports that nothing is left to redo.
     */
    public boolean redo() {
      try {
        if(mUndoSupport.mCanRedo) {
          System.out.println("editor redo");
          mUndoManager.redo();
        }
        else System.out.println("editor cannot redo");
        return true;
      }
      catch(CannotRedoException cre) {
        System.out.println("editor can't redo");
        mUndoSupport.mCanRedo = false;
        return false;
      }
    }
  
    /**
     * Forwards every edit posted on mUndoSupport to mUndoManager. That includes edits posted by
     * the Lyd itself, which holds the same UndoSupport.
     */
    private class UndoAdapter implements UndoableEditListener {
      public void undoableEditHappened(UndoableEditEvent e) {
        UndoableEdit edit = e.getEdit();
        mUndoManager.addEdit(edit);
        System.out.println("editor undoableEditHappened:" + edit.getPresentationName());
      }
    }

  
    private class KeyHandler implements KeyListener {
      public void keyPressed(KeyEvent ev) {
        // The exact comparison means the flags are set only when Shift or Ctrl is held alone.
        // Ctrl+Shift, for example, sets neither.
        if(ev.getModifiers() == InputEvent.SHIFT_MASK) mShiftIsDown = true;
        else if(ev.getModifiers() == InputEvent.CTRL_MASK) mCtrlIsDown = true;
      }
      
      /**
       * Shortcuts fire on release rather than press, so holding a key down does not repeat the
       * action. Both modifier flags are cleared by any release, whichever key it is.
       */
      public void keyReleased(KeyEvent ev) {
        mShiftIsDown = false;
        mCtrlIsDown = false;
                
        // These four keys act whatever modifiers are held, so Delete cuts the selection just as
        // Ctrl-X does.
        if(ev.getKeyCode() == KeyEvent.VK_ESCAPE) mSpillCtrlPanel.klikkStopp();
        else if(ev.getKeyCode() == KeyEvent.VK_SPACE)  mSpillCtrlPanel.klikkSpill();
        else if(ev.getKeyCode() == KeyEvent.VK_LEFT)  mSpillCtrlPanel.klikkTilbake();
        else if(ev.getKeyCode() == KeyEvent.VK_DELETE) mVerktoyPanel.klikkKlippUt();

        // Ctrl shortcuts are dispatched here by key code through doClick, so they run exactly the
        // Action the button runs. Ctrl with the = key raises the level and Ctrl with the - key
        // lowers it.
        if(ev.getModifiers() == InputEvent.CTRL_MASK) {
          if(ev.getKeyCode() == KeyEvent.VK_A) mKurveArea.velgAlt();
          else if(ev.getKeyCode() == KeyEvent.VK_C) mVerktoyPanel.klikkKopier();
          else if(ev.getKeyCode() == KeyEvent.VK_X) mVerktoyPanel.klikkKlippUt();
          else if(ev.getKeyCode() == KeyEvent.VK_V) mVerktoyPanel.klikkLimInn();
          else if(ev.getKeyCode() == KeyEvent.VK_EQUALS) mVerktoyPanel.klikkAmpOpp();
          else if(ev.getKeyCode() == KeyEvent.VK_MINUS) mVerktoyPanel.klikkAmpNed();
          else if(ev.getKeyCode() == KeyEvent.VK_COMMA)  mVerktoyPanel.klikkFadeUt();
          else if(ev.getKeyCode() == KeyEvent.VK_PERIOD) mVerktoyPanel.klikkFadeInn();
          else if(ev.getKeyCode() == KeyEvent.VK_R) mVerktoyPanel.klikkReverse();
          else if(ev.getKeyCode() == KeyEvent.VK_P)  mSpillCtrlPanel.klikkSpill();
          else if(ev.getKeyCode() == KeyEvent.VK_S)  mButtonPanel.klikkLagre();
          else if(ev.getKeyCode() == KeyEvent.VK_Z)  mVerktoyPanel.klikkUndo();
          else if(ev.getKeyCode() == KeyEvent.VK_Y)  mVerktoyPanel.klikkRedo();
        }
      }
      public void keyTyped(KeyEvent ev) {}
    }




    /**
     * Top strip: an editable name field and algorithm label on the left, and on the right ten tool
     * buttons with a help text. It also holds the sample operations that the Actions and their
     * undo edits share: doCut, doCopy, doPaste, the fades, the two level steps and doReverse.
     */
    private static class VerktoyPanel extends JPanel {
      private JPanel mNavnPanel, mRightPanel, mButtonPanel;
      private JTextField mLydNavn;
      private JLabel mAlgNavn;
      private JButton mUndoBtn;
      private JButton mRedoBtn;
      private JButton mKlippUtBtn;
      private JButton mKopierBtn;
      private JButton mLimInnBtn;
      private JButton mFadeUtBtn;
      private JButton mFadeInnBtn;
      private JButton mAmpOppBtn;
      private JButton mAmpNedBtn; 
      private JButton mReverseBtn;
      private JLabel mForklaring;
      private ImageIcon mUndoIcon;
      private ImageIcon mRedoIcon;
      private ImageIcon mCutIcon;
      private ImageIcon mCopyIcon;
      private ImageIcon mPasteIcon;
      private ImageIcon mFadeOutIcon;
      private ImageIcon mFadeInIcon;
      private ImageIcon mAmpDownIcon;
      private ImageIcon mAmpUpIcon;
      private ImageIcon mReverseIcon;
    
      /**
       * Read by the save handler. An empty field leaves the Lyd's existing name unchanged.
       */
      private String getLydNavn() {
        return mLydNavn.getText();
      }
      
      /**
       * doClick runs the button's Action as a mouse click would, so a shortcut goes through the
       * same code, including posting the undo edit.
       */
      protected void klikkUndo() {editor.mVerktoyPanel.mUndoBtn.doClick();}
      protected void klikkRedo() {editor.mVerktoyPanel.mRedoBtn.doClick();}
      protected void klikkKlippUt() {editor.mVerktoyPanel.mKlippUtBtn.doClick();}
      protected void klikkKopier() {editor.mVerktoyPanel.mKopierBtn.doClick();}
      protected void klikkLimInn() {editor.mVerktoyPanel.mLimInnBtn.doClick();}
      protected void klikkAmpOpp() {editor.mVerktoyPanel.mAmpOppBtn.doClick();}
      protected void klikkAmpNed() {editor.mVerktoyPanel.mAmpNedBtn.doClick();}
      protected void klikkFadeUt() {editor.mVerktoyPanel.mFadeUtBtn.doClick();}
      protected void klikkFadeInn() {editor.mVerktoyPanel.mFadeInnBtn.doClick();}
      protected void klikkReverse() {editor.mVerktoyPanel.mReverseBtn.doClick();}
            
      private final Editor editor;
      VerktoyPanel(Editor editor) {
        this.editor = editor;
        
        mNavnPanel = new JPanel();
        mRightPanel = new JPanel();
        mButtonPanel = new JPanel();
        mLydNavn = new JTextField("");
        mAlgNavn = new JLabel("");
        mUndoIcon = null;
        mRedoIcon = null;
        mCutIcon = null;
        mCopyIcon = null;
        mPasteIcon = null;
        mFadeOutIcon = null;
        mFadeInIcon = null;
        mAmpDownIcon = null;
        mAmpUpIcon = null;
        mReverseIcon = null;

        mLydNavn.setFont(editor.mFontBold24);
        mLydNavn.setForeground(Utils.mGreen);
        // Without a Lyd the name field stays empty, and the algorithm label below likewise stays
        // blank.
        if(editor.getLyd() != null)
          mLydNavn.setText(editor.getLyd().getNavn());
          
        mAlgNavn.setForeground(Utils.mGreen);
        if(editor.getLyd() != null) mAlgNavn.setText(editor.mPrefs.getMsg().getString("Editor_alg_navn")+" "+
                                   editor.getLyd().getAlg());

        // Each image is looked up as a classpath resource relative to this class's package, and
        // the ten loaded icons are assigned to the buttons below.
        mUndoIcon = new ImageIcon(this.getClass().getResource("images/Undo24.gif"));
        mRedoIcon = new ImageIcon(this.getClass().getResource("images/Redo24.gif"));
        mCutIcon = new ImageIcon(this.getClass().getResource("images/Cut24.gif"));
        mCopyIcon = new ImageIcon(this.getClass().getResource("images/Copy24.gif"));
        mPasteIcon = new ImageIcon(this.getClass().getResource("images/Paste24.gif"));
        mFadeOutIcon = new ImageIcon(this.getClass().getResource("images/fadeout.gif"));
        mFadeInIcon = new ImageIcon(this.getClass().getResource("images/fadein.gif"));
        mAmpDownIcon = new ImageIcon(this.getClass().getResource("images/ampdown.gif"));
        mAmpUpIcon = new ImageIcon(this.getClass().getResource("images/ampup.gif"));
        mReverseIcon = new ImageIcon(this.getClass().getResource("images/reverse.gif"));

        // Each button takes its behaviour from an Action created disabled, which is why enableAll
        // is needed. The Action's SHORT_DESCRIPTION becomes the button tooltip, and for most
        // buttons it is replaced by the setToolTipText calls below.
        mUndoBtn = new JButton(new UndoAction(this));
        mRedoBtn = new JButton(new RedoAction(this));
        mKlippUtBtn = new JButton(new CutAction(this));
        mKopierBtn = new JButton(new CopyAction(this));
        mLimInnBtn = new JButton(new PasteAction(this));
        mFadeUtBtn = new JButton(new FadeOutAction(this));
        mFadeInnBtn = new JButton(new FadeInAction(this));
        mAmpNedBtn = new JButton(new AmpDownAction(this));
        mAmpOppBtn = new JButton(new AmpUpAction(this));
        mReverseBtn = new JButton(new ReverseAction(this));
        mForklaring = new JLabel(editor.mPrefs.getMsg().getString("Editor_knappe_text"));
        
        mUndoBtn.setIcon(mUndoIcon);
        mRedoBtn.setIcon(mRedoIcon);
        mKlippUtBtn.setIcon(mCutIcon);
        mKopierBtn.setIcon(mCopyIcon);
        mLimInnBtn.setIcon(mPasteIcon);
        mFadeUtBtn.setIcon(mFadeOutIcon);
        mFadeInnBtn.setIcon(mFadeInIcon);
        mAmpNedBtn.setIcon(mAmpDownIcon);
        mAmpOppBtn.setIcon(mAmpUpIcon);
        mReverseBtn.setIcon(mReverseIcon);

        mKlippUtBtn.setToolTipText(editor.mPrefs.getMsg().getString("Editor_cut_msg") + "  CTRL-X");
        mKopierBtn.setToolTipText(editor.mPrefs.getMsg().getString("Editor_copy_msg") + "  CTRL-C");
        mLimInnBtn.setToolTipText(editor.mPrefs.getMsg().getString("Editor_paste_msg") + "  CTRL-V");
        mFadeUtBtn.setToolTipText(editor.mPrefs.getMsg().getString("Editor_fadeout_msg") + "  CTRL-,");
        mFadeInnBtn.setToolTipText(editor.mPrefs.getMsg().getString("Editor_fadein_msg") + "  CTRL-.");
        mAmpNedBtn.setToolTipText(editor.mPrefs.getMsg().getString("Editor_ampdown_msg") + "  CTRL--");
        mAmpOppBtn.setToolTipText(editor.mPrefs.getMsg().getString("Editor_ampup_msg") + "  CTRL-+");
        mReverseBtn.setToolTipText(editor.mPrefs.getMsg().getString("Editor_reverse_msg") + "  CTRL-R");
                
        mNavnPanel.setBackground(editor.mPrefs.getMainBGColor());
        mButtonPanel.setBackground(editor.mPrefs.getMainBGColor());
        mForklaring.setForeground(Utils.mGreen);
        mForklaring.setBackground(editor.mPrefs.getMainBGColor());
        mRightPanel.setBackground(editor.mPrefs.getMainBGColor());
        
        mButtonPanel.setAlignmentX(Component.RIGHT_ALIGNMENT);
        mForklaring.setAlignmentX(Component.RIGHT_ALIGNMENT);
        
        mNavnPanel.setLayout(new BoxLayout(mNavnPanel,BoxLayout.Y_AXIS));
        mButtonPanel.setLayout(new BoxLayout(mButtonPanel,BoxLayout.X_AXIS));
        mRightPanel.setLayout(new BoxLayout(mRightPanel,BoxLayout.Y_AXIS));
        setLayout(new BoxLayout(this,BoxLayout.X_AXIS));

        mNavnPanel.add(mLydNavn);
        mNavnPanel.add(mAlgNavn);
        
        // Rigid areas split the buttons into groups: undo/redo, clipboard, fades, level, reverse.
        mButtonPanel.add(Box.createRigidArea(new Dimension(20, 0)));
        mButtonPanel.add(mUndoBtn);
        mButtonPanel.add(mRedoBtn);
        mButtonPanel.add(Box.createRigidArea(new Dimension(10, 0)));
        mButtonPanel.add(mKlippUtBtn);
        mButtonPanel.add(mKopierBtn);
        mButtonPanel.add(mLimInnBtn);
        mButtonPanel.add(Box.createRigidArea(new Dimension(10, 0)));
        mButtonPanel.add(mFadeUtBtn);
        mButtonPanel.add(mFadeInnBtn);
        mButtonPanel.add(Box.createRigidArea(new Dimension(10, 0)));
        mButtonPanel.add(mAmpNedBtn);
        mButtonPanel.add(mAmpOppBtn);
        mButtonPanel.add(Box.createRigidArea(new Dimension(10, 0)));
        mButtonPanel.add(mReverseBtn);
        mRightPanel.add(mButtonPanel);
        mRightPanel.add(mForklaring);
        
        add(mNavnPanel);
        add(mRightPanel);
      }
    
      /**
       * Turns on all ten buttons regardless of whether there is a Lyd or a selection. Each Action
       * guards against a missing Lyd itself.
       */
      public void enableAll() {
        mUndoBtn.setEnabled(true);
        mRedoBtn.setEnabled(true);
        mKlippUtBtn.setEnabled(true);
        mKopierBtn.setEnabled(true);
        mLimInnBtn.setEnabled(true);
        mFadeUtBtn.setEnabled(true);
        mFadeInnBtn.setEnabled(true);
        mAmpNedBtn.setEnabled(true);
        mAmpOppBtn.setEnabled(true);
        mReverseBtn.setEnabled(true);
      }

      /**
       * Drops the icon references once the panel's peer is removed.
       */
      public void removeNotify() {
        super.removeNotify();
        System.out.println("VerktoyPanel.removeNotify");
        mCutIcon = null;
        mCopyIcon = null;
        mPasteIcon = null;
        mFadeOutIcon = null;
        mFadeInIcon   = null;
        mAmpDownIcon = null;
        mAmpUpIcon = null;
        mReverseIcon = null;
      }
    
      /**
       * Posts no edit of its own. It only asks the editor to step the UndoManager back.
       */
      private static class UndoAction extends AbstractAction {
        private final VerktoyPanel verktoyPanel;
        
        public UndoAction(VerktoyPanel verktoyPanel) {
          this.verktoyPanel = verktoyPanel;
          
          putValue(Action.SHORT_DESCRIPTION,verktoyPanel.editor.mPrefs.getMsg().getString("DSP2_meny_rediger_undoh"));
          putValue(Action.ACCELERATOR_KEY,KeyStroke.getKeyStroke(KeyEvent.VK_Z,InputEvent.CTRL_MASK));
          setEnabled(false);
        }  
      
        /**
         * undo's boolean result is not used here; a failed undo only clears mCanUndo.
         */
        public void actionPerformed(ActionEvent e) {
          verktoyPanel.editor.undo();
        }
      }
    
      private static class RedoAction extends AbstractAction {
        private final VerktoyPanel verktoyPanel;
        
        public RedoAction(VerktoyPanel verktoyPanel) {
          this.verktoyPanel = verktoyPanel;
          
          putValue(Action.SHORT_DESCRIPTION,verktoyPanel.editor.mPrefs.getMsg().getString("DSP2_meny_rediger_redoh"));
          putValue(Action.ACCELERATOR_KEY,KeyStroke.getKeyStroke(KeyEvent.VK_Y,InputEvent.CTRL_MASK));
          setEnabled(false);
        }
      
        public void actionPerformed(ActionEvent e) {
          verktoyPanel.editor.redo();
        }
      }
    
      /**
       * Removes the selected samples into the clipboard and records an undoable CutEdit. The sound
       * gets shorter by the selection length.
       */
      private static class CutAction extends AbstractAction {
        private final VerktoyPanel verktoyPanel;
        
        public CutAction(VerktoyPanel verktoyPanel) {
          this.verktoyPanel = verktoyPanel;
          
          putValue(Action.SHORT_DESCRIPTION,verktoyPanel.editor.mPrefs.getMsg().getString("DSP2_meny_rediger_cuth"));
          putValue(Action.ACCELERATOR_KEY,KeyStroke.getKeyStroke(KeyEvent.VK_X,InputEvent.CTRL_MASK));
          setEnabled(false);
        }  
      
        public void actionPerformed(ActionEvent e) {
          // klipp ut merket område. Lag ny array uten området. Kopier området
          // fra fra- til tilverdi til klippBrett
          int iFra,iTil;
          Lyd lyd = verktoyPanel.editor.getLyd();
          if(lyd == null) return;
          // Converts the selection from seconds to sample indices by multiplying by the sample
          // rate. Example: 0.5 s at 44100 Hz gives index 22050. The indices are then kept within
          // 0..getNSamples() and iTil is forced to be at least iFra, so the range always has
          // zero or more samples and stays inside the array (iTil is exclusive).
          iFra = (int)((verktoyPanel.editor.mKurveArea.getFraVerdi())*lyd.getSampleRate());
          iTil = (int)((verktoyPanel.editor.mKurveArea.getTilVerdi())*lyd.getSampleRate());
          // An end at the sound's duration becomes getNSamples(), so a selection reaching the end
          // of the sound takes in the final sample.
          if(verktoyPanel.editor.getFraVerdi() >= lyd.getVarighet()) iFra = lyd.getNSamples();
          if(verktoyPanel.editor.getTilVerdi() >= lyd.getVarighet()) iTil = lyd.getNSamples();
          if(iFra < 0) iFra = 0;
          if(iTil < 0) iTil = 0;
          if(iTil < iFra) iTil = iFra;
          // A fresh array, so clipboard contents already captured by an earlier PasteEdit are not
          // touched.
          verktoyPanel.editor.mClipSamples = new short[iTil-iFra];
          
          // The edit must be created before doCut: its constructor reads the samples iFra..iTil-1
          // from the Lyd, and doCut then removes them.
          CutEdit edit = new CutEdit(this,lyd,iFra,iTil);
          
          verktoyPanel.doCut(verktoyPanel.editor.mClipSamples,iFra,iTil);
          
          // Posted only after the samples have changed. The UndoManager then holds the newest
          // change as its next undo step.
          verktoyPanel.editor.mUndoSupport.postEdit(edit);
        }
      
        /**
         * Keeps its own copy of the removed samples and their range. Undo inserts them back at
         * mFra, and redo cuts the same range again, refilling the copy with the same values.
         */
        private static class CutEdit extends AbstractUndoableEdit {
          short[] mSamples;
          int mFra,mTil;
          private final CutAction cutAction;
          
          public CutEdit(CutAction cutAction,Lyd lyd,int iFra,int iTil) {
            this.cutAction = cutAction;
            
            int i;
            
            System.out.println("CutEdit constr");
            mSamples = new short[iTil-iFra];
            mFra = iFra;
            mTil = iTil;
            for(i=iFra; i<iTil; i++) mSamples[i-iFra] = lyd.getSample(i);
            // Creating any edit re-enables undo, which a failed earlier undo may have switched
            // off.
            cutAction.verktoyPanel.editor.mUndoSupport.mCanUndo = true;
          }
          
          /**
           * doPaste inserts the saved block before index mFra and shifts the rest right, which
           * restores the original length and order.
           */
          public void undo() throws CannotUndoException {
            System.out.println("CutEdit undo");
            cutAction.verktoyPanel.doPaste(mSamples,mFra,mTil);
            cutAction.verktoyPanel.editor.mUndoSupport.mCanRedo = true;
          }
          
          public void redo() throws CannotRedoException {
            System.out.println("CutEdit redo");
            cutAction.verktoyPanel.doCut(mSamples,mFra,mTil);
            cutAction.verktoyPanel.editor.mUndoSupport.mCanUndo = true;
          }
          
          public String getPresentationName() {return "Cut";}
        }
      }  
    
      /**
       * Copies the range into klippBrett, then builds a shorter array without it. Example: ten
       * samples with iFra 2 and iTil 5 put samples 2, 3, 4 into klippBrett, and the new
       * seven-sample array holds 0, 1 and then 5 to 9. klippBrett must hold at least iTil-iFra
       * samples.
       */
      public void doCut(short[] klippBrett,int iFra,int iTil) {
        Lyd lyd = editor.getLyd();
        int i;
        for(i=iFra; i<iTil; i++) klippBrett[i-iFra] = lyd.getSample(i);
        short[] newsamples = new short[lyd.getNSamples()-(iTil-iFra)];
        
        for(i=0; i<iFra; i++) newsamples[i] = lyd.getSample(i);
        for(i=iTil; i<lyd.getNSamples(); i++) newsamples[i-(iTil-iFra)] = lyd.getSample(i); 
        // The duration field is refreshed from the Lyd after setSamples, so it shows the shorter
        // length.
        lyd.setSamples(newsamples);
        editor.mStartVarPanel.setVarighet(lyd.getVarighet());
        editor.mKurveArea.repaint();
      }
    
    
      /**
       * Fills the clipboard exactly as cut does but leaves the Lyd untouched, so it posts no undo
       * edit.
       */
      private static class CopyAction extends AbstractAction {
        private final VerktoyPanel verktoyPanel;
        
        public CopyAction(VerktoyPanel verktoyPanel) {
          this.verktoyPanel = verktoyPanel;
          
          putValue(Action.SHORT_DESCRIPTION,verktoyPanel.editor.mPrefs.getMsg().getString("DSP2_meny_rediger_copyh"));
          putValue(Action.ACCELERATOR_KEY,KeyStroke.getKeyStroke(KeyEvent.VK_C,InputEvent.CTRL_MASK));
          setEnabled(false);
        }  
      
        public void actionPerformed(ActionEvent e) {
          // Som klipp ut, unntatt slettingen.
          int iFra,iTil;
          Lyd lyd = verktoyPanel.editor.getLyd();
          if(lyd == null) return;
          iFra = (int)((verktoyPanel.editor.mKurveArea.getFraVerdi())*lyd.getSampleRate());
          iTil = (int)((verktoyPanel.editor.mKurveArea.getTilVerdi())*lyd.getSampleRate());
          if(verktoyPanel.editor.getFraVerdi() >= lyd.getVarighet()) iFra = lyd.getNSamples();
          if(verktoyPanel.editor.getTilVerdi() >= lyd.getVarighet()) iTil = lyd.getNSamples();
          if(iFra < 0) iFra = 0;
          if(iTil < 0) iTil = 0;
          if(iTil < iFra) iTil = iFra;
          // Replaced, not refilled, so earlier paste edits keep their own copies.
          verktoyPanel.editor.mClipSamples = new short[iTil-iFra];
          verktoyPanel.doCopy(verktoyPanel.editor.mClipSamples,iFra,iTil);
        }
      }

      /**
       * Copies samples iFra..iTil-1 into klippBrett starting at index 0.
       */
      private void doCopy(short[] klippBrett,int iFra,int iTil) {
        Lyd lyd = editor.getLyd();
        int i;
        for(i=iFra; i<iTil; i++) klippBrett[i-iFra] = lyd.getSample(i);
      }
      
    
      /**
       * Inserts the whole clipboard at the start of the selection and records a PasteEdit. The
       * sound grows by the clipboard length.
       */
      private static class PasteAction extends AbstractAction {
        private final VerktoyPanel verktoyPanel;
        
        public PasteAction(VerktoyPanel verktoyPanel) {
          this.verktoyPanel = verktoyPanel;
          
          putValue(Action.SHORT_DESCRIPTION,verktoyPanel.editor.mPrefs.getMsg().getString("DSP2_meny_rediger_pasteh"));
          putValue(Action.ACCELERATOR_KEY,KeyStroke.getKeyStroke(KeyEvent.VK_V,InputEvent.CTRL_MASK));
          setEnabled(false);
        }  
      
        public void actionPerformed(ActionEvent e) {
          // lag ny array med klippBrett satt inn ved fra-verdien.
          Lyd lyd = verktoyPanel.editor.getLyd();
          if(lyd == null) return ;
          // ingenting å lime inn før noe er kopiert eller klippet ut
          if(verktoyPanel.editor.mClipSamples == null) return;
          int iFra = (int)((verktoyPanel.editor.mKurveArea.getFraVerdi())*lyd.getSampleRate());
          int iTil = (int)((verktoyPanel.editor.mKurveArea.getTilVerdi())*lyd.getSampleRate());
          if(verktoyPanel.editor.getFraVerdi() >= lyd.getVarighet()) iFra = lyd.getNSamples();
          if(verktoyPanel.editor.getTilVerdi() >= lyd.getVarighet()) iTil = lyd.getNSamples();
          if(iFra < 0) iFra = 0;
          if(iTil < 0) iTil = 0;
          if(iTil < iFra) iTil = iFra;

          // The recorded range is the inserted block, iFra up to iFra plus the clipboard length,
          // so undo removes exactly what was added. doPaste below inserts the entire clipboard at
          // iFra, so the selection end does not limit how much goes in.
          PasteEdit edit = new PasteEdit(this,lyd,iFra,iFra+verktoyPanel.editor.mClipSamples.length);
          
          verktoyPanel.doPaste(verktoyPanel.editor.mClipSamples,iFra,iTil);
          verktoyPanel.editor.mUndoSupport.postEdit(edit);
        }
        
        private static class PasteEdit extends AbstractUndoableEdit {
          short[] mSamples;
          int mFra,mTil;
          private final PasteAction pasteAction;
          
          public PasteEdit(PasteAction pasteAction,Lyd lyd,int iFra,int iTil) {
            this.pasteAction = pasteAction;

            int i;
          
            System.out.println("PasteEdit constr");
            mFra = iFra;
            mTil = iTil;
            // Takes its own copy of the clipboard, because a later cut or copy replaces
            // mClipSamples and the edit must replay the original block.
            mSamples = new short[pasteAction.verktoyPanel.editor.mClipSamples.length];
            for(i=0; i<pasteAction.verktoyPanel.editor.mClipSamples.length; i++) mSamples[i] = pasteAction.verktoyPanel.editor.mClipSamples[i];
            pasteAction.verktoyPanel.editor.mUndoSupport.mCanUndo = true;
          }
          
          /**
           * doCut removes the inserted block. It writes the removed values into mSamples, which
           * already holds the same values.
           */
          public void undo() throws CannotUndoException {
            System.out.println("PasteEdit undo");
            pasteAction.verktoyPanel.doCut(mSamples,mFra,mTil);
            pasteAction.verktoyPanel.editor.mUndoSupport.mCanRedo = true;
          }
          
          public void redo() throws CannotRedoException {
            System.out.println("PasteEdit redo");
            pasteAction.verktoyPanel.doPaste(mSamples,mFra,mTil);
            pasteAction.verktoyPanel.editor.mUndoSupport.mCanUndo = true;
          }
  
          public String getPresentationName() {return "Paste";}
        }
      }  
    
      /**
       * Builds an array longer by the clipboard length with the block inserted at iFra. Example:
       * seven samples, a three-sample clipboard and iFra 2 give ten samples: 0 and 1, then the
       * clipboard at 2 to 4, then old samples 2 to 6 at 5 to 9. iFra must be between 0 and the
       * current sample count.
       */
      public void doPaste(short[] klippBrett,int iFra,int iTil) {
        Lyd lyd = editor.getLyd();
        int newlength = lyd.getNSamples()+klippBrett.length;
        short[] newsamples = new short[newlength];
        int i;
      
        for(i=0; i<iFra; i++) newsamples[i] = lyd.getSample(i);
        for(i=iFra; i<iFra+klippBrett.length; i++) newsamples[i] = klippBrett[i-iFra]; 
        for(i=iFra+klippBrett.length; i<newlength; i++) newsamples[i] = lyd.getSample(i-klippBrett.length);
        lyd.setSamples(newsamples);
        editor.mStartVarPanel.setVarighet(lyd.getVarighet());
        editor.mKurveArea.repaint();
      }
    
    
      /**
       * Scales the selected samples down toward silence with an exponential ramp and records a
       * FadeOutEdit. The length of the Lyd stays the same.
       */
      private static class FadeOutAction extends AbstractAction {
        private final VerktoyPanel verktoyPanel;
        
        public FadeOutAction(VerktoyPanel verktoyPanel) {
          this.verktoyPanel = verktoyPanel;
          
          putValue(Action.ACCELERATOR_KEY,KeyStroke.getKeyStroke(KeyEvent.VK_COMMA,InputEvent.CTRL_MASK));
          setEnabled(false);
        }  
      
        public void actionPerformed(ActionEvent e) {
          // Forandre verdiene i merket område.
          int iFra,iTil;
          Lyd lyd = verktoyPanel.editor.getLyd();
          if(lyd == null) return ;
          iFra = (int)((verktoyPanel.editor.mKurveArea.getFraVerdi())*lyd.getSampleRate());
          iTil = (int)((verktoyPanel.editor.mKurveArea.getTilVerdi())*lyd.getSampleRate());
          if(verktoyPanel.editor.getFraVerdi() >= lyd.getVarighet()) iFra = lyd.getNSamples();
          if(verktoyPanel.editor.getTilVerdi() >= lyd.getVarighet()) iTil = lyd.getNSamples();
          if(iFra < 0) iFra = 0;
          if(iTil < 0) iTil = 0;
          if(iTil < iFra) iTil = iFra;
          
          // The snapshot is taken before doFadeOut changes the samples, so undo can restore them
          // exactly.
          FadeOutEdit edit = new FadeOutEdit(this,iFra,iTil);
          verktoyPanel.doFadeOut(iFra,iTil);
          verktoyPanel.editor.mUndoSupport.postEdit(edit);
        }
      
        /**
         * Undo writes the saved samples back in place, since the length never changed. Redo
         * applies the fade again to whatever the range holds at that moment.
         */
        private static class FadeOutEdit extends AbstractUndoableEdit {
          short[] mSamples;
          int mFra,mTil;
          private final FadeOutAction fadeOutAction;
          
          public FadeOutEdit(FadeOutAction fadeOutAction,int iFra,int iTil) {
            this.fadeOutAction = fadeOutAction;

            int i;
          
            System.out.println("FadeOutEdit constr");
            mFra = iFra;
            mTil = iTil;
            mSamples = new short[iTil-iFra]; 
            for(i=iFra; i<iTil; i++)
              mSamples[i-iFra] = this.fadeOutAction.verktoyPanel.editor.getLyd().getSample(i);
            this.fadeOutAction.verktoyPanel.editor.mUndoSupport.mCanUndo = true;
          }
          
          public void undo() throws CannotUndoException {
            System.out.println("FadeOutEdit undo");
            int i;
            for(i=mFra; i<mTil; i++)
              fadeOutAction.verktoyPanel.editor.getLyd().setSampleVal(i,mSamples[i-mFra]);
            fadeOutAction.verktoyPanel.editor.mKurveArea.repaint();
            fadeOutAction.verktoyPanel.editor.mUndoSupport.mCanRedo = true;
          }
          
          public void redo() throws CannotRedoException {
            System.out.println("FadeOutEdit redo");
            fadeOutAction.verktoyPanel.doFadeOut(mFra,mTil);
            fadeOutAction.verktoyPanel.editor.mUndoSupport.mCanUndo = true;
          }
  
          public String getPresentationName() {return "FadeOut";}
        }
      }  
    
      private void doFadeOut(int iFra,int iTil) {
        Lyd lyd = editor.getLyd();
        int i;
        double lengde;
        // Holding the length in a double makes (i-iFra)/lengde a floating-point division. With int
        // operands every ratio below 1 would be 0 and the weight would stay 1.
        lengde = iTil-iFra;
        double e;
        for(i=iFra; i<iTil; i++) {
          // Ramp factor runs from 0 at iFra up to about 1 at iTil: (e^t - 1)/(e - 1) with t =
          // (i-iFra)/length, e - 1 being about 1.71828. Fade-out multiplies by 1 minus that
          // factor, so sample i keeps weight 1.0 at the start and close to 0 at the end. Example:
          // for a 100-sample range, i = iFra+50 gives e^0.5 = 1.6487 and weight 1 - 0.6487/1.71828,
          // about 0.62.
          e = Math.exp((i-iFra)/lengde);
          // The cast to short truncates toward zero, so very small weighted values end at exactly
          // 0.
          lyd.setSampleVal(i,(short)(lyd.getSample(i)*(1.0 - (e-1.0)/(Math.E-1.0))));
        }
        editor.mKurveArea.repaint();
      }


      /**
       * Mirror of the fade-out: samples rise from silence at the start of the selection, and the
       * edit saves and restores them the same way.
       */
      private static class FadeInAction extends AbstractAction {
        private final VerktoyPanel verktoyPanel;
        
        public FadeInAction(VerktoyPanel verktoyPanel) {
          this.verktoyPanel = verktoyPanel;
          
          putValue(Action.ACCELERATOR_KEY,KeyStroke.getKeyStroke(KeyEvent.VK_PERIOD,InputEvent.CTRL_MASK));
          setEnabled(false);
        }  
      
        public void actionPerformed(ActionEvent e) {
          // Forandre verdiene i merket område.
          int iFra,iTil;
          Lyd lyd = verktoyPanel.editor.getLyd();
          if(lyd == null) return ;
          iFra = (int)((verktoyPanel.editor.mKurveArea.getFraVerdi())*lyd.getSampleRate());
          iTil = (int)((verktoyPanel.editor.mKurveArea.getTilVerdi())*lyd.getSampleRate());
          if(verktoyPanel.editor.getFraVerdi() >= lyd.getVarighet()) iFra = lyd.getNSamples();
          if(verktoyPanel.editor.getTilVerdi() >= lyd.getVarighet()) iTil = lyd.getNSamples();
          if(iFra < 0) iFra = 0;
          if(iTil < 0) iTil = 0;
          if(iTil < iFra) iTil = iFra;
          
          FadeInEdit edit = new FadeInEdit(this,iFra,iTil);
          verktoyPanel.doFadeIn(iFra,iTil);
          verktoyPanel.editor.mUndoSupport.postEdit(edit);
        }
      
        private static class FadeInEdit extends AbstractUndoableEdit {
          short[] mSamples;
          int mFra,mTil;
          private final FadeInAction fadeInAction;
          
          public FadeInEdit(FadeInAction fadeInAction,int iFra,int iTil) {
            this.fadeInAction = fadeInAction;

            int i;
          
            System.out.println("FadeInEdit constr");
            mFra = iFra;
            mTil = iTil;
            mSamples = new short[iTil-iFra]; 
            for(i=iFra; i<iTil; i++)
              mSamples[i-iFra] = this.fadeInAction.verktoyPanel.editor.getLyd().getSample(i);
            this.fadeInAction.verktoyPanel.editor.mUndoSupport.mCanUndo = true;
          }
          
          public void undo() throws CannotUndoException {
            System.out.println("FadeInEdit undo");
            int i;
            for(i=mFra; i<mTil; i++)
              fadeInAction.verktoyPanel.editor.getLyd().setSampleVal(i,mSamples[i-mFra]);
            fadeInAction.verktoyPanel.editor.mKurveArea.repaint();
            fadeInAction.verktoyPanel.editor.mUndoSupport.mCanRedo = true;
          }
          
          public void redo() throws CannotRedoException {
            System.out.println("FadeInEdit redo");
            fadeInAction.verktoyPanel.doFadeIn(mFra,mTil);
            fadeInAction.verktoyPanel.editor.mUndoSupport.mCanUndo = true;
          }
  
          public String getPresentationName() {return "FadeIn";}
        }
      }  
    
      private void doFadeIn(int iFra,int iTil) {
        Lyd lyd = editor.getLyd();
        int i;
        double lengde;
        lengde = iTil-iFra;
        double e;
        for(i=iFra; i<iTil; i++) {
          // Same ramp as fade-out but used directly: weight (e^t - 1)/(e - 1) rises from 0 at iFra
          // toward 1 at iTil. Example: at the midpoint t = 0.5 the weight is about 0.38. When iTil
          // == iFra the loop body never runs, so the division by a zero length is never reached.
          e = Math.exp((i-iFra)/lengde);
          // The sample is multiplied by e-1 before dividing by Math.E-1, still in double
          // arithmetic, and the result is truncated to short.
          lyd.setSampleVal(i,(short)(lyd.getSample(i)*(e-1.0)/(Math.E-1.0)));
        }
        editor.mKurveArea.repaint();
      }
    
    
      /**
       * Raises the selected samples by 10% if none would pass the Lyd's maximum, and records an
       * AmpUpEdit either way.
       */
      private static class AmpUpAction extends AbstractAction {
        private final VerktoyPanel verktoyPanel;
        
        public AmpUpAction(VerktoyPanel verktoyPanel) {
          this.verktoyPanel = verktoyPanel;
          
          putValue(Action.ACCELERATOR_KEY,KeyStroke.getKeyStroke(KeyEvent.VK_PLUS,InputEvent.CTRL_MASK));
          setEnabled(false);
        }  
      
        public void actionPerformed(ActionEvent e) {
          // Forandre verdiene i merket område.
          int iFra,iTil;
          Lyd lyd = verktoyPanel.editor.getLyd();
          if(lyd == null) return ;
          iFra = (int)((verktoyPanel.editor.mKurveArea.getFraVerdi())*lyd.getSampleRate());
          iTil = (int)((verktoyPanel.editor.mKurveArea.getTilVerdi())*lyd.getSampleRate());
          if(verktoyPanel.editor.getFraVerdi() >= lyd.getVarighet()) iFra = lyd.getNSamples();
          if(verktoyPanel.editor.getTilVerdi() >= lyd.getVarighet()) iTil = lyd.getNSamples();
          if(iFra < 0) iFra = 0;
          if(iTil < 0) iTil = 0;
          if(iTil < iFra) iTil = iFra;
          
          AmpUpEdit edit = new AmpUpEdit(this,iFra,iTil);
          verktoyPanel.doAmpUp(iFra,iTil);
          verktoyPanel.editor.mUndoSupport.postEdit(edit);
        }
      
        /**
         * Undo restores the saved samples, not a 10% reduction. That matters because the steps are
         * not inverses: 1000 becomes 1100 and then 990.
         */
        private static class AmpUpEdit extends AbstractUndoableEdit {
          short[] mSamples;
          int mFra,mTil;
          private final AmpUpAction ampUpAction;
          
          public AmpUpEdit(AmpUpAction ampUpAction,int iFra,int iTil) {
            this.ampUpAction = ampUpAction;

            int i;
          
            System.out.println("AmpUpEdit constr");
            mFra = iFra;
            mTil = iTil;
            mSamples = new short[iTil-iFra]; 
            for(i=iFra; i<iTil; i++)
              mSamples[i-iFra] = this.ampUpAction.verktoyPanel.editor.getLyd().getSample(i);
            this.ampUpAction.verktoyPanel.editor.mUndoSupport.mCanUndo = true;
          }
          
          public void undo() throws CannotUndoException {
            System.out.println("AmpUpEdit undo");
            int i;
            for(i=mFra; i<mTil; i++)
              ampUpAction.verktoyPanel.editor.getLyd().setSampleVal(i,mSamples[i-mFra]);
            ampUpAction.verktoyPanel.editor.mKurveArea.repaint();
            ampUpAction.verktoyPanel.editor.mUndoSupport.mCanRedo = true;
          }
          
          public void redo() throws CannotRedoException {
            System.out.println("AmpUpEdit redo");
            ampUpAction.verktoyPanel.doAmpUp(mFra,mTil);
            ampUpAction.verktoyPanel.editor.mUndoSupport.mCanUndo = true;
          }
          
          public String getPresentationName() {return "AmpUp";}
        }
      }  
    
      public void doAmpUp(int iFra,int iTil) {
        Lyd lyd = editor.getLyd();
        int i;
        double val;
         
        // First pass only checks the whole range: if any scaled sample would go beyond +/-
        // getMaxVal(), nothing is changed. This keeps the boost all-or-nothing. The check runs on
        // the value before the cast to short, so a result past the short range is caught too.
        for(i=iFra; i<iTil; i++) {
          // getSample's value times 0.1 is a double, so val holds the unrounded result. Example:
          // 30000 becomes 33000.0 and blocks the whole step if getMaxVal() is below 33000.
          val = lyd.getSample(i) + lyd.getSample(i)*0.1;
          if((val > lyd.getMaxVal()) || (val < -lyd.getMaxVal()))
            return;
        }
        for(i=iFra; i<iTil; i++) {
          // Truncation toward zero: 101 becomes 111.1 and is stored as 111, and -101 becomes -111.
          lyd.setSampleVal(i,(short)(lyd.getSample(i) + lyd.getSample(i)*0.1)); // + 10%
        }
        editor.mKurveArea.repaint(); 
      }
    
    
      /**
       * Lowers the selected samples by 10% and records an AmpDownEdit that restores them on undo.
       */
      private static class AmpDownAction extends AbstractAction {
        private final VerktoyPanel verktoyPanel;
        
        public AmpDownAction(VerktoyPanel verktoyPanel) {
          this.verktoyPanel = verktoyPanel;
          
          putValue(Action.ACCELERATOR_KEY,KeyStroke.getKeyStroke(KeyEvent.VK_MINUS,InputEvent.CTRL_MASK));
          setEnabled(false);
        }  
      
        public void actionPerformed(ActionEvent e) {
          // Forandre verdiene i merket område.
          int iFra,iTil;
          Lyd lyd = verktoyPanel.editor.getLyd();
          if(lyd == null) return ;
          iFra = (int)((verktoyPanel.editor.mKurveArea.getFraVerdi())*lyd.getSampleRate());
          iTil = (int)((verktoyPanel.editor.mKurveArea.getTilVerdi())*lyd.getSampleRate());
          if(verktoyPanel.editor.getFraVerdi() >= lyd.getVarighet()) iFra = lyd.getNSamples();
          if(verktoyPanel.editor.getTilVerdi() >= lyd.getVarighet()) iTil = lyd.getNSamples();
          if(iFra < 0) iFra = 0;
          if(iTil < 0) iTil = 0;
          if(iTil < iFra) iTil = iFra;
      
          AmpDownEdit edit = new AmpDownEdit(this,iFra,iTil);
          verktoyPanel.doAmpDown(iFra,iTil);
          verktoyPanel.editor.mUndoSupport.postEdit(edit);
        }
      
        private static class AmpDownEdit extends AbstractUndoableEdit {
          short[] mSamples;
          int mFra,mTil;
          private final AmpDownAction ampDownAction;
          
          public AmpDownEdit(AmpDownAction ampDownAction,int iFra,int iTil) {
            this.ampDownAction = ampDownAction;

            int i;
          
            System.out.println("AmpDownEdit constr");
            mFra = iFra;
            mTil = iTil;
            mSamples = new short[iTil-iFra]; 
            for(i=iFra; i<iTil; i++)
              mSamples[i-iFra] = this.ampDownAction.verktoyPanel.editor.getLyd().getSample(i);
            this.ampDownAction.verktoyPanel.editor.mUndoSupport.mCanUndo = true;
          }
          
          public void undo() throws CannotUndoException {
            System.out.println("AmpDownEdit undo");
            int i;
            for(i=mFra; i<mTil; i++)
              ampDownAction.verktoyPanel.editor.getLyd().setSampleVal(i,mSamples[i-mFra]);
            ampDownAction.verktoyPanel.editor.mKurveArea.repaint();
            ampDownAction.verktoyPanel.editor.mUndoSupport.mCanRedo = true;
          }
          
          public void redo() throws CannotRedoException {
            System.out.println("AmpDownEdit redo");
            ampDownAction.verktoyPanel.doAmpDown(mFra,mTil);
            ampDownAction.verktoyPanel.editor.mUndoSupport.mCanUndo = true;
          }
          
          public String getPresentationName() {return "AmpDown";}
        }
      }  
    
      /**
       * Needs no range check, since each value only shrinks in magnitude. Truncation makes small
       * values reach zero: 9 becomes 8, and 1 becomes 0.9 and then 0. Repeated steps therefore
       * silence quiet passages for good.
       */
      public void doAmpDown(int iFra,int iTil) {
        Lyd lyd = editor.getLyd();
        int i;
         
        for(i=iFra; i<iTil; i++) {
          lyd.setSampleVal(i,(short)(lyd.getSample(i) - lyd.getSample(i)*0.1)); // - 10%
        }
        editor.mKurveArea.repaint(); 
      }

      /**
       * Reverses the order of the selected samples in place and records a ReverseEdit.
       */
      private static class ReverseAction extends AbstractAction {
        private final VerktoyPanel verktoyPanel;
        
        public ReverseAction(VerktoyPanel verktoyPanel) {
          this.verktoyPanel = verktoyPanel;
          
          putValue(Action.ACCELERATOR_KEY,KeyStroke.getKeyStroke(KeyEvent.VK_MINUS,InputEvent.CTRL_MASK));
          setEnabled(false);
        }  
      
        public void actionPerformed(ActionEvent e) {
          // Bytt om samplene i merket område slik at innholdet reverseres.
          int iFra,iTil;
          Lyd lyd = verktoyPanel.editor.getLyd();
          if(lyd == null) return ;
          iFra = (int)((verktoyPanel.editor.mKurveArea.getFraVerdi())*lyd.getSampleRate());
          iTil = (int)((verktoyPanel.editor.mKurveArea.getTilVerdi())*lyd.getSampleRate());
          if(verktoyPanel.editor.getFraVerdi() >= lyd.getVarighet()) iFra = lyd.getNSamples();
          if(verktoyPanel.editor.getTilVerdi() >= lyd.getVarighet()) iTil = lyd.getNSamples();
          if(iFra < 0) iFra = 0;
          if(iTil < 0) iTil = 0;
          if(iTil < iFra) iTil = iFra;
      
          // The snapshot covers iFra..iTil-1, the same samples doReverse moves.
          ReverseEdit edit = new ReverseEdit(this,iFra,iTil);
          verktoyPanel.doReverse(iFra,iTil);
          verktoyPanel.editor.mUndoSupport.postEdit(edit);
        }
      
        /**
         * Undo copies the saved order back. Redo reverses the range again, which also restores the
         * reversed order.
         */
        private static class ReverseEdit extends AbstractUndoableEdit {
          short[] mSamples;
          int mFra,mTil;
          private final ReverseAction reverseAction;
          
          public ReverseEdit(ReverseAction reverseAction,int iFra,int iTil) {
            this.reverseAction = reverseAction;

            int i;
          
            System.out.println("ReverseEdit constr");
            mFra = iFra;
            mTil = iTil;
            mSamples = new short[iTil-iFra]; 
            for(i=iFra; i<iTil; i++)
              mSamples[i-iFra] = this.reverseAction.verktoyPanel.editor.getLyd().getSample(i);
            this.reverseAction.verktoyPanel.editor.mUndoSupport.mCanUndo = true;
          }
          
          public void undo() throws CannotUndoException {
            System.out.println("ReverseEdit undo");
            int i;
            for(i=mFra; i<mTil; i++)
              reverseAction.verktoyPanel.editor.getLyd().setSampleVal(i,mSamples[i-mFra]);
            reverseAction.verktoyPanel.editor.mKurveArea.repaint();
            reverseAction.verktoyPanel.editor.mUndoSupport.mCanRedo = true;
          }
          
          public void redo() throws CannotRedoException {
            System.out.println("ReverseEdit redo");
            reverseAction.verktoyPanel.doReverse(mFra,mTil);
            reverseAction.verktoyPanel.editor.mUndoSupport.mCanUndo = true;
          }
          
          public String getPresentationName() {return "Reverse";}
        }
      }  
    
      private void doReverse(int iFra,int iTil) {
        Lyd lyd = editor.getLyd();
        int i;
        short val;
         
        for(i=iFra; i<iTil; i++) {
          // Swaps pairs from both ends toward the middle, using iTil-1 as the last index, so the
          // range reversed is iFra..iTil-1, the same as the snapshot in ReverseEdit.
          val = lyd.getSample(iTil-1-(i-iFra));
          lyd.setSampleVal(iTil-1-(i-iFra),lyd.getSample(i));
          lyd.setSampleVal(i,val);
          // Stops at the middle so that no pair is swapped back again. Example: iFra=0, iTil=5
          // swaps (0,4), then (1,3), then (2,2), and breaks once i reaches 2.
          if(i >= (iFra+iTil-1)/2) break;
        }
        // Only a repaint is needed afterwards, since the length is unchanged.
        editor.mKurveArea.repaint(); 
      }  
    }  

  
    
    
    
    /**
     * Two text fields for start time and duration in seconds. lagOgSpill and the save handler read
     * them. Enter or leaving a field re-normalizes its text through setStart or setVarighet, and
     * text that does not parse is replaced by the Lyd's own value.
     */
    protected static class StartVarPanel extends JPanel implements ActionListener,FocusListener {
      private JLabel mStartLabel, mVarLabel;
      private JTextField mStartText, mVarText;
      /**
       * Both getters parse the current text on every call and throw NumberFormatException when it
       * is not a number.
       */
      protected double getStartTime() {return Double.valueOf(mStartText.getText());}
      protected double getVarighet() {return Double.valueOf(mVarText.getText());}
    
      protected void disableVarighet() {mVarText.setEnabled(false);}
    
      private final Editor editor;
      StartVarPanel(Editor editor) {
        this.editor = editor;
        JPanel panel = new JPanel();
        
        mStartLabel = new JLabel(editor.mPrefs.getMsg().getString("Editor_lydstart"));
        mStartText = new JTextField(5);
        mVarLabel = new JLabel(editor.mPrefs.getMsg().getString("Editor_lydvarighet"));
        mVarText = new JTextField(5);
        // Filled through the setters, so the initial text is already cut to three decimals.
        // Without a Lyd the setters return early and both fields stay empty.
        setStart((editor.getLyd() != null) ? editor.getLyd().getStartTime(): 0.0);
        setVarighet((editor.getLyd() != null) ? editor.getLyd().getVarighet(): 0.0);

        mStartText.addActionListener(this);
        mStartText.addFocusListener(this);
        mVarText.addActionListener(this);
        mVarText.addFocusListener(this);
        
        // A 2x2 grid, added row by row, so both labels sit above their fields.
        panel.setLayout(new GridLayout(2,2));
        panel.add(mStartLabel);
        panel.add(mVarLabel);
        panel.add(mStartText);
        panel.add(mVarText);
        setLayout(new BoxLayout(this,BoxLayout.Y_AXIS));
        panel.setBackground(editor.mPrefs.getMainBGColor());
        add(panel);
      }

      public void removeNotify() {
        super.removeNotify();
        System.out.println("StartVarPanel.removeNotify");
        mStartText.removeActionListener(this);
        mStartText.removeFocusListener(this);
        mVarText.removeActionListener(this);
        mVarText.removeFocusListener(this);
      }
    
      /**
       * Enter in either field rewrites its text normalized. Text that cannot be parsed is replaced
       * by the Lyd's current value, or 0.0 without a Lyd.
       */
      public void actionPerformed(ActionEvent e) {
        if(e.getSource() == mStartText) {
          try {
            setStart(Double.valueOf(mStartText.getText()).doubleValue()); 
          }
          catch(NumberFormatException ex) {
            setStart((editor.getLyd() != null) ? editor.getLyd().getStartTime(): 0.0);
          }
        }
        else if(e.getSource() == mVarText) {
          try {
            setVarighet(Double.valueOf(mVarText.getText()).doubleValue()); 
          }
          catch(NumberFormatException ex) {
            setVarighet((editor.getLyd() != null) ? editor.getLyd().getVarighet(): 0.0);
          }
        }
      }
    
      /**
       * Same normalization as pressing Enter, so a value typed and then tabbed away from is cut to
       * three decimals as well.
       */
      public void focusLost(FocusEvent e) {
        double val = 0.0;
        if(e.getSource() == mStartText) {
          try {
            val = Double.valueOf(mStartText.getText()).doubleValue();
            setStart(val); 
          }
          catch(NumberFormatException ex) {
            setStart((editor.getLyd() != null) ? editor.getLyd().getStartTime(): 0.0);
          }
        }
        else if(e.getSource() == mVarText) {
          try {
            val = getVarighet(); 
            setVarighet(val); 
          }
          catch(NumberFormatException ex) {
            setVarighet((editor.getLyd() != null) ? editor.getLyd().getVarighet(): 0.0);
          }
        }
      }
    
      public void focusGained(FocusEvent e) {}

      /**
       * Only rewrites the field: the Lyd's start time changes later, in lagOgSpill. The value is
       * cut to three decimals with Utils.dtrunc, and any result below 0.001, negatives included,
       * becomes 0.0.
       */
      protected void setStart(double start) {
        if(editor.getLyd() == null) return;
        start = Utils.dtrunc(start,3);
        if(start < 0.001) start = 0.0;
        System.out.println("StartVarPanel.setStart:" + start);
        mStartText.setText(new Double(start).toString());
      }
      /**
       * Rewrites only the field and repaints the drawing. The Lyd's duration is changed later by
       * lagOgSpill, and doCut and doPaste call this to show the new length.
       */
      protected void setVarighet(double varighet) {
        if(editor.getLyd() == null) return;
        varighet = Utils.dtrunc(varighet,3);
        if(varighet < 0.001) varighet = 0.0;
        System.out.println("StartVarPanel.setVarighet:" + varighet);
        editor.mKurveArea.repaint();
        mVarText.setText(new Double(varighet).toString());
      }
    }  
  
  
  
    /**
     * Observes the Lyd and shows a progress bar while a build runs. Double notifications reveal
     * the bar, and any other notification hides it.
     */
    private static class ProgressPanel extends JPanel implements Observer {
      private JProgressBar mProgressBar;
      private JPanel mProgressPanel;
      private final Editor editor;
      ProgressPanel(Editor editor) {
        this.editor = editor;
        // Registered only if a Lyd exists when the panel is built. It is never re-registered.
        if(editor.getLyd() != null) editor.getLyd().addObserver(this);
        mProgressBar = new JProgressBar();
        mProgressBar.setValue(0);
        mProgressBar.setStringPainted(true);
        mProgressBar.setPreferredSize(new Dimension(80,20));
        mProgressBar.setMaximumSize(new Dimension(80,20));
        mProgressBar.setMinimumSize(new Dimension(80,20));
        mProgressPanel = new JPanel();
        mProgressPanel.setBackground(editor.mPrefs.getMainBGColor());
        mProgressPanel.setLayout(new BoxLayout(mProgressPanel,BoxLayout.Y_AXIS));
        mProgressPanel.add(mProgressBar);
        setLayout(new FlowLayout(FlowLayout.LEFT));        
        mProgressBar.setVisible(false);
        mProgressPanel.setVisible(false);
        add(mProgressPanel);
      }

      public void removeNotify() {
        super.removeNotify();
        // deleteObservers clears every observer of the Lyd, not just this panel, including the
        // KurveArea.
        if(editor.getLyd() != null) editor.getLyd().deleteObservers();
      }
    
      public void update(Observable o, Object arg) {
        if(o == null) return;
        // Comparing the class name matches exactly java.lang.Double arguments, which the
        // KurveArea's update skips in turn.
        if((arg != null) && arg.getClass().getName().equals("java.lang.Double")) {
          mProgressBar.setVisible(true);
          mProgressPanel.setVisible(true);
          double progress = ((Double) arg).doubleValue();
          if(progress > 0.0) {
            if((editor.mLagLydThread != null) && editor.mLagLydThread.isAlive()) 
              mProgressBar.setValue((int)progress);
          }
        }
        else {
          mProgressBar.setVisible(false);
          mProgressPanel.setVisible(false);
        }
        repaint();
      }
    }

  
    
    /**
     * Holds the subclass's parameter controls in a four-column grid. Sliders and their labels are
     * kept in two lists at matching indexes so a slider event can find its label, and combos are
     * kept in a third list. finnSlider and finnCombo let subclasses look controls up by name.
     */
    protected static class AlgPanel extends JPanel {  
      private class SliderListener implements ChangeListener {
        public void stateChanged(ChangeEvent e) {        
          if(editor.getLyd() == null) return;
          // Only sliders added by leggTilSlider carry this listener, so the cast holds.
          DoubleJSlider slider = (DoubleJSlider) e.getSource();
        
          // JSlider sends change events continuously while the knob is dragged, so this label
          // update and ekstraSliderFunk run for every step.
          double doubleVal = slider.getDoubleValue();
          slider.setDoubleValue(doubleVal);
        
          JLabel label = null;
          int idx = mSliderList.indexOf(slider);
          if(idx >= 0) {
            label = (JLabel) mLabelList.get(idx);
            if(label != null) {
              // Forcing '.' as the decimal separator makes the label look the same in every
              // locale. The digit pattern comes from the slider's getDecFormat.
              DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
              otherSymbols.setDecimalSeparator('.');
              DecimalFormat dbFormat = new DecimalFormat(slider.getDecFormat());
              dbFormat.setDecimalFormatSymbols(otherSymbols);
              label.setText(slider.getName()+": "+dbFormat.format(doubleVal));
            }
          }
        
          editor.ekstraSliderFunk(doubleVal);
        }
      }
    
      private class ComboListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
          if(editor.getLyd() == null) return;
        }
      }
    
      private JPanel mCtrlPanel;
      private LinkedList mLabelList, mSliderList, mComboList;
      private SliderListener mSliderListener;
      private ComboListener mComboListener;
    
      /**
       * Gives 0.0 when there is no Lyd.
       */
      private double getSampleRate() {return (editor.getLyd() != null) ? editor.getLyd().getSampleRate(): 0.0;}
    
      private final Editor editor;
      AlgPanel(Editor editor) {
        this.editor = editor;
        
        mLabelList = new LinkedList();
        mSliderList = new LinkedList();
        mComboList = new LinkedList();
        mCtrlPanel = new JPanel();
        setLayout(new BoxLayout(this,BoxLayout.Y_AXIS));
        // Zero rows with four columns: rows are added as needed. Each slider fills two cells
        // (label, slider) and each combo one, so adding combos between sliders shifts how the
        // labels pair up on screen.
        mCtrlPanel.setLayout(new GridLayout(0,4));
        mCtrlPanel.setBackground(editor.mPrefs.getMainBGColor());
        add(mCtrlPanel);
      
        mSliderListener = new SliderListener();
        mComboListener = new ComboListener();
      }
      
      /**
       * Skipped when param is null or curves are hidden. The label and slider are added to the
       * grid and to their lists in the same order, so indexOf on the slider list gives the index
       * of its label.
       */
      protected void leggTilSlider(Parameter param,boolean klammerIPlads) {
        if((param == null) || !editor.mVisKurver) return;
        JLabel label;   
        DoubleJSlider slider;
        DecimalFormatSymbols otherSymbols;
        DecimalFormat dbFormat;
      
        // This first text is replaced a few lines below by the formatted value, and is never
        // shown.
        label = new JLabel(param.getName()+": "+param.getVal());
        slider = new DoubleJSlider(param.getName(),param.getVal(),param.getMin(),param.getMax(),klammerIPlads);
        otherSymbols = new DecimalFormatSymbols();
        dbFormat = new DecimalFormat(slider.getDecFormat());
        otherSymbols.setDecimalSeparator('.');
        dbFormat.setDecimalFormatSymbols(otherSymbols);
        label.setText(param.getName()+": "+dbFormat.format(param.getVal()));
        label.setVerticalAlignment(SwingConstants.TOP);
        label.setHorizontalAlignment(SwingConstants.RIGHT);
        slider.setMajorTickSpacing(10); 
        slider.addChangeListener(mSliderListener);
        mCtrlPanel.add(label);
        mCtrlPanel.add(slider);
        mLabelList.add(label);
        mSliderList.add(slider);
      }
    
      /**
       * The combo's name is set to the parameter name for finnCombo. Its selected index is the
       * parameter value truncated to int, so 2.7 selects entry 2. A value of -1 clears the
       * selection, and one at or past the list length makes setSelectedIndex throw
       * IllegalArgumentException.
       */
      protected void leggTilCombo(Parameter param, String[] valgListe) {
        if((param == null) || !editor.mVisKurver) return;
        JComboBox comboBox;   
        comboBox = new JComboBox(valgListe);
        comboBox.setName(param.getName());
        comboBox.setSelectedIndex((int)param.getVal());
        comboBox.addActionListener(mComboListener);
        mCtrlPanel.add(comboBox);
        mComboList.add(comboBox);
      }

      /**
       * Detaches the shared listeners from every control in the lists and drops them.
       */
      public void removeNotify() {
        super.removeNotify();
        System.out.println("AlgPanel.removeNotify");
        for(int i=0; i<mSliderList.size(); i++) ((DoubleJSlider) mSliderList.get(i)).removeChangeListener(mSliderListener);
        for(int i=0; i<mComboList.size(); i++) ((JComboBox) mComboList.get(i)).removeActionListener(mComboListener);
        mSliderListener = null;
        mComboListener = null;
      }
    
      /**
       * Returns the first slider whose getName() equals navn, or null when none matches or the
       * list is empty.
       */
      protected DoubleJSlider finnSlider(String navn) {
        DoubleJSlider slider;
        for(int i=0; i<mSliderList.size(); i++) {
          slider = (DoubleJSlider) mSliderList.get(i);
          if(slider.getName().equals(navn)) return slider;
        }
        return null;
      }

      /**
       * Matches against the name set in leggTilCombo, which is the parameter name, and returns
       * null when nothing matches.
       */
      protected JComboBox finnCombo(String navn) {
        JComboBox combo;
        for(int i=0; i<mComboList.size(); i++) {
          combo = (JComboBox) mComboList.get(i);
          if(combo.getName().equals(navn)) return combo;
        }
        return null;
      }
    }  
  
  
  
    /**
     * Rewind, play/pause and stop buttons for the Lyd. The play button's icon shows pause while
     * the Lyd is playing and is refreshed after each action and on KurveArea notifications.
     */
    private static class SpillCtrlPanel extends JPanel {
      private JButton mTilbakeBtn, mSpillBtn, mStoppBtn;
      private ImageIcon mPlayIcon;
      private ImageIcon mPauseIcon;
      private ImageIcon mRewindIcon;
      private ImageIcon mStopIcon;
      private RewindHandler mRewindHandler;
      private PlayHandler mPlayHandler;
      private StopHandler mStopHandler;
      
      /**
       * A three-state toggle: pause while playing, resume while paused, otherwise lagOgSpill,
       * which rebuilds or plays.
       */
      class PlayHandler implements ActionListener {
        public void actionPerformed(ActionEvent e) {
          if(editor.getLyd() == null) return;
          if(editor.getLyd().isPlaying()) editor.getLyd().pause();
          else if(editor.getLyd().isPaused()) editor.getLyd().resume();
          else editor.lagOgSpill();              
          updateButtons();
        }
      }  
  
      /**
       * Stops any build and playback and repaints, so the play marker is hidden once the Lyd is
       * neither playing nor paused.
       */
      class StopHandler implements ActionListener {
        public void actionPerformed(ActionEvent e) {
          if(editor.getLyd() == null) return;
          editor.abortThread();
          updateButtons();
          editor.mKurveArea.repaint();
        }
      }
    
      /**
       * While playing it calls lagOgSpill to start again. While paused it stops everything. When
       * stopped it only moves the play marker back to 0.0.
       */
      class RewindHandler implements ActionListener {
        public void actionPerformed(ActionEvent e) {
          if(editor.getLyd() == null) return;
          if(editor.getLyd().isPlaying()) {editor.lagOgSpill(); updateButtons();}
          else if(editor.getLyd().isPaused()) {editor.abortThread(); updateButtons();}
          else editor.getLyd().setSpilleMarkor(0.0);
          editor.mKurveArea.repaint();
        }
      }
    
    
      private final Editor editor;
      SpillCtrlPanel(Editor editor) {
        this.editor = editor;
        
        mTilbakeBtn = null;
        mSpillBtn = null;
        mStoppBtn = null;
        mPlayIcon = new ImageIcon(this.getClass().getResource("images/play.gif"));
        mPauseIcon = new ImageIcon(this.getClass().getResource("images/pause.gif"));
        mRewindIcon = new ImageIcon(this.getClass().getResource("images/rewind.gif"));
        mStopIcon = new ImageIcon(this.getClass().getResource("images/stop.gif"));
      
        mRewindHandler = new RewindHandler();
        mPlayHandler = new PlayHandler();
        mStopHandler = new StopHandler();
      
        mTilbakeBtn = new JButton(mRewindIcon);
        mSpillBtn = new JButton(mPlayIcon);
        mStoppBtn = new JButton(mStopIcon);
      
        mTilbakeBtn.setMaximumSize(new Dimension(70,35)); 
        mTilbakeBtn.setMinimumSize(new Dimension(70,35)); 
        mTilbakeBtn.setPreferredSize(new Dimension(70,35)); 
        mSpillBtn.setMaximumSize(new Dimension(70,35)); 
        mSpillBtn.setMinimumSize(new Dimension(70,35)); 
        mSpillBtn.setPreferredSize(new Dimension(70,35)); 
        mStoppBtn.setMaximumSize(new Dimension(70,35)); 
        mStoppBtn.setMinimumSize(new Dimension(70,35)); 
        mStoppBtn.setPreferredSize(new Dimension(70,35));     
          
        mTilbakeBtn.setToolTipText(editor.mPrefs.getMsg().getString("DSP2_rewind_msg"));
        mSpillBtn.setToolTipText(editor.mPrefs.getMsg().getString("DSP2_play_msg") + "  CTRL-P");
        mStoppBtn.setToolTipText(editor.mPrefs.getMsg().getString("DSP2_stop_msg") + "  ESC");
        setBackground(editor.mPrefs.getMainBGColor());    
        setLayout(getGBLayout());
        add(mTilbakeBtn);
        add(mSpillBtn);
        add(mStoppBtn);
        mTilbakeBtn.addActionListener(mRewindHandler);
        mSpillBtn.addActionListener(mPlayHandler);
        mStoppBtn.addActionListener(mStopHandler);
      }
    
      /**
       * Three buttons in one row. The middle column alone has horizontal weight, and the play
       * button is anchored south-east, so play sits next to stop while rewind stays at the left.
       */
      private GridBagLayout getGBLayout() {
        GridBagLayout gridBag = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();
          
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.weightx   = 0.0;
        constraints.weighty   = 0.0;
        constraints.gridwidth = 1;
        constraints.fill = GridBagConstraints.NONE;
        constraints.anchor = GridBagConstraints.SOUTH;
        gridBag.setConstraints(mTilbakeBtn, constraints);
      
        constraints.gridx = 1;
        constraints.gridy = 0;
        constraints.weightx   = 1.0;
        constraints.weighty   = 1.0;
        constraints.gridwidth = 1;
        constraints.fill = GridBagConstraints.NONE;
        constraints.anchor = GridBagConstraints.SOUTHEAST;
        gridBag.setConstraints(mSpillBtn, constraints);
      
        constraints.gridx = 2;
        constraints.gridy = 0;
        constraints.weightx   = 0.0;
        constraints.weighty   = 1.0;
        constraints.gridwidth = 1;
        constraints.fill = GridBagConstraints.NONE;
        constraints.anchor = GridBagConstraints.SOUTHEAST;
        gridBag.setConstraints(mStoppBtn, constraints);
          
        return gridBag;
      }

      public void removeNotify() {
        super.removeNotify();
        System.out.println("SpillCtrlPanel.removeNotify");
        mTilbakeBtn.removeActionListener(mRewindHandler);
        mSpillBtn.removeActionListener(mPlayHandler);
        mStoppBtn.removeActionListener(mStopHandler);
        mPlayIcon = null;
        mPauseIcon = null;
        mStopIcon = null;
        mRewindIcon = null;
      }
    
      /**
       * Each shortcut method goes through doClick, so the keyboard takes the same handler path as
       * a click.
       */
      protected void klikkStopp() {editor.mSpillCtrlPanel.mStoppBtn.doClick();}
      protected void klikkSpill() {editor.mSpillCtrlPanel.mSpillBtn.doClick();}
      protected void klikkTilbake() {editor.mSpillCtrlPanel.mTilbakeBtn.doClick();}
      /**
       * Called by KurveArea.update whenever the Lyd, its play marker, the selection or a curve
       * notifies.
       */
      protected void updateGUI() {updateButtons();}
    
      private void updateButtons() {
        if((editor.getLyd() != null) && editor.getLyd().isPlaying()) 
          mSpillBtn.setIcon(mPauseIcon);
        else
          mSpillBtn.setIcon(mPlayIcon);
      }
    }


  
    /**
     * Save, cancel and help buttons, all served by one ButtonHandler that tells them apart by
     * action command.
     */
    private static class ButtonPanel extends JPanel {
      private JButton mLagreBtn, mAvbrytBtn, mHjelpBtn;
      private ButtonHandler mButtonHandler = null;
    
      protected void klikkLagre() {editor.mButtonPanel.mLagreBtn.doClick();}
    
      private final Editor editor;
      ButtonPanel(Editor editor) {
        this.editor = editor;

        mLagreBtn = null;
        mAvbrytBtn = null;
        mHjelpBtn = null;
        mButtonHandler = null;
        
        mLagreBtn = new JButton(editor.mPrefs.getMsg().getString("Editor_btn_save_text"));
        mAvbrytBtn = new JButton(editor.mPrefs.getMsg().getString("Editor_btn_cancel_text"));
        mHjelpBtn = new JButton(editor.mPrefs.getMsg().getString("Editor_btn_help_text"));
      
        mLagreBtn.setToolTipText(editor.mPrefs.getMsg().getString("Editor_btn_save_msg") + "  CTRL-S");
        mAvbrytBtn.setToolTipText(editor.mPrefs.getMsg().getString("Editor_btn_cancel_msg"));
      
        mLagreBtn.setMaximumSize(new Dimension(70,35)); 
        mLagreBtn.setMinimumSize(new Dimension(70,35)); 
        mLagreBtn.setPreferredSize(new Dimension(70,35)); 
      
        mAvbrytBtn.setMaximumSize(new Dimension(70,35)); 
        mAvbrytBtn.setMinimumSize(new Dimension(70,35)); 
        mAvbrytBtn.setPreferredSize(new Dimension(70,35)); 
      
        mHjelpBtn.setMaximumSize(new Dimension(70,35)); 
        mHjelpBtn.setMinimumSize(new Dimension(70,35)); 
        mHjelpBtn.setPreferredSize(new Dimension(70,35)); 
      
        mLagreBtn.setActionCommand("save");
        mAvbrytBtn.setActionCommand("cancel");
        mHjelpBtn.setActionCommand("help");
      
        add(mLagreBtn);
        add(mAvbrytBtn);
        add(mHjelpBtn);
        // The layout is set after the buttons are added. That works because GridBagLayout looks up
        // each component's registered constraints when it lays them out.
        setLayout(getGBLayout());
      
        mButtonHandler = new ButtonHandler(this);
        mLagreBtn.addActionListener(mButtonHandler);
        mAvbrytBtn.addActionListener(mButtonHandler);
        mHjelpBtn.addActionListener(mButtonHandler);
      }

      public void removeNotify() {
        super.removeNotify();
        System.out.println("ButtonPanel.removeNotify");
        mLagreBtn.removeActionListener(mButtonHandler);
        mAvbrytBtn.removeActionListener(mButtonHandler);
        mHjelpBtn.removeActionListener(mButtonHandler);
      }
    
      private GridBagLayout getGBLayout() {
        GridBagLayout gridBag = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();
          
        // All three buttons share row 1 in columns 0 to 2, with no weights, so they keep their
        // fixed 70x35 size.
        constraints.gridx = 0;
        constraints.gridy = 1;
        constraints.weightx   = 0.0;
        constraints.weighty   = 0.0;
        constraints.gridwidth = 1;
        constraints.fill = GridBagConstraints.NONE;
        constraints.anchor = GridBagConstraints.SOUTH;
        gridBag.setConstraints(mLagreBtn, constraints);
      
        constraints.gridx = 1;
        constraints.gridy = 1;
        constraints.weightx   = 0.0;
        constraints.weighty   = 0.0;
        constraints.gridwidth = 1;
        constraints.fill = GridBagConstraints.NONE;
        constraints.anchor = GridBagConstraints.SOUTH;
        gridBag.setConstraints(mAvbrytBtn, constraints);
          
        constraints.gridx = 2;
        constraints.gridy = 1;
        constraints.weightx   = 0.0;
        constraints.weighty   = 0.0;
        constraints.gridwidth = 1;
        constraints.fill = GridBagConstraints.NONE;
        constraints.anchor = GridBagConstraints.SOUTH;
        gridBag.setConstraints(mHjelpBtn, constraints);
      
        return gridBag;
      }
    
      /**
       * Runs save, cancel or help. Save closes the dialog only when the name is allowed and the
       * duration field still matches the Lyd. Otherwise it shows a message or the VarDialog and
       * leaves the editor open.
       */
      private static class ButtonHandler implements ActionListener {
        private final ButtonPanel buttonPanel;
        
        private ButtonHandler(ButtonPanel buttonPanel) {
          this.buttonPanel = buttonPanel;
        }
        
        public void actionPerformed(ActionEvent e) {
          System.out.println("Editor.ButtonHandler:" + e.getActionCommand());
        
          Lyd lyd = buttonPanel.editor.getLyd();
          if (e.getActionCommand().equals("save")) {
            System.out.println("Editor,save");  
            if(lyd != null) {
              VarDialog varDia;
              int valg;
            
              // Any build is stopped and playback halted before the name and duration checks, so
              // nothing changes the samples while saving.
              buttonPanel.editor.abortThread();
              lyd.stopp();
           
              if(!buttonPanel.editor.mVerktoyPanel.getLydNavn().equals(""))
                lyd.setNavn(buttonPanel.editor.mVerktoyPanel.getLydNavn());
        
              // hvis lyden som skal lagres ikke er en endret kopi av Inn-lyd,
              // og lydnavn finnes i liste med lyder, ikke tillat lagre.
              Lyd testLyd = buttonPanel.editor.mPrefs.getDSP2().finnLyd(lyd.getNavn());
              // Applies only to a Lyd whose getType() is 0. Saving is refused when another Lyd
              // under the same name exists and is not equal to this one's getInnLyd().
              if((lyd.getType() == 0) && 
                 (testLyd != null) && 
                 !testLyd.equals(lyd.getInnLyd()))  {
            
                // The dialog stays open and focus returns to the name field so the user can pick
                // another name.
                JOptionPane.showMessageDialog(null, buttonPanel.editor.mPrefs.getMsg().getString("Editor_lagre_msg1"));  
                buttonPanel.editor.mVerktoyPanel.mLydNavn.requestFocus();
              }
              else {
                // spør hva som skal gjøres hvis varigheten har endret seg:
                //   0. behold forrige varighet.
                //   1. lag og spill lyden på nytt.
                //   2. ingenting.
                if(Utils.dtrunc(lyd.getVarighet(),3) != buttonPanel.editor.mStartVarPanel.getVarighet()) {
                  // VarDialog is modal, so setVisible returns only after it closes. Whatever is
                  // chosen, the editor stays open and a further save is needed once the durations
                  // agree.
                  varDia = new VarDialog(this);
                  varDia.setVisible(true);
                  valg = varDia.getValg();
                  if(valg == 0)
                    buttonPanel.editor.mStartVarPanel.setVarighet(lyd.getVarighet());
                  else if(valg == 1) 
                    buttonPanel.editor.lagOgSpill();
                  varDia = null;
                }
                else {
                  // Marks the result as saved, detaches every observer from the Lyd and closes.
                  // The return skips the repaint at the end, whose drawing is being torn down.
                  buttonPanel.editor.mIsLagre = true;
                  lyd.deleteObservers();
                  lyd = null;
                  buttonPanel.editor.dispose();
                  return;
                }
              }
            }
          }  
          else if (e.getActionCommand().equals("cancel")) {
            System.out.println("Editor,cancel");  
            // Stops any build and playback, marks the result unsaved and closes, leaving the
            // samples as they are.
            buttonPanel.editor.abortThread();
            if(lyd != null) {lyd.stopp(); lyd.deleteObservers();}
            lyd = null;
            buttonPanel.editor.mIsLagre = false;
            buttonPanel.editor.dispose();
            return;
          } 
          else if (e.getActionCommand().equals("help")) {
            buttonPanel.editor.visHjelp();
            // The subclass's visHjelp runs first, then the window from getHaandbok() is shown.
            buttonPanel.editor.mPrefs.getDSP2().getHaandbok().setVisible(true); 
          }
          // Reached after a refused save, a duration choice, or help.
          buttonPanel.editor.mKurveArea.repaint();
          lyd = null;
        }

        /**
         * Asks what to do when the duration field differs from the Lyd. A radio click only stages
         * the choice in mTempValg, and the OK button copies it into mValg. Closing the window any
         * other way leaves mValg at 2, the same as the preselected third option.
         */
        private static class VarDialog extends JDialog implements ActionListener {
          private int mValg,mTempValg;
          private JButton mOkBtn;
          private JRadioButton[] mRadioButtons;
          private final ButtonHandler buttonHandler;
        
          private int getValg() {return mValg;}
        
          VarDialog(ButtonHandler buttonHandler) {
            super((Frame) null,buttonHandler.buttonPanel.editor.mPrefs.getMsg().getString("Editor_vardia_title"),true);
          
            this.buttonHandler = buttonHandler;
            // 0 restores the Lyd's duration in the field, 1 rebuilds and plays, 2 does nothing.
            // The save handler applies these values.
            mValg = 2;
            mTempValg = 2;
            mOkBtn = null;
            JLabel label1 = new JLabel(this.buttonHandler.buttonPanel.editor.mPrefs.getMsg().getString("Editor_vardia_text1"));
            JLabel label2 = new JLabel(this.buttonHandler.buttonPanel.editor.mPrefs.getMsg().getString("Editor_vardia_text2"));;
            mRadioButtons = new JRadioButton[3];
            ButtonGroup buttonGroup = new ButtonGroup();
          
            mRadioButtons[0] = new JRadioButton(this.buttonHandler.buttonPanel.editor.mPrefs.getMsg().getString("Editor_vardia_forrige"));
            mRadioButtons[1] = new JRadioButton(this.buttonHandler.buttonPanel.editor.mPrefs.getMsg().getString("Editor_vardia_ny"));
            mRadioButtons[2] = new JRadioButton(this.buttonHandler.buttonPanel.editor.mPrefs.getMsg().getString("Editor_vardia_nada"));
          
            mRadioButtons[0].setActionCommand("forrige");
            mRadioButtons[1].setActionCommand("ny");
            mRadioButtons[2].setActionCommand("nada");
            mRadioButtons[2].setSelected(true);

            buttonGroup.add(mRadioButtons[0]);
            buttonGroup.add(mRadioButtons[1]);
            buttonGroup.add(mRadioButtons[2]); 
    
            mRadioButtons[0].addActionListener(this);
            mRadioButtons[1].addActionListener(this);
            mRadioButtons[2].addActionListener(this); 
          
            JPanel radioPanel = new JPanel();
            radioPanel.setLayout(new BoxLayout(radioPanel,BoxLayout.Y_AXIS));
            radioPanel.add(mRadioButtons[0]);
            radioPanel.add(mRadioButtons[1]);
            radioPanel.add(mRadioButtons[2]);
    
            mOkBtn = new JButton(this.buttonHandler.buttonPanel.editor.mPrefs.getMsg().getString("Editor_vardia_btn_txt"));
          
            JPanel ctrlPanel = new JPanel();
            ctrlPanel.setBorder(BorderFactory.createEmptyBorder(20,20,20,20));
            ctrlPanel.setBackground(this.buttonHandler.buttonPanel.editor.mPrefs.getMainBGColor());    
            radioPanel.setBackground(this.buttonHandler.buttonPanel.editor.mPrefs.getMainBGColor());    
            ctrlPanel.setLayout(new BoxLayout(ctrlPanel,BoxLayout.Y_AXIS));    
            ctrlPanel.add(label1);
            ctrlPanel.add(label2);
            ctrlPanel.add(Box.createRigidArea(new Dimension(0, 10)));
            ctrlPanel.add(radioPanel);
            ctrlPanel.add(Box.createRigidArea(new Dimension(0, 10)));
            ctrlPanel.add(mOkBtn);
          
            this.getContentPane().add(ctrlPanel);
            pack();
            setSize(new Dimension(260,230));    
            setLocationRelativeTo(null);
          
            mOkBtn.addActionListener(this);
          }

          public void dispose() {
            super.dispose();
            System.out.println("VarDialog.dispose");
            mOkBtn.removeActionListener(this);
            mRadioButtons[0].removeActionListener(this);
            mRadioButtons[1].removeActionListener(this);
            mRadioButtons[2].removeActionListener(this);
          }

          /**
           * Radio buttons carry explicit commands. The OK button has none set, so its command is
           * its own text, which is why it is matched against the same localized string used to
           * label it.
           */
          public void actionPerformed(ActionEvent e) {
          
            if(e.getActionCommand().equals("forrige"))
              mTempValg = 0;
            else if(e.getActionCommand().equals("ny"))
              mTempValg = 1;
            else if(e.getActionCommand().equals("nada"))
              mTempValg = 2;
            
            System.out.println("ac:" + e.getActionCommand() + "," + "mTempValg:" + mTempValg);
            if(e.getActionCommand().equals(this.buttonHandler.buttonPanel.editor.mPrefs.getMsg().getString("Editor_vardia_btn_txt"))) {            
              mValg = mTempValg;
              dispose();
            }
          }
        }
      }
    }


    
 


// *************** KurveArea ********************

    static class KurveArea extends JPanel implements Observer {
      /**
       * mScale is in pixels per second: paintComponent sets it to the width over the Lyd's
       * duration, and the mouse handler divides pixel x by it to get seconds.
       */
      private LydGUI mLydGUI;
      private Markor mMarkor;
      private MarkorGUI mMarkorGUI;
      private MarkorGUI mSpilleMarkorGUI;    
      private double mScale;
      private Stroke mStroke;
      private MouseInputAdapter mMouseHandler;
    
      protected double getScale() {return mScale;}
      protected Lyd getLyd() {return (mLydGUI != null) ? mLydGUI.getLyd(): null;}
      /**
       * Selection bounds in seconds as kept by the Markor. They are not clamped to the Lyd here;
       * the actions clamp the derived indexes themselves.
       */
      protected double getFraVerdi() {return mMarkor.getFraVerdi();}
      protected double getTilVerdi() {return mMarkor.getTilVerdi();}
    
      private final Editor editor;
      // Obs. getLyd() kan returnere null
      KurveArea(Editor editor,Lyd lyd) {
        this.editor = editor;
        
        mLydGUI = null;
        mMarkor = null;
        mMarkorGUI = null;
        mSpilleMarkorGUI = null;    
        mScale = 1.0;
        mStroke = new BasicStroke(1.0f);
        mMouseHandler = null;
      
        // lyd kan være null, lag likevel objekter
        mLydGUI = new LydGUI(lyd,0,0,getWidth(),getHeight(),true,editor.mVisKurver);
        mLydGUI.setVisNavn(false);
        mLydGUI.setVisRamme(false);
        mMarkor = new Markor();
        mMarkor.addObserver(this);
        if(lyd != null) {
          // The Lyd gets the editor's UndoSupport, and the KurveArea observes both the Lyd and its
          // play marker so that any change repaints the drawing and refreshes the play button.
          lyd.setUndoSupport(editor.mUndoSupport);
          lyd.addObserver(this); 
          lyd.getSpilleMarkor().addObserver(this);   
        }
        // At the initial scale of 1.0 the marker width is the duration in whole seconds, or 1
        // without a Lyd. Painting later sets the real scale.
        int xTil = (lyd != null) ? (int)(lyd.getVarighet()*mScale): 1;
        int height = getHeight();
        mMarkorGUI = new MarkorGUI(mMarkor,0,0,xTil,height);
        if(lyd != null) {
          mSpilleMarkorGUI = new MarkorGUI(lyd.getSpilleMarkor(),0,0,xTil,height);        
          mSpilleMarkorGUI.setColor(editor.mPrefs.getSpilleMarkorColor());
        }
        // (-1,-1) means no position: each VarPanel paints coordinates only while x is at least 0.
        // It is created here, before KurveCtrl exists, because KurveCtrl's panels read it when
        // they paint.
        editor.mPos = new Point2D.Double(-1.0,-1.0);
        setScale(mScale);
      
        mLydGUI.setBackground(Utils.mDarkestGrey);
        setBackground(editor.mPrefs.getMainBGColor());
        mMouseHandler = new MouseHandler(this);
        addMouseListener(mMouseHandler);
        addMouseMotionListener(mMouseHandler);
        validate();
      }

      /**
       * Detaches every observer from the Lyd, its play marker, its curves and the selection
       * Markor, then cleans the Lyd up and drops the LydGUI. From then on getLyd returns null,
       * which a running LagLydThread checks before playing.
       */
      public void removeNotify() {
        super.removeNotify();
        System.out.println("KurveArea.removeNotify");
        if(getLyd() != null) {
          getLyd().deleteObservers();
          if(getLyd().getSpilleMarkor() != null) getLyd().getSpilleMarkor().deleteObservers();
          for(int i=0; i<getLyd().getKurveListe().size(); i++) ((Kurve) getLyd().getKurveListe().get(i)).deleteObservers();
        }
        if(mMarkor != null) mMarkor.deleteObservers();
        removeMouseListener(mMouseHandler);
        removeMouseMotionListener(mMouseHandler);
        if(mLydGUI.getLyd() != null) mLydGUI.getLyd().cleanup();
        mLydGUI.setLyd(null);
        mLydGUI = null;
      }
    
      /**
       * Double arguments are progress reports meant for ProgressPanel and are ignored. Every other
       * notification refreshes the play button icon and repaints.
       */
      public void update(Observable o, Object arg) {
        if((arg != null) && arg.getClass().getName().equals("java.lang.Double")) {
          return;
        }
        editor.mSpillCtrlPanel.updateGUI();
        repaint();
      }

      public void paintComponent(Graphics g) {
        super.paintComponent(g);
      
        mMarkorGUI.setH(getHeight());
        if(mSpilleMarkorGUI != null) mSpilleMarkorGUI.setH(getHeight());
        // The scale is recomputed on every paint so the whole duration fits the width. Example:
        // 800 pixels for 2.0 seconds gives 400 pixels per second.
        if(getLyd() != null) setScale(getWidth()/getLyd().getVarighet());
      
        mLydGUI.setW(getWidth());
        mLydGUI.setH(getHeight());
        mLydGUI.paint((Graphics2D) g, true, false, false);

        paintLinjal((Graphics2D) g);
        paintMarkor((Graphics2D) g);
      }
    
      private void paintLinjal(Graphics2D g2d) {
        g2d.setStroke(mStroke);
        g2d.setPaint(Color.white);
        g2d.setFont(editor.mFontPlain9);
        String msg;
        int i=0, x, xText;  
        // Draws a tick with its number every steg seconds: one per second, or as many seconds as
        // make at least one pixel when a second is less than a pixel wide. The step in pixels is
        // cut down to an int, but never below 1.
        int steg = (int)Math.ceil(1.0/mScale);
        // The bound includes one extra pixel so a tick exactly at the end is drawn. Example: 2.0 s
        // at 400 px/s gives steg 1 and ticks at 0, 400 and 800 labelled 0, 1, 2. At 0.5 px/s, steg
        // is 2 and ticks come one pixel apart labelled 0, 2, 4.
        for( x=0; (getLyd() != null) && (x < (int)(mScale*getLyd().getVarighet()+1.0)); x+=Math.max(1,(int)(steg*mScale))) {
          msg = "" + i;
          // The first label starts one pixel in so it is not clipped, and the others are shifted
          // four pixels left to sit over their tick.
          xText = (x == 0) ? 1: x-4;  
        
          g2d.drawString(msg,xText,mMarkorGUI.getSelSize()-3);
          // The tick runs from three quarters of getSelSize() down to two pixels above it, with
          // the quarter taken in integer division: a size of 20 gives 15 to 18.
          Line2D line = new Line2D.Double(x,(double)3*(mMarkorGUI.getSelSize()/4),x,(double) mMarkorGUI.getSelSize()-2);
          g2d.draw(line);  
          i+=steg;
        }
      }

      /**
       * The selection is always drawn. The play marker is drawn only while the Lyd is playing or
       * paused, which is why stopping hides it after a repaint.
       */
      private void paintMarkor(Graphics2D g2d) {
        mMarkorGUI.paint(g2d);
        if((mSpilleMarkorGUI != null) && (getLyd() != null) && (getLyd().isPlaying() || getLyd().isPaused()))
          mSpilleMarkorGUI.paint(g2d);
      }
  
      /**
       * Only registers the KurveArea as observer, so a change to the curve triggers update and a
       * repaint.
       */
      private void leggTilKurve(Kurve kurve) {
        if(kurve != null) kurve.addObserver(this);
      }
   
      /**
       * Pushes the one scale into the LydGUI and both markers so drawing, selection and play
       * position line up.
       */
      private void setScale(double s) {
        mScale = s;
        if(mLydGUI != null) mLydGUI.setScale(mScale);  
        if(mMarkorGUI != null) mMarkorGUI.setScale(mScale);
        if(mSpilleMarkorGUI != null) mSpilleMarkorGUI.setScale(mScale);
      }
    
      /**
       * Moves this panel's observer registrations from the old Lyd and its play marker to the new
       * one before the LydGUI switches, so notifications follow the Lyd being shown.
       */
      private void setLyd(Lyd lyd) {
        if(getLyd() != null) {getLyd().deleteObserver(this); getLyd().getSpilleMarkor().deleteObserver(this);} 
        if(lyd != null) {lyd.addObserver(this); lyd.getSpilleMarkor().addObserver(this);} 
        mLydGUI.setLyd(lyd); 
      }
  
      private void velgAlt() {
        // With no sound there is nothing to select
        if(getLyd() == null) return;
        // Selects the whole Lyd, from 0.0 up to its duration in seconds.
        mMarkor.setFraVerdi(0.0);
        mMarkor.setTilVerdi(getLyd().getVarighet());
        repaint();
      }
    
      
      
      /**
       * Turns mouse input into selection changes unless the LydGUI takes it first. mFra and mTil
       * record which selection edge is being dragged, and mKurvePressed blocks selection dragging
       * after a press the LydGUI accepted.
       */
      private static class MouseHandler extends MouseInputAdapter {
        private double mLastX;
        private boolean mFra, mTil;
        private boolean mKurvePressed;
      
        private final KurveArea kurveArea;
        private MouseHandler(KurveArea kurveArea) {
          this.kurveArea = kurveArea;
          
          mLastX = 0.0;
          mFra = false; 
          mTil = false;
          mKurvePressed = false;
        }
      
        public void mousePressed(MouseEvent e) {
          kurveArea.requestFocus();
          // The LydGUI sees every press first. When it reports the press as its own, the selection
          // is not touched until the button is released.
          mKurvePressed = kurveArea.mLydGUI.sjekkMousePress(e,kurveArea.editor.mShiftIsDown);
          if(!mKurvePressed) {
            double x = e.getX();
            // Only a left click that falls within the Lyd's duration on screen changes the
            // selection.
            if(SwingUtilities.isLeftMouseButton(e) &&
               (kurveArea.mLydGUI.getLyd() != null) && 
               (x/kurveArea.mScale >= 0.0) &&
               (x/kurveArea.mScale < kurveArea.mLydGUI.getLyd().getVarighet())) {
                 
              int fra = (int)(kurveArea.mMarkor.getFraVerdi()*kurveArea.mScale);
              int til = (int)(kurveArea.mMarkor.getTilVerdi()*kurveArea.mScale);
              // sjekk om musa er nær en av markørens kanter
              if((x > fra-5) && (x < fra+5)) {
                kurveArea.mMarkor.setFraVerdi(x/kurveArea.mScale);
                mFra = true; mTil = false;
              }
              else if((x > til-5) && (x < til+5)) {
                kurveArea.mMarkor.setTilVerdi(x/kurveArea.mScale);
                mFra = false; mTil = true;
              }
              else {
                // A press away from both edges collapses the selection to the click point, from
                // which the following drag opens a new range.
                kurveArea.mMarkor.setFraVerdi(x/kurveArea.mScale); 
                kurveArea.mMarkor.setTilVerdi(x/kurveArea.mScale);
              }  
            }
            mLastX = x;
          }
        }
      
        public void mouseDragged(MouseEvent e) {
          double x = e.getX();
  
          // The selection follows a drag when the LydGUI does not claim it or the pointer is
          // outside the drawn duration, and never after a press the LydGUI accepted.
          if((kurveArea.mLydGUI.getLyd() != null) && 
             (!kurveArea.mLydGUI.sjekkMouseDrag(e) || (x < 0) || (x > kurveArea.mLydGUI.getLyd().getVarighet()*kurveArea.mScale)) &&
             !mKurvePressed) {
            if(SwingUtilities.isLeftMouseButton(e)) { 
              double dx = x - mLastX;
            
              // Dragging past the from edge makes it the moving edge. If the to edge was the one
              // being dragged, the to edge first jumps to the old from value, so the edges cross
              // cleanly. Example at 100 px/s: from 1.0 s and to 2.0 s, dragging the to edge left
              // to x=50 gives to 1.0 s and from 0.5 s.
              if(x < kurveArea.mMarkor.getFraVerdi()*kurveArea.mScale + 1) {
                if(mTil) kurveArea.mMarkor.setTilVerdi(kurveArea.mMarkor.getFraVerdi()); 
                mFra = true; mTil = false;  
                kurveArea.mMarkor.setFraVerdi(x/kurveArea.mScale);
              }  
              else if(x > kurveArea.mMarkor.getTilVerdi()*kurveArea.mScale - 1) {
                if(mFra) kurveArea.mMarkor.setFraVerdi(kurveArea.mMarkor.getTilVerdi()); 
                mFra = false; mTil = true;  
                kurveArea.mMarkor.setTilVerdi(x/kurveArea.mScale);
              }  
              else {
                // Between the edges, moving right moves the from edge and moving left moves the to
                // edge. A drag with no movement changes nothing.
                if(dx > 0.0) kurveArea.mMarkor.setFraVerdi(x/kurveArea.mScale);
                else if(dx < 0.0) kurveArea.mMarkor.setTilVerdi(x/kurveArea.mScale);
              }
                    
              // Both edges are kept within 0 and the duration, since drags may continue outside
              // the drawing.
              if(kurveArea.mMarkor.getTilVerdi() > kurveArea.mLydGUI.getLyd().getVarighet())
                kurveArea.mMarkor.setTilVerdi(kurveArea.mLydGUI.getLyd().getVarighet());
              if(kurveArea.mMarkor.getFraVerdi() > kurveArea.mLydGUI.getLyd().getVarighet())
                kurveArea.mMarkor.setFraVerdi(kurveArea.mLydGUI.getLyd().getVarighet());
              if(kurveArea.mMarkor.getTilVerdi() < 0.0)
                kurveArea.mMarkor.setTilVerdi(0.0);
              if(kurveArea.mMarkor.getFraVerdi() < 0.0)
                kurveArea.mMarkor.setFraVerdi(0.0);       

              System.out.println("mouse fra:" + kurveArea.mMarkor.getFraVerdi()); 
              System.out.println("mouse til:" + kurveArea.mMarkor.getTilVerdi()); 
            }
            mLastX = x;
          }
        }
      
        public void mouseReleased(MouseEvent e) {
          kurveArea.mLydGUI.sjekkMouseRelease(e);
          // Clearing the flag lets the next press start a selection drag again.
          mKurvePressed = false;
        }
      
        public void mouseMoved(MouseEvent e) {
          // Repaints only when the LydGUI reports that the pointer's position changed something it
          // draws.
          if(kurveArea.mLydGUI.sjekkMouseMoved(e))
            kurveArea.repaint();
        }
      }
    }
  
  
  



    /**
     * Column of check-box rows beside the drawing: one row that toggles all curves, then one row
     * per Kurve of the Lyd. Ticking a box changes that Kurve's selected flag and repaints the
     * dialog.
     */
    private static class KurveCtrl extends JPanel {
      private LinkedList mVarPanelListe;
      private boolean mVisAlleKurver;
    
      private VarPanel mVPAlle;
    
      private final Editor editor;
      KurveCtrl(Editor editor) {
        this.editor = editor;
        
        mVarPanelListe = null;
        mVisAlleKurver = true;      
        // The all-curves row is always created but added only when curves are shown. Its null
        // Kurve gives it the show_all command.
        mVPAlle = new VarPanel(this,null);
      
        mVarPanelListe = new LinkedList();
        setLayout(new BoxLayout(this,BoxLayout.Y_AXIS));
      
        if(editor.mVisKurver) {
          mVPAlle.setAlignmentY(Component.TOP_ALIGNMENT);
          mVPAlle.setAlignmentX(Component.LEFT_ALIGNMENT);
          add(mVPAlle);
          add(Box.createRigidArea(new Dimension(0,15)));
          VarPanel varPanel;
          Kurve kurve = null;
          LinkedList kurveListe = null;
          if(editor.getLyd() != null) kurveListe = editor.getLyd().getKurveListe();
          // The list is read once from the Lyd. Curves added to the Lyd later get no row.
          for(int i=0; (kurveListe != null) && (i < kurveListe.size()); i++) {
            kurve = (Kurve) kurveListe.get(i);
            varPanel = new VarPanel(this,kurve);
            varPanel.setAlignmentY(Component.TOP_ALIGNMENT);
            varPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
            add(varPanel);
            mVarPanelListe.add(varPanel);
          }
        }  
        setBackground(editor.mPrefs.getMainBGColor());
        validate();
      }
    
      /**
       * Copies into the editor's shared mPos object, which each VarPanel reads when it paints. It
       * does not trigger a repaint itself.
       */
      private void setPos(Point2D.Double pos) {
        editor.mPos.x = pos.x;
        editor.mPos.y = pos.y;
      }
          
      /**
       * One row: a small check box coloured like its Kurve, and the curve name, or the localized
       * all-curves text when mKurve is null.
       */
      private static class VarPanel extends JPanel {
        private Kurve mKurve;
        private JCheckBox mCheck;
        private JLabel mLabel;
        private CheckHandler mCheckHandler;
      
        private final KurveCtrl kurveCtrl;
        VarPanel(KurveCtrl kurveCtrl,Kurve kurve) {
          this.kurveCtrl = kurveCtrl;
          
          mKurve = null;
          mCheck = null;
          mLabel = null;
          mCheckHandler = null;
        
          mKurve = kurve;      
          setBackground(this.kurveCtrl.editor.mPrefs.getMainBGColor());    
          // Boxes start ticked, matching mVisAlleKurver starting true.
          mCheck = new JCheckBox("",true);
          if(mKurve != null) mLabel = new JLabel(mKurve.getNavn()); 
          else mLabel = new JLabel(this.kurveCtrl.editor.mPrefs.getMsg().getString("Editor_alle_kurver"));
          mCheck.setPreferredSize(new Dimension(12,12));  
          mCheck.setMaximumSize(new Dimension(12,12));
          if(mKurve != null) mCheck.setBackground(mKurve.getColor());
          else mCheck.setBackground(this.kurveCtrl.editor.mPrefs.getMainBGColor());
          mLabel.setBackground(this.kurveCtrl.editor.mPrefs.getMainBGColor()); 
          mCheck.setAlignmentX(Component.LEFT_ALIGNMENT);
          mLabel.setAlignmentX(Component.LEFT_ALIGNMENT);       
          setLayout(new BoxLayout(this,BoxLayout.X_AXIS));
          add(Box.createRigidArea(new Dimension(5, 0)));              
          add(mCheck);
          add(Box.createRigidArea(new Dimension(5, 0)));
          add(mLabel);
          setPreferredSize(new Dimension(120,30));
          setMaximumSize(new Dimension(120,30));
      
          // CheckHandler uses this command to tell the all-curves row from a single curve row.
          if(mKurve != null) mCheck.setActionCommand(mKurve.getNavn());
          else mCheck.setActionCommand("show_all");
          mCheckHandler = new CheckHandler();
          mCheck.addItemListener(mCheckHandler);
        }

        public void removeNotify() {
          super.removeNotify();
          mCheck.removeItemListener(mCheckHandler);
        }
      
        public void paintComponent(Graphics g) {
          super.paintComponent(g);
          Graphics2D g2d = (Graphics2D) g;  
          String pos;  
          // With x below 0, as set in the KurveArea constructor, a string of blanks is drawn
          // instead of coordinates.
          if(kurveCtrl.editor.mPos.x >= 0.0) pos = "(" + kurveCtrl.editor.mPos.x + "," + kurveCtrl.editor.mPos.y + ")";
          else pos = "               ";
          g2d.drawString(pos,15,getHeight()-30);
        }   
      
    
        private class CheckHandler implements ItemListener {
          public void itemStateChanged(ItemEvent e) {
            JCheckBox jchecked = (JCheckBox) e.getItemSelectable();
            System.out.println("command:"+jchecked.getActionCommand());
            Kurve kurve;
            VarPanel vPanel;
          
            // Flips the shared flag and forces every curve box and Kurve to it. Setting a box
            // fires its own handler, which toggles its Kurve; the explicit setSelected on the next
            // line then overrides that toggle, so every curve ends at the shared value.
            if(jchecked.getActionCommand() == "show_all") {
              kurveCtrl.mVisAlleKurver = !kurveCtrl.mVisAlleKurver;
              for(int i=0; i< kurveCtrl.mVarPanelListe.size(); i++) {
                vPanel = (VarPanel) kurveCtrl.mVarPanelListe.get(i);
                vPanel.mCheck.setSelected(kurveCtrl.mVisAlleKurver);
                vPanel.mKurve.setSelected(kurveCtrl.mVisAlleKurver);
              }  
            }
            else {
              // Flips the Kurve's own flag rather than copying the box's state, so box and curve
              // match only while they stay in step.
              kurve = ((VarPanel) jchecked.getParent()).mKurve;
              kurve.setSelected(!kurve.isSelected());
            }
            // The grandparent is the container holding KurveCtrl, so the repaint also redraws the
            // KurveArea with the new curve selection.
            VarPanel.this.getParent().getParent().repaint();
          }
        }
      }
    }  
  
}
