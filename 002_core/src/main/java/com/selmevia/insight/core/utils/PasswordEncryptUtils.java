package com.selmevia.insight.core.utils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.codec.digest.DigestUtils;

/**
 * Password digests (SHA-256, hex, as the user table keeps them) and the AES cipher of the
 * registration form's time token.
 */
public class PasswordEncryptUtils {

	/**
	 * Key used when the caller passes none: drawn at each start, as only this server reads its own tokens.
	 * Without a vector from the caller, each value gets a random one, written before the cipher text.
	 */
	private static final byte[] DEFAULT_KEY = new byte[16];
	private static final SecureRandom RANDOM = new SecureRandom();
	static {
		RANDOM.nextBytes(DEFAULT_KEY);
	}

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
		return MessageDigest.isEqual(digest().getBytes(StandardCharsets.UTF_8),
				value.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Encrypts the text with AES; a null key takes the default, a null initialisation vector a
	 * random one. The result is URL-safe Base64.
	 */
	public static String encrypt(String text, String key, String iv) {
		try {
			byte[] ivBytes = new byte[16];
			RANDOM.nextBytes(ivBytes);
			Cipher cipher = createCipher(Cipher.ENCRYPT_MODE, key, iv == null ? ivBytes : toBlock(iv));
			byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
			return Base64.encodeBase64URLSafeString(iv == null ? ArrayUtils.addAll(ivBytes, encrypted) : encrypted);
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
			byte[] bytes = Base64.decodeBase64(encrypted);
			Cipher cipher = createCipher(Cipher.DECRYPT_MODE, key, iv == null ? Arrays.copyOf(bytes, 16) : toBlock(iv));
			byte[] decrypted = iv == null ? cipher.doFinal(bytes, 16, bytes.length - 16) : cipher.doFinal(bytes);
			return new String(decrypted, StandardCharsets.UTF_8);
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException("Could not decrypt the value", e);
		}
	}

	/**
	 * A key or vector given as text is cut or padded to 16 bytes (AES-128).
	 */
	private static Cipher createCipher(int mode, String key, byte[] ivBytes) throws GeneralSecurityException {
		byte[] keyBytes = key == null ? DEFAULT_KEY : toBlock(key);
		Cipher cipher = Cipher.getInstance(CIPHER);
		cipher.init(mode, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(ivBytes));
		return cipher;
	}

	private static byte[] toBlock(String value) {
		byte[] block = new byte[16];
		byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
		System.arraycopy(bytes, 0, block, 0, Math.min(bytes.length, block.length));
		return block;
	}
}
