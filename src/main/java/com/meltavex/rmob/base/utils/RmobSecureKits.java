/*
 * Groups static helpers in nested classes: DES with ECB and PKCS5 padding, Base64 through
 * android.util.Base64, and MD5 as hex. Failures are logged and returned as empty results instead
 * of thrown, so callers must check for an empty array or empty string.
 */
package com.meltavex.rmob.base.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * 加密工具：DES、Base64、MD5
 */
public class RmobSecureKits {

	public static class DES {
		private static final String ALGORITHM = "DES/ECB/PKCS5Padding";

		/**
		 * Encrypts with RmobSdkInfo.key.
		 */
		public static byte[] encrypt(byte[] data) {
			return doFinal(Cipher.ENCRYPT_MODE, data, RmobSdkInfo.key.getBytes());
		}

		/**
		 * Data that does not decrypt with the key gives an empty array, never null.
		 */
		public static byte[] decrypt(byte[] data, byte[] key) {
			return doFinal(Cipher.DECRYPT_MODE, data, key);
		}

		private static byte[] doFinal(int mode, byte[] data, byte[] key) {
			try {
				SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
				Cipher cipher = Cipher.getInstance(ALGORITHM);
				// DESKeySpec takes the first 8 key bytes. A key shorter than 8 bytes throws and
				// ends in the catch below.
				cipher.init(mode, keyFactory.generateSecret(new DESKeySpec(key)));
				return cipher.doFinal(data);
			} catch (Exception e) {
				RmobLogUtils.e(e.getMessage());
				// Every failure ends here, including a missing algorithm, a bad key or bad
				// padding, so encrypt can return an empty array too.
				return new byte[0];
			}
		}
	}

	public static class Base64 {

		public static String encode(byte[] data) {
			// NO_WRAP puts the output on one line with no breaks, and decode's DEFAULT flag
			// accepts that form.
			return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
		}

		/**
		 * Text that is not Base64 gives an empty array.
		 */
		public static byte[] decode(String str) {
			try {
				return android.util.Base64.decode(str, android.util.Base64.DEFAULT);
			} catch (IllegalArgumentException e) {
				RmobLogUtils.e(e.getMessage());
				return new byte[0];
			}
		}

		public static Bitmap getBitmap(String base64) {
			byte[] bytes = decode(base64);
			// A failed decode gives a zero-length array, and BitmapFactory returns null for bytes
			// it cannot decode.
			return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		}
	}

	public static class MD5 {

		/**
		 * Lowercase hex of the string's MD5, 32 characters.
		 */
		public static String getMD5(String str) {
			try {
				byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
				StringBuilder hex = new StringBuilder();
				for (byte b : digest) {
					// The mask turns the signed byte into 0 to 255, so byte -1 becomes 255 and
					// prints "ff". %02x pads 10 to "0a", which keeps every byte at two characters.
					hex.append(String.format("%02x", b & 0xff));
				}
				return hex.toString();
			} catch (Exception e) {
				RmobLogUtils.e(e.getMessage());
				// A null str throws inside the try, so it also comes back as the empty string.
				return "";
			}
		}
	}
}
