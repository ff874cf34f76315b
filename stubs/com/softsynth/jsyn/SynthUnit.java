// Stand-in for the JSyn synthesis library (com.softsynth.jsyn): base of the units. A unit runs
// from its start tick until its stop tick and is computed at most once a frame.
package com.softsynth.jsyn;

public abstract class SynthUnit {
  int startTick = Integer.MAX_VALUE;
  int stopTick = Integer.MAX_VALUE;
  private long done = -1;

  public void start() { start(Synth.getTickCount()); }

  public void start(int tick) {
    startTick = tick;
    stopTick = Integer.MAX_VALUE;
    done = -1;
    if (Synth.nonRealTime && !Synth.units.contains(this)) Synth.units.add(this);
  }

  public void stop() { stop(Synth.getTickCount()); }

  public void stop(int tick) { stopTick = tick; }

  void pull() {
    if (done == Synth.frame) return;
    done = Synth.frame;
    if (Synth.tickCount >= startTick && Synth.tickCount < stopTick) compute();
  }

  // computes one frame: reads the inputs, sets the outputs
  protected abstract void compute();
}
