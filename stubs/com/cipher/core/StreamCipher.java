// Stand-in for the outside stream cipher that prirotor.a.EncryptedStreamReader uses on map
// tiles. The key is 32 bytes of SHA-256 mixed from the cipher type and each added value; the
// keystream is SHA-256 of the key and a running block counter, XORed with the data, so crypt is
// its own inverse and a cipher continues its keystream across calls.
package com.cipher.core;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class StreamCipher {
  private static final int KEY_LENGTH = 32;

  private final byte[] key;
  private final byte[] block = new byte[KEY_LENGTH];
  private long counter = 0;
  private int used = KEY_LENGTH;

  public StreamCipher(byte[] key) {
    this.key = (byte[]) key.clone();
  }

  /** Starts key material for the given cipher type. */
  public static byte[] newKey(String cipherType) {
    byte[] key = new byte[KEY_LENGTH];
    mix(key, utf8(cipherType));
    return key;
  }

  public static void addString(byte[] key, String value) {
    mix(key, utf8(value));
  }

  public static void addInt(byte[] key, int value) {
    mix(key, new byte[] {(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value});
  }

  /** Enciphers or deciphers the first length bytes of data in place. */
  public final void crypt(byte[] data, int length) {
    for (int i = 0; i < length; i++) {
      if (used == KEY_LENGTH) {
        nextBlock();
      }
      data[i] ^= block[used++];
    }
  }

  public static void cryptWithKey(byte[] data, int length, byte[] key) {
    new StreamCipher(key).crypt(data, length);
  }

  private void nextBlock() {
    MessageDigest digest = sha256();
    digest.update(key);
    for (int shift = 56; shift >= 0; shift -= 8) {
      digest.update((byte) (counter >>> shift));
    }
    System.arraycopy(digest.digest(), 0, block, 0, KEY_LENGTH);
    counter++;
    used = 0;
  }

  /** Replaces key with SHA-256 of key followed by the value, so every addition changes all of it. */
  private static void mix(byte[] key, byte[] value) {
    MessageDigest digest = sha256();
    digest.update(key);
    digest.update(value);
    System.arraycopy(digest.digest(), 0, key, 0, KEY_LENGTH);
  }

  private static byte[] utf8(String value) {
    try {
      return value.getBytes("UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e.toString());
    }
  }

  private static MessageDigest sha256() {
    try {
      return MessageDigest.getInstance("SHA-256");
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e.toString());
    }
  }
}
