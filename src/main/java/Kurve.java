import java.awt.Color;
import java.awt.geom.Point2D;
import java.util.LinkedList;
import java.util.Observable;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

/**
 * Hold kontroll på noder for en kurve
 * Dette er s.k. Publication Class
 */
public class Kurve extends Observable
{
  //*********************************************
  // Attributter
  //*********************************************

  // Liste over lagrede punkter
  private LinkedList mPunktListe;

  // Siste aktivt punkt, punktet vert sist bevegd
  private int mAktivIdx;

  /**
   * Never null by contract; nullstill resets it to "" and opprettNy then overwrites it with the
   * given name.
   */
  private String mNavn = "";

  /**
   * Points whose y falls outside [mMinY, mMaxY] are rejected by leggTil and clamped by doEndre;
   * KurveGUI divides by mMaxY - mMinY, so equal bounds give an infinite y scale.
   */
  private double mMinY = 0.0;
  private double mMaxY = 0.0;

  private Color mColor = Color.red;

  // Er kurva valgt 
  // slik at den skal editeres
  private boolean mIsSelected = true;

  /**
   * Every edit class writes mCanUndo/mCanRedo on this object, and fjern, leggTilEkstra and endre
   * post to it, so it must be set before any undoable call.
   */
  private UndoSupport mUndoSupport = null;

  //*********************************************
  // Innkapslinger
  //*********************************************

  /**
   * Henter navn til kurva, kurvas navn kan vre tomt, men skal ikkje
   * vere null
   * @return String
   */
  public String getNavn() {
    return mNavn;
  }

  public double getMinY() {
    return mMinY;
  }

  public double getMaxY() {
    return mMaxY;
  }

  public Color getColor() {
    return mColor;
  }

  public int getSize() {
    // The list is only null before the first nullstill, which the constructor always runs;
    // afterwards the size comes straight from the list.
    return mPunktListe==null?0:mPunktListe.size();
  }

  /**
   * Henter kurvas verdier i punkt idx
   * @param idx int
   * @return Point2D.Double
   */
  public Point2D.Double get(int idx) {
    if (idx >= 0 && idx < getSize()) {
      // The live point is returned, not a copy; doEndre and ChangeNodeEdit.undo mutate x and y
      // through this reference.
      return (Point2D.Double)mPunktListe.get(idx);
    }
    else {
      // Out-of-range indices yield a fresh (-1, -1) instead of throwing, so writes to its fields
      // are silently lost.
      return new Point2D.Double(-1, -1);
    }
  }

  public boolean isAktiv(int idx) {
    return (idx == mAktivIdx);
  }

  public boolean isSelected() {
    return mIsSelected;
  }

  //*********************************************
  // Kontruktr
  //*********************************************

  /**
   * Konstruerer ein kurve
   * @param navn String
   * @param minY double
   * @param maxY double
   */
  Kurve(String navn, double minY, double maxY, UndoSupport undoSupport) {
    mMinY = minY;
    mMaxY = maxY;

    mUndoSupport = undoSupport;

    // Runs nullstill, which creates the list and sets mAktivIdx to -1, then stores the name.
    opprettNy(navn);
  }

  //*********************************************
  // Slett og reset
  //*********************************************

  /**
   * Tilbakestiller kurva, slettar heile kurva
   */
  public void nullstill() {
    if (mPunktListe != null) {
      mPunktListe.clear();
    }

    mPunktListe = null;
    mPunktListe = new LinkedList();

    // -1 means no active point; isAktiv then matches no valid index.
    mAktivIdx = -1;
    mNavn = "";

    // Observable only delivers notifyObservers after setChanged, so every mutation here pairs the
    // two calls.
    setChanged();
    notifyObservers();
  }

  /**
   * Opprettar kurva på nytt med gjeve navn
   * @param navn String
   */
  public void opprettNy(String navn) {
    //Tilbakestill kurva
    nullstill();
    //Respekterer parameteren
    mNavn = navn;
  }

  public void setUndoSupport(UndoSupport undoSupport) {
    mUndoSupport = undoSupport;
  }

  //*********************************************
  // Legg til
  //*********************************************

  /**
   * Legg til eit punkt til kurva
   * @param x double
   * @param y double
   */
  public void leggTil(double x, double y){
    // Out-of-range y drops the point silently with no notification, so callers cannot tell it was
    // rejected.
    if (y>mMaxY || y<mMinY){
      return;
    }

    //punktliste
    Point2D.Double n = new Point2D.Double(x, y);
    mPunktListe.add(n);
    //aktivt punkt
    mAktivIdx = getSize() - 1;

    setChanged();
    notifyObservers();
  }

