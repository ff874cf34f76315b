/*
 * Keeps one track's sounds in two lists, all sounds on the track and the active subset, and tells
 * its own observers after each change. The track observes every sound it adds, so a notification
 * from such a sound makes that sound active. Adding, removing and moving follow one order: the
 * public method builds an undoable edit that records what is affected, applies the change through
 * the matching do-method, then posts the edit to the shared UndoSupport. Edit undo and redo act
 * directly on the track's lists. A move is gathered over several flyttLyder calls into one edit
 * and posted when setMoveIsDone(true) precedes a step.
 */
import java.util.LinkedList;
import java.util.Observable;
import java.util.Observer;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class Spor extends Observable implements Observer {
    /**
     * All sounds on the track in order; aktiverLyd and the undo or redo of an edit append to the
     * end.
     */
    private LinkedList mLydListe = null;
    
    /**
     * Sounds currently active; moving and removing active sounds act only on these.
     */
    private LinkedList mAktivLydListe = null;
    
    private int mNr = 0;
    private boolean mMuted = false;
    /**
     * Set by adding and removing; isDirty also asks every sound, so this flag alone does not give
     * the result.
     */
    private boolean mIsDirty = false;
    
    /**
     * Shared undo support; each edit constructor sets its mCanUndo flag, and undo sets mCanRedo.
     */
    private UndoSupport mUndoSupport = null;

    /**
     * Starts as track number 0, the initial value of mNr.
     */
    Spor(UndoSupport s_) {
        mUndoSupport = s_;
        opprettNy(mNr);
    }
    
    Spor(int nr_, UndoSupport s_) {
        mUndoSupport = s_;
        opprettNy(nr_);
    }
    

    /**
     * Resets the track to empty with the given number. Each old sound stops being observed first,
     * so it can no longer mark itself active here. Both lists are replaced with new empty ones.
     * When called from a constructor no observer can be registered yet, so the notification
     * reaches no one.
     */
    private void opprettNy(int nr_) {
        mNr = nr_;
        
        if (mLydListe != null) {
            // Walks backward so each removal does not shift an index still to be visited.
            for (int i = mLydListe.size() - 1; i >= 0; i--) {
                Lyd lyd = (Lyd) mLydListe.get(i);
                lyd.deleteObserver(this);
                mLydListe.remove(lyd);
            }
            
            mLydListe.clear();
            mLydListe = null;
        }
        mLydListe = new LinkedList();
        
        if (mAktivLydListe != null) {
            mAktivLydListe.clear();
            mAktivLydListe = null;
        }
        mAktivLydListe = new LinkedList();
        
        mIsDirty = false;
        setChanged();
        notifyObservers();
    }
    
    
    /**
     * Called when an observed sound notifies; the cast assumes every observed object is a Lyd. The
     * contains check keeps each sound at most once in the active list, and the track's observers
     * are told even when the sound was already active.
     */
    public void update(Observable obs_, Object obj_) {
        if (mAktivLydListe == null) {
            return;
        }
        if (!mAktivLydListe.contains((Lyd)obs_)) {
            mAktivLydListe.add((Lyd)obs_);
        }
        setChanged();
        notifyObservers();
    }
    
    
    /**
     * Moves the sound to the end of both lists. Removing first keeps it once in each list; a sound
     * absent from a list is simply appended to it.
     */
    public void aktiverLyd(Lyd lyd_) {
        if (mAktivLydListe == null) return;
        if (mLydListe == null) return;
        mAktivLydListe.remove(lyd_);
        mLydListe.remove(lyd_);
        mAktivLydListe.addLast(lyd_);
        mLydListe.addLast(lyd_);
        
        setChanged();
        notifyObservers();
    }
    
    
    public void deaktiverLyd(Lyd lyd_) {
        if (mAktivLydListe == null) return;
        mAktivLydListe.remove(lyd_);
        setChanged();
        notifyObservers();
    }

    
    /**
     * Replaces the active list with a new empty one; mLydListe is untouched.
     */
    public void deaktiverAlleLyder() {
        if (mAktivLydListe == null) return;
        
        mAktivLydListe.clear();
        mAktivLydListe = null;
        mAktivLydListe = new LinkedList();
        
        setChanged();
        notifyObservers();
    }

    
    /**
     * Each sound is activated once. For [A,B,C]: C gives [A,B,C], B gives [A,C,B], A gives
     * [C,B,A], so the order ends reversed in both lists.
     */
    public void velgAlt() {
        for (int i = mLydListe.size() - 1; mLydListe != null && i >= 0; i--) {
            aktiverLyd((Lyd) mLydListe.get(i));
        }
    }
    
    
    /**
     * A null sound is ignored. The edit is built before the sound is added, and posted only after
     * the add has been done.
     */
    public void leggTilLyd(Lyd lyd_) {
        if (lyd_ == null || mLydListe == null) return;
        lyd_.setUndoSupport(mUndoSupport); // lar lyd legge til egne edits

        AddSoundEdit edit = new AddSoundEdit(this, lyd_); // lag edit, returnerer edit.
        doLeggTilLyd(lyd_);
        mUndoSupport.postEdit(edit);
    }
    
    
    /**
     * The add without an edit, used by leggTilLyd. Observing the sound lets its later
     * notifications make it active; a new sound always starts active.
     */
    public void doLeggTilLyd(Lyd lyd_) {
        if (mAktivLydListe == null) { // opprett listen hvis den mangler
            mAktivLydListe = new LinkedList();
        }
        lyd_.addObserver(this);
        mLydListe.add(lyd_);
        mAktivLydListe.add(lyd_); // ny lyd blir aktiv
        mIsDirty = true;
        setChanged();
        notifyObservers();
    }


    /**
     * Undo takes the sound out of both lists; redo appends it again at the end of both.
     */
    private static class AddSoundEdit extends AbstractUndoableEdit {
        Lyd mLyd = null;
        private final Spor spor;

        public AddSoundEdit(Spor spor, Lyd lyd_) {
            this.spor = spor;
            System.out.println("AddSoundEdit constr");
            mLyd = lyd_;
            spor.mUndoSupport.mCanUndo = true;
        }
    
    
        public void undo() throws CannotUndoException {
            System.out.println("AddSoundEdit undo");
            spor.mLydListe.remove(mLyd);
            
            if (spor.mAktivLydListe != null) {
                spor.mAktivLydListe.remove(mLyd);
            }
            
            spor.mUndoSupport.mCanRedo = true;
            spor.setChanged();
            spor.notifyObservers();
        }
    
    
        public void redo() throws CannotRedoException {
            System.out.println("AddSoundEdit redo");
            spor.mLydListe.add(mLyd);
            
            if (spor.mAktivLydListe != null) {
                spor.mAktivLydListe.add(mLyd);
            }
    
            spor.mUndoSupport.mCanUndo = true;
            spor.setChanged();
            spor.notifyObservers();
        }
    
    
        public String getPresentationName() {
            return "AddSound";
        }
    }
    
    
    /**
     * Same order as leggTilLyd: build the edit, remove, then post.
     */
    public void fjernLyd(Lyd lyd_) {
        if (lyd_ == null || mLydListe == null) return;

        RemoveSoundEdit edit = new RemoveSoundEdit(this, this, lyd_); // lag edit, returnerer edit.
        doFjernLyd(lyd_);
        mUndoSupport.postEdit(edit); // Postes i mUndoSupport.
    }


    /**
     * Stops observing, takes the sound out of both lists, then calls cleanup on it. Setting lyd_
     * to null only clears the local parameter.
     */
    public void doFjernLyd(Lyd lyd_) {
        lyd_.deleteObserver(this);
        mLydListe.remove(lyd_);
        if (mAktivLydListe != null) {
            mAktivLydListe.remove(lyd_);
        }
        lyd_.cleanup();
        lyd_ = null;
        mIsDirty = true;
        setChanged();
        notifyObservers();
    }

    
    /**
     * Undo observes the sound again and appends it to the end of both lists, so its old position
     * is not restored; redo repeats the removal including cleanup.
     */
    private static class RemoveSoundEdit extends AbstractUndoableEdit {
        private Lyd mLyd = null;
        private Spor mObs = null;
        private final Spor spor;

        public RemoveSoundEdit(Spor spor, Spor obs_, Lyd lyd_) {
            this.spor = spor;
            System.out.println("RemoveSoundEdit constr");
            mLyd = lyd_;
            mObs = obs_;
            spor.mUndoSupport.mCanUndo = true;
        }
    
    
        public void undo() throws CannotUndoException {
            System.out.println("RemoveSoundEdit undo");
            mLyd.addObserver(mObs);
            spor.mLydListe.add(mLyd);
            
            if (spor.mAktivLydListe != null) {
                spor.mAktivLydListe.add(mLyd);
            }
            
            spor.mUndoSupport.mCanRedo = true;
            spor.setChanged();
            spor.notifyObservers();
        }
    
    
        public void redo() throws CannotRedoException {
            System.out.println("RemoveSoundEdit redo");
            mLyd.deleteObserver(mObs);
            spor.mLydListe.remove(mLyd);
            
            if (spor.mAktivLydListe != null) {
                spor.mAktivLydListe.remove(mLyd);
            }
            
            mLyd.cleanup();
    
            spor.mUndoSupport.mCanUndo = true;
            spor.setChanged();
            spor.notifyObservers();
        }
    
    
        public String getPresentationName() {
            return "RemoveSound";
        }
    }
    
    
    /**
     * The edit must be built before doFjernLyder, since its constructor copies the active list
     * that doFjernLyder empties.
     */
    public void fjernLyder() {
        if (mLydListe == null || mAktivLydListe == null) return;
        
        RemoveActiveSoundsEdit edit = new RemoveActiveSoundsEdit(this, this); // lag edit, returnerer edit.
        doFjernLyder();
        mUndoSupport.postEdit(edit); // Postes i mUndoSupport.
    }


    public void doFjernLyder() {
        // Backward loop so removals leave unvisited indexes in place; each active sound is
        // unobserved, removed from both lists and cleaned up.
        for (int i = mAktivLydListe.size() - 1; i >= 0; i--) {
            Lyd lyd = (Lyd) mAktivLydListe.get(i);
            lyd.deleteObserver(this);
            if (mLydListe != null) {
                mLydListe.remove(lyd);
            }
            mAktivLydListe.remove(lyd);
            lyd.cleanup();
            lyd = null;
        }
        
        mAktivLydListe.clear();
        mAktivLydListe = null;
        mAktivLydListe = new LinkedList();
        
        mIsDirty = true;
        setChanged();
        notifyObservers();
    }
    
    
    private static class RemoveActiveSoundsEdit extends AbstractUndoableEdit {
        /**
         * Copy of the active sounds taken when the edit is built, in active-list order.
         */
        private LinkedList mLyder =  new LinkedList();
        private Spor mObs = null;
        private final Spor spor;

        public RemoveActiveSoundsEdit(Spor spor, Spor obs_) {
            this.spor = spor;
            System.out.println("RemoveActiveSoundsEdit constr");
            mObs = obs_;
            
            for (int i = 0; i < spor.mAktivLydListe.size(); i++) {
                mLyder.add((Lyd) spor.mAktivLydListe.get(i));
            }
            
            spor.mUndoSupport.mCanUndo = true;
        }
    
    
        /**
         * Observes each recorded sound again and appends it to both lists in recorded order.
         */
        public void undo() throws CannotUndoException {
            System.out.println("RemoveActiveSoundsEdit undo");
            
            for (int i = 0; i < mLyder.size(); i++) {
                Lyd lyd = (Lyd) mLyder.get(i);
                lyd.addObserver(mObs);
                spor.mLydListe.add(lyd);
                spor.mAktivLydListe.add(lyd);
            }
            
            spor.mUndoSupport.mCanRedo = true;
            spor.setChanged();
            spor.notifyObservers();
        }
    
    
        public void redo() throws CannotRedoException {
            System.out.println("RemoveActiveSoundsEdit redo");
            // Redo makes the recorded sounds the active ones again and removes them.
            spor.mAktivLydListe = new LinkedList(mLyder);
            spor.doFjernLyder();
            
            spor.mUndoSupport.mCanUndo = true;
            spor.setChanged();
            spor.notifyObservers();
        }
    
    
        public String getPresentationName() {
            return "RemoveActiveSounds";
        }
    }
    
    
    /**
     * The move edit being gathered over consecutive flyttLyder calls; null between moves.
     */
    private MoveSoundsEdit mMoveSoundsEdit = null;
    /**
     * When true after a step, the gathered edit is posted and both fields reset.
     */
    private boolean mMoveIsDone = false;
    
    public void setMoveIsDone(boolean moveIsDone_) {
        mMoveIsDone = moveIsDone_;
    }
    
    /**
     * With nothing active it returns and no edit is started. A new edit clears mMoveIsDone, so a
     * true value set before the first step of a move is lost.
     */
    public void flyttLyder(double diff_) {
        if (mAktivLydListe.size() == 0) return;
        
        // Lag MoveSoundsEdit ved første kall.
        if (mMoveSoundsEdit == null) {
            mMoveIsDone = false;
            // The edit starts from 0, and addDiff below adds each step once. For example, steps of
            // 0.5 and 0.25 give a total of 0.75.
            mMoveSoundsEdit = new MoveSoundsEdit(this, 0.0); // lag edit, diff legges til under.
        }
        doFlyttLyder(diff_);
        mMoveSoundsEdit.addDiff(diff_); // add diff-verdi til den totale...
        
        // Når flyttingen er ferdig, lagre edit i mUndoSupport...
        if (mMoveIsDone) {
            mUndoSupport.postEdit(mMoveSoundsEdit);
            mMoveSoundsEdit = null;
            mMoveIsDone = false;
        }
        
    }
    
    
    public void doFlyttLyder(double diff_) {
        for (int i = 0; i < mAktivLydListe.size(); i++) {
            Lyd lyd = (Lyd) mAktivLydListe.get(i);
                // Rounds to two decimals: start 1.234 with diff 0.5 gives 1.734, times 100 is
                // 173.4, rounded 173, so 1.73.
                lyd.setStartTime( (int) Math.round((lyd.getStartTime() + diff_) * 100) / 100.0 );
        }
        setChanged();
        notifyObservers();
    }
    

    /**
     * Records the sounds active at the first step and the total shift applied to them.
     */
    private static class MoveSoundsEdit extends AbstractUndoableEdit {
        private double mDiff = 0;
        private LinkedList mFlyttedeLyder =  new LinkedList();
        
        private final Spor spor;

        public MoveSoundsEdit(Spor spor, double diff_) {
            this.spor = spor;
            mDiff = diff_;
            
            for (int i = 0; i < spor.mAktivLydListe.size(); i++) {
                Lyd lyd = (Lyd) spor.mAktivLydListe.get(i);
                mFlyttedeLyder.add(lyd);
            }
            
            spor.mUndoSupport.mCanUndo = true;
        }
    
    
        public void addDiff(double diff_) {
            mDiff += diff_;
        }
    
    
        /**
         * Shifts each recorded sound back by the total, with the same two-decimal rounding, then
         * makes exactly the recorded sounds active again.
         */
        public void undo() throws CannotUndoException {
            for (int i = 0; i < mFlyttedeLyder.size(); i++) {
                Lyd lyd = (Lyd) mFlyttedeLyder.get(i);
                lyd.setStartTime( (int) Math.round((lyd.getStartTime() - mDiff) * 100) / 100.0 );
            }
            
            spor.mAktivLydListe.clear();
            spor.mAktivLydListe = null;
            spor.mAktivLydListe = new LinkedList();
            for (int i = 0; i < mFlyttedeLyder.size(); i++) {
                Lyd lyd = (Lyd) mFlyttedeLyder.get(i);
                spor.mAktivLydListe.add(lyd);
            }

            spor.mUndoSupport.mCanRedo = true;
            spor.setChanged();
            spor.notifyObservers();
        }
    
    
        public void redo() throws CannotRedoException {
            // Redo moves the recorded sounds, whatever is active when it runs.
            for (int i = 0; i < mFlyttedeLyder.size(); i++) {
                Lyd lyd = (Lyd) mFlyttedeLyder.get(i);
                lyd.setStartTime( (int) Math.round((lyd.getStartTime() + mDiff) * 100) / 100.0 );
            }
            
            spor.mUndoSupport.mCanUndo = true;
            spor.setChanged();
            spor.notifyObservers();
        }
    
    
        public String getPresentationName() {
            return "MoveSounds";
        }
    }
    

    /**
     * Returns the list itself; changes through it reach the track without any notification.
     */
    public LinkedList getLydListe() {
        return mLydListe;
    }


    /**
     * Returns the live active list; deaktiverAlleLyder and doFjernLyder replace it, so a held
     * reference can go stale.
     */
    public LinkedList getAktivLydListe() {
        return mAktivLydListe;
    }

    
    public int getNr() {
        return mNr;
    }
    
    
    public boolean isMuted() {
        return mMuted;
    }
    
    
    /**
     * True if any sound reports dirty, otherwise the track's own flag.
     */
    public boolean isDirty() {
        for (int i = 0; mLydListe != null && i < mLydListe.size(); i++) {
            if (((Lyd) mLydListe.get(i)).isDirty()) {
                return true;
            }
        }
        return mIsDirty;
    }
    

    /**
     * Notifies only on an actual change; checkMute relies on this when it passes an unchanged
     * value.
     */
    public void setMuted(boolean b_) {
        if (b_ == mMuted) return;
        mMuted = b_;
        setChanged();
        notifyObservers();
    }
    
    
    /**
     * No notification is sent for a new number.
     */
    public void setNr(int i_) {
        mNr = i_;
    }
    
    
    /**
     * Clears the track's flag and each sound's, so isDirty returns false until the next change.
     */
    public void setClean() { 
        mIsDirty = false; 
        for (int i = 0; mLydListe != null && i < mLydListe.size(); i++) {
            ((Lyd) mLydListe.get(i)).setClean();
        }
    }
    
}
