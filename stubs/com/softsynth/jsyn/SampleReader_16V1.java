// Stand-in for the JSyn synthesis library (com.softsynth.jsyn): reads queued mono 16-bit
// samples at `rate` frames a second, times `amplitude`.
package com.softsynth.jsyn;

import java.util.ArrayList;
import java.util.List;

public class SampleReader_16V1 extends SynthUnit {
  private static class Block {
    int tick;
    SynthSample sample;
    double pos;
    int end;
  }

  public class SamplePort {
    private final List<Block> blocks = new ArrayList<>();

    public void queue(int tick, SynthSample sample, int startFrame, int numFrames) {
      Block b = new Block();
      b.tick = tick;
      b.sample = sample;
      b.pos = startFrame;
      b.end = startFrame + numFrames;
      blocks.add(b);
    }

    public void clear() { blocks.clear(); }
  }

  public SynthInput rate = new SynthInput(1);
  public SynthInput amplitude = new SynthInput(1);
  public SamplePort samplePort = new SamplePort();
  public SynthOutput output = new SynthOutput(this, 1);

  public SampleReader_16V1() {
    rate.set(44100);
    amplitude.set(1);
  }

  protected void compute() {
    output.values[0] = 0;
    List<Block> blocks = samplePort.blocks;
    while (!blocks.isEmpty() && Synth.tickCount >= blocks.get(0).tick) {
      Block b = blocks.get(0);
      if (b.pos >= b.end) {
        blocks.remove(0);
        continue;
      }
      output.values[0] = b.sample.data[(int) b.pos] / 32768.0 * amplitude.get(0);
      b.pos += rate.get(0) / Synth.frameRate;
      break;
    }
  }
}
