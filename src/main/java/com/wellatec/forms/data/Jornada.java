package com.wellatec.forms.data;

import com.wellatec.forms.bbdd.Connect;

import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;

public class Jornada {

	private Date Data;
	private String Poblacio;
	private String Adreca;
	private String HoraInici;
	private String HoraFi;
	private String IdEntitat;
	
	private static final Logger logger = Logger.getLogger(Jornada.class);
	
	/**
	 * Loads one session from FM_SESSIONS by IDSESSIO. Fields stay null if no row matches or on
	 * error, and the error is only logged.
	 */
	public Jornada(String idJornada) throws SQLException {
		Connection conn = null;
		ResultSet rs = null;
		Statement stmt;
		try {
			// Cridem a la BBDD per saber les dades de la Jornada
			conn = Connect.oracle();
			stmt = conn.createStatement();
			// The id is escaped and matched with LIKE, so % and _ in it act as wildcards.
			String sql = "SELECT * FROM FM_SESSIONS WHERE FM_SESSIONS.IDSESSIO like '"+StringEscapeUtils.escapeSql(idJornada)+"'";
			rs = stmt.executeQuery(sql);
			if (rs.next()) {
				// Unlike DadesGenerals, the date is kept as java.sql.Date, not formatted text.
				setData(rs.getDate("DATA"));
				setPoblacio(rs.getString("POBLACIO"));
				setAdreca(rs.getString("ADRECA"));
				// The start and end hours are kept as the raw column strings.
				setHoraInici(rs.getString("HORAINICI"));
				setHoraFi(rs.getString("HORAFI"));
				setIdEntitat(rs.getString("IDENTITAT"));
			}   
			rs.close();
			stmt.close();
		} catch (Exception e) {
			logger.error("Error cercant dades de la Jornada:"	+ e.getMessage());
		} finally {
			if (conn != null) {
				conn.close();
			}
		}
	}

	/**
	 * @return the adreca
	 */
	public String getAdreca() {
		return Adreca;
	}

	/**
	 * @return the data
	 */
	public Date getData() {
		return Data;
	}

	/**
	 * @return the horaFi
	 */
	public String getHoraFi() {
		return HoraFi;
	}

	/**
	 * @return the horaInici
	 */
	public String getHoraInici() {
		return HoraInici;
	}

	/**
	 * @return the idEntitat
	 */
	public String getIdEntitat() {
		return IdEntitat;
	}

	/**
	 * @return the poblacio
	 */
	public String getPoblacio() {
		return Poblacio;
	}

	/**
	 * @param adreca the adreca to set
	 */
	private void setAdreca(String adreca) {
		Adreca = adreca;
	}

	/**
	 * @param data the data to set
	 */
	private void setData(Date data) {
		Data = data;
	}

	/**
	 * @param horaFi the horaFi to set
	 */
	private void setHoraFi(String horaFi) {
		HoraFi = horaFi;
	}

	/**
	 * @param horaInici the horaInici to set
	 */
	private void setHoraInici(String horaInici) {
		HoraInici = horaInici;
	}

	/**
	 * @param idEntitat the idEntitat to set
	 */
	private void setIdEntitat(String idEntitat) {
		IdEntitat = idEntitat;
	}

	/**
	 * @param poblacio the poblacio to set
	 */
	private void setPoblacio(String poblacio) {
		Poblacio = poblacio;
	}




}
