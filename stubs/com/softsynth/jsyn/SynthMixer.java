// Stand-in for the JSyn synthesis library (com.softsynth.jsyn): each output is the sum of the
// inputs times their gain.
package com.softsynth.jsyn;

public class SynthMixer extends SynthUnit {
  private final SynthInput[] inputs;
  private final double[][] gains;
  private final SynthOutput output;

  public SynthMixer(int numInputs, int numOutputs) {
    inputs = new SynthInput[numInputs];
    for (int i = 0; i < numInputs; i++) inputs[i] = new SynthInput(1);
    gains = new double[numInputs][numOutputs];
    output = new SynthOutput(this, numOutputs);
  }

  public void connectInput(int i, SynthOutput out, int outPart) { out.connect(outPart, inputs[i], 0); }

  public void connectOutput(int j, SynthInput in, int inPart) { output.connect(j, in, inPart); }

  public void setGain(int i, int j, double gain) { gains[i][j] = gain; }

  protected void compute() {
    for (int j = 0; j < output.values.length; j++) {
      double sum = 0;
      for (int i = 0; i < inputs.length; i++) sum += inputs[i].get(0) * gains[i][j];
      output.values[j] = sum;
    }
  }
}
