/*
 * A persisted project entity whose artifacts come from one of two sources: the database-mapped
 * list in web mode, or lazily built filesystem metadata and per-type caches otherwise. Lookups
 * share three lazy structures. The metadata loader is read through loadArtifactNames, which builds
 * it first when needed, and the name map and the type-then-name artifact cache build on top of it.
 * loadContent parses the project's JSON content into execution order, filters, suite info,
 * dependency info, callbacks and dataset names, and toJSON writes the same keys back. save, update
 * and delete go to filesystem helpers when not in web mode or when offline, and to Ebean
 * otherwise.
 */
package com.veltenia.webapp.model;

import com.peldedex.testpaths.ArtifactType;
import com.peldedex.testpaths.CSVDataSets;
import com.peldedex.testpaths.CSVUtils;
import com.peldedex.testpaths.CallBack;
import com.peldedex.testpaths.ComboPath;
import com.peldedex.testpaths.DataSetLoader;
import com.peldedex.testpaths.EntityType;
import com.peldedex.testpaths.Filter;
import com.peldedex.testpaths.FlowChart;
import com.peldedex.testpaths.FlowChartLoader;
import com.peldedex.testpaths.FlowchartsAndExternalDdcsvInfo;
import com.peldedex.testpaths.JSONSerializable;
import com.peldedex.testpaths.Keyword;
import com.peldedex.testpaths.ProjectSuiteInfo;
import com.peldedex.testpaths.Screen;
import com.peldedex.testpaths.SimplePath;
import com.peldedex.testpaths.TFCConfig;
import com.peldedex.testpaths.TFCConstant;
import com.peldedex.testpaths.entityfields.EntityField;
import com.peldedex.testpaths.metadata.ArtifactMetadata;
import com.peldedex.testpaths.metadata.ArtifactMetadataLoader;
import com.peldedex.valai.core.model.BaseModel;
import com.peldedex.valai.core.util.Utils;
import com.veltenia.webapp.misc.UsageHelper;

import io.ebean.Finder;
import io.ebean.annotation.SoftDelete;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Transient;
import javax.validation.constraints.NotBlank;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;

@SuppressWarnings({"unused", "SameParameterValue"})
@Entity
public class Project extends BaseModel implements JSONSerializable {

    // Ebean finder keyed by the Long id, used by the parent-project lookups, clonedBy and
    // getVersions.
    public static final Finder<Long, Project> find = new Finder<>(Project.class);

    // Bean validation rejects a blank title; save and update pass the trimmed title as the
    // filesystem project name.
    @NotBlank
    private String title;
    private String description;
    // Filled from the content key "isCustomFunctionsFromScriptsDir" by
    // setIsCustomFunctionsFromScriptsDir and written back under that key by toJSON.
    @Transient
    private boolean isCustomFnsDirScriptsDir;

    // The owning team supplies user ids, admin ids and members to the membership and request
    // queries below.
    @ManyToOne
    private Team team;

    // Mapped rows are ordered with enabled artifacts first, then by id. In web mode getArtifacts
    // returns this list directly, and the database branches of the type and name filters iterate
    // it.
    @OneToMany(mappedBy = "project")
    @OrderBy("enabled desc, id asc")
    private List<Artifact> artifacts;

    // Ebean's soft delete flags the row as deleted instead of removing it, and default queries
    // leave flagged rows out.
    @SoftDelete
    boolean deleted;

    // Deleting the project also deletes its ProjectUser rows; the membership methods read this
    // list.
    @OneToMany(mappedBy = "project", cascade = CascadeType.REMOVE)
    private List<ProjectUser> users;

    @Column(columnDefinition = "boolean default false")
    private boolean isPublic;

    @Column(columnDefinition = "boolean default false")
    private boolean joinable;

    private String projectHash;

    @Column(columnDefinition = "boolean default false")
    private boolean featured;

    // Id of the project this row was derived from; the constructor sets 0, and clonedBy and
    // getVersions query other rows by this column.
    private long immediateParent;

    // Root of the lineage chain, resolved by getTopMostParentProject.
    private long topMostParent;

    // Rows with backup set and immediate_parent equal to a project's id are that project's
    // versions; clonedBy skips them.
    @Column(columnDefinition = "boolean default false")
    private boolean backup;

    // Chooses between the mapped list and the filesystem caches in getArtifacts(type) and
    // getNamedArtifacts, picks name keys over id keys in getEntityTypes and getScreens, and routes
    // update and delete to the filesystem. It defaults to false.
    @Transient
    private boolean offline;

    // Set from the text after "success" returned by the filesystem save and update helpers;
    // getDirName derives the directory name from its last segment.
    @Transient
    private String filePath;

    // Directory handed to Utils.loadProjectArtifacts when loadArtifacts runs offline.
    @Transient
    private String scriptDir;

    // Null means not loaded yet. loadArtifactsMetadata fills it outside web mode, and once it is
    // non-null it is reused until a refresh.
    @Transient
    ArtifactMetadataLoader artifactsMetadata;

    // Maps each artifact type key to the names of its default-env metadata entries; it is built
    // once and stays null in web mode.
    @Transient
    Map<String, List<String>> artifactNamesMap;

    // Outer key is the type string from getArtifactType, inner key is the artifact name. Inner
    // maps may hold null values for names that were looked up and not found, which is why the
    // offline reader strips nulls.
    @Transient
    Map<String, Map<String, Artifact>> artifactsMap;


    // Project JSON stored as MEDIUMTEXT; loadContent parses it and toJSON produces the text for
    // it.
    @Column(columnDefinition = "MEDIUMTEXT")
    private String content;

    // Flowchart keys in run order. Entries may be names, ids as strings or values starting with
    // "fcUID_", and updateExecutionOrder normalizes them. The field is null until
    // setExecutionOrder runs inside loadContent.
    @Transient
    private List<String> executionOrder;

    // Suite entries keyed by ddcsvUID for lookup, while the list below keeps their content order
    // for toJSON.
    @Transient
    private Map<String, ProjectSuiteInfo> projectSuiteInfoMap;

    @Transient
    private List<ProjectSuiteInfo> projectSuiteInfo;

    // Dependency entries keyed by uid; removeUIDFromContent also prunes the uid from every entry's
    // dependsOn list.
    @Transient
    private Map<String, FlowchartsAndExternalDdcsvInfo> flowchartsAndExternalDdcsvInfo;


    // uidNameMap is map of flowChart uid and name
    @Transient
    private Map<String, String> uidNameMap;


    // Filters keyed by id, passed to every Keyword and Screen built here.
    @Transient
    private Map<String, Filter> filters;

    // Becomes true only at the end of loadContent, after every section has been parsed.
    @Transient
    private boolean isContentLoaded;

    // Cache of enabled flowcharts keyed by name. It is assigned only in the constructor and in
    // getOfflineFlowCharts, so once built it is returned as is, whatever loaders later callers
    // pass.
    @Transient
    private Map<String, FlowChart> flowCharts;

    // Stays null until a setter fills it; the JSON setter does not overwrite a map that is already
    // present.
    @Transient
    private Map<String, String> nodesDataSetIndex;

    // Sets Java-side defaults matching the column defaults and initializes the caches, so lookups
    // can call containsKey and put without null checks.
    public Project() {
        setFeatured(false);
        setImmediateParent(0);
        setTopMostParent(0);
        setBackup(false);

        this.offline = false;
        // Only the outer map is concurrent; inner per-type maps are created as plain HashMaps.
        this.artifactsMap = new ConcurrentHashMap<>();
        this.flowchartsAndExternalDdcsvInfo = new HashMap<>();
        this.filters = new HashMap<>();
        this.isContentLoaded = false;
        this.flowCharts = null;
        this.nodesDataSetIndex = null;
        // "RESOLVED" matches neither "MERGED" nor "UNMERGED", so the project-level conflict checks
        // report false until setConflictType changes it.
        this.conflictType = "RESOLVED";
        this.checkConflict = false;
        this.hasEnvs = false;
        this.truncatedDatasetsInfo = null;
    }

    // Compared case-insensitively with "UNMERGED" and "MERGED" by the conflict checks.
    @Transient
    private String conflictType;

    @Transient
    private boolean checkConflict;

    // When true, the DATASETS merge-conflict count includes the metadata of every env rather than
    // only the default list.
    @Transient
    private boolean hasEnvs;

    public boolean isHasEnvs() {
        return hasEnvs;
    }

