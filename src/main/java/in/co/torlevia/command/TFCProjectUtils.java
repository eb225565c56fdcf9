/*
 * Manages flowchart projects kept as folders under <scripts dir>/flowchartsdata and serves their
 * artifacts (flowcharts, entities, screens, CSV datasets, keywords, callbacks) to callers, which
 * pass a Map of string parameters and mostly get JSON text back. A project folder is recognised by
 * its flowcharts_project.json. The singleton caches the folders of the selected scripts directory
 * whose project JSON has a title. Most request methods resolve a project through that cache and
 * call createFileMetadata so the per-project FlowchartsMetadata index exists. They then read,
 * write, rename or delete files and keep the metadata, the usage index in TFCProjectUsageUtils and
 * the dataset-name table inside the project JSON in step. Files with git merge conflicts are read
 * through FlowchartsGitUtils, and datasets live either directly in datasets/ or, once
 * datasets/default exists, in one subfolder per environment.
 */
package in.co.torlevia.command;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;

import in.co.torlevia.metadata.FlowchartsMetadata;
import in.co.torlevia.metadata.FlowchartsVisitor;

import java.awt.Desktop;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.stream.Collectors;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.util.FileAccessException;
import net.sf.torlevia.util.FlowchartsGitUtils;
import net.sf.torlevia.util.MD5Hash;
import net.sf.torlevia.util.Utils;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.json.JsonParser;

/**
 * Instance state is just the selected scripts directory and the project-folder cache; the static
 * helpers work on paths and share only the loggers, the locks and the folder-name constants.
 */
public class TFCProjectUtils {
	private static final Logger logger = Logger.getLogger(TFCProjectUtils.class.getName());

	/**
	 * Folder under each scripts root that holds the project folders; it is not final, so every
	 * path built from it follows any change made to it.
	 */
	protected static String flowChartsDir = "flowchartsdata";

	/**
	 * ARTIFACT_DIRS and ARTIFACT_NAMES are parallel: the folder at index i holds artifacts whose
	 * metadata type is at index i, e.g. index 1 pairs "entities" with "ENTITY". getArtifactType,
	 * newArtifactFile and truncateArtifactNames rely on this, so a new entry must go into both
	 * lists at the same position.
	 */
	protected static final List<String> ARTIFACT_DIRS = Arrays.asList("flowcharts", "entities", "screens", "datasets", "keywords", "callbacks", Utils.getFlowchartsCustomFnsDirName());
	protected static final List<String> ARTIFACT_NAMES = Arrays.asList("FLOWCHART", "ENTITY", "SCREEN", "DATASETS", "KEYWORD", "CALLBACK", Utils.getFlowchartsCustomFnsDirName());
	protected static final String PROJECT_JSON= "flowcharts_project.json";
	private static final String ARTIFACT_EXTENSION = ".json";
	private static final String DATASET_EXTENSION = ".csv";

	/**
	 * volatile so the double-checked locking in getInstance publishes a fully built instance to
	 * threads that read it without taking mutex.
	 */
	private static volatile TFCProjectUtils instance = null;

	/**
	 * mutex guards creation of the singleton; metadataCreationMutex serialises the
	 * check-then-create of project metadata in createFileMetadata so two threads do not both build
	 * it.
	 */
	private static final Object mutex = new Object();
	private static final Object metadataCreationMutex = new Object();

	protected String selectedScriptsDir = null;
	/**
	 * Maps a project folder name, not its title, to the folder; initialize refills it, and being
	 * concurrent it may be read by other threads while a rescan clears and refills it.
	 */
	protected Map<String, File> projectNamesMap = new ConcurrentHashMap<>();

	/**
	 * Receives the metadata-verification log; initFileLogger attaches a file handler to it, and
	 * truncateLongArtifactNamesForFlowcharts swaps in the class logger when that fails.
	 */
	protected static Logger metadataUpdatesLogger = Logger.getLogger("in.co.torlevia.command.TFCProjectUtils > Updates");
	private static FileHandler fileHandler;

	/**
	 * Lazily creates the singleton with double-checked locking and runs initialize once, on
	 * creation only; later calls return the cached instance without rescanning, so the scan
	 * reflects whatever scripts dir was selected at that moment.
	 */
	public static TFCProjectUtils getInstance() {
		TFCProjectUtils result = instance;
		if(result == null) {
			synchronized(mutex) {
				result = instance;
				if(result == null) {
					result = new TFCProjectUtils();
					result.initialize();
					instance = result;
				}
			}
		}
		return result;
	}

	/**
	 * Unlike getInstance(), creating the instance here skips initialize; the scan runs only when
	 * scriptsDir is non-blank and differs from the current selection, which includes the first
	 * call because the selection starts as null. Repeated calls with the same dir keep the cached
	 * project map.
	 */
	public static TFCProjectUtils getInstance(String scriptsDir) {
		TFCProjectUtils result = instance;
		if(result == null) {
			synchronized(mutex) {
				result = instance;
				if(result == null) {
					instance = result = new TFCProjectUtils();
				}
			}
		}

		// Reads instance rather than result; both refer to the same object once the block above
		// has run.
		if(!Utils.isBlankOrNull(scriptsDir) && !scriptsDir.equals(instance.getSelectedScriptsDir())) {
			instance.setSelectedScriptsDir(scriptsDir);
			instance.initialize();
		}
		return result;
	}

	public String getSelectedScriptsDir() {
		return selectedScriptsDir;
	}

	public void setSelectedScriptsDir(String selectedScriptsDir) {
		this.selectedScriptsDir = selectedScriptsDir;
	}

	/**
	 * Parses JSON text with Rhino's JsonParser into script values such as NativeObject or
	 * NativeArray; null input, the literal text "null" and text that fails to parse all give null,
	 * the last after logging. Callers cast the result, so they test it for null first.
	 */
	public static Object parseJSON(String s) {
		if (s == null || "null".equals(s)) return null;
		// Context.enter binds a Rhino context to the current thread; the finally block's
		// Context.exit pairs with it on every path, including the return from inside the inner
		// try.
		Context cx = Context.enter();
		try {
			cx.getWrapFactory().setJavaPrimitiveWrap(false);
			// Optimization level -1 runs Rhino in interpreted mode.
			cx.setOptimizationLevel(-1);
			ScriptableObject scope = cx.initStandardObjects();
			JsonParser jp = new JsonParser(cx, scope);
			try {
				return jp.parseValue(s);
			} catch (JsonParser.ParseException e) {
				logger.warning(Utils.getStackTraceString(e));
			}
			return null;
		} finally {
			Context.exit();
		}
	}

	/**
	 * Rebuilds projectNamesMap from scratch: each direct subfolder of <selected scripts
	 * dir>/flowchartsdata holding a flowcharts_project.json that parses and has a non-null "title"
	 * is cached under its folder name. Folders without the file, with JSON that does not parse, or
	 * without a title are left out, and a missing base folder leaves the map empty.
	 */
	protected void initialize() {
		// Cleared first so folders deleted since the last scan drop out; until the loop ends,
		// lookups from other threads can miss projects that are about to be re-added.
		projectNamesMap.clear();
		File baseDir = new File(getSelectedScriptsDir() + "/" + flowChartsDir + "/");
		if(!baseDir.exists() || !baseDir.isDirectory()) {
		    return;
		}
	    for(File p: baseDir.listFiles()) {
            if (!p.isDirectory())
                continue;
            for (File f : p.listFiles()) {
                if(f.getName().equals(PROJECT_JSON)) {
                    // Read with checkConflict true, so a file with conflict markers is read
                    // through getLocalConflictedFile before parsing.
                    String json = getProjectJsonFile(f, true);
                    NativeObject jsonObj = (NativeObject) TFCProjectUtils.parseJSON(json);
                    if (jsonObj == null) {
                        logger.warning("====>>> Directory " + f.getAbsolutePath() + " has a " + PROJECT_JSON + " but it could not be parsed, not able to load this as a flowcharts project.");
                    } else {
                        String projectTitle = (String) jsonObj.get("title");
                        if (projectTitle != null) {
                            projectNamesMap.put(p.getName(), p);
                            // Stops looking at this folder's other files once its project file is
                            // accepted.
                            break;
                        }
                    }
                }
            }
        }
	}

	/**
	 * The two shorter overloads pass a null conflict type, which makes the three-argument form
	 * scan the file for merge-conflict markers itself.
	 */
	protected String getProjectJsonFile(File jsonFile) {
		return getProjectJsonFile(jsonFile, false, null);
	}

	protected String getProjectJsonFile(File jsonFile, boolean checkConflict) {
		return getProjectJsonFile(jsonFile, checkConflict, null);
	}

	/**
	 * With no conflict type given, the file itself is checked for merge-conflict patterns; with
	 * one given, only "UNMERGED" selects the conflicted read, so "MERGED" or "RESOLVED" read the
	 * file as is. Conflicted files go through getLocalConflictedFile with checkConflict passed on.
	 */
	protected String getProjectJsonFile(File jsonFile, boolean checkConflict, String conflictType) {
		String json;
        boolean check;
        if (Utils.isBlankOrNull(conflictType)) {
            check = FlowchartsGitUtils.checkForMergeConflictPattern(jsonFile.getAbsolutePath());
        } else {
            check = "UNMERGED".equals(conflictType);
        }
        if (check) {
			json = FlowchartsGitUtils.getLocalConflictedFile(jsonFile.getAbsolutePath(), false, checkConflict);
		} else {
			json = Utils.readFileAsString(jsonFile);
		}
		return json;
	}

	/**
	 * Names shorter than 100 characters come back unchanged; longer ones become their first 99
	 * characters plus "_N". N is taken from files in artifactDir whose lower-cased names start
	 * with the same lower-cased prefix and carry "_<digits>" between the prefix and the first dot
	 * after it. With none N is 1; with one "_5" it is 6; with several, sorted, it is one past the
	 * number before the first gap, else one past the largest. Example: _1, _2, _4 give 3, and _1,
	 * _2, _3 give 4. Callers pass the name without its extension and append it afterwards.
	 */
	public static String truncateFileName(String fileName, String artifactDir) {
		String truncated = "";
		if(fileName.length() < 100) {
			return fileName;
		}
		String pattern = "^_\\d+$";
		truncated = fileName.substring(0, 99);
		File fArtifactDir = new File(artifactDir);
		String finalTruncated = truncated.toLowerCase();
		int numberSuffix = 1;
		// Matching is case-insensitive, so names differing only in case share one numbering
		// sequence.
		File[] similarFiles = fArtifactDir.listFiles((dir, name) -> name.toLowerCase().startsWith(finalTruncated));
		if (similarFiles != null) {
			List<Integer> numbers = new ArrayList<>();
			for (File f : similarFiles) {
				// Takes the characters from index 99 up to the first dot at or after it, e.g. "_3"
				// from "<99 chars>_3.flowchart.json"; text that is not "_" plus digits is ignored
				// by the pattern test.
				String fName = f.getName().substring(99, f.getName().indexOf(".", 99));
				if (fName.matches(pattern)) {
					numbers.add(Integer.parseInt(fName.substring(1)));
				}
			}
			if (!numbers.isEmpty()) {
				if(numbers.size() == 1) {
					numberSuffix = numbers.get(0) + 1;
				} else {
					Collections.sort(numbers);
					for (int i = 1;i < numbers.size(); i++) {
						if(numbers.get(i) - numbers.get(i - 1) > 1) {
							numberSuffix = numbers.get(i-1) + 1;
							break;
						} else {
							numberSuffix = numbers.get(i) + 1;
						}
					}
				}
			}
		}
		truncated = truncated + "_" + numberSuffix;
		return truncated;
	}

	/**
	 * Replaces each of the nine characters Windows forbids in file names with a token, e.g.
	 * "a/b:c" becomes "a_TFC_FS_b__TFC_COL__c". HashMap iteration order is unspecified, but no
	 * token contains any of the replaced characters, so the order cannot change the result.
	 * deSanitizeFileName reverses it.
	 */
	protected String sanitizeFileName(String fileName) {
		Map<String, String> sanitizationMap = new HashMap<>();
		sanitizationMap.put("/", "_TFC_FS_");
		sanitizationMap.put("\\", "__TFC_BS__");
		sanitizationMap.put(":", "__TFC_COL__");
		sanitizationMap.put("*", "__TFC__AST__");
		sanitizationMap.put("?", "__TFC_QM__");
		sanitizationMap.put("\"", "__TFC_DQ__");
		sanitizationMap.put("<", "__TFC__LT__");
		sanitizationMap.put(">", "__TFC__GT__");
		sanitizationMap.put("|", "__TFC__BAR__");
		String sanitizedFileName = fileName;
		for(String ch: sanitizationMap.keySet()){
			String replaceWith = sanitizationMap.get(ch);
			sanitizedFileName = sanitizedFileName.replace(ch, replaceWith);
		}
		return sanitizedFileName;
	}

	/**
	 * replaceAll treats each token as a regular expression, which matches literally here because
	 * the tokens hold only letters and underscores; in the replacement text "\\\\" is an escaped
	 * backslash, so a single backslash is written back.
	 */
	public static String deSanitizeFileName(String fileName) {
		Map<String, String> deSanitizationMap = new HashMap<>();
		deSanitizationMap.put("_TFC_FS_", "/");
		deSanitizationMap.put("__TFC_BS__", "\\\\");
		deSanitizationMap.put("__TFC_COL__", ":");
		deSanitizationMap.put("__TFC__AST__", "*");
		deSanitizationMap.put("__TFC_QM__", "?");
		deSanitizationMap.put("__TFC_DQ__", "\"");
		deSanitizationMap.put("__TFC__LT__", "<");
		deSanitizationMap.put("__TFC__GT__", ">");
		deSanitizationMap.put("__TFC__BAR__", "|");
		String deSanitizedFileName = fileName;
		for(String ch: deSanitizationMap.keySet()){
			String replaceWith = deSanitizationMap.get(ch);
			deSanitizedFileName = deSanitizedFileName.replaceAll(ch, replaceWith);
		}
		return deSanitizedFileName;
	}

	/**
	 * Builds a response object per cached project and returns them joined by List.toString, e.g.
	 * "[{...}, {...}]", or "[]" when there are none. "refresh"="true" rescans first, and
	 * "checkConflict"="true" is passed to the conflicted-file reader. It also creates the
	 * custom-functions folder in each project that has its project JSON but lacks that folder.
	 */
	public String getFilesystemProjects(Map<String, String> map) {
		String reinitialize = map.get("refresh");
        boolean checkConflict = "true".equals(map.get("checkConflict"));

        if(reinitialize != null && reinitialize.equalsIgnoreCase("true")) {
		    initialize();
		}

		List<String> fileSystemProjects = new ArrayList<>();
		projectNamesMap.forEach((dirName, projectDir) -> {
            // This return leaves only the lambda, skipping an entry whose folder has gone since
            // the last scan.
            if (!projectDir.exists() || !projectDir.isDirectory())
                return;
            boolean shouldCreateCustomFnsDir = false;
            boolean isCustomFnsDirExists = false;
            File projectPath = new File(projectDir, PROJECT_JSON);
            if (projectPath.exists()) {
                // The conflict type is fetched once and passed to the reader, which then skips its
                // own marker scan, and also into the response.
                String conflictType = FlowchartsGitUtils.getConflictType(projectPath.getAbsolutePath(), null, false);
                fileSystemProjects.add(getProjectJsonResponse(projectDir, getProjectJsonFile(projectPath, checkConflict,conflictType), conflictType));
                shouldCreateCustomFnsDir = true;
            }

            File customFnsDir = new File(projectDir, Utils.getFlowchartsCustomFnsDirName());
            if (customFnsDir.exists() && customFnsDir.isDirectory()) {
                isCustomFnsDirExists = true;
            }
            if (shouldCreateCustomFnsDir && !isCustomFnsDirExists) {
                customFnsDir.mkdir();
            }
        });
		if (!fileSystemProjects.isEmpty()) {
            return fileSystemProjects.toString();
        }
		return "[]";
	}

