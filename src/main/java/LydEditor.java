/**
 * The editor for a sound of any algorithm: one slider per parameter of the sound.
 */
class LydEditor extends Editor {

  LydEditor(Lyd lyd, Prefs prefs, boolean visKurver) {
    super(lyd, prefs, visKurver);
  }

  void leggTilParametre() {
    // Without a sound the panel gets no sliders.
    if(getLyd() == null) return;
    for(int i=0; i<getLyd().getParameterListe().size(); i++)
      mAlgPanel.leggTilSlider((Parameter) getLyd().getParameterListe().get(i), false);
  }

  // The slider listener already keeps the value and its label; the sound takes it in paramTilLyd.
  void ekstraSliderFunk(double val) {}

  // The manual's pages for the algorithms, from page 101 on in this order; 100 is the editor's page.
  private static final java.util.List ALGORITMER = java.util.Arrays.asList(new String[] {
    "LydFM", "LydBuzz", "LydStreng", "LydSus", "LydAdditiv",
    "LydGranulering", "LydSkratsj", "LydStrekk", "LydSpektrumSkift", "LydSpektralSil", "LydAlgKomp",
    "LydFilter", "LydKor", "LydRingmodulator", "LydHarmoni", "LydRomklang", "LydEkko"});

  void visHjelp() {
    // The class name is compared with unqualified names; a class not in the list, or with a
    // qualified name, gets page 100.
    int side = (getLyd() != null) ? ALGORITMER.indexOf(getLyd().getClass().getName()) : -1;
    mPrefs.getDSP2().getHaandbok().vis("" + ((side >= 0) ? 101+side : 100));
  }

  // setParameter marks the sound changed only when a value differs, so lagOgSpill rebuilds it then.
  void paramTilLyd() {
    Parameter param;
    DoubleJSlider slider;
    for(int i=0; i<getLyd().getParameterListe().size(); i++) {
      param = (Parameter) getLyd().getParameterListe().get(i);
      slider = mAlgPanel.finnSlider(param.getName());
      // A parameter with no slider keeps its value.
      if(slider != null) getLyd().setParameter(param.getName(), slider.getDoubleValue());
    }
  }
}
