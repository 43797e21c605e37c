/*
 * Runs a SQL SELECT and writes the resulting rows to the page as an XML document. doStartTag
 * creates the parameter list, and nested setQuery and setParameter tags fill in the query and
 * parameter triples while the body is evaluated. doAfterBody then connects through either a driver
 * class and URL or a JNDI DataSource, binds the parameters, builds the XML string and writes it to
 * the enclosing writer. doEndTag and release clear all state, so attributes and parameters never
 * carry over between uses of a pooled instance.
 */
package com.cj.xsql;

import java.io.IOException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Vector;

import javax.naming.InitialContext;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.sql.DataSource;

/**
 * This custom JSP tag class serves as a container for the simplified XSQL
 * syntax and simulates retrieving data from database (SELECT command) and
 * formating data to stadard XML format document.
 */
public class xmlSelect extends BodyTagSupport implements XSQL_Const {

	/**
	 * Exactly one of driver and jndiname must be set; doAfterBody throws if both or neither are.
	 */
	private String driver = null;

	private String user = null;

	private String password = null;

	private String jndiname = null;

	/**
	 * Only read on the driver path, where it is required; the JNDI path ignores it.
	 */
	private String url = null;

	private String xsl = null;

	/**
	 * When true, prepareString replaces '<', '&' and '>' in column values with entities; when
	 * false, values are written unchanged.
	 */
	private boolean escape = false;

	private String query = null;

	/**
	 * Flat list of parameter triples: position (Integer), type and value, in the order
	 * setParameter was called. It exists only between doStartTag and doEndTag.
	 */
	private Vector params = null;


	/**
	 * Sets escape setting. If it is set to <b>true</b> the '&lt;' character will be
	 * converted to "&amp;lt;' before it gets sent to the client. If it is set
	 * to <b>false</b> it has no influence.
  	 */
	public void setEscape(boolean escape) {
		this.escape = escape;
	}

	/**
	 * Gets the escape setting. If it is set to <b>true</b> the '&lt;' character will be
	 * converted to "&amp;lt;' before it gets sent to the client. If it is set
	 * to <b>false</b> it has no influence.
  	 */
	public boolean getEscape() {
		return escape;
	}

	/**
	 * Get JDBC driver name
	 * 
	 * @return the name of the JDBC driver
	 */
	public String getDriver() {
		return driver;
	}

	/**
	 * Set JDBC driver name. Ie. 'com.mysql.jdbc.Driver' for MySQL JDBC driver.
	 * 
	 * @param driver the name of the JDBC driver
	 */
	public void setDriver(String driver) {
		this.driver = driver;
	}

	/**
	 * Gets database user name
  	 */
	public String getUser() {
		return user;
	}

	/**
	 * Sets database user name
  	 */
	public void setUser(String user) {
		this.user = user;
	}

	/**
	 * Gets database password
  	 */
	public String getPassword() {
		return password;
	}

	/**
	 * Sets database password
  	 */
	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Gets name of connection pool datasource to be searched in the J2EE or Tomcat JNDI
	 * 
	 * @return the database connection pool datasource resource name in J2EE or Tomcat JNDI
	 */
	public String getJndiname() {
		return jndiname;
	}

	/**
	 * Sets name of connection pool datasource to be searched in the J2EE or Tomcat JNDI. 
	 * As an example it could be defined in the Tomcat META-INF/context.xml
	 * as follows:
	 * <br><br>
	 * &lt;Context path="/drivers" debug="5" reloadable="true"&gt;
	 * <br>
	 *  &lt;Resource  name="jdbc/myds" auth="Container" type="javax.sql.DataSource" maxActive="50"  
	 *   maxIdle="30" maxWait="10000"  username="dbuser" password="PASSWORD" 
	 *	driverClassName="com.mysql.jdbc.Driver" url="jdbc:mysql://localhost/cj"/&gt;                                      
	 * <br>
	 * &lt;/Context&gt;
	 * <br><br>
	 * It may have to be defined also in the web.xml file like this:
	 * <br><br>
	 * <pre>
	 *	&lt;resource-ref&gt; 
	 *      &lt;res-ref-name&gt;jdbc/myds&lt;/res-ref-name&gt; 
	 *      &lt;res-type&gt;javax.sql.DataSource&lt;/res-type&gt; 
	 *      &lt;res-auth&gt;Container&lt;/res-auth&gt; 
	 *    &lt;/resource-ref&gt;
	 * </pre> 
	 * 
	 * @param jndiname the database connection pool datasource resource name in J2EE or Tomcat JNDI
	 */
	public void setJndiname(String jndiname) {
		this.jndiname = jndiname;
	}

