/*
 * Handles the payment side of a form registration. It creates an order code per year and stores it
 * in FM_TPV with the base and tax amounts, records payment error codes, and on a successful
 * payment marks the registration as paid, stamps its send date and assigns an invoice number from
 * the FM_FACTURA counter. It also fills confirmation and error email templates by replacing %TAG%
 * placeholders with data from the registration, its jornada, entitat and form, and then sends
 * them. Every method is static and opens and closes its own Oracle connection, so the only shared
 * state is the two static constants. Exclusive table locks, held until commit, keep the order code
 * and invoice counters from being handed out twice.
 */
package com.wellatec.forms.TPV;

import com.wellatec.forms.INEX.Jornades;
import com.wellatec.forms.INEX.StringCrypto;
import com.wellatec.forms.INEX.UtilsINEX;
import com.wellatec.forms.Send;
import com.wellatec.forms.bbdd.Connect;
import com.wellatec.forms.data.Entitat;
import com.wellatec.forms.data.Jornada;
import com.wellatec.forms.utils.FormData;
import com.wellatec.forms.utils.Formulari;
import com.wellatec.forms.utils.Utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;

public class UtilsTPV {

	/**
	 * Idconnecteu, forçarà a inserir a comanda idDadesGenerals, com a Numèric.
	 */
	private static final Integer idconnecteu = Integer.parseInt(Utils.getValue("acc10.idformulari.connecteu"));

	/**
	 * logger
	 */
	private static final Logger logger=Logger.getLogger("UtilsTPV.java");

	/**
	 * Comprovació si existeix la factura a FM_DADESESPECIFIQUES.
	 * @param idDadesGenerals
	 * @return
	 * @throws Exception
	 */
	private static boolean bFactura(String idDadesGenerals) throws Exception{

		// True only when the registration already has a non-null NUMFACTURA row, which is the row
		// setPagamentJornada inserts. A LIKE pattern with no wildcard matches the exact name.
		boolean bFactura=false;

		Connection conn = null;
		try {
			conn = Connect.oracle();
			String sql = "SELECT * FROM FM_DADESESPECIFIQUES WHERE NOMCAMP LIKE 'NUMFACTURA' AND VALORCAMP IS NOT NULL " +
					"AND IDDADESGENERALS = ?";
			PreparedStatement stmt = conn.prepareStatement(sql);
			stmt.setString(1, idDadesGenerals);
			ResultSet rs = stmt.executeQuery();

			if (rs.next()){
				bFactura=true;
			}
			rs.close();
			stmt.close();
			logger.info("INEX.Utils.bFactura - Comprovant si existeix el número de factura");

		} catch (SQLException e) {
			logger.error("INEX.Utils.bFactura - Error comprovant si existeix el número de factura "
					+ idDadesGenerals + ": " + e.getMessage());
		}finally{
			if (conn != null) {
				conn.close();
			}
		}

		return bFactura;
	}

	/**
	 * Comprova si l'inscrit ja ha pagat.
	 * @param idDadesGenerals
	 * @return
	 * @throws Exception
	 */
	public static boolean bPagat(String idDadesGenerals) throws Exception{

		// Tests only that the Pagament field has a non-null value. setPagamentJornada writes 'Si',
		// but any stored value counts as paid here.
		boolean bPagat=false;

		Connection conn = null;
		try {
			conn = Connect.oracle();
			String sql = "SELECT * FROM FM_DADESESPECIFIQUES WHERE NOMCAMP LIKE 'Pagament' AND VALORCAMP IS NOT NULL " +
					"AND IDDADESGENERALS = ?";
			PreparedStatement stmt = conn.prepareStatement(sql);
			stmt.setString(1, idDadesGenerals);
			ResultSet rs = stmt.executeQuery();

			if (rs.next())
				bPagat=true;
			rs.close();
			stmt.close();

		} catch (SQLException e) {
			logger.error("UtilsTPV.Utils.bPagat - Error comprovant si l'inscrit " + idDadesGenerals+" ha pagat: "+e.getMessage());
		}finally{
			if (conn != null) {
				conn.close();
			}
		}

		return bPagat;
	}

