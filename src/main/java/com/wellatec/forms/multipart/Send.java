/*
 * Builds and sends the emails for a multipart form submission, with uploaded files attached.
 * getData reads the request's parameters and uploaded files, turns them into an HTML summary and
 * mails it to the decrypted UserEmail address; uploads are renamed after the submitter and sent as
 * attachments. getTextConfirmation picks a confirmation text from a per-form table held in the
 * ServletContext and sends it to the submitter's Email parameter. When asked, it appends the table
 * that getDadesFormulariConfirmation builds. sendMail and sendMailConfirmation share the same SMTP
 * setup: when the Server value differs from server.produccio they authenticate with configured
 * credentials and a fixed sender, otherwise they use the plain Transport.send path.
 */
package com.wellatec.forms.multipart;

import com.wellatec.forms.INEX.StringCrypto;
import com.wellatec.forms.utils.FormData;
import com.wellatec.forms.utils.Utils;
import com.oreilly.servlet.MultipartRequest;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.servlet.ServletContext;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;

public class Send {

	/**
	 * Shared static logger; every method here logs progress and errors through it rather than
	 * rethrowing mail or file errors.
	 */
	private static final Logger logger = Logger.getLogger("Send.java");
	
	
	/**
	 * Returns an empty string when both the data and file phases succeed and the mail goes out;
	 * otherwise it returns the first failure's message. Each phase catches its own exception, so a
	 * failed parameter scan still lets the file phase run. However, no mail is sent if strError is
	 * non-empty.
	 */
	public static String getData(MultipartRequest request, Integer idFormulari) throws Exception {

		// Timestamp for the message's first line, e.g. 05/03/2024 14:07:09 style output from the
		// pattern.
		SimpleDateFormat dDataHora = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		
		StringBuffer strCapcalera = new StringBuffer();
		StringBuffer strDades= new StringBuffer();
		StringBuffer strDadesEspecifiques= new StringBuffer();
		String strFileName = "";
		String strError = "";
		List<File> lFiles = new ArrayList<File>();
		int iFile = 1;
		int iFields = 0; 
		// One row per entry of the hyphen-separated DadesGenerals list, each row holding a field
		// name and its value. For example "NOM-COGNOMS-EMAIL" gives three rows. If more request
		// fields match than there are entries, the index overflows, the catch below records the
		// message and no mail is sent.
		String[][] arrFields = new String[Utils.getValue("DadesGenerals").split("-").length][2];
		String[] arrDadesGenerals = Utils.getValue("DadesGenerals").split("-");
		String strFormName = FormData.getFormulari(idFormulari);
		// The sender and recipient of the data mail are both this decrypted value; an absent
		// parameter yields an empty address.
		String strUserEmail = (request.getParameter("UserEmail")==null ? "" : StringCrypto.decrypt(request.getParameter("UserEmail")) );
		
		
		//------------------------------Generem les dades a adjuntar----------------------------------	
		try {
			strDades.append("----------------------------------------------------------------------------<br />");
			
			// The form name may carry a code after a double hyphen, e.g. "Alta--F12" prints
			// CodiFormulari: F12, while a name with no "--" adds nothing.
			String[] arrNomForm = strFormName.split("--");
			if(arrNomForm.length > 1 && !arrNomForm[1].equals(""))  strDades.append("<p>CodiFormulari: " + arrNomForm[1] + "</p>");
			arrNomForm = null;
			
			String tmpValue = "";
			Enumeration<?> paramNames = request.getParameterNames();
			while (paramNames.hasMoreElements()) {
				String strFieldName = (String) paramNames.nextElement();
				// Skips Office, UserEmail2, any name whose upper-case form is in
				// Utils.dadesInternes(), and any name containing the hidden-label prefix. This
				// keeps label carriers and internal fields out of the summary.
				if (!strFieldName.equals("Office") && !strFieldName.equals("UserEmail2") && !Utils.dadesInternes().contains(strFieldName.toUpperCase()) && strFieldName.indexOf(Utils.getValue("prefixHiddenFieldsLabels")) == -1 ) {
					String[] strParamValue = request.getParameterValues(strFieldName);
					// A substring test on the whole DadesGenerals string, not an exact match per
					// entry, so the upper-cased field name only has to appear somewhere in it.
					if (Utils.getValue("DadesGenerals").contains(strFieldName.toUpperCase())) {
						//Incloem les dades genèriques primerament i les adjuntem a la capçalera
						if(strParamValue!=null){
							arrFields[iFields][0] = strFieldName;
							if(strFieldName.toUpperCase().contains("SECTOR")){ 
								// Numeric sector values are replaced by the text
								// FormData.getTxtSector returns for them, while non-numeric ones
								// are kept as typed.
								arrFields[iFields][1] = (Utils.isInteger(strParamValue[0]) ? Utils.getStringAsUTF8(FormData.getTxtSector(strParamValue[0])) :  Utils.getStringAsUTF8(strParamValue[0]));
							}
							else arrFields[iFields][1] = Utils.getStringAsUTF8(strParamValue[0]);
						}
						if(strFieldName.equals("Nom") || strFieldName.equals("Cognoms")) strFileName = strFileName + strParamValue[0] ;
						// The counter advances even when the parameter had no values, so that row
						// stays null and is skipped when the header is written.
						iFields ++;
					} else {
						//Dades específiques del formulari
						if (strFieldName.equals("entrevistes") || strFieldName.equals("centresCPN") ) {
							String[] arrDades = request.getParameterValues(strFieldName);
							if (arrDades != null) {
								for (int i = 0; i < arrDades.length; i++) {
									strDadesEspecifiques.append("<p><strong>" + Utils.getStringAsUTF8(strFieldName) + ":</strong> "+arrDades[i]+"</p>");
								}
							}
							arrDades = null;
						}  else {
							tmpValue = "";
							//Per si hi ha camps múltiples concatenem els resultats
							for(int i=0; i<strParamValue.length; i++){
								// Multiple values are joined with a trailing colon after each,
								// e.g. values a and b give "a:b:".
								tmpValue = tmpValue + Utils.getStringAsUTF8(strParamValue[i]) + ":" ;
							}
							strDadesEspecifiques.append("<p><strong>" + Utils.getStringAsUTF8(strFieldName) + ":</strong> "+tmpValue+"</p>");
						}	
					} 
				}
			}
			paramNames = null;
			
			//Adjuntem les dades generals com a capçalera .... dels missatges
			for(int i=0; i<arrDadesGenerals.length; i++){
				for(int j=0; j<arrFields.length; j++){
					if(arrFields[j][0]!=null){
						if(arrFields[j][0].toUpperCase().equals(arrDadesGenerals[i]))  strDades.append("<p><strong>" + arrFields[j][0] + ":</strong> " + arrFields[j][1] + "</p>");
						else if(arrFields[j][0].toUpperCase().equals("SECTOR") && arrDadesGenerals[i].equals("IDSECTOR")) {
							strDades.append("<p><strong>" + arrFields[j][0] + ":</strong> " + arrFields[j][1] + "</p>");
						}
					}
				}
			}
			
			logger.info("multipart.Send.getData - Generant dades formulari adjunt");	
		} catch (Exception e) {
			logger.error("multipart.Send.getData - Error generant dades formulari adjunt: " + e.getMessage() );
			strError = e.getMessage();
		}	
		
		//------------------------------Adjuntem els documents---------------------------------- 
		try {
			Enumeration<?> files = request.getFileNames();
			while (files.hasMoreElements()) {
				// getFilesystemName returns null for a file field with no upload, so such fields
				// are skipped.
				String fileName = request.getFilesystemName((String) files.nextElement());
				if (fileName != null) {
					File file = new File(Utils.getValue("PathDocuments"), fileName);
					String path = file.getPath();
					// Keeps only the text after the last dot as the extension, e.g. ".../cv.pdf"
					// gives "pdf". A name with no dot keeps the whole path.
					path = path.substring(path.lastIndexOf(".") + 1);
					//Reanomenem el fitxer amb el nom i cognoms de l'usuari
					strFileName = request.getParameter("Nom") + "-" + request.getParameter("Cognoms") + "-" ;
					   // The new name is Nom, Cognoms and the file counter, e.g. Nom=A, Cognoms=B
					   // and the first upload gives "A-B--1.pdf". getName drops any directory part
					   // the parameters could introduce.
					   String strFile = new File(strFileName + "-" + iFile + "." + path).getName();
					File fileRename = new File(Utils.getValue("PathDocuments"), strFile);
					boolean bFile = file.renameTo(fileRename);
					// A failed rename is retried once after deleting any existing file with the
					// target name; the retry's result is not checked.
					if(!bFile) {
						fileRename.delete();
						file.renameTo(fileRename);
					}
					// The renamed File is listed even if both renames failed, and sendMail later
					// attaches and deletes whatever is at that path.
					lFiles.add(fileRename);
					iFile += 1;
					logger.info("File Path: " + file.getPath());
				}
			}
			files = null;	
			logger.info("multipart.Send.getData - Adjuntant document");	
		} catch (Exception e) {
			logger.error("multipart.Send.getData -  Error adjunt documents al email: " + e.getMessage() );
			strError = e.getMessage();
		}	
		
		strDadesEspecifiques.append("----------------------------------------------------------------------------<br />");
		
		if (strError.equals("")) {
			StringBuffer strMissatge = new StringBuffer("<br />Resultat del formulari enviat el " + dDataHora.format(new Date()) + "<br />" );		
			strMissatge.append(strCapcalera);
			strMissatge.append(strDades);
			strMissatge.append(strDadesEspecifiques);
		
			// With no uploads the shared plain sender in com.wellatec.forms.Send is used with type
			// DadesMultipart; otherwise the local sendMail attaches the files. Either result
			// becomes this method's return value.
			if (lFiles.isEmpty()) strError = com.wellatec.forms.Send.sendMail(strUserEmail, strUserEmail, strFormName, strMissatge.toString(), "DadesMultipart");
			else strError = sendMail(strUserEmail, strUserEmail, strFormName, strMissatge.toString(), lFiles);
			strMissatge = null;
		}
		
		strCapcalera = null;	
		strDades = null;
		strDadesEspecifiques = null;
		arrFields = null;
		arrDadesGenerals = null;
		// Only the list is cleared here; the files on disk are removed by sendMail after a
		// successful send.
		lFiles.clear();
		lFiles = null;

		return strError;
	}
	