    public void setHasEnvs(boolean hasEnvs) {
        this.hasEnvs = hasEnvs;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isCustomFnsDirScriptsDir() {
        return isCustomFnsDirScriptsDir;
    }

    public void setCustomFnsDirScriptsDir(boolean isCustomFnsDirScriptsDir) {
        this.isCustomFnsDirScriptsDir = isCustomFnsDirScriptsDir;
    }

    public Team getTeam() {
        return team;
    }

    public void setTeam(Team team) {
        this.team = team;
    }

    // Builds the name map on first use; the result stays null in web mode because
    // loadArtifactNames returns early there.
    public Map<String, List<String>> getArtifactNames() {
        loadArtifactNames();
        return this.artifactNamesMap;
    }

    // Loads the metadata on first use; in web mode it stays null unless setArtifactsMetadata
    // supplied one.
    public ArtifactMetadataLoader getArtifactsMetadata() {
        loadArtifactsMetadata();
        return this.artifactsMetadata;
    }

    // In web mode this returns the mapped list. Otherwise it walks every ArtifactType in enum
    // order, lets loadArtifactsByType fill or refresh that type's cache, and appends the cached
    // values. A type with no cached map adds nothing, and within a type the order is that of the
    // cached map.
    public List<Artifact> getArtifacts() {
        if (TFCConfig.isTFCWeb()) {
            return artifacts;
        }

        List<Artifact> artifactsList = new ArrayList<>();
        ArtifactType[] typeList = ArtifactType.values();

        for (ArtifactType type : typeList) {
            loadArtifactsByType(type);
            artifactsList.addAll(artifactsMap.getOrDefault(type.getArtifactType(), Collections.emptyMap()).values());
        }

        return artifactsList;
    }

    public void setArtifacts(List<Artifact> artifacts) {
        this.artifacts = artifacts;
    }

    // Works only when offline, replacing the mapped list with artifacts read from scriptDir. The
    // database branch of getArtifacts(type) calls this while offline is false, so there it returns
    // at once and the mapped list is used as is.
    public void loadArtifacts() {
        if (!offline) {
            return;
        }
        loadArtifactNames();
        List<Artifact> artifacts = Utils.loadProjectArtifacts(this, scriptDir, artifactsMetadata);
        setArtifacts(artifacts);
    }

    public void loadArtifactsMetadata() {
        loadArtifactsMetadata(false);
    }

    // Passing refresh true reloads from the filesystem even when metadata is already present; web
    // mode never loads.
    public void loadArtifactsMetadata(boolean refresh) {
        if (TFCConfig.isTFCWeb()) {
            return;
        }
        if (!refresh && !(artifactsMetadata == null)) {
            return;
        }
        artifactsMetadata = Utils.getAllArtifactsNames(this);
    }

    // Keeps already-loaded metadata in step after one artifact changes or is renamed: the entry
    // under oldName is removed and fresh metadata for artifactName is added to every env. If
    // nothing is loaded yet, or the fresh metadata is null, nothing changes. The name map is only
    // built here when absent, never rebuilt.
    public void updateArtifactMetadata(ArtifactType artifactType, String artifactName, String oldName) {
        if (TFCConfig.isTFCWeb()) {
            return;
        }

        if (artifactsMetadata != null) {
            ArtifactMetadata newArtifactMetadata = Utils.getArtifactMetadata(this, artifactType, artifactName);
            if (newArtifactMetadata != null) {
                loadArtifactNames();
                artifactsMetadata.removeArtifactMetadata(artifactType, oldName);
                artifactsMetadata.addArtifactMetadataToAllEnv(artifactType, artifactName, newArtifactMetadata);
            }
        }
    }

    // Built once per instance; later calls return at the null check. It loads metadata first
    // because the loop reads every metadata key.
    public void loadArtifactNames() {
        if (TFCConfig.isTFCWeb()) {
            return;
        }
        if (!(artifactNamesMap == null)) {
            return;
        }
        loadArtifactsMetadata();
        artifactNamesMap = new HashMap<>();
        for (String artifactType : artifactsMetadata.getMetadataKeys()) {
            List<ArtifactMetadata> list = artifactsMetadata.getArtifactsMetadata(artifactType);
            List<String> nameList = new ArrayList<>();
            for (ArtifactMetadata artifactMetadata : list) {
                // Non-default env copies are skipped so each name appears once. For example, a
                // dataset "login" with entries for env "default" and env "staging" contributes
                // only one "login"; entries whose env is null are kept.
                if (artifactMetadata.getEnvName() != null && !artifactMetadata.getEnvName().equals("default")) continue;
                nameList.add(artifactMetadata.getName());
            }
            artifactNamesMap.put(artifactType, nameList);
        }
    }

    // Reloads a type when it is not cached or when the metadata count differs from the cached
    // count. For example, 5 metadata entries against 4 cached artifacts trigger a full reload, and
    // a partial map filled by getNamedArtifacts reloads the same way. An empty result is not
    // stored, so the next call tries again.
    private void loadArtifactsByType(ArtifactType type) {
        String artifactType = type.getArtifactType();
        loadArtifactNames();
        List<ArtifactMetadata> artifactMetadataList = artifactsMetadata.getArtifactsMetadata(type);

        if (!artifactsMap.containsKey(artifactType) ||
                artifactMetadataList.size() != artifactsMap.get(artifactType).size()) {
            Map<String, Artifact> artifactMap = Utils.loadProjectArtifactsByType(this, type, artifactMetadataList);
            if (!artifactMap.isEmpty()) {
                artifactsMap.put(artifactType, artifactMap);
            }
        }
    }

    // Unsorted variant of the method below.
    public List<Artifact> getArtifacts(ArtifactType type) {
        return getArtifacts(type, false);
    }

    // With offline false, this filters the mapped list by type in list order. Offline, it reads
    // the per-type cache after refreshing it and drops null values left by failed name lookups. It
    // sorts only in the offline branch, comparing names case-insensitively and treating a pair
    // with a null name as equal.
    public List<Artifact> getArtifacts(ArtifactType type, boolean sortAlphabetically) {
        List<Artifact> artifactsOfType = new ArrayList<>();
        if (!offline) { // 🔧 Database
            loadArtifacts();
            for (Artifact artifact : artifacts) {
                if (artifact.getType() == type) {
                    artifactsOfType.add(artifact);
                }
            }
        } else { // 🔧 Offline
            loadArtifactNames();
            String artifactType = type.getArtifactType();
            loadArtifactsByType(type);
            Map<String, Artifact> artifactsOfGivenType = artifactsMap.get(artifactType);
            if (artifactsOfGivenType != null && !artifactsOfGivenType.isEmpty()) {
                artifactsOfType = new ArrayList<>(artifactsOfGivenType.values());
                artifactsOfType.removeIf(Objects::isNull);
            }

            if (sortAlphabetically) {
                artifactsOfType.sort((a1, a2) -> {
                    if (a1.getName() == null || a2.getName() == null) {
                        return 0;
                    }
                    return a1.getName().compareToIgnoreCase(a2.getName());
                });
            }

        }

        return artifactsOfType;
    }

    // An empty names list returns an empty list at once. In database mode the result follows the
    // mapped list's order. Offline it follows the order of names, so duplicate names give
    // duplicate entries.
    public List<Artifact> getNamedArtifacts(ArtifactType type, List<String> names) {
        List<Artifact> artifactsOfNameType = new ArrayList<>();
        if (names.isEmpty()) {
            return artifactsOfNameType;
        }

        if (!offline) { // 🔧 Database
            for (Artifact artifact : artifacts) {
                if (artifact.getType() == type && names.contains(artifact.getName())) {
                    artifactsOfNameType.add(artifact);
                }
            }
        } else { // 🔧 Offline
            String artifactType = type.getArtifactType();
            // Creates the inner map for this type so the per-name loop below can read and write
            // it.
            if (artifactsMap.isEmpty() || !artifactsMap.containsKey(artifactType)) {
                artifactsMap.put(artifactType, new HashMap<>());
            }
            Map<String, Artifact> map = artifactsMap.get(artifactType);

            for (String name : names) {
                // Each name is fetched once and its result stored even when null, so a missing
                // name is not looked up again; null results are left out of the returned list.
                if (!map.containsKey(name)) {
                    Artifact artifact = getArtifactsByTypeAndName(type, name, null);
                    map.put(name, artifact);
                }
                Artifact artifact = map.get(name);
                if (artifact != null) {
                    artifactsOfNameType.add(artifact);
                }

            }

        }

        return artifactsOfNameType;
    }

    // Checks the per-type cache first, except in web mode. On a miss it finds metadata by the enum
    // constant name, loads the artifact through Utils with the optional id, and stores it under
    // the type string key. Without metadata it returns null and caches nothing.
    public Artifact getArtifactsByTypeAndName(ArtifactType type, String artifactName, Long artifactId) {
        Artifact artifact = null;
        loadArtifactsMetadata();
        String artifactType = type.getArtifactType();
        if (!TFCConfig.isTFCWeb() && !(artifactsMap.isEmpty()) && artifactsMap.containsKey(artifactType)
                && (artifactsMap.get(artifactType).containsKey(artifactName))) {
            artifact = artifactsMap.get(artifactType).get(artifactName);
        }

        if (artifact == null) {
            ArtifactMetadata artifactMetadata = getArtifactMetadata(type.name(), artifactName);
            if (artifactMetadata != null) {
                artifact = Utils.getArtifactsByTypeAndName(this, type, artifactMetadata, artifactId);
                if (!artifactsMap.containsKey(artifactType)) {
                    artifactsMap.put(artifactType, new HashMap<>());
                }
                artifactsMap.get(artifactType).put(artifactName, artifact);
            }
        }

        return artifact;
    }

    // Returns null when no metadata carries the given info value; otherwise it loads the artifact
    // by the matched name through the cached lookup.
    public Artifact getArtifactsByTypeAndInfo(ArtifactType type, String infoKey, String infoValue) {
        ArtifactMetadata artifactMetadata = getArtifactMetadataByInfo(type.name(), infoKey, infoValue);
        if (artifactMetadata == null) {
            return null;
        }
        return getArtifactsByTypeAndName(type, artifactMetadata.getName(), null);
    }

    // Linear scan that returns the first match. For type "datasets", matched case-insensitively,
    // non-default env copies are skipped so only the default dataset entry can match. infoValue is
    // dereferenced, so it must be non-null, and metadata without infoKey never matches.
    public ArtifactMetadata getArtifactMetadataByInfo(String aType, String infoKey, String infoValue) {
        loadArtifactNames();
        List<ArtifactMetadata> artifactTypeMetadata = artifactsMetadata.getArtifactsMetadata(aType);
        if (artifactTypeMetadata != null) {
            for (ArtifactMetadata artifactMetadata : artifactTypeMetadata) {
                if (aType.equalsIgnoreCase("datasets") && artifactMetadata.getEnvName() != null && !artifactMetadata.getEnvName().equals("default")) continue;

                String artifactInfoValue = artifactMetadata.getInfoMap().get(infoKey);
                if (infoValue.equals(artifactInfoValue)) {
                    return artifactMetadata;
                }
            }
        }
        return null;
    }

    // The returned list comes straight from the loader; callers that reorder it should copy it
    // first, as getSortedArtifacts does.
    public List<ArtifactMetadata> getArtifactMetadataByType(String aType) {
        loadArtifactNames();
        return artifactsMetadata.getArtifactsMetadata(aType);
    }

    public ArtifactMetadata getArtifactMetadata(String aType, String aName) {
        loadArtifactNames();
        return artifactsMetadata.getArtifactMetadata(aType, aName);
    }

    // Reads only the mapped list, with no lazy loading, and sorts by lower-cased name.
    public List<Artifact> getArtifactsSortedByName(ArtifactType type) {
        List<Artifact> artifactsOfType = new ArrayList<>();
        for (Artifact artifact : artifacts) {
            if (artifact.getType() == type) {
                artifactsOfType.add(artifact);
            }
        }
        artifactsOfType.sort(Comparator.comparing(artifact -> artifact.getName().toLowerCase()));
        return artifactsOfType;
    }

    // Copies the loader's list before sorting by lower-cased name. For DATASETS it then removes
    // non-default env copies. It returns null, not an empty list, when the type has no metadata
    // list.
    public List<ArtifactMetadata> getSortedArtifacts(ArtifactType type) {
        loadArtifactNames();
        List<ArtifactMetadata> artifactMetadata = artifactsMetadata.getArtifactsMetadata(type);
        if (artifactMetadata != null) {
            List<ArtifactMetadata> artifactsOfType = new ArrayList<>(artifactMetadata);
            artifactsOfType.sort(Comparator.comparing(artifact -> artifact.getName().toLowerCase()));
            if (type == ArtifactType.DATASETS) {
                artifactsOfType.removeIf(a -> a.getEnvName() != null && !a.getEnvName().equals("default"));
            }
            return artifactsOfType;
        }

        return null;
    }

    // Looks up the exact env copy; null means no metadata for that type, name and env.
    public String getArtifactConflictType(ArtifactType type, String artifactName, String envName) {
        loadArtifactNames();

        ArtifactMetadata metadata = artifactsMetadata.getArtifactMetadata(type.getTypeName(), artifactName, envName);
        if (metadata == null) {
            return null;
        }
        return metadata.getConflictType();
    }

    // Every enum constant gets an entry, with 0 when the type has no metadata, so
    // getTotalMergeConflictsCount finds a value for each type. For example, with DATASETS holding
    // 2 default entries (1 conflicted) and 6 entries across envs (3 conflicted), the count is 3
    // when hasEnvs is true and 1 when it is false.
    public Map<ArtifactType, Integer> getMergeConflictedArtifactsCount() {
        loadArtifactNames();
        ArtifactType[] artifactTypes = ArtifactType.values();
        Map<ArtifactType, Integer> artifactCountMap = new HashMap<>();
        for (ArtifactType type : artifactTypes) {
            type.name();
            int count = 0;
            List<ArtifactMetadata> artifactMetadataList = artifactsMetadata.getArtifactsMetadata(type);
            if (!(artifactMetadataList == null || artifactMetadataList.isEmpty())) {
                List<ArtifactMetadata> artifactsOfType = new ArrayList<>(artifactMetadataList);
                artifactsOfType = artifactsOfType.stream().filter(ArtifactMetadata::isMergedConflictPresent).collect(Collectors.toList());
                if (type == ArtifactType.DATASETS && hasEnvs) {
                    List<ArtifactMetadata> envDatasetsMetadata = artifactsMetadata.getArtifactsMetadataForAllEnv(type.getTypeName());
                    count = (int) envDatasetsMetadata.stream()
                            .filter(ArtifactMetadata::isMergedConflictPresent)
                            .count();
                } else {
                    count = artifactsOfType.size();
                }
            }
            artifactCountMap.put(type, count);
        }

        return artifactCountMap;
    }

    // Sums the per-type counts and prints each count, the total and the title to standard output.
    public int getTotalMergeConflictsCount() {
        int totalCounts = 0;
        Map<ArtifactType, Integer> artifactCountMap = getMergeConflictedArtifactsCount();

        ArtifactType[] artifactTypes = ArtifactType.values();
        for (ArtifactType type : artifactTypes) {
            totalCounts = totalCounts + artifactCountMap.get(type);
            System.out.println(type + " = " + artifactCountMap.get(type));
        }
        System.out.println("totalCounts = " + totalCounts);
        System.out.println("title = " + getTitle());
        return totalCounts;
    }

    // True when any metadata entry of any type or env is flagged, or when the project's own
    // conflictType is MERGED or UNMERGED.
    public boolean isMergedConflictPresent() {
        loadArtifactNames();
        Optional<ArtifactMetadata> conflicted = artifactsMetadata.getAllArtifactMetadata()
                .stream()
                .filter(ArtifactMetadata::isMergedConflictPresent)
                .findFirst();
        return conflicted.isPresent() || isMergedConflictPresentInProjectJson();
    }

    public boolean isUnmergedConflict() {
        return "UNMERGED".equalsIgnoreCase(conflictType);
    }

    public boolean isMergedConflict() {
        return "MERGED".equalsIgnoreCase(conflictType);
    }

    public boolean isMergedConflictPresentInProjectJson() {
        return isUnmergedConflict() || isMergedConflict();
    }

    // Returns an empty list for null input, for a non-dataset artifact and for ungrouped CSV data.
    // Grouped data is parsed with the header flag set, and its group names are sorted.
    public List<String> getDataSourceGroups(Artifact dataSource) {
        List<String> columns = new ArrayList<>();
        if (dataSource != null && dataSource.getType() == ArtifactType.DATASETS) {
            loadArtifactNames();
            String content = dataSource.getContent();
            List<List<String>> csvDataAs2DList = CSVUtils.readCSVDataAs2DList(content, true);
            boolean isGroupedData = CSVDataSets.isCSVDataGrouped(csvDataAs2DList);
            CSVDataSets csvDataSets = new CSVDataSets();
            csvDataSets.loadDataSets(csvDataAs2DList, isGroupedData);
            if (isGroupedData) {
                columns = csvDataSets.getGroupNames();
                // Sorting on the boolean !"default".equals(s) puts false first, so "default" leads
                // and the rest follow case-insensitively; for example ["beta","default","Alpha"]
                // becomes ["default","Alpha","beta"].
                Comparator<String> comparator = Comparator.<String, Boolean>comparing(s -> !"default".equals(s))
                        .thenComparing((s1, s2) -> s1.compareToIgnoreCase(s2));
                Collections.sort(columns, comparator);
            }
            return columns;
        }
        return columns;
    }

    public List<String> getDataSourceGroups(Artifact dataSource, String env) {
        return getDataSourceGroups(dataSource, env, null);
    }

    // Unlike the one-argument form, this reloads the dataset from the filesystem for the given env
    // and optional file path, using the artifact's conflict type, and returns the group names
    // unsorted.
    public List<String> getDataSourceGroups(Artifact dataSource, String env, String filePath) {
        List<String> columns = new ArrayList<>();
        if (dataSource != null && dataSource.getType() == ArtifactType.DATASETS) {
            loadArtifactNames();
            ArtifactMetadata artifactsMetadata = new ArtifactMetadata(
                    dataSource.getName(), dataSource.getConflictType(), filePath);

            artifactsMetadata.setEnvName(env);
            dataSource = Utils.loadArtifactFromFilesystem(dataSource.getProject(), ArtifactType.DATASETS, artifactsMetadata);

            String content = dataSource.getContent();
            List<List<String>> csvDataAs2DList = CSVUtils.readCSVDataAs2DList(content, true);
            boolean isGroupedData = CSVDataSets.isCSVDataGrouped(csvDataAs2DList);
            CSVDataSets csvDataSets = new CSVDataSets();
            csvDataSets.loadDataSets(csvDataAs2DList, isGroupedData);
            if (isGroupedData) {
                columns = csvDataSets.getGroupNames();
            }
            return columns;
        }
        return columns;
    }

    public List<String> getDataSourceGroups(String dataSourceName) {
        Artifact artifact = getArtifactsByTypeAndName(ArtifactType.DATASETS, dataSourceName, null);
        return getDataSourceGroups(artifact);
    }

    public List<String> getDataSourceGroups(String dataSourceName, String env) {
        return getDataSourceGroups(dataSourceName, env, null);
    }

    // When env is given, the dataset's metadata must exist, because its comma-separated env and
    // conflict lists are read to set the matching pair on the artifact before reloading. For
    // example, envs "default,qa" with conflicts "RESOLVED,MERGED" and env "QA" set env "qa" and
    // conflict "MERGED". The lists are paired only when their lengths match.
    public List<String> getDataSourceGroups(String dataSourceName, String env, String filePath) {
        Artifact artifact = getArtifactsByTypeAndName(ArtifactType.DATASETS, dataSourceName, null);

        // pick the env and conflict type matching the requested env
        if (!Utils.isBlankOrNull(env)) {
            ArtifactMetadata artifactMetadata = getArtifactMetadata(
                    ArtifactType.DATASETS.name(), dataSourceName);
            String[] envs = artifactMetadata.getEnvName().split(",");
            String[] conflictTypes = artifactMetadata.getConflictType().split(",");

            for (int i = 0; i < envs.length && envs.length == conflictTypes.length; i++) {
                if (envs[i].equalsIgnoreCase(env)) {
                    artifact.setEnv(envs[i]);
                    artifact.setConflictType(conflictTypes[i]);
                    break;
                }
            }
        }

        return getDataSourceGroups(artifact, env, filePath);
    }

    // Forces a metadata reload so env copies added since the last load are seen, then reads each
    // copy from the filesystem. Copies that fail to load are skipped, and no metadata gives an
    // empty list.
    public List<Artifact> getDatasourcesForAllEnvs(String dataSourceName) {
        loadArtifactsMetadata(true);
        List<ArtifactMetadata> datasetsMetadata = artifactsMetadata
                .getArtifactMetadataForAllEnv(ArtifactType.DATASETS, dataSourceName);
        if (datasetsMetadata != null && !datasetsMetadata.isEmpty()) {
            List<Artifact> dataSources = new ArrayList<>();
            for (ArtifactMetadata artifactMetadata : datasetsMetadata) {
                Artifact dataSource = Utils.loadArtifactFromFilesystem(this, ArtifactType.DATASETS, artifactMetadata);
                if (dataSource != null) {
                    dataSources.add(dataSource);
                }
            }
            return dataSources;
        }
        return new ArrayList<>();
    }


    // Both accessor spellings here and below read and write the same isPublic field.
    public boolean isPublic() {
        return isPublic;
    }

    public boolean getIsPublic() {
        return isPublic;
    }

    public void setIsPublic(boolean isPublic) {
        this.isPublic = isPublic;
    }

    public void setPublic(boolean isPublic) {
        this.isPublic = isPublic;
    }

    public boolean getJoinable() {
        return this.joinable;
    }

    public void setJoinable(boolean joinable) {
        this.joinable = joinable;
    }

    public String getProjectHash() {
        return this.projectHash;
    }

    public void setProjectHash(String projectHash) {
        this.projectHash = projectHash;
    }

    public boolean isFeatured() {
        return featured;
    }

    public void setFeatured(boolean featured) {
        this.featured = featured;
    }

    public long getImmediateParent() {
        return immediateParent;
    }

    public void setImmediateParent(long immediateParent) {
        this.immediateParent = immediateParent;
    }

    public long getTopMostParent() {
        return topMostParent;
    }

    public void setTopMostParent(long topMostParent) {
        this.topMostParent = topMostParent;
    }

    public boolean isBackup() {
        return backup;
    }

    public void setBackup(boolean backup) {
        this.backup = backup;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    // Returns null for a blank path, otherwise the trimmed text after the last "/"; for example
    // "/data/projects/abc " gives "abc". update and delete use it to name the project directory.
    public String getDirName() {
        if (Utils.isBlankOrNull(filePath)) {
            return null;
        }
        return filePath.substring(filePath.lastIndexOf("/") + 1).trim();
    }

    public String getScriptDir() {
        return scriptDir;
    }

    public void setScriptDir(String scriptDir) {
        this.scriptDir = scriptDir;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getConflictType() {
        return conflictType;
    }

    public void setConflictType(String conflictType) {
        this.conflictType = conflictType;
    }

    // Always starts a new list, so a null object leaves an empty order rather than null. Each
    // array element is turned into text with String.valueOf.
    @SuppressWarnings("unchecked")
    private void setExecutionOrder(NativeObject nObj) {
        executionOrder = new ArrayList<>();
        if (nObj == null) {
            return;
        }

        Object o = nObj.get("executionOrder");
        if (o != null) {
            NativeArray arr = (NativeArray) o;
            ((List) arr).forEach(uid -> this.executionOrder.add(String.valueOf(uid)));
        }
    }

    // Precondition: loadContent has run, since the loop reads executionOrder. Blank keys are
    // dropped, and "fcUID_" keys are replaced by the current flowchart name or dropped when
    // unresolved. Every flowchart not yet listed is then appended in name order, by name when
    // offline mode is enabled globally and by id text otherwise. For example, ["fcUID_x", "",
    // "Login"], with fcUID_x naming Checkout and flowcharts Checkout, Login and Search, becomes
    // ["Checkout","Login","Search"].
    private void updateExecutionOrder() {
        List<String> newExecutionOrder = new ArrayList<>();
        for(String fcKey : executionOrder) {

            if (Utils.isBlankOrNull(fcKey)) {
                continue;
            }

            if (fcKey.startsWith("fcUID_")) {
                Artifact fcArtifact = getFlowChartByUID(fcKey);
                if(fcArtifact == null) {
                    continue;
                }
                fcKey = fcArtifact.getName();
            }
            newExecutionOrder.add(fcKey);
        }
        List<Artifact> fcArtifacts = getArtifacts(ArtifactType.FLOWCHART, true);

        // This branch tests the global offline-mode setting, not the instance's offline field.
        if (TFCConfig.isOfflineModeEnabled()) {
            for (Artifact artifact : fcArtifacts) {
                if (Utils.isBlankOrNull(artifact.getName())) {
                    continue;
                }
                if (!newExecutionOrder.contains(artifact.getName())) {
                    newExecutionOrder.add(artifact.getName());
                }
            }
        } else {
            for (Artifact artifact : fcArtifacts) {
                if (!newExecutionOrder.contains(artifact.getId() + "")) {
                    newExecutionOrder.add(artifact.getId() + "");
                }
            }
        }

        this.executionOrder = newExecutionOrder;

    }

    // Normalizes before returning the live list, so the rename and move helpers below change the
    // same list toJSON writes.
    public List<String> getExecutionOrderList() {
        updateExecutionOrder();
        return this.executionOrder;
    }

    public Map<String, ProjectSuiteInfo> getProjectSuiteInfoMap() {
        return this.projectSuiteInfoMap;
    }

    public Map<String, FlowchartsAndExternalDdcsvInfo> getFlowchartsAndExternalDdcsvInfo() {
        return this.flowchartsAndExternalDdcsvInfo;
    }

    // A description of 120 or more characters is cut to its first 120 plus "...", so exactly 120
    // characters also gets the suffix; null and shorter text are returned unchanged.
    public String getDescSummary() {
        if (!Utils.isBlankOrNull(description) && description.length() >= 120) {
            return description.substring(0, 120) + "...";
        } else {
            return description;
        }
    }

    // With global offline mode enabled the count comes from the filesystem helper instead of
    // loading flowchart artifacts.
    public int getFlowChartCount() {
        if (TFCConfig.isOfflineModeEnabled()) {
            return Utils.getProjectFlowchartsCount(this);
        }
        return getArtifacts(ArtifactType.FLOWCHART).size();
    }

    // Counts every mapped ProjectUser row, approved or not.
    public int getUserCount() {
        return users.size();
    }

    // Keys are artifact ids, and the LinkedHashMap keeps the order of getArtifacts; each flowchart
    // is built with its combo paths and no dataset loader.
    public Map<Long, FlowChart> getFlowCharts(boolean enabledOnly) {
        List<Artifact> flowchartArtifacts = getArtifacts(ArtifactType.FLOWCHART);
        Map<Long, FlowChart> flowCharts = new LinkedHashMap<>();
        for (Artifact artifact : flowchartArtifacts) {
            if (enabledOnly && !artifact.isEnabled()) {
                continue;
            }
            FlowChart flowChart = getFlowChartWithComboPathsFromDB(artifact, null);
            flowCharts.put(artifact.getId(), flowChart);
        }
        return flowCharts;
    }

    // enabledOnly false returns getDisabledFlowCharts, which is never cached. enabledOnly true
    // returns the cache when it exists, otherwise builds enabled flowcharts in name order with the
    // given loaders and stores them, so the loaders take effect only on that first build.
    public Map<String, FlowChart> getOfflineFlowCharts(boolean enabledOnly, DataSetLoader dataSetLoader,FlowChartLoader flowChartLoader) {
        if(this.flowCharts != null && enabledOnly) {
            return this.flowCharts;
        } else if(!enabledOnly) {
            return getDisabledFlowCharts();
        }
        List<Artifact> flowchartArtifacts = getArtifacts(ArtifactType.FLOWCHART, true);
        this.flowCharts = new LinkedHashMap<>();
        for (Artifact artifact : flowchartArtifacts) {
            if (!artifact.isEnabled()) {
                continue;
            }
            FlowChart flowChart = getFlowChartWithComboPathsFromDB(artifact, dataSetLoader,flowChartLoader);
            this.flowCharts.put(artifact.getName(), flowChart);
        }
        return this.flowCharts;
    }

    // Builds only disabled flowcharts, in name order and without loaders, on every call.
    public Map<String, FlowChart> getDisabledFlowCharts() {
        List<Artifact> flowchartArtifacts = getArtifacts(ArtifactType.FLOWCHART, true);
        Map<String, FlowChart> flowCharts = new LinkedHashMap<>();
        for (Artifact artifact : flowchartArtifacts) {
            if (artifact.isEnabled()) {
                continue;
            }
            FlowChart flowChart = getFlowChartWithComboPathsFromDB(artifact, null);
            flowCharts.put(artifact.getName(), flowChart);
        }
        return flowCharts;
    }

    public FlowChart getFlowChartWithComboPathsFromDB(Artifact artifact, DataSetLoader dataSetLoader) {
        return getFlowChartWithComboPathsFromDB(artifact, dataSetLoader, null);
    }

    // Combo paths are parsed against the paths computed by setPaths, so that call must come before
    // getPathsForComboPathLoad. Only COMBOPATH children are wrapped; other child types are
    // ignored, and an artifact without children gets an empty combo path list.
    public FlowChart getFlowChartWithComboPathsFromDB(Artifact artifact, DataSetLoader dataSetLoader, FlowChartLoader flowChartLoader) {
        List<Artifact> datasets = getArtifacts(ArtifactType.DATASETS);
        FlowChart flowChart = FlowChart.loadWithPrimaries(artifact, datasets, dataSetLoader, flowChartLoader);
        flowChart.setPaths();

        List<SimplePath> pathsForComboPathLoad = flowChart.getPathsForComboPathLoad();
        List<ComboPath> cps = new ArrayList<>();
        if (artifact.getChildren() != null) {
            for (Artifact cpArtifact : artifact.getChildren()) {
                if (cpArtifact.getType() == ArtifactType.COMBOPATH) {
                    ComboPath comboPath = new ComboPath(cpArtifact.getContent(), pathsForComboPathLoad);
                    comboPath.setArtifact(cpArtifact);
                    cps.add(comboPath);
                }
            }
        }
        flowChart.setAllComboPaths(cps);
        return flowChart;
    }

    // Fetches the artifact by database id through the Artifact finder rather than through this
    // project's list.
    public FlowChart getFlowChartWithComboPathsFromDB(long flowChartId) {
        Artifact fcArtifact = Artifact.find.byId(flowChartId);
        return getFlowChartWithComboPathsFromDB(fcArtifact, null);
    }

    public Map<Long, FlowChart> getEnabledFlowCharts() {
        return getFlowCharts(true);
    }

    public Map<String, FlowChart> getOfflineEnabledFlowCharts(DataSetLoader dataSetLoader, FlowChartLoader flowChartLoader) {
        return getOfflineFlowCharts(true, dataSetLoader, flowChartLoader);
    }

    // Keyed by id and ordered by each keyword's path ids. A comparison that throws counts as
    // equal, and because Collections.sort is stable such pairs keep their load order. The
    // LinkedHashMap copy preserves the sorted order.
    public Map<Long, Keyword> getKeywords() {
        List<Artifact> KeywordArtifacts = getArtifacts(ArtifactType.KEYWORD);
        Map<Long, Keyword> keywords = new LinkedHashMap<>();
        for (Artifact artifact : KeywordArtifacts) {
            keywords.put(artifact.getId(), new Keyword(artifact, filters));
        }
        List<Map.Entry<Long, Keyword>> entries = new ArrayList<>(keywords.entrySet());
        Collections.sort(entries, new Comparator<Map.Entry<Long, Keyword>>() {
            public int compare(Map.Entry<Long, Keyword> o1, Map.Entry<Long, Keyword> o2) {
                try {
                    return o1.getValue().getPathIds().compareTo(o2.getValue().getPathIds());
                } catch (Exception e) {
                    return 0;
                }
            }
        });

        Map<Long, Keyword> sortedMap = new LinkedHashMap<>();
        for (Map.Entry<Long, Keyword> entry : entries) {
            sortedMap.put(entry.getKey(), entry.getValue());
        }
        return sortedMap;
    }

    // Same ordering as getKeywords, but it loads only the named keywords and keys them by name.
    public Map<String, Keyword> getOfflineKeywords(List<String> names) {
        List<Artifact> KeywordArtifacts = getNamedArtifacts(ArtifactType.KEYWORD, names);
        Map<String, Keyword> keywords = new LinkedHashMap<>();
        for (Artifact artifact : KeywordArtifacts) {
            keywords.put(artifact.getName(), new Keyword(artifact, filters));
        }

        List<Map.Entry<String, Keyword>> entries = new ArrayList<>(keywords.entrySet());
        Collections.sort(entries, new Comparator<Map.Entry<String, Keyword>>() {
            public int compare(Map.Entry<String, Keyword> o1, Map.Entry<String, Keyword> o2) {
                try {
                    return o1.getValue().getPathIds().compareTo(o2.getValue().getPathIds());
                } catch (Exception e) {
                    return 0;
                }
            }
        });

        Map<String, Keyword> sortedMap = new LinkedHashMap<>();
        for (Map.Entry<String, Keyword> entry : entries) {
            sortedMap.put(entry.getKey(), entry.getValue());
        }
        return sortedMap;
    }

    // Returns a keyword for the first artifact whose name matches exactly, or null.
    public Keyword getKeyword(String name) {
        List<Artifact> KeywordArtifacts = getNamedArtifacts(ArtifactType.KEYWORD, Collections.singletonList(name));
        for(Artifact artifact : KeywordArtifacts) {
            if(artifact.getName().equals(name)) {
                return new Keyword(artifact, filters);
            }
        }
        return null;
    }

    // Callback artifacts become keywords with the callback flag set, in the order
    // getNamedArtifacts returns and without sorting.
    public Map<String, Keyword> getCallBackKeywords(List<String> names) {
        List<Artifact> KeywordArtifacts = getNamedArtifacts(ArtifactType.CALLBACK, names);
        Map<String, Keyword> keywords = new LinkedHashMap<>();
        for (Artifact artifact : KeywordArtifacts) {
            Keyword keyword = new Keyword(artifact, filters);
            keyword.setCallback(true);
            keywords.put(artifact.getName(), keyword);
        }
        return keywords;
    }


    public Map<String, EntityType> getEntityTypes() {
        return getEntityTypes(null);
    }

    // A null names list selects every entity artifact. Keys are ids as text, or names when
    // offline, and a later artifact with the same key overwrites an earlier one. An artifact that
    // throws while being built is printed and left out, and the rest continue.
    public Map<String, EntityType> getEntityTypes(List<String> entityNames) {
        Map<String, EntityType> map = new HashMap<>();
        List<Artifact> entityArtifacts = entityNames != null ? getNamedArtifacts(ArtifactType.ENTITY, entityNames)
                : getArtifacts(ArtifactType.ENTITY);
        for (Artifact artifact : entityArtifacts) {
            try {
                String key = String.valueOf(artifact.getId());
                if (isOffline()) {
                    key = artifact.getName();
                }
                map.put(key, getEntityType(artifact));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return map;
    }

    public EntityType getEntityType(Artifact artifact) {
        return new EntityType(new EntityField(artifact));
    }

    // Re-keys by each entity type's name; when two share a name, the one iterated last wins.
    public Map<String, EntityType> getEntityTypesByName(List<String> entityNames) {
        return mapByName(getEntityTypes(entityNames));
    }

    public EntityType getEntityTypeByName(String entityName) {
        Artifact artifact = getArtifactsByTypeAndName(ArtifactType.ENTITY, entityName, null);
        if(artifact != null) {
            return getEntityType(artifact);
        }
        return null;
    }

    private Map<String, EntityType> mapByName(Map<String, EntityType> entityAttributesById) {
        Map<String, EntityType> entityAttributesByName = new LinkedHashMap<>();
        for (EntityType entityType : entityAttributesById.values()) {
            entityAttributesByName.put(entityType.getName(), entityType);
        }
        return entityAttributesByName;
    }

    // The first artifact seen for each name is kept and later ones with that name are ignored.
    public Map<String, Artifact> getEntityArtifacts(List<String> entityNames) {
        Map<String, Artifact> map = new HashMap<>();
        List<Artifact> entityArtifacts = entityNames != null ? getNamedArtifacts(ArtifactType.ENTITY, entityNames)
                : getArtifacts(ArtifactType.ENTITY);
        for (Artifact artifact : entityArtifacts) {
            if(!map.containsKey(artifact.getName())) {
                map.put(artifact.getName(), artifact);
            }
        }
        return map;
    }

    // Unlike getEntityArtifacts, a later artifact with the same name replaces the earlier field.
    public Map<String, EntityField> getEntityFields(List<String> entityNames) {
        Map<String, EntityField> map = new HashMap<>();
        List<Artifact> entityArtifacts = entityNames != null ? getNamedArtifacts(ArtifactType.ENTITY, entityNames)
                : getArtifacts(ArtifactType.ENTITY);
        for (Artifact artifact : entityArtifacts) {
            map.put(artifact.getName(), new EntityField(artifact));
        }
        return map;
    }

    // The numeric type code is converted with ArtifactType.valueOfNumber; only the mapped list is
    // read.
    public Map<Long, String> getArtifactIdNameMap(int type) {
        Map<Long, String> map = new HashMap<>();
        for (Artifact artifact : artifacts) {
            if (artifact.getType() == ArtifactType.valueOfNumber(type)) {
                map.put(artifact.getId(), artifact.getName());
            }
        }
        return map;
    }

    // Names that repeat keep the id of the last matching artifact.
    public Map<String, Long> getArtifactNameIdMap(int type) {
        Map<String, Long> map = new HashMap<>();
        for (Artifact artifact : artifacts) {
            if (artifact.getType() == ArtifactType.valueOfNumber(type)) {
                map.put(artifact.getName(), artifact.getId());
            }
        }
        return map;
    }

    // Keys follow the same id-or-name rule as getEntityTypes, and screens that throw while being
    // built are printed and skipped.
    public Map<String, Screen> getScreens() {
        Map<String, Screen> map = new HashMap<>();
        List<Artifact> screenArtifacts = getArtifacts(ArtifactType.SCREEN);
        for (Artifact artifact : screenArtifacts) {
            try {
                String key = String.valueOf(artifact.getId());
                if (isOffline()) {
                    key = artifact.getName();
                }
                Screen screen = new Screen(artifact, this.filters);
                map.put(key, screen);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return map;
    }

    // excludedId is unboxed, so it must be non-null. The excluded flowchart and disabled ones are
    // skipped, and each remaining one is built with every dataset artifact and kept when primary.
    public List<FlowChart> getPrimaryFlowCharts(Long excludedId) {
        List<Artifact> flowchartArtifacts = getArtifacts(ArtifactType.FLOWCHART);
        List<FlowChart> primaryFlowCharts = new ArrayList<>();
        List<Artifact> datasets = getArtifacts(ArtifactType.DATASETS);
        for (Artifact artifact : flowchartArtifacts) {
            if (artifact.getId() == excludedId.longValue() || !artifact.isEnabled()) {
                continue;
            }
            FlowChart flowChart = new FlowChart(artifact, datasets);
            if (flowChart.isPrimary()) {
                primaryFlowCharts.add(flowChart);
            }
        }
        return primaryFlowCharts;
    }

    public List<FlowChart> getPrimaryFlowChartsForOffline(String excludedName) {
        return getPrimaryFlowChartsForOffline(excludedName, null);
    }

    // Dataset artifacts are loaded only when a loader is given; otherwise null datasets are passed
    // on.
    public List<FlowChart> getPrimaryFlowChartsForOffline(String excludedName, DataSetLoader dataSetLoader) {
        List<Artifact> datasets = null;
        if (dataSetLoader != null) {
            datasets = getArtifacts(ArtifactType.DATASETS);
        }
        return getPrimaryFlowChartsForOffline(excludedName, datasets, dataSetLoader, null);
    }

    public List<FlowChart> getPrimaryFlowChartsForOffline(String excludeName, List<Artifact> datasets, DataSetLoader dataSetLoader) {
        return getPrimaryFlowChartsForOffline(excludeName, datasets, dataSetLoader, null);
    }

    // Excludes by name, so every flowchart artifact must have a non-null name for the equals call.
    public List<FlowChart> getPrimaryFlowChartsForOffline(String excludedName, List<Artifact> datasets,
                                                          DataSetLoader dataSetLoader, FlowChartLoader flowChartLoader) {
        List<Artifact> flowchartArtifacts = getArtifacts(ArtifactType.FLOWCHART);
        List<FlowChart> primaryFlowCharts = new ArrayList<>();
        for (Artifact artifact : flowchartArtifacts) {
            if (artifact.getName().equals(excludedName) || !artifact.isEnabled()) {
                continue;
            }
            FlowChart flowChart = new FlowChart(artifact, datasets, dataSetLoader, flowChartLoader);
            if (flowChart.isPrimary()) {
                primaryFlowCharts.add(flowChart);
            }
        }
        return primaryFlowCharts;
    }

    public List<FlowChart> getNonPrimaryFlowCharts(Long excludedId) {
        List<Artifact> flowchartArtifacts = getArtifacts(ArtifactType.FLOWCHART);
        List<FlowChart> nonPrimaryFlowCharts = new ArrayList<>();
        List<Artifact> datasets = getArtifacts(ArtifactType.DATASETS);
        for (Artifact artifact : flowchartArtifacts) {
            if (artifact.getId() == excludedId.longValue() || !artifact.isEnabled()) {
                continue;
            }
            FlowChart flowChart = new FlowChart(artifact, datasets);
            if (!flowChart.isPrimary()) {
                nonPrimaryFlowCharts.add(flowChart);
            }
        }
        return nonPrimaryFlowCharts;
    }

    // Non-primary flowcharts are built here with an empty dataset list rather than the project's
    // datasets.
    public List<FlowChart> getNonPrimaryFlowChartsForOffline(String excludedName) {
        List<Artifact> flowchartArtifacts = getArtifacts(ArtifactType.FLOWCHART);
        List<FlowChart> nonPrimaryFlowCharts = new ArrayList<>();
        List<Artifact> datasets = new ArrayList<>();
        for (Artifact artifact : flowchartArtifacts) {
            if (artifact.getName().equals(excludedName) || !artifact.isEnabled()) {
                continue;
            }
            FlowChart flowChart = new FlowChart(artifact, datasets);
            if (!flowChart.isPrimary()) {
                nonPrimaryFlowCharts.add(flowChart);
            }
        }
        return nonPrimaryFlowCharts;
    }

    public List<ProjectUser> getProjectUsers() {
        // Queries the database on each call instead of reading the mapped users list.
        return ProjectUser.find.query().where().eq("project_id", this.id).findList();
    }

    // Outside web mode this always answers true. In web mode it looks for unapproved join rows
    // from users who are not already members of the owning team.
    public boolean hasUnApprovedRequests() {
        if (!TFCConfig.isTFCWeb()) {
            return true;
        }

        List<ProjectUser> projectUsers = ProjectUser.find.query().where()
                .eq("project_id", this.id)
                .eq("approved", 0)
                .notIn("user_id", team.getUserIds()).findList();
        if (!(projectUsers == null || projectUsers.size() == 0)) {
            return true;
        }
        return false;
    }

    // True when at least one approved project user is not a team admin.
    public boolean hasApprovedMember() {
        List<ProjectUser> projectUsers = ProjectUser.find.query().where()
                .eq("project_id", this.id)
                .eq("approved", 1)
                .notIn("user_id", team.getAdminIds()).findList();
        if (!(projectUsers == null || projectUsers.size() == 0)) {
            return true;
        }
        return false;
    }


    // Joins the user names of the team's admins with ", ".
    public String getUsername() {
        return team.getAdmins()
                .stream()
                .map(x ->
                        x.getUser().getUserName())
                .collect(Collectors.joining(", ")
                );
    }


    public Project getImmediateParentProject() {
        return find.byId(immediateParent);
    }

    public Project getTopMostParentProject() {
        return find.byId(topMostParent);
    }

    public boolean isApprovedProjectMember(User user) {
        return user.isApprovedProjectMember(this);
    }

    // Finds projects whose immediate parent is this one, skips backups because those are versions,
    // and collects each clone's team admins. A user who administers several clones appears once
    // per clone.
    public List<User> clonedBy() {
        List<User> users = new ArrayList<>();
        List<Project> projects = find.query().where().eq("immediate_parent", this.id).findList();
        for (Project project : projects) {
            if (project.isBackup()) {
                continue;
            }
            for (TeamUser teamUser : project.getTeam().getAdmins()) {
                users.add(teamUser.getUser());
            }
        }
        return users;
    }

    // The Set removes users linked through more than one approved row.
    public Set<User> getApprovedProjectUsers() {
        Set<User> members = new HashSet<>();
        for (ProjectUser projectUser : this.users) {
            if (projectUser.isApproved()) {
                members.add(projectUser.getUser());
            }
        }
        return members;
    }

    // Union of approved team users and approved project users, with duplicates removed by the Set.
    public Set<User> projectMembers() {
        Set<User> members = new HashSet<>();
        for (TeamUser teamUser : team.getUsers()) {
            if (teamUser.isApproved()) {
                members.add(teamUser.getUser());
            }
        }

        for (ProjectUser projectUser : users) {
            if (projectUser.isApproved()) {
                members.add(projectUser.getUser());
            }
        }
        return members;
    }

    // Returns the newest modifiedOn among the mapped artifacts, found by sorting descending and
    // taking the first; with no artifacts it falls back to the project's own modifiedOn.
    public Instant getLastModifedArtifact() {
        if (!(artifacts == null || artifacts.isEmpty())) {
            List<Artifact> sorted = artifacts.stream()
                    .sorted((x1, x2) -> x2.getModifiedOn()
                            .compareTo(x1.getModifiedOn()))
                    .collect(Collectors.toList());
            return sorted.get(0).getModifiedOn();
        }
        return getModifiedOn();
    }

    // Versions are backup rows whose immediate_parent is this project's id.
    public List<Project> getVersions() {
        return find.query().where()
                .eq("backup", 1)
                .eq("immediate_parent", this.getId())
                .findList();
    }

    // Strictly below the limit; for example, with a limit of 5 and 5 existing versions it returns
    // false.
    public boolean canCreateVersion() {
        List<Project> versions = getVersions();
        return versions.size() < TFCConstant.versionsPerProject;
    }

    // Queries every flowchart of the project from the database. With the restriction check, fewer
    // flowcharts than the free-user limit leaves them untouched. Otherwise every one, not only the
    // excess, is disabled and saved; for example, with a limit of 3, two flowcharts stay enabled
    // while three are all disabled.
    public void disableProjectFlowCharts(boolean checkFlowChartRestriction) {
        List<Artifact> flowCharts = Artifact.find.query().where()
                .eq("project.id", this.getId())
                .eq("type", ArtifactType.FLOWCHART)
                .findList();

        if (checkFlowChartRestriction) {
            if (flowCharts.size() < TFCConstant.flowChartsAllowedForFreeUser) {
                return;
            }
        }

        for (Artifact artifact : flowCharts) {
            artifact.setEnabled(false);
            artifact.save();
        }
    }

    // Flowchart UIDs are matched against the "flowChartUID" info key of the metadata.
    public Artifact getFlowChartByUID(String flowChartUID) {
        return getArtifactsByTypeAndInfo(ArtifactType.FLOWCHART, "flowChartUID", flowChartUID);
    }

    @Override
    public boolean isOffline() {
        return offline;
    }

    @Override
    public void setOffline(boolean offline) {
        this.offline = offline;
    }

    // Always persists through Ebean, bypassing the mode check in save.
    public void saveInDB() {
        super.save();
    }

    // Outside web mode this writes a filesystem project instead of a row. Empty content becomes
    // "{}", and both timestamps are set to now. A message starting with "success" carries the path
    // two characters after its first colon; for example "success: /p/x" gives "/p/x".
    @Override
    public void save() {
        if (TFCConfig.isTFCWeb()) {
            super.save();
            return;
        }

        if (Utils.isBlankOrNull(getContent())) {
            setContent("{}");
        }
        setCreatedOn(Instant.now());
        setModifiedOn(Instant.now());

        System.out.print("Saving for offline project: " + getTitle() + " -> ");
        String message = Utils
                .createFilesystemProject(getTitle().trim(), getDescription(), getContent(), getCreatedOn(), getModifiedOn());
        System.out.println(message);
        if (message.startsWith("success")) {
            setFilePath(message.substring(message.indexOf(":") + 2));
        }
    }

    // Offline, this rewrites the project directory, refreshing only the modified time, and logs an
    // error message on failure. On success it stores the returned path and syncs usage. The branch
    // depends on the offline field, while save depends on web mode.
    @Override
    public void update() {
        if (isOffline()) {
            setModifiedOn(Instant.now());
            String message = Utils.updateFilesystemProject(getTitle().trim(), getDirName(), getDescription(), getContent(),
                    getCreatedOn(), getModifiedOn());
            if (!message.startsWith("success")) {
                System.err.println("Error while updating the project " + getTitle() + " (hash: " + getDirName() + ") " +
                        "message: " + message);
            } else {
                String projectPath = message.substring(message.indexOf(":") + 2);
                setFilePath(projectPath);
                UsageHelper.syncUsageInProject(this);
            }
            return;
        }
        super.update();
    }

    // Offline, the directory named by getDirName is removed and the helper's result is returned.
    @Override
    public boolean delete() {
        if (isOffline()) {
            return Utils.deleteProjectFromFilesystem(getDirName());
        }
        return super.delete();
    }

    // The parse result must be a NativeObject or null; every loader below handles null. Suite info
    // is reset on each call, but filters and dependency info are added into existing maps, so a
    // second call merges by key. Callbacks and dataset names change only when their keys are
    // present.
    public void loadContent() {
        Object loaded = Utils.parseJSON(content); // using Rhino engine
        NativeObject nObj = (NativeObject) loaded;
        setExecutionOrder(nObj);

        loadProjectSuiteInfo(nObj);
        loadFilters(nObj);
        loadFlowchartsAndExternalDdcsvInfo(nObj);
        loadCallBacks(nObj);
        loadTruncatedDatasetsInfo(nObj);

        this.isContentLoaded = true;
    }

    // Reads only the boolean flag; when the key is absent the field keeps its current value.
    public void setIsCustomFunctionsFromScriptsDir() {
        Object loaded = Utils.parseJSON(content); // using Rhino engine
        NativeObject nObj = (NativeObject) loaded;
        if(nObj == null) {
            return;
        }

        Object o = nObj.get("isCustomFunctionsFromScriptsDir");
        if (o != null) {
            Boolean isCustomFnsDirScriptsDir = (Boolean) o;
            setCustomFnsDirScriptsDir(isCustomFnsDirScriptsDir);
        }
    }

    // Both suite collections are reset before any null check, so a missing object leaves them
    // empty rather than null.
    public void loadProjectSuiteInfo(NativeObject nObj) {
        this.projectSuiteInfoMap = new HashMap<>();
        this.projectSuiteInfo = new ArrayList<>();
        if (nObj == null) {
            return;
        }

        Object mapObj = nObj.get("projectSuiteInfo");
        if (mapObj != null) {
            NativeArray projectSuiteInfoObjects = (NativeArray) mapObj;
            for (Object o : projectSuiteInfoObjects.toArray()) {
                NativeObject projectSuiteInfoObj = (NativeObject) o;
                setProjectSuiteInfoData(projectSuiteInfoObj);
            }
        }
    }

    // tags are optional. A repeated ddcsvUID replaces the map entry while the list keeps both
    // entries.
    private void setProjectSuiteInfoData(NativeObject projectSuiteInfoObj) {
        String ddcsvPath = (String) projectSuiteInfoObj.get("ddcsvPath");
        String ddcsvUID = (String) projectSuiteInfoObj.get("ddcsvUID");

        String tags = null;
        if (projectSuiteInfoObj.get("tags") != null) {
            tags = (String) projectSuiteInfoObj.get("tags");
        }

        ProjectSuiteInfo projectSuiteInfo = new ProjectSuiteInfo(ddcsvPath, tags, ddcsvUID);
        this.projectSuiteInfo.add(projectSuiteInfo);
        projectSuiteInfoMap.put(ddcsvUID, projectSuiteInfo);
    }

    // Only the values of the object are read, and each carries its own uid. dependsOn may be
    // absent, giving an empty list, and missing prerequisites become "".
    private void loadFlowchartsAndExternalDdcsvInfo(NativeObject nObj) {
        if (nObj == null) {
            return;
        }
        NativeObject mapObj = (NativeObject) nObj.get("flowchartsAndExternalDdcsvInfo");

        if (mapObj != null) {
            Collection<Object> values = mapObj.values();
            for (Object value : values) {
                NativeObject obj = (NativeObject) value;
                String uid = (String) obj.get("uid");

                NativeArray dependsOn = (NativeArray) obj.get("dependsOn");
                List<String> dependsOnList = new ArrayList<>();
                if (dependsOn != null) {
                    for (int i = 0; i < dependsOn.size(); i++) {
                        dependsOnList.add((String) dependsOn.get(i));
                    }
                }

                String prerequisites = obj.get("prerequisites") != null ? (String) obj.get("prerequisites") : "";
                addFlowchartsAndExternalDdcsvInfo(new FlowchartsAndExternalDdcsvInfo(uid, dependsOnList, prerequisites));
            }
        }
    }

    // An entry with an existing uid replaces the earlier one.
    private void addFlowchartsAndExternalDdcsvInfo(FlowchartsAndExternalDdcsvInfo flowchartsAndExternalDdcsvInfo) {
        this.flowchartsAndExternalDdcsvInfo.put(flowchartsAndExternalDdcsvInfo.getUid(),
                flowchartsAndExternalDdcsvInfo);
    }

    // Null until content has a "callbacks" object; toJSON leaves the key out while it is null.
    @Transient
    private Map<String, CallBack> callBacks;

    // A "callbacks" value that is not an object is ignored and any earlier map is kept.
    private void loadCallBacks(NativeObject nObj) {
        if (nObj == null) {
            return;
        }
        Object callBackObj = nObj.get("callbacks");
        if (callBackObj instanceof NativeObject) {
            callBacks = com.peldedex.testpaths.Utils.getCallBacks((NativeObject) callBackObj);
        }
    }

    // Maps a dataset path to its full name from the content key "datasets"; toJSON writes it back
    // only when non-null.
    @Transient
    private Map<String, String> truncatedDatasetsInfo;
    // Each load with a "datasets" object starts a new map, so entries from an earlier load do not
    // remain.
    private void loadTruncatedDatasetsInfo(NativeObject nObj) {
        if (nObj == null) {
            return;
        }
        NativeObject datasetsObj = (NativeObject) nObj.get("datasets");
        if (datasetsObj == null) {
            return;
        }

        truncatedDatasetsInfo = new HashMap<>();
        for (Map.Entry<Object, Object> entry : datasetsObj.entrySet()) {
            String datasetPath = (String) entry.getKey();
            String datasetFullName = (String) entry.getValue();
            truncatedDatasetsInfo.put(datasetPath, datasetFullName);
        }
    }

    // Built once. Because this method is the map's only writer, flowcharts added after the first
    // call never appear in it. Flowcharts whose content lacks "flowChartUID" are skipped.
    private void populateUidNameMap() {
        if(uidNameMap != null) {
            return;
        }

        uidNameMap = new HashMap<>();
        List<Artifact> flowCharts = this.getArtifacts(ArtifactType.FLOWCHART);
        if (flowCharts != null) {
            for (Artifact fcArtifact : flowCharts) {
                NativeObject nObj = fcArtifact.getContentNativeObject();
                if (nObj != null && nObj.containsKey("flowChartUID")) {
                    String fcUID = (String) nObj.get("flowChartUID");
                    String name = fcArtifact.getName();
                    uidNameMap.put(fcUID, name);
                }
            }
        }
    }

    public Map<String, String> getUidNameMap() {
        populateUidNameMap();
        return uidNameMap;
    }

    // Each filter's combo object is copied into a TreeMap, so its keys are kept in sorted order; a
    // filter with an existing id replaces the old one.
    private void loadFilters(NativeObject nObj) {
        if(nObj == null) {
            return;
        }
        NativeObject filtersMapObj = (NativeObject) nObj.get("filters");

        if (filtersMapObj != null) {
            Collection<Object> values = filtersMapObj.values();
            for (Object value : values) {
                NativeObject filterObj = (NativeObject) value;
                String id = (String) filterObj.get("id");
                NativeObject comboObj = (NativeObject) filterObj.get("combo");
                this.addFilter(new Filter(id, new TreeMap<String, Object>(comboObj)));
            }
        }
    }

    // Replaces any filter with the same id.
    public void addFilter(Filter filter) {
        this.filters.put(filter.getId(), filter);
    }

    public Map<String, Filter> getFilters() {
        return filters;
    }

    public boolean isContentLoaded() {
        return isContentLoaded;
    }

    // Normalizes the execution order first, so loadContent must have run. The keys match those
    // read in loadContent, so content written here parses back into the same fields, and callbacks
    // and datasets are written only when loaded.
    @Override
    public String toJSON() {
        LinkedHashMap<String, Object> map = new LinkedHashMap<>();
        map.put("executionOrder", getExecutionOrderList());
        map.put("filters", filters);
        map.put("isCustomFunctionsFromScriptsDir", isCustomFnsDirScriptsDir);
        map.put("projectSuiteInfo", projectSuiteInfo);
        map.put("flowchartsAndExternalDdcsvInfo", flowchartsAndExternalDdcsvInfo);
        if(callBacks != null) {
            map.put("callbacks", callBacks);
        }
        if(truncatedDatasetsInfo != null) {
            map.put("datasets", truncatedDatasetsInfo);
        }
        return com.peldedex.testpaths.Utils.toJSON(map);
    }

    // Moves the name to the end; a name not yet present is simply appended.
    public void moveFlowchartNameInContentAtEnd(String flowchartName) {
        executionOrder.remove(flowchartName);
        executionOrder.add(flowchartName);
    }

    // remove fc from content executionOrder list
    public void removeFlowchartNameFromContent(String flowchartName) {
        executionOrder.remove(flowchartName);
    }

    // Removing an existing copy of newName first stops it appearing twice. For example,
    // ["A","B","C"] with B renamed to D becomes ["A","D","C"], and with B renamed to C it becomes
    // ["A","C"]. An oldName that is absent makes newName go at the end.
    public void updateFlowChartNameInContent(String oldName, String newName) {
        if (!oldName.equals(newName)) {
            executionOrder.remove(newName);
            int oldNameIndex = executionOrder.indexOf(oldName);
            if (oldNameIndex != -1) {
                executionOrder.set(oldNameIndex, newName);
            } else {
                executionOrder.add(newName);
            }
        }
    }

    public Map<String, String> getNodesDataSetIndex() {
        return nodesDataSetIndex;
    }

    public void setNodesDataSetIndex(Map<String, String> nodesDataSetIndex) {
        this.nodesDataSetIndex = nodesDataSetIndex;
    }

    // Null or empty JSON is ignored, and a map that is already present is kept rather than
    // replaced.
    public void setNodesDataSetIndex(String json) {
        if (json == null || json.isEmpty()) {
            return;
        }
        if (this.nodesDataSetIndex == null) {
            Map<String, String> nodesMap = com.peldedex.testpaths.Utils.getMap(json);
            setNodesDataSetIndex(nodesMap);
        }
    }

    // Unlike getUidNameMap, this rescans the flowchart contents on every call; flowcharts without
    // "flowChartUID" are skipped.
    public List<String> getAllFlowchartUIDs() {
        List<String> flowchartUIDs = new ArrayList<>();
        List<Artifact> flowCharts = this.getArtifacts(ArtifactType.FLOWCHART);
        if (flowCharts == null || flowCharts.isEmpty()) {
            return flowchartUIDs;
        }
        for (Artifact fcArtifact : flowCharts) {
            NativeObject nObj = fcArtifact.getContentNativeObject();
            if (nObj != null && nObj.containsKey("flowChartUID")) {
                String fcUID = (String) nObj.get("flowChartUID");
                flowchartUIDs.add(fcUID);
            }
        }
        return flowchartUIDs;
    }

    public void setCheckConflict(boolean checkConflict) {
        this.checkConflict = checkConflict;
    }

    public boolean isCheckConflict() {
        return checkConflict;
    }

    // Removes the uid's own entry and then strips the uid from every remaining entry's dependsOn
    // list, so no dependency refers to the removed flowchart.
    public void removeUIDFromContent(String uid) {
        this.flowchartsAndExternalDdcsvInfo.remove(uid);
        Set<String> keys = this.flowchartsAndExternalDdcsvInfo.keySet();
        for (String key : keys) {
            this.flowchartsAndExternalDdcsvInfo.get(key).getDependsOn().remove(uid);
        }
    }

    // Supplying a loader replaces lazy loading: with a non-null value,
    // loadArtifactsMetadata(false) skips the filesystem read.
    public void setArtifactsMetadata(ArtifactMetadataLoader artifactsMetadata) {
        this.artifactsMetadata = artifactsMetadata;
    }

    // Replaces the whole type-then-name cache that the offline lookups read and fill.
    public void setArtifactsMap(Map<String, Map<String, Artifact>> artifactsMap) {
        this.artifactsMap = artifactsMap;
    }

    public Map<String, CallBack> getCallBacks() {
        return callBacks;
    }

    public void setCallBacks(Map<String, CallBack> callBacks) {
        this.callBacks = callBacks;
    }

}
