/*
 * Builds the text of a registration confirmation from a multipart form. getConfirmationData fills
 * placeholders in a template with the user's name, surname and the current date. For the ConnectEU
 * form, it also inserts the activity list produced by getActivitatsConnectEU. Both methods log and
 * swallow exceptions and return whatever text they have at that point.
 */
package com.wellatec.forms.multipart;

import com.wellatec.forms.utils.FormData;
import com.wellatec.forms.utils.Utils;
import com.oreilly.servlet.MultipartRequest;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

/** 
 * Processa el missatge de text i crea la estructura de l'email
 */
public class Config {
	
    private static final Logger logger = Logger.getLogger("Config.java");
	
	/** Prepara el llistat d'activitats de ConnectEU que l'usuari trieu al formulari
	 * 
	 * @param request - dades del formulari
	 * @return llistat d'activitats
	 * @throws SQLException
	 */
	public static String getActivitatsConnectEU(MultipartRequest request) throws SQLException {
		String strMissatge = "";
		StringBuffer strText = null;
		try {
			strText = new StringBuffer();
			// For the plenary session the fixed parameter name is the lookup key. For the other
			// blocks below, the submitted value itself is the key, and each result is wrapped in a
			// paragraph.
			String strPlenaria = request.getParameter("9_30_plenaria")==null ? "" : request.getParameter("9_30_plenaria");
			if (!strPlenaria.equals("")) {
				strText.append(Utils.getValueConnectEU("9_30_plenaria"));
			}
			String strBlocI = request.getParameter("BlocI")==null ? "" : request.getParameter("BlocI");
			if (!strBlocI.equals("")) {
				strText.append("<p>" + Utils.getValueConnectEU(strBlocI) + "</p>");
			}
			String strBlocII = request.getParameter("BlocII")==null ? "" : request.getParameter("BlocII");
			if (!strBlocII.equals("")) {
				strText.append("<p>" + Utils.getValueConnectEU(strBlocII) + "</p>");
			}
			String strBlocIII = request.getParameter("BlocIII")==null ? "" : request.getParameter("BlocIII");
			if (!strBlocIII.equals("")) {
				strText.append("<p>" + Utils.getValueConnectEU(strBlocIII) + "</p>");
			}
			String strDinar = request.getParameter("Dinar")==null ? "" : request.getParameter("Dinar");
			if (!strDinar.equals("")) {
				strText.append("<p>" + Utils.getValueConnectEU(strDinar) + "</p>");
			}
			String strBlocIV = request.getParameter("BlocIV")==null ? "" : request.getParameter("BlocIV");
			if (!strBlocIV.equals("")) {
				strText.append("<p>" + Utils.getValueConnectEU(strBlocIV) + "</p>");
			}
			String strHorizon = request.getParameter("Horizon")==null ? "" : request.getParameter("Horizon");
			if (!strHorizon.equals("")) {
				strText.append("<p>" + Utils.getValueConnectEU(strHorizon) + "</p>");
			}
			String strTancament = request.getParameter("Tancament")==null ? "" : request.getParameter("Tancament");
			if (!strTancament.equals("")) {
				strText.append("<p>" + Utils.getValueConnectEU(strTancament) + "</p>");
			}
			// Entrevistes
			final String[] strEntrevistes = request.getParameterValues("entrevistes");
			if (strEntrevistes != null) {
				for (int i=0; i<strEntrevistes.length; i++) {				
					strText.append("<p>" + Utils.getValueConnectEU(strEntrevistes[i]) + "</p>");
				}
			}
			// The "Sessions" heading is prepended only when at least one activity was added, so a
			// form with nothing selected yields "".
			if (!strText.toString().equals("")) {
				strMissatge = Utils.getValueConnectEU("Sessions") + strText.toString();
			}
			logger.info("ConnectEU.getActivitats - Cercant activitats");
		}
		catch (Exception e) {
			logger.error("ConnectEU.getActivitats - Error cercant activitats: " + e.getMessage());
		}
		finally {
			// Esborrem el strText quan ja no el necessitem
			strText = null;
		}
		return strMissatge;
	}

	/**
	 * Modifiquem el text per afegir les dades d'usuari
	 * 
	 * @param request - dades multipart
	 * @param txtConfirmation - text de confirmació
	 * @param idFormulari - codi del formulari
	 * @return text modificat
	 * @throws SQLException
	 */
	public static String getConfirmationData(MultipartRequest request, String txtConfirmation, Integer idFormulari) throws SQLException {
		
		try {
			// Nom de l'usuari
			if (txtConfirmation.contains("%Nom%") && request.getParameter("Nom") != null) {
				txtConfirmation = txtConfirmation.replace("%Nom%", request.getParameter("Nom"));
			}
			// 1r cognom
			if (txtConfirmation.contains("%Primer Cognom%") && request.getParameter("Cognoms") != null) {
				txtConfirmation = txtConfirmation.replace("%Primer Cognom%", request.getParameter("Cognoms"));
			}
			// Data d'enviament
			if (txtConfirmation.contains("%data de l'enviament%")) {
				// The formatted date is split on "-". The day stays as text, keeping any leading
				// zero such as "07". The month is parsed (for example "11" to 11) and turned into
				// a name by Utils.getNomMes. The year is parsed to an int, giving "07 <month name>
				// de <year>".
				SimpleDateFormat dDataHora = new SimpleDateFormat("dd-MM-yyyy");
				String iDia = dDataHora.format(new Date()).split("-")[0];
				Integer iMes = Integer.parseInt(dDataHora.format(new Date()).split("-")[1]);
				Integer iAny = Integer.parseInt(dDataHora.format(new Date()).split("-")[2]);
				txtConfirmation = txtConfirmation.replace("%data de l'enviament%",iDia + " " + Utils.getNomMes(iMes) + " de " + iAny);
			}
			// Activitats ConnectEU seleccionades
			if (idFormulari.equals(FormData.getIdFormulari(Form.ConnectEU))) {
				txtConfirmation = txtConfirmation.replace("%CONNECTEU%",getActivitatsConnectEU(request));
			}
			logger.info("Config.getConfirmationData - Text modificat correctament");
		}
		catch (Exception e) {
			logger.error("Config.getConfirmationData - Error modificant text: " + e.getMessage());
		}
		
		return txtConfirmation;
	}
	
}
