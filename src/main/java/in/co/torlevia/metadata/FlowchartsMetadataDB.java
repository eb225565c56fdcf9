/*
 * Holds one process-wide connection to the flowcharts metadata database and supplies SahiDB with
 * its client, JDBC settings, script name prefix and display name. init must run first. It builds
 * the instance, which opens a DB client and calls createTables with the version timestamp and
 * script path. Later init calls return that instance and ignore their arguments, and getInstance
 * throws until init has run.
 */
package in.co.torlevia.metadata;

import in.co.torlevia.datastore.SahiDB;

import net.sf.torlevia.plugin.DBClient;
import net.sf.torlevia.plugin.PooledDBClient;

public class FlowchartsMetadataDB extends SahiDB {
	private static FlowchartsMetadataDB metaDataDB = null;
	private final String jdbcUrl;
	private final String driverName;
	private final String userName;
	private final String password;
	private final String dbType;
	private DBClient dbClient;
	private final String dbScriptPath;
	/**
	 * Field initializers run before the constructor body, so this flag is true whenever either
	 * constructor builds the client. setPoolingEnabled only changes the flag afterwards and does
	 * not replace dbClient.
	 */
	private boolean isPoolingEnabled = true;

	/**
	 * The connection fields are assigned before getSahiDBClient reads them. The log line prints
	 * driver, URL and user name but not the password.
	 */
	private FlowchartsMetadataDB(String jdbcUrl, String driverName, String userName, String password, String dbType, String dbScriptPath, String versionTimestamp) {
		this.jdbcUrl = jdbcUrl;
		this.driverName = driverName;
		this.userName = userName;
		this.password = password;
		this.dbType = dbType;
		this.dbScriptPath = dbScriptPath;
		this.dbClient = getSahiDBClient(isPoolingEnabled);
		logger.info("Using Database:\ndriverName="+driverName+"\njdbcurl="+this.jdbcUrl+"\nuserName="+userName);
		createTables(versionTimestamp, dbScriptPath);
	}

	/**
	 * Same as the first constructor, but passes minimum pool size, maximum pool size and idle time
	 * to the pooled client. The non-pooled branch ignores these values.
	 */
	private FlowchartsMetadataDB(String jdbcUrl, String driverName, String userName, String password, String dbType, String dbScriptPath, String versionTimestamp, int minPoolSize, int maxPoolSize, int maxIdleTime) {
		this.jdbcUrl = jdbcUrl;
		this.driverName = driverName;
		this.userName = userName;
		this.password = password;
		this.dbType = dbType;
		this.dbScriptPath = dbScriptPath;
		this.dbClient = getSahiDBClient(isPoolingEnabled, minPoolSize, maxPoolSize, maxIdleTime);
		logger.info("Using Database:\ndriverName="+driverName+"\njdbcurl="+this.jdbcUrl+"\nuserName="+userName);
		createTables(versionTimestamp, dbScriptPath);
	}

	/**
	 * Creates the single instance with default pool settings on first use. If either init overload
	 * has already run, the existing instance is returned unchanged, so different settings in a
	 * later call have no effect.
	 */
	public static FlowchartsMetadataDB init(String jdbcUrl, String driverName, String userName, String password, String dbType, String dbScriptPath, String versionTimestamp) {
		if (metaDataDB == null) {
			metaDataDB = new FlowchartsMetadataDB(jdbcUrl, driverName, userName, password, dbType, dbScriptPath, versionTimestamp);
		}
		return metaDataDB;
	}

	public static FlowchartsMetadataDB init(String jdbcUrl, String driverName, String userName, String password, String dbType, String dbScriptPath, String versionTimestamp, int minPoolSize, int maxPoolSize, int maxIdleTime) {
		if (metaDataDB == null) {
			metaDataDB = new FlowchartsMetadataDB(jdbcUrl, driverName, userName, password, dbType, dbScriptPath, versionTimestamp, minPoolSize, maxPoolSize, maxIdleTime);
		}
		return metaDataDB;
	}

	public static FlowchartsMetadataDB getInstance() {
		if (metaDataDB != null) {
			return metaDataDB;
		} else {
			throw new RuntimeException("FlowchartsMetadataDB connection object is not initialized.");
		}
	}

	/**
	 * Picks a pooled or plain DBClient from the flag argument; both are built from the stored
	 * driver, URL and credentials.
	 */
	private DBClient getSahiDBClient(boolean isPoolingEnabled){
		if(isPoolingEnabled){
			logger.info("Using Connection Pool");
 			return new PooledDBClient(driverName, jdbcUrl, userName, password);
		}else{
			logger.info("NOT Using Connection Pool");
			return new DBClient(driverName, jdbcUrl, userName, password);
		}
	}

	private DBClient getSahiDBClient(boolean isPoolingEnabled, int minPoolSize, int maxPoolSize, int maxIdleTime){
		if(isPoolingEnabled){
			logger.info("Using Connection Pool");
			return new PooledDBClient(driverName, jdbcUrl, userName, password, minPoolSize, maxPoolSize, maxIdleTime);
		}else{
			logger.info("NOT Using Connection Pool");
			return new DBClient(driverName, jdbcUrl, userName, password);
		}
	}

	@Override
	protected DBClient getDBClient() {
		return this.dbClient;
	}
	
	@Override
	protected  String getDBJdbcURL() {
		return this.jdbcUrl;
	}
	
	@Override
	protected String getDBDriverName() {
		return this.driverName;
	}

	@Override
	protected String getDBUserName() {
		return this.userName;
	}

	@Override
	protected String getDBPassword() {
		return this.password;
	}

	/**
	 * Overridden with an empty body, so no default users are created for this database.
	 */
	@Override
	protected void createDefaultUsers() {
	}

	@Override
	public String dbScriptName() {
		return "create_fc_metadata_tables_";
	}

	@Override
	public String dbNameForMessage() {
		return "flowcharts_metadata";
	}

	@Override
	public String getDBType() {
		return dbType;
	}

	public void setPoolingEnabled(boolean poolingEnabled){
		this.isPoolingEnabled = poolingEnabled;
	}
}
