/*
 * Pushes a folder of scripts and files to a list of remote nodes over HTTP. The chosen files are
 * packed into one zip, read into memory once, and posted in parallel to each node, which receives
 * the destination folder in the query string. Every public syncNodes overload only fills in
 * defaults and funnels into the nine-argument syncNodes. That overload sends the main zip, then
 * optionally a config zip and an autoheal zip derived from the same file list. The smart-zip entry
 * points first narrow the file list by following a suite, or a subject/noise pair, through its
 * includes and resources. They also set static settings in ScriptHelper, SuiteLoaderForPaths, CSV
 * and ClassUtils, and these must be set before the file list is built.
 */
package in.co.torlevia.distributed;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import net.sf.torlevia.script.ScriptHelper;
import net.sf.torlevia.test.SuiteLoaderForPaths;
import net.sf.torlevia.util.CSV;
import net.sf.torlevia.util.ClassUtils;
import net.sf.torlevia.util.Utils;
import net.sf.torlevia.util.ZipUtils;

public class DSync {
    private static final Logger logger = Logger.getLogger(DSync.class.getName());
    /**
     * Destination for config files when no config destination is given; nodes synced there are
     * also told to reinitialize their configuration.
     */
    private static final String CONFIG_TEMP = "temp/config";
    /**
     * Prefix for per-run config destinations built by getConfigDestFolder; syncs to these folders
     * do not trigger reinitialize.
     */
    private static final String CONFIG_STAGING = "temp/staging/config";

    /**
     * With a non-blank tfcKey the zip is not built here but expected in originFolder; otherwise
     * the empty zipPaths list means the whole folder is zipped. Config and autoheal sync are off.
     */
    public List<String> syncNodes(String nodes, String destFolder, String originFolder, String ignorePattern, String tfcKey) {
    	return syncNodes(nodes, destFolder, originFolder, ignorePattern, new ArrayList<String>(), tfcKey);
    }
    
    /**
     * Whole-folder sync. A false isSyncConfig nulls the config path so config sync is skipped;
     * otherwise config goes to CONFIG_TEMP and each node is reinitialized, since no config
     * destination is passed.
     */
    public List<String> syncNodes(String nodes, String destFolder, String originFolder, String ignorePattern, String syncConfigPath, boolean isSyncConfig, boolean isAutohealEnabled) {
        if (!isSyncConfig) syncConfigPath = null;
        return syncNodes(nodes, destFolder, originFolder, ignorePattern, new ArrayList<String>(), syncConfigPath, isAutohealEnabled, null);
    }
    
    /**
     * Same as the previous overload, but tfcKey is passed on to the main sync.
     */
    public List<String> syncNodes(String nodes, String destFolder, String originFolder, String ignorePattern, String syncConfigPath, boolean isSyncConfig, boolean isAutohealEnabled, String tfcKey) {
        if (!isSyncConfig) syncConfigPath = null;
        return syncNodes(nodes, destFolder, originFolder, ignorePattern, new ArrayList<String>(), syncConfigPath, isAutohealEnabled, tfcKey);
    }

    /**
     * Used by the subject/noise smart-zip path with an explicit file list; no config or autoheal
     * sync.
     */
    public List<String> syncNodes(String nodes, String destFolder, String originFolder, String ignorePattern, ArrayList<String> zipPaths) {
    	return syncNodes(nodes, destFolder, originFolder, ignorePattern, zipPaths, null, false, null);
    }
    
    public List<String> syncNodes(String nodes, String destFolder, String originFolder, String ignorePattern, ArrayList<String> zipPaths, String tfcKey) {
    	return syncNodes(nodes, destFolder, originFolder, ignorePattern, zipPaths, null, false, tfcKey);
    }
    
