/*
 * Saves submitted form parameters as SQL text run through a plain Statement inside a manual
 * transaction. Each submission is one FM_DADESGENERALS row, with a column for each general field,
 * plus one FM_DADESESPECIFIQUES name/value row for each other field, linked by a timestamp-based
 * IDDADESGENERALS. data() inserts a new submission. updateData() rewrites the record already
 * stored for the same form and email, or falls back to data() when there is none. newsletters()
 * writes a subscription record for another form id over its own connection. Once the main
 * transaction commits, request flags that decrypt to "Si" trigger emails, agenda updates and
 * newsletter records; a thread-local holds the ID written by data(), and a static holds the ID
 * found by updateData().
 */
package com.wellatec.forms;

import com.wellatec.forms.INEX.StringCrypto;
import com.wellatec.forms.bbdd.Connect;
import com.wellatec.forms.entrevistes.Entrevistes;
import com.wellatec.forms.entrevistes.SendMail;
import com.wellatec.forms.utils.Agenda;
import com.wellatec.forms.utils.FormData;
import com.wellatec.forms.utils.Utils;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;

public class SaveMYSQL {

	/**
	 * Used at error level for routine SQL tracing in data() as well, so every executed statement
	 * appears wherever error logging is enabled.
	 */
	private static final Logger logger = Logger.getLogger("SaveMYSQL.java");

	// Id del registre que ha desat data() a la petició en curs, per fil
	public static final ThreadLocal<String> idRegistre = new ThreadLocal<String>();
	/**
	 * Set only by updateData() to the ID of the record it found, as one static value shared by
	 * every request; the local of the same name in data() shadows it and leaves it unchanged.
	 */
	public static StringBuilder idDadesGenerals = null;

	/**
	 * Form ids are read from configuration when the class loads; if any value is not an integer,
	 * parseInt throws and the class fails to initialise.
	 */
	private static final Integer		idAcc10Informa 					= Integer.parseInt(Utils.getValue("acc10.idformulari.Acc10Informa"));
	private static final Integer		idRD 							= Integer.parseInt(Utils.getValue("acc10.idformulari.RD"));
	private static final Integer		idAgendaAccio 					= Integer.parseInt(Utils.getValue("acc10.idformulari.AgendaAccio"));
	public static final Integer 		idAutoavaluacio					= Integer.parseInt(Utils.getValue("acc10.idformulari.autoavaluacio"));

	// -- escapar un valor per a un literal de cadena SQL (cometes i barres invertides)
	private static String escapeValue(String value) {
		// Backslashes are doubled first, then escapeSql doubles single quotes, so O'Neil\x becomes
		// O''Neil\\x and a trailing backslash cannot swallow the closing quote in MySQL; a null
		// input returns null, which string concatenation writes as the text null.
		return value == null ? null : StringEscapeUtils.escapeSql(value.replace("\\", "\\\\"));
	}

