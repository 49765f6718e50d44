/*
 * Utility methods for the INEX registration flow: Oracle lookups on registrations and their
 * fields, generation of INEX codes and invoice numbers, text cleanup and re-encoding, and filling
 * and sending confirmation emails. Each database method opens its own connection through
 * Connect.oracle and closes it in a finally block. Most of them log a failure and return a default
 * (false, "", 0 or the text as it stood) instead of rethrowing. getINEX and getNumFactura each
 * lock their counter table in exclusive mode until they commit, so concurrent callers wait for
 * each other. setPagamentJornada relies on bFactura and getNumFactura, and it updates the FM_TPV
 * row that getINEX inserted when it is given that same code as codiTPV.
 */
package com.wellatec.forms.INEX;

import com.wellatec.forms.Send;
import com.wellatec.forms.bbdd.Connect;
import com.wellatec.forms.data.Entitat;
import com.wellatec.forms.data.Jornada;
import com.wellatec.forms.data.RegistreINEX;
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
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * Holds no instance state; every member is static, and the logger and the "sessions" bundle are
 * shared by all calls.
 */
public class UtilsINEX {

    private static final Logger logger = Logger.getLogger("UtilsINEX.java");
    /**
     * Loaded once when the class initializes; if no "sessions" bundle is found,
     * ResourceBundle.getBundle throws and the class cannot be initialized.
     */
    public static final ResourceBundle bundleSesions = ResourceBundle.getBundle ("sessions");

    //**************************************************************************
    //**************************************************************************
    //******************************* bFactura *********************************
    //**************************************************************************
    //**************************************************************************
    private static boolean bFactura(String idDadesGenerals) throws Exception {
        boolean bFactura=false;
        Connection conn=null;
        try {
            conn = Connect.oracle();
            // NUMFACTURA holds no wildcard, so LIKE acts here as an exact name match. A row is
            // counted only when its value is not null, which is the row setPagamentJornada
            // inserts.
            String sql="SELECT * FROM FM_DADESESPECIFIQUES WHERE NOMCAMP LIKE 'NUMFACTURA' AND VALORCAMP IS NOT NULL AND IDDADESGENERALS = ?";
            PreparedStatement stmt=conn.prepareStatement(sql);
            stmt.setString(1,idDadesGenerals);
            ResultSet rs=stmt.executeQuery();
            // Finding any row is enough: true means an invoice number is already recorded for this
            // registration.
            if (rs.next()){
                bFactura=true;
            }
            rs.close();
            stmt.close();
            logger.info("INEX.Utils.bFactura - Comprovant si existeix el número de factura");
        } catch (SQLException e) {
            // An SQL error is only logged, so the method reports false as if no invoice existed.
            logger.error("INEX.Utils.bFactura - Error comprovant si existeix el número de factura "+idDadesGenerals+": "+e.getMessage());
        }finally{
            if (conn!=null){
                conn.close();
            }
        }
        return bFactura;
    }

    //**************************************************************************
    //**************************************************************************
    //******************************** bPagat **********************************
    //**************************************************************************
    //**************************************************************************
    public static boolean bPagat(String idDadesGenerals) throws Exception {
        boolean bPagat=false;
        Connection conn=null;
        try {
            conn = Connect.oracle();
            // The field is found once its value is non-null, so the 'Si' that setPagamentJornada
            // writes makes this return true.
            String sql="SELECT * FROM FM_DADESESPECIFIQUES WHERE NOMCAMP LIKE 'Pagament' AND VALORCAMP IS NOT NULL AND IDDADESGENERALS = ?";
            PreparedStatement stmt=conn.prepareStatement(sql);
            stmt.setString(1,idDadesGenerals);
            ResultSet rs=stmt.executeQuery();
            if (rs.next()){
                bPagat=true;
            }
            rs.close();
            stmt.close();
            logger.info("INEX.Utils.bPagat - Comprovant si l'inscrit ha pagat");
        } catch (SQLException e) {
            logger.error("INEX.Utils.bPagat - Error comprovant si l'inscrit "+idDadesGenerals+" ha pagat: "+e.getMessage());
        }finally{
            if (conn!=null){
                conn.close();
            }
        }
        return bPagat;
    }

