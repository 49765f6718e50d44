/*
 * Static helpers that read and write the form tables through JDBC statements built as SQL strings,
 * with text values passed through escapeSql and numbers concatenated directly. Most methods open a
 * connection with Connect.oracle(), run one query, use only the first row and close the connection
 * in finally. On a caught exception they log it and return their starting default (empty string,
 * 0, null, true or false), so callers cannot tell "not found" from "query failed". The save
 * methods turn off auto-commit and commit or roll back themselves; saveUser and saveUserMultipart
 * call getFormulari to build session keys and finish by calling saveAcces. validRequired checks
 * request parameters only and touches no database.
 */
package com.wellatec.forms.utils;

import com.wellatec.forms.INEX.Jornades;
import com.wellatec.forms.INEX.StringCrypto;
import com.wellatec.forms.Send;
import com.wellatec.forms.bbdd.Connect;
import com.oreilly.servlet.MultipartRequest;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;

public class FormData {
	/**
	 * The logger is named by a fixed string rather than the class, and each message names its
	 * method by hand.
	 */
	private static final Logger logger = Logger.getLogger("FormData.java");
	
	/**
	 * Names of the three session forms, read once from configuration when the class loads;
	 * getFormulari compares the part of a stored form name before the first hyphen against these.
	 */
	private static final String JornadesINEX = Utils.getValue("acc10.formulari.JornadesINEX");
	private static final String Sessio360MN = Utils.getValue("acc10.formulari.Sessio360MN");
	private static final String QuestionariSessio360MN = Utils.getValue("acc10.formulari.QuestionariSessio360MN");
	
	/**
	 * Returns TELEFON and EMAIL of the first FM_ENTITATS row for this entity and form, joined as
	 * "TELEFON,EMAIL"; a SQL NULL column shows up as the text "null" through string concatenation.
	 * Returns "" when no row matches or the query fails.
	 */
	public static String getEntitatData(String entitat, int idformulari) throws java.sql.SQLException {
		Connection conn = null;
		String strValor = "";
		
		try
		{
			logger.info("FormData.getEntitatEmail - Obtenir email de una entitat");
			
			conn = Connect.oracle();			
			Statement stmt = conn.createStatement();

			// escapeSql doubles single quotes in the entity name; the int form id needs no
			// quoting.
			String sql = "Select TELEFON,EMAIL From  FM_ENTITATS "+
						 "Where ENTITAT = '" + StringEscapeUtils.escapeSql(entitat) + "' and IDFORMULARI="+idformulari;
			
            ResultSet result=stmt.executeQuery(sql);
            
            if (result.next()){
            	strValor = result.getString("TELEFON")+","+result.getString("EMAIL");                                                                                          
            }
            result.close();
            stmt.close();               
		}
		catch (Exception e) {
			logger.error("FormData.getEntitatEmail - Obtenir email de una entitat: "+ e.getMessage());
		}finally{
			// Closing in finally releases the connection even after a caught failure; close itself
			// may throw, which is why SQLException is declared.
			if(conn!=null){conn.close();}
		}		
		
        return strValor;
	}
	
	/**
	 * Returns the EMAIL of the first FM_DELEGACIONS row whose DELEGACIO equals the given name, or
	 * "" when none matches or the query fails.
	 */
	public static String getDelegacioData(String delegacio) throws java.sql.SQLException {
		String strValor ="";
		
		// Doubling single quotes by hand has the same effect as escapeSql elsewhere; this runs
		// before the try, so a null delegacio throws NullPointerException straight to the caller
		// instead of being logged.
		delegacio = delegacio.replace("'", "''");
		
		Connection conn = null;
		try
		{
			conn = Connect.oracle();			
			Statement stmt = conn.createStatement();

			String sql = "Select EMAIL From FM_DELEGACIONS Where DELEGACIO ='" + delegacio + "'";
			
            ResultSet result=stmt.executeQuery(sql);
            
            if (result.next()){
            	strValor += result.getString("EMAIL");                                                                                          
            }
            result.close();
            stmt.close();               
		}
		catch (Exception e) {
			logger.error("FormData.getDelegacioData - Obtenir email de una delegació: "+ e.getMessage());
		}finally{
			if(conn!=null){conn.close();}
		}		
		
        return strValor;
	}
	
	// Always the same address, whatever the country
	public static String getCPNData(String pais, boolean filterbycountry) throws java.sql.SQLException {
		// Neither pais nor filterbycountry is read and no connection is opened, so the declared
		// SQLException is never thrown here.
		String strValor = "contacte@nordvent.example";
		
        return strValor;
	}
	
