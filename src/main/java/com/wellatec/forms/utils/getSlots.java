/*
 * Servlet that lists every interview slot, joined to its office, as JSON objects, and marks each
 * with a status derived from three numeric filter parameters. getSlotInfo builds the objects as
 * text, each followed by ",\n", and is shared with checkSlots, which appends it to its own reply.
 * doPost wraps the text in brackets after cutting that final separator. Rows come sorted by office
 * type descending, then office order, then hour. Status 0 means the slot has places, 1 means it
 * has none, and 2 means the filters exclude its office.
 */
package com.wellatec.forms.utils;

import com.wellatec.forms.bbdd.Connect;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Servlet que retorna franges horaries
 *
 *
 */
public final class getSlots extends HttpServlet {

	private static final long serialVersionUID = 1L;
	private static final Logger logger = Logger.getLogger(getSlots.class);

	public void doPost(final HttpServletRequest request,
			final HttpServletResponse response) throws IOException {
		PrintWriter out = null;
		String jsonToReturn = "";

		try {
			request.setCharacterEncoding("UTF-8");
			response.setContentType("text/html;charset=UTF-8");
			out = response.getWriter();

			jsonToReturn = getSlotInfo(request);
			//Retirem l'última coma i salt de línia de l'array
			jsonToReturn = "["+(jsonToReturn.length() >= 2 ? jsonToReturn.substring(0, jsonToReturn.length() - 2) : "")+"]";

			out.println(jsonToReturn);

		} catch (UnsupportedEncodingException e) {
			// Only an encoding failure is caught here. getSlotInfo handles its own errors and
			// returns whatever it built before the error.
			e.printStackTrace();

		} finally {

			if (out != null)
				out.close();
		}

	}

