/*
 * Stores, updates and queries per-project artifact metadata rows in the FC_METADATA table, always
 * scoped to the project path this instance holds. Each method builds an SQL string with values
 * quoted by SQLUtils.sqlString and runs it through the FlowchartsMetadataDB singleton, reading
 * results as string lists through the inherited selectAs1DList and selectAs2DList. Rows come back
 * as eight strings in COLUMNS_LIST order, and convertToMap reshapes them into nested maps keyed by
 * plural artifact directory and then by name. addArtifact chooses among updating, renaming and
 * inserting under a static lock. renameProject changes the held project path, so every later call
 * targets the new path.
 */
package in.co.torlevia.metadata;

import in.co.torlevia.command.TFCProjectUtils;
import in.co.torlevia.datastore.SQLUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import net.sf.torlevia.util.Utils;

/**
 * Every statement filters on PROJECTDIR equal to projectPath, so instances for different projects
 * share one table without touching each other's rows.
 */
public class FlowchartsMetadata extends PersistenceUtils {

    private static final Logger logger = Logger.getLogger(FlowchartsMetadata.class.getCanonicalName());

    /**
     * Static, so it is shared by every instance in the JVM; only addArtifact takes it, which keeps
     * its check-then-write sequence from interleaving with another addArtifact call.
     */
    private static final Object mutex = new Object();

    /**
     * Normalised by Utils.makePathOSIndependent in the constructor and again after a successful
     * renameProject; it is the value written to and matched against PROJECTDIR.
     */
    private String projectPath = "";

    /**
     * The order here fixes row positions elsewhere: index 2 is the name, 3 the file path and 5 the
     * conflict type, as getMapForRow, addArtifact and getFilePathForArtifact read them.
     */
    private static final String COLUMNS_LIST = "PROJECTDIR, ARTIFACTTYPE, ARTIFACTNAME, FILEPATH, MD5HASH, CONFLICTTYPE, ENV, INFO";

    private static final String TABLE_NAME = "FC_METADATA";

    private static final String PROJECT_DIR_COL = "PROJECTDIR";

    private static final String ARTIFACT_TYPE_COL = "ARTIFACTTYPE";

    private static final String ARTIFACT_NAME_COL = "ARTIFACTNAME";

    private static final String CONFLICT_TYPE_COL = "CONFLICTTYPE";

    private static final String ENV_COL = "ENV";

    private static final String HASH_COL = "MD5HASH";

    private static final String FILE_PATH_COL = "FILEPATH";

    private static final String INFO_COL = "INFO";

    /**
     * Number of rows packed into each multi-row INSERT by insertMetadataRowsBatched; changed per
     * instance through setBatchSize.
     */
    private int BATCH_SIZE = 1000;

    public void setBatchSize(int batchSize) {
        BATCH_SIZE = batchSize;
    }

    private FlowchartsMetadataDB getDBInstance() {
        return FlowchartsMetadataDB.getInstance();
    }

    /**
     * COUNT(*) comes back as a string, so the method reports false both for an empty result and
     * for the text "0".
     */
    public boolean checkIfMetadataExists() {
        String countQuery = "SELECT COUNT(*) FROM " + TABLE_NAME + " WHERE " + PROJECT_DIR_COL + " = " + SQLUtils.sqlString(projectPath);
        List<String> counts = selectAs1DList(getDBInstance(), countQuery);
        return !counts.isEmpty() && !counts.get(0).equals("0");
    }

    public FlowchartsMetadata(String projectPath) throws IOException {

        this.projectPath = Utils.makePathOSIndependent(projectPath);
    }

