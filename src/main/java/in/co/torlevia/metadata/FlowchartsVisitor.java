/*
 * Keeps per-project artifact metadata in step with the files under a scripts directory's
 * flowchartsdata folder. initializeWatches creates one WatchService for that folder, registers
 * project, artifact and dataset environment directories on it from a background walk, and starts a
 * second thread that takes signalled keys and routes create, delete and modify events to handlers.
 * Those handlers add, delete or update rows in FlowchartsMetadata, or rebuild a project's metadata
 * in full. A full build walks the artifact directories and reads the files on a shared thread
 * pool. Static maps shared by all callers tie directory paths to watch services and keys, so that
 * watches can be cancelled later.
 */
package in.co.torlevia.metadata;

import in.co.torlevia.command.TFCProject;
import in.co.torlevia.command.TFCProjectUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sf.torlevia.util.FlowchartsGitUtils;
import net.sf.torlevia.util.Utils;

import org.mozilla.javascript.NativeObject;

public class FlowchartsVisitor {
    private static final Logger logger = Logger.getLogger("in.co.torlevia.metadata.FlowchartsVisitor2");
    /**
     * Directory names whose position matches ARTIFACT_NAMES, so index 0 pairs flowcharts with
     * FLOWCHART and index 3 pairs datasets with DATASETS. The custom functions directory sits
     * last, at index 6, and has no matching name; every loop that uses the index skips it before
     * reading ARTIFACT_NAMES.
     */
    private static final List<String> ARTIFACT_DIRS = Arrays.asList("flowcharts", "entities", "screens", "datasets", "keywords", "callbacks", Utils.getFlowchartsCustomFnsDirName());
    /**
     * Artifact type names looked up by the same index as ARTIFACT_DIRS. Lowercased, each one forms
     * the JSON file suffix that a full build matches, such as ".keyword.json" for the keywords
     * directory.
     */
    private static final List<String> ARTIFACT_NAMES = Arrays.asList("FLOWCHART", "ENTITY", "SCREEN", "DATASETS", "KEYWORD", "CALLBACK");
    private static final String DATASET_EXTENSION = ".csv";

    /**
     * Maps the absolute path of a flowchartsdata directory to the single WatchService that serves
     * every project under it. addWatchOnDir finds the service here through a project's parent
     * directory.
     */
    private static final ConcurrentHashMap<String, WatchService> dirWatches = new ConcurrentHashMap<>();
    /**
     * Maps a watched directory's absolute path to its WatchKey, so that deletions and removals can
     * find the key and cancel it by path.
     */
    private static final ConcurrentHashMap<String, WatchKey> dirWatchKeys = new ConcurrentHashMap<>();
    /**
     * Reverse of dirWatchKeys, mapping each WatchKey to the path it was registered for;
     * registerDirWithWatchService keeps the two maps filled together.
     */
    private static final ConcurrentHashMap<WatchKey, String> pathKeysMap = new ConcurrentHashMap<>();

    /**
     * OS-independent project paths whose full metadata build is in progress. It keeps a second
     * build of the same project from starting, and isCreatingMetadata reports from it.
     */
    private static final ConcurrentSkipListSet<String> metadataCreatingSet = new ConcurrentSkipListSet<>();

    /**
     * Ten worker threads shared by every full build in the process, so builds of different
     * projects queue behind each other's file reads.
     */
    private static final ExecutorService artifactMetadataPool = Executors.newFixedThreadPool(10);
    /**
     * Guards the per-call list of rows that the pool threads append to in
     * generateArtifactsMetadataMultithreaded.
     */
    private static final Object artifactMetadataMutex = new Object();


    /**
     * Returns false, and starts nothing, when the scripts directory or its flowchartsdata child is
     * missing or is not a directory. A true result only means the watch threads were started;
     * projects are registered later by the background walk.
     */
    public static boolean initializeWatches(String scriptsDir) throws IOException {
        logger.info("Initialize watches in script dir: " + scriptsDir);
        Path scriptsPath = Paths.get(scriptsDir);

        if (!(Files.exists(scriptsPath) && Files.isDirectory(scriptsPath)))  {
            logger.warning("Script dir not found while initializing watches: " + scriptsDir);
            return false;
        }

        Path flowchartsPath = scriptsPath.resolve("flowchartsdata");
        if (!(Files.exists(flowchartsPath) && Files.isDirectory(flowchartsPath))) {
            logger.info("flowchartsdata dir not found in scripts dir: " + scriptsDir);
            return false;
        }

        initializeWatchesOnFlowchartsData(flowchartsPath);

        return true;
    }

