/*
 * Builds a test-path model from a flowchart stored either as JSON text or as a parsed Rhino
 * object. load fills the node map, positions, settings, per-path metadata and callbacks. setPaths
 * then walks every enabled pathlabel node through its branches, merges in the paths of primary
 * charts when this chart has conditions or call paths, and keeps the paths that verify. The
 * verified list and the entity definitions built alongside it feed the later stages, which adjust
 * paths for id equality, stub id inequality, indexes and increments before ComboPathFinder
 * combines them, so those stages need setPaths to have run first; some getters call it lazily.
 * When a FlowChartLoader is given, it caches traversal results by chart name across instances, and
 * the rest of the class finds and renames usages in nodes, path metadata and callbacks and writes
 * the chart back to JSON.
 */
package com.peldedex.testpaths;

import com.veltenia.webapp.model.Artifact;
import com.veltenia.webapp.model.Project;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;

public class FlowChart implements JSONSerializable, ArtifactComposite {

    /**
     * Chooses the branch taken by calculateAllComboPaths: when true it records Stats, targets only
     * main paths and keeps at most three combos per target with distinct member sets; when false
     * it gathers every combo of every non-dummy target it tries.
     */
    public static boolean MULTI_THREADED=true;

    /**
     * Keyed by node id and insertion-ordered, so path enumeration and the saved JSON follow load
     * order; addNode replaces an earlier node that reuses an id.
     */
    private Map<String, Node> nodesMap = new LinkedHashMap<>();
    private Map<String, Position> positionsMap = new LinkedHashMap<>();
    /**
     * Filled as a side effect of getPathsForNode with every node that enters a path, possibly more
     * than once (a plain node is added once per branch), and read by setPaths to build entity
     * definitions; the copy constructor shares this list, and getUnverifiedPathsFromLoader may
     * replace it with a copy of the loader's nodes.
     */
    private List<Node> accessibleNodes = new ArrayList<>();
    /**
     * Null until setPaths runs; getIndexAdjustedPaths(int), getScreens, getSystemScreens and
     * setDependsPathUIDMap call setPaths lazily, while the other readers assume it has already
     * been set.
     */
    private List<SimplePath> allPaths;
    /**
     * Entity type to property name to definition; each setPaths rebuilds it from scratch, and
     * verification, condition splitting and the adjustment stages all read it.
     */
    private Map<String, Map<String, PropertyDef>> entityDefs;
    /**
     * Union of entity names per type, gathered from paths in getIndexAdjustedPaths; this class
     * only adds to it, so names collected by earlier calls stay in effect.
     */
    private Map<String, Set<String>> entityNames = new TreeMap<String, Set<String>>();
    private Stats stats;
    private Set<String> navigations = new LinkedHashSet<>();
    private FlowChartSettings settings;
    private List<ComboPath> allComboPaths;
    private Artifact artifact;
    private boolean isPrimary = false;
    private List<FlowChart> primaryFlowCharts = new ArrayList<>();
    private List<FlowChart> nonPrimaryFlowCharts = new ArrayList<>();
    private long flowChartId;
    private String flowChartName;
    /**
     * Per-path metadata keyed by the JSON text of the path's node id array; when a key repeats,
     * the first entry stays here and the later ones go to orphanPathsData.
     */
    private Map<String, PathData> pathNamesMap = new LinkedHashMap<>();
    /**
     * Duplicate path entries keyed by their position in the loaded list; the TreeMap keeps
     * positions ascending so getPathsDataForJSON can reinsert each one at its original index.
     */
    private final Map<Integer, PathData> orphanPathsData = new TreeMap<>();
    private Map<String, Artifact> datasets;
    private String tags;
    private String flowChartUID;
    private List<String> pathExecutionOrder = new ArrayList<>();

    private DataSetLoader dataSetLoader;
    private Map<String, CallBack> callBacks;

    /**
     * Set by addNode once any node reports conditions and never cleared; together with
     * hasCallPaths it decides whether setPaths merges in primary charts.
     */
    private boolean hasConditions;

    private boolean hasCallPaths;

    /**
     * Paths from the last traversal or loader fetch, before verification; every call to
     * getUnverifiedPathsFromLoader overwrites it.
     */
    private List<SimplePath> unverifiedPaths;
    private FlowChartLoader flowChartLoader;
    /**
     * Built on the first getDependsPathUIDMap call and kept afterwards; only an explicit
     * setDependsPathUIDMap call refreshes it.
     */
    private Map<String, String> dependsPathUIDMap=null;

    public FlowChart() {}

    /**
     * Parses before datasets is set, so addNode sees a null map and binds no dataset data to the
     * nodes; the empty map is only created afterwards.
     */
    public FlowChart(String json) {
        load(json);
        datasets = new HashMap<>();
    }

    /**
     * Also parses first, so the datasets passed here are stored for later path binding but are not
     * bound to the loaded nodes.
     */
    public FlowChart(String json, List<Artifact> datasets) {
        load(json);
        setFlowChartDatasets(datasets);
    }

    /**
     * Datasets and the loader are set before parsing, so addNode can bind each node's named
     * dataset through dataSetLoader.
     */
    public FlowChart(String json, List<Artifact> datasets, DataSetLoader dataSetLoader) {
        setFlowChartDatasets(datasets);
        this.dataSetLoader = dataSetLoader;
        load(json);
    }

    public FlowChart(String json, List<Artifact> datasets, DataSetLoader dataSetLoader, FlowChartLoader flowChartLoader) {
        setFlowChartDatasets(datasets);
        this.dataSetLoader = dataSetLoader;
        this.flowChartLoader = flowChartLoader;
        load(json);
    }

    /**
     * flowChartName is set before parsing so load errors can print it; with the empty datasets
     * map, a node that names a dataset still gets setData, with a null artifact and a null loader.
     */
    public FlowChart(Artifact artifact) {
        this.artifact = artifact;
        this.flowChartId = artifact.getId();
        this.flowChartName = artifact.getName();
        datasets = new HashMap<>();
        loadContent(artifact);
    }

    public FlowChart(Artifact artifact, List<Artifact> datasets) {
        this.artifact = artifact;
        this.flowChartId = artifact.getId();
        this.flowChartName = artifact.getName();
        setFlowChartDatasets(datasets);
        loadContent(artifact);
    }

    public FlowChart(Artifact artifact, List<Artifact> datasets, DataSetLoader dataSetLoader, FlowChartLoader flowChartLoader) {
        this.artifact = artifact;
        this.flowChartId = artifact.getId();
        this.flowChartName = artifact.getName();
        this.dataSetLoader = dataSetLoader;
        this.flowChartLoader = flowChartLoader;
        setFlowChartDatasets(datasets);
        loadContent(artifact);
    }

    /**
     * Copy for registering with the loader. It takes copies of the unverified paths, made before
     * the chart that loads fc as a primary numbers them, and shares the accessible node list with
     * fc; everything else is left unset.
     */
    public FlowChart(FlowChart fc) {
        this.flowChartName = fc.flowChartName;
        this.unverifiedPaths = getPathsCopy(fc.unverifiedPaths);
        this.accessibleNodes = fc.accessibleNodes;
    }

    /**
     * Artifact data is either an already parsed Rhino object or JSON text; anything else fails the
     * String cast, and that exception is not caught here.
     */
    private void loadContent(Artifact artifact) {
        Object data = artifact.getData();
        if (data instanceof NativeObject) {
            NativeObject nObj = (NativeObject) data;
            load(nObj);
        }
        else {
            load((String) data);
        }
    }

    /**
     * Indexes datasets by name, so a later artifact with the same name replaces an earlier one; a
     * null list leaves an empty map.
     */
    private void setFlowChartDatasets(List<Artifact> artifacts) {
        datasets = new HashMap<>();

        if (artifacts == null) return;

        for (Artifact artifact : artifacts) {
            datasets.put(artifact.getName(), artifact);
        }
    }

    /**
     * Parse and load errors are printed and swallowed, leaving the chart with whatever had loaded
     * before the failure.
     */
    private void load(String json) {
        try {
            Object loaded = Utils.parseJSON(json);
            NativeObject nObj = (NativeObject) loaded;
            load(nObj);
        }
        catch(Exception ex) {
            System.out.println("Error: Not able to load flowchart >> " + this.flowChartName);
            ex.printStackTrace();
        }
    }

    /**
     * Nodes load first, then the other sections in a fixed order inside one try, so a failure in
     * any step, for example a missing positions object, skips every later step, including path
     * names, tags, UID and callbacks.
     */
    private void load(NativeObject nObj) {
        try {
            NativeObject nodesMapObj = (NativeObject) nObj.get("nodesMap");
            Collection<Object> values = nodesMapObj.values();
            for (Object value: values) {
                NativeObject nodeObj = (NativeObject) value;
                addNode(new Node(nodeObj));
            }
            // Runs even when the JSON has no settings entry; FlowChartSettings then receives null.
            loadSettings(nObj);
            loadPositions(nObj);
            setPrimary(nObj);
            loadPathNames(nObj);
            setTags(nObj);
            setFlowChartUID(nObj);
            setPathExecutionOrder(nObj);
            loadCallBacks(nObj);
        }
        catch(Exception ex) {
            System.out.println("Error: Not able to load flowchart >> " + this.flowChartName);
            ex.printStackTrace();
        }
    }

    private void setPrimary(NativeObject nObj) {
        Object o = nObj.get("isPrimary");
        if (o != null) {
            this.isPrimary = (boolean) o;
        }
    }

    private void loadSettings(NativeObject nObj) {
        this.settings = new FlowChartSettings((NativeObject)nObj.get("settings"));
    }

    /**
     * left and top are parsed from their text form, so both numbers and numeric strings work; a
     * non-numeric value throws NumberFormatException, which load catches.
     */
    private void loadPositions(NativeObject nObj) {
        NativeObject mapObj = (NativeObject)nObj.get("positions");
        for(Object o : mapObj.getIds()) {
            String key = (String)o;
            NativeObject nodeObj = (NativeObject)mapObj.get(o);
            Position position = new Position(key,
                    Double.parseDouble("" + nodeObj.get("left")),
                    Double.parseDouble("" + nodeObj.get("top")));
            positionsMap.put(position.id(), position);
        }
    }

    /**
     * Accepts two layouts: an object whose keys are JSON arrays of node ids, or an array of
     * objects carrying that array under pathKey. position counts the stored entries in order;
     * entries whose key is not an array, and empty ids in the object layout, are neither stored
     * nor counted. The position is used to put duplicates back in place on save.
     */
    private void loadPathNames(NativeObject nObj) {
        Object mapObj = nObj.get("pathNames");
        if (mapObj != null) {
            int position = 0;
            if (mapObj instanceof NativeObject) {
                NativeObject pathNamesObj = (NativeObject) mapObj;
                for (Object o: pathNamesObj.getIds()) {
                    String objStr = String.valueOf(o);
                    if(!objStr.isEmpty()){
                        Object key = Utils.parseJSON(objStr);
                        if (key instanceof  NativeArray){
                            setPathNamesData((NativeObject) pathNamesObj.get(o),(NativeArray)key, position);
                            position++;
                        }
                    }
                }
            }
            else {
                NativeArray pathNamesObj = (NativeArray) mapObj;
                for (Object o: pathNamesObj.toArray()) {
                    // In the array layout, an element that is not an object fails this cast, which
                    // ends loadPathNames and skips load's later steps.
                    NativeObject pathObject = (NativeObject) o;
                    Object ob = pathObject.get("pathKey");
                    if (ob instanceof  NativeArray){
                        setPathNamesData(pathObject,(NativeArray)ob,position);
                        position++;
                    }
                }
            }
        }
    }