	/**
	 * Obtenim el codi per la comanda i el guardem a la BBDD.
	 * @param idDadesGenerals
	 * @param SiglesComanda
	 * @param ImportBase
	 * @param ImportIVA
	 * @return
	 * @throws Exception
	 */
	public static String getCodiComanda (String idDadesGenerals,String SiglesComanda,float ImportBase, float ImportIVA, String conceptefactura) throws Exception
	{
		// The code is the two-digit year, a four-digit sequence, SiglesComanda and up to two
		// letters of the company name. Example: the last code's year matches and its next four
		// characters are 0041, SiglesComanda is XX and the company is "Acme Ltd". Id becomes 42
		// and the code is yy0042XXAC.
		String codiComanda="";
		NumberFormat nf = new DecimalFormat("0000");
		Integer Id = 1;
		Connection conn = null;
		try {

			// Obtenim el nom de l'empresa
			Registre dades=new Registre(idDadesGenerals,"");
			String strNomEmpresa=dades.getEmpresa().trim();

			// The trim runs first and getString then strips every non-alphanumeric character, so
			// inner spaces and symbols also disappear before the first two letters are taken.
			// Example: "a.b c" becomes "abc", then "AB".
			if (getString(strNomEmpresa).length()>2)
				strNomEmpresa=getString(strNomEmpresa).substring(0,2).toUpperCase();
			else
				strNomEmpresa=getString(strNomEmpresa).toUpperCase();

			Date time = new Date();
			// Only the two-digit year is compared with the stored code. The sequence therefore
			// restarts at 0001 once the last stored code carries an earlier year prefix.
			SimpleDateFormat dformatID = new SimpleDateFormat ("yy");
			StringBuilder year = new StringBuilder(dformatID.format(time));

			conn = Connect.oracle();
			conn.setAutoCommit(false);
			Statement stmt = conn.createStatement();

			// The next sequence number comes from the FM_TPV row with the highest IDTPV. FM_TPV is
			// locked until the commit, as the invoice counter in getNumFactura, so two orders can't
			// read the same last code.
			stmt.execute("lock table FM_TPV in exclusive mode");
			String SqlConsulta = "SELECT CODITPV FROM (SELECT * FROM FM_TPV ORDER BY IDTPV DESC) WHERE ROWNUM = 1";
			ResultSet result = stmt.executeQuery(SqlConsulta);
			if (result.next()){

				// A null or empty CODITPV keeps Id at 1.
				String CodiAux=(result.getString("CODITPV")==null?"":result.getString("CODITPV"));
				if (!CodiAux.equals("")){
					// A stored code shorter than two characters makes substring throw outside the
					// inner try. The outer catch then rolls back and the method returns "".
					if (!CodiAux.substring(0,2).equals(year.toString())){
						Id = 1;
					} else{
						try
						{
							// Characters 2 to 5 hold the sequence. A non-numeric sequence or a
							// code shorter than six characters throws a RuntimeException
							// (NumberFormatException or StringIndexOutOfBoundsException), which
							// restarts the count at 1.
							Id = Integer.parseInt(CodiAux.substring(2,6))+1;
						} catch (RuntimeException e){
							Id = 1;
						}
					}
				}
				codiComanda=year.toString()+nf.format(Id)+ SiglesComanda+ strNomEmpresa;

			}else{
				// An empty FM_TPV keeps Id at 1, so the first code of all is yy0001 followed by
				// the suffixes.
				codiComanda=year.toString()+nf.format(Id)+ SiglesComanda+ strNomEmpresa;
			}

			// Pel formulari connecteu, IDDADESGENERALS s'insereix com a numèric
			String currentForm = Utils.getFormulariFromIDDadesGenerals(idDadesGenerals);
			String sqlInsert;
			// idconnecteu is unboxed, so the comparison is by value. A form id that is not numeric
			// throws, and the outer catch turns that into "".
			if (Integer.parseInt(currentForm)== idconnecteu) {
				// The amounts are rounded by Utils.round and written as literals that Oracle
				// converts with the given masks. Only the id, code and concept are bound
				// parameters.
				sqlInsert = "INSERT INTO FM_TPV " +
	            		"(IDDADESGENERALS,CODITPV,IMPORTBASE,IMPORTIVA, CONCEPTE) " +
	            		"VALUES " +
	            		"(TO_NUMBER(?), ?, " +
	            		"TO_NUMBER('"+Utils.round(ImportBase)+"','9999.99'), TO_NUMBER('"+Utils.round(ImportIVA)+"','9999.90'), " +
	            		"?)";
			} else {

				sqlInsert = "INSERT INTO FM_TPV " +
		        		"(IDDADESGENERALS,CODITPV,IMPORTBASE,IMPORTIVA, CONCEPTE) " +
		        		"VALUES " +
		        		"(?, ?, " +
		        		"TO_NUMBER('"+Utils.round(ImportBase)+"','9999.99'), TO_NUMBER('"+Utils.round(ImportIVA)+"','9999.90'), " +
		        		"?)";

			}
			// Both SQL variants have the same three placeholders in the same order: id, code and
			// concept.
			PreparedStatement insert = conn.prepareStatement(sqlInsert);
			insert.setString(1, idDadesGenerals);
			insert.setString(2, codiComanda);
			insert.setString(3, conceptefactura);
			insert.execute();
			insert.close();
			// The commit makes the new row visible and releases the FM_TPV lock in one step. The
			// next caller then reads this code as the newest one.
			conn.commit();

			result.close();
			stmt.close();
			logger.info("UtilsPTV.getCodiComanda - Generant codi comanda");

		} catch (Exception e) {
			// Rolling back also releases the table lock. The empty code returned is the caller's
			// only sign of failure.
			if (conn != null){
				conn.rollback();
			}
			codiComanda="";
			logger.error("UtilsPTV.getCodiComanda - Error generant codi comanda: "+idDadesGenerals+": "+e.getMessage());
		}finally{
			if (conn != null) {
				conn.close();
			}
		}
		return codiComanda;

	} // end getCodicomanda

