package com.wellatec.forms.entrevistes;

import com.wellatec.forms.Config;
import com.wellatec.forms.Send;
import com.wellatec.forms.utils.FormData;
import com.wellatec.forms.INEX.StringCrypto;
import com.wellatec.forms.utils.Utils;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public class SendMail {
	private static final Logger logger = Logger.getLogger(SendMail.class);
	/**
	 * Read once, when the class is loaded. If the property is not an integer, class initialisation
	 * fails and every method here becomes unusable.
	 */
	static private final Integer form_entrevistes = Integer.parseInt(Utils.getValue("acc10.idformulari.form_entrevistes"));

	/**
	 * Always returns an empty string, meaning no error.
	 */
	public static String getTextDelegacions(HttpServletRequest request, HttpSession sesion, ServletContext application, Integer idFormulari) {
		String strError = "";
		return strError;
	}

	/**
	 * Enviament de correu de confirmació entrevistes.
	 *
	 * @param request
	 *            paràmetres del formulari.
	 * @param application
	 *            context de l'aplicació.
	 * @return missatge d'error vàlid si s'ha produït alguna incidència.
	 */
	public static String getTextEntrevistes(HttpServletRequest request, ServletContext application, Integer idFormulari) {
		// Inicializacio de variables
		String strError = "";
		try {
			String strFormName = FormData.getFormulari(idFormulari);
			// Without the confirmation texts loaded into the application context for this form,
			// nothing is sent and "" is returned.
			if (application.getAttribute(strFormName + "-ArrTextEmailConfirmacio") != null) {
				// Obtenim la carpeta de traduccions
				String strFolder = StringCrypto.decrypt(request.getParameter("Literals"));
				// Recuperem entrevistes
				String strEntrevistes = "";
				String[] arrCPN = request.getParameterValues("CentresCPN");
				if (arrCPN != null) {
					for (int i = 0; i < arrCPN.length; i++) {
						if (arrCPN[i] != null) {
							// Agafem el valor del literal
							strEntrevistes += "<li>" + Utils.getValueEntrevistes("Entrevista." + arrCPN[i],strFolder) + "</li>";
						}
					}
				}
				// Variable on guardarem els missatges
				String strTipusMail = "";
				// Entrevistes
				String entrevistes = request.getParameter("CentresCPN") == null ? ""
						: request.getParameter("CentresCPN");
				// Seminaris
				String Seminaris = request.getParameter("Seminari") == null ? "" : request.getParameter("Seminari");
				// Si realitza entrevistes i seminaris
				if (entrevistes.length() > 0 && Seminaris.length() > 0) {
					// Exactly one of the four conditions holds. The resulting text must match
					// column 0 of a row in the confirmation-text array.
					strTipusMail = "Entrevistes Sí - Seminaris Sí";
				}
				// Si realitza entrevistes i no seminaris
				if (entrevistes.length() > 0 && Seminaris.length() == 0) {
					strTipusMail = "Entrevistes Sí - Seminaris No";
				}
				// Si no realitza entrevistes i si seminaris
				if (entrevistes.length() == 0 && Seminaris.length() > 0) {
					strTipusMail = "Entrevistes No - Seminaris Sí";
				}
				// Si no realitza entrevistes i no seminaris
				if (entrevistes.length() == 0 && Seminaris.length() == 0) {
					strTipusMail = "Entrevistes No - Seminaris No";
				}
				// Declarem la variable on guardarem el missatge
				String strMissatge = "";
				// Definim la capçalera del missatge
				String strMissatgeHeader = "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.0 Transitional//EN\">" +
						"<html><head></head><body style=\"font-family:Arial,Verdana,Helvetica;font-size:13px; margin-left:20px;\">";
				String strSubject = ""; // Inicialitzem la variable per guardar el subject
				// Recorrem el arr per agafar el missatge
				String[][] arrText = (String[][]) application.getAttribute(strFormName + "-ArrTextEmailConfirmacio");
				if (arrText != null) {
					// Recorrem la array per agafar el missatge
					for (int i = 0; i < arrText.length; i++) {
						// Each row holds the key, the body and the subject. If no row matches, the
						// subject and body stay empty and the mail is still sent.
						if (arrText[i][0].equals(strTipusMail)) {
							strSubject = arrText[i][2];
							strMissatge += arrText[i][1];
							break;
						}
					}
				}
				arrText = null;
				// Reemplacem el tag amb les entrevistes que ha
				// sollicitat
				// per mantenir el format i posar-lo al text
				// Definim la variable que guarda el text
				String strMissatgeCPN = "";
				String strMissatgeCPNSeminari = "";
				strMissatgeCPN += "<p style=\"font-weight:bold\">" + Utils.getValueEntrevistes("DetallEntrevista",strFolder)
						+ "</p><ul>" + strEntrevistes + "</ul>";
				// Seminaris
				String strSeminaris = "";
				String[] arrSeminaris = request.getParameterValues("Seminari");
				if (arrSeminaris != null) {
					for (int i = 0; i < arrSeminaris.length; i++) {
						if (arrSeminaris[i] != null) {
							// Agafem el valor del literal
							strSeminaris += "<li>" + Utils.getValueEntrevistes("Seminari." + arrSeminaris[i],strFolder) + "</li>";
						}
					}
				}
				// Agafem el text a mostrar dels seminaris
				strMissatgeCPNSeminari = "<p style=\"font-weight:bold\">" + Utils.getValueEntrevistes("DetallSeminaris",strFolder) + "</p>" +
						"<ul>"+ strSeminaris + "</ul>";
				// Reemplacem la variable
				if (strMissatge.contains("%NOM TEMA ENTREVISTA%")) {
					strMissatge = strMissatge.replace("%NOM TEMA ENTREVISTA%", strMissatgeCPN);
				}
				// Reemplacem la variable del seminari
				if (strMissatge.contains("%NOM SEMINARI%")) {
					// Each placeholder is replaced everywhere it occurs. If the template has no
					// placeholder, that list does not appear in the mail.
					strMissatge = strMissatge.replace("%NOM SEMINARI%", strMissatgeCPNSeminari);
				}
				// Declarem la variable que contindrà la informació confirmada
				// del
				// formulari
				String txtConfirmationEmail = "";
				// Agafem la informació de configuració del formulari
				txtConfirmationEmail = Config.getConfirmationData(request, txtConfirmationEmail, null, idFormulari);
				// Declarem la variable Styler de l'enviament d'informació al
				// confirmation
				String sendDataConfirmationStyle = request.getParameter("sendDataConfirmationStyle") == null ? ""
						: request.getParameter("sendDataConfirmationStyle");
				// Declarem la variable on guarem si enviem o no la info
				String sendDataConfirmation = request.getParameter("sendDataConfirmation") == null ? ""
						: request.getParameter("sendDataConfirmation");
				// Si s'ha d'aplicar l'estil a les dades de confirmació
				if (sendDataConfirmationStyle.toUpperCase().equals("SI")) {
					// Si s'han d'enviar dades per mail
					if (sendDataConfirmation.toUpperCase().equals("SI")) {
						// generem les dades a enviar com info de confirmació
						txtConfirmationEmail += Send.getDadesFormulariConfirmation(request, sendDataConfirmationStyle, idFormulari);
						// Recuperem el header del missatge que tenim al
						// properties
						StringBuffer template_Header = new StringBuffer(Utils.getValue("ConfirmationEmailTemplate.Header"));
						// Recuperem el Footer del missatge que tenim al
						// properties
						StringBuffer template_Footer = new StringBuffer(Utils.getValue("ConfirmationEmailTemplate.Footer"));
						// afegim les dades del formulari al missatge
						strMissatge = strMissatge.replace("%DADESFORMULARI%", txtConfirmationEmail);
						// generem el missatge completant-lo amb la capcalera,
						// les dades i el footer
						if (sendDataConfirmationStyle.toUpperCase().equals("SI")) {
							strMissatge = template_Header + strMissatge + template_Footer;
						}
					}
				} else {
					// generem el missatge completant-lo amb la capcalera i el
					// footer
					strMissatge = strMissatgeHeader + strMissatge + txtConfirmationEmail + "</body></html>";
				}

				String strEmail = request.getParameter("Email") == null ? "" : request.getParameter("Email");
				// recuperem email de confirmacio
				String strEmailConfirmation = request.getParameter("EmailConfirmacio") == null ? ""
						: StringCrypto.decrypt(request.getParameter("EmailConfirmacio"));
				// Formulari d'entrevistes
				if (idFormulari.equals(form_entrevistes)) {
					strError = Send.sendMailEntrevistes(strEmail, strEmailConfirmation, strSubject, strMissatge,
							"EmailConfirmacio");
					String strUserEmail = request.getParameter("EmailOficina") == null ? "" : StringCrypto.decrypt(request.getParameter("EmailOficina"));
					// Error texts from each send are concatenated, so a non-empty result can
					// include errors from some sends while others succeeded.
					strError += Send.sendMailEntrevistes(strUserEmail, strEmailConfirmation, strSubject, strMissatge,
							"EmailConfirmacio");
					// enviament segons el tipus d'assessorament
					// agafem la info que ha rebut
					String[] strRdidarrerany = request.getParameterValues("tipus-assessorament");
					if (strRdidarrerany != null) {
						for (int i = 0; i < strRdidarrerany.length; i++) {
							// Substring match. Each matching value sends another copy to the
							// advisory address, so repeated values send repeated mails.
							if (strRdidarrerany[i].indexOf("Busco socis tecnològics") > -1) {
								strError += Send.sendMailEntrevistes(Utils.getValue("accio.setmana.email.tipus-assessorament"), strEmailConfirmation, strSubject, strMissatge,
										"EmailConfirmacio");
							}
						}
					}
				} else {
					// Altres formularis
					strError = Send.sendMail(strEmail, strEmailConfirmation, strSubject, strMissatge,
							"EmailConfirmacio");
				}
			}
		} catch (Exception e) {
			logger.error("Error enviant email de confirmació formulari entrevistes: " + e.getMessage());
			// An exception part-way through can leave some mails already sent. The caller only
			// gets this message.
			strError = "Error generant email de confirmació: " + e.getMessage();
		}
		return strError;
	}

	String strMissatgeCPN = "";
}