    /**
     * Reads the optional fields of one path entry into a PathData, leaving each absent field null
     * (false for isValidationsEnabled), then files the result under the JSON text of its node id
     * key.
     */
    private void setPathNamesData(NativeObject pathObject,NativeArray key,int position){
        String pathName = (String)pathObject.get("pathName");
        DataSetUsage dataset = null;
        if (pathObject.get("dataSetName") != null) {
            dataset = new DataSetUsage(String.valueOf(pathObject.get("dataSetName")), null);
        }
        // A dataSet object, when present, replaces any usage built from dataSetName and also
        // carries the group name.
        if (pathObject.get("dataSet") != null) {
            NativeObject dataSet = (NativeObject) pathObject.get("dataSet");
            String dataSetName = (String)dataSet.get("dataSetName");
            String dataSetGroupName = (String)dataSet.get("dataSetGroupName");
            dataset = new DataSetUsage(dataSetName, dataSetGroupName);
        }
        String pathTags= null;
        if (pathObject.get("pathTags") != null) {
            pathTags = (String)pathObject.get("pathTags");
        }
        // Maps a flowchart UID to the path UIDs this path depends on, e.g. {"fcA":["p1","p2"]}; it
        // stays null when the field is absent or is not an object.
        Map<String, List<String>> pathDependsOn = null;
        Object pathDependsOnObj = pathObject.get("pathDependsOn");
        if(pathDependsOnObj instanceof NativeObject) {
            NativeObject pathDependsOnNativeObj = (NativeObject) pathDependsOnObj;
            for (Object ob : pathDependsOnNativeObj.getIds()) {
                String flowChartUID = String.valueOf(ob);
                NativeArray dependUIDs = (NativeArray)pathDependsOnNativeObj.get(ob);
                if (pathDependsOn == null){
                    pathDependsOn = new HashMap<>();
                }
                // Each UID key starts a fresh list, and every listed value is stored as its
                // toString text, whatever its JSON type.
                pathDependsOn.put(flowChartUID,new ArrayList<>());
                for (Object obj : dependUIDs.toArray()){
                    pathDependsOn.get(flowChartUID).add(obj.toString());
                }
            }
        }
        String dependsPathUID = null;
        if (pathObject.get("dependsPathUID") != null) {
            dependsPathUID = (String) pathObject.get("dependsPathUID");
        }
        boolean isValidationsEnabled = false;
        if (pathObject.get("isValidationsEnabled") != null) {
            isValidationsEnabled = (boolean) pathObject.get("isValidationsEnabled");
        }
        String pathPrerequisites= null;
        if (pathObject.get("pathPrerequisites") != null) {
            pathPrerequisites = (String)pathObject.get("pathPrerequisites");
        }

        // The callbacks field is passed on even when missing, so what a path gets in that case
        // depends on Utils.getCallBacks.
        Map<String, CallBack> pathCallBacks = Utils.getCallBacks((NativeObject)pathObject.get("callbacks"));

        Boolean npPathTCEnabled = null;
        if (pathObject.get("npPathTCEnabled") != null) {
            npPathTCEnabled = (Boolean) pathObject.get("npPathTCEnabled");
        }

        PathData pathData = new PathData(this.toArray(key),
                                         pathName,
                                         dependsPathUID,
                                         pathDependsOn,
                                         dataset,
                                         pathTags,
                                         isValidationsEnabled,
                                         pathPrerequisites,
                                         pathCallBacks,npPathTCEnabled);

        // The key is re-serialised with Utils.toJSON, the same serialiser the path lookups below
        // apply to a path's node ids.
        String mapKey = Utils.toJSON(key);
        // The first entry for a key wins; later duplicates are kept only for saving, at their load
        // position, and are never returned by path lookups.
        if (pathNamesMap.containsKey(mapKey)) orphanPathsData.put(position, pathData);
        else pathNamesMap.put(mapKey, pathData);
    }

    /**
     * Chart-level callbacks stay null unless the JSON holds an object under callbacks, and
     * getJSONMap then omits them.
     */
    private void loadCallBacks(NativeObject nObj) {
        Object callBackObj = nObj.get("callbacks");
        if (callBackObj instanceof  NativeObject){
            this.callBacks = Utils.getCallBacks((NativeObject) callBackObj);
        }
    }

    /**
     * A single string becomes a one-element array; for a Rhino array, each index is copied as its
     * toString text and null elements stay null, e.g. ["n1", null] becomes {"n1", null}; a null
     * input returns null.
     */
    public String[] toArray(Object nObj) {
        if(nObj==null) return null;
        if (nObj instanceof String) return new String[]{nObj.toString()};
        NativeArray arr = (NativeArray)nObj;
        String[] array1d = new String[(int)arr.getLength()];

        // Traverse through all indices and copy values
        for (Object o: arr.getIds())
        {
            // Get the index of current element
            int ix = (Integer) o;

            if (arr.get(ix, null) != null) array1d[ix] = arr.get(ix, null).toString();
            else  array1d[ix] = (String)arr.get(ix, null);
        }
        return array1d;
    }

    /**
     * Binds the node's named dataset from the datasets map through dataSetLoader and then prepares
     * its data expressions; a name missing from the map is passed on as a null artifact.
     */
    public void addNode(Node node) {
        if(node.getDataSet() != null && node.getDataSet().getName() != null && !node.getDataSet().getName().isEmpty()
                && datasets != null) {
            node.setData(this.datasets.get(node.getDataSet().getName()), dataSetLoader);
            node.setDataExpressions();
        }
        // Both flags are sticky: once any node sets them, later nodes cannot clear them.
        if (!hasConditions) {
            hasConditions = node.hasConditions();
        }
        if (!hasCallPaths) {
            hasCallPaths = node.isCallPath();
        }
        nodesMap.put(node.id(), node);
    }

    /**
     * Rebuilds entityDefs and allPaths. This chart's traversal, optionally joined by the paths and
     * nodes of primary charts and by one implicit dummy path per entity type, is verified as a
     * whole and then numbered.
     */
    public void setPaths() {
        List<SimplePath> unverifiedPaths = this.getUnverifiedPathsFromLoader();
        // Only these own paths are marked main; the multi-threaded branch of
        // calculateAllComboPaths targets main paths only, so primary-chart paths serve only as
        // combo partners there.
        for (SimplePath mainPath: unverifiedPaths) mainPath.setMain(true); //Paths From FlowChart is Main Path
        List<SimplePath> combinedUnverifiedPaths = new ArrayList<>(unverifiedPaths);
        List<Node> combinedAccessibleNodes = new ArrayList<Node>(accessibleNodes);

        // Primary charts contribute only when this chart has a condition or call-path node. Their
        // paths take names and UIDs from their own path metadata, and, with a loader, each primary
        // registers a copy of itself on a cache miss.
        if (isHasConditions() || isHasCallPaths()){
            for (FlowChart otherFC: primaryFlowCharts) {

                combinedUnverifiedPaths.addAll(otherFC.getUnverifiedPathsFromLoader(true, true));
                combinedAccessibleNodes.addAll(otherFC.getAccessibleNodes());
            }
        }

        // Entity definitions come from the combined node list and must exist before the implicit
        // pre-exists paths are made, since those are created one per entity type in this map.
        populateEntityDefs(combinedAccessibleNodes);
        combinedUnverifiedPaths.addAll(makeImplicitPreExistsPaths(entityDefs));

        // Names and UIDs are attached before verification, because isValid receives the whole
        // candidate list.
        for (int i = 0; i < combinedUnverifiedPaths.size(); i++) {
            SimplePath path = combinedUnverifiedPaths.get(i);
            if (pathNamesMap != null) {
                PathData pathData = path.getPathData(pathNamesMap);
                if (pathData != null) {
                    path.setPathUID(pathData.getDependsPathUID());
                    path.setPathName(pathData.getPathName());
                }
            }
        }

        allPaths = verifyPaths(combinedUnverifiedPaths);

        // Identifiers follow positions in the verified list, 0 to size-1; getNonPrimaryPaths
        // continues this numbering from allPaths.size().
        for (int i = 0; i < allPaths.size(); i++) {
            SimplePath path = allPaths.get(i);
            path.separateConditions(entityDefs);
            path.setIdentifiers(i);
            if (pathNamesMap != null) {
                PathData pathData = path.getPathData(pathNamesMap);
                if (pathData != null) {
                    path.setDataSet(pathData.getDataSet(), this.datasets, dataSetLoader);
                    path.setValidationsEnabled(pathData.isValidationsEnabled());
                    path.setPathUID(pathData.getDependsPathUID());
                    path.setPathName(pathData.getPathName());
                    path.setCallBack(pathData.getCallBacks());
                    path.setNpPathTCEnabled(pathData.getNpPathTCEnabled());
                }
            }
        }
    }

    private List<SimplePath> getUnverifiedPathsFromLoader() {
        return getUnverifiedPathsFromLoader(false, false);
    }

    /**
     * With a loader, cached paths for this chart's name are copied, and accessibleNodes is
     * replaced by a copy of the loader's list. On a miss the chart is traversed and, when
     * updateData is set, a copy is registered so later calls hit the cache. Without a loader every
     * call traverses again, though pathsCache makes repeat walks return cached copies.
     */
    private List<SimplePath> getUnverifiedPathsFromLoader(boolean setPathData, boolean updateData) {
        if (flowChartLoader != null) {
            List<SimplePath> paths = flowChartLoader.getPaths(this.flowChartName);
            if (paths == null) {
                setUnverifiedPaths(setPathData);
                if (updateData) {
                    flowChartLoader.addFlowChart(new FlowChart(this));
                }
            } else {
                unverifiedPaths = getPathsCopy(paths);
                accessibleNodes = getNodesCopy(this.getAccessibleNodeFromLoader());
            }
        }
        else {
            setUnverifiedPaths(setPathData);
        }
        return unverifiedPaths;
    }

    private void setUnverifiedPaths(boolean setPathData) {
        this.unverifiedPaths = getUnverifiedPaths(setPathData);
    }

    private List<Node> getAccessibleNodeFromLoader() {
        if (flowChartLoader != null) {
            return flowChartLoader.getAccessibleNodes(this.flowChartName);
        }
        else {
            return accessibleNodes;
        }
    }

    /**
     * Creates one dummy path per key of the definitions map, in HashMap order, passing each entity
     * type together with this chart's id and name.
     */
    private Collection<? extends SimplePath> makeImplicitPreExistsPaths(Map<String, Map<String, PropertyDef>> entityDefs2) {
        List<SimplePath> paths = new ArrayList<>();
        for(String entityType: entityDefs2.keySet()) {
            SimplePath path = SimplePath.createDummyPathForPreExists(entityType, flowChartId, flowChartName);
            paths.add(path);
        }
        return paths;
    }

    /**
     * Verifies the paths of non-primary charts against their own definitions, filling the caller's
     * map as an out-parameter. It assumes setPaths has run, since numbering starts at
     * allPaths.size() so these identifiers follow the primary ones; e.g. with 5 paths in allPaths
     * the first path here gets 5.
     */
    public List<SimplePath> getNonPrimaryPaths(HashMap<String, Map<String, PropertyDef>> nonPrimaryEntityDefs) {
        List<SimplePath> combinedUnverifiedPaths = new ArrayList<>();
        List<Node> combinedAccessibleNodes = new ArrayList<>();

        for (FlowChart otherFC: nonPrimaryFlowCharts) {
            combinedUnverifiedPaths.addAll(otherFC.getUnverifiedPathsFromLoader(false, true));
            combinedAccessibleNodes.addAll(otherFC.getAccessibleNodes());
        }

        populateEntityDefs(combinedAccessibleNodes, nonPrimaryEntityDefs);

        List<SimplePath> nonPrimaryPaths = verifyPaths(combinedUnverifiedPaths, nonPrimaryEntityDefs);
        int len = allPaths.size();
        for (int i = 0; i < nonPrimaryPaths.size(); i++) {
            SimplePath path = nonPrimaryPaths.get(i);
            path.separateConditions(nonPrimaryEntityDefs);
            path.setIdentifiers(len + i);
        }

        return nonPrimaryPaths;
    }

