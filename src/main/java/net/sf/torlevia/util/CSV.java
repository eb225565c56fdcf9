package net.sf.torlevia.util;

/**
 * The separator used when scripts and suites read CSV files (data-driven suites, datasets).
 */
public class CSV {
	private static char separator = ',';

	public static void setSeparator(char c) {
		separator = c;
	}

	public static char getSeparator() {
		return separator;
	}
}
