/*
 * Integration tests that post to /Form as the form pages do, then check the redirect location, the
 * rows left in the FM_ tables and the mail caught by greenMail. Each test inserts its own
 * FM_FORMULARI row with a distinct id and name, builds the post with camps so the hidden fields go
 * through enc, and reads results back with rows, id and camp. They cover storing, updating by
 * e-mail, forms created from their type, send-only posts, yearly SIOE codes, session sign-ups,
 * newsletter opt-in, interview bookings, payment redirects, concurrent posts and rejections.
 */
package com.wellatec.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.mail.internet.MimeMessage;

import org.junit.Test;

/** Plain form posts to /Form, as the CMS's form pages send them */
public class FormTest extends WebAppTest {

	/** The hidden fields of a form page, then the visitor's fields; DuplicateData is No unless they say */
	private static String[] camps(String form, String... visitant) throws Exception {
		// Only strFormName goes in clear; the other hidden fields are passed through enc, as the
		// form pages send them encrypted.
		List<String> c = new ArrayList<String>(Arrays.asList("strFormName", form, "Url", enc("https://portal.example/form.html"),
				"FormUser", enc("gestor-" + form), "UserEmail", enc("gestor@forms.example")));
		c.addAll(Arrays.asList(visitant));
		// The default comes after the visitor's fields, so a DuplicateData the test supplies is
		// the first value, which is the one getParameter returns.
		c.addAll(Arrays.asList("DuplicateData", enc("No")));
		return c.toArray(new String[0]);
	}

	private static String id(String form, String email) throws Exception {
		List<String> ids = rows("SELECT IDDADESGENERALS FROM FM_DADESGENERALS d, FM_FORMULARI f WHERE d.IDFORMULARI = f.IDFORMULARI AND f.FORMULARI = ? AND d.EMAIL = ?", form, email);
		return ids.isEmpty() ? null : ids.get(0);
	}

	/**
	 * "(cap)" marks a missing row, unlike a row whose VALORCAMP is NULL, which comes back as null.
	 */
	private static String camp(String id, String nom) throws Exception {
		List<String> v = rows("SELECT VALORCAMP FROM FM_DADESESPECIFIQUES WHERE IDDADESGENERALS = ? AND NOMCAMP = ?", id, nom);
		return v.isEmpty() ? "(cap)" : v.get(0);
	}

	@Test
	public void storesASubmission() throws Exception {
		sql("INSERT INTO FM_FORMULARI (IDFORMULARI, IDSUBTIPUS, FORMULARI, IDAGENDA) VALUES (101, 1, 'Contacte', 7)");
		// "fields" names Comentari and Adjunt but only Comentari is posted; Web and Foto carry
		// markup to see what is kept.
		Resposta r = post("/Form", camps("Contacte", "Save", enc("Si"), "DuplicateData", enc("No"), "fields", "Comentari,Adjunt",
				"Email", "anna@empresa.cat", "Nom", "Anna", "Cognoms", "Puig", "Empresa", "Empresa SL", "Comentari", "Hola, què tal?",
				"Web", "<p>Treballem on line</p><p>Gràcies</p>", "Foto", "<img src=x\nonerror=alert(1)>Logo"));
		assertEquals("https://portal.example/form.html?result=success", r.location);
		String id = id("Contacte", "anna@empresa.cat");
		assertEquals("Anna Puig Empresa SL", rows("SELECT NOM || ' ' || COGNOMS || ' ' || EMPRESA FROM FM_DADESGENERALS WHERE IDDADESGENERALS = ?", id).get(0));
		assertEquals("Hola, què tal?", camp(id, "COMENTARI"));
		// A listed field that was not posted still gets a row, with a NULL value.
		assertEquals(null, camp(id, "ADJUNT"));
		// Web keeps its paragraph markup while the img tag in Foto is stripped, leaving only its
		// text.
		assertEquals("<p>Treballem on line</p><p>Gràcies</p> Logo", rows("SELECT WEB FROM FM_DADESGENERALS WHERE IDDADESGENERALS = ?", id).get(0) + " " + camp(id, "FOTO"));
		assertEquals("0", rows("SELECT PROCESSAT FROM FM_FORMULARI WHERE IDFORMULARI = 101").get(0));
		// The FormUser gets permission on this form and is mailed its credentials.
		assertEquals(Arrays.asList("101"), rows("SELECT p.IDFORMULARI FROM FM_PERMISOS p, FM_USUARIS u WHERE p.IDUSUARI = u.IDUSUARI AND u.USUARI = 'gestor-Contacte'"));
		boolean credencials = false;
		for (MimeMessage m : greenMail.getReceivedMessages()) {
			credencials |= m.getSubject().startsWith("Credencials") && ((String) m.getContent()).contains("Usuari=gestor-Contacte");
		}
		assertTrue(credencials);
	}

