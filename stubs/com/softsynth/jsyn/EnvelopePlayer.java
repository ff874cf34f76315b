// Stand-in for the JSyn synthesis library (com.softsynth.jsyn): plays an envelope from its
// start tick.
package com.softsynth.jsyn;

public class EnvelopePlayer extends SynthUnit {
  public class EnvelopePort {
    private SynthEnvelope envelope;

    public void queue(SynthEnvelope env) { envelope = env; }
  }

  public EnvelopePort envelopePort = new EnvelopePort();
  public SynthOutput output = new SynthOutput(this, 1);

  protected void compute() {
    if (envelopePort.envelope == null) return;
    double t = (Synth.frame - (long) startTick * Synth.FRAMES_PER_TICK) / Synth.frameRate;
    output.values[0] = envelopePort.envelope.valueAt(t);
  }
}