	/**
	 * Obtenim el codi per la comanda i el guardem a la BBDD.
	 * @param idDadesGenerals
	 * @param SiglesComanda
	 * @param ImportBase
	 * @param ImportIVA
	 * @return
	 * @throws Exception
	 */
	public static String getCodiComanda (String idDadesGenerals,String SiglesComanda,float ImportBase, float ImportIVA) throws Exception
	{
		// Works like the five-argument overload but stores no CONCEPTE and always binds
		// IDDADESGENERALS as a string, with no special case for the idconnecteu form.
		String codiComanda="";
		NumberFormat nf = new DecimalFormat("0000");
		Integer Id = 1;
		Connection conn = null;
		try {

			// Obtenim el nom de l'empresa
			Registre dades=new Registre(idDadesGenerals,"");
			String strNomEmpresa=dades.getEmpresa().trim();

			if (getString(strNomEmpresa).length()>2)
				strNomEmpresa=getString(strNomEmpresa).substring(0,2).toUpperCase();
			else
				strNomEmpresa=getString(strNomEmpresa).toUpperCase();

			Date time = new Date();
			SimpleDateFormat dformatID = new SimpleDateFormat ("yy");
			StringBuilder year = new StringBuilder(dformatID.format(time));

			conn = Connect.oracle();
			conn.setAutoCommit(false);
			Statement stmt = conn.createStatement();

			// Both overloads lock the same table and read the same newest row, so their codes
			// share one sequence.
			stmt.execute("lock table FM_TPV in exclusive mode");
			String SqlConsulta = "SELECT CODITPV FROM (SELECT * FROM FM_TPV ORDER BY IDTPV DESC) WHERE ROWNUM = 1";
			ResultSet result = stmt.executeQuery(SqlConsulta);
			if (result.next()){

				String CodiAux=(result.getString("CODITPV")==null?"":result.getString("CODITPV"));
				if (!CodiAux.equals("")){
					if (!CodiAux.substring(0,2).equals(year.toString())){
						Id = 1;
					} else{
						try
						{
							Id = Integer.parseInt(CodiAux.substring(2,6))+1;
						} catch (RuntimeException e){
							Id = 1;
						}
					}
				}
				codiComanda=year.toString()+nf.format(Id)+ SiglesComanda+ strNomEmpresa;

			}else{
				codiComanda=year.toString()+nf.format(Id)+ SiglesComanda+ strNomEmpresa;
			}

				PreparedStatement insert = conn.prepareStatement("INSERT INTO FM_TPV " +
		        		"(IDDADESGENERALS,CODITPV,IMPORTBASE,IMPORTIVA) " +
		        		"VALUES " +
		        		"(?, ?, " +
		        		"TO_NUMBER('"+Utils.round(ImportBase)+"','9999.99'), TO_NUMBER('"+Utils.round(ImportIVA)+"','9999.99'))"
			    );
				insert.setString(1, idDadesGenerals);
				insert.setString(2, codiComanda);
				insert.execute();
				insert.close();

			conn.commit();

			result.close();
			stmt.close();
			logger.info("UtilsPTV.getCodiComanda - Generant codi comanda");

		} catch (Exception e) {
			if (conn != null){
				conn.rollback();
			}
			codiComanda="";
			logger.error("UtilsPTV.getCodiComanda - Error generant codi comanda: "+idDadesGenerals+": "+e.getMessage());
		}finally{
			if (conn != null) {
				conn.close();
			}
		}
		return codiComanda;

	} // end getCodicomanda

	/**
	 * Obtenim el concepte que sortirà a la factura.
	 * @param importBase
	 * @param arrConcepte
	 * @param idDadesGenerals
	 * @return
	 * @throws Exception
	 */
	public static String getConcepteFactura (float importBase, Map<String, String> arrConcepte, String idDadesGenerals) throws Exception{

		// The concept is chosen by comparing importBase for exact float equality with each map key
		// parsed as a float, and the first match in iteration order wins. Keys "50" and "50.00"
		// both match 50.0f. If nothing matches, the result is "".
		String strConcepte="";
		try {
			for (Map.Entry<String, String> e : arrConcepte.entrySet()) {

		        // A key that is not a number throws before any match is found. The catch below
		        // then returns the empty concept.
		        if (importBase==Float.parseFloat(e.getKey())) {
		        	strConcepte=e.getValue();
		        	break;
		        }
		    }

			Registre dades=new Registre(idDadesGenerals,"");
			strConcepte=strConcepte.replace("%NOM%", dades.getNom());
			strConcepte=strConcepte.replace("%COGNOMS%", dades.getCognoms());
			// %JORNADA% is replaced only for INEX invoices. In other cases the tag stays in the
			// concept text.
			if (FormData.isFacturaINEX(idDadesGenerals)) {
				strConcepte=strConcepte.replace("%JORNADA%", dades.getJornada());
			}
			// A Formulari is built only when the tag is present, and its title replaces the tag.
			if (strConcepte.contains("%Acte Agenda%")){
				Formulari form=new Formulari(dades.getIdFormulari());
				strConcepte=strConcepte.replace("%Acte Agenda%", form.getTitol());
			}
			dades=null;

		} catch (Exception e) {
			logger.error("UtilsTPV.getConcepteFactura - Error cercant concepte: "+e.getMessage());
		}
		return strConcepte;
	}