  /**
   * Legg til eit punkt mlla dei andre punktene
   * @param idx int
   * @param x double
   * @param y double
   */
  public void leggTil(int idx, double x, double y){
    if (y>mMaxY || y<mMinY){
      return;
    }

    //punktliste
    Point2D.Double n = new Point2D.Double(x, y);
    // Inserts before the existing element at idx, shifting later points up by one; idx must be in
    // 0..size or LinkedList throws.
    mPunktListe.add(idx, n);
    //aktivt punkt
    mAktivIdx = idx;

    setChanged();
    notifyObservers();
  }

  /*** Legg til ekstra ***/

  public void leggTilEkstra(int idx, double x, double y){
    // A y that leggTil rejects adds no point, so no edit is made either
    if (y>mMaxY || y<mMinY){
      return;
    }

    //Undo/Redo
    AddNodeEdit addNodeEdit = new AddNodeEdit(this, idx, x, y);

    // The edit is built before the insert but posted after it, so undo removes the node at that
    // same index.
    leggTil(idx, x, y);

    //Undo/Redo
    mUndoSupport.postEdit(addNodeEdit);
  }

  //*********************************************
  // Undo AddNodeEdit
  //*********************************************

  private static class AddNodeEdit extends AbstractUndoableEdit {
    int mIdx;
    double mX;
    double mY;

    private final Kurve owner;

    public AddNodeEdit(Kurve owner,
                       int idx,
                       double x,
                       double y) {
      super();

      this.owner = owner;


// Edits capture the owner so undo and redo can reach its private list and undo support.
System.out.println("AddNodeEdit constr");

      //Viktig Undo
      mIdx = idx;

      mX = x;
      mY = y;

      //Undo
      owner.mUndoSupport.mCanUndo = true;
    }

    public void undo() throws CannotUndoException {
System.out.println("AddNodeEdit undo");

      // Undo removes by index, which is correct only while the list has the same layout as right
      // after the insert.
      owner.mPunktListe.remove(mIdx);

      //Redo
      owner.mUndoSupport.mCanRedo = true;

      owner.setChanged();
      owner.notifyObservers();
    }

    public void redo() throws CannotRedoException {
System.out.println("AddNodeEdit redo");

      // Redo goes back through leggTil, so it also resets mAktivIdx and repeats the y range check.
      owner.leggTil(this.mIdx, this.mX, this.mY);

      //Undo
      owner.mUndoSupport.mCanUndo = true;

      owner.setChanged();
      owner.notifyObservers();
    }

    public String getPresentationName() {
      return "AddNode";
    }
  }

  //*********************************************
  // Fjern
  //*********************************************

  /**
   * Fjern eit gitt punkt i kurva
   */
  public void fjern() {
    // The guard also skips the call when mAktivIdx is -1 after nullstill.
    if (mAktivIdx >= 0 && mAktivIdx < getSize()) {
      //Undo/Redo
      RemoveNodeEdit removeNodeEdit = new RemoveNodeEdit(this, mAktivIdx);

      //punktliste
      mPunktListe.remove(mAktivIdx);
      //aktivt punkt
      mAktivIdx --;
      // Removing point 0 would leave -1; clamping keeps the active index at the new first point.
      if (mAktivIdx < 0) {
        mAktivIdx = 0;
      }

      setChanged();
      notifyObservers();

      //Undo/Redo
      mUndoSupport.postEdit(removeNodeEdit);
    }
  }

  /**
   * Fjern eit gitt punkt i kurva
   */
  public void fjern(int idx) {
      //Undo/Redo
      RemoveNodeEdit removeNodeEdit = new RemoveNodeEdit(this, idx);

      //punktliste
      mPunktListe.remove(idx);

      // No bounds check here: an index outside 0..size-1 fails inside RemoveNodeEdit via get
      // returning (-1,-1), then in LinkedList.remove.
      setChanged();
      notifyObservers();

      //Undo/Redo
      mUndoSupport.postEdit(removeNodeEdit);
  }

  //*********************************************
  // Undo RemoveNodeEdit
  //*********************************************

  private static class RemoveNodeEdit extends AbstractUndoableEdit {
    int mIdx;

    double mOrigX;
    double mOrigY;

    private final Kurve owner;

