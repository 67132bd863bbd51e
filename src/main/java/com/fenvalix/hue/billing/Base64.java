package com.fenvalix.hue.billing;

/**
 * Decodes standard Base64, as the public key and the purchase signatures are coded.
 */
public class Base64 {

  public static byte[] decode(String s) throws Base64DecoderException {
    try {
      // The basic decoder rejects line breaks and characters outside the standard alphabet.
      return java.util.Base64.getDecoder().decode(s);
    } catch (IllegalArgumentException e) {
      // Turned into a checked exception that callers must handle.
      throw new Base64DecoderException(e.getMessage());
    }
  }
}
