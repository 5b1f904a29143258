/*
 * Hashes a string with MD5 and renders the 16-byte digest as 32 lowercase hex characters.
 */
package jp.evnevio.android.sdk.igeneration.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {

	/**
	 * 文字列のMD5ハッシュを16進数の文字列で返します.
	 */
	public static String crypt(String str) throws NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance("MD5");
		byte[] digest = md.digest(str.getBytes());
		StringBuilder sb = new StringBuilder();
		for (byte b : digest) {
			// Masking with 0xff makes each byte 0 to 255, so byte -1 prints as "ff".
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
