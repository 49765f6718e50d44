/*
 * Writes HTML table rows for sessions of the configured subtype, choosing the layout from the type
 * parameter. listItems lists open and closed sessions with striped rows. Closed sessions are plain
 * text marked as sold out, and open ones link each cell to the form with their idSessio. Any other
 * type lists only open sessions as radio-button rows and pre-checks the one whose id equals
 * idSessio. Both layouts hide sessions whose day is not after the current time, and errors are
 * only logged.
 */
package com.wellatec.forms.MN360;

import com.wellatec.forms.bbdd.Connect;
import com.wellatec.forms.utils.Utils;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public final class Sessions extends HttpServlet {
    private static final long serialVersionUID = 1L;
    private static final Logger logger = Logger.getLogger("Sessions.java");
    /**
     * Read once when the class is initialised. A value that does not parse as an integer makes
     * Integer.parseInt throw, so the servlet class cannot load.
     */
    public static final Integer idSubtipus = Integer.parseInt(Utils.getValue("acc10.formulari.Sessio360MN.idSubtipus"));
    
	public void doPost(final HttpServletRequest request,final HttpServletResponse response) {
		// Missing parameters default to an empty string, so the later equals calls never see null,
		// and an empty type selects the radio-button layout.
		final String idSessio = (request.getParameter("idSessio") == null ? "" : request.getParameter("idSessio"));
		final String typeTable = (request.getParameter("type") == null ? "" : request.getParameter("type"));

		try (Connection conn = Connect.oracle()) { 
			request.setCharacterEncoding("UTF-8");
			response.setContentType("text/html;charset=UTF-8");
	        
			final PrintWriter out = response.getWriter();
			Statement stmt = conn.createStatement();
	      
			// Each row's date is rebuilt as dd-MM-yyyy 00:00:00 and compared with this instant.
			// Neither query filters by date, so past sessions are dropped only here.
			final SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
			Date dToday = new Date();
			
			if (typeTable.equals("listItems")) {
				final String SqlCerca = "SELECT IDSESSIO,TO_CHAR(DATA,'dd-mm-yyyy') AS DataCompare, TO_CHAR(DATA,'dd/mm/yyyy') AS DataJornada, POBLACIO,HORAINICI, HORAFI, ENTITAT, ESTAT, TEXTDESTACAT " +
						" FROM FM_SESSIONS, FM_ENTITATS WHERE FM_SESSIONS.IDENTITAT = FM_ENTITATS.IDENTITAT AND FM_ENTITATS.IDSUBTIPUS = FM_SESSIONS.IDSUBTIPUS AND FM_SESSIONS.IDSUBTIPUS="+idSubtipus+" "+
						"AND (ESTAT LIKE 'Obert' OR ESTAT LIKE 'Tancat') " +
						"ORDER BY DATA";

				final ResultSet result = stmt.executeQuery(SqlCerca);
				// Counts only rows actually shown, so the senar class falls on the 2nd, 4th and
				// later visible rows regardless of hidden ones.
				int iMostraResultat = 0;
				while(result.next()) { 
					final String strData = result.getString("DataCompare")+" 00:00:00";
					final Date dData = df.parse(strData);

		     		final String strTextDestacat = (result.getString("TEXTDESTACAT") == null ? "" : result.getString("TEXTDESTACAT"));

		     		// Midnight of the session day must be later than now, so today's sessions are
		     		// hidden. At 10:00 on day N, a day-N session gives 00:00 of day N, which is
		     		// earlier, and is skipped; a day N+1 session is shown.
		     		if (dData.compareTo(dToday)>0) {
		     			
		     			String strEstil = "";
		     			if(iMostraResultat%2!=0){
		     				strEstil = "class=\"senar\"";
		     			}
		     			
		     			final String id = result.getString("IDSESSIO");
		     			
		     			// Exact match on Tancat: closed sessions get no links and a fixed sold-out
		     			// note.
		     			if(result.getString("ESTAT").equals("Tancat")) {
		     				out.println("<tr " + strEstil + ">" + "<td>" + result.getString("DataJornada") + "</td>" + "<td>" + result.getString("POBLACIO") + "</td>" + 
		     						"<td>" + result.getString("HORAINICI") + " a " + result.getString("HORAFI") + 
		     						"</td>" + "<td>" + result.getString("ENTITAT"));
		     				if(!strTextDestacat.equals("")) {
		     					out.println("<br /><span class=\"destacat-jornades\">" + strTextDestacat + "</span>");
		     				}
		     				out.println("<br /><span class=\"info-jornades\">Places exhaurides</span>");
		     				out.println("</td></tr>");
		     			} else {
		     				// All four cells carry the same link with the session id, so any cell
		     				// leads to the form for that session.
		     				out.println("<tr " + strEstil + ">" + "<td><a title=\"" + UtilsMN360.getValue("360MN-title") + "\" href=\"" + UtilsMN360.getValue("360MN-urlform") + "?idSessio=" + id + "\">" + result.getString("DataJornada") + "</a></td>" +
		     						"<td><a title=\"" + UtilsMN360.getValue("360MN-title") + "\" href=\"" + UtilsMN360.getValue("360MN-urlform") + "?idSessio=" + id + "\">" + result.getString("POBLACIO") + "</a></td>" + 
		     						"<td><a title=\"" + UtilsMN360.getValue("360MN-title") + "\" href=\"" + UtilsMN360.getValue("360MN-urlform") + "?idSessio=" + id + "\">" + result.getString("HORAINICI") + " a " + result.getString("HORAFI") + "</a></td>" + 
		     						"<td><a title=\"" + UtilsMN360.getValue("360MN-title") + "\" href=\"" + UtilsMN360.getValue("360MN-urlform") + "?idSessio=" + id + "\">" + result.getString("ENTITAT") + "</a>");
		     				if(!strTextDestacat.equals("")) {
		     					out.println("<br /><span class=\"destacat-jornades\">" + strTextDestacat + "</span>");
		     				}
		     				
		     				out.println("</td></tr>");
		     			}	
		     				
		     			iMostraResultat++;
		     		}	
				}
			} else {
		 		// ESTAT is not selected because only open sessions are listed here.
		 		final String SqlCerca = "SELECT IDSESSIO,TO_CHAR(DATA,'dd-mm-yyyy') AS DataCompare, TO_CHAR(DATA,'dd/mm/yyyy') AS DataJornada, POBLACIO,HORAINICI, HORAFI, ENTITAT, TEXTDESTACAT " +	
		 				" FROM FM_SESSIONS, FM_ENTITATS WHERE FM_SESSIONS.IDENTITAT = FM_ENTITATS.IDENTITAT AND FM_ENTITATS.IDSUBTIPUS = FM_SESSIONS.IDSUBTIPUS AND FM_SESSIONS.IDSUBTIPUS="+idSubtipus+" "+
				 		"AND ESTAT LIKE 'Obert' " +
		 				"ORDER BY DATA";
		 		
		 		final ResultSet result = stmt.executeQuery(SqlCerca);
		 		while(result.next()) { 
		 			final String strData = result.getString("DataCompare")+" 00:00:00";
		 			final Date dData = df.parse(strData);

		     		if (dData.compareTo(dToday)>0) {

		     			String strCheck = "";
		     			// String comparison of the request id with IDSESSIO decides which radio is
		     			// pre-checked.
		     			if (idSessio.equals(result.getString("IDSESSIO"))) {
		     				strCheck ="checked";
		     			}
		     			final String strTextDestacat = (result.getString("TEXTDESTACAT") == null ? "" : result.getString("TEXTDESTACAT"));
		     				// The radio group is named Sessio, the parameter name the MN360
		     				// ValidaCIF servlet reads, and each button's id and value are the
		     				// session id.
		     				out.println("<tr><td style=\"padding:0.4em 0;text-align:center;\"><input type=\"radio\" id=\"" + result.getString("IDSESSIO") + "\" name=\"Sessio\" value=\"" + result.getString("IDSESSIO") + "\" tabindex=\"\" " + strCheck + " />" +
		     						"</td>" + "<td>" + result.getString("DataJornada") + "</td>" + "<td>" + result.getString("POBLACIO") + "</td>" + "<td>" + result.getString("HORAINICI") + " a " + result.getString("HORAFI") + 
		     						"</td>" + "<td>" + result.getString("ENTITAT"));
		     				if(!strTextDestacat.equals("")) {
		     					out.println("<br /><span class=\"destacat-jornades\">" + strTextDestacat + "</span>");
		     				}
		     			out.println("</td></tr>");
		     		}	
		 		}
			}
			
			logger.info("MN360.Sessions - Mostrant jornades");
			
			stmt.close();
			
			out.close();

		} catch (final Exception e) {
			logger.error("MN360.Sessions - Error mostrant jornades: " + e.getMessage());
		}
	}		
}
