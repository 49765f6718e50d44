package com.wellatec.forms.entrevistes;

import com.wellatec.forms.bbdd.Connect;
import com.wellatec.forms.utils.FormData;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;

public class Entrevistes {
    private static final Logger logger = Logger.getLogger("Entrevistes.java");
    
    public static void saveDades(HttpServletRequest request, StringBuilder idDadesGenerals, String tipusConnexio) throws SQLException {
        Connection conn = null;
        Statement stmtCPN;
        try {
            conn = Connect.mySql(tipusConnexio);
            stmtCPN = conn.createStatement();
            conn.setAutoCommit(false);
            String CPNGlobal = "";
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
            String[] TA = request.getParameterValues("tipus-assessorament");
            if (TA != null) {
                for (int i = 0; i < TA.length; i++) {
                    if (!tipus_assessorament.equals("")) {
                        tipus_assessorament = tipus_assessorament + "-" + StringEscapeUtils.escapeSql(TA[i]);
                    } else {
                        tipus_assessorament = tipus_assessorament + StringEscapeUtils.escapeSql(TA[i]);
                    }
                }
            }
            String InsertEntrevista = "Insert Into Empreses(nom_empresa,CIF,sector,codi_postal,contacte_nom_persona,contacte_telefon,contacte_carrec,contacte_email,web,poblacio,comentari_sollicituds,comentari_sollicituds2,centre_solicitat_1,centre_solicitat_2,centre_solicitat_3,centre_solicitat_4,centre_solicitat_5,centre_solicitat_6,centre_solicitat_7,centre_solicitat_8,centre_solicitat_9,centre_solicitat_10,comentari_sollicituds3,comentari_sollicituds4,total_centres_sollicitats,hash_centres_solicitats,data_creacio,zona) values (" + "'" + StringEscapeUtils.escapeSql(request.getParameter("Empresa")) + "'," + "'" + StringEscapeUtils.escapeSql(request.getParameter("NIF")) + "'," + "'" + FormData.getTxtSector(StringEscapeUtils.escapeSql(request.getParameter("Sector"))) + "'," + "'" + StringEscapeUtils.escapeSql(request.getParameter("CodiPostal")) + "'," + "'" + StringEscapeUtils.escapeSql(request.getParameter("Nom") + " " + request.getParameter("Cognoms")) + "'," + "'" + StringEscapeUtils.escapeSql(request.getParameter("Telefon")) + "'," + "'" + StringEscapeUtils.escapeSql(request.getParameter("Carrec")) + "'," + "'" + StringEscapeUtils.escapeSql(request.getParameter("Email")) + "'," + "'" + StringEscapeUtils.escapeSql(request.getParameter("Web")) + "'," + "'" + StringEscapeUtils.escapeSql(request.getParameter("Municipi")) + "'," + "'" + StringEscapeUtils.escapeSql(request.getParameter("Treballadors")) + " : " + StringEscapeUtils.escapeSql(request.getParameter("Facturacio")) + " : " + StringEscapeUtils.escapeSql(request.getParameter("Exportacio")) + " : " + StringEscapeUtils.escapeSql(request.getParameter("start-up")) + " : " + StringEscapeUtils.escapeSql(request.getParameter("rdi-darrer-any")) + " : " + tipus_assessorament + "'," + "'" + StringEscapeUtils.escapeSql(request.getParameter("producte-i-tipus-client")) + "',";
            //Set up number  of CPNs
            String hash_centres_solicitats = "";
            String[] CPNValue = CPNGlobal.split("-");
            int iCPN = 0;
            int totatCPN = 0;
            for (int j = 0; j < CPNValue.length; j++) {
                if (!hash_centres_solicitats.contains(CPNValue[j])) {
                    hash_centres_solicitats = hash_centres_solicitats + ":" + CPNValue[j] + ":";
                    if (!CPNValue[j].equals("")) {
                        if (j == 0) {
                            InsertEntrevista = InsertEntrevista + "'" + StringEscapeUtils.escapeSql(CPNValue[j]) + "'";
                        } else {
                            InsertEntrevista = InsertEntrevista + "," + "'" + StringEscapeUtils.escapeSql(CPNValue[j]) + "'";
                        }
                        iCPN++;
                    }
                }
            }
            CPNValue = null;
            if (iCPN == 0) {
                iCPN++;
                InsertEntrevista = InsertEntrevista + "null";
                hash_centres_solicitats = "::";
            } else {
                totatCPN = iCPN;
            }
            for (int i = iCPN; i < 10; i++) {
                InsertEntrevista = InsertEntrevista + "," + "null";
                hash_centres_solicitats = hash_centres_solicitats + "::";
            }
            InsertEntrevista = InsertEntrevista + "," + "'" + StringEscapeUtils.escapeSql(request.getParameter("experiencia-altres-paisos")) + "'," + "'" + StringEscapeUtils.escapeSql(request.getParameter("projecte-internacionalitzacio")) + "'," + totatCPN + "," + "'" + StringEscapeUtils.escapeSql(hash_centres_solicitats) + "'" + ", NOW()," + "'" + StringEscapeUtils.escapeSql("Barcelona") + "'" + ");";
            stmtCPN.execute(InsertEntrevista);
            conn.commit();
            stmtCPN.close();
        } catch (SQLException s) {
            if (conn != null) {
                conn.rollback();
            }
            logger.error("SQLException: Error guardant registre " + idDadesGenerals + " en el programa d'entrevites: " + s.getMessage());
        } catch (Exception e) {
            if (conn != null) {
                conn.rollback();
            }
            logger.error("Exception: Error guardant registre " + idDadesGenerals + " en el programa d'entrevites: " + e.getMessage());
        } finally {
            if (conn != null) {
                conn.close();
            }
        }
    }
    