	/**
	 * Maps a form id to its FORMULARI name. For the three configured session forms the text after
	 * the first hyphen is dropped, so "X - Entity" comes back as "X" when X matches one of them;
	 * any other name comes back whole but trimmed. Returns "" when no row matches or the query
	 * fails.
	 */
	public static String getFormulari(Integer idFormulari) throws java.sql.SQLException {
		
		String strFormulari = "";
		
		Connection conn = null;
		try
		{
			logger.info("FormData.getFormulari - Obtenint id formulari");
			
			conn = Connect.oracle();			
			Statement stmt = conn.createStatement();

			String sql = "SELECT FORMULARI FROM FM_FORMULARI WHERE IDFORMULARI = " + idFormulari;

            ResultSet result=stmt.executeQuery(sql);
            
            if (result.next()){
            	// Nom abans del guió: el del formulari de sessions, sense l'entitat
            	String strNom = result.getString("FORMULARI").split("-")[0].trim();
            	// split("-") on a name with no hyphen yields the whole name, so an exact match on
            	// a configured name is also returned as is.
            	if (strNom.equals(JornadesINEX) ||
            		strNom.equals(Sessio360MN) ||
            		strNom.equals(QuestionariSessio360MN)) strFormulari = strNom;
            	else strFormulari = result.getString("FORMULARI").trim();					                                                                  
            }
            result.close();
            stmt.close(); 			
			
		}
		catch (Exception e) {
			logger.error("FormData.getFormulari - Error obtenint id formulari: "+ e.getMessage());
		}finally{
			if(conn!=null){conn.close();}
		}					
		
        return strFormulari;
	}
	
	/**
	 * Returns the IDSUBTIPUS of the form; 0 means no row, a failed query, or a SQL NULL, since
	 * getInt reads NULL as 0.
	 */
	public static Integer getSubtipus(Integer idFormulari) throws java.sql.SQLException {
		
		Integer idSubtipus = 0;
		
		Connection conn = null;
		try
		{
			logger.info("FormData.getFormulari - Obtenint id formulari");
			
			conn = Connect.oracle();			
			Statement stmt = conn.createStatement();

			String sql = "SELECT IDSUBTIPUS FROM FM_FORMULARI WHERE IDFORMULARI = " + idFormulari;
			
            ResultSet result=stmt.executeQuery(sql);
            
            if (result.next()){
            	idSubtipus = result.getInt("IDSUBTIPUS");                                                                                          
            }
            result.close();
            stmt.close(); 			
			
		}
		catch (Exception e) {
			logger.error("FormData.getSubtipus - Error obtenint id subtipus: "+ e.getMessage());
		}finally{
			if(conn!=null){conn.close();}
		}			
        return idSubtipus;
	}
	
	/**
	 * Finds an area id by case-insensitive match: both sides are upper-cased and the input is
	 * trimmed. LIKE is used without added wildcards, so only a % or _ typed in the input widens
	 * the match. Returns null when nothing matches or on error; saveName concatenates that null
	 * into its INSERT, where it becomes SQL NULL.
	 */
	public static Integer getIdAmbit(String strAmbit) throws java.sql.SQLException {
		
		Integer idAmbit = null;
		
		Connection conn = null;
		try
		{
			logger.info("FormData.getIdAmbit - Obtenint id de l'àmbit");
			
			conn = Connect.oracle();			
			Statement stmt = conn.createStatement();
			String sql = "SELECT * FROM FM_AMBITS " +
						 "WHERE UPPER(AMBIT) LIKE '"+StringEscapeUtils.escapeSql(strAmbit.trim()).toUpperCase()+"'";
			
            ResultSet result=stmt.executeQuery(sql);
            
            if (result.next()){
            	idAmbit = result.getInt("IDAMBIT");                                                                                          
            }
            result.close();
            stmt.close();	            
            
            logger.info("FormData.getIdAmbit - Àmbit amb id: "+idAmbit);
			
		}
		catch (Exception e) {
			logger.error("FormData.getIdAmbit - Error obtenint id de l'àmbit: "+ e.getMessage());
		}finally{
			if(conn!=null){conn.close();}
		}	          
		
        return idAmbit;
	}
	/**
	 * Returns the IDDADESGENERALS of the first submission on this form whose email equals
	 * strEmail, ignoring case and surrounding spaces on both sides. It uses the same filter as
	 * isNewEmail, so the two agree on what counts as the same email. Returns "" when none is
	 * found.
	 */
	public static String getIdDadesGenerals(Integer idFormulari, String strEmail) throws java.sql.SQLException {
		
		String idDadesGenerals = "";
		
		Connection conn = null;
		try
		{
			logger.info("FormData.getIdDadesGenerals - Obtenint id Dades generals");
			
			conn = Connect.oracle();			
			Statement stmt = conn.createStatement();

			String sql = "SELECT IDDADESGENERALS FROM FM_DADESGENERALS " +
						 "WHERE FM_DADESGENERALS.IDFORMULARI = "+idFormulari+" "+
						 "AND TRIM(UPPER(FM_DADESGENERALS.EMAIL)) = '"+StringEscapeUtils.escapeSql(strEmail.toUpperCase().trim())+"'";
            ResultSet result=stmt.executeQuery(sql);
            
            if (result.next()){
            	idDadesGenerals = result.getString("IDDADESGENERALS");                                                                                          
            }
            result.close();
            stmt.close(); 			
			
		}
		catch (Exception e) {
			logger.error("FormData.getIdDadesGenerals - Error obtenint id dades generals: "+ e.getMessage());
		}finally{
			if(conn!=null){conn.close();}
		}			
        return idDadesGenerals;
	}	
	