    /**
     * Expects a full row in COLUMNS_LIST order and renames each position to a short key. The env
     * and info keys are left out entirely, rather than set to null, when they do not apply.
     */
    private Map<String, String> getMapForRow(List<String> metadataRow) {
        Map<String, String> rowMap = new HashMap<String, String>();
        String projectDir = metadataRow.get(0);
        String artifactType = metadataRow.get(1);
        String artifactName = metadataRow.get(2);
        String filePath = metadataRow.get(3);
        String md5Hash = metadataRow.get(4);
        String conflictType = metadataRow.get(5);
        String env = metadataRow.get(6);
        String info = metadataRow.get(7);

        rowMap.put("pDir", projectDir);
        rowMap.put("artifactType", artifactType);
        rowMap.put("artifactName", artifactName);
        rowMap.put("filePath", filePath);
        rowMap.put("md5", md5Hash);
        rowMap.put("conflictType", conflictType);
        // Types are stored uppercased by addArtifact, hence the case-insensitive check; env is
        // kept only for datasets.
        if (artifactType.equalsIgnoreCase("datasets") && env != null) {
            rowMap.put("env", env);
        }
        if (info != null) {
            rowMap.put("info", info);
        }
        return rowMap;
    }


    /**
     * Groups rows by a plural directory key and then by artifact name. For example, a row of type
     * ENTITY named Customer lands at entities, then Customer; a row of type FLOW lands under
     * flows; a DATASETS row named d1 with env dev lands at datasets, then dev, then d1. A dataset
     * with a null env sits directly under datasets by name. When two rows share a name in the same
     * bucket, the later one overwrites the earlier. An empty list yields an empty map.
     */
    public Map<String, Object> convertToMap(ArrayList<ArrayList<String>> metadataList) {
        Map<String, Object> metadataMap = new HashMap<String, Object>();
        for (List<String> row : metadataList) {
            String artifactType = row.get(1);
            String artifactName = row.get(2);
            // Pluralisation: entity becomes entities, datasets stays as is, and any other type
            // gets an "s" appended.
            String artifactDir = artifactType.toLowerCase();
            if (artifactDir.equalsIgnoreCase("entity")) {
                artifactDir = "entities";
            } else if (!artifactDir.equalsIgnoreCase("datasets")) {
                artifactDir = artifactDir + "s";
            }
            if (!metadataMap.containsKey(artifactDir)) {
                metadataMap.put(artifactDir, new HashMap<>());
            }
            Map<String, Object> artifactsMapByType = (Map<String, Object>) metadataMap.get(artifactDir);

            Map<String, String> rowMap = getMapForRow(row);

            // The env key exists only for datasets with a non-null env, as getMapForRow
            // guarantees, so this branch nests those rows one level deeper by env.
            if (rowMap.get("artifactType").equalsIgnoreCase("datasets") && rowMap.containsKey("env")) {
                String env = rowMap.get("env");
                artifactsMapByType.putIfAbsent(env, new HashMap<String, String>());
                ((Map<String, Object>) artifactsMapByType.get(env)).put(artifactName, rowMap);
            } else {
                artifactsMapByType.put(artifactName, rowMap);
            }
        }
        return metadataMap;
    }

    /**
     * Each inner list must already hold values in COLUMNS_LIST order, including PROJECTDIR,
     * because projectPath is not added here. Rows are split into one INSERT statement per
     * BATCH_SIZE rows. For example, 2500 rows with a batch size of 1000 give 3 statements holding
     * 1000, 1000 and 500 rows. Null values are written as SQL NULL.
     */
    public void insertMetadataRowsBatched(List<List<String>> metadata) {
        // An empty list returns before any statement is built or sent.
        if (metadata.isEmpty()) return;

        long numRecords = metadata.size();
        List<String> queries = new ArrayList<>();
        // Dividing by a double keeps the fraction so that ceil rounds a partial batch up; 2500 /
        // 1000.0 = 2.5, which rounds up to 3.
        for (int i = 0; i < (int) Math.ceil(numRecords / (BATCH_SIZE * 1.0)); i++) {
            boolean isFirst = true;
            StringBuilder sql = new StringBuilder("INSERT INTO " + TABLE_NAME +
                    " ( " + COLUMNS_LIST + " ) " +
                    "VALUES\n");
            // Covers rows BATCH_SIZE*i up to but not including BATCH_SIZE*(i+1), stopping early at
            // the last record for the final, shorter batch.
            for (int j = BATCH_SIZE * i; j < BATCH_SIZE * (i + 1) && j < numRecords; j++) {
                List<String> rowData = metadata.get(j);
                if (!isFirst) {
                    sql.append(", ");
                }
                isFirst = false;
                sql.append("(");
                for (int k = 0; k < rowData.size(); k++) {
                    if (rowData.get(k) != null) {
                        sql.append(SQLUtils.sqlString(rowData.get(k)));
                    } else {
                        sql.append("NULL");
                    }
                    if (k < rowData.size() - 1) {
                        sql.append(", ");
                    }
                }
                sql.append(") ");
            }
            queries.add(sql.toString());
        }

        // Any result from executeBatched is discarded; this method returns nothing.
        getDBInstance().executeBatched(queries);
    }

