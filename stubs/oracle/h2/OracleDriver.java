// Stand-in for the Oracle server and its JDBC driver, which can't be had here: H2 in Oracle mode
// runs the SQL; this driver adds only what H2 lacks (TO_NUMBER, "lock table ... in exclusive mode",
// Oracle's ORA-00001 on a duplicate key) and gives a new database the schema of
// src/main/resources/sql/oracle.sql.
// URL: jdbc:oracle-h2:<H2 database>, e.g. jdbc:oracle-h2:./target/h2/forms
package oracle.h2;

import java.io.InputStreamReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.h2.tools.RunScript;

public class OracleDriver implements Driver {

	private static final String PREFIX = "jdbc:oracle-h2:";
	private static boolean schemaChecked = false;
	private static final Pattern LOCK = Pattern.compile("(?i)^\\s*lock\\s+table\\s+(\\w+)\\s+in\\s+exclusive\\s+mode\\s*$");

	static {
		try {
			DriverManager.registerDriver(new OracleDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		Connection conn = new org.h2.Driver().connect("jdbc:h2:" + url.substring(PREFIX.length()) + ";MODE=Oracle;LOCK_TIMEOUT=10000;DB_CLOSE_DELAY=-1;AUTO_SERVER=TRUE", info);
		synchronized (OracleDriver.class) {
			if (!schemaChecked) {
				Statement stmt = conn.createStatement();
				ResultSet rs = stmt.executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME = 'FM_FACTURA'");
				rs.next();
				if (rs.getInt(1) == 0) {
					RunScript.execute(conn, new InputStreamReader(OracleDriver.class.getResourceAsStream("/sql/oracle.sql"), java.nio.charset.StandardCharsets.UTF_8));
					stmt.execute("CREATE ALIAS TO_NUMBER FOR \"" + OracleDriver.class.getName() + ".toNumber\"");
				}
				stmt.close();
				schemaChecked = true;
			}
		}
		return (Connection) wrap(conn, Connection.class);
	}

	/** Oracle's TO_NUMBER(text) */
	public static BigDecimal toNumber(String value) {
		// Text that is not a number fails here with Java's NumberFormatException, where Oracle
		// raises ORA-01722.
		return value == null ? null : new BigDecimal(value.trim());
	}

	/** Oracle's TO_NUMBER(text, format): the formats the files use ('9999.99') only say it is a decimal */
	public static BigDecimal toNumber(String value, String format) {
		// The format is ignored in this stub, unlike Oracle, which reads the text by that format,
		// so text with group separators or currency signs fails here.
		return toNumber(value);
	}

	/**
	 * Hands every call on to H2, with the SQL of "lock table" made a SELECT ... FOR UPDATE, held until commit.
	 * As Oracle's driver does, closing a connection commits what it left open.
	 */
	private static Object wrap(final Object target, Class<?> type) {
		return Proxy.newProxyInstance(OracleDriver.class.getClassLoader(), new Class<?>[] { type }, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				if (args != null && args.length > 0 && args[0] instanceof String) {
					args[0] = LOCK.matcher((String) args[0]).replaceAll("SELECT * FROM $1 FOR UPDATE");
				}
				try {
					if (target instanceof Connection && method.getName().equals("close") && !((Connection) target).isClosed() && !((Connection) target).getAutoCommit()) {
						((Connection) target).commit();
					}
					Object result = method.invoke(target, args);
					return result instanceof Statement ? wrap(result, method.getReturnType()) : result;
				} catch (InvocationTargetException e) {
					// A duplicate key is reported with Oracle's code, which the callers look for
					if (e.getCause() instanceof SQLException && "23505".equals(((SQLException) e.getCause()).getSQLState())) {
						throw new SQLException("ORA-00001: unique constraint violated: " + e.getCause().getMessage(), "23000", 1, e.getCause());
					}
					throw e.getCause();
				}
			}
		});
	}

	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		return 1;
	}

	public int getMinorVersion() {
		return 0;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