	/** Avisa a l'usuari que el seu formulari s'ha rebut i pot adjuntar les dades per si les encara.
	 * Miram per cada valor de formulari el correspondent text a enviar 
	 *  - idSector=1, txt1, subject 
	 *  - , txt2, subject
	 *  - idSector=2, txt2
	 *  - , txt3, subject
	*/
	public static String getTextConfirmation(MultipartRequest request, ServletContext application, Integer idFormulari) throws Exception {
		// Returns an empty string when nothing is sent (no Email parameter, no table or no
		// matching row) and also after a successful send. Otherwise it returns
		// sendMailConfirmation's error text.
		String strError = "";
		String txtConfirmationEmail = "";
		String strEmail = (request.getParameter("Email")==null ? "" : request.getParameter("Email") );
		
		if (!strEmail.equals("")) {
			String strSubject = "";
			
			String strFormName = FormData.getFormulari(idFormulari);
			
			// The table is stored under the form name plus "-ArrTextEmailConfirmacio". Each row is
			// read as condition, text and subject in columns 0, 1 and 2.
			if(application.getAttribute(strFormName + "-ArrTextEmailConfirmacio") != null){
				String[][] arrText = (String[][]) application.getAttribute(strFormName + "-ArrTextEmailConfirmacio");
				// The outer loop stops at the first row that sets a text, so row order decides
				// priority and the earlier match wins.
				for (int i = 0; i < arrText.length && txtConfirmationEmail.equals(""); i++) {
					for (int j = 0; j < arrText[i].length; j++) {
						if(!arrText[i][0].equals("")){
							// A "field=value" condition matches when that parameter equals the
							// value exactly. For example, rows {"idSector=1",t1,s1} and {"",t2,s2}
							// with idSector=2 fail on the first row and fall through to t2.
							if(arrText[i][0].contains("=")){
								String strField = (request.getParameter(arrText[i][0].split("=")[0])==null ? "" : request.getParameter(arrText[i][0].split("=")[0]));
								if(strField.equals(arrText[i][0].split("=")[1])){
									txtConfirmationEmail = arrText[i][1];
									strSubject = arrText[i][2];
									break;
								}
							} else {
								// A bare field name matches whenever that parameter is present and
								// non-empty.
								String strField = (request.getParameter(arrText[i][0])==null ? "" : request.getParameter(arrText[i][0]));
								if(!strField.equals("")){
									txtConfirmationEmail = arrText[i][1];
									strSubject = arrText[i][2];
									break;
								}
							}
						}else if(txtConfirmationEmail.equals("")) {
							txtConfirmationEmail = arrText[i][1];
							strSubject = arrText[i][2];
							break;
						}
					}
				}
				arrText = null;
			}
						
			if (!txtConfirmationEmail.equals("")) {
				// The chosen text is first passed through Config.getConfirmationData together with
				// the request and form id before anything is appended.
				txtConfirmationEmail = Config.getConfirmationData(request, txtConfirmationEmail, idFormulari);
				String sendDataConfirmationStyle = (request.getParameter("sendDataConfirmationStyle")==null ? "" : request.getParameter("sendDataConfirmationStyle"));
				String sendDataConfirmation = (request.getParameter("sendDataConfirmation")==null ? "" : request.getParameter("sendDataConfirmation"));
				// The data table is added only when both parameters say SI in any case.
				// getDadesFormulariConfirmation compares its flag with "SI" exactly, so a
				// lower-case "si" gets the plain-text layout inside the HTML templates.
				if(sendDataConfirmationStyle.toUpperCase().equals("SI") && sendDataConfirmation.toUpperCase().equals("SI")) {
					txtConfirmationEmail = txtConfirmationEmail + getDadesFormulariConfirmation(request,sendDataConfirmationStyle,idFormulari);
					// head email template
					StringBuffer template_Header = new StringBuffer(Utils.getValue("ConfirmationEmailTemplate.Header"));
					StringBuffer template_Footer = new StringBuffer(Utils.getValue("ConfirmationEmailTemplate.Footer"));
					if (sendDataConfirmationStyle.toUpperCase().equals("SI")) {
						txtConfirmationEmail = template_Header + txtConfirmationEmail + template_Footer;
					}
				}		
				// The From address comes from the encrypted EmailConfirmacio parameter. The type
				// EmailConfirmacio is not "Dades", so the body is sent as HTML.
				String strEmailConfirmation = (request.getParameter("EmailConfirmacio")==null ? "" : StringCrypto.decrypt(request.getParameter("EmailConfirmacio")) );
				strError = sendMailConfirmation(strEmail, strEmailConfirmation, strSubject, txtConfirmationEmail, "EmailConfirmacio");
				logger.info("Send.getTextConfirmation: " + strError);
			}
		}
		return strError;
	}

