package in.co.torlevia.datastore;

import junit.framework.TestCase;

public class SQLUtilsTest extends TestCase {
	private static final long serialVersionUID = 6328751876187788277L;
}
