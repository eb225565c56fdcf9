package in.co.torlevia.datastore;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.logging.Logger;

import net.sf.torlevia.util.Utils;

public class SahiDbUpgrader {
	private static final Logger logger = Logger.getLogger(SahiDbUpgrader.class.getName());

	public static ArrayList<String> getSqlQueries(String sqlFileName, int dbVersion, String versionFromDB) {
		String fullQuery = Utils.readFileAsString(sqlFileName);
		ArrayList<String> sqlQueries = new ArrayList<String>();
		sqlQueries = getSqlQueriesFromFileContent(fullQuery, dbVersion, versionFromDB);
		return sqlQueries;
	}

	public static ArrayList<String> getSqlQueriesFromFileContent(String sqlFileContent, int dbVersion, String versionFromDB) {
		versionFromDB = versionFromDB.trim();
		ArrayList<String> sqlQueries = new ArrayList<String>();
		boolean isAcceptedQuery = false;
		// Line endings are normalised first so that each line is split out once. Blank lines and
		// lines holding only / are ignored and never counted.
		String[] querys = sqlFileContent.replaceAll("\r\n", "\n").replaceAll("\r", "\n").split("\n");
		int queryCount = 0;
		for (int i = 0; i < querys.length; i++) {
			String query = querys[i].trim();
			if ("".equals(query) || "/".equals(query))
				continue;
			// In counting mode markers are neither counted nor returned. With dbVersion 3, the
			// fourth statement line and every later one are accepted.
			if (dbVersion != -1) {
				if (query.startsWith("/*"))
					continue;
				queryCount++;
				if (queryCount > dbVersion) {
					isAcceptedQuery = true;
				}
			} else if (!"".equals(versionFromDB)) {
				// Once one marker's date is after versionFromDB, acceptance stays on, later
				// markers are skipped without parsing, and every following statement is returned.
				if (query.startsWith("/*")) {
					if (isAcceptedQuery)
						continue;
					Date dateFromDB = getDateFromString(versionFromDB);
					Date dateFromComment = getVersionNumberFromComment(query);
					if (dateFromComment.after(dateFromDB)) {
						isAcceptedQuery = true;
					}
					continue;
				}
			} else {
				isAcceptedQuery = true;
			}
			if (!query.startsWith("/*") && isAcceptedQuery) {
				// A trailing semicolon is removed before the statement is returned.
				if (query.length() > 0 && query.endsWith(";")) {
					query = query.substring(0, query.length() - 1);
				}
				sqlQueries.add(query);
			}
		}
		return sqlQueries;
	}

	private static Date getVersionNumberFromComment(String comment) {
		comment = comment.toUpperCase();
		// The date is the text between the word VERSION and the first #, taken after upper-casing
		// and trimmed.
		String versionSt = comment.substring(comment.indexOf("VERSION") + "VERSION".length(), comment.indexOf("#")).trim();
		return getDateFromString(versionSt);
	}

	private static Date getDateFromString(String dateSt) {
		// Parses yyyy-MM-dd HH:mm:ss text. When parsing fails it logs the stack trace and returns
		// null.
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = null;
		try {
			date = df.parse(dateSt);
		} catch (ParseException e) {
			logger.warning(Utils.getStackTraceString(e));
		}
		return date;
	}
};
