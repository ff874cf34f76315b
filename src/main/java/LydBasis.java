/**
 * LydBasis.java
 * 
 * Denne klassen er en grunnmal for lydalgoritmer, som deles i
 * lydgenerering og bearbeiding. Den må spesialiseres ved å
 * skrive konstruktør samt metodene setKurver(), setParametre()
 * og lagLyd().
 *	
 */
public class LydBasis extends Lyd {

	/**
	 * Template algorithm that produces no sound; subclasses override the three hooks below.
	 */
	public String getAlg() {return mPrefs.getMsg().getString("Lyd_basis_navn");}
	
	/**
	 * Type 1 marks processing of an existing sound.
	 */
	public int getType() {return 1;} //Bearbeidelse
	
	// Lag kurver og parametre for lydalgoritmen
    public void setKurver() {}
    public void setParametre() {}
    
    // Lag en tilhørende lyd
    public void lagLyd() {}
       
    // Konstruktør er pakkeprivat
	LydBasis (Lyd l, String s, Prefs p) {
		super(l, s, p);  
	}
}