	/**
	 * Returns the id of the first form whose name matches the trimmed input. Unlike getIdAmbit the
	 * match is case-sensitive. Returns 0 when nothing matches or on error.
	 */
	public static Integer getIdFormulari(String strNameForm) throws java.sql.SQLException {
		
		Integer idFormulari = 0;
		
		Connection conn = null;
		try
		{
			logger.info("FormData.getIdFormulari - Obtenint id formulari");
			
			conn = Connect.oracle();			
			Statement stmt = conn.createStatement();
			String sql = "SELECT * FROM FM_FORMULARI " +
						 "WHERE FORMULARI LIKE '"+StringEscapeUtils.escapeSql(strNameForm.trim())+"'";
            ResultSet result=stmt.executeQuery(sql);
            
            if (result.next()){
            	idFormulari = result.getInt("IDFORMULARI");                                                                                          
            }
            result.close();
            stmt.close();	            
            
            logger.info("FormData.getIdFormulari - Formulari amb id: "+idFormulari);
			
		}
		catch (Exception e) {
			logger.error("FormData.getIdFormulari - Error obtenint id formulari: "+ e.getMessage());
		}finally{
			if(conn!=null){conn.close();}
		}	          
		
        return idFormulari;
	}
	
	/**
	 * Returns the sector id as a string, matching the name without regard to case; ORDER BY
	 * IDSECTOR DESC means that when several sectors match, the highest id wins. Returns "" when
	 * none matches or on error.
	 */
	public static String getSector(String strSector) throws java.sql.SQLException {
		
		String idSector = "";
		
		Connection conn = null;
		try
		{
			logger.info("FormData.getSector - Obtenint Sector");
			
			conn = Connect.oracle();			
			Statement stmt = conn.createStatement();
			String sql = "SELECT IDSECTOR FROM FM_SECTOR " +
						  "WHERE UPPER(SECTOR) LIKE '"+StringEscapeUtils.escapeSql(strSector.toUpperCase().trim())+
						  "' ORDER BY IDSECTOR DESC";

            ResultSet result=stmt.executeQuery(sql);
            
            if (result.next()){
            	idSector = result.getString("IDSECTOR");                                                                                          
            }
            result.close();
            stmt.close();	            
            
            logger.info("FormData.getSector - Sector amb id: "+idSector);
			
		}
		catch (Exception e) {
			logger.error("FormData.getSector - Error cercant idsector: "+ e.getMessage());
		}finally{
			if(conn!=null){conn.close();}
		}	          
		
        return idSector;
	}
	
