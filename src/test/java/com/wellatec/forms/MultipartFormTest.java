/*
 * Posts multipart/form-data requests to /multipart/Form on the running web application and checks
 * what a submission leaves behind: the stored general and specific rows, the redirect to the
 * posted Url with result=success, the data mail with the uploaded file attached, and the
 * confirmation mail. Each test first inserts its form row in FM_FORMULARI. The confirmation tests
 * also put a template array in the servlet context, under the form name followed by
 * -ArrTextEmailConfirmacio, before calling upload.
 */
package com.wellatec.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;

import javax.mail.BodyPart;
import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.junit.Test;

/** Multipart posts to /multipart/Form, with an uploaded file */
public class MultipartFormTest extends WebAppTest {

	/**
	 * Builds the body by hand as one part per name/value pair. The hidden fields every test needs
	 * come first (form name, encrypted return Url, user, data recipient and DuplicateData), then
	 * the caller's fields, and last a Document file part with fixed text content. Fields come as
	 * name, value pairs, so an odd count throws ArrayIndexOutOfBoundsException.
	 */
	private static Resposta upload(String form, String fitxer, String... fields) throws Exception {
		// The boundary must match the one named in the Content-Type header. Each part starts with
		// two dashes before it, and the closing line also ends with two dashes.
		String frontera = "----frontera7391";
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// Every value except strFormName goes through enc, the same encryption helper used for
		// Save and SendEmail in the tests.
		String[] hidden = { "strFormName", form, "Url", enc("https://portal.example/upload.html"), "FormUser", enc("gestor-" + form), "UserEmail", enc("docs@forms.example"), "DuplicateData", enc("No") };
		for (String[] camps : Arrays.asList(hidden, fields)) {
			for (int i = 0; i < camps.length; i += 2) {
				body.write(("--" + frontera + "\r\nContent-Disposition: form-data; name=\"" + camps[i] + "\"\r\n\r\n" + camps[i + 1] + "\r\n").getBytes("UTF-8"));
			}
		}
		body.write(("--" + frontera + "\r\nContent-Disposition: form-data; name=\"Document\"; filename=\"" + fitxer + "\"\r\nContent-Type: text/plain\r\n\r\nContingut del document\r\n--" + frontera + "--\r\n").getBytes("UTF-8"));
		return send("/multipart/Form", "multipart/form-data; boundary=" + frontera, body.toByteArray());
	}

	@Test
	public void anUploadIsStored() throws Exception {
		sql("INSERT INTO FM_FORMULARI (IDFORMULARI, IDSUBTIPUS, FORMULARI) VALUES (201, 1, 'Candidatura')");
		// Save is the encrypted Si, so the submission must be stored. The query below shows that
		// the Projecte field is kept under the upper-cased name PROJECTE.
		Resposta r = upload("Candidatura", "memoria.txt", "Save", enc("Si"), "Email", "cand@empresa.cat", "Nom", "Rosa", "Projecte", "Robòtica");
		assertEquals("https://portal.example/upload.html?result=success", r.location);
		assertEquals(Arrays.asList("Rosa"), rows("SELECT NOM FROM FM_DADESGENERALS WHERE IDFORMULARI = 201"));
		assertEquals(Arrays.asList("Robòtica"), rows("SELECT VALORCAMP FROM FM_DADESESPECIFIQUES e, FM_DADESGENERALS g WHERE e.IDDADESGENERALS = g.IDDADESGENERALS AND g.IDFORMULARI = 201 AND e.NOMCAMP = 'PROJECTE'"));
	}

	@Test
	public void anUploadIsSentWithItsFileAndTheConnectEuActivities() throws Exception {
		sql("INSERT INTO FM_FORMULARI (IDFORMULARI, IDSUBTIPUS, FORMULARI) VALUES (202, 1, 'ConnectEU')");
		// The body asserted below comes from the second element of this row: %Nom% is filled from
		// the Nom field and %CONNECTEU% from the chosen activities.
		webapp.getServletContext().setAttribute("ConnectEU-ArrTextEmailConfirmacio", new String[][] { { "", "<p>Hola %Nom%</p>%CONNECTEU%", "Inscripció ConnectEU" } });
		// Save is No but SendEmail is Si, so this test checks the mails rather than stored rows.
		// BlocI-1 selects the activity that appears as the 11:00h line in the confirmation.
		Resposta r = upload("ConnectEU", "cv.txt", "Save", enc("No"), "SendEmail", enc("Si"), "Email", "eu@empresa.cat", "Nom", "Pau", "Cognoms", "Riba", "BlocI", "BlocI-1");
		assertEquals("https://portal.example/upload.html?result=success", r.location);

		// The data mail goes to the UserEmail hidden field. The last one received is taken because
		// the other uploads post with the same UserEmail.
		MimeMessage dades = mails("docs@forms.example").get(mails("docs@forms.example").size() - 1);
		assertEquals("ConnectEU", dades.getSubject());
		BodyPart adjunt = ((Multipart) dades.getContent()).getBodyPart(1);
		// The attachment is expected under a name built from Nom and Cognoms, not under the
		// uploaded name cv.txt. Neither file may remain in /tmp once the mail is sent.
		assertEquals("Pau-Riba--1.txt", adjunt.getFileName());
		assertEquals("Contingut del document", adjunt.getContent().toString().trim());
		assertFalse(new File("/tmp/Pau-Riba--1.txt").exists() || new File("/tmp/cv.txt").exists());

		String confirmacio = text(mails("eu@empresa.cat").get(0));
		assertTrue(confirmacio, confirmacio.startsWith("<p>Hola Pau</p><p><strong>Activitats a les que us heu inscrit:</strong></p><p>11:00h - Bloc I: Finançament europeu de la recerca</p>"));
	}

	@Test
	public void confirmationDataIsMailedAsText() throws Exception {
		sql("INSERT INTO FM_FORMULARI (IDFORMULARI, IDSUBTIPUS, FORMULARI) VALUES (203, 1, 'Beca')");
		webapp.getServletContext().setAttribute("Beca-ArrTextEmailConfirmacio", new String[][] { { "", "<p>Hola %Nom%</p>", "Sol·licitud rebuda" } });
		// With sendDataConfirmation on, the confirmation carries the submitted values. The tags in
		// Nom and Projecte must come out as HTML entities, and the raw bold tag must not appear.
		upload("Beca", "beca.txt", "Save", enc("No"), "SendEmail", enc("Si"), "sendDataConfirmation", "Si", "sendDataConfirmationStyle", "SI",
				"Email", "beca@empresa.cat", "Nom", "<i>Iu</i>", "Projecte", "<b>R+D</b>");
		String confirmacio = text(mails("beca@empresa.cat").get(0));
		assertTrue(confirmacio, confirmacio.contains("&lt;b&gt;R+D&lt;/b&gt;") && confirmacio.contains("&lt;i&gt;Iu&lt;/i&gt;") && !confirmacio.contains("<b>R+D"));
	}
}