    private static void initializeWatchesOnFlowchartsData(Path flowchartsDirPath) throws IOException {
        // One WatchService covers the whole tree, so every directory registered below shares the
        // single event thread started at the end of this method.
        WatchService fcDataWatchService = FileSystems.getDefault().newWatchService();
        dirWatches.put(flowchartsDirPath.toFile().getAbsolutePath(), fcDataWatchService);
        registerDirWithWatchService(fcDataWatchService, flowchartsDirPath);

        // Traverse the FC Data folder and start watches on the projects in it
        Thread fileWalkerThread = new Thread(() -> {
            try {
                // Depth 2 reaches the project directories and their direct children. Only the
                // project directories are acted on here, and their artifact subfolders are
                // registered by initializeWatchesOnProject.
                Files.walkFileTree(flowchartsDirPath,
                		EnumSet.noneOf(FileVisitOption.class),
                        2,
                        new SimpleFileVisitor<Path>() {

                            @Override
                            public FileVisitResult preVisitDirectory(Path projectDir, BasicFileAttributes attrs)
                                    throws IOException {
                                // The walk starts with flowchartsdata itself, which must be
                                // entered rather than treated as a project.
                                if (projectDir.equals(flowchartsDirPath)) {
                                    return FileVisitResult.CONTINUE;
                                }

                                if (TFCProjectUtils.isProjectDir(projectDir)) {
                                    // If this is a project, create watches for this project
                                    initializeWatchesOnProject(projectDir, fcDataWatchService);
                                    return FileVisitResult.CONTINUE;
                                } else {
                                    // A directory that is not a project is skipped, so unrelated
                                    // folders inside flowchartsdata get no watches.
                                    return FileVisitResult.SKIP_SUBTREE;
                                }
                            }

                        }
                );
            } catch (Exception e) {
                logger.severe("Unable to index the " + "flowchartsdata" + " directory: " + flowchartsDirPath);
                // The exception ends the walker thread only; the event thread keeps serving
                // whatever was registered before the failure.
                throw new RuntimeException(e);
            }
        });

        Thread eventProcessorThread = new Thread(() -> {
            // processEvents returns only by exception, and both handlers rethrow. A failing event is
            // logged inside processEvents, so this thread stops at an interruption or when the
            // watch service is closed.
            while (true) {
                try {
                    processEvents(fcDataWatchService);
                } catch (InterruptedException e) {
                    logger.warning("Watch Events processor thread interrupted for <" + flowchartsDirPath + ">");
                    throw new RuntimeException(e);
                } catch (IOException e) {
                    logger.severe("Exception while processing fielsystem event: " + e.getMessage());
                    logger.severe(Utils.getStackTraceString(e));
                    throw new RuntimeException(e);
                }
            }
        });

        // Neither thread is joined, so events can be handled while the walk is still registering
        // the remaining projects.
        fileWalkerThread.start();
        eventProcessorThread.start();
    }

    /**
     * Registers the project directory, then each artifact directory that exists. A datasets
     * directory with environments also gets one watch per environment subdirectory, so that CSV
     * changes inside an environment produce events. No metadata is built here.
     */
    private static void initializeWatchesOnProject(Path projectPath, WatchService fcDataWatchService) throws IOException {
        registerDirWithWatchService(fcDataWatchService, projectPath);
        FlowchartsMetadata metadata = new FlowchartsMetadata(projectPath.toFile().getAbsolutePath());

        for (String dir : ARTIFACT_DIRS) {
            Path artifactDirPath = projectPath.resolve(dir).toAbsolutePath();

            if (!Files.exists(artifactDirPath)) {
                continue;
            }

            // Handle datasets env dir differently
            if (dir.equalsIgnoreCase("datasets") && TFCProjectUtils.hasEnvs(artifactDirPath)) {
                initializeWatchesOnDatasetEnvs(artifactDirPath, fcDataWatchService);
            } else {
                // Register watch on artifact dir
                initializeWatchOnArtifactDir(artifactDirPath, fcDataWatchService);
            }
        }
    }

    private static void initializeWatchOnArtifactDir(Path artifactDir, WatchService fcDataWatchService) throws IOException {
        // Register watch on artifact dir
        registerDirWithWatchService(fcDataWatchService, artifactDir);
    }

    private static void initializeWatchesOnDatasetEnvs(Path datasetsPath, WatchService fcDataWatchService) throws IOException {
        registerDirWithWatchService(fcDataWatchService, datasetsPath);

        // listFiles returns null when the directory cannot be read, and requireNonNull turns that
        // into a NullPointerException instead of an empty loop.
        for (File envDir : Objects.requireNonNull(datasetsPath.toFile().listFiles())) {
            if (envDir.isDirectory()) {
                initializeWatchOnEnvDir(envDir.toPath(), fcDataWatchService);
            }
        }
    }

    private static void initializeWatchOnEnvDir(Path envPath, WatchService fcDataWatchService) throws IOException {
        // Create watch for directory
        registerDirWithWatchService(fcDataWatchService, envPath);
    }

    /**
     * Used for directories created outside the event flow. The WatchService is found through the
     * project's parent, which is the flowchartsdata directory. If no service was started for that
     * directory, nothing is registered.
     */
    public static void addWatchOnDir(Path dir) throws IOException {
        Path projectDir = TFCProjectUtils.getProjectDir(dir);
        Path fcDataDir = projectDir.getParent();
        WatchService fcDataWatchService = dirWatches.get(fcDataDir.toFile().getAbsolutePath());
        if (fcDataWatchService == null) {
            return;
        }
        registerDirWithWatchService(fcDataWatchService, dir);
    }

