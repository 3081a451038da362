/*
 * Hashes text to a 32-character lower-case hex MD5 string, and signs by hashing the content with
 * the key appended.
 */
package com.brarofen.util;

import java.security.MessageDigest;

/**
 * MD5 in lower-case hex; sign appends the key to the content before hashing.
 */
public class MD5 {

	public static String get(String content) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(content.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff keeps a negative byte such as -1 from sign-extending, so it
				// prints as "ff".
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			// Any failure, such as a missing MD5 provider or encoding, is rethrown unchecked.
			throw new RuntimeException(e);
		}
	}

	public static String sign(String content, String key) {
		// Plain concatenation, so sign("a", "b") gives the same hash as get("ab").
		return get(content + key);
	}
}
