package com.wellatec.forms.utils;

import cat.acc10.agenda.AltaSubscriptor;

import com.wellatec.forms.bbdd.Connect;
import com.wellatec.forms.data.DadesGenerals;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

/**
 * S'encarrega de connectar amb l'agenda
 * per donar d'alta els oferiments que es fan en el formulari
 */
public class Agenda {

	/**
	 * The logger is looked up by the literal name "Agenda.java", not by class, so log
	 * configuration must match that string.
	 */
	private static final Logger logger = Logger.getLogger("Agenda.java");

	/**
	 * Comprova si un acte ha de ser inclòs a l'agenda
	 * 
	 * @param idFormulari
	 * @return Boolean true/false
	 * @throws SQLException
	 */
	public static boolean isActe(Integer idFormulari) throws SQLException {
		boolean bAgenda = false;
		Connection conn = null;
		try {
			logger.info("Agenda.isActeAgenda - Comprovant si és un acte de l'agenda");
			conn = Connect.oracle();
			Statement stmt = conn.createStatement();
			// A row only exists when the form has an agenda id, so any returned row means the form
			// is an agenda event.
			String sqlConsulta = "SELECT IDAGENDA FROM FM_FORMULARI WHERE IDFORMULARI= " + idFormulari + " AND IDAGENDA IS NOT NULL";
			ResultSet result = stmt.executeQuery(sqlConsulta);
			if (result.next()) {
				bAgenda = true;
			}
			result.close();
			stmt.close();
		} catch (Exception e) {
			logger.error("Agenda.isActeAgenda - Error comprovant si és un acte de l'agenda: " + e.getMessage());
		} finally {
			if (conn != null) {
				conn.close();
			}
		}
		return bAgenda;
	}

	/**
	 * Actualitza el camp de processament a pendent
	 * 
	 * @param idFormulari
	 * @throws SQLException
	 */
	public static void updateActe(Integer idFormulari) throws SQLException {
		Connection conn = null;
		try {
			logger.info("Agenda.updateActe - Actualizant camp de processament de l'agenda");
			conn = Connect.oracle();
			Statement stmt = conn.createStatement();
			// Autocommit is turned off after the statement is created, so the update runs inside
			// an explicit transaction committed below.
			conn.setAutoCommit(false);
			// Setting PROCESSAT to 0 marks the form as pending for agenda processing; an unknown
			// id updates no rows and still commits.
			stmt.executeUpdate("UPDATE FM_FORMULARI SET PROCESSAT=0 WHERE IDFORMULARI=" + idFormulari);
			conn.commit();
			stmt.close();
		} catch (Exception e) {
			if (conn != null){
				// Rollback runs only when a connection was obtained; errors are then logged, not
				// rethrown.
				conn.rollback();
			}
			logger.error("Agenda.updateActe - Error actualitzant camp de processament de l'agenda: " + e.getMessage());
		} finally {
			if (conn != null) {
				conn.close();
			}
		}
	}

	/**
	 * Dóna d'alta el subscriptor a la base de dades de l'agenda
	 * 
	 * @param idDadesGenerals
	 * @throws SQLException
	 */
	public static void registraAgenda(String idDadesGenerals) throws SQLException {
		try {
			logger.info("Agenda.registraAgenda - donant d'alta a l'agenda de l'empresa");
			// Alta l'empresa a la base de dades de l'agenda
			DadesGenerals dades = new DadesGenerals(idDadesGenerals);
			// Besides the general data, ACTIVITAT is read from the form's specific data; any
			// failure here is logged and the registration is dropped.
			AltaSubscriptor.registra(dades.getNIF(), dades.getNom(), dades.getCognoms(), dades.getEmail(), dades.getEmpresa(), FormData.getValorDadaEspecifica(idDadesGenerals, "ACTIVITAT"), dades.getSector(), dades.getTelefon(), dades.getCodiPostal(), dades.getWeb());
		} catch (Exception e) {
			logger.error("Agenda.registraAgenda - Error donant d'alta a l'agenda de l'empresa: " + e.getMessage());
		}
	}

}