    //**************************************************************************
    //**************************************************************************
    //******************************** getEmail ********************************
    //**************************************************************************
    //**************************************************************************
    public static String getEmail(String idDadesGenerals) throws Exception {
        Connection conn=null;
        // Stays "" when no row matches or the query fails; a row whose EMAIL is SQL NULL yields
        // null from getString.
        String strEmail="";
        try{
            conn = Connect.oracle();
            conn.setAutoCommit(false);
            String sql="SELECT EMAIL FROM FM_DADESGENERALS WHERE IDDADESGENERALS = ?";
            PreparedStatement stmt=conn.prepareStatement(sql);
            stmt.setString(1,idDadesGenerals);
            ResultSet rs=stmt.executeQuery();
            if (rs.next()){
                strEmail=rs.getString("EMAIL");
            }
            rs.close();
            stmt.close();
            logger.info("INEX.Utils.getEmail - Obtenint Email");
        } catch (SQLException e) {
            logger.error("INEX.Utils.getEmail - Error obtenint Email "+idDadesGenerals+": "+e.getMessage());
        }finally{
            if (conn!=null){
                conn.close();
            }
        }
        return strEmail;
    }

    //**************************************************************************
    //**************************************************************************
    //********************************** getINEX *******************************
    //**************************************************************************
    //**************************************************************************
     public static String getINEX(String idDadesGenerals) throws Exception {
        String strCodiINEX="";
        // Pads the counter to at least four digits, so 7 becomes "0007".
        NumberFormat nf = new DecimalFormat("0000");
        Integer id = 1;
        Connection conn=null;
        try {
            RegistreINEX dades = new RegistreINEX(idDadesGenerals,"");
            // The company name supplies the suffix of the code; if getEmpresa returns null, trim
            // throws, the outer catch runs and the method returns "".
            String strNomEmpresa=dades.getEmpresa().trim();
            //Agafem les dues primes lletres de l`empresa
            if (getString(strNomEmpresa).length()>2) {
                strNomEmpresa = getString(strNomEmpresa).substring(0,2).toUpperCase();
            }else{
                strNomEmpresa = getString(strNomEmpresa).toUpperCase();
            }
            //agafem l'any actual
            Date time = new Date();
            SimpleDateFormat dformatID = new SimpleDateFormat("yy");
            StringBuilder year = new StringBuilder(dformatID.format(time));
            conn = Connect.oracle();
            // Autocommit is off so that the table lock taken below lasts until the commit at the
            // end rather than ending with the lock statement.
            conn.setAutoCommit(false);
            Statement stmt=conn.createStatement();
            //Obtenim el último codi INEX posat, amb FM_TPV bloquejada fins al commit
            stmt.execute("lock table FM_TPV in exclusive mode");
            // The inner query sorts by IDTPV descending and ROWNUM = 1 keeps the row with the
            // highest IDTPV. The latest code is therefore chosen by row id, not by the code's
            // value.
            String SqlConsulta = "SELECT CODITPV FROM (SELECT * FROM FM_TPV ORDER BY IDTPV DESC) WHERE ROWNUM = 1";
            ResultSet result = stmt.executeQuery(SqlConsulta);
            if (result.next()){
                // A null CODITPV is treated as empty, which keeps id at 1.
                String CodiAux = (result.getString("CODITPV")==null)?"":result.getString("CODITPV");
                if (!CodiAux.equals("")) {
                    //si l`últim es de l`any seguin l`incrementam en 1
                    if(!CodiAux.substring(0,2).equals(year.toString())){
                        id=1;
                    }
                    else{
                        try{
                            // Characters 2 to 5 are the counter. With yy as the current year, the
                            // last code yy0041INEXAB gives id 42. A short or non-numeric counter
                            // restarts at 1.
                            id=Integer.parseInt(CodiAux.substring(2,6))+1;
                        }catch (RuntimeException e){
                            id=1;
                        }
                    }
                }
                // The code is the year, the padded counter, "INEX" and the two-letter company
                // prefix. For example, counter 42 with company "Acme" gives yy0042INEXAC.
                strCodiINEX=year.toString()+nf.format(id)+"INEX"+strNomEmpresa;
            }else{
                // No row in FM_TPV yet, so the code takes counter 1, for example yy0001INEXAC.
                strCodiINEX=year.toString()+nf.format(id)+"INEX"+strNomEmpresa;
            }
            result.close();
            // The new code is inserted before the commit, so the next caller to pass the lock
            // reads it as the latest code.
            PreparedStatement insert=conn.prepareStatement("INSERT INTO FM_TPV (IDDADESGENERALS,CODITPV) VALUES (?, ?)");
            insert.setString(1,idDadesGenerals);
            insert.setString(2,strCodiINEX);
            insert.execute();
            insert.close();
            conn.commit();
            stmt.close();
            logger.info("INEX.Utils.getINEX - Generant codi INEX");
        } catch (Exception e) {
            if (conn!=null){
                conn.rollback();
            }
            strCodiINEX="";
            logger.error("INEX.Utils.getINEX - Error generant codi INEX "+idDadesGenerals+": "+e.getMessage());
        }finally{
            if (conn!=null){
                conn.close();
            }
        }
        return strCodiINEX;
    }