	/**
	 * Returns the submitted data as an HTML table when ishtml is exactly "SI", or as plain "name:
	 * value" lines otherwise. General fields come first, in DadesGenerals order, then all
	 * remaining non-internal fields in request order.
	 */
	public static StringBuffer getDadesFormulariConfirmation( MultipartRequest request,  String ishtml,  int idFormulari) throws Exception
	{
		StringBuffer strDades = new StringBuffer();

		//******************************* Dades generals ***********************
		String strDadesGenerals = Utils.getValue("DadesGenerals");
		String[] arrDadesGenerals = strDadesGenerals.split("-");
		StringBuffer strDadesGeneralsExcel = new StringBuffer();
		boolean closeTR = true;
		for (int i = 0; i < arrDadesGenerals.length; i++){
			// The parameter names are re-enumerated for every DadesGenerals entry; that is what
			// orders the output by the configured list.
			Enumeration<?> paramNames = request.getParameterNames();
			while (paramNames.hasMoreElements()) {
				String strFieldName = (String) paramNames.nextElement();
				// Reset per parameter, and set true only when a label cell was written. The value
				// cell and the closing row tags depend on it, so each opened row is closed.
				closeTR=false;
				if(arrDadesGenerals[i].equals(strFieldName.toUpperCase())) {
					if(ishtml.equals("SI")){
						if( strFieldName.indexOf(Utils.getValue("prefixHiddenFieldsLabels")) == -1 ){
							strDadesGeneralsExcel.append("<tr>");
							// A hidden companion parameter named prefix plus field name supplies
							// the display label. The upper-cased prefix is removed from its text,
							// and the raw field name is used when no label exists.
							String strFieldNameLabel = (request.getParameter(Utils.getValue("prefixHiddenFieldsLabels") + strFieldName)!=null ? Utils.getStringAsUTF8(request.getParameter(Utils.getValue("prefixHiddenFieldsLabels")+strFieldName)) : "");
							if(!strFieldNameLabel.equals("")) 
								strDadesGeneralsExcel.append("<td width=\"251\" height=\"20\" style=\"text-align:left;font:12px Arial, Helvetica, sans-serif;\"><strong>" + strFieldNameLabel.replace(Utils.getValue("prefixHiddenFieldsLabels").toUpperCase(), "") + "</strong></td>" );
							else
								strDadesGeneralsExcel.append("<td width=\"251\" height=\"20\" style=\"text-align:left;font:12px Arial, Helvetica, sans-serif;\"><strong>" + Utils.getStringAsUTF8(strFieldName) + "</strong></td>");
								// Although indented under else, this runs after either label
								// branch, so every HTML general field that passed the prefix check
								// gets a value cell.
								closeTR=true;
						}
					} else {
						strDadesGeneralsExcel.append("\n\n" + strFieldName + ": ");
					}
										
					String[] strParamValue = request.getParameterValues(strFieldName);
	
					if(ishtml.equals("SI") && closeTR)
					{
						strDadesGeneralsExcel.append("<td style=\"text-align:left;font:12px Arial, Helvetica, sans-serif;\">");
					}
					// Values are HTML-escaped in HTML mode and joined with ";", e.g. ["a","b"]
					// becomes "a;b"; both branches append the same separator.
					for(int m=0; m<strParamValue.length; m++){
						strDadesGeneralsExcel.append(ishtml.equals("SI") ? StringEscapeUtils.escapeHtml(Utils.getStringAsUTF8(strParamValue[m])) : Utils.getStringAsUTF8(strParamValue[m]));
						if(m < strParamValue.length -1 )
						{
							if(ishtml.equals("SI"))
							{
								strDadesGeneralsExcel.append(";");
							}
							else {
								strDadesGeneralsExcel.append(";");
							}
						}
					}
					if(ishtml.equals("SI") && closeTR){
						strDadesGeneralsExcel.append("</td>");
						strDadesGeneralsExcel.append("</tr>");
					}
					strParamValue = null;
				} 
			}
			paramNames = null;
		}
		//******************************* Dades especifiques ***********************
		StringBuffer strDadesEspecifiques = new StringBuffer();
		Enumeration<?> paramNames = request.getParameterNames();
		while (paramNames.hasMoreElements()) {
			String strFieldName = (String) paramNames.nextElement();
			closeTR=false;
			// The specific section takes every field that is neither general nor internal
			// according to Utils.
			if(!Utils.isDadaGeneral(strFieldName) && !Utils.isDadaInterna(strFieldName)){
				if(ishtml.equals("SI")){
					if( strFieldName.indexOf(Utils.getValue("prefixHiddenFieldsLabels")) == -1 ){
						String[] strParamValue = request.getParameterValues(strFieldName);
						// In HTML mode a row is opened only when the first value is non-empty, so
						// blank fields produce no row at all.
						if(strParamValue.length>0){
							if(!strParamValue[0].equals("")){
								strDadesEspecifiques.append("<tr>");
								closeTR=true;
								String strFieldNameLabel = (request.getParameter(Utils.getValue("prefixHiddenFieldsLabels") + strFieldName)!=null ? Utils.getStringAsUTF8(request.getParameter(Utils.getValue("prefixHiddenFieldsLabels")+strFieldName)) : "");
								if(!strFieldNameLabel.equals("")) 
									strDadesEspecifiques.append("<td width=\"251\" height=\"20\" style=\"text-align:left;font:12px Arial, Helvetica, sans-serif;\"><strong>" + strFieldNameLabel.replace(Utils.getValue("prefixHiddenFieldsLabels").toUpperCase(), "") + "</strong></td>" );
								else
									strDadesEspecifiques.append("<td width=\"251\" height=\"20\" style=\"text-align:left;font:12px Arial, Helvetica, sans-serif;\"><strong>" + strFieldName + "</strong></td>");
							}
						}
					}
				} else {
					// The text-mode name test uses the upper-cased prefix, while the value block
					// below tests the prefix as given. A label field therefore skips its value
					// whenever the prefix matches as written.
					if( strFieldName.indexOf(Utils.getValue("prefixHiddenFieldsLabels").toUpperCase()) == -1 ){
						strDadesEspecifiques.append("\n\n" + strFieldName + ": ");
					}
				}
								
				if( strFieldName.indexOf(Utils.getValue("prefixHiddenFieldsLabels")) == -1 ){
					
					String[] strParamValue = request.getParameterValues(strFieldName);
					if(strParamValue.length>0){
						if(!strParamValue[0].equals("")){
					if(ishtml.equals("SI") && closeTR)
					{
						strDadesEspecifiques.append("<td style=\"text-align:left;font:12px Arial, Helvetica, sans-serif;\">");
					}
	
					for(int m=0; m<strParamValue.length; m++){
						// For SECTOR, numeric values are shown as FormData.getTxtSector's text
						// without escaping, and its values are written back to back without the
						// ";" separator used for other fields.
						if(strFieldName.toUpperCase().equals("SECTOR")){
							if(Utils.isInteger(strParamValue[m]))
								strDadesEspecifiques.append(FormData.getTxtSector(strParamValue[m]));
							else strDadesEspecifiques.append(ishtml.equals("SI") ? StringEscapeUtils.escapeHtml(Utils.getStringAsUTF8(strParamValue[m])) : Utils.getStringAsUTF8(strParamValue[m]));
						} else {
							strDadesEspecifiques.append(ishtml.equals("SI") ? StringEscapeUtils.escapeHtml(Utils.getStringAsUTF8(strParamValue[m])) : Utils.getStringAsUTF8(strParamValue[m]));
							if(m < strParamValue.length -1 )
							{
								if(ishtml.equals("SI"))
								{
									strDadesEspecifiques.append(";");
								}
								else {
									strDadesEspecifiques.append(";");
								}
							}		
						}
					}
					strParamValue = null;
						}
					}
				}
				// Closes the value cell and row only when this parameter opened one, keeping the
				// table balanced.
				if(ishtml.equals("SI") && closeTR){
					strDadesEspecifiques.append("</td>");
					strDadesEspecifiques.append("</tr>");
				}
			}
		}
		paramNames = null;

		//***************** Construim els diferents elements que formaran el missatge a l'usuari **************
		if(ishtml.equals("SI"))
		{
			// In HTML mode the rows are wrapped in a table preceded by the form name as a heading;
			// plain-text mode returns just the concatenated lines.
			strDades.append("<br/><br/><strong style=\"color:#ee7700; font-size:16px;\">" + FormData.getFormulari(idFormulari) + ":</strong><br /><br />");
			strDades.append("<table>");
		}
		strDades.append(strDadesGeneralsExcel);
		strDades.append(strDadesEspecifiques);
		
		if(ishtml.equals("SI"))	strDades.append("</table>");
		return strDades;
	}

	
	