	/**
	 * Returns "" when the record is saved (or deliberately skipped for a test email), otherwise an
	 * error message; all inserts share one transaction that is committed or rolled back as a unit.
	 */
	public static String data (HttpServletRequest request, HttpSession sesion, ServletContext application, Integer idFormulari) throws SQLException {

		String strFormName = FormData.getFormulari(idFormulari);
		// A missing session attribute becomes an empty CODIFORMULARI value instead of the text
		// null.
		String codiFormulari = sesion.getAttribute("codiFormulari") == null ? "" : (String) sesion.getAttribute("codiFormulari");
		String strError = "";
		boolean SaveRecord = true;

		// -- dates generals del registre
		Date time = new Date();
		SimpleDateFormat formatComplet = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		// The ID has 17 digits: day, month, four-digit year, hour, minute, second and
		// milliseconds, so two submissions in the same millisecond produce the same key.
		SimpleDateFormat dformatID = new SimpleDateFormat("ddMMyyyyHHmmssSSS");
		StringBuilder idDadesGenerals = new StringBuilder(dformatID.format(time));
		// Published before any insert runs, so it is set even when the save later fails; a retried
		// call overwrites it with the new ID.
		idRegistre.set(idDadesGenerals.toString());

		// -- registre general
		StringBuffer sbFields = new StringBuffer("IDFORMULARI,IDDADESGENERALS,DATAENVIAMENT,CODIFORMULARI");
		// Values must stay in the same order as the column list above; the STR_TO_DATE pattern
		// mirrors formatComplet so MySQL parses the date text exactly.
		StringBuffer sbFieldsValue = new StringBuffer(idFormulari + ",'" + idDadesGenerals + "', STR_TO_DATE('" + formatComplet.format(time) + "','%d/%m/%Y %H:%i:%s'),'" + escapeValue(codiFormulari) + "'");
		Connection conn = null;

		// vCamps collects every submitted name, upper-cased and before the SECTOR rename, and is
		// later used to find listed fields that were not sent; vSqlEspecific queues the
		// specific-data inserts.
		Vector<String> vCamps = new Vector<String>();
		Vector<String> vSqlEspecific = new Vector<String>();

		Enumeration<?> paramNames = request.getParameterNames();

		try {
			conn = Connect.mySqlOpenCMS();
			Statement stmt = conn.createStatement();
			// Auto-commit is switched off so the general row and all its specific rows are
			// committed or rolled back together.
			conn.setAutoCommit(false);

			// -- no guardar dades si l'email és de proves (email.tst)
			if (request.getParameter("Email") != null && request.getParameter("Email").toLowerCase().indexOf("email.tst") != -1) {
				// A test address skips every insert and every email, and the method still returns
				// "".
				SaveRecord = false;
			}

			if (SaveRecord){
				while(paramNames.hasMoreElements()) {
					String strFieldName = (String)paramNames.nextElement();

					// -- camps ocults que no es guarden
					if (	!strFieldName.equals("Office") && !strFieldName.equals("UserEmail2") ){

						// All values are read so that multi-valued inputs such as checkboxes can
						// be joined.
						String[] strParamValue = request.getParameterValues(strFieldName);

						if (strParamValue != null) {

							// Upper-casing makes the comparisons below independent of the case
							// used in the request.
							strFieldName = strFieldName.toUpperCase();

							/*
							 * ---- Adaptar camps dins del formulari amb els camps de la taula
							 */

							vCamps.add(strFieldName);

							if (strFieldName.equals("SECTOR")) {

								// -- override sector field name if the value is not numeric so it gets the idSector value
								if (!Utils.isInteger(strParamValue[0])) {
									// A non-numeric sector is replaced through FormData.getSector
									// so that IDSECTOR always receives the sector's id.
									strParamValue[0] = FormData.getSector(strParamValue);
								}

								// The rename happens after the name is added to vCamps, so vCamps
								// holds SECTOR, not IDSECTOR.
								strFieldName = "IDSECTOR";

							}

							// -- guardar dades generals
							if (Utils.isDadaGeneral(strFieldName)) {
								sbFields.append(", " + strFieldName);
								for (int i=0;i<strParamValue.length; i++) {
									sbFieldsValue.append(",'" + escapeValue(strParamValue[i]));
									if (i< strParamValue.length - 1) {
										sbFieldsValue.append(";");
									}
									sbFieldsValue.append("'");
								}
							} else {

								// -- guardar dades especifiques
								// -- evitar guardar camps interns als formularis
								if (!Utils.isDadaInterna(strFieldName) && strFieldName.indexOf(Utils.getValue("prefixHiddenFieldsLabels").toUpperCase()) == -1) {

									// Values are joined with semicolons, so ["x","y"] is stored as
									// "x;y"; the two popup company fields arrive encrypted and are
									// decrypted before joining.
									String strEspecificValue = "";
									for (int i=0; i<strParamValue.length; i++) {

										if (strFieldName.equals("POPUPEMAILCOMPANY") || strFieldName.equals("POPUPCOMPANY") ) {
											strEspecificValue += StringCrypto.decrypt(strParamValue[i]);
										} else {
											strEspecificValue += strParamValue[i];
										}

										if (i< strParamValue.length - 1) {
											strEspecificValue += ";";
										}
									}

									// -- controlar el tamany de la dada
									if (strEspecificValue.length() > 2000) {
										// substring(0,1999) keeps 1999 characters, so a
										// 2500-character value is stored as its first 1999
										// characters.
										strEspecificValue = strEspecificValue.substring(0,1999);
									}

									// -- crear consulta i afegir-la al vector de consultes
									String tmpq = "INSERT INTO FM_DADESESPECIFIQUES (IDDADESGENERALS,NOMCAMP,VALORCAMP) VALUES ('" + idDadesGenerals + "','" + escapeValue(strFieldName) + "','" + escapeValue(strEspecificValue) + "')";

									// Specific inserts are only queued here and run after the
									// general row has been inserted.
									vSqlEspecific.add(tmpq);
								}
							}
						}
					}
				}

				// -- generar camps buits en la taula de dades especifiques per aquells camps que no s'han enviat amb valor
				String strFieldsForm = (request.getParameter("fields") == null ? "" : request.getParameter("fields") );
				// "fields" is a comma-separated list of the form's field names; each listed name
				// missing from vCamps gets an empty row. For example, with "Nom,Telefon" and only
				// Nom submitted, an empty TELEFON row is added. Office and UserEmail2 never enter
				// vCamps, so listing them produces empty rows.
				if (!strFieldsForm.equals("")) {

					StringTokenizer st = new StringTokenizer(strFieldsForm,",",false);
					while (st.hasMoreElements()) {
						String strFieldName = ((String) st.nextElement()).toUpperCase();
						if (!vCamps.contains(strFieldName)) {
							vSqlEspecific.add("INSERT INTO FM_DADESESPECIFIQUES (IDDADESGENERALS,NOMCAMP,VALORCAMP) VALUES ('" + idDadesGenerals + "','" + escapeValue(strFieldName) + "','')");
						}
					}
					st = null;
				}

				// ISWEBFORMS is always written as '0' by this class.
				String sqlGeneral = "INSERT INTO FM_DADESGENERALS (" + sbFields.toString() + ",ISWEBFORMS)" + " VALUES (" + sbFieldsValue.toString() + ",'0')";

				logger.error(sqlGeneral);
				stmt.execute(sqlGeneral);

				// -- guardar dades especifiques
				logger.error("vSqlEspecific.size() = " + vSqlEspecific.size());
				for (int j = 0; j<vSqlEspecific.size(); j++) {

					logger.error(vSqlEspecific.get(j));
					stmt.execute(vSqlEspecific.get(j));
				}

				// -- si es fa un pagament s'afegeixen tres camps extra
				if (!Form.urltpv.get().equals("")) {
					stmt.execute("INSERT INTO FM_DADESESPECIFIQUES (IDDADESGENERALS,NOMCAMP,VALORCAMP) VALUES ('" + idDadesGenerals + "','Assistència','')");
					stmt.execute("INSERT INTO FM_DADESESPECIFIQUES (IDDADESGENERALS,NOMCAMP,VALORCAMP) VALUES ('" + idDadesGenerals + "','Pagament','')");
					stmt.execute("INSERT INTO FM_DADESESPECIFIQUES (IDDADESGENERALS,NOMCAMP,VALORCAMP) VALUES ('" + idDadesGenerals + "','Processat','')");
				}

				// Both 360 subtypes get the same four empty tracking rows so they can be filled in
				// later.
				if (FormData.getSubtipus(idFormulari).equals(Form.idSubtipusSessio360MN) || FormData.getSubtipus(idFormulari).equals(Form.idSubtipusEnquesta360MN)) {
					stmt.execute("INSERT INTO FM_DADESESPECIFIQUES (IDDADESGENERALS,NOMCAMP,VALORCAMP) VALUES ('" + idDadesGenerals + "','Assistència','')");
					stmt.execute("INSERT INTO FM_DADESESPECIFIQUES (IDDADESGENERALS,NOMCAMP,VALORCAMP) VALUES ('" + idDadesGenerals + "','Confirmat','')");
					stmt.execute("INSERT INTO FM_DADESESPECIFIQUES (IDDADESGENERALS,NOMCAMP,VALORCAMP) VALUES ('" + idDadesGenerals + "','Qüestionari','')");
					stmt.execute("INSERT INTO FM_DADESESPECIFIQUES (IDDADESGENERALS,NOMCAMP,VALORCAMP) VALUES ('" + idDadesGenerals + "','Observacions','')");
				}

				// -- inicialitzar el camp BAIXA
				if (FormData.isSubtipusButlleti(idFormulari)) {
					// Bulletin-type forms start with BAIXA set to N.
					stmt.execute("INSERT INTO FM_DADESESPECIFIQUES (IDDADESGENERALS,NOMCAMP,VALORCAMP) VALUES ('" + idDadesGenerals + "','BAIXA','N')");
				}

				// -- Camp Projecte web per defecte No
				if (idFormulari.equals(Form.idConnecteuProjectes)) {
						stmt.execute("INSERT INTO FM_DADESESPECIFIQUES (IDDADESGENERALS, NOMCAMP, VALORCAMP) VALUES ('" + idDadesGenerals + "', 'Mostrar el projecte al web?', 'No')");
				}

				// -- enviar les dades del formulari si s'ha demanat
				if (!idFormulari.equals(idAutoavaluacio)) {
				// The request flags are encrypted and only an exact decrypted "Si" turns an option
				// on; a missing parameter counts as "".
				String bSendEmailData = (request.getParameter("SendData") == null ? "" : StringCrypto.decrypt(request.getParameter("SendData")));
				if (bSendEmailData.equals("Si")) {
					// The data email is sent before the commit, so any error text it returns rolls
					// back the whole submission.
					strError = Send.getData(request, sesion, idFormulari);
				}
				}

				if (strError.equals("")) {
					// Everything after the commit (confirmation email, interviews, agenda,
					// newsletters) can no longer undo the saved record, but error text from the
					// confirmation step is still returned to the caller.
					conn.commit();
					logger.info("Registre guardat correctament.");

					// -- només quan no hi ha pagament
					if (Form.urltpv.get().equals("")) {

						// -- enviar email al correu de confirmació del formulari
						String bSendEmailConfirmation = (request.getParameter("SendEmail") == null ? "" : StringCrypto.decrypt(request.getParameter("SendEmail")));

						// -- gestionar les entrevistes
						String strEntrevistes = (request.getParameter("Entrevistes") == null ? "" : StringCrypto.decrypt(request.getParameter("Entrevistes")));
						if (!strEntrevistes.equals("")) {
							// Interview data is saved only if at least one CentresCPN value was
							// sent; the confirmation text then comes from
							// SendMail.getTextEntrevistes instead of Send.getTextConfirmation.
							if (strEntrevistes.equals("Entrevistes") || strEntrevistes.equals("EntrevistesBIZ")) {
								String[] arrCPN = request.getParameterValues("CentresCPN");
								if (arrCPN != null) {
									Entrevistes.saveDades(request,idDadesGenerals,strEntrevistes);
								}
								arrCPN = null;
							}
							if (bSendEmailConfirmation.equals("Si")) {
								strError = SendMail.getTextEntrevistes(request, application, idFormulari);
							}
						} else {
							if (bSendEmailConfirmation.equals("Si")) {
								strError = Send.getTextConfirmation(request,sesion,application,idFormulari);
							}
						}
						// -- fi gestio entrevistes
					}

					// -- gestionar camps per afegir registes a l'agenda d'accions
					if (Agenda.isActe(idFormulari)) {
						// Forms registered as events also update their entry in the action agenda.
						Agenda.updateActe(idFormulari);
					}

					// -- acc10 Informa
					String bAcc10Informa = (request.getParameter("acc10Informa") == null ? "" : StringCrypto.decrypt(request.getParameter("acc10Informa")));
					// Each newsletter is written only when the submitted form is not that
					// newsletter form itself; newsletters() commits on its own connection and only
					// logs its failures, so they never reach strError.
					if (bAcc10Informa.equals("Si") && (!idFormulari.equals(idAcc10Informa)) ) {
						newsletters(request,idAcc10Informa);
					}

					// -- RD
					String bRD = (request.getParameter("RD") == null ? "" : StringCrypto.decrypt(request.getParameter("RD")));
					if (bRD.equals("Si") && (!idFormulari.equals(idRD)) ) {
						newsletters(request,idRD);
					}

					// -- agenda de l'accio
					String bAgendaAccio = (request.getParameter("agendaAccio") == null ? "" : StringCrypto.decrypt(request.getParameter("agendaAccio")));
					if (bAgendaAccio.equals("Si") && (!idFormulari.equals(idAgendaAccio))) {
						newsletters(request, idAgendaAccio);
					}

				} else {
					// A failed data email leaves nothing stored, and the error text is returned.
					conn.rollback();
					logger.error("forms.Save.data - Error guardant dades: " + strError);
				}

			} else {
				logger.error("save. no guardem dades. email invalid detectat sample@email.tst");
			}

			// The Statement is closed only on the normal path; the connection is closed in finally
			// in every case.
			stmt.close();

		} catch (Exception e) {

			if (conn != null) { 
				// Rolls back whatever this attempt inserted before deciding whether to retry.
				conn.rollback();
			}

			// -- provar de nou, en el cas de que es un problema de clau duplicada (Oracle o MySQL)
			if (e.getMessage() != null && (e.getMessage().contains("ORA-00001") || e.getMessage().contains("Duplicate entry"))) {

				strError = data(request, sesion, application, idFormulari);
				logger.error("forms.Save.data - S'ha produït un error, però intentem guardar de nou el registre: " + e.getMessage());

			} else {

				strError = "Error guardant dades del formulari " + strFormName + ": " + e.getMessage();
				logger.error("forms.Save.data - Error guardant dades: " + e.getMessage());
			}
		} finally {
			if (conn != null) {
				// If rollback or close throws, that SQLException escapes the method instead of the
				// error string being returned.
				conn.close();
			}
			sbFields = null;
			sbFieldsValue = null;
			vCamps = null;
			vSqlEspecific = null;
			paramNames = null;
		}
		return strError;
	}

