/*
 * Checked exception with a no-argument constructor and a message constructor.
 */
package com.fenvalix.hue.billing;

public class Base64DecoderException extends Exception {
  public Base64DecoderException() {
    super();
  }

  public Base64DecoderException(String s) {
    super(s);
  }
}
