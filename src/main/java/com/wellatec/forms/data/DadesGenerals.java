/*
 * Loads one FM_DADESGENERALS row by id into fields when the object is constructed. The constructor
 * opens a connection through Connect.oracle() and runs a single query. It copies the first row's
 * columns through private setters and closes the connection in finally, so afterwards the object
 * only exposes getters. When no row matches or any step fails, the error is logged and the fields
 * keep their default of null, so callers get an object rather than an exception.
 */
package com.wellatec.forms.data;

import com.wellatec.forms.bbdd.Connect;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;

/**
 * Classe usada per guardar les dades generals
 */
public class DadesGenerals {

	private String Data;
	private String Empresa;
	private String NIF;
	private String Email;
	/**
	 * Read with getInt, so a matched row whose idSector is SQL NULL gives 0, not null; the field
	 * is null only when no row was read.
	 */
	private Integer Sector;
	private String CodiPostal;
	private String Nom;
	private String Cognoms;
	private String Telefon;
	private String Carrec;
	private String Web;
	private String Municipi;
	private String CodiFormulari;
	private String Adreca;
	
	private static final Logger logger = Logger.getLogger(DadesGenerals.class);
	
	public DadesGenerals(String idDadesGenerals) throws SQLException {
		Connection conn = null;
		ResultSet rs = null;
		Statement stmt;
		try {
			// Cridem a la BBDD per obtenir les dades generals
			conn = Connect.oracle();
			stmt = conn.createStatement();
			// escapeSql doubles single quotes, so an id such as O'X is sent as 'O''X' and stays
			// one literal inside the LIKE pattern.
			String sql = "SELECT * FROM FM_DADESGENERALS WHERE IDDADESGENERALS LIKE "
					+ "'"
					+ StringEscapeUtils.escapeSql(idDadesGenerals)
					+ "'";
			rs = stmt.executeQuery(sql);
			// Only the first returned row is used, and any further matching rows are ignored.
			if (rs.next()) {
				setData(rs.getDate("DATAENVIAMENT"));
				setEmpresa(rs.getString("EMPRESA"));
				setNIF(rs.getString("NIF"));
				setEmail(rs.getString("Email"));
				setSector(rs.getInt("idSector"));
				setCodiPostal(rs.getString("CODIPOSTAL"));
				setNom(rs.getString("NOM"));
				setCognoms(rs.getString("COGNOMS"));
				setTelefon(rs.getString("TELEFON"));
				setCarrec(rs.getString("CARREC"));
				setWeb(rs.getString("WEB"));
				setMunicipi(rs.getString("MUNICIPI"));
				setCodiFormulari(rs.getString("CODIFORMULARI"));
				setAdreca(rs.getString("ADRECA"));
			}
			// These closes run only on the success path; the connection itself is closed in
			// finally however the try ends.
			rs.close();
			stmt.close();
		} catch (Exception e) {
			logger.error("Error cercant les dades generals: " + e.getMessage());
		} finally {
			if (conn != null)
				conn.close();
		}
	}

	public String getAdreca() {
		return Adreca;
	}

	public String getCarrec() {
		return Carrec;
	}

	public String getNIF() {
		return NIF;
	}

	/**
	 * @return the codiFormulari
	 */
	public String getCodiFormulari() {
		return CodiFormulari;
	}

	public String getCodiPostal() {
		return CodiPostal;
	}

	public String getCognoms() {
		return Cognoms;
	}

	public String getData() {
		return Data;
	}

	public String getEmail() {
		return Email;
	}

	/**
	 * @return the empresa
	 */
	public String getEmpresa() {
		return Empresa;
	}

	public String getMunicipi() {
		return Municipi;
	}

	public String getNom() {
		return Nom;
	}

	public Integer getSector() {
		return Sector;
	}

	public String getTelefon() {
		return Telefon;
	}

	public String getWeb() {
		return Web;
	}

	private void setAdreca(String Adreca) {
		this.Adreca = Adreca;
	}

	private void setCarrec(String Carrec) {
		this.Carrec = Carrec;
	}

	private void setNIF(String NIF) {
		this.NIF = NIF;
	}

	/**
	 * @param CodiFormulari
	 *            the codiFormulari to set
	 */
	private void setCodiFormulari(String CodiFormulari) {
		this.CodiFormulari = CodiFormulari;
	}

	private void setCodiPostal(String CodiPostal) {
		this.CodiPostal = CodiPostal;
	}

	private void setCognoms(String Cognoms) {
		this.Cognoms = Cognoms;
	}

	/**
	 * Stores the date as text in dd/MM/yyyy form, for example "05/03/2021". A null date stays
	 * null.
	 */
	private void setData(Date date) {
		SimpleDateFormat formatData = new SimpleDateFormat("dd/MM/yyyy");
		String Data = (date == null) ? null : formatData.format(date);
		this.Data = Data;
	}

	private void setEmail(String Email) {
		this.Email = Email;
	}

	/**
	 * @param empresa
	 *            the empresa to set
	 */
	private void setEmpresa(String empresa) {
		Empresa = empresa;
	}

	private void setMunicipi(String Municipi) {
		this.Municipi = Municipi;
	}

	private void setNom(String Nom) {
		this.Nom = Nom;
	}

	private void setSector(Integer Sector) {
		this.Sector = Sector;
	}

	private void setTelefon(String Telefon) {
		this.Telefon = Telefon;
	}

	private void setWeb(String Web) {
		this.Web = Web;
	}
}
