import javax.swing.undo.UndoableEditSupport;

/**
 * The undo hub shared by Mikser, Spor, Kurve, Lyd and Editor: edits are posted here and reach the
 * owner's UndoManager; the flags tell whether undo and redo may run.
 */
public class UndoSupport extends UndoableEditSupport
{
  /**
   * Both start false: nothing can be undone or redone yet.
   */
  public boolean mCanUndo = false;
  public boolean mCanRedo = false;
}
