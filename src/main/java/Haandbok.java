/*
 * Shows help pages in a modal, read-only HTML dialog and turns some links into sound loads. The
 * nested HyperLinkCtrl receives each activated link. A link whose first single-quoted value is
 * non-empty starts a LesLydThread that reads the sound through the mixer, while a Swing Timer
 * steps a LesLydProgressDialog every 500 ms. Any other link goes to vis, which builds a page URL
 * and loads it into the editor pane. The thread, the timer and the progress dialog share
 * mFinished, mCurrent, mLyd and mLesLydThread on the controller, and the timer opens the sound
 * only after mFinished is set.
 */
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.Timer;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;



class Haandbok extends JDialog 
{
  /**
   * Supplies the parent component, the message bundle and the mixer; set once by the constructor.
   */
  Prefs mPrefs = null;
  /**
   * Base for help pages, to which vis appends a page query or a .php path; replaced by the
   * constructor's help_url when that is non-empty.
   */
  String mHelpURL = "http://dsp.example/DSP2/helptext.php";
  /**
   * Prefix put before the file and data names taken from a sound link; replaced by a non-empty
   * file_url.
   */
  String mFileURL = "http://dsp.example/DSP2/sounds/";

  JEditorPane mView = new JEditorPane();

  JScrollPane mEditorScrollPane = new JScrollPane(mView);

  /**
   * One controller per dialog, so only one sound load is tracked at a time; a new sound link
   * replaces the previous load's timer and progress window.
   */
  HyperLinkCtrl mLinkController = new HyperLinkCtrl(this);

  public Haandbok(Prefs prefs, String file_url, String help_url)
  {

    // Modal, owned by the frame that holds the main DSP2 component, with its title from the
    // message bundle.
    super(JOptionPane.getFrameForComponent(prefs.getDSP2()),prefs.getMsg().getString("Haandbok_title"), true);
    mPrefs = prefs;

    // Null or empty arguments keep the defaults above.
    if (file_url != null && !file_url.equals(""))
    {
      mFileURL = file_url;
    }
    if (help_url != null && !help_url.equals(""))
    {
      mHelpURL = help_url;
    }

    System.out.println("Haandbok,fileurl:" + file_url);
    System.out.println("Haandbok,helpurl:" + help_url);

    // Read-only, so clicks on links raise hyperlink events instead of placing a caret for editing.
    mView.setEditable(false);

    mView.addHyperlinkListener(mLinkController);

    mEditorScrollPane.setPreferredSize(new Dimension(440, 640));
    mEditorScrollPane.setMinimumSize(new Dimension(440,640));

    getContentPane().add(mEditorScrollPane);
    pack();
    // Setting the size after pack fixes the window at 440 by 640, whatever size the page content
    // would prefer.
    setSize(new Dimension(440, 640));
    setLocationRelativeTo(null);
  }

  public void dispose()
  {
    super.dispose();

    System.out.println("Haandbok.dispose");

    // Detaches the controller so the pane no longer forwards link events once the window is gone.
    mView.removeHyperlinkListener(mLinkController);
  }


  /**
   * Handles link clicks in the pane and holds the state of the current sound load, which the
   * loader thread, the timer and the progress dialog read and write.
   */
  static class HyperLinkCtrl implements HyperlinkListener {
    String mAlg;
    String mFnm;
    String mDat;
    /**
     * Set by the loader thread, then cleared after the timer hands it on or the load is aborted.
     */
    Lyd mLyd;

    LesLydProgressDialog mProgressDialog;

    /**
     * The thread whose result is wanted; volatile so a loader sees a replacement or null written
     * from the event thread and drops its own result.
     */
    private volatile LesLydThread mLesLydThread;

    Timer mTimer;
    /**
     * Set true by the loader when done or by closing the progress dialog; the timer polls it.
     */
    private boolean mFinished;
    /**
     * Progress step from 0 to 10, or -1 after the user closed the progress dialog.
     */
    int mCurrent;

    final Haandbok outer;

    public void setFinished(boolean fin)
    {
      mFinished = fin;
    }

    public boolean getFinished()
    {
      return mFinished;
    }

    public HyperLinkCtrl(Haandbok haandbok)
    {
      outer = haandbok;

      mLyd = null;
      mProgressDialog = null;
      mLesLydThread = null;
      mTimer = null;
      mFinished = false;
      mCurrent = 0;
    }

