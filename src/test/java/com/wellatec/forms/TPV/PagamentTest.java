/*
 * Drives the payment library directly, without HTTP. It prices an inscription against rule sets,
 * creates order codes in FM_TPV, marks an order paid with the next invoice number from the
 * FM_FACTURA counter, records a payment error, and mails templated confirmation and error texts.
 * INEX registrations take the same path through UtilsINEX. Each test inserts its form and
 * inscription rows first, and expected order and invoice numbers are computed from stored rows
 * just before the call they predict, so the order of calls within a test matters.
 */
package com.wellatec.forms.TPV;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.wellatec.forms.INEX.UtilsINEX;
import com.wellatec.forms.WebAppTest;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** The payment pages' calls: order, payment and invoice, INEX */
public class PagamentTest extends WebAppTest {

	/**
	 * Two-digit current year: it prefixes every order code and is part of every invoice number.
	 */
	private static final String ANY = new SimpleDateFormat("yy").format(new Date());

	/** The next order number and invoice number, from what is stored */
	private static int seguentComanda() throws Exception {
		// The next order number is one more than the count of FM_TPV rows. This holds only while
		// no other order is added between this read and the getCodiComanda call.
		return rows("SELECT CODITPV FROM FM_TPV").size() + 1;
	}

	/**
	 * Reads the single FM_FACTURA counter row as number/date. If the date ends with the current
	 * four-digit year, the next number is one more; otherwise numbering restarts at 1. For a
	 * counter of 41 this year, the result is FAW-CAT, the two-digit year, a dash and 000042. An
	 * empty table makes get(0) throw.
	 */
	private static String seguentFactura() throws Exception {
		String comptador = rows("SELECT NUMFACTURA || '/' || DATA FROM FM_FACTURA").get(0);
		int num = comptador.endsWith("/" + new SimpleDateFormat("yyyy").format(new Date())) ? Integer.parseInt(comptador.split("/")[0]) + 1 : 1;
		return "FAW-CAT" + ANY + "-" + new DecimalFormat("000000").format(num);
	}

	/**
	 * Stores an inscription with a fixed name and surname, an empty Pagament field and QUOTA Soci.
	 * The price rules and the %QUOTA% template checks depend on that QUOTA value.
	 */
	private static void inscripcio(String id, int idFormulari, String empresa, String email) throws Exception {
		update("INSERT INTO FM_DADESGENERALS (IDDADESGENERALS, IDFORMULARI, DATAENVIAMENT, EMPRESA, EMAIL, NOM, COGNOMS) VALUES (?, ?, SYSDATE, ?, ?, 'Anna', 'Puig')", id, idFormulari, empresa, email);
		update("INSERT INTO FM_DADESESPECIFIQUES VALUES (?, 'Pagament', '')", id);
		update("INSERT INTO FM_DADESESPECIFIQUES VALUES (?, 'QUOTA', 'Soci')", id);
	}

