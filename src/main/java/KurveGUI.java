import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.swing.SwingUtilities;

/**
 * Tgr hand om tegnrelaterte funksjonar og musinteraksjon p kurva
 * Dette er s.k. Helper Class
 */
public class KurveGUI
{
  //*********************************************
  // Attributter
  //*********************************************
  protected Kurve mKurve = null;

  /**
   * Used only by sjekkMouseDragged to convert pixels back to curve x. Painting and hit tests use
   * the mW/duration scale.
   */
  private double mScale = 1.0;
  private int mX = 0;
  private int mY = 0;
  private int mW = 0;
  private int mH = 0;

  //*********************************************
  // Innkapslinger
  //*********************************************

  public Kurve getKurve() {
    return mKurve;
  }

  //*********************************************
  // Konstruksjon
  //*********************************************

  /**
   * Konstruerer eit KurveGUI-objekt
   * Scale settes til 1
   * @param kurve Kurve
   * @param x int
   * @param y int
   * @param w int
   * @param h int
   */
  KurveGUI(Kurve kurve, int x, int y, int w, int h) {
    mKurve = kurve;
    // The area is shrunk by one pixel on the left and top, likely so points do not cover the frame
    // border.
    this.mX = x+1;
    this.mY = y+1;
    this.mW = w-1;
    this.mH = h-1;
  }

  //*********************************************
  // Paint
  //*********************************************

  /**
   * Teiknar kurva
   * @param g2 Graphics2D
   */
  public void paint(Graphics2D g2) {
    if (!mKurve.isSelected()) {
      return;
    }

/*
 |                                                 Grafvindauget
 |                     (mX,mY)----------------------
 |                      |  |              |        |
 |              mH      |  |--(xk,yk      |        |
 |                       --------mW-------        |
 |                                                 |
 |                                                 |
 |                (0,0)|                           |
 |                _______________________________
 |
*/


//**** Koordinatsystemvindauge 2D ****
    Point2D.Double mScaleXY = new Point2D.Double(0, 0);
    // Pixels per x unit: width 400 and duration 8 give 50. Duration 0 (fewer than two points)
    // makes this infinite.
    mScaleXY.x = mW/mKurve.getVarighet();
    mScaleXY.y = mH/(mKurve.getMaxY()-mKurve.getMinY());

//**** Teikn kurve ****
    for (int i = 0; i < mKurve.getSize(); i++) {
      double xk = mKurve.get(i).x*mScaleXY.x;
      double yk = (mKurve.get(i).y-mKurve.getMinY())*mScaleXY.y;

      double xg = mX+xk;
      // Screen y grows downward, so the value height is subtracted from the bottom edge mY+mH.
      double yg = mY+(mH-yk);

      //Teikn linje- hvis ikkje siste knutepunkt
      if(i < mKurve.getSize()-1){
        double xk2 = mKurve.get(i+1).x*mScaleXY.x;
        double yk2 = (mKurve.get(i+1).y-mKurve.getMinY())*mScaleXY.y;

        double xg2 = mX+xk2;
        double yg2 = mY+(mH-yk2);

        Line2D.Double line = new Line2D.Double(xg, yg, xg2, yg2);

        g2.setPaint(mKurve.getColor());
        g2.draw(line);
      }

      //Teikn punkt
      Rectangle2D.Double rectangle = new Rectangle2D.Double(
        xg-mToleranse, yg-mToleranse, mToleranse*2, mToleranse*2);

      g2.setPaint(mKurve.getColor());
      g2.fill(rectangle);
      g2.draw(rectangle);

      //Teikn verdi hvis kurvetekst
      if(mPosIdx == i){
        //"x, y"
        String punktverdi = new StringBuffer().
          append(Utils.dtrunc(mKurve.get(i).x, DECIMALS)).
          append(",").
          append(Utils.dtrunc(mKurve.get(i).y, DECIMALS)).toString();

        g2.setPaint(Color.black);
        g2.setFont(mFontPlain9);

        double xgr   = xg+mToleranse+5;
        double xgrMax= mW-50;
        double xTekst= (int)xgr<xgrMax?xgr:xg-50;
        // Labels go right of and below the point. Near the right or bottom edge they flip to the
        // left or above, so they stay visible.
        double yTekst= (int)(yg+mToleranse-3)<mH?yg+mToleranse-3:yg-3;
        g2.drawString(punktverdi, (int)xTekst, (int)yTekst);
      }
    }
  }

