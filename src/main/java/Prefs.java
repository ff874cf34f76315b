/*
 * Holds application-wide settings: a DSP2 reference, stereo flag, length and track-count values,
 * language, file and help URLs, display colours and the ResourceBundle of texts. Effect classes
 * look up their names through getMsg().getString(key), so setMsg has to be called before they are
 * created or painted. Setters store values as given, with no checks.
 */
import java.awt.Color;
import java.util.ResourceBundle;

/**
   Preferanser
*/

public class Prefs {

  /**
   * Null until setDSP2 is called.
   */
  private DSP2 mDSP2 = null;

  private boolean mMTDStereo = true;

  private int mKompLen = 480;

  /**
   * Has no setter, so it stays 5.
   */
  private int mDefAntSpor = 5;

  private int	mLanguage = 0;
  private String mFileURL = null;
  private String mHelpURL = null;


// Farger
  private Color mSelectColor = Utils.mYellow;
  private Color mSporCtrlFGColor = Utils.mDarkestGrey;
  private Color mSporCtrlBGColor = Utils.mDarkGrey;
  private Color mSporFGColor = Utils.mDarkestGrey;
  private Color mSporBGColor = Utils.mLightGrey;
  private Color mSpilleMarkorColor = Utils.mYellow;
  private Color mMainBGColor = Utils.mLightestGrey;

// Tekster
  private ResourceBundle mMsg = null;

// Gets
  public DSP2 getDSP2() { return mDSP2; }

  public boolean getMTDStereo() { return mMTDStereo; }

  public int getKompLen() { return mKompLen; }

  public int getDefAntSpor() { return mDefAntSpor; }

  public int getLanguage() { return mLanguage; }
  public String getFileURL() { return mFileURL; }
  public String getHelpURL() { return mHelpURL; }

  public Color getSelectColor() { return mSelectColor; }
  public Color getSporCtrlFGColor() { return mSporCtrlFGColor; }
  public Color getSporCtrlBGColor() { return mSporCtrlBGColor; }
  public Color getSporFGColor() { return mSporFGColor; }
  public Color getSporBGColor() { return mSporBGColor; }
  public Color getSpilleMarkorColor() { return mSpilleMarkorColor; }
  public Color getMainBGColor() { return mMainBGColor; }

  /**
   * Returns null until setMsg has been called; any getString lookup on it would then throw
   * NullPointerException.
   */
  public ResourceBundle getMsg() { return mMsg; }

// Sets
  public void setDSP2(DSP2 dsp2) { mDSP2 = dsp2; }

  public void setMTDStereo(boolean b) { mMTDStereo = b; }

  public void setKompLen(int l) { mKompLen = l; }

  public void setLanguage(int i) { mLanguage = i; }
  public void setFileURL(String url) { mFileURL = url; }
  public void setHelpURL(String url) { mHelpURL = url; }

  public void setSelectColor(Color color) { mSelectColor = color; }
  public void setSporCtrlFGColor(Color color) { mSporCtrlFGColor = color; }
  public void setSporCtrlBGColor(Color color) { mSporCtrlBGColor = color; }
  public void setSporFGColor(Color color) { mSporFGColor = color; }
  public void setSporBGColor(Color color) { mSporBGColor = color; }
  public void setSpilleMarkorColor(Color color) { mSpilleMarkorColor = color; }
  public void setMainBGColor(Color color) { mMainBGColor = color; }

  public void setMsg(ResourceBundle msg) { mMsg = msg; }

} // class Prefs