    public RemoveNodeEdit(Kurve owner, int idx) {
      super();

      this.owner = owner;

System.out.println("RemoveNodeEdit constr");

      //Viktig Undo
      mOrigX = owner.get(idx).x;
      // The coordinates must be captured before the removal, or undo could not restore the point.
      mOrigY = owner.get(idx).y;

      mIdx = idx;

      //Undo
      owner.mUndoSupport.mCanUndo = true;
    }

    public void undo() throws CannotUndoException {
System.out.println("RemoveNodeEdit undo");

      // Reinserting at the old index restores the original order, provided later edits were
      // already undone.
      owner.leggTil(this.mIdx, this.mOrigX, this.mOrigY);

      //Redo
      owner.mUndoSupport.mCanRedo = true;

      owner.setChanged();
      owner.notifyObservers();
    }

    public void redo() throws CannotRedoException {
System.out.println("RemoveNodeEdit redo");

      owner.mPunktListe.remove(this.mIdx);

      //Undo
      owner.mUndoSupport.mCanUndo = true;

      owner.setChanged();
      owner.notifyObservers();
    }

    public String getPresentationName() {
      return "RemoveNode";
    }
  }

  //*********************************************
  // Endre
  //*********************************************

  private ChangeNodeEdit mChangeNodeEdit = null;
  /**
   * When true, the next endre call closes the pending drag edit and posts it; sjekkMouseReleased
   * sets it when a point was pressed or dragged.
   */
  private boolean mChangeIsDone = false;

  public void setChangeIsDone(boolean isDone) {
    mChangeIsDone = isDone;
  }

  /**
   * Endrar x- og y-verdien til punktet idx
   * @param idx int
   * @param x double
   * @param y double
   */
  public void endre(int idx, double x, double y){
    //Undo
    if (mChangeNodeEdit == null) {
      mChangeIsDone = false;
      // Only the first endre of a gesture creates the edit, so it records the coordinates from
      // before the whole drag. Later calls reuse it until it is posted.
      mChangeNodeEdit = new ChangeNodeEdit(this, idx, x, y);
    }

    //Faktisk endring av verdiane
    doEndre(idx, x, y);

    // Only the release of a point gesture sets this, so the edit spans the whole gesture.
    if (mChangeIsDone) {
System.out.println("change is done");

      //Vi er ferdige med endringane, postEdit
      mChangeNodeEdit.addLastPoint(x, y);
      // Posting and clearing make the next endre start a new edit for a new gesture.
      mUndoSupport.postEdit(mChangeNodeEdit);
      mChangeNodeEdit = null;
      mChangeIsDone = false;
    }
  }

  /**
   * Gjer den faktiske endringa
   * @param idx int
   * @param x double
   * @param y double
   */
  private void doEndre(int idx, double x, double y){
    // Unlike leggTil, changes are clamped into [mMinY, mMaxY] rather than dropped; for example
    // with range 0..10, y=12 becomes 10.
    if (y>mMaxY){
       y=mMaxY;
    }
    if (y<mMinY){
       y=mMinY;
    }

    //sjekk inn i intervall, elliks bare gjeer endringa i aktivt punkt
    if (idx >= 0 && idx < getSize()) {
      get(idx).x = x;
      get(idx).y = y;
      // Only valid indices update the active point and notify; an invalid idx is ignored silently.
      mAktivIdx = idx;

      setChanged();
      notifyObservers();
    }
  }

  //*********************************************
  // Undo ChangeNodesEdit
  //*********************************************

  private static class ChangeNodeEdit extends AbstractUndoableEdit {
    int mIdx;

    //Originale
    double mOrigX;
    double mOrigY;

    //Nye
    double mX;
    double mY;

    private final Kurve owner;

    public ChangeNodeEdit(Kurve owner, int idx, double x, double y) {
      super();

      this.owner = owner;

System.out.println("ChangeNodeEdit constr");

      //Viktig Undo
      mOrigX = owner.get(idx).x;
      mOrigY = owner.get(idx).y;

System.out.println("i:" + idx + ",x,y:" + mOrigX + "," + mOrigY);

      mIdx = idx;

      //Nye
      mX = x;
      mY = y;

      //Undo
      owner.mUndoSupport.mCanUndo = true;
    }

    /**
     * Replaces the target values with the final drag position, so redo jumps straight to where the
     * drag ended.
     */
    public void addLastPoint(double x, double y) {
      //Nye
      mX = x;
      mY = y;
    }

