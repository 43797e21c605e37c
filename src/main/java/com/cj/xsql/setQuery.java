/*
 * Reads the SQL text from the tag body and stores it on the enclosing xmlSelect tag, which
 * prepares and runs it when its own body ends. A missing, null or blank body is rejected, so
 * xmlSelect never receives an empty query from here.
 */
package com.cj.xsql;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * This class is used for setting SQL query.
 */
public class setQuery extends BodyTagSupport {

	/**
	 * Evaluate the ending of the setQuery tag, which sets the SQL query of the
	 * xmlSelect ancestor.
	 * 
	 * @return 
	 * @exception JspException if a tag processing error occurs
	 */
	public int doAfterBody() throws JspException {

		xmlSelect ancestor =
			(xmlSelect) findAncestorWithClass(this, xmlSelect.class);

		if (ancestor == null) {
			throw new JspException("Could not find ancestor XSQL");
		}

		BodyContent body = getBodyContent();

		if (body == null) {
			throw new JspException("Empty SQL query");
		}

		String query = body.getString();

		if (query == null) {
			throw new JspException("Empty SQL query");
		}

		// A whitespace-only body trims to length zero and is caught below.
		query = query.trim();

		if (query.length() == 0) {
			throw new JspException("Empty SQL query");
		}

		ancestor.setQuery(query);

		body.clearBody();

		return SKIP_BODY;

	}

}