	@Test
	public void updatesTheSameEmailAndStoresANewOne() throws Exception {
		sql("INSERT INTO FM_FORMULARI (IDFORMULARI, IDSUBTIPUS, FORMULARI) VALUES (102, 1, 'Alta socis')");
		post("/Form", camps("Alta socis", "Save", enc("Si"), "DuplicateData", enc("No"), "Email", "pere@empresa.cat", "Nom", "Pere", "Interes", "Fires"));
		String id = id("Alta socis", "pere@empresa.cat");
		// A BAIXA=S row is added so the update can be seen resetting it.
		update("INSERT INTO FM_DADESESPECIFIQUES VALUES (?, 'BAIXA', 'S')", id);

		// Same e-mail with DuplicateData Si updates the record in place: one row remains, with the
		// new name and interest and BAIXA back to N.
		Resposta r = post("/Form", camps("Alta socis", "Save", enc("Si"), "DuplicateData", enc("Si"), "Email", "pere@empresa.cat", "Nom", "Pere Joan", "Interes", "Missions"));
		assertEquals("https://portal.example/form.html?result=success", r.location);
		assertEquals(Arrays.asList("Pere Joan"), rows("SELECT NOM FROM FM_DADESGENERALS WHERE IDFORMULARI = 102"));
		assertEquals("Missions", camp(id, "INTERES"));
		assertEquals("N", camp(id, "BAIXA"));

		// A different e-mail adds a second record, so matching is by e-mail.
		post("/Form", camps("Alta socis", "Save", enc("Si"), "DuplicateData", enc("Si"), "Email", "marta@empresa.cat", "Nom", "Marta"));
		assertEquals(2, rows("SELECT NOM FROM FM_DADESGENERALS WHERE IDFORMULARI = 102").size());
	}

	@Test
	public void createsAnUnknownFormFromItsType() throws Exception {
		sql("INSERT INTO FM_TIPUS VALUES (3, 'Actes')", "INSERT INTO FM_SUBTIPUS VALUES (30, 3, 'Jornades')", "INSERT INTO FM_AMBITS VALUES (4, 'Internacional')");
		// The form is not in FM_FORMULARI; Type and Ambit give the subtype and scope by name,
		// which the server resolves to 30 and 4.
		Resposta r = post("/Form", camps("Jornada de logística", "Save", enc("Si"), "Type", enc("Actes - Jornades"), "dataActe", enc("15/01/2027 10:00:00"),
				"Ambit", enc("Internacional"), "CodiProducte", enc("LOG-27"), "Agenda", enc("AG-1"), "Email", "jordi@empresa.cat", "Nom", "Jordi"));
		assertEquals("https://portal.example/form.html?result=success", r.location);
		assertEquals(Arrays.asList("30 4 LOG-27 AG-1 2027-01-15 10:00:00"), rows("SELECT IDSUBTIPUS || ' ' || IDAMBIT || ' ' || CODIPRODUCTE || ' ' || AGENDA || ' ' || TO_CHAR(DATA, 'YYYY-MM-DD HH24:MI:SS') FROM FM_FORMULARI WHERE FORMULARI = 'Jornada de logística'"));
		assertTrue(id("Jornada de logística", "jordi@empresa.cat") != null);
	}

