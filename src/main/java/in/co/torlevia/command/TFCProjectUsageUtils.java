package in.co.torlevia.command;

import in.co.torlevia.metadata.FCUsageInfo;
import in.co.torlevia.metadata.FlowchartsMetadataDB;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import net.sf.torlevia.util.Utils;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;

/**
 * The artifact-usage index of flowchart projects: which artifact uses which other artifact (and
 * where: accessor, attribute, node, path, step, dataset, callback). It is kept in the FC_USAGES
 * table of the metadata database, one row per usage in the column order of FCUsageInfo.toDBRow.
 * Usages are replaced per artifact: syncing an artifact first removes the usages it had.
 */
public class TFCProjectUsageUtils extends TFCProjectUtils {
	private static final Logger logger = Logger.getLogger(TFCProjectUsageUtils.class.getName());

	private static final String USAGE_COLUMNS = "PROJECTDIR, ARTIFACTTYPE, ARTIFACTNAME, USEDARTIFACTTYPE, USEDARTIFACTNAME, ACCESSORID, ACCESSORNAME, "
			+ "ATTRIBUTEID, ATTRIBUTE, NODEID, NODECONTENT, PATHINDEX, PATHNAME, STEPINDEX, STEPACTION, DATASETGROUP, DATALOOPNODEID, CALLBACKFUNCTION, CALLBACKKEYWORD";
	private static final String INSERT_SQL = "INSERT INTO FC_USAGES (" + USAGE_COLUMNS + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
	private static final String DELETE_ARTIFACT_SQL = "DELETE FROM FC_USAGES WHERE PROJECTDIR = ? AND UPPER(ARTIFACTTYPE) = UPPER(?) AND ARTIFACTNAME = ?";
	private static final String DELETE_PROJECT_SQL = "DELETE FROM FC_USAGES WHERE PROJECTDIR = ?";

	/** Replaces the usages of one artifact with those in usagesJson, a list of usage objects. */
	public static String syncUsages(String projectDir, String artifactType, String artifactName, String usagesJson) {
		projectDir = Utils.makePathOSIndependent(projectDir);
		String error = deleteUsages(projectDir, artifactType, artifactName);
		if (!Utils.isBlankOrNull(error)) return error;
		return insertUsages(projectDir, (NativeArray) TFCProjectUtils.parseJSON(usagesJson));
	}

	/** usagesJson lists usages of several artifacts; each artifact named in it gets exactly those. */
	public static String syncMultipleUsages(String projectDir, String usagesJson) {
		projectDir = Utils.makePathOSIndependent(projectDir);
		NativeArray usages = (NativeArray) TFCProjectUtils.parseJSON(usagesJson);
		if (usages == null) return "Error: unable to parse usages";
		for (Object o : usages) {
			NativeObject usage = (NativeObject) o;
			String error = deleteUsages(projectDir, Utils.castToString(usage.get("artifactType")), Utils.castToString(usage.get("artifactName")));
			if (!Utils.isBlankOrNull(error)) return error;
		}
		return insertUsages(projectDir, usages);
	}

	/**
	 * usagesJson is {TYPE: {artifactName: [usage, …]}, …}. Without isUpdate it is the whole index of
	 * the project and replaces it; with isUpdate only the artifacts it names are replaced.
	 */
	public static String syncAllUsages(String projectDir, String usagesJson, boolean isUpdate) {
		projectDir = Utils.makePathOSIndependent(projectDir);
		NativeObject all = (NativeObject) TFCProjectUtils.parseJSON(usagesJson);
		if (all == null) return "Error: unable to parse usages";
		if (!isUpdate) {
			String error = getDB().executeSQL(DELETE_PROJECT_SQL, projectDir);
			if (!Utils.isBlankOrNull(error)) return error;
		}
		for (Map.Entry<Object, Object> type : all.entrySet()) {
			for (Map.Entry<Object, Object> artifact : ((NativeObject) type.getValue()).entrySet()) {
				if (isUpdate) {
					String error = deleteUsages(projectDir, String.valueOf(type.getKey()), String.valueOf(artifact.getKey()));
					if (!Utils.isBlankOrNull(error)) return error;
				}
				String error = insertUsages(projectDir, (NativeArray) artifact.getValue());
				if (!"success".equals(error)) return error;
			}
		}
		return "success";
	}

	/**
	 * Brings the index in step after verifyMetadata compared the project with the disk: artifacts
	 * gone from the disk (toDelete rows: type, name) lose their usages. Added (type, name, path) and
	 * changed artifacts keep their rows until the editor syncs their scanned usages.
	 */
	public static void verifyUsageMetadata(String projectDir, List<List<String>> toAdd, List<List<String>> toDelete, List<List<String>> toUpdate) {
		projectDir = Utils.makePathOSIndependent(projectDir);
		for (List<String> artifact : toDelete) {
			deleteUsages(projectDir, artifact.get(0), artifact.get(1));
		}
		if (!toAdd.isEmpty() || !toUpdate.isEmpty()) {
			logger.info(toAdd.size() + " added and " + toUpdate.size() + " changed artifacts in " + projectDir + " await a usage sync");
		}
	}