    /**
     * Loops for as long as keys keep arriving. take blocks until a registered directory has
     * pending events, and it throws once the service is closed, which is how clearAllWatches stops
     * this loop.
     */
    private static void processEvents(WatchService watchService) throws InterruptedException, IOException {
        WatchKey watchKey = null;
        while ((watchKey = watchService.take()) != null) {
            String keyRegisterPath = pathKeysMap.get(watchKey);
            // Each key's watchable is the directory it was registered on. Event contexts are names
            // relative to that directory, so they are resolved against it.
            Path watchablePath = (Path) watchKey.watchable();
            for (WatchEvent<?> event : watchKey.pollEvents()) {
                // A failure on one event is logged and the next event is still handled, so one
                // unreadable or vanished file does not stop the watching.
                try {
                    // An overflow event has no context and stands for events that were dropped,
                    // so the project's metadata is built again from the disk.
                    if (event.kind() == StandardWatchEventKinds.OVERFLOW) {
                        // A null project directory means the overflowed key belongs to a directory
                        // outside any project, such as flowchartsdata itself, and nothing is
                        // rebuilt. Otherwise refresh=true deletes the project's metadata and
                        // builds it again.
                        Path projectDir = TFCProjectUtils.getProjectDir(watchablePath);
                        if (projectDir != null) {
                            createArtifactNamesMetadata(projectDir, true, true);
                        }
                        continue;
                    }
                    @SuppressWarnings("unchecked")
                    final WatchEvent<Path> watchEvent = (WatchEvent<Path>) event;
                    final Path file = watchablePath.resolve(watchEvent.context());
                    final WatchEvent.Kind<Path> eventKind = watchEvent.kind();
                    final int count = watchEvent.count();

                    if (eventKind == StandardWatchEventKinds.ENTRY_CREATE) {
                        // The type is read from disk right after the event, so an entry removed
                        // again before this check is handled as a file.
                        if (file.toFile().isDirectory()) {
                            try {
                                // New project, artifact or environment directories are registered
                                // so their contents are watched from now on. Files that were
                                // placed inside before registration raise no event of their own.
                                handleNewDirCreation(watchService, watchablePath, file);
                            } catch (IOException e) {
                                // If we cannot create watch on new folder, something is definitely wrong
                                // Do not throw error just log the error
                                logger.severe("Could not create watch on created directory: " + file.toFile().getAbsolutePath());
                                logger.severe(Utils.getStackTraceString(e));
                            }
                        } else {
                            handleNewFileCreation(watchablePath, file);
                        }
                    } else if (eventKind == StandardWatchEventKinds.ENTRY_DELETE) {
                        // The deleted entry can no longer be examined on disk, so TFCProjectUtils
                        // decides from the path whether it was a watched directory or an artifact
                        // file.
                        if (TFCProjectUtils.isProjectDir(file) || TFCProjectUtils.isArtifactDir(file) || TFCProjectUtils.isEnvDir(file)) {
                            handleDirDeletion(watchablePath, file);
                        } else {
                            handleFileDeletion(watchablePath, file);
                        }
                    } else if (eventKind == StandardWatchEventKinds.ENTRY_MODIFY) {

                        // Only care about file modifications inside artifact or environment directories
                        if (!(TFCProjectUtils.isArtifactDir(watchablePath) || TFCProjectUtils.isEnvDir(watchablePath))) {
                            continue;
                        }

                        // Skips subdirectories and entries that are already gone, leaving only
                        // regular files to update.
                        if (!Files.isRegularFile(file)) {
                            continue;
                        }

                        // Handle only files under environment or artifact directories
                        handleFileUpdate(watchablePath, file);
                    }
                } catch (IOException | RuntimeException e) {
                    logger.severe("Exception while processing filesystem event in: " + watchablePath.toFile().getAbsolutePath());
                    logger.severe(Utils.getStackTraceString(e));
                }
            }

            // Without reset the key stays signalled and is never queued again, so later events in
            // that directory would not be delivered.
            watchKey.reset();
        }
    }