    public void hyperlinkUpdate(HyperlinkEvent e)
    {
      String str = e.getDescription();
      System.out.println("Haandbok,str:" + str);

      if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED
          && str != null
        )
      {
        // The description carries up to three single-quoted values; for example x('A','b','c')
        // gives A, b and c, and missing ones come back empty.
        mAlg = outer.extractVal(str,1);
        mFnm = outer.extractVal(str,2);
        mDat = outer.extractVal(str,3);

        System.out.println("Haandbok,mAlg:" + mAlg);
        System.out.println("Haandbok,mFnm:" + mFnm);
        System.out.println("Haandbok,mDat:" + mDat);

        // An empty first value means an ordinary page link, which vis handles.
        if (mAlg != null && !mAlg.equals(""))
        {
          // A load still in progress is given up for this one: its timer and window go
          if (mTimer != null) mTimer.stop();
          if (mProgressDialog != null) mProgressDialog.dispose();

          // The bare name is kept for the progress title and log, while the fields get the file
          // URL prefix that the loader reads.
          String fnm = mFnm;
          mFnm = outer.mFileURL + mFnm;
          mDat = outer.mFileURL + mDat;

          mProgressDialog = new LesLydProgressDialog(this, null, "Leser lyd " + fnm + "...");

          System.out.println("Leser lyd " + fnm);

          // Reset before the thread starts, so a finished flag or -1 mark left by an earlier load
          // does not end this one at once.
          mFinished = false;
          mCurrent = 0;

          int delay = 500;

          // Steps the progress bar until the loader thread is finished, then opens the sound
          Action loadSoundFileAction =  new AbstractAction() {
            public void actionPerformed(ActionEvent evt) 
            {

              if (getFinished() == false)
              {
                System.out.print(".");

                mProgressDialog.updateProgress(mCurrent);
                mCurrent++;

                // Wraps after 10 to match the bar's 0 to 10 range, so the bar sweeps again and
                // again: 0, 1, …, 10, 0, one step per 500 ms tick.
                if (mCurrent == 11)
                  mCurrent = 0;
              }
              else
              {
                System.out.println("...done");

                mTimer.stop();
                mProgressDialog.dispose();

                // -1 means the user closed the progress dialog, so the sound is not opened.
                if (mCurrent != -1)
                {
                  // Passes the prefixed file and data names; mLyd is null when no mixer was
                  // available.
                  outer.mPrefs.getDSP2().editLyd(mLyd,mAlg,mFnm,mDat,true);
                }

                mLyd = null;
              }
            }
          };

          mTimer = new Timer(delay, loadSoundFileAction);
          mTimer.start();

          // The field is assigned before start, so the identity check at the end of run matches
          // this thread and not an earlier one.
          mLesLydThread = new LesLydThread(this);
          mLesLydThread.start();
        }
        else
        {
          outer.vis(str);
        }
      }
    }

    static class LesLydThread extends Thread
    {
      private final HyperLinkCtrl ctrl;

      LesLydThread(HyperLinkCtrl ctrl) {
        this.ctrl = ctrl;
      }

      public void run()
      {
        // Runs off the event thread and reads the controller's file, data and algorithm fields,
        // which were set before start.
        Mikser mikser = ctrl.outer.mPrefs.getDSP2().getMikser();
        Lyd lyd = null;
        if (mikser != null)
        {
          lyd = mikser.lesLyd(ctrl.mFnm,ctrl.mDat,ctrl.mAlg,0.0);
        }

        // A load that was aborted, or given up for a newer one, hands nothing on
        if (ctrl.mLesLydThread != this) return;
        // The result is stored before the flag, so the timer finds mLyd set once it sees mFinished
        // true.
        ctrl.mLyd = lyd;
        ctrl.setFinished(true);
      }
    }

    /**
     * Small window with a 0 to 10 bar, shown by its own constructor; its close box aborts the
     * load.
     */
    static class LesLydProgressDialog extends JDialog implements WindowListener
    {
      private JProgressBar mProgressBar;
      private final HyperLinkCtrl ctrl;

      public void updateProgress(int n)
      {
        mProgressBar.setValue(n);
      }

      LesLydProgressDialog(HyperLinkCtrl ctrl, Frame frame, String title)
      {

        // hyperlinkUpdate passes a null frame, so the window has no owner;
        // setLocationRelativeTo(null) centres it on screen.
        super(frame, title);
        this.ctrl = ctrl;

        mProgressBar = new JProgressBar(0,10);

        addWindowListener(this);

        mProgressBar.setValue(0);
        mProgressBar.setPreferredSize(new Dimension(200,30));
        mProgressBar.setStringPainted(false);
        getContentPane().add(mProgressBar);
        setSize(new Dimension(220, 40));
        pack();
        setLocationRelativeTo(null);
        setVisible(true);
      }