    public String addArtifact(String artifactType, String artifactName, String filePath, String md5Hash, String conflictType, String env) {
        return addArtifact(artifactType, artifactName, filePath, md5Hash, conflictType, env, null);
    }

    /**
     * Works in three steps. First, if a row with this type, name and env exists and its file is
     * present on disk, only its conflict type and hash are updated. Otherwise, if a row of this
     * type already points at filePath under a different or null name, that row is renamed and
     * given the new hash. Only when neither holds is a new row inserted. A row whose file is
     * absent on disk counts as not existing in the first step. The type is uppercased before it is
     * compared or stored.
     */
    public String addArtifact(String artifactType, String artifactName, String filePath, String md5Hash, String conflictType, String env, String info) {
        synchronized (mutex) {
            if (checkIfArtifactExists(artifactType.toUpperCase(), artifactName, env)) {
                return updateArtifactConflictType(artifactType.toUpperCase(), artifactName, conflictType, md5Hash, env);
            }

            if (filePath != null) {
                // getArtifactByFilePath uppercases the type itself, so the raw argument is passed.
                List<String> artifactRow = getArtifactByFilePath(artifactType, filePath);
                if (artifactRow != null) {
                    String artifactNameFromDB = artifactRow.get(2);
                    // Identical names fall through to the insert below.
                    if (artifactNameFromDB == null || !artifactNameFromDB.equals(artifactName)) {
                        // The file was renamed; update its existing metadata row
                        return renameArtifact(artifactType.toUpperCase(), artifactNameFromDB, artifactName, md5Hash, filePath, env);
                    }
                }
            }


            // env and info become SQL NULL when null, which lets getMapForRow omit them on read.
            String sql = "INSERT INTO " + TABLE_NAME +
                    " ( " + COLUMNS_LIST + " ) " +
                    "VALUES (" +
                    SQLUtils.sqlString(projectPath) + ", " + SQLUtils.sqlString(artifactType.toUpperCase()) + ", " + SQLUtils.sqlString(artifactName) + ", " + SQLUtils.sqlString(filePath) + ", " + SQLUtils.sqlString(md5Hash) + ", " + SQLUtils.sqlString(conflictType) + ", " + (env != null ? SQLUtils.sqlString(env) : "NULL") + ", " + (info != null ? SQLUtils.sqlString(info) : "NULL") +
                    ")";
            return getDBInstance().executeSQL(sql);
        }
    }

    /**
     * Removes every row of this project; an empty path returns an error message without running
     * any SQL.
     */
    public String deleteProject() {
        if (projectPath == null || projectPath.isEmpty()) {
            return "Error: Project Path is empty";
        }

        String sql = "DELETE FROM " + TABLE_NAME + " WHERE " + PROJECT_DIR_COL + " = " + SQLUtils.sqlString(projectPath);
        String error = getDBInstance().executeSQL(sql); 
        return error;
    }

