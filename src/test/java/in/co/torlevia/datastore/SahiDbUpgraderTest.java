/*
 * JUnit tests for how SahiDbUpgrader splits upgrade SQL into statements. Three tests pass an
 * in-memory script with VERSION comment headers and check which statements are kept for a given
 * number and version string, with trailing semicolons and surrounding whitespace removed. The last
 * test reads the SQL files under config/db/ and checks that each dbVersion update sits at the
 * position matching its number. Configuration is initialised once in a static block so that the
 * config path can be resolved.
 */
package in.co.torlevia.datastore;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import junit.framework.TestCase;

import net.sf.torlevia.config.Configuration;

public class SahiDbUpgraderTest extends TestCase{
	private static final long serialVersionUID = 888165811418926373L;
	/**
	 * The three VERSION blocks hold three, one and one statements; the lone '/' line and the blank
	 * or tab-only lines must not become statements.
	 */
	private String sampleSql = 
			"/* VERSION 2013-07-16 14:53:03 # 5.0.7 */\n\t\n"+
			"ALTER TABLE SUITEREPORTS CHANGE ENDTIME ENDTIME DATETIME;\n "+
			"\nALTER TABLE SUITEREPORTS CHANGE STARTTIME STARTTIME DATETIME;"+
			"\nALTER TABLE STEPREPORTS CHANGE MESSAGETIMESTAMP MESSAGETIMESTAMP DATETIME;"+
			"\n/* VERSION 2013-07-23 17:01:47 # 5.0.8 */\n"+
			"\nCREATE INDEX QUERYLOG_LAUNCHERID ON QUERYLOG (LAUNCHERID);\t\n"+
			"\n/* VERSION 2013-12-02 17:00:15 # 5.1.0 */\n"+
			"\n/\nALTER TABLE SCRIPTREPORTS ADD SCRIPTARGS VARCHAR(5000); ";
	
	static{
		Configuration.init();
	}
	
	public void testGetSqlQueriesWithDbVersion(){
		// With number 2 and the second header's timestamp, the expected result is three
		// statements: the first block's third statement and both later blocks.
		ArrayList<String> sqlQueries = SahiDbUpgrader.getSqlQueriesFromFileContent(sampleSql, 2, "2013-07-23 17:01:47");
		assertEquals(3, sqlQueries.size());
		assertEquals("ALTER TABLE STEPREPORTS CHANGE MESSAGETIMESTAMP MESSAGETIMESTAMP DATETIME", sqlQueries.get(0));
		assertEquals("CREATE INDEX QUERYLOG_LAUNCHERID ON QUERYLOG (LAUNCHERID)", sqlQueries.get(1));		
		assertEquals("ALTER TABLE SCRIPTREPORTS ADD SCRIPTARGS VARCHAR(5000)", sqlQueries.get(2));		
	}
	
	public void testGetSqlQueriesWithVersionNo(){
		// With -1 and that same timestamp, only the block after the matching header is kept, so
		// the matching block's own CREATE INDEX is skipped and one statement remains.
		ArrayList<String> sqlQueries = SahiDbUpgrader.getSqlQueriesFromFileContent(sampleSql, -1, "2013-07-23 17:01:47");
		assertEquals(1, sqlQueries.size());
		assertEquals("ALTER TABLE SCRIPTREPORTS ADD SCRIPTARGS VARCHAR(5000)", sqlQueries.get(0));		
	}
	
	public void testGetSqlQueriesWithoutDbVersionAndVersionNo(){
		// A blank version string with -1 returns all five statements in order, which shows that
		// the header comments and the '/' line are dropped.
		ArrayList<String> sqlQueries = SahiDbUpgrader.getSqlQueriesFromFileContent(sampleSql, -1, " ");
		assertEquals(5, sqlQueries.size());
		assertEquals("ALTER TABLE SUITEREPORTS CHANGE ENDTIME ENDTIME DATETIME", sqlQueries.get(0));
		assertEquals("ALTER TABLE SUITEREPORTS CHANGE STARTTIME STARTTIME DATETIME", sqlQueries.get(1));
		assertEquals("ALTER TABLE STEPREPORTS CHANGE MESSAGETIMESTAMP MESSAGETIMESTAMP DATETIME", sqlQueries.get(2));
		assertEquals("CREATE INDEX QUERYLOG_LAUNCHERID ON QUERYLOG (LAUNCHERID)", sqlQueries.get(3));		
		assertEquals("ALTER TABLE SCRIPTREPORTS ADD SCRIPTARGS VARCHAR(5000)", sqlQueries.get(4));		
	}
	
	public void testUpdateDBVersionNumber(){
		String reportSQLFilePrefix = "create_report_tables_";
		String metadataSQLFilePrefix = "create_metadata_tables_";
		String sqlDir = Configuration.getAbsolutePath("config/db/");
		final ArrayList<File> sqlFiles = new ArrayList<File>();
		File directory = new File(sqlDir);
		// The filter collects matching files itself; the returned array is not used
		directory.listFiles(new FileFilter() {
			public boolean accept(File pathname) {
				// The prefix locals are read inside the anonymous class, which the compiler allows
				// because they are effectively final.
				if (pathname.getName().startsWith(reportSQLFilePrefix) || pathname.getName().startsWith(metadataSQLFilePrefix)) {
					sqlFiles.add(pathname);
				}
				return false;
			}
		});
		
		// Exactly six report and metadata SQL files must exist in the config directory; adding or
		// removing one fails this check.
		assertEquals(6, sqlFiles.size());
		String pattern1 = "UPDATE SAHIINFO SET SAHIVALUE = '";
		for (int i = 0; i < sqlFiles.size(); i++) {
			File sqlFile = sqlFiles.get(i);
			String sqlFileName = sqlFile.getAbsolutePath();
			// Each file is split with -1 and an empty version string, and its statements are then
			// scanned by index.
			ArrayList<String> sqlQueries = SahiDbUpgrader.getSqlQueries(sqlFileName, -1, "");
			for (int j = 0; j < sqlQueries.size(); j++) {
				String sql = sqlQueries.get(j);
				if(sql.startsWith(pattern1)){
					int dbVersion = getDBVersionFromUpdateQuery(sql);
					// A dbVersion update must sit where its number equals its index plus one; for
					// example, value 3 must be the third statement of its file.
					assertEquals(j+1, dbVersion);
				}
			}
		}
		
		
		
	}

	/**
	 * Returns the integer between the fixed prefix and the dbVersion WHERE clause, or -1 when the
	 * prefix or clause is absent or the text is not an integer; for example, a quoted 7 gives 7.
	 */
	private int getDBVersionFromUpdateQuery(String sqlQuery){
		String pattern1 = "UPDATE SAHIINFO SET SAHIVALUE = '";
		if(!sqlQuery.startsWith(pattern1)){
			return -1;
		}
		String pattern2 = "' WHERE SAHIKEY = 'dbVersion'";
		// Both fixed parts are quoted so their apostrophes and spaces match literally, and the
		// lazy group stops at the first closing clause.
		Matcher m = Pattern.compile(Pattern.quote(pattern1) + "(.*?)" + Pattern.quote(pattern2)).matcher(sqlQuery);
		if (m.find()) {
		   String match = m.group(1);
		   try{
		   return Integer.parseInt(match);
		   }catch (NumberFormatException nfe){
		   	return -1;
		   }
		}
		return -1;
	}
}