	// --- gestionar les dades per a enviar l'informe acc10
	public static void newsletters(HttpServletRequest request, Integer idFormulari) throws SQLException {
		Connection conn = null;
		String sqlGeneral = "";
		String sqlEspecifica = "";
		String strEmail = request.getParameter("Email") == null ? "" : request.getParameter("Email");
		try {
			logger.info("Save.newsletters - Guardant les dades acc10 Informa.");

			if (!strEmail.equals(""))  {
				conn = Connect.oracle();
				Statement stmt = conn.createStatement();
				conn.setAutoCommit(false);

				// -- comprobamos si la dada ya existe actualizamos su valor sino se añade un nuevo registro
				if (! FormData.isNewEmail(idFormulari,strEmail)) {
					String idDadesGenerals = FormData.getIdDadesGenerals(idFormulari,strEmail);
					StringBuffer sbFieldsValue = new StringBuffer();

					Enumeration<?> paramNames = request.getParameterNames();
					while(paramNames.hasMoreElements()) {
						String strFieldName = (String)paramNames.nextElement();
						String strParamValue = request.getParameter(strFieldName);

						if (strParamValue != null) {

							strFieldName = strFieldName.toUpperCase();

							if (strFieldName.equals("SECTOR")) {

								// -- override sector field name
								if (!Utils.isInteger(strParamValue)) {
									strParamValue = FormData.getSector(strParamValue);
								}
								strFieldName = "IDSECTOR";
							}

							if (Utils.isDadaGeneral(strFieldName)) {
								// Builds a SET list such as NOM='Anna', COGNOMS='Puig', with a
								// comma before every entry but the first.
								if (sbFieldsValue.toString().equals("")) {
									sbFieldsValue.append(strFieldName + "='" + escapeValue(strParamValue)+ "' ");
								} else {
									sbFieldsValue.append(", " + strFieldName + "='" + escapeValue(strParamValue)+ "' ");
								}
							} else {

								// -- camps extra especifics dels formularis

								// -- origen de les dades i ris3cat, per a ajuntar-ho a les dades de la persona
								if (strFieldName.equals("RIS3CAT")) {
									// sqlEspecifica holds a single statement, so at most one
									// RIS3CAT or ORIGEN statement runs per call, whichever field
									// is read last. RIS3CAT is updated if present and inserted
									// otherwise; ORIGEN is only ever inserted, never overwritten.
									if (Utils.checkExistRIS3CAT(strEmail,idFormulari)) {
										sqlEspecifica = "UPDATE FM_DADESESPECIFIQUES SET VALORCAMP='" + escapeValue(strParamValue) + "' WHERE NOMCAMP='RIS3CAT' AND IDDADESGENERALS='" + idDadesGenerals + "'";
									} else {
										sqlEspecifica = "INSERT INTO FM_DADESESPECIFIQUES (IDDADESGENERALS,NOMCAMP,VALORCAMP) VALUES ('" + idDadesGenerals + "','RIS3CAT','" + escapeValue(strParamValue) + "')";
									}
								} else if (strFieldName.equals("ORIGEN") && ! Utils.checkExistORIGEN(strEmail,idFormulari) ) {
									sqlEspecifica = "INSERT INTO FM_DADESESPECIFIQUES (IDDADESGENERALS,NOMCAMP,VALORCAMP) VALUES ('" + idDadesGenerals + "','ORIGEN','" + escapeValue(strParamValue) + "')";
								}

							}
						}
					}

					// Every general field sent in the request overwrites the stored value, and
					// ISWEBFORMS is reset to '0'.
					String sqlUpdate = "UPDATE FM_DADESGENERALS SET " + sbFieldsValue.toString() + ",ISWEBFORMS='0' WHERE IDDADESGENERALS LIKE '" + idDadesGenerals + "'";
					stmt.execute(sqlUpdate);

					if (!sqlEspecifica.equals("")) {
						stmt.execute(sqlEspecifica);

					}

					sbFieldsValue = null;
					paramNames = null;

				} else {

					// -- dates generals del registre
					Date time = new Date();
					SimpleDateFormat formatComplet = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
					SimpleDateFormat dformatID = new SimpleDateFormat("ddMMyyyyHHmmssSSS");
					// The new subscription gets its own timestamp ID, in the same 17-digit pattern
					// that data() uses.
					StringBuilder idDadesGenerals = new StringBuilder(dformatID.format(time));

					// -- registre general
					StringBuffer sbFields = new StringBuffer("IDFORMULARI,IDDADESGENERALS,DATAENVIAMENT,CODIFORMULARI");
					StringBuffer sbFieldsValue = new StringBuffer(idFormulari + "," + idDadesGenerals + ", STR_TO_DATE('" + formatComplet.format(time) + "','%d/%m/%Y %H:%i:%s'),''");

					Enumeration<?> paramNames = request.getParameterNames();
					while(paramNames.hasMoreElements()) {
						String strFieldName = (String)paramNames.nextElement();
						String strParamValue = request.getParameter(strFieldName);

						if (strParamValue != null) {

							strFieldName = strFieldName.toUpperCase();

							if (strFieldName.equals("SECTOR")) {

								// -- override sector field name
								if (!Utils.isInteger(strParamValue)) {
									strParamValue = FormData.getSector(strParamValue);
								}

								strFieldName = "IDSECTOR";
							}

							if (Utils.isDadaGeneral(strFieldName)) {
								sbFields.append(", " + strFieldName);
								sbFieldsValue.append(",'" + escapeValue(strParamValue) + "' ");
							} else {
								// -- origen de les dades i RIS3CAT, per a ajuntar-ho a les dades de la persona
								if (strFieldName.equals("RIS3CAT")) {
									sqlEspecifica = "INSERT INTO FM_DADESESPECIFIQUES (IDDADESGENERALS,NOMCAMP,VALORCAMP) VALUES (" + idDadesGenerals + ",'RIS3CAT','" + escapeValue(strParamValue) + "')";
								} else if (strFieldName.equals("ORIGEN")) {
									sqlEspecifica = "INSERT INTO FM_DADESESPECIFIQUES (IDDADESGENERALS,NOMCAMP,VALORCAMP) VALUES (" + idDadesGenerals + ",'ORIGEN','" + escapeValue(strParamValue) + "')";
								}
							}
						}
					}

					sqlGeneral = "INSERT INTO FM_DADESGENERALS (" + sbFields.toString() + ",ISWEBFORMS)" + " VALUES (" + sbFieldsValue.toString() + ",'0')";
					stmt.execute(sqlGeneral);
					if (!sqlEspecifica.equals("")) {
						stmt.execute(sqlEspecifica);
					}

					// A new subscription always starts with BAIXA set to N.
					stmt.execute("INSERT INTO FM_DADESESPECIFIQUES (IDDADESGENERALS,NOMCAMP,VALORCAMP) VALUES (" + idDadesGenerals + ",'BAIXA','N')");

					paramNames = null;
					idDadesGenerals = null;
					sbFields = null;
					sbFieldsValue = null;
				}

				// A single commit covers whichever branch ran.
				conn.commit();
				stmt.close();
				logger.info("Save.newsletters - Dades guardades correcctament.");
			}

		} catch (Exception e) {
			// Errors end here: the caller's own record, already committed, is not affected.
			if (conn != null) {
				conn.rollback();
			}
			logger.error("Save.newsletters - Error guardant dades: " + e.getMessage());
		} finally {
			if (conn != null) {
				conn.close();
			}
		}
	}
	// --- fi gestio butlles ACC10 Informa