    /**
     * Builds one metadata row as a positional list of eight strings: project path, type, name,
     * project-relative path, MD5 hash, conflict type, environment name and artifact info. It
     * returns null when the file is not inside an artifact directory, directly or through an
     * environment folder, or when no name can be found.
     */
    private static ArrayList<String> getArtifactProps(
            Path projectDir,
            Path artifactFile,
            boolean checkConflict,
            boolean isProjectInGit,
            boolean hasEnvs,
            Map<String, String> truncatedDatasetsInfo
    ) {

        // Find the directory normally
        Path artifactDir = artifactFile.getParent();

        // If this is an environment dir, shift to the artifact directory
        if (TFCProjectUtils.isEnvDir(artifactDir) && hasEnvs) {
            artifactDir = artifactDir.getParent();
        }

        // If this is not an artifact dir, return
        if (!TFCProjectUtils.isArtifactDir(artifactDir)) {
            return null;
        }

        String artifactType = TFCProjectUtils.getArtifactType(artifactDir.toFile().getName());

        // Get artifact name
        boolean isDataset = "DATASETS".equals(artifactType);

        String artifactName = null;
        String artifactInfo = null;
        if (!isDataset) {
            // Non-dataset artifacts are JSON, and both the name and the type-specific info are
            // read from the parsed object. Datasets get their name from the file and the
            // truncated-name map, and their info stays null.
            final NativeObject artifactJson = TFCProjectUtils.getArtifactJson(artifactFile);
            artifactName = TFCProjectUtils.getArtifactName(artifactJson);
            artifactInfo = TFCProjectUtils.getArtifactInfo(artifactJson, artifactType);
        } else {
            artifactName = TFCProjectUtils.getArtifactName(artifactFile, truncatedDatasetsInfo);
        }

        if (artifactName == null) {
            return null;
        }

        // Relative path to access artifact file
        String relArtifactPath = TFCProjectUtils.getArtifactRelativePath(artifactFile);
        if (isDataset && relArtifactPath != null) {
            // The leading "datasets/" is dropped because truncated names are keyed relative to the
            // datasets folder. For example, datasets/dev/users.csv is looked up as dev/users.csv,
            // and a hit replaces the name.
            String datasetPath = relArtifactPath.replaceFirst("datasets/", "");
            if (truncatedDatasetsInfo != null && truncatedDatasetsInfo.containsKey(datasetPath)) {
                artifactName = truncatedDatasetsInfo.get(datasetPath);
            }
        }


        // Get environment name
        Path parentDir = artifactFile.getParent();
        String envName = null;
        // Only a file directly inside an environment directory gets an environment name. The row
        // keeps it only for datasets in projects that use environments.
        if (TFCProjectUtils.isEnvDir(parentDir)) {
            envName = parentDir.toFile().getName();
        }

        String conflictType = TFCProjectUtils.getConflictType(artifactFile, isProjectInGit, checkConflict);

        String fileHash = TFCProjectUtils.getMD5Hash(artifactFile);

        ArrayList<String> artifactProps = new ArrayList<>();

        artifactProps.add(Utils.makePathOSIndependent(projectDir.toFile().getAbsolutePath()));
        artifactProps.add(artifactType);
        artifactProps.add(artifactName);
        artifactProps.add(relArtifactPath);
        artifactProps.add(fileHash);
        artifactProps.add(conflictType);
        if (isDataset && hasEnvs) {
            artifactProps.add(envName);
        } else {
            // Non-dataset rows still take this slot as null, so the artifact info always stays in
            // the last position.
            artifactProps.add(null);
        }
        artifactProps.add(artifactInfo);

        return artifactProps;
    }


    /**
     * Full build without refresh. When metadata already exists, nothing is rebuilt.
     */
    public static void createArtifactNamesMetadata(Path projectDir, boolean checkConflict) throws IOException {
        createArtifactNamesMetadata(projectDir, checkConflict, false);
    }

    /**
     * With checkConflict set, the project's presence in Git is looked up once and passed to every
     * file's conflict check. Otherwise conflict checks are told the project is not in Git.
     */
    public static void createArtifactNamesMetadata(Path projectDir, boolean checkConflict, boolean refresh) throws IOException {
        Boolean isProjectInGit = null;
        if (checkConflict) {
            isProjectInGit = FlowchartsGitUtils.checkIfDirecorytPresentInGit(projectDir.toFile().getAbsolutePath());
        } else {
            isProjectInGit = false;
        }

        String projectPathStr = Utils.makePathOSIndependent(projectDir.toFile().getAbsolutePath());

        FlowchartsMetadata metadata = new FlowchartsMetadata(projectDir.toFile().getAbsolutePath());

        // Delete metadata file
        if (refresh) {
            metadataCreatingSet.remove(projectPathStr);
            metadata.deleteProject();
        }

        // Check if metadata is already created for project, return
        if (metadata.checkIfMetadataExists()) {
            if (!metadataCreatingSet.contains(projectPathStr)) {
                return;
            }
        }

        if (projectDir == null) {
            return;
        }

        if (!Files.exists(projectDir)) {
            return;
        }

        if (!Files.isDirectory(projectDir)) {
            return;
        }

        // The mark is removed in the finally after generation, whether generation succeeds or
        // throws. A build that fails before that point, during the walk, leaves the mark in place.
        if (metadataCreatingSet.contains(projectPathStr)) {
            // This project is already getting processed
            return;
        } else {
            metadataCreatingSet.add(projectPathStr);
        }

        int i = 0;
        // hasEnvs decides both the walk depth of the datasets folder and whether CSV files must
        // sit inside an environment directory to count.
        boolean hasEnvs = TFCProjectUtils.hasDefaultEnv(projectDir.resolve("datasets"));
        Map<String, String> projectDatasetsInfo = TFCProjectUtils.getTruncatedDatasetNamesFromProject(projectDir);

        // Truncated dataset names come from the project first. Only when it yields none are they
        // read from temp/.metadata, and a null result there keeps the earlier value.
        if (projectDatasetsInfo == null || projectDatasetsInfo.isEmpty()) {
            // Fall back to the .metadata file in the temp dir
            if (Files.exists(projectDir.resolve("temp").resolve(".metadata"))) {
                Map<String, String> tempDatasetsInfo = TFCProjectUtils.getTruncatedDatasetNamesFromMetadataFile(projectDir);
                if (tempDatasetsInfo != null) {
                    projectDatasetsInfo = tempDatasetsInfo;
                }
            }
        }

        // Collect the list of files for generating metadata
        final List<Path> artifactPaths = new ArrayList<>();
        for (String dir : ARTIFACT_DIRS) {
            // The index advances before any skip, so it stays aligned with ARTIFACT_NAMES even
            // when a directory is missing.
            final int index = i++;

            Path artifactDir = projectDir.resolve(dir);
            if (!Files.exists(artifactDir)) {
                continue;
            }
            if (!Files.isDirectory(artifactDir)) {
                continue;
            }
            // Custom function files are not rows in the project metadata; the event handlers send
            // them to Metadata.parse instead.
            if (dir.equals(Utils.getFlowchartsCustomFnsDirName())) {
                continue;
            }

            boolean isDataset = dir.equals("datasets");
            int maxDepth = 1;
            if (isDataset && hasEnvs) maxDepth = 2;

            final boolean theHasEnvs = hasEnvs;
            // For index 0, flowcharts, this gives ".flowchart.json", and for datasets it gives
            // ".csv". Files with any other suffix are ignored.
            final String FILE_SUFFIX = isDataset ? DATASET_EXTENSION : "." + ARTIFACT_NAMES.get(index).toLowerCase() + ".json";
            Files.walkFileTree(artifactDir.toAbsolutePath(),
                            EnumSet.noneOf(FileVisitOption.class),
                            maxDepth,
                            new SimpleFileVisitor<Path>() {
                                @Override
                                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                                    if (!file.getFileName().toString().endsWith(FILE_SUFFIX)) {
                                        return FileVisitResult.CONTINUE;
                                    }

                                    // With environments in use, CSV files lying directly in
                                    // datasets are left out and only those inside environment
                                    // folders are kept.
                                    if (isDataset && theHasEnvs && !TFCProjectUtils.isEnvDir(file.getParent())) {
                                        return FileVisitResult.CONTINUE;
                                    }

                                    artifactPaths.add(file);

                                    return FileVisitResult.CONTINUE;
                                }
                            }
                    );
        }

