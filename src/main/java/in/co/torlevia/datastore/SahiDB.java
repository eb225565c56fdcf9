/*
 * Abstract database layer: subclasses supply the DBClient, connection settings, database type and
 * script name, and every query here goes through getDBClient(). createTables brings the schema up
 * to date from version markers kept in SAHIINFO. It asks SahiDbUpgrader for the statements still
 * to run from the type-specific SQL file, executes them in order while advancing a dbVersion
 * counter, then seeds default users. The select helpers reshape DBClient results, whose row 0
 * holds column labels and later rows hold data.
 */
package in.co.torlevia.datastore;

import in.co.torlevia.distributed.ScriptInfo;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import net.sf.torlevia.plugin.DBClient;
import net.sf.torlevia.util.Utils;

public abstract class SahiDB {
    protected static final Logger logger = Logger.getLogger(SahiDB.class.getName());

    protected abstract DBClient getDBClient();

    protected abstract String getDBJdbcURL();

    protected abstract String getDBDriverName();

    protected abstract String getDBUserName();

    protected abstract String getDBPassword();

    protected void createTables(String versionTimestamp, String sqlFilesDir) {
        logger.info("Check tables version");
        // The upgrade file is the script name followed by the database type and .sql, looked up in
        // sqlFilesDir.
        String sqlFilePath = Utils.concatPaths(sqlFilesDir, dbScriptName() + getDBType() + ".sql");

        long start = System.currentTimeMillis();
        String versionFromDB = "";
        boolean versionExistsInDB = true;
        // dbVersion is the number of file statements already applied, or -1 when SAHIINFO has no
        // readable integer dbVersion row.
        int dbVersion = getDbVersion();

        try {
            // The value sits at index 1 because row 0 is the label row. An empty result throws and
            // is treated like a missing versionNo.
            ArrayList<ArrayList<String>> result = selectSQLRaw("SELECT SAHIVALUE FROM SAHIINFO WHERE SAHIKEY='versionNo'");
            versionFromDB = result.get(1).get(0);
        } catch (Exception e) {
            versionExistsInDB = false;
        }
        String dbType = getDBType();
        // Fallback for SAHIINFO tables using KEY/VALUE columns. KEY is quoted in each dialect's
        // own style: brackets for mssql, double quotes for oracle and postgresql, backticks
        // otherwise.
        if (!versionExistsInDB) {
            try {
                ArrayList<ArrayList<String>> result;
                if ("mssql".equals(dbType)) {
                    result = selectSQLRaw("select VALUE from SAHIINFO where [KEY]='versionNo'");
                } else if ("oracle".equals(dbType) || "postgresql".equals(dbType)) {
                    result = selectSQLRaw("select VALUE from SAHIINFO where \"KEY\"='versionNo'");
                } else {
                    result = selectSQLRaw("select VALUE from SAHIINFO where `KEY`='versionNo'");
                }
                versionFromDB = result.get(1).get(0);
            } catch (Exception e) {
                versionExistsInDB = false;
            }
        }
        // When neither versionNo lookup succeeded, no dbVersion counter exists and SAHIINFO is
        // present, the method logs and stops without upgrading or creating users. h2 and oracle
        // are exempt from this stop and go on to the upgrade.
        if (!versionExistsInDB && (dbVersion == -1 && !"h2".equalsIgnoreCase(dbType) && !"oracle".equalsIgnoreCase(dbType)) && doesTableExist("SAHIINFO")) {
            logger.info("Your database is not at the current version. You may need to manually update your database.");
            return;
        }
        logger.info("versionFromDB=" + versionFromDB);
        String version = versionTimestamp;
        logger.info("version=" + version);
        // Statements run only when the stored timestamp differs from versionTimestamp. An equal
        // value skips straight to createDefaultUsers.
        if (!version.equals(versionFromDB)) {
            logger.info("Updating tables structures.");
            // SahiDbUpgrader uses dbVersion when it is not -1, otherwise versionFromDB, otherwise
            // returns every statement in the file.
            ArrayList<String> sqlQueries = SahiDbUpgrader.getSqlQueries(sqlFilePath, dbVersion, versionFromDB);
            for (int i = 0; i < sqlQueries.size(); i++) {
                String sqlQuery = sqlQueries.get(i);
                String error = executeSQL(sqlQuery);
                // The first failing statement ends the method. Later statements, the versionNo
                // write and createDefaultUsers are all skipped, and the dbVersion counter keeps
                // the count of statements that succeeded.
                if (error != null) {
                    logger.info("-----------------------------------------------");
                    logger.info("Error in Sql Query.\n" + sqlQuery + "\n" + error);
                    logger.info("-----------------------------------------------");
                    return;
                } else {
                    // The counter is re-read after each statement because a file statement may
                    // itself create or set the dbVersion row. After a statement that does not
                    // write dbVersion it is raised by one, so 40 becomes 41. After one that does
                    // write it, and the counter equals the per-type value, the missing-column
                    // repair runs.
                    int currentDbVersion = getDbVersion();
                    if (currentDbVersion != -1) {
                        boolean isDBVersionInsertOrUpdateQuery = isDbVersionInsertOrUpdateQuery(sqlQuery);
                        if (!isDBVersionInsertOrUpdateQuery) {
                            currentDbVersion = currentDbVersion + 1;
                            String sql = "UPDATE SAHIINFO SET SAHIVALUE = '" + currentDbVersion + "' WHERE SAHIKEY='dbVersion'";
                            executeSQL(sql);
                        } else if (isDBVersionInsertOrUpdateQuery && (currentDbVersion == getDBVersionToRunMissingQueryInV11008(dbType))) {  //to fix missing columns added in Sahi V1.1.008
                            fixForMissingColumnsInV11008(dbType);
                        }
                    }
                }
            }
            // versionNo is inserted when neither lookup found it, otherwise updated, so the stored
            // timestamp matches versionTimestamp after a full run.
            if (!versionExistsInDB) {
                executeSQL("INSERT INTO SAHIINFO (SAHIKEY,SAHIVALUE) VALUES ('versionNo','" + version + "')");
            } else {
                executeSQL("UPDATE SAHIINFO SET SAHIVALUE='" + version + "' WHERE SAHIKEY='versionNo'");
            }
        } else {
            logger.info("At current version. No changes were done.");
        }
        createDefaultUsers();

        try {
            // Logs the whole SAHIINFO table as a final check; a failure here only logs a message.
            logger.info(selectSQL("select * from SAHIINFO"));
            logger.info("Finished preparing " + dbNameForMessage() + " tables: " + (System.currentTimeMillis() - start) + "ms");
        } catch (Exception e) {
            logger.info("Still could not get version info");
        }

    }

