/**
   Parameter
   <p>
   Parametre i klassen:
   <p> private String mName="" ; navn.
   <p> private double mVal=0; verdi
   <p> private double mMin=0, mMax=0; grenser for val
*/

public class Parameter {

  private String mName="";
  private double mVal=0;
  private double mMin=0, mMax=0;

  public String getName() { return mName; }
  public double getVal() { return mVal; }
  public double getMin() { return mMin; }
  public double getMax() { return mMax; }

// konstruktorer
  Parameter(String name, double val) { mName = name; mVal = val; }
  Parameter(String name, double val, double min, double max) {
    mName = name; mVal = val; mMin = min; mMax = max;
  }
// set Val
  public void setVal(double val) { mVal = val; }

} // class Parameter
