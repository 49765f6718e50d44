/*
 * Looks up single fields of a row in FM_SESSIONS by session id. Each method opens its own
 * connection from Connect.oracle() and closes it in a finally block. Query errors are logged and
 * turned into a default result (an empty string or false), so a caller cannot tell a missing
 * session from a failed lookup. Only a failure while closing the connection reaches the caller as
 * SQLException. Every match uses LIKE, so a % or _ in the id acts as a wildcard, and only the
 * first row returned is read.
 */
package com.wellatec.forms.utils;

import com.wellatec.forms.bbdd.Connect;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * Classe MN360
 *
 */

public class MN360 {

	private static final Logger logger = Logger.getLogger(MN360.class);

	/**
	 * Retorna la data de la sessió en format dd/mm/yyyy
	 * 
	 * @param idSessio
	 * @return data de la sessió
	 * @throws SQLException
	 */

	public static String getData(final String idSessio) throws SQLException {

		String strData = "";
		Connection conn = null;

		try {

			conn = Connect.oracle();

			// TO_CHAR returns the date as dd/mm/yyyy text, so the caller receives a string rather
			// than a date value.
			String sqlConsulta = "SELECT TO_CHAR(DATA,'dd/mm/yyyy') AS Data FROM FM_SESSIONS WHERE IDSESSIO LIKE ?";

			PreparedStatement stmt = conn.prepareStatement(sqlConsulta);
			stmt.setString(1, idSessio);

			ResultSet rs = stmt.executeQuery();

			// When no row matches, strData stays the empty string.
			if (rs.next()) {
				strData = rs.getString("Data");
			}

			rs.close();
			stmt.close();

			logger.info("MN360.getData - Obtenint data sessions 360");
		} catch (Exception e) {
			logger.error("MN360.getData - Error obtenint data sessions 360: " + e.getMessage());
		} finally {
			// This close runs both after success and after a logged error. An exception thrown by
			// close itself is what the declared SQLException carries to the caller.
			if (conn != null)
				conn.close();
		}

		return strData;

	}

	/**
	 * Retorna la població de la sessió
	 * 
	 * @param idSessio 
	 * @return StrPoblacio
	 * @throws SQLException
	 */

	public static String getPoblacio(final String idSessio) throws SQLException {

		String strPoblacio = "";
		Connection conn = null;

		try {

			conn = Connect.oracle();

			String sqlConsulta = "SELECT POBLACIO FROM FM_SESSIONS WHERE IDSESSIO LIKE ?";

			PreparedStatement stmt = conn.prepareStatement(sqlConsulta);
			stmt.setString(1, idSessio);

			ResultSet rs = stmt.executeQuery();

			if (rs.next()) {
				strPoblacio = rs.getString("POBLACIO");
			}

			rs.close();
			stmt.close();

			logger.info("MN360.getPoblacio - Obtenint població sessions 360");

		} catch (Exception e) {
			logger.error("MN360.getPoblacio - Error obtenint població sessions 360:" + e.getMessage());
		} finally {
			if (conn != null)
				conn.close();
		}

		return strPoblacio;
	}

	/**
	 * Si l'id es una sessió 360 retorna true, en altre cas retorna false
	 * 
	 * @param idSessio 
	 * @return booleà
	 * @throws SQLException
	 */

	public static boolean isSessio(final String idSessio) throws SQLException {

		boolean bSessio = false;
		Connection conn = null;

		try {
			conn = Connect.oracle();

			String sqlConsulta = "SELECT * FROM FM_SESSIONS WHERE IDSESSIO LIKE ?";

			PreparedStatement stmt = conn.prepareStatement(sqlConsulta);
			stmt.setString(1, idSessio);

			ResultSet rs = stmt.executeQuery();

			// Any matching row is enough; none of the selected columns are read.
			if (rs.next()) {
				bSessio = true;
			}

			rs.close();
			stmt.close();

			logger.info("MN360.isSessio - Obtenint sessions 360");

		} catch (Exception e) {
			logger.error("MN360.isSessio - Error obtenint sessions 360:" + e.getMessage());
		} finally {
			if (conn != null)
				conn.close();
		}

		return bSessio;
	}

}
