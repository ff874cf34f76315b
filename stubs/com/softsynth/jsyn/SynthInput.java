// Stand-in for the JSyn synthesis library (com.softsynth.jsyn): a unit input of one or more
// parts. A part with connections gives the sum of them, else the value set.
package com.softsynth.jsyn;

import java.util.ArrayList;
import java.util.List;

public class SynthInput {
  private record Link(SynthOutput out, int outPart, int inPart) { }
  private final double[] values;
  private final List<Link> links = new ArrayList<>();

  public SynthInput(int parts) { values = new double[parts]; }

  public void set(double value) { values[0] = value; }

  void connect(SynthOutput out, int outPart, int inPart) {
    // nothing is computed in real time, so links are kept only for non-real-time rendering
    Link link = new Link(out, outPart, inPart);
    // Unlike JSyn, a real-time connection is dropped here.
    if (Synth.nonRealTime && !links.contains(link)) links.add(link);
  }

  public double get(int part) {
    boolean linked = false;
    double sum = 0;
    for (Link l : links) {
      if (l.inPart == part) {
        linked = true;
        sum += l.out.get(l.outPart);
      }
    }
    return linked ? sum : values[part];
  }
}
