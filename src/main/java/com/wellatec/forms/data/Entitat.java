/*
 * Looks up an entity's name, email and phone in FM_ENTITATS by entity id and subtype when the
 * object is constructed, using a connection from Connect.oracle() that is closed in finally. If no
 * row matches or the lookup fails, the error is only logged and all three getters return null.
 */
package com.wellatec.forms.data;

import com.wellatec.forms.bbdd.Connect;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;

public class Entitat {
	
	private String Entitat;
	private String Email;
	private String Telefon;
	
	private static final Logger logger = Logger.getLogger(Entitat.class);
	
	public Entitat(String idEntitat, Integer idSubTipus) throws SQLException {
		Connection conn = null;
		ResultSet rs = null;
		Statement stmt;
		try {
			// Cridem a la BBDD per saber les dades de l'entitat
			conn = Connect.oracle();
			stmt = conn.createStatement();
			// idSubTipus is joined in as a number, so a null Integer produces the text IDSUBTIPUS
			// = null, which matches no row; only idEntitat goes through escapeSql.
			String sql = "SELECT * FROM FM_ENTITATS WHERE FM_ENTITATS.IDSUBTIPUS = "+idSubTipus+" AND FM_ENTITATS.IDENTITAT LIKE '"+StringEscapeUtils.escapeSql(idEntitat)+"'";
			rs = stmt.executeQuery(sql);
			if (rs.next()) {
				setEntitat(rs.getString("ENTITAT"));
				setEmail(rs.getString("EMAIL"));
				setTelefon(rs.getString("TELEFON"));
			}
			rs.close();
			stmt.close();
		} catch (Exception e) {
			logger.error("Error cercant les dades de l'entitat: " + e.getMessage());
		} finally {
			if (conn != null) {
				conn.close();
			}
		}
	}

	/**
	 * @return the email
	 */
	public String getEmail() {
		return Email;
	}

	/**
	 * @return the name
	 */
	public String getEntitat() {
		return Entitat;
	}
	
	/**
	 * @return the telefon
	 */
	public String getTelefon() {
		return Telefon;
	}
	
	/**
	 * @param Email the email to set
	 */
	private void setEmail(String Email) {
		this.Email = Email;
	}

	private void setEntitat(String entitat) {
		Entitat = entitat;
	}
	
	private void setTelefon(String Telefon) {
		this.Telefon = Telefon;
	}



}