	/**
	 * Obtenim email dels inscrits
	 * @param idDadesGenerals
	 * @return
	 * @throws Exception
	 */
	public static String getEmail(String idDadesGenerals) throws Exception{

		Connection conn = null;
		// Returns "" when no registration row exists. A row whose EMAIL column is null gives null.
		String strEmail="";
		try {
			conn = Connect.oracle();
			conn.setAutoCommit(false);
			String sql= "SELECT EMAIL FROM FM_DADESGENERALS WHERE IDDADESGENERALS = ?";
			PreparedStatement stmt = conn.prepareStatement(sql);
			stmt.setString(1, idDadesGenerals);
			ResultSet rs = stmt.executeQuery();

			if (rs.next())
				strEmail=rs.getString("EMAIL");

			rs.close();
			stmt.close();
			logger.info("UtilsPTV.getEmail - Obtenint Email");

		} catch (SQLException e) {
			logger.error("UtilsPTV.getEmail - Error obtenint Email "+ idDadesGenerals +": " + e.getMessage());
		}finally{
			if (conn != null) {
				conn.close();
			}
		}

		return strEmail;
	}

	/**
	 * Obtenim l'id de l'agenda del formulari.
	 * @param idFormulari
	 * @return
	 * @throws SQLException
	 */
	public static Integer getIdAgenda(Integer idFormulari) throws SQLException{

		// Stays null when no form row matches, and a null idFormulari builds "= null", which
		// matches no row. When the row exists but IDAGENDA is SQL NULL, JDBC getInt returns 0, so
		// the result is 0 rather than null.
		Integer idAgenda = null;

		//Obtenim idagenda
		Connection conn = null;
		try {
			logger.info("UtilsTPV.getIdAgenda - Obtenint id de l'agenda");

			conn = Connect.oracle();
			Statement stmt = conn.createStatement();
			String sqlConsulta = "SELECT IDAGENDA FROM FM_FORMULARI WHERE IDFORMULARI = "+ idFormulari;
			ResultSet result = stmt.executeQuery(sqlConsulta);

			if (result.next()){
				idAgenda=result.getInt("IDAGENDA");
			}
			result.close();
			stmt.close();
			logger.info("UtilsTPV.getIdAgenda - Agenda amb id: "+ idAgenda);

		} catch (Exception e) {
			logger.error("UtilsTPV.getIdAgenda - Error obtenint id de l'agenda: "+ e.getMessage());
		}finally{
			if (conn != null) {
				conn.close();
			}
		}

		return idAgenda;
	}

	/**
	 * Obtenim l'agenda del formulari.
	 * @param idFormulari
	 * @return
	 * @throws SQLException
	 */
	public static String getAgenda(Integer idFormulari) throws SQLException{

		// Holds the AGENDA column text. It is "" when no row matches and null when the column is
		// null.
		String idAgenda = "";

		//Obtenim l'agenda
		Connection conn = null;
		try {
			logger.info("UtilsTPV.getIdAgenda - Obtenint id de l'agenda");

			conn = Connect.oracle();
			Statement stmt = conn.createStatement();
			String sqlConsulta = "SELECT AGENDA FROM FM_FORMULARI WHERE IDFORMULARI = "+ idFormulari;
			ResultSet result = stmt.executeQuery(sqlConsulta);

			if (result.next()){
				idAgenda=result.getString("AGENDA");
			}
			result.close();
			stmt.close();
			logger.info("UtilsTPV.getAgenda - Agenda amb id: "+ idAgenda);

		} catch (Exception e) {
			logger.error("UtilsTPV.getAgenda - Error obtenint id de l'agenda: "+ e.getMessage());
		}finally{
			if (conn != null) {
					conn.close();
			}
		}

		return idAgenda;
	}

	/**
	 * Obtenim nom del formulari.
	 * @param idFormulari
	 * @return
	 * @throws SQLException
	 */
	public static String getFormulari(Integer idFormulari) throws SQLException{

		// A null FORMULARI makes trim throw. The generic catch then logs the error and the method
		// returns "".
		String strFormulari = "";

		//Obtenim nom formulari
		Connection conn = null;
		try {

			logger.info("UtilsTPV.getFormulari - Obtenint id formulari");

			conn = Connect.oracle();
			Statement stmt = conn.createStatement();
			String sqlConsulta = "SELECT FORMULARI FROM FM_FORMULARI WHERE IDFORMULARI = "+ idFormulari;
			ResultSet result = stmt.executeQuery(sqlConsulta);

			if (result.next()){
				strFormulari=result.getString("FORMULARI").trim();
			}

			result.close();
			stmt.close();

		} catch (Exception e) {
			logger.error("UtilsTPV.getFormulari - Error obtenint id formulari: "+ e.getMessage());
		}finally{
			if (conn != null) {
				conn.close();
			}
		}

		return strFormulari;
	}

