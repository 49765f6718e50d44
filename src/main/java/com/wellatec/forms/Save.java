/*
 * Saves a submitted form into two tables: one general row keyed by a 17-digit timestamp id, and
 * one name/value row per remaining field. data() builds the general INSERT from parameters that
 * Utils.isDadaGeneral accepts and queues the other INSERTs. It runs them all on one connection
 * with autocommit off and commits only when the optional data send returns no error. After the
 * commit it triggers confirmation mail, the agenda update and newsletter sign-ups. updateData()
 * rewrites the existing record for a form and email, or calls data() when the email is new.
 * newsletters() inserts or updates a newsletter record for the request's Email.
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

public class Save {

	private static final Logger logger = Logger.getLogger(Save.class.getSimpleName()+".java");
	
	// Id del registre que ha desat data() a la petició en curs, per fil
	public static final ThreadLocal<String> idRegistre = new ThreadLocal<String>();
	/**
	 * Shared by every thread and assigned only by updateData(); data() declares a local of the
	 * same name that shadows this field, so data() never writes it.
	 */
	public static StringBuilder idDadesGenerals = null;
	/**
	 * Read once when the class is initialised; a missing or non-numeric configuration value makes
	 * Integer.parseInt throw, and the class then fails to initialise.
	 */
	private static final Integer idAcc10Informa = Integer.parseInt(Utils.getValue("acc10.idformulari.Acc10Informa"));
	private static final Integer idRD = Integer.parseInt(Utils.getValue("acc10.idformulari.RD"));
	private static final Integer idAgendaAccio = Integer.parseInt(Utils.getValue("acc10.idformulari.AgendaAccio"));
	/**
	 * data() skips the SendData step for this form id; updateData() does not.
	 */
	public static final Integer idAutoavaluacio = Integer.parseInt(Utils.getValue("acc10.idformulari.autoavaluacio"));
		

	/**
	 * 
	 * Save data to Oracle
	 * 
	 * @param Request attached to the transaction
	 * @param Session attached to the transaction
	 * @param Servlet context to get the global variables
	 * @param The unique identifier of the form
	 * @return Error string if exists
	 * @throws SQLException 
	 * 
	 */	
	public static String data(HttpServletRequest request, HttpSession sesion, ServletContext application, Integer idFormulari) throws SQLException {
		
		// Used only to build the returned error text when an exception occurs.
		String strFormName = FormData.getFormulari(idFormulari);
		// An absent session attribute becomes "", which is still escaped and stored in
		// CODIFORMULARI.
		String codiFormulari = sesion.getAttribute("codiFormulari") == null ? "" : (String)sesion.getAttribute("codiFormulari");
		
		String strError = "";
		
		boolean SaveRecord = true;
		
		// One Date feeds both the id and the DATAENVIAMENT column, so they always match. Two
		// submissions in the same millisecond get the same id; the ORA-00001 branch below handles
		// that collision by retrying.
		Date time = new Date();
		SimpleDateFormat formatComplet = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss"); // Format data
		SimpleDateFormat dformatID = new SimpleDateFormat("ddMMyyyyHHmmssSSS"); // Format id
		StringBuilder idDadesGenerals = new StringBuilder(dformatID.format(time));
		// Set before any database work, so the thread-local holds this id even when the test-email
		// block or a failure means no row is written. It is not cleared here.
		idRegistre.set(idDadesGenerals.toString());
		
		// Construïm els strings amb els noms dels camps i del seu valor
		StringBuffer sbFields = new StringBuffer("IDFORMULARI,IDDADESGENERALS,DATAENVIAMENT,CODIFORMULARI");
		// These four values line up with the four column names above. Every column later appended
		// to sbFields must add one quoted value here, in the same order.
		StringBuffer sbFieldsValue = new StringBuffer(idFormulari+",'"+idDadesGenerals+"', to_date('"+formatComplet.format(time)+"','dd/mm/yyyy HH24:MI:SS'),'"+StringEscapeUtils.escapeSql(codiFormulari)+"'");

		Connection conn = null;
		
		// Casuística de camps especifics del formulari
		Vector <String>		vCamps 			= new Vector<String>();
		// Holds complete SQL strings that run only after the general row has been inserted.
		Vector<String>		vSqlEspecific 	= new Vector<String>(); // Table fm_dadesespecifiques
		
		// Enumerated once. vCamps keeps the uppercased names seen, so the "fields" list can later
		// fill in the ones that never arrived.
		Enumeration<?> 	paramNames = request.getParameterNames();

		try {
		
			// Obtenim conexió amb la base de dades
			conn = Connect.oracle();
			Statement stmt = conn.createStatement();
			// Autocommit is off so the general row and all specific rows commit or roll back
			// together.
			conn.setAutoCommit(false);
				
			// bloquegem adreça de correu de prova
			if (request.getParameter("Email") != null && request.getParameter("Email").toLowerCase().indexOf("email.tst") != -1) {
				SaveRecord = false;
			}

			if (SaveRecord) {

				while(paramNames.hasMoreElements()) {
					
					String		strFieldName = paramNames.nextElement().toString();
					
					// These two names are not stored and not added to vCamps. If the "fields" list
					// names them, they still get an empty specific row.
					if (strFieldName.equals("Office") || strFieldName.equals("UserEmail2")) {
						// Camps que no es guarden
					} else {
						
						String[] 	strParamValue = request.getParameterValues(strFieldName);
						if (strParamValue != null) {
							
							strFieldName = strFieldName.toUpperCase();
							// Recorded before the SECTOR rename, so vCamps holds "SECTOR", not
							// "IDSECTOR".
							vCamps.add(strFieldName);
	
							// Camp especial
							if (strFieldName.equals("SECTOR")){
								// A non-numeric sector is replaced by FormData.getSector's result,
								// computed from the whole value array. The value is then stored
								// under IDSECTOR.
								if (!Utils.isInteger(strParamValue[0])){
									strParamValue[0] = FormData.getSector(strParamValue);
								}
								strFieldName = "IDSECTOR";
							}
							// Construim els arrays de camps i valors de la taula fm_dadesgenerals
							
							if (Utils.isDadaGeneral(strFieldName)) {
		
								// The column name goes into sbFields, and its escaped value goes
								// into sbFieldsValue at the same position.
								sbFields.append(", "+strFieldName);
								for(int i=0; i<strParamValue.length; i++){
									sbFieldsValue.append(",'"+StringEscapeUtils.escapeSql(strParamValue[i]));
									if (i<strParamValue.length-1){
										sbFieldsValue.append(";");
									}
									sbFieldsValue.append("'");
								}
															
							} else if (Utils.isDadaInterna(strFieldName) || strFieldName.indexOf(Utils.getValue("prefixHiddenFieldsLabels").toUpperCase())!=-1) {
								// Descartem els camps que corresponen a dades internes del formulari o camps ocults
							} else {
							
								String strEspecificValue = "";
								for(int i=0; i<strParamValue.length; i++){
									// Values of these two fields arrive encrypted and are
									// decrypted with StringCrypto before escaping.
									if (strFieldName.equals("POPUPEMAILCOMPANY") || strFieldName.equals("POPUPCOMPANY")) {
										strEspecificValue += StringEscapeUtils.escapeSql(StringCrypto.decrypt(strParamValue[i]));
									} else {
										strEspecificValue += StringEscapeUtils.escapeSql(strParamValue[i]);
									}
									if (i<strParamValue.length-1){
										// Multiple values join with ';'; for example, "a" and "b"
										// become "a;b".
										strEspecificValue += ";";
									}
								}
								// Cuts the value to 1999 characters, since substring's end index
								// is exclusive. A 2500-character value keeps its first 1999.
								if (strEspecificValue.length() > 2000){
									strEspecificValue = strEspecificValue.substring(0,1999);
								}
								// One INSERT per field. The value passes through escapeSql and
								// then Utils.sanitize.
								String tmpq = "INSERT INTO FM_DADESESPECIFIQUES (IDDADESGENERALS,NOMCAMP,VALORCAMP) VALUES ('"+idDadesGenerals+"','"+StringEscapeUtils.escapeSql(strFieldName)+"','"+Utils.sanitize(strEspecificValue)+"')";
								vSqlEspecific.add(tmpq);
							}
						}
					}
				}
				// "fields" is a comma-separated list of expected field names. For example, fields
				// "Name,Phone" with only Name sent adds an empty PHONE row, so every listed field
				// ends up with a row.
				String strFieldsForm = request.getParameter("fields") == null ? "" : request.getParameter("fields");
				if (!strFieldsForm.equals("")) {
					StringTokenizer st = new StringTokenizer (strFieldsForm, ",", false);
					while (st.hasMoreElements()) {
						String strFieldName = st.nextElement().toString().toUpperCase();
						if (!vCamps.contains(strFieldName)) {
							vSqlEspecific.add("INSERT INTO FM_DADESESPECIFIQUES (IDDADESGENERALS,NOMCAMP,VALORCAMP) VALUES ('"+idDadesGenerals+"','"+StringEscapeUtils.escapeSql(strFieldName)+"','')");
						}
					}
					st = null;
				}
				
				// Guardem les dades al servidor Oracle
				// Taula fm_dadesgenerals
				String sqlGeneral = "INSERT INTO FM_DADESGENERALS ("+sbFields.toString()+",ISWEBFORMS) VALUES ("+Utils.sanitize(sbFieldsValue.toString())+",'0')";
				// The general row is inserted before any row in FM_DADESESPECIFIQUES that carries
				// its id.
				stmt.execute(sqlGeneral);
	
				// Taula fm_dadesespecifiques
				for (int j=0; j<vSqlEspecific.size(); j++){
					stmt.execute(vSqlEspecific.get(j));
				}
				
					// A non-empty urltpv adds three empty status rows. The same condition at the
					// confirmation step suppresses the confirmation emails.
					if (!Form.urltpv.get().equals("")) {
						// Dades per determinar l'estat del pagament
						stmt.execute("INSERT INTO FM_DADESESPECIFIQUES (IDDADESGENERALS,NOMCAMP,VALORCAMP) VALUES ('"+idDadesGenerals+"','Assistència','')");
						stmt.execute("INSERT INTO FM_DADESESPECIFIQUES (IDDADESGENERALS,NOMCAMP,VALORCAMP) VALUES ('"+idDadesGenerals+"','Pagament','')");
						stmt.execute("INSERT INTO FM_DADESESPECIFIQUES (IDDADESGENERALS,NOMCAMP,VALORCAMP) VALUES ('"+idDadesGenerals+"','Processat','')");
						
					}
					
					/**
					 * 	Camps especials 360 MN
					 */
					if (FormData.getSubtipus(idFormulari).equals(Form.idSubtipusSessio360MN) || FormData.getSubtipus(idFormulari).equals(Form.idSubtipusEnquesta360MN)) {
						// For either 360 subtype, four empty rows are added. A form that also has
						// a urltpv gets 'Assistència' twice.
						stmt.execute("INSERT INTO FM_DADESESPECIFIQUES (IDDADESGENERALS,NOMCAMP,VALORCAMP) VALUES ('"+idDadesGenerals+"','Assistència','')");
						stmt.execute("INSERT INTO FM_DADESESPECIFIQUES (IDDADESGENERALS,NOMCAMP,VALORCAMP) VALUES ('"+idDadesGenerals+"','Confirmat','')");
						stmt.execute("INSERT INTO FM_DADESESPECIFIQUES (IDDADESGENERALS,NOMCAMP,VALORCAMP) VALUES ('"+idDadesGenerals+"','Qüestionari','')");
						stmt.execute("INSERT INTO FM_DADESESPECIFIQUES (IDDADESGENERALS,NOMCAMP,VALORCAMP) VALUES ('"+idDadesGenerals+"','Observacions','')");												
					}
					
					/**
					 * 	Camps especials Boletins
					 */
					if (FormData.isSubtipusButlleti(idFormulari)) {
						// Bulletin subscriptions start with BAIXA='N'; updateData() resets the
						// same row to 'N'.
						stmt.execute("INSERT INTO FM_DADESESPECIFIQUES (IDDADESGENERALS,NOMCAMP,VALORCAMP) VALUES ('"+idDadesGenerals+"','BAIXA','N')");												
					}
					
					/**
					 * 	Camps especials connecteu
					 */
					if (idFormulari.equals(Form.idConnecteuProjectes)) {
						// New projects for this form start with the display flag set to 'No'.
						stmt.execute("INSERT INTO FM_DADESESPECIFIQUES (IDDADESGENERALS, NOMCAMP, VALORCAMP) VALUES ('"+idDadesGenerals+"', 'Mostrar el projecte al web?', 'No')");
					}
				
				// SendData is encrypted and is acted on only when it decrypts to "Si".
				if (!idFormulari.equals(idAutoavaluacio)) {
					// Enviament de les dades si es demana
					String bSendEmailData = request.getParameter("SendData") == null ? "" : StringCrypto.decrypt(request.getParameter("SendData"));
					if (bSendEmailData.equals("Si")) {
						// Runs before the commit, so a non-empty error here rolls back every row
						// written above.
						strError = Send.getData(request, sesion, idFormulari);
					}
				}
				
				if (strError.equals("")) {
					
					// The commit precedes the emails, agenda and newsletters. An error from a
					// confirmation mail is returned, but the saved rows stay.
					conn.commit();
					
					logger.info("Registre guardat correctament.");
					
					// Confirmation emails are sent only when urltpv is empty.
					if (Form.urltpv.get().equals("")) {

						// Rebem petició de inscripcions entrevistes
						String bSendEmailConfirmation = request.getParameter("SendEmail") == null ? "" : StringCrypto.decrypt(request.getParameter("SendEmail"));
						String strEntrevistes = request.getParameter("Entrevistes") == null ? "" : StringCrypto.decrypt(request.getParameter("Entrevistes"));
						
						if (! strEntrevistes.equals("")) {
		
							// Interview data is saved only for these two decrypted values and only
							// when CentresCPN was posted. Entrevistes.saveDades receives this
							// record's id builder.
							if (strEntrevistes.equals("Entrevistes") || strEntrevistes.equals("EntrevistesBIZ")) {
								String arrCPN[] = request.getParameterValues("CentresCPN");
								if (arrCPN != null) {
									Entrevistes.saveDades(request, idDadesGenerals, strEntrevistes);
								}
								arrCPN = null;
							}
							
							if (bSendEmailConfirmation.equals("Si")) {
								// Interview requests use the interview mail text. Otherwise the
								// generic confirmation is used, so at most one confirmation goes
								// out.
								strError = SendMail.getTextEntrevistes(request, application, idFormulari);
							}
		
						} else if (bSendEmailConfirmation.equals("Si")) {
							strError = Send.getTextConfirmation(request, sesion, application, idFormulari);
						}
					}
						
					// Si és una activitat del programa d'agenda, actualitzem l'acte
					if (Agenda.isActe(idFormulari)) {
						// Runs after the commit, outside this transaction.
						Agenda.updateActe(idFormulari);
					}
		
					// Comprovem si els usuaris s'han inscrit a algun altre formulari
					String bAcc10Informa = request.getParameter("acc10Informa") == null ? "" : StringCrypto.decrypt(request.getParameter("acc10Informa"));
					// Each opted-in list is registered unless the current form is that list.
					// newsletters() uses its own connection and logs its own errors, so it never
					// changes strError.
					if (bAcc10Informa.equals("Si") && !idFormulari.equals(idAcc10Informa)) {
						newsletters(request, idAcc10Informa);
					} 
					String bRD = request.getParameter("RD") == null ? "" : StringCrypto.decrypt(request.getParameter("RD"));
					if (bRD.equals("Si") && !idFormulari.equals(idRD)) {
						newsletters(request, idRD);
					} 
					String bAgendaAccio = request.getParameter("agendaAccio") == null ? "" : StringCrypto.decrypt(request.getParameter("agendaAccio"));
					if (bAgendaAccio.equals("Si") && !idFormulari.equals(idAgendaAccio)) {
						newsletters(request, idAgendaAccio);
					}
					
				} else {
					
					// The error from Send.getData has not been reset at this point, so the caller
					// receives it along with the rollback.
					conn.rollback();					
					logger.error("forms.Save.data - Error guardant dades: "+strError);						
					
				}
				
			} else {
				logger.error("save. no guardem dades. email invalid detectat sample@email.tst");
			}

			stmt.close();
			
		} catch(Exception e) {

			// Any exception rolls back what this call wrote before the error is examined.
			if (conn!=null) conn.rollback();					

			// Clau duplicada (ORA-00001): tornem a intentar guardar el registre
			if (e.getMessage() != null && e.getMessage().contains("ORA-00001")) {
				
				// ORA-00001 is Oracle's unique-constraint error. The recursive call takes a new
				// timestamp and opens its own connection, while this call's connection stays open
				// until its finally block runs after the retry returns.
				strError = data(request, sesion, application, idFormulari);	
				
				logger.error("forms.Save.data - S'ha produït un error, però intentem guardar de nou el registre: "+e.getMessage());					
				
				return strError;
				
			} else {
							
				// Other failures are returned as text, not thrown, so the caller must check the
				// returned string.
				strError = "Error guardant dades del formulari "+strFormName+": "+e.getMessage();
								
				logger.error("forms.Save.data - Error guardant dades: "+e.getMessage());					
				
				return strError;
			}
				
		} finally {
			// Closes the connection on every path, including the retry path.
			if(conn!=null) conn.close();
			sbFields = null;
			sbFieldsValue = null;
			vCamps = null;
			vSqlEspecific = null;
			paramNames = null;
		}
		return strError;
	}
	
	/**
	 * 
	 * Save acc10Informa data to Oracle
	 * 
	 * @param HttpServletRequest attached to the transaction
	 * @param idFormulari The unique identifier of the newsletter form
	 * @throws SQLException 
	 * 
	 */	
	public static void newsletters(HttpServletRequest request, Integer idFormulari) throws SQLException {

		// The two query strings are kept outside the try so the catch block can log them.
		Connection conn = null;
		String sqlGeneral = "";
		String sqlEspecifica = "";
		// An absent Email becomes "", and the method then does nothing past the log line.
		String strEmail	= request.getParameter("Email") == null ? "" : request.getParameter("Email");

		try {
			
			logger.info("Save.newsletters - Guardant les dades acc10 Informa.");
			
    		if (!strEmail.equals("")) {
    			conn = Connect.oracle();
    			Statement stmt = conn.createStatement();
    			conn.setAutoCommit(false);
    			
    			// El usuario ya ha metido algun dato en el formulario original
    			if (!FormData.isNewEmail(idFormulari, strEmail)) {
    				
    				// Obtenim l'identificador de dades generals per executar la modificació
    				String idDadesGenerals = FormData.getIdDadesGenerals(idFormulari, strEmail);
    				
    				// Collects a SET clause such as "NOM='x' , CIUTAT='y' " for the existing
    				// general row.
    				StringBuffer sbFieldsValue = new StringBuffer();
    				
    				Enumeration<?>  paramNames = request.getParameterNames();
    				
    				while(paramNames.hasMoreElements()) {
    					
    					String		strFieldName	= paramNames.nextElement().toString();
    					// getParameter takes only the first value of a multi-value parameter,
    					// unlike data().
    					String 		strParamValue 	= request.getParameter(strFieldName);
    					
    					if (strParamValue != null) {
	    					
    						strFieldName = strFieldName.toUpperCase();
	    					
	    					// Camp especial
	    					if (strFieldName.equals("SECTOR")) {
	    						if (!Utils.isInteger(strParamValue)){
	    							strParamValue = FormData.getSector(strParamValue);
	    						}
	    						strFieldName = "IDSECTOR";
	    					}
	    					
	    					if (Utils.isDadaGeneral(strFieldName)) {
	    						// The first pair is written without a leading comma; later pairs
	    						// are written with one.
	    						if (sbFieldsValue.toString().equals("")) {
	    							sbFieldsValue.append(strFieldName+"='"+StringEscapeUtils.escapeSql(strParamValue)+"' ");
	    						} else {
	    							sbFieldsValue.append(", "+strFieldName+"='"+StringEscapeUtils.escapeSql(strParamValue)+"' ");
	    						}	    						
	    					} else if (strFieldName.equals("RIS3CAT")) {
	    						// sqlEspecifica holds a single statement. If both RIS3CAT and
	    						// ORIGEN arrive, only the one enumerated later is executed.
	    						if (Utils.checkExistRIS3CAT(strEmail,idFormulari)) {
	    							sqlEspecifica = "UPDATE FM_DADESESPECIFIQUES SET VALORCAMP='"+StringEscapeUtils.escapeSql(strParamValue)+"' WHERE NOMCAMP='RIS3CAT' AND IDDADESGENERALS='"+idDadesGenerals+"'";
	    						} else {
	    							// RIS3CAT is updated when it already exists for this email and
	    							// form; otherwise it is inserted.
	    							sqlEspecifica = "INSERT INTO FM_DADESESPECIFIQUES (IDDADESGENERALS,NOMCAMP,VALORCAMP) VALUES ('"+idDadesGenerals+"','RIS3CAT','"+StringEscapeUtils.escapeSql(strParamValue)+"')";
	    						}
	    					} else if (strFieldName.equals("ORIGEN")) {
	    						// ORIGEN is inserted only when absent and is never updated.
	    						if (!Utils.checkExistORIGEN(strEmail,idFormulari)) {
	    							sqlEspecifica = "INSERT INTO FM_DADESESPECIFIQUES (IDDADESGENERALS,NOMCAMP,VALORCAMP) VALUES ('"+idDadesGenerals+"','ORIGEN','"+StringEscapeUtils.escapeSql(strParamValue)+"')";
	    						}
	    					}
    					}
    				}
    				
    				// ISWEBFORMS is always reset to '0'. The row is matched on the id fetched
    				// through FormData.getIdDadesGenerals.
    				String sqlUpdate = "UPDATE FM_DADESGENERALS SET "+Utils.sanitize(sbFieldsValue.toString())+",ISWEBFORMS='0' WHERE IDDADESGENERALS LIKE '"+idDadesGenerals+"'";
    				
    				// Actualitzem l'informació de les dades generals
    				stmt.execute(sqlUpdate);
    				
    				// Actualitzem l'informació de les dades específiques (RIS3CAT i ORIGEN)
    				if (!sqlEspecifica.equals("")) {
    					stmt.execute(sqlEspecifica);
    				}
    								
    				sbFieldsValue = null;
    				paramNames = null;
    				
    			}
    			
    			// If is a new e-mail, the user has not introduced data in the main form before
    			else {
    				
    				// Crea l'identifiador de dades generals
    				Date time = new Date();
    				SimpleDateFormat formatComplet = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss"); 	// Format data
    				SimpleDateFormat dformatID = new SimpleDateFormat("ddMMyyyyHHmmssSSS"); 		// Format id
    				// A new timestamp id, built the same way as in data().
    				StringBuilder idDadesGenerals = new StringBuilder(dformatID.format(time));
    				
    				// Construïm els strings amb els noms dels camps i del seu valor
    				StringBuffer sbFields = new StringBuffer("IDFORMULARI,IDDADESGENERALS,DATAENVIAMENT,CODIFORMULARI");
    				// CODIFORMULARI is stored empty for records created here.
    				StringBuffer sbFieldsValue = new StringBuffer(idFormulari+","+idDadesGenerals+", to_date('"+formatComplet.format(time)+"','dd/mm/yyyy HH24:MI:SS'),''");
    				
    				Enumeration<?>  paramNames = request.getParameterNames();
    				
    				while(paramNames.hasMoreElements()) {
    					
    					String		strFieldName	= paramNames.nextElement().toString();
    					String 		strParamValue 	= request.getParameter(strFieldName);
    					
    					if (strParamValue != null) {
	    					
    						strFieldName = strFieldName.toUpperCase();
	    					
	    					// Camp especial
	    					if (strFieldName.equals("SECTOR")) {
	    						if (!Utils.isInteger(strParamValue)){
	    							strParamValue = FormData.getSector(strParamValue);
	    						}
	    						strFieldName = "IDSECTOR";
	    					}
	    					// Construim els arrays de camps i valors de la taula fm_dadesgenerals
	    					if (Utils.isDadaGeneral(strFieldName)) {
	    						sbFields.append(", "+strFieldName);
	    						// Each value is quoted after escapeSql and followed by a space,
	    						// matching the column appended just above.
	    						sbFieldsValue.append(",'"+StringEscapeUtils.escapeSql(strParamValue)+"' ");
	    					} else if (strFieldName.equals("RIS3CAT")) {
	    						sqlEspecifica = "INSERT INTO FM_DADESESPECIFIQUES (IDDADESGENERALS,NOMCAMP,VALORCAMP) VALUES ("+idDadesGenerals+",'RIS3CAT','"+StringEscapeUtils.escapeSql(strParamValue)+"')";
	    					} else if (strFieldName.equals("ORIGEN")) {
	    						sqlEspecifica = "INSERT INTO FM_DADESESPECIFIQUES (IDDADESGENERALS,NOMCAMP,VALORCAMP) VALUES ("+idDadesGenerals+",'ORIGEN','"+StringEscapeUtils.escapeSql(strParamValue)+"')";
	    					}
    					}
    				}
    				
    				sqlGeneral = "INSERT INTO FM_DADESGENERALS ("+sbFields.toString()+",ISWEBFORMS) VALUES ("+Utils.sanitize(sbFieldsValue.toString())+",'0')";
    				stmt.execute(sqlGeneral);
    					
    				// Creem el camp específic (RIS3CAT o ORIGEN)
    				if (!sqlEspecifica.equals("")) {
    					stmt.execute(sqlEspecifica);
    				}
    				
    				// Every new subscriber starts with BAIXA='N'.
    				stmt.execute("INSERT INTO FM_DADESESPECIFIQUES (IDDADESGENERALS,NOMCAMP,VALORCAMP) VALUES ("+idDadesGenerals+",'BAIXA','N')");
    				
    				paramNames = null;
    				idDadesGenerals = null;
    				sbFields = null;
    				sbFieldsValue = null;

    			}
    			
    			// One commit covers both the update and the insert branch.
    			conn.commit();
    			
    			stmt.close();
    			
    			logger.info("Save.newsletters - Dades guardades correcctament.");
    			
			}
    		
		} catch(Exception e) {
			// Errors are logged with both queries and swallowed. The method returns normally, so
			// callers cannot detect the failure.
			if (conn!=null) conn.rollback();					
			logger.error("Save.newsletters - Error guardant dades: "+e.getMessage()+" QUERY-GENERAL["+sqlGeneral+"] QUERY-ESPEC["+sqlEspecifica+"]");
			return;		
		} finally {
			if (conn!=null) conn.close();
		}
	}

	
	
	/**
	 * 
	 * Check the new email and call methods to set new information for different forms
	 * 
	 * @param Request attached to the transaction
	 * @param Session attached to the transaction
	 * @param Servlet context to get the global variables
	 * @param The unique identifier of the form
	 * @return Error string if exists
	 * @throws SQLException 
	 * 
	 */	
	public static String updateData(HttpServletRequest request, HttpSession sesion, ServletContext application, Integer idFormulari) throws SQLException {

		// Stays "" on success; holds the send, confirmation or exception message otherwise.
		String strError = "";
		
		// Used only in the exception message.
		String strFormName = FormData.getFormulari(idFormulari);

		Connection conn = null;
		
		try {
			logger.info("updateData - Actualitzant registre");
			conn = Connect.oracle();
			Statement stmt = conn.createStatement();
			// Autocommit is off so the specific updates, the BAIXA reset and the general update
			// commit together.
			conn.setAutoCommit(false);
			
			// Email of the request
			String strEmail	= request.getParameter("Email") == null ? "" : request.getParameter("Email");
			
			// Check whether the email is already registered for this form
			if (!FormData.isNewEmail(idFormulari, strEmail)) {
				
				// Obtenim l'identificador de dades generals per executar la modificació
				String idDadesGenerals = FormData.getIdDadesGenerals(idFormulari, strEmail);
				
				// Publishes the found id in the shared static field, which every thread sees.
				Save.idDadesGenerals = new StringBuilder(idDadesGenerals);
				
				// One or more data give the user
				StringBuffer sbFieldsValue = new StringBuffer();
				
				Enumeration<?> paramNames = request.getParameterNames();
				
				while(paramNames.hasMoreElements()) {
					
					String strFieldName	= paramNames.nextElement().toString();
					// All values are fetched, so multi-value fields can be joined with ';'.
					String[] strParamValue 	= request.getParameterValues(strFieldName);
		    		if (strParamValue != null) {
	    			
						strFieldName = strFieldName.toUpperCase();
						
						/**
						 * Special case for the field SECTOR
						 */
						if (strFieldName.equals("SECTOR")){
							if (!Utils.isInteger(strParamValue[0])){
								// Unlike data(), only the first value is passed to
								// FormData.getSector.
								strParamValue[0] = FormData.getSector(strParamValue[0]);
							}
							strFieldName = "IDSECTOR";
						}
						
						// Create the field names and values to update in fm_dadesgenerals table
						if (Utils.isDadaGeneral(strFieldName)) {
	
							/** 
							 * Multiple elements in the same field
							 */
							for(int i=0; i<strParamValue.length; i++){
								// The first assignment is written without a leading comma; later
								// ones are written with one.
								if (sbFieldsValue.toString().equals("")) {
									sbFieldsValue.append(strFieldName+"='"+StringEscapeUtils.escapeSql(strParamValue[i]));
								} else {
									sbFieldsValue.append(", "+strFieldName+"='"+StringEscapeUtils.escapeSql(strParamValue[i]));
								}
								if (i<strParamValue.length-1){
									sbFieldsValue.append(";");
								}
								sbFieldsValue.append("'");
							}
																		
						} else if (!Utils.isDadaInterna(strFieldName)) {
								
							// Only internal fields are skipped here. Fields with the hidden-label
							// prefix are not filtered, unlike in data().
							StringBuffer sbEspecificValue = new StringBuffer();
							
							for(int i=0; i<strParamValue.length; i++){
								if (strFieldName.equals("POPUPEMAILCOMPANY") || strFieldName.equals("POPUPCOMPANY")) {
									sbEspecificValue.append(StringEscapeUtils.escapeSql(StringCrypto.decrypt(strParamValue[i])));
								} else {
									sbEspecificValue.append(StringEscapeUtils.escapeSql(strParamValue[i]));
								}
								if (i<strParamValue.length-1){
									sbEspecificValue.append(";");
								}
							}
							
							String strEspecificValue = sbEspecificValue.toString();
	
							// Same truncation as in data(): values over 2000 characters keep their
							// first 1999.
							if (strEspecificValue.length() > 2000){
								strEspecificValue = strEspecificValue.substring(0,1999);
							}
							
							String q = "";
							
							if (strFieldName.equals("RIS3CAT")) {
								
								// RIS3CAT and ORIGEN are inserted only when missing and are never
								// overwritten by this method.
								if (!Utils.checkExistRIS3CAT(strEmail,idFormulari)) {
									q = "INSERT INTO FM_DADESESPECIFIQUES (IDDADESGENERALS,NOMCAMP,VALORCAMP) VALUES ("+idDadesGenerals+",'RIS3CAT','"+strEspecificValue+"')";
									stmt.execute(q);
								}
								
							} else if (strFieldName.equals("ORIGEN")) {
								
								if (!Utils.checkExistORIGEN(strEmail,idFormulari)) {
									q = "INSERT INTO FM_DADESESPECIFIQUES (IDDADESGENERALS,NOMCAMP,VALORCAMP) VALUES ("+idDadesGenerals+",'ORIGEN','"+strEspecificValue+"')";
									stmt.execute(q);
								}
								
							} else {
								// Other fields update an existing row. If no row with that name
								// exists for the id, zero rows change and the value is not stored.
								q = "UPDATE FM_DADESESPECIFIQUES SET VALORCAMP='"+Utils.sanitize(strEspecificValue)+"' WHERE NOMCAMP like '"+StringEscapeUtils.escapeSql(strFieldName)+"' AND IDDADESGENERALS = "+idDadesGenerals;
								stmt.execute(q);
							}
																				
						} else {
							// Descartem els camps que corresponen a dades internes del formulari
						}
		    		}
					strParamValue = null;
					
				}
				
				
				// Reactivem l'usuari (BAIXA = 'N')
				String sqlBaixa = "UPDATE FM_DADESESPECIFIQUES SET VALORCAMP='N' WHERE NOMCAMP like 'BAIXA' AND IDDADESGENERALS = "+idDadesGenerals;
				// Every update reactivates the record by setting BAIXA to 'N'.
				stmt.execute(sqlBaixa);	
				
				
				// Guardem les modificacions al servidor Oracle
				
				// Update em fm_dadesgenerals
				String sqlUpdate = "UPDATE FM_DADESGENERALS SET "+Utils.sanitize(sbFieldsValue.toString())+",ISWEBFORMS='0' WHERE IDDADESGENERALS = "+idDadesGenerals;
				// The general row is updated last, after all the specific rows.
				stmt.execute(sqlUpdate);
				
				// Send request
				String bSendEmailData = request.getParameter("SendData") == null ? "" : StringCrypto.decrypt(request.getParameter("SendData"));
				if (bSendEmailData.equals("Si")) {
					// This step runs for every form here, including the self-assessment form that
					// data() excludes.
					strError = Send.getData(request, sesion, idFormulari);
				}
				
				if (strError.equals("")) {
					
					// The commit precedes the confirmation mail, so a mail error is returned but
					// does not undo the update.
					conn.commit();
					
					String bSendEmailConfirmation = request.getParameter("SendEmail") == null ? "" : StringCrypto.decrypt(request.getParameter("SendEmail"));
					
					if (bSendEmailConfirmation.equals("Si") && strError.equals("")) {
						strError = Send.getTextConfirmation(request, sesion, application, idFormulari);
					}
					
					logger.info("updateData - Actualitzades correctament les dades del formulari");
					
					//	Si és una activitat del programa d'agenda, actualitzem l'acte
					if (Agenda.isActe(idFormulari)) {
						Agenda.updateActe(idFormulari);
					}
					
					String bAcc10Informa = request.getParameter("acc10Informa") == null ? "" : StringCrypto.decrypt(request.getParameter("acc10Informa"));
					if (bAcc10Informa.equals("Si") && !idFormulari.equals(idAcc10Informa)) {
						// Same newsletter fan-out as in data(), each call on its own connection.
						newsletters(request, idAcc10Informa);
					} 
					String bRD = request.getParameter("RD") == null ? "" : StringCrypto.decrypt(request.getParameter("RD"));
					if (bRD.equals("Si") && !idFormulari.equals(idRD)) {
						newsletters(request, idRD);
					} 
					String bAgendaAccio = request.getParameter("agendaAccio") == null ? "" : StringCrypto.decrypt(request.getParameter("agendaAccio"));
					if (bAgendaAccio.equals("Si") && !idFormulari.equals(idAgendaAccio)) {
						newsletters(request, idAgendaAccio);
					}							
				} else {					
					// Only a SendData error reaches this branch; the update is discarded.
					conn.rollback();					
					logger.error("updateData - Error actualitzant dades: "+strError);					
				}
				idDadesGenerals = null;
				sbFieldsValue = null;
				paramNames = null;
			} else {		
				// Email nou: guardem un registre nou
				strError = data(request, sesion, application, idFormulari);				
			}				
			
			// The statement is closed after both branches. The success line is logged even when
			// strError holds a mail or send error.
			stmt.close();
			logger.info("forms.Save.updateData - Registre actualitzat correctament");
			
		} catch(Exception e) {
			// Exceptions are turned into the returned error text after a rollback, and, unlike
			// data(), there is no retry.
			if (conn!=null) conn.rollback();					
			strError = "Error actualitzant dades del formulari "+strFormName+": "+e.getMessage();			
			logger.error("forms.Save.updateData - Error actualitzant les dades: "+e.getMessage());					
			return strError;			
		} finally {
			if(conn!=null) conn.close();
		}
		return strError;
	}
}