    /**
     * Returns the next invoice counter for the current year, or 0 when FM_TPV... rather FM_FACTURA
     * has no row or an SQL error occurs. idDadesGenerals appears only in log messages.
     */
    private static int getNumFactura(String idDadesGenerals) throws Exception {
        int numFactura=0;
        Connection conn = null;
        try{
            conn = Connect.oracle();
            conn.setAutoCommit(false);
            Statement stmt=conn.createStatement();
            //Obtenim l`any actual
            Date time = new java.util.Date();
            SimpleDateFormat formatAny = new SimpleDateFormat("yyyy");
            Integer any = Integer.parseInt(formatAny.format(time));
           
            //Bloquegem les factures per a que ningu la pugui utilitzar
            String lock = "lock table FM_FACTURA in exclusive mode";
            stmt.execute(lock);
            String sql="SELECT * FROM FM_FACTURA";
            ResultSet rs=stmt.executeQuery(sql);
            // Only the first row is read; the updates below have no WHERE clause, so they set
            // every row of FM_FACTURA.
            if (rs.next()) {
                // DATA holds a four-digit year compared with the yyyy year of now. When they
                // match, a stored counter of 41 becomes 42 and is written back.
                if(any.equals(rs.getInt("DATA"))){
                     // l'any es el mateix que el guardat
                    numFactura = rs.getInt("NUMFACTURA")+1;
                    stmt.executeUpdate("UPDATE FM_FACTURA SET NUMFACTURA= "+numFactura);
                }
                else{
                    //diferent any (seguinte)
                    numFactura = 1;
                    stmt.executeUpdate("UPDATE FM_FACTURA SET NUMFACTURA= "+numFactura+", DATA="+any);
                }
            }
            // The commit saves the new counter and releases the lock. With no row nothing was
            // changed and the method returns 0.
            conn.commit();
            rs.close();
            stmt.close();
            logger.info("INEX.Utils.getNumFactura - Actualizant número de factura");
        } catch (SQLException e) {
            if (conn!=null){
                conn.rollback();
            }
            logger.error("INEX.Utils.getNumFactura - Error actualizant número de factura "+idDadesGenerals+" : "+e.getMessage());
        }finally{
            if (conn!=null){
                conn.close();
            }
        }
        return numFactura;
    }

    //**************************************************************************
    //**************************************************************************
    //******************************** getString *******************************
    //**************************************************************************
    //**************************************************************************
    public static String getString (String strText) throws Exception {
        //Elimina els carácters que no són números del 0-9 o lletres a-z / A-Z
        String retorn = "";
        // null input returns "" rather than null.
        if (strText!=null){
            // Matches any single character outside ASCII letters and digits, so accented letters,
            // spaces and punctuation are all removed: "Cía. 2" becomes "Ca2".
            Pattern p = Pattern.compile("[^A-Za-z0-9]");
            Matcher m = p.matcher(strText);
            StringBuffer sb = new StringBuffer();
            boolean resultat = m.find();
            boolean caracteresIlegals = false;
            while(resultat) {
                caracteresIlegals = true;
                // Replacing each match with "" deletes it while the text before it is copied into
                // sb.
                m.appendReplacement(sb, "");
                resultat = m.find();
            }
            // Copies the text after the last match; without it the end of the string would be
            // lost.
            m.appendTail(sb);
            retorn = sb.toString();
            if (caracteresIlegals){
                logger.info("INEX.Utils.getString: Caracters especials eliminats");
            }
            sb = null;
        }
        return retorn;
    }

