/*
 * Builds and sends the HTML confirmation email for a meeting registration from the submitted form
 * parameters. Each parameter is turned into display text with Utils.getValueTrobadaCPN and sorted
 * into local string buckets: interviews, the plenary session, and seminars grouped by day and
 * start time. The buckets are then joined in a fixed order, wrapped in headings, and passed to
 * Send.sendMail. Any exception is logged and never rethrown, so the caller cannot tell whether the
 * mail went out.
 */
package com.wellatec.forms.entrevistes;

import com.wellatec.forms.Send;
import com.wellatec.forms.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/** 
 * Processa el missatge de text i crea l'estructura de l'email
 */
public class TextEmail {
	
    private static final Logger logger = Logger.getLogger(TextEmail.class);


    /** Procesa d'email de confirmació del Mercat de Centres
	 * 
	 * @param request - dades del formulari
	 * @param sesion - configuració de la sessió
	 * @param recipient - adressa per rebre el missatge
	 * @param from - adressa remitent
	 * @param strSubject - assumpte
	 * @throws UnsupportedEncodingException
	 */
	public static void getMercatsCPN(HttpServletRequest request, HttpSession sesion, String recipient, String from, String strSubject) throws UnsupportedEncodingException 
	{		
		// Everything up to the send is inside this try, so a failure at any step means no email is
		// sent.
		try {
		    String strParamName;	// nom del camp
			String strMissatge = "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.0 Transitional//EN\"><html><head></head><body style=\"font-family:Arial,Verdana,Helvetica;font-size:13px; margin-left:20px;\">";
			String strEntrevistes = "";
			String strPlenaria = "";
			String strSeminaris15 = "";
			String strSeminaris15Hora11 = "";
			String strSeminaris15Hora12 = "";
			String strSeminaris15Hora_12_30 = "";
			String strSeminaris15Hora13 = "";
			String strSeminaris15Hora_13_30 = "";
			String strSeminaris15Hora16 = "";
			String strSeminaris16Hora10 = "";
			String strSeminaris16Hora11 = "";
			String strSeminaris16Hora13 = "";
			String strSeminaris16Hora16 = "";
			String strSeminaris16Hora17 = "";
			String strSeminaris16 = "";
			String strSeminaris17 = "";

			@SuppressWarnings("rawtypes")
			Enumeration paramNames; 
			paramNames = request.getParameterNames();
            while(paramNames.hasMoreElements()) {
                strParamName = (String)paramNames.nextElement();
				String[] strParamValue = request.getParameterValues(strParamName);
				// The loop runs once per submitted value, so a multi-valued parameter adds one
				// list item per value.
				for (int i=0; i<strParamValue.length; i++) {
					if (strParamName.equals("CentresCPN")) {
						strEntrevistes += "<li>" + Utils.getValueTrobadaCPN(strParamValue[i]) + "</li>";
					}
					// The submitted value is ignored and a fixed key is looked up; because this
					// assigns rather than appends, the plenary text appears at most once.
					if (strParamName.equals("plenaria")) {
						strPlenaria = Utils.getValueTrobadaCPN("Plenaria");
					}
					if (strParamName.startsWith("S")) {
						// The number comes from the parameter name, not its value. A name such as
						// "S" or "Sx" throws NumberFormatException, which lands in the catch, so
						// no email is sent.
						final int iField = Integer.parseInt(strParamName.substring(1));
						if (iField > 0 && iField <= 10) {
							String strText = Utils.getValueTrobadaCPN(strParamName);
							if (strText.startsWith("11:")) {
								strSeminaris15Hora11 += "<li>" + Utils.getValueTrobadaCPN(strParamName) + "</li>";
							}
							else if (strText.startsWith("12:00h"))	{
								strSeminaris15Hora12 += "<li>" + Utils.getValueTrobadaCPN(strParamName) + "</li>";
							}
							else if (strText.startsWith("12:30h")) {
								strSeminaris15Hora_12_30 += "<li>" + Utils.getValueTrobadaCPN(strParamName) + "</li>";
							}
							else if (strText.startsWith("13:00h")) {
								strSeminaris15Hora13 += "<li>" + Utils.getValueTrobadaCPN(strParamName) + "</li>";
							}
							else if (strText.startsWith("13:30h")) {
								strSeminaris15Hora_13_30 += "<li>" + Utils.getValueTrobadaCPN(strParamName) + "</li>";
							}
							else if (strText.startsWith("16:")) {
								strSeminaris15Hora16 += "<li>" + Utils.getValueTrobadaCPN(strParamName) + "</li>";
							}
							else {
								strSeminaris15 += "<li>" + Utils.getValueTrobadaCPN(strParamName) + "</li>";
							}
						}
						else if (iField >= 11 && iField <= 19) {
							String strText = Utils.getValueTrobadaCPN(strParamName);
							if (strText.startsWith("10:")) {
								strSeminaris16Hora10 += "<li>" + Utils.getValueTrobadaCPN(strParamName) + "</li>";
							}
							else if (strText.startsWith("11:")) {
								strSeminaris16Hora11 += "<li>" + Utils.getValueTrobadaCPN(strParamName) + "</li>";
							}
							else if (strText.startsWith("13:")) {
								strSeminaris16Hora13 += "<li>" + Utils.getValueTrobadaCPN(strParamName) + "</li>";
							}
							else if (strText.startsWith("16:")) {
								strSeminaris16Hora16 += "<li>" + Utils.getValueTrobadaCPN(strParamName) + "</li>";
							}
							else if (strText.startsWith("17:")) {
								strSeminaris16Hora17 += "<li>" + Utils.getValueTrobadaCPN(strParamName) + "</li>";
							}
							else {
								strSeminaris16 += "<li>" + Utils.getValueTrobadaCPN(strParamName) + "</li>";
							}
						}
						else if (iField == 20) {
							strSeminaris17 = "<li>" + Utils.getValueTrobadaCPN(strParamName) + "</li>" + strSeminaris17;
						}
						else if (iField == 21 || iField == 22) {
							String strText = Utils.getValueTrobadaCPN(strParamName);
							if (strText.startsWith("12:00h"))	{
								strSeminaris15Hora12 += "<li>" + Utils.getValueTrobadaCPN(strParamName) + "</li>";
							}
							else if (strText.startsWith("12:30h")) {
								strSeminaris15Hora_12_30 += "<li>" + Utils.getValueTrobadaCPN(strParamName) + "</li>";
							}
							else if (strText.startsWith("13:00h")) {
								strSeminaris15Hora13 += "<li>" + Utils.getValueTrobadaCPN(strParamName) + "</li>";
							}
							else if (strText.startsWith("13:30h")) {
								strSeminaris15Hora_13_30 += "<li>" + Utils.getValueTrobadaCPN(strParamName) + "</li>";
							}
						}
					}
				}
				// Esborrem el strParamValue quan ja no el necessitem
				strParamValue = null;
			}
			// Esborrem el paramNames quan ja no el necessitem
			paramNames = null;

			// Picks the intro text, depending on whether any interview was chosen.
			if (!strEntrevistes.equals("")) {
				strMissatge += Utils.getValueTrobadaCPN("MissatgeEntrevites");
			}
			else {
				strMissatge += Utils.getValueTrobadaCPN("Missatge");
			}
			strSeminaris15 += strSeminaris15Hora11 + strSeminaris15Hora12 + strSeminaris15Hora_12_30 + strSeminaris15Hora13 + strSeminaris15Hora_13_30 + strSeminaris15Hora16;
			strSeminaris16 += strSeminaris16Hora10 + strSeminaris16Hora11 + strSeminaris16Hora13 + strSeminaris16Hora16 + strSeminaris16Hora17;

			// The details heading is added only when at least one section has content.
			if (!strEntrevistes.equals("") || !strPlenaria.equals("") || !strSeminaris15.equals("") || !strSeminaris16.equals("") || !strSeminaris17.equals("")) {
				strMissatge += Utils.getValueTrobadaCPN("DetallSessio");
			}
			if (!strEntrevistes.equals("")) {
				strMissatge += Utils.getValueTrobadaCPN("Experts");
				strMissatge += "<ul>" + strEntrevistes + "</ul>";
			}
			// The plenary text is added without its own heading and may be empty.
			strMissatge += strPlenaria;
			if (!strSeminaris15.equals("") || !strSeminaris16.equals("") || !strSeminaris17.equals("")) {
				strMissatge += Utils.getValueTrobadaCPN("Seminaris");
			}
			if (!strSeminaris15.equals("")) {
				strMissatge += Utils.getValueTrobadaCPN("STitol15") + "<ul>" + strSeminaris15 + "</ul>";
			}
			if (!strSeminaris16.equals("")) {
				strMissatge += Utils.getValueTrobadaCPN("STitol16") + "<ul>" + strSeminaris16 + "</ul>";
			}
			if (!strSeminaris17.equals("")) {
				strMissatge += Utils.getValueTrobadaCPN("STitol17") + "<ul>" + strSeminaris17 + "</ul>";
			}
			strMissatge += Utils.getValueTrobadaCPN("MissatgeAgenda") + "</body></html>";
			// "EmailConfirmacio" is passed through to Send.sendMail along with the assembled HTML.
			Send.sendMail(recipient, from, strSubject, strMissatge, "EmailConfirmacio");
		}
		catch (Exception e) {
			logger.error("Error enviant email de confirmació trobada Mercat de Centres: " + e.getMessage());
		}
	}
}
