// Stand-in for the JSyn synthesis library (com.softsynth.jsyn): a sample read from an AIFF file.
package com.softsynth.jsyn;

import java.io.InputStream;

public class SynthSampleAIFF extends SynthSample {
  public SynthSampleAIFF(InputStream in) {
    super(0);
    load(in);
  }
}
