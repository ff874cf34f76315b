// Stand-in for the JSyn synthesis library (com.softsynth.jsyn): the sound device. It has a
// two-part input and sends nothing anywhere.
package com.softsynth.jsyn;

public class LineOut extends SynthUnit {
  public SynthInput input = new SynthInput(2);

  protected void compute() { }
}