        try {
            generateArtifactsMetadataMultithreaded(artifactPaths, checkConflict, isProjectInGit, hasEnvs, projectDatasetsInfo, metadata);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        } finally {
            metadataCreatingSet.remove(projectPathStr);
        }
    }

    /**
     * Reads every file's row in parallel on the shared pool, waits for all of them, then inserts
     * the rows in one batched call. An empty or null list returns before any metadata is opened.
     * The project is taken from the first path, so all paths are expected to belong to one
     * project.
     */
    public static void generateArtifactsMetadataMultithreaded(
            List<Path> artifactPaths,
            Boolean checkConflict,
            Boolean isProjectInGit,
            Boolean hasEnvs,
            Map<String, String> projectDatasetsInfo,
            FlowchartsMetadata metadata
    ) throws InterruptedException, IOException {
        if (artifactPaths == null || artifactPaths.isEmpty()) {
            return;
        }

        // Find the project directory from any of the artifact file path
        Path projectPath = TFCProjectUtils.getProjectDir(artifactPaths.get(0));
        if (projectPath == null) {
            return;
        }

        // Open the project metadata if none was supplied
        final List<List<String>> filesMetadata = new ArrayList<>();
        if (metadata == null) {
            metadata = new FlowchartsMetadata(projectPath.toFile().getAbsolutePath());
        }

        // Make sure all metadata has been gathered before inserting into table
        final CountDownLatch cdlBarrier = new CountDownLatch(artifactPaths.size());
        for (Path artifactFilePath : artifactPaths) {
            artifactMetadataPool.execute(() -> {
                try {
                    // Gather the metadata
                    final ArrayList<String> artifactProps = getArtifactProps(
                            projectPath,
                            artifactFilePath,
                            checkConflict,
                            isProjectInGit,
                            hasEnvs,
                            projectDatasetsInfo
                    );

                    // No artifact properties returned
                    if (artifactProps == null) {
                        return;
                    }

                    synchronized (artifactMetadataMutex) {
                        // Add to the list of artifacts metadata
                        filesMetadata.add(artifactProps);
                    }
                } catch (Exception e) {
                    // A failing file is logged and left out, and the remaining rows are still
                    // inserted.
                    logger.severe("Error while parsing file for metadata: " + artifactFilePath.toFile().getAbsolutePath() + " :: " + e.getMessage());
                    logger.severe(Utils.getStackTraceString(e));
                } finally {
                    cdlBarrier.countDown();
                }
            });
        }

        // Block the calling thread till the metadata is gathered for all the artifacts
        cdlBarrier.await();

        // Insert the gathered rows in batches
        metadata.insertMetadataRowsBatched(filesMetadata);
    }

    /**
     * Only project, artifact and environment directories are registered. Other new folders stay
     * unwatched.
     */
    private static void handleNewDirCreation(WatchService watchService, Path parentDir, Path newDir) throws IOException {
        if (TFCProjectUtils.isProjectDir(newDir)) {
            initializeWatchesOnProject(newDir, watchService);
        } else if (TFCProjectUtils.isArtifactDir(newDir)) {
            initializeWatchOnArtifactDir(newDir, watchService);
        } else if (TFCProjectUtils.isEnvDir(newDir)) {
            initializeWatchOnEnvDir(newDir, watchService);
        }
    }

    /**
     * An artifact file with its directory's extension is added as one row with no environment. A
     * CSV in an environment directory is added with that directory's name as the environment.
     * Custom function files are parsed into Metadata instead. When the project has no metadata
     * yet, a full build runs in place of the single insert.
     */
    private static void handleNewFileCreation(Path parentDir, Path newFile) throws IOException {
        String fileName = newFile.toFile().getName();
        String parentDirName = parentDir.toFile().getName();
        boolean isCustomFns = parentDirName.equals(Utils.getFlowchartsCustomFnsDirName());

        Path projectDir = TFCProjectUtils.getProjectDir(parentDir);

        if (TFCProjectUtils.isArtifactDir(parentDir)) {
            if (!isCustomFns && fileName.endsWith(TFCProjectUtils.getArtifactExtension(parentDirName))) {
                FlowchartsMetadata metadata = new FlowchartsMetadata(projectDir.toFile().getAbsolutePath());
                if (metadata.checkIfMetadataExists()) {
                    // Add artifact to project metadata
                    String artifactType = TFCProjectUtils.getArtifactType(parentDirName);
                    metadata.addArtifact(
                            artifactType,
                            TFCProjectUtils.getArtifactName(newFile),
                            TFCProjectUtils.getArtifactRelativePath(newFile),
                            TFCProjectUtils.getMD5Hash(newFile),
                            TFCProjectUtils.getConflictType(newFile),
                            null,
                            TFCProjectUtils.getArtifactInfo(newFile, artifactType)
                    );
                } else {
                    // Generate project metadata if not exists
                    FlowchartsVisitor.createArtifactNamesMetadata(projectDir, true);
                }
            } else if (isCustomFns) {
                Metadata.parse(newFile.normalize().toString());
            }
        } else if (TFCProjectUtils.isEnvDir(parentDir) && fileName.endsWith(DATASET_EXTENSION)) {
            FlowchartsMetadata metadata = new FlowchartsMetadata(projectDir.toFile().getAbsolutePath());
            if (metadata.checkIfMetadataExists()) {
                // Add artifact to project metadata
                metadata.addArtifact(
                        "DATASETS",
                        TFCProjectUtils.getArtifactName(newFile),
                        TFCProjectUtils.getArtifactRelativePath(newFile),
                        TFCProjectUtils.getMD5Hash(newFile),
                        TFCProjectUtils.getConflictType(newFile),
                        parentDirName
                );
            } else {
                // Generate project metadata if not exists
                FlowchartsVisitor.createArtifactNamesMetadata(projectDir, true);
            }
        }
    }

    /**
     * The key is looked up by joining the parent's path with the deleted name, because the deleted
     * directory can no longer be resolved on disk. Cancelling the key stops its events, and
     * removing it from both maps drops the stale entries.
     */
    private static void handleDirDeletion(Path parentDir, Path deletedDir) {
        String fullPath = Utils.makePathOSIndependent(Utils.concatPaths(parentDir.toFile().getAbsolutePath(), deletedDir.toFile().getName()));
        // Long full pathname for key since deleted dir might already be deleted and we cannot access name
        if (dirWatchKeys.containsKey(fullPath)) {
            logger.info(">>> Dir deleted: <" + deletedDir.toFile().getAbsolutePath() + ">\n");
            WatchKey watchKey = dirWatchKeys.get(fullPath);
            dirWatchKeys.remove(fullPath);
            pathKeysMap.remove(watchKey);
            watchKey.cancel();
        }
    }

    private static void handleFileDeletion(Path parentDir, Path deletedFile) throws IOException {
        // If the watched parent is gone as well, for example because the whole project was
        // removed, there is nothing left to look up.
        if (!parentDir.toFile().exists()) {
            // Project directory might be deleted in the meantime, just return
            return;
        }

        String artifactDirName = parentDir.toFile().getName();
        boolean isCustomFns = artifactDirName.equals(Utils.getFlowchartsCustomFnsDirName());
        String artifactName = deletedFile.toFile().getName();

        Path projectDir = TFCProjectUtils.getProjectDir(parentDir);

        // Artifact files are removed by type and project-relative path. Files in an environment
        // directory are removed as DATASETS whatever their extension.
        if (TFCProjectUtils.isArtifactDir(parentDir) && !isCustomFns && artifactName.endsWith(TFCProjectUtils.getArtifactExtension(artifactDirName))) {
            // Remove artifact from metadata file
            FlowchartsMetadata metadata = new FlowchartsMetadata(projectDir.toFile().getAbsolutePath());
            if (metadata.checkIfMetadataExists()) {
                metadata.deleteArtifact(
                        TFCProjectUtils.getArtifactType(artifactDirName),
                        TFCProjectUtils.getArtifactRelativePath(deletedFile));
            } else {
                // Generate project metadata if not exists
                FlowchartsVisitor.createArtifactNamesMetadata(projectDir, true);
            }
        } else if (TFCProjectUtils.isEnvDir(parentDir)) {
            // Remove dataset from metadata file
            FlowchartsMetadata metadata = new FlowchartsMetadata(projectDir.toFile().getAbsolutePath());
            if (metadata.checkIfMetadataExists()) {
                metadata.deleteArtifact("DATASETS", TFCProjectUtils.getArtifactRelativePath(deletedFile));
            } else {
                // Generate project metadata if not exists
                FlowchartsVisitor.createArtifactNamesMetadata(projectDir, true);
            }
        }
    }

    /**
     * Custom function files are parsed again. Artifact files with the right extension get a new
     * conflict type and hash, with no environment. CSVs in environment directories are updated
     * with the directory's name as the environment. Any other modified file is ignored.
     */
    private static void handleFileUpdate(Path parentDir, Path file) throws IOException {
        String artifactDirName = parentDir.toFile().getName();
        String artifactName = file.toFile().getName();

        boolean isCustomFns = artifactDirName.equals(Utils.getFlowchartsCustomFnsDirName());
        boolean isEnvDataset = TFCProjectUtils.isEnvDir(parentDir);

        Path projectDir = TFCProjectUtils.getProjectDir(parentDir);

        if (isCustomFns) {
            // Update functions from file
            Metadata.parse(file.toFile().getAbsolutePath());
        } else if (TFCProjectUtils.isArtifactDir(parentDir) && !isEnvDataset && artifactName.endsWith(TFCProjectUtils.getArtifactExtension(artifactDirName))) {
            // Update artifact in metadata file
            FlowchartsMetadata metadata = new FlowchartsMetadata(projectDir.toFile().getAbsolutePath());
            metadata.updateArtifactConflictType(
                    TFCProjectUtils.getArtifactType(artifactDirName),
                    TFCProjectUtils.getArtifactName(file),
                    TFCProjectUtils.getConflictType(file, null, true),
                    TFCProjectUtils.getMD5Hash(file),
                    null
            );
        } else if (isEnvDataset && artifactName.endsWith(DATASET_EXTENSION)) {
            // Update dataset in metadata file
            FlowchartsMetadata metadata = new FlowchartsMetadata(projectDir.toFile().getAbsolutePath());
            metadata.updateArtifactConflictType(
                    "DATASETS",
                    TFCProjectUtils.getArtifactName(file),
                    TFCProjectUtils.getConflictType(file),
                    TFCProjectUtils.getMD5Hash(file),
                    artifactDirName
            );
        }
    }


    /**
     * Blank or null input is never in progress. Other callers must pass the same OS-independent
     * path form that createArtifactNamesMetadata stores.
     */
    public static boolean isCreatingMetadata(String projectPath) {
        if (Utils.isBlankOrNull(projectPath)) {
            return false;
        }

        return metadataCreatingSet.contains(projectPath);
    }


    /**
     * Returns the relative path, conflict type and MD5 of one file under fixed keys. An env key is
     * added only when the file sits in an environment directory whose name is not blank.
     */
    private static Map<String, String> getArtifactMap(Path filePath, Boolean isProjectInGit, boolean checkConflict) {
        String relArtifactPath = TFCProjectUtils.getArtifactRelativePath(filePath);

        Path parentDir = filePath.getParent();
        String envName = null;
        if (TFCProjectUtils.isEnvDir(parentDir)) {
            envName = parentDir.toFile().getName();
        }

        String conflictType = TFCProjectUtils.getConflictType(filePath, isProjectInGit, checkConflict);
        String fileHash = TFCProjectUtils.getMD5Hash(filePath);

        Map<String, String> artifactMap = new HashMap<>();
        artifactMap.put("filePath", relArtifactPath);
        artifactMap.put("conflictType", conflictType);
        artifactMap.put("md5", fileHash);
        if (!Utils.isBlankOrNull(envName, true)) {
            artifactMap.put("env", envName);
        }

        return artifactMap;
    }

    /**
     * Registers the directory for create, modify and delete events and records the key in both
     * maps under the directory's absolute path. Registering the same directory again with the same
     * service returns the existing key and overwrites both entries.
     */
    private static WatchKey registerDirWithWatchService(WatchService watchService, Path dirPath) throws IOException {
        WatchKey watchKey = dirPath.register(
                watchService,
                StandardWatchEventKinds.ENTRY_CREATE,
                StandardWatchEventKinds.ENTRY_MODIFY,
                StandardWatchEventKinds.ENTRY_DELETE
        );

        dirWatchKeys.put(dirPath.toFile().getAbsolutePath(), watchKey);
        pathKeysMap.put(watchKey, dirPath.toFile().getAbsolutePath());
        return watchKey;
    }



    /**
     * Walks to depth 3 (project, artifact directory, environment directory) and returns the
     * project-relative, OS-independent paths of artifact files present on disk. Custom function
     * directories are skipped. A datasets directory with environments is only entered, so its CSVs
     * are collected from each environment directory. Any failure is logged and rethrown as a
     * RuntimeException.
     */
    public static Set<String> getProjectArtifactsOnFilesystem(Path projectPath) {
        final Set<String> artifactsOnFS = new HashSet<>();

        try {
            Files.walkFileTree(projectPath, EnumSet.noneOf(FileVisitOption.class), 3, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                    if (dir.equals(projectPath)) {
                        return FileVisitResult.CONTINUE;
                    }

                    if (TFCProjectUtils.isArtifactDir(dir)) {
                        if (dir.toFile().getName().equals(Utils.getFlowchartsCustomFnsDirName())) {
                            return FileVisitResult.SKIP_SUBTREE;
                        }

                        if (dir.toFile().getName().equals("datasets") && TFCProjectUtils.hasEnvs(dir))  {
                            return FileVisitResult.CONTINUE;
                        }

                        String extension = TFCProjectUtils.getArtifactExtension(dir.toFile().getName());
                        // Files are listed here rather than visited by the walk. The subtree still
                        // continues after this, and any nested directory then falls to
                        // SKIP_SUBTREE below.
                        for (File f : dir.toFile().listFiles()) {
                            String fileName = f.getName();
                            if (fileName.endsWith(extension))  {
                                artifactsOnFS.add(Utils.makePathOSIndependent(Utils.getRelativePath(f.getAbsolutePath(), projectPath.toFile().getAbsolutePath())));
                            }
                        }
                        return FileVisitResult.CONTINUE;
                    }

                    if (TFCProjectUtils.isEnvDir(dir))  {
                        for (File f : dir.toFile().listFiles()) {
                            String fileName = f.getName();
                            if (fileName.endsWith(DATASET_EXTENSION))  {
                                artifactsOnFS.add(Utils.makePathOSIndependent(Utils.getRelativePath(f.getAbsolutePath(), projectPath.toFile().getAbsolutePath())));
                            }
                        }
                    }

                    // Directories that are neither artifact nor environment folders are not
                    // descended into.
                    return FileVisitResult.SKIP_SUBTREE;

                }
            });

            return artifactsOnFS;
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Unable to traverse the project directory for verifying file metadata: " + projectPath.toFile().getAbsolutePath());
            throw new RuntimeException(e);
        }
    }

    /**
     * The project's own key is found by the string exactly as passed in, while the artifact and
     * environment paths are built from the resolved project directory. Artifact directories that
     * no longer exist are passed over. Environment directories are handled only when datasets has
     * a default environment.
     */
    public static void removeProjectWatches(String projectDir){

        Path projectPath=Paths.get(projectDir);
        projectPath=TFCProject.getProjectDir(projectPath);

        WatchKey key= dirWatchKeys.get(projectDir);
        if(key!=null){
            key.cancel();
            dirWatchKeys.remove(projectDir);
        }

        for(String dir : ARTIFACT_DIRS) {

            Path artifactPath = projectPath.resolve(dir);

            String artifactDir = artifactPath.toFile().getAbsolutePath();

            if (!Files.exists(artifactPath)) {
                continue;
            }
            if (dirWatchKeys.containsKey(artifactDir)) {
                WatchKey artifactKey = dirWatchKeys.get(artifactDir);
                artifactKey.cancel();
                dirWatchKeys.remove(artifactDir);
            }
            if (dir.equalsIgnoreCase("datasets")) {

                Path subDirPath=artifactPath.toAbsolutePath();
                if (TFCProjectUtils.hasDefaultEnv(subDirPath)) {
                    File[] files=subDirPath.toFile().listFiles();
                    if(files!=null){
                        for (File envDir : files) {
                            String envPath = envDir.getAbsolutePath();
                            if(!envDir.isDirectory()){
                                continue;
                            }
                            else if (dirWatchKeys.containsKey(envPath)) {
                                WatchKey dataSetEnvKey = dirWatchKeys.get(envPath);
                                dataSetEnvKey.cancel();
                                dirWatchKeys.remove(envPath);
                            }
                            // A WatchService stored under an environment path is closed and
                            // removed.
                            if (dirWatches.containsKey(envPath)) {
                                WatchService watcher = dirWatches.get(envPath);
                                try {
                                    watcher.close();
                                } catch (IOException e) {
                                    //ignore closing errors
                                }
                                dirWatches.remove(envPath);
                            }

                        }
                    }

                }
            }
        }
    }


    /**
     * Cancels every recorded key, then closes every WatchService. Closing a service makes its
     * blocked take throw, which ends that service's event thread. The maps are concurrent, so
     * entries can be removed while their key sets are iterated.
     */
    public static void clearAllWatches () {

            if (!dirWatchKeys.isEmpty()) {
                for(String watchPath : dirWatchKeys.keySet()){
                    WatchKey watchKey = dirWatchKeys.get(watchPath);
                    watchKey.cancel();
                    dirWatchKeys.remove(watchPath);
                }
            }

        if (!dirWatches.isEmpty()) {

            for (String watchPath : dirWatches.keySet()) {
                WatchService watchService = dirWatches.get(watchPath);
                try {
                    watchService.close();
                } catch (IOException e) {
                    //ignore closing errors
                }
                dirWatches.remove(watchPath);

            }
        }

    }


    }