    public void undo() throws CannotUndoException {
System.out.println("ChangeNodeEdit undo");

System.out.println("mIdx:" + mIdx + ",x,y:" + mOrigX + "," + mOrigY);

      owner.get(mIdx).x = mOrigX;
      owner.get(mIdx).y = mOrigY;
      // Undo writes the fields directly and skips clamping; the original values were already in
      // range.
      owner.mAktivIdx = mIdx;

      //Redo
      owner.mUndoSupport.mCanRedo = true;

      owner.setChanged();
      owner.notifyObservers();
    }

    public void redo() throws CannotRedoException {
System.out.println("ChangeNodeEdit redo");

      owner.doEndre(this.mIdx, this.mX, this.mY);

      //Undo
      owner.mUndoSupport.mCanUndo = true;

      owner.setChanged();
      owner.notifyObservers();
    }

    public String getPresentationName() {
      return "ChangeNode";
    }
  }

  //*********************************************
  // Andre funksjonar
  //*********************************************

  /**
   * Henter verdien til kurva i gjeve x-verdi
   * @param x double
   * @return double
   */
  public double getValue(double x) {
    // An empty curve evaluates to 0 at every x.
    if (mPunktListe == null || getSize() == 0) {
      return 0.0;
    }
    else if (getSize() == 1) {
      return this.get(0).y;
    }
    else {
      boolean intervall = false;

      double x1=0;
      double y1=0;
      double x2=0;
      double y2=0;

      //Finn dei 2 punktene som skal nyttast til  g finna verdien
      for (int i = 0; i < getSize() && !intervall; i++){
        x1 = get(i).x;
        y1 = get(i).y;

        //Det finst eit punkt til etter punkt x1 i kurva
        if (x1 < x  && i < (getSize()-1)){
          x2 = get(i+1).x;
          y2 = get(i+1).y;

          //Har funne 2 rette punkt
          if (x2 >= x){
            intervall=true;
          }
        }
      }

      //Inn eller utanfor intervall
      if (!intervall) {
        // With no bracketing pair, x lies at or before the first point, which gives the first
        // point's y, or past the end, where y1 holds the last point's y.
        return (x <= get(0).x) ? get(0).y : y1;
      }
      else { // y = (x-x1)*((y1-y2)/(x1-x2))+y1;
         // Linear interpolation: points (0,0) and (10,20) at x=5 give 0 + 5*(20/10) = 10. Equal x1
         // and x2 cannot reach here, because x1 < x <= x2 is required.
         return y1 + (x-x1)*((y2-y1)/(x2-x1));
      }
    }
  }

  /**
   * Gjev dagens varigheit i kurva, dvs x-verdien til siste punkt
   * @return double
   */
  public double getVarighet() {
    // A single-point curve reports length 0, and KurveGUI then divides by it when scaling.
    if (getSize() > 1) {
      return get(getSize()-1).x;
    }
    else {
      return 0.0;
    }
  }

  /**
   * Gir den største punktverdien i kurva
   * @return Point2D.Double
   */
  public Point2D.Double getMax() {
    // Both maxima start at the first point (0 for an empty curve). The x and y can come from
    // different points.
    Point2D.Double maxVerdi= new Point2D.Double(0.0, 0.0);

    //X-max
    double maxX = (getSize() > 0) ? get(0).x : 0.0;
    for (int i = 0; i < getSize(); i ++){
      if (get(i).x > maxX){
        maxX = get(i).x;
      }
    }
    maxVerdi.x = maxX;

    //Y-max
    double maxY = (getSize() > 0) ? get(0).y : 0.0;
    for (int i = 0; i < getSize(); i ++){
      if (get(i).y > maxY){
        maxY = get(i).y;
      }
    }
    maxVerdi.y = maxY;

    return maxVerdi;
  }

  public void setSelected(boolean mIsSelected) {
    this.mIsSelected = mIsSelected;
  }

  public void setColor(Color mColor) {
    this.mColor = mColor;
  }

  public void setNavn(String mNavn) {
    this.mNavn = mNavn;
  }

  /**
   * Gjev ny varigheit av kurva
   * dvs strekker kurva i x-retning 
   * @param lengde double
   */
  public void setVarighet(double lengde) 
  {
    double varighet = getVarighet();
    // A curve of one point or none has no length to stretch
    if (varighet == 0.0) return;
    // Scales every x by the same factor: length 8 on a curve ending at x=4 doubles every x.
    double strekk = lengde/varighet;
    for(int i = 0; i < getSize(); i++){
      get(i).x = get(i).x * strekk;
    }
  }
}
