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

public class RegistreINEX {

	private String Data;
	private String Empresa;
	private String CIF;
	private String Email;
	private String Sector;
	private String CodiPostal;
	private String Nom;
	private String Cognoms;
	private String Telefon;
	private String Carrec;
	private String Web;
	private String Municipi;
	private String CodiFormulari;
	private String Adreca;
	private String Jornada;
	private String IdDadesGenerals;
	private String NumFactura;
	
	private static final Logger logger = Logger.getLogger(RegistreINEX.class);

	/**
	 * Builds a registration from FM_DADESGENERALS and then runs two extra queries, for the session
	 * and for the invoice. Each of these opens its own connection while the outer one is still
	 * open.
	 */
	public RegistreINEX(String idDadesGenerals, String codiTPV)
			throws SQLException {
		Connection conn = null;
		ResultSet rs = null;
		Statement stmt;
		try {
			// Cridem a la BBDD per obtenir les dades generals del registre
			conn = Connect.oracle();
			stmt = conn.createStatement();
			String sql = "SELECT * FROM FM_DADESGENERALS WHERE IDDADESGENERALS LIKE "+ "'"+ StringEscapeUtils.escapeSql(idDadesGenerals)+ "'";
			rs = stmt.executeQuery(sql);
			if (rs.next()) {
				setData(rs.getDate("DATAENVIAMENT"));
				setEmpresa(rs.getString("EMPRESA"));
				setCIF(rs.getString("NIF"));
				setEmail(rs.getString("Email"));
				// Sector is read as a String here, so a SQL NULL stays null instead of becoming 0.
				setSector(rs.getString("idSector"));
				setCodiPostal(rs.getString("CODIPOSTAL"));
				setNom(rs.getString("NOM"));
				setCognoms(rs.getString("COGNOMS"));
				setTelefon(rs.getString("TELEFON"));
				setCarrec(rs.getString("CARREC"));
				setWeb(rs.getString("WEB"));
				setMunicipi(rs.getString("MUNICIPI"));
				setCodiFormulari(rs.getString("CODIFORMULARI"));
				setAdreca(rs.getString("ADRECA"));
				// These run only when the general-data row exists. Otherwise Jornada,
				// IdDadesGenerals and NumFactura all stay null.
				setJornada(idDadesGenerals);
				setIdDadesGenerals(idDadesGenerals);
				// Opens a third connection in the same call.
				setNumFactura(idDadesGenerals,codiTPV);
			}   
			rs.close();
			stmt.close();
		} catch (Exception e) {
			logger.error("Error cercant les dades d'un registre TPV: "	+ e.getMessage());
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
	 * @return the carrec
	 */
	public String getCarrec() {
		return Carrec;
	}

	/**
	 * @return the cIF
	 */
	public String getCIF() {
		return CIF;
	}

	/**
	 * @return the codiFormulari
	 */
	public String getCodiFormulari() {
		return CodiFormulari;
	}

	/**
	 * @return the codiPostal
	 */
	public String getCodiPostal() {
		return CodiPostal;
	}

	/**
	 * @return the cognoms
	 */
	public String getCognoms() {
		return Cognoms;
	}

	/**
	 * @return the data
	 */
	public String getData() {
		return Data;
	}

	/**
	 * @return the email
	 */
	public String getEmail() {
		return Email;
	}

	/**
	 * @return the empresa
	 */
	public String getEmpresa() {
		return Empresa;
	}

	/**
	 * @return the idDadesGenerals
	 */
	public String getIdDadesGenerals() {
		return IdDadesGenerals;
	}

	/**
	 *  Mètode que ens retorna la jornada associada a les dades generals de
	 *  l'usuari
	 * 
	 * @return the jornada
	 */
	public String getJornada() {
		return Jornada;
	}

	/**
	 * @return the municipi
	 */
	public String getMunicipi() {
		return Municipi;
	}

	/**
	 * @return the nom
	 */
	public String getNom() {
		return Nom;
	}
	
	/**
	 * @return the numFactura
	 */
	public String getNumFactura() {
		return NumFactura;
	}

	/**
	 * @return the sector
	 */
	public String getSector() {
		return Sector;
	}

	/**
	 * @return the telefon
	 */
	public String getTelefon() {
		return Telefon;
	}

	/**
	 * @return the web
	 */
	public String getWeb() {
		return Web;
	}

	/**
	 * @param adreca
	 *            the adreca to set
	 */
	private void setAdreca(String adreca) {
		Adreca = adreca;
	}

	/**
	 * @param carrec
	 *            the carrec to set
	 */
	private void setCarrec(String carrec) {
		Carrec = carrec;
	}

	/**
	 * @param cIF
	 *            the cIF to set
	 */
	private void setCIF(String cIF) {
		CIF = cIF;
	}

	/**
	 * @param codiFormulari
	 *            the codiFormulari to set
	 */
	private void setCodiFormulari(String codiFormulari) {
		CodiFormulari = codiFormulari;
	}

	/**
	 * @param codiPostal
	 *            the codiPostal to set
	 */
	private void setCodiPostal(String codiPostal) {
		CodiPostal = codiPostal;
	}

	/**
	 * @param cognoms
	 *            the cognoms to set
	 */
	private void setCognoms(String cognoms) {
		Cognoms = cognoms;
	}

	/**
	 * @param date
	 *            the data to set
	 */
	private void setData(Date date) {
		SimpleDateFormat formatData = new SimpleDateFormat("dd/MM/yyyy");
		String Data = (date == null) ? null : formatData.format(date);
		this.Data = Data;
	}

	/**
	 * @param email
	 *            the email to set
	 */
	private void setEmail(String email) {
		Email = email;
	}

	/**
	 * @param empresa
	 *            the empresa to set
	 */
	private void setEmpresa(String empresa) {
		Empresa = empresa;
	}

	/**
	 * @param idDadesGenerals
	 *            the idDadesGenerals to set
	 */
	private void setIdDadesGenerals(String idDadesGenerals) {
		IdDadesGenerals = idDadesGenerals;
	}

	/**
	 *  Aquest mètode ens retorna la jornada vinculada amb al formulari que
	 *  ha omplert l'usuari.
	 * 
	 * 	@param idDadesGenerals
	 */
	private String setJornada(String idDadesGenerals) throws SQLException {
		Connection conn = null;
		ResultSet rs = null;
		Statement stmt;
		try {
			conn = Connect.oracle();
			stmt = conn.createStatement();
			String sql = "SELECT VALORCAMP FROM FM_DADESESPECIFIQUES WHERE IDDADESGENERALS LIKE "+ "'"+ StringEscapeUtils.escapeSql(idDadesGenerals)+ "' "+
						 "AND NOMCAMP like 'JORNADA'";
			rs = stmt.executeQuery(sql);
			// Only the first matching row is used. If there is none, Jornada keeps its previous
			// value, which is null when it is first called.
			if (rs.next()) {
				Jornada = rs.getString("VALORCAMP");
			}
			rs.close();
			stmt.close();
		} catch (Exception e) {
			logger.error("Error obtenint jornada: "	+ e.getMessage());
		} finally {
			if (conn != null) {
				conn.close();
			}
		}
		return Jornada;
	}

	/**
	 * @param municipi
	 *            the municipi to set
	 */
	private void setMunicipi(String municipi) {
		Municipi = municipi;
	}

	/**
	 * @param nom
	 *            the nom to set
	 */
	private void setNom(String nom) {
		Nom = nom;
	}
	
	/**
	 * Obté el número de factura del TPV vinculat amb les dades generals.
	 * 
	 * @param idDadesGenerals
	 * @param codiTPV
	 */
	private String setNumFactura(String idDadesGenerals, String codiTPV) throws SQLException {
		Connection conn = null;
		ResultSet rs = null;
		Statement stmt;
		try {
			conn = Connect.oracle();
			stmt = conn.createStatement();
			String sql = "SELECT FACTURA FROM FM_TPV WHERE IDDADESGENERALS LIKE "+ "'"+ StringEscapeUtils.escapeSql(idDadesGenerals)+ "' "+
						 "AND CODITPV like '"+StringEscapeUtils.escapeSql(codiTPV)+"'";
			rs = stmt.executeQuery(sql);
			if (rs.next()) {
				NumFactura  = rs.getString("FACTURA");
			} else {
				NumFactura  = "";
			}
			rs.close();
			stmt.close();
		} catch (Exception e) {
			logger.error("Error obtenint número de factura:"	+ e.getMessage());
		} finally {
			if (conn != null) {
				conn.close();
			}
		}
		return NumFactura;
	}

	/**
	 * @param sector
	 *            the sector to set
	 */
	private void setSector(String sector) {
		Sector = sector;
	}

	/**
	 * @param telefon
	 *            the telefon to set
	 */
	private void setTelefon(String telefon) {
		Telefon = telefon;
	}

	/**
	 * @param web
	 *            the web to set
	 */
	private void setWeb(String web) {
		Web = web;
	}

}
