/*
 * Saves a submitted multipart form to the Oracle tables FM_DADESGENERALS (one row per submission,
 * with the columns that Utils.isDadaGeneral accepts) and FM_DADESESPECIFIQUES (one name/value row
 * for each other field). data() first builds every SQL string. It then runs them on a single
 * connection with auto-commit off, and commits only when the optional mail steps return an empty
 * error text. updateData() rewrites the record found by form id and Email, or passes control to
 * data() when that Email is new to the form. After a commit, both methods can call newsletters(),
 * which writes the same Email into up to three extra forms whose ids come from configuration, each
 * in its own transaction. The record id is a timestamp string that data() also publishes per
 * thread through idRegistre.
 */
package com.wellatec.forms.multipart;

import com.wellatec.forms.bbdd.Connect;
import com.wellatec.forms.entrevistes.EntrevistesAdjunt;
import com.wellatec.forms.utils.Agenda;
import com.wellatec.forms.utils.FormData;
import com.wellatec.forms.INEX.StringCrypto;
import com.wellatec.forms.utils.Utils;
import com.oreilly.servlet.MultipartRequest;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class Save {

    private static final Logger logger = Logger.getLogger("Save.java");
    // Id del registre que ha desat data() a la petició en curs, per fil
    public static final ThreadLocal<String> idRegistre = new ThreadLocal<String>();
    /**
     * The three target form ids are read from configuration when the class loads, and parseInt
     * throws on a non-numeric value, so a bad entry stops the class from initialising.
     */
    private static final Integer idAcc10Informa = Integer.parseInt(Utils.getValue("acc10.idformulari.Acc10Informa"));
    private static final Integer idRD = Integer.parseInt(Utils.getValue("acc10.idformulari.RD"));
    private static final Integer idAgendaAccio = Integer.parseInt(Utils.getValue("acc10.idformulari.AgendaAccio"));

    /**
     * Returns "" on success or when the submission is skipped, otherwise an error text built from
     * the exception or from the mail steps. Only rollback, close and the retry call can make the
     * declared SQLException escape, because everything else is caught below.
     */
    public static String data(MultipartRequest request, HttpSession sesion, ServletContext application, Integer idFormulari) throws SQLException {
        String strFormName = FormData.getFormulari(idFormulari);
        // A missing session attribute is stored as an empty CODIFORMULARI literal.
        String codiFormulari = (String) (sesion.getAttribute("codiFormulari") == null ? "" : sesion.getAttribute("codiFormulari"));
        String strError = "";
        String strFieldName;
        String strFieldsForm; // informació en combobox generada amb javascript
        String[] strParamValue;
        String strParamValueAux; // variable per guardar el valor d'un paràmetre dins el loop    	           
        boolean SaveRecord = true;

        // Data i hora del registre
        java.util.Date time = new java.util.Date();
        // formatComplet feeds the to_date call in the values list, and its pattern matches the
        // 'dd/mm/yyyy HH24:MI:SS' mask given to Oracle.
        SimpleDateFormat formatComplet = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        // The id pattern yields a 17-digit string of day, month, year, hour, minute, second and
        // millisecond. Two submissions in the same millisecond get the same id.
        SimpleDateFormat dformatID = new SimpleDateFormat("ddMMyyyyHHmmssSSS");

        // Identificador del registre
        StringBuilder idDadesGenerals = new StringBuilder(dformatID.format(time));
        // The id is kept per thread so that the calling code can read it after data() returns. It
        // is never removed, so it holds the last id set on that thread, and a retry after
        // ORA-00001 overwrites it.
        idRegistre.set(idDadesGenerals.toString());

        // El SQL resultant el crearem en funció dels paràmetres
        StringBuffer sbFields = new StringBuffer("IDFORMULARI,IDDADESGENERALS,DATAENVIAMENT,CODIFORMULARI");
        // Valors dels paràmetres
        StringBuffer sbFieldsValue = new StringBuffer(idFormulari + "," + idDadesGenerals + ", to_date('" + formatComplet.format(time) + "','dd/mm/yyyy HH24:MI:SS')" + ",'" + StringEscapeUtils.escapeSql(codiFormulari) + "'");

        // Holds the upper-cased name of every posted parameter that has values, before any SECTOR
        // renaming. It is checked later against the names listed in "fields".
        Vector<String> vCamps = new Vector<String>();
        // Collects every FM_DADESESPECIFIQUES insert, so that they run only after the general row
        // has been inserted.
        Vector<String> vSqlEspecific = new Vector<String>();

        // The enumeration is read once, inside the while loop below.
        Enumeration<?> paramNames = request.getParameterNames(); // Converteix el paramètres a un enumerator que ens dona el nom dels parametres

        Connection conn = null;
        try {
            // Auto-commit is turned off so that the general row, the specific rows and the mail
            // steps succeed or fail as one unit, ended by the commit or rollback further down.
            conn = Connect.oracle();
            Statement stmt = conn.createStatement();
            conn.setAutoCommit(false);

            // An Email that contains "email.tst" in any letter case skips every write. strError
            // stays "", so the caller sees the same result as a success.
            if (request.getParameter("Email") != null) {
                if (request.getParameter("Email").toLowerCase().indexOf("email.tst") != -1) {
                    SaveRecord = false;
                }
            }

            if (SaveRecord) {

                while (paramNames.hasMoreElements()) {
                    //nom del paràmetre
                    strFieldName = (String) paramNames.nextElement();
                    //valor del paràmetre. obtenim un array perquè serien x.values en el cas de checkbox i radios
                    strParamValue = request.getParameterValues(strFieldName);

                    // getParameterValues returns an array because checkboxes and radios can post
                    // several values under one name.
                    if (strParamValue != null) {
                        strFieldName = strFieldName.toUpperCase();
                        // The name is recorded before the SECTOR-to-IDSECTOR rename, so vCamps
                        // holds "SECTOR" and a "SECTOR" entry in "fields" matches it.
                        vCamps.add(strFieldName);

                        // validem el camp sector per que pot ser un llistat de camps text que es poblen
                        // amb javascript o pot ser un select amb el id del sector del camp base sectors
                        if (strFieldName.equals("SECTOR")) {
                            // Only the first value is translated: text that is not an integer is
                            // passed through Utils.getStringAsUTF8 and looked up with
                            // FormData.getSector, and the result replaces it.
                            if (!Utils.isInteger(strParamValue[0])) {
                                strParamValue[0] = FormData.getSector(Utils.getStringAsUTF8(strParamValue[0]));

                            }
                            // The rename makes isDadaGeneral and the column list see IDSECTOR
                            // rather than SECTOR.
                            strFieldName = "IDSECTOR";
                        }

                        // A general field adds its name to the column list and its escaped, quoted
                        // value to the values list. For example, a single value v for NOM adds ",
                        // NOM" and ",'v'".
                        if (Utils.isDadaGeneral(strFieldName)) {
                            sbFields.append(", " + strFieldName);
                            for (int i = 0; i < strParamValue.length; i++) {
                                //Als valors els posem entre cometes simples
                                sbFieldsValue.append(",'" + StringEscapeUtils.escapeSql(Utils.getStringAsUTF8(strParamValue[i])));
                                if (i < strParamValue.length - 1) {
                                    sbFieldsValue.append(";");
                                }
                                sbFieldsValue.append("'");
                            }
                        } else if (!Utils.isDadaInterna(strFieldName) && strFieldName.indexOf(Utils.getValue("prefixHiddenFieldsLabels").toUpperCase()) == -1) {
                            // Reached for fields that are neither general nor internal, and whose
                            // upper-cased name does not contain the upper-cased configured
                            // hidden-label prefix. Each such field becomes one
                            // FM_DADESESPECIFIQUES row whose values are joined with ';'; for
                            // example, checkboxes X and Y are stored as "X;Y".
                            StringBuffer sbEspecificValue = new StringBuffer();
                            //insereix en el cas de que hi hagi opcions a insertar a la taula
                            for (int i = 0; i < strParamValue.length; i++) {
                                strParamValueAux = Utils.getStringAsUTF8(strParamValue[i]);
                                sbEspecificValue.append(StringEscapeUtils.escapeSql(strParamValueAux));
                                if (i < strParamValue.length - 1) {
                                    sbEspecificValue.append(";");
                                }
                            }

                            String strEspecificValue = sbEspecificValue.toString();
                            // Text longer than 2000 characters, measured after escaping, is cut to
                            // its first 1999 characters; for example, a 2500-character value keeps
                            // 1999. The check below then drops one more character when needed.
                            if (strEspecificValue.length() > 2000) {
                                strEspecificValue = strEspecificValue.substring(0, 1999);
                                // un tall enmig d'una cometa doblada deixaria el literal obert
                                if (StringUtils.countMatches(strEspecificValue, "'") % 2 != 0) strEspecificValue = strEspecificValue.substring(0, 1998);
                            }

                            // The record id goes in without quotes, and NOMCAMP stores the
                            // upper-cased field name, so a translated sector is stored under
                            // IDSECTOR.
                            vSqlEspecific.add("INSERT INTO FM_DADESESPECIFIQUES (IDDADESGENERALS,NOMCAMP,VALORCAMP) VALUES ("
                                    + idDadesGenerals + ",'" + StringEscapeUtils.escapeSql(Utils.getStringAsUTF8(strFieldName).toUpperCase()) + "',"
                                    + "'" + strEspecificValue + "'" + ")");
                        }
                    }
                }

                // "fields" carries a comma-separated list of form field names, including ones that
                // posted no value.
                strFieldsForm = request.getParameter("fields") == null ? "" : request.getParameter("fields");
                // Traiem els camps especifics no omplerts massa a la taula de tal manera que qualsevol dada que hi hagi dins sera valida
                if (!strFieldsForm.equals("")) {
                    // Each listed name is upper-cased so that it can be compared with vCamps,
                    // whose entries are upper-cased too.
                    StringTokenizer st = new StringTokenizer(strFieldsForm, ",", false);
                    while (st.hasMoreElements()) {
                        strFieldName = ((String) st.nextElement()).toUpperCase();

                        // A listed field that was not posted still gets a row with an empty value,
                        // so every listed field has a row for this record.
                        if (vCamps.contains(strFieldName) == false) {
                            vSqlEspecific.add("INSERT INTO FM_DADESESPECIFIQUES (IDDADESGENERALS,NOMCAMP,VALORCAMP) VALUES ("
                                    + idDadesGenerals + ",'" + StringEscapeUtils.escapeSql(Utils.getStringAsUTF8(strFieldName)) + "'," + "''" + ")");
                        }
                    }
                }

                // GUARDEM DADES GENERALS
                String sqlGeneral = "INSERT INTO FM_DADESGENERALS (" + sbFields.toString() + ",ISWEBFORMS) VALUES (" + sbFieldsValue.toString() + ",'0')";
                // The general row is inserted first, and every later statement uses the same
                // idDadesGenerals inside the same open transaction.
                stmt.execute(sqlGeneral);

                // GUARDEM DADES ESPECIFIQUES
                for (int j = 0; j < (vSqlEspecific.size()); j++) {
                    // Runs the collected inserts in the order the parameters were enumerated,
                    // followed by the empty rows for unposted fields.
                    stmt.execute(vSqlEspecific.get(j));
                }

                // guardem carreres pel formulari Tpv
                if (!Form.multipartTPV.get().equals("")) {
                    stmt.execute("INSERT INTO FM_DADESESPECIFIQUES (IDDADESGENERALS,NOMCAMP,VALORCAMP) VALUES ('" + idDadesGenerals + "','Assistència','')");
                    stmt.execute("INSERT INTO FM_DADESESPECIFIQUES (IDDADESGENERALS,NOMCAMP,VALORCAMP) VALUES ('" + idDadesGenerals + "','Pagament','')");
                    stmt.execute("INSERT INTO FM_DADESESPECIFIQUES (IDDADESGENERALS,NOMCAMP,VALORCAMP) VALUES ('" + idDadesGenerals + "','Processat','')");
                }

                // guardem el camp baixa a 'N' si el formulari és un butlletí
                if (FormData.isSubtipusButlleti(idFormulari)) {
                    // Bulletin-type forms start with BAIXA set to 'N' for the new record.
                    stmt.execute("INSERT INTO FM_DADESESPECIFIQUES (IDDADESGENERALS,NOMCAMP,VALORCAMP) VALUES ('" + idDadesGenerals + "','BAIXA','N')");
                }

                // apuntem entrevistes relacionades amb l'empresa
                String strEntrevistes = request.getParameter("Entrevistes") == null ? "" : StringCrypto.decrypt(request.getParameter("Entrevistes"));
                if (!strEntrevistes.equals("")) {
                    EntrevistesAdjunt.saveEntrevistes(request, idDadesGenerals, strEntrevistes);
                }

                // Enviar les dades del registre per mail
                String bSendEmailData = request.getParameter("SendData") == null ? "" : StringCrypto.decrypt(request.getParameter("SendData"));
                // Only a decrypted value of exactly "Si" triggers the data mail. Send.getData
                // returns "" when it succeeds and an error text otherwise.
                if (bSendEmailData.equals("Si")) {
                    strError = Send.getData(request, idFormulari);
                }

                // Enviar mail per confirmant que s'ha realitzat la inscripcio
                String bSendEmailConfirmation = request.getParameter("SendEmail") == null ? "" : StringCrypto.decrypt(request.getParameter("SendEmail"));
                // The confirmation mail is skipped once the data mail has produced an error, so
                // strError keeps the first failure.
                if (bSendEmailConfirmation.equals("Si") && strError.equals("")) {
                    strError = Send.getTextConfirmation(request, application, idFormulari);
                }

                if (strError.equals("")) {
                    // The commit waits for both mail steps, so a failing mail rolls back every row
                    // written above.
                    conn.commit();
                    logger.info("multipart.data - Guardant dades multipart");

                    // Runs only after the commit, so an event update never follows a rolled-back
                    // submission.
                    if (Agenda.isActe(idFormulari)) {
                        Agenda.updateActe(idFormulari);
                    }

                    String bAcc10Informa = request.getParameter("acc10Informa") == null ? "" : StringCrypto.decrypt(request.getParameter("acc10Informa"));
                    // Adds the Email to the acc10Informa form unless this submission is already
                    // for that form. Errors inside newsletters() are only logged, so they never
                    // change strError.
                    if (bAcc10Informa.equals("Si") && !idFormulari.equals(idAcc10Informa)) {
                        newsletters(request, idAcc10Informa);
                    }

                    String bRD = request.getParameter("RD") == null ? "" : StringCrypto.decrypt(request.getParameter("RD"));
                    // The same rule as above, for the RD form.
                    if (bRD.equals("Si") && !idFormulari.equals(idRD)) {
                        newsletters(request, idRD);
                    }

                    String bAgendaAccio = request.getParameter("agendaAccio") == null ? "" : StringCrypto.decrypt(request.getParameter("agendaAccio"));
                    // The same rule as above, for the agendaAccio form.
                    if (bAgendaAccio.equals("Si") && !idFormulari.equals(idAgendaAccio)) {
                        newsletters(request, idAgendaAccio);
                    }
                } else {
                    // Undoes the uncommitted inserts when a mail step reported an error, which is
                    // then logged along with the form name.
                    conn.rollback();
                    logger.error("multipart.data - Error guardant dades del formulari " + strFormName + ": " + strError);
                }
                //tanquem l'statement
                stmt.close();

            } else {
                logger.error("save multipart. no guardem dades. email invalid detectat sample@email.tst");

            }
        } catch (Exception e) {
            // Any failure, including one from the mail steps, rolls back whatever the statement
            // had executed.
            if (conn != null) {
                conn.rollback();
            }
            
            // ORA-00001 is Oracle's unique-constraint violation, for example an id taken by a
            // submission in the same millisecond. The whole save is repeated with a fresh
            // timestamp and its result is returned, while the finally block below still closes
            // this first connection.
            if (e.getMessage() != null && e.getMessage().contains("ORA-00001")) {
                return data(request, sesion, application, idFormulari);
            }
            // Other exceptions become the returned error text, which carries the form name and the
            // exception message.
            strError = "Error guardant dades del formulari " + strFormName + ": " + e.getMessage();
            logger.error("multipart.data- Error guardant dades del formulari " + strFormName + ": " + e.getMessage());

        } finally {
            // The connection is closed on every path, including after the retry call returns.
            if (conn != null) {
                conn.close();
            }
            // netejem els parametres usats
            idDadesGenerals = null;
            vCamps = null;
            vSqlEspecific = null;
            paramNames = null;
        }

        // "" here means either a commit or a skipped test email; any other value is an error text.
        return strError;
    }

    /**
     * Records the posted Email in form idFormulari: it inserts a new record when
     * FormData.isNewEmail reports none for that form, and otherwise updates the existing one.
     * Nothing is written when Email is empty. Failures are rolled back and logged but never
     * returned to the caller.
     */
    public static void newsletters(MultipartRequest request, Integer idFormulari) throws SQLException {

        Connection conn = null;
        Statement stmt = null;

        try {
            logger.info("Save.newsletters - Guardant les dades acc10 Informa.");
            // getParameter returns only the first value, so in this method multi-valued fields
            // contribute only that value.
            String strEmail = request.getParameter("Email") == null ? "" : request.getParameter("Email");

            if (!strEmail.equals("")) {
                // The connection is opened only when there is an Email to store, which is why the
                // rollback and close below check for null.
                conn = Connect.oracle();
                stmt = conn.createStatement();
                conn.setAutoCommit(false);

                // The result of FormData.isNewEmail decides between inserting a fresh record and
                // updating the existing one for this form and Email.
                if (FormData.isNewEmail(idFormulari, strEmail)) {
                    // Data i hora del registre
                    java.util.Date time = new java.util.Date();
                    SimpleDateFormat formatComplet = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                    // Builds a new timestamp id separate from the caller's record. Unlike data(),
                    // this value is not stored in idRegistre.
                    SimpleDateFormat dformatID = new SimpleDateFormat("ddMMyyyyHHmmssSSS");

                    // Identificador del registre
                    StringBuilder idDadesGenerals = new StringBuilder(dformatID.format(time));

                    // El SQL resultant el crearem en funció dels paràmetres
                    StringBuffer sbFields = new StringBuffer("IDFORMULARI,IDDADESGENERALS,DATAENVIAMENT,CODIFORMULARI");
                    // Valors dels paràmetres
                    StringBuffer sbFieldsValue = new StringBuffer(idFormulari + ",'" + idDadesGenerals + "', to_date('" + formatComplet.format(time) + "','dd/mm/yyyy HH24:MI:SS')" + ",''");

                    // Only general fields are copied into the extra form; specific fields in the
                    // request are ignored here.
                    Enumeration<?> paramNames = request.getParameterNames();
                    String strFieldName;
                    String strParamValue;

                    while (paramNames.hasMoreElements()) {
                        //nom del paràmetre
                        strFieldName = (String) paramNames.nextElement();
                        //valor del paràmetre
                        strParamValue = request.getParameter(strFieldName);

                        if (strParamValue != null) {
                            strFieldName = strFieldName.toUpperCase();

                            // validem el camp sector per que pot ser un llistat de camps text que es poblen
                            // amb javascript o pot ser un select amb el id del sector del camp base sectors
                            if (strFieldName.equals("SECTOR")) {
                                // Sector text is translated to its id the same way as in data().
                                if (!Utils.isInteger(strParamValue)) {
                                    strParamValue = FormData.getSector(Utils.getStringAsUTF8(strParamValue));
                                }
                                strFieldName = "IDSECTOR";
                            }

                            if (Utils.isDadaGeneral(strFieldName)) {
                                sbFields.append(", " + strFieldName);
                                // Each value is escaped and single-quoted, with a trailing space
                                // that has no effect on the SQL.
                                sbFieldsValue.append(",'" + StringEscapeUtils.escapeSql(Utils.getStringAsUTF8(strParamValue)) + "' ");
                            }
                        }
                    }

                    // GUARDEM DADES GENERALS
                    String sqlGeneral = "INSERT INTO FM_DADESGENERALS (" + sbFields.toString() + ",ISWEBFORMS) VALUES (" + sbFieldsValue.toString() + ",'0')";
                    // The general row goes in first, then the record gets BAIXA='N' and an empty
                    // NOCONSTITUIDA row.
                    stmt.execute(sqlGeneral);
                    stmt.execute("INSERT INTO FM_DADESESPECIFIQUES (IDDADESGENERALS,NOMCAMP,VALORCAMP) VALUES ('" + idDadesGenerals + "','BAIXA','N')");
                    stmt.execute("INSERT INTO FM_DADESESPECIFIQUES (IDDADESGENERALS,NOMCAMP,VALORCAMP) VALUES ('" + idDadesGenerals + "','NOCONSTITUIDA','')");

                    sbFields = null;
                    sbFieldsValue = null;
                    idDadesGenerals = null;
                    paramNames = null;
                } else {
                    // Looks up the id of the record already stored for this Email in this form.
                    String idDadesGenerals = FormData.getIdDadesGenerals(idFormulari, strEmail);

                    StringBuffer sbFieldsValue = new StringBuffer();
                    Enumeration<?> paramNames = request.getParameterNames();
                    String strFieldName;
                    String strParamValue;

                    while (paramNames.hasMoreElements()) {
                        //nom del paràmetre
                        strFieldName = (String) paramNames.nextElement();
                        //valor del paràmetre
                        strParamValue = request.getParameter(strFieldName);

                        if (strParamValue != null) {
                            strFieldName = strFieldName.toUpperCase();

                            // validem el camp sector per que pot ser un llistat de camps text que es poblen
                            // amb javascript o pot ser un select amb el id del sector del camp base sectors
                            if (strFieldName.equals("SECTOR")) {
                                if (!Utils.isInteger(strParamValue)) {
                                    strParamValue = FormData.getSector(Utils.getStringAsUTF8(strParamValue));
                                }
                                strFieldName = "IDSECTOR";
                            }

                            if (Utils.isDadaGeneral(strFieldName)) {
                                // Builds a SET list in which only the first pair has no leading
                                // comma; for example, NOM=x then EMAIL=y gives "NOM='x' ,
                                // EMAIL='y' ".
                                if (sbFieldsValue.toString().equals("")) {
                                    sbFieldsValue.append(strFieldName + "='" + StringEscapeUtils.escapeSql(Utils.getStringAsUTF8(strParamValue)) + "' ");
                                } else {
                                    sbFieldsValue.append(", " + strFieldName + "='" + StringEscapeUtils.escapeSql(Utils.getStringAsUTF8(strParamValue)) + "' ");
                                }
                            }
                        }
                    }

                    // actualitzem les dades generals
                    String sqlUpdate = "UPDATE FM_DADESGENERALS SET " + sbFieldsValue.toString() + ",ISWEBFORMS='0' WHERE IDDADESGENERALS = '" + idDadesGenerals + "'";
                    // Only the general columns of the existing record are updated; its specific
                    // rows are left unchanged.
                    stmt.execute(sqlUpdate);

                    sbFieldsValue = null;
                    paramNames = null;

                }

                //confirmem transacció
                conn.commit();
                //tanquem l'statement
                stmt.close();

                // Logged only after the commit has succeeded.
                logger.info("multipart.Save.newsletters - Guardant correctament les dades.");
            }
        } catch (Exception e) {
            // Rolls back the partial insert or update, then logs the error and swallows it, so the
            // caller carries on.
            if (conn != null) {
                conn.rollback();
            }
            logger.error("multipart.Save.newsletter - Error guardant dades: " + e.getMessage());
        } finally {
            // The connection exists only when Email was non-empty, hence the null check before
            // closing it.
            if (conn != null) {
                conn.close();
            }
        }
    }

    /**
     * Overwrites the record stored for the posted Email in this form, and hands control to data()
     * when FormData.isNewEmail reports that Email as new. Returns "" on success, otherwise an
     * error text.
     */
    public static String updateData(MultipartRequest request, HttpSession sesion, ServletContext application, Integer idFormulari) throws SQLException {
        String strError = "";
        String strFormName = FormData.getFormulari(idFormulari);
        String strFieldName;
        String[] strParamValue;
        String strParamValueAux; // variable per guardar el valor d'un paràmetre dins el loop

        Connection conn = null;
        try {
            conn = Connect.oracle();
            Statement stmt = conn.createStatement();
            conn.setAutoCommit(false);

            // A missing Email is passed to FormData.isNewEmail as "".
            String strEmail = request.getParameter("Email") == null ? "" : request.getParameter("Email");

            // The existing-record branch runs updates against the id looked up for this form and
            // Email.
            if (!FormData.isNewEmail(idFormulari, strEmail)) {
                String idDadesGenerals = FormData.getIdDadesGenerals(idFormulari, strEmail);

                StringBuffer sbFieldsValue = new StringBuffer();
                Enumeration<?> paramNames = request.getParameterNames();

                while (paramNames.hasMoreElements()) {
                    //nom del paràmetre

                    strFieldName = (String) paramNames.nextElement();
                    //valor del paràmetre. obtenim un array perquè serien x.values en el cas de checkbox i radios
                    strParamValue = request.getParameterValues(strFieldName);

                    // getParameterValues returns null for unknown names, and such entries are
                    // skipped.
                    if (strParamValue != null) {
                        strFieldName = strFieldName.toUpperCase();

                        // validem el camp sector per que pot ser un llistat de camps text que es poblen
                        // amb javascript o pot ser un select amb el id del sector del camp base sectors
                        if (strFieldName.equals("SECTOR")) {
                            if (!Utils.isInteger(strParamValue[0])) {
                                strParamValue[0] = FormData.getSector(strParamValue[0]);
                            }
                            // As in data(), the sector is written to the IDSECTOR column.
                            strFieldName = "IDSECTOR";
                        }

                        // Each general field adds a quoted pair to the SET list, for example
                        // "NOM='x'", separated from earlier pairs by ", ".
                        if (Utils.isDadaGeneral(strFieldName)) {
                            for (int i = 0; i < strParamValue.length; i++) {
                                if (sbFieldsValue.toString().equals("")) {
                                    sbFieldsValue.append(strFieldName + "='" + StringEscapeUtils.escapeSql(Utils.getStringAsUTF8(strParamValue[i])));
                                } else {
                                    sbFieldsValue.append(", " + strFieldName + "='" + StringEscapeUtils.escapeSql(Utils.getStringAsUTF8(strParamValue[i])));
                                }
                                if (i < strParamValue.length - 1) {
                                    sbFieldsValue.append(";");
                                }
                                sbFieldsValue.append("'");
                            }
                        } else if (!Utils.isDadaInterna(strFieldName)) {
                            //insereix en el cas de que hi hagi opcions a insertar a la taula

                            StringBuffer sbEspecificValue = new StringBuffer();
                            // Values are escaped and joined with ';', just as when data() inserted
                            // them.
                            for (int i = 0; i < strParamValue.length; i++) {
                                strParamValueAux = Utils.getStringAsUTF8(strParamValue[i]);
                                sbEspecificValue.append(StringEscapeUtils.escapeSql(strParamValueAux));
                                if (i < strParamValue.length - 1) {
                                    sbEspecificValue.append(";");
                                }
                            }

                            String strEspecificValue = sbEspecificValue.toString();
                            // The same 2000-character cut as in data(), so the stored text never
                            // exceeds what data() would have stored.
                            if (strEspecificValue.length() > 2000) {
                                strEspecificValue = strEspecificValue.substring(0, 1999);
                                // un tall enmig d'una cometa doblada deixaria el literal obert
                                if (StringUtils.countMatches(strEspecificValue, "'") % 2 != 0) strEspecificValue = strEspecificValue.substring(0, 1998);
                            }

                            // Updates the row of the same record whose NOMCAMP matches the
                            // upper-cased name. If no row matches, the statement changes nothing,
                            // because no row is inserted here.
                            stmt.execute("UPDATE FM_DADESESPECIFIQUES SET VALORCAMP='" + strEspecificValue + "'"
                                    + " WHERE NOMCAMP like '" + StringEscapeUtils.escapeSql(strFieldName) + "' AND IDDADESGENERALS = '" + idDadesGenerals + "'");
                        }
                    }
                }

                // deixem constància que el butlleti no ha estat donat de baixa
                stmt.execute("UPDATE FM_DADESESPECIFIQUES SET VALORCAMP='N' WHERE NOMCAMP like 'BAIXA' AND IDDADESGENERALS = '" + idDadesGenerals + "'");

                // actualitzem les dades generals
                String sqlUpdate = "UPDATE FM_DADESGENERALS SET " + sbFieldsValue.toString() + ",ISWEBFORMS='0' WHERE IDDADESGENERALS = '" + idDadesGenerals + "'";
                // The general update runs last, after the specific rows and the BAIXA reset, all
                // in the same open transaction.
                stmt.execute(sqlUpdate);

                // Enviar les dades del registre per mail
                String bSendEmailData = request.getParameter("SendData") == null ? "" : StringCrypto.decrypt(request.getParameter("SendData"));
                // Only a decrypted "Si" sends the data mail, and a non-empty return is treated as
                // an error.
                if (bSendEmailData.equals("Si")) {
                    strError = Send.getData(request, idFormulari);
                }

                // Enviar mail de confirmació
                String bSendEmailConfirmation = request.getParameter("SendEmail") == null ? "" : StringCrypto.decrypt(request.getParameter("SendEmail"));
                // The confirmation mail is skipped if the data mail already failed.
                if (bSendEmailConfirmation.equals("Si") && strError.equals("")) {
                    strError = Send.getTextConfirmation(request, application, idFormulari);
                }

                if (strError.equals("")) {
                    // The commit happens only when both mail steps returned "", so a mail failure
                    // undoes every update above.
                    conn.commit();
                    logger.info("multipart.updateData - Actualitzades correctament les dades del formulari");

                    // Runs only after the commit has succeeded.
                    if (Agenda.isActe(idFormulari)) {
                        Agenda.updateActe(idFormulari);
                    }

                    String bAcc10Informa = request.getParameter("acc10Informa") == null ? "" : StringCrypto.decrypt(request.getParameter("acc10Informa"));
                    // Unlike in data(), the acc10Informa and RD flags are acted on even when the
                    // current form is the target form. Only the agendaAccio flag below checks for
                    // that case.
                    if (bAcc10Informa.equals("Si")) {
                        newsletters(request, idAcc10Informa);
                    }

                    String bRD = request.getParameter("RD") == null ? "" : StringCrypto.decrypt(request.getParameter("RD"));
                    if (bRD.equals("Si")) {
                        newsletters(request, idRD);
                    }

                    String bAgendaAccio = request.getParameter("agendaAccio") == null ? "" : StringCrypto.decrypt(request.getParameter("agendaAccio"));
                    if (bAgendaAccio.equals("Si") && !idFormulari.equals(idAgendaAccio)) {
                        newsletters(request, idAgendaAccio);
                    }

                } else {
                    // Undoes all the updates when a mail step reported an error.
                    conn.rollback();
                    logger.error("multipart.updateData - Error actualitzant dades multipart: " + strError);
                }

                sbFieldsValue = null;
                paramNames = null;

            } else {

                // A new Email is saved by data(), which opens, commits and closes its own
                // connection. This method's statement and connection stay unused until they are
                // closed below.
                strError = data(request, sesion, application, idFormulari);
            }
            //tanquem l'statement
            stmt.close();

        } catch (Exception e) {
            // Rolls back any partial updates and turns the exception into the returned error text.
            if (conn != null) {
                conn.rollback();
            }
            strError = "Error actualitzant dades del formulari " + strFormName + ": " + e.getMessage();
            logger.error("multipart.updateData - Error actualitzant dades del formulari " + strFormName + ": " + e.getMessage());

        } finally {
            // Closes the connection on every path.
            if (conn != null) {
                conn.close();
            }
        }

        // Returns "" when the update, or the delegated insert through data(), succeeded.
        return strError;
    }

}