    //**************************************************************************
    //**************************************************************************
    //******************************* getStringAsISO ***************************
    //**************************************************************************
    //**************************************************************************
    public static String getStringAsISO(String strText) throws Exception {
        String retorn = "";
        if (strText!=null){
            // Encodes with the platform default charset and reads those bytes back as ISO-8859-1,
            // one character per byte.
            retorn = new String(strText.getBytes(), "ISO-8859-1");
        }
        return retorn;
    }


     public static String getStringAsUTF8(String strText) throws Exception {
        String retorn = "";
        if (strText!=null){
            // Takes each character as one ISO-8859-1 byte and decodes the bytes as UTF-8. For
            // example the two characters "Ã©" become "é". Characters above U+00FF do not fit in
            // one byte and are replaced before decoding.
            retorn = new String(strText.getBytes("ISO-8859-1"), "UTF-8");
        }
        return retorn;
    }
     //**************************************************************************
    //**************************************************************************
    //******************************* getTxtConfirmationEmail ******************
    //**************************************************************************
    //**************************************************************************
    public static String getTxtConfirmationEmail(HttpServletRequest request,HttpSession sesion,String idJornada,String txtConfirmationEmail) throws Exception {
        Connection conn=null;
        try {
            conn = Connect.oracle();
            // Joins the session to its entity on both IDENTITAT and IDSUBTIPUS. If no session
            // matches, the template is returned unchanged.
            String SqlConsulta ="SELECT * FROM FM_SESSIONS, FM_ENTITATS WHERE FM_ENTITATS.IDENTITAT = FM_SESSIONS.IDENTITAT AND FM_ENTITATS.IDSUBTIPUS = FM_SESSIONS.IDSUBTIPUS AND FM_SESSIONS.IDSESSIO = ?";
            PreparedStatement stmt=conn.prepareStatement(SqlConsulta);
            stmt.setString(1,idJornada);
            ResultSet rs = stmt.executeQuery();
            if (rs.next()){
                //posam les dades del formulari a l`asumpte i el correu electronic
                SimpleDateFormat formatComplet = new SimpleDateFormat("dd/MM/yyyy");
                // The placeholders are replaced in turn on the local copy of the template. Every
                // occurrence of each placeholder is replaced.
                txtConfirmationEmail = txtConfirmationEmail.replace("%DATA%",formatComplet.format(rs.getDate("DATA")));
                txtConfirmationEmail = txtConfirmationEmail.replace("%HORA%",rs.getString("HORAINICI"));
                txtConfirmationEmail = txtConfirmationEmail.replace("%HORAFI%",rs.getString("HORAFI"));

                txtConfirmationEmail = txtConfirmationEmail.replace("%POBLACIO%",rs.getString("POBLACIO"));
                txtConfirmationEmail = txtConfirmationEmail.replace("%ADRECA%",rs.getString("ADRECA"));
                txtConfirmationEmail = txtConfirmationEmail.replace("%ENTITAT%",rs.getString("ENTITAT"));
                txtConfirmationEmail = txtConfirmationEmail.replace("%EMAIL%",rs.getString("EMAIL"));
                txtConfirmationEmail = txtConfirmationEmail.replace("%TELEFON%",rs.getString("TELEFON"));
                // Company name comes from the request parameter "Empresa" and the code from the
                // session attribute "codiFormulari". A null value makes String.replace throw a
                // NullPointerException.
                txtConfirmationEmail = txtConfirmationEmail.replace("%NOMEMPRESA%",request.getParameter("Empresa"));
                txtConfirmationEmail = txtConfirmationEmail.replace("%INEX-00000-ABC%",(String)sesion.getAttribute("codiFormulari"));
            }
            rs.close();
            stmt.close();
            logger.info("INEX.Utils.getTxtConfirmationEmail - Modificant email de confirmación ");
        } catch (Exception e) {
            logger.error("INEX.Utils.getTxtConfirmationEmail - Error modificant email de confirmació: "+e.getMessage());
        }finally{
            if (conn!=null){
                conn.close();
            }
        }

        return txtConfirmationEmail;
    }

