import javax.swing.JSlider;

/**
 * A JSlider over a double range [min, max], laid out on 1000 int steps. The double value is kept
 * as given until the knob is moved, so an untouched slider gives back its parameter's exact value.
 * getName() is the parameter name. klammerIPlads makes the knob snap to the tick marks.
 */
class DoubleJSlider extends JSlider {
  private static final int STEG = 1000;
  private double mMin, mMax, mVal;
  private int mIntVal;

  DoubleJSlider(String name, double val, double min, double max, boolean klammerIPlads) {
    super(0, STEG, 0);
    mMin = min;
    mMax = max;
    setName(name);
    setSnapToTicks(klammerIPlads);
    setDoubleValue(val);
  }

  private int tilInt(double val) {
    // An empty or inverted range puts the knob at 0.
    if(mMax <= mMin) return 0;
    // Clamped to 0..STEG. For example, range 0..2 with value 0.5 gives step 250.
    return Math.max(0, Math.min(STEG, (int)Math.round((val-mMin)*STEG/(mMax-mMin))));
  }

  public double getDoubleValue() {
    // The knob has been moved since the value was set: the value follows the knob.
    if(getValue() != mIntVal) {
      mIntVal = getValue();
      // For example, range 0..2 with the knob at step 250 gives 0.5.
      mVal = mMin + mIntVal*(mMax-mMin)/STEG;
    }
    return mVal;
  }

  public void setDoubleValue(double val) {
    mVal = val;
    mIntVal = tilInt(val);
    setValue(mIntVal);
  }

  /**
   * Enough decimals to show one step of the slider: range 2 gives "0.###", range 860 gives "0.#".
   */
  public String getDecFormat() {
    String format = "0.";
    // A step of 0, from an empty range, stops the loop at once and gives "0".
    for(double steg = (mMax-mMin)/STEG; (steg > 0.0) && (steg < 0.95); steg *= 10) format += "#";
    return format.equals("0.") ? "0" : format;
  }
}
