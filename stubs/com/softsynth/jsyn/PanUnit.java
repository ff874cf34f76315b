// Stand-in for the JSyn synthesis library (com.softsynth.jsyn): splits its input into left
// (part 0) and right (part 1) by `pan`, -1 left to +1 right.
package com.softsynth.jsyn;

public class PanUnit extends SynthUnit {
  public SynthInput input = new SynthInput(1);
  public SynthInput pan = new SynthInput(1);
  public SynthOutput output = new SynthOutput(this, 2);

  protected void compute() {
    double in = input.get(0);
    double p = pan.get(0);
    output.values[0] = in * (1 - p) / 2;
    output.values[1] = in * (1 + p) / 2;
  }
}