    //**************************************************************************
    //**************************************************************************
    //******************************* getTxtConfirmationEmailTPV ***************
    //**************************************************************************
    //**************************************************************************
    public static void getTxtConfirmationEmailTPV(String idDadesGenerals,String txtConfirmationEmail,String codiTPV) throws Exception {
        try{
            // Loads the registration, then its session (Jornada) and that session's entity for the
            // subtype Jornades.idSubtipus. Any failure here means no mail is sent.
            RegistreINEX dades = new RegistreINEX(idDadesGenerals,codiTPV);
            Jornada jornada = new Jornada(dades.getJornada());
            Entitat entitat = new Entitat(jornada.getIdEntitat(),Jornades.idSubtipus);
            //posam les dades del formulari a l`asumpte i el correu electronic
            txtConfirmationEmail = Utils.getStringAsUTF8(txtConfirmationEmail);
            SimpleDateFormat formatComplet = new SimpleDateFormat("dd/MM/yyyy");
            txtConfirmationEmail = txtConfirmationEmail.replace("%DATA%",formatComplet.format(jornada.getData()));
            txtConfirmationEmail = txtConfirmationEmail.replace("%POBLACIO%",jornada.getPoblacio());
            txtConfirmationEmail = txtConfirmationEmail.replace("%HORA%",jornada.getHoraInici());
            txtConfirmationEmail = txtConfirmationEmail.replace("%HORAFI%",jornada.getHoraFi());
            txtConfirmationEmail = txtConfirmationEmail.replace("%ADRECA%",jornada.getAdreca());
            txtConfirmationEmail = txtConfirmationEmail.replace("%ENTITAT%",entitat.getEntitat());
            txtConfirmationEmail = txtConfirmationEmail.replace("%EMAIL%",entitat.getEmail());
            txtConfirmationEmail = txtConfirmationEmail.replace("%TELEFON%",entitat.getTelefon());
            txtConfirmationEmail = txtConfirmationEmail.replace("%NOMEMPRESA%",dades.getEmpresa());
            // %NUMFACTURA% is filled from the registration, so an invoice number is shown only if
            // one was recorded beforehand.
            txtConfirmationEmail = txtConfirmationEmail.replace("%NUMFACTURA%",dades.getNumFactura());
            // Sends to the registrant's email from a fixed sender with the "EmailConfirmacio"
            // template name. The filled text is used only for this mail; reassigning the parameter
            // does not change the caller's string.
            Send.sendMail(dades.getEmail(),"inscripcions@forms.example","Confirmació d'inscripció a la Jornada Iniciació a l'Exportació",txtConfirmationEmail,"EmailConfirmacio");
            logger.info("INEX.Utils.getTxtConfirmationEmailTPV - Generant email de confirmación");
            jornada=null;
            entitat=null;
        } catch (Exception e) {
            // Errors are only logged and not rethrown, so the caller cannot tell whether the mail
            // went out.
            logger.error("INEX.Utils.getTxtConfirmationEmailTPV - Error enviant email de confirmació "+idDadesGenerals+": "+e.getMessage());
        }
    }

    //**************************************************************************
    //**************************************************************************
    //******************************* getTxtErrorEmailTPV **********************
    //**************************************************************************
    //**************************************************************************
     public static void getTxtErrorEmailTPV(String idDadesGenerals,String txtConfirmationEmail,String codiTPV) throws Exception {
        try{
            RegistreINEX dades = new RegistreINEX(idDadesGenerals,codiTPV);
            Jornada jornada = new Jornada(dades.getJornada());
            // Only %DATA% and %POBLACIO% are filled in the error text; other placeholders are left
            // as written.
            txtConfirmationEmail=Utils.getStringAsUTF8(txtConfirmationEmail);
            SimpleDateFormat formatComplet = new SimpleDateFormat("dd/MM/yyyy");
            txtConfirmationEmail = txtConfirmationEmail.replace("%DATA%",formatComplet.format(jornada.getData()));
            txtConfirmationEmail = txtConfirmationEmail.replace("%POBLACIO%",jornada.getPoblacio());
            // Uses the same sender and template name as the confirmation mail, with an error
            // subject.
            Send.sendMail(dades.getEmail(),"inscripcions@forms.example","Error en la inscripció a la Jornada Iniciació a l'Exportació",txtConfirmationEmail,"EmailConfirmacio");
            logger.info("INEX.Utils.getTxtErrorEmailTPV - Generant email de confirmación");
            dades = null;
            jornada=null;
        } catch (Exception e) {
            logger.error("INEX.Utils.getTxtErrorEmailTPV - Error enviant email de confirmació: "+e.getMessage());
        }
    }
     //**************************************************************************
    //**************************************************************************
    //******************************** getValue ********************************
    //**************************************************************************
    //**************************************************************************
    public static String getValue(String key){
        try{
            // A missing key throws, and the exception message is returned in place of a value.
            // Callers therefore get text in both cases and cannot tell an error apart by the type.
            return bundleSesions.getString(key);
        }catch (Exception e){
            return e.getMessage();
        }
    }

