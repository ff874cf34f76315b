// Stand-in for the JSyn synthesis library (com.softsynth.jsyn): a unit output of one or more
// parts, holding the values of the current frame.
package com.softsynth.jsyn;

public class SynthOutput {
  private final SynthUnit owner;
  final double[] values;

  SynthOutput(SynthUnit owner, int parts) {
    this.owner = owner;
    values = new double[parts];
  }

  public void connect(SynthInput input) { connect(0, input, 0); }

  public void connect(int outPart, SynthInput input, int inPart) { input.connect(this, outPart, inPart); }

  double get(int part) {
    owner.pull();
    return values[part];
  }
}
