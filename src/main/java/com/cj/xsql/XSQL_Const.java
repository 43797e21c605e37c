package com.cj.xsql;

/**
 * XSQL tag library constants.  
 */
public interface XSQL_Const {

	/** Boolean type */
	public static final String BOOLEAN_TYPE = "BOOLEAN";

	/** Byte type */
	public static final String BYTE_TYPE = "BYTE";

	/** Date type */
	public static final String DATE_TYPE = "DATE";

	/** Double type */
	public static final String DOUBLE_TYPE = "DOUBLE";

	/** Float type */
	public static final String FLOAT_TYPE = "FLOAT";

	/** Integer type */
	public static final String INT_TYPE = "INT";

	/** Long type */
	public static final String LONG_TYPE = "LONG";

	/** Null type */
	public static final String NULL_TYPE = "NULL";

	/** String type */
	public static final String STRING_TYPE = "STRING";

	/** Time type */
	public static final String TIME_TYPE = "TIME";

	/** Timestamp type */
	public static final String TIMESTAMP_TYPE = "TIMESTAMP";

	/** Array of all existing types */
	public static final String[] TYPES = {
		BOOLEAN_TYPE,
		BYTE_TYPE,
		DATE_TYPE,
		DOUBLE_TYPE,
		FLOAT_TYPE,
		INT_TYPE,
		LONG_TYPE,
		NULL_TYPE,
		STRING_TYPE,
		TIME_TYPE,
		TIMESTAMP_TYPE
	};

}
