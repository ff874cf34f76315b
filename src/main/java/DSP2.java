/*
 * Builds the program's main window: a mixer view under a menu bar whose menus and items are all
 * made from message keys, and it routes every menu choice to the mixer, a file chooser or the
 * sound editor. actionPerformed dispatches on the item's key, exact keys for file and edit
 * commands and key prefixes for the sound, processing and effect families, then repaints and
 * refreshes undo/redo. The mixer view's Observable drives update, which refreshes undo/redo or
 * opens the editor on a copy of the selected sound. Prefs holds the message bundle and a back
 * reference to this window, and both are set in the constructor before any menu reads a text.
 */
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.ResourceBundle;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;



/**
 * The main window: the mixer view under a menu bar. Every menu item carries its message key as
 * action command, so a language switch renews the texts from the keys.
 */
public class DSP2 extends JFrame implements Observer, ActionListener
{
  /**
   * mHaandbok is built lazily by getHaandbok and thrown away on a language switch, so it is null
   * until the manual is first asked for.
   */
  Prefs mPrefs = null;
  MikserGUI mMikserGUI = null;
  Haandbok mHaandbok = null;

  /**
   * Kept so update can enable and disable them from the mixer's canUndo and canRedo.
   */
  JMenuItem mUndoItem = null;
  JMenuItem mRedoItem = null;

  File mKatalog = null; // sist valgte mappe

  /**
   * Each key is both the message key of the item text and its action command; actionPerformed
   * matches these families by prefix, and the translated text of the key is passed to
   * Mikser.lagLyd as the algorithm name, so a new entry needs the prefix and an entry in every
   * message bundle.
   */
  static final String[] LYD_KEYS = {"DSP2_meny_lyd_FM", "DSP2_meny_lyd_BUZZ", "DSP2_meny_lyd_STRENG",
    "DSP2_meny_lyd_SUS", "DSP2_meny_lyd_ADDITIV"};
  static final String[] FORVR_KEYS = {"DSP2_meny_forvr_GRANULER", "DSP2_meny_forvr_SKRATSJ",
    "DSP2_meny_forvr_STREKK", "DSP2_meny_forvr_SPEKTRUMSKIFT", "DSP2_meny_forvr_SPEKTRALSIL",
    "DSP2_meny_forvr_ALGKOMP"};
  static final String[] EFFEKT_KEYS = {"DSP2_meny_effekt_FILTER", "DSP2_meny_effekt_KOR",
    "DSP2_meny_effekt_RINGMOD", "DSP2_meny_effekt_HARMONI", "DSP2_meny_effekt_ROMKLANG",
    "DSP2_meny_effekt_EKKO"};

  /**
   * The bundle must be set before lagMeny and lagItem run, since both read their texts from
   * mPrefs.getMsg().
   */
  DSP2(Prefs prefs)
  {
    super("DSP2");
    mPrefs = prefs;
    mPrefs.setDSP2(this);
    mPrefs.setMsg(lesMeldinger(mPrefs.getLanguage()));

    mMikserGUI = new MikserGUI(null, mPrefs);
    // Subscribes this window, so the mixer view's notifications reach update.
    mMikserGUI.getObservable().addObserver(this);

    JMenuBar bar = new JMenuBar();
    JMenu fil = lagMeny(bar, "DSP2_meny_fil");
    lagItem(fil, "DSP2_meny_fil_ny", null);
    lagItem(fil, "DSP2_meny_fil_aapne", KeyStroke.getKeyStroke(KeyEvent.VK_O, InputEvent.CTRL_DOWN_MASK));
    lagItem(fil, "DSP2_meny_fil_lagre", KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_DOWN_MASK));
    lagItem(fil, "DSP2_meny_fil_mtd", null);
    fil.addSeparator();
    lagItem(fil, "DSP2_meny_fil_innst", null);
    fil.addSeparator();
    lagItem(fil, "DSP2_meny_fil_avslutt", KeyStroke.getKeyStroke(KeyEvent.VK_Q, InputEvent.CTRL_DOWN_MASK));

