/*
 * Opens JDBC connections from settings read through Utils.getValue: three methods build MySQL
 * connections from MySql.* keys, and oracle() builds one from Connection.* keys. Each loads the
 * driver class named in the settings, then calls DriverManager.getConnection with a URL, a user
 * and a password. Any failure is caught, logged and turned into a null return, so callers must
 * check for null and must close the connection they receive.
 */
package com.wellatec.forms.bbdd;

import com.wellatec.forms.utils.Utils;

import java.sql.Connection;
import java.sql.DriverManager;

import org.apache.log4j.Logger;

/**
 * Clase usada para la conexión con las diferentes bbdd.
 */
public class Connect {

	private static final Logger logger = Logger.getLogger("Connect.java");
	
	public static Connection mySql() throws Exception {
		try {
			Class.forName(Utils.getValue("MySql.driver")).newInstance();
			Connection conn = DriverManager.getConnection(Utils
					.getValue("MySql.jdbc.Entrevistes"), // URL
					Utils.getValue("MySql.user"), // username
					Utils.getValue("MySql.pass")); // password

			return conn;
		} catch (Exception e) {
			logger.error("Error conectant a la bbdd MySql 1: "+e.getMessage());
			return null;
		}
	}
	
	/**
	 * Picks the URL by suffix: connexio "Entrevistes" reads MySql.jdbc.Entrevistes, the same URL
	 * that mySql() uses, while the user and password stay the shared MySql.user and MySql.pass.
	 */
	public static Connection mySql(String connexio) throws Exception {
		try {
			Class.forName(Utils.getValue("MySql.driver")).newInstance();
			Connection conn = DriverManager.getConnection(Utils
					.getValue("MySql.jdbc."+connexio), // URL
					Utils.getValue("MySql.user"), // username
					Utils.getValue("MySql.pass")); // password

			return conn;
		} catch (Exception e) {
			logger.error("Error conectant a la bbdd MySql 2: "+e.getMessage());
			return null;
		}
	}
	
	/**
	 * Uses its own useropencms and passopencms credentials rather than the shared MySql ones.
	 */
	public static Connection mySqlOpenCMS() throws Exception {
		try {
			Class.forName(Utils.getValue("MySql.driver")).newInstance();
			Connection conn = DriverManager.getConnection(Utils
					.getValue("MySql.jdbc.opencms"), // URL
					Utils.getValue("MySql.useropencms"), // username
					Utils.getValue("MySql.passopencms")); // password

			return conn;
		} catch (Exception e) {
			logger.error("Error conectant a la bbdd MySql opencms: "+e.getMessage());
			return null;
		}
	}

	public static Connection oracle() throws Exception {
		try {
			Class.forName(Utils.getValue("Connection.driver"));
			Connection conn = DriverManager.getConnection(Utils
					.getValue("Connection.URL"), // URL
					Utils.getValue("Connection.user"), // username
					Utils.getValue("Connection.pass")); // password

			return conn;
		} catch (Exception e) {
			logger.error("Error conectant a la bbdd oracle: "+e.getMessage());
			return null;
		}
	}

}