	/**
	 * Obtenim numfactura de FM_FACTURA. Controlem l'any.
	 * @param idDadesGenerals
	 * @return
	 * @throws Exception
	 */
	private static int getNumFactura(String idDadesGenerals) throws Exception {

		// FM_FACTURA is used as a one-row counter. DATA holds the four-digit year of the last
		// number. Example: DATA equals the current year and NUMFACTURA is 41, so 42 is stored and
		// returned. In a new year the counter resets to 1 and DATA is updated. An empty table
		// returns 0 and changes nothing.
		int numFactura=0;

		Connection conn = null;
		try {

			conn = Connect.oracle();
			conn.setAutoCommit(false);
			Statement stmt = conn.createStatement();

			Date time = new Date();
			SimpleDateFormat formatAny = new SimpleDateFormat ("yyyy");

			Integer any=Integer.parseInt(formatAny.format(time));

			String lock = "lock table FM_FACTURA in exclusive mode";
			// The exclusive lock is held until the commit below, so two concurrent payments can't
			// read the same counter value.
			stmt.execute(lock);

			String sql = "SELECT * FROM FM_FACTURA";
			ResultSet rs = stmt.executeQuery(sql);

			if (rs.next()){

				// Integer.equals gets the value autoboxed from getInt, so it compares numbers.
				// Only the first row returned is read, and the UPDATE statements have no WHERE
				// clause.
				if (any.equals(rs.getInt("DATA"))){
					numFactura=rs.getInt("NUMFACTURA")+1;
					stmt.executeUpdate("UPDATE FM_FACTURA SET NUMFACTURA = " + numFactura);
				} else {
					numFactura=1;
					stmt.executeUpdate("UPDATE FM_FACTURA SET NUMFACTURA = " + numFactura+", DATA="+any);
				}
			}

			// Committing here, on this method's own connection, fixes the number before the
			// caller's own updates run. idDadesGenerals appears only in the log message.
			conn.commit();
			rs.close();
			stmt.close();
			logger.info("UtilsTPV.getNumFactura - Actualizant número de factura");

		} catch (SQLException e) {
			if (conn != null){
				conn.rollback();
			}
			logger.error("UtilsTPV.getNumFactura - Error actualizant número de factura "+idDadesGenerals+" : "+ e.getMessage());
		}finally{
			if (conn != null) {
				conn.close();
			}
		}

		return numFactura;
	}

	/**
	 * Elimina del text els caràcters que no siguin lletres o números.
	 * @param strText
	 * @return
	 * @throws Exception
	 */
	public static String getString (String strText) throws Exception {

    	// null gives "". Every character outside ASCII letters and digits is removed, including
    	// spaces and accented letters. Example: "Caça-1 b" becomes "Caa1b".
    	String   	retorn="";
    	boolean caracteresIlegals = false;

    	if (strText!=null) {


	       	// Comprobamos que no haya nada distinto a letras o numeros
	        Pattern p = Pattern.compile("[^A-Za-z0-9]");
	        Matcher m = p.matcher(strText);
	        StringBuffer sb = new StringBuffer();
	        boolean resultat = m.find();
	        while(resultat) {
	        	caracteresIlegals = true;
	        	// An empty replacement has no $ or \, so appendReplacement copies the text before
	        	// each match and drops the match itself.
	        	m.appendReplacement(sb, "");
	        	resultat = m.find();
	        }

	        // appendTail adds the text after the last removed character. Without it, that trailing
	        // text would be lost, or the whole string if nothing matched.
	        m.appendTail(sb);

	        retorn = sb.toString();
	        if (caracteresIlegals)
	        	logger.info("UtilsTPV.getString: Caracters especials eliminats");

	        sb=null;
	        return retorn;
    	} else
    		return retorn;
    }

	/**
	 * Obtenim text confirmació canviant etiquetes dels camps.
	 * @param codiComanda
	 * @param strText
	 * @return
	 * @throws Exception
	 */
	public static String getTxtConfirmation(String idDadesGenerals, String strText, String codiComanda) throws Exception{

		// Only %Acte Agenda% is replaced. If anything fails, the error is logged and the text
		// comes back unchanged.
		try {
			Registre dades=new Registre(idDadesGenerals,codiComanda);
			if (strText.contains("%Acte Agenda%")){
				Formulari form=new Formulari(dades.getIdFormulari());
				strText=strText.replace("%Acte Agenda%", form.getTitol());
			}
			logger.info("UtilsTPV.getTxtConfirmation - Canviat text email de confirmación");

		} catch (Exception e) {
			logger.error("UtilsTPV.getTxtConfirmation - Error canviant text email de confirmació " + idDadesGenerals + ": " + e.getMessage());
		}

		return strText;
	}

