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
 * dades el nom de l'entitat a partir del CIF
 * 
 */
@SuppressWarnings("serial")
public final class CIFExists extends HttpServlet {

	/**
	 * Variable per poder inicialitzar el serialVersionUID
	 */
	private static final long serialVersionUID = 1L;
	
	// Obtinc el Logger
	private static final Logger logger = Logger.getLogger(CIFExists.class);
	
	/**
	 * idFormulari del formulari d'entitats
	 */
	private static final Integer idEntitatForm = Integer.parseInt(Utils.getValue("acc10.idformulari.Entitats"));
	
	/**
	 * Metode doPost per consultar el CIF
	 * 
	 * @param request HttpServletRequest
	 * @param response HttpServletResponse
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		request.setCharacterEncoding("UTF-8");
		// Obtinc el parametre CIF
		String sCIF = (request.getParameter("CIF") == null ? "" : request.getParameter("CIF")); 
			
		// A missing CIF parameter becomes an empty string, which is still searched and normally
		// answers "ko".
		try (Connection conn = Connect.oracle()) {
			// Indico que el format el paso en utf-8 per poder captar strings amb accents
        	response.setContentType("text/html;charset=UTF-8");
        	PrintWriter out = response.getWriter();
        	
        	// Cercar en la base de dades l'entitat amb aquest CIF
        	String strLabel = "";
        	// The entity name is the specific field '01-ENTITAT' of general data submitted through
        	// the entities form with this NIF.
        	String SqlCerca = "SELECT valorcamp FROM fm_dadesespecifiques " +
        						"WHERE iddadesgenerals in (" +
        						"	SELECT iddadesgenerals FROM FM_DADESGENERALS " +
        						"	WHERE NIF = ? " +
        						"	AND idformulari=" + idEntitatForm + ") " +
        						"and nomcamp='01-ENTITAT'";
        	PreparedStatement stmt = conn.prepareStatement(SqlCerca, ResultSet.TYPE_SCROLL_INSENSITIVE,
                    ResultSet.CONCUR_READ_ONLY); 
        	stmt.setString(1, sCIF);
        	stmt.execute();
        	ResultSet result = stmt.getResultSet();
        	// Jumping to the last row lets getRow() give the row count; that needs the
        	// scroll-insensitive result set requested above.
        	result.last();
        	// With several matches the cursor stays on the last row, so the name shown comes from
        	// the last match.
        	if(result.getRow()>0) {
        		strLabel = "<label><span class=\"entity-name\">" + StringEscapeUtils.escapeHtml(result.getString("valorcamp")) + "</span>";
        		strLabel += "</label>\n";
        		strLabel += "<input type=\"hidden\" id=\"99-nom-entitat\" name=\"99-nom-entita\" ";
        		// Single quotes are doubled before HTML escaping, so the hidden field carries the
        		// SQL-style quoted name.
        		strLabel += "value=\""+StringEscapeUtils.escapeHtml(result.getString("valorcamp").replace("'", "''"))+"\">";
	        	strLabel += "\n";
        	} else
        		strLabel = "ko";
        	
	        // Envio el resultat
        	out.print(strLabel);
        	logger.info("utils.CIFExists - Cercant CIF");
        	
        	// Tanco els resultats
        	result.close();
			// tanco el statement
			stmt.close();
			out.close();
		} catch (Exception e) {
			logger.error("utils.CodiPostal - Error cercant valors CIF: " + e.getMessage());
		}
	}

}
