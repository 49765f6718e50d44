package com.wellatec.forms.INEX;

import com.wellatec.forms.utils.Utils;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Xifratge reversible dels valors que viatgen als formularis i a les URL (paràmetres ocults,
 * codis d'inscripció, contrasenyes). AES amb un vector inicial que és el HMAC del text: el mateix
 * text dona sempre el mateix codi, i un codi que no s'ha fet aquí es refusa.
 * El resultat és Base64 per a URL: només lletres, xifres, '-' i '_'.
 */
public class StringCrypto {

	/**
	 * SHA-256 gives 32 bytes. The first 16 are the AES-128 key and the last 16 the HMAC key. If
	 * the configured value changes, codes made earlier no longer decrypt.
	 */
	private static final byte[] clau = sha256(Utils.getValue("StringCrypto.clau"));

	public static String encrypt(String strText) throws Exception {
		byte[] dades = strText.getBytes("UTF-8");
		// The IV is the first 16 bytes of the HMAC of the text, so the same text always gives the
		// same code.
		byte[] iv = Arrays.copyOf(hmac(dades), 16);
		byte[] xifrat = aes(Cipher.ENCRYPT_MODE, iv, dades);
		// Code layout is the 16-byte IV, then the ciphertext. Example: 18 bytes of text pad to 32,
		// so the code is 48 bytes, or 64 Base64 characters.
		byte[] codi = Arrays.copyOf(iv, 16 + xifrat.length);
		System.arraycopy(xifrat, 0, codi, 16, xifrat.length);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(codi);
	}

	public static String decrypt(String strText) throws Exception {
		byte[] codi = Base64.getUrlDecoder().decode(strText);
		// CBC with PKCS5 padding always yields whole 16-byte blocks, so a valid code is the IV
		// plus at least one block.
		if (codi.length < 32 || codi.length % 16 != 0) {
			throw new GeneralSecurityException("Codi xifrat no vàlid");
		}
		byte[] iv = Arrays.copyOf(codi, 16);
		byte[] dades = aes(Cipher.DECRYPT_MODE, iv, Arrays.copyOfRange(codi, 16, codi.length));
		// Recomputing the HMAC over the decrypted text refuses any code not made with this key,
		// even when the padding happens to decrypt.
		if (!MessageDigest.isEqual(iv, Arrays.copyOf(hmac(dades), 16))) {
			throw new GeneralSecurityException("Codi xifrat no vàlid");
		}
		return new String(dades, "UTF-8");
	}

	private static byte[] aes(int mode, byte[] iv, byte[] dades) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(clau, 0, 16, "AES"), new IvParameterSpec(iv));
		return cipher.doFinal(dades);
	}

	private static byte[] hmac(byte[] dades) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(clau, 16, 16, "HmacSHA256"));
		return mac.doFinal(dades);
	}

	private static byte[] sha256(String strText) {
		try {
			return MessageDigest.getInstance("SHA-256").digest(strText.getBytes("UTF-8"));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
