/**
 * Thrown when a composition, a sound or a mix cannot be written; the message tells the user why.
 */
public class DSP2Exception extends Exception
{
  /**
   * The message goes unchanged into the dialog shown by DSP2.actionPerformed.
   */
  public DSP2Exception(String msg)
  {
    super(msg);
  }
}
