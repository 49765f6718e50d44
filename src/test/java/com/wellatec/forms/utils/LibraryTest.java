/*
 * Calls, directly, library methods that pages use, passing request proxies built by peticio, and
 * checks the rows, return values, mails or agenda records they produce. The tests cover releasing
 * booked interview slots, balance-sheet self-assessment, agenda registration, form code numbering,
 * meeting requests stored in MySQL databases, NIF and email validation with required fields, and
 * the MySQL save path with its per-thread record id. The MySQL checks open their own connections
 * to a local server, one database per call.
 */
package com.wellatec.forms.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cat.acc10.agenda.AltaSubscriptor;

import com.wellatec.forms.SaveMYSQL;
import com.wellatec.forms.WebAppTest;
import com.wellatec.forms.data.Validation;
import com.wellatec.forms.entrevistes.Entrevistes;
import com.wellatec.forms.entrevistes.EntrevistesAdjunt;
import com.wellatec.forms.entrevistes.TextEmail;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.Test;

/** The other calls of the CMS's pages */
public class LibraryTest extends WebAppTest {

	/**
	 * Opens a connection to the named database on the local server. rows(Connection, ...) closes
	 * it after reading, so each query needs a fresh one.
	 */
	private static Connection mysql(String db) throws Exception {
		return DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/" + db, "root", "");
	}

	@Test
	public void aBookedSlotIsReleasedOnce() throws Exception {
		// The release code is the encrypted slot id and inscription id joined by three dashes. The
		// slot starts with 0 places available.
		String codi = enc("611---710001");
		sql("INSERT INTO FM_ENTREVISTES_OFICINES (EO_ID, EO_NOM, EO_TYPE) VALUES (511, 'Oficina Xina', 'MERCATS')",
			"INSERT INTO FM_ENTREVISTES_SLOTS VALUES (611, 511, '12:00', 0)",
			"INSERT INTO FM_DADESESPECIFIQUES VALUES ('710001', 'XINA', '12:00')");
		update("INSERT INTO FM_ENTREVISTES_RELACIO (ER_ID, ER_ES_ID, ER_IDDADESGENERALS, ER_ID_ENCRIPTAT) VALUES (711, 611, '710001', ?)", codi);
		// Each booked slot adds the office and hour, followed by an alliberaHora.jsp link that
		// carries the encrypted code, the office and the hour.
		String enllacos = Utils.addEntrevistesLink(new StringBuilder("710001"));
		assertTrue(enllacos, enllacos.contains("<br/>Oficina Xina 12:00 h (<a href='") && enllacos.contains("alliberaHora.jsp?code=" + codi + "&office=Oficina Xina&hour=12:00'>"));

		// The first release returns 0 with the office and hour, frees one place and prefixes the
		// stored field value with alliberat. A second release returns 1 and leaves the count at 1,
		// so a slot is freed once. A code with a single dash, or a string that does not decrypt,
		// gives 2.
		assertEquals("0#Oficina Xina#12:00", Utils.freeSlots(codi));
		assertEquals(Arrays.asList("1"), rows("SELECT ES_NUM_DISPONIBLE FROM FM_ENTREVISTES_SLOTS WHERE ES_ID = 611"));
		assertTrue(rows("SELECT VALORCAMP FROM FM_DADESESPECIFIQUES WHERE IDDADESGENERALS = '710001'").get(0).startsWith("alliberat - "));
		assertEquals("1#Oficina Xina#12:00", Utils.freeSlots(codi));
		assertEquals(Arrays.asList("1"), rows("SELECT ES_NUM_DISPONIBLE FROM FM_ENTREVISTES_SLOTS WHERE ES_ID = 611"));
		assertEquals("2", Utils.freeSlots(enc("611-710001")));
		assertEquals("2", Utils.freeSlots("no-es-un-codi"));
	}

