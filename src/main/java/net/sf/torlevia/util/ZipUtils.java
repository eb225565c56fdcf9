/*
 * Builds zip archives from lists of files, from in-memory byte data or from artifact names, and
 * extracts or lists existing archives. The path-list route filters each file, strips a base-path
 * prefix to form the entry name, and hands the entry to a thread pool that compresses files in
 * parallel before one final write into the output file. Public overloads either check access to
 * the output path first or skip that check, and the isConfig flag also skips the per-file access
 * check. I/O errors are logged, not thrown, so callers get no signal that an archive is partial or
 * missing.
 */
package net.sf.torlevia.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.script.ScriptHelper;

import org.apache.commons.compress.archivers.zip.ParallelScatterZipCreator;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.compress.parallel.InputStreamSupplier;

/**
 * Utility class to perform zip and unzip operations.
 */
public class ZipUtils {
    private static final Logger logger = Logger.getLogger("net.sf.torlevia.util.ZipUtils");

    /**
     * Chunk size for the read/write copy loop in unzip and for its buffered output stream.
     */
    static final int BUFFER = 2048;

    /**
     * A zipThreads value of -1 means the thread count is read from the configuration.
     */
    public static void doNotRestrictZipForZipFiePath(ArrayList<String> filePaths, String relativeBasePath, String zipFilePath, int zipThreads) {
        doNotRestrictZipForZipFiePath(filePaths, relativeBasePath, zipFilePath, false, zipThreads);
    }

    public static void doNotRestrictZipForZipFiePath(ArrayList<String> filePaths, String relativeBasePath, String zipFilePath, boolean isConfig, int zipThreads) {
        zipWithValidation(filePaths, relativeBasePath, zipFilePath, isConfig, zipThreads);
    }

    /**
     * Checks access to the output archive path before zipping; every listed file is also
     * access-checked, because isConfig is false on this route.
     */
    public void zip(ArrayList<String> filePaths, String relativeBasePath, String zipFilePath) {
        Utils.validateFileAccessForDirectoriesThrowException(new File(zipFilePath));
        zipWithValidation(filePaths, relativeBasePath, zipFilePath);
    }

    private static void zipWithValidation(ArrayList<String> filePaths, String relativeBasePath, String zipFilePath) {
        zipWithValidation(filePaths, relativeBasePath, zipFilePath, -1);
    }

    /**
     * Fixes isConfig to false, so each listed file goes through the access check.
     */
    private static void zipWithValidation(ArrayList<String> filePaths, String relativeBasePath, String zipFilePath, int zipThreads) {
        zipWithValidation(filePaths, relativeBasePath, zipFilePath, false, zipThreads);
    }

