/*
 * Checks that StringCrypto round-trips accented text into a code of URL-safe Base64 characters,
 * and that decrypt refuses any code it did not produce.
 */
package com.wellatec.forms.INEX;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class StringCryptoTest {

	@Test
	public void accentsSurviveAndTheCodeIsUrlSafe() throws Exception {
		String text = "Inscripció a l'acte: Lleida, 25 d'octubre à è ç ·";
		String codi = StringCrypto.encrypt(text);
		assertTrue(codi, codi.matches("[A-Za-z0-9_-]+"));
		assertEquals(text, StringCrypto.decrypt(codi));
	}

	@Test
	public void aCodeThatEncryptDidNotMakeIsRefused() throws Exception {
		String codi = StringCrypto.encrypt("usuari@empresa.cat");
		// A plain word, a URL-safe string never made by encrypt, and a real code with its last
		// character changed.
		String[] dolents = { "Si", "hola-mon_1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKL", codi.substring(0, codi.length() - 1) + (codi.endsWith("A") ? "B" : "A") };
		for (String dolent : dolents) {
			try {
				StringCrypto.decrypt(dolent);
				fail("accepted " + dolent);
			} catch (Exception e) {
				// refusat
			}
		}
	}
}