	/**
	 * Looks up one project by folder name ("pName") and returns its response object, or "{}" when
	 * the folder or its project JSON is missing; a cache miss triggers a rescan inside
	 * getFileSystemProjectDirByName.
	 */
	public String getFileSystemProjectByName(Map<String, String> map) {
		String projectName = map.get("pName");
		boolean checkConflict = "true".equals(map.get("checkConflict"));
		File projectDir = getFileSystemProjectDirByName(projectName);
		if (projectDir != null && projectDir.exists() && projectDir.isDirectory()) {
            File projectJsonFile = new File(projectDir.getAbsolutePath() + "/" + PROJECT_JSON);
            if (projectJsonFile.exists()) {
                String conflictType = FlowchartsGitUtils.getConflictType(projectJsonFile.getAbsolutePath(), null, false);
                String response = getProjectJsonResponse(projectDir, getProjectJsonFile(projectJsonFile, checkConflict, conflictType), conflictType);
                return response;
            }
        }
		return "{}";
	}

	/**
	 * Loads a project from an explicit script root instead of the selected one. scriptDir must
	 * equal one of Configuration.getScriptRoots(true) with one trailing slash removed from each
	 * root, compared as exact strings, so a value with a trailing slash or other separators gets
	 * "{}".
	 */
	public String getFileSystemProjectByNameAndScriptDir(Map<String, String> map) {
		String projectName = map.get("pName");
		String scriptDir = map.get("scriptDir");
		boolean checkConflict = "true".equals(map.get("checkConflict"));

		List<String> scriptDirs = Arrays.asList(Configuration.getScriptRoots(true));
		scriptDirs = scriptDirs.stream()
							   .map(dir -> dir.endsWith("/") ? dir.substring(0, dir.length() - 1) : dir)
							   .collect(Collectors.toList());

		if(!scriptDirs.contains(scriptDir))
			return "{}";

		File projectDir = new File(Utils.concatPaths(scriptDir, flowChartsDir, projectName));
		if (projectDir != null && projectDir.exists() && projectDir.isDirectory()) {
			File projectJsonFile = new File(projectDir.getAbsolutePath() + "/" + PROJECT_JSON);
			if (projectJsonFile.exists()) {
				String conflictType = FlowchartsGitUtils.getConflictType(projectJsonFile.getAbsolutePath(), null, checkConflict);
				String response = getProjectJsonResponse(projectDir, getProjectJsonFile(projectJsonFile, checkConflict),
														 conflictType, scriptDir);
				return response;
			}
		}
		return "{}";
	}

	/**
	 * The two-argument form labels the project "RESOLVED"; the three-argument form fills scriptDir
	 * with the selected scripts dir.
	 */
	private String getProjectJsonResponse(File projectDir, String jsonData) {
        return getProjectJsonResponse(projectDir, jsonData, "RESOLVED");
    }

	private String getProjectJsonResponse(File projectDir, String jsonData, String conflictType) {
        return getProjectJsonResponse(projectDir, jsonData, conflictType, getSelectedScriptsDir());
    }

	/**
	 * Assembles the response by concatenation: "project" holds the project JSON text passed
	 * through Utils.quote, "filePath" and "scriptDir" sit between literal quotes after
	 * makePathOSIndependent, and "hasEnvs" is "true" or "false" depending on whether
	 * datasets/default exists as a folder.
	 */
	private String getProjectJsonResponse(File projectDir, String jsonData, String conflictType, String scriptDir) {
        boolean hasEnvs = hasDefaultEnv(Paths.get(projectDir + "/datasets"));
        return "{\"project\": " + Utils.quote(jsonData) +
                ",\"filePath\": \"" + Utils.makePathOSIndependent(projectDir.getAbsolutePath()) +
                "\",\"scriptDir\": \"" + Utils.makePathOSIndependent(scriptDir)  +
                "\",\"conflictType\": " + Utils.quote(conflictType) +
                ",\"hasEnvs\": " + Utils.quote(hasEnvs ? "true" : "false") + "}";
    }

	/**
	 * Finds a project under a given script root without using or changing the cache; blank
	 * arguments, a scriptDir that is not a configured root (same exact-string match as above) and
	 * a folder without flowcharts_project.json all give null.
	 */
	public File getFileSystemProjectDirByNameAndScriptDir(String dirName, String scriptDir) {
		if (Utils.isBlankOrNull(dirName, true))
			return null;

		if(Utils.isBlankOrNull(scriptDir, true))
			return null;

		List<String> scriptDirs = Arrays.asList(Configuration.getScriptRoots(true));
		scriptDirs = scriptDirs.stream()
							   .map(dir -> dir.endsWith("/") ? dir.substring(0, dir.length() - 1) : dir)
							   .collect(Collectors.toList());

		if(!scriptDirs.contains(scriptDir))
			return null;

		File projectDir = new File(Utils.concatPaths(scriptDir, flowChartsDir, dirName));
		if (projectDir.exists() && projectDir.isDirectory()) {
			Path projectPath = projectDir.toPath().resolve(PROJECT_JSON);
			if (Files.exists(projectPath)) {
				return projectDir;
			}
		}
		return null;
	}

	/**
	 * Looks in the cache first; on a miss it rescans once and looks again, so a project added on
	 * disk since the last scan is found on first use. A cached folder that has since lost its
	 * project JSON gives null but stays cached until the next rescan.
	 */
	public File getFileSystemProjectDirByName(String dirName) {
		if (Utils.isBlankOrNull(dirName, true))
			return null;
		File project = projectNamesMap.get(dirName);
        if (project == null) {
            initialize();
        }
        project = projectNamesMap.get(dirName);
		if (project == null)
			return null;
		if (project.exists() && project.isDirectory()) {
			Path projectPath = project.toPath().resolve(PROJECT_JSON);
			if (Files.exists(projectPath)) {
				return project;
			}
		}
		return null;
	}

	/**
	 * Lists artifact names of one type by scanning the type folder of project "pName",
	 * de-sanitizing each file name first. For "dataset" every name ending in .csv (any case) is
	 * kept whole; otherwise names ending in "<type>.json" lose ".<type>.json", so
	 * "login.flowchart.json" gives "login". Returns "[]" when the folder is missing and "" when
	 * the project is not found.
	 */
	public String getAllArtifactNamesOfType(Map<String, String> map) {
		String artifactType = map.get("type");
		String pName = map.get("pName");
		File projectDir = getFileSystemProjectDirByName(pName);
		if (projectDir != null && projectDir.exists()) {
			String artifactDirName = getArtifactDir(artifactType);
			File artifactDir = new File(projectDir.getAbsolutePath() + "/" + artifactDirName);
			if (artifactDir.exists() && artifactDir.isDirectory()) {
				List<String> artifacts = new ArrayList<>();
				File[] files = artifactDir.listFiles();
				boolean isDatasetType = "dataset".equalsIgnoreCase(artifactType);
				for (int i = 0; i < files.length; i++) {
					String artifactName = deSanitizeFileName(files[i].getName());
					if (isDatasetType) {
						if(artifactName.toLowerCase().endsWith(DATASET_EXTENSION))
							artifacts.add(artifactName);
					} else if (artifactName.endsWith(artifactType.toLowerCase() + ARTIFACT_EXTENSION)) {
						artifacts.add(artifactName.substring(0, artifactName.length() - ("." + artifactType + ARTIFACT_EXTENSION).length()));
					}
				}
				return Utils.toJSON(artifacts);
			} else {
				return "[]";
			}
		}
		return "";
	}

	/**
	 * Returns the whole metadata index of the project as JSON, building it first if absent. The
	 * project is found by cached name or, failing that, under "scriptDir"; "" means no project and
	 * "[]" an IO failure.
	 */
	public String getAllArtifactNames(Map<String, String> map) {
		String artifactType = map.get("type");
		String dirName = map.get("pName");
        boolean checkConflict = "true".equals(map.get("checkConflict"));

		File projectDir = getFileSystemProjectDirByName(dirName);

		if (projectDir == null && !Utils.isBlankOrNull(map.get("scriptDir"), true)) {
			projectDir = getFileSystemProjectDirByNameAndScriptDir(dirName, map.get("scriptDir"));
		}

		if (projectDir != null && projectDir.exists()) {
			try {
				FlowchartsMetadata metadata = new FlowchartsMetadata(projectDir.getAbsolutePath());
				createFileMetadata(projectDir.getAbsolutePath(), metadata);
				return metadata.getAllMetadataForProjectAsJson();
			} catch (IOException e) {
				e.printStackTrace();
				return "[]";
			}
		}
		return "";
	}

	/**
	 * Same project lookup as getAllArtifactNames, then returns the metadata of one artifact by
	 * type, name and env; "{}" covers both a missing project and an IO failure.
	 */
	public String getArtifactMetadata(Map<String, String> map) {
		String artifactType = map.get("type");
		String artifactName = map.get("name");
		String dirName = map.get("pName");
		String env = map.get("env");

		File projectDir = getFileSystemProjectDirByName(dirName);

		if (projectDir == null && !Utils.isBlankOrNull(map.get("scriptDir"), true)) {
			projectDir = getFileSystemProjectDirByNameAndScriptDir(dirName, map.get("scriptDir"));
		}

		if (projectDir != null && projectDir.exists()) {
			try {
				FlowchartsMetadata metadata = new FlowchartsMetadata(projectDir.getAbsolutePath());
				createFileMetadata(projectDir.getAbsolutePath(), metadata);
				return metadata.getMetadataForArtifactAsJson(artifactType, artifactName, env);
			} catch (IOException e) {
				logger.warning(Utils.getStackTraceString(e));
				return "{}";
			}
		}
		return "{}";
	}

	/**
	 * Asks the metadata index, built on demand, for the artifact's path relative to the project,
	 * upper-casing the type to match the metadata type names. A missing entry and an IO failure
	 * both give "", so callers test for an empty string rather than null.
	 */
	protected String getArtifactFilePathFromMetadata(String projectDir, String artifactName, String artifactType) {
        return getArtifactFilePathFromMetadata(projectDir, artifactName, artifactType, null);
    }

	protected String getArtifactFilePathFromMetadata(String projectDir, String artifactName, String artifactType, String envName) {
		try {
			FlowchartsMetadata metadata = new FlowchartsMetadata(projectDir);
			createFileMetadata(projectDir, metadata);
			String filePath = metadata.getFilePathForArtifact(artifactType.toUpperCase(), artifactName, envName);
			if (!Utils.isBlankOrNull(filePath)) {
				return filePath;
			}
			return "";
		} catch (IOException e) {
			logger.severe("Error while getting file path for artifact: [" + artifactType + "] - " + artifactName);
			logger.severe(Utils.getStackTraceString(e));
			return "";
		}

	}

	/**
	 * Adds "s" to the type, except "entity" in any case which gives "entities": "flowchart" gives
	 * "flowcharts", "dataset" gives "datasets". Other types keep their case, so "Flowchart" gives
	 * "Flowcharts", which is not in ARTIFACT_DIRS.
	 */
	public static String getArtifactDir(String artifactType) {
		if(artifactType.equalsIgnoreCase("entity")) {
			return "entities";
		} else {
			return artifactType + "s";
		}
	}