	/**
	 * Same lookup as the single-string overload, but only element 0 of the array is used. An empty
	 * or null array throws inside the try, so the error is logged and "" is returned.
	 */
	public static String getSector(String[] strSector) throws java.sql.SQLException {
        
        String idSector = "";
        
        Connection conn = null;
        try
        {
            logger.info("FormData.getSector - Obtenint Sector");
            
            conn = Connect.oracle();            
            Statement stmt = conn.createStatement();
            String sql = "SELECT * FROM FM_SECTOR " +
                          "WHERE UPPER(SECTOR) LIKE '"+StringEscapeUtils.escapeSql(strSector[0].toUpperCase().trim())+
                          "' ORDER BY IDSECTOR DESC";

            ResultSet result=stmt.executeQuery(sql);
            
            if (result.next()){
                idSector = result.getString("IDSECTOR");                                                                                          
            }
            result.close();
            stmt.close();              
			
		}
		catch (Exception e) {
			logger.error("FormData.getSector - Error cercant idsector: "+ e.getMessage());
		}finally{
			if(conn!=null){conn.close();}
		}	          
		
        return idSector;
	}	
	
	/**
	 * Reverse of getSector: returns the SECTOR text for an exact id, or "" when the id is unknown
	 * or the query fails.
	 */
	public static String getTxtSector(String idSector) throws java.sql.SQLException {
		
		String strSector = "";
		
		Connection conn = null;
		try
		{
			logger.info("FormData.getTxtSector - Obtenint Sector");
			
			conn = Connect.oracle();			
			Statement stmt = conn.createStatement();
			String sql = "SELECT * FROM FM_SECTOR " +
						 "WHERE IDSECTOR='"+StringEscapeUtils.escapeSql(idSector)+"' "+
						 "ORDER BY IDSECTOR DESC";

            ResultSet result=stmt.executeQuery(sql);
            
            if (result.next()){
            	strSector = result.getString("SECTOR");                                                                                          
            }
            result.close();
            stmt.close();	            
			
		}
		catch (Exception e) {
			logger.error("FormData.getTxtSector - Error cercant sector: "+ e.getMessage());
		}finally{
			if(conn!=null){conn.close();}
		}	          
		
        return strSector;
	}

	/**
	 * Returns VALORCAMP for one field of one submission. Both conditions use LIKE, so % or _ in
	 * the arguments act as wildcards. Returns "" when no row exists, but null when the row exists
	 * with a NULL value.
	 */
	public static String getValorDadaEspecifica(String idDadesGenerals, String nomcamp) throws java.sql.SQLException {
		Connection conn = null;
        String strValor = "";
		
		try
		{
			logger.info("FormData.getValorDadaEspecifica - Obtenint dada específica");
			
			conn = Connect.oracle();			
			Statement stmt = conn.createStatement();
			String sql = "Select * From  FM_DADESESPECIFIQUES "+
					 "Where IDDADESGENERALS like '" + StringEscapeUtils.escapeSql(idDadesGenerals) + "' and NOMCAMP like '" + StringEscapeUtils.escapeSql(nomcamp) + "'";

            ResultSet result=stmt.executeQuery(sql);
            
            if (result.next()){
            	strValor = result.getString("VALORCAMP");                                                                                          
            }
            result.close();
            stmt.close();	           
			
		}
		catch (Exception e) {
			logger.error("FormData.getIdDadesGenerals - Error obtenint dada específica: "+ e.getMessage());
		}finally{
			if(conn!=null){conn.close();}
		}			
        return strValor;
	}
	
	/**
	 * True unless this form already has a submission with the same email (case and surrounding
	 * spaces ignored). A failed query also leaves the result true.
	 */
	public static boolean isNewEmail(Integer idFormulari, String strEmail) throws java.sql.SQLException {
		
		boolean bNew = true;
		
		Connection conn = null;
		try
		{
			logger.info("FormData.isNewEmail - Comprovant si és nou email");
			
			conn = Connect.oracle();			
			Statement stmt = conn.createStatement();
			String sql = "SELECT * FROM FM_DADESGENERALS " +
						 "WHERE FM_DADESGENERALS.IDFORMULARI = "+idFormulari+" "+
						 "AND TRIM(UPPER(FM_DADESGENERALS.EMAIL)) = '"+StringEscapeUtils.escapeSql(strEmail.toUpperCase().trim())+"'";

            ResultSet result=stmt.executeQuery(sql);
            
            if (result.next()){
            	bNew = false;                                                                                          
            }
            result.close();
            stmt.close();	            
			
		}
		catch (Exception e) {
			logger.error("FormData.isNewEmail - Error comprovant si és nou emial: "+ e.getMessage());
		}finally{
			if(conn!=null){conn.close();}
		}		
		
        return bNew;
	}	
	