  //*********************************************
  // Hjelpefunksjoner
  //*********************************************

  /**
   * Sjekker om nokon av punkta i kurva er inne i toleranse frå musepeikaren
   * Gjev da indeksen til punktet, elles -1
   * @param mouseX double
   * @param mouseY double
   * @param kurve Kurve
   * @param mScaleXY Point2D.Double
   * @return int
   */
  private int isOnRectangle(double mouseX, double mouseY, Kurve kurve, Point2D.Double mScaleXY) {
    int size = kurve.getSize();

    // Returns the first point hit; when two squares overlap, the lower index wins.
    for (int i = 0; i < size; i++) {
      double xk = kurve.get(i).x*mScaleXY.x;
      double yk = (kurve.get(i).y-kurve.getMinY())*mScaleXY.y;

      double xg = mX+xk;
      double yg = mY+(mH-yk);

      //Teikn punkt
      Rectangle2D.Double rectangle = new Rectangle2D.Double(0, 0, 0, 0);
      rectangle.setRect(xg-mToleranse, yg-mToleranse, mToleranse*2, mToleranse*2);

      if (rectangle.contains(mouseX, mouseY)) {
        return i;  //position
      }
    }
    return -1;  //not found
  }

  /**
   * Sjekker om nokon av linjestykka mellom punkta i kurva er inne i toleranse frå musepeikaren
   * Gjev da indeksen til linjestykket, elles -1
   * @param mouseX double
   * @param mouseY double
   * @param kurve Kurve
   * @param mScaleXY Point2D.Double
   * @return int
   */
  private int isOnLine(double mouseX, double mouseY, Kurve kurve, Point2D.Double mScaleXY) {
    int size = kurve.getSize();

    for (int i = 0; i < size-1; i++) {
      double xk = kurve.get(i).x*mScaleXY.x;
      double yk = (kurve.get(i).y-kurve.getMinY())*mScaleXY.y;

      double xk2 = kurve.get(i+1).x*mScaleXY.x;
      double yk2 = (kurve.get(i+1).y-kurve.getMinY())*mScaleXY.y;

      double xg = mX+xk;
      double yg = mY+(mH-yk);

      double xg2 = mX+xk2;
      double yg2 = mY+(mH-yk2);

      Line2D.Double line = new Line2D.Double(xg, yg, xg2, yg2);

      // Hit when the pointer is closer than mToleranse pixels to the segment; the index is that of
      // the segment's left point.
      if (line.ptSegDist(mouseX, mouseY) < mToleranse) {
        return i; //position
      }
    }
    return -1;  //not found
  }

  //*********************************************
  // Check muserørsler/klikk
  //*********************************************

  /**
   * Markerer punktet under musepeikaren slik at verdien vert vist
   * Gjev true viss visninga må oppdaterast
   * @param e MouseEvent
   * @return boolean
   */
  public boolean sjekkMouseMoved(MouseEvent e) {
    double mouseX = e.getX();
    double mouseY = e.getY();

    Point2D.Double mScaleXY = new Point2D.Double(0, 0);
    mScaleXY.x = mW/mKurve.getVarighet();
    mScaleXY.y = mH/(mKurve.getMaxY()-mKurve.getMinY());

    int pos = -1;

    //on Rectangle
    pos = isOnRectangle(mouseX, mouseY, mKurve, mScaleXY);
    if (pos >= 0) {
      mPosIdx = pos;

      return true;
    }

    //else
    //earlier Rectangle-enki
    if (mPosIdx >= 0) {
      mPosIdx = -1;

      return true;
    }

    //else
    return false;
  }

  //*********************************************
  // Musklikk
  //*********************************************

