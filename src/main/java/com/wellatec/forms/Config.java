/*
 * Fills placeholders in a confirmation text with values taken from request parameters, the
 * session, form metadata and the current date. Values from request parameters are HTML-escaped
 * before they are inserted. getConfirmationData runs a fixed sequence of replacements, and some of
 * them apply only to form ids read from configuration. Any exception is only logged, so the method
 * returns the text as it stood when the failing step was reached. The code placeholders need the
 * session attribute codiFormulari to have been set earlier in the request.
 */
package com.wellatec.forms;

import com.wellatec.forms.MN360.UtilsMN360;
import com.wellatec.forms.utils.FormData;
import com.wellatec.forms.utils.Formulari;
import com.wellatec.forms.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public class Config {
	private static final Logger logger = Logger.getLogger("Config.java");
	
	/**
	 * Read once when the class loads. A non-numeric configured value makes Integer.parseInt throw,
	 * and class initialisation fails.
	 */
	private static final Integer idQueixa = Integer.parseInt(Utils.getValue("acc10.idformulari.Queixes"));
	
	public static String getConfirmationData(HttpServletRequest request, String txtConfirmation, HttpSession sesion, Integer idFormulari){
		
		try{
			if (txtConfirmation.contains("%Nom%")){ 
				// If the parameter is absent, the placeholder is left in the text unchanged.
				if(request.getParameter("Nom")!=null){
					txtConfirmation = txtConfirmation.replace("%Nom%", escapeHtml(request.getParameter("Nom")));	
				}
			}
			if (txtConfirmation.contains("%Primer Cognom%")){
				if(request.getParameter("Cognoms") != null){
					txtConfirmation = txtConfirmation.replace("%Primer Cognom%", escapeHtml(request.getParameter("Cognoms")));
				}
			}
			if (txtConfirmation.contains("%Acte Agenda%")){
				Formulari dades = new Formulari(idFormulari);
				txtConfirmation = txtConfirmation.replace("%Acte Agenda%", dades.getTitol());
			}
			if (txtConfirmation.contains("%data de l'enviament%")){
				SimpleDateFormat dDataHora = new SimpleDateFormat("dd-MM-yyyy");			
				// The day is kept as text, so a leading zero survives, for example "05". The month
				// "03" is parsed to 3 for Utils.getNomMes, giving "05 <month name> de <year>".
				String iDia = dDataHora.format(new Date()).split("-")[0];
				Integer iMes = Integer.parseInt(dDataHora.format(new Date()).split("-")[1]);
				Integer iAny = Integer.parseInt(dDataHora.format(new Date()).split("-")[2]);
				txtConfirmation = txtConfirmation.replace("%data de l'enviament%", iDia + " " + Utils.getNomMes(iMes) + " de " + iAny);
			}
			if (idFormulari.equals(idQueixa)){
				// For the complaints form, the suggestion placeholder is replaced whenever the
				// complaint one is absent. If that parameter is missing, escapeHtml returns null
				// and replace throws into the catch.
				if (txtConfirmation.contains("%Detall de la reclamació%")){
					txtConfirmation = txtConfirmation.replace("%Detall de la reclamació%", escapeHtml(request.getParameter("Reclamacio")));
				}else{
					txtConfirmation = txtConfirmation.replace("%Detall del suggeriment%", escapeHtml(request.getParameter("Suggeriment")));
				}
			}
			if (txtConfirmation.contains("SIOE-AAMMDD-XXXX")){
				// Both code placeholders take the same session value. A null attribute makes
				// replace throw, and the remaining steps are skipped.
				txtConfirmation = txtConfirmation.replace("SIOE-AAMMDD-XXXX", (String)sesion.getAttribute("codiFormulari"));
			}
			if (txtConfirmation.contains("-XXXXXXX-")){
				txtConfirmation = txtConfirmation.replace("-XXXXXXX-", (String)sesion.getAttribute("codiFormulari"));
			}
			
			if (FormData.getSubtipus(idFormulari).equals(Form.idSubtipusSessio360MN) || FormData.getSubtipus(idFormulari).equals(Form.idSubtipusEnquesta360MN)){
				// A missing Sessio parameter is passed to UtilsMN360 as an empty string.
				String idSessio = request.getParameter("Sessio")==null?"":request.getParameter("Sessio");
				txtConfirmation = UtilsMN360.getTxtConfirmationEmail(idSessio, txtConfirmation);
			}
			
			if(idFormulari.equals(Integer.parseInt(Utils.getValue("acc10.idformulari.XAF")))
				 || idFormulari.equals(Integer.parseInt(Utils.getValue("acc10.idformulari.XPT")))){
				
				// The entity data is split on commas; index 0 is used as the phone and index 1 as
				// the mail. A result with fewer than two fields throws when a placeholder needs
				// the missing index.
				String[] entitatInfo = FormData.getEntitatData(request.getParameter("Entitat"), idFormulari).split(",");
				
				if (txtConfirmation.contains("%NOMENTITAT%") && request.getParameter("Entitat") != null){ 
					txtConfirmation = txtConfirmation.replace("%NOMENTITAT%", escapeHtml(request.getParameter("Entitat")));	
				}
				if (txtConfirmation.contains("%TELEFONENTITAT%")){
					txtConfirmation = txtConfirmation.replace("%TELEFONENTITAT%", entitatInfo[0]);
				}
				if (txtConfirmation.contains("%MAILENTITAT%")){
					txtConfirmation = txtConfirmation.replace("%MAILENTITAT%", entitatInfo[1]);
				}
				
			}
			logger.info("Config.getConfirmationData - Text modificat correctament");
			
		}catch(Exception e){
			logger.error("Config.getConfirmationData - Error modificant text: " + e.getMessage());
		}	
		return txtConfirmation;
		
	}
	
	/**
	 * Escapes characters one at a time, so entities it has just inserted are never escaped again.
	 * For example, Tom & "Jo" becomes Tom &amp; &quot;Jo&quot;. Null passes through as null.
	 */
	private static String escapeHtml(String text){
		if (text == null){
			return null;
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (char c : text.toCharArray()){
			switch (c){
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