	/**
	 * Obtenim text email de confirmació del Pagament del TPV
	 * @param codiComanda
	 * @param idDadesGenerals
	 * @param email
	 * @throws Exception
	 */
	public static void getTxtConfirmationEmailTPV(String idDadesGenerals, String txtConfirmationEmail,String codiComanda, String subject, String email) throws Exception{

		// The named tags are replaced before the generic pass below. Otherwise that pass would
		// look each of them up as a field name through getValueField.
		try {

			String strField;
			Registre dades=new Registre(idDadesGenerals,codiComanda);
			// For INEX registrations, the jornada and its entitat (loaded with
			// Jornades.idSubtipus) supply the date, place, times, address and contact tags.
			if (UtilsINEX.isInscritINEX(idDadesGenerals)){

				Jornada jornada = new Jornada(dades.getJornada());
				Entitat entitat = new Entitat(jornada.getIdEntitat(),Jornades.idSubtipus);

				SimpleDateFormat formatComplet = new SimpleDateFormat ("dd/MM/yyyy");

				txtConfirmationEmail=txtConfirmationEmail.replace("%DATA%", formatComplet.format(jornada.getData()));
				txtConfirmationEmail=txtConfirmationEmail.replace("%POBLACIO%", jornada.getPoblacio());
				txtConfirmationEmail=txtConfirmationEmail.replace("%HORA%", jornada.getHoraInici());
				txtConfirmationEmail=txtConfirmationEmail.replace("%HORAFI%", jornada.getHoraFi());
				txtConfirmationEmail=txtConfirmationEmail.replace("%ADRECA%", jornada.getAdreca());
				txtConfirmationEmail=txtConfirmationEmail.replace("%ENTITAT%", entitat.getEntitat());
				txtConfirmationEmail=txtConfirmationEmail.replace("%EMAIL%", entitat.getEmail());
				txtConfirmationEmail=txtConfirmationEmail.replace("%TELEFON%", entitat.getTelefon());

				jornada=null;
				entitat= null;
			}

			if (txtConfirmationEmail.contains("%Acte Agenda%")){
				Formulari form=new Formulari(dades.getIdFormulari());
				txtConfirmationEmail=txtConfirmationEmail.replace("%Acte Agenda%", form.getTitol());
			}

			// %CODIINSCRIPCIO% is the encrypted email. isInscrit decrypts such a code and matches
			// it against EMAIL, so both rely on the same StringCrypto.
			txtConfirmationEmail=txtConfirmationEmail.replace("%CODIINSCRIPCIO%", StringCrypto.encrypt(dades.getEmail()));
			txtConfirmationEmail=txtConfirmationEmail.replace("%IDDADESGENERALS%", idDadesGenerals);
			txtConfirmationEmail=txtConfirmationEmail.replace("%CODICOMANDA%", codiComanda);
			txtConfirmationEmail=txtConfirmationEmail.replace("%NOMEMPRESA%", dades.getEmpresa());
			txtConfirmationEmail=txtConfirmationEmail.replace("%NUMFACTURA%", dades.getNumFactura());

			// La resta d'etiquetes %CAMP% es substitueixen pel valor del camp, en una sola passada d'esquerra a
			// dreta; un % que no obre ni tanca una etiqueta (sense espai al costat del nom) es queda com és
			Matcher etiqueta = Pattern.compile("%([^%\\s](?:[^%]*[^%\\s])?)%").matcher(txtConfirmationEmail);
			StringBuffer sbText = new StringBuffer();
			// Example: in "Hola %NOM%, 10 % dte" the tag NOM is replaced and "10 % dte" stays,
			// because that % is followed by a space. Each tag runs its own getValueField query on
			// a new connection.
			while (etiqueta.find()){
				strField=etiqueta.group(1);
				// quoteReplacement keeps a $ or \ in a field value literal instead of letting
				// appendReplacement read it as a group reference.
				etiqueta.appendReplacement(sbText, Matcher.quoteReplacement(UtilsTPV.getValueField(idDadesGenerals,strField)));
			}
			etiqueta.appendTail(sbText);
			txtConfirmationEmail=sbText.toString();

			// Sending happens inside the try, so a failed send is only logged and the method
			// returns normally.
			Send.sendMail(dades.getEmail(), email, subject, txtConfirmationEmail,"EmailConfirmacio");
			logger.info("UtilsTPV.getTxtConfirmationEmailTPV - Canviat email de confirmación");

		} catch (Exception e) {
			logger.error("UtilsTPV.getTxtConfirmationEmailTPV - Error enviant email de confirmació " + idDadesGenerals + ": " + e.getMessage());
		}

	}

	/**
	 * Envia email en cas que el formulari tingui algun error.
	 * @param idDadesGenerals
	 * @param txtConfirmationEmail
	 * @param codiComanda
	 * @param subject
	 * @param email
	 * @throws Exception
	 */
	public static void getTxtErrorEmailTPV(String idDadesGenerals, String txtConfirmationEmail,String codiComanda, String subject, String email) throws Exception{

		// Replaces a smaller set than the confirmation email: %DATA% and %POBLACIO% for INEX, plus
		// %Acte Agenda%. There is no generic pass, so other tags reach the recipient as written.
		try {

			Registre dades=new Registre(idDadesGenerals,codiComanda);
			if (UtilsINEX.isInscritINEX(idDadesGenerals)){

				Jornada jornada = new Jornada(dades.getJornada());
				SimpleDateFormat formatComplet = new SimpleDateFormat ("dd/MM/yyyy");
				txtConfirmationEmail=txtConfirmationEmail.replace("%DATA%", formatComplet.format(jornada.getData()));
				txtConfirmationEmail=txtConfirmationEmail.replace("%POBLACIO%", jornada.getPoblacio());

			}

			if (txtConfirmationEmail.contains("%Acte Agenda%")){
				Formulari form=new Formulari(dades.getIdFormulari());
				txtConfirmationEmail=txtConfirmationEmail.replace("%Acte Agenda%", form.getTitol());
			}

			Send.sendMail(dades.getEmail() , email, subject, txtConfirmationEmail,"EmailConfirmacio");
			logger.info("UtilsTPV.getTxtErrorEmailTPV - Canviat email de confirmación");


			dades=null;

		} catch (Exception e) {
			logger.error("UtilsTPV.getTxtErrorEmailTPV - Error enviant email de confirmació " + email + ": " + e.getMessage());
		}

	}

