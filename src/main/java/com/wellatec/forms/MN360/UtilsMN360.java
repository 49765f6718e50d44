/*
 * Helpers for the session forms. Two methods fill placeholders in a confirmation text from the row
 * of one session joined with its entity. getValue reads texts such as the form URL and link title
 * from the sessions resource bundle. Each text method opens its own connection, closes it in
 * finally, and returns the text unchanged when no session matches.
 */
package com.wellatec.forms.MN360;

import com.wellatec.forms.bbdd.Connect;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

public class UtilsMN360 {
	private static final Logger logger = Logger.getLogger("UtilsMN360.java");
	/**
	 * Loaded at class initialisation; a missing sessions bundle makes getBundle throw, so the
	 * class cannot be used.
	 */
	public static final ResourceBundle bundleSesions = ResourceBundle.getBundle("sessions");
	
	/**
	 * Same literal-LIKE escaping as in the servlets: backslashes first, then % and _. The value
	 * must not be null.
	 */
	private static String escapeLike(final String value) {
		return value.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
	}
	
	/**
	 * Replaces every %DATA% with the session date as dd/MM/yyyy and every %POBLACIO% with the
	 * town. The catch handles all query errors, so only conn.close in finally can make the
	 * declared exception propagate.
	 */
	public static String getTxtConfirmation(final String idSessio, String txtConfirmationEmail) throws Exception {
		
		Connection conn = null;
		try {
	    	conn = Connect.oracle();

			final String SqlConsulta = ("SELECT * FROM FM_SESSIONS, FM_ENTITATS " +
	    			"WHERE FM_ENTITATS.IDENTITAT = FM_SESSIONS.IDENTITAT AND " +
	    			"FM_ENTITATS.IDSUBTIPUS = FM_SESSIONS.IDSUBTIPUS AND " +
	    			"FM_SESSIONS.IDSESSIO LIKE ? ESCAPE '\\'");
			
	    	final PreparedStatement stmt = conn.prepareStatement(SqlConsulta);
	    	stmt.setString(1, escapeLike(idSessio));
			final ResultSet result = stmt.executeQuery();
			
			if (result.next()) {

				final SimpleDateFormat formatComplet = new SimpleDateFormat("dd/MM/yyyy");
				
				txtConfirmationEmail = txtConfirmationEmail.replace("%DATA%", formatComplet.format(result.getDate("DATA")));
				// A null POBLACIO makes replace throw. The catch then returns the text with %DATA%
				// already substituted.
				txtConfirmationEmail = txtConfirmationEmail.replace("%POBLACIO%", result.getString("POBLACIO"));
			}
			
			result.close();
			stmt.close();
			
			logger.info("MN360.Utils.getTxtConfirmation - Modificant text de confirmació");
			
		} catch (final Exception e) {
			logger.error("MN360.Utils.getTxtConfirmation - Error modificant text de confirmació: " + e.getMessage());
			// The finally block still closes the connection after this return.
			return txtConfirmationEmail;
		} finally {
			if (conn != null) {
				conn.close();
			}
	    }

		return txtConfirmationEmail;
	}
	
	/**
	 * Same lookup as getTxtConfirmation but fills six placeholders, adding entity name, email,
	 * phone and address.
	 */
	public static String getTxtConfirmationEmail(final String idSessio, String txtConfirmationEmail) throws Exception {
		
		Connection conn = null;
		try {
	    	conn = Connect.oracle();

			final String SqlConsulta = ("SELECT * FROM FM_SESSIONS, FM_ENTITATS " +
	    			"WHERE FM_ENTITATS.IDENTITAT = FM_SESSIONS.IDENTITAT AND " +
	    			"FM_ENTITATS.IDSUBTIPUS = FM_SESSIONS.IDSUBTIPUS AND " +
	    			"FM_SESSIONS.IDSESSIO LIKE ? ESCAPE '\\'");
			
	    	final PreparedStatement stmt = conn.prepareStatement(SqlConsulta);
	    	stmt.setString(1, escapeLike(idSessio));
			final ResultSet result = stmt.executeQuery();
			
			if (result.next()) {

				final SimpleDateFormat formatComplet = new SimpleDateFormat("dd/MM/yyyy");
				
				txtConfirmationEmail = txtConfirmationEmail.replace("%DATA%", formatComplet.format(result.getDate("DATA")));
				txtConfirmationEmail = txtConfirmationEmail.replace("%POBLACIO%", result.getString("POBLACIO"));
				// Substitutions run in this order, so a null column stops at its placeholder:
				// earlier ones stay replaced and later ones are left as written.
				txtConfirmationEmail = txtConfirmationEmail.replace("%ENTITAT%", result.getString("ENTITAT"));
				txtConfirmationEmail = txtConfirmationEmail.replace("%EMAIL%", result.getString("EMAIL"));
				txtConfirmationEmail = txtConfirmationEmail.replace("%TELEFON%", result.getString("TELEFON"));
				txtConfirmationEmail = txtConfirmationEmail.replace("%ADRECA%", result.getString("ADRECA"));
			}
			
			result.close();
			stmt.close();
			
			logger.info("MN360.Utils.getTxtConfirmationEmail - Modificant email de confirmació");
			
		} catch (final Exception e) {
			logger.error("MN360.Utils.getTxtConfirmationEmail - Error modificant email de confirmació: " + e.getMessage());
			return txtConfirmationEmail;
		} finally {
			if (conn != null) {
				conn.close();
			}
	    }

		return txtConfirmationEmail;
	}
 
    /**
     * A missing key, or any other lookup error, returns the exception message instead of throwing,
     * so callers that embed the value in HTML output that message.
     */
    public static String getValue(final String key) {
        try {
            return bundleSesions.getString(key);
        } catch (final Exception e) {
            return e.getMessage();
        }
    }

}
