/*
 * Static helpers for lenient number parsing, hex MD5 digests and checking whether a package is
 * installed on the device.
 */
package com.melverio.game.util;

import android.content.Context;
import android.content.pm.PackageManager;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utils {

	/**
	 * Server numbers arrive as Integer, Double or String. A String holding a fraction is
	 * truncated.
	 */
	public static int parseInt(Object value) {
		// The narrowing cast keeps only the low 32 bits, so a value beyond the int range wraps
		// instead of failing.
		return (int) parseLong(value);
	}

	/**
	 * A Number is narrowed with longValue. Anything else goes through its string form, and when
	 * Long.parseLong rejects it the parsed double is cast, so "12.9" gives 12 and "-3.5" gives -3.
	 * A null value becomes the text "null", which both parses reject with NumberFormatException.
	 */
	public static long parseLong(Object value) {
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		String s = String.valueOf(value).trim();
		try {
			return Long.parseLong(s);
		} catch (NumberFormatException e) {
			return (long) Double.parseDouble(s);
		}
	}

	/**
	 * Lowercase hex of the MD5 of the UTF-8 bytes.
	 */
	public static String md5(String text) {
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
		byte[] bytes = digest.digest(text.getBytes(StandardCharsets.UTF_8));
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// Each byte gives two hex digits, high half first. The mask drops the sign bits the
			// shift brings in, so the byte 0xAB (-85) gives 'a' then 'b'.
			sb.append(Character.forDigit((b >> 4) & 0xF, 16));
			sb.append(Character.forDigit(b & 0xF, 16));
		}
		return sb.toString();
	}

	public static boolean isInstalledPackage(Context context, String packageName) {
		try {
			// Only the exception matters here: flags 0 asks for no extra details, and an unknown
			// package throws NameNotFoundException, which becomes false.
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
