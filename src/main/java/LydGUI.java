import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.LinkedList;

/**
 * Draws one sound object as a waveform with its frame, curves and text. In the project net it
 * shows the amplitude and pan curves; in a dialog it shows every curve of the sound.
 */
public class LydGUI 
{

  private Lyd mLyd = null;

  // Features
  private boolean mVisNavn = true;
  private boolean mVisRamme = true;

  private Color mFGColor = Utils.mDarkGrey;
  private Color mBGColor = Color.white;

  private double mScale = 1.0;
  /**
   * Pixels of slack around the frame and curves that still count as a hit.
   */
  private int mToleranse = 6;

  private int mX = 0;
  private int mY = 0;
  private int mW = 0;
  private int mH = 0;

  private KurveGUI mAmpGUI = null;    // Kurve-objekter hvis ikke dialog
  private KurveGUI mPanGUI = null;    // -"-

  /**
   * Only made in dialog mode; it stays null otherwise, so methods that use it assume dialog mode.
   */
  private LinkedList mKurveGUIListe = null;  // KurveGUI objekter hvis dialog

  private boolean mIsDialog = false;
  private boolean mVisKurver = true;

  /**
   * Index in mKurveGUIListe of the curve being dragged, or -1 when none is. It is set on press and
   * cleared on release.
   */
  private int mKurveIdx = -1;

  private boolean mUseAmp = false;
  private boolean mUsePan = false;

  // Faste ressurser
  private Font mFontPlain9 = new Font(null,Font.PLAIN,9);
  private Stroke mStroke1 = new BasicStroke(1.0f);
  private Stroke mStroke2 = new BasicStroke(
    1.0f,BasicStroke.CAP_BUTT,BasicStroke.JOIN_BEVEL,0.0f,new float[]{4.0f},0.0f);

  //-----------------------------------------------------------------------------------------------
  // Get metodene (Lydobjektgui)
  //-----------------------------------------------------------------------------------------------

  // Get Lydobjekt 
  public Lyd getLyd() { return(mLyd); }

  // Zoom faktor
  public double getScale() { return(mScale); }

  // Posisjon og størrelse
  public double getW() { return(mW); }
  public double getH() { return(mH); }
  public double getX() { return(mX); }
  public double getY() { return(mY); }

  //-----------------------------------------------------------------------------------------------
  // Konstruktør (Lydobjektgui)
  // Figuren forskyves 1 pixel i forhold til rammen
  //-----------------------------------------------------------------------------------------------
  LydGUI(Lyd lyd, int x, int y, int w, int h, boolean isDialog, boolean visKurver)
  { 
    // Lagre lydobjekt
    mLyd = lyd;

    // Initier figurstørrelse med rammestørrelse
    mX = x+1;
    mY = y+1;
    mW = w-1;
    mH = h-1;  

    // Lagre instruks om dette er en tilkoblingsdialog eller ikke
    mIsDialog = isDialog;

    // Lagre instruks om kurver skal være synlige
    mVisKurver = visKurver;

    // Hvilke gui objekter trenger vi?
    if (!mIsDialog)
    {
      // Dette er et prosjektnettobjekt
      // Amplitudekurve og panorameringskurve
      mAmpGUI = new KurveGUI(mLyd.getAmpKurve(),x,y,w,h);
      mPanGUI = new KurveGUI(mLyd.getPanKurve(),x,y,w,h);

      // Endre toleranse
      mAmpGUI.setToleranse(mToleranse);
      mPanGUI.setToleranse(mToleranse);
    }
    else
    {
      // Dette er et dialog-vindu
      mKurveGUIListe = new LinkedList();
    }

  } // konstruktør (Lydobjekt)

  //-----------------------------------------------------------------------------------------------
  // Tegn view planet (gjelder alle)
  //-----------------------------------------------------------------------------------------------
  public void paint(Graphics2D g,boolean inverted,boolean useAmp,boolean usePan)
  {

    // Noe å tegne på??
    if ((mW <= 0) || (mH <= 0))
      return;

    // The flags are kept so the mouse handlers use the same curve choice as the last paint.
    mUseAmp = useAmp;
    mUsePan = usePan;

    // Sett farger avhengig av inverterte verdier
    if (inverted)
    {
      setForeground(Color.white);
      if (mIsDialog)
        setBackground(Utils.mDarkGrey);
      else
        setBackground(Color.pink);
    }
    else
    {
      setForeground(Utils.mDarkGrey);
      setBackground(Color.white);
    }
    // The colours have to be set before the clear, since the background colour is read here.
    g.setBackground(mBGColor);
    g.clearRect(mX,mY,mW,mH);

    // Tegn alle figurer
    // Rekkefølge er her viktig, den som står sist blir mest synlig!
    paintLyd(g);
    paintXAxis(g);
    paintKurver(g);
    paintRamme(g);
    paintTekst(g);

  } // paint (Lydobjekt)