    public static void saveMercatsCPN(HttpServletRequest request, StringBuilder idDadesGenerals, String tipusConnexio) throws SQLException {
        Connection connCPN = null;
        Statement stmtCPN;
        try {
            connCPN = Connect.mySql(tipusConnexio);
            stmtCPN = connCPN.createStatement();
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
            String InsertEntrevista = "Insert Into Empreses(nom_empresa,CIF,sector,codi_postal,contacte_nom_persona,contacte_telefon,contacte_carrec,contacte_email,web,poblacio,centre_solicitat_1,centre_solicitat_2,centre_solicitat_3,centre_solicitat_4,centre_solicitat_5,centre_solicitat_6,centre_solicitat_7,centre_solicitat_8,centre_solicitat_9,centre_solicitat_10,comentari_sollicituds,comentari_sollicituds2,total_centres_sollicitats,hash_centres_solicitats,data_creacio,zona) values (" + "'" + StringEscapeUtils.escapeSql(request.getParameter("Empresa")) + "'," + "'" + StringEscapeUtils.escapeSql(request.getParameter("NIF")) + "'," + "'" + StringEscapeUtils.escapeSql(request.getParameter("Sector")) + "'," + "'" + StringEscapeUtils.escapeSql(request.getParameter("CodiPostal")) + "'," + "'" + StringEscapeUtils.escapeSql(request.getParameter("Nom") + " " + request.getParameter("Cognoms")) + "'," + "'" + StringEscapeUtils.escapeSql(request.getParameter("Telefon")) + "'," + "'" + StringEscapeUtils.escapeSql(request.getParameter("Carrec")) + "'," + "'" + StringEscapeUtils.escapeSql(request.getParameter("Email")) + "'," + "'" + StringEscapeUtils.escapeSql(request.getParameter("WEB")) + "'," + "'" + StringEscapeUtils.escapeSql(request.getParameter("Municipi")) + "'," ;
            //Set up number  of CPNs
            String hash_centres_solicitats = "";
            String[] CPNValue = CPNGlobal.split("-");
            int iCPN = 0;
            int totatCPN = 0;
            for (int j = 0; j < CPNValue.length; j++) {
                if (CPNValue[j].equals("CO")) {
                    CPNValue[j] = "BA";
                }
                if (!hash_centres_solicitats.contains(CPNValue[j])) {
                    hash_centres_solicitats = hash_centres_solicitats + ":" + CPNValue[j] + ":";
                    if (!CPNValue[j].equals("")) {
                        if (j == 0) {
                            InsertEntrevista = InsertEntrevista + "'" + StringEscapeUtils.escapeSql(CPNValue[j]) + "'";
                        } else {
                            InsertEntrevista = InsertEntrevista + "," + "'" + StringEscapeUtils.escapeSql(CPNValue[j]) + "'";
                        }
                        iCPN++;
                    }
                }               
            }
            CPNValue = null;            
            if (iCPN == 0) {
                iCPN++;
                InsertEntrevista = InsertEntrevista + "null";
                hash_centres_solicitats = "::";
            } else {
                totatCPN = iCPN;
            }
            for (int i = iCPN; i < 10; i++) {
                InsertEntrevista = InsertEntrevista + "," + "null";
                hash_centres_solicitats = hash_centres_solicitats + "::";
            }
            InsertEntrevista = InsertEntrevista + "," 
                    + "'" + StringEscapeUtils.escapeSql(request.getParameter("DescripcioProducte")) + "'," 
                    + "'" + StringEscapeUtils.escapeSql(request.getParameter("descr_pla")) 
                    + "'," + totatCPN + ",'" + StringEscapeUtils.escapeSql(hash_centres_solicitats) + "',NOW(),"
                    + "'" + StringEscapeUtils.escapeSql("Barcelona") + "'" + ");";
            stmtCPN.executeUpdate(InsertEntrevista);
            connCPN.commit();
            stmtCPN.close();

        } catch (Exception e) {
            if (connCPN != null) {
                connCPN.rollback();
            }
            logger.error("Error guardant registre " + idDadesGenerals + " en el programa d'entrevites: " + e.getMessage());
        } finally {
            if (connCPN != null) {
                connCPN.close();
            }
        }
    }
    