    //**************************************************************************
    //**************************************************************************
    //******************************* isCodiINEX *******************************
    //**************************************************************************
    //**************************************************************************
    public static boolean isCodiINEX(String codiINEX) throws  SQLException {
        boolean isCodi=false;
        Connection conn=null;
        try{
            conn = Connect.oracle();
            // Matches the code against CODIFORMULARI for forms whose subtype is fixed at 15 in the
            // query. Any error is logged and reported as false.
            String sqlConsulta = "SELECT * FROM FM_DADESGENERALS,FM_FORMULARI WHERE FM_DADESGENERALS.IDFORMULARI = FM_FORMULARI.IDFORMULARI AND FM_DADESGENERALS.CODIFORMULARI = ? AND FM_FORMULARI.IDSUBTIPUS = 15";
            PreparedStatement stmt=conn.prepareStatement(sqlConsulta);
            stmt.setString(1,codiINEX);
            ResultSet result = stmt.executeQuery();
            if (result.next()){
                isCodi=true;
            }
            result.close();
            stmt.close();
            logger.info("INEX.Utils.isCodiINEX - Comprovant si és codi INEX");
        }catch (Exception e){
            logger.error("INEX.Utils.isCodiINEX - Error comprovant si és codi INEX: "+e.getMessage());
        }finally{
            if (conn!=null){
                conn.close();
            }
         }
        return isCodi;
    }

    //**************************************************************************
    //**************************************************************************
    //******************************* isInscrit ********************************
    //**************************************************************************
    //**************************************************************************
    public static boolean isInscrit(String idDadesGenerals, String codiInscripcio) throws  SQLException {
        boolean bInscrit=false;
        Connection conn = null;
        try{
            conn = Connect.oracle();
            //creem el correu electronic des del codi d'inscripció
            String strEmail=StringCrypto.decrypt(codiInscripcio);
             // The subtype is concatenated into the SQL from Jornades.idSubtipus, while the id and
             // the email are bound as parameters. Both must match the same row.
             String sqlConsulta = "SELECT * FROM FM_DADESGENERALS,FM_FORMULARI WHERE FM_DADESGENERALS.IDFORMULARI = FM_FORMULARI.IDFORMULARI AND FM_FORMULARI.IDSUBTIPUS = "+Jornades.idSubtipus +" "+ "AND IDDADESGENERALS = ? AND EMAIL = ?";
             PreparedStatement stmt=conn.prepareStatement(sqlConsulta);
             stmt.setString(1,idDadesGenerals);
             stmt.setString(2,strEmail);
             ResultSet rs=stmt.executeQuery();
            if (rs.next()){
                bInscrit=true;
            }
            rs.close();
            stmt.close();
            logger.info("INEX.Utils.isInscrit - Comprovant si és un inscrit");
        }catch (Exception e){
            logger.error("INEX.Utils.isInscrit - Error comprovant si és un inscrit "+idDadesGenerals+": "+e.getMessage());
        }finally{
            if (conn!=null){
                conn.close();
            }
         }
        return bInscrit;
    }

    //**************************************************************************
    //**************************************************************************
    //******************************* isInscritINEX ****************************
    //**************************************************************************
    //**************************************************************************
    public static boolean isInscritINEX(String idDadesGenerals) throws  SQLException {
        boolean bInscrit=false;
        Connection conn =null;
        try{
            conn = Connect.oracle();
            // Same check as isInscrit without the email: true when the id belongs to a form of
            // subtype Jornades.idSubtipus.
            String sqlConsulta = "SELECT * FROM FM_DADESGENERALS,FM_FORMULARI WHERE FM_DADESGENERALS.IDFORMULARI = FM_FORMULARI.IDFORMULARI AND FM_FORMULARI.IDSUBTIPUS = "+Jornades.idSubtipus +" "+ "AND IDDADESGENERALS = ?";
            PreparedStatement stmt=conn.prepareStatement(sqlConsulta);
            stmt.setString(1,idDadesGenerals);
            ResultSet rs=stmt.executeQuery();
            if (rs.next()){
                bInscrit=true;
            }
            rs.close();
            stmt.close();
            logger.info("INEX.Utils.isInscritINEX - Comprovant si és un inscrit");
        }catch (Exception e){
            logger.error("INEX.Utils.isInscritINEX - Error comprovant si és un inscrit "+idDadesGenerals+": "+e.getMessage());
        }finally{
            if (conn!=null){
                conn.close();
            }
        }
        return bInscrit;
    }

