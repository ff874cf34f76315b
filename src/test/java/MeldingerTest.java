/*
 * Checks the two message files against the code. Every key that the sources read through a literal
 * getString call, plus the keys in DSP2's three menu arrays, must be in each file. Each menu text
 * must also build a sound whose algorithm name equals that text. fil loads one file straight from
 * the source tree, so the English file cannot lean on the base file's keys. The paths are
 * relative, so the tests need the project root as working directory.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class MeldingerTest {

  private static final String[] FILER = {"meldinger.properties", "meldinger_en.properties"};

  // each file on its own, without the base file behind it
  private static ResourceBundle fil(String navn) throws Exception {
    try (InputStream in = new FileInputStream("src/main/resources/" + navn)) {
      return new PropertyResourceBundle(in);
    }
  }

  @Test
  public void hverNokkelKodenLeserFinnesIBeggeFiler() throws Exception {
    Set<String> nokler = new TreeSet<>();
    // The group captures the literal between getString(" and "); keys built at run time are not
    // found, and the DSP2 arrays below add those.
    Pattern p = Pattern.compile("getString\\(\"([^\"]+)\"\\)");
    // Only the files directly in src/main/java are read, not subfolders.
    for (File f : new File("src/main/java").listFiles()) {
      Matcher m = p.matcher(new String(Files.readAllBytes(f.toPath()), "UTF-8"));
      while (m.find()) nokler.add(m.group(1));
    }
    for (String[] keys : new String[][] {DSP2.LYD_KEYS, DSP2.FORVR_KEYS, DSP2.EFFEKT_KEYS})
      for (String k : keys) nokler.add(k);
    // A floor on the count, so that a broken pattern or an empty folder, finding almost nothing,
    // fails instead of passing.
    assertTrue(nokler.size() > 153);
    for (String navn : FILER) {
      ResourceBundle b = fil(navn);
      for (String k : nokler) assertTrue(navn + " mangler " + k, b.containsKey(k));
    }
  }

  @Test
  public void hvertAlgoritmenavnErLikMenyteksten() throws Exception {
    for (String navn : FILER) {
      Prefs prefs = new Prefs();
      prefs.setMsg(fil(navn));
      Mikser m = new Mikser(prefs);
      for (String[] keys : new String[][] {DSP2.LYD_KEYS, DSP2.FORVR_KEYS, DSP2.EFFEKT_KEYS})
        for (String k : keys) {
          String tekst = prefs.getMsg().getString(k);
          Lyd lyd = m.lagLyd(null, tekst, "", "");
          assertNotNull(navn + " " + k, lyd);
          assertEquals(navn + " " + k, tekst, lyd.getAlg());
          assertFalse(navn + " " + k, lyd instanceof LydBasis);
          assertFalse(navn + " " + k, tekst.contains("-"));
        }
    }
  }
}
