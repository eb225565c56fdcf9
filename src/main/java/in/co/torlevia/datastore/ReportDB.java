/*
 * Hands the reports database's settings to SahiDB through one shared instance. The private
 * constructor reads the report.db.* keys once, builds a pooled client and then calls createTables
 * with the version timestamp and the absolute config/db/ folder. After that, the overrides return
 * the stored values or fixed strings.
 */
package in.co.torlevia.datastore;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.plugin.DBClient;
import net.sf.torlevia.plugin.PooledDBClient;

/**
 * Database of run results (nodes of distributed runs, queries logged by nodes). Its connection
 * comes from the report.db.* settings; tables are created or upgraded from
 * config/db/create_report_tables_<type>.sql on first use.
 */
public class ReportDB extends SahiDB {
	private static ReportDB reportDB = null;
	private final String dbType;
	private final String jdbcUrl;
	private final String driverName;
	private final String userName;
	private final String password;
	private final DBClient dbClient;

	private ReportDB() {
		dbType = Configuration.getPropertyByKey("report.db.type");
		driverName = Configuration.getPropertyByKey("report.db.driver");
		String url = Configuration.getPropertyByKey("report.db.url");
		// A null or whitespace-only URL selects H2. With base dir /opt/app the result is
		// jdbc:h2:/opt/app/userdata/database/reportdb. A non-blank URL is used untrimmed.
		jdbcUrl = url == null || url.trim().isEmpty() ? "jdbc:h2:" + Configuration.getAbsolutePath("userdata/database/reportdb") : url;
		userName = Configuration.getPropertyByKey("report.db.user");
		password = Configuration.getPropertyByKey("report.db.password");
		dbClient = new PooledDBClient(driverName, jdbcUrl, userName, password);
		// Every field is assigned before this call, so the getters already return their final
		// values while it runs.
		createTables(Configuration.getVersionTimeStamp(), Configuration.getAbsolutePath("config/db/"));
	}

	/**
	 * Synchronized so that concurrent first callers cannot both run the constructor and its
	 * createTables call.
	 */
	public static synchronized ReportDB getInstance() {
		if (reportDB == null) {
			reportDB = new ReportDB();
		}
		return reportDB;
	}

	@Override
	protected DBClient getDBClient() {
		return dbClient;
	}

	@Override
	protected String getDBJdbcURL() {
		return jdbcUrl;
	}

	@Override
	protected String getDBDriverName() {
		return driverName;
	}

	@Override
	protected String getDBUserName() {
		return userName;
	}

	@Override
	protected String getDBPassword() {
		return password;
	}

	@Override
	protected void createDefaultUsers() {
	}

	@Override
	public String dbScriptName() {
		return "create_report_tables_";
	}

	@Override
	public String dbNameForMessage() {
		return "reports";
	}

	@Override
	public String getDBType() {
		return dbType;
	}
}
