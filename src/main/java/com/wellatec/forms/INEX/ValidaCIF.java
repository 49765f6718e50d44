/*
 * Answers a POST carrying NIF and Jornada parameters by checking whether a stored form already has
 * that NIF together with a JORNADA field equal to the given value. If such a form exists, the
 * servlet writes the error text found under the Missatge.INEX.ValidaCIF key. Otherwise the
 * response body is left empty. Any failure is only logged.
 */
package com.wellatec.forms.INEX;

import com.wellatec.forms.bbdd.Connect;
import com.wellatec.forms.utils.Utils;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

// Cercar si un CIF ja existeix en aquesta sessiói ja s'ha enviat un formulari amb aquest CIF.
// Comprovem en base de dades si té formulari associat.

public final class ValidaCIF extends HttpServlet {
    private static final long serialVersionUID = 1L;
    private static final Logger logger = Logger.getLogger("ValidaCIF.java");

    /**
     * Doubles backslashes first and then prefixes % and _ with a backslash, so LIKE ... ESCAPE '\'
     * matches them literally; for example A_1% becomes A\_1\%. Doing the backslashes last would
     * double the escapes just added. The value must not be null, which doPost ensures by
     * defaulting missing parameters to an empty string.
     */
    private static String escapeLike(final String value) {
        return value.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }
	
	public void doPost(final HttpServletRequest request,final HttpServletResponse response) throws IOException {
		// Must run before getParameter, or the parameters are decoded with the container's default
		// charset.
		request.setCharacterEncoding("UTF-8");

		final String strNIF = (request.getParameter("NIF") == null ? "" : request.getParameter("NIF"));
		final String strJornada = (request.getParameter("Jornada") == null ? "" : request.getParameter("Jornada"));

		// The connection is closed by try-with-resources; any exception, including one from
		// getWriter, is caught below and only logged.
		try (Connection conn = Connect.oracle()) { 
			response.setContentType("text/html;charset=UTF-8");
			
			final PrintWriter out = response.getWriter();
			final String SqlCerca =
			"SELECT * FROM FM_DADESGENERALS, FM_DADESESPECIFIQUES WHERE " +
			"FM_DADESGENERALS.IDDADESGENERALS = FM_DADESESPECIFIQUES.IDDADESGENERALS AND " +
			"FM_DADESESPECIFIQUES.NOMCAMP LIKE 'JORNADA' AND " +
			"FM_DADESGENERALS.NIF LIKE ? ESCAPE '\\' " +
			"AND FM_DADESESPECIFIQUES.VALORCAMP LIKE ? ESCAPE '\\'";
			
			PreparedStatement stmt = conn.prepareStatement(SqlCerca);
			stmt.setString(1, escapeLike(strNIF));
			stmt.setString(2, escapeLike(strJornada));
			final ResultSet result = stmt.executeQuery();
			// Only existence matters, so a single row is enough to report the NIF as already used.
			if(result.next()) {
				out.println(Utils.getValueErrors("Missatge.INEX.ValidaCIF"));
			}
			// The writer is closed on both branches, so a match writes the error text and no match
			// leaves the body empty.
			out.close();
			
			stmt.close();
			
		} catch (final Exception e) {
	    	logger.error("Error cercant CIF en Jornades IE: " + e.getMessage());
	    }
	}		
}