	/**
	 * Returns one artifact's content as {"fileData", "conflictType", "hasEnvs"}, or "{}" when the
	 * project, the file or its content is missing, or the resolved path lies outside the project.
	 * The path comes from "filePath" or from the metadata; datasets are then placed under
	 * datasets/<env>/ when the project has envs.
	 */
	public String getArtifactFromFilesystem(Map<String, String> map) {
		String artifactType = map.get("type");
		String artifactName = map.get("name");
		String dirName = map.get("pName");
		String conflictType = map.get("conflictType");
		String scriptDir = map.get("scriptDir");
		String env = map.get("env");
		String filePath = map.get("filePath");
		boolean checkConflict = "true".equals(map.get("checkConflict"));

		boolean hasEnvs = false;
		File projectDir = getFileSystemProjectDirByName(dirName);

		if (projectDir == null && !Utils.isBlankOrNull(scriptDir, true)) {
			projectDir = getFileSystemProjectDirByNameAndScriptDir(dirName, scriptDir);
		}

		if (projectDir != null && projectDir.exists()) {
			String artifactDir = getArtifactDir(artifactType);
			String jsonPath = projectDir.getAbsolutePath() + "/";
			boolean isDatasetsDir = artifactDir.equalsIgnoreCase("datasets");
			if (filePath == null) {
				filePath = getArtifactFilePathFromMetadata(projectDir.getAbsolutePath(), artifactName, getArtifactType(artifactDir));
			}
			// In a project with envs a blank env means "default"; without envs any env given is
			// dropped. The path is cut to its file name because the env folder is added here, e.g.
			// filePath "datasets/qa/users.csv" with env "qa" reads
			// <project>/datasets/qa/users.csv.
			if (isDatasetsDir) {
				jsonPath = jsonPath + artifactDir + "/";
				hasEnvs = hasDefaultEnv(Paths.get(jsonPath));
				if (!hasEnvs) {
					env = null;
				} else if(Utils.isBlankOrNull(env)) {
					env = "default";
				}
				if (!Utils.isBlankOrNull(env)) {
					jsonPath = jsonPath + env + "/";
				}
				filePath = filePath.substring(filePath.lastIndexOf("/") + 1);
			}
			String fileData = null;
			jsonPath = jsonPath+filePath;
			File artifactFile = new File(jsonPath);
			// Canonical-path check on the final file: a filePath or env with ".." that resolves
			// outside the project folder returns "{}" before anything is read.
			if (!isWithinDir(artifactFile, projectDir)) {
				return "{}";
			}
			if (artifactFile.exists()) {
				FlowchartsMetadata metadata = null;
				try {
					metadata = new FlowchartsMetadata(projectDir.getAbsolutePath());
					createFileMetadata(projectDir.getAbsolutePath(), metadata);
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
				// The caller may pass the conflict type; otherwise the metadata row for this type,
				// name and env supplies it.
				if (conflictType == null) {
					conflictType = metadata.getConflictTypeForArtifact(getArtifactType(artifactDir), artifactName, env);
				}
				// UNMERGED files are read through getLocalConflictedFile; MERGED and every other
				// type read the file as is. CSV data passes through Utils.quoted before the
				// response applies Utils.quote.
				if ("UNMERGED".equals(conflictType)) {
					fileData = FlowchartsGitUtils.getLocalConflictedFile(jsonPath, false, checkConflict);
					if (isDatasetsDir) {
						fileData = Utils.quoted(fileData);
					}

				} else if ("MERGED".equals(conflictType)) {
					fileData = Utils.readFileAsString(artifactFile);
					if (isDatasetsDir) {
						fileData = Utils.quoted(fileData);
					}
				} else {
					fileData = Utils.readFileAsString(artifactFile);
					if (isDatasetsDir) {
						fileData = Utils.quoted(fileData);
					}
				}
			}
			if(!Utils.isBlankOrNull(fileData, true)) {
				String response = "{\"fileData\": " + Utils.quote(fileData) +
						",\"conflictType\": " + Utils.quote(conflictType) + ", \"hasEnvs\": " + Utils.quote(hasEnvs ? "true" : "false") + "}";
				return response;
			}
		}
		return "{}";
	}

	/**
	 * Reads a dataset for an env, a blank env meaning "default". The default env reads
	 * datasets/default/<name> when that folder exists and datasets/<name> otherwise, any other env
	 * reads datasets/<env>/<name>; the name goes through Utils.sanitizeFileName and a missing file
	 * gives "".
	 */
	private String loadDatasetFromFilesystem(File projectDir, String artifactName, String env) {
		String fileData = "";
		if(Utils.isBlankOrNull(env, true)) {
			env = "default";
		}
		if(env.equalsIgnoreCase("default")) {
			fileData = loadDefaultDatasetFromFilesystem(projectDir, artifactName);
		} else {
			fileData = loadEnvDataset(projectDir, artifactName, env);
		}
		return fileData;
	}

	private String loadDefaultDatasetFromFilesystem(File projectDir, String artifactName) {
		String fileData = "";
		Path datasetsPath = projectDir.toPath().resolve("datasets");
		Path defaultEnvPath = datasetsPath.resolve("default");
		Path csvPath = null;
		String sArtifactName = Utils.sanitizeFileName(artifactName);
		if(defaultEnvPath.toFile().exists()) {
			csvPath = defaultEnvPath.resolve(sArtifactName);
		} else {
			csvPath = datasetsPath.resolve(sArtifactName);
		}
		if(!csvPath.toFile().exists())
			return "";
		fileData = Utils.readFileAsString(csvPath.toFile());
		return fileData;
	}

	private String loadEnvDataset(File projectDir, String artifactName, String env) {
		String fileData = "";
		Path datasetsPath = projectDir.toPath().resolve("datasets");
		Path envDirPath = datasetsPath.resolve(env);
		String sArtifactName = Utils.sanitizeFileName(artifactName);
		Path datasetPath = envDirPath.resolve(sArtifactName);
		if(!datasetPath.toFile().exists())
			return "";
		fileData = Utils.readFileAsString(datasetPath.toFile());
		return fileData;
	}

	/**
	 * A project has envs once datasets/default exists as a folder; an empty default folder is
	 * enough.
	 */
	public static boolean hasDefaultEnv(String datasetsPath) {
		return hasDefaultEnv(Paths.get(datasetsPath));
	}

	public static boolean hasDefaultEnv(Path datasetsPath) {
		Path defaultEnvPath = datasetsPath.resolve("default");
		return defaultEnvPath.toFile().exists() && defaultEnvPath.toFile().isDirectory();
	}

	/**
	 * Switches a flat datasets folder to envs by creating datasets/default and moving every
	 * top-level .csv into it, recording each move in the metadata. Returns false when default
	 * already exists or cannot be created, and true even if some moves failed, those being only
	 * logged.
	 */
	protected static boolean createDefaultEnvAndMoveDatasets(Path datasetsPath) {
		File defaultEnvPath = datasetsPath.resolve("default").toFile();
		if(defaultEnvPath.exists()) {
			logger.info("Default datasets folder already exists: " + defaultEnvPath.getAbsolutePath());
			return false;
		}
		boolean created = defaultEnvPath.mkdir();
		if(!created) {
			logger.warning("Unable to create default datasets folder in: " + datasetsPath.toFile().getAbsolutePath());
			return false;
		}
		FlowchartsMetadata metadata = null;
		try {
			// The project folder is the parent of datasetsPath; the metadata is made ready before
			// any file moves so each move can be recorded.
			metadata = new FlowchartsMetadata(datasetsPath.getParent().toFile().getAbsolutePath());
			createFileMetadata(datasetsPath.getParent().toFile().getAbsolutePath(), metadata);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		File[] csvFiles = datasetsPath.toFile().listFiles((dir, name) -> name.endsWith(".csv"));
		if(csvFiles != null && csvFiles.length > 0) {
			for(File csvFile: csvFiles) {
				File envFile = datasetsPath.resolve("default").resolve(csvFile.getName()).toFile();
				boolean moved = csvFile.renameTo(envFile);
				if(!moved) {
					logger.warning("Unable to move " + csvFile.getAbsolutePath() + " to default env folder.");
				} else {
					metadata.moveDatasetToEnv(envFile.getName(), getArtifactRelativePath(envFile.toPath()), "default");
				}
			}
		}
		return true;
	}

	/**
	 * Renames one dataset file in every env folder. A first pass returns false before touching any
	 * file when some env already holds both the old and the new name. The second pass renames each
	 * env copy that exists and records it in the metadata with its new hash and path; envs lacking
	 * the file are skipped, and the result is false if any rename failed, earlier ones staying
	 * done.
	 */
	protected boolean renameEnvDatasets(File projectDir, String artifactDir, String filename, String renameTo) {
		List<String> envs = getAllEnvsForDataset(projectDir);
		// renameTo is sanitized once, before both passes, so the clash check and the renames use
		// the same file name; filename must already be the name on disk.
		renameTo = sanitizeFileName(renameTo);
		for(String env: envs){
			String artifactPath = Utils.makePathOSIndependent(projectDir.getAbsolutePath() + "/" + artifactDir + "/" + env + "/" + filename);
			String renamedPath = Utils.makePathOSIndependent(projectDir.getAbsolutePath() + "/" + artifactDir + "/" + env + "/" + renameTo);
			File fArtifact = new File(artifactPath);
			File fRenamedPath = new File(renamedPath);
			if(fArtifact.exists() && fRenamedPath.exists()) {
				return false;
			}
		}
		FlowchartsMetadata metadata = null;
		try {
			metadata = new FlowchartsMetadata(projectDir.getAbsolutePath());
			createFileMetadata(projectDir.getAbsolutePath(), metadata);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		boolean allRenamed = true;
		for(String env: envs) {
			String artifactPath = Utils.makePathOSIndependent(projectDir.getAbsolutePath() + "/" + artifactDir + "/" + env + "/" + filename);
			String renamedPath = Utils.makePathOSIndependent(projectDir.getAbsolutePath() + "/" + artifactDir + "/" + env + "/" + renameTo);
			File fArtifact = new File(artifactPath);
			File fRenamedPath = new File(renamedPath);
			if(!fArtifact.exists())
				continue;
			boolean success = fArtifact.renameTo(fRenamedPath);
			if(!success) {
				allRenamed = false;
				continue;
			}
			metadata.renameArtifact(getArtifactType(artifactDir), filename, renameTo, getMD5Hash(fRenamedPath.toPath()), getArtifactRelativePath(fRenamedPath.toPath()), env);
		}
		return allRenamed;
	}

	/**
	 * Deletes a dataset in every env, taking each path from the metadata for that env and skipping
	 * envs without a path or file. The metadata row is removed, with a null env, only when every
	 * delete succeeded; otherwise files already deleted stay deleted and false is returned.
	 */
	protected boolean deleteEnvDatasets(File projectDir, String artifactDir, String dsName) {
		List<String> envs = getAllEnvsForDataset(projectDir);
		boolean allDeleted = true;
		for(String env: envs){
			String artifactPath = getArtifactFilePathFromMetadata(Utils.makePathOSIndependent(projectDir.getAbsolutePath()), dsName, "DATASETS", env);
			if(artifactPath.isEmpty())
				continue;
			artifactPath = Utils.makePathOSIndependent(projectDir.getAbsolutePath()) + "/" + artifactPath;
			File fArtifact = new File(artifactPath);
			if(!fArtifact.exists())
				continue;
			boolean deleted = fArtifact.delete();
			if(!deleted) {
				allDeleted = false;
			}
		}
		if(allDeleted) {
			FlowchartsMetadata metadata = null;
			try {
				metadata = new FlowchartsMetadata(projectDir.getAbsolutePath());
				createFileMetadata(projectDir.getAbsolutePath(), metadata);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			metadata.deleteArtifact("DATASETS", dsName, null);
		}
		return allDeleted;
	}

	/**
	 * Lists env folder names under datasets: null when projectDir is null or not a folder, an
	 * empty list when datasets or datasets/default is missing, otherwise every subfolder with the
	 * one named "default" (any case) moved to the front. For example qa, default, prod gives
	 * default, qa, prod; the others keep listFiles order. The list is a new ArrayList, so callers
	 * may remove entries.
	 */
	protected List<String> getAllEnvsForDataset(File projectDir) {
		if(projectDir != null && projectDir.exists() && projectDir.isDirectory()) {
			File datasetsDir = new File(projectDir.getAbsolutePath() + "/datasets");
			List<String> envs = new ArrayList<>();
			if(!datasetsDir.exists() || !datasetsDir.isDirectory() || !hasDefaultEnv(Paths.get(datasetsDir.getAbsolutePath()))) {
				return envs;
			}
			for(File f: datasetsDir.listFiles()) {
				if(f.isDirectory()) {
					if(f.getName().equalsIgnoreCase("default")) {
						envs.add(0, f.getName());
					} else {
						envs.add(f.getName());
					}
				}
			}
			return envs;
		} else {
			return null;
		}
	}

	/**
	 * Writes generated script content to <project>/temp/generated/<tfcKey>/ under the sanitized
	 * artifact name plus ".project" or ".flowcharts" and then ".dd.csv" for suites or ".sah"
	 * otherwise, e.g. "Login" as a plain flowchart gives Login.flowcharts.sah. Returns the path
	 * relative to the selected scripts dir, or "failure".
	 */
	public String saveScriptToFilesystem(Map<String, String> map) {
		String artifactName = map.get("name");
		String pName = map.get("pName");
		String tfcKey = map.get("tfcKey");
		boolean isSuite = "true".equals(map.get("isSuite"));
		boolean isProjectSuite = "true".equals(map.get("isProjectSuite"));
		String content = map.get("content");

		File projectDir = getFileSystemProjectDirByName(pName);

		if (projectDir != null && projectDir.exists() && projectDir.isDirectory()) {
			File generatedDir = new File(Utils.makePathOSIndependent(projectDir.getAbsolutePath() + "/temp/generated/"));
			String scriptPath = Utils.makePathOSIndependent(projectDir.getAbsolutePath() + "/temp/generated/" + tfcKey);
			File parentFile = new File(scriptPath);
			// A tfcKey that resolves outside temp/generated, such as "../x", is refused before any
			// folder is created.
			if (!isWithinDir(parentFile, generatedDir)) {
				return "failure";
			}
			parentFile.mkdirs();

			if(isProjectSuite) {
				scriptPath += "/" + sanitizeFileName(artifactName) + ".project" + (isSuite ? ".dd.csv" : ".sah");
			} else {
				scriptPath += "/" + sanitizeFileName(artifactName) + ".flowcharts" + (isSuite ? ".dd.csv" : ".sah");
			}
			String relScriptPath = Utils.getRelativePath(scriptPath, selectedScriptsDir);
			File artifactFile = new File(scriptPath);
			try {
				if(!artifactFile.exists()) {
					artifactFile.createNewFile();
				}
				// Opened with append false, so earlier content of the file is replaced.
				try (FileOutputStream fos = new FileOutputStream(artifactFile, false)) {
					fos.write(content.getBytes(StandardCharsets.UTF_8));
				}
				return relScriptPath;
			} catch (IOException e) {
				logger.warning(Utils.getStackTraceString(e));
			}
		}
		return "failure";
	}

	/**
	 * Compares canonical paths, which resolve "..", "." and symbolic links, using Path.startsWith,
	 * which matches whole name elements, so /p/ab is not inside /p/a. An IOException while
	 * resolving counts as outside.
	 */
	private static boolean isWithinDir(File file, File baseDir) {
		try {
			Path base = baseDir.getCanonicalFile().toPath();
			Path target = file.getCanonicalFile().toPath();
			return target.startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Collects files ending in extension anywhere below directory. folderNameToExclude applies
	 * only to direct children, since the recursive call passes null, so a folder of that name
	 * deeper down is searched; a null listing gives an empty list.
	 */
	public static List<File> findFilesWithExtension(File directory, String extension, String folderNameToExclude) {
		List<File> csvFiles = new ArrayList<>();

		// Get a list of all files and directories in the specified directory
		File[] fileList = directory.listFiles();

		if (fileList != null) {
			for (File file : fileList) {
				if (file.isDirectory() && !file.getName().equals(folderNameToExclude)) {
					// Recursively search within subdirectories, except the excluded folder
					csvFiles.addAll(findFilesWithExtension(file, extension, null));
				} else if (file.getName().endsWith(extension)) {
					// Add files with the given extension to the list
					csvFiles.add(file);
				}
			}
		}

		return csvFiles;
	}


/**
 * Converts each file through Utils.getRelativePath against rootDirectory, keeping the input order.
 */
public static List<String> convertToRelativePaths(String rootDirectory, List<File> files) {
	List<String> relativePaths = new ArrayList<>();

	for (File file : files) {
		// Convert the absolute path to a relative path
		String absolutePath = file.getAbsolutePath();
		relativePaths.add(Utils.getRelativePath(absolutePath, rootDirectory));
	}

	return relativePaths;
}


	/**
	 * Serialises maps, collections, arrays, strings, numbers, booleans and null into JSON text,
	 * other objects through toString. NativeObject and NativeArray implement Map and List, so
	 * values from parseJSON go through these branches, which the project-JSON rewrites rely on.
	 */
	public static String toJSON(Object obj) {
		return toJSONCharSequence(obj).toString();
	}

	public static CharSequence toJSONCharSequence(Object obj) {
		if (obj == null) return "null";
		if (obj instanceof Number || obj instanceof Boolean) return String.valueOf(obj);
		if (obj instanceof String) {
			return Utils.quoted((String) obj);
		}
		if (obj instanceof Collection) {
			return toJSONCharSequence((Collection<?>) obj);
		}
		if (obj instanceof Map) {
			return toJSONCharSequence((Map<?, ?>) obj);
		}
		if(obj instanceof Object[]) {
			return toJSONCharSequence((Object[]) obj);
		}
		return obj.toString();
	}

	/**
	 * Each element goes through the full dispatcher, so nested values of any supported type are
	 * handled; an empty collection gives "[]".
	 */
	public static CharSequence toJSONCharSequence(Collection<? extends Object> list) {
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		boolean start = true;
		for (Object obj : list) {
			if (start) {
				start = false;
			} else {
				sb.append(",");
			}
			sb.append(toJSONCharSequence(obj));
		}
		sb.append("]");
		return sb;
	}

	/**
	 * Each key is written through Utils.quoted of its text, then " : ", then the value dispatched
	 * by type here, with numbers, booleans and null appended as their text, e.g. a map {a=1} gives
	 * "{", the quoted "a", " : 1" and "}". The comma is left off after the last key by counting
	 * against the key-set size.
	 */
	public static CharSequence toJSONCharSequence(Map<? extends Object, ? extends Object> map) {
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		int i = 0;
		for (Object key: map.keySet()) {
			sb.append(Utils.quoted(key + ""));
			sb.append(" : ");
			Object value = map.get(key);
			if (value instanceof String) {
				sb.append(Utils.quoted(value + ""));
			} else if (value instanceof Map) {
				sb.append(toJSONCharSequence((Map<Object, Object>) value));
			} else if (value instanceof Collection) {
				sb.append(toJSONCharSequence((Collection<?>) value));
			} else if (value instanceof Object[]) {
				sb.append(toJSONCharSequence((Object[]) value));
			} else {
				sb.append(value);
			}
			if(i != map.keySet().size() - 1) {
				sb.append(",");
			}
			i++;
		}
		sb.append("}");
		return sb;
	}

	/**
	 * Only strings are quoted; every other element, including nested maps, lists and null, is
	 * appended as its toString text, unlike the Collection form, which recurses.
	 */
	public static CharSequence toJSONCharSequence(Object[] list) {
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		for (int i = 0; i < list.length; i++) {
			Object val = list[i];
			if (val instanceof String) {
				sb.append(Utils.quoted(val.toString()));
			} else {
				sb.append(val);
			}
			if(i != list.length - 1)
				sb.append(",");
		}
		sb.append("]");
		return sb;
	}

    /**
     * Returns both sides of a merge conflict for comparison. With no "compareWith" it pairs the
     * local and remote sides of the conflicted file; "local" pairs the current file content with
     * its local side and "remote" with its remote side. The project JSON is split the same way
     * when it holds conflict markers and otherwise appears on both sides. Type "project" returns
     * only the project pair, other types "local" and "remote" as well, and "{}" covers a missing
     * project or file.
     */
    public String getArtifactsForMergeConflict(Map<String, String> map) {
        String artifactType = map.get("type");
        String artifactName = map.get("name");
        String dirName = map.get("pName");
        String compareWith = map.get("compareWith");
        String env = map.get("env");
        String filePath = map.get("filePath");

        File projectDir = getFileSystemProjectDirByName(dirName);
        if (projectDir == null) {
            return "{}";
        }
        String projectJsonPath = projectDir.getAbsolutePath() + "/" + PROJECT_JSON;
        // The project JSON is read and checked for markers once, before the type is examined,
        // because both the "project" branch and the artifact branch use it.
        String projectJson = Utils.readFileAsString(projectJsonPath);
        boolean isProjectConflict = FlowchartsGitUtils.checkForMergeConflictPattern(projectJson, false);
        if ("project".equals(artifactType)) {
            String projectLocal = "";
            String projectRemote = "";
            if (Utils.isBlankOrNull(compareWith)) {
                projectLocal = FlowchartsGitUtils.getLocalConflictedFile(projectJsonPath);
                projectRemote = FlowchartsGitUtils.getRemoteConflictedFile(projectJsonPath);
            } else if ("local".equals(compareWith)) {
                projectLocal = projectJson;
                projectRemote = FlowchartsGitUtils.getLocalConflictedFile(projectJsonPath);
            } else if ("remote".equals(compareWith)) {
                projectLocal = projectJson;
                projectRemote = FlowchartsGitUtils.getRemoteConflictedFile(projectJsonPath);
            }
            String response = "{\"projectLocal\": " + Utils.quote(getProjectJsonResponse(projectDir, projectLocal)) +
                    ",\"projectRemote\": " + Utils.quote(getProjectJsonResponse(projectDir, projectRemote)) +
                    "}";
            return response;
        }

        if (projectDir != null && projectDir.exists()) {
            String artifactDir = getArtifactDir(artifactType);
            String jsonPath = projectDir.getAbsolutePath() + "/";
            boolean isDatasetsDir = artifactDir.equalsIgnoreCase("datasets");
            if (filePath == null) {
                filePath = getArtifactFilePathFromMetadata(projectDir.getAbsolutePath(), artifactName, getArtifactType(artifactDir));
            }
            // Same env resolution as getArtifactFromFilesystem: a blank env means "default" when
            // datasets/default exists, and the metadata path is cut to its file name under the env
            // folder.
            if (isDatasetsDir) {
                jsonPath = jsonPath + artifactDir + "/";
                boolean hasEnvs = hasDefaultEnv(Paths.get(jsonPath));
                if (!hasEnvs) {
                    env = null;
                } else if (Utils.isBlankOrNull(env)) {
                    env = "default";
                }
                if (!Utils.isBlankOrNull(env)) {
                    jsonPath = jsonPath + env + "/";
                }
                filePath = filePath.substring(filePath.lastIndexOf("/") + 1);
            }
            jsonPath = jsonPath + filePath;
            File artifactFile = new File(jsonPath);
            if (artifactFile.exists()) {
                String localJson = "";
                String remoteJson = "";
                String projectLocal = "";
                String projectRemote = "";
                if (Utils.isBlankOrNull(compareWith)) {
                    localJson = FlowchartsGitUtils.getLocalConflictedFile(jsonPath);
                    remoteJson = FlowchartsGitUtils.getRemoteConflictedFile(jsonPath);

                    if (isProjectConflict) {
                        projectLocal = FlowchartsGitUtils.getLocalConflictedFile(projectJsonPath);
                        projectRemote = FlowchartsGitUtils.getRemoteConflictedFile(projectJsonPath);
                    } else {
                        projectLocal = projectJson;
                        projectRemote = projectJson;
                    }
                } else if ("local".equals(compareWith)) {
                    localJson = Utils.readFileAsString(artifactFile);
                    remoteJson = FlowchartsGitUtils.getLocalConflictedFile(jsonPath);

                    if (isProjectConflict) {
                        projectLocal = FlowchartsGitUtils.getLocalConflictedFile(projectJsonPath);
                    } else {
                        projectLocal = projectJson;
                    }
                    // In "local" mode both project sides carry the same text.
                    projectRemote = projectLocal;
                } else if ("remote".equals(compareWith)) {
                    localJson = Utils.readFileAsString(artifactFile);
                    remoteJson = FlowchartsGitUtils.getRemoteConflictedFile(jsonPath);

                    if (isProjectConflict) {
                        projectLocal = FlowchartsGitUtils.getLocalConflictedFile(projectJsonPath);
                        projectRemote = FlowchartsGitUtils.getRemoteConflictedFile(projectJsonPath);
                    } else {
                        projectLocal = projectJson;
                        projectRemote = projectJson;
                    }
                }

                // Only the exact lower-case type "dataset" has its CSV content passed through
                // Utils.quoted.
                if ("dataset".equals(artifactType)) {
                    localJson = Utils.quoted(localJson);
                    remoteJson = Utils.quoted(remoteJson);
                }

                String response = "{\"local\": " + Utils.quote(localJson) +
                        ",\"remote\": " + Utils.quote(remoteJson) +
                        ",\"projectLocal\": " + Utils.quote(getProjectJsonResponse(projectDir, projectLocal)) +
                        ",\"projectRemote\": " + Utils.quote(getProjectJsonResponse(projectDir, projectRemote)) + "}";
                return response;
            }
        }
        return "{}";
    }

	/**
	 * Re-inserts every integer id of the "flowcharts" object under its decimal string, e.g. 42 as
	 * "42", and deletes the integer slot, changing nObj in place and returning it. getIds returns
	 * an array taken before the loop, so modifying the object inside it does not disturb the
	 * iteration.
	 */
	public static NativeObject changeFlowchartNameAsStringType(Object obj){
		NativeObject nObj = (NativeObject) obj;
		NativeObject flowchartObj = (NativeObject) nObj.get("flowcharts");

		for(Object key: flowchartObj.getIds()) {
			if (key instanceof Integer) {
				Object value = flowchartObj.get((int) key, flowchartObj);
				String stringkey = String.valueOf(key);
				flowchartObj.put(stringkey, flowchartObj, value);
				flowchartObj.delete((int)key);
			}
		}
		return nObj;
	}

	/**
	 * Recomputes an artifact's conflict type from its file and stores it with the file's MD5 hash,
	 * returning the new type, or "RESOLVED" when the project or file is missing. A given dataset
	 * filePath gets the env folder inserted after its first segment, e.g. "datasets/users.csv"
	 * with env "qa" becomes "datasets/qa/users.csv"; without filePath the metadata supplies the
	 * env-specific path.
	 */
	public String verifyFileConflictType(Map<String, String> map) {
		String artifactType = map.get("type");
		String artifactName = map.get("name");
		String dirName = map.get("pName");
		String env = map.get("env");
		String filePath = map.get("filePath");
		boolean checkConflict = "true".equalsIgnoreCase(map.get("checkConflict"));
		String updatedConflictType = "RESOLVED";
		File projectDir = getFileSystemProjectDirByName(dirName);
		if (projectDir != null && projectDir.exists()) {
			FlowchartsMetadata metadata = null;
			try {
				metadata = new FlowchartsMetadata(projectDir.getAbsolutePath());
				createFileMetadata(projectDir.getAbsolutePath(), metadata);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			String artifactDir = getArtifactDir(artifactType);
			if (filePath == null) {
				filePath = metadata.getFilePathForArtifact(getArtifactType(artifactDir), artifactName, env);
			} else if (env != null && artifactDir.equalsIgnoreCase("datasets")) {
				filePath = filePath.substring(0, filePath.indexOf("/") + 1) + env + "/" + filePath.substring(filePath.indexOf("/") + 1);
			}
			String jsonPath = projectDir.getAbsolutePath() + "/" + filePath;
			File artifactFile = new File(jsonPath);
			if (artifactFile.exists()) {
				updatedConflictType = getConflictType(Paths.get(jsonPath), null, checkConflict);
				// Datasets with an env update that env's row; every other case passes a null env.
				if(artifactDir.equalsIgnoreCase("datasets") && !Utils.isBlankOrNull(env)) {
					metadata.updateArtifactConflictType(getArtifactType(artifactDir), artifactName, getConflictType(Paths.get(jsonPath), null, checkConflict), getMD5Hash(Paths.get(jsonPath)), env);
				} else {
					metadata.updateArtifactConflictType(getArtifactType(artifactDir), artifactName, getConflictType(Paths.get(jsonPath), null, checkConflict), getMD5Hash(Paths.get(jsonPath)), null);
				}
			}
		}
		return updatedConflictType;
	}

	/**
	 * Answers "true" when the metadata counts one or more DATASETS artifacts in conflict, and
	 * "false" for an unknown project.
	 */
	public String isEnvsHaveMergeConflict(Map<String, String> map) {
		String pName = map.get("pName");
		String artifactType = map.get("type");
		File projectDir = getFileSystemProjectDirByName(pName);
		if (projectDir == null)
			return "false";
		FlowchartsMetadata metadata = null;
		try {
			metadata = new FlowchartsMetadata(projectDir.getAbsolutePath());
			createFileMetadata(projectDir.getAbsolutePath(), metadata);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return String.valueOf(metadata.getMergeConflictCountByArtifactType("DATASETS") > 0);
	}

	/**
	 * The sync methods rebuild the project folder from "pName" and "scriptDir", each passed
	 * through Utils.substrUpto with "\n", a null scriptDir falling back to the selected scripts
	 * dir, and leave the work to TFCProjectUsageUtils.
	 */
	public String syncUsages(Map<String, String> params, String usagesJson) {
		String pName = Utils.substrUpto(params.get("pName"), "\n");
		String artifactName = Utils.substrUpto(params.get("name"), "\n");
		String artifactType = Utils.substrUpto(params.get("type"), "\n");
		String scriptDir = Utils.substrUpto(params.get("scriptDir"), "\n");
		String projectDir = Utils.makePathOSIndependent(Utils.concatPaths(scriptDir == null ? getSelectedScriptsDir() : scriptDir, flowChartsDir, pName));
		return TFCProjectUsageUtils.syncUsages(projectDir, artifactType, artifactName, usagesJson);
	}

	public String syncMultipleUsages(Map<String, String> params, String usagesJson) {
		String pName = Utils.substrUpto(params.get("pName"), "\n");
		String scriptDir = Utils.substrUpto(params.get("scriptDir"), "\n");
		String projectDir = Utils.makePathOSIndependent(Utils.concatPaths(scriptDir == null ? getSelectedScriptsDir() : scriptDir, flowChartsDir, pName));
		return TFCProjectUsageUtils.syncMultipleUsages(projectDir, usagesJson);
	}

	public String syncAllUsages(Map<String, String> params, String usagesJson) {
		String pName = Utils.substrUpto(params.get("pName"), "\n");
		String scriptDir = Utils.substrUpto(params.get("scriptDir"), "\n");
		String isUpdatesParam = Utils.substrUpto(params.get("isUpdates"), "\n");
		boolean isUpdate = "true".equalsIgnoreCase(isUpdatesParam);
		String projectDir = Utils.makePathOSIndependent(Utils.concatPaths(scriptDir == null ? getSelectedScriptsDir() : scriptDir, flowChartsDir, pName));
		return TFCProjectUsageUtils.syncAllUsages(projectDir, usagesJson, isUpdate);
	}

	/**
	 * Compares the conflict type git reports for filePath with the stored one and rewrites the
	 * row, with a new hash, only when they differ; returns the current type, or "RESOLVED" when
	 * the metadata has no such artifact.
	 */
	public String refreshConflictType(String projectDir, String artifactType, String artifactName, String envName, String filePath) throws IOException {
		FlowchartsMetadata metadata = new FlowchartsMetadata(projectDir);
		if(metadata.checkIfArtifactExists(artifactType, artifactName, envName)){
			String oldConflictType = metadata.getConflictTypeForArtifact(artifactType, artifactName, envName);
			String conflictType = FlowchartsGitUtils.getConflictType(filePath);
			if(!conflictType.equals(oldConflictType)) {
				metadata.updateArtifactConflictType(artifactType, artifactName, conflictType, TFCProjectUsageUtils.getMD5Hash(Paths.get(filePath)), envName);
			}
			return conflictType;
		} else {
			return "RESOLVED";
		}
	}

	/**
	 * A folder is a project when flowcharts_project.json exists in it as a regular file; unlike
	 * initialize, the title is not checked.
	 */
	public static boolean isProjectDir(Path dir) {
		Path jsonPath = dir.resolve(Paths.get(PROJECT_JSON));
		return  Files.exists(jsonPath) && Files.isRegularFile(jsonPath);
	}

	/**
	 * An artifact folder has one of the ARTIFACT_DIRS names and sits directly inside a project
	 * folder, e.g. <project>/screens.
	 */
	public static boolean isArtifactDir(Path dir) {
		return ARTIFACT_DIRS.contains(dir.getFileName().toString()) && isProjectDir(dir.getParent());
	}

	public static boolean isEnvDir(Path dir) {
		// An env folder sits directly inside a project's datasets folder, and either
		// datasets/default already exists or this folder is default itself, so qa counts only once
		// default exists.
		return isArtifactDir(dir.getParent()) && dir.getParent().getFileName().toString().equals("datasets") && (hasDefaultEnv(dir.getParent()) || dir.toFile().getName().equals("default"));
	}

	public static boolean hasEnvs(Path datasetsDir) {
		// Unlike hasDefaultEnv, any existing entry named default counts, even a plain file.
		Path defaultDir = datasetsDir.resolve("default");
		return defaultDir.toFile().exists();
	}

	public static Path getProjectDir(Path projectPath) {
		// Looks for the project json in this directory and up to 4 parent directories
		for(int i = 0; i < 5; i++) {
			Path jsonPath = projectPath.resolve(Paths.get(PROJECT_JSON));
			if (Files.exists(jsonPath)  && Files.isRegularFile(jsonPath)) {
				return projectPath;
			} else {
				projectPath = projectPath.getParent();
				if (projectPath == null)
					return null;
			}
		}
		return null;
	}

	/**
	 * Looks the folder up in the parallel lists, case-sensitively: "keywords" gives "KEYWORD",
	 * "datasets" gives "DATASETS". The singular "dataset" in any case also gives "DATASETS", and
	 * any other unknown name gives null.
	 */
	public static String getArtifactType(String artifactDir) {
		int idx = ARTIFACT_DIRS.indexOf(artifactDir);
		if(idx == -1) {
			if (artifactDir.equalsIgnoreCase("dataset")) {
				return "DATASETS";
			}
			return null;
		}
		return ARTIFACT_NAMES.get(idx);
	}

	/**
	 * Parses a .json artifact (extension checked in any case), reading through
	 * getLocalConflictedFile when the file holds merge-conflict markers; a missing file, another
	 * extension or content that does not parse gives null.
	 */
	public static NativeObject getArtifactJson(Path artifactPath) {
		File artifactFile = artifactPath.toFile();
		if(artifactFile.exists()) {
			String fileName = artifactFile.getName();
			if(fileName.toLowerCase().endsWith(".json")) {
				String fileContent = null;
				boolean isConflicted = FlowchartsGitUtils.checkForMergeConflictPattern(artifactFile.getAbsolutePath());
				if (isConflicted) {
					fileContent = FlowchartsGitUtils.getLocalConflictedFile(artifactFile.getAbsolutePath(), false, false);
                } else {
                    fileContent = Utils.readFileAsString(artifactFile);
                }
                NativeObject json = (NativeObject) parseJSON(fileContent);
                if (json == null) {
                    logger.warning("====>>> Unable to parse artifact json file: " + artifactPath.toFile().getAbsolutePath());
                    return null;
                }
				return json;
			}
		}
		return null;
	}

	/**
	 * Only FLOWCHART artifacts whose "content" is an object yield info, a JSON object holding
	 * content.flowChartUID; every other case gives null.
	 */
	public static String getArtifactInfo(NativeObject json, String artifactType) {
		if(json == null) {
			return null;
		}

		Map<String, String> infoMap = new HashMap<>();

		if(artifactType.equals("FLOWCHART") && json.containsKey("content") && json.get("content") instanceof NativeObject) {
			String fcUID = (String) ((NativeObject) json.get("content")).get("flowChartUID");
			infoMap.put("flowChartUID", fcUID);
		}

		if(infoMap.isEmpty())
			return null;
		return Utils.toJSON(infoMap, false);
	}

	public static String getArtifactName(NativeObject json) {
		if(json == null) {
			return null;
		}
		String artifactName = (String) json.get("name");
		return artifactName;
	}

	public static String getArtifactInfo(Path artifactPath, String artifactType) {
		NativeObject json = getArtifactJson(artifactPath);
		if(json == null) {
			return null;
		}
		return getArtifactInfo(json, artifactType);
	}

	public static String getArtifactName(Path artifactPath) {
		return getArtifactName(artifactPath, null);
	}

	/**
	 * JSON artifacts are named by their "name" field and CSV datasets by their file name,
	 * de-sanitized either way; other or missing files give null.
	 */
	public static String getArtifactName(Path artifactPath, Map<String, String> truncatedDatasetsInfo) {
		String artifactName = null;
		String filePath = null;
		File artifactFile = artifactPath.toFile();
		if(artifactFile.exists()) {
			String fileName = artifactFile.getName();
			if(fileName.toLowerCase().endsWith(".json")) {
				NativeObject json = getArtifactJson(artifactPath);
				artifactName = getArtifactName(json);
			} else if(fileName.toLowerCase().endsWith(".csv")) {
				artifactName = fileName;
				filePath = getArtifactRelativePath(artifactPath);
			}
		}
		if(artifactName != null) {
			artifactName = deSanitizeFileName(artifactName);
		}
		// A truncated dataset goes by the full name the project keeps under its path in datasets/.
		if(filePath != null && truncatedDatasetsInfo != null) {
			// replaceFirst drops the first "datasets/", so "datasets/qa/x_1.csv" is looked up as
			// "qa/x_1.csv", the key form addDatasetInfoToProject writes; with no entry the
			// de-sanitized file name stays.
			artifactName = truncatedDatasetsInfo.getOrDefault(filePath.replaceFirst("datasets/", ""), artifactName);
		}
		return artifactName;
	}

	/**
	 * Path relative to the nearest project folder getProjectDir finds, e.g.
	 * "datasets/qa/users.csv"; null when none is within reach.
	 */
	public static String getArtifactRelativePath(Path artifactPath) {
		Path projectPath = getProjectDir(artifactPath);
		if(projectPath == null)
			return null;
		return Utils.getRelativePath(artifactPath.toFile().getAbsolutePath(), projectPath.toFile().getAbsolutePath());
	}

	/**
	 * Any failure while hashing is logged and rethrown unchecked, so callers such as
	 * verifyMetadata stop on an unreadable file rather than store a missing hash.
	 */
	public static String getMD5Hash(Path artifactPath) {
		try {
			MD5Hash md5Hasher = new MD5Hash();
			String fileHash = md5Hasher.getMD5HexForFile(artifactPath.toFile().getAbsolutePath());
			return fileHash;
		} catch (Exception e) {
			logger.severe("Error while computing has for file "+artifactPath.toFile().getAbsolutePath() + " :: " + e.getMessage());
			logger.severe(Utils.getStackTraceString(e));
			throw new RuntimeException(e);
		}
	}

	/**
	 * The one-argument form passes null and false to FlowchartsGitUtils.getConflictType; the
	 * three-argument form forwards the caller's values.
	 */
	public static String getConflictType(Path artifactPath) {
		return FlowchartsGitUtils.getConflictType(artifactPath.toFile().getAbsolutePath(), null, false);
	}

	public static String getConflictType(Path artifactPath, Boolean isGitMergeConflict, boolean checkConflict) {
		return FlowchartsGitUtils.getConflictType(artifactPath.toFile().getAbsolutePath(), isGitMergeConflict, checkConflict);
	}

	/**
	 * Drops the folder's last letter to form the suffix, so "flowcharts" gives ".flowchart.json"
	 * and "keywords" ".keyword.json", while "entities" gives ".entity.json" and "datasets" ".csv".
	 * Unknown folders and the custom-functions folder give null.
	 */
	public static String getArtifactExtension(String artifactDir) {
		if (ARTIFACT_DIRS.contains(artifactDir) && !artifactDir.equals(Utils.getFlowchartsCustomFnsDirName())) {
			if (artifactDir.equals("entities")) return ".entity.json";
			if (artifactDir.equals("datasets")) return ".csv";
			return "." + artifactDir.substring(0, artifactDir.length() - 1) + ".json";
		}
		return null;
	}

	/**
	 * Same reading rule as getProjectJsonFile as a static helper: a missing file gives "", a blank
	 * conflictType triggers a marker scan, and otherwise only "UNMERGED" selects the conflicted
	 * read.
	 */
	public static String getFileContent(String filePath, boolean checkConflict, String conflictType) {
		File file = new File(filePath);
		if (!file.exists())
			return "";
		return getFileContent(file, checkConflict, conflictType);
	}

	public static String getFileContent(File file, boolean checkConflict, String conflictType) {
		if (!file.exists())
			return "";
		String json = "";
		boolean check;
		if (Utils.isBlankOrNull(conflictType)) {
			check = FlowchartsGitUtils.checkForMergeConflictPattern(file.getAbsolutePath());
		} else {
			check = "UNMERGED".equals(conflictType);
		}

		if (check) {
			json = FlowchartsGitUtils.getLocalConflictedFile(file.getAbsolutePath(), false, checkConflict);
		} else {
			json = Utils.readFileAsString(file);
		}
		return json;
	}

	/**
	 * Builds a project's metadata index only when FlowchartsMetadata reports none, under a
	 * class-wide lock with the existence check inside it, so concurrent requests do not build it
	 * twice. A null metadata argument is replaced by a fresh one for projectDir. Request methods
	 * call this before querying the metadata.
	 */
	public static void createFileMetadata(String projectDir, FlowchartsMetadata metadata) throws IOException {
		if (metadata == null)
			metadata = new FlowchartsMetadata(projectDir);
		synchronized (metadataCreationMutex) {
			if (!metadata.checkIfMetadataExists()) {
				FlowchartsVisitor.createArtifactNamesMetadata(Paths.get(projectDir), false, true);
			}
		}
	}

	/**
	 * Drops the project's metadata and rebuilds it from the files; unlike createFileMetadata it
	 * takes no lock.
	 */
	public static void refreshFileMetadata(String projectDir) throws IOException {
		FlowchartsMetadata metadata = new FlowchartsMetadata(projectDir);
		metadata.deleteProject();
		FlowchartsVisitor.createArtifactNamesMetadata(Paths.get(projectDir), false, true);
	}

    /**
     * Adds the project-relative path of each file in this one folder whose name ends in extension;
     * subfolders are not entered.
     */
    private static void addArtifactsInDirToSet(File artifactDir, String extension, Set<String> artifactsSet) {
        for (File f : artifactDir.listFiles()) {
            String fileName = f.getName();
            if (fileName.endsWith(extension)) {
                artifactsSet.add(getArtifactRelativePath(f.toPath()));
            }
        }
    }

    /**
     * Gathers project-relative paths of artifact files on disk for every artifact folder but
     * custom functions. With envs, datasets are read only from env subfolders, so .csv files left
     * directly in datasets are not included.
     */
    private static Set<String> getArtifactsOnFilesystem(String projectPath) {
        Set<String> artifactsOnFS = new HashSet<>();
        for (String dirName : ARTIFACT_DIRS) {
            if (dirName.equals(Utils.getFlowchartsCustomFnsDirName()))
                continue;
            File dir = new File(Utils.concatPaths(projectPath, dirName));
            if (dir.exists() && dir.isDirectory()) {
                String extension = getArtifactExtension(dirName);
                if (extension == null)
                    continue;
                if (dirName.equals("datasets") && hasEnvs(dir.toPath())) {
                    for (File envDir : dir.listFiles()) {
                        if (envDir.isDirectory()) {
                            addArtifactsInDirToSet(envDir, extension, artifactsOnFS);
                        }
                    }
                } else {
                    addArtifactsInDirToSet(dir, extension, artifactsOnFS);
                }
            }
        }
        return artifactsOnFS;
    }

    /**
     * Reads the file-path column, index 3, of every metadata row into a set, building the metadata
     * first if it is missing.
     */
    private static Set<String> getArtifactsFromMetadata(String projectPath, boolean checkConflict) throws IOException {
        FlowchartsMetadata metadata = new FlowchartsMetadata(projectPath);
        if (!metadata.checkIfMetadataExists()) {
            FlowchartsVisitor.createArtifactNamesMetadata(Paths.get(projectPath), checkConflict);
        }
        ArrayList<ArrayList<String>> fileMetadata = metadata.getAllMetadataForProject();
        final int FILE_PATH_COL = 3;
        Set<String> artifactsInMetadata = new HashSet<>();
        for (List<String> row : fileMetadata) {
            String filePath = row.get(FILE_PATH_COL);
            artifactsInMetadata.add(filePath);
        }
        return artifactsInMetadata;
    }

    /**
     * Example: files on disk {a, b} and metadata paths {b, c} give a = 1, b = 0 and c = -1.
     */
    private static Map<String, Integer> getArtifactStatusMap(Set<String> artifactsInMetadata, Set<String> artifactsOnFS) {
        Map<String, Integer> artifactsMap = new HashMap<>(); // 1 - in FS, 0 - both in FS and metadata, -1 = in metadata only (deleted)
        for (String artifact : artifactsOnFS) {
            artifactsMap.put(artifact, 1);
        }
        for (String artifact : artifactsInMetadata) {
            if (artifactsMap.containsKey(artifact)) {
                artifactsMap.put(artifact, 0);
            } else {
                artifactsMap.put(artifact, -1);
            }
        }
        return artifactsMap;
    }

    /**
     * Appends to <base dir>/flowcharts/metadata_updates_log.txt, only when that flowcharts folder
     * already exists; parent handlers are turned off so these messages reach only the file.
     */
    private static void initFileLogger() throws IOException {
        String updatesLogFilePath = Utils.makePathOSIndependent(Configuration.getBaseDir() + "/flowcharts/metadata_updates_log.txt");
        if (!new File(Configuration.getBaseDir() + "/flowcharts").exists())
            return;
        fileHandler = new FileHandler(updatesLogFilePath, true);
        SimpleFormatter sf = new SimpleFormatter();
        fileHandler.setFormatter(sf);
        metadataUpdatesLogger.addHandler(fileHandler);
        metadataUpdatesLogger.setUseParentHandlers(false);
    }

    /**
     * For each project folder in every flowchart data dir a pool task first truncates over-long
     * artifact file names and then reconciles the metadata with the files, so the renamed files
     * are what the reconciliation sees. Projects run in parallel on the configured number of
     * threads; the caller waits up to 15 minutes and then closes the updates logger's handlers.
     */
    public static void truncateLongArtifactNamesForFlowcharts() {
        List<String> flowchartDirs = Configuration.getFlowchartDataDirs(true);

        if (flowchartDirs.isEmpty())
            return;

        logger.info("Started verifying metadata for flowcharts projects.");

        try {
            initFileLogger();
        } catch (IOException e) {
            logger.warning("Unable to initialize file logger for metadata verification: " + e.getMessage());
            logger.warning(Utils.getStackTraceString(e));
            // Without the file log, updates go to the class logger instead.
            metadataUpdatesLogger = Logger.getLogger(TFCProjectUtils.class.getName());
        }
        Date startTime = new Date();
        int maxThreadCount = Configuration.getThreadCountForMetadataLoading();
        ExecutorService pool = Executors.newFixedThreadPool(maxThreadCount);
        for (String fcDir : flowchartDirs) {
            File fFcDir = new File(fcDir);
            File[] fcProjects = fFcDir.listFiles();
            if (fcProjects == null || fcProjects.length == 0)
                continue;
            for (File project : fcProjects) {
                File projectJson = new File(project.getAbsolutePath() + File.separator + PROJECT_JSON);
                if (!projectJson.exists() || !projectJson.isFile())
                    continue;
                // Each task catches its own exceptions so one failing project does not stop the
                // others; failures go to the updates log.
                pool.submit(() -> {
                    try {
                        metadataUpdatesLogger.info("truncateLongArtifactNamesForFlowcharts for project: " + project.getAbsolutePath());
                        truncateArtifactNames(project);
                        verifyMetadata(project.getAbsolutePath(), null, true);
                    } catch (Exception e) {
                        metadataUpdatesLogger.severe("Error while truncating artifact names for project: " + project.getAbsolutePath());
                        metadataUpdatesLogger.severe(e.getMessage());
                        metadataUpdatesLogger.severe(Utils.getStackTraceString(e));
                    }
                });
            }
        }
        try {
            pool.shutdown();
            pool.awaitTermination(15, TimeUnit.MINUTES);
            Date endTime = new Date();
            long timeTaken = (endTime.getTime() - startTime.getTime()) / 1000;
            // Elapsed times of 0 or 1 second, after integer division, are reported as 1 second.
            metadataUpdatesLogger.info("Finished verifying metadata for flowchart projects. [ took " + (timeTaken <= 1 ? 1 : timeTaken) + " seconds ]");
            logger.info("Finished verifying metadata for flowchart projects. [ took " + (timeTaken <= 1 ? 1 : timeTaken) + " seconds ]");
        } catch (InterruptedException e) {
            logger.warning(">>> Metadata verification thread interrupted <<<\n" + Utils.getStackTraceString(e));
            return;
        } finally {
            for (Handler h : metadataUpdatesLogger.getHandlers()) {
                h.close();
            }
        }
    }

	/**
	 * Walks each artifact folder except custom functions; the type counter is advanced before the
	 * skip, which keeps the two parallel lists aligned. Files whose names have 99 or more
	 * characters lose their suffix, and the base goes to truncateFileName unless it already ends
	 * in "_<digits>" with that underscore before index 100, the form truncateFileName produces.
	 * Example: a 150-character flowchart base becomes its first 99 characters plus "_1", and the
	 * file is renamed with ".flowchart.json" appended.
	 */
	private static void truncateArtifactNames(File project) {
		int i = 0;
		metadataUpdatesLogger.info("Checking artifact names to truncate for project: " + project.getAbsolutePath());
		boolean hasEnvs = hasEnvs(project.toPath().resolve("datasets"));
		for(String artifact: ARTIFACT_DIRS) {
			// Lower-cased types give the file suffixes, e.g. "flowchart" gives ".flowchart.json";
			// "datasets" is recognised and uses ".csv" instead.
			String artifactType = ARTIFACT_NAMES.get(i++).toLowerCase();
			if (artifact.equals(Utils.getFlowchartsCustomFnsDirName()))
				continue;
			File artifactDir = new File(project.getAbsolutePath() + File.separator + artifact);
			if(artifactDir.exists() && artifactDir.isDirectory()) {
				boolean isDatasets = artifactType.equals("datasets");
				String suffix = "." + artifactType + ARTIFACT_EXTENSION;
				if(isDatasets) {
					suffix = DATASET_EXTENSION;
				}
				List<File> artifacts = new ArrayList<>();
                // With envs, datasets are collected from every env folder, so each env copy is
                // numbered against its own folder.
                if (isDatasets && hasEnvs) {
                    for (File envDir : artifactDir.listFiles()) {
                        if (envDir.isDirectory()) {
                            artifacts.addAll(
									Arrays.asList(
											envDir.listFiles((env, name) -> name.endsWith(DATASET_EXTENSION))));
                        }
                    }
                } else {
                    artifacts = Arrays.asList(artifactDir.listFiles((dir, name) -> name.endsWith(artifactType + ARTIFACT_EXTENSION) || name.endsWith(DATASET_EXTENSION)));
                }
				if(artifacts != null && !artifacts.isEmpty()) {
					for(File fArtifact: artifacts) {
						String name = fArtifact.getName();
						if(name.length() < 99) {
							continue;
						}
						name = name.substring(0, name.lastIndexOf(suffix));
						if (!name.matches(".+_\\d+$") || name.lastIndexOf("_") >= 100) {
							String truncated = truncateFileName(name, fArtifact.getParent());
							if(truncated.equals(name)) {
								continue;
							}
							File newFile = new File(fArtifact.getParentFile(), truncated + suffix);
							boolean renamed = fArtifact.renameTo(newFile);
							if(!renamed) {
								metadataUpdatesLogger.warning("Unable to rename '" + fArtifact.getName() + "' to '" + newFile.getName() +"' in project "+project.getAbsolutePath());
								logger.warning("Unable to rename '" + fArtifact.getName() + "' to '" + newFile.getName() +"' in project "+project.getAbsolutePath());
							} else {
								metadataUpdatesLogger.info("Truncated '" + fArtifact.getName() + "' to '" + newFile.getName() +"' in project "+project.getAbsolutePath());
								logger.info("Truncated '" + fArtifact.getName() + "' to '" + newFile.getName() +"' in project "+project.getAbsolutePath());
								if (isDatasets) {
									// The full name recorded is the old file name including .csv,
									// keyed by the new file's path below datasets/.
									TFCProjectUtils.getInstance().addDatasetInfoToProject(newFile.toPath(), fArtifact.getName());
								}
							}
						}
					}
				}
			}
		}
	}

    /**
     * Reconciles the metadata index with the files of a project that already has metadata;
     * projects without it are skipped. Files only on disk are added with name, path, hash,
     * conflict type, env and info; rows whose file is gone are deleted; files in both are
     * re-hashed and, when the hash differs from the stored one, get a fresh conflict type and
     * hash. The added, deleted and changed entries then go to the usage-index check.
     */
    public static void verifyMetadata(String projectPath, Boolean isGitMergeConflict, boolean checkConflict) throws IOException {
        metadataUpdatesLogger.info("Verifying file metadata for project: " + projectPath);
        FlowchartsMetadata metadata = new FlowchartsMetadata(projectPath);
        if (!metadata.checkIfMetadataExists()) {
            metadataUpdatesLogger.info("Metadata does not exist for project: " + projectPath + ", skipping.");
            return;
        }
        Set<String> artifactsInMetadata = getArtifactsFromMetadata(projectPath, checkConflict);
        Set<String> artifactsOnFS = getArtifactsOnFilesystem(projectPath);
        Map<String, Integer> artifactsMap = getArtifactStatusMap(artifactsInMetadata, artifactsOnFS); // 1 - in FS, 0 - both in FS and metadata, -1 = in metadata only (deleted)

        Map<String, String> truncatedDatasetsInfo = getTruncatedDatasetNamesFromProject(Paths.get(projectPath));
        final int TYPE_COL = 1;
        final int NAME_COL = 2;
        List<List<String>> toAdd = new ArrayList<>();
        List<List<String>> toDelete = new ArrayList<>();
        List<List<String>> toUpdate = new ArrayList<>();
        for (String artifact : artifactsMap.keySet()) {
            Integer mapVal = artifactsMap.get(artifact);
			// The first path segment is the artifact folder, e.g. "datasets/qa/users.csv" gives
			// "datasets" and so DATASETS, and the parent name "qa" becomes the env when isEnvDir
			// accepts that folder.
			String artifactDir = artifact.substring(0, artifact.indexOf("/"));
			String env = null;
            Path artifactPath = Paths.get(projectPath).resolve(Paths.get(artifact));
			if (isEnvDir(artifactPath.getParent())) {
				env = artifactPath.getParent().toFile().getName();
			}
            String artifactType= getArtifactType(artifactDir);
            if (mapVal == 1) {
                String artifactName = getArtifactName(artifactPath, truncatedDatasetsInfo);
                String relArtifactPath = getArtifactRelativePath(artifactPath);
                String info = getArtifactInfo(artifactPath, artifactType);
                metadata.addArtifact(artifactType, artifactName, relArtifactPath, getMD5Hash(artifactPath), getConflictType(artifactPath, isGitMergeConflict, checkConflict), env, info);
                toAdd.add(Arrays.asList(artifactType, artifactName, relArtifactPath));
            } else if (mapVal == -1) {
                List<String> record = metadata.getArtifactByFilePath(artifactType, artifact);
                if(record != null) {
                    toDelete.add(Arrays.asList(record.get(TYPE_COL), record.get(NAME_COL)));
                }
                metadata.deleteArtifact(artifactType, artifact);
            } else if (mapVal == 0) {
			    String artifactName = getArtifactName(artifactPath, truncatedDatasetsInfo);
				String md5Hash = getMD5Hash(artifactPath);
				ArrayList<ArrayList<String>> dbArtifact = metadata.getMetadataForArtifact(artifactType, artifactName, env);
				final int FILE_HASH_COL = 4;
				// Column 4 of the first matching row holds the stored MD5 hash; columns 1 and 2,
				// used for toDelete, hold type and name.
				String storedHash = dbArtifact.get(0).get(FILE_HASH_COL);
				if(!storedHash.equals(md5Hash)) {
					String conflictType = getConflictType(artifactPath, isGitMergeConflict, checkConflict);
					metadata.updateArtifactConflictType(artifactType, artifactName, conflictType, md5Hash, env);
					toUpdate.add(dbArtifact.get(0));
				}
            }
        }
        verifyUsageMetadata(projectPath, toAdd, toDelete, toUpdate);
    }

    private static void verifyUsageMetadata(String projectPath, List<List<String>> toAdd, List<List<String>> toDelete, List<List<String>> toUpdate) {
		// Skipped entirely when Configuration reports playback-only mode. Class.forName probes for
		// TFCProjectUsageUtils first, so if that class cannot be loaded at run time the check is
		// logged as skipped instead of failing.
		if(Configuration.isSahiPlaybackOnlyEnabled())
			return;

        metadataUpdatesLogger.info("Verifying usage metadata for project: " + projectPath);
        try {
            Class.forName("in.co.torlevia.command.TFCProjectUsageUtils");
            TFCProjectUsageUtils.verifyUsageMetadata(projectPath, toAdd, toDelete, toUpdate);
        } catch (ClassNotFoundException e) {
            metadataUpdatesLogger.info("Skipping usage metadata: " + e.getMessage());
        }
    }
    /**
     * Records in the project JSON's content.datasets object that the dataset file, keyed by its
     * path below datasets/ (e.g. "default/x_1.csv"), stands for fullName, creating that object
     * when absent. The whole JSON is re-serialised through toJSON and getPrettyJSON, so the file's
     * layout is rewritten on every call. Nothing is written when the project, its JSON or an
     * object "content" is missing, or the JSON does not parse.
     */
    public void addDatasetInfoToProject(Path datasetPath, String fullName) {
        Path projectPath = getProjectDir(datasetPath);
        if(projectPath == null)
            return;
        Path projectJsonPath = projectPath.resolve(PROJECT_JSON);
        if(!projectJsonPath.toFile().exists())
            return;
        String content = Utils.readFileAsString(projectJsonPath.toFile());

        NativeObject nJson = (NativeObject) TFCProjectUtils.parseJSON(content);
        if(nJson == null) {
            logger.warning("Unable to parse " + PROJECT_JSON + " for project: " + projectPath.toFile().getAbsolutePath());
            return;
        }
        if(!(nJson.get("content") instanceof NativeObject)) {
            logger.warning("No content object in " + PROJECT_JSON + " for project: " + projectPath.toFile().getAbsolutePath());
            return;
        }
        NativeObject nContent = (NativeObject) nJson.get("content");
        if(!nContent.containsKey("datasets")) {
            nContent.put("datasets", nContent, new NativeObject());
        }
        NativeObject nDatasets = (NativeObject) nContent.get("datasets");
        nDatasets.put(Utils.getRelativePath(datasetPath.toFile().getAbsolutePath(), projectPath.resolve("datasets").toFile().getAbsolutePath()), nDatasets, fullName);
        Utils.writeFile(getPrettyJSON(toJSON(nJson)), projectJsonPath.toFile().getAbsolutePath(), true);
    }

    /**
     * Reverse of addDatasetInfoToProject: relDatasetPath is project-relative, e.g.
     * "datasets/x_1.csv", and dropping its first "datasets/" forms the key. The file is rewritten
     * even when no entry was removed.
     */
    public void removeDatasetInfoFromProject(String projectDir, String relDatasetPath) {
        Path projectPath = Paths.get(projectDir);
        if(!projectPath.toFile().exists())
            return;
        Path projectJsonPath = projectPath.resolve(PROJECT_JSON);
        if(!projectJsonPath.toFile().exists())
            return;
        String content = Utils.readFileAsString(projectJsonPath.toFile());

        NativeObject nJson = (NativeObject) TFCProjectUtils.parseJSON(content);
        if(nJson == null) {
            logger.warning("Unable to parse " + PROJECT_JSON + " for project: " + projectPath.toFile().getAbsolutePath());
            return;
        }
        NativeObject nContent = (NativeObject) nJson.get("content");
        if(nContent.containsKey("datasets")) {
            relDatasetPath = relDatasetPath.replaceFirst("datasets/", "");
            NativeObject nDatasets = (NativeObject) nContent.get("datasets");
            nDatasets.remove(relDatasetPath);
        }

        Utils.writeFile(getPrettyJSON(toJSON(nJson)), projectJsonPath.toFile().getAbsolutePath(), true);
    }

    /**
     * Re-parses content with Gson and prints it indented, so content must be valid JSON for Gson.
     */
    public static String getPrettyJSON(String content){
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        JsonElement jsonElement = com.google.gson.JsonParser.parseString(content);
		// pretty-printed output uses CRLF line endings
        String prettyJson = gson.toJson(jsonElement).replace("\n", "\r\n");
        return prettyJson;
    }

    /**
     * Reads full dataset names from temp/.metadata: each entry of its "datasets" object whose
     * value is an object maps its file path, minus the first "datasets/", to the entry's key, once
     * per env in the comma-separated "envs" field. Example: key "long name" with filePath
     * "datasets/long_1.csv" and envs "default,qa" yields "default/long_1.csv" and "qa/long_1.csv",
     * both mapping to "long name". Entries whose key equals that path are skipped, and a missing
     * or unparseable file gives null.
     */
    public static Map<String,String> getTruncatedDatasetNamesFromMetadataFile(Path projectPath) {
        Path metadataFilePath = projectPath.resolve("temp").resolve(".metadata");
        if (metadataFilePath.toFile().exists() && metadataFilePath.toFile().isFile()) {
            String content = Utils.readFileAsString(metadataFilePath.toFile());
            NativeObject nObj = (NativeObject) TFCProjectUtils.parseJSON(content);
            if(nObj == null) {
                logger.warning("Unable to parse .metadata file : " + metadataFilePath.toFile().getAbsolutePath());
                return null;
            }
			Map<String, String> datasetsInfo = new HashMap<>();
			if(nObj.containsKey("datasets")) {
				NativeObject nDatasets = (NativeObject) nObj.get("datasets");
				for(Object key: nDatasets.keySet()) {
					if(!(nDatasets.get(key) instanceof NativeObject)) {
						continue;
					}
					String datasetName = (String) key;
					NativeObject nDatasetObj = (NativeObject) nDatasets.get(key);
                    String filePath = (String) nDatasetObj.get("filePath");
                    String envs = (String) nDatasetObj.get("envs");
                    filePath = filePath.replaceFirst("datasets/", "");
					if(datasetName.equals(filePath))
						continue;
                    if (envs != null && !envs.isEmpty()) {
                        String[] envList = envs.split(",");
                        for (String env : envList) {
                            if (!env.isEmpty()) {
                                datasetsInfo.put(env + "/" + filePath, datasetName);
                            }
                        }
                    } else {
                        datasetsInfo.put(filePath, datasetName);
                    }
				}
			}
			return datasetsInfo;
        }
        return null;
    }

    /**
     * Returns the path-to-name table from content.datasets of the project JSON: empty when content
     * is a string or absent, null when the folder is missing or the JSON does not parse.
     */
    public static Map<String, String> getTruncatedDatasetNamesFromProject(Path projectPath) {
        Path projectJsonPath = projectPath.resolve(PROJECT_JSON);
        if(!projectPath.toFile().exists())
            return null;
        String content = Utils.readFileAsString(projectJsonPath.toFile());

        NativeObject nJson = (NativeObject) TFCProjectUtils.parseJSON(content);
        if(nJson == null) {
            logger.warning("Unable to parse " + PROJECT_JSON + " for project: " + projectPath.toFile().getAbsolutePath());
            return null;
        }
        Map<String, String> datasetsInfo = new HashMap<>();

        // content stored as a string carries no dataset info
        if (nJson.get("content") instanceof String) {
            return datasetsInfo;
        }

        NativeObject nContent = (NativeObject) nJson.get("content");
        if(nContent != null) {
            NativeObject nDatasets = (NativeObject) nContent.get("datasets");
            if(nDatasets != null) {
                for (Map.Entry<Object, Object> entry : nDatasets.entrySet()) {
                    String datasetPath = (String) entry.getKey();
                    String datasetName = (String) entry.getValue();
                    datasetsInfo.put(datasetPath, datasetName);
                }
            }
        }
        return datasetsInfo;
    }

    /**
     * Deletes the artifacts in artifactsData, a JSON array of {type, name} objects. Datasets of a
     * project with envs are first removed from every env folder; every item is then looked up with
     * a null env and its file deleted when the metadata has a path for it. Each successful
     * deletion adds the item to the list handed to TFCProjectUsageUtils.deleteArtifactUsages. The
     * result is "success" whatever the single outcomes, or an error text when the list does not
     * parse.
     */
    public String deleteArtifacts(Map<String, String> params, String artifactsData) throws Exception {
        String pName = Utils.substrUpto(params.get("pName"), "\n");
        String scriptDir = Utils.substrUpto(params.get("scriptDir"), "\n");
        String projectDir = Utils.makePathOSIndependent(Utils.concatPaths(scriptDir == null ? getSelectedScriptsDir() : scriptDir, flowChartsDir, pName));
        NativeArray artifactsList = (NativeArray)TFCProjectUtils.parseJSON(artifactsData);
        if(artifactsList == null) {
            return "Error: unable to parse artifacts list";
        }
        List<Map<String,String>> artifacts = new ArrayList<>(); // deleted artifacts, passed on for usage cleanup
        FlowchartsMetadata metadata = new FlowchartsMetadata(projectDir);
        createFileMetadata(projectDir, metadata);
        for(Object obj: artifactsList) {
            Scriptable artifactObj = (Scriptable) obj;
            String artifactType = (String) artifactObj.get("type", artifactObj);
            String artifactName = (String) artifactObj.get("name", artifactObj);
            // "DATASETS" is matched in any case here, while the metadata lookup below upper-cases
            // the type.
            if("DATASETS".equalsIgnoreCase(artifactType)) {
                File projectDirFile = new File(projectDir);
                if(hasDefaultEnv(Paths.get(projectDirFile.getAbsolutePath(), "datasets"))) {
                    boolean deleted = deleteEnvDatasets(projectDirFile, "datasets", artifactName);
                    if (!deleted) {
                        System.out.println("Warning: Not all env datasets deleted for " + artifactName);
                    } else {
                        artifacts.add(Map.of("artifactType", artifactType, "artifactName", artifactName));
                    }
                }
            }
            String filePath = metadata.getFilePathForArtifact(artifactType.toUpperCase(), artifactName, null);
            if(Utils.isBlankOrNull(filePath))
                continue;

            String jsonPath = projectDir + "/" + filePath;
            File artifactFile = new File(jsonPath);
            if(artifactFile.exists()) {
                 if (artifactFile.delete()) {
                    metadata.deleteArtifact(artifactType, artifactName, null);
                    Map<String, String> artifact = new HashMap<>();
                    artifact.put("artifactType", artifactType);
                    artifact.put("artifactName", artifactName);
                    artifacts.add(artifact);
                }
            }
        }
        TFCProjectUsageUtils.deleteArtifactUsages(projectDir, artifacts);
        return "success";
    }

    /**
     * Copies the listed flowchart.* settings from the configuration into a Properties object,
     * leaving out keys that have no value.
     */
    public Properties getFlowChartProperties() {
        List <String> flowChartProperties = new ArrayList<>();
        flowChartProperties.add("flowchart.captcha.enabled");
        flowChartProperties.add("flowchart.email.enabled");
        flowChartProperties.add("flowchart.error.stacktrace.show");
        flowChartProperties.add("flowchart.script.button.enabled");
        flowChartProperties.add("flowchart.project.export.enabled");
        flowChartProperties.add("flowchart.project.download.enabled");
        flowChartProperties.add("flowchart.is_web");
        flowChartProperties.add("flowchart.project.suite.generation.thread.count");
        flowChartProperties.add("flowchart.suite.generation.thread.count");
        flowChartProperties.add("flowchart.load.artifact.thread.count");
        flowChartProperties.add("flowchart.rename.artifact.thread.count");
        flowChartProperties.add("flowchart.usage.metadata.for.artifact.thread.count");
        flowChartProperties.add("flowchart.usage.metadata.for.type.thread.count");
        flowChartProperties.add("flowchart.metadata.refresh.button.enabled");
        flowChartProperties.add("flowchart.english.steps.enabled");
        flowChartProperties.add("flowchart.testcase.enabled");

        Properties fcProperties = new Properties();
        for (String key : flowChartProperties) {
            String value = Configuration.getPropertyByKey(key);
            if (value != null)
                fcProperties.setProperty(key, value);
        }
        return fcProperties;
    }

	/*
	 * Connector methods: valai Utils.makeRestCallToTFCEngine("TFCConnector_<name>", ...) calls them by
	 * name with one Map (null when the caller has no parameters); a request body comes as "data".
	 */

	private File projectDirFor(Map<String, String> map) {
		// Cache lookup by "pName" first; only when that fails and "scriptDir" is given is the
		// folder searched under that script root.
		File projectDir = getFileSystemProjectDirByName(map.get("pName"));
		if (projectDir == null && !Utils.isBlankOrNull(map.get("scriptDir"), true)) {
			projectDir = getFileSystemProjectDirByNameAndScriptDir(map.get("pName"), map.get("scriptDir"));
		}
		return projectDir;
	}

	// The project folder as syncUsages(Map, String) names it in the usage metadata.
	private String usageProjectDir(Map<String, String> map) {
		String scriptDir = map.get("scriptDir");
		// A blank scriptDir, not only a null one, falls back to the selected scripts dir.
		return Utils.makePathOSIndependent(Utils.concatPaths(Utils.isBlankOrNull(scriptDir) ? getSelectedScriptsDir() : scriptDir, flowChartsDir, map.get("pName")));
	}

	/**
	 * Returns a metadata handle whose index has been built if needed, so queries on it find the
	 * project's rows.
	 */
	private static FlowchartsMetadata metadataFor(File projectDir) throws IOException {
		FlowchartsMetadata metadata = new FlowchartsMetadata(projectDir.getAbsolutePath());
		createFileMetadata(projectDir.getAbsolutePath(), metadata);
		return metadata;
	}

	// "flowchart", "dataset", "DATASETS", "entity", ... -> the metadata type name (FLOWCHART, DATASETS, ENTITY, ...)
	private static String artifactTypeName(String type) {
		if (type == null)
			return null;
		String lower = type.toLowerCase();
		// "datasets" is reduced to "dataset" because getArtifactDir would otherwise give
		// "datasetss"; unknown types end as null, which callers treat as missing input.
		return getArtifactType(getArtifactDir(lower.equals("datasets") ? "dataset" : lower));
	}

	// Datasets of a project with envs go to the given env, "default" when none is given.
	private static String datasetEnv(File projectDir, String env) {
		// Null means the project has no datasets/default folder, so its datasets are flat.
		if (!hasDefaultEnv(projectDir.toPath().resolve("datasets")))
			return null;
		return Utils.isBlankOrNull(env, true) ? "default" : env;
	}

	/**
	 * Picks the file for a new artifact: <project>/<type folder>/[env/]<sanitized trimmed
	 * name><suffix>, the name truncated against that folder, e.g. FLOWCHART "Login" gives
	 * flowcharts/Login.flowchart.json. A dataset keeps ".csv" only when its name already ends with
	 * it in any case, so "users.csv" gives datasets/users.csv and "users" a file named users.
	 */
	private File newArtifactFile(File projectDir, String typeName, String name, String env) {
		boolean isDataset = "DATASETS".equals(typeName);
		// typeName must be one of ARTIFACT_NAMES; artifactTypeName produces only such names or
		// null, and callers stop on null first.
		String dirName = ARTIFACT_DIRS.get(ARTIFACT_NAMES.indexOf(typeName));
		File dir = new File(projectDir, dirName);
		if (isDataset && env != null)
			dir = new File(dir, env);
		String fileName = sanitizeFileName(name.trim());
		String extension = getArtifactExtension(dirName);
		if (isDataset) {
			extension = fileName.toLowerCase().endsWith(extension) ? extension : "";
			fileName = fileName.substring(0, fileName.length() - extension.length());
		}
		return new File(dir, truncateFileName(fileName, dir.getAbsolutePath()) + extension);
	}

	/**
	 * Answers "success" when no folder with the sanitized, trimmed name exists under
	 * flowchartsdata of the selected scripts dir, otherwise a message naming the project.
	 */
	public String canCreateProject(Map<String, String> map) {
		String pName = map.get("pName");
		if (Utils.isBlankOrNull(pName, true))
			return "Project name is empty";
		File projectDir = new File(Utils.concatPaths(getSelectedScriptsDir(), flowChartsDir, sanitizeFileName(pName.trim())));
		return projectDir.exists() ? "A project named '" + pName.trim() + "' already exists" : "success";
	}

	/**
	 * Creates the project folder by writing "data" as flowcharts_project.json, adds the
	 * custom-functions folder and caches the project under its folder name without a rescan. The
	 * folder name is the sanitized, trimmed "pName", and an existing folder is refused.
	 */
	public String createProjectOnFilesystem(Map<String, String> map) {
		String pName = map.get("pName");
		String projectJson = map.get("data");
		if (Utils.isBlankOrNull(pName, true) || projectJson == null)
			return "Error: project name or content missing";
		File fcDir = new File(Utils.concatPaths(getSelectedScriptsDir(), flowChartsDir));
		File projectDir = new File(fcDir, sanitizeFileName(pName.trim()));
		if (projectDir.exists())
			return "Error: a project named '" + pName + "' already exists";
		try {
			Utils.writeFile(projectJson, new File(projectDir, PROJECT_JSON).getAbsolutePath(), true);
			new File(projectDir, Utils.getFlowchartsCustomFnsDirName()).mkdir();
		} catch (FileAccessException e) {
			return "Error: " + e.getMessage();
		}
		projectNamesMap.put(projectDir.getName(), projectDir);
		return "success: " + Utils.makePathOSIndependent(projectDir.getAbsolutePath());
	}

	// Renames the project folder after the title; the usages are indexed anew under the new folder.
	public String updateProjectOnFilesystem(Map<String, String> map) throws IOException {
		// Needs "pTitle" and "data"; TFCProject.updateProject does the update. When it reports
		// success and the old folder no longer exists, usages indexed under the old path are
		// dropped, and the rescan then picks up the new folder name.
		File projectDir = getFileSystemProjectDirByName(map.get("pName"));
		if (projectDir == null || Utils.isBlankOrNull(map.get("pTitle"), true) || map.get("data") == null)
			return "Error: project " + map.get("pName") + " not found";
		String message = TFCProject.getInstance().updateProject(projectDir, new File(projectDir, PROJECT_JSON), map.get("pTitle").trim(), map.get("data"));
		if (message.startsWith("success") && !projectDir.exists()) {
			TFCProjectUsageUtils.deleteProjectUsages(usageProjectDir(map));
		}
		initialize();
		return message;
	}

	/**
	 * Removes the folder's watches first, then its metadata and usage index, then the files, and
	 * drops the cache entry last, even when the folder could not be fully deleted.
	 */
	public String deleteProjectFromFilesystem(Map<String, String> map) throws IOException {
		File projectDir = getFileSystemProjectDirByName(map.get("pName"));
		if (projectDir == null)
			return "Error: project " + map.get("pName") + " not found";
		FlowchartsVisitor.removeProjectWatches(projectDir.getAbsolutePath());
		new FlowchartsMetadata(projectDir.getAbsolutePath()).deleteProject();
		TFCProjectUsageUtils.deleteProjectUsages(usageProjectDir(map));
		boolean deleted = Utils.deleteDir(projectDir);
		projectNamesMap.remove(map.get("pName"));
		return deleted ? "success" : "Error: unable to delete " + projectDir.getAbsolutePath();
	}

	/**
	 * Trims the name before asking the metadata whether an artifact of that type exists; returns a
	 * message or "success".
	 */
	public String canCreateArtifact(Map<String, String> map) throws IOException {
		File projectDir = projectDirFor(map);
		String typeName = artifactTypeName(map.get("type"));
		String name = map.get("name");
		if (projectDir == null || typeName == null || Utils.isBlankOrNull(name, true))
			return "Project, type or name missing";
		if (metadataFor(projectDir).checkIfArtifactExists(typeName, name.trim()))
			return "An artifact named '" + name.trim() + "' already exists";
		return "success";
	}

	/**
	 * Writes "data" to the artifact's path from the metadata or, for a new one, to the path
	 * newArtifactFile picks; datasets go to "env", or "default" when the project has envs and none
	 * is given. A dataset whose file name differs from its sanitized name, such as a truncated
	 * one, has its full name recorded in the project JSON, and the metadata row is then written
	 * with the file's hash, conflict type and info.
	 */
	public String saveArtifactToFilesystem(Map<String, String> map) {
		File projectDir = projectDirFor(map);
		String typeName = artifactTypeName(map.get("type"));
		String name = map.get("name");
		String content = map.get("data");
		if (projectDir == null || typeName == null || Utils.isBlankOrNull(name, true) || content == null)
			return "failure";
		name = name.trim();
		boolean isDataset = "DATASETS".equals(typeName);
		String env = isDataset ? datasetEnv(projectDir, map.get("env")) : null;
		try {
			FlowchartsMetadata metadata = metadataFor(projectDir);
			String filePath = metadata.getFilePathForArtifact(typeName, name, env);
			File file = filePath != null ? new File(projectDir, filePath) : newArtifactFile(projectDir, typeName, name, env);
			Utils.writeFile(content, file.getAbsolutePath(), true);
			// e.g. a 120-character name ending in .csv is stored as its first 99 characters plus
			// "_1.csv" and recorded, while "users.csv" is not.
			if (isDataset && !file.getName().equals(sanitizeFileName(name))) {
				addDatasetInfoToProject(file.toPath(), name);
			}
			Path path = file.toPath();
			metadata.addArtifact(typeName, name, getArtifactRelativePath(path), getMD5Hash(path), getConflictType(path), env, getArtifactInfo(path, typeName));
			return "success";
		} catch (IOException e) {
			logger.warning(Utils.getStackTraceString(e));
			return "failure";
		}
	}

	/**
	 * Renames an artifact once the old name has a path and the new name is free. Env datasets are
	 * renamed in every env through renameEnvDatasets; flat datasets are moved to the file
	 * newArtifactFile picks; JSON artifacts are re-parsed, given the new "name" field and written
	 * to the new file before the old one is deleted. Metadata and usages are updated only after
	 * the files changed.
	 */
	public String renameArtifactOnFilesystem(Map<String, String> map) {
		File projectDir = projectDirFor(map);
		String typeName = artifactTypeName(map.get("type"));
		String name = map.get("name");
		String renameTo = map.get("renameTo");
		if (projectDir == null || typeName == null || Utils.isBlankOrNull(name) || Utils.isBlankOrNull(renameTo, true))
			return "failure";
		renameTo = renameTo.trim();
		try {
			FlowchartsMetadata metadata = metadataFor(projectDir);
			boolean isDataset = "DATASETS".equals(typeName);
			String env = isDataset ? datasetEnv(projectDir, map.get("env")) : null;
			String filePath = metadata.getFilePathForArtifact(typeName, name, env);
			if (filePath == null || metadata.checkIfArtifactExists(typeName, renameTo, env))
				return "failure";
			File oldFile = new File(projectDir, filePath);
			if (env != null) {
				// Passes the old file's name on disk, from which renameEnvDatasets builds each env
				// path.
				boolean renamed = renameEnvDatasets(projectDir, "datasets", oldFile.getName(), renameTo);
				if (renamed) TFCProjectUsageUtils.renameArtifactUsages(usageProjectDir(map), typeName, name, renameTo);
				return renamed ? "success" : "failure";
			}
			File newFile = newArtifactFile(projectDir, typeName, renameTo, null);
			// Refuses when the source is gone or the target already exists, so Files.move below
			// never meets an existing target.
			if (!oldFile.exists() || newFile.exists())
				return "failure";
			if (isDataset) {
				Files.move(oldFile.toPath(), newFile.toPath());
			} else {
				NativeObject json = getArtifactJson(oldFile.toPath());
				if (json == null)
					return "failure";
				json.put("name", json, renameTo);
				Utils.writeFile(getPrettyJSON(toJSON(json)), newFile.getAbsolutePath(), true);
				Files.delete(oldFile.toPath());
			}
			Path path = newFile.toPath();
			metadata.renameArtifact(typeName, name, renameTo, getMD5Hash(path), getArtifactRelativePath(path));
			TFCProjectUsageUtils.renameArtifactUsages(usageProjectDir(map), typeName, name, renameTo);
			return "success";
		} catch (IOException e) {
			logger.warning(Utils.getStackTraceString(e));
			return "failure";
		}
	}

	/**
	 * Deletes a dataset from every env folder when the project has envs, otherwise the one file
	 * the metadata names together with its row. A flat dataset whose file name differs from its
	 * sanitized name also loses its project-JSON entry. Usages are removed after a deletion unless
	 * "updateUsages" is "false".
	 */
	public String deleteArtifactFromFilesystem(Map<String, String> map) throws IOException {
		File projectDir = projectDirFor(map);
		String typeName = artifactTypeName(map.get("type"));
		String name = map.get("name");
		if (projectDir == null || typeName == null || Utils.isBlankOrNull(name))
			return "failure";
		FlowchartsMetadata metadata = metadataFor(projectDir);
		boolean deleted;
		// datasetEnv with a null env returns "default" exactly when the project has envs.
		if ("DATASETS".equals(typeName) && datasetEnv(projectDir, null) != null) {
			deleted = deleteEnvDatasets(projectDir, "datasets", name);
		} else {
			String filePath = metadata.getFilePathForArtifact(typeName, name, null);
			if (filePath == null)
				return "failure";
			File file = new File(projectDir, filePath);
			deleted = file.delete();
			if (deleted) {
				metadata.deleteArtifact(typeName, name, null);
				if ("DATASETS".equals(typeName) && !file.getName().equals(sanitizeFileName(name))) {
					removeDatasetInfoFromProject(projectDir.getAbsolutePath(), filePath);
				}
			}
		}
		if (deleted && !"false".equals(map.get("updateUsages"))) {
			Map<String, String> artifact = new HashMap<>();
			artifact.put("artifactType", typeName);
			artifact.put("artifactName", name);
			TFCProjectUsageUtils.deleteArtifactUsages(usageProjectDir(map), Collections.singletonList(artifact));
		}
		return deleted ? "success" : "failure";
	}

	/**
	 * Connector form of deleteArtifacts, with the JSON list taken from "data".
	 */
	public String deleteArtifacts(Map<String, String> map) throws Exception {
		return deleteArtifacts(map, map.get("data"));
	}

	/**
	 * Rebuilds the project's metadata index from scratch.
	 */
	public String refreshFileMetadata(Map<String, String> map) throws IOException {
		File projectDir = projectDirFor(map);
		if (projectDir == null)
			return "failure";
		refreshFileMetadata(projectDir.getAbsolutePath());
		return "success";
	}

	/**
	 * Counts the entries under "flowcharts" in the metadata map, 0 when absent.
	 */
	public String getProjectFlowchartCount(Map<String, String> map) throws IOException {
		File projectDir = projectDirFor(map);
		if (projectDir == null)
			return "0";
		Map<String, Object> flowcharts = (Map<String, Object>) metadataFor(projectDir).getAllMetadataForProjectAsMap().get("flowcharts");
		return String.valueOf(flowcharts == null ? 0 : flowcharts.size());
	}

	public String getMergeConflictCountForSingleProject(Map<String, String> map) throws IOException {
		File projectDir = projectDirFor(map);
		if (projectDir == null)
			return "0";
		return String.valueOf(metadataFor(projectDir).getMergeConflictCount());
	}

	// body: ["<project dir name>", ...] -> {"<project dir name>": count}
	public String getMergeConflictCountForProjects(Map<String, String> map) throws IOException {
		// Projects not found are left out, e.g. ["a","b"] with only a present gives one key.
		NativeArray dirNames = (NativeArray) parseJSON(map.get("data"));
		if (dirNames == null)
			return "Error: unable to parse the projects list";
		Map<String, Integer> counts = new HashMap<>();
		for (Object dirName : dirNames) {
			File projectDir = getFileSystemProjectDirByName(String.valueOf(dirName));
			if (projectDir != null) {
				counts.put(String.valueOf(dirName), metadataFor(projectDir).getMergeConflictCount());
			}
		}
		return toJSON(counts);
	}

	/**
	 * Sets the artifact's row to RESOLVED with the file's current hash, clearing the conflict flag
	 * without touching the file; the metadata's error text is returned when it reports one.
	 */
	public String markArtifactAsResolvedInMetadata(Map<String, String> map) throws IOException {
		File projectDir = projectDirFor(map);
		String typeName = artifactTypeName(map.get("type"));
		if (projectDir == null || typeName == null)
			return "failure";
		String env = "DATASETS".equals(typeName) ? datasetEnv(projectDir, map.get("env")) : null;
		FlowchartsMetadata metadata = metadataFor(projectDir);
		String filePath = metadata.getFilePathForArtifact(typeName, map.get("name"), env);
		if (filePath == null)
			return "failure";
		String error = metadata.updateArtifactConflictType(typeName, map.get("name"), "RESOLVED", getMD5Hash(projectDir.toPath().resolve(filePath)), env);
		return Utils.isBlankOrNull(error) ? "success" : error;
	}

	// Comma separated envs of the project; with all=false only those holding the dataset "name".
	public String getEnvsForDataset(Map<String, String> map) throws IOException {
		File projectDir = projectDirFor(map);
		List<String> envs = getAllEnvsForDataset(projectDir);
		if (envs == null)
			return "";
		// The filter applies unless "all" is "true", keeping the envs that have a metadata row for
		// the dataset.
		if (!"true".equals(map.get("all")) && map.get("name") != null) {
			FlowchartsMetadata metadata = metadataFor(projectDir);
			envs.removeIf(env -> !metadata.checkIfArtifactExists("DATASETS", map.get("name"), env));
		}
		return String.join(",", envs);
	}

	// Comma separated envs holding a dataset with a merge conflict.
	public String getEnvsMergerConflict(Map<String, String> map) throws IOException {
		File projectDir = projectDirFor(map);
		List<String> envs = getAllEnvsForDataset(projectDir);
		if (envs == null)
			return "";
		Map<String, Object> datasets = (Map<String, Object>) metadataFor(projectDir).getAllMetadataForProjectAsMap().get("datasets");
		// An env stays when the metadata's datasets map has an entry for it with one or more rows
		// not RESOLVED; e.g. qa with an UNMERGED row stays, while default with only RESOLVED rows
		// is removed.
		envs.removeIf(env -> datasets == null || !(datasets.get(env) instanceof Map) || ((Map<String, Map<String, String>>) datasets.get(env)).values().stream()
				.allMatch(row -> "RESOLVED".equals(row.get("conflictType"))));
		return String.join(",", envs);
	}

	/**
	 * The connector variants take the usages JSON from "data".
	 */
	public String syncUsages(Map<String, String> map) {
		return syncUsages(map, map.get("data"));
	}

	public String syncMultipleUsages(Map<String, String> map) {
		return syncMultipleUsages(map, map.get("data"));
	}

	public String syncAllUsages(Map<String, String> map) {
		return syncAllUsages(map, map.get("data"));
	}

	/**
	 * Removes one trailing slash, if present.
	 */
	private static String withoutEndSlash(String dir) {
		return dir.endsWith("/") ? dir.substring(0, dir.length() - 1) : dir;
	}

	// Usage filters of the callers' parameters: attribute id and name, accessor id, the dataset using it.
	private static Map<String, String> usageFilters(Map<String, String> map) {
		Map<String, String> filters = new HashMap<>();
		// Each pair maps a parameter to a usage column, e.g. attrId=5 becomes ATTRIBUTEID=5;
		// absent parameters add no filter.
		String[][] columns = {{"attrId", "ATTRIBUTEID"}, {"attrName", "ATTRIBUTE"}, {"accId", "ACCESSORID"}, {"dataset", "ARTIFACTNAME"}};
		for (String[] column : columns) {
			if (map.get(column[0]) != null) {
				filters.put(column[1], map.get(column[0]));
			}
		}
		return filters;
	}

	// Where the artifact (type, name) is used: a list of usages.
	public String getArtifactUsages(Map<String, String> map) {
		return toJSON(TFCProjectUsageUtils.getUsages(usageProjectDir(map), map.get("type"), map.get("name"), usageFilters(map)));
	}

	/**
	 * Removes the matching usages; the error text from TFCProjectUsageUtils is returned when there
	 * is one, otherwise "success".
	 */
	public String removeArtifactUsages(Map<String, String> map) {
		String error = TFCProjectUsageUtils.removeUsages(usageProjectDir(map), map.get("type"), map.get("name"), usageFilters(map));
		return Utils.isBlankOrNull(error) ? "success" : error;
	}

	public String getAllArtifactUsages(Map<String, String> map) {
		return toJSON(TFCProjectUsageUtils.getAllUsages(usageProjectDir(map)));
	}

	// "true" once the usages of the project are indexed.
	public String checkUsageMetadata(Map<String, String> map) {
		return String.valueOf(!TFCProjectUsageUtils.getAllUsages(usageProjectDir(map)).isEmpty());
	}

	/**
	 * Lists the configured script roots without trailing slashes, the form setCurrentScriptDir
	 * accepts.
	 */
	public String getScriptDirs(Map<String, String> map) {
		return toJSON(Arrays.stream(Configuration.getScriptRoots(true)).map(TFCProjectUtils::withoutEndSlash).collect(Collectors.toList()));
	}

	public String getCurrentScriptDir(Map<String, String> map) {
		return getSelectedScriptsDir() == null ? "" : getSelectedScriptsDir();
	}

	// Selects one of the script roots of getScriptDirs.
	public String setCurrentScriptDir(Map<String, String> map) {
		// A dir not among the roots after slash trimming is refused, so only configured roots can
		// be selected; a valid one rescans the projects.
		String dir = map.get("dir") == null ? null : withoutEndSlash(map.get("dir"));
		if (dir == null || Arrays.stream(Configuration.getScriptRoots(true)).map(TFCProjectUtils::withoutEndSlash).noneMatch(dir::equals))
			return "failure";
		setSelectedScriptsDir(dir);
		initialize();
		return "success";
	}

	/**
	 * Both exceptions and errors, such as a platform without desktop support, give "failure".
	 */
	public String openCurrentScriptDir(Map<String, String> map) {
		try {
			Desktop.getDesktop().open(new File(getSelectedScriptsDir()));
			return "success";
		} catch (Exception | Error e) {
			return "failure";
		}
	}

	public String getFlowchartViewType(Map<String, String> map) {
		// Returns the configured value, or "" when unset; getFlowchartFilterType follows the same
		// rule.
		String viewType = Configuration.getPropertyByKey("flowchart.view.type");
		return viewType == null ? "" : viewType;
	}

	public String getFlowchartFilterType(Map<String, String> map) {
		String filterType = Configuration.getPropertyByKey("flowchart.filter.type");
		return filterType == null ? "" : filterType;
	}

	// The JSON object of strings TFCConfig reads.
	public String getFlowChartProperties(Map<String, String> map) {
		return toJSON(new HashMap<>(getFlowChartProperties()));
	}

	/**
	 * Returns the bytes from LicenseMessage.encrypt of "key", Base64-encoded; any failure gives
	 * "Error: " followed by its message.
	 */
	public String encryptMessage(Map<String, String> map) {
		try {
			return Base64.getEncoder().encodeToString(new in.co.torlevia.license.LicenseMessage().encrypt(map.get("key")));
		} catch (Exception e) {
			return "Error: " + e.getMessage();
		}
	}
}