    /**
     * Returns the first child artifact of type DATASETS, or null when there is no artifact, no
     * children or no such child.
     */
    private Artifact getDataSetsArtifact() {
        if (artifact == null) return null;

        List<Artifact> children = artifact.getChildren();
        if (children == null) return null;

        for(Artifact art: children) {
            if (art.getType() == ArtifactType.DATASETS) {
                return art;
            }
        }
        return null;
    }

    public List<SimplePath> getUnverifiedPaths() {
        return unverifiedPaths;
    }

    /**
     * Each enabled pathlabel node starts a separate walk with an empty traversed list, so disabled
     * labels yield no paths.
     */
    private List<SimplePath> getUnverifiedPaths(boolean setPathData) {
        List<SimplePath> unverifiedPaths = new ArrayList<>();

        for (Map.Entry<String, Node> entry: nodesMap.entrySet()) {
            Node node = entry.getValue();
            if (node.nodeType().equals("pathlabel") && !node.isDisabled()) {
                List<SimplePath> pathsForLabel = getPathsForNode(node, new ArrayList<>());
                unverifiedPaths.addAll(pathsForLabel);
            }
        }

        // Only traversals of primary charts from setPaths ask for metadata here, so their paths
        // carry their own chart's names and UIDs.
        if(setPathData && pathNamesMap != null) {
            for (int i = 0; i < unverifiedPaths.size(); i++) {
                SimplePath path = unverifiedPaths.get(i);
                PathData pathData = path.getPathData(pathNamesMap);
                if (pathData != null) {
                    path.setPathUID(pathData.getDependsPathUID());
                    path.setPathName(pathData.getPathName());
                }
            }
        }

        return unverifiedPaths;
    }

    /**
     * Merges entity names first, so every path expands against the full name set. Paths already
     * adjusted for id inequality are kept as they are; each other path is replaced by those of its
     * index variants that pass validate and isValid.
     */
    ArrayList<SimplePath> getIndexAdjustedPaths(ArrayList<SimplePath> stubIdAdjustedPaths) {
        setEntityTypeToNamesMap(stubIdAdjustedPaths);
        ArrayList<SimplePath> newPaths = new ArrayList<>();

        for (SimplePath path: stubIdAdjustedPaths) {
            if (path.isAdjustedForIdInequality()) {
                newPaths.add(path);
                continue;
            }
            List<SimplePath> indexAdjustedPaths = path.getIndexAdjustedPaths(entityNames);
            for (SimplePath p: indexAdjustedPaths) {
                p.validate(entityDefs, true);
                if (p.isValid(entityDefs)) {
                    newPaths.add(p);
                }
            }
        }
        return newPaths;
    }

    private void setEntityTypeToNamesMap(ArrayList<SimplePath> stubIdAdjustedPaths) {
        for (SimplePath simplePath : stubIdAdjustedPaths) {
            Map<String, Set<String>> pathEntityNames = simplePath.getEntityNames();
            for (String entityType : pathEntityNames.keySet()) {
                if (!entityNames.containsKey(entityType)) {
                    entityNames.put(entityType, new TreeSet<String>());
                }
                entityNames.get(entityType).addAll(pathEntityNames.get(entityType));
            }
        }
    }

    private List<SimplePath> verifyPaths(List<SimplePath> unverifiedPaths) {
        return verifyPaths(unverifiedPaths, entityDefs);
    }

    /**
     * Each path is judged against the whole candidate list, so the outcome for one path can depend
     * on which other paths are present.
     */
    private List<SimplePath> verifyPaths(List<SimplePath> unverifiedPaths,
                                         Map<String, Map<String, PropertyDef>> entityDefs) {
        List<SimplePath> verified = new ArrayList<>();
        for (SimplePath path: unverifiedPaths) {
            if (path.isValid(entityDefs, unverifiedPaths)) {
                verified.add(path);
            }
        }
        return verified;
    }

    /**
     * Replaces the field with a fresh map, so definitions from an earlier setPaths cannot carry
     * into a new one.
     */
    private void populateEntityDefs(List<Node> combinedAccessibleNodes) {
        entityDefs = new HashMap<>();
        populateEntityDefs(combinedAccessibleNodes, entityDefs);
    }

    /**
     * Decision-like nodes contribute their conditions and state nodes their expressions. Action,
     * state, dynamic decision and call-path nodes add type defaults for each entity their function
     * calls name, falling back to the implicit text only when there are no function calls.
     * Defaults for global are added last, even for an empty node list.
     */
    private void populateEntityDefs(List<Node> combinedAccessibleNodes,
                                    Map<String, Map<String, PropertyDef>> entityDefs) {
        for (Node node: combinedAccessibleNodes) {
            if (node.isDecisionLike() || node.isState()) {
                List<? extends Expression> codeList = node.isDecisionLike() ?
                        node.conditions() : node.expressions();
                if (codeList != null) {
                    for (Expression code: codeList) {
                        code.populatePropertyDefs(entityDefs);
                    }
                }
            }

            if (node.isAction() || node.isState() || node.isDynamicDecision() || node.isCallPath()) {
                for (String functionCall: node.functionCalls()) {
                    extractEntityDefs(functionCall, entityDefs);
                }
                if (node.functionCalls().size() == 0 && node.implicit() != null) {
                    extractEntityDefs(node.implicit(), entityDefs);
                }
            }
        }
        Expression.addEntityTypeDefaultsToEntityDefs("global", entityDefs);
    }

    /**
     * Index suffixes are stripped with getEntityNoIx, so every instance of an entity maps to a
     * single type entry.
     */
    private void extractEntityDefs(String functionCall, Map<String, Map<String, PropertyDef>> entityDefs) {
        for (String entityName: ScriptUtils.getEntityNames(functionCall)) {
            String entityNameNoIx = Expression.getEntityNoIx(entityName);
            Expression.addEntityTypeDefaultsToEntityDefs(entityNameNoIx, entityDefs);
        }
    }

    /**
     * Both caches are keyed only by node id and never cleared, so a node's paths are computed
     * once, under whichever traversal reached the node first, and reused afterwards. Entries go in
     * and come out as copies, so callers that prepend nodes to returned paths in place cannot
     * alter them.
     */
    private final Map<String, List<SimplePath>> dynamicConditionPaths = new HashMap<>();
    private final Map<String, List<SimplePath>> pathsCache = new HashMap<>();
    /**
     * Depth-first enumeration of every path from node down to a leaf, each returned path starting
     * at node. Results are assembled branch by branch, and the node becomes a leaf path of its own
     * when none of its branch ids exists in nodesMap.
     */
    private List<SimplePath> getPathsForNode(Node node, List<String> traversed) {
        List<SimplePath> paths = new ArrayList<>();
        // A node already on the current route ends that branch with no paths, so a branch that
        // only loops back contributes nothing.
        if(traversed.contains(node.id()))   return paths;

        traversed.add(node.id());

        if (pathsCache.containsKey(node.id())) {
            return getPathsCopy(pathsCache.get(node.id()));
        }

        List<String> branches = node.branches();
        boolean added = false;
        boolean isNodeEnabled = !node.isDisabled();
        List<SimplePath> subPaths;

        for (int i = 0; i < branches.size(); i++) {
            String branchId = branches.get(i);
            Node bNode = nodesMap.get(branchId);
            if (bNode != null) {
                // An enabled decision or dynamic decision uses only branches 0 and 1; a disabled
                // one is walked like a plain node over all of its branches.
                if ((node.isDecision() && isNodeEnabled && i > 1) || (node.isDynamicDecision() && isNodeEnabled && i > 1)) break;

                // Each child gets its own copy of the route, so sibling branches may revisit the
                // same nodes and only ancestors block a visit.
                subPaths = getPathsForNode(bNode, new ArrayList<>(traversed));
                // Branch 0 of an enabled decision is the false branch. The decision node itself is
                // not added; each negation node is prefixed to fresh clones instead, giving one
                // copy of every subpath per negation node, so with no negation nodes the false
                // branch yields nothing.
                boolean isFalseBranch = node.isDecision() && isNodeEnabled && i == 0;
                if (isFalseBranch) {
                    List<Node> negationNodes = node.getNegationNodes();
                    for (int j = 0; j < negationNodes.size() ; j++) {
                        Node negNode = negationNodes.get(j);
                        paths.addAll(addTopNode(negNode, subPaths, true));

                        accessibleNodes.add(negNode);
                    }
                }
                else {

                    // An enabled dynamic decision collects branch 0 first. At branch 1, those
                    // paths are combined with branch 1's paths through setDynamicPaths or, if this
                    // node was combined before, replaced by the cached result.
                    if (node.isDynamicDecision() && isNodeEnabled ) {
                        if (i == 1) {
                            if (dynamicConditionPaths.containsKey(node.id())) {
                                paths = getPathsCopy(dynamicConditionPaths.get(node.id()));
                            }
                            else {
                                setDynamicPaths(node, paths, subPaths);
                                dynamicConditionPaths.put(node.id(),getPathsCopy(paths));
                            }
                        }
                        else {
                            // With a single branch, each subpath becomes the else part of an empty
                            // if, giving [IfStart, node, IfEnd, ElseStart, ..., ElseEnd]; the Else
                            // markers are left out for an empty subpath.
                            if (node.hasOnlyOneBranch()) {
                                for(SimplePath path : subPaths) {
                                    if (!path.getNodes().isEmpty()) {
                                        path.addTopNode(Node.getElseStartNode(), false);
                                        path.getNodes().add(Node.getElseEndNode());
                                    }
                                    path.addTopNode(Node.getIfEndNode(), false);
                                    path.addTopNode(node, false);
                                    paths.add(path.addTopNode(Node.getIfStartNode(), false));
                                }
                            }
                            else {
                                // With two branches, the branch 0 paths stay bare until branch 1
                                // combines them.
                                paths.addAll(subPaths);
                            }
                        }
                    }
                    else {
                        // Plain nodes, and the true branch (index 1) of an enabled decision,
                        // simply prefix the node to each subpath.
                        paths.addAll(addTopNode(node, subPaths, false));
                    }

                    accessibleNodes.add(node);
                }
                added = true;
            }
            else if (i == 1 && node.isDynamicDecision() &&isNodeEnabled){
                for (SimplePath path : paths){
                    path.addTopNode(Node.getElseStartNode(),false);
                    path.getNodes().add(Node.getElseEndNode());
                    path.addTopNode(Node.getIfEndNode(),false);
                    path.addTopNode(node,false);
                    path.addTopNode(Node.getIfStartNode(),false);
                }
            }
        }

        // No branch resolved to a node, so this node is a leaf and starts a new path carrying this
        // chart's id, name and UID; a node with no branches and a node whose branch ids are all
        // unknown both end here.
        if (!added) {

            SimplePath path = new SimplePath();
            path.setFlowChartId(flowChartId);
            path.setFlowChartName(flowChartName);
            path.setFlowChartUID(flowChartUID);

            path.addTopNode(node, false);

            accessibleNodes.add(node);

            paths.add(path);
        }
        pathsCache.put(node.id(),getPathsCopy(paths));
        return paths;
    }