    /**
     * Adds NODEREPORTS.NODEREPORTID (except on h2) and STEPREPORTS.MESSAGESUBTYPE only when a
     * metadata lookup does not find the column, so it can run against a schema that already has
     * either. Any exception from a lookup or ALTER is caught and ignored, and the column is then
     * left as it was.
     */
    private void fixForMissingColumnsInV11008(String dbType) {
        String dbName = "";
        String sqlSubWhereClauseToCheckColumnExists = "";
        // Oracle's USER_TAB_COLUMNS is already scoped to the current user, so oracle gets no
        // database name and no prefix. For other types the prefix ends in AND so the table and
        // column conditions can follow it directly.
        if (!"oracle".equalsIgnoreCase(dbType)) {
            dbName = getDBName(dbType);
            sqlSubWhereClauseToCheckColumnExists = getSqlSubWhereClauseToCheckColumnExists(dbType, dbName);
        }
        if (!"h2".equalsIgnoreCase(dbType)) { //how to add NODEREPORTID in NODEREPORTS of h2
            String nodereportidQuery = getAddNodeReportIdQuery(dbType);
            String sqlSubWhereClauseToCheckNodeReportId = "UPPER(TABLE_NAME) = 'NODEREPORTS' AND UPPER(COLUMN_NAME) = 'NODEREPORTID'";
            String sqlQueryToCheckNodeReportId = "SELECT * FROM INFORMATION_SCHEMA.COLUMNS WHERE " + sqlSubWhereClauseToCheckColumnExists + sqlSubWhereClauseToCheckNodeReportId;
            if ("oracle".equalsIgnoreCase(dbType)) {
                sqlQueryToCheckNodeReportId = "SELECT * FROM USER_TAB_COLUMNS WHERE " + sqlSubWhereClauseToCheckNodeReportId;
            }
            try {
                ArrayList<ArrayList<String>> nodeReportIdList = selectAs2DList(sqlQueryToCheckNodeReportId);
                // Row 0 is the label row, so a size above 1 means at least one matching column
                // row.
                boolean isNodereportidExists = nodeReportIdList.size() > 1;
                System.out.println("isNodereportidExists = " + isNodereportidExists);
                if (!isNodereportidExists) {
                    executeSQL(nodereportidQuery);
                }
            } catch (Exception e) {
            }
        }

        String messageSubTypeQuery = getAddMessageSubTypeQuery(dbType);
        String sqlSubWhereClauseToCheckMessageSubType = "UPPER(TABLE_NAME) = 'STEPREPORTS' AND UPPER(COLUMN_NAME) = 'MESSAGESUBTYPE'";
        String sqlQueryToCheckMessageSubTypeQuery = "SELECT * FROM INFORMATION_SCHEMA.COLUMNS WHERE " + sqlSubWhereClauseToCheckColumnExists + sqlSubWhereClauseToCheckMessageSubType;
        if ("oracle".equalsIgnoreCase(dbType)) {
            sqlQueryToCheckMessageSubTypeQuery = "SELECT * FROM USER_TAB_COLUMNS WHERE " + sqlSubWhereClauseToCheckMessageSubType;
        }
        try {
            ArrayList<ArrayList<String>> messageSubTypeList = selectAs2DList(sqlQueryToCheckMessageSubTypeQuery);
            boolean isMessageSubTypeExists = messageSubTypeList.size() > 1;
            System.out.println("isMessageSubTypeExists = " + isMessageSubTypeExists);
            if (!isMessageSubTypeExists) {
                executeSQL(messageSubTypeQuery);
            }
        } catch (Exception e) {
        }
    }