  //-----------------------------------------------------------------------------------------------
  // Tegn selve lydfiguren
  //-----------------------------------------------------------------------------------------------
  public void paintLyd(Graphics2D g)
  {
    int i;
    int x;
    double skalerYAkse;
    int inc;
    int sampleMin,sampleMax;
    int yMax,yMin;

    // Er lyd satt???
    if ((mLyd == null) || (mLyd.getMaxVal() <= 0))
      return;

    // Pennvalg
    g.setStroke(mStroke1);
    g.setPaint(mFGColor);

    // Beregn økning i x for hvert sample, slik at hele x-aksen blir brukt
    // 1 pixel = antall sample
    x = mX;
    // Half the height covers the largest absolute sample value. With mH=100 and max 32767, one
    // unit is about 0.0015 px.
    skalerYAkse = (double)mH/(2*mLyd.getMaxVal());
    inc = 1;
    // Samples per pixel column, rounded up so the columns never run past the width. 100000
    // samples over 400 px gives 250; fewer samples than pixels gives 1.
    if (mW > 0)
      inc = (mLyd.getNSamples()+mW-1)/mW;
    if (inc <= 0)
      inc = 1;

    g.getClipBounds();

    i = 0;
    // The last two steps of samples are left out, so the reads in finnMinMax stay inside the
    // sound.
    while (i < mLyd.getNSamples()-inc*2)
    {

      // Regn ut første y verdi
      sampleMax = finnMinMax(i,i+inc,true);
      sampleMin = finnMinMax(i,i+inc,false);
      // Positive samples are drawn below the axis here, because y grows downward and the value is
      // added.
      yMax = (int)(mY+mH/2+sampleMax*skalerYAkse);
      yMin = (int)(mY+mH/2+sampleMin*skalerYAkse);

      // Klamp
      if (yMax > mY+mH)
        yMax = mY+mH;

      if (yMin < mY)
        yMin = mY;

      // Tegn linje
      g.drawLine(x,yMax,x,yMin);

      // Klart for neste sample
      i += inc;
      x ++;

    } // while

  } // paintLyd (Lydobjektgui)

  //-----------------------------------------------------------------------------------------------
  // Tegn x-aksen
  //-----------------------------------------------------------------------------------------------
  public void paintXAxis(Graphics2D g)
  {

    g.setStroke(mStroke2);
    g.setPaint(Color.red);
    // The zero line goes through the vertical middle of the figure.
    g.draw(new Line2D.Double(mX,mY+mH/2,mX+mW,mY+mH/2));

  } // paintXAxis (Lydobjektgui)

  //-----------------------------------------------------------------------------------------------
  // Tegn rammen
  //-----------------------------------------------------------------------------------------------
  private void paintRamme(Graphics2D g)
  {

    // Rammen synlig i dette objektet???
    if (!mVisRamme)
      return;

    // Pennvalg
    g.setStroke(mStroke1);
    g.setPaint(mFGColor);

    // Gjeldende rektangel
    g.draw(new Rectangle2D.Double(mX,mY,mW,mH));

  } // paintRamme (Lydobjektgui)

  //-----------------------------------------------------------------------------------------------
  // Tegn kurvene som er aktuelle for dette objektet!
  // Husk at mAmpGUI og mPanGUI kan være null!
  //-----------------------------------------------------------------------------------------------
  public void paintKurver(Graphics2D g)
  {
    LinkedList liste;
    KurveGUI kurveGUI;
    int i;

    // Kurver synlig ??
    if (!mVisKurver)
      return;

    // Pennvalg
    g.setStroke(mStroke1);

    // Hvilke kurver skal vises???
    if (!mIsDialog)
    {
      // Skalering og plassering

      mAmpGUI.setScale(mScale);
      mPanGUI.setScale(mScale);

      mAmpGUI.setX(mX);
      mAmpGUI.setY(mY);
      mAmpGUI.setW(mW);
      mAmpGUI.setH(mH);

      mPanGUI.setX(mX);
      mPanGUI.setY(mY);
      mPanGUI.setW(mW);
      mPanGUI.setH(mH);

      // Tegn kurver
      if (mUseAmp)
        mAmpGUI.paint(g);
      if (mUsePan)
        mPanGUI.paint(g);
    }
    else
    {

      // Dette er et dialogvindu, lag alle kurvefigurene som trengs
      if (mLyd != null)
      {

        // Rull gjennom alle kurver
        liste = mLyd.getKurveListe();
        for (i = 0 ; i < liste.size() ; i++)
        {

          // Sjekk om figurobjektet er opprettet før
          kurveGUI = getGUI((Kurve)liste.get(i));

          // Skalering og plassering
          kurveGUI.setX(mX);
          kurveGUI.setY(mY);
          kurveGUI.setW(mW);
          kurveGUI.setH(mH);

          // Tegn kurven
          kurveGUI.paint(g);

        } // for

      } // if mLyd != null

    } // else mIsDialog

  } // paintKurve (Lydobjektgui)