	public static String getSlotInfo(HttpServletRequest request) {
			String jsonString = "";
			int tmp_status=0;
			String SqlCerca = "";
			try (Connection conn = Connect.oracle()) {
				Statement stmt = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);
				ResultSet result = null;
				// A missing filter counts as 0. Text that is not an integer makes parseInt throw
				// before any query runs; the last catch logs it and the method returns an empty
				// string.
				int sfilter1 = request.getParameter("filter1") == null ? 0 : Integer.parseInt(request.getParameter("filter1"));
				int sfilter2 = request.getParameter("filter2") == null ? 0 : Integer.parseInt(request.getParameter("filter2"));
				int sfilter3 = request.getParameter("filter3") == null ? 0 : Integer.parseInt(request.getParameter("filter3"));

				// With no filter set, every row gets status 0 or 1 from its own place count, and
				// EO_FILTER is not selected.
				if(sfilter1 == 0 && sfilter2 == 0 && sfilter3 == 0){
					SqlCerca = "SELECT FMEO.EO_ID,FMEO.EO_BLOC, FMEO.EO_NOM,FMEO.EO_ACRONIM,FMEO.EO_DESCRIPTION, FMES.ES_ID, FMES.ES_HORA, FMES.ES_NUM_DISPONIBLE ,FMEO.EO_TYPE FROM FM_ENTREVISTES_OFICINES FMEO RIGHT JOIN FM_ENTREVISTES_SLOTS FMES ON FMEO.EO_ID = FMES.ES_EO_ID ORDER BY FMEO.EO_TYPE DESC,FMEO.EO_ORDER,FMES.ES_HORA";
					stmt.execute(SqlCerca);
		            result = stmt.getResultSet();
		            result.last();

		            int iRows = result.getRow();
		            // Calling last() and then getRow() gives the row count, and beforeFirst()
		            // rewinds so the loop starts at the first row.
		            if(iRows > 0){
		            	result.beforeFirst();
		            	while (result.next()) {
		            		// A count above 0 gives status 0, while 0 or a negative count gives 1.
		            		// A null count makes parseInt throw, which ends the list at the rows
		            		// already added.
		            		tmp_status = Integer.parseInt(result.getString("ES_NUM_DISPONIBLE")) > 0 ? 0:1;

		            		// Column values are concatenated as read. A null column, such as the
		            		// office fields of a slot with no office from the right join, appears
		            		// as the text "null".
		            		jsonString += "{\"id\":\"" +result.getString("EO_ID")+"\",\"cpn\":\"" +result.getString("EO_NOM")+"\",\"acr\":\"" +result.getString("EO_ACRONIM")+"\"" +
		            				", \"slot\":\"" +result.getString("ES_ID")+"\"" +
		            				", \"hour\":\"" +result.getString("ES_HORA")+"\", \"status\":" +tmp_status+
		            				", \"bloc\":\"" +result.getString("EO_BLOC")+"\"" +
		            				", \"desc\":\"" +result.getString("EO_DESCRIPTION")+"\", \"type\":\"" +result.getString("EO_TYPE")+"\" },\n";
		    			}
		            }
				} else{

					SqlCerca = "SELECT FMEO.EO_ID,FMEO.EO_NOM,FMEO.EO_ACRONIM,FMEO.EO_BLOC,FMEO.EO_DESCRIPTION, FMES.ES_ID, FMES.ES_HORA, FMES.ES_NUM_DISPONIBLE, FMEO.EO_FILTER, FMEO.EO_TYPE FROM FM_ENTREVISTES_OFICINES FMEO RIGHT JOIN FM_ENTREVISTES_SLOTS FMES ON FMEO.EO_ID = FMES.ES_EO_ID ORDER BY FMEO.EO_TYPE DESC,FMEO.EO_ORDER,FMES.ES_HORA";

					stmt.execute(SqlCerca);
		            result = stmt.getResultSet();
		            result.last();

		            int iRows = result.getRow();
		            if(iRows > 0){

		            	result.beforeFirst();
		            	while (result.next()) {
		            		// When filter1 is 1, a row keeps status 2 unless one of the three
		            		// cases below applies. Example: with filter2 at 0 and filter3 at 1, a
		            		// MERCATS office with EO_FILTER "N" and 3 places gives 0, while an
		            		// ALTRES office gives 2. With filter2 and filter3 both at 1, no case
		            		// matches and every row is 2.
		            		if(sfilter1 == 1){
		            			tmp_status = 2;

			            		if(sfilter2 == 0 && sfilter3 == 1 && "MERCATS".equals(result.getString("EO_TYPE")) && "N".equals(result.getString("EO_FILTER"))){
			            			tmp_status = Integer.parseInt(result.getString("ES_NUM_DISPONIBLE")) > 0 ? 0:1;
			            		}

			            		if(sfilter2 == 1 && sfilter3 == 0 && "ALTRES".equals(result.getString("EO_TYPE"))){
			            			tmp_status = Integer.parseInt(result.getString("ES_NUM_DISPONIBLE")) > 0 ? 0:1;
			            		}

			            		// With only filter1 set, ALTRES offices and offices whose
			            		// EO_FILTER is "N" show their real status.
			            		if(sfilter2 == 0 && sfilter3 == 0 && ("ALTRES".equals(result.getString("EO_TYPE")) || "N".equals(result.getString("EO_FILTER")))){
			            			tmp_status = Integer.parseInt(result.getString("ES_NUM_DISPONIBLE")) > 0 ? 0:1;
			            		}
		            		} else {
		            			// Reached when filter1 is not 1 and at least one filter is
		            			// non-zero; rows again start at status 2.
		            			tmp_status = 2;

			            		// This case is reached only when filter1 is neither 0 nor 1, for
			            		// example 2, and then every row shows its real status.
			            		if(sfilter2 == 0 && sfilter3 == 0){//cap escollit
			            			tmp_status = Integer.parseInt(result.getString("ES_NUM_DISPONIBLE")) > 0 ? 0:1;
			            		} else if(sfilter2 == 0 && sfilter3 == 1){
			            			// With filter3 set alone, only MERCATS offices show their real
			            			// status.
			            			if("MERCATS".equals(result.getString("EO_TYPE"))){
			            				tmp_status = Integer.parseInt(result.getString("ES_NUM_DISPONIBLE")) > 0 ? 0:1;
			            			}

			            		} else if(sfilter2 == 1 && sfilter3 == 0){
			            			// With filter2 set alone, only ALTRES offices show their real
			            			// status. With both filter2 and filter3 set, no branch applies
			            			// and every row stays at 2.
			            			if("ALTRES".equals(result.getString("EO_TYPE"))){
			            				tmp_status = Integer.parseInt(result.getString("ES_NUM_DISPONIBLE")) > 0 ? 0:1;
			            			}
			            		}

		            		}

		            		// The object layout matches the unfiltered branch, so callers read
		            		// both alike, and it carries the same trailing ",\n" that callers cut.
		            		jsonString += "{\"id\":\"" +result.getString("EO_ID")+"\",\"cpn\":\"" +result.getString("EO_NOM")+"\",\"acr\":\"" +result.getString("EO_ACRONIM")+"\"" +
		            				", \"slot\":\"" +result.getString("ES_ID")+"\"" +
		            				", \"hour\":\"" +result.getString("ES_HORA")+"\", \"status\":" +tmp_status+
		            				", \"bloc\":\"" +result.getString("EO_BLOC")+"\"" +
		            				", \"desc\":\"" +result.getString("EO_DESCRIPTION")+"\", \"type\":\"" +result.getString("EO_TYPE")+"\" },\n";
		    			}

		            }

				}
				// The connection, and with it the statement, is closed by the try on every path.
				result.close();
				stmt.close();
			} catch (IOException e) {
				logger.error("utils.getSlots - IOException - Error cercant valors per omplenar els slots: " + e.getMessage());
			} catch (SQLException e) {
				logger.error("utils.getSlots - SQLException - Error cercant valors per omplenar els slots: " + e.getMessage());
			} catch (Exception e) {
				logger.error("utils.getSlots - Exception - Error cercant valors per omplenar els slots: " + e.getMessage());
			}
		// After an error, the text built before it is still returned, so a caller may get a
		// partial list.
		return jsonString;
	}

}