	public static String updateData (HttpServletRequest request, HttpSession sesion, ServletContext application, Integer idFormulari) throws SQLException {
		String strError = "";
		String strFormName = FormData.getFormulari(idFormulari);
		Connection conn = null;
		String q;
		try {

			logger.info("updateData - Actualitzant registre");
			conn = Connect.mySqlOpenCMS();
			Statement stmt = conn.createStatement();
			conn.setAutoCommit(false);

			String strEmail = request.getParameter("Email") == null ? "" : request.getParameter("Email");
			if (!FormData.isNewEmail(idFormulari,strEmail) ) {
				String idDadesGenerals = FormData.getIdDadesGenerals(idFormulari,strEmail);
				// Publishes the found ID through the shared static field.
				SaveMYSQL.idDadesGenerals = new StringBuilder(idDadesGenerals);

				StringBuffer sbFieldsValue = new StringBuffer();

				Enumeration<?> paramNames = request.getParameterNames();
				while(paramNames.hasMoreElements()) {

					String strFieldName = (String)paramNames.nextElement();
					String[] strParamValue = request.getParameterValues(strFieldName);

					if (strParamValue != null) {

						strFieldName = strFieldName.toUpperCase();

						if (strFieldName.equals("SECTOR")) {

							// -- override sector field name
							if (!Utils.isInteger(strParamValue[0])) {
								strParamValue[0] = FormData.getSector(strParamValue[0]);
							}

							strFieldName = "IDSECTOR";
						}

						if (Utils.isDadaGeneral(strFieldName)) {
							for (int i=0;i<strParamValue.length; i++) {
								if (sbFieldsValue.toString().equals("")) {
									sbFieldsValue.append(strFieldName + "='" + escapeValue(strParamValue[i]));
								} else {
									sbFieldsValue.append(", " + strFieldName + "='" + escapeValue(strParamValue[i]));
								}
								if (i< strParamValue.length - 1) {
									sbFieldsValue.append(";");
								}
								sbFieldsValue.append("'");
							}
						} else {

							// -- evitar guardar camps interns als formularis
							if (!Utils.isDadaInterna(strFieldName)) {
								StringBuffer sbEspecificValue = new StringBuffer();
								for (int i=0; i<strParamValue.length; i++) {

									if (strFieldName.equals("POPUPEMAILCOMPANY") || strFieldName.equals("POPUPCOMPANY") ) {
										sbEspecificValue.append(StringCrypto.decrypt(strParamValue[i]));
									} else {
										sbEspecificValue.append(strParamValue[i]);
									}

									if (i< strParamValue.length - 1) {
										sbEspecificValue.append(";");
									}
								}

								String strEspecificValue = sbEspecificValue.toString();

								// -- controlar el tamany de la dada
								if (strEspecificValue.length() > 2000) {
									strEspecificValue = strEspecificValue.substring(0,1999);
								}
								// The value is escaped once at this point, so the statements below
								// embed it directly.
								strEspecificValue = escapeValue(strEspecificValue);

								q = "";

								// -- comprobar si existeix el camp, si es un camp concret
								if (strFieldName.equals("RIS3CAT")) {
									if (! Utils.checkExistRIS3CAT(strEmail,idFormulari)) {
										q = "INSERT INTO FM_DADESESPECIFIQUES (IDDADESGENERALS,NOMCAMP,VALORCAMP) VALUES (" + idDadesGenerals + ",'RIS3CAT','" + strEspecificValue + "')";
										stmt.execute(q);
									}
								} else	if (strFieldName.equals("ORIGEN")) {
									if (! Utils.checkExistORIGEN(strEmail,idFormulari)) {
										q = "INSERT INTO FM_DADESESPECIFIQUES (IDDADESGENERALS,NOMCAMP,VALORCAMP) VALUES (" + idDadesGenerals + ",'ORIGEN','" + strEspecificValue + "')";
										stmt.execute(q);
									}
								} else {
									q = "UPDATE FM_DADESESPECIFIQUES SET VALORCAMP='" + strEspecificValue + "' WHERE NOMCAMP like '" + escapeValue(strFieldName) + "' AND IDDADESGENERALS = " + idDadesGenerals;
									stmt.execute(q);
								}
							}
						}
					}
					strParamValue = null;
				}

				// Every update resets BAIXA to N.
				stmt.execute("UPDATE FM_DADESESPECIFIQUES SET VALORCAMP='N' WHERE NOMCAMP like 'BAIXA' AND IDDADESGENERALS = " + idDadesGenerals);

				String sqlUpdate = "UPDATE FM_DADESGENERALS SET " + sbFieldsValue.toString() + ",ISWEBFORMS='0' WHERE IDDADESGENERALS = " + idDadesGenerals;
				stmt.execute(sqlUpdate);

				// -- enviar les dades del formulari si s'ha demanat
				String bSendEmailData = (request.getParameter("SendData") == null ? "" : StringCrypto.decrypt(request.getParameter("SendData")));
				if (bSendEmailData.equals("Si")) {
					// As in data(), an error from the data email rolls back every update made
					// above.
					strError = Send.getData(request, sesion, idFormulari);
				}

				if (strError.equals("")) {
					// Confirmation email, agenda and newsletters follow the commit and cannot undo
					// it.
					conn.commit();

					// -- enviar email al correu de confirmació del formulari
					String bSendEmailConfirmation = (request.getParameter("SendEmail") == null ? "" : StringCrypto.decrypt(request.getParameter("SendEmail")));
					if (bSendEmailConfirmation.equals("Si") && strError.equals("")) {
						// -- crear i enviar correu
						strError = Send.getTextConfirmation(request,sesion,application,idFormulari);
					}

					logger.info("updateData - Actualitzades correctament les dades del formulari");

					// -- gestionar camps per afegir registes a l'agenda d'accions
					if (Agenda.isActe(idFormulari)) {
						Agenda.updateActe(idFormulari);
					}

					// -- acc10 Informa
					String bAcc10Informa = (request.getParameter("acc10Informa") == null ? "" : StringCrypto.decrypt(request.getParameter("acc10Informa")));
					if (bAcc10Informa.equals("Si") && (!idFormulari.equals(idAcc10Informa)) ) {
						newsletters(request,idAcc10Informa);
					}

					// -- RD
					String bRD = (request.getParameter("RD") == null ? "" : StringCrypto.decrypt(request.getParameter("RD")));
					if (bRD.equals("Si") && (!idFormulari.equals(idRD)) ) {
						newsletters(request,idRD);
					}

					// -- agenda de l'accio
					String bAgendaAccio = (request.getParameter("agendaAccio") == null ? "" : StringCrypto.decrypt(request.getParameter("agendaAccio")));
					if (bAgendaAccio.equals("Si") && (!idFormulari.equals(idAgendaAccio))) {
						newsletters(request, idAgendaAccio);
					}

				} else {
					conn.rollback();
					logger.error("updateData - Error actualitzant dades: " + strError);
				}
				idDadesGenerals = null;
				sbFieldsValue = null;
				paramNames = null;

			} else {
				// No stored record matches this email, so a new submission is inserted through
				// data(), which opens its own connection.
				strError = data(request,sesion,application,idFormulari);
			}

			stmt.close();
			logger.info("forms.Save.updateData - Registre actualitzat correctament");

		} catch (Exception e) {

			if (conn != null) { conn.rollback(); }

			// Any exception, including a duplicate key, is returned as an error message without a
			// retry.
			strError = "Error actualitzant dades del formulari " + strFormName + ": "	+ e.getMessage();
			logger.error("forms.Save.updateData - Error actualitzant les dades: " + e.getMessage());

		} finally {
			if (conn != null) { conn.close(); }
		}
		return strError;
	}
}