	/**
	 * Sets database URL. Ie. 'jdbc:mysql://localhost/cj' for MySQL database 
	 * called 'cj' on localhost.
	 * 
	 * @param url the database URL
	 */
	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * Gets database URL
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * Sets query string
	 */
	public void setQuery(String query) {
		this.query = query;
	}

	/**
	 * Gets query string
	 */
	public String getQuery() {
		return query;
	}

	/**
	 * Sets parameter value
	 * 
	 * @param position Parameter position
 	 * @param type Parameter value type
	 * @param param Parameter value
	 */
	public void setParameter(int position, String type, String param) {
		// Must be called after doStartTag has created params; adding exactly three elements per
		// call keeps the layout that doAfterBody reads in steps of three.
		params.addElement(new Integer(position));
		params.addElement(type);
		params.addElement(param);
	}

	/**
	 * Sets XSL style sheet filename
	 */
	public void setXsl(String xsl) {
		this.xsl = xsl;
	}

	/**
	 * Gets XSL style sheet filename
	 */
	public String getXsl() {
		return xsl;
	}

	/**
	 * Evaluate the starting of the xmlSelect tag, which initializes object.
	 * 
  	 * @return 
  	 * @exception JspException if a tag processing error occurs
	 */
	public int doStartTag() throws JspException {

		params = new Vector();

		// Buffering makes the container evaluate the body before doAfterBody, so the nested tags
		// have already set the query and params there.
		return EVAL_BODY_BUFFERED;

	}

	/**
	 * Evaluate the ending of the xmlSelect tag, which makes a query and writes it down
	 * according to the simplified XSQL syntax.
	 * 
  	 * @return 
  	 * @exception JspException if a tag processing error occurs
	 */
	public int doAfterBody() throws JspException {

		Connection conn = null;
		PreparedStatement stmt = null;
		DataSource ds;
		ResultSet rs;
		ResultSetMetaData md;
		Object obj;
		String buffer = "";
		String fieldname;
		int columns;

		if (query == null) {
			throw new JspException("Could not find SQL query");
		}

		if (driver == null && jndiname == null) {
			throw new JspException("You must set JDBC driver or JNDI name");
		}

		if (driver != null && jndiname != null) {
			throw new JspException("You must set JDBC driver or JNDI name");
		}

		if (driver != null && url == null) {
			throw new JspException("You must set database URL");
		}

		if (driver != null) {

			try {

				// Loading the class runs its static initializer, which for JDBC drivers registers
				// them with DriverManager before getConnection is called.
				if (Class.forName(driver).newInstance() == null) {

					throw new JspException("Could not load JDBC driver");

				}

				// The password is only used when a user is set; otherwise the connection is made
				// from the URL alone.
				if (user == null) {
					conn = DriverManager.getConnection(url);
				} else {
					conn = DriverManager.getConnection(url, user, password);
				}

			} catch (Exception e) {
	
				// Any loading or connection failure, including a missing driver class, is rethrown
				// as a JspException carrying the exception's class and message.
				throw new JspException(e.toString());

			}

		} else {

			try {

				InitialContext context = new InitialContext();
				ds = (DataSource) context.lookup(jndiname);

				// With a user set, the DataSource is asked for a connection with these credentials
				// instead of its own defaults.
				if (user != null) {
					conn = ds.getConnection(user, password);
				} else {
		    			conn = ds.getConnection();
				}

			} catch (Exception e) {

				throw new JspException(e.toString());

			}

		}

		if (conn == null) {
			throw new JspException("Could not connect to database");
		}

		try {

			if ((stmt = conn.prepareStatement(query)) == null) {
				throw new JspException("Could not create SQL statement");
			}

			// Triples are read in steps of three: with params [1, "INT", "42", 2, "STRING",
			// "abc"], i=0 binds 42 to position 1 and i=3 binds "abc" to position 2.
			for (int i = 0; i < params.size(); i += 3) {
				bindParam(stmt,
					((Integer) params.elementAt(i)).intValue(),
					(String) params.elementAt(i + 1),
					(String) params.elementAt(i + 2));
			}

			rs = stmt.executeQuery();

			// The whole document is built in memory and only written after the connection is
			// closed, so a failure midway writes nothing to the page.
			buffer = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";

			if (this.xsl != null)
			{
				buffer += "<?xml-stylesheet type=\"text/xsl\" href=\"" + this.xsl +"\"?>\n";
			}
			buffer += "<rows>\n";

			if (rs != null) {

				md = rs.getMetaData();
				columns = md.getColumnCount();

				// With no rows the output is just the header lines and an empty
				// "<rows>\n</rows>\n" element.
				while (rs.next()) {

					buffer += "<row>\n";

					for (int i = 1; i <= columns; i++) {

						// The column name is used as the element name as is, so a column ID with
						// value 5 gives "<ID>\n5\n</ID>\n" inside its row.
						fieldname = md.getColumnName(i);

						buffer += "<" + fieldname + ">\n";

						obj = rs.getObject(i);

						// SQL NULL leaves the element empty instead of writing the text "null"
						// that obj + "" would produce.
						if (obj != null && !rs.wasNull()) {

							buffer += prepareString(obj + "");

						}

						buffer += "\n</" + fieldname + ">\n";

					}

					buffer += "</row>\n";

				}

				rs.close();

			}

			buffer += "</rows>\n";

			stmt.close();
			conn.close();

		} catch (Exception e) {

			// conn is non-null here because of the earlier check, so only stmt needs a null test.
			// Close errors are ignored so that the original failure is the one reported.
			try {
				if (stmt != null) {
					stmt.close();
				}
				conn.close();
			} catch (SQLException se) {
			}

			throw new JspException(e.toString());

		}

		BodyContent body = getBodyContent();

		try {

			// The XML goes to the enclosing writer rather than the buffered body, so the page
			// receives the XML and none of the body's own text.
			JspWriter out = body.getEnclosingWriter();
			out.write(buffer);

		} catch (IOException ioe) {

			throw new JspException("Could write XML data");

		}

		// Skipping ends body evaluation after one pass, so the query runs once per tag.
		return SKIP_BODY;

	}