  /**
   * Legg til, endre eller fjern verdier i ei kurve
   * Viss ikkje noen musklikk skal nuller vi mPunktIdx, 
   * slik at vi ved dragged-events vil slepe punkt mellom linje-punkt 
   * @param e MouseEvent
   * @param okDragged boolean
   * @return boolean
   */
  public boolean sjekkMousePressed(MouseEvent e, boolean okDragged){
    double mouseX = e.getX();
    double mouseY = e.getY();

    //Vi skal ikkje slepe noe punkt idx som ikkje eksisterer
    mPunktIdx = -1;

//**** Koordinatsystemvindauge 2D ****
    Point2D.Double mScaleXY = new Point2D.Double(0, 0);
    mScaleXY.x = mW/mKurve.getVarighet();
    mScaleXY.y = mH/(mKurve.getMaxY()-mKurve.getMinY());

    int pos = -1;

    //on Rectangle
    pos = isOnRectangle(mouseX, mouseY, mKurve, mScaleXY);
    if (pos >= 0) {
      // In drag mode or with another button, the press removes an inner point instead of setting
      // its value.
      if(!okDragged && SwingUtilities.isLeftMouseButton(e)){
        //system x-koord
        double x = mouseX-mX;
        //system y-koord
        double y = mH-(mouseY-mY);

        //kurve koordinatar...
        //hjelpevariablar fr å kunne avrunde
        double x1 = (x/mScaleXY.x);
        double y1 = ((y/mScaleXY.y)+mKurve.getMinY());

        double x2 = Utils.dtrunc(x1, DECIMALS);
        double y2 = Utils.dtrunc(y1, DECIMALS);

        //Fyrste og siste punkt kan berre endre Y-verdi
        if (pos > 0 && pos < mKurve.getSize()-1) {
          mKurve.endre(pos, x2, y2);
        }
        else {
          double xAct = mKurve.get(pos).x;
          mKurve.endre(pos, xAct, y2);
        }
        mMoved = true; // the press changed the point, so the release posts the edit
      }
      else if (mKurve.getSize() > 2 && pos > 0 && pos < mKurve.getSize()-1) {
        //Fjern punktidx
        mKurve.fjern(pos);
      }

      //Sleper dette punktet vidare
      mPunktIdx = pos;

      return true;
    }

    pos = -1;

    //on Line
    pos = isOnLine(mouseX, mouseY, mKurve, mScaleXY);
    if (pos >= 0) {
      if (SwingUtilities.isLeftMouseButton(e)) {
        //system x-koord
        double x = mouseX-mX;
        //system y-koord
        double y = mH-(mouseY-mY);

        //kurve koordinatar...
        //hjelpevariablar fr å kunne avrunde
        double x1 = (x/mScaleXY.x);
        double y1 = ((y/mScaleXY.y)+mKurve.getMinY());

        double x2 = Utils.dtrunc(x1, DECIMALS);
        double y2 = Utils.dtrunc(y1, DECIMALS);

        //Legg til ei lina edit
        mKurve.leggTilEkstra(pos+1, x2, y2);

        //Sleper dette punktet vidare
        mPunktIdx = pos+1;
      }

      return true;
    }

    //else
    return false;
  }

  //Ser verdien til den forje pressa muspeikaren
  private int mPunktIdx = -1;
  //Ynsker muspeikar over eit punkt for  vise verdien
  private int mPosIdx = -1;

  private boolean mMoved = false;

  //*********************************************
  // Dragged menke
  //*********************************************

