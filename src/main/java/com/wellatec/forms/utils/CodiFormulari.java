package com.wellatec.forms.utils;

import com.wellatec.forms.Form;
import com.wellatec.forms.bbdd.Connect;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;

/**
 * Classe que s'encarrega de generar els codis dels
 * formularis en la BBDD
 */
public class CodiFormulari {

	// Obtinc el Logger
	private static final Logger logger = Logger.getLogger(CodiFormulari.class);

	/**
	 * Calcular el codi INEX
	 * 
	 * @param request HttpServletRequest
	 * @param strFormType Form Type
	 * @return strCodiINEX - Codi INEX: INEX-00002-NOM
	 * @throws SQLException Exception SQL
	 */
	public static String getINEX(HttpServletRequest request, String strFormType) throws SQLException {
		String strCodiINEX = "";
		NumberFormat nf = new DecimalFormat("00000");
		// Starts at 1, so the first code of a subtype is numbered 00001.
		Integer Id = 1;
		
		// Nom empresa
		String strNomEmpresa = request.getParameter("Empresa").trim();
		// Only the first three letters of the company name are kept, upper-cased; a missing
		// Empresa parameter throws before the try.
		if(strNomEmpresa.length()>3)
			strNomEmpresa = strNomEmpresa.substring(0,3).toUpperCase();
		else
			strNomEmpresa = strNomEmpresa.substring(0,strNomEmpresa.length()).toUpperCase();
		
		Connection conn = null;
		try {
			// Obtinc la connexió a la base de dades
			conn = Connect.oracle();
			// Definir la sentencia
			Statement stmt = conn.createStatement();
			// Consulta que em retorna l'últim codi INEX per tipus de formulari
			String SqlConsulta = "SELECT CODIFORMULARI FROM FM_DADESGENERALS, FM_FORMULARI, FM_SUBTIPUS " +
								 "WHERE FM_DADESGENERALS.IDFORMULARI = FM_FORMULARI.IDFORMULARI " +
								 "AND FM_FORMULARI.IDSUBTIPUS = FM_SUBTIPUS.IDSUBTIPUS " +
								 "AND FM_SUBTIPUS.SUBTIPUS LIKE '" + StringEscapeUtils.escapeSql(strFormType.split("-")[1].trim()) + "' " +
								 "AND DATAENVIAMENT IN (" +
								 	"SELECT MAX(DATAENVIAMENT) FROM FM_DADESGENERALS, FM_FORMULARI, FM_SUBTIPUS " +
									 "WHERE FM_DADESGENERALS.IDFORMULARI = FM_FORMULARI.IDFORMULARI " +
									 "AND FM_FORMULARI.IDSUBTIPUS = FM_SUBTIPUS.IDSUBTIPUS " +
									 "AND FM_SUBTIPUS.SUBTIPUS LIKE '" + StringEscapeUtils.escapeSql(strFormType.split("-")[1].trim()) + "')";
			
			ResultSet result = stmt.executeQuery(SqlConsulta);
			// Si existeix el codi
			if(result.next()) {
				String CodiAux = result.getString("CODIFORMULARI");
				try {
					// For "INEX-00002-ABC" the number is 2, so the next code is "INEX-00003-ABC";
					// an unparsable number restarts at 1.
					Id = Integer.parseInt(CodiAux.split("-")[1]) + 1;
				} catch(RuntimeException e){
					Id = 1;
				}
				strCodiINEX = "INEX-" + nf.format(Id)+"-"+strNomEmpresa;
			} else {
				strCodiINEX = "INEX-" + nf.format(Id)+"-"+strNomEmpresa;
			}
			// Tanco els resultats
			result.close();
			// tanco el statement
			stmt.close();
			logger.info("utils.getINEX - Generant codi INEX");
		} catch (Exception e) {
			logger.error("utils.getINEX - Error generant codi INEX: " + e.getMessage());
		} finally {
			if (conn != null) {
				conn.close();
			}
		}
		return strCodiINEX;
	}
	