    /**
     * The type is uppercased to match the form addArtifact stores.
     */
    public String deleteAllArtifactsOfType(String artifactType) {

        if (projectPath == null || projectPath.isEmpty()) {
            return "Error: Project Path not provided";
        }

        if (artifactType == null || artifactType.isEmpty()) {
            return "Error: Artifact Type not provided";
        }

        String sql = "DELETE FROM " + TABLE_NAME
                + " WHERE " + PROJECT_DIR_COL + " = " + SQLUtils.sqlString(projectPath)
                + " AND " + ARTIFACT_TYPE_COL + " = " + SQLUtils.sqlString(artifactType.toUpperCase());
        String error = getDBInstance().executeSQL(sql);
        return error;
    }

    /**
     * The env filter is added only for datasets with a non-null env. Otherwise every row with this
     * type and name is deleted, which for a dataset means all of its envs.
     */
    public String deleteArtifact(String artifactType, String artifactName, String envName) {

        if (projectPath == null || projectPath.isEmpty()) {
            return "Error: Project Path not provided";
        }

        if (artifactType == null || artifactType.isEmpty()) {
            return "Error: Artifact Type not provided";
        }

        if (artifactName == null || artifactName.isEmpty()) {
            return "Error: Artifact Name not provided";
        }


        String sql = "DELETE FROM " + TABLE_NAME
                + " WHERE " + PROJECT_DIR_COL + " = " + SQLUtils.sqlString(projectPath)
                + " AND " + ARTIFACT_TYPE_COL + " = " + SQLUtils.sqlString(artifactType.toUpperCase())
                + " AND " + ARTIFACT_NAME_COL + " = " + SQLUtils.sqlString(artifactName);

        if (artifactType.equalsIgnoreCase("datasets") && envName != null) {
            sql += " AND ENV = " + SQLUtils.sqlString(envName);
        }

        String error = getDBInstance().executeSQL(sql);
        return error;
    }

    /**
     * Matches on file path instead of name, with no argument checks, and returns the executeSQL
     * result.
     */
    public String deleteArtifact(String artifactType, String filePath) {
        String sql = "DELETE FROM " + TABLE_NAME
                + " WHERE " + PROJECT_DIR_COL + " = " + SQLUtils.sqlString(projectPath)
                + " AND " + ARTIFACT_TYPE_COL + " = " + SQLUtils.sqlString(artifactType.toUpperCase())
                + " AND " + FILE_PATH_COL + " = " + SQLUtils.sqlString(filePath);

        String error = getDBInstance().executeSQL(sql);
        return error;
    }

    /**
     * Returns the first matching full row, or null when there is none.
     */
    public List<String> getArtifactByFilePath(String artifactType, String filePath) {
        String sql = "SELECT " + COLUMNS_LIST + " FROM " + TABLE_NAME
                + " WHERE " + PROJECT_DIR_COL + " = " + SQLUtils.sqlString(projectPath)
                + " AND " + ARTIFACT_TYPE_COL + " = " + SQLUtils.sqlString(artifactType.toUpperCase())
                + " AND " + FILE_PATH_COL + " = " + SQLUtils.sqlString(filePath);

        ArrayList<ArrayList<String>> rows = selectAs2DList(getDBInstance(), sql);
        if (rows.isEmpty()) {
            return null;
        }
        return rows.get(0);
    }

    /**
     * Raw rows in COLUMNS_LIST order; convertToMap turns them into the nested form.
     */
    public ArrayList<ArrayList<String>> getAllMetadataForProject() {
        String query = "SELECT " + COLUMNS_LIST + " FROM " + TABLE_NAME
                + " WHERE " + PROJECT_DIR_COL + " = " + SQLUtils.sqlString(projectPath);

        return selectAs2DList(getDBInstance(), query);
    }

    public String getAllMetadataForProjectAsJson() {
        ArrayList<ArrayList<String>> metadataAs2dList = getAllMetadataForProject();
        Map<String, Object> metadataMap = convertToMap(metadataAs2dList);
        return Utils.toJSON(metadataMap, false);
    }

