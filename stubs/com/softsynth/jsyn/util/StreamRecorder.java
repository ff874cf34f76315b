// Stand-in for the JSyn synthesis library (com.softsynth.jsyn.util): writes the parts of its
// input as 16-bit little-endian frames, clipped, while it runs.
package com.softsynth.jsyn.util;

import com.softsynth.jsyn.SynthException;
import com.softsynth.jsyn.SynthInput;
import com.softsynth.jsyn.SynthUnit;
import java.io.IOException;
import java.io.OutputStream;

public class StreamRecorder extends SynthUnit {
  private final OutputStream out;
  private final int channels;
  public SynthInput input;

  public StreamRecorder(OutputStream out, int framesPerBuffer, int numBuffers, int channels) {
    this.out = out;
    this.channels = channels;
    input = new SynthInput(channels);
  }

  protected void compute() {
    try {
      for (int c = 0; c < channels; c++) {
        long v = Math.round(input.get(c) * 32768);
        v = Math.max(-32768, Math.min(32767, v));
        out.write((int) v);
        out.write((int) (v >> 8));
      }
    } catch (IOException e) {
      throw new SynthException(e.toString());
    }
  }
}
