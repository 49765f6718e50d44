package com.wellatec.forms.utils;

import com.wellatec.forms.bbdd.Connect;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;

/**
 * Classe encarregada de consultar en la base de
 * dades la informació del codi postal
 * 
 */
@SuppressWarnings("serial")
public final class CodiPostal extends HttpServlet {

	/**
	 * Variable per poder inicialitzar el serialVersionUID
	 */
	private static final long serialVersionUID = 1L;
	
	// Obtinc el Logger
	private static final Logger logger = Logger.getLogger(CodiPostal.class);
	
	/**
	 * Metode doPost per consultar el codi postal
	 * 
	 * @param request HttpServletRequest
	 * @param response HttpServletResponse
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		request.setCharacterEncoding("UTF-8");
		// Obtinc el parametre CodiPostal
		String sCodiPostal = (request.getParameter("CodiPostal") == null ? "" : request.getParameter("CodiPostal")); 
		// Prefix de província del codi postal
		String iCodi = sCodiPostal.length() >= 2 ? sCodiPostal.substring(0, 2) : ""; 
		// Cerco el sufix del label
		String slocale = (request.getParameter("locale") == null ? "" : request.getParameter("locale"));
		if(slocale.equals("Castellà"))
			slocale = "o";
		else
			slocale = "";
		
		// Only postal codes starting 08, 17, 25 or 43 are looked up; others get an empty response.
		if (iCodi.equals("08")||iCodi.equals("17")||iCodi.equals("25")||iCodi.equals("43")) {
			try (Connection conn = Connect.oracle()) {
				// Indico que el format el paso en utf-8 per poder captar strings amb accents
	        	response.setContentType("text/html;charset=UTF-8");
	        	PrintWriter out = response.getWriter();
	        	
	        	// Cercar en la base de dades el codi postal
	        	String cMunicipi = "";
	        	String cComarca = "";
	        	String SqlCerca = "SELECT Distinct MUNICIPI, COMARCA FROM FM_CODIPOSTAL " +
	        			"WHERE CODIPOSTAL LIKE ? " +
	        			"ORDER BY MUNICIPI, COMARCA";
	        	PreparedStatement stmt = conn.prepareStatement(SqlCerca, ResultSet.TYPE_SCROLL_INSENSITIVE,
	                    ResultSet.CONCUR_READ_ONLY); 
	        	// The code is used as a LIKE pattern with no wildcard added, so it must match
	        	// whole unless it brings its own.
	        	stmt.setString(1, sCodiPostal);
	        	stmt.execute();
	        	ResultSet result = stmt.getResultSet();
	        	// The row count comes from moving to the last row, hence the scrollable result
	        	// set; beforeFirst then rewinds for the loop.
	        	result.last();
	        	int iRows = result.getRow();
	        	
	        	// Si existeixen més d'un resultat
	        	if(iRows>1) {
	        		result.beforeFirst();
	        		
	        		// Construeixo el select del Municipi
	        		cMunicipi += "<div id=\"Municipi-info\">\n";
	        		cMunicipi += "<label for=\"Municipi\"><span>Municipi"+slocale+"</span><em>*</em></label>\n";
	        		cMunicipi += "<select id=\"Municipi\" name=\"Municipi\" class=\"required\" tabindex=\"5\" onchange=\"ChangeMunicipi(this)\">\n";
	        		cMunicipi += "<option value=\"\" selected=\"selected\">Trieu una opció</option>\n";
	        		
	        		while (result.next()) {
	        			String sMunicipi = StringEscapeUtils.escapeHtml(result.getString("MUNICIPI"));
	        			cMunicipi += "<option value=\""+sMunicipi+"\">"+sMunicipi+"</option>\n";
	        		}
	        		
	        		cMunicipi += "</select>\n</div>\n";
	        		cComarca = "<div id=\"Comarca-info\">"+
	        					"<label for=\"Comarca\"><span>Comarca</span><em>*</em></label>\n"+
	        					"<input type=\"text\" id=\"Comarca\" name=\"Comarca\" value=\"\" tabindex=\"6\" readonly=\"readonly\"/>\n"+
	        					"</div>";
	        		
	        	// Si s'obte un resultat
	        	} else if (iRows==1) {
	        		// Obtinc el municipi i la comarca
	        		String sMunicipi = StringEscapeUtils.escapeHtml(result.getString("MUNICIPI"));
	        		String sComarca = StringEscapeUtils.escapeHtml(result.getString("COMARCA"));
	        		
	        		// Construeixo el string del Municipi
	        		cMunicipi += "<div id=\"Municipi-info\">\n";
	        		cMunicipi += "<label for=\"Municipi\"><span>Municipi"+slocale+"</span><em>*</em></label>\n";
	        		cMunicipi += "<input type=\"text\" id=\"Municipi\" name=\"Municipi\" value=\"" + sMunicipi + "\" tabindex=\"5\" readonly=\"readonly\" />";
	        		cMunicipi += "</select>\n</div>\n";
	        		cComarca = "<div id=\"Comarca-info\">"+
		        				"<label for=\"Comarca\"><span>Comarca</span><em>*</em></label>\n"+
		        				"<input type=\"text\" id=\"Comarca\" name=\"Comarca\" value=\"" + sComarca + "\" tabindex=\"6\" readonly=\"readonly\" />\n"+
		        				"</div>";
		        		
	        	} 
	        	
	        	// Si hi ha resultats
	        	if(!cMunicipi.equals("")||!cComarca.equals("")) {
		        	// Envio el resultat
		        	out.println(cMunicipi+cComarca);	
	        	}
	        	
	        	logger.info("utils.CodiPostal - Cercant codi postal");
	        	
	        	// Tanco els resultats
	        	result.close();
				// tanco el statement
				stmt.close();
				out.close();
			} catch (Exception e) {
				logger.error("utils.CodiPostal - Error cercant valors codi postal: " + e.getMessage());
			}			
		}
	}
}