  //-----------------------------------------------------------------------------------------------
  // Finn KurveGUI objekt for en kurve
  // (Bare for objekter i dialogvindu)
  //-----------------------------------------------------------------------------------------------
  private KurveGUI getGUI(Kurve kurve)
  {
    // Looks up the cached figure for a curve by identity, or makes one and caches it. The list
    // grows and is never trimmed.
    KurveGUI kurveGUI,gui;
    boolean funnet;
    int w,h;
    int i;
    int x,y;

    funnet = false;
    kurveGUI = null;

    // Alle figurobjekter initieres med samme posisjon og størrelse
    // Plassering gjøres når kurvene tegnes
    w = mW;
    h = mH;
    x = 0;
    y = 0;

    // Sjekk om figurobjektet allerede er opprettet
    i = 0;
    // The comparison is by reference, so two equal but separate Kurve objects get separate
    // figures.
    while ((i < mKurveGUIListe.size()) && (!funnet))
    {
      gui = (KurveGUI)mKurveGUIListe.get(i);   
      if (gui.getKurve() == kurve)
      {
        kurveGUI = gui;
        funnet = true;
      }
      i++;
    }

    // Lag et nytt figurobjekt dersom det trengs
    if (!funnet)
    {
      kurveGUI = new KurveGUI(kurve,x,y,w,h);
      mKurveGUIListe.add(kurveGUI);
    }

    // Endre på skala og figurstørrelse
    kurveGUI.setScale(mScale);
    kurveGUI.setX(x);
    kurveGUI.setY(y);
    kurveGUI.setW(w);
    kurveGUI.setH(h);

    return(kurveGUI);

  } // getGUI (Lydobjektgui)

  //-----------------------------------------------------------------------------------------------
  // Tegn tekst
  //-----------------------------------------------------------------------------------------------
  public void paintTekst(Graphics2D g)
  {
    String tekst;
    int x;

    // Pennvalg
    g.setStroke(mStroke1);
    g.setPaint(Color.blue);
    g.setFont(mFontPlain9);

    if (mLyd != null)
    {

      // Starttidspunkt
      x = (int)(mLyd.getVarighet()*mScale);
      g.drawString(""+mLyd.getStartTime(),mX+x-30,mY+12);

      // Lydnavn
      if ((mVisNavn) && (mLyd.getNavn() != null))
      {
        tekst = mLyd.getNavn();
        g.drawString(tekst,mX+x/2-tekst.length()*3,mY+mH-5);
      }

    }

  } // paintTekst (Lydobjektgui)

  //-----------------------------------------------------------------------------------------------
  // Max/min av lyddata i et spesielt intervall
  // (Lydobjektgui)
  //-----------------------------------------------------------------------------------------------
  private int finnMinMax(int fra, int til, boolean max)
  { 
    int i;
    int minmax;

    // Er lyd satt???
    if (mLyd == null)
      return(0);

    // Finn min/max i aktuelt intervall
    minmax = 0;
    // The interval is fra..til-1; with inc=1 it holds the one sample fra.
    for (i = fra ; i < til ; i++)
    {
      if (max)
      {
        if (mLyd.getSample(i) > minmax)
          minmax = mLyd.getSample(i);
      }
      else
      {
        if (mLyd.getSample(i) < minmax)
          minmax = mLyd.getSample(i);
      }
    }

    return(minmax);

  } // finnMinMax (Lydobjektgui)

  //-----------------------------------------------------------------------------------------------
  // Er musen på oss???
  // (Lydobjektgui)
  //-----------------------------------------------------------------------------------------------
  public boolean contains(double x,double y)
  {

    // Registrer treff innenfor rammen pluss toleranse
    if (new Rectangle2D.Double(
      mX-mToleranse,mY-mToleranse,
      mW+mToleranse*2,mH+mToleranse*2).contains(x,y))
      return(true);

    return(false);

  } // contains (Lydobjektgui)

  //-----------------------------------------------------------------------------------------------
  // sjekkMouseMoved
  // -> true dersom dialogen er oppdatert
  // (Lydobjektgui)
  //-----------------------------------------------------------------------------------------------
  public boolean sjekkMouseMoved(MouseEvent e)
  {
    int i;
    KurveGUI kurveGUI = null;

    // Sjekk om musen er i nærheten av en av kurvene
    for (i = 0 ; i < mKurveGUIListe.size() ; i++)
    {
      kurveGUI = (KurveGUI)mKurveGUIListe.get(i);
      if (kurveGUI.sjekkMouseMoved(e))
        return(true);
    }

    return(false);

  } // sjekkMouseMoved (Lydobjektgui)

