/*
 * Tests the xsql tags end to end. Each test writes a JSP page that uses an xmlSelect tag with
 * nested setQuery and setParameter tags, fetches it over HTTP from an embedded Tomcat, and checks
 * the returned text for the expected XML rows or error message. start must run first: it fills one
 * shared in-memory H2 database and binds a JNDI DataSource for a read-only user. Pages reach the
 * database either through driver, url, user and password attributes or through that JNDI name.
 */
package com.cj.xsql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.ContextResource;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Serves small JSP pages through an embedded Tomcat and reads what the tags
 * write, against an in-memory H2 database.
 */
public class xmlSelectTest {

	/**
	 * Named in-memory H2 URL. Every connection using it, whether from the tag, the DataSource or
	 * the test itself, sees the same database while db stays open.
	 */
	private static final String DB = "jdbc:h2:mem:xsql";

	/**
	 * Deliberately left without its closing '>' so tests can append attributes such as xsl or
	 * escape first; it logs in as the sa user.
	 */
	private static final String BY_DRIVER =
		"<xsql:xmlSelect driver=\"org.h2.Driver\" url=\"" + DB + "\" user=\"sa\" password=\"\"";

	private static Connection db;

	private static Tomcat tomcat;

	private static Path pages;

	/**
	 * Makes page names unique across the class, so every request compiles a new file; the first
	 * page is page1.jsp.
	 */
	private static int count = 0;

	/**
	 * Fills the database and starts the container with a JNDI DataSource.
	 */
	@BeforeClass
	public static void start() throws Exception {
		// Held open until stop, because the in-memory database exists only while a connection to
		// it is open.
		db = DriverManager.getConnection(DB, "sa", "");
		try (Statement stmt = db.createStatement()) {
			stmt.execute("CREATE TABLE item(id INT PRIMARY KEY, name VARCHAR(20), born DATE, note VARCHAR(20))");
			stmt.execute("INSERT INTO item VALUES (1, 'apple', DATE '2024-01-31', NULL),"
				+ " (2, 'a<b & c>d', DATE '2024-02-01', 'x'), (3, 'pear', DATE '2024-03-01', 'y'),"
				+ " (4, 'plum', DATE '2024-04-01', 'z')");
			// reader may only select from item, so the JNDI path runs with read rights alone.
			stmt.execute("CREATE USER reader PASSWORD 'pw'");
			stmt.execute("GRANT SELECT ON item TO reader");
		}
		pages = Files.createTempDirectory("xsql-pages");
		tomcat = new Tomcat();
		tomcat.setBaseDir(Files.createTempDirectory("xsql-tomcat").toString());
		// Port 0 lets the system pick a free port; get reads the real one back through
		// getLocalPort.
		tomcat.setPort(0);
		// Calling getConnector creates the default HTTP connector; without one the server would
		// accept no requests.
		tomcat.getConnector();
		// Naming must be on for the java:comp/env lookup used by the jndiname tests to resolve.
		tomcat.enableNaming();
		// The empty context path serves the temp directory at the root, so page1.jsp is fetched as
		// /page1.jsp.
		Context context = tomcat.addWebapp("", pages.toString());
		ContextResource resource = new ContextResource();
		resource.setName("jdbc/xsql");
		resource.setType("org.h2.jdbcx.JdbcDataSource");
		// The factory builds the H2 DataSource from the url, user, password and other properties
		// set on this resource.
		resource.setProperty("factory", "org.h2.jdbcx.JdbcDataSourceFactory");
		resource.setProperty("url", DB);
		resource.setProperty("user", "reader");
		resource.setProperty("password", "pw");
		resource.setProperty("description", "items");
		resource.setProperty("loginTimeout", "0");
		context.getNamingResources().addResource(resource);
		// The resource is added before start so it is bound when the context starts.
		tomcat.start();
	}

	/**
	 * Stops the container and drops the database.
	 */
	@AfterClass
	public static void stop() throws Exception {
		tomcat.stop();
		tomcat.destroy();
		db.close();
	}

