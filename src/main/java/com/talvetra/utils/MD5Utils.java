/*
 * Hashes strings to fixed-length hex names with MessageDigest.
 */
package com.talvetra.utils;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Utils {

	/**
	 * Lower-case 32-digit hex MD5 of the UTF-8 bytes, safe as a file name or key. A null string
	 * hashes like "".
	 */
	public static String ConvertToMD5(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(
					(str == null ? "" : str).getBytes(StandardCharsets.UTF_8));
			// Signum 1 keeps the digest positive and %032x pads with leading zeros, so a digest
			// whose first byte is below 0x10 still gives 32 digits.
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
