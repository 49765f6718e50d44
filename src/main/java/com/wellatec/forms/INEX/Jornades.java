/*
 * Lists upcoming training sessions for one configured subtype and one company type as HTML table
 * rows written straight to the response. The request parameter type selects between two renderings
 * from two similar queries: with listItems, open and closed sessions are shown, and open ones link
 * to the form page. Otherwise only open sessions are shown, each with a radio button for choosing
 * one. Both branches skip sessions whose date is not after the current moment.
 */
package com.wellatec.forms.INEX;

import com.wellatec.forms.bbdd.Connect;
import com.wellatec.forms.utils.Utils;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public final class Jornades extends HttpServlet {

	private static final long serialVersionUID = 1L;
	private static final Logger logger = Logger.getLogger("Jornades.java");
	/**
	 * Read once when the class loads; a non-numeric configured value makes parseInt throw, so
	 * class initialization fails and the servlet cannot be used.
	 */
	public static final Integer idSubtipus = Integer.parseInt(Utils.getValue("acc10.formulari.JornadesINEX.idSubtipus"));

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		request.setCharacterEncoding("UTF-8");
		String sTipusEmpresa = request.getParameter("TipusEmpresa") == null ? "" : request.getParameter("TipusEmpresa");
		String idJornada = request.getParameter("idJornada") == null ? "" : request.getParameter("idJornada");
		// Any value other than listItems, including a missing parameter, selects the radio-button
		// branch.
		String typeTable = request.getParameter("type") == null ? "" : request.getParameter("type");

		try (Connection conn = Connect.oracle()) {
			response.setContentType("text/html;charset=UTF-8");

			PrintWriter out = response.getWriter();

			PreparedStatement stmt;
			// Used only to turn each row's date, padded to midnight, back into a Date for
			// comparison with dToday.
			SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
			Date dToday = new Date();

			if (typeTable.equals("listItems")) {
				String SqlCerca = "SELECT IDSESSIO,TO_CHAR(DATA,'dd-mm-yyyy') AS DataCompare, TO_CHAR(DATA,'dd/mm/yyyy') AS DataJornada, POBLACIO,"
						+ "HORAINICI, HORAFI, ENTITAT, ESTAT, TEXTDESTACAT "
						+ "FROM FM_SESSIONS, FM_ENTITATS " + "WHERE FM_SESSIONS.IDENTITAT = FM_ENTITATS.IDENTITAT "
						+ "AND FM_ENTITATS.IDSUBTIPUS = FM_SESSIONS.IDSUBTIPUS "
						+ "AND FM_SESSIONS.IDSUBTIPUS= " + idSubtipus + " "
						+ "AND (ESTAT LIKE 'Obert' OR ESTAT LIKE 'Tancat')" + "AND TIPUSEMPRESA LIKE ? "
						+ "ORDER BY DATA";

				stmt = conn.prepareStatement(SqlCerca);
				// The company type is bound as a parameter but compared with LIKE, so any % or _
				// it contains act as wildcards.
				stmt.setString(1, sTipusEmpresa);
				ResultSet result = stmt.executeQuery();

				int iMostraResultat = 0;
				while (result.next()) {
					// The date is padded to midnight, so the check at the next comparison hides
					// sessions held today: at 10:00 on 05-03, a session on 05-03 becomes 05-03
					// 00:00, which is before now and is skipped, while one on 06-03 is shown.
					String strData = result.getString("DataCompare") + " 00:00:00";
					Date dData = df.parse(strData);
					String strEstil;
					String id;
					String strTextDestacat = result.getString("TEXTDESTACAT") == null ? "" : result.getString("TEXTDESTACAT");

					if (dData.compareTo(dToday) > 0) {
						strEstil = "";
						// iMostraResultat counts only rows actually printed, so striping
						// alternates over visible rows: the 2nd, 4th and later even-numbered ones
						// get the senar class.
						if (iMostraResultat % 2 != 0) {
							strEstil = "class=\"senar\"";
						}

						id = result.getString("IDSESSIO");
						// Closed sessions are printed without links and carry an exhausted-places
						// note, so they can be seen but not chosen.
						if (result.getString("ESTAT").equals("Tancat")) {
							out.println("<tr " + strEstil + ">" + "<td>"
									+ result.getString("DataJornada") + "</td>" + "<td>"
									+ result.getString("POBLACIO") + "</td>" + "<td>"
									+ result.getString("HORAINICI") + " a " + result.getString("HORAFI")
									+ "</td>" + "<td>" + result.getString("ENTITAT"));

							if (!strTextDestacat.equals("")) {
								out.println("<br /><span class=\"destacat-jornades\">" + strTextDestacat
										+ "</span>");
							}
							out.println("<br /><span class=\"info-jornades\">Places exhaurides</span>");
							out.println("</td></tr>");
						} else {
							// Every cell of an open session links to the form with idJornada set
							// to this session's id.
							out.println("<tr " + strEstil + ">"
									+ "<td><a title=\"" + UtilsINEX.getValue("INEX-title") + "\" href=\""
									+ UtilsINEX.getValue("INEX-urlform") + "?idJornada=" + id + "\">"
									+ result.getString("DataJornada") + "</a></td>" + "<td><a title=\""
									+ UtilsINEX.getValue("INEX-title") + "\" href=\""
									+ UtilsINEX.getValue("INEX-urlform") + "?idJornada=" + id + "\">"
									+ result.getString("POBLACIO") + "</a></td>" + "<td><a title=\""
									+ UtilsINEX.getValue("INEX-title") + "\" href=\""
									+ UtilsINEX.getValue("INEX-urlform") + "?idJornada=" + id + "\">"
									+ result.getString("HORAINICI") + " a " + result.getString("HORAFI")
									+ "</a></td>" + "<td><a title=\"" + UtilsINEX.getValue("INEX-title")
									+ "\" href=\"" + UtilsINEX.getValue("INEX-urlform") + "?idJornada=" + id
									+ "\">" + result.getString("ENTITAT") + "</a>");

							if (!strTextDestacat.equals("")) {
								out.println("<br /><span class=\"destacat-jornades\">" + strTextDestacat
										+ "</span>");
							}

							out.println("</td></tr>");
						}
						iMostraResultat++;
					}

				}
			} else {
				// Same join and filters as the listItems query, but restricted to open sessions
				// and without the ESTAT column, since every row here can be selected.
				String SqlCerca = "SELECT IDSESSIO,TO_CHAR(DATA,'dd-mm-yyyy') AS DataCompare, TO_CHAR(DATA,'dd/mm/yyyy') AS DataJornada, POBLACIO,"
						+ "HORAINICI, HORAFI, ENTITAT, TEXTDESTACAT "
						+ " FROM FM_SESSIONS, FM_ENTITATS " + "WHERE FM_SESSIONS.IDENTITAT = FM_ENTITATS.IDENTITAT "
						+ "AND FM_ENTITATS.IDSUBTIPUS = FM_SESSIONS.IDSUBTIPUS "
						+ "AND FM_SESSIONS.IDSUBTIPUS=" + idSubtipus + " " + "AND ESTAT LIKE 'Obert' "
						+ "AND TIPUSEMPRESA LIKE ? "
						+ "ORDER BY DATA";

				stmt = conn.prepareStatement(SqlCerca);
				stmt.setString(1, sTipusEmpresa);
				ResultSet result = stmt.executeQuery();

				while (result.next()) {
					String strData = result.getString("DataCompare") + " 00:00:00";
					Date dData = df.parse(strData);
					String strCheck;
					String strTextDestacat;

					if (dData.compareTo(dToday) > 0) {
						strCheck = "";
						// The radio matching the idJornada request parameter is pre-checked, so a
						// visitor arriving from a listItems link finds that session already
						// chosen.
						if (idJornada.equals(result.getString("IDSESSIO"))) {
							strCheck = "checked";
						}
						strTextDestacat = result.getString("TEXTDESTACAT") == null ? "" : result.getString("TEXTDESTACAT");

						out.println("<tr>"
								+ "<td style=\"padding:0.4em 0;text-align:center;\"><input type=\"radio\" id=\""
								+ result.getString("IDSESSIO") + "\" " + "name=\"Jornada\" " + "value=\""
								+ result.getString("IDSESSIO") + "\" " + "tabindex=\"\" " + strCheck
								+ " />" + "</td>" + "<td>" + result.getString("DataJornada") + "</td>"
								+ "<td>" + result.getString("POBLACIO") + "</td>" + "<td>"
								+ result.getString("HORAINICI") + " a " + result.getString("HORAFI")
								+ "</td>" + "<td>" + result.getString("ENTITAT"));

						if (!strTextDestacat.equals("")) {
							out.println("<br /><span class=\"destacat-jornades\">" + strTextDestacat
									+ "</span>");
						}

						out.println("</td></tr>");
					}
				}
			}

			// Both branches assign stmt, so it is always set here.
			stmt.close();
			out.close();
			logger.info("Mostrant Jornades INEX");

		} catch (Exception e) {
			// Errors are only logged; output already written stays. The connection, and with it the
			// statement, is closed on every path.
			logger.error("Error mostrant Jornades INEX: " + e.getMessage());
		}
	}
}
