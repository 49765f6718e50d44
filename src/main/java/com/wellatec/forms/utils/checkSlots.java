/*
 * Servlet that checks whether up to three chosen interview slots, given by slot id in the
 * selected1 to selected3 parameters, still have places in FM_ENTREVISTES_SLOTS. Each non-empty id
 * is checked with checkIndividualHour, and an empty one counts as available. When all pass, the
 * reply is a JSON status ok. Otherwise it is a status ko with one message per id from
 * getIndividualHourInfo, plus an items array built by getSlots.getSlotInfo from the same request,
 * so that request's filter parameters shape the listed slots. Each helper opens its own connection
 * per call.
 */
package com.wellatec.forms.utils;

import com.wellatec.forms.bbdd.Connect;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Servlet que comprova la disponibilitat de fins a 3 slots d'una franja horaria.
 * 
 */
public final class checkSlots extends HttpServlet {

	private static final long serialVersionUID = 1L;
	private static final Logger logger = Logger.getLogger(checkSlots.class);

	public void doPost(final HttpServletRequest request,
			final HttpServletResponse response) throws IOException {
		PrintWriter out = null;
		String slotInfo = "";

		try {
			request.setCharacterEncoding("UTF-8");
			response.setContentType("text/html;charset=UTF-8");
			out = response.getWriter();

			String sselected1 = request.getParameter("selected1") == null ? "" : request.getParameter("selected1");
			String sselected2 = request.getParameter("selected2") == null ? "" : request.getParameter("selected2");
			String sselected3 = request.getParameter("selected3") == null ? "" : request.getParameter("selected3");
			
			// Each call opens a connection. Up to three lookups run here, and up to three more
			// plus the slot listing when the check fails.
			boolean checkOne = sselected1.equals("") ? true : checkIndividualHour(sselected1); 
			boolean checkTwo = sselected2.equals("") ? true : checkIndividualHour(sselected2); 
			boolean checkThree = sselected3.equals("") ? true : checkIndividualHour(sselected3); 

			if(checkOne && checkTwo && checkThree){
				slotInfo = "{\"status\": \"ok\"}";
			} else {
				// error1 to error3 hold "hour#office name#acronym" for a slot found with no places
				// left. They are empty when the slot has places, is not found, or the lookup
				// fails.
				slotInfo = " {\"status\": \"ko\"," +
								"\"message\": {" +								
								"\"error1\": \""+getIndividualHourInfo(sselected1)+"\"," +
								"\"error2\": \""+getIndividualHourInfo(sselected2)+"\"," +
								"\"error3\": \""+getIndividualHourInfo(sselected3)+"\"" +
								"}," +
								"\"items\": [";
					// getSlotInfo ends every object with ",\n", and the last one is cut so the
					// array closes cleanly. An empty listing gives "items": [].
					slotInfo = slotInfo + getSlots.getSlotInfo(request);
					//Retirem l'última coma i salt de línia de l'array:
					if (slotInfo.endsWith(",\n")) slotInfo = slotInfo.substring(0, slotInfo.length() - 2);
					slotInfo = slotInfo + "]}";
				
			}
			
			out.println(slotInfo);
		
		} catch (UnsupportedEncodingException e) {
			// Errors are logged and nothing is printed, because the body is only written after all
			// checks have finished. The finally block still closes the writer.
			logger.error("utils.getSlots - UnsupportedEncodingException - Error cercant valors per omplenar els slots: " + e.getMessage());
		} catch (Exception e) {
			logger.error("utils.getSlots - Exception - Error cercant valors per omplenar els slots: " + e.getMessage());
		} finally {
			if (out != null)
				out.close();
		}

	}
	
	/**
	 * Returns "hour#name#acronym" from the slot row with the given ES_ID when its place count is
	 * exactly 0. It returns "" when the row has places, is missing, or the query fails. Because of
	 * the right join, a slot with no matching office still yields a row, and its null name and
	 * acronym print as "null".
	 */
	public static String getIndividualHourInfo(String id) {
		String retorn = "";
		try (Connection conn = Connect.oracle()) {
			
			ResultSet result = null;
			
	    	StringBuilder SqlCerca = new StringBuilder("SELECT FMES.ES_HORA, FMEO.EO_NOM, FMEO.EO_ACRONIM, FMES.ES_NUM_DISPONIBLE");
									SqlCerca.append(" FROM FM_ENTREVISTES_OFICINES FMEO RIGHT JOIN FM_ENTREVISTES_SLOTS FMES");
									SqlCerca.append(" ON FMEO.EO_ID = FMES.ES_EO_ID");
									SqlCerca.append(" WHERE FMES.ES_ID = ? ");
									SqlCerca.append("ORDER BY FMEO.EO_NOM, FMES.ES_HORA");
			
			// A scroll-insensitive result set lets last() move to the final row, and getRow() then
			// gives 0 when there are no rows. If several rows match, the one read is the last in
			// name and hour order.
			PreparedStatement stmt = conn.prepareStatement(SqlCerca.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);
			stmt.setString(1, id);
            result = stmt.executeQuery();
            result.last();
	    	
	    	if(result.getRow() != 0){
	    		if(result.getInt(4) == 0){
		    		retorn = result.getString(1)+"#"+result.getString(2)+"#"+result.getString(3);
		    	}
	    	}

			result.close();
			stmt.close();
			
		} catch (SQLException e) {
			logger.error("utils.getSlots getIndividualHourInfo - SQLException - Error comprovant disponibilitat: " + e.getMessage());
		} catch (Exception e) {
			logger.error("utils.getSlots getIndividualHourInfo - Exception - Error comprovant disponibilitat: " + e.getMessage());
		}
		return retorn;
	}
	
	/**
	 * Returns true only when a slot row with the given ES_ID exists and its place count is not
	 * zero. A missing row or any error gives false. For example, a count of 2 gives true and a
	 * count of 0 gives false.
	 */
	public static boolean checkIndividualHour(String id) {
		boolean retorn = false;
		try (Connection conn = Connect.oracle()) {
			
			ResultSet result = null;
			
	    	StringBuilder SqlCerca = new StringBuilder("SELECT FMES.ES_NUM_DISPONIBLE");
									SqlCerca.append(" FROM FM_ENTREVISTES_OFICINES FMEO RIGHT JOIN FM_ENTREVISTES_SLOTS FMES");
									SqlCerca.append(" ON FMEO.EO_ID = FMES.ES_EO_ID");
									SqlCerca.append(" WHERE FMES.ES_ID = ? ");
									SqlCerca.append("ORDER BY FMEO.EO_NOM, FMES.ES_HORA");
			
			PreparedStatement stmt = conn.prepareStatement(SqlCerca.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);
			stmt.setString(1, id);
            result = stmt.executeQuery();
            result.last();
	    	
	    	if(result.getRow() != 0){
	    		if(result.getInt(1) != 0){
		    		retorn = true;
		    	}
	    	}
			result.close();
			stmt.close();
			
		} catch (SQLException e) {
			logger.error("utils.getSlots"+"checkIndividualHour -"+" SQLException - Error comprovant disponibilitat: " + e.getMessage());
		} catch (Exception e) {
			logger.error("utils.getSlots"+"checkIndividualHour -"+" Exception - Error comprovant disponibilitat: " + e.getMessage());
		}
		return retorn;
	}
}
