// Stand-in for the JSyn synthesis library (com.softsynth.jsyn): 16-bit sample data.
package com.softsynth.jsyn;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

public class SynthSample {
  public byte[] byteData;
  short[] data;
  int channels = 1;
  double sampleRate = 44100;

  public SynthSample(int numFrames) { data = new short[numFrames]; }

  public static int getFileType(String name) {
    name = name.toLowerCase();
    if (name.endsWith(".aif") || name.endsWith(".aiff")) return 1;
    if (name.endsWith(".wav")) return 2;
    return 0;
  }

  public void write(short[] frames) { System.arraycopy(frames, 0, data, 0, frames.length); }

  public void read(int startFrame, short[] frames, int offset, int numFrames) {
    System.arraycopy(data, startFrame * channels, frames, offset, numFrames * channels);
  }

  public int getNumFrames() { return data.length / channels; }

  public double getSampleRate() { return sampleRate; }

  // reads a sound file as 16-bit little-endian frames
  void load(InputStream in) {
    try {
      AudioInputStream ais = AudioSystem.getAudioInputStream(new BufferedInputStream(in));
      AudioFormat f = ais.getFormat();
      ais = AudioSystem.getAudioInputStream(
          new AudioFormat(f.getSampleRate(), 16, f.getChannels(), true, false), ais);
      byteData = ais.readAllBytes();
      channels = f.getChannels();
      sampleRate = f.getSampleRate();
      data = new short[byteData.length / 2];
      ByteBuffer.wrap(byteData).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(data);
    } catch (UnsupportedAudioFileException | IOException e) {
      throw new SynthException(e.toString());
    }
  }
}
