/*
 * Shows a modal settings dialog with two radio groups, one choosing MTD stereo or mono and one
 * choosing the language, each preselected from Prefs. OK goes through closeDialog, which writes
 * the selections back to Prefs and asks the main DSP2 component to update its language, while
 * Cancel only disposes. Both buttons also respond to Enter.
 */
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;



class Innstillinger extends JDialog 
{
  /**
   * Gives the starting selections and receives the choices on OK; also supplies the texts, colours
   * and the main component.
   */
  Prefs mPrefs = null;

  JRadioButton mMTDStereoBtn = null;
  JRadioButton mMTDMonoBtn = null;
  JRadioButton mLokBtn = null;
  JRadioButton mEngBtn = null;
  JRadioButton mNorBtn = null;

  Innstillinger(Prefs prefs) 
  {
    super(JOptionPane.getFrameForComponent(prefs.getDSP2()), prefs.getMsg().getString("DSP2_innst_title"), true);
    mPrefs = prefs;

    JPanel mtd_panel = new JPanel();
    mtd_panel.setBorder(BorderFactory.createCompoundBorder(
    BorderFactory.createTitledBorder(mPrefs.getMsg().getString("DSP2_innst_mtd_title")), 
    BorderFactory.createEmptyBorder(5,5,5,5)));

    JPanel mtd_btn_panel = new JPanel();
    mMTDStereoBtn = new JRadioButton(mPrefs.getMsg().getString("DSP2_innst_stereo_text"));
    mMTDMonoBtn = new JRadioButton(mPrefs.getMsg().getString("DSP2_innst_mono_text"));
    // The group keeps one of the pair selected, and the branch below always preselects one of
    // them.
    ButtonGroup bgroup = new ButtonGroup();
    bgroup.add(mMTDStereoBtn);
    bgroup.add(mMTDMonoBtn);

    mtd_btn_panel.add(mMTDStereoBtn);  
    mtd_btn_panel.add(mMTDMonoBtn); 

    if (mPrefs.getMTDStereo())
    {
      mMTDStereoBtn.setSelected(true);
    }
    else
    {
      mMTDMonoBtn.setSelected(true);
    }

    mtd_panel.setLayout(new BoxLayout(mtd_panel,BoxLayout.Y_AXIS));
    mtd_panel.add(mtd_btn_panel);



    JPanel lang_panel = new JPanel();
    lang_panel.setBorder(BorderFactory.createCompoundBorder(
    BorderFactory.createTitledBorder(mPrefs.getMsg().getString("DSP2_innst_lang_title")), 
    BorderFactory.createEmptyBorder(5,5,5,5)));

    mLokBtn = new JRadioButton(mPrefs.getMsg().getString("DSP2_innst_lang_lok_text"));
    mEngBtn = new JRadioButton(mPrefs.getMsg().getString("DSP2_innst_lang_eng_text"));
    mNorBtn = new JRadioButton(mPrefs.getMsg().getString("DSP2_innst_lang_nor_text"));
    ButtonGroup bgroup2 = new ButtonGroup();

    JLabel lab1 = new JLabel(mPrefs.getMsg().getString("DSP2_innst_lang_msg1"));
    JLabel lab2 = new JLabel(mPrefs.getMsg().getString("DSP2_innst_lang_msg2"));

    lab1.setFont(new Font(null,Font.PLAIN,10));
    lab2.setFont(new Font(null,Font.PLAIN,10));

    lab1.setHorizontalAlignment(SwingConstants.LEFT);
    lab2.setHorizontalAlignment(SwingConstants.LEFT);

    // The display order is local, Norwegian, English, while the codes are 0 local, 1 English, 2
    // Norwegian.
    bgroup2.add(mLokBtn);
    bgroup2.add(mNorBtn);
    bgroup2.add(mEngBtn);

    lang_panel.add(mLokBtn); 
    lang_panel.add(mNorBtn); 
    lang_panel.add(mEngBtn); 

    lang_panel.add(lab1);
    lang_panel.add(lab2);

    // Language: 0 = local, 1 = English, 2 = Norwegian
    if (mPrefs.getLanguage() == 0)
    {
      mLokBtn.setSelected(true);
    }
    else if (mPrefs.getLanguage() == 1)
    {
      mEngBtn.setSelected(true);
    }
    else if (mPrefs.getLanguage() == 2)
    {
      // A stored code outside 0 to 2 leaves all three buttons unselected, and OK then leaves the
      // language unchanged.
      mNorBtn.setSelected(true);
    }


    JPanel ok_cancel = new JPanel();

    JButton ok = new JButton(mPrefs.getMsg().getString("DSP2_innst_ok_text"));
    JButton cancel = new JButton(mPrefs.getMsg().getString("DSP2_innst_cancel_text"));

    ok_cancel.add(ok);
    ok_cancel.add(cancel);

    ok.addActionListener(
    new ActionListener() 
    {
      public void actionPerformed(ActionEvent ae) 
      {
        // true saves the selections; Cancel passes false and only closes.
        closeDialog(true);
      }
    }
    );

    cancel.addActionListener(
    new ActionListener() 
    {
      public void actionPerformed(ActionEvent ae) 
      {
        closeDialog(false);
      }
    }
    );

    getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));

    getContentPane().add(mtd_panel);
    getContentPane().add(lang_panel);
    getContentPane().add(Box.createRigidArea(new Dimension(0, 10)));
    getContentPane().add(ok_cancel);

    // All panels share the main background so the dialog looks like one surface.
    getContentPane().setBackground(mPrefs.getMainBGColor());
    mtd_panel.setBackground(mPrefs.getMainBGColor());
    mtd_btn_panel.setBackground(mPrefs.getMainBGColor());
    lang_panel.setBackground(mPrefs.getMainBGColor());
    ok_cancel.setBackground(mPrefs.getMainBGColor());

    // Let Enter press the focused button
    InputMap b1InputMap = ok.getInputMap();
    if (b1InputMap != null)
    {
      // Binds Enter in the button's focused input map to the same press and release actions as the
      // space bar, so Enter presses whichever button has focus.
      b1InputMap.put(KeyStroke.getKeyStroke
	             (KeyEvent.VK_ENTER, 0, false), "pressed");
      b1InputMap.put(KeyStroke.getKeyStroke
	             (KeyEvent.VK_ENTER, 0, true), "released");
    }

    InputMap b2InputMap = cancel.getInputMap();
    if (b2InputMap != null)
    {
      b2InputMap.put(KeyStroke.getKeyStroke
	             (KeyEvent.VK_ENTER, 0, false), "pressed");
      b2InputMap.put(KeyStroke.getKeyStroke
	             (KeyEvent.VK_ENTER, 0, true), "released");
    }

    pack();
    // A fixed size after pack replaces the packed size.
    setSize(new Dimension(320, 360));
    setLocationRelativeTo(null);
  }
  
  /**
   * With verdi true the radio choices are written to Prefs before disposing; with a null Prefs
   * nothing is written.
   */
  public void closeDialog(boolean verdi) 
  {
    if (mPrefs != null && verdi)
    {
      if (mMTDMonoBtn.isSelected())
      {
        mPrefs.setMTDStereo(false);
      }
      else if (mMTDStereoBtn.isSelected())
      {
        mPrefs.setMTDStereo(true);
      }

      if (mLokBtn.isSelected())
      {
        mPrefs.setLanguage(0);
      }
      else if (mEngBtn.isSelected())
      {
        mPrefs.setLanguage(1);
      }
      else if (mNorBtn.isSelected())
      {
        mPrefs.setLanguage(2);
      }

      // Called on every OK, whether or not the language changed.
      mPrefs.getDSP2().updateLanguage();
    }
    dispose();
  }
}
