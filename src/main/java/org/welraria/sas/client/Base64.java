package org.welraria.sas.client;

/**
 * Base64 encoding of keys and values, handing on to {@link java.util.Base64}.
 */
public final class Base64 {

  private Base64() {
  }

  public static String encode(final byte[] data) {
    return java.util.Base64.getEncoder().encodeToString(data);
  }

  public static byte[] decode(final String data) {
    return java.util.Base64.getDecoder().decode(data);
  }
}