    /**
     * A null configDestFolder here makes any config sync go to CONFIG_TEMP, with node
     * reinitialization.
     */
    public List<String> syncNodes(String nodes, String destFolder, String originFolder, String ignorePattern, ArrayList<String> zipPaths, String syncConfigPath, boolean isAutohealEnabled, String tfcKey) {
        return syncNodes(nodes, destFolder, originFolder, ignorePattern, zipPaths, syncConfigPath, null, isAutohealEnabled, tfcKey);
    }
    
    /**
     * Runs the main zip, then the config zip, then the autoheal zip; each is sent to every node
     * and fully waited on before the next begins. Only nodes that accepted the main zip are
     * returned; config and autoheal failures are only logged.
     */
    public List<String> syncNodes(String nodes, String destFolder, String originFolder, String ignorePattern,
            ArrayList<String> zipPaths, String syncConfigPath, String configDestFolder, boolean isAutohealEnabled, String tfcKey) {
        logger.info("nodes=" + nodes);
        logger.info("destFolder=" + destFolder);
        logger.info("originFolder=" + originFolder);
        logger.info("ignorePattern=" + ignorePattern);

        List<String> syncedNodes ;
        // One timestamp names all temporary zips of this call, so the copyFile_, configCopyFile_
        // and autohealCopyFile_ files of one run share a suffix.
        final long time = Utils.currentTimeMillisUnique();
        // With a tfcKey, copyFile_<tfcKey>.zip must already exist in originFolder. ignorePattern
        // and zipPaths are not applied to it, and it is not deleted afterwards.
        if (!Utils.isBlankOrNull(tfcKey)) {
            final String copyFile = "copyFile_" + tfcKey + ".zip";
            String zipFilePath = Utils.concatPaths(originFolder, copyFile);
            syncedNodes = syncNodes(nodes, destFolder, zipFilePath, tfcKey);
        } else {
            // Otherwise the zip is built in the JVM temp directory and removed once every node
            // thread has finished.
            final String copyFile = "copyFile_" + time + ".zip";
            String zipFilePath = Utils.concatPaths(System.getProperty("java.io.tmpdir"), copyFile);
            zipFiles(originFolder, ignorePattern, zipPaths, zipFilePath);
            syncedNodes = syncNodes(nodes, destFolder, zipFilePath);
            Utils.deleteFile(zipFilePath);
        }
        
        // tfcKey is not passed to the config or autoheal syncs.
        if(syncConfigPath != null){
            syncConfigurations(nodes, ignorePattern, syncConfigPath, configDestFolder, time);    
        }
        
        // The autoheal zip maps zipPaths to their autoheal counterparts and targets the autoheal
        // directory of destFolder on each node.
        if (isAutohealEnabled) {
            final String autohealCopyFiles = "autohealCopyFile_" + time + ".zip";
            String autohealZipFilePath = Utils.concatPaths(System.getProperty("java.io.tmpdir"), autohealCopyFiles);
            syncAutohealFiles(nodes, autohealZipFilePath, destFolder, originFolder, ignorePattern, zipPaths);
            Utils.deleteFile(autohealZipFilePath);
        }
        return syncedNodes;
    }
    
    /**
     * Zips a fixed set of config file names plus accessor metadata from syncConfigPath and sends
     * the zip to the nodes. Without an explicit destination the files go to CONFIG_TEMP and each
     * node is asked to reinitialize. With a destination, nodes just receive the files and the
     * returned node list is discarded.
     */
    private void syncConfigurations(String nodes, String ignorePattern, String syncConfigPath, String configDestFolder,
            long time) {
        final String configCopyFile = "configCopyFile_" + time + ".zip";
        String configZipFilePath = Utils.concatPaths(System.getProperty("java.io.tmpdir"), configCopyFile);
        ArrayList<String> syncConfigFiles = getSyncConfigPathsForZip(syncConfigPath);
        ZipUtils.doNotRestrictZipForZipFiePath(syncConfigPath, ignorePattern, configZipFilePath,
                syncConfigFiles, true);
        if (configDestFolder == null) {
            configDestFolder = CONFIG_TEMP;
            syncNodes(nodes, configDestFolder, configZipFilePath, true);
        } else {
            syncNodes(nodes, configDestFolder, configZipFilePath);
        }
        Utils.deleteFile(configZipFilePath);
    }