	@Test
	public void selfAssessmentScoresABalanceSheet() throws Exception {
		// liquiditat (300-100)/200 = 1 -> 1; autonomia 30/150 = 0.2 -> 2; rendibilitat 150/1000 = 0.15 -> 1,
		// 200/1000 = 0.2 -> 2; solvència (200+300)/200 = 2.5 -> 2
		HttpServletRequest balanc = peticio("act-actiu-corrent", "300", "act-existencies", "100", "pnpass-deutectermini", "100",
				"pnpass-creditcomaltcomp", "100", "compperdguan-resultexplo", "200", "compperdguan-amortinmo", "50",
				"compperdguan-despesfinan", "-30", "compperdguan-impnet", "1.000,75", "pnpass-deutesl-termini", "300", "pnpass-fons-propis", "200");
		// The five sub-scores worked out above, 1, 2, 1, 2 and 2, add up to 8.
		assertEquals(8, Utils.getResultAutoavaluacio(balanc));
	}

	@Test
	public void agendaGetsTheRecordsCompany() throws Exception {
		sql("INSERT INTO FM_DADESGENERALS (IDDADESGENERALS, IDFORMULARI, DATAENVIAMENT, NIF, NOM, COGNOMS, EMAIL, EMPRESA, IDSECTOR, TELEFON, CODIPOSTAL, WEB) "
				+ "VALUES ('720001', 1, SYSDATE, 'B11111111', 'Jan', 'Mas', 'jan@empresa.cat', 'Vins Mas', '3', '977000000', '43730', 'vinsmas.cat')",
			"INSERT INTO FM_DADESESPECIFIQUES VALUES ('720001', 'ACTIVITAT', 'Enologia')");
		Agenda.registraAgenda("720001");
		// AltaSubscriptor keeps each registration in a list, so the last entry is this call's. The
		// sector is expected as the Integer 3, although IDSECTOR was stored as text.
		List<Object> registre = AltaSubscriptor.registres.get(AltaSubscriptor.registres.size() - 1);
		assertEquals(Arrays.<Object>asList("B11111111", "Jan", "Mas", "jan@empresa.cat", "Vins Mas", "Enologia", 3, "977000000", "43730", "vinsmas.cat"), registre);
	}

	@Test
	public void formCodesCountUpFromTheLastStored() throws Exception {
		sql("INSERT INTO FM_SUBTIPUS VALUES (40, 3, 'Iniciacio')", "INSERT INTO FM_FORMULARI (IDFORMULARI, IDSUBTIPUS, FORMULARI) VALUES (401, 40, 'INEX Girona')",
			"INSERT INTO FM_DADESGENERALS (IDDADESGENERALS, IDFORMULARI, DATAENVIAMENT, CODIFORMULARI) VALUES ('730001', 401, SYSDATE-2, 'INEX-00006-ABC')",
			"INSERT INTO FM_DADESGENERALS (IDDADESGENERALS, IDFORMULARI, DATAENVIAMENT, CODIFORMULARI) VALUES ('730002', 401, SYSDATE-1, 'INEX-00007-ABC')",
			"INSERT INTO FM_DADESGENERALS (IDDADESGENERALS, IDFORMULARI, DATAENVIAMENT, CODIFORMULARI) VALUES ('730003', 402, SYSDATE-1, 'RD041')",
			"INSERT INTO FM_DADESGENERALS (IDDADESGENERALS, IDFORMULARI, DATAENVIAMENT, CODIFORMULARI) VALUES ('730004', 402, SYSDATE-3, 'I005')");
		// INEX counting goes on from the latest code of the subtype, 00007 to 00008, with three
		// upper-cased letters of Empresa as the suffix. Form 402 holds RD041 and I005, so R+D
		// gives RD042 and Innovació gives I006. Form 403 holds none and starts at RD001.
		assertEquals("INEX-00008-EMB", CodiFormulari.getINEX(peticio("Empresa", "Embotits"), "Actes - Iniciacio"));
		assertEquals("RD042", CodiFormulari.getInnova(402, peticio("05tipo_projecte", "R+D")));
		assertEquals("I006", CodiFormulari.getInnova(402, peticio("05tipo_projecte", "Innovació")));
		assertEquals("RD001", CodiFormulari.getInnova(403, peticio("05tipo_projecte", "R+D")));
	}