  //-----------------------------------------------------------------------------------------------
  // sjekkMousePress
  // En musknapp er trykket
  // -> true dersom vinduet er oppdatert
  // (Lydobjektgui)
  //-----------------------------------------------------------------------------------------------
  public boolean sjekkMousePress(MouseEvent e,boolean selected)
  {
    int i;
    KurveGUI kurveGUI;

    // Aktuell(e) kurve(r)
    if (mIsDialog)
    {
      // Dialog
      for (i = 0 ; i < mKurveGUIListe.size() ; i++)
      { 
        kurveGUI = (KurveGUI)mKurveGUIListe.get(i);

        if (kurveGUI.getKurve().isSelected())
        {
          if (kurveGUI.sjekkMousePressed(e,selected))
          {

            // Registrer at vi driver på figuren med denne kurven
            mKurveIdx = i;
            if (mLyd != null)
              mLyd.setParamEndret(true);
            return(true);
          }

        } // if kurve er selektert

      } // for

    }
    else
    {
      // Ikke dialog
      if ((mUsePan) && (mPanGUI.sjekkMousePressed(e,selected)))
      {
        return(true);
      }
      else if ((mUseAmp) && (mAmpGUI.sjekkMousePressed(e,selected)))
      {
        return(true);
      }
    }

    return(false);

  } // sjekkMousePress (Lydobjektgui)

  //-----------------------------------------------------------------------------------------------
  // sjekkMouseDragged
  // Musknappen er holdt nede og musa beveger seg
  // -> true dersom kurver er forflyttet (behov for ny repaint av view)
  // (Lydobjektgui)
  //-----------------------------------------------------------------------------------------------
  public boolean sjekkMouseDrag(MouseEvent e)
  {
    KurveGUI kurveGUI;

    // Aktuell(e) kurve(r)
    if (mIsDialog)
    {
      // Dialog
      if (mKurveIdx < 0)
        return(false);

      // Er vi allerede i gang med å forflytte en kurve?
      kurveGUI = (KurveGUI)mKurveGUIListe.get(mKurveIdx);

      // Kurven må være valgt
      if (kurveGUI.getKurve().isSelected())
      {
        if (kurveGUI.sjekkMouseDragged(e))
        {
          if (mLyd != null)
            mLyd.setParamEndret(true);
          return(true);
        }
      }

    }
    else
    {
      // Ikke dialog
      if (mPanGUI.sjekkMouseDragged(e))
        return(true);
      else if (mAmpGUI.sjekkMouseDragged(e))
        return(true);
    }

    return(false);

  } // sjekkMouseDrag (Lydobjektgui)

  //-----------------------------------------------------------------------------------------------
  // sjekkMouseRelease
  // Musknappen er sluppet
  // (Lydobjektgui)
  //-----------------------------------------------------------------------------------------------
  public void sjekkMouseRelease(MouseEvent  e)
  {
    KurveGUI kurveGUI;

    // Aktuell(e) kurve(r)
    if (mIsDialog)
    {
      // Dialog
      if ((mKurveIdx >= 0) && (mKurveIdx < mKurveGUIListe.size()))
      {
        // Er vi allerede i gang med å forflytte en kurve?
        kurveGUI = (KurveGUI)mKurveGUIListe.get(mKurveIdx);

        // Kurven må være valgt
        if (kurveGUI.getKurve().isSelected())
          kurveGUI.sjekkMouseReleased(e);
      }
    }
    else
    {
      // Ikke dialog
      mPanGUI.sjekkMouseReleased(e);
      mAmpGUI.sjekkMouseReleased(e);
    }

    // Uansett
    mKurveIdx = -1;

  } // sjekkMouseRelease (Lydobjektgui)

  //-----------------------------------------------------------------------------------------------
  // Setmetodene (Lydobjektgui)
  //-----------------------------------------------------------------------------------------------

  // Lydobjekt
  public void setLyd(Lyd lyd) { mLyd = lyd; }

  // Features
  public void setVisNavn(boolean state) { this.mVisNavn = state; }
  public void setVisRamme(boolean state) { this.mVisRamme = state; }

  // Zoomfaktor
  public void setScale(double scale) { this.mScale = scale; }

  // Posisjon og størrelse
  public void setX(int x) { this.mX = x; }
  public void setY(int y) { this.mY = y; }
  public void setW(int w) { this.mW = w; }
  public void setH(int h) { this.mH = h; }

  // Fargene
  public void setForeground(Color fg) { this.mFGColor = fg; }
  public void setBackground(Color bg) { this.mBGColor = bg; }

} // LydGUI klassen
