/*
 * Holds a selection marker as two positions, from and to, each clamped to be non-negative, and
 * notifies observers with the argument "markor" after every change.
 */
import java.util.Observable;

/**
   Markor (to verdier: fra og til)
*/

class Markor extends Observable {

  double mFraVerdi = 0.;
  double mTilVerdi = 0.;

  public double getFraVerdi() { return mFraVerdi; }
  public double getTilVerdi() { return mTilVerdi; }

// setter begge verdiene; negative verdier blir 0
  public void setVerdi(double d) {
    // From and to are not ordered against each other, so from may end up greater than to.
    mFraVerdi = d;
    if (mFraVerdi<0) mFraVerdi = 0.;
    mTilVerdi = d;
    if (mTilVerdi<0) mTilVerdi = 0.;
    setChanged();
    notifyObservers("markor");
  }

  public void setFraVerdi(double d) {
    mFraVerdi = d;
    if (mFraVerdi<0) mFraVerdi = 0.;
    setChanged();
    notifyObservers("markor");
  }

  public void setTilVerdi(double d) {
    mTilVerdi = d;
    if (mTilVerdi<0) mTilVerdi = 0.;
    setChanged();
    notifyObservers("markor");
  }

} // class Markor