	@Test
	public void sendsInsteadOfStoring() throws Exception {
		sql("INSERT INTO FM_FORMULARI (IDFORMULARI, IDSUBTIPUS, FORMULARI) VALUES (103, 1, 'Consulta web')");
		// Idioma is ca, so the English row is passed over and the catch-all row supplies body and
		// subject.
		webapp.getServletContext().setAttribute("Consulta web-ArrTextEmailConfirmacio", new String[][] {
				{ "Idioma=en", "Dear %Nom%", "Thanks" },
				{ "", "Benvolgut %Nom% %Primer Cognom%, hem rebut el formulari el %data de l'enviament%.", "Formulari rebut" } });
		// Save No with SendEmail Si mails the data instead of storing it.
		Resposta r = post("/Form", camps("Consulta web", "Save", enc("No"), "SendEmail", enc("Si"), "Idioma", "ca",
				"Email", "joan@empresa.cat", "Nom", "Joan", "Cognoms", "Soler", "Pregunta", "Quan obriu?"));
		assertEquals("https://portal.example/form.html?result=success", r.location);
		assertEquals(0, rows("SELECT NOM FROM FM_DADESGENERALS WHERE IDFORMULARI = 103").size());

		// The owner's copy is the last mail to the UserEmail address; it lists the visitor's
		// fields but not control fields such as Save.
		String dades = text(mails("gestor@forms.example").get(mails("gestor@forms.example").size() - 1));
		assertTrue(dades, dades.contains("Nom: Joan") && dades.contains("Pregunta: Quan obriu?") && !dades.contains("Save"));
		MimeMessage confirmacio = mails("joan@empresa.cat").get(0);
		assertEquals("Formulari rebut", confirmacio.getSubject());
		String avui = new java.text.SimpleDateFormat("d").format(new java.util.Date());
		// The placeholders become the name, first surname and today's date in words; the pattern
		// allows a leading zero on the day and either Catalan form of "of" before the month.
		assertTrue(text(confirmacio), text(confirmacio).matches("Benvolgut Joan Soler, hem rebut el formulari el 0?" + avui + " (de |d')\\w+ de 20\\d\\d\\."));
	}

	@Test
	public void sioeCodesCountUpWithinTheYear() throws Exception {
		String avui = new java.text.SimpleDateFormat("yyMMdd").format(new java.util.Date());
		sql("INSERT INTO FM_FORMULARI (IDFORMULARI, IDSUBTIPUS, FORMULARI) VALUES (11, 1, 'Entrevistes SIOE')");
		// A record sent yesterday already holds number E0041; the counter runs over the year, so
		// the new record must get E0042 with today's date in the code.
		update("INSERT INTO FM_DADESGENERALS (IDDADESGENERALS, IDFORMULARI, DATAENVIAMENT, CODIFORMULARI) VALUES ('800001', 11, SYSDATE-1, ?)", "SIOE-" + avui + "-E0041");
		webapp.getServletContext().setAttribute("Entrevistes SIOE-ArrTextEmailConfirmacio", new String[][] { { "", "El vostre codi: SIOE-AAMMDD-XXXX", "Sol·licitud rebuda" } });
		post("/Form", camps("Entrevistes SIOE", "Save", enc("Si"), "SendEmail", enc("Si"), "Email", "sioe@empresa.cat", "Nom", "Laia"));
		assertEquals(Arrays.asList("SIOE-" + avui + "-E0042"), rows("SELECT CODIFORMULARI FROM FM_DADESGENERALS WHERE EMAIL = 'sioe@empresa.cat'"));
		// The SIOE-AAMMDD-XXXX pattern in the confirmation body is replaced by the new code.
		assertEquals("El vostre codi: SIOE-" + avui + "-E0042", text(mails("sioe@empresa.cat").get(0)));
	}

	@Test
	public void sessionSignUpsTakeTheEntityOrFail() throws Exception {
		sql("INSERT INTO FM_SESSIONS (IDSESSIO, IDSUBTIPUS, IDENTITAT, DATA, POBLACIO, ESTAT) VALUES ('BA-1', 15, 'BA', SYSDATE+10, 'Manresa', 'Obert')",
			"INSERT INTO FM_SESSIONS (IDSESSIO, IDSUBTIPUS, IDENTITAT, DATA, POBLACIO, ESTAT) VALUES ('BA-2', 16, 'BA', SYSDATE+10, 'Vic', 'Obert')",
			"INSERT INTO FM_FORMULARI (IDFORMULARI, IDSUBTIPUS, FORMULARI) VALUES (104, 15, 'Jornades INEX - BA')",
			"INSERT INTO FM_FORMULARI (IDFORMULARI, IDSUBTIPUS, FORMULARI) VALUES (105, 16, 'Sessio 360MN - BA')");
		// Confirmation rules are looked up under the posted base form name, not the
		// entity-suffixed one.
		webapp.getServletContext().setAttribute("Jornades INEX-ArrTextEmailConfirmacio", new String[][] { { "", "Inscripció a la jornada %Jornada%", "Jornada INEX" } });
		assertEquals("https://portal.example/form.html?result=success", post("/Form", camps("Jornades INEX", "Save", enc("Si"), "SendEmail", enc("Si"), "Email", "jornada@empresa.cat", "Jornada", "BA-1")).location);
		// The record is stored under "<form> - <entity>", the entity being that of the chosen
		// session BA-1.
		assertEquals("BA-1", camp(id("Jornades INEX - BA", "jornada@empresa.cat"), "JORNADA"));
		assertEquals("Jornada INEX", mails("jornada@empresa.cat").get(0).getSubject());
		assertEquals("https://portal.example/form.html?result=success", post("/Form", camps("Sessio 360MN", "Save", enc("Si"), "Email", "mn@empresa.cat", "Sessio", "BA-2")).location);
		String id = id("Sessio 360MN - BA", "mn@empresa.cat");
		assertEquals("BA-2", camp(id, "SESSIO"));
		assertEquals(null, camp(id, "Confirmat"));

		// An unknown session makes the post fail with a URL-encoded message in the redirect, and
		// nothing is stored.
		Resposta r = post("/Form", camps("Jornades INEX", "Save", enc("Si"), "Email", "inex2@empresa.cat", "Jornada", "XX-9"));
		assertEquals("https://portal.example/form.html?result=fail&MessageError=La%20sessi%C3%B3%20triada%20no%20existeix", r.location);
		assertEquals(0, rows("SELECT EMAIL FROM FM_DADESGENERALS WHERE EMAIL = 'inex2@empresa.cat'").size());
	}

