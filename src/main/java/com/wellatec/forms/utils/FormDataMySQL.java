/*
 * Provides static lookups and inserts over the forms tables (FM_FORMULARI, FM_DADESGENERALS,
 * FM_SECTOR, FM_USUARIS, FM_PERMISOS and others) used while processing submitted web forms, plus a
 * required-field check on request parameters. Each method that touches the database opens its own
 * connection, builds a SQL string with text values quote-escaped, reads at most the first row, and
 * closes the connection in finally, so no connection or transaction is shared between calls.
 * Lookups log and swallow failures and return a default: an empty string, 0, null, true or false
 * depending on the method. Writing goes through saveName, which inserts a form row and reads its
 * id back by name, and through saveUser and saveUserMultipart, which create the user when missing,
 * mail the credentials and then call saveAcces to grant permission on the form.
 */
package com.wellatec.forms.utils;

import com.wellatec.forms.INEX.Jornades;
import com.oreilly.servlet.MultipartRequest;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public class FormDataMySQL {
	/**
	 * Logger shared by every method; the messages carry a "FormData." prefix followed by the
	 * method name.
	 */
	private static final Logger logger = Logger.getLogger("FormDataMySQL.java");

	/**
	 * Configured form names; getFormulari compares the part of a stored form name before the first
	 * hyphen against these three to decide whether to drop the rest of the name.
	 */
	private static final String JornadesINEX = Utils.getValue("acc10.formulari.JornadesINEX");
	private static final String Sessio360MN = Utils.getValue("acc10.formulari.Sessio360MN");
	private static final String QuestionariSessio360MN = Utils.getValue("acc10.formulari.QuestionariSessio360MN");


	/**
	 * Agafa el telèfon i l'email de contacte d'una entitat del formulari per l'enviament de l'email
	 * @return el telèfon i l'email separats per coma
	 */
	static public String getEntitatData(String entitat, int idformulari) throws SQLException {
		// The result is empty both when no row matches the entity within the given form and when
		// the query fails, because the catch only logs; callers cannot tell the two apart.
		Connection conn = null;
		String strValor = "";
		try {
			logger.info("FormData.getEntitatEmail - Obtenir email de una entitat");
			conn = com.wellatec.forms.bbdd.Connect.oracle();
			Statement stmt = conn.createStatement();
			// The entity text is quote-escaped, while the form id is an int and is appended
			// directly.
			String sql = "Select TELEFON,EMAIL From  FM_ENTITATS Where ENTITAT = '" + org.apache.commons.lang.StringEscapeUtils.escapeSql(entitat) + "' and IDFORMULARI="+idformulari;
			ResultSet result = stmt.executeQuery(sql);
			if (result.next()) {
				// Joined as "phone,email", so a caller splitting on the comma gets the phone at
				// index 0 and the email at index 1.
				strValor = result.getString("TELEFON") + ","	+ result.getString("EMAIL");
			}
			result.close();
			stmt.close();
		} catch (Exception e) {
			logger.error("FormData.getEntitatEmail - Obtenir email de una entitat: " + e.getMessage());
		} finally {
			if (conn != null) {
				conn.close();
			}
		}
		return strValor;
	}

	/**
	 * Agafa el email pareig de una delegacio
	 * @return l'email de notificació
	 */
	static public String getDelegacioData(String delegacio) throws SQLException {
		String strValor = "";
		// Escapar el caràcter ' perquè no doni error la BBDD
		delegacio = delegacio.replace("'", "''");
		Connection conn = null;
		try {
			conn = com.wellatec.forms.bbdd.Connect.oracle();
			Statement stmt = conn.createStatement();
			String sql = "Select EMAIL From FM_DELEGACIONS Where DELEGACIO ='" + delegacio + "'";
			ResultSet result = stmt.executeQuery(sql);
			if (result.next()) {
				// Only the first matching row is used; with no row the result stays the empty
				// string.
				strValor += result.getString("EMAIL");
			}
			result.close();
			stmt.close();
		} catch (Exception e) {
			logger.error("FormData.getDelegacioData - Obtenir email de una delegació: " + e.getMessage());
		} finally {
			if (conn != null) {
				conn.close();
			}
		}
		return strValor;
	}

	/**
	 * Retorna l'email fix on s'envia cc al CPN
	 * @throws java.sql.SQLException
	 */
	static public String getCPNData(String pais, boolean filterbycountry) throws SQLException {
		// Returns the same fixed notification address whatever country or filter flag is passed;
		// neither argument is read.
		String strValor = "cpn@notify.example";
		return strValor;
	}

		/**
		 * Agafa el nom del formulari
		 * @param idFormulari
		 * @return el nom del formulari
		 * @throws java.sql.SQLException
		 */
		static public String getFormulari(Integer idFormulari) throws SQLException {
			String strFormulari = "";
			Connection conn = null;
			try {
				logger.info("FormData.getFormulari - Obtenint id formulari");
				conn = com.wellatec.forms.bbdd.Connect.oracle();
				Statement stmt = conn.createStatement();
				String sql = "SELECT FORMULARI FROM FM_FORMULARI WHERE IDFORMULARI = "+idFormulari;
				ResultSet result = stmt.executeQuery(sql);
				// Only the first row is read, so an unknown id leaves the result empty.
				if (result.next()) {
					// Nom abans del guió: el del formulari de sessions, sense l'entitat
					String strNom = result.getString("FORMULARI").split("-")[0].trim();
					if (strNom.equals(JornadesINEX) || strNom.equals(Sessio360MN) || strNom.equals(QuestionariSessio360MN))
						strFormulari=strNom;
					else
						strFormulari=result.getString("FORMULARI").trim();
				}
				result.close();
				stmt.close();
			} catch (Exception e) {
				logger.error("FormData.getFormulari - Error obtenint id formulari: " + e.getMessage());
			} finally {
				if (conn != null) {
					conn.close();
				}
			}
			return strFormulari;
		}

		/**
		 * Agafa el subtipus del formulari
		 * @param idFormulari
		 * @return l'id del subtipus
		 * @throws java.sql.SQLException
		 */
		static public Integer getSubtipus(Integer idFormulari) throws SQLException {
			// Callers see 0 both when the form id has no row and when the query fails.
			Integer idSubtipus = 0;
			Connection conn = null;
			try {
				logger.info("FormData.getFormulari - Obtenint id formulari");
				conn = com.wellatec.forms.bbdd.Connect.oracle();
				Statement stmt = conn.createStatement();
				String sql = "SELECT IDSUBTIPUS FROM FM_FORMULARI WHERE IDFORMULARI = "+idFormulari;
				ResultSet result = stmt.executeQuery(sql);
				if (result.next()) {
					idSubtipus=result.getInt("IDSUBTIPUS");
				}
				result.close();
				stmt.close();
			} catch (Exception e) {
				logger.error("FormData.getSubtipus - Error obtenint id subtipus: " + e.getMessage());
			} finally {
				if (conn != null) {
					conn.close();
				}
			}
			return idSubtipus;
		}

		/**
		 * Agafa el id de l'àmbit
		 *
		 * @param strAmbit
		 * @return l'id de l'àmbit
		 * @throws java.sql.SQLException
		 */
		static public Integer getIdAmbit(String strAmbit) throws SQLException {
			// Stays null when no area matches; saveName then writes that null into the insert as
			// SQL NULL.
			Integer idAmbit = null;
			Connection conn = null;
			try {
				logger.info("FormData.getIdAmbit - Obtenint id de l'àmbit");
				conn = com.wellatec.forms.bbdd.Connect.oracle();
				Statement stmt = conn.createStatement();
				// Both sides are upper-cased, so the match ignores case; LIKE with no wildcards
				// added behaves as equality unless the text itself contains % or _.
				String sql = "SELECT * FROM FM_AMBITS WHERE UPPER(AMBIT) LIKE '"+ org.apache.commons.lang.StringEscapeUtils.escapeSql(strAmbit.trim()).toUpperCase() + "'";
				ResultSet result = stmt.executeQuery(sql);
				if (result.next()) {
					idAmbit = result.getInt("IDAMBIT");
				}
				result.close();
				stmt.close();
				logger.info("FormData.getIdAmbit - Àmbit amb id: " + idAmbit);
			} catch (Exception e) {
				logger.error("FormData.getIdAmbit - Error obtenint id de l'àmbit: " + e.getMessage());
			} finally {
				if (conn != null) {
					conn.close();
				}
			}
			return idAmbit;
		}

		/**
		 * Agafa el id de les dades generals del formulari
		 * @param idFormulari
		 * @param strEmail
		 * @throws java.sql.SQLException
		 */
		static public String getIdDadesGenerals(Integer idFormulari, String strEmail) throws SQLException {
			// Stays empty when the form has no general-data row for this email.
			String idDadesGenerals = "";
			Connection conn = null;
			try {
				logger.info("FormData.getIdDadesGenerals - Obtenint id Dades generals");
				conn = com.wellatec.forms.bbdd.Connect.oracle();
				Statement stmt = conn.createStatement();
				String sql = "SELECT IDDADESGENERALS " +
						"FROM FM_DADESGENERALS " +
						"WHERE FM_DADESGENERALS.IDFORMULARI = " + idFormulari+ " " +
						"AND TRIM(UPPER(FM_DADESGENERALS.EMAIL)) = '" +
						org.apache.commons.lang.StringEscapeUtils.escapeSql(strEmail.toUpperCase().trim()) + "'";
				ResultSet result = stmt.executeQuery(sql);
				if (result.next()) {
					idDadesGenerals = result.getString("IDDADESGENERALS");
				}
				result.close();
				stmt.close();
			} catch (Exception e) {
				logger.error("FormData.getIdDadesGenerals - Error obtenint id dades generals: "+ e.getMessage());
			} finally {
				if (conn != null) {
					conn.close();
				}
			}
			return idDadesGenerals;
		}

		/**
		 * Agafa el id del formulari pel seu nom
		 *
		 * @param strNameForm
		 * @return l'id del formulari
		 * @throws java.sql.SQLException
		 */
		static public Integer getIdFormulari(String strNameForm) throws SQLException {
			// 0 stands for both "not found" and "query failed".
			Integer idFormulari=0;
			Connection conn = null;
			try {
				logger.info("FormData.getIdFormulari - Obtenint id formulari");
				conn = com.wellatec.forms.bbdd.Connect.oracle();
				Statement stmt = conn.createStatement();
				// If several forms share the name, the id comes from whichever matching row the
				// query returns first.
				String sql = "SELECT * FROM FM_FORMULARI WHERE FORMULARI LIKE '"+ org.apache.commons.lang.StringEscapeUtils.escapeSql(strNameForm.trim())+ "'";
				ResultSet result = stmt.executeQuery(sql);
				if (result.next()) {
					idFormulari = result.getInt("IDFORMULARI");
				}
				result.close();
				stmt.close();
				logger.info("FormData.getIdFormulari - Formulari amb id: " + idFormulari);
			} catch (Exception e) {
				logger.error("FormData.getIdFormulari - Error obtenint id formulari: " + e.getMessage());
			} finally {
				if (conn != null) {
					conn.close();
				}
			}
			return idFormulari;
		}

		/**
		 * Agafa el id d'un sector de text
		 * @param strSector
		 * @return l'id del sector
		 * @throws java.sql.SQLException
		 */
		static public String getSector(String strSector) throws SQLException {
			// The id is returned as text and stays empty when nothing matches.
			String idSector = "";
			Connection conn = null;
			try {
				logger.info("FormData.getSector - Obtenint Sector");
				conn = com.wellatec.forms.bbdd.Connect.oracle();
				Statement stmt = conn.createStatement();
				String sql = "SELECT IDSECTOR " +
						"FROM FM_SECTOR " +
						"WHERE UPPER(SECTOR) LIKE '" + org.apache.commons.lang.StringEscapeUtils.escapeSql(strSector.toUpperCase().trim()) + "' " +
						"ORDER BY IDSECTOR DESC";
				ResultSet result = stmt.executeQuery(sql);
				if (result.next()) {
					idSector = result.getString("IDSECTOR");
				}
				result.close();
				stmt.close();
				logger.info("FormData.getSector - Sector amb id: " + idSector);
			} catch (Exception e) {
				logger.error("FormData.getSector - Error cercant idsector: "+ e.getMessage());
			} finally {
				if (conn != null) {
					conn.close();
				}
			}
			return idSector;
		}

		/**
		 * Agafa el id del sector a partir del primer valor rebut
		 * @param strSector
		 * @return l'id del sector
		 * @throws java.sql.SQLException
		 */
		static public String getSector(String[] strSector) throws SQLException {
			// Same lookup as the single-string overload but only the first array element is used;
			// an empty array throws inside the try and yields the empty string.
			String idSector = "";
			Connection conn = null;
			try {
				logger.info("FormData.getSector - Obtenint Sector");
				conn = com.wellatec.forms.bbdd.Connect.oracle();
				Statement stmt = conn.createStatement();
				String sql = "SELECT * " +
						"FROM FM_SECTOR " +
						"WHERE UPPER(SECTOR) LIKE '" + org.apache.commons.lang.StringEscapeUtils.escapeSql(strSector[0].toUpperCase().trim()) + "' " +
						"ORDER BY IDSECTOR DESC";
				ResultSet result = stmt.executeQuery(sql);
				if (result.next()) {
					idSector = result.getString("IDSECTOR");
				}
				result.close();
				stmt.close();
			} catch (Exception e) {
				logger.error("FormData.getSector - Error cercant idsector: "+ e.getMessage());
			} finally {
				if (conn != null) {
					conn.close();
				}
			}
			return idSector;
		}
		/**
		 * Agafa el text de un sector amb id
		 * @param idSector
		 * @return el text del sector
		 * @throws java.sql.SQLException
		 */
		static public String getTxtSector(String idSector) throws SQLException {
			// Reverse of getSector: the id goes in and the sector text comes out, empty when the
			// id is absent.
			String strSector = "";
			Connection conn = null;
			try {
				logger.info("FormData.getTxtSector - Obtenint Sector");
				conn = com.wellatec.forms.bbdd.Connect.oracle();
				Statement stmt = conn.createStatement();
				String sql = "SELECT * " +
						"FROM FM_SECTOR " +
						"WHERE IDSECTOR='" + org.apache.commons.lang.StringEscapeUtils.escapeSql(idSector) + "' " +
						"ORDER BY IDSECTOR DESC";
				ResultSet result = stmt.executeQuery(sql);
				if (result.next()) {
					strSector = result.getString("SECTOR");
				}
				result.close();
				stmt.close();
			} catch (Exception e) {
				logger.error("FormData.getTxtSector - Error cercant sector: "+ e.getMessage());
			} finally {
				if (conn != null) {
					conn.close();
				}
			}
			return strSector;
		}

	/**
	 * Agafa el valor d'una dada especifica
	 *
	 * @param nomcamp
	 * @return el valor del camp
	 * @throws java.sql.SQLException
	 */
	static public String getValorDadaEspecifica(String idDadesGenerals,String nomcamp) throws SQLException {
		Connection conn = null;
		String strValor = "";
		try {
			logger.info("FormData.getValorDadaEspecifica - Obtenint dada específica");
			conn = com.wellatec.forms.bbdd.Connect.oracle();
			Statement stmt = conn.createStatement();
			// The pair of general-data id and field name selects the stored VALORCAMP; if the pair
			// repeats, the first row returned wins.
			String sql = "Select * From  FM_DADESESPECIFIQUES " +
					"Where IDDADESGENERALS like '" + org.apache.commons.lang.StringEscapeUtils.escapeSql(idDadesGenerals)+ "' " +
					"and NOMCAMP like '" + org.apache.commons.lang.StringEscapeUtils.escapeSql(nomcamp) + "'";
			ResultSet result = stmt.executeQuery(sql);
			if (result.next()) {
				strValor = result.getString("VALORCAMP");
			}
			result.close();
			stmt.close();
		} catch (Exception e) {
			logger.error("FormData.getIdDadesGenerals - Error obtenint dada específica: "+ e.getMessage());
		} finally {
			if (conn != null) {
				conn.close();
			}
		}
		return strValor;
	}

		/**
		 * Comprova si l'email encara no té dades generals al formulari
		 *
		 * @param idFormulari
		 * @param strEmail
		 * @throws java.sql.SQLException
		 */
		static public boolean isNewEmail(Integer idFormulari, String strEmail) throws SQLException {
			// Defaults to true, so a failed query reports the email as new.
			boolean bNew = true;
			Connection conn = null;
			try {
				logger.info("FormData.isNewEmail - Comprovant si és nou email");
				conn = com.wellatec.forms.bbdd.Connect.oracle();
				Statement stmt = conn.createStatement();
				String sql = "SELECT * " +
						"FROM FM_DADESGENERALS " +
						"WHERE FM_DADESGENERALS.IDFORMULARI = " + idFormulari+ " " +
						"AND TRIM(UPPER(FM_DADESGENERALS.EMAIL)) = '" +
						org.apache.commons.lang.StringEscapeUtils.escapeSql(strEmail.toUpperCase().trim()) + "'";
				ResultSet result = stmt.executeQuery(sql);
				if (result.next()) {
					bNew=false;
				}
				result.close();
				stmt.close();
			} catch (Exception e) {
				logger.error("FormData.isNewEmail - Error comprovant si és nou emial: "+ e.getMessage());
			} finally {
				if (conn != null) {
					conn.close();
				}
			}
			return bNew;
		}

		/**
		 * Comprova si el formulari és de subtipus butlletí o alertes
		 * @param idFormulari
		 * @throws java.sql.SQLException
		 */
		static public boolean isSubtipusButlleti(Integer idFormulari) throws SQLException {
			// False on any failure, including configured subtype values that are missing or not
			// integers, because the parse happens inside the try.
			boolean bButlleti = false;
			Connection conn = null;
			try {
				logger.info("FormData.isSubtipusButlleti - Comprovant si és subtipus butlletí");
				Integer idSubtipusButlletins = Integer.parseInt(Utils.getValue("acc10.formulari.Butlletins.idSubtipus"));
				Integer idSubtipusAlertes = Integer.parseInt(Utils.getValue("acc10.formulari.Alertes.idSubtipus"));
				conn = com.wellatec.forms.bbdd.Connect.oracle();
				Statement stmt = conn.createStatement();
				String sql = "SELECT * " +
						"FROM FM_FORMULARI " +
						"WHERE IDFORMULARI= " + idFormulari + " " +
						"AND (IDSUBTIPUS = " + idSubtipusButlletins + " or IDSUBTIPUS = "	+ idSubtipusAlertes + ")";
				ResultSet result = stmt.executeQuery(sql);
				if (result.next()) {
					bButlleti=true;
				}
				result.close();
				stmt.close();
			} catch (Exception e) {
				logger.error("FormData.isSubtipusButlleti - Error comprovant si és subtipus butlletí: "+ e.getMessage());
			} finally {
				if (conn != null) {
					conn.close();
				}
			}
			return bButlleti;
		}

		/**
		 * Comprova si les dades generals pertanyen a una Jornada INEX
		 * @param idDadesGenerals
		 * @throws java.sql.SQLException
		 */
		static public boolean isFacturaINEX(String idDadesGenerals) throws SQLException {
			// True when the general-data record belongs to a form whose subtype equals
			// Jornades.idSubtipus.
			boolean bINEX = false;
			Connection conn = null;
			try {
				logger.info("FormData.isFacturaINEX - Comprovant si és Jornada INEX");
				conn = com.wellatec.forms.bbdd.Connect.oracle();
				Statement stmt = conn.createStatement();
				String sql = "SELECT * " +
						"FROM FM_FORMULARI, FM_DADESGENERALS " +
						"WHERE FM_DADESGENERALS.IDFORMULARI = FM_FORMULARI.IDFORMULARI " +
						"AND FM_FORMULARI.IDSUBTIPUS = " + Jornades.idSubtipus + " "+
						"AND FM_DADESGENERALS.IDDADESGENERALS LIKE '" +	org.apache.commons.lang.StringEscapeUtils.escapeSql(idDadesGenerals) + "'";
				ResultSet result = stmt.executeQuery(sql);
				if (result.next()) {
					bINEX = true;
				}
				result.close();
				stmt.close();
			} catch (Exception e) {
				logger.error("FormData.isFacturaINEX - Error comprovant si és Jornada INEX: "+ e.getMessage());
			} finally {
				if (conn != null) {
					conn.close();
				}
			}
			return bINEX;
		}


/**
 * Afegeix el permis del usuari al formulari
 *
 * @param idFormulari
 * @param idUsuari
 * @throws java.sql.SQLException
 */
static public void saveAcces(Integer idFormulari, Integer idUsuari) throws SQLException {
	Connection conn = null;
	try {
		logger.info("FormData.saveAcces - Guardant permisos formulari");
		conn = com.wellatec.forms.bbdd.Connect.oracle();
		Statement stmt = conn.createStatement();
		// With auto-commit off, the insert takes effect only at the explicit commit; on failure
		// the catch rolls it back.
		conn.setAutoCommit(false);
		String sql = "SELECT * " + "FROM FM_PERMISOS "+
				"WHERE FM_PERMISOS.IDFORMULARI = " + idFormulari + " " +
				"AND FM_PERMISOS.IDUSUARI=" + idUsuari;
		ResultSet result = stmt.executeQuery(sql);
		// The insert runs only when the form and user pair is absent, so repeated calls never add
		// duplicate permission rows; new rows get EDICIO set to 1.
		if (!result.next()) {
			String sqlInsert = "INSERT INTO FM_PERMISOS (IDFORMULARI,IDUSUARI,EDICIO) VALUES (" +idFormulari + "," + idUsuari + ", 1)";
			stmt.executeUpdate(sqlInsert);
			conn.commit();
		}
		result.close();
		stmt.close();
	} catch (Exception e) {
		if (conn != null) {
			conn.rollback();
		}
		logger.error("FormData.saveAcces - Error guardant usuari permisos: "+ idUsuari+"  al formulari: " + idFormulari + " "+ e.getMessage());
	} finally {
		if (conn != null) {
			conn.close();
		}
	}
}
	/**
	 * Guarda el nom del formulari
	 *
	 * @param strFormType
	 * @param strFormName
	 * @throws java.sql.SQLException
	 */
	static public int saveName(String strFormType, String strFormName, String dataActe,
			String strAmbit, String codiProducte,String urltpv, String agenda) throws SQLException {
		// Returns 0 when the type and subtype pair is unknown or any step fails.
		int idFormulari = 0;
		// The type text is split on " - ", so "A - B" gives ["A","B"]; without that separator
		// index 1 does not exist, the ArrayIndexOutOfBoundsException is caught, and 0 is returned.
		String[] arrTipusSub = strFormType.split(" - ");
		Connection conn = null;
		try {
			logger.info("FormData.saveName - Guardant nom formulari");
			// Uses the mySqlOpenCMS connection, while the lookups in this class use
			// Connect.oracle.
			conn = com.wellatec.forms.bbdd.Connect.mySqlOpenCMS();
			Statement stmt = conn.createStatement();
			conn.setAutoCommit(false);
			String sqlSubtipus = "SELECT IDSUBTIPUS FROM FM_TIPUS,FM_SUBTIPUS " +
					"WHERE FM_TIPUS.IDTIPUS = FM_SUBTIPUS.IDTIPUS " +
					"AND FM_TIPUS.TIPUS LIKE '" + org.apache.commons.lang.StringEscapeUtils.escapeSql(arrTipusSub[0]) + "' " +
					"AND FM_SUBTIPUS.SUBTIPUS LIKE '"+ org.apache.commons.lang.StringEscapeUtils.escapeSql(arrTipusSub[1])+"'";
			ResultSet result = stmt.executeQuery(sqlSubtipus);
			if (result.next()) {
				Integer idSubtipus = result.getInt("IDSUBTIPUS");
				String sqlData = null;
				// An empty date leaves sqlData null, which concatenation writes as the literal
				// null and so stores SQL NULL; otherwise to_date parses the text as day/month/year
				// with 24-hour time.
				if (!dataActe.equals(""))
					sqlData = "to_date('"+org.apache.commons.lang.StringEscapeUtils.escapeSql(dataActe)+"','dd/mm/yyyy HH24:MI:SS')";
				Integer idAmbit = null;
				// getIdAmbit opens its own connection; an unknown area gives null, which is also
				// written as SQL NULL.
				if (!strAmbit.equals("")) idAmbit = getIdAmbit(strAmbit);
				String sqlInsert = "INSERT INTO FM_FORMULARI (IDSUBTIPUS,FORMULARI, DATA, IDAMBIT, CODIPRODUCTE, TPV, AGENDA) "+
										"VALUES (" +idSubtipus + ",'" + org.apache.commons.lang.StringEscapeUtils.escapeSql(strFormName) + "'," +
										sqlData + ", "+idAmbit+", "+"'"+
										org.apache.commons.lang.StringEscapeUtils.escapeSql(codiProducte)+ "', '"+ org.apache.commons.lang.StringEscapeUtils.escapeSql(urltpv) +"','"+org.apache.commons.lang.StringEscapeUtils.escapeSql(agenda)+"')";
				stmt.executeUpdate(sqlInsert);
				conn.commit();
				// The new id is read back by name after the commit, so if older forms share the
				// name it comes from whichever matching row the query returns first.
				String sql = "SELECT IDFORMULARI " +
						"FROM FM_FORMULARI " +
						"WHERE FM_FORMULARI.FORMULARI LIKE '" + org.apache.commons.lang.StringEscapeUtils.escapeSql(strFormName) + "'";
				result = stmt.executeQuery(sql);
				if (result.next()) {
					idFormulari = result.getInt("IDFORMULARI");
				}
			}
			result.close();
			stmt.close();
			logger.info("FormData.saveName - Nom formulari guardat correctament.");
		} catch (Exception e) {
			logger.error("FormData.saveName - Error guardant nom formulari: "	+ e.getMessage());
			if (conn != null) {
				conn.rollback();
			}
		} finally {
			if (conn != null) {
				conn.close();
			}
			arrTipusSub=null;
		}
		return idFormulari;
	}


	/**
	 * Guarda l'usuari del formulari (amb la contrasenya xifrada), li envia les credencials
	 * i li dona permisos al formulari
	 * 
	 * @param sesion
	 * @param request
	 * @param idFormulari
	 * @return el missatge d'error, buit si tot ha anat bé
	 */
	static public String saveUser(HttpSession sesion,HttpServletRequest request,Integer idFormulari)
			throws Exception {
		int idUsuari=0;
		Connection conn = null;
		String strError = "";
		//Nom de l'usuari pel formulari
		String strUser = request.getParameter("FormUser") == null ? "" : com.wellatec.forms.INEX.StringCrypto.decrypt(request.getParameter("FormUser"));
		if (strUser.equals(""))
			strUser = (String) sesion.getAttribute(getFormulari(idFormulari)+ "-User");

		//email del user pel formulari
		String strUserEmail =request.getParameter("EmailOficina") == null? "": com.wellatec.forms.INEX.StringCrypto.decrypt(request.getParameter("EmailOficina"));
		if (strUserEmail.equals(""))
			strUserEmail = request.getParameter("UserEmail") == null ? 
					(String) sesion.getAttribute(getFormulari(idFormulari)+ "-UserEmail") : com.wellatec.forms.INEX.StringCrypto.decrypt(request.getParameter("UserEmail"));

		try {
			conn = com.wellatec.forms.bbdd.Connect.mySqlOpenCMS();
			Statement stmt = conn.createStatement();
			conn.setAutoCommit(false);
			// Existing users are matched on the upper-cased name, so the match ignores case.
			String sql = "SELECT IDUSUARI " +
					"FROM FM_USUARIS " +
					"WHERE UPPER(FM_USUARIS.USUARI) LIKE '" + org.apache.commons.lang.StringEscapeUtils.escapeSql(strUser).toUpperCase() + "'";
			ResultSet result = stmt.executeQuery(sql);
			//Mirar si l'usuari ja existeix
			if (!result.next()) {
				// A fresh password is generated, stored encrypted, and mailed in readable form
				// together with the configured webforms link.
				String strPassword = Utils.generaPassword();
				String sqlInsert = "INSERT INTO FM_USUARIS (USUARI,PASSWORD,EMAIL) VALUES ('"+
						org.apache.commons.lang.StringEscapeUtils.escapeSql(strUser)+"','" +
						com.wellatec.forms.INEX.StringCrypto.encrypt(strPassword)+"','" +
						org.apache.commons.lang.StringEscapeUtils.escapeSql(strUserEmail) + "')";
				stmt.executeUpdate(sqlInsert);
				// The user row is committed before the id read-back and the mail, so a later
				// failure and rollback leave the new user in place.
				conn.commit();
				// This read-back compares the name without upper-casing, unlike the existence
				// check above.
				sql = "Select IDUSUARI from FM_USUARIS WHERE FM_USUARIS.USUARI LIKE '"+
						org.apache.commons.lang.StringEscapeUtils.escapeSql(strUser)+"'";
				result = stmt.executeQuery(sql);
				if (result.next())
					idUsuari = result.getInt("IDUSUARI");
				String strCredencials = "Usuari=" + strUser +"<br />Password="+strPassword+
						"<br /><a href=\""+Utils.getValue("webforms") +"\">"+ 
						Utils.getValue("webforms") +"</a>";
				com.wellatec.forms.Send.sendMail(strUserEmail,strUserEmail,"Credencials d'accés a Formularis Exemple" ,strCredencials,"");	
			} else {
				idUsuari = result.getInt("IDUSUARI");
			}
			//Guardar el permisos al formulari amb le id
			saveAcces(idFormulari,idUsuari);
			result.close();
			stmt.close();
			logger.info("FormData.saveUser - Permisos formulari guardats correctament.");
		} catch (Exception e) {
			if (conn != null) {
				conn.rollback();
			}
			logger.error("FormData.saveUser - Error guardant usuari: "+strUser+" a webforms: "	+ e.getMessage());
			// Any failure is returned as "Error-2 = " plus the exception message instead of being
			// thrown; an empty string means success.
			strError = "Error-2 = " +e.getMessage();
		} finally {
			if (conn != null) {
				conn.close();
			}
		}
		return strError;
	}


	/**
	 * Guarda l'usuari del formulari MultiPart, li envia les credencials
	 * i li dona permisos al formulari
	 *
	 * @param sesion
	 * @param multiRequest
	 * @param idFormulari
	 * @return el missatge d'error, buit si tot ha anat bé
	 */
	static public String saveUserMultipart(HttpSession sesion,MultipartRequest multiRequest,Integer idFormulari)
			throws Exception {
		int idUsuari=0;
		Connection conn = null;
		String strError = "";
		//Nom de l'usuari pel formulari
		String strUser = multiRequest.getParameter("FormUser") == null ? "" : com.wellatec.forms.INEX.StringCrypto.decrypt(multiRequest.getParameter("FormUser"));
		if (strUser.equals(""))
			strUser = (String) sesion.getAttribute(getFormulari(idFormulari)+ "-User");

		//email del user pel formulari
		String strUserEmail =multiRequest.getParameter("UserEmail") == null ? 
				(String) sesion.getAttribute(getFormulari(idFormulari)+ "-UserEmail") : com.wellatec.forms.INEX.StringCrypto.decrypt(multiRequest.getParameter("UserEmail"));
		try {
			// Connects with Connect.oracle, where saveUser uses mySqlOpenCMS.
			conn = com.wellatec.forms.bbdd.Connect.oracle();
			Statement stmt = conn.createStatement();
			conn.setAutoCommit(false);
			// The name is matched without upper-casing here, unlike the comparison in saveUser.
			String sql = "SELECT IDUSUARI " +
					"FROM FM_USUARIS " +
					"WHERE FM_USUARIS.USUARI LIKE '" + 
					org.apache.commons.lang.StringEscapeUtils.escapeSql(strUser) + "'";
			ResultSet result = stmt.executeQuery(sql);
			if (!result.next()) {
				String strPassword = Utils.generaPassword();
				String sqlInsert = "INSERT INTO FM_USUARIS (USUARI,PASSWORD,EMAIL) VALUES ('"+org.apache.commons.lang.StringEscapeUtils.escapeSql(strUser)+
						"','" +com.wellatec.forms.INEX.StringCrypto.encrypt(strPassword)+"',+ '" +org.apache.commons.lang.StringEscapeUtils.escapeSql(strUserEmail) +"')";
				stmt.executeUpdate(sqlInsert);
				conn.commit();
				sql = "Select IDUSUARI from FM_USUARIS WHERE FM_USUARIS.USUARI LIKE '"+
						org.apache.commons.lang.StringEscapeUtils.escapeSql(strUser)+"'";
				result = stmt.executeQuery(sql);
				if (result.next())
					idUsuari = result.getInt("IDUSUARI");
				String strCredencials = "Usuari=" + strUser +"<br />Password="+strPassword+
						"<br /><a href=\""+Utils.getValue("webforms") +"\">"+ 
						Utils.getValue("webforms") +"</a>";
				com.wellatec.forms.Send.sendMail(strUserEmail,strUserEmail,"Credencials d'accés a Formularis Exemple" ,strCredencials,"");	
			} else {
				idUsuari = result.getInt("IDUSUARI");
			}
			// Reached for both new and existing users; idUsuari stays 0 if the read-back after the
			// insert found no row.
			saveAcces(idFormulari,idUsuari);
			result.close();
			stmt.close();
			logger.info("FormData.saveUser - Permisos formulari guardats correctament.");
		} catch (Exception e) {
			if (conn != null) {
				conn.rollback();
			}
			logger.error("FormData.saveUser - Error guardant usuari "+ strUser+" a webforms: " + e.getMessage());
			strError = "Error-2 = " +e.getMessage();
		} finally {
			if (conn != null) {
				conn.close();
			}
		}
		return strError;
	}

	/**
	 * Mètode per validar els camps requerits del formulari
	 * @param ValidRequired conté els camps parsejats amb , per separar-los.
	 * @param request
	 * @return sError el missatge d'informació
	 */

	static public String validRequired(String ValidRequired, HttpServletRequest request) {
		String strError = "";
		Integer iError = 0;
		// Field names are split on commas and the delimiters are not returned, so "Nom,Email"
		// yields "Nom" and then "Email".
		StringTokenizer st = new StringTokenizer(ValidRequired, ",", false);
		while (st.hasMoreElements()) {
			String strFieldName = (String) st.nextElement();
			// Agafa els valors del camps del formulari passat per HttpServletRequest
			String[] strParamValue = request.getParameterValues(strFieldName);
			int iValorNull =0;
			// Si tots els valors del camp són buits afegeixo un error
			if (strParamValue != null) {
				for (int i = 0; i < strParamValue.length; i++) {
					if (strParamValue[i].equals("") || strParamValue[i]==null){
						iValorNull++;
					}
				}
				if(strParamValue.length==iValorNull)
					iError++;
			}
			else
				iError++;
			// CodiPrevencio must also have a first submitted value equal to the configured value;
			// an absent field or a mismatch adds one more error.
			if (strFieldName.equals("CodiPrevencio") && (strParamValue == null || !strParamValue[0].equals(Utils.getValue("CodiPrevencio")))){
				iError++;
			}
			strParamValue=null;
		}
		st=null;
		// All errors collapse into one generic HTML paragraph that does not say which fields
		// failed; with no errors the result is the empty string.
		if (iError>0)
			strError+="<p class=\"error\">Si us plau valideu que les dades siguin correctes.</p>";

		return strError;
	}
}