    public Map<String, Object> getAllMetadataForProjectAsMap() {
        ArrayList<ArrayList<String>> metadataAs2dList = getAllMetadataForProject();
        Map<String, Object> metadataMap = convertToMap(metadataAs2dList);
        return metadataMap;
    }

    /**
     * The count comes back as a string and is parsed; get(0) assumes the query returned a row.
     */
    public int getMetadataRecordsCount() throws Exception {

        String countQuery = "SELECT COUNT(*) FROM " + TABLE_NAME + " WHERE " + PROJECT_DIR_COL + " = " + SQLUtils.sqlString(projectPath);
        List<String> result = selectAs1DList(getDBInstance(), countQuery);
        return Integer.parseInt(result.get(0));
    }

    /**
     * The type is compared exactly as given, with no uppercasing.
     */
    private ArrayList<ArrayList<String>> getMetadataByArtifactType(String artifactType) {
        String query = "SELECT " + COLUMNS_LIST + " FROM " + TABLE_NAME
                + " WHERE " + PROJECT_DIR_COL + " = " + SQLUtils.sqlString(projectPath)
                + " and " + ARTIFACT_TYPE_COL + " = " + SQLUtils.sqlString(artifactType);
        return selectAs2DList(getDBInstance(), query);
    }

    /**
     * Returns only the sub-map for this type's directory key, as given by
     * TFCProjectUtils.getArtifactDir, rather than the whole nested map.
     */
    public String getMetadataByArtifactTypeAsJson(String artifactType) {
        ArrayList<ArrayList<String>> metadataAs2dList = getMetadataByArtifactType(artifactType);
        Map<String, Object> map = convertToMap(metadataAs2dList);
        return Utils.toJSON((Map<String, Object>) map.get(TFCProjectUtils.getArtifactDir(artifactType)));
    }

    /**
     * When convertToMap produced no entry under the getArtifactDir key, the map lookup yields
     * null.
     */
    public Map<String, Object> getMetadataByArtifactTypeAsMap(String artifactType) {
        ArrayList<ArrayList<String>> metadataAs2dList = getMetadataByArtifactType(artifactType);
        Map<String, Object> map = convertToMap(metadataAs2dList);
        return (Map<String, Object>) map.get(TFCProjectUtils.getArtifactDir(artifactType));
    }

    public ArrayList<ArrayList<String>> getMetadataForArtifact(String artifactType, String artifactName) {
        String query = "SELECT " + COLUMNS_LIST + " FROM " + TABLE_NAME
                + " WHERE " + PROJECT_DIR_COL + " = " + SQLUtils.sqlString(projectPath)
                + " and " + ARTIFACT_TYPE_COL + " = " + SQLUtils.sqlString(artifactType)
                + " and " + ARTIFACT_NAME_COL + " = " + SQLUtils.sqlString(artifactName);
        return selectAs2DList(getDBInstance(), query);
    }

    /**
     * The env condition is used only for datasets with a non-null env; every other call falls back
     * to matching on type and name alone, so it may return several rows.
     */
    public ArrayList<ArrayList<String>> getMetadataForArtifact(String artifactType, String artifactName, String env) {
        if (artifactType.equalsIgnoreCase("datasets") && env != null) {
            String query = "SELECT " + COLUMNS_LIST + " FROM " + TABLE_NAME
                    + " WHERE " + PROJECT_DIR_COL + " = " + SQLUtils.sqlString(projectPath)
                    + " and " + ARTIFACT_TYPE_COL + " = " + SQLUtils.sqlString(artifactType)
                    + " and " + ARTIFACT_NAME_COL + " = " + SQLUtils.sqlString(artifactName)
                    + " and " + ENV_COL + " = " + SQLUtils.sqlString(env);
            return selectAs2DList(getDBInstance(), query);
        } else {
            return getMetadataForArtifact(artifactType, artifactName);
        }
    }