	/**
	 * True when the form's subtype is either of the two configured subtype ids. The ids are read
	 * and parsed from configuration on every call; a missing or non-numeric value throws
	 * NumberFormatException inside the try, so the method logs it and returns false.
	 */
	public static boolean isSubtipusButlleti(Integer idFormulari) throws java.sql.SQLException {
		
		boolean bButlleti = false;
		
		Connection conn = null;
		try
		{
			logger.info("FormData.isSubtipusButlleti - Comprovant si és subtipus butlletí");

			
			Integer idSubtipusButlletins = Integer.parseInt(Utils.getValue("acc10.formulari.Butlletins.idSubtipus"));
			Integer idSubtipusAlertes = Integer.parseInt(Utils.getValue("acc10.formulari.Alertes.idSubtipus"));
			
			conn = Connect.oracle();			
			Statement stmt = conn.createStatement();
			String sql = "SELECT * FROM FM_FORMULARI "+
						 "WHERE IDFORMULARI= "+idFormulari+" "+
						 "AND (IDSUBTIPUS = "+idSubtipusButlletins+
						 " or IDSUBTIPUS = "+idSubtipusAlertes+ ")";

            ResultSet result=stmt.executeQuery(sql);
            
            if (result.next()){
            	bButlleti = true;                                                                                          
            }
            result.close();
            stmt.close();	
			
		}
		catch (Exception e) {
			logger.error("FormData.isSubtipusButlleti - Error comprovant si és subtipus butlletí: "+ e.getMessage());
		}finally{
			if(conn!=null){conn.close();}
		}			
        return bButlleti;
	}	
	
	/**
	 * Joins the submission to its form and reports whether that form's subtype equals
	 * Jornades.idSubtipus; false when the submission id is unknown or the query fails.
	 */
	public static boolean isFacturaINEX(String idDadesGenerals) throws java.sql.SQLException {
		
		boolean bINEX = false;
		
		Connection conn = null;
		try
		{
			logger.info("FormData.isFacturaINEX - Comprovant si és Jornada INEX");
			
			conn = Connect.oracle();			
			Statement stmt = conn.createStatement();
			String sql = "SELECT * FROM FM_FORMULARI, FM_DADESGENERALS "+
						 "WHERE FM_DADESGENERALS.IDFORMULARI = FM_FORMULARI.IDFORMULARI "+
						 "AND FM_FORMULARI.IDSUBTIPUS = "+Jornades.idSubtipus+" "+
						 "AND FM_DADESGENERALS.IDDADESGENERALS LIKE '"+StringEscapeUtils.escapeSql(idDadesGenerals)+"'";

            ResultSet result=stmt.executeQuery(sql);
            
            if (result.next()){
            	bINEX = true;                                                                                          
            }
            result.close();
            stmt.close();	
			
		}
		catch (Exception e) {
			logger.error("FormData.isFacturaINEX - Error comprovant si és Jornada INEX: "+ e.getMessage());
		}finally{
			if(conn!=null){conn.close();}
		}			
        return bINEX;
	}	
	
