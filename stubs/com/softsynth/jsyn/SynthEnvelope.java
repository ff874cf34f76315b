// Stand-in for the JSyn synthesis library (com.softsynth.jsyn): an envelope of
// (time in seconds, value) points.
package com.softsynth.jsyn;

public class SynthEnvelope {
  private final double[] xy;

  public SynthEnvelope(double[] xy) { this.xy = xy; }

  // the straight-line value at time t, held before the first and after the last point
  double valueAt(double t) {
    if (xy.length < 2) return 0;
    if (t <= xy[0]) return xy[1];
    for (int i = 2; i < xy.length; i += 2) {
      if (t < xy[i]) return xy[i - 1] + (xy[i + 1] - xy[i - 1]) * (t - xy[i - 2]) / (xy[i] - xy[i - 2]);
    }
    return xy[xy.length - 1];
  }
}