    /**
     * Serialises the whole nested map, so the result still has the directory key at its top level.
     */
    public String getMetadataForArtifactAsJson(String artifactType, String artifactName, String env) {
        ArrayList<ArrayList<String>> metadataAs2dList = getMetadataForArtifact(artifactType, artifactName, env);
        Map<String, Object> map = convertToMap(metadataAs2dList);
        return Utils.toJSON(map, false);
    }

    /**
     * Uses isBlankOrNull, so an empty env string is ignored here, whereas the env checks elsewhere
     * test only for null. Only the first matching row's value is returned, and null means no row
     * matched.
     */
    public String getConflictTypeForArtifact(String artifactType, String artifactName, String envName) {
        String query = "SELECT " + CONFLICT_TYPE_COL + " FROM " + TABLE_NAME
                + " WHERE " + PROJECT_DIR_COL + " = " + SQLUtils.sqlString(projectPath)
                + " and " + ARTIFACT_TYPE_COL + " = " + SQLUtils.sqlString(artifactType)
                + " and " + ARTIFACT_NAME_COL + " = " + SQLUtils.sqlString(artifactName);

        if (artifactType.equalsIgnoreCase("DATASETS") && !Utils.isBlankOrNull(envName)) {
            query += " AND ENV = " + SQLUtils.sqlString(envName);
        }

        List<String> rows = selectAs1DList(getDBInstance(), query);

        if (rows.isEmpty()) {
            return null;
        }

        return rows.get(0);
    }

    /**
     * The same lookup pattern as getConflictTypeForArtifact, but reading MD5HASH.
     */
    public String getMD5HashForArtifact(String artifactType, String artifactName, String envName) {
        String query = "SELECT " + HASH_COL + " FROM " + TABLE_NAME
                + " WHERE " + PROJECT_DIR_COL + " = " + SQLUtils.sqlString(projectPath)
                + " and " + ARTIFACT_TYPE_COL + " = " + SQLUtils.sqlString(artifactType)
                + " and " + ARTIFACT_NAME_COL + " = " + SQLUtils.sqlString(artifactName);

        if (artifactType.equalsIgnoreCase("DATASETS") && !Utils.isBlankOrNull(envName)) {
            query += " AND ENV = " + SQLUtils.sqlString(envName);
        }

        List<String> rows = selectAs1DList(getDBInstance(), query);

        if (rows.isEmpty()) {
            return null;
        }
        return rows.get(0);
    }

    /**
     * Index 3 is FILEPATH in COLUMNS_LIST order; null means no matching row.
     */
    public String getFilePathForArtifact(String artifactType, String artifactName, String envName) {
        ArrayList<ArrayList<String>> artifact = getMetadataForArtifact(artifactType, artifactName, envName);
        if (artifact.isEmpty()) {
            return null;
        }
        return artifact.get(0).get(3);
    }

    public boolean checkIfArtifactExists(String artifactType, String artifactName) {
        return checkIfArtifactExists(artifactType, artifactName, null);
    }

    /**
     * Requires both a DB row and the file on disk, resolved against projectPath; only the first
     * matching row's path is checked. A stale row whose file has gone reports false.
     */
    public boolean checkIfArtifactExists(String artifactType, String artifactName, String envName) {

        ArrayList<ArrayList<String>> artifactRow = getMetadataForArtifact(artifactType, artifactName, envName);

        if (artifactRow != null && !artifactRow.isEmpty()) {
            String filePath = artifactRow.get(0).get(3);
            File f = new File(Utils.concatPaths(projectPath, filePath));
            return f.exists();
        }

        return false;
    }