	@Test
	public void cpnMeetingsStoreTheCompanyAndMail() throws Exception {
		// The NIF comes from the clock, so the query by CIF finds only this run's rows.
		String nif = "B" + System.currentTimeMillis() % 100000000;
		String[] empresa = { "Empresa", "Tèxtils\\Roca", "NIF", nif, "Email", "roca@empresa.cat", "Nom", "Lluís", "Cognoms", "Roca" };
		Entrevistes.saveMercatsCPN(peticio(concat(empresa, "entrevistes", "CPN1", "entrevistes", "CPN2")), new StringBuilder("740001"), "EntrevistesBIZ");
		Entrevistes.saveTrobadaCPN(peticio(concat(empresa, "entrevistes", "CPN3")), new StringBuilder("740002"), "EntrevistesBIZ");
		EntrevistesAdjunt.saveTecnio(peticio(concat(empresa, "CentresCPN", "CPN4")), new StringBuilder("740003"), "EntrevistesBIZ");
		// Each call stores one Empreses row with its requested centres and their count: 2 for the
		// two entrevistes values, 1 for the others. The backslash in the company name must be kept
		// as written.
		assertEquals(Arrays.asList("Tèxtils\\Roca CPN1 CPN2 2", "Tèxtils\\Roca CPN3 1", "Tèxtils\\Roca CPN4 1"), rows(mysql("entrevistes_biz"),
				"SELECT CONCAT_WS(' ', nom_empresa, centre_solicitat_1, centre_solicitat_2, total_centres_sollicitats) FROM Empreses WHERE CIF = ? ORDER BY id", nif));

		// The checked S1, S11 and S20 boxes select sessions, which the mail lists under their day
		// headings. plenaria Si adds the plenary line.
		HttpServletRequest inscripcio = peticio("CentresCPN", "CPN-1", "plenaria", "Si", "S1", "on", "S11", "on", "S20", "on");
		// The proxy from peticio also implements HttpSession, so the same object is passed as
		// request and session.
		TextEmail.getMercatsCPN(inscripcio, (HttpSession) inscripcio, "roca@empresa.cat", "trobada@forms.example", "Trobada de Centres");
		String mail = text(mails("roca@empresa.cat").get(0));
		assertTrue(mail, mail.contains("<li>Centre de recerca en materials</li>") && mail.contains("9:30h - Sessió plenària"));
		assertTrue(mail, mail.contains("<p>Dimarts 15</p><ul><li>11:00h - Seminari d'innovació oberta</li></ul>") && mail.contains("<p>Dimecres 16</p><ul><li>10:00h - Seminari de transferència de tecnologia</li></ul>"));
		assertTrue(mail, mail.contains("<p>Dijous 17</p><ul><li>Seminari de cloenda</li></ul>"));
	}

