package com.selmevia.insight.core.utils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;

/**
 * Password digests (SHA-256, hex, as the user table keeps them) and the AES cipher of the
 * registration form's time token.
 */
public class PasswordEncryptUtils {

	/** Key and initialisation vector used when the caller passes none. */
	public static final String DEFAULT_KEY = "insight.form.key";
	public static final String DEFAULT_IV = "insight.form.ivs";

	/** Phrase whose digest is the form token handed back after a failed submission. */
	protected static final String FORM_TOKEN_PHRASE = "insight.registration.form";

	private static final String CIPHER = "AES/CBC/PKCS5Padding";

	private PasswordEncryptUtils() {
	}

	/**
	 * The SHA-256 digest of the text, as lower-case hex; null stays null.
	 */
	public static String digest(String text) {
		if (text == null) {
			return null;
		}
		// UTF-8 fixes the bytes whatever the platform default; changing charset or algorithm makes
		// stored digests stop matching.
		return DigestUtils.sha256Hex(text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * The form token: the digest of the form phrase, accepted by {@link #matches(String)}.
	 */
	public static String digest() {
		return digest(FORM_TOKEN_PHRASE);
	}

	/**
	 * True when the value is the form token of {@link #digest()}.
	 */
	public static boolean matches(String value) {
		if (value == null) {
			return false;
		}
		// isEqual compares both byte arrays in full; arrays of different lengths give false.
		return MessageDigest.isEqual(digest().getBytes(StandardCharsets.UTF_8),
				value.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Encrypts the text with AES; a null key or initialisation vector takes the default. The
	 * result is URL-safe Base64.
	 */
	public static String encrypt(String text, String key, String iv) {
		try {
			Cipher cipher = createCipher(Cipher.ENCRYPT_MODE, key, iv);
			// A null text throws NullPointerException rather than IllegalStateException.
			byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
			// URL-safe Base64 uses "-" and "_" and no padding, so the result can go into a URL
			// parameter unencoded; decodeBase64 reads this alphabet back.
			return Base64.encodeBase64URLSafeString(encrypted);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("Could not encrypt", e);
		}
	}

	/**
	 * Decrypts what {@link #encrypt(String, String, String)} gave with the same key and vector;
	 * a value that was not made so throws IllegalArgumentException.
	 */
	public static String decrypt(String encrypted, String key, String iv) {
		try {
			Cipher cipher = createCipher(Cipher.DECRYPT_MODE, key, iv);
			byte[] decrypted = cipher.doFinal(Base64.decodeBase64(encrypted));
			return new String(decrypted, StandardCharsets.UTF_8);
		} catch (GeneralSecurityException e) {
			// Padding errors from a wrong key, vector or altered value are
			// GeneralSecurityExceptions and surface here as IllegalArgumentException.
			throw new IllegalArgumentException("Could not decrypt the value", e);
		}
	}

	/**
	 * Key and vector are cut or padded to 16 bytes (AES-128).
	 */
	private static Cipher createCipher(int mode, String key, String iv) throws GeneralSecurityException {
		byte[] keyBytes = toBlock(key == null ? DEFAULT_KEY : key);
		byte[] ivBytes = toBlock(iv == null ? DEFAULT_IV : iv);
		Cipher cipher = Cipher.getInstance(CIPHER);
		cipher.init(mode, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(ivBytes));
		return cipher;
	}

	private static byte[] toBlock(String value) {
		// Example: a 10-byte key gets 6 zero bytes appended; a 20-byte key loses its last 4, so
		// keys that differ only after byte 16 act alike.
		byte[] block = new byte[16];
		byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
		System.arraycopy(bytes, 0, block, 0, Math.min(bytes.length, block.length));
		return block;
	}
}
