/*
 * Integration tests for the look-up servlets behind the form pages: INEX and MN360 session lists
 * and highlights, NIF checks, postcode and municipality look-ups, entity names by CIF, and
 * interview slots. Each test seeds the FM_ tables with sql, posts to the servlet and checks
 * fragments of the returned HTML or JSON. Session dates are inserted relative to SYSDATE and
 * compared through futur, so the tests hold on any day.
 */
package com.wellatec.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The look-up servlets that the form pages call */
public class LookupTest extends WebAppTest {

	/**
	 * Today plus the given days as dd/MM/yyyy, the form the lists show; the long literal keeps the
	 * product from overflowing int, since futur(90) needs 7,776,000,000 ms.
	 */
	private static String futur(int dies) {
		return new java.text.SimpleDateFormat("dd/MM/yyyy").format(new java.util.Date(System.currentTimeMillis() + dies * 86400000L));
	}

	@Test
	public void inexJornadesListsOpenAndClosedAndPreselectsTheRadio() throws Exception {
		sql("INSERT INTO FM_ENTITATS (IDENTITAT, IDSUBTIPUS, ENTITAT, TIPUSEMPRESA) VALUES ('GI', 15, 'Cambra de Girona', 'Exportadora')",
			"INSERT INTO FM_SESSIONS (IDSESSIO, IDSUBTIPUS, IDENTITAT, DATA, POBLACIO, HORAINICI, HORAFI, ESTAT) VALUES ('GI-1', 15, 'GI', SYSDATE+20, 'Girona', '9:30', '13:30', 'Obert')",
			"INSERT INTO FM_SESSIONS (IDSESSIO, IDSUBTIPUS, IDENTITAT, DATA, POBLACIO, HORAINICI, HORAFI, ESTAT) VALUES ('GI-2', 15, 'GI', SYSDATE+21, 'Figueres', '9:30', '13:30', 'Tancat')",
			"INSERT INTO FM_SESSIONS (IDSESSIO, IDSUBTIPUS, IDENTITAT, DATA, POBLACIO, HORAINICI, HORAFI, ESTAT) VALUES ('GI-3', 15, 'GI', SYSDATE-20, 'Olot', '9:30', '13:30', 'Obert')");

		// For the exporting entity type, the open future session GI-1 is a link by date, the
		// closed GI-2 is shown without a link as sold out, and the past GI-3 is left out.
		String llista = post("/INEX/Jornades", "type", "listItems", "TipusEmpresa", "Exportadora").body;
		assertTrue(llista, llista.contains("?idJornada=GI-1\">" + futur(20) + "</a>"));
		assertTrue(llista, llista.contains("<td>Figueres</td>") && llista.contains("Places exhaurides") && !llista.contains("idJornada=GI-2"));
		assertFalse(llista, llista.contains("Olot"));

		// With idJornada the servlet returns radio buttons in which that session is checked and
		// neither the closed nor the past session appears.
		String radios = post("/INEX/Jornades", "idJornada", "GI-1", "TipusEmpresa", "Exportadora").body;
		assertTrue(radios, radios.contains("name=\"Jornada\" value=\"GI-1\" tabindex=\"\" checked />"));
		assertFalse(radios, radios.contains("Figueres") || radios.contains("Olot"));
	}

	@Test
	public void destacatHighlightsTheFirstDate() throws Exception {
		sql("INSERT INTO FM_ENTITATS (IDENTITAT, IDSUBTIPUS, ENTITAT) VALUES ('TA', 15, 'Cambra de Tarragona')",
			"INSERT INTO FM_ENTITATS (IDENTITAT, IDSUBTIPUS, ENTITAT) VALUES ('TA', 16, 'Cambra de Tarragona')",
			"INSERT INTO FM_SESSIONS (IDSESSIO, IDSUBTIPUS, IDENTITAT, DATA, POBLACIO, ESTAT) VALUES ('TA-1', 15, 'TA', SYSDATE+1, 'Reus', 'Obert')",
			"INSERT INTO FM_SESSIONS (IDSESSIO, IDSUBTIPUS, IDENTITAT, DATA, POBLACIO, ESTAT) VALUES ('TA-2', 15, 'TA', SYSDATE+90, 'Valls', 'Obert')",
			"INSERT INTO FM_SESSIONS (IDSESSIO, IDSUBTIPUS, IDENTITAT, DATA, POBLACIO, ESTAT) VALUES ('TA-3', 16, 'TA', SYSDATE+1, 'Tortosa', 'Obert')",
			"INSERT INTO FM_SESSIONS (IDSESSIO, IDSUBTIPUS, IDENTITAT, DATA, POBLACIO, ESTAT) VALUES ('TA-4', 16, 'TA', SYSDATE+2, 'Amposta', 'Tancat')");

		// The earliest INEX session is shown as an orange span without a link, later ones as
		// links.
		String inex = post("/INEX/Destacat").body;
		assertTrue(inex, inex.contains("#ee7700\">" + futur(1) + " - Reus</span>"));
		assertTrue(inex, inex.contains("\">" + futur(90) + " - Valls</a></li>"));
		// MN360 shows only its own subtype and leaves out the closed Amposta session.
		String mn360 = post("/MN360/Destacat").body;
		assertTrue(mn360, mn360.contains(futur(1) + " - Tortosa</a></li>"));
		assertFalse(mn360, mn360.contains("Amposta") || mn360.contains("Reus"));
	}