    /**
     * h2 and unknown types get an empty string. Oracle uses VARCHAR2 and postgresql needs the
     * COLUMN keyword.
     */
    private String getAddNodeReportIdQuery(String dbType) {
        String nodereportidQuery = "";
        if ("mysql".equalsIgnoreCase(dbType) || "mssql".equalsIgnoreCase(dbType)) {
            nodereportidQuery = "ALTER TABLE NODEREPORTS ADD NODEREPORTID VARCHAR(255)";
        } else if ("oracle".equalsIgnoreCase(dbType)) {
            nodereportidQuery = "ALTER TABLE NODEREPORTS ADD NODEREPORTID VARCHAR2(255)";
        } else if ("postgresql".equalsIgnoreCase(dbType)) {
            nodereportidQuery = "ALTER TABLE NODEREPORTS ADD COLUMN NODEREPORTID VARCHAR(255)";
        }
        return nodereportidQuery;
    }

    /**
     * Only h2 uses IF NOT EXISTS, because for h2 the metadata check in the caller uses
     * TABLE_CATALOG. Unknown types get an empty string.
     */
    private String getAddMessageSubTypeQuery(String dbType) {
        String messageSubTypeQuery = "";
        if ("h2".equalsIgnoreCase(dbType)) {
            messageSubTypeQuery = "ALTER TABLE STEPREPORTS ADD IF NOT EXISTS MESSAGESUBTYPE VARCHAR(255)";
        }
        if ("mysql".equalsIgnoreCase(dbType) || "mssql".equalsIgnoreCase(dbType)) {
            messageSubTypeQuery = "ALTER TABLE STEPREPORTS ADD MESSAGESUBTYPE VARCHAR(255)";
        }
        if ("oracle".equalsIgnoreCase(dbType)) {
            messageSubTypeQuery = "ALTER TABLE STEPREPORTS ADD MESSAGESUBTYPE VARCHAR2(255)";
        }
        if ("postgresql".equalsIgnoreCase(dbType)) {
            messageSubTypeQuery = "ALTER TABLE STEPREPORTS ADD COLUMN MESSAGESUBTYPE VARCHAR(255)";
        }
        return messageSubTypeQuery;
    }

