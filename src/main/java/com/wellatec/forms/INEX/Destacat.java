package com.wellatec.forms.INEX;

import com.wellatec.forms.bbdd.Connect;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Servlet that prints upcoming open sessions of a fixed subtype as list items linking to the INEX
 * form, with the earliest date highlighted.
 */
public final class Destacat extends HttpServlet {

	private static final long serialVersionUID = 1L;
	private static final Logger logger = Logger.getLogger("Destacat.java");
	private static final Integer idSubtipus = 15;

	public void doPost(HttpServletRequest request, HttpServletResponse response) {

		try (Connection conn = Connect.oracle()) {
			request.setCharacterEncoding("UTF-8");
			response.setContentType("text/html;charset=UTF-8");

			PrintWriter out = response.getWriter();

			Statement stmt = conn.createStatement();

			String sqlCerca = "SELECT TO_CHAR(DATA,'dd/mm/yyyy') AS DataJornada, POBLACIO "
					+ "FROM FM_SESSIONS, FM_ENTITATS "
					+ " WHERE FM_SESSIONS.IDENTITAT = FM_ENTITATS.IDENTITAT "
					+ "AND FM_ENTITATS.IDSUBTIPUS = FM_SESSIONS.IDSUBTIPUS " + "AND FM_SESSIONS.IDSUBTIPUS="
					+ idSubtipus + " " + "AND ESTAT LIKE 'Obert' "
					+ "AND fm_sessions.data > SYSDATE " + "ORDER BY DATA";

			ResultSet result = stmt.executeQuery(sqlCerca);

			String strData = "";
			int iData = 0;
			int iJornada = 0;
			// Sessions of the first date are highlighted; the list stops once past the third date with at least six sessions shown
			while (result.next()) {
				// Rows come ordered by DATA, so a change of formatted date marks a new day; iData
				// counts distinct days seen so far, starting at 1 on the first row.
				if (!strData.equals(result.getString("DataJornada"))) {
					strData = result.getString("DataJornada");
					iData++;
				}

				// Every session on the earliest date gets the bold orange style, however many
				// there are.
				if (iData == 1) {
					out.println("<li><a href=\"" + UtilsINEX.getValue("INEX-urlform")
							+ "\" title=\"" + UtilsINEX.getValue("INEX-title")
							+ "\"><span style=\"font-weight: bold; color: #ee7700\">"
							+ result.getString("DataJornada") + " - " + result.getString("POBLACIO")
							+ "</span></a></li>");
					iJornada++;
				} else if (iData < 4 || iJornada < 6) {
					out.println("<li><a href=\"" + UtilsINEX.getValue("INEX-urlform")
							+ "\" title=\"" + UtilsINEX.getValue("INEX-title") + "\">"
							+ result.getString("DataJornada") + " - " + result.getString("POBLACIO")
							+ "</a></li>");
					iJornada++;
				} else {
					break;
				}
			}

			stmt.close();
			out.close();

		} catch (Exception e) {
			// Any failure, including SQL errors, is only logged; the response is left as far as it
			// got; closing the connection, as the try does on every path, closes the statement.
			logger.error("Error mostrant jornades INEX: " + e.getMessage());
			System.out.println(e.getMessage());
		}
	}
}