	@Test
	public void mn360SessionsListsAndPreselects() throws Exception {
		sql("INSERT INTO FM_ENTITATS (IDENTITAT, IDSUBTIPUS, ENTITAT) VALUES ('LL', 16, 'Cambra de Lleida')",
			"INSERT INTO FM_SESSIONS (IDSESSIO, IDSUBTIPUS, IDENTITAT, DATA, POBLACIO, HORAINICI, HORAFI, ESTAT) VALUES ('LL-1', 16, 'LL', SYSDATE+30, 'Lleida', '10:00', '12:00', 'Obert')",
			"INSERT INTO FM_SESSIONS (IDSESSIO, IDSUBTIPUS, IDENTITAT, DATA, POBLACIO, HORAINICI, HORAFI, ESTAT) VALUES ('LL-2', 16, 'LL', SYSDATE+31, 'Tàrrega', '10:00', '12:00', 'Tancat')");

		// Open LL-1 is linked by idSessio; closed LL-2 is named but not linked.
		String llista = post("/MN360/Sessions", "type", "listItems").body;
		assertTrue(llista, llista.contains("?idSessio=LL-1\">Lleida</a>"));
		assertTrue(llista, llista.contains("Tàrrega") && !llista.contains("idSessio=LL-2"));
		// Preselecting LL-1 checks its radio and omits the closed session.
		String radios = post("/MN360/Sessions", "idSessio", "LL-1").body;
		assertTrue(radios, radios.contains("name=\"Sessio\" value=\"LL-1\" tabindex=\"\" checked />"));
		assertFalse(radios, radios.contains("Tàrrega"));
	}

	@Test
	public void validaCifWarnsOnlyWhenTheNifIsSignedUp() throws Exception {
		// One signed-up NIF with JORNADA BCN-7 and SESSIO BCN-8, to see that each servlet compares
		// only its own field.
		sql("INSERT INTO FM_DADESGENERALS (IDDADESGENERALS, IDFORMULARI, NIF) VALUES ('900001', 1, 'B12345678')",
			"INSERT INTO FM_DADESESPECIFIQUES VALUES ('900001', 'JORNADA', 'BCN-7')",
			"INSERT INTO FM_DADESESPECIFIQUES VALUES ('900001', 'SESSIO', 'BCN-8')");
		String avis = "<p class=\"error\">Aquest NIF ja està inscrit a aquesta sessió.</p>";
		// INEX warns for BCN-7 but not for BCN-8, which is only in SESSIO; MN360 warns for BCN-8;
		// an unknown NIF gets an empty body.
		assertEquals(avis, post("/INEX/ValidaCIF", "NIF", "B12345678", "Jornada", "BCN-7").body.trim());
		assertEquals("", post("/INEX/ValidaCIF", "NIF", "B12345678", "Jornada", "BCN-8").body);
		assertEquals(avis, post("/MN360/ValidaCIF", "NIF", "B12345678", "Sessio", "BCN-8").body.trim());
		assertEquals("", post("/MN360/ValidaCIF", "NIF", "A00000000", "Sessio", "BCN-8").body);
	}

	@Test
	public void codiPostalGivesOneMatchSeveralOrNone() throws Exception {
		sql("INSERT INTO FM_CODIPOSTAL VALUES ('25001', 'Lleida', 'Segrià')",
			"INSERT INTO FM_CODIPOSTAL VALUES ('17150', 'Sant Gregori', 'Gironès')",
			"INSERT INTO FM_CODIPOSTAL VALUES ('17150', 'Bescanó', 'Gironès')");
		// A single match fills Municipi and Comarca as inputs with accents as HTML entities; two
		// towns for one code give options; an unknown code gives an empty body.
		String un = post("/utils/CodiPostal", "CodiPostal", "25001").body;
		assertTrue(un, un.contains("name=\"Municipi\" value=\"Lleida\"") && un.contains("value=\"Segri&agrave;\""));
		String dos = post("/utils/CodiPostal", "CodiPostal", "17150").body;
		assertTrue(dos, dos.contains("<option value=\"Bescan&oacute;\">") && dos.contains("<option value=\"Sant Gregori\">"));
		assertEquals("", post("/utils/CodiPostal", "CodiPostal", "08999").body);
	}

	@Test
	public void municipiGivesItsComarcaOrTheList() throws Exception {
		sql("INSERT INTO FM_CODIPOSTAL VALUES ('43201', 'Reus', 'Baix Camp')",
			"INSERT INTO FM_CODIPOSTAL VALUES ('43500', 'Tortosa', 'Baix Ebre')");
		// A known town fills a read-only Comarca; an unknown pair gets a select of every comarca
		// in the table.
		String reus = post("/utils/Municipi", "CodiPostal", "43201", "Municipi", "Reus").body;
		assertTrue(reus, reus.contains("name=\"Comarca\" value=\"Baix Camp\" readonly"));
		String cap = post("/utils/Municipi", "CodiPostal", "43999", "Municipi", "Enlloc").body;
		assertTrue(cap, cap.contains("<option value=\"Baix Camp\">") && cap.contains("<option value=\"Baix Ebre\">"));
		assertTrue(cap, cap.trim().endsWith("</select>\n</div>"));
	}

