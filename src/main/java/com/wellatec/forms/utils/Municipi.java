/*
 * Servlet that answers a POST with an HTML fragment for the Comarca form field, chosen from
 * FM_CODIPOSTAL by the Municipi and CodiPostal request parameters. Only postal codes whose first
 * two characters are 08, 17, 25 or 43 are looked up. Any other code, or one shorter than two
 * characters, gets an empty response. The lookup falls back in three steps: municipality and
 * postal code together, then municipality alone, then the full list of comarques as a select box.
 */
package com.wellatec.forms.utils;

import com.wellatec.forms.bbdd.Connect;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Servlet para obtener el campo de comarca de un municipio
 * 
 */
public final class Municipi extends HttpServlet {

	private static final long serialVersionUID = 1L;
	private static final Logger logger = Logger.getLogger(Municipi.class);

	public void doPost(final HttpServletRequest request,
			final HttpServletResponse response) throws IOException {
		request.setCharacterEncoding("UTF-8");

		String sCodiPostal = request.getParameter("CodiPostal") == null ? ""
				: request.getParameter("CodiPostal");

		// For example, "08001" gives "08" and is looked up, while "8001" gives "80" and "0" gives
		// "". Both of those skip the lookup and send nothing.
		String iCodi = sCodiPostal.length() >= 2 ? sCodiPostal.substring(0, 2) : "";

		if (iCodi.equals("08") || iCodi.equals("17") || iCodi.equals("25")
				|| iCodi.equals("43")) {

			// Unlike CodiPostal, this parameter is not defaulted to an empty string; it is bound
			// to the LIKE pattern as received.
			String sMunicipi = request.getParameter("Municipi");

			try (Connection conn = Connect.oracle()) {

				response.setContentType("text/html;charset=UTF-8");

				PrintWriter out = response.getWriter();

				String SqlCerca = "SELECT Distinct COMARCA FROM FM_CODIPOSTAL "
						+ "WHERE MUNICIPI LIKE ? "
						+ "AND CODIPOSTAL LIKE ? " + "ORDER BY COMARCA";

				PreparedStatement stmt = conn.prepareStatement(SqlCerca);
				stmt.setString(1, sMunicipi);
				stmt.setString(2, sCodiPostal);
				ResultSet result = stmt.executeQuery();

				String cComarca = "<div id=\"Comarca-info\">\n"
						+ "<label for=\"Comarca\"><span>Comarca</span><em>*</em></label>\n";

				// Only the first comarca of the distinct, sorted list is used, and it is shown as
				// a read-only text input.
				if (result.next()) {

					String sComarca = result.getString("COMARCA");

					cComarca += "<input type=\"text\" id=\"Comarca\" name=\"Comarca\" value=\""
							+ sComarca + "\" readonly=\"readonly\" tabindex=\"6\" />\n</div>";

				} else {

					SqlCerca = "SELECT Distinct COMARCA FROM FM_CODIPOSTAL WHERE MUNICIPI LIKE ?";

					// The first result and statement are closed before the variables are reused
					// for the municipality-only query.
					result.close();
					stmt.close();
					stmt = conn.prepareStatement(SqlCerca);
					stmt.setString(1, sMunicipi);
					result = stmt.executeQuery();

					// The municipality matches no comarca under any postal code, so every comarca
					// is offered. They follow a placeholder option whose empty value stands for no
					// choice made.
					if (!result.next()) {

						SqlCerca = "SELECT Distinct COMARCA FROM FM_CODIPOSTAL ORDER BY COMARCA";
						result.close();
						stmt.close();
						stmt = conn.prepareStatement(SqlCerca);
						result = stmt.executeQuery();

						cComarca += "<select id=\"Comarca\" name=\"Comarca\" class=\"required\" tabindex=\"6\">\n"
								+ "<option value=\"\" selected=\"selected\">Trieu una opció</option>\n";

						while (result.next()) {

							String sComarca = result.getString("COMARCA");

							cComarca += "<option value=\""
									+ sComarca + "\">" + sComarca
									+ "</option>\n";
						}

						cComarca += "</select>\n</div>";

					} else {

						String sComarca = result.getString("COMARCA");

						cComarca += "<input type=\"text\" id=\"Comarca\" name=\"Comarca\" value=\""
								+ sComarca + "\" readonly=\"readonly\" tabindex=\"6\" />\n</div>";
					}

				}

				if (!cComarca.equals("")) {
					out.println(cComarca);
				}

				// The connection, and with it its statements, is closed by the try on every path. An
				// exception is logged and the response is left without a body.
				result.close();
				stmt.close();
				out.close();

			} catch (Exception e) {
				logger.error("utils.Municipi - Error obtenint valors codi municipi: " + e.getMessage());
			}
		}
	}

}