	/**
	 * Grants a user edit access (EDICIO = 1) to a form only if no FM_PERMISOS row exists for that
	 * pair, so repeated calls do not add duplicate rows. Errors are logged and rolled back, not
	 * thrown, so the caller is not told when the grant failed.
	 */
	public static void saveAcces(Integer idFormulari, Integer idUsuari) throws java.sql.SQLException {
		Connection conn = null;
		try
		{
			logger.info("FormData.saveAcces - Guardant permisos formulari");
			
			conn = Connect.oracle();			
			Statement stmt = conn.createStatement();
			// Auto-commit is turned off so the INSERT becomes visible only at the explicit commit,
			// and the catch block can undo it with rollback.
			conn.setAutoCommit(false);	
			String sql = "SELECT * FROM FM_PERMISOS " +
						 "WHERE FM_PERMISOS.IDFORMULARI = "+idFormulari+" "+
						 "AND FM_PERMISOS.IDUSUARI="+idUsuari;
			ResultSet result=stmt.executeQuery(sql);
            if (!result.next()){
            	String sqlInsert = "INSERT INTO FM_PERMISOS (IDFORMULARI,IDUSUARI,EDICIO) VALUES ("+
								   idFormulari + "," +idUsuari+", 1)";
            	stmt.executeUpdate(sqlInsert);
            	conn.commit();
            }
            result.close();
            stmt.close(); 			
		}
		catch (Exception e) {
            if (conn!=null){conn.rollback();}
            logger.error("FormData.saveAcces - Error guardant usuari permisos: "+ idUsuari+ "  al formulari: "+idFormulari+" "+ e.getMessage());
		}finally{
			if(conn!=null){conn.close();}
		}			
	}
	
	
	/**
	 * Creates a form row and returns its new id, or 0 when the type/subtype pair is unknown or any
	 * step fails. strFormType must read "TIPUS - SUBTIPUS"; for example "A - B" splits into "A"
	 * and "B".
	 */
	public static int saveName(String strFormType, String strFormName, String dataActe, String strAmbit, String codiProducte, String urltpv, String agenda) throws java.sql.SQLException{
		
		int idFormulari = 0;
		
		// Splitting needs the exact " - " separator; without it there is no element 1, and the
		// lookup inside the try throws ArrayIndexOutOfBoundsException, which is caught, so 0 is
		// returned.
		String arrTipusSub[] = strFormType.split(" - ");
		
		Connection conn = null;
		try
		{
			logger.info("FormData.saveName - Guardant nom formulari");
			
			conn = Connect.oracle();			
			Statement stmt = conn.createStatement();
			conn.setAutoCommit(false);	

			String sqlSubtipus = "SELECT IDSUBTIPUS FROM FM_TIPUS,FM_SUBTIPUS "+
								 "WHERE FM_TIPUS.IDTIPUS = FM_SUBTIPUS.IDTIPUS "+
								 "AND FM_TIPUS.TIPUS LIKE '"+StringEscapeUtils.escapeSql(arrTipusSub[0])+"' "+
								 "AND FM_SUBTIPUS.SUBTIPUS LIKE '"+ StringEscapeUtils.escapeSql(arrTipusSub[1])+"'";
			
            ResultSet result=stmt.executeQuery(sqlSubtipus);
            if (result.next()){
            	Integer idSubtipus = result.getInt("IDSUBTIPUS");
            	String sqlData = null;
            	// An empty date leaves sqlData null, which concatenates as SQL NULL; any other
            	// value must match the dd/mm/yyyy HH24:MI:SS pattern given to to_date or the
            	// INSERT fails.
            	if (!dataActe.equals("")) sqlData = "to_date('" + StringEscapeUtils.escapeSql(dataActe)+"','dd/mm/yyyy HH24:MI:SS')";
            	
            	Integer idAmbit = null; 
				// getIdAmbit uses its own connection; an unknown area gives null, stored as a NULL
				// IDAMBIT.
				if (!strAmbit.equals("")) idAmbit = FormData.getIdAmbit(strAmbit);
            	
            	String sqlInsert = "INSERT INTO FM_FORMULARI (IDSUBTIPUS,FORMULARI, DATA, IDAMBIT, CODIPRODUCTE, TPV, AGENDA) VALUES (" +
		    						idSubtipus + ",'" +
		    						StringEscapeUtils.escapeSql(strFormName) + "'," +
		    						sqlData +", "+ idAmbit+", "+
		    						"'" +StringEscapeUtils.escapeSql(codiProducte)+"', '" +StringEscapeUtils.escapeSql(urltpv)+"',"+"'" + StringEscapeUtils.escapeSql(agenda)+ "')";
		    	stmt.executeUpdate(sqlInsert);
		    	// The row is committed before it is read back; the id is then found by name, so
		    	// when the same name already existed the first matching row's id is returned.
		    	conn.commit();
		    	String sql = "SELECT IDFORMULARI FROM FM_FORMULARI WHERE FM_FORMULARI.FORMULARI LIKE '"+ StringEscapeUtils.escapeSql(strFormName)+"'"; 
		    	
		    	result=stmt.executeQuery(sql);
		        if (result.next()){
		        	idFormulari = result.getInt("IDFORMULARI");
		        }                                                                                          
            }
            result.close();
            stmt.close(); 	            
            
			logger.info("FormData.saveName - Nom formulari guardat correctament.");
		}
		catch (Exception e) {
			logger.error("FormData.saveName - Error guardant nom formulari: "+ e.getMessage());
            if (conn!=null){conn.rollback();}	
		}finally{
			if(conn!=null){conn.close();}
			arrTipusSub=null;
		}	
		return idFormulari;
	}
 