      // Closing the dialog aborts loading; mCurrent = -1 tells the timer not to open the sound
      public void windowClosing(WindowEvent evt)
      {
        // Asks the loader thread to stop, disowns it so its result is dropped, and sets the flag
        // and -1 mark that the next timer tick reads.
        ctrl.mLesLydThread.interrupt();
        ctrl.mLesLydThread = null;
        // Removed so that a second closing event does not repeat the abort.
        removeWindowListener(this);
        ctrl.setFinished(true);
        ctrl.mCurrent = -1;
        ctrl.mLyd = null;

      }
      public void windowClosed(WindowEvent evt)
      {
      }
      public void windowOpened(WindowEvent evt)
      {
      }
      public void windowIconified(WindowEvent evt)
      {
      }
      public void windowDeiconified(WindowEvent evt)
      {
      }
      public void windowActivated(WindowEvent evt)
      {
      }
      public void windowDeactivated(WindowEvent evt)
      {
      }
    }
  }

  /**
   * Maps a link or menu caption to a URL and loads it into the pane; failures only print to
   * standard error and leave the current page shown.
   */
  public void vis(String str)
  {
    System.out.println("Haandbok.vis,str:" + str);

    String url_name = "file:error.htm";

    // The two menu captions from the bundle select the fixed help pages 99 and 225 and retitle the
    // dialog.
    if (str.equals(mPrefs.getMsg().getString("DSP2_meny_haandbok_haandbok")))
    {
      url_name = mHelpURL + "?note=true&page=" + "99";
      setTitle(mPrefs.getMsg().getString("Haandbok_title"));
      validate();
    }
    else if (str.equals(mPrefs.getMsg().getString("DSP2_meny_haandbok_om")))
    {
      url_name = mHelpURL + "?note=true&page=" + "225";
      setTitle(mPrefs.getMsg().getString("DSP2_meny_haandbok_om") + " DSP");
      validate();
    }
    else
    {
      // Full URLs pass through and a .php path is appended to the help base; anything else is
      // taken as a page, so "12" becomes the help base plus ?note=true&page=12.
      if (str.indexOf("http:") != -1 || str.indexOf("file:") != -1)
      {
	url_name = str;
      }
      else
      {
        if (str.indexOf(".php") != -1)
        {
          url_name = mHelpURL + str; 
        }
        else
        {
          url_name = mHelpURL + "?note=true&page=" + str;
        }
      }
    }

    // 9 is the length of "index.php", so exactly that name is swapped, turning index.php?page=3
    // into helptext.php?page=3.
    int index = url_name.indexOf("index.php");
    if (index != -1)
    {
      StringBuffer sb = new StringBuffer(url_name);
      sb.replace(index,index + 9,"helptext.php");
      url_name = sb.toString();
    }

    System.out.println("Haandbok.vis,url_name:"+url_name);

    try
    {
      URL url = new URL(url_name);

      try 
      {
        if (url != null)
        {
          mView.setPage(url);
        } 
        else 
        {
          System.err.println("Haandbok: Couldn't find url:" + url_name);
        }
      }
      catch (IOException ioe) 
      {
        System.err.println("Haandbok: Attempted to read a bad URL:" + url);
      }
    } 
    catch (MalformedURLException e) 
    {
      System.err.println("Haandbok: Malformed URL:" + url_name);
    }
  }

  // Returns the indx-th single-quoted value in str, or "" if there is none
  public String extractVal(String str,int indx)
  {
    int index1 = 0;
    int index2 = -1;

    // Each pass searches past the previous closing quote; for x('a','b') with indx 2, the first
    // pass finds quotes at 2 and 4 and the second at 6 and 8, giving "b".
    for (int i = 0; i < indx; i++)
    {
      index1 = str.indexOf("'",index2+1);
      index2 = str.indexOf("'",index1+1);
    }

    // A missing quote leaves an index at -1, and the result is empty; with indx 0 the loop is
    // skipped, index2 stays -1 and "" comes back.
    if (index1 != -1 && index2 != -1)
    {
      StringBuffer strbuf = new StringBuffer(str.substring(index1+1,index2));
      System.out.println("Haandbok,strbuf:"+strbuf.toString());

      return strbuf.toString();
    }
    else
      return "";
  }
}