    /**
     * paths holds the branch 0 (else) paths and subPaths the branch 1 (if) paths, and the combined
     * result is written back into paths. Each if path is joined with an else path that rejoins it
     * at a shared node, forming one path, or is otherwise crossed with every else path. Else paths
     * left unjoined are then crossed with the if paths that did join, and every result is finally
     * prefixed with IfStart and node.
     */
    private void setDynamicPaths(Node node, List<SimplePath> paths, List<SimplePath> subPaths) {
        Node ifStartNode = Node.getIfStartNode();
        Node ifEndNode = Node.getIfEndNode();
        Node elseStartNode = Node.getElseStartNode();
        Node elseEndNode = Node.getElseEndNode();

        List<SimplePath> combinedIfElsePaths = new ArrayList<>();

        Set<Integer> joiningIfPathsIndex = new HashSet<>();
        Set<Integer>  joiningElsePathsIndex = new HashSet<>();
        for (int j = 0; j < subPaths.size(); j++) {
            SimplePath newPath = new SimplePath(subPaths.get(j));
            // The two index sets record, across iterations, which if paths and which else paths
            // have joined; getMatchingPath prefers else paths that have not yet joined.
            Map<String, Integer> matchingPathIndex = getMatchingPath(subPaths.get(j), j, paths, joiningIfPathsIndex, joiningElsePathsIndex);
            if(matchingPathIndex != null){
                int elseMatchedNodeIndex = matchingPathIndex.get("oneMatchedNodeIndex");
                int ifMatchedNodeIndex = matchingPathIndex.get("twoMatchedNodeIndex");
                int elsePathIndex = matchingPathIndex.get("pathOneIndex");
                SimplePath elsePath = new SimplePath(paths.get(elsePathIndex));

                SimplePath path = new SimplePath(newPath);
                List<Node> ifNodes = newPath.getNodes();
                List<Node> elseNodes = elsePath.getNodes();
                List<Node> nodes = path.getNodes();
                nodes.clear();
                boolean addLastIfNodes = false;

                // Copies the if path up to the join point; an IfStart directly before the join is
                // held back and re-added after ElseEnd, so that nested block opens in the shared
                // tail rather than inside the if part.
                for (int k = 0; k < ifMatchedNodeIndex; k++){
                    if(k == ifMatchedNodeIndex-1 && ifNodes.get(k).id().equals(ifStartNode.id())) addLastIfNodes = true;
                    else nodes.add(ifNodes.get(k));
                }
                nodes.add(ifEndNode);
                nodes.add(elseStartNode);
                int k = 0;
                int elseStartCount = 0;
                int ifStartCount = 0;
                // Copies the else path up to its join point while counting the ElseStart and
                // IfStart markers it opens and closes, so the blocks still open there can be
                // closed below; with a held-back IfStart, the marker just before the else join
                // point is dropped.
                while(k<elseMatchedNodeIndex){
                    Node elseNode =  elseNodes.get(k);
                    if(elseNode.isDummy()) {
                        if (elseNode.isElseStart()) elseStartCount++;
                        else if (elseNode.isElseEnd()) elseStartCount--;
                        else if (elseNode.isIfStart()) ifStartCount++;
                        else if (elseNode.isIfEnd()) ifStartCount--;

                        if(k == elseMatchedNodeIndex-1 &&  addLastIfNodes ){
                            k++;
                            continue;
                        }
                    }
                    if(k==elseMatchedNodeIndex-1 &&  addLastIfNodes && elseNode.isDummy()) {
                        k++;
                        continue;
                    }
                    nodes.add(elseNodes.get(k));
                    k++;
                }
                // Steps past the else path's own join node, because the shared tail is taken from
                // the if path.
                k++;
                // Takes one from the IfStart count for the held-back block, which is not closed
                // within the else part.
                if (addLastIfNodes) ifStartCount--;
                // Scans the rest of the else path only for closing markers, adding an ElseEnd or
                // IfEnd while the matching count is positive, and stops once both counts are at or
                // below zero; it examines at least one node whenever any remain.
                while(k<elseNodes.size()){
                    Node elseNode = elseNodes.get(k);
                    if(elseStartCount >0 && elseNode.isElseEnd()){
                        nodes.add(elseNode);
                        elseStartCount--;
                    }
                    else if (ifStartCount > 0 && elseNode.isIfEnd()) {
                        nodes.add(elseNode);
                        ifStartCount--;
                    }
                    k++;
                    if(elseStartCount <=0 && ifStartCount <= 0) {
                        break;
                    }
                }
                // Worked example: if path [P, X, Q] and else path [R, X, Q] join at X, giving [P,
                // IfEnd, ElseStart, R, ElseEnd, X, Q], which the final prefixing turns into
                // [IfStart, node, P, IfEnd, ElseStart, R, ElseEnd, X, Q].
                nodes.add(elseEndNode);
                if (addLastIfNodes) nodes.add(ifNodes.get(ifMatchedNodeIndex-1));
                while (ifMatchedNodeIndex < ifNodes.size()){
                    nodes.add(ifNodes.get(ifMatchedNodeIndex));
                    ifMatchedNodeIndex++;
                }
                combinedIfElsePaths.add(path);
            }
            else {
                // No join was found, so the if path is closed with IfEnd and paired with each else
                // path wrapped in Else markers (an empty else path stays bare), giving one result
                // per else path.
                newPath.getNodes().add(ifEndNode);
                for (SimplePath path : paths){
                    SimplePath ifPathClone = new SimplePath(newPath);
                    SimplePath elsePath = new SimplePath(path);
                    if(!elsePath.getNodes().isEmpty()) {
                        elsePath.addTopNode(elseStartNode,false);
                        elsePath.getNodes().add(elseEndNode);
                    }
                    ifPathClone.addNodes(elsePath.getNodes());
                    combinedIfElsePaths.add(ifPathClone);
                }
            }
            // With no else paths at all, the closed if path stands alone.
            if(paths.isEmpty()) {
                combinedIfElsePaths.add(newPath);
            }
        }
        // Runs only when some else path never joined. Each such else path is paired with every if
        // path that did join, since those if paths were otherwise merged only with their own join
        // partner.
        if(joiningElsePathsIndex.size() != paths.size()) {
            for(int j =0;j<paths.size();j++) {
                if(!joiningElsePathsIndex.contains(j)) {
                    for (int k =0;k<subPaths.size();k++) {
                        if(joiningIfPathsIndex.contains(k)) {
                            SimplePath elsePath = new SimplePath(paths.get(j));
                            SimplePath ifPath = new SimplePath(subPaths.get(k));
                            ifPath.getNodes().add(ifEndNode);
                            if(!elsePath.getNodes().isEmpty()) {
                                elsePath.addTopNode(elseStartNode,false);
                                elsePath.getNodes().add(elseEndNode);
                            }
                            ifPath.addNodes(elsePath.getNodes());
                            combinedIfElsePaths.add(ifPath);
                        }
                    }
                }
            }
        }
        // Overwrites the caller's list in place, and getPathsForNode reads its result from that
        // list.
        paths.clear();
        for (SimplePath combinedIfElsePath : combinedIfElsePaths){
            combinedIfElsePath.addTopNode(node,false);
            paths.add(combinedIfElsePath.addTopNode(ifStartNode,false));
        }
    }

    /**
     * Searches the else paths (pathsOne) for one that rejoins the if path pathTwo, first among
     * else paths not yet joined and then among joined ones, so one else path may join several if
     * paths. It returns the info map filled by the successful matchPath, holding pathOneIndex and
     * the join index in both paths, or null.
     */
    private Map<String,Integer> getMatchingPath(SimplePath pathTwo, int pathIndex, List<SimplePath> pathsOne,
                                                Set<Integer> joiningPathsOneIndex,Set<Integer>  joiningPathsTwoIndex){
        Map<String,Integer> info = new HashMap<>();
        for(int i = 0; i < pathsOne.size(); i++){
            if(!joiningPathsTwoIndex.contains(i)) {
                SimplePath elsePath = pathsOne.get(i);
                if (matchPath(i, pathIndex, elsePath, pathTwo, joiningPathsOneIndex, joiningPathsTwoIndex, info)) return info;
            }
        }
        for (Integer i : joiningPathsTwoIndex){
            SimplePath pathOne =  pathsOne.get(i);
            if (matchPath(i, pathIndex, pathOne, pathTwo, joiningPathsOneIndex, joiningPathsTwoIndex, info)) return info;
        }
        return null;
    }

    /**
     * Phase one walks, in order, the top-level real nodes of the else path (pathOne) that also
     * occur in the if path, and accepts the first whose tails agree. Phase two takes the first
     * real node of the if path, at any depth, that also occurs in the else path, and checks the
     * tails the other way round. On success the fifth-parameter set receives pathTwoIndex and the
     * sixth pathOneIndex; getMatchingPath passes its if-index set and its else-index set in that
     * order.
     */
    private boolean matchPath(int pathOneIndex,int pathTwoIndex,SimplePath pathOne,SimplePath pathTwo,
                              Set<Integer> joiningPathsTwoIndex,Set<Integer>  joiningPathsOneIndex,
                              Map<String, Integer> info){
        boolean isMatchingPath = false;
        int matchIndex = 1;
        int nodeIndex = 0;
        String matchedNodeId;
        // matchIndex counts candidates, so each failed tail check moves on to the next shared
        // top-level node; the loop ends at the first full match or when the candidates run out.
        while(true){
            boolean continueFinding = false;
            Map<String,Object> matchedInfo = findCommonNode(pathOne,pathTwo,matchIndex);
            nodeIndex = (int) matchedInfo.get("nodeIndex");
            matchedNodeId = (String) matchedInfo.get("nodeId");
            if(matchedNodeId != null){
                isMatchingPath = true;
                if(!isAllBelowNodesMatching(pathTwo.getNodes(),pathOne.getNodes(),matchedNodeId,nodeIndex,info,"twoMatchedNodeIndex")) {
                    continueFinding = true;
                    isMatchingPath = false;
                }
                matchIndex++;
            }
            else break;
            if(!continueFinding) break;
        }

        // oneMatchedNodeIndex is the else-path position from findCommonNode, while
        // twoMatchedNodeIndex was stored by isAllBelowNodesMatching as the position in the if
        // path.
        if(isMatchingPath){
            info.put("oneMatchedNodeIndex",nodeIndex);
            info.put("pathOneIndex",pathOneIndex);
            joiningPathsOneIndex.add(pathOneIndex);
            joiningPathsTwoIndex.add(pathTwoIndex);
            return true;
        }
        else {
            // Fallback: only the first shared real node of the if path is tried. Here
            // isAllBelowNodesMatching records the else position, and the loop index gives the if
            // position.
            int ifMatchedNodeIndex = 0;
            matchedNodeId = null;
            for (; ifMatchedNodeIndex < pathTwo.getNodes().size(); ifMatchedNodeIndex++) {
                Node node = pathTwo.getNodes().get(ifMatchedNodeIndex);
                if (!node.isDummy() && pathOne.getNodeIdsMap().contains(node.id())){
                    matchedNodeId = node.id();
                    isMatchingPath = true;
                    break;
                }
            }
            if(isMatchingPath && isAllBelowNodesMatching(pathOne.getNodes(),pathTwo.getNodes(),
                    matchedNodeId,ifMatchedNodeIndex,info,"oneMatchedNodeIndex")){
                info.put("twoMatchedNodeIndex",ifMatchedNodeIndex);
                info.put("pathOneIndex",pathOneIndex);
                joiningPathsOneIndex.add(pathOneIndex);
                joiningPathsTwoIndex.add(pathTwoIndex);
                return true;
            }
        }
        return false;

    }