	/**
	 * Obtenim valor del field a traves de FM_DADESGENERALS o FM_DADESESPECIFIQUES.
	 * @param idDadesGenerals
	 * @param strField
	 * @return
	 * @throws Exception
	 */
	public static String getValueField(String idDadesGenerals, String strField) throws Exception{

		Connection conn = null;
		String strValue="";
		try {
			conn = Connect.oracle();
			conn.setAutoCommit(false);
			String sqlConsulta="";
			// Utils.isDadaGeneral decides whether the tag names a FM_DADESGENERALS column. That
			// name is then placed in the SELECT directly, because column names can't be bound.
			// Other names are looked up in FM_DADESESPECIFIQUES, upper-cased and compared with
			// LIKE. Example: tag "nom" looks for NOMCAMP LIKE 'NOM'.
			boolean bDadaGeneral = Utils.isDadaGeneral(strField);
			if (bDadaGeneral)
				sqlConsulta = "SELECT "+strField+" FROM FM_DADESGENERALS WHERE IDDADESGENERALS = ?";
			else
				sqlConsulta = "SELECT VALORCAMP FROM FM_DADESESPECIFIQUES WHERE NOMCAMP LIKE ? AND IDDADESGENERALS = ?";
			PreparedStatement stmt = conn.prepareStatement(sqlConsulta);
			// The id is parameter 1 in the general-data query and parameter 2 in the specific-data
			// query. idx tracks that shift.
			int idx = 1;
			if (!bDadaGeneral)
				stmt.setString(idx++, strField.toUpperCase());
			stmt.setString(idx, idDadesGenerals);
			ResultSet rs = stmt.executeQuery();
			// If there is no row, or its value is null, the result is an empty string. The tag is
			// then replaced by nothing.
			if (rs.next()){
				// The value is read by column index because the two queries select differently
				// named columns. Only the first row is used.
				strValue=(rs.getString(1)==null?"":rs.getString(1));
			}

			rs.close();
			stmt.close();
			logger.info("UtilsPTV.getValueField - Obtenint field per generar email.");

		} catch (SQLException e) {
			logger.error("UtilsPTV.getValueField - Error obtenint field per generar email: "+ idDadesGenerals +": " + e.getMessage());
		}finally{
			if (conn != null) {
				conn.close();
			}
		}

		return strValue;
	}

	/**
	 * Comprova si existeix la inscripció amb aquest idDadesGenerals i l'email del codi d'inscripció.
	 * @param idDadesGenerals
	 * @param codiInscripcio
	 * @return
	 * @throws SQLException
	 */
	public static boolean isInscrit(String idDadesGenerals, String codiInscripcio) throws SQLException{

		// True only when a registration with this id and the decrypted email exists and its form
		// has a matching FM_FORMULARI row through the join. A code that can't be decrypted is
		// caught and gives false. Because the email is used as a LIKE pattern, a _ in it matches
		// any one character.
		boolean bInscrit = false;

		Connection conn = null;
		try {

			conn = Connect.oracle();
			String strEmail=StringCrypto.decrypt(codiInscripcio);
			String sqlConsulta = "SELECT * FROM FM_DADESGENERALS,FM_FORMULARI WHERE FM_DADESGENERALS.IDFORMULARI = FM_FORMULARI.IDFORMULARI AND IDDADESGENERALS = ? AND EMAIL LIKE ?";
			PreparedStatement stmt = conn.prepareStatement(sqlConsulta);
			stmt.setString(1, idDadesGenerals);
			stmt.setString(2, strEmail);
			ResultSet rs = stmt.executeQuery();

			if (rs.next()){
				bInscrit=true;
			}
			rs.close();
			stmt.close();

			logger.info("UtilsTPV.isInscrit - Comprovant si ha realitzat la inscripció previament. [" +  bInscrit + "]");

		} catch (Exception e) {
			logger.error("UtilsTPV.isInscrit - Error comprovant si ha realitza la inscripció previa a la crida del TPV "+ idDadesGenerals +": "+ e.getMessage());
		}finally{
			if (conn != null) {
				conn.close();
			}
		}

		return bInscrit;
	}

