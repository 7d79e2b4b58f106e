/*
 * Returns the MD5 digest of a string as 32 lowercase hex characters.
 */
package ru.pridelor.common;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CryptoExternals {

	public final static String md5(final String s) throws NoSuchAlgorithmException {
			// Create MD5 Hash
			final MessageDigest md5 = MessageDigest
					.getInstance("MD5");

			// The bytes use the platform default charset.
			md5.update(s.getBytes());
			final byte messageDigest[] = md5.digest();

			// Create Hex String
			final StringBuilder hexString = new StringBuilder();
			for (byte aMessageDigest : messageDigest) {
				// Masking gives the unsigned byte value, and short results are padded, e.g. 0x0a
				// gives "a" and then "0a".
				String h = Integer.toHexString(0xFF & aMessageDigest);
				while (h.length() < 2)
					h = "0" + h;
				hexString.append(h);
			}
			return hexString.toString();
	}
}