  /**
   * Flytte eit markert punkt i ei kurve
   * @param e MouseEvent
   * @return boolean
   */
  public boolean sjekkMouseDragged(MouseEvent e){
    if (!SwingUtilities.isLeftMouseButton(e)) {
      return false;
    }

    //Hvis vare ein for raskt bevegd musa i grafvinduet
    double mouseX = e.getX();

    double mouseY = e.getY();

    if (mouseX < 0) {
      mouseX = 0;
    }
    // Pixels past the curve end snap one pixel inside it, so the following check still accepts the
    // drag.
    if ( ((mouseX-mX)/mScale) >= mKurve.getVarighet() ) {
      mouseX = (mKurve.getVarighet()*mScale)+mX -1;
    }

    if (mPunktIdx >= 0 && mouseX >= 0 && ((mouseX-mX)/mScale) < mKurve.getVarighet()) {
      //Viss ikkje trykk
      //forrige trykt punkt gjennom mPunktIdx

      //**** Koordinatsystemvindauge 2D ****
      Point2D.Double mScaleXY = new Point2D.Double(0, 0);
      mScaleXY.x = mW/mKurve.getVarighet();
      mScaleXY.y = mH/(mKurve.getMaxY()-mKurve.getMinY());

      //system x-koord
      double x = mouseX-mX;
      //system y-koord
      double y = mH-(mouseY-mY);

      //kurve koordinatar...
      //hjelpevariablar fr å kunne avrunde
      double x1 = (x/mScaleXY.x);
      double y1 = ((y/mScaleXY.y)+mKurve.getMinY());

      //X kan ikkje bli mindre enn 0
      if (x1 < 0.0){
        x1 = 0.0;
      }
      //verdien i punktIdx
      //kan ikkje bevege x-verdiar som er utafor punktliste.
      if (mPunktIdx >= 0 && x1 >= 0.0){
        double x2 = Utils.dtrunc(x1, DECIMALS);
        double y2 = Utils.dtrunc(y1, DECIMALS);

        //X-verdiane kan ikkje bevege seg forbi nabopunkt
        if (x2 > mKurve.get(mPunktIdx + 1).x){
          x2 = mKurve.get(mPunktIdx + 1).x - 0.0001;
        }
        if (x2 < mKurve.get(mPunktIdx - 1).x){
          x2 = mKurve.get(mPunktIdx - 1).x + 0.0001;
        }

        //Fyrste og siste punkt kan berre endre Y-verdi
        if (mPunktIdx > 0 && mPunktIdx < mKurve.getSize()-1) {
          mKurve.endre(mPunktIdx, x2, y2);
        }
        else {
          double xAct = mKurve.get(mPunktIdx).x;
          mKurve.endre(mPunktIdx, xAct, y2);
        }

        //Undo
        mMoved = true;

        return true;
      }
    }

    //else
    return false;
  }

  //*********************************************
  // Global slutt pr musup
  //*********************************************

  public void sjekkMouseReleased(MouseEvent e) {
    //Undo
    //Sjekk om musknapp blitt sleppt
    //SJEKK
    //- er kurva flytta/moved
    //- postEdit ChangeNodeEdit viss mMoved

    // Only a release that ends a press or drag of a point re-applies its current value, so endre
    // finishes and posts the pending edit.
    if (mMoved) {
      mKurve.setChangeIsDone(true);
      mKurve.endre(mPunktIdx, mKurve.get(mPunktIdx).x, mKurve.get(mPunktIdx).y);
    }

    //Gjer musidx til utanfor intervall
    mPunktIdx = -1;

    //Musknapp sleppt
    mMoved = false;

  }

  //*********************************************
  // Konstanter
  //*********************************************

  private Font mFontPlain9 = new Font(null, Font.PLAIN, 9);

  /**
   * Half the side of a point's hit square, and the distance limit for hitting a line, in pixels.
   */
  private double mToleranse = 10.0;
  /**
   * Positions from the mouse are truncated to this many decimals before being stored.
   */
  private final static int DECIMALS = 4;

  //*********************************************
  // Innkapslingar
  //*********************************************

  public void setKurve(Kurve kurve) {
    mKurve = kurve;
  }

  public double getScale() {
    return mScale;
  }

  public void setScale(double scale) {
    mScale = scale;
  }

  public double getX() {
    return mX;
  }

  public void setX(int x) {
    mX = x;
  }

  public double getY() {
    return mY;
  }

  public void setY(int y) {
    mY = y;
  }

  public double getW() {
    return mW;
  }

  public void setW(int w) {
    mW = w;
  }

  public double getH() {
    return mH;
  }

  public void setH(int h) {
    mH = h;
  }

  public void setToleranse(int toleranse) {
    mToleranse = toleranse;
  }
}