	@Test
	public void anOrderIsPricedCodedAndPaidOnce() throws Exception {
		sql("INSERT INTO FM_FORMULARI (IDFORMULARI, IDSUBTIPUS, FORMULARI) VALUES (301, 1, 'Missió Perú')");
		inscripcio("700001", 301, "ab corp", "pay1@empresa.cat");
		inscripcio("700002", 301, "Zeta", "pay2@empresa.cat");

		// LinkedHashMap keeps the rules in this order. Inscription 700001 (QUOTA Soci, company ab
		// corp) matches both the Socis rule, which needs both conditions, and the Tots rule, yet
		// the expected price is the Socis one, 30.50.
		Map<String, String[][]> preus = new LinkedHashMap<String, String[][]>();
		preus.put("50.00 - No socis", new String[][] { { "QUOTA", "No soci" } });
		preus.put("30.50 - Socis", new String[][] { { "QUOTA", "Soci" }, { "Empresa", "ab corp" } });
		preus.put("20.00 - Tots", new String[][] { { "Empresa", "ab corp" } });
		assertEquals(30.5f, Import.getPreu("700001", preus), 0f);

		int n = seguentComanda();
		// The concept template is keyed by the price as text, 30.5. Its %NOM% and %COGNOMS% are
		// filled from the inscription, giving the CONCEPTE checked below.
		String codi = UtilsTPV.getCodiComanda("700001", "XX", 30.5f, 6.4f, UtilsTPV.getConcepteFactura(30.5f, Collections.singletonMap("30.5", "Quota de %NOM% %COGNOMS%"), "700001"));
		// An order code is the two-digit year, then the order number padded to four digits, then
		// the prefix passed in, then two upper-cased letters from the start of the company name,
		// as both assertions show.
		assertEquals(ANY + new DecimalFormat("0000").format(n) + "XXAB", codi);
		String codi2 = UtilsTPV.getCodiComanda("700002", "XX", 20f, 4.2f);
		assertEquals(ANY + new DecimalFormat("0000").format(n + 1) + "XXZE", codi2);
		assertEquals(Arrays.asList("30.5 6.4 Quota de Anna Puig"), rows("SELECT IMPORTBASE || ' ' || IMPORTIVA || ' ' || CONCEPTE FROM FM_TPV WHERE CODITPV = ?", codi));
		assertEquals("Quota de Anna Puig", new Registre("700001", codi).getConcepteFactura());
		// isInscrit matches the encrypted email against the inscription's own email. Another
		// inscription's email, or a string that is not an encrypted value, gives false.
		assertTrue(UtilsTPV.isInscrit("700001", enc("pay1@empresa.cat")));
		assertFalse(UtilsTPV.isInscrit("700001", enc("pay2@empresa.cat")) || UtilsTPV.isInscrit("700001", "codi-dolent"));

		assertFalse(UtilsTPV.bPagat("700001"));
		String factura = seguentFactura();
		// Paying assigns the next invoice number. A second call on the same order keeps that
		// number, and seguentFactura afterwards shows the counter moved on by one only.
		UtilsTPV.setPagamentJornada("700001", codi);
		assertEquals(Arrays.asList(factura), rows("SELECT FACTURA FROM FM_TPV WHERE CODITPV = ?", codi));
		assertTrue(UtilsTPV.bPagat("700001"));
		UtilsTPV.setPagamentJornada("700001", codi);
		assertEquals(Arrays.asList(factura), rows("SELECT FACTURA FROM FM_TPV WHERE CODITPV = ?", codi));
		String factura2 = seguentFactura();
		// The invoice prefix FAW-CAT plus the year and a dash is ten characters, so the six digits
		// after it are the number that must go up by one.
		assertEquals(factura.substring(0, 10) + new DecimalFormat("000000").format(Integer.parseInt(factura.substring(10)) + 1), factura2);
		UtilsTPV.setPagamentJornada("700002", codi2);
		assertEquals(Arrays.asList(factura2), rows("SELECT FACTURA FROM FM_TPV WHERE CODITPV = ?", codi2));

		// setErrorPagament stores the numeric code in ERRORCODE on that order's row.
		UtilsTPV.setErrorPagament("700002", codi2, "", 9104);
		assertEquals(Arrays.asList("9104"), rows("SELECT ERRORCODE FROM FM_TPV WHERE CODITPV = ?", codi2));

		// The placeholders are filled from the inscription, its company and QUOTA, the order code
		// and its invoice number. The mail is checked at the inscription's email.
		UtilsTPV.getTxtConfirmationEmailTPV("700001", "<p>%NOM%, %NOMEMPRESA%: factura %NUMFACTURA%, comanda %CODICOMANDA%, quota %QUOTA%</p>", codi, "Pagament rebut", "tpv@forms.example");
		assertEquals("<p>Anna, ab corp: factura " + factura + ", comanda " + codi + ", quota Soci</p>", text(mails("pay1@empresa.cat").get(0)));
		// %Acte Agenda% is filled with the form's name from FM_FORMULARI.
		UtilsTPV.getTxtErrorEmailTPV("700002", "<p>El pagament de %Acte Agenda% no s'ha fet.</p>", codi2, "Pagament no fet", "tpv@forms.example");
		assertEquals("<p>El pagament de Missió Perú no s'ha fet.</p>", text(mails("pay2@empresa.cat").get(0)));
	}

