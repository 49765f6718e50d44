/*
 * Saves a company's interview request as one row in the Empreses table, from either a multipart
 * form (saveEntrevistes) or a plain servlet request (saveTecnio, which fills seven extra columns).
 * Both methods join the requested centre codes with "-", split them back into at most ten
 * centre_solicitat slots, and build the SQL text so that each filled slot is a placeholder and
 * each empty slot is a literal null. Values are collected in a list in placeholder order and bound
 * as strings. Each call runs in its own transaction: it commits on success, rolls back and logs on
 * any exception without rethrowing, and always closes the connection.
 */
package com.wellatec.forms.entrevistes;

import com.wellatec.forms.bbdd.Connect;
import com.wellatec.forms.utils.Utils;
import com.oreilly.servlet.MultipartRequest;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class EntrevistesAdjunt {
	private static final Logger logger = Logger.getLogger("EntrevistesAdjunt.java");

	/**
	 * Reads the centre codes from the multi-valued "entrevistes" parameter; idDadesGenerals is
	 * used only in the error log message.
	 */
	public static void saveEntrevistes(MultipartRequest request, StringBuilder idDadesGenerals, String tipusConnexio) throws SQLException, IOException {
		// generar entrevistes i seminaris
		Connection connCPN = null;
		try {
			connCPN = Connect.mySql(tipusConnexio);
			connCPN.setAutoCommit(false);
			String CPNGlobal = "";
			String[] CPNEM = request.getParameterValues("entrevistes");
			if (CPNEM != null) {
				for (int i = 0; i < CPNEM.length; i++) {
					// Builds a "-"-separated string with no leading dash, e.g. {"3","7"} gives
					// "3-7"; with no values it stays "".
					if (!CPNGlobal.equals("")) {
						CPNGlobal += "-" + CPNEM[i];
					} else {
						CPNGlobal += CPNEM[i];
					}
				}
			}
			CPNEM = null;
			// generem el codi SQL
			String InsertEntrevista = "Insert Into Empreses" +
					"(nom_empresa,CIF,codi_postal,contacte_nom_persona,contacte_telefon,contacte_email,web,domicili,poblacio," +
					"centre_solicitat_1,centre_solicitat_2,centre_solicitat_3,centre_solicitat_4,centre_solicitat_5,centre_solicitat_6," +
					"centre_solicitat_7,centre_solicitat_8,centre_solicitat_9,centre_solicitat_10,total_centres_sollicitats,hash_centres_solicitats,data_creacio) values (?,?,?,?,?,?,?,?,?,";
			// These nine values bind to the first nine placeholders, in column order; text fields
			// go through Utils.getStringAsUTF8 first.
			List<String> valors = new ArrayList<String>(Arrays.asList(Utils.getStringAsUTF8(request.getParameter("Empresa")),
					// NIF, CodiPostal
					request.getParameter("NIF"), request.getParameter("CodiPostal"),
					// Nom contacte
					Utils.getStringAsUTF8(request.getParameter("Nom")) + " " + Utils.getStringAsUTF8(request.getParameter("Cognoms")),
					// Telèfon, Email, WEB
					request.getParameter("Telefon"), request.getParameter("Email"), request.getParameter("Web"),
					// domicili, Municipi
					Utils.getStringAsUTF8(request.getParameter("Adreca")), Utils.getStringAsUTF8(request.getParameter("Municipi"))));
			String hash_centres_solicitats = "";
			// Splitting "" yields one empty element, so the no-centre case still enters the first
			// branch with CPNValue.length 1.
			String[] CPNValue = CPNGlobal.split("-");
			Integer TotalCPN = 0;
			// Only the first ten codes are used; any more are dropped. Example: "3-7" gives "?,?"
			// plus eight ",null", TotalCPN 2, and hash ":3::7:" followed by eight "::".
			for (int i = 0; i < 10; i++) {
				if (i < CPNValue.length) {
					hash_centres_solicitats += ":" + CPNValue[i] + ":";
					if (i == 0) {
						// Only slot 0 can be empty, since the joined string is empty only when no
						// code was sent; it then gets a literal null and adds no value to the
						// list.
						if (CPNValue[i].equals("")) {
							InsertEntrevista += "null";
						} else {
							InsertEntrevista += "?";
							valors.add(CPNValue[i]);
							TotalCPN += 1;
						}
					} else {
						InsertEntrevista += ",?";
						valors.add(CPNValue[i]);
						TotalCPN += 1;
					}
				} else {
					// The leading comma is safe here because slot 0 always writes either "null" or
					// "?" first.
					InsertEntrevista += ",null";
					hash_centres_solicitats += "::";
				}
			}
			CPNValue = null;
			InsertEntrevista += ",";
			// The count is written into the SQL as a literal number, not as a placeholder; only
			// the hash that follows is bound.
			InsertEntrevista += TotalCPN + ",?,NOW())";
			valors.add(hash_centres_solicitats);
			PreparedStatement stmtCPN = connCPN.prepareStatement(InsertEntrevista);
			// JDBC parameters are 1-based. The list must hold exactly one entry per "?", because
			// null slots add none.
			for (int i = 0; i < valors.size(); i++) {
				stmtCPN.setString(i + 1, valors.get(i));
			}
			stmtCPN.executeUpdate();
			connCPN.commit();
			stmtCPN.close();
		} catch (Exception e) {
			if (connCPN != null)
				connCPN.rollback();
			logger.error("Error guardant registre " + idDadesGenerals + " en el programa d'entrevites BIZ: " + e.getMessage());
		} finally {
			if (connCPN != null)
				connCPN.close();
		}
	}
	
	/*
	 * Entrevistes: Aquest metode guarda en taula Empreses les entrevistes TECNIO
	 * @param request: request amb dades del formulari
	 * @param idDadesGenerals: identificador del registre
	 * @param tipusConnexio: tipus de connexió
	 */
	public static void saveTecnio(HttpServletRequest request, StringBuilder idDadesGenerals, String tipusConnexio) throws SQLException {
		// generar entrevistes i seminaris
		Connection connCPN = null;
		// Runs the same slot-building steps as saveEntrevistes, but centre codes come from
		// "CentresCPN" and are not UTF-8 converted.
		try {
			connCPN = Connect.mySql(tipusConnexio);
			connCPN.setAutoCommit(false);
			// Centres solicitats
			String CPNGlobal = "";
			String[] CPNEM = request.getParameterValues("CentresCPN");
			if (CPNEM != null) {
				for (int i = 0; i < CPNEM.length; i++) {
					if (!CPNGlobal.equals("")) {
						CPNGlobal += "-" + CPNEM[i];
					} else {
						CPNGlobal += CPNEM[i];
					}
				}
			}
			CPNEM = null;
			// AmbitTecnologic
			if(request.getParameter("RD_AmbitTecnologic") != null){
				// The chosen technology area is added as one more centre code, so it takes up a
				// centre_solicitat slot and counts toward the total.
				if (!CPNGlobal.equals("")) {
					CPNGlobal += "-" + request.getParameter("RD_AmbitTecnologic");
				} else {
					CPNGlobal += request.getParameter("RD_AmbitTecnologic");
				}
			}
			// Needs are joined with ";" instead of "-" because they go into a single column and
			// must not be split into centre slots.
			String RD_NecessitatsGlobal = "";
			String[] RD_Necessitats = request.getParameterValues("RD_Necessitats");
			if (RD_Necessitats != null) {
				for (int i = 0; i < RD_Necessitats.length; i++) {
					if (!RD_NecessitatsGlobal.equals("")) {
						RD_NecessitatsGlobal += ";" + RD_Necessitats[i];
					} else {
						RD_NecessitatsGlobal += RD_Necessitats[i];
					}
				}
			}
			RD_Necessitats = null;
			String Inter_NecessitatsGlobal = "";
			String[] Inter_Necessitats = request.getParameterValues("Inter_Necessitats");
			if (Inter_Necessitats != null) {
				for (int i = 0; i < Inter_Necessitats.length; i++) {
					if (!Inter_NecessitatsGlobal.equals("")) {
						Inter_NecessitatsGlobal += ";" + Inter_Necessitats[i];
					} else {
						Inter_NecessitatsGlobal += Inter_Necessitats[i];
					}
				}
			}
			Inter_Necessitats = null;
			// generem el codi SQL
			String InsertEntrevista = "Insert Into Empreses" +
					"(nom_empresa,CIF,codi_postal,contacte_nom_persona,contacte_telefon,contacte_email,web,domicili,poblacio," +
					"centre_solicitat_1,centre_solicitat_2,centre_solicitat_3,centre_solicitat_4,centre_solicitat_5,centre_solicitat_6," +
					"centre_solicitat_7,centre_solicitat_8,centre_solicitat_9,centre_solicitat_10,caa,caa_descripcio,codi_export,codi_export_descripcio,sic,comentari_sollicituds,comentari_sollicituds2," +
					"total_centres_sollicitats,hash_centres_solicitats,data_creacio) values (?,?,?,?,?,?,?,?,?,";
			// The website is read from "WEB" here, while saveEntrevistes reads "Web".
			List<String> valors = new ArrayList<String>(Arrays.asList(request.getParameter("Empresa"),
					// NIF, CodiPostal
					request.getParameter("NIF"), request.getParameter("CodiPostal"),
					// Nom contacte
					request.getParameter("Nom") + " " + request.getParameter("Cognoms"),
					// Telèfon, Email, WEB
					request.getParameter("Telefon"), request.getParameter("Email"), request.getParameter("WEB"),
					// domicili, Municipi
					request.getParameter("Adreca"), request.getParameter("Municipi")));
			String hash_centres_solicitats = "";
			String[] CPNValue = CPNGlobal.split("-");
			Integer TotalCPN = 0;
			for (int i = 0; i < 10; i++) {
				if (i < CPNValue.length) {
					hash_centres_solicitats += ":" + CPNValue[i] + ":";
					if (i == 0) {
						if (CPNValue[i].equals("")) {
							InsertEntrevista += "null";
						} else {
							InsertEntrevista += "?";
							valors.add(CPNValue[i]);
							TotalCPN += 1;
						}
					} else {
						InsertEntrevista += ",?";
						valors.add(CPNValue[i]);
						TotalCPN += 1;
					}
				} else {
					InsertEntrevista += ",null";
					hash_centres_solicitats += "::";
				}
			}
			CPNValue = null;
			
			// caa, caa Descripcio, codi export, codi export Descripcio, SIC, comentaris sollicituds, comentaris sollicituds 2
			InsertEntrevista += ",?,?,?,?,?,?,?," + TotalCPN + ",?,NOW())";
			// Order maps RD needs to caa, RD_CentreXarxaTECNIO to caa_descripcio, Inter_Fase to
			// codi_export, Inter needs to codi_export_descripcio, Inter_Necessitats_Altres to sic,
			// RD_Projecte and Inter_Producte to the two comment columns, and the hash last.
			Collections.addAll(valors, RD_NecessitatsGlobal, request.getParameter("RD_CentreXarxaTECNIO"), request.getParameter("Inter_Fase"), Inter_NecessitatsGlobal,
					request.getParameter("Inter_Necessitats_Altres"), request.getParameter("RD_Projecte"), request.getParameter("Inter_Producte"), hash_centres_solicitats);
			PreparedStatement stmtCPN = connCPN.prepareStatement(InsertEntrevista);
			for (int i = 0; i < valors.size(); i++) {
				stmtCPN.setString(i + 1, valors.get(i));
			}
			stmtCPN.executeUpdate();
			connCPN.commit();
			stmtCPN.close();
		} catch (Exception e) {
			if (connCPN != null)
				connCPN.rollback();
			logger.error("Error guardant registre " + idDadesGenerals + " en el programa d'entrevites BIZ: " + e.getMessage());
		} finally {
			if (connCPN != null)
				connCPN.close();
		}
	}



}
