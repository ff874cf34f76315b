// Stand-in for the JSyn synthesis library (com.softsynth.jsyn): its unchecked error.
package com.softsynth.jsyn;

public class SynthException extends RuntimeException {
  public SynthException(String message) { super(message); }
}
