/*
 * Static helpers for a forms web application. They read keys from four resource bundles and a
 * literals file, map Oracle error text and day, month and office numbers to Catalan labels,
 * convert and format strings and numbers, and run JDBC queries against the fm_dadesgenerals,
 * fm_dadesespecifiques and fm_entrevistes_* tables. addEntrevistesLink lists a submission's
 * interview bookings as HTML with cancel links carrying er_id_encriptat. freeSlots takes an
 * encrypted code that decrypts to a slot id and an iddadesgenerals, gives the seat back and marks
 * the booking released. getResultAutoavaluacio scores a financial self-assessment from request
 * parameters, using avoidDecimals to turn entered amounts into integers. Each database method
 * opens and closes its own connection through Connect.oracle, and the bundles load once at class
 * initialisation, so a missing bundle file makes the class fail to load.
 */
package com.wellatec.forms.utils;

import com.wellatec.forms.INEX.StringCrypto;
import com.wellatec.forms.bbdd.Connect;

import java.io.FileInputStream;
import java.io.InputStream;
import java.math.RoundingMode;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Utils {
	
private static final Logger logger = Logger.getLogger("Utils.java");	
	
	/**
	 * Splits the DadesNoGuardar config value on "-" and returns the pieces in order, the same list
	 * isDadaInterna matches against; a missing key yields the lookup's error message, split like
	 * any other value.
	 */
	public static Vector<String> dadesInternes() {
		Vector<String> vDades = new Vector<String>();
		
		String strDades = getValue("DadesNoGuardar");
		for (int i=0; i<strDades.split("-").length; i++) {
			vDades.add(strDades.split("-")[i]);
		}
		
		return vDades;
	}
	
	/**
	 * Draws six characters uniformly from 36 digits and lowercase letters with SecureRandom,
	 * giving 36^6 (about 2.18 billion) possible values.
	 */
	public static String generaPassword() {
	    String Cadena = "0123456789abcdefghijklmnopqrstuvwxyz";
	    Integer NumPass = 6;
	    SecureRandom random = new SecureRandom();

	    // generacion de la password
	    String pswd = "";
	    for (int i=0; i<NumPass; i++)
	    	pswd += (Cadena.charAt(random.nextInt(Cadena.length())));

	    return pswd;

	  }
	
	/**
	 * Returns the text before the first "-", so "12-abc" gives "12" and text without "-" comes
	 * back whole; null or "-" alone throws inside the try and the method returns "".
	 */
	public static String getEntitat(String strText) throws Exception {
		String strDades = "";
		
		try {
			if (!strText.equals("")) {
				strDades = strText.split("-")[0];
			}
			logger.info("utils.Utils.getEntitat - Entitat " + strDades);
		} catch (Exception e) {
			logger.error("utils.Utils.getEntitat - Error cercant entitat.");
		}
		
		return strDades;
	}
	
	/**
	 * Returns idformulari from the first matching row, or "" when there is no row or any step
	 * fails.
	 */
	public static String getFormulariFromIDDadesGenerals(String iddadesgenerals) throws Exception {
		String theidformulari = "";
		try{
			Connection conn = Connect.oracle();
			String query = "SELECT idformulari from fm_dadesgenerals where iddadesgenerals = ?";
			PreparedStatement stmt = conn.prepareStatement(query, ResultSet.TYPE_SCROLL_INSENSITIVE,
					ResultSet.CONCUR_UPDATABLE);
			stmt.setString(1, iddadesgenerals);
			
			
			ResultSet result = stmt.executeQuery();
			if (result.next()){
				theidformulari = result.getString("idformulari");
			}
			
			result.close();
			stmt.close();
			conn.close();

		}catch(Exception e){
			logger.error("UTILS.getFormulariFromIDDadesGenerals - Exception: "+e.getMessage());
		}
		return theidformulari;
		
	}

	/**
	 * Checks the codes in this order, so text holding both ORA-00257 and ORA-12899 gets the
	 * ORA-00257 message; "exceeds " needs the trailing space to match.
	 */
	public static String getError(String strText, String strUrl) {
		String strError = "";
		
		if (strText != null){
			if (strText.contains("ORA-00257")) {
				strError = Utils.getValueErrors("ORA-00257");
			} else if (strText.contains("ORA-12899")) {
				// Every "#" in this message is replaced with strUrl.
				strError = Utils.getValueErrors("ORA-12899").replace("#", strUrl);
			} else if (strText.contains("ORA-00957")) {
				strError = Utils.getValueErrors("ORA-00957");
			} else if (strText.contains("exceeds ")) {
				strError = Utils.getValueErrors("exceeds");
			} else {
				strError = Utils.getValueErrors("default");
			}
		} else {
			strError = Utils.getValueErrors("default");
		}
		
		return strError;
	}
	
	/**
	 * Maps 1 to 7 to the Catalan weekday names starting on Monday; any other number gives "" and
	 * null throws when unboxed.
	 */
	public static String getNomDia(Integer IdDia) {
		String strNom = "";
		
		switch (IdDia) {
			case 1: 
					strNom = "dilluns"; break;
			case 2:
					strNom = "dimarts"; break;
			case 3:
					strNom = "dimecres"; break;
			case 4:
					strNom = "dijous"; break;
			case 5:
					strNom = "divendres"; break;
			case 6:
					strNom = "dissabte"; break;
			case 7:
					strNom = "diumenge"; break;
		}
		
		return strNom;
	}
	
	/**
	 * Month names carry their Catalan preposition so they read after a day number, e.g. 3 gives
	 * "de març"; numbers outside 1 to 12 give "".
	 */
	public static String getNomMes(Integer IdMes) {
		String strNom = "";
		
		switch (IdMes) {
			case 1: 
					strNom = "de gener"; break;
			case 2:
					strNom = "de febrer"; break;
			case 3:
					strNom = "de març"; break;
			case 4:
					strNom = "d'abril"; break;
			case 5:
					strNom = "de maig"; break;
			case 6:
					strNom = "de juny"; break;
			case 7:
					strNom = "de juliol"; break;
			case 8:
					strNom = "d'agost"; break;
			case 9:
					strNom = "de setembre"; break;
			case 10:
					strNom = "d'octubre"; break;
			case 11:
					strNom = "de novembre"; break;
			case 12:
					strNom = "de desembre"; break;
		}
		
		return strNom;
	}

	/**
	 * Reloads the file on every call; strFolder is concatenated directly, so it must end with a
	 * path separator. A missing key or an unreadable file both give "".
	 */
	public static String getValueEntrevistes(String key, String strFolder) {
		Properties prop = new Properties();
		String strKeyValue = "";
		
		try {
			InputStream is = new FileInputStream(strFolder + "literals.properties");
			prop.load(is);
		
			if (prop.getProperty(key) != null)
				strKeyValue = prop.getProperty(key);
			else {
				strKeyValue = "";
			}

			is.close();
		} catch (Exception e) {
			logger.error("Utils.getValueEntrevistes - " +  key + ": " + e.getMessage());
		}
		
		return strKeyValue;		
	}
	
	/**
	 * Encodes with the platform default charset, then decodes those bytes as ISO-8859-1; on a
	 * UTF-8 platform "ç" becomes the two characters "Ã§".
	 */
	public static String getStringAsISO(String strText) throws Exception {
		String retorn = "";
		
		if (strText != null) {
			retorn = new String(strText.getBytes(), "ISO-8859-1");
		}
		
		return retorn;
	}
	
	/**
	 * Treats each character as one Latin-1 byte and decodes the bytes as UTF-8, so "Ã§" turns back
	 * into "ç"; characters outside Latin-1 become '?' before decoding.
	 */
	public static String getStringAsUTF8(String strText) throws Exception {
		String retorn = "";
		
		if (strText != null) {
			retorn = new String(strText.getBytes("ISO-8859-1"), "UTF-8");
		}
		
		return retorn;
	}
	
	/**
	 * Returns the value of the first child node of the first sTag element; a missing tag or an
	 * empty element throws inside and gives "", and an element child yields null.
	 */
	public static String getTagValue(String sTag, Element eElement){
		try {
		    NodeList nlList= eElement.getElementsByTagName(sTag).item(0).getChildNodes();
	        
		    Node nValue = nlList.item(0);
		    
		    return nValue.getNodeValue();
		} catch (Exception e) {
		    return "";
		}
	}
	
	/**
	 * Offices 1 to 5 give a delegation suffix that starts with a space; any other id, such as 0,
	 * gives the contact suffix.
	 */
	public static String getTitolEntrevistes(Integer idOficina) {
		String strNom = "";
		
		switch (idOficina) {
			case 1: 
					strNom = " a la Delegació d'Exemplia a Comarques Centrals"; break;
			case 2:
					strNom = " a la Delegació d'Exemplia a Girona"; break;
			case 3:
					strNom = " a la Delegació d'Exemplia a Lleida"; break;
			case 4:
					strNom = " a la Delegació d'Exemplia a Tarrragona"; break;
			case 5:
					strNom = " a la Delegació d'Exemplia a Terres de l'Ebre"; break;
			default:
					strNom = ": dades de contacte"; break;
		}
		
		return strNom;
	}
		
	public static final ResourceBundle	bundleConfig	= ResourceBundle.getBundle("config");
	
	/**
	 * This and the other bundle getters return the exception message instead of null when a key is
	 * missing, so callers always get text and can't tell a missing key from a real value.
	 */
	public static String getValue(String key) {
		try {
			return bundleConfig.getString(key);
		} catch (Exception e) {
			logger.error("Error getValue: " + e.getMessage());
			return e.getMessage();
		}
	}
	
	public static final ResourceBundle	bundleConnectEU	= ResourceBundle.getBundle("connect-eu");
	
	public static String getValueConnectEU(String key) {
		try {
			return bundleConnectEU.getString(key);
		} catch (Exception e) {
			logger.error("Error getValueConnectEU: " + e.getMessage());
			return e.getMessage();
		}
	}

	public static final ResourceBundle	bundleErrors	= ResourceBundle.getBundle("errors");
	
	public static String getValueErrors(String key) {
		try {
			return bundleErrors.getString(key);
		} catch (Exception e) {
			logger.error("Error getValueErrors: " + e.getMessage());
			return e.getMessage();
		}
	}
	
	public static final ResourceBundle	bundleForumInversio	= ResourceBundle.getBundle("forum-inversio");
	
	/**
	 * Unlike the other getters, this one does not log a missing key.
	 */
	public static String getValueForumInversio(String key) {
		try {
			return bundleForumInversio.getString(key);
		} catch (Exception e) {
			return e.getMessage();
		}
	}

	public static final ResourceBundle bundleMercatCPN = ResourceBundle.getBundle("trobadaCPN");
	
	/**
	 * Reads from the trobadaCPN bundle held in bundleMercatCPN.
	 */
	public static String getValueTrobadaCPN(String key) {
		try {
			return bundleMercatCPN.getString(key);
		} catch (Exception e) {
			logger.error("Error getValueMercatCPN: " + e.getMessage());
			return e.getMessage();
		}
	}
	
	/**
	 * True when the uppercased text equals one of the "-" separated codes in DadesGenerals; list
	 * entries are compared as written, so they only match if stored uppercase; null text throws.
	 */
	public static boolean isDadaGeneral(String strText) {
		String strDades = getValue("DadesGenerals");
		
		String[] arrDades = strDades.split("-");
		boolean bDades = false;
		
		for (int i=0; i<arrDades.length; i++) {
			if (arrDades[i].equals(strText.toUpperCase())) {
				bDades = true;
				break;
			}
		}
		
		arrDades = null;
		
		return bDades;
	}
	
	/**
	 * Same check against DadesNoGuardar, the list dadesInternes returns.
	 */
	public static boolean isDadaInterna(String strText) {
		String strDades = getValue("DadesNoGuardar");
		
		String[] arrDades = strDades.split("-");
		boolean bDades = false;
		
		for (int i=0; i<arrDades.length; i++) {
			if (arrDades[i].equals(strText.toUpperCase())) {
				bDades = true;
				break;
			}
		}
		
		arrDades = null;
		
		return bDades;
	}
	
	/**
	 * True only if Integer.parseInt accepts the text: an optional sign and digits within int
	 * range; "2147483648", " 1", "" and null all give false.
	 */
	public static boolean isInteger(String strText) {
	    try {
	        Integer.parseInt( strText );
	        return true;
	    }
	    catch(NumberFormatException nfe) { 
	        return false;
	    }
	}
	
	/**
	 * Truncates toward zero to at most two decimals, with '.' as separator, no grouping and no
	 * trailing zeros: 3.456f gives "3.45", -1.239f gives "-1.23" and 2.0f gives "2".
	 */
	public static String round(float valor) {
		DecimalFormatSymbols simbolos = new DecimalFormatSymbols();
		simbolos.setDecimalSeparator('.');

		DecimalFormat formateador = new DecimalFormat("####.##", simbolos);
		formateador.setRoundingMode(RoundingMode.DOWN);

		return formateador.format(valor);
	}

	/**
	 * Returns true when the text contains any listed fragment, case-sensitively, so true means the
	 * name is rejected; every fragment is checked, and null text throws.
	 */
	public static boolean cleanFormName(String strText) {
		boolean isBad = false;

		String[] strBadWords = {"md5", "WEB-INF", "passwd", "prompt", ")))", "FormProcess", "@@", "${", "<", "http", "()", "%c3", "bD_%@", "inject", "acunetix"};
		for (Integer index = 0; index < strBadWords.length; index++) {
			if (strText.indexOf(strBadWords[index]) != -1) {
				isBad = true;
			}
		}

		strBadWords = null;
		
		return isBad;
	}
	
	/**
	 * Returns a status digit followed by "#office#hour" once the booking row is read: 0 released,
	 * 1 booking found but its er_id_encriptat is already null, 2 bad code or failure. For example
	 * "0#Girona#10:30".
	 */
	public static String freeSlots(String strValue) throws Exception {
		int retorn = 0;
		String dades = "";
		String hora = "";
		Connection conn = Connect.oracle();
		PreparedStatement stmt = null;
		
		ResultSet result = null;
		
		try {
			// the decrypted code holds the slot id and the iddadesgenerals separated by "---"
			String val = StringCrypto.decrypt(strValue);
			
			// indexOf above 0 also rejects a code that starts with the separator. A code like
			// "5---" passes, but its split has no second element, so valArr[1] throws and the
			// generic catch returns 2.
			if (val.indexOf("---")>0) {
				String[] valArr = val.split("---");
				String query = "SELECT fer.er_id, fer.er_es_id, fer.er_id_encriptat, fes.es_num_disponible,"
				+ "feo.eo_nom, fes.es_hora FROM fm_entrevistes_oficines feo RIGHT JOIN "
	            + "fm_entrevistes_slots fes ON fes.es_eo_id = feo.eo_id JOIN fm_entrevistes_relacio fer ON"
	            + " fer.er_es_id = fes.es_id WHERE er_es_id= ? AND er_iddadesgenerals=? ";
				
				stmt = conn.prepareStatement(query, ResultSet.TYPE_SCROLL_INSENSITIVE,
						ResultSet.CONCUR_UPDATABLE);
				stmt.setString(1, valArr[0]);
				stmt.setString(2, valArr[1]);
				result = stmt.executeQuery();
				// The scroll-insensitive statement allows last() and getRow() to test for any row
				// and first() to go back to it.
				result.last();
				
				if (result.getRow() != 0) {
					result.first();
					hora = result.getString("es_hora");
					dades = "#" + result.getString("eo_nom") + "#" + hora;
					if (result.getString("er_id_encriptat") == null) {
						retorn = 1;
					} else {
						int idToUpdate = result.getInt("er_id");
						
						query = "UPDATE fm_entrevistes_slots SET es_num_disponible=es_num_disponible+1 "
								+ "WHERE es_id=?";
						PreparedStatement update = conn.prepareStatement(query);
						// Column 2 is er_es_id, the slot the booking holds, so that slot's free
						// count goes up by one.
						update.setInt(1, result.getInt(2));
						update.executeUpdate();
						update.close();

						// The same instant is written to er_date and to the released marker below.
						Date time = new Date();
						SimpleDateFormat formatComplet = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
						
						query = "UPDATE fm_entrevistes_relacio SET er_id_encriptat='', "
								+ "er_date=to_date(?,'dd/mm/yyyy HH24:MI:SS') "
								+ "WHERE er_id=?";
						update = conn.prepareStatement(query);
						update.setString(1, formatComplet.format(time));
						update.setInt(2, idToUpdate);
						update.executeUpdate();
						update.close();
						
						// Overwrites every field of this submission whose value equals the hour
						// text with "alliberat - " plus the timestamp.
						query = "UPDATE fm_dadesespecifiques SET valorcamp=?"
								+ " WHERE iddadesgenerals = ? and valorcamp=?";
						update = conn.prepareStatement(query);
						update.setString(1, "alliberat - " + formatComplet.format(time));
						update.setString(2, valArr[1]);
						update.setString(3, hora);
						update.executeUpdate();
						update.close();
						
						// The three updates form one unit only if the connection from
						// Connect.oracle has auto-commit off; the catches roll back whatever ran
						// before a failure.
						conn.commit();
					}
				} else {
					logger.error("utils.freeSlots - Codi incorrecte 1 ");
					retorn = 2;
				}
			} else {
				logger.error("utils.freeSlots - Codi incorrecte 2");
				retorn = 2;
			}
		}  catch (SQLException e) {
			conn.rollback();
			logger.error("utils.freeSlots - SQLException: " + e.getMessage());
			retorn = 2;
			if (result != null) {
				result.close();
			}
		} catch (Exception e) {
			conn.rollback();
			logger.error("utils.freeSlots - Exception: " + e.getMessage());
			retorn = 2;
		} finally {
			if (stmt != null) {
				stmt.close();
			}
			conn.close();
		}
		
		return retorn + dades;
	}
	
	/**
	 * Builds an HTML list of the submission's bookings ordered by hour, each with a cancel link
	 * whose query carries er_id_encriptat, office and hour; it returns "" when there are no
	 * bookings or on any error.
	 */
	public static String addEntrevistesLink(StringBuilder idDadesGenerals) {
		String retorn = "";
		
		try {
			Connection conn = Connect.oracle();
			ResultSet result = null;
			
			String query = "SELECT feo.eo_nom, fes.es_hora, fer.er_id_encriptat FROM fm_entrevistes_oficines feo "
					+ "RIGHT JOIN fm_entrevistes_slots fes ON fes.es_eo_id = feo.eo_id JOIN fm_entrevistes_relacio fer"
					+ " ON fer.er_es_id = fes.es_id WHERE fer.er_iddadesgenerals = ?" 
					+ " order by ES_HORA";
			
			PreparedStatement stmt = conn.prepareStatement(query, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
			stmt.setString(1, idDadesGenerals.toString());
			result = stmt.executeQuery();
			result.last();
			
			if (result.getRow() != 0) {
				// last() left the cursor on the final row, so it is rewound before the loop reads
				// from the first row.
				result.beforeFirst();
				retorn += "<img alt='' src='http://portal.example/cat/docs/butlletins/enviaments/img/env_marge.gif' />";
				retorn += "<p><br/>" + "<strong>T'has inscrit a les següents entrevistes</strong></p>";
				while (result.next()) {
					retorn += "<br/>" + result.getString("eo_nom") + " " + result.getString("es_hora") + " h " 
							+ "(<a href='http://portal.example/cat/agenda-activitats/activitats-emblematiques/"
							+ "cpn/setmana-2015/alliberaHora.jsp?code=" 
							+ result.getString("er_id_encriptat") 
							+ "&office=" + result.getString("eo_nom") + "&hour=" + result.getString("es_hora") + "'>" 
							+ "Anul·lar entrevista</a>)";
				}
			}
			result.close();
			stmt.close();
			conn.close();
		} catch (Exception e) {
			logger.error("utils.addEntrevistesLink - Exception: " + e.getMessage());
			return "";
		}
		
		return retorn;
	}
	
	/**
	 * True when any submission of form idformulari sent with this email has a RIS3CAT field row;
	 * any failure gives false.
	 */
	public static boolean checkExistRIS3CAT(String email, int idformulari) {
		boolean retorn = false;
		
		try {
			Connection conn = Connect.oracle();
			ResultSet result = null;
			
			String sqlQuery = "select fm_dadesespecifiques.nomcamp from fm_dadesespecifiques "
					+ "where iddadesgenerals in ( select iddadesgenerals from fm_dadesgenerals "
					+ "where idformulari = ? and email = ? ) and "
					+ "fm_dadesespecifiques.nomcamp = 'RIS3CAT'";

			PreparedStatement stmt = conn.prepareStatement(sqlQuery, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
			stmt.setInt(1, idformulari);
			stmt.setString(2, email);
			stmt.execute();
			result = stmt.getResultSet();
			result.last();
			
			if(result.getRow() != 0){
				retorn = true;
			}
			
			result.close();
			stmt.close();
			conn.close();
		} catch (Exception e) {
			logger.error("utils.checkExistRIS3CAT - Exception: " + e.getMessage());
		}
		
		return retorn;
	}
	
	/**
	 * Same check as checkExistRIS3CAT for an ORIGEN field row.
	 */
	public static boolean checkExistORIGEN(String email, int idformulari) {
		boolean retorn = false;
		
		try {
			Connection conn = Connect.oracle();
			ResultSet result = null;
			
			String sqlQuery = "select fm_dadesespecifiques.nomcamp from fm_dadesespecifiques "
					+ "where iddadesgenerals in ( select iddadesgenerals from fm_dadesgenerals "
					+ "where idformulari = ? and email = ? ) and "
					+ "fm_dadesespecifiques.nomcamp = 'ORIGEN'";

			PreparedStatement stmt = conn.prepareStatement(sqlQuery, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
			stmt.setInt(1, idformulari);
			stmt.setString(2, email);
			stmt.execute();
			result = stmt.getResultSet();
			result.last();
			
			if(result.getRow() != 0){
				retorn = true;
			}
			
			result.close();
			stmt.close();
			conn.close();
		} catch (Exception e) {
			logger.error("utils.checkExistORIGEN - Exception: " + e.getMessage());
		}
		
		return retorn;
	}
	
	/**
	 * Cuts at the first comma if there is one, dropping the thousands dots, otherwise at the first
	 * dot. For example "1.234,56" gives "1234" and "12.9" gives "12".
	 */
	public static String avoidDecimals(String str) {
		// An empty string comes back empty, which makes Integer.parseInt in getResultAutoavaluacio
		// throw; "-1.234,5" gives "-1234".
		if (str.indexOf(",") != -1 || str.indexOf(".") != -1) {
			if (str.indexOf(",") != -1) {
				return str.substring(0, str.indexOf(",")).replace(".", "");
			} else if (str.indexOf(".") != -1) {
				return str.substring(0, str.indexOf("."));
			}
		}
		
		return str;		
	}
	
	/**
	 * Reads 13 amounts, scores five ratios 0, 1 or 2 each and returns their sum, 0 to 10. An
	 * absent parameter counts as 0, but a present empty or non-numeric one throws
	 * NumberFormatException out of the method.
	 */
	public static int getResultAutoavaluacio(HttpServletRequest request) {
	    double liquidity = 0;
	    double financialautonomy = 0;
	    double profit1 = 0;
	    double profit2 = 0;
	    double solvency = 0;

	    Integer Shorttermdebt = 0;
	    Integer gop = 0;
	    Integer Longtermdebt = 0;
		
		Integer act_inmobilizat_intangible = (request.getParameter("act-inmobilizat-intangible") == null ? 0 : Integer.parseInt(Utils.avoidDecimals(request.getParameter("act-inmobilizat-intangible"))));
		Integer act_act_corrent = (request.getParameter("act-actiu-corrent") == null ? 0 : Integer.parseInt(Utils.avoidDecimals(request.getParameter("act-actiu-corrent"))));
		Integer act_existencies = (request.getParameter("act-existencies") == null ? 0 : Integer.parseInt(Utils.avoidDecimals(request.getParameter("act-existencies"))));
		Integer pnpass_fons_propis = (request.getParameter("pnpass-fons-propis") == null ? 0 : Integer.parseInt(Utils.avoidDecimals(request.getParameter("pnpass-fons-propis"))));
		Integer pnpass_deutesl_termini = (request.getParameter("pnpass-deutesl-termini") == null ? 0 : Integer.parseInt(Utils.avoidDecimals(request.getParameter("pnpass-deutesl-termini"))));
		Integer pnpass_creditcomncorrents = (request.getParameter("pnpass-creditcomncorrents") == null ? 0 : Integer.parseInt(Utils.avoidDecimals(request.getParameter("pnpass-creditcomncorrents"))));
		Integer pnpass_deuteltermini = (request.getParameter("pnpass-deuteltermini") == null ? 0 : Integer.parseInt(Utils.avoidDecimals(request.getParameter("pnpass-deuteltermini"))));
		Integer pnpass_deutectermini = (request.getParameter("pnpass-deutectermini") == null ? 0 : Integer.parseInt(Utils.avoidDecimals(request.getParameter("pnpass-deutectermini"))));
		Integer pnpass_creditcomaltcomp = (request.getParameter("pnpass-creditcomaltcomp") == null ? 0 : Integer.parseInt(Utils.avoidDecimals(request.getParameter("pnpass-creditcomaltcomp"))));
		Integer compperdguan_impnet = (request.getParameter("compperdguan-impnet") == null ? 0 : Integer.parseInt(Utils.avoidDecimals(request.getParameter("compperdguan-impnet"))));
		Integer compperdguan_amortinmo = (request.getParameter("compperdguan-amortinmo") == null ? 0 : Integer.parseInt(Utils.avoidDecimals(request.getParameter("compperdguan-amortinmo"))));
		Integer compperdguan_resultexplo = (request.getParameter("compperdguan-resultexplo") == null ? 0 : Integer.parseInt(Utils.avoidDecimals(request.getParameter("compperdguan-resultexplo"))));
		Integer compperdguan_despesfinan = (request.getParameter("compperdguan-despesfinan") == null ? 0 : Integer.parseInt(Utils.avoidDecimals(request.getParameter("compperdguan-despesfinan"))));

		// Short-term debt sums two fields, gop is operating result minus amortisation, and
		// long-term debt sums three fields.
		Shorttermdebt = pnpass_deutectermini + pnpass_creditcomaltcomp;
		gop = compperdguan_resultexplo - compperdguan_amortinmo;
		Longtermdebt = pnpass_deutesl_termini + pnpass_creditcomncorrents + pnpass_deuteltermini;
		// Quick ratio rounded to two decimals: (150000 - 50000) / 80000 = 1.25. A zero debt gives
		// Infinity, which rounds to a huge value, or NaN for 0/0, which Math.round turns into 0.
		liquidity = Math.round(((act_act_corrent - act_existencies) / (double)Shorttermdebt) * 100d) / 100d;
		// If expenses are 0 and gop is positive, this yields -0.0. The next check turns that into
		// +0.0, because at the scoring step 1/-0.0 is -Infinity and would score 0 instead of 2.
		financialautonomy = ((double) compperdguan_despesfinan / gop)*-1d ;
		if (financialautonomy == 0.0 && String.valueOf(financialautonomy).indexOf("-") != -1) {
			financialautonomy = Math.round((financialautonomy*-1d) * 100d) / 100d;
		}
		// Both profit ratios divide by net turnover and round to two decimals.
		profit1 = Math.round((gop / (double)compperdguan_impnet) * 100d) / 100d;
		profit2 = Math.round((compperdguan_resultexplo / (double)compperdguan_impnet) * 100d) / 100d;
		// Total debt over equity minus half the intangible assets; the 0.5 makes this double
		// division.
		solvency = (Shorttermdebt + Longtermdebt) / (pnpass_fons_propis - (0.5 * act_inmobilizat_intangible));
		// Rounds only positive finite values, since 1/Infinity is 0 and negatives give a negative
		// reciprocal.
		if ((1/solvency) > 0) {			
			solvency = Math.round(solvency * 100d) / 100d;
		}
		
		// Only the unrounded ratios can still be NaN here, for instance solvency when debt and its
		// denominator are both 0; a NaN set to 0.0 later scores 2.
		if (Double.isNaN(liquidity)) liquidity = 0.0;
		if (Double.isNaN(financialautonomy)) financialautonomy = 0.0;
		if (Double.isNaN(profit1)) profit1 = 0.0;
		if (Double.isNaN(profit2)) profit2 = 0.0;
		if (Double.isNaN(solvency)) solvency = 0.0;

		// Above 1 scores 2, 0.5 to 1 inclusive scores 1, below 0.5 scores 0: 1.25 gives 2, 0.75
		// gives 1, 0.49 gives 0.
		if (liquidity > 1) {
			liquidity = 2;
		} else if (liquidity == 1) {
			liquidity = 1;
		} else if (liquidity == 0.5) {
			liquidity = 1;
		} else if (liquidity < 0.5) {
			liquidity = 0;
		} else if (liquidity > 0.5 && liquidity < 1) {
			liquidity = 1;
		}
		
		// Above 0.40 scores 0, 0.30 to 0.40 scores 1, 0 up to 0.30 scores 2, negative scores 0;
		// expenses of -20000 with gop 100000 give 0.20 and score 2.
		if (financialautonomy > 0.40) {
			financialautonomy = 0;
		} else if (financialautonomy >= 0.30) {
			financialautonomy = 1;
		} else if ((1/financialautonomy) >= 0) {
			financialautonomy = 2;
		} else {
			financialautonomy = 0;
		}
		
		// Above 0.15 scores 2, 0.05 to 0.15 inclusive scores 1, below 0.05 scores 0; the equality
		// tests hold because values were rounded to two decimals, so 0.151 becomes 0.15 and scores
		// 1.
		if (profit1 == 0.15) {
			profit1 = 1;
		} else if (profit1 == 0.05) {
			profit1 = 1;
		} else if (profit1 < 0.05) {
			profit1 = 0;
		} else if (profit1 > 0.15) {
			profit1 = 2;
		} else if (profit1 > 0.05 && profit1 < 0.15) {
			profit1 = 1;
		}
		
		// Above 0.04 scores 2, 0.02 to 0.04 inclusive scores 1, below 0.02 scores 0.
		if (profit2 == 0.04) {
			profit2 = 1;
		} else if (profit2 == 0.02) {
			profit2 = 1;
		} else if (profit2 > 0.04) {
			profit2 = 2;
		} else if (profit2 > 0.02 && profit2 < 0.04) {
			profit2 = 1;
		} else if (profit2 < 0.02) {
			profit2 = 0;
		}
		
		// Above 6 scores 0, 4 to 6 scores 1, 0 up to 4 scores 2, and negative, where equity is
		// below half the intangibles, scores 0.
		if (solvency > 6.0) {
			solvency = 0;
		} else if (solvency >= 4.0) {
			solvency = 1;
		} else if ((1/solvency) >= 0) {
			solvency = 2;
		} else {
			solvency = 0;
		}
		
		return (int) ( liquidity + financialautonomy + profit1 + profit2 + solvency);
	}
	
	/**
	 * Turns the comma into a dot and formats as euros in the German style, so "1234,5" gives
	 * "1.234,50" with the euro sign after it; "1.234,5" becomes "1.234.5" and throws.
	 */
	public static String displayNumber(String valor) {
		Double number = Double.parseDouble(valor.replace(",", "."));
		NumberFormat format = NumberFormat.getCurrencyInstance(Locale.GERMANY);
		return format.format(number);
	}
	
	/**
	 * Removes script elements first, then each tag with a javascript: URL, then each tag with an
	 * on...= attribute, closed, self-closing or unclosed, also when it spans lines. The text
	 * between tags stays.
	 */
	public static String sanitize(String string) {
		final String reg1 = "(?is)<script.*?>.*?</script.*?>";
		final String reg2 = "(?is)<[^<>]*javascript:[^<>]*>";
		final String reg3 = "(?is)<[^<>]*\\son[a-z]+\\s*=[^<>]*>";
		// Script blocks go first so their bodies are removed with their tags; the two tag-only
		// patterns would leave the body text behind.
		return string.replaceAll(reg1, "").replaceAll(reg2, "").replaceAll(reg3, "");
	}

}