    /**
     * The env condition is added whenever env is non-null, whatever the type; with a null env,
     * every row of that name has its hash changed.
     */
    public String updateArtifactHash(String artifactType, String artifactName, String md5Hash, String envName) {
        String query = "UPDATE " + TABLE_NAME
                + " SET " + HASH_COL + " = " + SQLUtils.sqlString(md5Hash)
                + " WHERE " + PROJECT_DIR_COL + " = " + SQLUtils.sqlString(projectPath)
                + " AND " + ARTIFACT_TYPE_COL + " = " + SQLUtils.sqlString(artifactType)
                + " AND " + ARTIFACT_NAME_COL + " = " + SQLUtils.sqlString(artifactName);
        if (envName != null) {
            query += " AND ENV = " + SQLUtils.sqlString(envName);
        }

        return getDBInstance().executeSQL(query);
    }

    /**
     * Replaces everything after the last '/'. For example, "/home/u/projA" renamed to "projB"
     * becomes "/home/u/projB". With no '/' present, lastIndexOf gives -1 and the new path is just
     * updatedName.
     */
    public String renameProject(String updatedName) {

        String updatedProjectPath = projectPath.substring(0, projectPath.lastIndexOf("/") + 1) + updatedName;

        String query = "UPDATE " + TABLE_NAME
                + " SET " + PROJECT_DIR_COL + " = " + SQLUtils.sqlString(updatedProjectPath)
                + " WHERE " + PROJECT_DIR_COL + " = " + SQLUtils.sqlString(projectPath);

        String error = getDBInstance().executeSQL(query);
        // The held path changes only when executeSQL returns a blank or null result, so a failed
        // update leaves this instance on the old path.
        if (Utils.isBlankOrNull(error)) {
            projectPath = Utils.makePathOSIndependent(updatedProjectPath);
        }

        return error;
    }

    public String renameArtifact(String artifactType, String artifactName, String updatedName, String md5Hash, String filePath) {
        return renameArtifact(artifactType, artifactName, updatedName, md5Hash, filePath, null);
    }

    /**
     * Rewrites name, hash and file path together on the rows still carrying the old name; a null
     * env leaves the env out of the match.
     */
    public String renameArtifact(String artifactType, String artifactName, String updatedName, String md5Hash, String filePath, String envName) {

        String query = "UPDATE " + TABLE_NAME
                + " SET " + ARTIFACT_NAME_COL + " = " + SQLUtils.sqlString(updatedName)
                + ", " + HASH_COL + " = " + SQLUtils.sqlString(md5Hash)
                + ", " + FILE_PATH_COL + " = " + SQLUtils.sqlString(filePath)
                + " WHERE " + PROJECT_DIR_COL + " = " + SQLUtils.sqlString(projectPath)
                + " AND " + ARTIFACT_TYPE_COL + " = " + SQLUtils.sqlString(artifactType)
                + " AND " + ARTIFACT_NAME_COL + " = " + SQLUtils.sqlString(artifactName);
        if (envName != null) {
            query += " AND ENV = " + SQLUtils.sqlString(envName);
        }
        return getDBInstance().executeSQL(query);

    }

    /**
     * Also refreshes the hash, so a later getMD5HashForArtifact reflects the content seen at this
     * update.
     */
    public String updateArtifactConflictType(String artifactType, String artifactName, String conflictType, String md5Hash, String envName) {

        String query = "UPDATE " + TABLE_NAME
                + " SET " + CONFLICT_TYPE_COL + " = " + SQLUtils.sqlString(conflictType)
                + ", " + HASH_COL + " = " + SQLUtils.sqlString(md5Hash)
                + " WHERE " + PROJECT_DIR_COL + " = " + SQLUtils.sqlString(projectPath)
                + " AND " + ARTIFACT_TYPE_COL + " = " + SQLUtils.sqlString(artifactType)
                + " AND " + ARTIFACT_NAME_COL + " = " + SQLUtils.sqlString(artifactName);
        if (envName != null) {
            query += " AND ENV = " + SQLUtils.sqlString(envName);
        }

        return getDBInstance().executeSQL(query);
    }