    /**
     * A null or empty zipPaths zips the whole originFolder, passing ignorePattern; otherwise only
     * the listed paths are zipped.
     */
    public void zipFiles(String originFolder, String ignorePattern, ArrayList<String> zipPaths, String zipFilePath) {
        if (zipPaths != null && zipPaths.size() > 0) {
            ZipUtils.doNotRestrictZipForZipFiePath(originFolder, ignorePattern, zipFilePath, zipPaths);
        } else{ 
            ZipUtils.doNotRestrictZipForZipFiePath(originFolder, ignorePattern, zipFilePath);
        }
    }
    
    /**
     * Suite-based sync; a false isSyncConfig drops configFolder so no config zip is built.
     */
    public List<String> syncNodes(String nodes, String destFolder, String originFolder, String ignorePattern,
            String suitePath, boolean isSyncConfig, String configFolder, boolean isAutohealEnabled, String tfcKey) {
        if(!isSyncConfig){
            configFolder = null;
        }
        return syncNodes(nodes, destFolder, originFolder, ignorePattern, suitePath, configFolder, isAutohealEnabled, tfcKey);
    }

    /**
     * Builds the autoheal list from the same script paths used for the main zip. With an empty
     * zipPaths that list is empty too, so zipFiles falls back to the whole autoheal folder of
     * originFolder. Nodes are not reinitialized, and the node list is not returned.
     */
    public void syncAutohealFiles(String nodes, String autohealZipFilePath, String destFolder, String originFolder, String ignorePattern,
            ArrayList<String> zipPaths) {
        String autohealOrigFolder = Autoheal.getAutohealDirPath(originFolder);
        String autohealDestFolder = Autoheal.getAutohealDirPath(destFolder);
        
        ArrayList<String> autohealFiles = getAutohealPathsForZip(zipPaths, originFolder);
        zipFiles(autohealOrigFolder, ignorePattern, autohealFiles, autohealZipFilePath);
        syncNodes(nodes, autohealDestFolder, autohealZipFilePath, false);
    }
    
    /**
     * Suite sync with tfcKey and with neither config nor autoheal.
     */
    public List<String> syncNodes(String nodes, String destFolder, String originFolder, String ignorePattern, String suitePath, String tfcKey) {
    	return syncNodes(nodes, destFolder, originFolder, ignorePattern, suitePath, null, false, tfcKey);
    }
    
    /**
     * Suite sync without tfcKey, so the main zip is always built locally in the temp directory.
     */
    public List<String> syncNodes(String nodes, String destFolder, String originFolder, String ignorePattern,
            String suitePath, String configFolder, boolean isAutohealEnabled) {
        return syncNodes(nodes, destFolder, originFolder, ignorePattern, suitePath, configFolder, isAutohealEnabled, null);
    }
    
    /**
     * Collects what a suite needs: the suite file, each script it lists, global_include.sah when
     * it exists, the files those scripts include or reference, and the files
     * ScriptHelper.getSnipsFiles returns for originFolder. The list is deduplicated and sent with
     * a per-run config destination, so config sync on this path never reinitializes nodes.
     */
    public List<String> syncNodes(String nodes, String destFolder, String originFolder, String ignorePattern,
            String suitePath, String configFolder, boolean isAutohealEnabled, String tfcKey) {
        // Backslashes become forward slashes so Windows paths compare equal in the dedup set and
        // match the '/' joins below.
        originFolder = originFolder.replace("\\", "/");
        suitePath = suitePath.replace("\\", "/");
        
        // The '//' replace covers an originFolder that already ends with '/'; e.g. "/work/" gives
        // "/work/global_include.sah".
        String globalIncludeFile = (originFolder + "/global_include.sah").replace("//", "/");
        ArrayList<String> zipPaths = new ArrayList<String>();
        zipPaths.add(suitePath);
        List<String> scriptPaths = new SuiteLoaderForPaths(suitePath, "http://testsite.example/demo/", null).getPathsWithSuite();
        File globalInclude = new File (globalIncludeFile);
        // The global include is only scanned if present; it enters zipPaths through
        // getIncludedFiles, which echoes each input path into its result.
        if (globalInclude.exists()) scriptPaths.add(globalIncludeFile);
        zipPaths.addAll(getIncludedFiles(scriptPaths));
        
        ArrayList<String> snips = ScriptHelper.getSnipsFiles(originFolder);
        zipPaths.addAll(snips);
        
        // Deduplicating through a HashSet also discards the list order.
        HashSet<String> hashSet = new HashSet<String>();
        hashSet.addAll(zipPaths);
        zipPaths.clear();
        zipPaths.addAll(hashSet);

        return syncNodes(nodes, destFolder, originFolder, ignorePattern, zipPaths, configFolder, getConfigDestFolder(destFolder), isAutohealEnabled, tfcKey);
    }
    