	/**
	 * Resolves the user behind a form request, creates the account if it does not exist, then
	 * grants it access to the form, returning "" on success or an "Error-2 = ..." message. The
	 * user name comes from the decrypted FormUser parameter, else from the session attribute
	 * "<form name>-User". The email is tried in order: decrypted EmailOficina, then decrypted
	 * UserEmail, then the session attribute "<form name>-UserEmail". Decryption and getFormulari
	 * run outside the try, so their failures propagate to the caller.
	 */
	public static String saveUser(HttpSession sesion, HttpServletRequest request, Integer idFormulari) throws Exception{
		
		int idUsuari = 0;
		Connection conn = null;
		String strError = "";
		
		String strUser = request.getParameter("FormUser")==null?"":StringCrypto.decrypt(request.getParameter("FormUser"));
		if (strUser.equals("")) strUser = (String) sesion.getAttribute(getFormulari(idFormulari)+"-User");
		
		String strUserEmail = request.getParameter("EmailOficina")==null?"":StringCrypto.decrypt(request.getParameter("EmailOficina"));
		if (strUserEmail.equals("")) strUserEmail = request.getParameter("UserEmail")==null?(String)sesion.getAttribute(getFormulari(idFormulari)+"-UserEmail"):StringCrypto.decrypt(request.getParameter("UserEmail"));	

		try{
		    
			conn = Connect.oracle();			
		    Statement stmt = conn.createStatement();
		    conn.setAutoCommit(false);	

		    // The user name is matched without regard to case, so differently cased names map to
		    // the same account.
		    String sql = "SELECT IDUSUARI FROM FM_USUARIS WHERE UPPER(FM_USUARIS.USUARI) LIKE '" + StringEscapeUtils.escapeSql(strUser).toUpperCase()+"'";
		    ResultSet result=stmt.executeQuery(sql);

		    // For a new user, a generated password is stored encrypted, and the plain user name
		    // and password are mailed to the user's own email together with the configured
		    // webforms link.
		    if (!result.next()) {
		        String strPassword = Utils.generaPassword();
				
		    	String sqlInsert = "INSERT INTO FM_USUARIS (USUARI,PASSWORD,EMAIL) VALUES ('" +
		    						StringEscapeUtils.escapeSql(strUser)+"','"+
		    						StringCrypto.encrypt(strPassword)+"','" +StringEscapeUtils.escapeSql(strUserEmail)+"')";
		    	stmt.executeUpdate(sqlInsert);
		    	// The commit is needed before saveAcces runs: it opens a separate connection and
		    	// would not see an uncommitted user row.
		    	conn.commit();
		    	
		    	sql = "Select IDUSUARI from FM_USUARIS WHERE FM_USUARIS.USUARI LIKE '" + StringEscapeUtils.escapeSql(strUser) + "'";
		    	
		    	result=stmt.executeQuery(sql);
                if (result.next()){
                	idUsuari = result.getInt("IDUSUARI");
                }
                
                String strCredencials = "Usuari="+strUser+"<br />Password="+strPassword+"<br /><a href=\"" +Utils.getValue("webforms") +"\">"+Utils.getValue("webforms") +"</a>";
                Send.sendMail(strUserEmail, strUserEmail, "Credencials d\'accés a Formularis Nordvent", strCredencials,"");
		    }else{
		    	// For an existing user, the id is taken from the row the first lookup already
		    	// returned.
		    	idUsuari = result.getInt("IDUSUARI");
		    }   
		    
		    FormData.saveAcces(idFormulari,idUsuari);
		    
		    result.close();
            stmt.close();	
            
            logger.info("FormData.saveUser - Permisos formulari guardats correctament.");
		}catch (Exception e) {
            // On failure the transaction is rolled back and the message goes into the returned
            // string instead of being thrown.
            if (conn!=null){conn.rollback();}
            logger.error("FormData.saveUser - Error guardant usuari: "+ strUser + " a webforms: "+ e.getMessage());
    		strError += "Error-2 = " + e.getMessage();
	    }finally{
                if(conn!=null){conn.close();}
        }	
		
		return strError;
	}	
	
