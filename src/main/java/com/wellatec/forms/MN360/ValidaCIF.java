package com.wellatec.forms.MN360;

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
// Comprovem en base de dades si té formulari associat a aquesta sessió

public final class ValidaCIF extends HttpServlet {
    private static final long serialVersionUID = 1L;
    private static final Logger logger = Logger.getLogger("ValidaCIF.java");

    private static String escapeLike(final String value) {
        return value.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }
	
	public void doPost(final HttpServletRequest request,final HttpServletResponse response) throws IOException {
		request.setCharacterEncoding("UTF-8");

		// Missing parameters become "", matched literally after escaping.
		final String strNIF = (request.getParameter("NIF") == null ? "" : request.getParameter("NIF"));
		final String strSessio = (request.getParameter("Sessio") == null ? "" : request.getParameter("Sessio"));

		try (Connection conn = Connect.oracle()) { 
			response.setContentType("text/html;charset=UTF-8");
			
			final PrintWriter out = response.getWriter();
			// Same check as for jornades but per session: the NIF already has a form whose SESSIO
			// field equals the given session.
			String SqlCerca = 
			"SELECT * FROM FM_DADESGENERALS, FM_DADESESPECIFIQUES WHERE " +
			"FM_DADESGENERALS.IDDADESGENERALS = FM_DADESESPECIFIQUES.IDDADESGENERALS AND " +
			"FM_DADESESPECIFIQUES.NOMCAMP LIKE 'SESSIO' AND " +
			"FM_DADESGENERALS.NIF LIKE ? ESCAPE '\\' " +
			"AND FM_DADESESPECIFIQUES.VALORCAMP LIKE ? ESCAPE '\\'";
			
			PreparedStatement stmt = conn.prepareStatement(SqlCerca);
			stmt.setString(1, escapeLike(strNIF));
			stmt.setString(2, escapeLike(strSessio));
			final ResultSet result = stmt.executeQuery();
			// Prints the shared INEX message on the first match; prints nothing when no form
			// exists.
			if(result.next()) {
				out.println(Utils.getValueErrors("Missatge.INEX.ValidaCIF"));
			}
			// The writer is closed before the statement; the connection, and with it the statement,
			// is closed by the try on every path.
			out.close();
			
			stmt.close();
			logger.info("MN360.ValidaCIF - Cercant CIF");
			
		} catch (final Exception e) {
			logger.error("MN360.ValidaCIF - Error cercant CIF: " + e.getMessage());
	    }
	}		
}
