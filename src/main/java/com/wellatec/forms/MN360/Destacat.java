/*
 * Writes an HTML list of upcoming open sessions for subtype 16 in date order. Each item is a link
 * to the configured form URL and title, with its date and town. A cap based on distinct dates and
 * rows printed limits the list length, and failures are only logged.
 */
package com.wellatec.forms.MN360;

import com.wellatec.forms.bbdd.Connect;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public final class Destacat extends HttpServlet {
    private static final long serialVersionUID = 1L;
	private static final Logger logger = Logger.getLogger("Destacat.java");
	private static final Integer idSubtipus = 16;
	
	public void doPost(final HttpServletRequest request,final HttpServletResponse response) {

		try (Connection conn = Connect.oracle()) { 
			
			request.setCharacterEncoding("UTF-8");
			response.setContentType("text/html;charset=UTF-8");
			
			final PrintWriter out = response.getWriter();
			Statement stmt = conn.createStatement();
									
			// Keeps only open sessions dated after SYSDATE. Ordering by DATA puts rows of the same
			// day next to each other, which the distinct-date counter relies on.
			final String sqlCerca = "SELECT TO_CHAR(DATA,'dd/mm/yyyy') AS DataJornada, POBLACIO FROM FM_SESSIONS, FM_ENTITATS " +
					" WHERE FM_SESSIONS.IDENTITAT = FM_ENTITATS.IDENTITAT AND FM_ENTITATS.IDSUBTIPUS = FM_SESSIONS.IDSUBTIPUS AND FM_SESSIONS.IDSUBTIPUS="+idSubtipus+" AND ESTAT LIKE 'Obert' AND fm_sessions.data > SYSDATE " +
					"ORDER BY DATA";

			final ResultSet result = stmt.executeQuery(sqlCerca);
			
			String strData = ""; 
			// iData counts distinct dates seen, including the current row; iSessio counts items
			// already printed.
			int iData = 0;
			int iSessio = 0;
			
			while(result.next()) { 

				if (!strData.equals(result.getString("DataJornada"))) {
					strData = result.getString("DataJornada");
					iData++;
				}
				
				// Listing stops at a row from the fourth or a later date once six items have been
				// printed. With dates A,A,B,C,C,C,D, six items are printed and D is cut off. If
				// the first three dates hold ten sessions, all ten are printed before the cut.
				if (iData >= 4 && iSessio >= 6) {
					break;
				}
				
				// Every item links to the same form URL without a session id.
				out.println("<li><a href=\"" + UtilsMN360.getValue("360MN-urlform") + "\" title=\"" + UtilsMN360.getValue("360MN-title") + "\">" + result.getString("DataJornada") + " - " + result.getString("POBLACIO") + "</a></li>");
				iSessio++;
			}
			
			logger.info("MN360.Destacat - Mostrant jornades");
			
			stmt.close();
			
			out.close();
	    	
	    } catch (final Exception e) {
	    	logger.error("MN360.Destacat - Error mostrant jornades: " + e.getMessage());
	    }
	}		
}
