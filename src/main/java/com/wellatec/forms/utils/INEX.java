package com.wellatec.forms.utils;

import com.wellatec.forms.bbdd.Connect;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * Classe per saber si les dades que arriben pel form s'han
 * d'emprar o no com a INEX
 */
public class INEX {
	
	// Obtinc el Logger
	private static final Logger logger = Logger.getLogger(INEX.class);

	/**
	 * Calcular que es un INEX o no
	 * @param idJornada Id de la Jornada/Acte al que injecto informació 
	 * @return Boolean true/false
	 * @throws SQLException Exception SQL
	 */
	public static boolean isJornada(String idJornada) throws SQLException {
		boolean bJornada = false;
		Connection conn = null;
		try {
			// Obtinc la connexió a la base de dades
			conn = Connect.oracle();
			// Consulta que em retorna si existeix la session
			String sqlConsulta = "SELECT * FROM FM_SESSIONS WHERE IDSESSIO LIKE ?";
			PreparedStatement stmt = conn.prepareStatement(sqlConsulta);
			stmt.setString(1, idJornada);
			
			ResultSet result = stmt.executeQuery();
			// Si existeix el codi
			if(result.next()) {
				bJornada = true;
			}
			// Tanco els resultats
			result.close();
			// tanco el statement
			stmt.close();
			// This is logged whether or not a session was found.
			logger.info("utils.INEX.isJornada - És jornada INEX.");
		} catch (Exception e) {
			// Any error reads as false, the same as no session.
			logger.error("utils.INEX.isJornada - Error comprovant si és jornada:" + e.getMessage());
		} finally {
			if (conn != null) {
				conn.close();
			}
		}
		
		return bJornada;
	}
}