    /**
     * Returns each script path, with slashes normalized, followed by the files it pulls in. Suite
     * and .dd.csv files are listed but not scanned. One visitedFiles map, keyed "include" and
     * "resource", is passed to every getResourceFilesRecursive call, so what was recorded for one
     * script carries over to the next. Callers deduplicate the result.
     */
    public List<String> getIncludedFiles(List<String> scriptPaths) {
    	List<String> zipPaths = new ArrayList<String> ();
    	Map<String, Set<String>> visitedFiles = new HashMap<String, Set<String>> ();
    	visitedFiles.put("include", new HashSet<String>());
    	visitedFiles.put("resource", new HashSet<String>());
    	
    	for (int i = 0; i < scriptPaths.size(); i++) {
            String scriptPath = scriptPaths.get(i).replace("\\", "/");
            zipPaths.add(scriptPath);
            if(scriptPath.endsWith(".suite") || scriptPath.endsWith(".dd.csv")) continue;
            ArrayList<String> list = ScriptHelper.getResourceFilesRecursive(scriptPath, true, visitedFiles);
            zipPaths.addAll(list);
        }
        return zipPaths;
    }

    private List<String> syncNodes(String nodes, final String destFolder, final String zipFile) {
    	return syncNodes(nodes, destFolder, zipFile, false, null);
	}
    
    private List<String> syncNodes(String nodes, final String destFolder, final String zipFile, String tfcKey) {
    	return syncNodes(nodes, destFolder, zipFile, false, tfcKey);
	}
    
    /**
     * A true isConfigs makes each node reinitialize instead of being added to the returned list.
     */
    private List<String> syncNodes(String nodes, final String destFolder, final String zipFile, boolean isConfigs) {
        return syncNodes(nodes, destFolder, zipFile, isConfigs, null);
    }
    