	/**
	 * Converts the text value to the JDBC type named by type and binds it at position. Parse
	 * errors, such as a NumberFormatException for "abc" as INT or an IllegalArgumentException for
	 * a badly formatted date, propagate to doAfterBody, which closes the statement and connection
	 * and rethrows them.
	 */
	private void bindParam(
		PreparedStatement stmt,
		int position,
		String type,
		String param)
		throws SQLException {

		if (type.equals(BOOLEAN_TYPE)) {
			// new Boolean gives true only for "true" in any letter case; any other text, including
			// "", binds false.
			stmt.setBoolean(position, new Boolean(param).booleanValue());
		} else if (type.equals(BYTE_TYPE)) {
			stmt.setByte(position, new Byte(param).byteValue());
		} else if (type.equals(DATE_TYPE)) {
			// Date.valueOf expects yyyy-[m]m-[d]d, Time.valueOf hh:mm:ss and Timestamp.valueOf
			// yyyy-mm-dd hh:mm:ss[.f...].
			stmt.setDate(position, Date.valueOf(param));
		} else if (type.equals(DOUBLE_TYPE)) {
			stmt.setDouble(position, new Double(param).doubleValue());
		} else if (type.equals(FLOAT_TYPE)) {
			stmt.setFloat(position, new Float(param).floatValue());
		} else if (type.equals(INT_TYPE)) {
			stmt.setInt(position, new Integer(param).intValue());
		} else if (type.equals(LONG_TYPE)) {
			stmt.setLong(position, new Long(param).longValue());
		} else if (type.equals(NULL_TYPE)) {
			// The value text is ignored; a SQL NULL is bound with VARCHAR as the type hint.
			stmt.setNull(position, Types.VARCHAR);
		} else if (type.equals(STRING_TYPE)) {
			stmt.setString(position, param);
		} else if (type.equals(TIME_TYPE)) {
			stmt.setTime(position, Time.valueOf(param));
		} else if (type.equals(TIMESTAMP_TYPE)) {
			stmt.setTimestamp(position, Timestamp.valueOf(param));
		}

	}

	/**
	 * Processes the end of the tag
	 * 
  	 * @return 
  	 * @exception JspException if a tag processing error occurs
	 */
	public int doEndTag() throws JspException {

		// Clearing at the end of every use keeps attributes such as a user or xsl from leaking
		// into the next page that reuses this instance.
		dropData();
		return EVAL_PAGE;

	}

	/**
	 * Data release
  	 */
	public void release() {

		dropData();

	}

	private void dropData() {

		this.driver = null;
		this.user = null;
		this.password = null;
		this.jndiname = null;
		this.url = null;
		this.xsl = null;
		this.query = null;
		this.params = null;
		this.escape = false;

	}

	/**
	 * Returns the field unchanged when escape is off; otherwise it builds a copy with '<', '&' and
	 * '>' replaced, so "a<b&c" becomes "a&lt;b&amp;c".
	 */
	private String prepareString(String field) {

		if (!escape) {
			return field;
		}

		String escaped = "";
		char fieldChar;

		for (int i = 0; i < field.length(); i++) {

			fieldChar = field.charAt(i);

			if(fieldChar=='<') {

				escaped += "&lt;";

			}else if(fieldChar=='&') {

				escaped += "&amp;";

			}else if(fieldChar=='>') {

				escaped += "&gt;";

			} else {

				escaped += fieldChar;

			}

		}
		return escaped;

	}

}
