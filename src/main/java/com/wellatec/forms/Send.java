/*
 * Builds and sends the mails that follow a form post without attachments: a plain-text copy of the
 * posted fields to the form owner, and a confirmation to the visitor when one of the form's rules
 * matches. Both render the request parameters through getDadesFormulariConfirmation, as text for
 * the owner and as an HTML table for the confirmation, and both go out through sendMail, which
 * hands delivery to multipart.Send. Posted addresses arrive encrypted with StringCrypto, so a
 * value it did not produce throws before anything is sent.
 */
package com.wellatec.forms;

import com.wellatec.forms.INEX.StringCrypto;
import com.wellatec.forms.utils.FormData;
import com.wellatec.forms.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;

/**
 * Enviament per correu de les dades dels formularis (peticions sense adjunts).
 * L'enviament en si és el de multipart.Send.
 */
public class Send {

	private static final Logger logger = Logger.getLogger("Send.java");

	/** Envia les dades del formulari a l'adreça de l'usuari del formulari */
	public static String getData(HttpServletRequest request, HttpSession sesion, Integer idFormulari) throws Exception {
		String strFormName = FormData.getFormulari(idFormulari);
		// UserEmail, when posted, is decrypted; otherwise the address comes from the session
		// attribute "<form>-UserEmail".
		String strUserEmail = request.getParameter("UserEmail") == null ? (String) sesion.getAttribute(strFormName + "-UserEmail") : StringCrypto.decrypt(request.getParameter("UserEmail"));
		SimpleDateFormat dDataHora = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		String strMissatge = "Resultat del formulari enviat el " + dDataHora.format(new Date()) + getDadesFormulariConfirmation(request, "NO", idFormulari);
		logger.info("Send.getData - Enviant dades del formulari " + strFormName);
		// "NO" above gave "label: value" text lines; the owner address is both recipient and
		// sender, and type "Dades" sends the body as text.
		return sendMail(strUserEmail, strUserEmail, strFormName, strMissatge, "Dades");
	}

	/** Avisa a l'usuari que el seu formulari s'ha rebut, amb el primer text de confirmació que li correspon */
	public static String getTextConfirmation(HttpServletRequest request, HttpSession sesion, ServletContext application, Integer idFormulari) throws Exception {
		String strEmail = request.getParameter("Email") == null ? "" : request.getParameter("Email");
		String txtConfirmationEmail = "";
		String strSubject = "";
		String[][] arrText = (String[][]) application.getAttribute(FormData.getFormulari(idFormulari) + "-ArrTextEmailConfirmacio");
		// Rule rows are {condition, body, subject}, and the loop stops at the first row that
		// matches, so row order is priority. Example: rows "Idioma=en" and "" with Idioma=ca: the
		// first fails its equality and the empty condition of the second matches.
		for (int i = 0; !strEmail.equals("") && arrText != null && i < arrText.length && txtConfirmationEmail.equals(""); i++) {
			// Condició "camp=valor", "camp" (camp omplert) o buida (sempre)
			String[] arrCondicio = arrText[i][0].split("=");
			// A condition without '=' splits to one piece and then only requires the named field
			// to be non-empty.
			String strField = request.getParameter(arrCondicio[0]) == null ? "" : request.getParameter(arrCondicio[0]);
			if (arrText[i][0].equals("") || (arrCondicio.length > 1 ? strField.equals(arrCondicio[1]) : !strField.equals(""))) {
				txtConfirmationEmail = arrText[i][1];
				strSubject = arrText[i][2];
			}
		}
		// No matching rule means no confirmation, reported as "" just like a send without error.
		if (txtConfirmationEmail.equals("")) {
			return "";
		}
		txtConfirmationEmail = Config.getConfirmationData(request, txtConfirmationEmail, sesion, idFormulari);
		String sendDataConfirmationStyle = request.getParameter("sendDataConfirmationStyle") == null ? "" : request.getParameter("sendDataConfirmationStyle");
		String sendDataConfirmation = request.getParameter("sendDataConfirmation") == null ? "" : request.getParameter("sendDataConfirmation");
		// Both flags must be "SI", in any letter case, before the header, the HTML table of fields
		// and the footer are added.
		if (sendDataConfirmationStyle.toUpperCase().equals("SI") && sendDataConfirmation.toUpperCase().equals("SI")) {
			txtConfirmationEmail = Utils.getValue("ConfirmationEmailTemplate.Header") + txtConfirmationEmail + getDadesFormulariConfirmation(request, "SI", idFormulari) + Utils.getValue("ConfirmationEmailTemplate.Footer");
		}
		// Without EmailConfirmacio the sender is empty; a posted code that does not decrypt
		// throws.
		String strEmailConfirmation = request.getParameter("EmailConfirmacio") == null ? "" : StringCrypto.decrypt(request.getParameter("EmailConfirmacio"));
		return sendMail(strEmail, strEmailConfirmation, strSubject, txtConfirmationEmail, "EmailConfirmacio");
	}