	@Test
	public void ordersOfShortNamesFailedInsertsAndAMissingCounter() throws Exception {
		sql("INSERT INTO FM_FORMULARI (IDFORMULARI, IDSUBTIPUS, FORMULARI) VALUES (303, 1, 'Fira Lima')");
		// A company name of an accented letter and a dot gives an order code with no letter
		// suffix, as the first assertion below shows.
		inscripcio("700004", 303, "É.", "pay4@empresa.cat");
		inscripcio("700005", 303, "Cafès", "pay5@empresa.cat");
		int n = seguentComanda();
		assertEquals(ANY + new DecimalFormat("0000").format(n) + "XX", UtilsTPV.getCodiComanda("700004", "XX", 10f, 2.1f));
		// A concept of 1001 characters makes getCodiComanda return an empty string and store no
		// row, so the row count stays at n.
		assertEquals("", UtilsTPV.getCodiComanda("700005", "XX", 10f, 2.1f, new String(new char[1001]).replace('\0', 'x')));
		assertEquals(n, rows("SELECT CODITPV FROM FM_TPV").size());

		// without the FM_FACTURA counter row no invoice number is handed out and nothing is recorded
		String codi = UtilsTPV.getCodiComanda("700005", "XX", 10f, 2.1f);
		// The counter row is saved before it is deleted and put back afterwards as its two values,
		// so later calls to seguentFactura still find it.
		List<String> comptador = rows("SELECT NUMFACTURA || ',' || DATA FROM FM_FACTURA");
		sql("DELETE FROM FM_FACTURA");
		UtilsTPV.setPagamentJornada("700005", codi);
		update("INSERT INTO FM_FACTURA (NUMFACTURA, DATA) VALUES (?, ?)", (Object[]) comptador.get(0).split(","));
		assertEquals(Arrays.asList((String) null), rows("SELECT FACTURA FROM FM_TPV WHERE CODITPV = ?", codi));
		assertFalse(UtilsTPV.bPagat("700005"));
	}

	/**
	 * The 60-second timeout turns a template fill that never finishes into a test failure.
	 */
	@Test(timeout = 60000)
	public void confirmationTemplatesKeepALonePercentAndFillEmptyFields() throws Exception {
		sql("INSERT INTO FM_FORMULARI (IDFORMULARI, IDSUBTIPUS, FORMULARI) VALUES (304, 1, 'Fira Quito')");
		inscripcio("700006", 304, "Quito SA", "pay6@empresa.cat");
		// 10% is not a placeholder and must stay as written, %TELEFON% has no stored value and
		// becomes empty, and an empty order code is accepted.
		UtilsTPV.getTxtConfirmationEmailTPV("700006", "<p>%NOM%: 10% de descompte, telèfon %TELEFON%, quota %QUOTA%</p>", "", "Pagament rebut", "tpv@forms.example");
		assertEquals("<p>Anna: 10% de descompte, telèfon , quota Soci</p>", text(mails("pay6@empresa.cat").get(0)));
	}