	/**
	 * Serves a new page with the given body and returns what it writes, or its
	 * error report.
	 */
	private static String get(String body) throws Exception {
		String name = "page" + (++count) + ".jsp";
		// The taglib directive is prepended, so body holds only tag markup and may use the xsql
		// prefix.
		Files.write(pages.resolve(name), ("<%@ taglib uri=\"urn:com.cj.xsql\" prefix=\"xsql\" %>"
			+ body).getBytes(StandardCharsets.UTF_8));
		HttpURLConnection http = (HttpURLConnection) new URL("http://localhost:"
			+ tomcat.getConnector().getLocalPort() + "/" + name).openConnection();
		// A status of 400 or more reads the error stream instead, so tests can search the error
		// report for the tag's message.
		try (InputStream in = http.getResponseCode() < 400 ? http.getInputStream() : http.getErrorStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * Each value sits on its own line between tags named after H2's upper-case column names; the
	 * NULL note of row 1 comes out as an empty line.
	 */
	private static final String ROWS_1_AND_3 = "<rows>\n"
		+ "<row>\n<ID>\n1\n</ID>\n<NAME>\napple\n</NAME>\n<NOTE>\n\n</NOTE>\n</row>\n"
		+ "<row>\n<ID>\n3\n</ID>\n<NAME>\npear\n</NAME>\n<NOTE>\ny\n</NOTE>\n</row>\n"
		+ "</rows>\n";

	private static final String QUERY_1_AND_3 =
		"<xsql:setQuery>SELECT id, name, note FROM item WHERE id IN (1, 3) ORDER BY id</xsql:setQuery>";

	/**
	 * A driver, url, user and password select rows and columns, a NULL column empty.
	 */
	@Test
	public void selectsThroughDriver() throws Exception {
		String page = get("<xsql:xmlSelect driver=\"org.h2.Driver\" url=\"" + DB
			+ "\" user=\"reader\" password=\"pw\">" + QUERY_1_AND_3 + "</xsql:xmlSelect>");
		assertTrue(page, page.contains("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + ROWS_1_AND_3));
	}

	/**
	 * A JNDI DataSource name selects the same rows.
	 */
	@Test
	public void selectsThroughJndiName() throws Exception {
		String page = get("<xsql:xmlSelect jndiname=\"java:comp/env/jdbc/xsql\">"
			+ QUERY_1_AND_3 + "</xsql:xmlSelect>");
		assertTrue(page, page.contains(ROWS_1_AND_3));
	}

	/**
	 * Typed parameters are bound at their positions; one whose cond is false is left out.
	 */
	@Test
	public void bindsTypedParameters() throws Exception {
		// Trace: parameter 1 is null, so every row shows 'none'. id = 1 matches row 1, 'pear'
		// matches row 3 and the DATE value matches row 2. Row 4 ('plum') is absent, so the
		// cond=false parameter did not rebind position 3.
		String page = get(BY_DRIVER + "><xsql:setQuery>SELECT id, COALESCE(CAST(? AS VARCHAR), 'none') AS n"
			+ " FROM item WHERE id = ? OR name = ? OR born = ? ORDER BY id</xsql:setQuery>"
			+ "<xsql:setParameter position=\"1\" type=\"null\"> </xsql:setParameter>"
			+ "<xsql:setParameter position=\"2\" type=\"int\">1</xsql:setParameter>"
			+ "<xsql:setParameter position=\"3\">pear</xsql:setParameter>"
			+ "<xsql:setParameter position=\"4\" type=\"DATE\">2024-02-01</xsql:setParameter>"
			+ "<xsql:setParameter position=\"3\" cond=\"false\">plum</xsql:setParameter>"
			+ "</xsql:xmlSelect>");
		assertTrue(page, page.contains("<rows>\n"
			+ "<row>\n<ID>\n1\n</ID>\n<N>\nnone\n</N>\n</row>\n"
			+ "<row>\n<ID>\n2\n</ID>\n<N>\nnone\n</N>\n</row>\n"
			+ "<row>\n<ID>\n3\n</ID>\n<N>\nnone\n</N>\n</row>\n</rows>"));
	}

	/**
	 * The xsl attribute adds a stylesheet line; without it there is none.
	 */
	@Test
	public void linksStylesheet() throws Exception {
		String query = "<xsql:setQuery>SELECT id FROM item</xsql:setQuery></xsql:xmlSelect>";
		// The stylesheet instruction must come right after the XML declaration and before rows.
		assertTrue(get(BY_DRIVER + " xsl=\"rows.xsl\">" + query).contains("?>\n"
			+ "<?xml-stylesheet type=\"text/xsl\" href=\"rows.xsl\"?>\n<rows>"));
		assertFalse(get(BY_DRIVER + ">" + query).contains("xml-stylesheet"));
	}

	/**
	 * Escape turns '&lt;', '&amp;' and '&gt;' into entities; without it they stay.
	 */
	@Test
	public void escapesValues() throws Exception {
		String query = "<xsql:setQuery>SELECT name FROM item WHERE id = 2</xsql:setQuery></xsql:xmlSelect>";
		assertTrue(get(BY_DRIVER + " escape=\"true\">" + query).contains("\na&lt;b &amp; c&gt;d\n"));
		assertTrue(get(BY_DRIVER + " escape=\"false\">" + query).contains("\na<b & c>d\n"));
	}

	/**
	 * Each error that the tags check is reported with its own message, and a
	 * failed query leaves no connection open.
	 */
	@Test
	public void reportsErrors() throws Exception {
		String query = "<xsql:setQuery>SELECT id FROM item WHERE id = ?</xsql:setQuery>";
		// A body with no setQuery and a setQuery holding only whitespace give different messages.
		assertTrue(get(BY_DRIVER + "> </xsql:xmlSelect>").contains("Could not find SQL query"));
		assertTrue(get(BY_DRIVER + "><xsql:setQuery> </xsql:setQuery></xsql:xmlSelect>")
			.contains("Empty SQL query"));
		assertTrue(get("<xsql:xmlSelect url=\"" + DB + "\">" + query + "</xsql:xmlSelect>")
			.contains("You must set JDBC driver or JNDI name"));
		// Setting both driver and jndiname is rejected with the same message as setting neither,
		// so exactly one is required.
		assertTrue(get(BY_DRIVER + " jndiname=\"java:comp/env/jdbc/xsql\">" + query + "</xsql:xmlSelect>")
			.contains("You must set JDBC driver or JNDI name"));
		assertTrue(get("<xsql:xmlSelect driver=\"org.h2.Driver\">" + query + "</xsql:xmlSelect>")
			.contains("You must set database URL"));
		// The message shows WORD, so the type is upper-cased before it is checked; this also
		// explains why int and DATE both work above.
		assertTrue(get(BY_DRIVER + ">" + query + "<xsql:setParameter type=\"word\">1</xsql:setParameter>"
			+ "</xsql:xmlSelect>").contains("Invalid type :WORD"));
		assertTrue(get(BY_DRIVER + ">" + query + "<xsql:setParameter position=\"0\">1</xsql:setParameter>"
			+ "</xsql:xmlSelect>").contains("Invalid position: 0"));
		// The text one cannot be read as an INT, and the parse failure appears in the error
		// report.
		assertTrue(get(BY_DRIVER + ">" + query + "<xsql:setParameter type=\"INT\">one</xsql:setParameter>"
			+ "</xsql:xmlSelect>").contains("NumberFormatException"));
		// Only db's own session should remain, which shows that each failing page closed its
		// connection.
		try (Statement stmt = db.createStatement();
				ResultSet rs = stmt.executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS")) {
			rs.next();
			assertEquals(1, rs.getInt(1));
		}
	}

}
