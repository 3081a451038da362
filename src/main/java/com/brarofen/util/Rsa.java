/*
 * Signs and verifies text with RSA and SHA1withRSA, and encrypts with RSA PKCS#1 padding, all on
 * the UTF-8 bytes of the text. Keys and signatures pass as Base64 strings; outputs are Base64 with
 * no line breaks. A failed sign throws, a failed check logs and returns false, and a failed
 * encrypt passes its checked exception to the caller.
 */
package com.brarofen.util;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA with Base64 keys: private keys in PKCS#8, public keys in X.509 form, signatures SHA1withRSA.
 */
public class Rsa {
	private static final String TAG = "Rsa";

	/**
	 * Shared by doCheck and encrypt: decodes the Base64 text and builds the key from its X.509
	 * encoding.
	 */
	private static PublicKey publicKey(String key) throws Exception {
		return KeyFactory.getInstance("RSA").generatePublic(
				new X509EncodedKeySpec(Base64.decode(key, Base64.DEFAULT)));
	}

	/**
	 * The Base64 signature of content; a key that is not a usable private key throws.
	 */
	public static String sign(String content, String privateKey) {
		try {
			PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(
					new PKCS8EncodedKeySpec(Base64.decode(privateKey, Base64.DEFAULT)));
			Signature signature = Signature.getInstance("SHA1withRSA");
			signature.initSign(key);
			signature.update(content.getBytes("UTF-8"));
			// NO_WRAP keeps the signature on one line with no newline characters.
			return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
		} catch (Exception e) {
			throw new IllegalArgumentException("RSA sign failed", e);
		}
	}

	public static boolean doCheck(String content, String sign, String publicKey) {
		try {
			Signature signature = Signature.getInstance("SHA1withRSA");
			signature.initVerify(publicKey(publicKey));
			signature.update(content.getBytes("UTF-8"));
			return signature.verify(Base64.decode(sign, Base64.DEFAULT));
		} catch (Exception e) {
			// Bad Base64, a bad key or a malformed signature all end here, so doCheck reports them
			// as a failed check.
			SLog.e(TAG, "doCheck", e);
			return false;
		}
	}

	public static String encrypt(String content, String publicKey) throws Exception {
		// With PKCS#1 v1.5 padding one doFinal can take at most the key size in bytes minus 11,
		// for example 117 bytes with a 1024-bit key; longer content makes doFinal throw.
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, publicKey(publicKey));
		return Base64.encodeToString(cipher.doFinal(content.getBytes("UTF-8")), Base64.NO_WRAP);
	}
}