    /**
     * Reads the zip into memory once and posts the same byte array to every node, each from its
     * own thread. Nodes are split on '|' or ','; e.g. "h1:9999|h2:9999,h3:9999" starts three
     * threads. A node enters the result only when its upload threw nothing and isConfigs is false.
     * Any exception is logged and that node is left out. A null nodes string sends nothing and
     * yields an empty list.
     */
    private List<String> syncNodes(String nodes, final String destFolder, final String zipFile, final boolean isConfigs, final String tfcKey) {
        // filled from several threads at once
        final List<String> syncedNodes = Collections.synchronizedList(new ArrayList<String>());  
        final byte[] bytes = Utils.readFile(zipFile);
        
        if(nodes != null){
            String[] nodesAr = nodes.split("[|,]");

            Thread[] threads = new Thread[nodesAr.length]; 
            
            for (int i = 0; i < nodesAr.length; i++) {
                final String node = nodesAr[i];
                logger.info(node);
                threads[i] = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            sync(node, destFolder, bytes, tfcKey);
                            if(isConfigs){
                                reinitialize(node);
                            } else{
                                syncedNodes.add(node);
                            }
                        } catch (Exception e) {
                            logger.info("Failed for node " + node + " - " + e.getMessage());
                        }                   
                    }
                });
                threads[i].start();
            }
            
            // Joining every thread lets callers delete the zip and read a complete list
            // afterwards. An interrupted join is logged and the loop moves to the next thread, so
            // the list can then be incomplete.
            for (Thread thread : threads) {
                try {
                    thread.join();
                } catch (InterruptedException e) {
                    logger.warning(Utils.getStackTraceString(e));
                }
            }
            
        }
        return syncedNodes;
    }

    /**
     * Builds the autoheal list for a whole suite: the suite's paths plus their includes and
     * resources, each mapped to its autoheal file.
     */
    public ArrayList<String> getAutohealPathsForZip(String suitePath, String scriptDirPath){
        List<String> scriptPaths = new SuiteLoaderForPaths(suitePath, "http://testsite.example/demo/", null).getPathsWithSuite();
        scriptPaths = getIncludedFiles(scriptPaths);
        return getAutohealPathsForZip(scriptPaths, scriptDirPath);
    }

    /**
     * Maps each script path to the autoheal file for its path relative to scriptDirPath, then
     * deduplicates, losing order. Null or empty input gives an empty list, which makes zipFiles
     * fall back to the whole folder.
     */
    public ArrayList<String> getAutohealPathsForZip(List<String> scriptPaths, String scriptDirPath) {
        ArrayList<String> autoHealZipPaths = new ArrayList<String>();
        if(scriptPaths!=null && scriptPaths.size() > 0){
            for (int i = 0; i < scriptPaths.size(); i++) {
                String scriptRelativePath = Utils.getRelativePath(scriptPaths.get(i), scriptDirPath);
                String autoHealFileAbsoultePath = Autoheal.getAutohealFilePath(scriptDirPath, scriptRelativePath);
                autoHealZipPaths.add(autoHealFileAbsoultePath);
            }
            
            HashSet<String> hashSet = new HashSet<String>();
            hashSet.addAll(autoHealZipPaths);
            autoHealZipPaths.clear();
            autoHealZipPaths.addAll(hashSet);
        }
        return autoHealZipPaths;
    }
    
    public void sync(String nodeHostPort, String destFolder, byte[] bytes) throws Exception {
    	sync(nodeHostPort, destFolder, bytes, null);
    }
    
    /**
     * Posts the zip bytes as the request body; setDoOutput(true) turns HttpURLConnection's default
     * GET into a POST. destFolder and tfcKey are URL-encoded into the query, and the logged URL
     * leaves out the key.
     */
    public void sync(String nodeHostPort, String destFolder, byte[] bytes, String tfcKey) throws Exception {
        String urlWithoutKey = "http://" + nodeHostPort + "/_s_/dyn/pro/Synchronizer_saveFile?destFolder=" + Utils.encode(destFolder);
        URL url = new URL(urlWithoutKey + "&x-tfc-key=" + Utils.encode(tfcKey));
        logger.info(urlWithoutKey);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setDoOutput(true);
            OutputStream outputStreamToHost = new BufferedOutputStream(connection.getOutputStream());
            try {
                outputStreamToHost.write(bytes);
            } finally {
                outputStreamToHost.close();
            }
            // Reading the response code completes the request. The status is only logged, so an
            // HTTP error status does not throw, and the node still counts as synced.
            logger.info(Integer.toString(connection.getResponseCode()));
        } finally {
            // disconnect runs even if writing fails; that exception then reaches the node thread's
            // catch block.
            connection.disconnect();
        }
    }


    /**
     * Asks the node to reload its configuration. Failures, including connection errors, are logged
     * here and not rethrown.
     */
    public void reinitialize(String nodeHostPort) throws Exception {
        final String url = "http://" + nodeHostPort + "/_s_/dyn/Configuration_reinitialize?isSynched=true";
        try{
            Utils.readURL(url);
        }catch(Exception e){
            logger.info("Could not reinitialize node: " + nodeHostPort + " due to " + e.getMessage());
        }
    }

    /**
     * Subject/noise variant. Instead of a suite, the subject and noise scripts, given relative to
     * originFolder, seed the file list along with global_include.sah. Extension and ClassUtils
     * settings are applied first so they are in place when includes are scanned. No snippet files,
     * config zip or autoheal zip are added.
     */
    public List<String>  syncNodes(String nodes, String destFolder, 
            String originFolder, String ignorePattern, String subject, String noise, String scenarioExtensions, String scriptExtensions, 
            String csvSeperator, String javaDir, String exposedJavaClassesTxtFile) {
        
        setSmartZipForFileExtensions(csvSeperator, scriptExtensions, scenarioExtensions);
        
        setClassUtilsProperties(originFolder, javaDir, exposedJavaClassesTxtFile);
        
        originFolder = originFolder.replace("\\", "/");
        subject = Utils.concatPaths(originFolder, subject).replace("\\", "/");
        noise = Utils.concatPaths(originFolder, noise).replace("\\", "/");
        String globalIncludeFile = (originFolder + "/global_include.sah").replace("//", "/");
        ArrayList<String> zipPaths = new ArrayList<String>();
        List<String> scriptPaths = new ArrayList<String>();
        
        // Noise is listed before subject, though the dedup below discards the order anyway.
        if(!Utils.isBlankOrNull(noise)){
            scriptPaths.add(noise);
            zipPaths.add(noise);
        }
        if(!Utils.isBlankOrNull(subject)) {
            scriptPaths.add(subject);
            zipPaths.add(subject);
        }
        
        // Unlike subject and noise, the global include is not put straight into zipPaths; it
        // arrives through getIncludedFiles.
        File globalInclude = new File (globalIncludeFile);
        if (globalInclude.exists()) scriptPaths.add(globalIncludeFile);

        zipPaths.addAll(getIncludedFiles(scriptPaths));

        HashSet<String> hashSet = new HashSet<String>();
        hashSet.addAll(zipPaths);
        zipPaths.clear();
        zipPaths.addAll(hashSet);
        
        return syncNodes(nodes, destFolder, originFolder, ignorePattern, zipPaths);
    }

    /**
     * These static setters change settings shared by the whole process, not state held per DSync
     * instance.
     */
    private void setClassUtilsProperties(String originFolder, String javaDir, String exposedJavaClassesTxtFile) {
        ClassUtils.setExposedJavaClassesTxtFile(exposedJavaClassesTxtFile);
        ClassUtils.setJavaDirName(javaDir);
        ClassUtils.setScriptRoots(new String[] { originFolder });
    }
    
    /**
     * Splits both ';'-separated lists and trims each entry; e.g. "sah; js" becomes ["sah", "js"].
     * The values go into static library settings, so they affect later suite loads and script
     * scans in this JVM.
     */
    public static void setSmartZipProperties(char csvSeparator, String scriptExtensions, String scenarioExtensions){
        String[] scriptExtensionsAr = scriptExtensions.split(";");
        String[] scenarioExtensionsAr = scenarioExtensions.split(";");
        for (int i = 0; i < scriptExtensionsAr.length; i++) scriptExtensionsAr[i] = scriptExtensionsAr[i].trim();
        for (int i = 0; i < scenarioExtensionsAr.length; i++) scenarioExtensionsAr[i] = scenarioExtensionsAr[i].trim();
        SuiteLoaderForPaths.setScriptExtensions(scriptExtensionsAr);
        CSV.setSeparator(csvSeparator);
        ScriptHelper.setSahiScriptExtensions(scriptExtensionsAr);
        ScriptHelper.setSahiScenarioExtensions(scenarioExtensionsAr);
    }
    
    /**
     * A blank separator defaults to ','; otherwise only its first character is used. Scenario
     * extensions default to ".s.csv;xls;xlsx". Given script extensions, the scenario list is
     * appended to them; e.g. "sah;js;" with no scenarios gives "sah;js;;.s.csv;xls;xlsx", which
     * becomes "sah;js;.s.csv;xls;xlsx" once ";;" collapses. Without script extensions a fixed
     * default list is used.
     */
    public void setSmartZipForFileExtensions(String csvSeperator, String scriptExtensions, String scenarioExtensions) {
        char separator = csvSeperator == null || csvSeperator.equals("") ? ',' : csvSeperator.charAt(0);
        String scenarioExt = scenarioExtensions == null || scenarioExtensions.equals("") ? ".s.csv;xls;xlsx" : scenarioExtensions;
        String scriptExt = "sah;sahi;xls;xlsx;js;s.csv;ar.csv";
        if(!(scriptExtensions == null || scriptExtensions.equals(""))){
            scriptExt = scriptExtensions + ";" + scenarioExt;
            scriptExt = scriptExt.replace(";;", ";");
        }
        
        setSmartZipProperties(separator, scriptExt, scenarioExt);
    }

    /**
     * Smart-zip without tfcKey; delegates with the same arguments.
     */
    public List<String> syncNodesSmartZip(String csvSeperator, String scriptExtensions, String scenarioExtensions,
            String nodes, String destFolder, String originFolder, String ignorePattern, String suitePath,
            String javaDir, String exposedJavaClassesTxtFile, String configFolder, boolean isSyncConfig, boolean isAutohealEnabled) {
    	return syncNodesSmartZip(csvSeperator, scriptExtensions, scenarioExtensions, nodes, destFolder, originFolder, ignorePattern, suitePath, javaDir, exposedJavaClassesTxtFile, configFolder, isSyncConfig, isAutohealEnabled, null);
    }
    
    /**
     * Applies extension and ClassUtils settings, drops configFolder when config sync is off, then
     * runs the suite sync.
     */
    public List<String> syncNodesSmartZip(String csvSeperator, final String scriptExtensions, String scenarioExtensions, String nodes, String destFolder,
            String originFolder, String ignorePattern, String suitePath, 
            String javaDir, String exposedJavaClassesTxtFile, String configFolder, boolean isSyncConfig, boolean isAutohealEnabled, String tfcKey) {
        setSmartZipForFileExtensions(csvSeperator, scriptExtensions, scenarioExtensions);
        
        setClassUtilsProperties(originFolder, javaDir, exposedJavaClassesTxtFile);
        if(!isSyncConfig){
            configFolder = null;
        }
        
        return syncNodes(nodes, destFolder, originFolder, ignorePattern, suitePath, configFolder, isAutohealEnabled, tfcKey);
    }
    
    /**
     * Same as above, but the boolean and configFolder arguments come in a different order and
     * there is no tfcKey. main calls this one, so keep the argument order in mind when editing
     * either overload.
     */
    public List<String> syncNodesSmartZip(String csvSeperator, final String scriptExtensions, String scenarioExtensions, String nodes, String destFolder,
            String originFolder, String ignorePattern, String suitePath, 
            String javaDir, String exposedJavaClassesTxtFile, boolean isAutohealEnabled, boolean isSyncConfig, String configFolder) {
        
        setSmartZipForFileExtensions(csvSeperator, scriptExtensions, scenarioExtensions);
        
        setClassUtilsProperties(originFolder, javaDir, exposedJavaClassesTxtFile);
        if(!isSyncConfig){
            configFolder = null;
        }
        
        return syncNodes(nodes, destFolder, originFolder, ignorePattern, suitePath, configFolder, isAutohealEnabled);
    }
    
    /**
     * A trailing '/' is dropped first. "/work/run1/" and "run1" give "temp/staging/config/run1".
     */
    public static String getConfigDestFolder(String destFolder) {
        // An empty destFolder makes substring(-1) throw StringIndexOutOfBoundsException.
        if(("/").equals(destFolder.substring(destFolder.length() - 1))){
            destFolder = destFolder.substring(0, (destFolder.length() - 1));
        }
        return CONFIG_STAGING + "/" + destFolder.substring(destFolder.lastIndexOf("/") + 1);
    }
    
    /**
     * Lists the fixed config file names under configFolder whether or not they exist. It adds
     * every regular file directly inside accessor_metadata as an absolute path; subfolders are
     * skipped.
     */
    public static ArrayList<String> getSyncConfigPathsForZip(String configFolder){
        String files = "download_urls.txt,donot_download_urls.txt,response_headers_remove.txt,streaming_urls.txt,passthrough_ws_ssh_domains.txt,block_ssl_domains.txt,content_detection.txt,code_coverage_js.txt,code_coverage_js_exclude.txt,exclude_inject.txt,force_inject.txt,download_contenttypes.txt,streaming_contenttypes.txt,ssl_host_port.txt,substitutions.xml,user_extension_android.js,user_extensions.js,sync_db.properties,email.properties,sync_email_trigger.txt,xhr_ready_states_wait_for_urls.txt";
        String[] configPaths = files.split(",");
        ArrayList<String> paths = new ArrayList<String>();

        for (int i = 0; i < configPaths.length; i++) {
            paths.add(Utils.concatPaths(configFolder, configPaths[i]));
        }
        
        String accessorFolder = Utils.concatPaths(configFolder, "accessor_metadata");
        File accessFolder = new File(accessorFolder);
        if(accessFolder.exists()) {
            File[] metadataFiles = accessFolder.listFiles();
            for (File metadataFile: metadataFiles) {
                if(metadataFile.isFile()) {
                    paths.add(metadataFile.getAbsolutePath());
                }
            }
        }
        
        return paths;
    }
    
    /**
     * Reads command-line options and chooses one mode: subject/noise smart zip when both are
     * non-blank, suite smart zip when suitePath is non-empty, and a whole-folder sync otherwise.
     * Only the exact string "true" enables syncConfig or isAutohealEnabled. The subject/noise mode
     * ignores both flags and configFolder.
     */
    public static void main(String args[]) {
        final HashMap<String, String> map = Utils.parseCLInput(args);
        
        DSync dSync = new DSync();
        String originFolder = Utils.makePathOSIndependent(Utils.getAbsolutePath(map.get("originFolder")));
        boolean isSyncConfig = "true".equals(map.get("syncConfig"));
        boolean isAutohealEnabled = "true".equals(map.get("isAutohealEnabled"));

        if((!Utils.isBlankOrNull(map.get("noise"))) && (!Utils.isBlankOrNull(map.get("subject")))){
            dSync.syncNodes(map.get("nodes"), map.get("destFolder"), originFolder, map.get("ignorePattern"), 
                    map.get("subject"), map.get("noise"), map.get("scenarioExtensions"), 
                    map.get("scriptExtensions"), map.get("csvSeparator"), map.get("javaDir"), map.get("exposedJavaClasses"));    
        }
        else if(map.get("suitePath") != null && !map.get("suitePath").equals("")){
            // suitePath is taken relative to originFolder; the '//' replace collapses a doubled
            // slash left by the join.
            String suitePath = Utils.concatPaths(originFolder, map.get("suitePath")).replace("//", "/");
            dSync.syncNodesSmartZip(map.get("csvSeparator"), map.get("scriptExtensions"), map.get("scenarioExtensions"), 
                    map.get("nodes"), map.get("destFolder"), originFolder,     
                    map.get("ignorePattern"), suitePath, map.get("javaDir"), map.get("exposedJavaClasses"), isAutohealEnabled, isSyncConfig, 
                    map.get("configFolder"));
        }else{
            // Whole-folder mode; if config sync is enabled, the config files go to CONFIG_TEMP and
            // nodes are reinitialized.
            dSync.syncNodes(map.get("nodes"), map.get("destFolder"), originFolder, map.get("ignorePattern"), map.get("configFolder"), isSyncConfig, isAutohealEnabled);
        }
        
    }
}
