import com.softsynth.jsyn.LineOut;
import com.softsynth.jsyn.Synth;
import com.softsynth.jsyn.SynthException;
import com.softsynth.jsyn.SynthMixer;
import com.softsynth.jsyn.SynthSample;
import com.softsynth.jsyn.SynthSampleAIFF;
import com.softsynth.jsyn.SynthSampleWAV;
import com.softsynth.jsyn.util.StreamRecorder;
import com.softsynth.jsyn.util.WAVFileWriter;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedList;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Timer;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEdit;

/**
 * mikser med spor og lyder, som spiller av, miksar til disk og
 * leser/lagrer komposisjoner
 **/
public class Mikser
	extends Observable 
	implements Observer{

  /**
     Prefs inneholder applet-parametre satt på html-siden
  */
  private Prefs mPrefs = null;

  /**
     kopieringsteller, gjort slik at det genereres unike lydnavn til nye buffere
  */
  private int mCopyID = 1;

  private int mTimerUpdate = 100; // update intervall for timer i millisekunder

  private Timer mPlayTimer = null;
  private TimerHit mTimerHit = null;

  private double mStartTime = 0;
  private double mPauseTime = 0;
  private double mPauseDiff = 0;
  
  private boolean mIsStopped = true;
  private boolean mIsPaused = false;

  /**
     JSyn-synteseenhet
  */
  private SynthMixer mSynthMixer = null;
  private LineOut mLineOut = null;


	/**
	 * @param prefs innstillinger med parametre angitt i html-fila
	 */
  Mikser(Prefs prefs){
    try{
      mPrefs = prefs;
      mUndoSupport.addUndoableEditListener( new UndoAdapter() ); // én lytter for hele levetida
	    // Flag 0 starts the engine for live playback. miksTilDisk swaps it for a render setup and
	    // back again.
	    Synth.startEngine(0);
	    opprettNy();
    }catch(SynthException jsynError){
	    System.out.println("Mikser: JSyn start error\n"+jsynError.getMessage()+"\n"+jsynError.getLocalizedMessage()+"\n"+jsynError.toString());
	    opprettNy(); // the tracks and markers are made even without sound
	  }
  }

	/**
	   stopp JSyn-motoren når mikseren ryddes bort
	 */
	protected void finalize(){
		stoppMikser();
	}

  /**
   * Mikseren begynner som tom
   * slett alt evt. innhold, nulstill alle verdier og lag 5 tomme spor
   */
  public void opprettNy(){ opprettNy(5); } // public void opprettNy()
  
  
  public void opprettNy(int antallSpor){
    if(mSporListe!=null){
      // først, slett observers i alle spor
      for(int nr=mSporListe.size()-1;nr>=0;nr--){
        Spor spor = (Spor)mSporListe.get(nr);
        spor.deleteObserver(this); // slett sporet fra mikseren
        mSporListe.remove(spor); 
      } // for(int nr=mSporListe.size()-1;nr>=0;nr--)
      mSporListe.clear();
      mSporListe = null;
    } // if(mSporListe!=null)

    mSporListe = new LinkedList(); // opprett listen over spor
    // leggTilSpor posts an AddTrack edit for each track. The history is discarded further down.
    for(int nr=0; nr<antallSpor; nr++) leggTilSpor(-1); // take care of observer adding!!
    if(mSporListe.size()>0) mAktivSpor = (Spor)mSporListe.get(0);
    mLydListe = null;
    mClipLydListe = null;
    mClipSporListe = null;
    mMarkor = null;
    mSpilleMarkor = null;
    mNavn = "";
    // sett aktiv mikser til applet-default/kompfil-verdi
    if (mPrefs!=null) mVarighet = mPrefs.getKompLen(); 
    else mVarighet = 480; // defaultverdi, hvilket som helst tall > 0 funkar
    
    mEndTime = 0.0;
    mVolume = 10.0;
    mUseAmp = false;
    mUsePan = false;
    mIsStopped = true;
    mIsPaused = false;
    mSynthMixer = null;
    mLineOut = null;
    
    mMarkor = new Markor(); // oppr. start/slutt-markør
    mSpilleMarkor = new Markor(); // oppr. start/slutt-markør
    // The undo history keeps at most 5 edits; the edits of the old mixer and of the new tracks
    // are discarded.
    mUndoManager.setLimit(5); // maks ned ogtil 5 kommandoer i undolisten
    mUndoManager.discardAllEdits();
    mUndoSupport.mCanUndo = false;
    mUndoSupport.mCanRedo = false;
    
	setClean();

	setChanged(); notifyObservers("opprett_ny"); // oppgi endring til observers
  } // public void opprettNy(int antallSpor)
  
  /**
     Stopp jsyn-engine
  */
  public void stoppMikser(){
    try{Synth.stopEngine();}catch(SynthException jsynError){
	    System.out.println("Mikser: JSyn stop error\n"+jsynError.getMessage()+"\n"+jsynError.getLocalizedMessage()+"\n"+jsynError.toString());
    }
  } // public void stoppMikser()
  
	/**
	   implementasjon av interfacet Observer
	 */
	public void update(Observable hvem, Object hva){
	  setChanged();
	  notifyObservers();
	}

	public boolean undo(){
    try{
      if (mUndoSupport.mCanUndo){
        System.out.println("mikser undo");
	      // Undo runs only when the mixer's own flag allows it. Failure clears the flag and
	      // returns false.
	      mUndoManager.undo();
      }
      return true;
    }
    catch (CannotUndoException e) {
	    System.out.println("mikser can't undo");
	    mUndoSupport.mCanUndo=false;
      return false;
	  }
  } // public boolean undo()

	public boolean redo(){
    try{
      if (mUndoSupport.mCanRedo){
        System.out.println("mikser redo");
        mUndoManager.redo();
      }
      return true;
    }
    catch (CannotRedoException e) {
	    System.out.println("mikser can't redo");
	    mUndoSupport.mCanRedo=false;
      return false;
	  }
  } // public boolean redo()

  // implementerer javax.swing.event UndoableEditListener-interface
  private class UndoAdapter implements UndoableEditListener{
    public void undoableEditHappened( UndoableEditEvent evt ) {
      UndoableEdit edit = evt.getEdit();
      mUndoManager.addEdit(edit);
      System.out.println("Mikser undoableEditHappened:"+edit.getPresentationName());
    }
  } // private class UndoAdapter implements UndoableEditListener

  /**
   * gjør det angitte sporet aktivt
   *
   * @param spor - sporet som skal aktiveres
   */
	public void aktiverSpor(Spor spor){
	   // Re-activating the current track sends no notification.
	   if (spor==mAktivSpor) return;
	   mAktivSpor = spor;
	   setChanged(); notifyObservers(); // oppgi endring til observers
	}

  /**
   * deaktiver alle lydene på sporet det som er mottatt referanse til.
   *
   * @param spor - sporet som det skal deaktvieres lyder fra
   */
  public void deaktiverSpor(Spor spor){
    if (spor!=null) spor.deaktiverAlleLyder();
	  setChanged(); notifyObservers();
	}

  /**
   * deaktiver alle lyder på alle spor
   */
  public void deaktiverAlleSpor(){
		for (int spor=0;spor<mSporListe.size();spor++){
    	((Spor)mSporListe.get(spor)).deaktiverAlleLyder();
		}
	}

  /**
   * velg alle lyder på alle spor
   */
  public void velgAlt(){
	  if(mSporListe==null) return;
		for (int spor=0;spor<mSporListe.size();spor++){
    	((Spor)mSporListe.get(spor)).velgAlt();
		}
  } // public void velgAlt()

  /**
    * legger til et nytt tomt spor i listen over spor tilhørende mikseren
    *
    * @param sporNr nr under mikseren lydsporet skal få
    */
  public void leggTilSpor(int sporNr){
    if(mSporListe==null) mSporListe = new LinkedList();
    // -1 appends with the next number, size+1. Tracks are numbered from 1.
    if(sporNr==-1) sporNr=mSporListe.size()+1;
    Spor spor = new Spor(sporNr,mUndoSupport);
    // The edit is built before the track is added, so it records the previously active track for
    // undo.
    AddTrackEdit undoableEdit = new AddTrackEdit(spor,this); // legg til undo/redo-oppføring
    spor.addObserver(this); 
    mSporListe.add(spor); // legg til sporet i mikseren
    mAktivSpor = spor;
    // Adding a track does not make the track report a change, so the mixer flags itself.
    mIsDirty = true; // sporet sier ikke fra!
    setChanged(); notifyObservers(); // oppgi endring til observers
	  // The edit is posted last, after observers have seen the new track.
	  mUndoSupport.postEdit(undoableEdit); // legg til undo/redo-oppføring
  } // public void leggTilSpor(int sporNr)
  private class AddTrackEdit extends AbstractUndoableEdit{
    Spor mSpor = null;
    Mikser mObs = null;
    Spor mSistAktivSpor = null;
    public AddTrackEdit(Spor spor,Mikser obsMikser){
      System.out.println("AddTrackEdit constr");
      mSpor = spor;
      mObs = obsMikser;
      mSistAktivSpor = mAktivSpor;    
      mUndoSupport.mCanUndo = true;
    }
    public void undo() throws CannotUndoException {
	    System.out.println("AddTrackEdit undo");
      mSpor.deleteObserver(mObs);
      mSporListe.remove(mSpor);
      mAktivSpor = mSistAktivSpor;
      mUndoSupport.mCanRedo = true;
      Mikser.this.setChanged(); Mikser.this.notifyObservers();
    } // public void undo()
    public void redo() throws CannotRedoException {
	    System.out.println("AddTrackEdit redo");
      mSpor.addObserver(mObs);
      mSporListe.add(mSpor);
      mAktivSpor = mSpor;
      mUndoSupport.mCanUndo = true;
      Mikser.this.setChanged(); Mikser.this.notifyObservers();
    } // public void redo()
    public String getPresentationName(){ return "AddTrack"; }
  } // private class AddTrackEdit extends AbstractUndoableEdit

  /**
    * fjern aktivt spor fra mikseren
    */
  public void fjernSpor(){
    if (mAktivSpor==null) return;
    // The edit must capture mAktivSpor before it is cleared below.
    DeleteTrackEdit undoableEdit = new DeleteTrackEdit(this); // undo/redo
    mAktivSpor.deleteObserver(this); // frakoble spor fra mikseren
    mSporListe.remove(mAktivSpor); // fjern selve sporet fra mikserens liste
    mAktivSpor = null; // !TODO: aktiver et annet spor hvis mulig ...
    // Numbers are kept at 1..n in list order. Moves and delete-undo depend on this.
    for (int s=0;s<mSporListe.size();s++) // renummerer resten:
      ((Spor)mSporListe.get(s)).setNr(s+1); 
    mIsDirty = true; // sporet sier ikke fra!
	  setChanged(); notifyObservers(); // send melding til observers
	  mUndoSupport.postEdit(undoableEdit); // undo / redo
  } // public void fjernSpor()
  private class DeleteTrackEdit extends AbstractUndoableEdit{
    Spor mSistAktivSpor = null;
    Mikser mObs = null;
    public DeleteTrackEdit(Mikser obsMikser){
      System.out.println("DeleteTrackEdit constr");
      mSistAktivSpor = mAktivSpor;
      mObs = obsMikser;
      mUndoSupport.mCanUndo = true;
    }
    public void undo() throws CannotUndoException {
	    System.out.println("DeleteTrackEdit undo");
      mSistAktivSpor.addObserver(mObs);
      // The track goes back to its old index, taken from its number, which was left untouched at
      // deletion.
      mSporListe.add(mSistAktivSpor.getNr()-1,mSistAktivSpor); // ny plassering i listen
      mAktivSpor = mSistAktivSpor;
      for (int s=0;s<mSporListe.size();s++) // renummerer resten:
	      ((Spor)mSporListe.get(s)).setNr(s+1); 
      mUndoSupport.mCanRedo = true;
      Mikser.this.setChanged(); Mikser.this.notifyObservers();
    } // public void undo()
    public void redo() throws CannotRedoException {
	    System.out.println("DeleteTrackEdit redo");
      mSistAktivSpor.deleteObserver(mObs);
      mSporListe.remove(mSistAktivSpor);
      mAktivSpor = null;
      for (int s=0;s<mSporListe.size();s++) // renummerer resten:
	      ((Spor)mSporListe.get(s)).setNr(s+1); 
      mUndoSupport.mCanUndo = true;
      Mikser.this.setChanged(); Mikser.this.notifyObservers();
    } // public void redo()
    public String getPresentationName(){ return "RemoveTrack"; }
  } // private class DeleteTrackEdit extends AbstractUndoableEdit

  private MoveSoundsEdit mMoveSoundsEdit = null;
  private boolean mMoveIsDone = false;
  public void setMoveIsDone(boolean done){ mMoveIsDone = done; }
  // flytt aktive lyder numTracks spor og numSeconds sekunder; en serie flyttinger
  // samles til én undo-oppføring som postes når mMoveIsDone er satt
  public void flyttLyder(int numTracks, double numSeconds){
    for (int t=0;t<mSporListe.size();t++){
      Spor t1 = (Spor)mSporListe.get(t);
      if(t1.getAktivLydListe().size()>0){
        // det er grenser mot å få plassert lyden under tilgjengelig antall spor
        if ( t1.getNr()+numTracks <= 0 || t1.getNr()+numTracks > mSporListe.size() ) return;
      } 
    }
    if (mMoveSoundsEdit==null) { 
      mMoveIsDone=false; // first move in a series, reset the finishing stop
      mMoveSoundsEdit = new MoveSoundsEdit(); // open for first undo/redo "frame"
    }
    doFlyttLyder(numTracks,numSeconds);
    mMoveSoundsEdit.addDiff(numTracks,numSeconds);
    if (mMoveIsDone){ // mouse released, all moves commencing are finished, wrap up undo
      mMoveSoundsEdit.finishMove();
      mUndoSupport.postEdit(mMoveSoundsEdit); // entire "move series" as one undo!
      mMoveSoundsEdit=null;
      mMoveIsDone=false;
      for (int t=0;t<mSporListe.size();t++){ 
        Spor sp=(Spor)mSporListe.get(t);
        // Each track is told the series has ended, and a zero move makes it close its own time
        // edit.
        sp.setMoveIsDone(true); // avslutta series av moveTrack-edit
        sp.doFlyttLyder(0);// ingen verdiendring, bare få avsluttet tidsendring
      }
    }
  }
  private void doFlyttLyder(int numTracks, double numSeconds){
    if (numTracks!=0){
      int from,delta;
      if (numTracks<0) { from=0; delta=1; }
      else { from=mSporListe.size()-1; delta=-1; } // avoid treading on each others' toes
      for (int t=from;(numTracks<0)?(t<mSporListe.size()):(t>=0);t+=delta){
        Spor t1 = (Spor)mSporListe.get(t);
        for (int lyd=t1.getAktivLydListe().size()-1;lyd>=0;lyd--){ // må starte bakfra, fordi lyder fjernes underveis
          // The target index comes from the track number, so it relies on tracks being numbered
          // 1..n in list order.
          Spor t2 = (Spor)mSporListe.get(t1.getNr()+numTracks-1);
          Lyd lydloop = (Lyd)t1.getAktivLydListe().get(lyd);
          t1.doFjernLyd(lydloop);
          t2.doLeggTilLyd(lydloop);
        }
      }
    } 
    if (numSeconds!=0.0){
      for (int t=0;t<mSporListe.size();t++){ 
        Spor t1 = (Spor)mSporListe.get(t);
        if (t1.getAktivLydListe().size()>0) t1.doFlyttLyder(numSeconds);
      }
    }
    mIsDirty = true;
	  setChanged(); notifyObservers(); // send melding til observers
  } // private void doFlyttLyder(int numTracks, double numSeconds)
  private class MoveSoundsEdit extends AbstractUndoableEdit{
    LinkedList mFlyttLydListe;
    LinkedList mFlyttSporListe;
    int mYDiff;
    double mXDiff;
    public MoveSoundsEdit(){
      mFlyttLydListe = new LinkedList();
      mFlyttSporListe = new LinkedList();
      mYDiff=0; mXDiff=0.0;
      mFlyttSporListe.clear();
      mFlyttSporListe = null;
      mFlyttSporListe = new LinkedList();
      mFlyttLydListe.clear();
      mFlyttLydListe = null;
      mFlyttLydListe = new LinkedList();
      mUndoSupport.mCanUndo = true;
    } // public MoveSoundsEdit()
    public void addDiff(int yDiff, double xDiff){
      mYDiff+=yDiff; mXDiff+=xDiff;
    }
    public void finishMove(){
      // The final positions of the active sounds are recorded when the move ends, so undo can
      // reselect them before moving them back.
      for (int spor=0;spor<mSporListe.size();spor++){
        Spor t2 = (Spor)mSporListe.get(spor);
        for (int lyd=0;lyd<t2.getAktivLydListe().size();lyd++){
          Lyd lydloop = (Lyd)t2.getAktivLydListe().get(lyd);
          mFlyttSporListe.add(t2);
          mFlyttLydListe.add(lydloop);
        }
      }
    }
    public void undo() throws CannotUndoException {
      // move elements back the opposite sign of diff values
      for (int spor=0;spor<mSporListe.size();spor++) ((Spor)mSporListe.get(spor)).getAktivLydListe().clear();
      for (int lyd=0;lyd<mFlyttLydListe.size();lyd++){
        Lyd lydloop = (Lyd)mFlyttLydListe.get(lyd);
        Spor t2 = (Spor)mFlyttSporListe.get(lyd);
        t2.getAktivLydListe().add(lydloop);
      }
      // Undo moves the sounds by the negative of the summed offsets. Example: +1 track and +2.5 s
      // becomes -1 track and -2.5 s.
      Mikser.this.doFlyttLyder(-mYDiff,-mXDiff);
      mUndoSupport.mCanRedo = true;
      Mikser.this.setChanged(); Mikser.this.notifyObservers();
    } // public void undo()        
    public void redo() throws CannotRedoException {
      // same as move, on the recorded sounds: they are made the active ones again first
      for (int spor=0;spor<mSporListe.size();spor++){
        Spor t2 = (Spor)mSporListe.get(spor);
        t2.getAktivLydListe().clear();
        for (int lyd=0;lyd<mFlyttLydListe.size();lyd++)
          if (t2.getLydListe().contains(mFlyttLydListe.get(lyd))) t2.getAktivLydListe().add(mFlyttLydListe.get(lyd));
      }
      Mikser.this.doFlyttLyder(mYDiff,mXDiff);
      mUndoSupport.mCanUndo = true;
      Mikser.this.setChanged(); Mikser.this.notifyObservers();
    } // public void redo()
    public String getPresentationName(){ return "MoveSounds"; }
  } // private class MoveSoundsEdit extends AbstractUndoableEdit

  public void fjernLyder(){
    // The edit must be built before the deletion, because it captures the active sounds while they
    // still exist.
    DeleteSoundsEdit undoableEdit = new DeleteSoundsEdit(); // husker aktive lyder før sletting
    doFjernLyder();
    mUndoSupport.postEdit(undoableEdit);
  } // public void fjernLyder()
  public void doFjernLyder(){
    for (int t=0;t<mSporListe.size();t++){
      Spor t1 = (Spor)mSporListe.get(t);
      t1.doFjernLyder();
    }
  } // public void doFjernLyder()
  private class DeleteSoundsEdit extends AbstractUndoableEdit{
    public LinkedList mDeleteSporListe;
    public LinkedList mDeleteLydListe;
    public DeleteSoundsEdit(){
      mDeleteSporListe = new LinkedList();
      mDeleteLydListe = new LinkedList();
      System.out.println("DeleteSoundsEdit constr");
      for (int spor=0;spor<mSporListe.size();spor++){
        Spor t2 = (Spor)mSporListe.get(spor);
        for (int lyd=0;lyd<t2.getAktivLydListe().size();lyd++){
          Lyd lydloop = (Lyd)t2.getAktivLydListe().get(lyd);
          mDeleteSporListe.add(t2);
          mDeleteLydListe.add(lydloop);
        }
      }
      mUndoSupport.mCanUndo = true;
    } // public DeleteSoundsEdit()
    public void undo() throws CannotUndoException {
      System.out.println("DeleteSoundsEdit undo");
      // Deleted sounds are re-added to the track each was removed from, matched by index.
      for (int lyd=0;lyd<mDeleteSporListe.size();lyd++)
        ((Spor)mDeleteSporListe.get(lyd)).doLeggTilLyd((Lyd)mDeleteLydListe.get(lyd));
      mUndoSupport.mCanRedo = true;
      Mikser.this.setChanged(); Mikser.this.notifyObservers();
    } // public void undo()        
    public void redo() throws CannotRedoException {
      System.out.println("DeleteSoundsEdit redo");
      // same as delete
      for (int spor=0;spor<mSporListe.size();spor++) ((Spor)mSporListe.get(spor)).getAktivLydListe().clear();
      for (int lyd=0;lyd<mDeleteLydListe.size();lyd++){
        Lyd lydloop = (Lyd)mDeleteLydListe.get(lyd);
        Spor t2 = (Spor)mDeleteSporListe.get(lyd);
        t2.getAktivLydListe().add(lydloop);
      }
      Mikser.this.doFjernLyder();
      mUndoSupport.mCanUndo = true;  Mikser.this.setChanged(); Mikser.this.notifyObservers();
    } // public void redo()
    public String getPresentationName(){ return "DeleteSounds"; }
  } // private class DeleteSoundsEdit extends AbstractUndoableEdit

  /**
     Klipp-buffer for kopierte lyder
  */
  public LinkedList mClipLydListe = null;
  public LinkedList mClipSporListe = null; // samsvarende til over
  public void kopierLyd(){ doKopierLyd(); }
  /**
     kopier aktive lyder på alle spor til klipp-bufferet
  */
  private void doKopierLyd(){
    if (mClipLydListe!=null) mClipLydListe.clear();
    mClipLydListe = null;
    mClipLydListe = new LinkedList();
    if (mClipSporListe!=null) mClipSporListe.clear();
    mClipSporListe = null;
    mClipSporListe = new LinkedList();
    for (int spor=0;spor<mSporListe.size();spor++){
      Spor sp = (Spor)mSporListe.get(spor);
      for (int lyd=0;lyd<sp.getAktivLydListe().size();lyd++){
        // Clips are clones, so later edits to the originals do not change the buffer.
        // mClipSporListe holds the source track at the same index.
        Lyd kopi = cloneLyd((Lyd)sp.getAktivLydListe().get(lyd));
        //!! legg kopien sist slik at indeks refererer til samsvarende kopi/spor
        mClipLydListe.add(kopi);
        mClipSporListe.add(sp);
      }
    }
	  setChanged(); notifyObservers(); // be update tegne opp klipp-stripe
  } // private void doKopierLyd()
  public void klippUtLyd(){
    CutEdit undoableEdit = new CutEdit();
    doKlippUtLyd();
    mUndoSupport.postEdit(undoableEdit);
  } // public void klippUtLyd()
  private void doKlippUtLyd(){
    doKopierLyd();
    doFjernLyder();
    mIsDirty = true; // sporet sier ikke fra!
	  setChanged(); notifyObservers();
  } // private void doKlippUtLyd()
  private class CutEdit extends DeleteSoundsEdit{
    public CutEdit(){
      System.out.println("CutEdit constr");
      mUndoSupport.mCanUndo = true;
    } // public CutEdit()
    public void undo() throws CannotUndoException {
      System.out.println("CutEdit undo");
      // Undo puts the sounds this cut took (recorded by DeleteSoundsEdit) back on their source
      // tracks; the clip buffer may hold other sounds by now and is left alone.
      super.undo();
    } // public void undo()        
    public void redo() throws CannotRedoException {
      System.out.println("CutEdit redo");
      // same as cut: select the recorded sounds again and take the inner step
      for (int spor=0;spor<mSporListe.size();spor++) ((Spor)mSporListe.get(spor)).getAktivLydListe().clear();
      for (int lyd=0;lyd<mDeleteLydListe.size();lyd++)
        ((Spor)mDeleteSporListe.get(lyd)).getAktivLydListe().add(mDeleteLydListe.get(lyd));
      Mikser.this.doKlippUtLyd();
      mUndoSupport.mCanUndo = true;
      Mikser.this.setChanged(); Mikser.this.notifyObservers();
    } // public void redo()
    public String getPresentationName(){ return "Cut"; }
  } // private class CutEdit extends AbstractUndoableEdit
  public void limInnLyd() {
    if (mAktivSpor==null) return;
    PasteEdit undoableEdit = new PasteEdit();
    doLimInnLyd();
    // After the paste the pasted sounds are active. They are recorded so undo can select exactly
    // them and cut them.
    undoableEdit.addActive(); // husk de innlimte (aktive) lydene
    mUndoSupport.postEdit(undoableEdit);
  } // public void limInnLyd()
  private void doLimInnLyd(){
    if (mClipLydListe!=null && mClipLydListe.size()>0){
      System.out.println("#clip:"+mClipLydListe.size());
      deaktiverAlleSpor(); // bare de innlimte lydene blir aktive
      if (mClipLydListe.size()==1){
        Lyd nyLyd = cloneLyd((Lyd)mClipLydListe.get(0));
        // navnet har to deler: lydnavn + @kopinummer
        int copyNumberStart = nyLyd.getNavn().lastIndexOf('@');
        String lydNavn;
        if (copyNumberStart!=-1) lydNavn = nyLyd.getNavn().substring(0,copyNumberStart);
        else lydNavn = nyLyd.getNavn();
        nyLyd.setNavn(lydNavn+"@"+mCopyID);
        // A single sound is pasted onto the active track at the selection start, whatever track it
        // came from.
        nyLyd.setStartTime(mMarkor.getFraVerdi());
        mCopyID++;
        mAktivSpor.doLeggTilLyd(nyLyd);
      } else{
        Spor sp = null;
        // Several sounds go back to the tracks they were copied from. They keep their spacing,
        // shifted so that the earliest clip entry lands on the selection start. Example: clips at
        // 4 s and 6 s with the marker at 10 s land at 10 s and 12 s.
        double earlyStartTime = ((Lyd)mClipLydListe.get(0)).getStartTime();
        for (int lyd=1;lyd<mClipLydListe.size();lyd++)
          earlyStartTime = Math.min(earlyStartTime,((Lyd)mClipLydListe.get(lyd)).getStartTime());
        for (int lyd=0;lyd<mClipLydListe.size();lyd++){
          sp = (Spor)mClipSporListe.get(lyd);
          Lyd nyLyd = cloneLyd((Lyd)mClipLydListe.get(lyd));
          // navnet har to deler: lydnavn + @kopinummer
          int copyNumberStart = nyLyd.getNavn().lastIndexOf('@');
          String lydNavn;
          if (copyNumberStart!=-1) lydNavn = nyLyd.getNavn().substring(0,copyNumberStart);
          else lydNavn = nyLyd.getNavn();
          nyLyd.setNavn(lydNavn+"@"+mCopyID);
          nyLyd.setStartTime(nyLyd.getStartTime()+mMarkor.getFraVerdi()-earlyStartTime);
          mCopyID++;
          sp.doLeggTilLyd(nyLyd);
        }
      } // else lim inn på sporene lydene ble kopiert fra
    } // if (mClipLydListe!=null && mClipLydListe.size()>0)
    mIsDirty = true; // sporet sier ikke fra!
	  setChanged(); notifyObservers();
  } // private void doLimInnLyd()
  private class PasteEdit extends AbstractUndoableEdit{
    public LinkedList mPasteSporListe;
    public LinkedList mPasteLydListe;
    public PasteEdit(){
      mPasteSporListe = new LinkedList();
      mPasteLydListe = new LinkedList();
      System.out.println("PasteEdit constr");
      mUndoSupport.mCanUndo = true;
    } // public PasteEdit()
    public void addActive(){
      for (int spor=0;spor<mSporListe.size();spor++){
        Spor t2 = (Spor)mSporListe.get(spor);
        for (int lyd=0;lyd<t2.getAktivLydListe().size();lyd++){
          Lyd lydloop = (Lyd)t2.getAktivLydListe().get(lyd);
          mPasteSporListe.add(t2);
          mPasteLydListe.add(lydloop);
        }
      }
    } // public void addActive()
    public void undo() throws CannotUndoException {
      System.out.println("PasteEdit undo");
      for (int spor=0;spor<mSporListe.size();spor++) ((Spor)mSporListe.get(spor)).getAktivLydListe().clear();
      for (int lyd=0;lyd<mPasteLydListe.size();lyd++){
        Lyd lydloop = (Lyd)mPasteLydListe.get(lyd);
        Spor t2 = (Spor)mPasteSporListe.get(lyd);
        t2.getAktivLydListe().add(lydloop);
      }
      // Undo reselects the pasted sounds and cuts them. As a side effect, this replaces the clip
      // buffer with them.
      Mikser.this.doKlippUtLyd();
      mUndoSupport.mCanRedo = true;
      Mikser.this.setChanged(); Mikser.this.notifyObservers();
    } // public void undo()        
    public void redo() throws CannotRedoException {
      System.out.println("PasteEdit redo");
      // same as paste; the new pasted sounds are the ones a later undo cuts
      mPasteSporListe.clear();
      mPasteLydListe.clear();
      Mikser.this.doLimInnLyd();
      addActive();
      mUndoSupport.mCanUndo = true;
      Mikser.this.setChanged(); Mikser.this.notifyObservers();
    } // public void redo()
    public String getPresentationName(){ return "Paste"; }
  } // private class PasteEdit extends AbstractUndoableEdit

  /**
     lag kopi av en eksisterende lyd
  */
  private Lyd cloneLyd(Lyd eks){
    if(eks==null) return null;
    // The copy is rebuilt through lagLyd with the same algorithm, name and ID.
    return lagLyd(eks,eks.getAlg(),eks.getNavn(),eks.getID()); 
  } // private Lyd cloneLyd(Lyd eks)

  /**
     sjå etter om lyden med angitt navn finns registrert i mikseren
     
     @param lydNavn - navnet det skal letes etter

     @return - lyden som ble funnet, eller null
  */
  public Lyd finnLyd(String lydNavn){
    Lyd lydloop = null;
    for (int spor=0;spor<mSporListe.size();spor++){
      Spor t1 = (Spor)mSporListe.get(spor);
      // The search covers all sounds on all tracks, muted or not, and returns the first exact name
      // match.
      for (int lyd=0;t1.getLydListe()!=null && lyd<t1.getLydListe().size();lyd++){
        lydloop = (Lyd)t1.getLydListe().get(lyd);
        System.out.println(lydNavn+" vs "+lydloop.getNavn());
        if(lydloop.getNavn().equals(lydNavn)){ 
          System.out.println("fant lyd "+lydloop.getNavn());
          return lydloop; 
        }
      } // for (int lyd=0;t1.getLydListe()!=null && lyd<t1.getLydListe().size();lyd++)
    } // for (int spor=0;spor<mSporListe.size();spor++)
    return null;
  } // public Lyd finnLyd(String lydNavn)

	/**
	 * @param lydKopi - lyd det skal lages en kopi av, 
	 * @param alg - algoritmetype for lyden
	 * @param lydNavn - navn på lyden
	 * @param lydID - ID for lyden
	 *
	 * @return Lyd - den nye lyden
	 */
  public Lyd lagLyd(Lyd lydKopi,
								String alg,
								String lydNavn,
								String lydID){
    Lyd lag = null;

    try{
	if(alg!=null){
	    // The algorithm is matched against the localized menu texts from mPrefs. A file saved
	    // under another language falls through to LydBasis.
	    if      (
			alg.equals(mPrefs.getMsg().getString("DSP2_meny_lyd_FM"))) 
		lag = new LydFM(lydKopi,lydID,mPrefs); 
	    else if (
			alg.equals(mPrefs.getMsg().getString("DSP2_meny_lyd_BUZZ"))) 
		lag = new LydBuzz(lydKopi,lydID,mPrefs); 
	    else if (
			alg.equals(mPrefs.getMsg().getString("DSP2_meny_lyd_STRENG"))) 
		lag = new LydStreng(lydKopi,lydID,mPrefs); 
	    else if (
			alg.equals(mPrefs.getMsg().getString("DSP2_meny_lyd_SUS"))) 
		lag = new LydSus(lydKopi,lydID,mPrefs); 
	    else if (
			alg.equals(mPrefs.getMsg().getString("DSP2_meny_lyd_ADDITIV"))) 
		lag = new LydAdditiv(lydKopi,lydID,mPrefs); 
	    else if (
			alg.equals(mPrefs.getMsg().getString("DSP2_meny_forvr_GRANULER"))) 
		lag = new LydGranulering(lydKopi,lydID,mPrefs); 
	    else if (
			alg.equals(mPrefs.getMsg().getString("DSP2_meny_forvr_SKRATSJ"))) 
		lag = new LydSkratsj(lydKopi,lydID,mPrefs); 
	    else if (
			alg.equals(mPrefs.getMsg().getString("DSP2_meny_forvr_STREKK"))) 
		lag = new LydStrekk(lydKopi,lydID,mPrefs); 
	    else if (
			alg.equals(mPrefs.getMsg().getString("DSP2_meny_forvr_SPEKTRUMSKIFT"))) 
		lag = new LydSpektrumSkift(lydKopi,lydID,mPrefs); 
	    else if (
			alg.equals(mPrefs.getMsg().getString("DSP2_meny_forvr_SPEKTRALSIL"))) 
		lag = new LydSpektralSil(lydKopi,lydID,mPrefs); 
	    else if (
			alg.equals(mPrefs.getMsg().getString("DSP2_meny_forvr_ALGKOMP"))) 
		lag = new LydAlgKomp(lydKopi,lydID,mPrefs);
	    else if (
			alg.equals(mPrefs.getMsg().getString("DSP2_meny_effekt_FILTER"))) 
		lag = new LydFilter(lydKopi,lydID,mPrefs);
	    else if (
			alg.equals(mPrefs.getMsg().getString("DSP2_meny_effekt_KOR"))) 
		lag = new LydKor(lydKopi,lydID,mPrefs);
	    else if (
			alg.equals(mPrefs.getMsg().getString("DSP2_meny_effekt_RINGMOD"))) 
		lag = new LydRingmodulator(lydKopi,lydID,mPrefs);
	    else if (
			alg.equals(mPrefs.getMsg().getString("DSP2_meny_effekt_HARMONI"))) 
		lag = new LydHarmoni(lydKopi,lydID,mPrefs);
	    else if (
			alg.equals(mPrefs.getMsg().getString("DSP2_meny_effekt_ROMKLANG"))) 
		lag = new LydRomklang(lydKopi,lydID,mPrefs);
	    else if (
			alg.equals(mPrefs.getMsg().getString("DSP2_meny_effekt_EKKO"))) 
		lag = new LydEkko(lydKopi,lydID,mPrefs);
	    else // hvis annet navn forekommer (t.ex. ved lesing fra disk), lag basislyd
		lag = new LydBasis(lydKopi,lydID,mPrefs);
	} // if(alg!=null)
	else 
	    lag = new LydBasis(lydKopi,lydID,mPrefs); 
	// A null mPrefs or any other NullPointerException in the chain is caught below, and null is
	// returned.
	lag.setUndoSupport(mUndoSupport); // send ned undohåndterer
	// An empty or null name keeps whatever name the Lyd constructor gave.
	if (lydNavn==null || lydNavn.equals("")); // hvis lydNavn er tomt _ikke_ sett lydNavn
	else lag.setNavn(lydNavn);
	System.out.println(
	    "Mikser.lagLyd,ny lyd:"+lag.getNavn()
	    +"(id:"+lag.getID()+",alg:"+lag.getAlg()+")");
    } // try{
    catch(NullPointerException error){
	System.out.println("Mikser: Kunne ikke lage lyd");
    }
    return lag;
  } // public Lyd lagLyd(...)

	/**
	 * leser en komposisjon fra disk og skriver verdiene derifra til
	 * dette mikserobjektet etter å ha opprettet nødvendige lydobjekter
	 * og fylt dem med lyddata.
	 *
	 * @param komp_fname - filnavn
	 */
  public void lesKomp(File komp_fname){
    // Loading always starts from an empty mixer with no tracks. Tracks come only from <TRACK>
    // lines.
    opprettNy(0); // slett alt innhold i denne mikseren
    setNavn(komp_fname.getName()); // mikserens navn blir mappenavnet,,,
    
    BufferedReader start_fil = null;
    try{	
      String dir_name = komp_fname.getAbsolutePath()+ File.separator;
	    System.out.println("Mikser.lesKomp,dir_name :"+dir_name);
      String komp_name = dir_name+"mixer.xml";
      // URL and file: paths are kept as they are. Plain paths get the file: scheme so new URL
      // accepts them.
      if(dir_name.indexOf("http://")!=-1 || dir_name.indexOf("file:")!=-1);
      else komp_name = "file:"+komp_name; // filprotokollnavn
	    System.out.println("Mikser.lesKomp,komp_name:"+komp_name);

      URL start_url = new URL(komp_name);
	    System.out.println("Mikser.lesKomp,url:"+start_url.getPath());
      start_fil = new BufferedReader(new InputStreamReader(start_url.openStream()));
      int sporNr = 0;
      String linje = null;
	while ((linje = start_fil.readLine()) != null){
	    // Parsing is line-based: each tag with its attributes must sit on one line. The order of
	    // the if-branches matters, since <MIXER is checked before the others.
	    if      (linje.toString().indexOf("<MIXER")!=-1){
		String mixer_name = getStrVal(linje.toString(),"NAME");
		System.out.println("Mikser.lesKomp,mikser name:"+mixer_name);
		setNavn(mixer_name);
	    } else if (linje.toString().indexOf("<TRACK")!=-1){
		sporNr++;
		// leggTilSpor makes the new track the active one, so the sounds that follow land on it.
		leggTilSpor(sporNr); // mSporliste.add legges også til inni her
	    } else if (linje.toString().indexOf("<SOUND")!=-1){
		String alg = getStrVal(linje.toString(),"ALG");
		String id = getStrVal(linje.toString(),"ID");
		String lyd_name = getStrVal(linje.toString(),"NAME");
		String lyd_start = getStrVal(linje.toString(),"START");
		double 
		    startTime = Double.valueOf(lyd_start).doubleValue();
		System.out.println("Mikser.lesKomp,alg:"+alg);
		System.out.println("Mikser.lesKomp,id:"+id);
		System.out.println("Mikser.lesKomp,lyd name:"+lyd_name);
		System.out.println("Mikser.lesKomp,start:"+lyd_start);
		// generer fullt lydfilnavn og lydparamfilnavn
		String 
		    lyd_fname = dir_name+lyd_name+".wav", 
		    dat_fname = dir_name+lyd_name+"-data.xml"; 
		System.out.println("Mikser.lesKomp,lyd_fname:"+lyd_fname);
		System.out.println("Mikser.lesKomp,dat_fname:"+dat_fname);
		Lyd lyd = lesLyd(lyd_fname,dat_fname,id,startTime);
		// A <SOUND> before any <TRACK> leaves mAktivSpor null and throws here.
		mAktivSpor.leggTilLyd(lyd);
	    }
	} // while ((linje = start_fil.readLine())!=null)
	start_fil.close();
	// Loading posts AddTrack/AddSound edits; they are discarded and the flags reset so the loaded
	// state is not offered as undoable. Loaded sounds are not left selected.
	deaktiverAlleSpor();
	mUndoManager.discardAllEdits();
	mUndoSupport.mCanUndo = false;
	mUndoSupport.mCanRedo = false; 
	setClean(); // vi har byggt opp komposisjonen uten å manipulere den..
	setChanged();
	notifyObservers(); // oppgi endring til observers
    } catch (SecurityException error){
	System.out.println("Mikser.lesKomp: Security exception while reading "+komp_fname.getName()+"\n"+error);
    } catch (IOException error){
	System.out.println("Mikser.lesKomp: I/O exception while reading "+komp_fname.getName()+"\n"+error);
    } finally {
	// The composition file is closed whatever stopped the reading
	try{ if (start_fil!=null) start_fil.close(); } catch (IOException error){}
    }
    // This runs even after a read error, so the first track is active whenever any track was
    // created.
    if(mSporListe.size()>0) mAktivSpor = (Spor)mSporListe.get(0);
  } // public void lesKomp(File komp_fname)
  
	/**
	 * instansierer en ny instans av en Lyd og leser disklagret representasjon
	 * inn i denne. Kan lese både lydfil og kurver/parametre fra lydparam-fila.
	 *
	 * @param lyd_fname - filnavn på lydfila (wav eller aiff),
	 * kan være både med og uten endelse
	 * @param dat_fname - filnavn på lydparameterfil
	 * @param id - lydID-string på formen <alg>-<variasjon>
	 * @param startTime - startbasis for den nye lyden
	 *
	 * @return Lyd-objektet med lydverdi og kontrollkurver og andre kontrollparametre
	 * inni seg.
	 */
  public Lyd lesLyd(String lyd_fname, String dat_fname, String id, double startTime){
    Lyd lyd = null;
    System.out.println("Mikser.lesLyd,lydFname :"+lyd_fname);
    System.out.println("Mikser.lesLyd,datFname :"+dat_fname);
    System.out.println("Mikser.lesLyd,id       :"+id);
    System.out.println("Mikser.lesLyd,startTime:"+startTime);
    if(lyd_fname == null) return null;
    // if no extension given, presume 'wav'
    if (!lyd_fname.endsWith(".wav") && !lyd_fname.endsWith(".aiff")) lyd_fname = lyd_fname+".wav";
    if(dat_fname==null || dat_fname.equals("")){
      // generate corresponding dat_fname without extension
      dat_fname = lyd_fname;
      int dotPos = dat_fname.lastIndexOf(".");
      // The parameter file name is derived from the sound file. Example: "x.wav" gives
      // "x-data.xml".
      if (dotPos!=-1) dat_fname = dat_fname.substring(0,dotPos)+"-data.xml";
    }
    System.out.println("Mikser.lesLyd,lydFname2:"+lyd_fname);
    System.out.println("Mikser.lesLyd,datFname2:"+dat_fname);
    // les inn algoritmetypen av lyden fra lydparamfila
    String alg = lesLydData(null,dat_fname);
    System.out.println("Mikser.lesLyd,alg-1:"+alg);
    // hvis algoritmetypen ikke ble funnet i fila, hent den fra id
    if(alg==null){ 
      alg = id;
      if(id!=null){
        int sidePos = id.indexOf("-");
        // When the data file gives no algorithm, the text of id before the first '-' is used.
        // Example: "FM-3" gives "FM".
        if(sidePos!=-1) alg = id.substring(0,sidePos);
      }
    }
	  System.out.println("Mikser.lesLyd,alg-2:"+alg);
    // sett opp lydobjektet
	  String fileSeparator = File.separator;
    String name = lyd_fname;
    int filePos;
    // The sound name is the bare file name with no scheme, directory or extension. Example:
    // "file:/d/bell.wav" gives "bell".
    if ((filePos = name.lastIndexOf("file:"))!=-1){
      name = name.substring(filePos+5,name.length());
    } else {
      if ((filePos = name.lastIndexOf("http:"))!=-1){
        name = name.substring(filePos+5,name.length());
	      fileSeparator = "/";
      }
    }
    // strip directory part
    if ((filePos = name.lastIndexOf(fileSeparator))!=-1){
      name = name.substring(filePos+1,name.length());
    }
    // strip extension
    if ((filePos = name.lastIndexOf("."))!=-1){
      name = name.substring(0,filePos);
    }
    
    System.out.println("Mikser.lesLyd,name:"+name);

    // The parameter file is read twice: once for the algorithm, and again once the Lyd exists, to
    // fill in curves and parameters.
    lyd = lagLyd(null,alg,name,id);
    
    // les avspillingskontroller fra lydparamfilen
    if (dat_fname!=null && !dat_fname.equals("")){
      lesLydData(lyd,dat_fname); 
    }

    // les lydfila
    try{
      InputStream sampleStream = null;
      URL start_url;
      int fileType;
      // file open
      if (lyd_fname.indexOf("http://")!=-1 || lyd_fname.indexOf("file:")!=-1)
        start_url = new URL(lyd_fname);
      else start_url = new URL("file:"+lyd_fname);
	    System.out.println("Mikser.lesLyd,url path:"+start_url.getPath());
	    System.out.println("Mikser.lesLyd,url file:"+start_url.getFile());
      sampleStream = start_url.openStream();
    
      // kjenn igjen filtypen, opprett samsvarende nytt samplerobjekt
      SynthSample sample = null;
      fileType = SynthSample.getFileType(start_url.getFile());
      // JSyn file type 1 is AIFF and 2 is WAV. Any other type leaves the sample null, and the
      // sound keeps no audio data. The stream is closed also when the decoder throws.
      try{
      switch(fileType){
        case 1: // AIFF
        sample = new SynthSampleAIFF(sampleStream);
        break;
        case 2: // WAV
        sample = new SynthSampleWAV(sampleStream);
        break;
        default:
        System.out.println(mPrefs.getMsg().getString("DSP2_les_lyd_err1"));
      }
      } finally { sampleStream.close(); }
      System.out.println("Mikser.lesLyd,sample was read");
      if (sample!=null){ // lyden er lest uten feil
        lyd.setSample(sample); // gi sample-objektet til lyden
        // Once the Lyd holds the sample, the raw byte buffer is released to free memory.
        sample.byteData = null;
      }
      // If lagLyd failed and returned null, these calls throw NullPointerException, which the
      // catches here do not cover.
      lyd.setStartTime(startTime);
      lyd.setParamEndret(false); // alle data er tilført lyden
    } catch (MalformedURLException error){
      System.out.println("Mikser.lesLyd: Illegal file name:"+lyd_fname+"\n"+error);
    } catch (SynthException error){
      System.out.println("Mikser.lesLyd: jsyn error reading from "+lyd_fname+"\n"+error);
    } catch (FileNotFoundException error){
      System.out.println("Mikser.lesLyd: File "+lyd_fname+" not found\n"+error); 
    } catch (IOException error){
      System.out.println("Mikser.lesLyd: I/O exception\nCannot read file "+lyd_fname+"\n"+error);
	  }
    setChanged();
    notifyObservers(); // oppgir endring til GUI-et
    return lyd;
  } // public Lyd lesLyd(String,String,String,double)

	/**
	 * les data om lyden, dvs kontrollkurver og parametre
	 *
	 * @param lyd - lyden som skal tilføyes kurvene, eller null for bare å lese algoritmetypen
	 * @param dat_fname - filnavn på lydparameterfila
	 *
	 * @return String med algoritmetype for lyden skrevet til fil
	 */
  public String lesLydData(Lyd lyd, String dat_fname){
    System.out.println("Mikser.lesLydData,datFname:"+dat_fname);
    String alg = null;
    try{
      URL start_url;
      BufferedReader start_fil;
      String linje, linje2;
      double dur = 0; // dur=varighet
      boolean isValid = true;
      // file open
      if (dat_fname.indexOf("http://")!=-1 || dat_fname.indexOf("file:")!=-1)
        start_url = new URL(dat_fname);
      else start_url = new URL("file:"+dat_fname);
	    System.out.println("Mikser.lesLydData,url path:"+start_url.getPath());
      start_fil = new BufferedReader(new InputStreamReader(start_url.openStream()));
      linje = null;
      linje2 = null;
	    // første linje skal være <DATA ...>-hodet
	    linje2 = start_fil.readLine();
	    // Only a file whose first line contains <DATA counts as valid. Otherwise null is returned
	    // and the caller falls back to the id.
	    if (linje2==null || (linje2!=null && linje2.indexOf("<DATA")==-1)) {
		System.out.println("Mikser.lesLydData: File format error in "+dat_fname);
		start_fil.close();
		return null;
            }
      alg = getStrVal(linje2.toString(),"ALG");
      dur = Double.valueOf(getStrVal(linje2.toString(),"DUR")).doubleValue();
      System.out.println("Mikser.lesLydData,alg     :"+alg);
      System.out.println("Mikser.lesLydData,duration:"+dur);
      // With lyd null, only the header is needed, and the body is not read.
      if (lyd==null) { start_fil.close(); return alg; }
      // Existing curves and parameters are reset before parsing, so the data file fully replaces
      // them.
      lyd.resetLister();
      // Reading stops at the first entry that fails to parse. Entries after it are lost.
      while (isValid && (linje=start_fil.readLine())!=null){
        // Each entry takes two lines: the tag line, then either the point data or the </PARAM>
        // line.
        linje2=start_fil.readLine();
        if (linje2!=null){
          if      (linje.toString().indexOf("<CURVE")!=-1){
            isValid = parseKurveStr(lyd,linje.toString(),linje2.toString());
            // A curve takes a third line, its closing tag. Skipping it keeps the two-line reading
            // in step.
            start_fil.readLine(); // den avsluttende markøren </CURVE>
          }
          else if (linje.toString().indexOf("<PARAM")!=-1) isValid = parseParamStr(lyd,linje.toString(),linje2.toString());
        }
      }
      start_fil.close();
      System.out.println("Mikser.lesLydData,#kurver:"+lyd.getKurveListe().size());
      System.out.println("Mikser.lesLydData,#param:"+lyd.getParameterListe().size());
    } catch (SecurityException error){
      System.out.println("Mikser.lesLydData: Security exception for file "+dat_fname+"\n"+error);
    } catch (IOException error){
      System.out.println("Mikser.lesLydData: I/O exception for file "+dat_fname+"\n"+error);
    }
    return alg;
  } // public String lesLydData(Lyd,String)
  private boolean parseKurveStr(Lyd lyd, String linje, String tallstr){
    if (lyd==null) return false;
    try{
      Kurve kurve = null;
      String kurveNavn;
	    double minVal = 0.0, maxVal = 10.; // default parameter range
      int color = 0;
      kurveNavn = getStrVal(linje.toString(),"NAME");
      // fyll inn parametre som er lagret på disk
      minVal = Double.valueOf(getStrVal(linje.toString(),"MIN")).doubleValue();
      maxVal = Double.valueOf(getStrVal(linje.toString(),"MAX")).doubleValue();
      color = Integer.valueOf(getStrVal(linje.toString(),"COLOR")).intValue();
      // AMP and PAN are fixed slots. Other named curves replace an existing curve of the same name
      // in the list.
      if      (kurveNavn.equals("AMP")){
        kurve = lyd.allocAmpKurve();
      } else if (kurveNavn.equals("PAN")){
        kurve = lyd.allocPanKurve();
      } else if (!kurveNavn.equals("")){
        Kurve k = lyd.finnKurve(kurveNavn);
        if(k!=null) lyd.getKurveListe().remove(k); // vik for ny utgåve av samme kurve
        kurve = new Kurve(kurveNavn,minVal,maxVal,mUndoSupport); // new kurve-objekt
        lyd.getKurveListe().add(kurve); // legg til kurven i lydobjektet
        System.out.println("Mikser.parseKurveStr,la til kurve "+kurveNavn);
      }
      // A curve with an empty name returns false, and this stops the whole parameter file from
      // being read further.
      if(kurve==null) return false; // for å avbryte løkka i lesLydData
      kurve.setColor(new Color(color)); // oppdater Kurve.mColor-attributt
      StringBuffer tall = new StringBuffer(200);
      double xVal, yVal;
      char z;
      for(int bit=0;bit<tallstr.length();bit++){
        z=tallstr.charAt(bit);
        // Points arrive as "x,y" separated by ';' or '\n'. A piece without a comma is dropped
        // silently.
        if ((z==';') || (z=='\n')){ // interleaved X -and Y-values
          int kommaPos = tall.toString().indexOf(',');
          if (kommaPos!=-1){ // comma found (coord separator)
            xVal = Double.valueOf(tall.substring(0,kommaPos)).doubleValue();
            yVal = Double.valueOf(tall.substring(kommaPos+1)).doubleValue();
            kurve.leggTil(xVal,yVal); // Kurve.leggTil legger til punkt i Kurve.mPunkteListe
          } 
          tall = new StringBuffer(200); // rydd opp
        } else{
          tall.append(z); // build buffer until next ; / \n
        } // ikke ny koordinat enda...
      } // for(int bit=0;bit<tallstr.length();bit++)
    } catch (NumberFormatException error){
      System.out.println("Mikser.parseKurveStr: Illegal curve format\n"+error);
      return false;
    }
    return true;
  } // private boolean parseKurveStr(Lyd lyd, String linje, String tallstr)
  private boolean parseParamStr(Lyd lyd, String linje, String tagstr){
    if (lyd==null) return false;
    try{
      String navn;
      double minVal = 0.0, maxVal = 10.; // default parameter range
      double val = 0;
      Parameter parameter;
      navn = getStrVal(linje.toString(),"NAME");
      // fyll inn parametre som er lagret på disk

      val = Double.valueOf(getStrVal(linje.toString(),"VAL")).doubleValue();
      minVal = Double.valueOf(getStrVal(linje.toString(),"MIN")).doubleValue();
      maxVal = Double.valueOf(getStrVal(linje.toString(),"MAX")).doubleValue();

      parameter = lyd.finnParameter(navn.toString());
      // A parameter of the same name is replaced, so re-reading does not create duplicates.
      if(parameter!=null) lyd.getParameterListe().remove(parameter);

      parameter = new Parameter(navn.toString(),val,minVal,maxVal);
      lyd.getParameterListe().add(parameter);

      System.out.println("Mikser.parseParamStr,la til param:"+navn.toString()+",val:"+val);
    } catch (NumberFormatException error){
      System.out.println("Mikser.parseParamStr: Illegal parameter format\n"+error);
      return false;
    }
    return true;
  } // private boolean parseParamStr(Lyd lyd, String linje, String tagstr)
  public String getStrVal(String str, String valName){
    // This returns the text between valName=" and the next quote, or "" when either is missing.
    // Example: ALG="FM" with valName ALG gives "FM". The match is a plain substring, so NAME also
    // matches inside a longer key ending in NAME.
    int tagStart = str.toString().indexOf(valName+"=\"");
    int valStart = 0;
    int valEnd = 0;
    if (tagStart==-1) return "";
    valStart = tagStart+valName.length()+2; // hopp over =" etter valName
    StringBuffer subStr = new StringBuffer(str.substring(valStart));
    valEnd = subStr.toString().indexOf("\"");
    if (valEnd==-1) return "";
    subStr = new StringBuffer(subStr.substring(0,valEnd));
    return subStr.toString();
  } // public String getStrVal(String str, String valName)

	/**
	 * skriv komposisjonen til disk i et angitt dir-navn
	 *
	 * @param file - mappa komposisjonen skrives til
	 * @param stereo - mono- eller stereoformat blir lagra
	 */
  public void lagreKomp(File file, boolean stereo) throws DSP2Exception{
    FileWriter komp_fil = null;
    try{
      String lyd_name;
      String lyd_fname;
      String dat_fname;
      // The composition is a directory: mixer.xml plus one .wav and one -data.xml per sound, named
      // after the sound. Sounds with the same name overwrite each other's files.
      String dir_name = file.getAbsolutePath() + File.separator;
	    System.out.println("Mikser.lagreKomp,dir_name :"+dir_name);
    
      File dirFile = new File(dir_name);
      if(!dirFile.exists()){
        if(!dirFile.mkdirs()) throw new DSP2Exception(mPrefs.getMsg().getString("DSP2_lagre_til_disk_err1")+" "+dir_name);
      }
    
      // file open
      String komp_name = dir_name+"mixer.xml";
      System.out.println("Mikser.lagreKomp,komp_name:"+komp_name);
      komp_fil = new FileWriter(new File(komp_name));
      komp_fil.write("<MIXER"+" NAME=\""+getNavn()+"\">"+"\n");
      Spor sp;
      for (int t=0; t<mSporListe.size(); t++){
      	sp = (Spor)mSporListe.get(t); // hent spor nr t fra sporlista
      	// The track NAME is written but never read back. lesKomp numbers tracks by their order in
      	// the file.
      	komp_fil.write("  <TRACK"+" NAME=\""+t+"\">"+"\n"); 
      	LinkedList ll = sp.getLydListe();
		  
		  
        for (int q=0;q<ll.size();q++){
          Lyd lyd = (Lyd)ll.get(q);
	      komp_fil.write(
			     "    <SOUND"
			     +" ALG=\""+lyd.getAlg()+"\""
			     +" ID=\""+lyd.getID()+"\""
			     +" NAME=\""+lyd.getNavn()+"\""
			     +" START=\""+lyd.getStartTime()+"\">\n");
	      // The <SOUND> line must carry ALG, ID, NAME and START on one line, because lesKomp
	      // parses each line separately.
	      komp_fil.write(
			     "    </SOUND>\n");
		  lyd_name = lyd.getNavn(); 
        	  // fullt lydfilnavn og lydparamfilnavn
        	  lyd_fname = dir_name + lyd_name + ".wav"; 
        	  dat_fname = dir_name + lyd_name + "-data.xml"; 
	      System.out.println("Mikser.lagreKomp,lyd_fname:"+lyd_fname);
	      System.out.println("Mikser.lagreKomp,dat_fname:"+dat_fname);
	      lagreLyd(lyd,lyd_fname,stereo);
	      lagreLydData(lyd,dat_fname);
        } // for (int q=0;q<ll.size();q++)
        komp_fil.write("  </TRACK>\n");
      } // for (int t=0; t<mSporListe.size(); t++)
      komp_fil.write("</MIXER>\n");
      komp_fil.close();
      System.out.println("Mikser.lagreKomp,skrev til fil:"+komp_name);
	// The dirty flags are cleared only when the whole write succeeded, including all sound files.
	setClean();
    } catch (SecurityException error){
      System.out.println("Mikser.lagreKomp: Security exception\n"+error);
    } catch (IOException error){
      System.out.println("Mikser.lagreKomp: I/O exception\n"+error);
      throw new DSP2Exception(mPrefs.getMsg().getString("DSP2_lagre_lydfil_err")+" "+error.getMessage());
    } finally {
      // The mixer file is closed on the error paths too
      try{ if (komp_fil!=null) komp_fil.close(); } catch (IOException error){}
    }
  } // public void lagreKomp(File file, boolean stereo)

  /**
   * skriv lyddata til disk
   */
  public void lagreLyd(Lyd lyd, String lyd_fname, boolean stereo) throws DSP2Exception {
    try{
      RandomAccessFile lydfil;
      WAVFileWriter wavfil;
      String dir_name = lyd_fname;
      if (lyd_fname.lastIndexOf(File.separator)!=-1)
      dir_name = lyd_fname.substring(0,lyd_fname.lastIndexOf(File.separator));
	    System.out.println("Mikser.lagreLyd,dir_name :"+dir_name);
      File dirFile = new File(dir_name);
      if(!dirFile.exists()){
        if(!dirFile.mkdirs()) throw new DSP2Exception(mPrefs.getMsg().getString("DSP2_lagre_til_disk_err1")+" "+dir_name);
      }
      if (!lyd_fname.endsWith(".wav")) lyd_fname = lyd_fname+".wav";
  
      File disk = new File(lyd_fname);
      // The parent directory was created above if missing, so this check fails only when it exists
      // but cannot be written.
      if(!disk.getParentFile().canWrite()) throw new DSP2Exception(mPrefs.getMsg().getString("DSP2_lagre_lydfil_err")+" "+lyd_fname);
      System.out.println("Mikser.lagreLyd,skriver lyd "+lyd.getNavn()+" til fil "+lyd_fname+"...");
      lydfil = new RandomAccessFile(lyd_fname, "rw");
      wavfil = new WAVFileWriter(lydfil);
      // In stereo the header gets half the sample rate with two channels, so the interleaved
      // 16-bit samples play back at the original speed.
      if(stereo) wavfil.writeHeader(2, (int) lyd.getSampleRate()/2);
      else wavfil.writeHeader(1, (int) lyd.getSampleRate());
      // 16-bits samples, little endian
      byte[] lydstr = new byte[lyd.getNSamples()*2];
      int n;
      int byteTeller=0;
      for(n=0;n<lyd.getNSamples();n++){
        lydstr[byteTeller++] = (byte) lyd.getSamples()[n];
        lydstr[byteTeller++] = (byte) (lyd.getSamples()[n]>>8);
      }
      wavfil.write(lydstr);
      // fixSizes rewrites the header sizes once all data has been written, so it must follow
      // write().
      wavfil.fixSizes();
      lydfil.close();
      System.out.println("...done!");
    } catch (SynthException error){
      System.out.println("Mikser.lagreLyd: JSyn error writing to "+lyd_fname+"\n"+error);
    } catch (SecurityException error){
      System.out.println("Mikser.lagreLyd: Security exception\n"+error);
    } catch (IOException error){
      System.out.println("Mikser.lagreLyd: I/O exception\n"+error);
      throw new DSP2Exception(mPrefs.getMsg().getString("DSP2_lagre_lydfil_err")+" "+lyd_fname);
    }
  } // public void lagreLyd(Lyd, String, boolean)

  /**
   * write lyd parameter file to disk
   */
  public void lagreLydData(Lyd lyd, String dat_fname) throws DSP2Exception {
    try{
      // file open
      File f = new File(dat_fname);
      FileWriter dataFil = new FileWriter(f);
      // The header line must come first. lesLydData rejects a file whose first line has no <DATA,
      // and it reads ALG and DUR from that line.
      dataFil.write("<DATA ALG=\""+lyd.getAlg()+"\" DUR=\""+lyd.getVarighet()+"\">\n");
      Kurve k;
      k = lyd.getAmpKurve();
      // AMP and PAN are always written first, with fixed names. On reading, those names map to
      // allocAmpKurve and allocPanKurve instead of entries in the curve list.
      dataFil.write("  <CURVE NAME=\"AMP\" MIN=\""+k.getMinY()+"\" MAX=\""+k.getMaxY()+"\" COLOR=\""+k.getColor().getRGB()+"\">\n");
      for (int i=0;i<k.getSize();i++){
        Point2D.Double p = k.get(i);
        // Points are written as x,y; with a newline after the last one. parseKurveStr splits on
        // ';' and '\n' and expects all points on the line after <CURVE.
        dataFil.write(p.x+","+p.y+";");
      }
      // The closing tag sits on its own line. lesLydData skips exactly one line after the point
      // line.
      dataFil.write("\n  </CURVE>\n");
      k = lyd.getPanKurve();
      dataFil.write("  <CURVE NAME=\"PAN\" MIN=\""+k.getMinY()+"\" MAX=\""+k.getMaxY()+"\" COLOR=\""+k.getColor().getRGB()+"\">\n");
      for (int i=0;i<k.getSize();i++){
        Point2D.Double p = k.get(i);
        dataFil.write(p.x+","+p.y+";");
      }
      dataFil.write("\n  </CURVE>\n");
      for (int i=0;i<lyd.getKurveListe().size();i++){
        k = (Kurve)lyd.getKurveListe().get(i);
        dataFil.write("  <CURVE NAME=\""+k.getNavn()+"\" MIN=\""+k.getMinY()+"\" MAX=\""+k.getMaxY()+"\" COLOR=\""+k.getColor().getRGB()+"\">\n");
        for (int j=0;j<k.getSize();j++){
          Point2D.Double p = k.get(j);
          dataFil.write(p.x+","+p.y+";");
        }
        dataFil.write("\n  </CURVE>\n");
      }
      System.out.println("Mikser.lagreLydData,#param:"+lyd.getParameterListe().size());
      Parameter prm;
      for (int i=0;i<lyd.getParameterListe().size();i++){
        prm = (Parameter)lyd.getParameterListe().get(i);
        // Each <PARAM> line is followed by a closing line. lesLydData reads lines in pairs, so
        // this pairing keeps the reader in step.
        dataFil.write("  <PARAM NAME=\""+prm.getName()+"\" VAL=\""+prm.getVal()+"\" MIN=\""+prm.getMin()+"\" MAX=\""+prm.getMax()+"\">\n");
        dataFil.write("  </PARAM>\n");
      }
      dataFil.write("</DATA>\n");
      dataFil.close();
    } catch (SecurityException error){
      System.out.println("Mikser.lagreLydData: Security exception\n"+error);
    } catch (IOException error){
      System.out.println("Mikser.lagreLydData: I/O exception\n"+error);
      throw new DSP2Exception(mPrefs.getMsg().getString("DSP2_lagre_lydfil_err")+" "+dat_fname);
    }
  } // public void lagreLydData(Lyd, String)

  /**
     sett sammen liste over alle lyder på alle spor som ikke er muta
   */
  private LinkedList mLydListe = null;
  private LinkedList lagLydListe(){
    if(mSporListe==null) return null;

    if(mLydListe!=null) mLydListe.clear();
    mLydListe = new LinkedList();
    for (int spor=0;spor<mSporListe.size();spor++){
      Spor t1 = (Spor)mSporListe.get(spor);
      if(!t1.isMuted()){ // ta kun med lydene hvis sporet ikke er muta
        for (int lyd=0;lyd<t1.getLydListe().size();lyd++){
          Lyd lydloop = (Lyd)t1.getLydListe().get(lyd);
          mLydListe.add(lydloop);
        } // for (int lyd=0;lyd<t1.getLydListe().size();lyd++)
      }
    } // for (int spor=0;spor<mSporListe.size();spor++)
    return mLydListe;
  } // private LinkedList lagLydListe()

  /**
     returner summert antall lyder over alle spor som ikke er muta
  */
  public int getAntallLyder(){
    // While a mix plays or is paused, mLydListe holds the sounds in play and is kept, so Stop and
    // Pause reach them even after a track is muted.
    if (mLydListe!=null && !mIsStopped) return mLydListe.size();
    mLydListe = lagLydListe();
    if (mLydListe==null) return 0;
    else return mLydListe.size();
  } // public int getAntallLyder()

  /**
     miks alle lyder på spor som ikke er muta til en wav-fil
   */
  public void miksTilDisk(File lyd_fname, boolean stereo) throws DSP2Exception {
    double fraVerdi;

    lagLydListe();
    if (mLydListe==null || mLydListe.size()<=0) return;

    RandomAccessFile wavfil = null;
    WAVFileWriter wavwriter;
    boolean render = false; // true while the engine is set up for rendering
    try{
      String lydWAVNavn = lyd_fname.getAbsolutePath();
      if (!lydWAVNavn.endsWith(".wav")) lydWAVNavn = lydWAVNavn+".wav";
      File disk = new File(lydWAVNavn);
      // Before anything is written, the parent directory must be writable. getParentFile() assumes
      // the absolute path has a parent.
      if(!disk.getParentFile().canWrite()) 
        throw new DSP2Exception(mPrefs.getMsg().getString("DSP2_lagre_lydfil_err")+" "+lydWAVNavn);
      System.out.println("Mikser.miksTilDisk,filnavn:"+lydWAVNavn);
      if(stereo) System.out.println("Mikser.miksTilDisk:STEREO");
      else System.out.println("Mikser.miksTilDisk:MONO");
    
      // The engine is restarted with flag 4 and the mixer's sample rate for rendering. It is
      // restarted again with flag 0 at the end of the method, the same way the constructor starts
      // it.
      Synth.stopEngine();     // attempt to stop JSyn engine
      render = true;
      Synth.startEngine(4,mSampleRate);
      int kan = 0;
      // This channel count goes to StreamRecorder together with a separate output channel count of
      // 2 or 1 passed as the last argument.
      if(stereo) kan = 4; // stereo
      else kan = 2; // mono
      System.out.println("miksTilDisk,recording to file "+lydWAVNavn);
      wavfil = new RandomAccessFile(lydWAVNavn, "rw");
      wavwriter = new WAVFileWriter(wavfil);                         // Writes to a file.
      BufferedOutputStream bufferedoutputstream = new BufferedOutputStream(wavwriter);
      StreamRecorder streamrecorder = new StreamRecorder( bufferedoutputstream, 8192, kan, (stereo)?2:1);
      wavwriter.writeHeader( (stereo)?2:1, (int) mSampleRate );
      mEndTime = 0;
      for ( int i=0; i<mLydListe.size(); i++ ) {
        Lyd lyd = (Lyd)mLydListe.get(i);
        if (lyd.getStartTime()+lyd.getVarighet()>mEndTime)
          mEndTime = lyd.getStartTime()+lyd.getVarighet(); // seneste slutt blant lydene
      }
      // hvis et utsnitt er satt (til > fra), miks til slutten av utsnittet
      if (mMarkor.getTilVerdi()>mMarkor.getFraVerdi()) mEndTime=mMarkor.getTilVerdi(); // sluttid for komposisjon for stopping
      System.out.println("miksTilDisk,end time:"+mEndTime);
      System.out.println("miksTilDisk,fra-markor:"+mMarkor.getFraVerdi());
      System.out.println("miksTilDisk,til-markor:"+mMarkor.getTilVerdi());
      // to mikserinnganger per lyd, to utganger (venstre/høyre)
      mSynthMixer = new SynthMixer(mLydListe.size()*2,2);
      mLineOut = new LineOut();
      mLineOut.start();
      fraVerdi = 0.0;
      // The offset starts from the selection start only when a real selection exists (from < to).
      // Otherwise the mix renders from time 0.
      if(mMarkor.getFraVerdi()<mMarkor.getTilVerdi()) fraVerdi = mMarkor.getFraVerdi();
      for ( int i=0; i<mLydListe.size()*2; i+=2 ) {
        Lyd lyd = (Lyd)mLydListe.get(i/2);
        double offsetA = fraVerdi-lyd.getStartTime();
        double offsetB = lyd.getStartTime()-fraVerdi;
        System.out.println("miksTilDisk,lyd:"+lyd.getNavn()+"("+lyd.getID()+")"+"\n"
			   +"miksTilDisk,start:"+lyd.getStartTime()+"\n"
			   +"miksTilDisk,disp:"+offsetA);
        lyd.enqueue(offsetB,offsetA,mUseAmp,mUsePan);
        if(mUsePan){
          mSynthMixer.connectInput(i,lyd.mPanUnit.output,0);
          mSynthMixer.connectInput(i+1,lyd.mPanUnit.output,1);
        } else{
          mSynthMixer.connectInput(i,lyd.mSamplePlayer.output,0);
          if(stereo) mSynthMixer.connectInput(i+1,lyd.mSamplePlayer.output,0);
        }
        // The recorder outputs are reconnected on every pass of the loop. In mono, both mixer
        // outputs are summed into recorder channel 0, so without pan only the first is fed.
        mSynthMixer.connectOutput(0,streamrecorder.input,0);
        if(stereo) mSynthMixer.connectOutput(1,streamrecorder.input,1);
        else mSynthMixer.connectOutput(1,streamrecorder.input,0);
        // Rendering uses unity gain and ignores mVolume, unlike play().
        mSynthMixer.setGain(i,0,1.0);
        mSynthMixer.setGain(i+1,1,1.0);
        // start lyden forskjøvet i forhold til fra-verdien
        int startTick = (int) (Synth.getTickCount() + (offsetB * Synth.getTickRate()));
        lyd.mSamplePlayer.start(startTick);
        if(mUsePan){
          lyd.mPanUnit.start(startTick);
          lyd.mPanEnvPlayer.start(startTick);
        }
        if(mUseAmp){
          lyd.mAmpEnvPlayer.start(startTick);
        }
      }
      int startTick = Synth.getTickCount();
      // Rendering starts at fraVerdi, so the recording lasts from there to mEndTime.
      int endTick = (int) (startTick + (Synth.getTickRate() * (mEndTime-fraVerdi)));
      mSynthMixer.start(startTick);
      streamrecorder.start(startTick); // Start recording.
      // Poll until done.
      int tickCount = startTick;
      int sekunder = 0;
      // The loop polls once a second of engine time, then the last part up to endTick.
      while(tickCount <= endTick){
        Synth.sleepUntilTick(tickCount); // sleep one second at a time
        System.out.println("miksTilDisk,har skrevet "+sekunder+" av "+mEndTime+" sekunder til disk.");
        tickCount+=Synth.getTickRate();
        sekunder++;
      }
      Synth.sleepUntilTick(endTick);
      // Stop and close the recording.
      streamrecorder.stop(endTick);
      mSynthMixer.stop(endTick);
      bufferedoutputstream.flush();
      // fixSizes must come after the flush so the WAV header holds the real data length.
      wavwriter.fixSizes();       // Rewind to write header.
      bufferedoutputstream.close();
      // Close file.
      wavfil.close();
      // Close JSyn.
      Synth.stopEngine();
      Synth.startEngine(0);
      render = false;
      setChanged(); notifyObservers(); // oppgir endring til observers (GUI)
    } // try
    catch (IOException error){
      // I/O errors surface to the caller as DSP2Exception. JSyn and security errors are only
      // logged. Either way the file is closed and the engine set back for playing, below.
      throw new DSP2Exception(mPrefs.getMsg().getString("DSP2_mix_err")+error.getMessage());
    } // catch (IOException error)
    catch (SecurityException error){
      System.out.println(error);
    } // catch (SecurityException error)
    catch (SynthException jsynError){
      System.out.println("Mikser.miksTilDisk: JSyn error\n"+jsynError.getMessage()+"\n"+jsynError.getLocalizedMessage()+"\n"+jsynError.toString());
    } // catch (SynthException jsynError)
    finally {
      try{ if (wavfil!=null) wavfil.close(); } catch (IOException error){}
      if (render) { Synth.stopEngine(); Synth.startEngine(0); }
    }
  } // public void miksTilDisk(File lyd_fname, boolean stereo)


	/**
	   begynn å spille avspillingen av alle lyder i mikseren
	 */
  public void play(){
    System.out.println("Mikser.play");
    try{
      stopp();
      mIsStopped = false;
      mIsPaused = false;
      lagLydListe();
      if (mLydListe!=null && mLydListe.size()>0){
        // The start tick is stored so TimerHit can turn elapsed ticks into seconds. Pause time is
        // subtracted through mPauseDiff.
        mStartTime = Synth.getTickCount();
        mPauseTime = 0;
        mPauseDiff = 0;
        mTimerHit = new TimerHit();
        mPlayTimer = new Timer(mTimerUpdate,mTimerHit);
        mPlayTimer.setInitialDelay(0);

        mEndTime = 0;
        for ( int i=0; i<mLydListe.size(); i++ ) {
          Lyd lyd = (Lyd)mLydListe.get(i);
          if (lyd.getStartTime()+lyd.getVarighet()>mEndTime) 
            mEndTime = lyd.getStartTime()+lyd.getVarighet(); // seneste slutt blant lydene
        }
        // hvis et utsnitt er satt (til > fra), spill til slutten av utsnittet
        if (mMarkor.getTilVerdi()>mMarkor.getFraVerdi()) mEndTime=mMarkor.getTilVerdi(); // sluttid for komposisjon for stopping

        System.out.println("play,end time:"+mEndTime);
        System.out.println("play,markor:"+mMarkor.getFraVerdi());

        mLineOut = new LineOut();
        // to mikserinnganger per lyd, to utganger (venstre/høyre)
        mSynthMixer = new SynthMixer(mLydListe.size()*2,2);
        mSynthMixer.connectOutput(0,mLineOut.input,0);
        mSynthMixer.connectOutput(1,mLineOut.input,1);
        mSynthMixer.start();
        mLineOut.start();
        for ( int i=0; i<mLydListe.size()*2; i+=2 ) {
          Lyd lyd = (Lyd)mLydListe.get(i/2);
          // offsetA is how far into the sound the marker lies and offsetB is how long until the
          // sound starts. They are always each other's negation. Example: sound at 12 s and marker
          // at 10 s give offsetA = -2 and offsetB = 2, so the sound starts 2 s after play.
          double offsetA = mMarkor.getFraVerdi()-lyd.getStartTime();
          double offsetB = lyd.getStartTime()-mMarkor.getFraVerdi();
          lyd.enqueue(offsetB,offsetA,mUseAmp,mUsePan);
          // With panning, the pan unit's two outputs feed a left/right input pair. Without
          // panning, the one sample output channel feeds both inputs of the pair.
          if(mUsePan){
            mSynthMixer.connectInput(i,lyd.mPanUnit.output,0);
            mSynthMixer.connectInput(i+1,lyd.mPanUnit.output,1);
          } else{
            mSynthMixer.connectInput(i,lyd.mSamplePlayer.output,0);
            mSynthMixer.connectInput(i+1,lyd.mSamplePlayer.output,0);
          }
          // Inputs i and i+1 of each pair are routed to output 0 and output 1 respectively. The
          // gain is mVolume/10, so the default volume 10 gives unity gain and 5 gives 0.5.
          mSynthMixer.setGain(i,0,mVolume/10.0);
          mSynthMixer.setGain(i+1,1,mVolume/10.0);
          // start lyden forskjøvet i forhold til markøren
          int startTick = (int) (Synth.getTickCount() + (offsetB * Synth.getTickRate()));
          lyd.mSamplePlayer.start(startTick);
          if(mUsePan){
            lyd.mPanUnit.start(startTick);
            lyd.mPanEnvPlayer.start(startTick);
          }
          if(mUseAmp){
            lyd.mAmpEnvPlayer.start(startTick);
          }
        } // for ( int i=0; i<mLydListe.size()*2; i+=2 )
        // start klokking
        mPlayTimer.start();
      } // if (mLydListe!=null && mLydListe.size()>0)
      
      setChanged(); notifyObservers(); // oppgir endring til observers (GUI)
	  } // try
	  catch (SynthException jsynError){
      System.out.println("Mikser.play: JSyn error\n"+jsynError.getMessage()+"\n"+jsynError.getLocalizedMessage()+"\n"+jsynError.toString());
      // On a JSyn failure the state falls back to stopped, so isPlaying() does not report a mix
      // that never started.
      mIsStopped = true;
      mIsPaused = false;
	  } // catch (SynthException jsynError)
  } // public void play()
  /**
	   pause avspilling av lyder i mikseren
	 */
  public synchronized void pause(){
    // Pause stops only the sample players and the timer. The pan and amplitude units keep running,
    // and the mixer and LineOut stay up for resume().
    mIsStopped = false;
    mIsPaused = true;
    System.out.println("Mikser.pause");
    for (int i=0; mLydListe!=null && i<mLydListe.size(); i++){
      Lyd lyd = (Lyd)mLydListe.get(i);
      if(lyd.mSamplePlayer!=null){
        lyd.mSamplePlayer.stop();
      }
    } // for (int i=0; mLydListe!=null && i<mLydListe.size(); i++)
    if(mPlayTimer!=null) mPlayTimer.stop();
    mPlayTimer = null;
    // The tick at which the pause began is stored here. resume() turns it into the length of the
    // pause.
    mPauseTime = Synth.getTickCount();
    if(getSpilleMarkor()!=null) getSpilleMarkor().setVerdi(getSpilleMarkor().getFraVerdi()); // samle spillemarkøren i fra-verdien
    setChanged(); notifyObservers();
  } // public void pause()

  /**
     resume avspilling av lyder i mikseren
  */
  public synchronized void resume(){
    mIsStopped = false;
    mIsPaused = false;
    System.out.println("Mikser.resume");
    // mPauseTime is reused, first as the pause start tick and then as the pause length. Example:
    // paused at tick 1000 and resumed at tick 1500 adds 500 ticks to mPauseDiff.
    mPauseTime = Synth.getTickCount()-mPauseTime;
    mPauseDiff += mPauseTime;
    for (int i=0; mLydListe!=null && i<mLydListe.size(); i++){
      Lyd lyd = (Lyd)mLydListe.get(i);
      if(lyd.mSamplePlayer!=null) lyd.mSamplePlayer.start();
    } // for (int i=0; mLydListe!=null && i<mLydListe.size(); i++)
    // resume klokking
    mTimerHit = new TimerHit();
    // The timer is recreated because pause() dropped it.
    mPlayTimer = new Timer(mTimerUpdate,mTimerHit);
    mPlayTimer.setInitialDelay(0);
    mPlayTimer.start();
    setChanged(); notifyObservers();
  } // public void resume()
  /**
	   stopp avspilling av alle lyder i mikseren
	 */
  public void stopp(){
    System.out.println("Mikser.stopp");
	  if(mPlayTimer!=null) mPlayTimer.stop();
	  mPlayTimer = null;
    mIsStopped = true;
    mIsPaused = false;
	  try{
      for (int i=0; mLydListe!=null && i<mLydListe.size(); i++){
        Lyd lyd = (Lyd)mLydListe.get(i);
        if(lyd.mSamplePlayer!=null){
          // The sample port queue is cleared before the player is stopped, and the player
          // reference is then set to null. After stopp(), the sounds can only be played again once
          // play() enqueues them anew.
          lyd.mSamplePlayer.samplePort.clear();
          lyd.mSamplePlayer.stop();
          lyd.mSamplePlayer=null;
        }
        // The pan and amplitude units are all stopped, as mUsePan and mUseAmp may have been
        // switched since playback started.
        lyd.mPanUnit.stop();
        lyd.mPanEnvPlayer.stop();
        lyd.mAmpEnvPlayer.stop();
      } // for (int i=0; mLydListe!=null && i<mLydListe.size(); i++)
      if(mLineOut!=null) mLineOut.stop();
      if(mSynthMixer!=null) mSynthMixer.stop();
      mStartTime = 0;
	    mPauseTime = 0;
      mPauseDiff = 0;
      // The cached sound list is dropped, so pause() and resume() called after stopp() find
      // nothing to act on.
      if(mLydListe!=null){
        mLydListe.clear();
        mLydListe=null;
      }
      // The play marker jumps back to the start of the selection, where the next play will begin.
      if(mMarkor!=null) setSpilleMarkor(mMarkor.getFraVerdi()); // stopp spillemarkøren i fra-verdien
	    setChanged(); notifyObservers();
	  } // try
	  catch (SynthException jsynError){
      System.out.println("Mikser.stopp: JSyn error");
      System.out.println(jsynError.getMessage());
      System.out.println(jsynError.getLocalizedMessage());
      System.out.println(jsynError.toString());
	  }
  } // public void stopp()
  
  // Captures when the Play Timer hits
  private class TimerHit implements ActionListener {
    
    private double mPlayTime = 0.0;
    
    public double getTime() { return mPlayTime; }
    
    public void actionPerformed(ActionEvent evt){
      // spilletid i sekunder, fratrukket pauser
      mPlayTime = (Synth.getTickCount()-mStartTime-mPauseDiff)/Synth.getTickRate();
      setSpilleMarkor(mMarkor.getFraVerdi()+mPlayTime);
      // Playback stops by itself once the play marker reaches mEndTime, which is either the latest
      // sound end or the end of the selection.
      if(mSpilleMarkor.getFraVerdi()>=mEndTime){
        stopp();
      }
    } // public void actionPerformed(ActionEvent evt)

  } // private class TimerHit implements ActionListener


// accessors ------------------------------------------------------------
  public LinkedList getSporListe(){ return mSporListe; }
  public Spor getAktivSpor(){ return mAktivSpor; }
  public Markor getMarkor(){ return mMarkor; }
  public Markor getSpilleMarkor(){ return mSpilleMarkor; }
  public String getNavn(){ return mNavn; }
  public int getVarighet(){ return mVarighet; }
  public double getVolume(){ return mVolume; }
  public boolean getUseAmp(){ return mUseAmp; }
  public boolean getUsePan(){ return mUsePan; }
  /**
   * Playing means neither paused nor stopped.
   */
  public boolean isPlaying(){ return !mIsPaused && !mIsStopped; } 
  public boolean isPaused(){ return mIsPaused; }
  public boolean isStopped(){ return mIsStopped; }
  /**
   * The mixer counts as dirty if any track is dirty, or if its own flag is set.
   */
  public boolean isDirty(){
    if(mSporListe==null) return false;
    for (int spor=0;spor<mSporListe.size();spor++){
      Spor t1 = (Spor)mSporListe.get(spor);
      if(t1.isDirty()) return true;
    } // for (int spor=0;spor<mSporListe.size();spor++)
    return mIsDirty;
  } // public boolean isDirty()
  public boolean canUndo(){ return mUndoSupport.mCanUndo; }
  public boolean canRedo(){ return mUndoSupport.mCanRedo; }
// mutators -------------------------------------------------------------
  public void setNavn(String navn){ 
    // navn must not be null. Setting the current name again does not mark the mixer dirty.
    if (navn.equals(mNavn)) return;
    mNavn = navn;
    mIsDirty = true;
    setChanged(); notifyObservers();
  }
  public void setVarighet(int varighet){ 
    if (varighet==mVarighet) return;
    mVarighet = varighet;  
    mIsDirty = true;
    setChanged(); notifyObservers();
  }
  public void setVolume(double volume){ 
    mVolume = volume;
    if(mLydListe!=null){
      // The gain changes live when playback is running, using the same pair layout as play().
      for ( int i=0; i<mLydListe.size()*2; i+=2 ) {
        if ( mSynthMixer!=null ) {
          mSynthMixer.setGain(i,0,mVolume/10.0);
          mSynthMixer.setGain(i+1,1,mVolume/10.0);
        }
      } // for ( int i=0; i<mLydListe.size()*2; i+=2 )
    } // if(mLydListe!=null)
    setChanged(); notifyObservers();
  }
  public void setUsePan(boolean usePan){ 
    mUsePan = usePan;
  }
  public void setUseAmp(boolean useAmp){ 
    mUseAmp = useAmp;
  }
  public void setMarkor(double tidspunkt){
    if(mMarkor==null) return;
    // Placing the marker where it already sits, with no selection, is skipped.
    if (tidspunkt==mMarkor.getFraVerdi() && tidspunkt==mMarkor.getTilVerdi()) return;
    mMarkor.setVerdi(tidspunkt);
  }
  public void setSpilleMarkor(double tidspunkt){
    // mSpilleMarkor must exist, which opprettNy ensures.
    if (tidspunkt==mSpilleMarkor.getFraVerdi()) return;
    mSpilleMarkor.setVerdi(tidspunkt);
  }
	// nullstill endringsflagg for mikseren og alle spor
  public void setClean(){
    mIsDirty = false;
    // setClean assumes mSporListe is not null. It is always set after opprettNy.
    for (int spor=0;spor<mSporListe.size();spor++){
      Spor t1 = (Spor)mSporListe.get(spor);
      t1.setClean();
    } // for (int spor=0;spor<mSporListe.size();spor++)
  }
  
  private LinkedList mSporListe = null;

  private Spor mAktivSpor = null;

  private Markor mMarkor = null; // den ene todelte, draggbare
  private Markor mSpilleMarkor = null;

  private String mNavn = "";
  private double mSampleRate = 44100.;

  /**
     total varighet for hele komposisjonen
  */
  private int mVarighet = 480;
  
  /**
     sluttid for avspilling og miksing i sekunder
  */
  private double mEndTime = 0.0;
  
  private double mVolume = 10.;
  private boolean mUseAmp = false;
  private boolean mUsePan = false;

	private boolean mIsDirty = false; // global endringsflagg

/**
   undo/redo-funksjonalitet
 */  
  
  private UndoManager mUndoManager = new UndoManager();
  private UndoSupport mUndoSupport = new UndoSupport();

} // public class Mikser extends Observable implements Observer