	/**
	 * Guarda el codi del error del pagament a la taula FM_TPV.
	 * @param idDadesGenerals
	 * @param codiComanda
	 * @param errorCode
	 * @param idResponse
	 * @throws SQLException
	 */
	public static void setErrorPagament(String idDadesGenerals, String codiComanda,String errorCode, Integer idResponse) throws SQLException{

		logger.info("setErrorPagament - at begin");

		Connection conn = null;
		try {
			// Nothing is written unless both the order code and the id are non-empty. A null
			// argument here throws, and the catch only logs it because no connection is open yet.
			if ((!codiComanda.equals(""))&&(!idDadesGenerals.equals(""))){
				conn = Connect.oracle();
				conn.setAutoCommit(false);
				// An empty errorCode is replaced by idResponse as text, so idResponse 7 stores
				// "7".
				if (errorCode.equals(""))
					errorCode=Integer.toString(idResponse);

				// Sets the error code on every FM_TPV row with this id and order code. If no row
				// matches, nothing changes and the commit still runs.
				PreparedStatement stmt = conn.prepareStatement("UPDATE FM_TPV SET ERRORCODE = ? WHERE IDDADESGENERALS = ? AND CODITPV LIKE ?");
				stmt.setString(1, errorCode);
				stmt.setString(2, idDadesGenerals);
				stmt.setString(3, codiComanda);
				stmt.executeUpdate();
				logger.info("UtilsPTV.setErrorPagament - UPDATE FM_TPV SET ERRORCODE = '"+errorCode+"' WHERE IDDADESGENERALS = "+idDadesGenerals+" AND CODITPV LIKE '"+codiComanda+"'");
				conn.commit();

				stmt.close();
			}

		} catch (Exception e) {
			if (conn != null)
				conn.rollback();
			logger.error("UtilsPTV.setErrorPagament - Error actualitzant camp error: "+idDadesGenerals+": "+ e.getMessage()+"---"+errorCode);
		}finally{
			if (conn != null) {
				conn.close();
			}
		}

	}

	/**
	 * Marca la inscripció com a pagada, actualitza la data d'enviament i assigna el número de factura a FM_TPV.
	 * @param idDadesGenerals
	 * @param codiTPV
	 * @throws SQLException
	 */
	public static void setPagamentJornada(String idDadesGenerals, String codiTPV) throws SQLException{

		Connection conn = null;

		logger.info("UtilsTPV.setPagamentJornada at begin");

		try {
				// bFactura runs on its own connection before this one opens. A registration that
				// already has a NUMFACTURA row is left untouched, so repeated calls don't create a
				// second invoice.
				if (!bFactura(idDadesGenerals)) {
				conn = Connect.oracle();
				conn.setAutoCommit(false);

				NumberFormat nf = new DecimalFormat("000000");
				Date time = new Date();
				SimpleDateFormat formatAny = new SimpleDateFormat ("yy");
				SimpleDateFormat formatComplet = new SimpleDateFormat ("dd/MM/yyyy HH:mm:ss");

				// getNumFactura commits its counter on its own connection before the updates below
				// run. A number it hands out is used up even if these updates later roll back.
				// Example: counter 42 gives FAW-CATyy-000042. Without a number (0: no counter row or
				// an error) nothing is recorded.
				int numFactura = getNumFactura(idDadesGenerals);
				if (numFactura == 0)
					throw new SQLException("No s'ha obtingut número de factura");
				String factura = "FAW-CAT" +formatAny.format(time)+"-"+nf.format(numFactura);

				//UPDATES/
				PreparedStatement stmt = conn.prepareStatement("UPDATE FM_DADESESPECIFIQUES SET VALORCAMP = 'Si' " +
						"WHERE NOMCAMP LIKE 'Pagament' and iddadesgenerals = ?");
				stmt.setString(1, idDadesGenerals);
				stmt.executeUpdate();
				stmt.close();
				// The time is formatted in Java and parsed back with the matching Oracle mask.
				// DATAENVIAMENT therefore holds the application server's clock, to the second.
				stmt = conn.prepareStatement("UPDATE FM_DADESGENERALS SET DATAENVIAMENT = to_date('"+formatComplet.format(time)+"','dd/mm/yyyy HH24:MI:SS') " +
						"WHERE iddadesgenerals = ?");
				stmt.setString(1, idDadesGenerals);
				stmt.executeUpdate();
				stmt.close();
				// End updates

				stmt = conn.prepareStatement("UPDATE FM_TPV SET FACTURA = ? WHERE IDDADESGENERALS = ? AND CODITPV LIKE ?");
				stmt.setString(1, factura);
				stmt.setString(2, idDadesGenerals);
				stmt.setString(3, codiTPV);
				stmt.execute();
				stmt.close();
				// La factura queda com a NUMFACTURA, que és el que bFactura consulta
				stmt = conn.prepareStatement("INSERT INTO FM_DADESESPECIFIQUES (IDDADESGENERALS,NOMCAMP,VALORCAMP) VALUES (?, 'NUMFACTURA', ?)");
				stmt.setString(1, idDadesGenerals);
				stmt.setString(2, factura);
				stmt.execute();

				// The commit covers all four statements together. If any one fails, the catch
				// rolls back all of them.
				conn.commit();
 				stmt.close();
				logger.info("UtilsTPV.setPagamentJornada - Actualizat pagament");
				}

		} catch (Exception e) {
			if (conn != null)
				conn.rollback();
			logger.error("UtilsTPV.setPagamentJornada - Error actualitzant pagament " + idDadesGenerals + " : " + e.getMessage());
		}finally{
			if (conn != null) {
				conn.close();
			}
		}

	}
}