	@Test
	public void newsletterOptInCreatesThenUpdatesTheRecord() throws Exception {
		sql("INSERT INTO FM_FORMULARI (IDFORMULARI, IDSUBTIPUS, FORMULARI) VALUES (106, 1, 'Fira')");
		// acc10Informa Si also files the visitor under form 16, with BAIXA N and the posted
		// ORIGEN.
		post("/Form", camps("Fira", "Save", enc("Si"), "acc10Informa", enc("Si"), "Email", "nura@empresa.cat", "Nom", "Nura", "ORIGEN", "Fira"));
		String id = rows("SELECT IDDADESGENERALS FROM FM_DADESGENERALS WHERE IDFORMULARI = 16 AND EMAIL = 'nura@empresa.cat'").get(0);
		assertEquals("N", camp(id, "BAIXA"));
		assertEquals("Fira", camp(id, "ORIGEN"));
		// A second opt-in with DuplicateData Si updates that form-16 record instead of adding one.
		post("/Form", camps("Fira", "Save", enc("Si"), "DuplicateData", enc("Si"), "acc10Informa", enc("Si"), "Email", "nura@empresa.cat", "Nom", "Nura Vidal"));
		assertEquals(Arrays.asList("Nura Vidal"), rows("SELECT NOM FROM FM_DADESGENERALS WHERE IDFORMULARI = 16 AND EMAIL = 'nura@empresa.cat'"));
	}

	@Test
	public void interviewBookingStoresTheCompanyAndMails() throws Exception {
		sql("INSERT INTO FM_FORMULARI (IDFORMULARI, IDSUBTIPUS, FORMULARI) VALUES (107, 1, 'Setmana CPN')");
		webapp.getServletContext().setAttribute("Setmana CPN-ArrTextEmailConfirmacio", new String[][] {
				{ "Entrevistes Sí - Seminaris No", "<p>Hola</p>%NOM TEMA ENTREVISTA%", "Entrevistes demanades" } });
		// The NIF is taken from the clock so repeated runs do not meet an earlier company row in
		// the separate MariaDB database.
		String nif = "B" + System.currentTimeMillis() % 100000000;
		Resposta r = post("/Form", camps("Setmana CPN", "Save", enc("Si"), "SendEmail", enc("Si"), "Entrevistes", enc("Entrevistes"),
				"Literals", enc("src/main/resources/entrevistes/"), "Email", "cpn@empresa.cat", "Nom", "Eva", "NIF", nif, "Empresa", "Metalls\\Acers SA",
				"CentresCPN", "CPN1", "CentresCPN", "CPN2", "Sector", "1"));
		assertEquals("https://portal.example/form.html?result=success", r.location);
		// The company row keeps the backslash, both requested centres and a total of 2.
		assertEquals(Arrays.asList("Metalls\\Acers SA CPN1 CPN2 2"), rows(java.sql.DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/entrevistes", "root", ""),
				"SELECT CONCAT_WS(' ', nom_empresa, centre_solicitat_1, centre_solicitat_2, total_centres_sollicitats) FROM Empreses WHERE CIF = ?", nif));
		MimeMessage m = mails("cpn@empresa.cat").get(0);
		assertEquals("Entrevistes demanades", m.getSubject());
		// The body's placeholder expands to one list item per requested centre's full name.
		assertTrue(text(m), text(m).contains("<li>Centre de recerca en materials</li><li>Centre de tecnologia alimentària</li>"));
	}