	/**
	 * Calcular el codi Innova
	 * 
	 * @param idFormulari IDFormulari
	 * @param request HttpServletRequest
	 * @return strCodiInnova String del codi Innovació
	 * @throws SQLException Exception SQL
	 */
	public static String getInnova(Integer idFormulari, HttpServletRequest request) throws SQLException {
		String strCodiInnova = "";
		NumberFormat nf = new DecimalFormat("000");
		Integer Id = 1;
		String strInnova = "";
		
		// Obtenir el tipus de projecte
		String Projecte = (request.getParameter("05tipo_projecte") == null ? "" : request.getParameter("05tipo_projecte")); 
		// Only the exact text "R+D" gives the RD prefix; anything else, empty included, gives I.
		if (Projecte.equals("R+D"))
			strInnova = "RD";
		else
			strInnova = "I";
		
		Connection conn = null;
		try {
			// Obtinc la connexió a la base de dades
			conn = Connect.oracle();
			// Definir la sentencia
			Statement stmt = conn.createStatement();
			// Consulta que em retorna l'últim codi Innova per tipus de projecte
			String SqlConsulta = "SELECT CODIFORMULARI FROM FM_DADESGENERALS WHERE FM_DADESGENERALS.IDFORMULARI = " + idFormulari + " " +
								 "AND codiformulari like '" + strInnova +"%' " +
								 "AND DATAENVIAMENT IN (SELECT MAX(DATAENVIAMENT) " +
								 "FROM FM_DADESGENERALS WHERE IDFORMULARI = " + idFormulari + " " +
								 "AND codiformulari like '" + strInnova +"%') " +
								 "AND codiformulari IS NOT NULL GROUP BY CODIFORMULARI";
			
			ResultSet result = stmt.executeQuery(SqlConsulta);
			// Si existeix el codi
			if(result.next()) {
				String CodiAux = result.getString("CODIFORMULARI");
				String intCodi = "";
				// The number is kept only for "R+D" or "Innovació"; for other types intCodi stays
				// empty, the parse fails and the count restarts at 1.
				if (Projecte.equals("R+D"))
					intCodi = CodiAux.replace("RD", "");
				else if (Projecte.equals("Innovació"))
					intCodi = CodiAux.replace("I", "");
				try {
					Id = Integer.parseInt(intCodi) + 1;
				} catch(Exception e){
					Id = 1;
				}
				// For "RD041" the next code is "RD042"; over 999 the format just adds digits.
				strCodiInnova = strInnova + nf.format(Id);
			} else {
				strCodiInnova = strInnova + "001";
			}
			// Tanco els resultats
			result.close();
			// tanco el statement
			stmt.close();
			logger.info("utils.getInnova - Generant codi Innova");
		} catch (Exception e) {
			logger.error("utils.getInnova - Error generant codi Innova: " + e.getMessage());
		} finally {
			if (conn != null) {
				conn.close();
			}
		}
		return strCodiInnova;
	}
	
	/**
	 * Calcular el SIOE codi
	 * 
	 * @param idFormulari IDFormulari
	 * @return strCodiSIOE String del codi SIOE
	 * @throws SQLException Exception SQL
	 */
	public static String SIOE(Integer idFormulari) throws SQLException {
		String strCodiSIOE = "";
		Date time = new Date();
		SimpleDateFormat formatData = new SimpleDateFormat("yyMMdd");
		SimpleDateFormat formatYear = new SimpleDateFormat("yyyy");
		NumberFormat nf = new DecimalFormat("0000");
		Integer Id = 1;
		String LletraSIOE = "";
		
		// Obtenir la lletra pel codi SIOE
		if (idFormulari.equals(Form.idEntrevista))
			LletraSIOE = "E";
		else if (idFormulari.equals(Form.idConsulta))
			LletraSIOE = "C";
		else if (idFormulari.equals(Form.idDiagnosi))
			LletraSIOE = "D";
		else if (idFormulari.equals(Form.idSAD))
			LletraSIOE = "S";
		
		Connection conn = null;
		try {
			// Obtinc la connexió a la base de dades
			conn = Connect.oracle();
			// Definir la sentencia
			Statement stmt = conn.createStatement();
			// Consulta que em retorna l'últim codi SIOE
			String SqlConsulta = "SELECT CODIFORMULARI FROM FM_DADESGENERALS " +
								 "WHERE FM_DADESGENERALS.IDFORMULARI = " + idFormulari + " " +
								 "AND DATAENVIAMENT IN (" +
									"SELECT MAX(DATAENVIAMENT) " +
									"FROM FM_DADESGENERALS " +
									"WHERE IDFORMULARI = " + idFormulari + ") " +
									"AND codiformulari IS NOT NULL GROUP BY CODIFORMULARI";			
			ResultSet result = stmt.executeQuery(SqlConsulta);
			// Si existeix el codi
			if(result.next()) {
				String CodiAux = result.getString("CODIFORMULARI");
				// For "SIOE-240315-E0007" splitting on "-E" gives "SIOE-240315" and "0007".
				String[] ArrayCodi = CodiAux.split("-" + LletraSIOE);
				try {
					// Obtinc la data del formulari
					String[] DataCodi = ArrayCodi[0].split("-");
					Date DataForm = formatData.parse(DataCodi[1]);
					
					// Compara si s'ha de reiniciar el comptador
					if (formatYear.format(DataForm).compareTo(formatYear.format(time))==0)
						Id = Integer.parseInt(ArrayCodi[1]) + 1;
					
					// Nullifi les dades
					DataCodi = null;	
				} catch(RuntimeException e){
					Id = 1;
				}
				
				// Nullifo l'array
				ArrayCodi = null;
				// The date part is today's, the number counts within the year: 0007 becomes
				// "SIOE-<today>-E0008".
				strCodiSIOE = "SIOE-" + formatData.format(time) + "-" + LletraSIOE + nf.format(Id);
			} else {
				strCodiSIOE = "SIOE-" + formatData.format(time) + "-" + LletraSIOE + "0001";
			}
			// Tanco els resultats
			result.close();
			// tanco el statement
			stmt.close();
			logger.info("utils.SIOE - Generat correctament el codi SIOE.");
		} catch (Exception e) {
			logger.error("utils.SIOE - Error generant codi SIOE: " + e.getMessage());
		} finally {
			if (conn != null) {
				conn.close();
			}
		}
		return strCodiSIOE;
	}
}