    /**
     * Zips each listed file under a name relative to relativeBasePath, compressing in parallel.
     * Errors are logged and never thrown. URLs, missing files and files whose access check fails
     * are left out of the archive; a file that cannot be opened when it is compressed is stored
     * empty. If the setup or final write fails, the output file may be incomplete.
     */
    private static void zipWithValidation(ArrayList<String> filePaths, String relativeBasePath, String zipFilePath, boolean isConfig, int zipThreads) {
        // relativeBasePath must use forward slashes, because candidate paths are converted to
        // forward slashes before the prefix comparison.
        relativeBasePath = Utils.makePathOSIndependent(relativeBasePath);
        // -1 asks the configuration for a thread count; a failed lookup also returns -1, and that
        // value, like 0 or any other negative number, is raised to 1 below.
        if(zipThreads == -1){
            zipThreads = getZipThreadCount();
        }
        if(zipThreads < 1){
            zipThreads = 1;
        }
        // The pool is created for each call and shut down in the finally block.
        ExecutorService executorService = Executors.newFixedThreadPool(zipThreads);
        ParallelScatterZipCreator scatterZipCreator = new ParallelScatterZipCreator(executorService);

        ZipArchiveOutputStream out = null;
        try {
            out = new ZipArchiveOutputStream(new FileOutputStream(zipFilePath));
            Iterator<String> iterator = filePaths.iterator();
            while (iterator.hasNext()) {
                try {
                    String filePath = iterator.next();
                    // URL entries are skipped silently, with no log entry.
                    if (Utils.isURL(filePath)) {
                        continue;
                    }
                    if(!isConfig){
                        Utils.validateFileAccessForDirectoriesThrowException(new File(filePath));
                    }
                    // The canonical path resolves "..", "." and symbolic links before the prefix
                    // is stripped, so "/base/a/../b.txt" is matched as "/base/b.txt".
                    filePath = new File(filePath).getCanonicalPath().replace("\\", "/");
                    File curFile = new File(filePath);
                    if (curFile.exists()) {
                        String replaced = filePath;
                        // On Windows the prefix comparison ignores case, but the original-case
                        // path is the one that gets cut.
                        if (Utils.isWindows()) {
                            // Example: base "c:/proj/" and file "C:/Proj/a/x.txt" match, and the
                            // entry name becomes "a/x.txt"; a file outside the base keeps its full
                            // path as its entry name.
                            replaced = filePath.toLowerCase().startsWith(relativeBasePath.toLowerCase()) ? filePath.substring(relativeBasePath.length()) : filePath;
                        } else {
                            replaced = filePath.startsWith(relativeBasePath) ? filePath.substring(relativeBasePath.length()) : filePath;
                        }
                        // Doubled slashes are collapsed, and one leading slash is then dropped.
                        // With base "/data/proj" and no trailing slash, "/data/proj/a.txt" becomes
                        // "/a.txt" and then "a.txt".
                        replaced = replaced.replace("//", "/");
                        if (replaced.startsWith("/")) {
                            replaced = replaced.substring(1);
                        }

                        // The file is not opened here; the supplier opens it later on a pool
                        // thread.
                        InputStreamSupplier streamSupplier = new FileInputStreamSupplier(curFile.toPath());
                        ZipArchiveEntry zipArchiveEntry = new ZipArchiveEntry(replaced);
                        zipArchiveEntry.setMethod(ZipArchiveEntry.DEFLATED);
                        // This only queues the compression task. A RejectedExecutionException from
                        // the pool is caught per file, so the other files are still added.
                        scatterZipCreator.addArchiveEntry(zipArchiveEntry, streamSupplier);
                    }
                } catch (RejectedExecutionException e) {
                    logger.warning(Utils.getStackTraceString(e));
                } catch (FileAccessException e) {
                    logger.warning(Utils.getStackTraceString(e));
                } catch (IOException e) {
                    logger.warning(Utils.getStackTraceString(e));
                }
            }
            // Waits for every queued compression task and merges the results into the output
            // stream. A failure here skips the remaining writes, and the file left on disk may be
            // incomplete.
            scatterZipCreator.writeTo(out);
        } catch (IOException | InterruptedException | ExecutionException e) {
            logger.warning(Utils.getStackTraceString(e));
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
                executorService.shutdown();
            } catch (IOException e) {
                logger.warning(Utils.getStackTraceString(e));
            }
        }
    }


    /**
     * Returns the configured thread count, or -1 if the configuration class cannot be loaded or
     * the lookup throws.
     */
    private static int getZipThreadCount() {
        try {
            // Loading the class first turns a missing or failing configuration into the -1
            // fallback instead of an error that escapes the zip call.
            Class.forName("net.sf.torlevia.config.Configuration");
            return Configuration.getThreadCountForDRunScriptsZipCreation();
        } catch (Exception e) {
            return -1;
        }
    }


    /**
     * Supplies one file's stream lazily for parallel compression. If opening fails, it prints the
     * trace and returns an empty stream, so that file is stored empty and the archive is still
     * written.
     */
    static class FileInputStreamSupplier implements InputStreamSupplier {

        /**
         * Kept as a path only, so no file handle is held while tasks wait in the pool queue.
         */
        private Path sourceFile;

        FileInputStreamSupplier(Path sourceFile) {
            this.sourceFile = sourceFile;
        }

        @Override
        public InputStream get() {
            InputStream is = null;
            try {
                is = Files.newInputStream(sourceFile);
            } catch (IOException e) {
                // The trace goes to standard error, not to the class logger.
                e.printStackTrace();
                is = InputStream.nullInputStream();
            }
            return is;
        }
    }

    /**
     * Writes one entry per map key, with the key's base-folder prefix stripped in the same way as
     * the path-list route. The value is either the raw file bytes or "(String)" followed by a path
     * whose file contents are read and written instead. Entry order follows the map's iteration
     * order, which is not fixed.
     */
    public static void zipFromFileData(String originFolder, String zipFilePath, ConcurrentHashMap<String, byte[]> transformationData) {
        ZipOutputStream out = null;
        try {
            out = new ZipOutputStream(new FileOutputStream(zipFilePath));
            File basePath = new File(originFolder);
            String relativeBasePath = Utils.makePathOSIndependent(Utils.getAbsolutePath(basePath));
            // A failure on one entry is logged and the loop moves on. Two keys that reduce to the
            // same entry name make putNextEntry throw ZipException, which is an IOException, so
            // the later entry is dropped.
            for (Map.Entry<String, byte[]> entry : transformationData.entrySet()) {
                try {
                    String filePath = entry.getKey();
                    String replaced = filePath;
                    if (Utils.isWindows()) {
                        replaced = filePath.toLowerCase().startsWith(relativeBasePath.toLowerCase()) ? filePath.substring(relativeBasePath.length()) : filePath;
                    } else {
                        replaced = filePath.startsWith(relativeBasePath) ? filePath.substring(relativeBasePath.length()) : filePath;
                    }
                    replaced = replaced.replace("//", "/");
                    if (replaced.startsWith("/")) {
                        replaced = replaced.substring(1);
                    }
                    out.putNextEntry(new ZipEntry(replaced));
                    byte[] data = entry.getValue();
                    // data prefixed with "(String)" holds a file path whose contents are zipped instead
                    byte[] prefix = "(String)".getBytes(StandardCharsets.UTF_8);
                    // Decodes only the first 8 bytes, the UTF-8 length of "(String)". Data shorter
                    // than that is padded with zero bytes by copyOfRange, so it never matches the
                    // prefix and is written as it is.
                    String dataStr = new String(Arrays.copyOfRange(data, 0, prefix.length), StandardCharsets.UTF_8);
                    if (dataStr.equals("(String)")) {
                        // Example: the bytes of "(String)/tmp/a.txt" give the path "/tmp/a.txt",
                        // and that file's contents become the entry data.
                        dataStr = new String(Arrays.copyOfRange(data, prefix.length, data.length), StandardCharsets.UTF_8);
                        data = Utils.readFile(dataStr);
                    }
                    out.write(data, 0, data.length);
                    out.closeEntry();
                } catch (FileAccessException e) {
                    logger.warning(Utils.getStackTraceString(e));
                } catch (IOException e) {
                    logger.warning(Utils.getStackTraceString(e));
                }
            }
        } catch (IOException e) {
            logger.warning(Utils.getStackTraceString(e));
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                logger.warning(Utils.getStackTraceString(e));
            }
        }
    }

    /**
     * Zips the whole folder with no ignore pattern.
     */
    public void zip(String originFolder, String zipFilePath) {
        zip(originFolder, null, zipFilePath);
    }

    /**
     * Collects every file under originFolder, minus the ignored paths, and zips them relative to
     * that folder with the configured thread count. The output path is not checked first.
     */
    public static void doNotRestrictZipForZipFiePath(String originFolder, String ignorePattern, String zipFilePath) {
        ArrayList<String> paths = new ArrayList<String>();
        File basePath = new File(originFolder);
        listFiles(basePath, ignorePattern, paths);
        doNotRestrictZipForZipFiePath(paths, Utils.makePathOSIndependent(Utils.getAbsolutePath(basePath)), zipFilePath, -1);
    }

    public void zip(String originFolder, String ignorePattern, String zipFilePath) {
        ArrayList<String> paths = new ArrayList<String>();
        File basePath = new File(originFolder);
        listFiles(basePath, ignorePattern, paths);
        zip(paths, Utils.makePathOSIndependent(Utils.getAbsolutePath(basePath)), zipFilePath);
    }

    /**
     * isConfig is false here, so each path still goes through the per-file access check.
     */
    public static void doNotRestrictZipForZipFiePath(String originFolder, String ignorePattern, String zipFilePath, ArrayList<String> zipPaths) {
        doNotRestrictZipForZipFiePath(originFolder, ignorePattern, zipFilePath, zipPaths, false);
    }

    /**
     * Changes the caller's zipPaths list in place: paths that do not exist, or whose full string
     * matches ignorePattern, are removed before zipping.
     */
    public static void doNotRestrictZipForZipFiePath(String originFolder, String ignorePattern, String zipFilePath, ArrayList<String> zipPaths, boolean isConfig) {
        File basePath = new File(originFolder);
        for (int i = 0; i < zipPaths.size(); ++i) {
            if ((!new File(zipPaths.get(i)).exists()) || (ignorePattern != null && zipPaths.get(i).matches(ignorePattern))) {
                zipPaths.remove(zipPaths.get(i));
                // Stepping back revisits the same index, which now holds the element that followed
                // the removed one.
                --i;
            }
        }
        doNotRestrictZipForZipFiePath(zipPaths, Utils.makePathOSIndependent(Utils.getAbsolutePath(basePath)), zipFilePath, isConfig, -1);
    }

    /**
     * Same in-place filtering as the static variant, but zipping goes through the access-checked
     * route.
     */
    public void zip(String originFolder, String ignorePattern, String zipFilePath, ArrayList<String> zipPaths) {
        File basePath = new File(originFolder);
        for (int i = 0; i < zipPaths.size(); ++i) {
            if ((!new File(zipPaths.get(i)).exists()) || (ignorePattern != null && zipPaths.get(i).matches(ignorePattern))) {
                zipPaths.remove(zipPaths.get(i));
                --i;
            }
        }
        zip(zipPaths, Utils.makePathOSIndependent(Utils.getAbsolutePath(basePath)), zipFilePath);
    }

    /**
     * Walks the tree depth-first and appends the absolute, OS-independent path of each non-ignored
     * file. ignorePattern must match the whole path, as with String.matches.
     */
    static void listFiles(File start, String ignorePattern, ArrayList<String> paths) {
        if (!start.exists()) {
            return;
        }
        String absolutePath = Utils.makePathOSIndependent(Utils.getAbsolutePath(start));
        // The pattern is tested on directories too, so a matching directory prunes its whole
        // subtree. For example, ".*svn.*" drops every path under ".svn".
        if (ignorePattern != null && absolutePath.matches(ignorePattern)) {
            return;
        }
        if (!start.isDirectory()) {
            paths.add(absolutePath);
            return;
        }
        File[] files = start.listFiles();
        // listFiles returns null for an unreadable directory or on an I/O error, and that subtree
        // is then skipped.
        if (files == null) {
            return;
        }
        for (int i = 0, len = files.length; i < len; ++i) {
            listFiles(files[i], ignorePattern, paths);
        }
    }



    /**
     * Extracts each file entry under basePath. Any exception stops the extraction of the remaining
     * entries and is logged, so a partial extraction can result.
     */
    public void unzip(String zipFilePath, String basePath, Boolean isPropertiesFiles) {
        BufferedInputStream is;
        BufferedOutputStream dest = null;
        int count;
        ZipFile zipfile = null;
        try {
            zipfile = new ZipFile(zipFilePath);
            Enumeration<? extends ZipEntry> e = zipfile.entries();
            while (e.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) e.nextElement();
                // Directory entries are not extracted; only file entries produce output.
                if (entry.isDirectory()) {
                    continue;
                }
                String filePath = basePath + "/" + entry.getName();
                // Backslashes are converted so the later path handling works the same on Windows.
                filePath = new File(filePath).getAbsolutePath().replace("\\", "/");
                // skip entries that would be written outside the target directory
                String baseDir = new File(basePath + "/").getCanonicalPath();
                // Example: with base "/out", the entry "../x.txt" resolves to "/x.txt", which
                // lacks the "/out/" prefix, so it is skipped. The separator appended to baseDir
                // also stops a sibling such as "/outside/x.txt" from matching.
                if (!new File(filePath).getCanonicalPath().startsWith(baseDir + File.separator)) {
                    logger.warning("Skipping zip entry outside target directory: " + entry.getName());
                    continue;
                }
                Utils.createNewFile(filePath);
                is = new BufferedInputStream(zipfile.getInputStream(entry));
                // Properties files are merged: the entry's keys, overridden by those the target
                // file already has, are written back to the target.
                if (isPropertiesFiles) {
                    // The entry is loaded first and the existing file second, so on a duplicate
                    // key the existing file's value wins.
                    Properties props = new Properties();
                    props.load(is);
                    try (FileInputStream existing = new FileInputStream(filePath)) {
                        props.load(existing);
                    }
                    try (FileOutputStream fos = new FileOutputStream(filePath)) {
                        // store rewrites the whole file, so comments and key order in the existing
                        // file are not kept.
                        props.store(fos, null);
                    }
                } else {
                    try (FileOutputStream fos = new FileOutputStream(filePath)) {
                        byte data[] = new byte[BUFFER];
                        dest = new BufferedOutputStream(fos, BUFFER);
                        while ((count = is.read(data, 0, BUFFER)) != -1) {
                            dest.write(data, 0, count);
                        }
                        dest.flush();
                        dest.close();
                    }
                }
                is.close();
            }
        } catch (Exception e) {
            logger.warning(Utils.getStackTraceString(e));
        } finally {
            if (zipfile != null) {
                try {
                    zipfile.close();
                } catch (IOException e) {
                    logger.warning(Utils.getStackTraceString(e));
                }
            }
        }
    }

    /**
     * Extracts as plain files, not as merged properties.
     */
    public void unzip(String zipFilePath, String basePath) {
        unzip(zipFilePath, basePath, false);
    }

    /**
     * Returns entry names for file entries only, in archive order. On an error it returns whatever
     * was collected before the failure, possibly an empty list.
     */
    public ArrayList<String> list(String zipFilePath) {
        ArrayList<String> paths = new ArrayList<>();
        try (ZipFile zipfile = new ZipFile(zipFilePath)) {
            Enumeration<? extends ZipEntry> e = zipfile.entries();
            while (e.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) e.nextElement();
                if (entry.isDirectory()) {
                    continue;
                }
                String filePath = entry.getName();
                paths.add(filePath);
            }
        } catch (Exception e) {
            logger.warning(Utils.getStackTraceString(e));
        }
        return paths;
    }

    /**
     * filePaths and fileNames are parallel lists: the file at index i is stored under
     * fileNames[i]. fileNames must have at least as many elements as filePaths.
     */
    public void zipArtifacts(ArrayList<String> filePaths, ArrayList<String> fileNames, String zipFilePath) {
        byte[] buf = new byte[1024];
        ZipOutputStream out = null;
        try {
            out = new ZipOutputStream(new FileOutputStream(zipFilePath));
            for (int i = 0; i < filePaths.size(); ++i) {
                try {
                    String filePath = filePaths.get(i);
                    // The entry is opened only after the source file opens, so a missing file adds
                    // no entry, and the failure is logged for that file alone.
                    try (FileInputStream in = new FileInputStream(filePath)) {
                        String replaced = fileNames.get(i);
                        out.putNextEntry(new ZipEntry(replaced));
                        int len;
                        while ((len = in.read(buf)) > 0) {
                            out.write(buf, 0, len);
                        }
                        out.closeEntry();
                        in.close();
                    }
                } catch (IOException e) {
                    logger.warning(Utils.getStackTraceString(e));
                }
            }
        } catch (IOException e) {
            logger.warning(Utils.getStackTraceString(e));
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                logger.warning(Utils.getStackTraceString(e));
            }
        }
    }

    /**
     * Each key becomes a folder in the archive, and each listed name is read from the configured
     * images directory and stored as "key/name". An unreadable file stops the whole loop, because
     * the catch sits outside it.
     */
    public void zipArtifacts(Map<String, ArrayList<String>> artifactsMap, String zipFilePath) {
        int len;
        byte[] buf = new byte[1024];
        ZipOutputStream out = null;
        try {
            out = new ZipOutputStream(new FileOutputStream(zipFilePath));
            for (Map.Entry<String, ArrayList<String>> entry : artifactsMap.entrySet()) {
                ArrayList<String> nameList = entry.getValue();
                for (String name : nameList) {
                    try (FileInputStream in = new FileInputStream(Utils.concatPaths(Configuration.getImagesDir(), name))) {
                        out.putNextEntry(new ZipEntry(entry.getKey() + "/" + name));
                        while ((len = in.read(buf)) > 0) {
                            out.write(buf, 0, len);
                        }
                        in.close();
                    }
                }
            }
            out.closeEntry();
        } catch (IOException e) {
            logger.warning(Utils.getStackTraceString(e));
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                logger.warning(Utils.getStackTraceString(e));
            }
        }
    }

    /**
     * Zips the flowchart-related paths for a suite into "copyFile_<tfcKey>.zip" in the directory
     * formed from userDataDir and scriptDir, with entry names relative to that same directory.
     */
    public static void zipFlowcharts(String suitePath, String tfcKey, String scriptDir, String userDataDir, int zipThreads) {
        // Backslashes are converted so the paths match the forward-slash form used for prefix
        // stripping.
        String origSuitePath = Utils.concatPaths(scriptDir, suitePath).replace("\\", "/");
        String origScriptPath = scriptDir.replace("\\", "/");
        ArrayList<String> zipPaths = ScriptHelper.getPathsForZipForFlowcharts(origScriptPath, origSuitePath, false, "", userDataDir);
        String copyFile = "copyFile_" + tfcKey + ".zip";
        String orig = Utils.concatPaths(userDataDir, scriptDir);
        String zipFilePath = Utils.concatPaths(orig, copyFile);
        ZipUtils.doNotRestrictZipForZipFiePath(zipPaths, orig, zipFilePath, zipThreads);
    }

}
