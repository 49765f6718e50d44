package com.wellatec.forms.utils;

import com.wellatec.forms.bbdd.Connect;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Classe que carregarà les dades fixes referents al formulari
 */
public class Formulari {
	
	// Obtinc el Logger
	private static final Logger logger = Logger.getLogger("Formulari.java");
	
	/* 
	 * Definicio de les variables de les dades
	 */
	private String Formulari;
	/**
	 * Titol is filled from the same FORMULARI column as the name.
	 */
	private String Titol;
	private Integer idTipus;
	private Integer idSubtipus;
	private Integer idAmbit;	
	/**
	 * Filled from the AGENDA column, unlike Agenda.isActe, which reads IDAGENDA.
	 */
	private String idAgenda;
	private String Data;
	
	/**
	 * Constructor de la classe
	 * 
	 * @param idFormulari - id del formulari que s'esta emprant
	 * @throws SQLException Exception SQL
	 */
	public Formulari(Integer idFormulari) throws SQLException {
		Connection conn = null;
		try {
			// Obtinc la connexió a la base de dades
			conn = Connect.oracle();
			// Definir la sentencia
			Statement stmt = conn.createStatement();
			// Execución de la sentencia
			String sql = "SELECT * FROM FM_FORMULARI WHERE FM_FORMULARI.IDFORMULARI = "+idFormulari;
			ResultSet rs = stmt.executeQuery(sql);
			// Recorro la llista de camps i valors retornada per la consulta
			if (rs.next()) {
				// Obtinc el nom del formulari
				setFormulari(rs.getString("FORMULARI"));
				// Obtinc el id Subtipus
				setidSubtipus(rs.getInt("IDSUBTIPUS"));
				// Obtinc el id Ambit
				setidAmbit(rs.getInt("IDAMBIT"));
				// Obtinc el titol del formulari
				setTitol(rs.getString("FORMULARI"));
				// Obtinc la data
				setData(rs.getDate("DATA"));
				// Obtinc el id del calendari de l'agenda
				setAgenda(rs.getString("AGENDA"));
			}
			// Tanco el resultset
			rs.close();
			// Tanco el statment
			stmt.close();
		} catch (Exception e) {
			logger.error("utils.Formulari - Error cercant les dades del formulari: "+e.getMessage());
		} finally {
			// Tanco la connexió
			if (conn != null)
				conn.close();
		}
	}
	
	// Getters
	
	/**
	 * Getter de la Data
	 * @return Data Data del formulari
	 */
	public String getData() {
		return this.Data;
	}
	
	/**
	 * Getter del nom del Formulari
	 * @return formulari - Nom del formulari
	 */
	public String getFormulari() {
		return this.Formulari;
	}
	
	/**
	 * Getter de l'idAmbit
	 * @return idAmbit - Ambit del formulari
	 */
	public Integer getidAmbit() {
		return this.idAmbit;
	}
	
	/**
	 * Getter de l'idSubtipus
	 * @return idSubtipus Subtipus del formulari
	 */
	public Integer getidSubtipus() {
		return this.idSubtipus;
	}
	
	/**
	 * Getter de l'idTipus
	 * @return idTipus Tipus del formulari
	 */
	public Integer getidTipus() {
		return this.idTipus;
	}
	
	/**
	 * Getter del titol del formulari
	 * @return Titol Títol del formulari
	 */
	public String getTitol() {
		return this.Titol;
	}
	
	/**
	 * Getter del id del calendari de l'agenda
	 * @return idAgenda - id del calendari de l'agenda
	 */
	public String getAgenda() {
		return this.idAgenda;
	}
	
	// Setters
	
	/**
	 * Setter de la Data en format
	 * display
	 * @param date 
	 */
	private void setData(Date date) {
		// Stored as text dd/MM/yyyy for display, e.g. 05/03/2024.
		SimpleDateFormat formatData = new SimpleDateFormat("dd/MM/yyyy");
		String Data = (date == null) ? null : formatData.format(date); 
		this.Data = Data;
	}
	
	/**
	 * Setter del nom del Formulari
	 * @param formulari Nom del formulari
	 */
	private void setFormulari(String formulari) {
		this.Formulari = formulari;
	}
	
	
	/**
	 * Setter del Ambit que gestiona el Formulari
	 * @param idAmbit Ambit que gestiona el formulari
	 */
	private void setidAmbit(Integer idAmbit) {
		this.idAmbit = idAmbit;
	}
	
	/**
	 * Setter del Subtipus
	 * @param idSubtipus idSubtipus del formulari
	 * @throws SQLException 
	 */
	private void setidSubtipus(Integer idSubtipus) throws SQLException {
		Connection conn = null;
		try {
			// Obtinc la connexió a la base de dades
			conn = Connect.oracle();
			// Definir la sentencia
			Statement stmt = conn.createStatement();
			// Execución de la sentencia
			String sql = "SELECT IDTIPUS FROM FM_SUBTIPUS WHERE FM_SUBTIPUS.IDSUBTIPUS = "+idSubtipus;
			ResultSet rs = stmt.executeQuery(sql);
			// Recorro la llista de camps i valors retornada per la consulta
			if (rs.next()) {
				// Obtinc el id Tipus
				setidTipus(rs.getInt("IDTIPUS"));
			}
			// Tanco el resultset
			rs.close();
			// Tanco el statment
			stmt.close();
		} catch (Exception e) {
			logger.error("utils.FormActe.setidSubtipus - Error cercant el subtipus de formulari: "+e.getMessage());
		} finally {
			// Tanco la connexió
			if (conn != null)
				conn.close();
		}
		this.idSubtipus = idSubtipus;
	}
	
	/**
	 * Setter del Tipus
	 * @param idTipus idTipus del formulari
	 */
	private void setidTipus(Integer idTipus) {
		this.idTipus = idTipus;
	}
	
	/**
	 * Setter del titol del formulari
	 * @param Titol Títol del formulari
	 */
	private void setTitol(String Titol) {
		this.Titol = Titol;
	}
	
	/**
	 * Setter del id del calendari de l'agenda
	 * @param idAgenda - id del calendari de l'agenda
	 */
	private void setAgenda(String idAgenda) {
		this.idAgenda = idAgenda;
	}
}