    /**
     * h2, mssql and postgresql match TABLE_CATALOG, and mysql matches TABLE_SCHEMA, against the
     * current database name. Other types get an empty prefix.
     */
    private String getSqlSubWhereClauseToCheckColumnExists(String dbType, String dbName) {
        String whereClause = "";
        if ("h2".equalsIgnoreCase(dbType) || "mssql".equalsIgnoreCase(dbType) || "postgresql".equalsIgnoreCase(dbType)) {
            whereClause = "TABLE_CATALOG='" + dbName + "' AND ";
        } else if ("mysql".equalsIgnoreCase(dbType)) {
            whereClause = "TABLE_SCHEMA='" + dbName + "' AND ";
        }
        return whereClause;
    }

    /**
     * Gives, per database type, the dbVersion counter value at which the missing-column repair
     * runs. Keys are lower-case and matched exactly, and the result is unboxed to int.
     */
    private int getDBVersionToRunMissingQueryInV11008(String dbType) {
        HashMap<String, Integer> missingQueryMap = new HashMap<String, Integer>();
        missingQueryMap.put("h2", 153);
        missingQueryMap.put("mysql", 153);
        missingQueryMap.put("mssql", 150);
        missingQueryMap.put("oracle", 153);
        missingQueryMap.put("postgresql", 110);
        return missingQueryMap.get(dbType);
    }

    /**
     * Picks the dialect's current-database function; sql stays null for types not listed.
     * selectSingleValue returns null when the query fails or does not return exactly one cell.
     */
    private String getDBName(String dbType) {
        String name = "";
        String sql = null;
        if ("h2".equalsIgnoreCase(dbType) || "mysql".equalsIgnoreCase(dbType)) {
            sql = "SELECT DATABASE()";
        } else if ("mssql".equalsIgnoreCase(dbType)) {
            sql = "SELECT DB_NAME()";
        } else if ("postgresql".equalsIgnoreCase(dbType)) {
            sql = "SELECT current_database()";
        }
        name = selectSingleValue(sql);
        return name;
    }

    protected abstract void createDefaultUsers();

    public abstract String dbScriptName();

    public abstract String dbNameForMessage();

    public abstract String getDBType();

    /**
     * Existence is inferred only from whether a count query on the table runs without throwing.
     */
    private boolean doesTableExist(String tableName) {
        boolean exists = false;
        try {
            String sql = "SELECT count(*) FROM " + tableName;
            selectSQLRaw(sql);
            exists = true;
        } catch (Exception e) {
        }
        return exists;
    }

    /**
     * A statement counts as writing dbVersion when it contains SAHIKEY and SAHIVALUE in any case
     * and dbVersion in exact case. For example, UPDATE SAHIINFO SET SAHIVALUE='12' WHERE
     * SAHIKEY='dbVersion' matches.
     */
    private boolean isDbVersionInsertOrUpdateQuery(String sqlQuery) {
        if (sqlQuery.toUpperCase().contains("SAHIKEY") && sqlQuery.toUpperCase().contains("SAHIVALUE") && sqlQuery.contains("dbVersion")) {
            return true;
        }
        return false;
    }

    /**
     * Any failure, such as a query error, no data row or a non-integer value, yields -1. Callers
     * treat -1 as having no dbVersion counter.
     */
    private int getDbVersion() {
        int dbVersion = -1;
        try {
            ArrayList<ArrayList<String>> dbVersionResult = selectSQLRaw("SELECT SAHIVALUE FROM SAHIINFO WHERE SAHIKEY='dbVersion'");
            dbVersion = Integer.parseInt(dbVersionResult.get(1).get(0));
        } catch (Exception e) {
            dbVersion = -1;
        }
        return dbVersion;
    }

    public String executeSQL(String sql) {
        return getDBClient().execute(sql);
    }

