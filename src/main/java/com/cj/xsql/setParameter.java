/*
 * Validates one typed value from the tag body and hands it to the enclosing xmlSelect tag, which
 * binds it to its prepared statement later. Attributes set the position, type and a cond flag.
 * doAfterBody checks them, reads and trims the buffered body and calls xmlSelect.setParameter.
 * doEndTag and release restore the defaults so a reused tag instance starts fresh.
 */
package com.cj.xsql;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * This class is used for setting parameter values.
 */
public class setParameter extends BodyTagSupport implements XSQL_Const {

	/**
	 * 1-based index of the placeholder in the query; zero or below is rejected in doAfterBody.
	 */
	private int position = 1;

	private String type = STRING_TYPE;

	private boolean cond = true;

	/**
	 * Sets the condition
	 */
	public void setCond(boolean cond) {
		this.cond = cond;
	}

	/**
	 * Gets the condition
	 */
	public boolean getCond() {
		return cond;
	}

	/**
	 * Sets the position
	 */
	public void setPosition(int position) {
		this.position = position;
	}

	/**
	 * Gets the position
	 */
	public int getPosition() {
		return position;
	}

	/**
	 * Sets the type
	 */
	public void setType(String type) {
		// Upper-casing lets "int" or "Int" match the INT constant in TYPES.
		this.type = type.toUpperCase();
	}

	/**
	 * Gets the type
	 */
	public String getType() {
		return type;
	}

	/**
	 * Evaluate the ending of the setParameter tag, which adds a new parameter to the
	 * xmlSelect ancestor.
	 * 
	 * @return 
	 * @exception JspException if a tag processing error occurs
	 */
	public int doAfterBody() throws JspException {

		xmlSelect ancestor =
			(xmlSelect) findAncestorWithClass(this, xmlSelect.class);

		boolean oktype = false;

		// With cond false the tag contributes nothing and needs no enclosing xmlSelect.
		if (!cond) {
			return SKIP_BODY;
		}

		if (ancestor == null) {
			throw new JspException("Could not find ancestor XSQL");
		}

		for (int i = 0; i < TYPES.length; i++) {
			if (type.equals(TYPES[i])) {
				oktype = true;
				break;
			}
		}

		if (!oktype) {
			throw new JspException("Invalid type :" + type);
		}

		if (position <= 0) {
			throw new JspException("Invalid position: " + position);
		}

		BodyContent body = getBodyContent();

		String param;

		// An empty body yields an empty string, so a STRING parameter binds "" instead of failing
		// here.
		if (body == null) {
			param = "";
		} else {
			param = body.getString();
		}

		// Trimming drops surrounding whitespace, so a body of " 42 \n" is passed on as "42".
		param = param.trim();

		ancestor.setParameter(position, type, param);

		if (body != null) {
			body.clearBody();
		}

		return SKIP_BODY;

	}

	/**
	 * Processes the end of the tag
	 * 
  	 * @return 
  	 * @exception JspException if a tag processing error occurs
	 */
	public int doEndTag() throws JspException {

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

		position = 1;
		type = STRING_TYPE;
		cond = true;

	}

}
