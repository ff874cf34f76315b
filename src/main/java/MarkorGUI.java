/*
 * Draws a Markor on a Graphics2D: a downward triangle at each position, a line down from it, and a
 * translucent band between the two. Positions are in marker units and are multiplied by mScale to
 * get pixels, so setScale must match the view that the marker values come from.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;

/**
   Grafikk for Markor (to verdier)
*/

public class MarkorGUI {

  private Markor mMarkor=null;
  private double mScale = 1.0;

  private int mSelSize = 10;
  private int mX=0, mY=0,mW=0, mH=0;

  private Color mColor = Color.orange;
  public Markor getMarkor() { return mMarkor; }
  public double getScale() { return mScale; }
  public int getSelSize() { return mSelSize; }


// Konstruktor

  public MarkorGUI(Markor markor, int ulx, int uly, int breidde, int hoeyde) {
    setMarkor(markor);
    // Shrinks the given rectangle by one pixel; only mH is used while painting, to end the lines.
    mX=ulx+1; mY=uly+1; mW=breidde-1; mH=hoeyde-1;
  }


// tegner en trekant for hver verdi, linjer ned fra dem og et skyggelagt område mellom
public void paint(Graphics2D g) {

  if(mMarkor==null) return; // ingen markør

  // Example: from 2.5 with scale 100 gives w1 = 250 and a triangle at x 245, 255, 250 from y 1
  // down to y 10, since mSelSize/2 is integer 5.
  double w1 = (int)(mMarkor.getFraVerdi()*mScale);
  double w2 = (int)(mMarkor.getTilVerdi()*mScale);

// trekant for fra-verdien
  int[] xPoints = { (int)(w1-mSelSize/2),(int)(w1+mSelSize/2), (int)w1 };
  int[] yPoints = { 1, 1, mSelSize };
  g.setPaint(mColor);
 GeneralPath star = new GeneralPath(0, xPoints.length);
 star.moveTo(xPoints[0], yPoints[0]);
 for(int i=1; i<xPoints.length; i++) star.lineTo(xPoints[i],yPoints[i]);
 star.closePath();
 g.fill(star);

// trekant for til-verdien
int[] xPoints2 = { (int)(w2-mSelSize/2),(int)(w2+mSelSize/2), (int)w2 };
 int[] yPoints2 = { 1, 1, mSelSize };
g.setPaint(mColor);
 GeneralPath star2 = new GeneralPath(0, xPoints2.length);
 star2.moveTo(xPoints2[0], yPoints2[0]);
 for(int i2=1; i2<xPoints2.length; i2++) star2.lineTo(xPoints2[i2],yPoints2[i2]);
 star2.closePath();
 g.fill(star2);

// linje for fra-verdien
  double wFra=mMarkor.getFraVerdi()*mScale-(mSelSize/2);
  g.setPaint(mColor);
 g.draw(new Line2D.Double(wFra+mSelSize/2,mSelSize-1,wFra+mSelSize/2, mH-2));

// linje for til-verdien
  double wTil=mMarkor.getTilVerdi()*mScale-(mSelSize/2);
  g.draw(new Line2D.Double(wTil+mSelSize/2,mSelSize-1,wTil+mSelSize/2, mH-2));

// skyggelagt område mellom verdiene
 g.setColor(new Color((float).8, (float).5, (float).2, (float).2));
 // Fill with alpha 0.2 from the from-line to the to-line, below the triangles.
 g.fillRect((int)(wFra+mSelSize/2), mSelSize, (int)(wTil-wFra), mH-mSelSize-2);

}

public void setMarkor(Markor markor) { mMarkor=markor; }

public void setScale(double s) {
    mScale=s;
    // A zero or negative scale falls back to 1.0.
    if(mScale<=0) {
        mScale=1.0;
    }
  }

public void setH(int h) { mH=h; }

/**
 * new Color(int) makes an opaque colour, so any alpha in the argument is dropped.
 */
public void setColor(Color color) { mColor = new Color(color.getRGB()); }

} // class MarkorGUI
