/*
 * Parses and rebuilds a pipe-separated four-field record of state, last date, md5 and size. Each
 * constructor hands its input to initialize, which fills the typed fields and rebuilds value,
 * putting defaults in place of missing entries. Static helpers parse longs from trimmed text,
 * split strings on '|', and parse dates with a fallback to the current time.
 */
package backend.cloud.io;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;

public class FileInfo {

	private String value = "1|0|0|0";
	private boolean deleted = false;
	/**
	 * timer stays -1 when no date field is present, even though value then shows "0" for that
	 * field.
	 */
	private long timer = -1;
	private String md5 = "";
	private long size = 0;

	public FileInfo(final byte[] bdata) {
		// The bytes are decoded with the platform default charset.
		if (bdata == null)
			initialize(new String[] {});
		else
			initialize(tokenizer(new String(bdata)));
	}
	public FileInfo(final String bdata) {
		if (bdata == null)
			initialize(new String[] {});
		else
			initialize(tokenizer(bdata));
	}
	
	public FileInfo(final String[] data) {
		initialize(data);
	}
	
	// fields: state ("0" = deleted) | last date | md5 | size
	private void	initialize(final String[] data) {
		// For example, {"0","123"} gives deleted true, timer 123, md5 "", size 0 and value
		// "0|123|0|0".
		value = "";
		if (data.length > 0 && data[0] != null) {
			deleted = data[0].equals("0");
			value += data[0];
		} else
			value += "1";
		value += "|";
		if (data.length > 1 && data[1] != null) {
			timer = getLong(data[1]);
			value += data[1];
		} else
			value += "0";
		value += "|";
		if (data.length > 2 && data[2] != null) {
			md5 = data[2];
			value += data[2];
		} else
			value += "0";
		value += "|";
		if (data.length > 3 && data[3] != null) {
			size = getLong(data[3]);
			value += data[3];
		} else
			value += "0";
		}
		
	public long 		getLastDate()		{return timer;}
	public String 	getMD5()				{return md5;}
	public long 		getSize()				{return size;}
		
	public String value() {
		return value;
	}
	
	/**
	 * Text that cannot be parsed is logged and yields 0; " 42 " yields 42.
	 */
	public static long getLong(String val) {
		long valLong = 0;
		try {
			valLong = Long.parseLong(getNumericString(val));
		} catch (Exception ex) {
			System.err.println("parse Long FileInfo err=" + ex.toString());
		}
		return valLong;
	}

	/**
	 * Only spaces are trimmed, not tabs, and null or blank input becomes "0".
	 */
	public static String getNumericString(String val) {
		String val2 = (val != null) ? val : "0";
		while (val2.length() > 0 && val2.charAt(0) == ' ')
			val2 = val2.substring(1);
		while (val2.length() > 0 && val2.charAt(val2.length() - 1) == ' ')
			val2 = val2.substring(0, val2.length() - 1);
		if (val2.length() == 0)
			val2 = "0";
		return val2;
	}
	/**
	 * StringTokenizer skips empty tokens, so "1||abc" yields two tokens, and later fields shift
	 * into earlier positions.
	 */
	public	static	String[] tokenizer(final String value) {
		final StringTokenizer	st = new StringTokenizer(value, "|");
		final	String[]lines = new String[st.countTokens()];
		int counter = 0;
		while (st.hasMoreTokens()) {
			final String token = st.nextToken ();
			lines[counter++] = token;
		}
		return lines;
	}
	public static Date getDateFormat(String value, String strFormat) { 
		final DateFormat format		= new SimpleDateFormat(strFormat);
		// When parsing fails, the date returned is the current time.
		Date date	= new Date();
		try {
			date = format.parse(value);
		} catch (Exception e) {
			System.out.println("Invalid Date Parser Exception ");
			}
		return date;
	}


	
}