    /**
     * Finds the matchIndex-th real node of pathOne that sits at nesting depth zero and also occurs
     * in pathTwo, tracking depth by the Start and End markers. It returns that node's index and
     * id, or an index equal to pathOne's size and no nodeId entry; e.g. in [A, IfStart, D, B,
     * IfEnd, ElseStart, C, ElseEnd, E] the depth-zero candidates are A, D, B and E, while C is
     * skipped.
     */
    private Map<String,Object> findCommonNode(SimplePath pathOne,SimplePath pathTwo, int matchIndex){
        int nodeIndex = 0;
        String matchedNodeId = null;
        int matchCount = 0;
        int ifElseStartCount = 0;
        boolean isPreviousIfStartNode = false;
        for (; nodeIndex < pathOne.getNodes().size(); nodeIndex++) {
            Node node = pathOne.getNodes().get(nodeIndex);
            if(node.isDummy()){
                if(node.isIfStart() || node.isElseStart()) ifElseStartCount++;
                else if (node.isIfEnd() || node.isElseEnd()) ifElseStartCount--;
                isPreviousIfStartNode = node.isIfStart();
            }
            else {
                // Real nodes that follow an IfStart count one level shallower. The flag is reset
                // only by the next marker, so every real node up to that marker gets this
                // treatment, which puts a dynamic decision's own node and its if body at the
                // surrounding level.
                int conditionCount = isPreviousIfStartNode ?  ifElseStartCount-1 :ifElseStartCount;
                if(conditionCount == 0) {
                    if (pathTwo.getNodeIdsMap().contains(node.id())){
                        if(++matchCount == matchIndex) {
                            matchedNodeId = node.id();
                            break;
                        }
                    }
                }
            }
        }
        Map<String,Object> matchInfo = new HashMap<>();
        matchInfo.put("nodeIndex",nodeIndex);
        if(matchedNodeId != null) matchInfo.put("nodeId", matchedNodeId);
        return matchInfo;
    }

    /**
     * Locates matchedNodeId in nodesOne, recording that index under infoKey (or the list size if
     * the id is absent), and compares both lists from there, with nodesTwo starting at
     * nodeIndexTwo and marker nodes skipped on either side. It fails only when real node ids
     * differ, and reaching the end of either list counts as agreement; e.g. [X, IfEnd, Y] against
     * [X, Y, Z] matches.
     */
    private boolean isAllBelowNodesMatching(List<Node> nodesOne,List<Node> nodesTwo,String matchedNodeId
            ,int nodeIndexTwo,Map<String, Integer> info,String infoKey){
        int nodeIndexOne = 0;
        while(nodeIndexOne < nodesOne.size()){
            if(nodesOne.get(nodeIndexOne).id().equals(matchedNodeId))  break;
            nodeIndexOne++;
        }
        info.put(infoKey,nodeIndexOne);
        while ((nodeIndexTwo < nodesTwo.size()) &&  nodeIndexOne < nodesOne.size()){
            Node nodeOne = nodesOne.get(nodeIndexOne), nodeTwo = nodesTwo.get(nodeIndexTwo);
            if(nodeOne.isDummy() || nodeTwo.isDummy()){
                if(nodeOne.isDummy())  nodeIndexOne++;
                if(nodeTwo.isDummy()) nodeIndexTwo++;
            }
            else {
                if(!nodeTwo.id().equals(nodeOne.id())) return false;
                nodeIndexTwo++;
                nodeIndexOne++;
            }
        }
        return true;
    }

    /**
     * Prefixes node to every subpath; with cloneSubPath true, as used for negation nodes, the same
     * subPaths can be prefixed once per negation node.
     */
    private List<SimplePath> addTopNode(Node node, List<SimplePath> subPaths, boolean cloneSubPath) {
        List<SimplePath> paths = new ArrayList<>();

        for (SimplePath subPath: subPaths) {
            SimplePath path = subPath.addTopNode(node, cloneSubPath);
            paths.add(path);
        }

        return paths;
    }
    
    /**
     * Copies each path with SimplePath's copy constructor into a new list; a null list throws.
     */
    public List<SimplePath> getPathsCopy(List<SimplePath> paths) {
        List<SimplePath> copyPaths = new ArrayList<>();
        for(SimplePath path : paths) {
            copyPaths.add(new SimplePath(path));
        }
        return copyPaths;
    }

    /**
     * The list is new, but the Node objects in it are shared.
     */
    public List<Node> getNodesCopy(List<Node> nodes) {
        return new ArrayList<Node>(nodes);
    }

    public List<SimplePath> getAllPaths() {
        return allPaths;
    }

    /**
     * Requires setPaths to have run; paths reporting isDummy are left out.
     */
    public List<SimplePath> getAllNonDummyPaths() {
        List<SimplePath> allNonDummyPaths = new ArrayList<>();
        for (SimplePath simplePath : allPaths) {
            if(!simplePath.isDummy()) allNonDummyPaths.add(simplePath);
        }
        return allNonDummyPaths;
    }

    /**
     * Runs the same adjustment chain as calculateAllComboPaths without finding combos and without
     * calling setPaths first. It returns the index-adjusted list; a path with no increment
     * variants is carried as the same object into the increment list and renumbered by the second
     * loop, so such paths end up with increment-stage identifiers.
     */
    public List<SimplePath> getPathsForComboPathLoad() {
        ArrayList<SimplePath> idEqualityAdjustedPaths = getIdEqualityAdjustedPaths();

        ArrayList<SimplePath> stubIdAdjustedPaths = getStubIdAdjustedPaths(idEqualityAdjustedPaths);
        for (int i = 0; i < stubIdAdjustedPaths.size(); i++) {
            SimplePath path = stubIdAdjustedPaths.get(i);
            path.setStubInequalityAdjustedId(i);
        }

        ArrayList<SimplePath> indexAdjustedPaths = getIndexAdjustedPaths(stubIdAdjustedPaths);
        for (int i = 0; i < indexAdjustedPaths.size(); i++) {
            SimplePath path = indexAdjustedPaths.get(i);
            path.setIdentifiers(i);
            path.setIndexAdjustedId(i);
        }

        ArrayList<SimplePath> incrementAdjustedPaths = getIncrementAdjustedPaths(indexAdjustedPaths);
        for (int i = 0; i < incrementAdjustedPaths.size(); i++) {
            SimplePath path = incrementAdjustedPaths.get(i);
            path.setIdentifiers(i);
            path.setIncrementAdjustedId(i);
        }
        
        return indexAdjustedPaths;
    }

    public List<ComboPath> getAllComboPaths() {
        return allComboPaths;
    }

    public void setAllComboPaths(List<ComboPath> allComboPaths) {
        this.allComboPaths = allComboPaths;
    }

    /**
     * Returns an empty map for -1, for an unknown path id, or when some primary path's end state
     * or a special rule resolves every condition of the path. Otherwise unsatisfiable lists the
     * conditions no path resolves, and unreachable lists those that only a path of a non-primary
     * chart resolves.
     */
    public HashMap<String, Object> calculateInvalidConditions(int pathId) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        if (pathId == -1) return map;
        ArrayList<SimplePath> indexAdjustedPaths = getIndexAdjustedPaths(pathId);

        SimplePath currentPath = null;
        for (SimplePath path: indexAdjustedPaths) {
            if (path.origPathId() == pathId) {
                currentPath = path;
                break;
            }
        }

        if (currentPath == null) return map;
        // Conditions are narrowed path by path: one stays only while every path's end state leaves
        // it undecided (isSatisfied returns null), so a true or false result from any path removes
        // it.
        List<ParsedCondition> parsedConditions = new ArrayList<ParsedCondition>(currentPath.conditions());
        List<ParsedCondition> unsatisfiedList = new ArrayList<ParsedCondition>();
        for (SimplePath path: indexAdjustedPaths) {
            if (path.isDummy()) continue;
            unsatisfiedList = new ArrayList<ParsedCondition>();
            for (ParsedCondition condition: parsedConditions) {
                Boolean satisfied = condition.isSatisfied(path.endState());
                if (satisfied == null) {
                    // Global variable exists condition set to true if global
                    // defaults are defined for entity props
                    if (condition.getLhsEntityType().equals("global") &&
                            (condition.isGlobalDefaultValueCheck() || condition.isExistsCheck())) {
                        satisfied = true;
                    }

                    // Not-exists checks, conditions on immutable properties, and exists checks
                    // with a matching not-created pre-path check on the current path all count as
                    // resolved.
                    if (condition.isNotExistsCheck() || condition.hasImmutable(entityDefs) ||
                            (condition.isExistsCheck() && currentPath.isNotCreatedViaPrePathCheckPresent(condition))) {
                        satisfied = true;
                    }

                    if (satisfied == null) unsatisfiedList.add(condition);
                }
            }

            parsedConditions.clear();
            parsedConditions.addAll(unsatisfiedList);
        }

        if (parsedConditions.size() == 0) return map;

        HashMap<String, Map<String, PropertyDef>> nonPrimaryEntityDefs =
                new HashMap<String, Map<String,PropertyDef>>();

        // Only the leftover conditions are tested against the paths of non-primary charts, whose
        // entity definitions are collected into this map.
        List<SimplePath> nonPrimaryPaths = getNonPrimaryPaths(nonPrimaryEntityDefs);

        List<ParsedCondition> unreachableCondition = new ArrayList<>();
        for (SimplePath path: nonPrimaryPaths) {
            unsatisfiedList = new ArrayList<ParsedCondition>();
            for (ParsedCondition condition: parsedConditions) {
                Boolean satisfied = condition.isSatisfied(path.endState());
                // A stub condition also counts as resolved when the non-primary charts define its
                // entity type and the property is immutable there.
                if (satisfied == null && condition.lhs.isStub() &&
                        nonPrimaryEntityDefs.get(condition.getLhsEntityType()) != null &&
                        condition.hasImmutable(nonPrimaryEntityDefs)) {
                    satisfied = true;
                }
                if ( satisfied == null) {
                    unsatisfiedList.add(condition);
                } else {
                    unreachableCondition.add(condition);
                }
            }
            parsedConditions.clear();
            parsedConditions.addAll(unsatisfiedList);
        }

        if (parsedConditions.size() > 0) {
            map.put("unsatisfiable", parsedConditions);
        }
        if (unreachableCondition.size() > 0) {
            map.put("unreachable", unreachableCondition);
        }