	/** Removes the usages of the given artifacts ({artifactType, artifactName}). */
	public static void deleteArtifactUsages(String projectDir, List<Map<String, String>> artifacts) {
		projectDir = Utils.makePathOSIndependent(projectDir);
		for (Map<String, String> artifact : artifacts) {
			deleteUsages(projectDir, artifact.get("artifactType"), artifact.get("artifactName"));
		}
	}

	private static FlowchartsMetadataDB getDB() {
		return FlowchartsMetadataDB.getInstance();
	}

	private static String deleteUsages(String projectDir, String artifactType, String artifactName) {
		return getDB().executeSQL(DELETE_ARTIFACT_SQL, projectDir, artifactType, artifactName);
	}

	private static String insertUsages(String projectDir, NativeArray usages) {
		if (usages == null) return "Error: unable to parse usages";
		for (Object o : usages) {
			FCUsageInfo usage = new FCUsageInfo(projectDir, (NativeObject) o);
			String error = getDB().executeSQL(INSERT_SQL, usage.toDBRow().toArray());
			if (!Utils.isBlankOrNull(error)) return error;
		}
		return "success";
	}

	/**
	 * The clause and values selecting the usages of one artifact (usedType, usedName), narrowed by
	 * filters: column name to value, e.g. ATTRIBUTEID, ACCESSORID, or ARTIFACTNAME for the user.
	 */
	private static String usedArtifactWhere(String projectDir, String usedType, String usedName, Map<String, String> filters, List<Object> values) {
		StringBuilder where = new StringBuilder(" WHERE PROJECTDIR = ? AND UPPER(USEDARTIFACTTYPE) = UPPER(?) AND USEDARTIFACTNAME = ?");
		values.add(Utils.makePathOSIndependent(projectDir));
		values.add(usedType);
		values.add(usedName);
		for (Map.Entry<String, String> filter : filters.entrySet()) {
			where.append(" AND ").append(filter.getKey()).append(" = ?");
			values.add(filter.getValue());
		}
		return where.toString();
	}

	private static List<Map<String, String>> selectUsages(String where, List<Object> values) {
		List<Map<String, String>> usages = new ArrayList<>();
		try {
			List<ArrayList<String>> rows = getDB().selectAs2DList("SELECT " + USAGE_COLUMNS + " FROM FC_USAGES" + where, values.toArray());
			for (List<String> row : rows.subList(1, rows.size())) {
				usages.add(new FCUsageInfo(row).toMap());
			}
		} catch (Exception e) {
			logger.warning(Utils.getStackTraceString(e));
			throw new IllegalStateException("Unable to read artifact usages", e);
		}
		return usages;
	}

	/** The usages of an artifact, each as FCUsageInfo.toMap. */
	public static List<Map<String, String>> getUsages(String projectDir, String usedType, String usedName, Map<String, String> filters) {
		List<Object> values = new ArrayList<>();
		return selectUsages(usedArtifactWhere(projectDir, usedType, usedName, filters, values), values);
	}

	/** Removes the usages of an artifact (of one of its attributes or accessors with filters). */
	public static String removeUsages(String projectDir, String usedType, String usedName, Map<String, String> filters) {
		List<Object> values = new ArrayList<>();
		return getDB().executeSQL("DELETE FROM FC_USAGES" + usedArtifactWhere(projectDir, usedType, usedName, filters, values), values.toArray());
	}

	public static List<Map<String, String>> getAllUsages(String projectDir) {
		return selectUsages(" WHERE PROJECTDIR = ?", Collections.singletonList(Utils.makePathOSIndependent(projectDir)));
	}

	/** The usages a renamed artifact makes, and those made of it, move to its new name. */
	public static String renameArtifactUsages(String projectDir, String artifactType, String artifactName, String renameTo) {
		projectDir = Utils.makePathOSIndependent(projectDir);
		String error = getDB().executeSQL("UPDATE FC_USAGES SET ARTIFACTNAME = ? WHERE PROJECTDIR = ? AND UPPER(ARTIFACTTYPE) = UPPER(?) AND ARTIFACTNAME = ?",
				renameTo, projectDir, artifactType, artifactName);
		if (!Utils.isBlankOrNull(error)) return error;
		return getDB().executeSQL("UPDATE FC_USAGES SET USEDARTIFACTNAME = ? WHERE PROJECTDIR = ? AND UPPER(USEDARTIFACTTYPE) = UPPER(?) AND USEDARTIFACTNAME = ?",
				renameTo, projectDir, artifactType, artifactName);
	}

	public static String deleteProjectUsages(String projectDir) {
		return getDB().executeSQL(DELETE_PROJECT_SQL, Utils.makePathOSIndependent(projectDir));
	}
}
