/**
 * Mutable holder for one int that a callee can change in place.
 */
class Int
{
  public int value;

  Int(int n)
  {
    value = n;
  }
}
