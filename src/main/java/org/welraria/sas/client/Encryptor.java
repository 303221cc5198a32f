package org.welraria.sas.client;

import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * The encryptor class is for a simple java command line client.
 */
public class Encryptor {

  private final byte[] key;
  private final static int KEY_SIZE = 128;

  /**
   * This constructor assumes the key is a previously generated key
   * and is the right size algorithm wise (AES/128 bits).
   * 
   * @param key (clones the key)
   */
  public Encryptor(final byte[] key) {
    this.key = key.clone();
  }

  /**
   * @param testMode should an artificial key be used
   */
  public Encryptor(final String testMode) {
    key = generateKey(testMode);
  }

  /**
   * @param testMode should an artificial key be used
   */
  protected byte[] generateKey(final String testMode) {
    if ("on".equals(testMode)) {
      return "SAS uses keys!!!".getBytes();
    } else {
      KeyGenerator kgen;
      try {
        kgen = KeyGenerator.getInstance("AES");
      }
      catch (NoSuchAlgorithmException e) {
        throw new IllegalStateException("Encryption error in SAS client", e);
      }

      if (kgen == null) {
        throw new IllegalStateException("Encryption error in SAS client");
      }

      kgen.init(KEY_SIZE);
      SecretKey newKey = kgen.generateKey();
      return newKey.getEncoded();
    }
  }

  public byte[] getKey() {
    return key.clone();
  }

  /**
   * @param text to encrypt
   */
  public String encrypt(final String text) {
    byte[] encryptKey = getKey();
    SecretKeySpec skeySpec = new SecretKeySpec(encryptKey, "AES");

    try {
      Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
      cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
      byte[] encrypted = cipher.doFinal(text.getBytes());
      return Base64.encode(encrypted);
    } catch (Exception e) {
      throw new IllegalStateException("Encryption error in SAS client", e);
    }
  }
}