    //**************************************************************************
    //**************************************************************************
    //******************************* setPagamentJornada ***********************
    //**************************************************************************
    //**************************************************************************
    public static void setPagamentJornada(String idDadesGenerals, String codiTPV) throws SQLException {

        Connection conn = null;
        try{
            // When a non-null NUMFACTURA field already exists, the whole method does nothing. A
            // second call for the same registration therefore keeps the first invoice, and no
            // counter is consumed.
            if(!UtilsINEX.bFactura(idDadesGenerals)){
                conn = Connect.oracle();
                conn.setAutoCommit(false);
                //generam el número de factura amb el format FAW-CATaa-NNNNNN
                NumberFormat nf = new DecimalFormat("000000");
                Date time = new java.util.Date();

                // The two-digit year of this call goes into the invoice, while getNumFactura
                // resets its counter on the four-digit year; both read the current clock.
                SimpleDateFormat formatAny = new SimpleDateFormat("yy");
                SimpleDateFormat formatComplet = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                // getNumFactura commits on its own connection before the updates below run, so the
                // number stays consumed even if this transaction later rolls back. For example,
                // year "24" and counter 42 give "FAW-CAT24-000042". Without a number (0: no counter
                // row or an error) nothing is recorded.
                int numFactura = getNumFactura(idDadesGenerals);
                if (numFactura == 0)
                    throw new SQLException("No s'ha obtingut número de factura");
                String factura = "FAW-CAT"+formatAny.format(time)+"-"+ nf.format(numFactura);
                //actualitzem les dades especifiques colocant que ha pagat
                PreparedStatement stmt=conn.prepareStatement("UPDATE FM_DADESESPECIFIQUES SET VALORCAMP = 'Si' WHERE NOMCAMP LIKE 'Pagament' and iddadesgenerals = ?");
                stmt.setString(1,idDadesGenerals);
                stmt.executeUpdate();
                stmt.close();
                //actualitzem la data d'enviament
                stmt=conn.prepareStatement("UPDATE FM_DADESGENERALS SET DATAENVIAMENT = to_date(?,'dd/mm/yyyy HH24:MI:SS') WHERE iddadesgenerals = ?");
                stmt.setString(1,formatComplet.format(time));
                stmt.setString(2,idDadesGenerals);
                stmt.executeUpdate();
                stmt.close();
                //actualitzem el número de factura a la taula del TPV
                stmt=conn.prepareStatement("UPDATE FM_TPV SET FACTURA = ? WHERE IDDADESGENERALS = ? AND CODITPV = ?");
                stmt.setString(1,factura);
                stmt.setString(2,idDadesGenerals);
                stmt.setString(3,codiTPV);
                stmt.execute();
                stmt.close();
                //la factura queda com a NUMFACTURA, que és el que bFactura consulta
                stmt=conn.prepareStatement("INSERT INTO FM_DADESESPECIFIQUES (IDDADESGENERALS,NOMCAMP,VALORCAMP) VALUES (?, 'NUMFACTURA', ?)");
                stmt.setString(1,idDadesGenerals);
                stmt.setString(2,factura);
                stmt.execute();
                // The four writes (payment flag, send date, invoice on FM_TPV and its NUMFACTURA row) commit
                // together. Any exception before this point rolls all of them back.
                conn.commit();
                stmt.close();
                logger.info("INEX.Utils.setPagamentJornada - Actualizat pagament");
            }
        } catch (Exception e) {
            if (conn!=null){
                conn.rollback();
            }
            logger.error("INEX.Utils.setPagamentJornada - Error actualitzant pagament "+idDadesGenerals+" : "+e.getMessage());
        }finally{
            if (conn!=null){
               conn.close();
            }
        }

    }
}
