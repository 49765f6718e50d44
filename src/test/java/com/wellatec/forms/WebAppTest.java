package com.wellatec.forms;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.wellatec.forms.INEX.StringCrypto;
import com.wellatec.forms.bbdd.Connect;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.List;

import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.BeforeClass;

/**
 * The web application as web.xml deploys it, in Jetty on a free port, with GreenMail on the
 * SMTP port 25 that the mail code uses, and a new Oracle stand-in database.
 */
public abstract class WebAppTest {

	protected static GreenMail greenMail;
	protected static WebAppContext webapp;
	/**
	 * base is also the started flag. The server, mail server and database are shared by every test
	 * class in the run.
	 */
	private static String base;

	@BeforeClass
	public static synchronized void startWebApp() throws Exception {
		// Each subclass's @BeforeClass runs this; only the first call starts anything.
		if (base != null) {
			return;
		}
		// listFiles gives null when target/h2 is missing. Otherwise the files an earlier run left
		// there are deleted.
		for (File f : new File("target/h2").listFiles() == null ? new File[0] : new File("target/h2").listFiles()) {
			f.delete();
		}
		greenMail = new GreenMail(new ServerSetup(25, "localhost", ServerSetup.PROTOCOL_SMTP));
		greenMail.start();
		// Port 0 lets the server pick a free port, read back below.
		Server server = new Server(0);
		webapp = new WebAppContext("src/main/webapp", "/");
		// Classes come from the test class path first, so the tests and the web application share
		// the same classes and static fields.
		webapp.setParentLoaderPriority(true);
		server.setHandler(webapp);
		server.start();
		base = "http://localhost:" + server.getURI().getPort();
	}

	/** Status, Location header and body of a response */
	protected static class Resposta {
		public int status;
		public String location;
		public String body;
	}

	/** POSTs the form fields name1, value1, name2, value2, ... */
	protected static Resposta post(String path, String... fields) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < fields.length; i += 2) {
			sb.append(i == 0 ? "" : "&").append(URLEncoder.encode(fields[i], "UTF-8")).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
		}
		return send(path, "application/x-www-form-urlencoded", sb.toString().getBytes("UTF-8"));
	}

	protected static Resposta send(String path, String contentType, byte[] body) throws Exception {
		HttpURLConnection http = (HttpURLConnection) new URL(base + path).openConnection();
		// Redirects are not followed, so Location can be read.
		http.setInstanceFollowRedirects(false);
		http.setDoOutput(true);
		http.setRequestMethod("POST");
		http.setRequestProperty("Content-Type", contentType);
		OutputStream out = http.getOutputStream();
		out.write(body);
		out.close();
		Resposta r = new Resposta();
		r.status = http.getResponseCode();
		r.location = http.getHeaderField("Location");
		// getInputStream throws for a status of 400 or more. getErrorStream may give null, which
		// leaves the body empty.
		InputStream in = r.status < 400 ? http.getInputStream() : http.getErrorStream();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n; in != null && (n = in.read(b)) > 0;) {
			buf.write(b, 0, n);
		}
		r.body = buf.toString("UTF-8");
		return r;
	}

	/** The mails received for an address */
	protected static List<MimeMessage> mails(String to) throws Exception {
		List<MimeMessage> list = new ArrayList<MimeMessage>();
		// Messages come in the order received, so the last one for an address is the newest.
		for (MimeMessage m : greenMail.getReceivedMessages()) {
			if (Arrays.asList(m.getAllRecipients()).toString().contains(to)) {
				list.add(m);
			}
		}
		return list;
	}

	/** The text of a mail, its first part when it has several */
	protected static String text(MimeMessage m) throws Exception {
		Object content = m.getContent();
		// Only text content is expected; any other content fails the cast.
		return content instanceof Multipart ? (String) ((Multipart) content).getBodyPart(0).getContent() : (String) content;
	}

	/** A request with these parameters, as a CMS page hands its own to the library calls; also its session */
	protected static HttpServletRequest peticio(final String... fields) {
		// One proxy serves as both request and session, so tests cast it to HttpSession. Every
		// other method returns null, and one that returns a primitive then throws
		// NullPointerException.
		return (HttpServletRequest) Proxy.newProxyInstance(WebAppTest.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class, HttpSession.class }, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) {
				List<String> values = new ArrayList<String>();
				Set<String> names = new LinkedHashSet<String>();
				for (int i = 0; i < fields.length; i += 2) {
					names.add(fields[i]);
					// A name given more than once yields all its values, in order.
					if (args != null && fields[i].equals(args[0])) {
						values.add(fields[i + 1]);
					}
				}
				if (method.getName().equals("getParameterNames")) {
					return Collections.enumeration(names);
				}
				if (method.getName().equals("getParameterValues")) {
					// This returns null when the parameter is absent, as the servlet API does.
					return values.isEmpty() ? null : values.toArray(new String[0]);
				}
				return method.getName().equals("getParameter") && !values.isEmpty() ? values.get(0) : null;
			}
		});
	}

	/** Starts the threads together and waits for all of them */
	protected static void concurrently(List<Thread> threads) throws InterruptedException {
		for (Thread t : threads) {
			t.start();
		}
		// All threads are started before any join, so they run together.
		for (Thread t : threads) {
			t.join();
		}
	}

	protected static String enc(String text) throws Exception {
		return StringCrypto.encrypt(text);
	}

	/** Runs statements made of literals only on the Oracle stand-in */
	protected static void sql(String... statements) throws Exception {
		for (String s : statements) {
			update(s);
		}
	}

	/** Runs a statement on the Oracle stand-in, with its values as the parameters of its ? */
	protected static void update(String statement, Object... values) throws Exception {
		Connection conn = Connect.oracle();
		prepare(conn, statement, values).execute();
		conn.close();
	}

	/** The first column of each row of a query on the Oracle stand-in, with its values as the parameters of its ? */
	protected static List<String> rows(String query, Object... values) throws Exception {
		return rows(Connect.oracle(), query, values);
	}

	/**
	 * The connection is closed here, so callers pass a new one each time.
	 */
	protected static List<String> rows(Connection conn, String query, Object... values) throws Exception {
		List<String> list = new ArrayList<String>();
		ResultSet rs = prepare(conn, query, values).executeQuery();
		while (rs.next()) {
			list.add(rs.getString(1));
		}
		conn.close();
		return list;
	}

	private static PreparedStatement prepare(Connection conn, String statement, Object... values) throws Exception {
		PreparedStatement stmt = conn.prepareStatement(statement);
		for (int i = 0; i < values.length; i++) {
			stmt.setObject(i + 1, values[i]);
		}
		return stmt;
	}
}
