/*
 * Static helpers that build SQL literals by string concatenation rather than bound parameters.
 * Strings are wrapped in single quotes with embedded quotes doubled, number text is checked by
 * parsing, and dates are rendered in the millisecond format. The string, number and time helpers
 * return null for null input, while sqlStringFormat returns the literal NULL.
 */
package in.co.torlevia.datastore;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import net.sf.torlevia.util.Utils;

public class SQLUtils {
	public static final String SQL_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";
	public static final String SQL_DATE_WITHOUT_MS_FORMAT = "yyyy-MM-dd HH:mm:ss";

	public static String sqlString(String value) {
		if (value == null)
			return value;
		// escapeBackSlashes already doubles quotes, so it's becomes 'it''s'. The following
		// replaceAll has the replacement \' which regex replacement syntax reads as a plain quote,
		// so it leaves the text as it is.
		return "'" + escapeBackSlashes(value).replaceAll("'", "\\'") + "'";
	}

	// truncates the value to at most length characters before quoting
	public static String sqlString(String value, int length) {
		if (value == null)
			return value;
		// Truncation happens before escaping and quoting. For example, abcdef with length 3 gives
		// 'abc', and doubled quotes can push the result past length.
		if (value.length() > length) {
			value = value.substring(0, length);
		}
		return "'" + escapeBackSlashes(value).replaceAll("'", "\\'") + "'";
	}

	public static String sqlNumber(String value) {
		if (value == null)
			return value;
		// The BigDecimal is built only so that non-numeric text throws NumberFormatException. The
		// original untrimmed value is returned.
		new java.math.BigDecimal(value.trim());
		return value;
	}

	public static String format(Date date) {
		return new SimpleDateFormat(SQL_DATE_FORMAT).format(date);
	}

	public static String sqlStringFormat(java.util.Date date, boolean isOracle) {
		if (date == null)
			return "NULL";
		String dateString = new SimpleDateFormat(SQL_DATE_FORMAT).format(date);
		
		return sqlString(dateString);
	}

	public static String sqlTime(String value) {
		if (value == null)
			return value;
		try {
			// Text that Utils.COMMON_DATE_FORMAT parses is re-rendered with milliseconds, so
			// 2024-01-02 03:04:05 becomes '2024-01-02 03:04:05.000'. Unparseable text such as soon
			// is kept and quoted, with quotes doubled.
			Date parsed = Utils.COMMON_DATE_FORMAT.parse(value);
			return "'" + format(parsed) + "'";
		} catch (ParseException e) {
			return "'" + escapeBackSlashes(value) + "'";
		}
	}

	public static String escapeBackSlashes(String line) {
		if (line == null)
			return null;
		// Only single quotes are doubled; backslashes are left untouched.
		return line.replaceAll("'", "''");
	}

	public static String sqlString(List<String> list) {
		StringBuilder sb = new StringBuilder();
		// Items are joined with commas and no spaces. An empty list gives an empty string, and a
		// null item appends the text null.
		for (int i = 0; i < list.size(); i++) {
			if (i != 0) {
				sb.append(",");
			}
			sb.append(sqlString(list.get(i)));
		}
		return sb.toString();
	}

}
