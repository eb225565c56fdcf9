package in.co.torlevia.datastore;

import java.util.Arrays;

import junit.framework.TestCase;

public class SQLUtilsTest extends TestCase {
	private static final long serialVersionUID = 6328751876187788277L;

	public void testQuotingAndTimes() {
		// quotes are doubled, null stays null, a list is joined with commas
		assertEquals("'it''s'", SQLUtils.sqlString("it's"));
		assertNull(SQLUtils.sqlString((String) null));
		assertEquals("'abc'", SQLUtils.sqlString("abcdef", 3));
		assertEquals("'a','b'", SQLUtils.sqlString(Arrays.asList("a", "b")));
		// a time in the common format gets milliseconds; other text is passed on quoted
		assertEquals("'2024-01-02 03:04:05.000'", SQLUtils.sqlTime("2024-01-02 03:04:05"));
		assertEquals("'soon'", SQLUtils.sqlTime("soon"));
	}
}
