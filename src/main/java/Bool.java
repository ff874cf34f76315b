/**
 * Mutable boolean holder, so a callee can change a value seen by the caller.
 */
class Bool
{
  /**
   * Written by the callee and read by the caller once the call returns.
   */
  public boolean value;

  Bool(boolean b)
  {
    value = b;
  }
}
