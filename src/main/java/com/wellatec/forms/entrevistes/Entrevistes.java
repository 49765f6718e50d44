/*
 * Saves a company's form submission as one new row in the Empreses table, through three static
 * methods that differ in the request parameters they read and in the order of the columns. Each
 * method opens its own connection through Connect.mySql with auto-commit off and joins the
 * multi-valued centre parameter into a dash-separated string. It then splits that string again to
 * build the INSERT text, with one placeholder per distinct centre and a literal null for each of
 * the ten centre columns left over. Values go into a list in placeholder order and are bound as
 * strings by position, then the row is committed, or rolled back and logged on any exception.
 */
package com.wellatec.forms.entrevistes;

import com.wellatec.forms.bbdd.Connect;
import com.wellatec.forms.utils.FormData;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;

public class Entrevistes {
    private static final Logger logger = Logger.getLogger("Entrevistes.java");
    
    /**
     * Inserts the general form. idDadesGenerals is used only in log messages. Insert errors are
     * logged and not rethrown, so a caller sees a SQLException only when rollback or close itself
     * fails.
     */
    public static void saveDades(HttpServletRequest request, StringBuilder idDadesGenerals, String tipusConnexio) throws SQLException {
        Connection conn = null;
        PreparedStatement stmtCPN;
        try {
            conn = Connect.mySql(tipusConnexio);
            // With auto-commit off, the row is written only at the explicit commit, and the
            // rollback in the catch blocks can undo a failed insert.
            conn.setAutoCommit(false);
            String CPNGlobal = "";
            // Joins every selected centre code with '-', so [FR, DE] gives FR-DE. With no values
            // the string stays empty.
            String[] CPNEM = request.getParameterValues("CentresCPN");
            if (CPNEM != null) {
                for (int i = 0; i < CPNEM.length; i++) {
                    if (!CPNGlobal.equals("")) {
                        CPNGlobal = CPNGlobal + "-" + CPNEM[i];
                    } else {
                        CPNGlobal = CPNGlobal + CPNEM[i];
                    }
                }
            }
            String tipus_assessorament = "";
            // The advisory types are joined the same way, and this string ends the combined
            // comentari_sollicituds value built below.
            String[] TA = request.getParameterValues("tipus-assessorament");
            if (TA != null) {
                for (int i = 0; i < TA.length; i++) {
                    if (!tipus_assessorament.equals("")) {
                        tipus_assessorament = tipus_assessorament + "-" + TA[i];
                    } else {
                        tipus_assessorament = tipus_assessorament + TA[i];
                    }
                }
            }
            // The twelve leading placeholders match the first twelve columns. The centre slots and
            // the tail are appended below, so the text is complete only after every building step
            // has run.
            String InsertEntrevista = "Insert Into Empreses(nom_empresa,CIF,sector,codi_postal,contacte_nom_persona,contacte_telefon,contacte_carrec,contacte_email,web,poblacio,comentari_sollicituds,comentari_sollicituds2,centre_solicitat_1,centre_solicitat_2,centre_solicitat_3,centre_solicitat_4,centre_solicitat_5,centre_solicitat_6,centre_solicitat_7,centre_solicitat_8,centre_solicitat_9,centre_solicitat_10,comentari_sollicituds3,comentari_sollicituds4,total_centres_sollicitats,hash_centres_solicitats,data_creacio,zona) values (?,?,?,?,?,?,?,?,?,?,?,?,";
            // The order must match the column list. The eleventh value packs six answers as 'a : b
            // : c : d : e : types', and any absent parameter in a concatenation shows up as the
            // text null. Only the sector is passed through escapeSql and then mapped by
            // FormData.getTxtSector.
            List<String> valors = new ArrayList<String>(Arrays.asList(request.getParameter("Empresa"), request.getParameter("NIF"), FormData.getTxtSector(StringEscapeUtils.escapeSql(request.getParameter("Sector"))), request.getParameter("CodiPostal"), request.getParameter("Nom") + " " + request.getParameter("Cognoms"), request.getParameter("Telefon"), request.getParameter("Carrec"), request.getParameter("Email"), request.getParameter("Web"), request.getParameter("Municipi"), request.getParameter("Treballadors") + " : " + request.getParameter("Facturacio") + " : " + request.getParameter("Exportacio") + " : " + request.getParameter("start-up") + " : " + request.getParameter("rdi-darrer-any") + " : " + tipus_assessorament, request.getParameter("producte-i-tipus-client")));
            //Set up number  of CPNs
            String hash_centres_solicitats = "";
            // Splitting an empty string yields one empty element. The loop skips it, because every
            // string contains the empty string.
            String[] CPNValue = CPNGlobal.split("-");
            int iCPN = 0;
            int totalCPN = 0;
            // A code is added only if it does not already appear anywhere in the hash text, so
            // repeats are dropped. For example, FR-DE-FR adds FR and DE, the hash becomes
            // :FR::DE:, and iCPN ends at 2.
            for (int j = 0; j < CPNValue.length; j++) {
                if (!hash_centres_solicitats.contains(CPNValue[j])) {
                    hash_centres_solicitats = hash_centres_solicitats + ":" + CPNValue[j] + ":";
                    if (!CPNValue[j].equals("")) {
                        // The first element gets no leading comma, because the SQL text already
                        // ends with one.
                        if (j == 0) {
                            InsertEntrevista = InsertEntrevista + "?";
                        } else {
                            InsertEntrevista = InsertEntrevista + "," + "?";
                        }
                        valors.add(CPNValue[j]);
                        iCPN++;
                    }
                }
            }
            CPNValue = null;
            // With no centres, the first centre column still needs a value, so a literal null
            // fills it and counts as a used slot, while totalCPN stays 0.
            if (iCPN == 0) {
                iCPN++;
                InsertEntrevista = InsertEntrevista + "null";
                hash_centres_solicitats = "::";
            } else {
                totalCPN = iCPN;
            }
            // Pads the ten centre columns with literal nulls and adds '::' per empty slot. In the
            // FR, DE example, eight nulls follow and the hash gains sixteen colons.
            for (int i = iCPN; i < 10; i++) {
                InsertEntrevista = InsertEntrevista + "," + "null";
                hash_centres_solicitats = hash_centres_solicitats + "::";
            }
            // The centre count is written into the SQL as a number, not bound. The four remaining
            // placeholders take the two comments, the hash and the zone, and data_creacio comes
            // from the database clock.
            InsertEntrevista = InsertEntrevista + "," + "?," + "?," + totalCPN + "," + "?" + ", NOW()," + "?" + ")";
            // The zone is always the fixed text Barcelona.
            Collections.addAll(valors, request.getParameter("experiencia-altres-paisos"), request.getParameter("projecte-internacionalitzacio"), hash_centres_solicitats, "Barcelona");
            stmtCPN = conn.prepareStatement(InsertEntrevista);
            // JDBC parameter indexes start at 1, hence i + 1. The list order is the placeholder
            // order.
            for (int i = 0; i < valors.size(); i++) {
                stmtCPN.setString(i + 1, valors.get(i));
            }
            stmtCPN.execute();
            conn.commit();
            stmtCPN.close();
        } catch (SQLException s) {
            if (conn != null) {
                // Undoes the uncommitted insert before the error is logged.
                conn.rollback();
            }
            logger.error("SQLException: Error guardant registre " + idDadesGenerals + " en el programa d'entrevites: " + s.getMessage());
        } catch (Exception e) {
            if (conn != null) {
                conn.rollback();
            }
            logger.error("Exception: Error guardant registre " + idDadesGenerals + " en el programa d'entrevites: " + e.getMessage());
        } finally {
            // Runs on every path, including after a rollback that throws.
            if (conn != null) {
                conn.close();
            }
        }
    }
    