	/**
	* This code sends the file attached to an email
	* @param recipient The email who is going to receive the email
	* @return An empty string on success, otherwise the error message
	*/
	public static String sendMail(String recipient, String from, String strSubject, String strMissatge, List<File> lFiles) {
		String strError = "";
		try {
			//Creem l'objecte que conté la propietats i l'assignem un servidor smtp determinat
			Properties props = new Properties();
			props.put("mail.smtp.host", Utils.getValue("accio.smtp.host"));
			props.put("mail.smtp.from", Utils.getValue("accio.smtp.from"));
			// Outside the production server, SMTP authentication is switched on, and the later
			// connect supplies the configured user and password.
			if(!Utils.getValue("Server").equals(Utils.getValue("server.produccio"))) props.put("mail.smtp.auth", "true");
			props.put("mail.smtp.from", Utils.getValue("accio.smtp.from"));
			
			//Obtenim l'objecte sessió
			Session sessionMail = Session.getInstance(props);
			
			//Creem un objecte de tipus MimeMessage al que assignem la sessió
			MimeMessage mMessage = new MimeMessage(sessionMail);
			mMessage.setSentDate(new Date());

			//Assignem la direcció d'origen i destinació del missatge
			if(!Utils.getValue("Server").equals(Utils.getValue("server.produccio"))) mMessage.addFrom(new InternetAddress[]{ new InternetAddress(Utils.getValue("accio.smtp.from"), Utils.getValue("accio.from.user")) });
			else mMessage.addFrom(new InternetAddress[]{ new InternetAddress(from, Utils.getValue("accio.from.user")) });
			mMessage.setSubject(strSubject);
			// Several recipients may be given separated by ";". Each becomes a TO address, and a
			// malformed one aborts the whole send through the catch.
			String[] arrEmailsRecipient = recipient.split(";");
			for(int j=0; j<arrEmailsRecipient.length; j++){
				mMessage.addRecipient(Message.RecipientType.TO, new InternetAddress(arrEmailsRecipient[j]));
			}
			arrEmailsRecipient = null;
			
			BodyPart bpMissatge = new MimeBodyPart();
			// The message text is always the first part, as UTF-8 HTML, and attachments follow in
			// list order.
			bpMissatge.setContent(strMissatge, "text/html; charset=UTF-8");
			MimeMultipart mMultipart = new MimeMultipart();
			mMultipart.addBodyPart(bpMissatge);

			Iterator<File> iter = lFiles.iterator();
			while (iter.hasNext()){
				File file = iter.next();

				//Creem la BodyPart de cada arxiu a adjuntar i l'assignem al MimeMultipart
				MimeBodyPart mbpDocAttach = new MimeBodyPart();
				// Each attachment is read from the file's canonical path and named after the file,
				// e.g. the renamed "A-B--1.pdf".
				mbpDocAttach.setDataHandler(new DataHandler(new FileDataSource(file.getCanonicalPath())));
				mbpDocAttach.setFileName(file.getName());

				mMultipart.addBodyPart(mbpDocAttach);
			}

			mMessage.setContent(mMultipart);
			//Enviar el mensaje
			if(!Utils.getValue("Server").equals(Utils.getValue("server.produccio")))
			{
				// The explicit transport is needed here because Transport.send would not pass the
				// credentials; the production branch relies on the unauthenticated session.
				Transport tr = sessionMail.getTransport("smtp");
				tr.connect(Utils.getValue("accio.smtp.host"), Utils.getValue("mailServerUser"), Utils.getValue("mailServerPass"));
				tr.sendMessage(mMessage, mMessage.getAllRecipients());
				tr.close();
			}
			else Transport.send(mMessage);
			
			
			//Esborrem tots els fitxers eliminant l'archiu physic
			Iterator<File> iterator = lFiles.iterator();
			while (iterator.hasNext()) {
				File file = iterator.next();
				try{
					file.delete();
					logger.info("multipart.Send.sendMail - S'ha eliminat el fitxer " + file );
				}catch(Exception e){
					logger.error("multipart.Send.sendMail - No s'ha pogut eliminat el fitxer " + file );
				}
			}
			
			logger.info("multipart.Send.sendMail - Enviament email amb adjunt");
			return strError;

		} catch (Exception e) {
			logger.error("multipart.Send.sendMail  - Error enviament email amb adjunt a " + recipient + ": " + e.getMessage());
			return "Error send mail amb adjunt: "+e.getMessage();
		}
	}