	@Test
	public void cifExistsNamesTheEntityOrSaysKo() throws Exception {
		sql("INSERT INTO FM_DADESGENERALS (IDDADESGENERALS, IDFORMULARI, NIF) VALUES ('900002', 22, 'G87654321')",
			"INSERT INTO FM_DADESESPECIFIQUES VALUES ('900002', '01-ENTITAT', 'Fundació L''Eix')");
		// The entity name comes from the '01-ENTITAT' field, HTML-escaped in the span and with its
		// apostrophe doubled in the value attribute; an unknown CIF gives "ko".
		String nom = post("/utils/CIFExists", "CIF", "G87654321").body;
		assertTrue(nom, nom.contains("<span class=\"entity-name\">Fundaci&oacute; L'Eix</span>"));
		assertTrue(nom, nom.contains("value=\"Fundaci&oacute; L''Eix\""));
		assertEquals("ko", post("/utils/CIFExists", "CIF", "X0000000").body);
	}

	@Test
	public void slotsAreListedAndChecked() throws Exception {
		sql("INSERT INTO FM_ENTREVISTES_OFICINES (EO_ID, EO_NOM, EO_ACRONIM, EO_BLOC, EO_DESCRIPTION, EO_FILTER, EO_TYPE, EO_ORDER) VALUES (501, 'Oficina Mèxic', 'MX', 'Amèrica', 'Mercat mexicà', 'N', 'MERCATS', 1)",
			"INSERT INTO FM_ENTREVISTES_OFICINES (EO_ID, EO_NOM, EO_ACRONIM, EO_BLOC, EO_DESCRIPTION, EO_FILTER, EO_TYPE, EO_ORDER) VALUES (502, 'Finançament', 'FI', 'Serveis', 'Ajuts', 'S', 'ALTRES', 2)",
			"INSERT INTO FM_ENTREVISTES_SLOTS VALUES (601, 501, '10:00', 2)",
			"INSERT INTO FM_ENTREVISTES_SLOTS VALUES (602, 501, '10:30', 0)",
			"INSERT INTO FM_ENTREVISTES_SLOTS VALUES (603, 502, '11:00', 1)");

		// Without filters every slot is listed in JSON; a stored value of 2 comes back as status 0
		// and 0 as status 1, as slots 601 and 602 show.
		String tots = post("/utils/getSlots").body;
		assertTrue(tots, tots.trim().startsWith("[{\"id\":\"501\",\"cpn\":\"Oficina Mèxic\",\"acr\":\"MX\", \"slot\":\"601\", \"hour\":\"10:00\", \"status\":0"));
		assertTrue(tots, tots.contains("\"slot\":\"602\", \"hour\":\"10:30\", \"status\":1"));
		assertTrue(tots, tots.trim().endsWith("\"type\":\"ALTRES\" }]"));
		// Slot 604 belongs to office 599, which has no row; with filter2=1 it is still listed with
		// status 2, and it is deleted at once so later checks do not see it.
		sql("INSERT INTO FM_ENTREVISTES_SLOTS VALUES (604, 599, '12:00', 1)");
		String altres = post("/utils/getSlots", "filter2", "1").body;
		sql("DELETE FROM FM_ENTREVISTES_SLOTS WHERE ES_ID = 604");
		assertTrue(altres, altres.contains("\"slot\":\"601\", \"hour\":\"10:00\", \"status\":2") && altres.contains("\"slot\":\"603\", \"hour\":\"11:00\", \"status\":0"));
		assertTrue(altres, altres.contains("\"slot\":\"604\", \"hour\":\"12:00\", \"status\":2"));
		// a filter that is not a number gives nothing, and leaves no connection open
		String sessions = rows("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS").get(0);
		for (int i = 0; i < 3; i++) {
			assertEquals("[]", post("/utils/getSlots", "filter1", "x").body.trim());
		}
		assertEquals(sessions, rows("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS").get(0));

		// Selecting 601 and 603 passes.
		assertEquals("{\"status\": \"ok\"}", post("/utils/checkSlots", "selected1", "601", "selected2", "603").body.trim());
		// Selecting 602 fails: error2 gives hour#office#acronym, and the office items are sent
		// back.
		String ko = post("/utils/checkSlots", "selected1", "601", "selected2", "602").body;
		assertTrue(ko, ko.contains("\"status\": \"ko\"") && ko.contains("\"error1\": \"\",\"error2\": \"10:30#Oficina Mèxic#MX\""));
		assertTrue(ko, ko.contains("\"items\": [{\"id\":\"501\"") && ko.trim().endsWith("}]}"));
	}
}