	@Test
	public void paymentFormRedirectsToThePaymentPage() throws Exception {
		sql("INSERT INTO FM_FORMULARI (IDFORMULARI, IDSUBTIPUS, FORMULARI) VALUES (108, 1, 'Missió Xile')");
		// A tpv parameter turns the success redirect into one to that payment page.
		Resposta r = post("/Form", camps("Missió Xile", "Save", enc("Si"), "tpv", enc("https://portal.example/pagament.jsp"), "Email", "pagar@empresa.cat", "Nom", "Oriol"));
		String id = id("Missió Xile", "pagar@empresa.cat");
		// The payment URL carries the encrypted e-mail as codi and the new record id.
		assertEquals("https://portal.example/pagament.jsp?codi=" + enc("pagar@empresa.cat") + "&id=" + id, r.location);
		// The record gets empty Assistència, Pagament and Processat fields, listed in NOMCAMP
		// order.
		assertEquals(Arrays.asList("Assistència", "Pagament", "Processat"), rows("SELECT NOMCAMP FROM FM_DADESESPECIFIQUES WHERE IDDADESGENERALS = ? AND VALORCAMP IS NULL ORDER BY NOMCAMP", id));
	}

	@Test
	public void concurrentPaymentFormsKeepTheirOwnUrlAndRecord() throws Exception {
		sql("INSERT INTO FM_FORMULARI (IDFORMULARI, IDSUBTIPUS, FORMULARI) VALUES (110, 1, 'Missió Kenya')");
		// Failures are collected from all threads and compared at the end, since an assertion
		// thrown inside a thread would not fail the test.
		final List<String> errors = java.util.Collections.synchronizedList(new ArrayList<String>());
		List<Thread> fils = new ArrayList<Thread>();
		for (int i = 0; i < 6; i++) {
			final String email = "kenya" + i + "@empresa.cat";
			// Even threads pay and odd ones get the success page, so a redirect or record id
			// leaking between requests shows up as a mismatch.
			final boolean pagament = i % 2 == 0;
			fils.add(new Thread() {
				public void run() {
					try {
						String location = post("/Form", camps("Missió Kenya", "Save", enc("Si"), "Email", email, "Nom", "Nia",
								pagament ? "tpv" : "TextConfirmacio", enc(pagament ? "https://portal.example/pagament.jsp" : "Gràcies"))).location;
						String esperada = pagament ? "https://portal.example/pagament.jsp?codi=" + enc(email) + "&id=" + id("Missió Kenya", email) : "https://portal.example/form.html?result=success";
						if (!esperada.equals(location)) {
							errors.add(email + ": " + location);
						}
					} catch (Exception e) {
						errors.add(email + ": " + e);
					}
				}
			});
		}
		concurrently(fils);
		assertEquals(new ArrayList<String>(), errors);
	}

	@Test
	public void rejectedSubmissionsStoreNothing() throws Exception {
		sql("INSERT INTO FM_FORMULARI (IDFORMULARI, IDSUBTIPUS, FORMULARI) VALUES (109, 1, 'Butlleti')");
		// Four rejected posts: a filled email2 field, an address on a test domain, a form name
		// with markup, and no Email at all.
		String[][] dolents = { camps("Butlleti", "Save", enc("Si"), "Email", "bot@empresa.cat", "email2", "ple"),
				camps("Butlleti", "Save", enc("Si"), "Email", "prova@email.tst"),
				camps("Butlleti<script>", "Save", enc("Si"), "Email", "hack@empresa.cat"),
				camps("Butlleti", "Save", enc("Si"), "Nom", "Sense correu") };
		// Snapshots of both tables; rejected posts must leave them unchanged, including no new
		// form for the marked-up name.
		List<String> dadesAbans = rows("SELECT IDDADESGENERALS FROM FM_DADESGENERALS ORDER BY 1");
		List<String> formularisAbans = rows("SELECT IDFORMULARI FROM FM_FORMULARI ORDER BY 1");
		for (String[] dolent : dolents) {
			assertTrue(post("/Form", dolent).location.startsWith("https://portal.example/form.html?result=fail"));
		}
		assertEquals(dadesAbans, rows("SELECT IDDADESGENERALS FROM FM_DADESGENERALS ORDER BY 1"));
		assertEquals(formularisAbans, rows("SELECT IDFORMULARI FROM FM_FORMULARI ORDER BY 1"));
	}
}