	@Test
	public void validationChecksEmailNifAndRequiredFields() throws Exception {
		HttpServletRequest bona = peticio("Email", "anna.puig@empresa.cat", "NIF", "B12345674");
		assertTrue(Validation.validData(bona, (HttpSession) bona));
		// the control character of each kind: CIF digit or letter, K/L/M letter, DNI, NIE, T
		for (String valid : new String[] { "B1234567D", "K1234567D", "12345678Z", "X1234567L", "T12345678" }) {
			HttpServletRequest r = peticio("NIF", valid);
			assertTrue(valid, Validation.validData(r, (HttpSession) r));
		}
		// Each of these differs from a valid form of its kind only in the control character.
		for (String dolent : new String[] { "B12345678", "B1234567A", "K1234567A", "12345678A", "X1234567A" }) {
			HttpServletRequest r = peticio("NIF", dolent);
			assertFalse(dolent, Validation.validData(r, (HttpSession) r));
		}
		HttpServletRequest email = peticio("Email", "anna@@empresa");
		assertFalse(Validation.validData(email, (HttpSession) email));
		HttpServletRequest nif = peticio("NIF", "12-34");
		assertFalse(Validation.validData(nif, (HttpSession) nif));

		// validRequired takes a comma-separated list of field names. It returns an empty string
		// when all are present and valid, and the error paragraph when one is empty, missing or,
		// as the CodiPrevencio value X shows, invalid.
		assertEquals("", FormData.validRequired("Nom,CodiPrevencio", peticio("Nom", "Anna", "CodiPrevencio", "PREV2026")));
		String error = "<p class=\"error\">Si us plau valideu que les dades siguin correctes.</p>";
		assertEquals(error, FormData.validRequired("Nom,CodiPrevencio", peticio("Nom", "", "CodiPrevencio", "PREV2026")));
		assertEquals(error, FormData.validRequired("Nom,CodiPrevencio", peticio("Nom", "Anna", "CodiPrevencio", "X")));
		assertEquals(error, FormData.validRequired("Nom,Cognoms", peticio("Nom", "Anna")));
	}

	@Test
	public void theMysqlStoreKeepsASubmission() throws Exception {
		sql("INSERT INTO FM_FORMULARI (IDFORMULARI, IDSUBTIPUS, FORMULARI) VALUES (501, 1, 'Enquesta')");
		String email = "mysql" + System.currentTimeMillis() + "@empresa.cat";
		HttpServletRequest peticio = peticio("Email", email, "Nom", "Berta", "Valoracio", "Molt bona", "Save", enc("Si"));
		// An empty string from data means success. The id of the record just saved is then read
		// from SaveMYSQL.idRegistre on this same thread.
		assertEquals("", SaveMYSQL.data(peticio, (HttpSession) peticio, webapp.getServletContext(), 501));
		String id = SaveMYSQL.idRegistre.get();
		assertEquals(Arrays.asList("501 Berta " + email), rows(mysql("opencms"), "SELECT CONCAT_WS(' ', IDFORMULARI, NOM, EMAIL) FROM FM_DADESGENERALS WHERE IDDADESGENERALS = ?", id));
		// Only Valoracio becomes a specific field, under its upper-cased name, while Email and Nom
		// go to the general row.
		assertEquals(Arrays.asList("VALORACIO Molt bona"), rows(mysql("opencms"), "SELECT CONCAT_WS(' ', NOMCAMP, VALORCAMP) FROM FM_DADESESPECIFIQUES WHERE IDDADESGENERALS = ?", id));

		// saves on other threads keep their own record and id
		final List<String> errors = java.util.Collections.synchronizedList(new java.util.ArrayList<String>());
		List<Thread> fils = new java.util.ArrayList<Thread>();
		for (int i = 0; i < 4; i++) {
			// Each thread uses its own email and Valoracio, so a thread that read another thread's
			// id would find the wrong VALORCAMP and record an error.
			final String altre = i + email;
			fils.add(new Thread() {
				public void run() {
					try {
						HttpServletRequest p = peticio("Email", altre, "Nom", "Berta", "Valoracio", altre, "Save", enc("Si"));
						String error = SaveMYSQL.data(p, (HttpSession) p, webapp.getServletContext(), 501);
						List<String> valor = rows(mysql("opencms"), "SELECT VALORCAMP FROM FM_DADESESPECIFIQUES WHERE IDDADESGENERALS = ?", SaveMYSQL.idRegistre.get());
						if (!error.equals("") || !valor.equals(Arrays.asList(altre))) {
							errors.add(altre + ": " + error + valor);
						}
					} catch (Exception e) {
						errors.add(altre + ": " + e);
					}
				}
			});
		}
		concurrently(fils);
		assertEquals(new java.util.ArrayList<String>(), errors);
	}

	/**
	 * Returns a new array with the elements of a followed by those of b.
	 */
	private static String[] concat(String[] a, String... b) {
		String[] c = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}
}