    JMenu rediger = lagMeny(bar, "DSP2_meny_rediger");
    mUndoItem = lagItem(rediger, "DSP2_meny_rediger_undo", KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.CTRL_DOWN_MASK));
    mRedoItem = lagItem(rediger, "DSP2_meny_rediger_redo", KeyStroke.getKeyStroke(KeyEvent.VK_Y, InputEvent.CTRL_DOWN_MASK));
    rediger.addSeparator();
    lagItem(rediger, "DSP2_meny_rediger_cut", KeyStroke.getKeyStroke(KeyEvent.VK_X, InputEvent.CTRL_DOWN_MASK));
    lagItem(rediger, "DSP2_meny_rediger_copy", KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK));
    lagItem(rediger, "DSP2_meny_rediger_paste", KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_DOWN_MASK));
    lagItem(rediger, "DSP2_meny_rediger_slett", KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
    lagItem(rediger, "DSP2_meny_rediger_velgalt", KeyStroke.getKeyStroke(KeyEvent.VK_A, InputEvent.CTRL_DOWN_MASK));
    rediger.addSeparator();
    lagItem(rediger, "DSP2_meny_rediger_nyttspor", null);
    lagItem(rediger, "DSP2_meny_rediger_fjernspor", null);
    // Undo and redo start disabled and are first enabled by an "update_menus" notification or by
    // the refresh at the end of actionPerformed.
    mUndoItem.setEnabled(false);
    mRedoItem.setEnabled(false);

    JMenu lyd = lagMeny(bar, "DSP2_meny_lyd");
    for (int i = 0; i < LYD_KEYS.length; i++) lagItem(lyd, LYD_KEYS[i], null);
    JMenu forvr = lagMeny(bar, "DSP2_meny_forvr");
    for (int i = 0; i < FORVR_KEYS.length; i++) lagItem(forvr, FORVR_KEYS[i], null);
    JMenu effekt = lagMeny(bar, "DSP2_meny_effekt");
    for (int i = 0; i < EFFEKT_KEYS.length; i++) lagItem(effekt, EFFEKT_KEYS[i], null);
    JMenu hjelp = lagMeny(bar, "DSP2_meny_haandbok");
    lagItem(hjelp, "DSP2_meny_haandbok_haandbok", KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0));
    lagItem(hjelp, "DSP2_meny_haandbok_om", null);

    setJMenuBar(bar);
    getContentPane().add(mMikserGUI);
    getContentPane().setBackground(mPrefs.getMainBGColor());

    // Closing the window is routed to avslutt so the mixer is stopped before the program exits.
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    addWindowListener(new WindowAdapter()
    {
      public void windowClosing(WindowEvent e)
      {
        avslutt();
      }
    });

    pack();
    // The fixed size replaces the packed one; setLocationRelativeTo(null) then centres the window
    // on the screen.
    setSize(new Dimension(900, 560));
    setLocationRelativeTo(null);
  }

  JMenu lagMeny(JMenuBar bar, String key)
  {
    JMenu meny = new JMenu(mPrefs.getMsg().getString(key));
    // The key is kept as the menu's action command so updateLanguage can look the text up again.
    meny.setActionCommand(key);
    bar.add(meny);
    return meny;
  }

  /**
   * Returns the item so the caller can keep it, as the constructor does for undo and redo; a null
   * keystroke leaves the item without a shortcut.
   */
  JMenuItem lagItem(JMenu meny, String key, KeyStroke tast)
  {
    JMenuItem item = new JMenuItem(mPrefs.getMsg().getString(key));
    item.setActionCommand(key);
    if (tast != null) item.setAccelerator(tast);
    item.addActionListener(this);
    meny.add(item);
    return item;
  }

  /**
   * The message bundle of a language: 0 the local default, 1 English, 2 Norwegian. Norwegian is
   * the base file, asked for with Locale.ROOT so that an English default locale is not tried
   * instead.
   */
  static ResourceBundle lesMeldinger(int language)
  {
    // Any value other than 1 or 2, 0 included, keeps the JVM's default locale.
    Locale loc = Locale.getDefault();
    if (language == 1) loc = Locale.ENGLISH;
    else if (language == 2) loc = Locale.ROOT;
    return ResourceBundle.getBundle("meldinger", loc);
  }

  public Mikser getMikser() { return mMikserGUI.getMikser(); }

  public Lyd finnLyd(String navn) { return getMikser().finnLyd(navn); }

  public Haandbok getHaandbok()
  {
    if (mHaandbok == null)
      mHaandbok = new Haandbok(mPrefs, mPrefs.getFileURL(), mPrefs.getHelpURL());
    return mHaandbok;
  }

  /**
   * Opens the editor on the sound; alg, fnm and dat tell where it came from, visKurver asks for the
   * curves (never shown for a basis sound). A saved sound goes on the active track.
   */
  public void editLyd(Lyd lyd, String alg, String fnm, String dat, boolean visKurver)
  {
    System.out.println("DSP2.editLyd,alg:" + alg + " fnm:" + fnm + " dat:" + dat);
    if (lyd == null) return;
    // A saved sound is put on the active track, so without one the editor is not opened at all.
    if (getMikser().getAktivSpor() == null)
    {
      JOptionPane.showMessageDialog(this, mPrefs.getMsg().getString("DSP2_komp_velg_spor_msg"));
      return;
    }
    // The editor lets go of the input sound when it closes
    Lyd inn = lyd.getInnLyd();
    LydEditor editor = new LydEditor(lyd, mPrefs, visKurver && !(lyd instanceof LydBasis));
    editor.setVisible(true);
    // The sound goes on a track only if the editor reports it was saved; otherwise nothing in the
    // mixer changes.
    if (editor.isLagre()) leggPaaSpor(getMikser(), lyd, inn);
  }

  /**
   * Puts a saved sound on the active track, in place of its input sound (inn, taken before the
   * editor opened) where that lies on a track.
   */
  static void leggPaaSpor(Mikser mikser, Lyd lyd, Lyd inn)
  {
    // When inn is null the loop does not run and the sound is only added. Example: inn lies on
    // track 2 and track 0 is active, so inn is removed from track 2 and lyd is added to track 0.
    // getAktivSpor must not be null here; editLyd checks that before opening the editor.
    LinkedList spor_liste = mikser.getSporListe();
    for (int i = 0; inn != null && i < spor_liste.size(); i++)
    {
      Spor spor = (Spor)spor_liste.get(i);
      if (spor.getLydListe().contains(inn)) spor.fjernLyd(inn);
    }
    mikser.getAktivSpor().leggTilLyd(lyd);
  }

  // The selected sound: the last one selected on the active track, or null
  Lyd valgtLyd()
  {
    Spor spor = getMikser().getAktivSpor();
    // Null when there is no active track, no selection list or an empty selection.
    if (spor == null || spor.getAktivLydListe() == null || spor.getAktivLydListe().size() == 0)
      return null;
    return (Lyd)spor.getAktivLydListe().getLast();
  }

  public void updateLanguage()
  {
    mPrefs.setMsg(lesMeldinger(mPrefs.getLanguage()));
    JMenuBar bar = getJMenuBar();
    // Menus and items take their texts back from their action commands in the new bundle. getItem
    // gives null for separators, which are skipped.
    for (int i = 0; i < bar.getMenuCount(); i++)
    {
      JMenu meny = bar.getMenu(i);
      meny.setText(mPrefs.getMsg().getString(meny.getActionCommand()));
      for (int j = 0; j < meny.getItemCount(); j++)
      {
        JMenuItem item = meny.getItem(j);
        if (item != null) item.setText(mPrefs.getMsg().getString(item.getActionCommand()));
      }
    }
    // The manual's title is set when it is made
    if (mHaandbok != null) mHaandbok.dispose();
    mHaandbok = null;
    mMikserGUI.updateLanguage();
  }

  public void update(Observable obs, Object obj)
  {
    // Also called directly from actionPerformed with a null Observable after every handled
    // command.
    if ("update_menus".equals(obj))
    {
      mUndoItem.setEnabled(getMikser().canUndo());
      mRedoItem.setEnabled(getMikser().canRedo());
    }
    else if ("edit_lyd".equals(obj))
    {
      Lyd valgt = valgtLyd();
      if (valgt == null) return;
      // The selected sound is not edited in place: a new sound is made on it with the same
      // algorithm, and on save leggPaaSpor puts the new sound's input sound out of any track that
      // holds it.
      Lyd kopi = getMikser().lagLyd(valgt, valgt.getAlg(), "", "");
      editLyd(kopi, kopi.getAlg(), "", "", true);
    }
  }

  public void actionPerformed(ActionEvent e)
  {
    String key = e.getActionCommand();
    Mikser mikser = getMikser();
    try
    {
      // Each key runs at most one branch; unknown keys fall through to the repaint and the menu
      // refresh.
      if (key.equals("DSP2_meny_fil_ny")) mikser.opprettNy();
      else if (key.equals("DSP2_meny_fil_aapne"))
      {
        // Open and save work on a folder, while mixing to disk asks for a single file. A cancelled
        // chooser gives null and does nothing.
        File dir = velgFil(JFileChooser.DIRECTORIES_ONLY, false, key);
        if (dir != null) mikser.lesKomp(dir);
      }
      else if (key.equals("DSP2_meny_fil_lagre"))
      {
        File dir = velgFil(JFileChooser.DIRECTORIES_ONLY, true, key);
        if (dir != null) mikser.lagreKomp(dir, false);
      }
      else if (key.equals("DSP2_meny_fil_mtd"))
      {
        File fil = velgFil(JFileChooser.FILES_ONLY, true, key);
        if (fil != null) mikser.miksTilDisk(fil, mPrefs.getMTDStereo());
      }
      else if (key.equals("DSP2_meny_fil_innst")) new Innstillinger(mPrefs).setVisible(true);
      else if (key.equals("DSP2_meny_fil_avslutt")) avslutt();
      else if (key.equals("DSP2_meny_rediger_undo")) mikser.undo();
      else if (key.equals("DSP2_meny_rediger_redo")) mikser.redo();
      else if (key.equals("DSP2_meny_rediger_cut")) mikser.klippUtLyd();
      else if (key.equals("DSP2_meny_rediger_copy")) mikser.kopierLyd();
      else if (key.equals("DSP2_meny_rediger_paste")) mikser.limInnLyd();
      else if (key.equals("DSP2_meny_rediger_slett")) mikser.fjernLyder();
      else if (key.equals("DSP2_meny_rediger_velgalt")) mikser.velgAlt();
      else if (key.equals("DSP2_meny_rediger_nyttspor")) mikser.leggTilSpor(-1);
      else if (key.equals("DSP2_meny_rediger_fjernspor")) mikser.fjernSpor();
      else if (key.startsWith("DSP2_meny_haandbok_"))
      {
        // The item's shown text, which depends on the language, is what the manual is asked to
        // show.
        getHaandbok().vis(((JMenuItem)e.getSource()).getText());
        getHaandbok().setVisible(true);
      }
      else if (key.startsWith("DSP2_meny_lyd_"))
      {
        // A generated sound has no input sound (null), so leggPaaSpor only adds it to the active
        // track.
        Lyd lyd = mikser.lagLyd(null, mPrefs.getMsg().getString(key), "", "");
        editLyd(lyd, lyd.getAlg(), "", "", true);
      }
      else if (key.startsWith("DSP2_meny_forvr_") || key.startsWith("DSP2_meny_effekt_"))
      {
        // Processing and effects need a selected sound to work on; without one the user is told,
        // and the return skips the repaint and menu refresh below.
        Lyd valgt = valgtLyd();
        if (valgt == null)
        {
          JOptionPane.showMessageDialog(this, mPrefs.getMsg().getString("DSP2_velg_lyd_msg"));
          return;
        }
        Lyd lyd = mikser.lagLyd(valgt, mPrefs.getMsg().getString(key), "", "");
        editLyd(lyd, lyd.getAlg(), "", "", true);
      }
      // Select all and the track changes do not repaint by themselves, nor does New renew undo/redo
      mMikserGUI.repaint();
      update(null, "update_menus");
    }
    catch (DSP2Exception ex)
    {
      JOptionPane.showMessageDialog(this, ex.getMessage());
    }
  }

  // A file or folder from a chooser titled with the menu text, or null
  File velgFil(int modus, boolean lagre, String key)
  {
    // With mKatalog still null the chooser opens in its default directory.
    JFileChooser chooser = new JFileChooser(mKatalog);
    chooser.setFileSelectionMode(modus);
    chooser.setDialogTitle(mPrefs.getMsg().getString(key));
    int svar = lagre ? chooser.showSaveDialog(this) : chooser.showOpenDialog(this);
    if (svar != JFileChooser.APPROVE_OPTION) return null;
    // The folder is remembered only when the user approves, so a cancel keeps the previous one.
    mKatalog = chooser.getCurrentDirectory();
    return chooser.getSelectedFile();
  }

  void avslutt()
  {
    // Playback is stopped before the window is disposed and the JVM exits.
    getMikser().stoppMikser();
    dispose();
    System.exit(0);
  }

  /**
   * Starts the program. The settings that the applet page once gave come from system properties
   * (-DhelpURL, -DfileURL, -DkompLen, -Dlanguage); without them the defaults hold.
   */
  public static void main(String[] args)
  {
    final Prefs prefs = new Prefs();
    if (System.getProperty("helpURL") != null) prefs.setHelpURL(System.getProperty("helpURL"));
    if (System.getProperty("fileURL") != null) prefs.setFileURL(System.getProperty("fileURL"));
    // Integer.parseInt throws NumberFormatException on a value that is not a whole number, which
    // ends main before any window appears.
    if (System.getProperty("kompLen") != null) prefs.setKompLen(Integer.parseInt(System.getProperty("kompLen")));
    if (System.getProperty("language") != null) prefs.setLanguage(Integer.parseInt(System.getProperty("language")));

    // The window is built on the Swing event thread, as Swing components must be.
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        new DSP2(prefs).setVisible(true);
      }
    });
  }
}