	/** Dades del formulari: primer les generals, en l'ordre de DadesGenerals, i després les específiques */
	public static StringBuffer getDadesFormulariConfirmation(HttpServletRequest request, String ishtml, int idFormulari) throws Exception {
		// A parameter named prefix + field holds the label shown for field; the label parameters
		// themselves are skipped by the indexOf test below.
		String strPrefix = Utils.getValue("prefixHiddenFieldsLabels");
		StringBuffer strGenerals = new StringBuffer();
		StringBuffer strEspecifiques = new StringBuffer();
		String[] arrDadesGenerals = Utils.getValue("DadesGenerals").split("-");
		// One pass per configured general field, then a last pass: pass i keeps the parameter
		// whose upper-cased name equals entry i, so generals follow the configured order whatever
		// the request order, and the last pass keeps what is neither general nor internal.
		// "NOM-COGNOMS" gives three passes.
		for (int i = 0; i <= arrDadesGenerals.length; i++) {
			Enumeration<?> paramNames = request.getParameterNames();
			while (paramNames.hasMoreElements()) {
				String strFieldName = (String) paramNames.nextElement();
				boolean bGeneral = i < arrDadesGenerals.length && arrDadesGenerals[i].equals(strFieldName.toUpperCase());
				boolean bEspecifica = i == arrDadesGenerals.length && !Utils.isDadaGeneral(strFieldName) && !Utils.isDadaInterna(strFieldName);
				String[] strParamValue = request.getParameterValues(strFieldName);
				if ((bGeneral || bEspecifica) && strFieldName.indexOf(strPrefix) == -1 && !strParamValue[0].equals("")) {
					String strLabel = request.getParameter(strPrefix + strFieldName) == null ? strFieldName : Utils.getStringAsUTF8(request.getParameter(strPrefix + strFieldName));
					String strValor = "";
					for (int m = 0; m < strParamValue.length; m++) {
						// Values join with ';', so CPN1 and CPN2 give "CPN1;CPN2"; a numeric
						// SECTOR value is replaced by its sector text.
						strValor += (m > 0 ? ";" : "") + (strFieldName.toUpperCase().equals("SECTOR") && Utils.isInteger(strParamValue[m]) ? FormData.getTxtSector(strParamValue[m]) : Utils.getStringAsUTF8(strParamValue[m]));
					}
					(bGeneral ? strGenerals : strEspecifiques).append(ishtml.equals("SI")
							? "<tr><td width=\"251\" height=\"20\" style=\"text-align:left;font:12px Arial, Helvetica, sans-serif;\"><strong>" + strLabel + "</strong></td><td style=\"text-align:left;font:12px Arial, Helvetica, sans-serif;\">" + StringEscapeUtils.escapeHtml(strValor) + "</td></tr>"
							: "\n\n" + strLabel + ": " + strValor);
				}
			}
		}
		StringBuffer strDades = new StringBuffer();
		if (ishtml.equals("SI")) {
			strDades.append("<br/><br/><strong style=\"color:#ee7700; font-size:16px;\">" + FormData.getFormulari(idFormulari) + ":</strong><br /><br /><table>");
		}
		// Generals precede specifics because each kind went into its own buffer.
		strDades.append(strGenerals).append(strEspecifiques);
		if (ishtml.equals("SI")) {
			strDades.append("</table>");
		}
		return strDades;
	}

	/** Envia un correu; "Dades" l'envia com a text, qualsevol altre tipus com a HTML. Retorna "" o el text de l'error */
	public static String sendMail(String recipient, String from, String strSubject, String strMissatge, String strTipus) {
		return com.wellatec.forms.multipart.Send.sendMailConfirmation(recipient, from, strSubject, strMissatge, strTipus);
	}

	/** Correu de confirmació de les entrevistes */
	public static String sendMailEntrevistes(String recipient, String from, String strSubject, String strMissatge, String strTipus) {
		return sendMail(recipient, from, strSubject, strMissatge, strTipus);
	}
}