    /**
     * Follows the pattern of saveDades for centres posted under 'entrevistes'. Here the ten centre
     * columns come straight after poblacio and before the two comment columns, the sector is
     * stored as sent, and one catch handles every exception.
     */
    public static void saveMercatsCPN(HttpServletRequest request, StringBuilder idDadesGenerals, String tipusConnexio) throws SQLException {
        Connection connCPN = null;
        PreparedStatement stmtCPN;
        try {
            connCPN = Connect.mySql(tipusConnexio);
            connCPN.setAutoCommit(false);
            String CPNGlobal = "";
            String[] CPNEM = request.getParameterValues("entrevistes");
            if (CPNEM != null) {
                for (int i = 0; i < CPNEM.length; i++) {
                    if (!CPNGlobal.equals("")) {
                        CPNGlobal = CPNGlobal + "-" + CPNEM[i];
                    } else {
                        CPNGlobal = CPNGlobal + CPNEM[i];
                    }
                }
            }
            CPNEM = null;
            // dades generals empresa, despres s'afegiran les dades del programa mercats CPN
            String InsertEntrevista = "Insert Into Empreses(nom_empresa,CIF,sector,codi_postal,contacte_nom_persona,contacte_telefon,contacte_carrec,contacte_email,web,poblacio,centre_solicitat_1,centre_solicitat_2,centre_solicitat_3,centre_solicitat_4,centre_solicitat_5,centre_solicitat_6,centre_solicitat_7,centre_solicitat_8,centre_solicitat_9,centre_solicitat_10,comentari_sollicituds,comentari_sollicituds2,total_centres_sollicitats,hash_centres_solicitats,data_creacio,zona) values (?,?,?,?,?,?,?,?,?,?,";
            // These are the ten general values. The web address is read from the upper-case
            // parameter WEB.
            List<String> valors = new ArrayList<String>(Arrays.asList(request.getParameter("Empresa"), request.getParameter("NIF"), request.getParameter("Sector"), request.getParameter("CodiPostal"), request.getParameter("Nom") + " " + request.getParameter("Cognoms"), request.getParameter("Telefon"), request.getParameter("Carrec"), request.getParameter("Email"), request.getParameter("WEB"), request.getParameter("Municipi")));
            //Set up number  of CPNs
            String hash_centres_solicitats = "";
            String[] CPNValue = CPNGlobal.split("-");
            int iCPN = 0;
            int totalCPN = 0;
            for (int j = 0; j < CPNValue.length; j++) {
                // CO is rewritten to BA before the duplicate check, so CO-BA stores BA only once
                // and counts one centre.
                if (CPNValue[j].equals("CO")) {
                    CPNValue[j] = "BA";
                }
                // A code is skipped when its text already occurs in the hash, which keeps each
                // centre value to a single column.
                if (!hash_centres_solicitats.contains(CPNValue[j])) {
                    hash_centres_solicitats = hash_centres_solicitats + ":" + CPNValue[j] + ":";
                    if (!CPNValue[j].equals("")) {
                        if (j == 0) {
                            InsertEntrevista = InsertEntrevista + "?";
                        } else {
                            InsertEntrevista = InsertEntrevista + "," + "?";
                        }
                        valors.add(CPNValue[j]);
                        iCPN++;
                    }
                }               
            }
            CPNValue = null;            
            // When nothing was selected, one literal null covers the first centre column and the
            // count stays 0.
            if (iCPN == 0) {
                iCPN++;
                InsertEntrevista = InsertEntrevista + "null";
                hash_centres_solicitats = "::";
            } else {
                totalCPN = iCPN;
            }
            for (int i = iCPN; i < 10; i++) {
                InsertEntrevista = InsertEntrevista + "," + "null";
                hash_centres_solicitats = hash_centres_solicitats + "::";
            }
            // The two placeholders before the count take DescripcioProducte and descr_pla. The
            // last two take the hash and the zone.
            InsertEntrevista = InsertEntrevista + "," 
                    + "?," 
                    + "?" 
                    + "," + totalCPN + ",?,NOW(),"
                    + "?" + ")";
            Collections.addAll(valors, request.getParameter("DescripcioProducte"), request.getParameter("descr_pla"), hash_centres_solicitats, "Barcelona");
            stmtCPN = connCPN.prepareStatement(InsertEntrevista);
            for (int i = 0; i < valors.size(); i++) {
                stmtCPN.setString(i + 1, valors.get(i));
            }
            // executeUpdate reports a row count, which is not used. The commit that follows makes
            // the row permanent.
            stmtCPN.executeUpdate();
            connCPN.commit();
            stmtCPN.close();

        } catch (Exception e) {
            if (connCPN != null) {
                // Rolls back any partial work, whatever exception reached this point.
                connCPN.rollback();
            }
            logger.error("Error guardant registre " + idDadesGenerals + " en el programa d'entrevites: " + e.getMessage());
        } finally {
            if (connCPN != null) {
                connCPN.close();
            }
        }
    }
    