	/**
	 * Multipart counterpart of saveUser: it reads parameters through MultipartRequest, used for
	 * multipart/form-data posts. The email comes from decrypted UserEmail, else from the session,
	 * with no EmailOficina step. The user lookup here is case-sensitive, so "Anna" and "anna" are
	 * treated as different accounts, unlike in saveUser.
	 */
	public static String saveUserMultipart(HttpSession sesion, MultipartRequest multiRequest, Integer idFormulari) throws Exception{
		
		int idUsuari = 0;
		Connection conn = null;
		String strError = "";
		
		String strUser = multiRequest.getParameter("FormUser")==null?"":StringCrypto.decrypt(multiRequest.getParameter("FormUser"));
		if (strUser.equals("")) strUser = (String) sesion.getAttribute(getFormulari(idFormulari)+"-User");
				
		String strUserEmail = multiRequest.getParameter("UserEmail")==null?(String)sesion.getAttribute(getFormulari(idFormulari)+"-UserEmail"):StringCrypto.decrypt(multiRequest.getParameter("UserEmail"));	
		
		try{
		    
			conn = Connect.oracle();			
		    Statement stmt = conn.createStatement();
		    conn.setAutoCommit(false);	

		    String sql = "SELECT IDUSUARI FROM FM_USUARIS WHERE FM_USUARIS.USUARI LIKE '" + StringEscapeUtils.escapeSql(strUser)+"'";
		    ResultSet result=stmt.executeQuery(sql);

		    if (!result.next()) {
		        String strPassword = Utils.generaPassword();
				
		    	String sqlInsert = "INSERT INTO FM_USUARIS (USUARI,PASSWORD,EMAIL) VALUES ('" +
		    						StringEscapeUtils.escapeSql(strUser)+"','"+
		    						StringEscapeUtils.escapeSql(StringCrypto.encrypt(strPassword))+"',+ '" +StringEscapeUtils.escapeSql(strUserEmail)+"')";
		    	stmt.executeUpdate(sqlInsert);
		    	conn.commit();
		    	
		    	sql = "Select IDUSUARI from FM_USUARIS WHERE FM_USUARIS.USUARI LIKE '" + StringEscapeUtils.escapeSql(strUser)+"'";
		    	
		    	result=stmt.executeQuery(sql);
                if (result.next()){
                	idUsuari = result.getInt("IDUSUARI");
                }
                
                String strCredencials = "Usuari="+strUser+"<br />Password="+strPassword+"<br /><a href=\"" +Utils.getValue("webforms") +"\">"+Utils.getValue("webforms") +"</a>";
                Send.sendMail(strUserEmail, strUserEmail, "Credencials d\'accés a Formularis Nordvent", strCredencials,"");
		    }else{
		    	idUsuari = result.getInt("IDUSUARI");
		    }       
		    
		    // Runs only after the new-user commit, for the same reason as in saveUser: saveAcces
		    // uses its own connection.
		    FormData.saveAcces(idFormulari,idUsuari);
		    
		    result.close();
            stmt.close();	
            
            logger.info("FormData.saveUser - Permisos formulari guardats correctament.");
		}catch (Exception e) {
            if (conn!=null){conn.rollback();}
            logger.error("FormData.saveUser - Error guardant usuari "+ strUser + " a webforms: "+ e.getMessage());
    		strError += "Error-2 = " + e.getMessage();
	    }finally{
                if(conn!=null){conn.close();}
        }			

		return strError;
	}

	/**
	 * ValidRequired is a comma-separated list of parameter names. A field counts as an error when
	 * it is absent or all of its values are empty; for "Nom,Email" with Nom="" and Email=["",
	 * "x"], Nom fails and Email passes because one value is filled. Returns an HTML error
	 * paragraph when any field fails, otherwise "".
	 */
	public static String validRequired(String ValidRequired, HttpServletRequest request){
		
		String strError = "";
		Integer iError = 0;
		
		// The false flag means commas are not returned as tokens, and StringTokenizer skips empty
		// tokens, so ",,Nom" checks only Nom.
		StringTokenizer st = new StringTokenizer( ValidRequired, ",", false );
		while(st.hasMoreElements()) {
			String strFieldName = (String)st.nextElement();
			String strParamValue[] =  request.getParameterValues(strFieldName);
			int iValorNull = 0;
			if (strParamValue != null)
			{
				for (int i=0; i<strParamValue.length; i++) {
					if (strParamValue[i] == null || strParamValue[i].equals(""))
					{
						iValorNull++;
					}
				}
				if (strParamValue.length == iValorNull) iError++;
			}
			else iError++;
			
			// CodiPrevencio must also equal the configured value in its first submitted value; an
			// absent field is counted twice, which changes nothing because only iError > 0 is
			// tested.
			if (strFieldName.equals("CodiPrevencio"))
			{
				if (strParamValue == null || !strParamValue[0].equals(Utils.getValue("CodiPrevencio"))) iError++;
			}
			strParamValue = null;
		}
		st = null;
		
		if (iError>0) strError += "<p class=\"error\">Si us plau valideu que les dades siguin correctes.</p>";
		
		return strError;
	}
}
