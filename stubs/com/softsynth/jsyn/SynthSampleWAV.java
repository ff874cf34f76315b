// Stand-in for the JSyn synthesis library (com.softsynth.jsyn): a sample read from a WAV file.
package com.softsynth.jsyn;

import java.io.InputStream;

public class SynthSampleWAV extends SynthSample {
  public SynthSampleWAV(InputStream in) {
    super(0);
    load(in);
  }
}
