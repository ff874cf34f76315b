// Stand-in for the JSyn synthesis library (com.softsynth.jsyn.util): writes a 16-bit PCM WAV
// file; fixSizes rewrites the RIFF and data sizes once the data is written.
package com.softsynth.jsyn.util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class WAVFileWriter extends OutputStream {
  private final RandomAccessFile file;

  public WAVFileWriter(RandomAccessFile file) { this.file = file; }

  public void writeHeader(int channels, int frameRate) throws IOException {
    file.writeBytes("RIFF");
    writeInt(0);
    file.writeBytes("WAVEfmt ");
    writeInt(16);
    writeShort(1); // PCM
    writeShort(channels);
    writeInt(frameRate);
    writeInt(frameRate * channels * 2);
    writeShort(channels * 2);
    writeShort(16);
    file.writeBytes("data");
    writeInt(0);
  }

  public void write(int b) throws IOException { file.write(b); }

  public void write(byte[] b, int off, int len) throws IOException { file.write(b, off, len); }

  public void fixSizes() throws IOException {
    long end = file.getFilePointer();
    file.seek(4);
    writeInt((int) end - 8);
    file.seek(40);
    writeInt((int) end - 44);
    file.seek(end);
  }

  private void writeInt(int v) throws IOException {
    writeShort(v);
    writeShort(v >> 16);
  }

  private void writeShort(int v) throws IOException {
    file.write(v);
    file.write(v >> 8);
  }
}