	/**
	 * Sends one message to a single recipient (no ";" splitting), using the same sender and
	 * transport rules as sendMail. It returns an empty string on success or the message prefixed
	 * with "Error send mail".
	 */
	public static String sendMailConfirmation(String recipient, String from, String strSubject, String strMissatge, String strTipus) {
		String strError = "";
		logger.info("In sendMailConfirmation: "+recipient);

		try {
			//Creem l'objecte que conté la propietats i l'assignem un servidor smtp determinat
			Properties props = new Properties();
			props.put("mail.smtp.host", Utils.getValue("accio.smtp.host"));
			if(!Utils.getValue("Server").equals(Utils.getValue("server.produccio"))) props.put("mail.smtp.auth", "true");
			props.put("mail.smtp.from", Utils.getValue("accio.smtp.from"));
			
			//Obtenim l'objecte sessió
			Session sessionMail = Session.getInstance(props);
			
			//Creem un objecte de tipus MimeMessage al que assignem la sessió
			MimeMessage mMessage = new MimeMessage(sessionMail);
			mMessage.setSentDate(new Date());

			//Assignem la direcció d'origen i destinació del missatge
			if(!Utils.getValue("Server").equals(Utils.getValue("server.produccio"))) mMessage.addFrom(new InternetAddress[]{ new InternetAddress(Utils.getValue("accio.smtp.from"), Utils.getValue("accio.from.user")) });
			else mMessage.addFrom(new InternetAddress[]{ new InternetAddress(from, Utils.getValue("accio.from.user")) });
			mMessage.addRecipient(Message.RecipientType.TO, new InternetAddress(recipient));
			mMessage.setSubject(strSubject);

			//Assignem el missatge al mMessage
			if(strTipus.equals("Dades")) mMessage.setText(strMissatge);
			else mMessage.setContent(strMissatge, "text/html;charset=UTF-8");
	
			//Enviamento del missatge
			if(!Utils.getValue("Server").equals(Utils.getValue("server.produccio")))
			{
				Transport tr = sessionMail.getTransport("smtp");
				tr.connect(Utils.getValue("accio.smtp.host"), Utils.getValue("mailServerUser"), Utils.getValue("mailServerPass"));
				tr.sendMessage(mMessage, mMessage.getAllRecipients());
				tr.close();
			}
			else Transport.send(mMessage);
			
			logger.info("Enviament correcte Send.sendMailConfirmation a: "+recipient);
			return strError;
		} catch (Exception e) {
			logger.error( "sendMailConfirmation Error enviant email a " + recipient + ": "+e.getMessage());
			return "Error send mail: "+e.getMessage();
		}
	}

}