    /** sql with "?" placeholders, filled with params in order. */
    public String executeSQL(String sql, Object... params) {
        return getDBClient().execute(sql, params);
    }

    public List<String> executeBatched(List<String> queries) {
        return getDBClient().executeBatched(queries);
    }

    private ArrayList<ArrayList<String>> selectSQLRaw(String sql) throws Exception {
        return getDBClient().getResult(sql);
    }

    public String selectSQL(String sql) {
        return getDBClient().select(sql);
    }

    public ArrayList<ArrayList<String>> selectAs2DList(String sql) throws Exception {
        return getDBClient().getResult(sql);
    }

    /**
     * The entries in map are in the same sequence as in the SQL.
     * All entries are as string. If a value is a number then get it like this:
     * int val = Integer.parseInt(map.get(key));
     */
    public ArrayList<LinkedHashMap<String, String>> selectAsMapList(String sql) throws Exception {
        return getDBClient().getResultMap(sql);
    }

    /**
     * Takes the first column of each data row, skipping label row 0. Duplicates collapse and order
     * is not kept.
     */
    public Set<String> selectAsSet(String sql) throws Exception {
        ArrayList<ArrayList<String>> result = getDBClient().getResult(sql);
        Set<String> set = new HashSet<String>();
        for (int i = 1; i < result.size(); i++) {
            set.add(result.get(i).get(0));
        }
        return set;
    }

    /**
     * Unlike selectAsSet this starts at row 0, so the first element is the first column's label,
     * followed by that column's value from each data row.
     */
    public ArrayList<String> selectAs1DList(String sql) throws Exception {
        ArrayList<ArrayList<String>> result = getDBClient().getResult(sql);
        ArrayList<String> list = new ArrayList<String>();
        for (int i = 0; i < result.size(); i++) {
            list.add(result.get(i).get(0));
        }
        return list;
    }

    public String selectAsXMLFragment(String sql, String enclosingRowTag, boolean isTestcaseWiseReportsEnabled) throws ClassNotFoundException, SQLException {
        // The third DBClient argument is always true on this path.
        String xml = getDBClient().selectAsXMLFragment(sql, enclosingRowTag, true, isTestcaseWiseReportsEnabled);
        return xml;
    }

    public String selectAsXMLFragment(String sql, String enclosingRowTag) throws ClassNotFoundException, SQLException {
        // Defaults isTestcaseWiseReportsEnabled to false.
        return selectAsXMLFragment(sql, enclosingRowTag, false);
    }

    public static void touch() {}

    public void executeAndLogSQL(String sql, ScriptInfo scriptInfo) {
        // On the master the statement runs directly. Elsewhere it is stored as quoted text with
        // the launcher id in QUERYLOG instead of being executed here.
        if (scriptInfo.isMaster()) {
            executeSQL(sql);
        } else {
            String logSQL = "insert into QUERYLOG (sqlquery, launcherId) values (" + SQLUtils.sqlString(sql) + ", " + SQLUtils.sqlString(scriptInfo.getLauncherId()) + ")";
            executeSQL(logSQL);
        }
    }

    /**
     * Returns null when the query throws (after logging the stack trace), when there is no data
     * row, or when the first data row does not have exactly one column. Otherwise it returns that
     * single cell.
     */
    public String selectSingleValue(String sql) {
        ArrayList<ArrayList<String>> res;
        try {
            res = selectAs2DList(sql);
        } catch (Exception e) {
            logger.warning(Utils.getStackTraceString(e));
            return null;
        }
        if (res.size() < 2)
            return null;
        if (res.get(1).size() != 1)
            return null;
        return res.get(1).get(0);
    }

    /**
     * Lower-cases the column name for PostgreSQL and upper-cases it for other databases.
     *
     * @param columnName column name like 'id'
     */
    public String formatColumnName(String columnName) {
        return getDBType().equals("postgresql") ? columnName.toLowerCase() : columnName.toUpperCase();
    }

    /** sql with "?" placeholders, filled with params in order; row 0 holds the column labels. */
    public ArrayList<ArrayList<String>> selectAs2DList(String sql, Object... params) throws Exception {
        return getDBClient().getResult(sql, params);
    }
}
