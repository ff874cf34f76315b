/*
 * Mixes sounds to a WAV file through Mikser and reads the file back with javax.sound to compare it
 * sample by sample. It also saves a single sound with lagreLyd and reads it back with lesLyd.
 * sagtann gives a known value for each index, lyd places it on a track at a start time, and les
 * turns the file's bytes back into shorts. The expected mix is the plain sum of the overlapping
 * sounds, cut to whole 64-frame ticks.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ResourceBundle;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import org.junit.Test;

/**
 * Mix to disk and the sound files, through Mikser and the jsyn stand-in.
 */
public class MiksTilDiskTest {

  static Prefs prefs() {
    Prefs p = new Prefs();
    p.setMsg(ResourceBundle.getBundle("meldinger"));
    return p;
  }

  static short[] sagtann(int n, int steg) {
    short[] s = new short[n];
    // Values stay in -10000..9999, so two summed sounds never pass the 16-bit range; for example,
    // steg 7 at i 3000 gives 21000 % 20000 - 10000 = -9000.
    for (int i = 0; i < n; i++) s[i] = (short) (i * steg % 20000 - 10000);
    return s;
  }

  static Lyd lyd(Mikser m, int spor, double start, double rate, short[] s) {
    Lyd l = m.lagLyd(null, null, "lyd" + spor, "lyd" + spor + "-1");
    l.setSampleRate(rate);
    l.setSamples(s);
    l.setStartTime(start);
    ((Spor) m.getSporListe().get(spor)).leggTilLyd(l);
    return l;
  }

  static short[] les(AudioInputStream in) throws Exception {
    byte[] b = in.readAllBytes();
    short[] s = new short[b.length / 2];
    // Reads the data as 16-bit little-endian, the layout the WAV data is compared in; bytes of any
    // other sample size would be misread.
    ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(s);
    return s;
  }

  @Test
  public void miksTilDiskMonoOgStereo() throws Exception {
    Mikser m = new Mikser(prefs());
    short[] a = sagtann(30000, 7), b = sagtann(44100, 13);
    lyd(m, 0, 0.0, 44100, a);
    lyd(m, 1, 0.5, 44100, b); // ends at 1.5 s, the end of the mix
    // the engine starts units and stops the recorder on ticks of 64 frames
    int offB = (int) (0.5 * 44100 / 64) * 64;
    int lengde = (int) (1.5 * 44100 / 64) * 64;
    for (int kan = 1; kan <= 2; kan++) {
      File f = File.createTempFile("miks", ".wav");
      f.deleteOnExit();
      m.miksTilDisk(f, kan == 2);
      AudioInputStream in = AudioSystem.getAudioInputStream(f);
      assertEquals(kan, in.getFormat().getChannels());
      assertEquals(44100f, in.getFormat().getSampleRate(), 0);
      assertEquals(lengde, in.getFrameLength());
      short[] d = les(in);
      for (int i = 0; i < lengde; i++) {
        // a covers frames 0..29999 and b covers frames offB onward; outside those ranges each
        // sound adds 0.
        int vil = (i < a.length ? a[i] : 0) + (i >= offB && i - offB < b.length ? b[i - offB] : 0);
        // In stereo each frame holds the same mono sum in both channels, interleaved as d[i * kan
        // + c].
        for (int c = 0; c < kan; c++) assertEquals(kan + " kanaler, frame " + i, vil, d[i * kan + c]);
      }
    }
  }

  @Test
  public void lagreLydOgLesLyd() throws Exception {
    Mikser m = new Mikser(prefs());
    short[] a = sagtann(1000, 77);
    Lyd l = lyd(m, 0, 0.0, 22050, a);
    String navn = Files.createTempDirectory("lyd") + File.separator + "lyd0.wav";
    m.lagreLyd(l, navn, false);
    Lyd lest = m.lesLyd(navn, "", "lyd0-1", 0.0);
    assertEquals(22050, lest.getSampleRate(), 0);
    for (int i = 0; i < a.length; i++) assertEquals("sample " + i, a[i], lest.getSample(i));
  }
}
