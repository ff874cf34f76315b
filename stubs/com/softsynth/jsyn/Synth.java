// Stand-in for the JSyn synthesis library (com.softsynth.jsyn): the engine. In real time
// (flag 0) the tick count follows the wall clock and nothing is computed; in non-real time
// (flag 4) the tick count moves only in sleepUntilTick, which computes the started units.
package com.softsynth.jsyn;

import java.util.ArrayList;
import java.util.List;

public class Synth {
  static final int FRAMES_PER_TICK = 64;
  static double frameRate = 44100;
  static boolean nonRealTime = false;
  static long startMillis = System.currentTimeMillis();
  static int tickCount = 0;
  // the frame being computed
  static long frame = 0;
  static List<SynthUnit> units = new ArrayList<>();

  public static void startEngine(int flags) { startEngine(flags, 44100); }

  public static void startEngine(int flags, double rate) {
    frameRate = rate;
    nonRealTime = (flags & 4) != 0;
    startMillis = System.currentTimeMillis();
    tickCount = 0;
    frame = 0;
    units.clear();
  }

  // the units are dropped by the next startEngine
  public static void stopEngine() { }

  public static int getTickCount() {
    if (nonRealTime) return tickCount;
    return (int) ((System.currentTimeMillis() - startMillis) * frameRate / 1000 / FRAMES_PER_TICK);
  }

  public static double getTickRate() { return frameRate / FRAMES_PER_TICK; }

  public static void sleepUntilTick(int tick) {
    // Here no unit is computed in real time, unlike JSyn, whose engine runs the started units all
    // along.
    if (!nonRealTime) {
      long ms = (long) ((tick - getTickCount()) * 1000 / getTickRate());
      try { if (ms > 0) Thread.sleep(ms); } catch (InterruptedException e) { }
      return;
    }
    for (; tickCount < tick; tickCount++) {
      for (int i = 0; i < FRAMES_PER_TICK; i++) {
        frame = (long) tickCount * FRAMES_PER_TICK + i;
        for (int u = 0; u < units.size(); u++) units.get(u).pull();
      }
    }
  }
}
