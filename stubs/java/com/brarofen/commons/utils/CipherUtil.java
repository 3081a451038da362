/*
 * Stand-in for CipherUtil of the maker's commons library, which cannot be had here: AES
 * (CBC, PKCS5 padding) with a key and IV derived from the given key string by SHA-256.
 */
package com.brarofen.commons.utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CipherUtil {

  private static void run(int mode, InputStream in, OutputStream out, String key) throws Exception {
    byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8"));
    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    cipher.init(mode, new SecretKeySpec(Arrays.copyOf(hash, 16), "AES"),
        new IvParameterSpec(Arrays.copyOfRange(hash, 16, 32)));
    ByteArrayOutputStream data = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    int n;
    while ((n = in.read(buffer)) > 0) {
      data.write(buffer, 0, n);
    }
    out.write(cipher.doFinal(data.toByteArray()));
  }

  public static void encrypt(InputStream in, OutputStream out, String key) throws Exception {
    run(Cipher.ENCRYPT_MODE, in, out, key);
  }

  public static void decrypt(InputStream in, OutputStream out, String key) throws Exception {
    run(Cipher.DECRYPT_MODE, in, out, key);
  }
}