    /**
     * Matches only DATASETS rows whose ENV is NULL and assigns them the env and new path; rows
     * already tied to an env are not touched.
     */
    public String moveDatasetToEnv(String artifactName, String newFilePath, String envName) {
        String query = "UPDATE " + TABLE_NAME
                + " SET " + FILE_PATH_COL + " = " + SQLUtils.sqlString(newFilePath)
                + ", " + ENV_COL + " = " + SQLUtils.sqlString(envName)
                + " WHERE " + PROJECT_DIR_COL + " = " + SQLUtils.sqlString(projectPath)
                + " AND " + ARTIFACT_TYPE_COL + " = " + SQLUtils.sqlString("DATASETS")
                + " AND " + ARTIFACT_NAME_COL + " = " + SQLUtils.sqlString(artifactName)
                + " AND " + ENV_COL + " IS NULL";

        return getDBInstance().executeSQL(query);
    }

    /**
     * Counts rows whose conflict type differs from RESOLVED. Under SQL comparison rules, rows with
     * a NULL CONFLICTTYPE fail the <> test and are not counted.
     */
    public int getMergeConflictCount() {
        String query = "SELECT COUNT(*) FROM " + TABLE_NAME
                + " WHERE " + PROJECT_DIR_COL + " = " + SQLUtils.sqlString(projectPath)
                + " AND " + CONFLICT_TYPE_COL + " <> " + SQLUtils.sqlString("RESOLVED");

        List<String> count = selectAs1DList(getDBInstance(), query);

        return Integer.parseInt(count.get(0));
    }

    /**
     * Same count limited to one type, which is compared as given without uppercasing.
     */
    public int getMergeConflictCountByArtifactType(String artifactType) {
        String query = "SELECT COUNT(*) FROM " + TABLE_NAME
                + " WHERE " + PROJECT_DIR_COL + " = " + SQLUtils.sqlString(projectPath)
                + " AND " + ARTIFACT_TYPE_COL + " = " + SQLUtils.sqlString(artifactType)
                + " AND " + CONFLICT_TYPE_COL + " <> " + SQLUtils.sqlString("RESOLVED");

        List<String> count = selectAs1DList(getDBInstance(), query);

        return Integer.parseInt(count.get(0));
    }

    public String updateInfo(String artifactType, String artifactName, String info) {
        return updateInfo(artifactType, artifactName, null, info);
    }

    /**
     * The env condition applies whenever env is non-null; the three-argument overload passes null,
     * which updates every row of that name.
     */
    public String updateInfo(String artifactType, String artifactName, String envName, String info) {
        String sql = "UPDATE " + TABLE_NAME
                + " SET " + INFO_COL + " = " + SQLUtils.sqlString(info)
                + " WHERE " + PROJECT_DIR_COL + " = " + SQLUtils.sqlString(projectPath)
                + " AND " + ARTIFACT_TYPE_COL + " = " + SQLUtils.sqlString(artifactType)
                + " AND " + ARTIFACT_NAME_COL + " = " + SQLUtils.sqlString(artifactName);
        if (envName != null) {
            sql += " AND ENV = " + SQLUtils.sqlString(envName);
        }

        return getDBInstance().executeSQL(sql);
    }

    /**
     * Returns INFO from the first matching row; null means either no row matched or the stored
     * INFO is NULL.
     */
    public String getInfo(String artifactType, String artifactName, String envName) {
        String sql = "SELECT " + INFO_COL + " FROM " + TABLE_NAME
                + " WHERE " + PROJECT_DIR_COL + " = " + SQLUtils.sqlString(projectPath)
                + " AND " + ARTIFACT_TYPE_COL + " = " + SQLUtils.sqlString(artifactType)
                + " AND " + ARTIFACT_NAME_COL + " = " + SQLUtils.sqlString(artifactName);
        if (envName != null) {
            sql += " AND ENV = " + SQLUtils.sqlString(envName);
        }

        ArrayList<ArrayList<String>> rows = selectAs2DList(getDBInstance(), sql);
        if (rows.isEmpty()) {
            return null;
        }

        return rows.get(0).get(0);
    }

}