    /**
     * Identical to saveMercatsCPN, except that CO is kept as sent, the web address comes from Web,
     * and the second comment comes from PlaExpansio.
     */
    public static void saveTrobadaCPN(HttpServletRequest request, StringBuilder idDadesGenerals, String tipusConnexio) throws SQLException {
        Connection connCPN = null;
        PreparedStatement stmtCPN;
        try {
            connCPN = Connect.mySql(tipusConnexio);
            connCPN.setAutoCommit(false);
            String CPNGlobal = "";
            String[] CPNEM = request.getParameterValues("entrevistes");
            if (CPNEM != null) {
                for (int i = 0; i < CPNEM.length; i++) {
                    if (!CPNGlobal.equals("")) {
                        CPNGlobal = CPNGlobal + "-" + CPNEM[i];
                    } else {
                        CPNGlobal = CPNGlobal + CPNEM[i];
                    }
                }
            }
            CPNEM = null;
            // dades generals empresa, despres s'afegiran les dades del programa trobada CPN
            String InsertEntrevista = "Insert Into Empreses(nom_empresa,CIF,sector,codi_postal,contacte_nom_persona,contacte_telefon,contacte_carrec,contacte_email,web,poblacio,centre_solicitat_1,centre_solicitat_2,centre_solicitat_3,centre_solicitat_4,centre_solicitat_5,centre_solicitat_6,centre_solicitat_7,centre_solicitat_8,centre_solicitat_9,centre_solicitat_10,comentari_sollicituds,comentari_sollicituds2,total_centres_sollicitats,hash_centres_solicitats,data_creacio,zona) values (?,?,?,?,?,?,?,?,?,?,";
            List<String> valors = new ArrayList<String>(Arrays.asList(request.getParameter("Empresa"), request.getParameter("NIF"), request.getParameter("Sector"), request.getParameter("CodiPostal"), request.getParameter("Nom") + " " + request.getParameter("Cognoms"), request.getParameter("Telefon"), request.getParameter("Carrec"), request.getParameter("Email"), request.getParameter("Web"), request.getParameter("Municipi")));
            //Set up number  of CPNs
            String hash_centres_solicitats = "";
            String[] CPNValue = CPNGlobal.split("-");
            int iCPN = 0;
            int totalCPN = 0;
            // The deduplication and placeholder building are the same as in the other methods. For
            // example, ES-ES adds one placeholder and gives the hash :ES: before padding.
            for (int j = 0; j < CPNValue.length; j++) {
                if (!hash_centres_solicitats.contains(CPNValue[j])) {
                    hash_centres_solicitats = hash_centres_solicitats + ":" + CPNValue[j] + ":";
                    if (!CPNValue[j].equals("")) {
                        if (j == 0) {
                            InsertEntrevista = InsertEntrevista + "?";
                        } else {
                            InsertEntrevista = InsertEntrevista + "," + "?";
                        }
                        valors.add(CPNValue[j]);
                        iCPN++;
                    }
                }               
            }
            CPNValue = null;            
            // An empty selection still fills the first centre column with a literal null and
            // leaves the count at 0.
            if (iCPN == 0) {
                iCPN++;
                InsertEntrevista = InsertEntrevista + "null";
                hash_centres_solicitats = "::";
            } else {
                totalCPN = iCPN;
            }
            // Pads up to ten centre columns, and the hash gains '::' for each padded slot.
            for (int i = iCPN; i < 10; i++) {
                InsertEntrevista = InsertEntrevista + "," + "null";
                hash_centres_solicitats = hash_centres_solicitats + "::";
            }
            InsertEntrevista = InsertEntrevista + "," 
                    + "?," 
                    + "?" 
                    + "," + totalCPN + ",?,NOW(),"
                    + "?" + ")";
            // The bound values after the centres are the product description, the expansion plan
            // text, the hash and the zone, in the order of the SQL tail.
            Collections.addAll(valors, request.getParameter("DescripcioProducte"), request.getParameter("PlaExpansio"), hash_centres_solicitats, "Barcelona");
            stmtCPN = connCPN.prepareStatement(InsertEntrevista);
            for (int i = 0; i < valors.size(); i++) {
                stmtCPN.setString(i + 1, valors.get(i));
            }
            stmtCPN.executeUpdate();
            connCPN.commit();
            stmtCPN.close();

        } catch (Exception e) {
            if (connCPN != null) {
                connCPN.rollback();
            }
            logger.error("Error guardant registre " + idDadesGenerals + " en el programa d'entrevites: " + e.getMessage());
        } finally {
            if (connCPN != null) {
                // Closing in finally releases the connection whether the insert was committed or
                // rolled back.
                connCPN.close();
            }
        }
    }
    
}