        return map;
    }

    /**
     * Lazily runs setPaths, then numbers each stage in turn: id-equality adjustment drops paths
     * for which it returns null, stub-id adjustment keeps one result per path numbered by
     * setStubInequalityAdjustedId, and index adjustment may expand or drop paths, which are then
     * numbered 0 to n-1.
     */
    public ArrayList<SimplePath> getIndexAdjustedPaths(int pathId) {
        if (allPaths == null) setPaths();
        ArrayList<SimplePath> idEqualityAdjustedPaths = getIdEqualityAdjustedPaths();

        ArrayList<SimplePath> stubIdAdjustedPaths = getStubIdAdjustedPaths(idEqualityAdjustedPaths);
        for (int i = 0; i < stubIdAdjustedPaths.size(); i++) {
            SimplePath path = stubIdAdjustedPaths.get(i);
            path.setStubInequalityAdjustedId(i);
        }

        ArrayList<SimplePath> indexAdjustedPaths = getIndexAdjustedPaths(stubIdAdjustedPaths);
        for (int i = 0; i < indexAdjustedPaths.size(); i++) {
            SimplePath path = indexAdjustedPaths.get(i);
            path.setIdentifiers(i);
            path.setIndexAdjustedId(i);
        }

        return indexAdjustedPaths;
    }

    public List<ComboPath> calculateAllComboPaths() {
        return calculateAllComboPaths(-1);
    }

    /**
     * pathId -1 targets every eligible path, and any other value restricts targets to paths whose
     * origPathId matches. The finder's pool is the increment-adjusted list, while the targets are
     * taken from the index-adjusted list.
     */
    public List<ComboPath> calculateAllComboPaths(int pathId) {
    	ArrayList<SimplePath> indexAdjustedPaths = this.getIndexAdjustedPaths(pathId);

        ArrayList<SimplePath> incrementAdjustedPaths = getIncrementAdjustedPaths(indexAdjustedPaths);
        for (int i = 0; i < incrementAdjustedPaths.size(); i++) {
            SimplePath path = incrementAdjustedPaths.get(i);
            path.setIdentifiers(i);
            path.setIncrementAdjustedId(i);
        }

        // The finder shares this chart's entityDefs and settings, so both must be set, as setPaths
        // and load leave them.
        ComboPathFinder finder = new ComboPathFinder();
        finder.setPaths(incrementAdjustedPaths);
        finder.setEntityDefs(entityDefs);
        finder.setSettings(settings);

        // Targets that share an idEntityNameHash are tried only once.
        Set<String> alreadyDone = new HashSet<String>();

        List<ComboPath> comboPaths = null;

        if(!MULTI_THREADED) {
            List<ComboPath> allCps = new ArrayList<>();
            for (int i = 0; i < indexAdjustedPaths.size(); i++) {
                SimplePath path = indexAdjustedPaths.get(i);
                if ((pathId != -1 && path.origPathId() != pathId) || path.isDummy()) continue;

                if (alreadyDone.contains(path.idEntityNameHash())) {
                    Utils.log("Already attempted path: " + path.idEntityNameHash());
                } else {
                    Utils.log("Attempting for path: " + path.idEntityNameHash());
                    alreadyDone.add(path.idEntityNameHash());
                    List<ComboPath> cps = finder.findComboPathsForPath(path);
                    allCps.addAll(cps);
                }
            }
            comboPaths = allCps;
        } else {

            // Stats is replaced on every call in this branch; getStats returns the latest run and
            // is left untouched by the other branch.
            stats = new Stats();
            stats.start();

            Map<String,ComboPath> uniques = new LinkedHashMap<String, ComboPath>();

            // Orders the results by pathId; two targets with equal pathId share one entry, with
            // the later combo list replacing the earlier one under the first key.
            Map<SimplePath,List<ComboPath>> pathComboPathsMap = new TreeMap<>(new Comparator<SimplePath>() {
                @Override
                public int compare(SimplePath o1, SimplePath o2) {
                    return o1.pathId() - o2.pathId();
                }
            });
            // Targets must be main and non-dummy, and must match pathId unless it is -1.
            for (int i = 0; i < indexAdjustedPaths.size(); i++) {
                SimplePath path = indexAdjustedPaths.get(i);
                if (! path.isMain()) continue;
                if (path.isDummy()) continue;
                if (pathId != -1 && path.origPathId() != pathId) continue;

                if (alreadyDone.contains(path.idEntityNameHash())) {
                    continue;
                } else {
                    alreadyDone.add(path.idEntityNameHash());
                }

                int statsKey = path.origPathId();

                stats.start(statsKey);
                List<ComboPath> cps = finder.findComboPathsForPath(path);
                stats.stop(statsKey);

                stats.setComboPathCount(statsKey, cps.size());

                pathComboPathsMap.put(path, cps);
            }

            // Per target, combos whose set of member origPathIds was already kept for that target
            // are skipped, and at most three are kept (cpCountForPath 0, 1, 2). Across targets,
            // uniques is keyed by the members' stubInequalityAdjustedIds in order, e.g. " 3 7", so
            // a later combo with the same key replaces the stored one but keeps its position.
            for (SimplePath path: pathComboPathsMap.keySet()) {
                int count = 0;
                int statsKey = path.origPathId();
                int prevSize = uniques.size();
                List<ComboPath> list = pathComboPathsMap.get(path);
                Set<Set<Integer>> pathsSetSet = new HashSet<Set<Integer>>();
                int cpCountForPath = 0;
                for (int i = 0; i < list.size() && cpCountForPath <= 2; i++) {
                    ComboPath cp = list.get(i);
                    ArrayList<SimplePath> paths = cp.getPaths();

                    Set<Integer> pathsSet = new HashSet<>();
                    for(SimplePath p: paths) {
                        pathsSet.add(p.origPathId());
                    }

                    if (pathsSetSet.contains(pathsSet)) continue;

                    pathsSetSet.add(pathsSet);
                    String key = "";
                    for (SimplePath p: paths) {
                        key += " " + p.stubInequalityAdjustedId();
                    }
                    uniques.put(key, cp);
                    // Final ids count up per target from c0, e.g. p4-c0, p4-c1, p4-c2 for a combo
                    // path whose origPathId is 4.
                    cp.setFinalId("p" + cp.getPath().origPathId() + "-c" +
                            count);
                    count++;
                    cpCountForPath++;
                }

                // Counts only keys that are new to uniques, so replaced entries add nothing.
                stats.setDedupComboPathCount(statsKey, uniques.size() - prevSize);
            }

            stats.stop();
            comboPaths = new ArrayList<ComboPath>(uniques.values());
        }
        // navigations only grows across calls; this class never clears it.
        for(ComboPath comboPath : comboPaths) {
            navigations.addAll(comboPath.getNavigations());
        }
        return comboPaths;
    }

    /**
     * A path whose getIncrementAdjustedPaths returns null is kept as it is; any other path is
     * replaced by its variants.
     */
    private ArrayList<SimplePath> getIncrementAdjustedPaths(ArrayList<SimplePath> indexAdjustedPaths) {
        Map<Side, Integer> higherBounds = new HashMap<>();
        Map<Side, Integer> lowerBounds = new HashMap<>();
        populateIncrementorBounds(indexAdjustedPaths, higherBounds, lowerBounds);
        ArrayList<SimplePath> newPaths = new ArrayList<SimplePath>();
        for (SimplePath path: indexAdjustedPaths) {
            List<SimplePath> incrementAdjustedPaths = path.getIncrementAdjustedPaths(higherBounds, lowerBounds);
            if (incrementAdjustedPaths != null) {
                newPaths.addAll(incrementAdjustedPaths);
            }
            else {
                newPaths.add(path);
            }
        }

        return newPaths;
    }

    /**
     * For each + incrementor, records as its higher bound the largest integer value of any
     * condition with > in its comparison (so >= as well) on the same side, across all paths; e.g.
     * conditions x > 3 and x >= 7 give 7. intValue truncates, so 7.9 gives 7.
     */
    private void populateIncrementorBounds(ArrayList<SimplePath> indexAdjustedPaths,
            Map<Side, Integer> higherBounds, Map<Side, Integer> lowerBounds) {
        List<Expression> incrementors = new ArrayList<Expression>();
        for (SimplePath path: indexAdjustedPaths) {
            incrementors.addAll(path.incrementors());
        }

        for (Expression incrementor: incrementors) {
            Side lhs = incrementor.lhs();
            if (incrementor.getOperator() == '+') {
                List<ParsedCondition> pathConditions;

                for (SimplePath path : indexAdjustedPaths) {
                    pathConditions = path.conditions();
                    for (ParsedCondition pathCondition : pathConditions) {
                        if (pathCondition.getComparison().contains(">") && pathCondition.lhs().equals(lhs)) {
                            int intValue = ((Number) pathCondition.getMatchingValue()).intValue();
                            if (!higherBounds.containsKey(lhs)) {
                                higherBounds.put(lhs, intValue);
                            } else {
                                Integer oldValue = higherBounds.get(lhs);
                                if (oldValue < intValue) {
                                    higherBounds.put(lhs, intValue);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Needs allPaths and entityDefs from setPaths; paths for which adjustIdEquality returns null
     * are dropped.
     */
    ArrayList<SimplePath> getIdEqualityAdjustedPaths() {
        ArrayList<SimplePath> idEqualityAdjustedPaths = new ArrayList<SimplePath>();
        for (int i = 0; i < allPaths.size(); i++) {
            SimplePath path = allPaths.get(i);
            SimplePath adjusted = path.adjustIdEquality(entityDefs);
            if (adjusted == null) continue;

            idEqualityAdjustedPaths.add(adjusted);
        }
        return idEqualityAdjustedPaths;
    }

    /**
     * Yields one result per input path, in order, so the stub-adjusted ids assigned afterwards
     * equal the input positions.
     */
    ArrayList<SimplePath> getStubIdAdjustedPaths(List<SimplePath> paths) {
        ArrayList<SimplePath> stubIdAdjustedPaths = new ArrayList<SimplePath>();
        for (int i = 0; i < paths.size(); i++) {
            SimplePath path = paths.get(i);
            SimplePath adjusted = path.adjustStubIdInequality();
            stubIdAdjustedPaths.add(adjusted);
        }
        return stubIdAdjustedPaths;
    }

    public Map<String, Map<String, PropertyDef>> getEntityDefs() {
        return entityDefs;
    }
    
    public Stats getStats() {
    	return stats;
    }
    
    public Set<String> getNavigations() {
    	return navigations;
    }

    public FlowChartSettings getSettings() {
        return settings;
    }

    /**
     * Lazily runs setPaths; screens are merged in path order without duplicates, and
     * getSystemScreens works the same way.
     */
    public Set<String> getScreens() {
        if (allPaths == null) setPaths();
        Set<String> screens = new LinkedHashSet<>();
        for (SimplePath path: allPaths) {
            screens.addAll(path.getScreens());
        }
        return screens;
    }

    public Set<String> getSystemScreens() {
        if (allPaths == null) setPaths();
        Set<String> screens = new LinkedHashSet<>();
        for (SimplePath path: allPaths) {
            screens.addAll(path.getSystemScreens());
        }
        return screens;
    }

    public void setArtifact(Artifact artifact) {
        this.artifact = artifact;
    }

    public Artifact getArtifact() {
        return artifact;
    }

    public void setIsPrimary(boolean isPrimary) {
        this.isPrimary = isPrimary;
    }

    public boolean isPrimary() {
        return isPrimary;
    }

    public void addPrimaryFlowCharts(List<FlowChart> toAdd) {
        primaryFlowCharts.addAll(toAdd);
    }

    public void addNonPrimaryFlowCharts(List<FlowChart> toAdd) {
        nonPrimaryFlowCharts.addAll(toAdd);
    }

    public Map<String, Node> getNodesMap() {
        return nodesMap;
    }

    public static FlowChart loadWithPrimaries(Artifact artifact, List<Artifact> datasets) {
        return loadWithPrimaries(artifact, datasets, null, null);
    }

    /**
     * Primary charts come from the project: built offline from the given datasets and loaders, or
     * looked up by artifact id when online; the artifact must belong to a project.
     */
    public static FlowChart loadWithPrimaries(Artifact artifact, List<Artifact> datasets,
                                              DataSetLoader dataSetLoader, FlowChartLoader flowChartLoader) {
        FlowChart flowChart = new FlowChart(artifact, datasets, dataSetLoader, flowChartLoader);
        flowChart.setArtifact(artifact);

        Project project = artifact.getProject();
        List<FlowChart> primaryFlowCharts;
        if(project.isOffline()) {
            primaryFlowCharts = project.getPrimaryFlowChartsForOffline(artifact.getName(), datasets,
                    dataSetLoader, flowChartLoader);
        }else {
            primaryFlowCharts = project.getPrimaryFlowCharts(artifact.getId());
        }
        flowChart.addPrimaryFlowCharts(primaryFlowCharts);
        return flowChart;
    }

    public long getFlowChartId() {
        return flowChartId;
    }

    public String getFlowChartName() {
        return flowChartName;
    }

    /**
     * settings is left out when it holds default values and callbacks when null, while tags and
     * flowChartUID are written even when null; path metadata is written as a list that includes
     * the duplicates.
     */
    private Map<String,Object> getJSONMap(){
        HashMap<String, Object> map = new LinkedHashMap<String, Object>();
        map.put("nodesMap", nodesMap);
        map.put("positions", positionsMap);
        if (!settings.isDefaultSettings()) {
            map.put("settings", settings);
        }
        map.put("isPrimary", isPrimary);
        map.put("pathNames", getPathsDataForJSON());
        map.put("tags", tags);
        map.put("flowChartUID", flowChartUID);
        map.put("pathExecutionOrder", pathExecutionOrder);
        if (callBacks != null) {
            map.put("callbacks", callBacks);
        }
        return map;
    }
    @Override
    public String toJSON() {
        Map<String, Object> map = getJSONMap();
        return Utils.toJSON(map);
    }

    /**
     * Uses the same map and serialiser as toJSON; updateInDB calls this one.
     */
    public String toJSONUsingGson() {
        Map<String, Object> map = getJSONMap();
        return Utils.toJSON(map);
    }

    /**
     * Orphans are inserted in ascending position, so each lands at its load index; e.g. entries A,
     * B, A again, C give map values [A, B, C] and orphans {2: A}, restored to [A, B, A, C].
     */
    private Object getPathsDataForJSON() {
        List<PathData> pathsData = new ArrayList<>(pathNamesMap.values());
        for(Integer position : orphanPathsData.keySet()) {
            pathsData.add(position, orphanPathsData.get(position));
        }
        return pathsData;
    }

    /**
     * Non-exact matching needs an action node whose whole content equals name, while exact
     * matching applies the pattern to nodes of every type, since && binds tighter than ||.
     */
    public List<Node> getMatchedActionNodes(String name, boolean isExactWord, Pattern patternMatch) {
        List<Node> actionNodes = new ArrayList<>();
        for (Map.Entry<String, Node> entry: nodesMap.entrySet()) {
            Node node = entry.getValue();
            if ((node.isAction() && !isExactWord && node.content().equals(name))
                    || (isExactWord && patternMatch.matcher(node.content()).find())) {
                actionNodes.add(node);
            }
        }
        return actionNodes;
    }

    public List<Node> getMatchedNodes(String name, boolean isExactWord, Pattern patternMatch) {
        List<Node> actionNodes = new ArrayList<>();
        for (Map.Entry<String, Node> entry: nodesMap.entrySet()) {
            Node node = entry.getValue();
            Node matchedNode = getMatchedNode(name, isExactWord, patternMatch, node);
            if (matchedNode != null) actionNodes.add(matchedNode);
        }
        return actionNodes;
    }

    /**
     * Action, decision, state and dynamic decision nodes match on their sanitised content, by
     * case-sensitive substring or by pattern. Call-path nodes match on any parameter key or value
     * with $ prepended, case-insensitively after removing entity instances when not exact. Any
     * other node matches only in offline mode, only for non-exact search and case-insensitively.
     */
    public Node getMatchedNode(String name, boolean isExactWord, Pattern patternMatch,
            Node node) {
        if (node == null) return null;

        if ((node.isAction() || node.isDecision() || node.isState() || node.isDynamicDecision()) &&
            ((!isExactWord && ScriptUtils.sanitizeKeywordParameters(node.content()).contains(name)) ||
                    (isExactWord && (patternMatch.matcher(ScriptUtils.sanitizeKeywordParameters(node.content())).find())))) {
            return node;
        }
        else if (node.isCallPath()) {
            for(Map.Entry<String,String> me : node.getCallPathData().getPathParam().entrySet()) {
                String pkey= me.getKey();
                pkey="$" +pkey;
                if ((!isExactWord && ScriptUtils.sanitizeKeywordParameters(ScriptUtils.removeEntityInstances(pkey).toLowerCase()).contains(name.toLowerCase())) ||
                        (isExactWord && (patternMatch.matcher(ScriptUtils.sanitizeKeywordParameters(pkey)).find()))){
                    return node;
                }
                String pValue= me.getValue();
                pValue="$" +pValue;
                if((!isExactWord && ScriptUtils.sanitizeKeywordParameters(ScriptUtils.removeEntityInstances(pValue).toLowerCase()).contains(name.toLowerCase())) ||
                        (isExactWord && (patternMatch.matcher(ScriptUtils.sanitizeKeywordParameters(pValue)).find()))){
                    return node;
                }
            }
        }
        else if (TFCConfig.isOfflineModeEnabled() && !isExactWord && (ScriptUtils.sanitizeKeywordParameters(ScriptUtils.removeEntityInstances(node.content()).toLowerCase()).contains(name.toLowerCase()))) {
            return node;
        }
        return null;
    }

    /**
     * Looks up the first metadata entry for the path's node id sequence, so the duplicate entries
     * kept for saving are never found; an empty map returns null straight away, and the tag,
     * depends-on, UID and prerequisite getters below work the same way.
     */
    public String getPathName(SimplePath path) {
        if (pathNamesMap.isEmpty()) return null;
        List<Object> nodeIds = path.getNodeIds();
        String key = Utils.toJSON(nodeIds);
        PathData pathData = pathNamesMap.getOrDefault(key, null);
        if (pathData != null) return pathData.getPathName();
        return null;
    }

    public Map<String, PathData> getPathNamesMap(){
        return pathNamesMap;
    }

    public String getPathTags(SimplePath path){
        if (pathNamesMap.isEmpty()) return null;
        List<Object> nodeIds = path.getNodeIds();
        String key = Utils.toJSON(nodeIds);
        PathData pathData = pathNamesMap.getOrDefault(key, null);
        if (pathData != null) return pathData.getPathTags();
        return null;
    }

    public String getPathDependsOn(SimplePath path){
        if (pathNamesMap.isEmpty()) return null;
        List<Object> nodeIds = path.getNodeIds();
        String key = Utils.toJSON(nodeIds);
        PathData pathData = pathNamesMap.getOrDefault(key, null);
        if (pathData != null) {
            Object pathDependsOn = pathData.getPathDependsOn();
            // The depends-on map is serialised back to JSON text before it is returned.
            if (pathDependsOn != null) return Utils.toJSON(pathDependsOn);
        }
        return null;
    }

    public String getDependsPathUID(SimplePath path){
        if (pathNamesMap.isEmpty()) return null;
        List<Object> nodeIds = path.getNodeIds();
        String key = Utils.toJSON(nodeIds);
        PathData pathData = pathNamesMap.getOrDefault(key, null);
        if (pathData != null) return pathData.getDependsPathUID();
        return null;
    }

    public List<Node> getMatchedAttributeNodes(Pattern patternMatch) {
        List<Node> attributeNodes = new ArrayList<>();
        for (Map.Entry<String, Node> entry: nodesMap.entrySet()) {
            Node node = entry.getValue();
            if ( patternMatch.matcher(node.content()).find()) {
                attributeNodes.add(node);
            }
        }
        return attributeNodes;
    }

    public String getPathPrerequisites(SimplePath path) {
        if (pathNamesMap.isEmpty()) return null;
        List<Object> nodeIds = path.getNodeIds();
        String key = Utils.toJSON(nodeIds);
        PathData pathData = pathNamesMap.getOrDefault(key, null);
        if (pathData != null) return pathData.getPathPrerequisites();
        return null;
    }

    /**
     * Writes the current in-memory state, including any renames, into the artifact's content and
     * persists it.
     */
    @Override
    public void updateInDB() {
        artifact.setContent(this.toJSONUsingGson());
        artifact.update();
    }

    @Override
    public void updateArtifactUsage(int stepIndex, String nodeId, String searchWord, String renameWord,boolean isExactWord, Pattern patternMatch ) {
        updateArtifactUsage(stepIndex, nodeId, searchWord, renameWord,isExactWord,patternMatch,null);
    }

    @Override
    public void updateArtifactUsage(int stepIndex, String nodeId, String searchWord, String renameWord,boolean isExactWord, Pattern patternMatch, String usedArtifactType) {
        updateArtifactUsage(stepIndex, nodeId, searchWord, renameWord, isExactWord, patternMatch, false,usedArtifactType,null,null);
    }

    public void updateArtifactUsage(int stepIndex, String nodeId, String searchWord, String renameWord,boolean isExactWord, Pattern patternMatch, boolean isPathUsage, String usedArtifactType, String callbackFunction, String callbackKeyword) {
        updateArtifactUsage(stepIndex, nodeId,searchWord,renameWord,isExactWord,patternMatch, isPathUsage, usedArtifactType,null,callbackFunction,callbackKeyword);
    }

    /**
     * Renames in three scopes, checked in order: path metadata when isPathUsage is set, a dataset
     * file name when searchWord ends in .csv, and otherwise the text of node nodeId followed by
     * the chart's own callbacks. The first two return before the callbacks are touched.
     */
    public void updateArtifactUsage(int stepIndex, String nodeId, String searchWord, String renameWord,boolean isExactWord, Pattern patternMatch, boolean isPathUsage, String usedArtifactType,String dataLoopNodeId, String callbackFunction, String callbackKeyword) {
        if(isPathUsage){
            Map<String, PathData> pathNamesMap = this.getPathNamesMap();
            if(pathNamesMap==null || pathNamesMap.isEmpty())return;
            Collection<PathData> pathNamesValues = pathNamesMap.values();
            int pathIndex = 0;
            for(PathData pathData : pathNamesValues){
                // stepIndex counts metadata entries in insertion order with duplicates excluded,
                // so it addresses the same entry as the saved list only when no orphan comes
                // before that entry.
                if(pathIndex == stepIndex) {
                    // For a callback artifact, the first callback whose keyword equals searchWord
                    // exactly is renamed; with a callbackFunction, that function's callback
                    // keyword gets an exact-word replacement; otherwise only a .csv dataset name
                    // that matches case-insensitively is renamed.
                    if (ArtifactType.CALLBACK.getTypeName().equals(usedArtifactType)) {
                        Map<String, CallBack> callBackMap = pathData.getCallBacks();
                        if(callBackMap == null) return;
                        for(String eachKeyWord : callBackMap.keySet()){
                            CallBack callBack = callBackMap.get(eachKeyWord);
                            if(callBack.getCallbackKeyword().equals(searchWord)){
                                callBack.setCallbackKeyword(renameWord);
                                break;
                            }
                        }
                    }else if(callbackFunction!=null){
                        renameEntityInCallbackKeyword(pathData.getCallBacks(),callbackFunction,searchWord,renameWord,patternMatch);
                    } else {
                        if (searchWord.endsWith(".csv") && pathData.getDataSet() != null && searchWord.equalsIgnoreCase(pathData.getDataSet().getName())) {
                            pathData.getDataSet().setName(renameWord);
                            break;
                        }
                    }
                }
                pathIndex++;
            }
            return;
        }
        // With dataLoopNodeId null the node's own dataset is renamed; otherwise it is the
        // call-path node's callDataSet for that data loop node, which must be present in its
        // parameters.
        if(searchWord.endsWith(".csv")){
            Node node=this.nodesMap.get(nodeId);
            if(dataLoopNodeId==null){
                if (node != null && node.getDataSet() != null && searchWord.equalsIgnoreCase(node.getDataSet().getName())) {
                    node.getDataSet().setName(renameWord);
                }
            }else if(node!= null && node.isCallPath()){
                CallPathData callPathData= node.getCallPathData();
                Map<String, Map<String, DataSetUsage>> dsParam =callPathData.getDataSetPathParam();
                DataSetUsage ds = dsParam.get(dataLoopNodeId).get("callDataSet");
                if (searchWord.equalsIgnoreCase(ds.getName())) {
                    ds.setName(renameWord);
                }
            }
            return;
        }
        // The node changes only if getMatchedNode matches it. A non-exact rename keeps the
        // parameters in the content, or renames call-path keys and values along with entity
        // instances, while an exact rename replaces whole words using the pattern.
        if(nodeId != null) {
            Node node=getMatchedNode(searchWord,isExactWord,patternMatch,this.nodesMap.get(nodeId));
            if( node != null) {
                if(!isExactWord){
                    String content = node.content();
                    if(ScriptUtils.isParametersPresent(content)) {
                        node.setContent(ArtifactUsageUtils.addParametersInWord(content, renameWord));
                    }else if(node.isCallPath()){
                        // A new ordered map is built because the keys themselves may be renamed,
                        // and entry order is kept.
                        Map<String,String> newPathParamMap = new LinkedHashMap<>();
                        for(Map.Entry<String,String> me : node.getCallPathData().getPathParam().entrySet()) {
                            String pKey = renameCallPathNodeWithEntityInstances(searchWord, renameWord, me.getKey());
                            String pValue = renameCallPathNodeWithEntityInstances(searchWord, renameWord, me.getValue());
                            newPathParamMap.put(pKey,pValue);
                        }
                        node.getCallPathData().setPathParam(newPathParamMap);
                    }
                    else node.setContent(ScriptUtils.renameNodeWithEntityInstances(content, searchWord, renameWord));
                }else {
                    if(node.isCallPath()){
                        Map<String,String> newPathParamMap = new LinkedHashMap<>();
                        for(Map.Entry<String,String> me : node.getCallPathData().getPathParam().entrySet()) {
                            String pKey = renameCallPathNodeWithExactEntity(searchWord, renameWord, me.getKey(),patternMatch);
                            String pValue = renameCallPathNodeWithExactEntity(searchWord, renameWord, me.getValue(),patternMatch);
                            newPathParamMap.put(pKey,pValue);
                        }
                        node.getCallPathData().setPathParam(newPathParamMap);
                    }
                    else node.setContent(ArtifactUsageUtils.replaceExactWord(node.content(),searchWord,renameWord,patternMatch));
                }
            }
        }

        // Chart-level callbacks follow the same rules as the path-level ones above.
        if(this.callBacks == null) return;
        if(ArtifactType.CALLBACK.getTypeName().equals(usedArtifactType)){
            for(String eachKeyWord : this.callBacks.keySet()){
                CallBack callBack = this.callBacks.get(eachKeyWord);
                if(callBack.getCallbackKeyword().equals(searchWord)){
                    callBack.setCallbackKeyword(renameWord);
                    break;
                }
            }
        }else if(callbackFunction!=null){
            renameEntityInCallbackKeyword(this.callBacks,callbackFunction,searchWord,renameWord,patternMatch);
        }
    }

    private void renameEntityInCallbackKeyword(Map<String, CallBack> callBackMap, String callbackFunction, String searchWord, String renameWord,Pattern patternMatch) {
        if(callBackMap == null) return;
        CallBack callBack = callBackMap.get(callbackFunction);
        if(callBack == null) return;
        String callBackKeyword = callBack.getCallbackKeyword();
        callBackKeyword= ArtifactUsageUtils.replaceExactWord(callBackKeyword, searchWord, renameWord,patternMatch);
        callBack.setCallbackKeyword(callBackKeyword);
        callBackMap.put(callbackFunction,callBack);
    }

    /**
     * Adds a $ so the name is processed like node content by the script helper; substring(1) then
     * removes the first character of the result, which is the added $ as long as the helper keeps
     * it at the front.
     */
    private String renameCallPathNodeWithEntityInstances(String searchWord, String renameWord, String entityName) {
        String updatedName= "$" + entityName;
        updatedName = ScriptUtils.renameNodeWithEntityInstances(updatedName, searchWord, renameWord);
        updatedName=updatedName.substring(1);
        return updatedName;
    }

    private String renameCallPathNodeWithExactEntity(String searchWord, String renameWord, String entityName, Pattern patternMatch) {
        String updatedName= "$" + entityName;
        updatedName = ArtifactUsageUtils.replaceExactWord(updatedName, searchWord, renameWord,patternMatch);
        updatedName=updatedName.substring(1);
        return updatedName;
    }

    /**
     * Searches all nodes with the pattern but rewrites only the one whose id is nodeId, stopping
     * at the first hit.
     */
    @Override
    public void updateAttributeUsage(String nodeId,String name, String attr, String updatedAttr, Pattern patternMatch) {
        List<Node> actionNodes = getMatchedAttributeNodes(patternMatch);
        for (Node node: actionNodes) {
            if(node.id().equals(nodeId)) {
                node.setContent(ArtifactUsageUtils.replaceExactAttribute(node.content(), name, attr, updatedAttr, patternMatch));
                break;
            }

        }
    }

    @Override
    public void updateDataAttributeUsage(String nodeId, String name, String attr, String updatedAttr, Pattern patterMatch, boolean isPathUsage) {
        updateDataAttributeUsage(nodeId, name, attr, updatedAttr, patterMatch, isPathUsage, null);
    }

    /**
     * With isPathUsage, nodeId carries a numeric metadata index: a non-numeric value throws
     * NumberFormatException and a negative one returns. The dataset usage whose group name matches
     * attr case-insensitively is replaced by a new one with updatedAttr as its group; without
     * isPathUsage, the node's dataset or a call-path data loop's callDataSet gets the same
     * treatment.
     */
    public void updateDataAttributeUsage(String nodeId, String name, String attr, String updatedAttr, Pattern patterMatch, boolean isPathUsage, String dataLoopNodeId) {
        if(isPathUsage){
            Map<String, PathData> pathNamesMap = this.getPathNamesMap();
            Integer pathIndex = Integer.parseInt(nodeId);
            if(pathIndex<0)return;
            if(pathNamesMap==null || pathNamesMap.isEmpty())return;
            Collection<PathData> pathNamesValues =pathNamesMap.values();
            int pIndex = 0;
            for(PathData pathData : pathNamesValues){
                if(pIndex == pathIndex) {
                    if(pathData.getDataSet() != null && attr.equalsIgnoreCase(pathData.getDataSet().getGroupName())) {
                        DataSetUsage dataSetUsage = new DataSetUsage(pathData.getDataSet().getName(), updatedAttr);
                        pathData.setDataSet(dataSetUsage);
                        break;
                    }
                }
                pIndex++;
            }
            return;
        }
        Node node=nodesMap.get(nodeId);
        if(dataLoopNodeId==null){
            if(node != null && node.getDataSet()!=null && attr.equalsIgnoreCase(node.getDataSet().getGroupName())) {
                DataSetUsage dataSetUsage = new DataSetUsage(node.getDataSet().getName(), updatedAttr);
                node.setDataSet(dataSetUsage);
            }
        }else if(node!= null && node.isCallPath()){
            CallPathData callPathData= node.getCallPathData();
            Map<String, Map<String, DataSetUsage>> dsParam =callPathData.getDataSetPathParam();
            DataSetUsage ds = dsParam.get(dataLoopNodeId).get("callDataSet");
            if (attr.equalsIgnoreCase(ds.getGroupName())) {
                DataSetUsage dataSetUsage = new DataSetUsage( ds.getName(), updatedAttr);
                dsParam.get(dataLoopNodeId).put("callDataSet", dataSetUsage);
            }
        }
    }

    /**
     * Builds one usage record per matched node and needs the artifact to be set.
     */
    @Override
    public List<ArtifactUsage> getArtifactUsage(String searchWord, boolean isExactWord, Pattern patternMatch) {
        List<ArtifactUsage> list =new ArrayList<>();
        List<Node> actionNodes = getMatchedNodes(searchWord,isExactWord,patternMatch);
        for(Node node : actionNodes){
            ArtifactUsage artifactUsage = new ArtifactUsage(String.valueOf(artifact.getId()),artifact.getName(),
                    artifact.getTypeName(),node.id(),node.content());
            list.add(artifactUsage);
        }
        return list;
    }

    @Override
    public List<ArtifactUsage> getAttributeUsage(Pattern patternMatch) {
        List<ArtifactUsage> list =new ArrayList<>();
        List<Node> actionNodes = getMatchedAttributeNodes(patternMatch);
        for(Node node : actionNodes){
            ArtifactUsage artifactUsage = new ArtifactUsage(String.valueOf(artifact.getId()),artifact.getName(),
                    artifact.getTypeName(),node.id(),node.content());
            list.add(artifactUsage);
        }
        return list;
    }

    public Map<String, PathData> getPathNames() {
        return pathNamesMap;
    }

    @Override
    public List<ArtifactUsage> getAccessorUsage(String artifactId, String artifactName,String attrId, String accId, boolean isScreen) {
        return null;
    }

    @Override
    public String getArtifactName() {
        return artifact.getName();
    }

    @Override
    public ArtifactType getArtifactType() {
        return ArtifactType.FLOWCHART;
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    private void setTags(NativeObject nObj) {
        Object o = nObj.get("tags");
        if(o != null)   tags = (String) o;
    }

    private void setFlowChartUID(NativeObject nObj) {
        Object o = nObj.get("flowChartUID");
        if(o != null)   flowChartUID = (String) o;
    }

    /**
     * Appends each UID to the existing list in array order.
     */
    private void setPathExecutionOrder(NativeObject nObj) {
        Object o = nObj.get("pathExecutionOrder");
        if(o != null) {
            NativeArray arr = (NativeArray)o;
            for (Object pathUID : arr) {
                pathExecutionOrder.add((String) pathUID);
            }
        }
    }

    public List<String> getPathExecutionOrder() {
        return pathExecutionOrder;
    }

    public String getFlowChartUID() {
        return flowChartUID;
    }

    public void setFlowChartUID(String flowChartUID) {
        this.flowChartUID = flowChartUID;
    }

    public Map<String, CallBack> getCallBacks() {
        return callBacks;
    }

    /**
     * Finds the first metadata entry with this path UID and returns null when none matches. When
     * its name is blank, it builds one from the first key node's text plus the last path sub-label
     * after it; e.g. key [L, N, S] with L text Login and sub-label S text Retry gives Login -
     * Retry.
     */
    public String getPathNameByPathUID(String  pathUID){
        PathData pathData = getPathNames().values().stream()
                .filter(curPathData -> curPathData.getDependsPathUID() != null
                        && curPathData.getDependsPathUID().equals(pathUID)).findFirst().orElse(null);
        String pathName = null;
        if(pathData != null){
            pathName = pathData.getPathName();
            if(Utils.isBlankOrNull(pathName)){
                String [] arr = pathData.getPathKey();
                pathName = this.nodesMap.get(arr[0]).text();
                String lastSubLabel = "";
                // Scans backwards and stops before index 0, so the first node never counts as its
                // own sub-label.
                for(int i = arr.length-1; i > 0; i-- ){
                    Node pathNode = this.nodesMap.get(arr[i]);
                    if(pathNode.isPathSubLabel()) {
                        lastSubLabel = pathNode.text();
                        break;
                    }
                }
                if (!lastSubLabel.isEmpty())
                    pathName = pathName + " - "+ lastSubLabel;
            }
        }
        return pathName;
    }

    public boolean isHasConditions() {
        return hasConditions;
    }

    public boolean isHasCallPaths() {
        return hasCallPaths;
    }

    public List<Node> getAccessibleNodes() {
        return accessibleNodes;
    }

    /**
     * Maps each non-blank depends path UID of a non-dummy path to its suite script name; a later
     * path with the same UID overwrites an earlier one.
     */
    public void setDependsPathUIDMap() {
        Map<String, String> map = new HashMap<>();
        if (allPaths == null) {
            setPaths();
        }
        List<SimplePath> paths = this.getAllPaths();
        for (SimplePath path: paths) {
            if (path.isDummy()) continue;
            String pathSuiteName = path.getSuiteScriptName(this.getPathName(path));
            String dependsPathUID = this.getDependsPathUID(path);
            if (!Utils.isBlankOrNull(dependsPathUID))  map.put(dependsPathUID, pathSuiteName);
        }
        dependsPathUIDMap = map;
    }

    /**
     * Computed once on demand; later path changes do not refresh it unless setDependsPathUIDMap is
     * called again.
     */
    public Map<String, String> getDependsPathUIDMap() {
        if(dependsPathUIDMap==null) setDependsPathUIDMap();
        return dependsPathUIDMap;
    }

}