    public static void saveTrobadaCPN(HttpServletRequest request, StringBuilder idDadesGenerals, String tipusConnexio) throws SQLException {
        Connection connCPN = null;
        Statement stmtCPN;
        try {
            connCPN = Connect.mySql(tipusConnexio);
            stmtCPN = connCPN.createStatement();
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
            String InsertEntrevista = "Insert Into Empreses(nom_empresa,CIF,sector,codi_postal,contacte_nom_persona,contacte_telefon,contacte_carrec,contacte_email,web,poblacio,centre_solicitat_1,centre_solicitat_2,centre_solicitat_3,centre_solicitat_4,centre_solicitat_5,centre_solicitat_6,centre_solicitat_7,centre_solicitat_8,centre_solicitat_9,centre_solicitat_10,comentari_sollicituds,comentari_sollicituds2,total_centres_sollicitats,hash_centres_solicitats,data_creacio,zona) values (" + "'" + StringEscapeUtils.escapeSql(request.getParameter("Empresa")) + "'," + "'" + StringEscapeUtils.escapeSql(request.getParameter("NIF")) + "'," + "'" + StringEscapeUtils.escapeSql(request.getParameter("Sector")) + "'," + "'" + StringEscapeUtils.escapeSql(request.getParameter("CodiPostal")) + "'," + "'" + StringEscapeUtils.escapeSql(request.getParameter("Nom") + " " + request.getParameter("Cognoms")) + "'," + "'" + StringEscapeUtils.escapeSql(request.getParameter("Telefon")) + "'," + "'" + StringEscapeUtils.escapeSql(request.getParameter("Carrec")) + "'," + "'" + StringEscapeUtils.escapeSql(request.getParameter("Email")) + "'," + "'" + StringEscapeUtils.escapeSql(request.getParameter("Web")) + "'," + "'" + StringEscapeUtils.escapeSql(request.getParameter("Municipi")) + "'," ;
            //Set up number  of CPNs
            String hash_centres_solicitats = "";
            String[] CPNValue = CPNGlobal.split("-");
            int iCPN = 0;
            int totatCPN = 0;
            for (int j = 0; j < CPNValue.length; j++) {
                if (!hash_centres_solicitats.contains(CPNValue[j])) {
                    hash_centres_solicitats = hash_centres_solicitats + ":" + CPNValue[j] + ":";
                    if (!CPNValue[j].equals("")) {
                        if (j == 0) {
                            InsertEntrevista = InsertEntrevista + "'" + StringEscapeUtils.escapeSql(CPNValue[j]) + "'";
                        } else {
                            InsertEntrevista = InsertEntrevista + "," + "'" + StringEscapeUtils.escapeSql(CPNValue[j]) + "'";
                        }
                        iCPN++;
                    }
                }               
            }
            CPNValue = null;            
            if (iCPN == 0) {
                iCPN++;
                InsertEntrevista = InsertEntrevista + "null";
                hash_centres_solicitats = "::";
            } else {
                totatCPN = iCPN;
            }
            for (int i = iCPN; i < 10; i++) {
                InsertEntrevista = InsertEntrevista + "," + "null";
                hash_centres_solicitats = hash_centres_solicitats + "::";
            }
            InsertEntrevista = InsertEntrevista + "," 
                    + "'" + StringEscapeUtils.escapeSql(request.getParameter("DescripcioProducte")) + "'," 
                    + "'" + StringEscapeUtils.escapeSql(request.getParameter("PlaExpansio")) 
                    + "'," + totatCPN + ",'" + StringEscapeUtils.escapeSql(hash_centres_solicitats) + "',NOW(),"
                    + "'" + StringEscapeUtils.escapeSql("Barcelona") + "'" + ");";
            stmtCPN.executeUpdate(InsertEntrevista);
            connCPN.commit();
            stmtCPN.close();

        } catch (Exception e) {
            if (connCPN != null) {
                connCPN.rollback();
            }
            logger.error("Error guardant registre " + idDadesGenerals + " en el programa d'entrevites: " + e.getMessage());
        } finally {
            if (connCPN != null) {
                connCPN.close();
            }
        }
    }
    
}