	@Test
	public void concurrentInexCodesAreDistinct() throws Exception {
		// Subtype 15 makes these INEX registrations. Four threads request a code at once for four
		// inscriptions of the same form, and the four codes must all differ.
		sql("INSERT INTO FM_FORMULARI (IDFORMULARI, IDSUBTIPUS, FORMULARI) VALUES (305, 15, 'Jornades INEX - GR')");
		final List<String> codis = Collections.synchronizedList(new ArrayList<String>());
		List<Thread> fils = new ArrayList<Thread>();
		for (int i = 0; i < 4; i++) {
			final String id = "70001" + i;
			inscripcio(id, 305, "Granollers " + i, "gr" + i + "@empresa.cat");
			fils.add(new Thread() {
				public void run() {
					try {
						// An exception is recorded as its text, so the list printed in the
						// assertion's message shows what went wrong.
						codis.add(UtilsINEX.getINEX(id));
					} catch (Exception e) {
						codis.add(e.toString());
					}
				}
			});
		}
		concurrently(fils);
		assertEquals(codis.toString(), 4, new java.util.HashSet<String>(codis).size());
	}

	@Test
	public void inexRegistrationIsCodedAndPaid() throws Exception {
		// The entity and the session supply the confirmation placeholders: the session's date,
		// town, address and hours, and the entity's name and phone.
		sql("INSERT INTO FM_FORMULARI (IDFORMULARI, IDSUBTIPUS, FORMULARI) VALUES (302, 15, 'Jornades INEX - VI')",
			"INSERT INTO FM_ENTITATS (IDENTITAT, IDSUBTIPUS, ENTITAT, TELEFON, EMAIL) VALUES ('VI', 15, 'Cambra de Vic', '938000000', 'vic@cambra.cat')",
			"INSERT INTO FM_SESSIONS (IDSESSIO, IDSUBTIPUS, IDENTITAT, DATA, POBLACIO, ADRECA, HORAINICI, HORAFI, ESTAT) VALUES ('VI-1', 15, 'VI', TO_DATE('20/03/2027','dd/mm/yyyy'), 'Vic', 'Rambla 1', '9:30', '13:30', 'Obert')");
		inscripcio("700003", 302, "Embotits Vic", "inex@empresa.cat");
		// The JORNADA field ties the inscription to session VI-1, and CODIFORMULARI gives it the
		// INEX form code that isCodiINEX must recognise.
		sql("INSERT INTO FM_DADESESPECIFIQUES VALUES ('700003', 'JORNADA', 'VI-1')", "UPDATE FM_DADESGENERALS SET CODIFORMULARI = 'INEX-00007-EMB' WHERE IDDADESGENERALS = '700003'");

		int n = seguentComanda();
		String codi = UtilsINEX.getINEX("700003");
		// INEX order codes use INEX as the prefix and two upper-cased letters from the start of
		// the company name.
		assertEquals(ANY + new DecimalFormat("0000").format(n) + "INEXEM", codi);
		assertTrue(UtilsINEX.isCodiINEX("INEX-00007-EMB") && UtilsINEX.isInscritINEX("700003") && UtilsINEX.isInscrit("700003", enc("inex@empresa.cat")));
		// A code that no inscription stores is not an INEX code.
		assertFalse(UtilsINEX.isCodiINEX("INEX-00008-EMB"));

		String factura = seguentFactura();
		// Paying twice still leaves a single invoice number on the order.
		UtilsINEX.setPagamentJornada("700003", codi);
		UtilsINEX.setPagamentJornada("700003", codi);
		assertEquals(Arrays.asList(factura), rows("SELECT FACTURA FROM FM_TPV WHERE CODITPV = ?", codi));
		assertTrue(UtilsINEX.bPagat("700003"));

		UtilsINEX.getTxtConfirmationEmailTPV("700003", "Jornada del %DATA% a %POBLACIO% (%ADRECA%), de %HORA% a %HORAFI%, %ENTITAT% %TELEFON%. Factura %NUMFACTURA%", codi);
		assertEquals("Jornada del 20/03/2027 a Vic (Rambla 1), de 9:30 a 13:30, Cambra de Vic 938000000. Factura " + factura, text(mails("inex@empresa.cat").get(0)));
	}
}
