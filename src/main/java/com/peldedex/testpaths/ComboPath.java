/*
 * Builds test scenarios by chaining flowchart paths. A combo starts from one SimplePath whose
 * conditions are open. proceed then searches depth first for entities in its ObjectStore, or for
 * other paths whose end states can supply them, until every condition holds and conclude applies
 * the end state. Each branch of the search works on a getCopy clone with its own store, entity-id
 * map, traversal counts and toggle maps, while the proceed counter, the finder and its caches are
 * shared by all clones. A combo needs setTraversalData before proceed, and toJSON writes the keys
 * that load reads back.
 */
package com.peldedex.testpaths;

import com.peldedex.testpaths.scripts.ScriptGenerator;
import com.veltenia.webapp.model.Artifact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;

public class ComboPath implements JSONSerializable {

    /**
     * Combos whose end states this one builds on; getPaths lists their paths before this.path.
     */
    private List<ComboPath> subComboPaths = new ArrayList<>();
    private SimplePath path;
    /**
     * Conditions still open, in insertion order; proceed narrows it and conclude reads it to seed
     * new entities and global immutables.
     */
    private Set<ParsedCondition> unsatisfied = new LinkedHashSet<>();
    private ObjectStore objectStore = null;
    /**
     * Maps each entity name to an id in objectStore; getCurrentEntities resolves names through
     * this map, so a name counts as bound only when it is in here.
     */
    private Map<String, Integer> currentEntityIds = new HashMap<>();

    private int proceedDepth = 0;
    /**
     * Use count per path, bounded by getMaxPathRepititionsPerComboPath when picking further paths.
     */
    private Map<Integer, Integer> traversed; // SimplePath ids
    /**
     * One counter shared by every clone of a search, so the per-search limit in proceed covers the
     * whole tree and not one branch.
     */
    private AtomicInteger totalProceedCount;
    /**
     * comboPathId is drawn from the finder for each instance and clone, while origComboPathId
     * keeps the id of the combo a clone came from.
     */
    private int comboPathId=0;
    private int origComboPathId=0;
    private ComboPathFinder comboPathFinder;
    private StringBuilder trace = new StringBuilder();
    public static boolean ENABLE_TRACE = false;
    /**
     * Last required value per boolean condition text and how often it has flipped, checked by
     * isWithinToggleLimit.
     */
    private Map<String, Boolean> toggleValues;
    private Map<String, Integer> toggleCounts;
    private FlowChartSettings settings;
    private String finalId;
    private Artifact artifact;

    private ComboPath() {
    }

    /**
     * Parses the text with Utils.parseJSON and expects a JSON object at the top level, as toJSON
     * produces.
     */
    public ComboPath(String json, List<SimplePath> allFlowChartPaths) {
        this((NativeObject) Utils.parseJSON(json), allFlowChartPaths);
    }

    /**
     * Indexes the paths by getIndexAdjustedId, the same id toJSON writes as pathId; when two paths
     * share an id, the later one in the list wins.
     */
    public ComboPath(NativeObject nObj, List<SimplePath> allFlowChartPaths) {
        Map<Integer, SimplePath> pathByIdMap = new HashMap<>();
        for (SimplePath path : allFlowChartPaths) {
            pathByIdMap.put(path.getIndexAdjustedId(), path);
        }
        load(nObj,pathByIdMap);
    }

    public ComboPath(NativeObject nObj, Map<Integer, SimplePath> pathByIdMap) {
        load(nObj,pathByIdMap);
    }

    /**
     * The path's own conditions enter unsatisfied first and unknownList is appended after them; a
     * duplicate condition is kept once by the LinkedHashSet. A null store or id map gives an empty
     * one, so a new combo may start with nothing bound.
     */
    public ComboPath(SimplePath path, List<ParsedCondition> unknownList, ObjectStore objectStore,
                     Map<String, Integer> currentEntityIds, ComboPathFinder comboPathFinder) {
        this.path = path;
        this.comboPathFinder = comboPathFinder;
        this.settings = comboPathFinder.getSettings();
        this.comboPathId = comboPathFinder.getNextComboPathId();
        this.origComboPathId = this.comboPathId;
        separateAndSetConditions();
        if (unknownList != null) {
            this.unsatisfied.addAll(unknownList);
        }
        if (currentEntityIds != null) {
            this.currentEntityIds = new HashMap<>(currentEntityIds);
        } else {
            this.currentEntityIds = new HashMap<>();
        }
        if (objectStore != null) {
            this.objectStore = objectStore.getCopy();
        } else {
            this.objectStore = new ObjectStore();
        }
    }

    private void separateAndSetConditions() {
        for (ParsedCondition condition : this.path.conditions()) {
            this.unsatisfied.add(condition);
        }
    }

    /**
     * Counts one more use of this.path, keyed by pathId(); a first use stores 1.
     */
    private void addToTraversed() {
        if (!this.traversed.containsKey(this.path.pathId())) {
            this.traversed.put(this.path.pathId(), 1);
        } else {
            this.traversed.put(this.path.pathId(), this.traversed.get(this.path.pathId()) + 1);
        }
    }

    /**
     * Updates the current combo path with possible entities. If conclusion
     * reached then adds the final combo path to allComboPaths.
     * 
     * @param allComboPaths
     *            all the combo paths that lead to conclusion will be added to this
     *            list
     * @return true if first combo path found, false otherwise
     */
    @SuppressWarnings("null")
    boolean proceed(List<ComboPath> allComboPaths, boolean isFirstTime) {
        // Depth grows on each call of this instance and clone; a clone starts from its parent's
        // depth, so the limit bounds the length of a branch.
        this.proceedDepth++;

        if (this.proceedDepth > this.settings.getMaxProceedDepth()) {
            return false;
        }
        // getAndIncrement returns the count before this call. With a limit of 100, call 102
        // throws, and the catch blocks below rethrow any message containing "Too long" so the
        // whole search stops.
        int totalCount = this.totalProceedCount.getAndIncrement();
        if (totalCount > this.settings.getMaxProceedsPerPath()) {
            throw new RuntimeException("Too long!");
        }

        int proceedsInThisDepth = 0;
        Set<ParsedCondition> newUnsatisfied = getUnsatisfiedConditions(this.unsatisfied);
        // An empty set means every condition holds or is one that conclude can meet by creating
        // entities. this.unsatisfied is not replaced here, so conclude and
        // updateGlobalWithValuesOfNewImmutables still see those remaining conditions.
        if (newUnsatisfied.size() == 0) {
            try {
                conclude();
                allComboPaths.add(this);
                return true;
            } catch (Exception e) {
                // Any failure while concluding, such as a non-Integer incrementor value, drops
                // this branch without adding it.
                return false;
            }
        }
        // If evaluation closed no condition, a clone gives up, since it would repeat its parent's
        // search; only the first call may go on with an unchanged set.
        if (this.unsatisfied.size() == newUnsatisfied.size()) {
            if (!isFirstTime) {
                System.out.println("No change!");
                return false;
            }
        } else {
            this.unsatisfied = newUnsatisfied;
        }
        if (!isWithinToggleLimit(this.unsatisfied)) {
            return false;
        }

        // Groups come in the order set by getSortedMap, so groups with more conditions are tried
        // first and a lone global group last.
        Map<List<String>, Set<ParsedCondition>> groupedConditions = groupConditionsByEntityName(this.unsatisfied);
        for (List<String> entityGroup : groupedConditions.keySet()) {
            List<ParsedCondition> eConditions = new ArrayList<>(groupedConditions.get(entityGroup));

            // First check if objects in object store can match
            List<Map<String, Entity>> result = this.objectStore.find(entityGroup, eConditions, this.path.endState());
            if (result != null) {
                // Each match from the store is tried on its own clone, so binding its objects does
                // not change this combo or the other candidates.
                for (Map<String, Entity> groupedObjects : result) {
                    ComboPath cpCopy =getCopy();
                    try {
                        cpCopy.updateAfterObjectFind(groupedObjects);
                        boolean isAdded = cpCopy.proceed(allComboPaths, false);
                        if (isAdded) {
                            // A success here only ends the loop over stored matches; the search
                            // then still goes on to new paths for this group.
                            break;
                        }
                        int maxPerDepth = this.proceedDepth == 1 ? this.settings.getMaxProceedsForFirstDepth()
                                : this.settings.getMaxProceedsPerDepth();
                        maxPerDepth *= groupedConditions.size();
                        // One counter covers both loops and all groups. With a limit of 2 and one
                        // group, counts 0, 1 and 2 pass, and the fourth failed attempt returns
                        // false.
                        if (proceedsInThisDepth++ > maxPerDepth) {
                            return false;
                        }
                    } catch (RuntimeException e) {
                        if (e.getMessage() != null && e.getMessage().contains("Too long")) {
                            throw e;
                        }
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // Find new combo paths for unmatched conditions.
            List<ComboPath> cps = findComboPathsForConditions(eConditions, entityGroup);
            if (cps == null) {
                continue;
            }
            for (ComboPath subCp : cps) {
                try {
                    // addComboPath clones this combo with the sub combo attached and its store and
                    // entity ids taken over for the group's names.
                    ComboPath cpCopy = this.addComboPath(subCp, entityGroup);
                    boolean isAdded = cpCopy.proceed(allComboPaths, false);

                    if (isAdded) {
                        // Unlike the store loop, a success through a new path ends this call at
                        // once.
                        return true;
                    }
                    int maxPerDepth = this.proceedDepth == 1 ? this.settings.getMaxProceedsForFirstDepth()
                            : this.settings.getMaxProceedsPerDepth();
                    maxPerDepth *= groupedConditions.size();
                    if (proceedsInThisDepth++ > maxPerDepth) {
                        return false;
                    }
                } catch (RuntimeException e) {
                    if (e.getMessage() != null && e.getMessage().contains("Too long")) {
                        throw e;
                    }
                    e.printStackTrace();
                } catch (Exception e) {
                }
            }
        }
        return false;
    }

    /**
     * Runs after every open condition is met or can be met by creating entities, and applies
     * this.path's end state to the bound and new entities.
     */
    private void conclude() throws Exception {
        Map<String, Entity> currentEntities = getCurrentEntities();

        // 1. Create objects for end entities that are not found yet
        Map<String, Map<String, Object>> endState = this.path.endState();
        for (Map.Entry<String, Map<String, Object>> entry : endState.entrySet()) {
            String entityName = entry.getKey();
            // An end-state name with no id yet gets a fresh entity, seeded from the open
            // conditions by createNewEntity.
            if (!this.currentEntityIds.containsKey(entityName)) {
                Entity entity = createNewEntity(entityName);
                if (entity != null) {
                    currentEntities.put(entityName, entity);
                }
            }
        }
        for (ParsedCondition condition : this.path.conditions()) {
            // A not-exists condition is met by making the entity here when no entity of that name
            // is bound or was just created.
            if (condition.isNotExistsCheck()) {
                String entityName = condition.getLhsEntityName();
                if (!currentEntities.containsKey(entityName)) {
                    Entity entity = createNewEntity(entityName);
                    if (entity != null) {
                        currentEntities.put(entityName, entity);
                    }
                }
            }
        }

        // 2. Update object properties with end values
        for (String entityName : currentEntities.keySet()) {
            Entity entity = currentEntities.get(entityName);

            if (endState.containsKey(entityName)) {

                // Update the entity with endState values
                Map<String, Object> entityEndState = endState.get(entityName);
                entity.update(entityEndState);
            }

            // 3. Add new entities to object store
            if (entity.isNew()) {
                // Ids are issued per type, with the index stripped from the name by getEntityNoIx.
                String entityType = Expression.getEntityNoIx(entityName);
                entity.setId(this.objectStore.getNextId(entityType));
                this.objectStore.addNewEntity(entityType, entity);
                this.currentEntityIds.put(entityName, entity.id());
            }

            // 4. Update incrementors
            for (Expression incrementor : this.path.incrementors()) {
                // Incrementors run on every bound entity named on their left side, not only on new
                // ones. A missing value counts as 0, so with value 3, rhs 2 and operator '-' the
                // property becomes 1.
                if (incrementor.getLhsEntityName().equals(entityName)) {
                    String propName = incrementor.getLhsPropertyName();
                    Object curValue = entity.getProperty(propName);
                    if (curValue == null) {
                        curValue = 0;
                    }
                    entity.setProperty(propName, increment((Integer) curValue, ((Integer) incrementor.rhs().value()),
                            incrementor.getOperator()));
                }
            }
        }
        // Global immutables and related ids are set last, after all entities have their ids.
        updateGlobalWithValuesOfNewImmutables();
        updateRelatedEntities(currentEntities);
    }

    private void updateGlobalWithValuesOfNewImmutables() {
        // The global entity is looked up as id 0 of type "global".
        Entity global = this.objectStore.getEntity("global", 0); // only one
                                                                 // global
                                                                 // exists
        if (this.unsatisfied != null) {
            for (ParsedCondition pCond : this.unsatisfied) {
                // Only global conditions on immutable properties copy their matching value into
                // the global entity.
                if (pCond.getLhsEntityName().equals("global") && pCond.hasImmutable(this.comboPathFinder.getEntityDefs())) {
                    global.setProperty(pCond.getLhsPropertyName(), pCond.getMatchingValue());
                }
            }
        }
    }

    private Entity createNewEntity(String entityName) {
        Entity entity = null;
        // Names that start with "global" also get the global entity definition applied.
        if (entityName.startsWith("global")) {
            entity = ObjectStore.getNewObject("global", new ArrayList<>(this.unsatisfied));
            ObjectStore.populateNewGlobalObject(entity, this.comboPathFinder.getEntityDef("global"));
        } else {
            entity = ObjectStore.getNewObject(entityName, new ArrayList<>(this.unsatisfied));
        }
        return entity;
    }

    /**
     * Supports '+' and '-'; any other operator yields 0.
     */
    private Object increment(Integer x, Integer y, char operator) {
        if (operator == '+') {
            return x + y;
        } else if (operator == '-') {
            return x - y;
        }
        return 0;
    }

    private void updateRelatedEntities(Map<String, Entity> currentEntities) {
        // Each entity resolves its related ids against the full name-to-entity map, so every name
        // must already be bound.
        for (Entity entity : currentEntities.values()) {
            entity.updateRelatedIds(currentEntities);
        }
    }

    /**
     * Iterates through conditions and gets unsatisfied conditions.
     * 
     * @param oldConditions
     *            conditions for which eval to be done
     * @return unsatisfied conditions
     */
    private Set<ParsedCondition> getUnsatisfiedConditions(Set<ParsedCondition> oldConditions) {
        Set<ParsedCondition> newUnsatisfied = new LinkedHashSet<>();
        Map<String, Entity> currentEntities = getCurrentEntities();
        int notExistsCount = 0;
        for (ParsedCondition condition : oldConditions) {
            // A TRUE result closes a condition; FALSE and null both keep it open.
            Boolean bool = condition.isSatisfiedByEntities(currentEntities);
            if (!Boolean.TRUE.equals(bool)) {
                newUnsatisfied.add(condition);
                if (bool == null) {
                    // A null result is counted when the condition is a not-exists check or has an
                    // immutable property, or, while no global entity exists yet, when it checks a
                    // global default value.
                    if (condition.isNotExistsCheck()
                            || condition.hasImmutable(this.comboPathFinder.getEntityDefs())) {
                        notExistsCount++;
                    } else {
                        if (condition.getLhsEntityType().equals("global") && this.objectStore.getEntity("global", 0) == null) {
                            if (condition.isGlobalDefaultValueCheck()) {
                                notExistsCount++;
                            }
                        }
                    }
                }
            }
        }
        // The set is cleared only when every open condition was counted. With three open and two
        // counted it is returned as is; with two open, both null not-exists checks, it comes back
        // empty. An empty input also comes back empty.
        if (notExistsCount == newUnsatisfied.size())
            newUnsatisfied.clear();
        return newUnsatisfied;
    }

    public Map<String, Entity> getCurrentEntities() {
        // A new map on each call, so adding keys to it binds nothing; only currentEntityIds does.
        HashMap<String, Entity> map = new HashMap<>();
        for (String eName : this.currentEntityIds.keySet()) {
            String entityType = Expression.getEntityNoIx(eName);
            Integer id = this.currentEntityIds.get(eName);
            map.put(eName, this.objectStore.getEntity(entityType, id));
        }
        return map;
    }

    @SuppressWarnings({ "unused", "unchecked", "rawtypes" })
    private Entity xgetNewObject(String entityName, List<ParsedCondition> eConditions) {
        String entityType = Expression.getEntityNoIx(entityName);
        Entity entity = new Entity();
        entity.setEntityType(entityType);
        Map<String, PropertyDef> entityDef = (Map) this.comboPathFinder.getEntityDefs().get(entityType);
        for (String propName : entityDef.keySet()) {
            Object propValue = null;
            PropertyDef propDef = entityDef.get(propName);
            if (propDef.isMutable()) {
                String propType = propDef.type();
                if (propType.equals("boolean")) {
                    propValue = false;
                } else if (propType.equals("number")) {
                    propValue = 0;
                }
            }
            entity.setProperty(propName, propValue);
        }

        for (ParsedCondition parsedCondition : eConditions) {
            if (!parsedCondition.getLhsEntityName().equals(entityName)) {
                continue;
            }
            entity.setProperty(parsedCondition.getLhsPropertyName(), parsedCondition.getMatchingValue());
        }

        return entity;
    }

    private void updateAfterObjectFind(Map<String, Entity> groupedObjects) throws Exception {
        // Binds each name to the found object's id and adds the object to this store, so the
        // combo's entities come from its own store.
        for (Map.Entry<String, Entity> entry : groupedObjects.entrySet()) {
            String entityName = entry.getKey();
            Entity entityObj = entry.getValue();

            this.currentEntityIds.put(entityName, entityObj.id());
            this.objectStore.addNewEntity(Expression.getEntityNoIx(entityName), entityObj);
        }

        // Related ids are updated after every name in the group is bound, so links between group
        // members resolve.
        updateRelatedEntities(getCurrentEntities());
    }

    private List<ComboPath> findComboPathsForConditionsCached(List<ParsedCondition> eConditions,
            List<String> entityGroup) {
        // The key is built from the toString forms of the conditions, group, store, traversal
        // counts and entity ids, so equal text hits the same entry.
        String key = eConditions + " " + entityGroup + " " + this.objectStore + " " + this.traversed + " "
                + this.currentEntityIds;
        Map<String, List<ComboPath>> comboPathsCache = this.comboPathFinder.getComboPathsCache();
        // The cache belongs to the finder and is shared, so checking and filling happen under one
        // lock. A failed lookup is stored as null and returned as null from then on.
        synchronized (comboPathsCache) {
            if (!comboPathsCache.containsKey(key)) {
                List<ComboPath> cps = null;
                try {
                    cps = findComboPathsForConditions(eConditions, entityGroup);
                } catch (Exception e) {
                }
                comboPathsCache.put(key, cps);
            }
            return comboPathsCache.get(key);
        }
    }

    private List<ComboPath> findComboPathsForConditions(List<ParsedCondition> eConditions, List<String> entityGroup) {
        // Only ids of the group's names go to the sub search, plus global at 0 when this combo has
        // bound it.
        Map<String, Integer> newCurrentEntityIds = new HashMap<>();
        for (String entityName : entityGroup) {
            if (this.currentEntityIds.containsKey(entityName)) {
                newCurrentEntityIds.put(entityName, this.currentEntityIds.get(entityName));
            }
        }
        if (this.currentEntityIds.containsKey("global")) {
            newCurrentEntityIds.put("global", 0);
        }
        List<ComboPath> allCps = new ArrayList<>();
        Map<SimplePath, ConditionGroup> paths = getTopMatchingPathsCached(eConditions);
        int counter = 0;
        for (Map.Entry<SimplePath, ConditionGroup> entry : paths.entrySet()) {
            SimplePath simplePath = entry.getKey();
            int incrementAdjustedId = simplePath.getIncrementAdjustedId();
            // A path whose count has reached the limit is skipped. With a limit of 2, a path
            // already used twice is not tried again.
            if (this.traversed.containsKey(incrementAdjustedId)
                    && this.traversed.get(incrementAdjustedId) > this.settings.getMaxPathRepititionsPerComboPath() - 1) {
                continue;
            }
            // Only paths not skipped are counted, and the check sees the count before increment,
            // so at most getMaxMatchingPaths() + 1 paths are searched.
            if (counter++ > this.settings.getMaxMatchingPaths()) {
                break;
            }
            List<ParsedCondition> unknownConditions = entry.getValue().getUnknownList();
            try {
                // A path whose search throws adds nothing and the others are still tried.
                List<ComboPath> cps = this.comboPathFinder.findComboPathsForPath(simplePath, unknownConditions,
                        this.objectStore, newCurrentEntityIds, this.traversed, this.proceedDepth, this.totalProceedCount,
                        this.toggleValues, this.toggleCounts);
                allCps.addAll(cps);
            } catch (Exception e) {
            }
        }

        // Fewest simple paths first. Collections.sort is stable, so ties keep the score order of
        // the matching paths.
        Collections.sort(allCps, new Comparator<ComboPath>() {

            public int compare(ComboPath cp1, ComboPath cp2) {
                return cp1.getPaths().size() - cp2.getPaths().size();
            }
        });
        return allCps;
    }

    /**
     * Scans the finder's paths for a match on both UIDs and returns null when none matches.
     */
    public SimplePath getPathForCallPath(String flowChartUID, String pathUID) {
        for (SimplePath curPath : this.comboPathFinder.getPaths()) {
            if (pathUID.equals(curPath.getPathUID())
                    && flowChartUID.equals(curPath.getFlowChartUID())) {
                return curPath;
            }
        }
        return null;
    }

    private boolean isWithinToggleLimit(Set<ParsedCondition> eConditions) {
        for (ParsedCondition cn : eConditions) {
            // Only boolean comparisons are tracked, keyed by the left side's text.
            if ("boolean".equals(cn.getComparisonType())) {
                String lhs = cn.lhs().toString();
                Boolean matchingValue = (Boolean) cn.getMatchingValue();
                if (this.toggleValues.containsKey(lhs)) {
                    // Example with getMaxToggles 2: the first value sets count 1. Flips raise it
                    // to 2 and then 3. The next flip finds 3 > 2 and fails. Updates made before a
                    // failing condition stay in these maps.
                    if (this.toggleValues.get(lhs) != matchingValue) {
                        Integer oldCount = this.toggleCounts.get(lhs);
                        if (oldCount > this.settings.getMaxToggles()) {
                            return false;
                        }
                        this.toggleValues.put(lhs, matchingValue);
                        this.toggleCounts.put(lhs, oldCount + 1);
                    }
                } else {
                    this.toggleValues.put(lhs, matchingValue);
                    this.toggleCounts.put(lhs, 1);
                }
            }
        }
        return true;
    }

    private Map<List<String>, Set<ParsedCondition>> groupConditionsByEntityName(Set<ParsedCondition> conditions) {
        Map<String, Set<ParsedCondition>> entityNameConditionsMap = new HashMap<>();
        Grouper grouper = new Grouper();
        for (ParsedCondition cn : conditions) {
            // Each condition is indexed under every entity name it mentions, so a group's set
            // below gathers conditions from all of its names.
            String lhsName = cn.getLhsEntityName();
            if (lhsName != null) {
                grouper.add(lhsName);
                if (!entityNameConditionsMap.containsKey(lhsName)) {
                    entityNameConditionsMap.put(lhsName, new HashSet<ParsedCondition>());
                }
                entityNameConditionsMap.get(lhsName).add(cn);
            }
            String rhsName = cn.getRhsEntityName();
            if (!cn.rhs().isNull() && rhsName != null) {
                // An id comparison passes the rhs name to the grouper alone. Other comparisons
                // pass both names in one call.
                if (cn.isIdComparison()) {
                    grouper.add(rhsName);
                } else {
                    grouper.add(lhsName, rhsName);
                }
                if (!entityNameConditionsMap.containsKey(rhsName)) {
                    entityNameConditionsMap.put(rhsName, new HashSet<ParsedCondition>());
                }
                entityNameConditionsMap.get(rhsName).add(cn);
            }
        }
        Map<List<String>, Set<ParsedCondition>> groupedMap = new HashMap<>();
        // A group's set is the union of its names' condition sets; a condition mentioning two
        // names of the group is kept once.
        for (int i = 0; i < grouper.getGroupsCount(); i++) {
            List<String> group = grouper.getGroup(i);
            if (!groupedMap.containsKey(group)) {
                groupedMap.put(group, new HashSet<ParsedCondition>());
            }
            for (String entityName : group) {
                groupedMap.get(group).addAll(entityNameConditionsMap.get(entityName));
            }
        }
        return getSortedMap(groupedMap);
    }

    private Map<List<String>, Set<ParsedCondition>> getSortedMap(Map<List<String>, Set<ParsedCondition>> groupedMap) {
        List<Map.Entry<List<String>, Set<ParsedCondition>>> list = new ArrayList<>(groupedMap.entrySet());
        Collections.sort(list, new Comparator<Map.Entry<List<String>, Set<ParsedCondition>>>() {
            public int compare(Map.Entry<List<String>, Set<ParsedCondition>> o1,
                    Map.Entry<List<String>, Set<ParsedCondition>> o2) {
                List<String> firstKey = o1.getKey();
                List<String> secondKey = o2.getKey();
                // A group that is just "global" sorts after the others when it is the first
                // argument.
                if (firstKey.size() == 1 && firstKey.get(0).equals("global")) {
                    return 1;
                }
                // More conditions come first. On a tie the group with more names wins. Example: A
                // has one name and 3 conditions, B has two names and 3 conditions, so B comes
                // before A.
                int numConditions = o2.getValue().size() - o1.getValue().size();
                if (numConditions == 0) {
                    numConditions = secondKey.size() - firstKey.size();
                }
                return numConditions;
            }
        });
        // The LinkedHashMap keeps the sorted order for proceed's loop.
        Map<List<String>, Set<ParsedCondition>> orderedMap = new LinkedHashMap<>();
        for (Map.Entry<List<String>, Set<ParsedCondition>> entry : list) {
            orderedMap.put(entry.getKey(), entry.getValue());
        }
        return orderedMap;
    }

    public ComboPath addComboPath(ComboPath subComboPath, List<String> entityGroup) throws Exception {
        // Builds on a clone so this combo stays usable for the next candidate in proceed.
        ComboPath copy = getCopy();
        // Dummy paths are not kept as sub combo paths
        if (!subComboPath.path.isDummy()) {
            copy.subComboPaths.add(subComboPath);
        }

        // Traversal counts come from this combo, while depth and store come from the sub combo,
        // whose store already holds the entities its conclusion made.
        copy.traversed = new HashMap<>(this.traversed);
        copy.proceedDepth = subComboPath.proceedDepth;
        copy.objectStore = subComboPath.objectStore.getCopy();

        // Global is bound as id 0 here when no id for it exists yet.
        if (!copy.currentEntityIds.containsKey("global")) {
            copy.currentEntityIds.put("global", 0);
        }
        // Only the group's names take the sub combo's ids; a group name the sub combo did not bind
        // is mapped to null.
        copy.updateCurrentEntityIds(entityGroup, subComboPath.currentEntityIds);
        copy.updateRelatedEntities(getCurrentEntities());
        copy.toggleCounts = new HashMap<>(this.toggleCounts);
        copy.toggleValues = new HashMap<>(this.toggleValues);
        // The sub combo's trace lines are appended after this combo's own.
        copy.trace.append(subComboPath.trace);
        return copy;
    }

    private void updateCurrentEntityIds(List<String> entityGroup, Map<String, Integer> cpCurrentEntityIds) {
        for (String entityName : entityGroup) {
            Integer entityId = cpCurrentEntityIds.get(entityName);
            this.currentEntityIds.put(entityName, entityId);
        }
    }

    private ComboPath getCopy() {
        // Maps, sets and lists are copied into new containers while their elements are shared. The
        // path, proceed counter, finder and settings are shared outright. The clone gets a new
        // comboPathId and keeps origComboPathId.
        ComboPath copy = new ComboPath();
        copy.origComboPathId = this.origComboPathId;
        copy.comboPathId = this.comboPathFinder.getNextComboPathId();
        copy.subComboPaths = new ArrayList<>(this.subComboPaths);
        copy.objectStore = this.objectStore.getCopy();
        copy.path = this.path;
        copy.unsatisfied = new LinkedHashSet<>(this.unsatisfied);
        copy.currentEntityIds = new HashMap<>(this.currentEntityIds);
        copy.proceedDepth = this.proceedDepth;
        copy.traversed = new HashMap<>(this.traversed);
        copy.totalProceedCount = this.totalProceedCount;
        copy.toggleCounts = new HashMap<>(this.toggleCounts);
        copy.toggleValues = new HashMap<>(this.toggleValues);
        copy.comboPathFinder = this.comboPathFinder;
        copy.settings = this.settings;
        copy.trace = new StringBuilder(this.trace);
        return copy;
    }

    private Map<SimplePath, ConditionGroup> getTopMatchingPathsCached(List<ParsedCondition> initialConditions) {
        // The key is the list's toString, so two lists with the same text share one entry in the
        // finder's cache.
        String key = initialConditions.toString();
        Map<String, Map<SimplePath, ConditionGroup>> matchingPathsCache = this.comboPathFinder.getMatchingPathsCache();
        if (!matchingPathsCache.containsKey(key)) {
            // putIfAbsent keeps the first stored result when another thread filled the key after
            // the check.
            matchingPathsCache.putIfAbsent(key, getTopMatchingPaths(initialConditions));

        }
        return matchingPathsCache.get(key);
    }

    /**
     * weights path based on entities, conditions and returns list of top
     * matching paths. Does not return adjusted path with not equals.
     *
     * @param initialConditions
     *            conditions to match against path
     * @return paths list of top matching paths
     */
    private Map<SimplePath, ConditionGroup> getTopMatchingPaths(List<ParsedCondition> initialConditions) {
        Map<SimplePath, ConditionGroup> scores = new LinkedHashMap<>();
        ArrayList<SimplePath> allPaths = this.comboPathFinder.getPaths();
        for (int i = 0; i < allPaths.size(); i++) {
            SimplePath simplePath = allPaths.get(i);
            // Paths that change nothing, are adjusted for id inequality, or use clashing entity
            // names for a shared type are skipped before scoring.
            if (simplePath.endState().size() == 0 || simplePath.isAdjustedForIdInequality()
                    || !areEntityNamesOK(initialConditions, simplePath.getEntityNames())) {
                continue;
            }
            // Only a positive score from ConditionGroup keeps the path as a candidate.
            ConditionGroup conditionGroup = new ConditionGroup(initialConditions, simplePath.endState(),
                    simplePath.conditions());
            int score = conditionGroup.score();

            if (score > 0) {
                scores.put(simplePath, conditionGroup);
            }
        }

        Map<SimplePath, ConditionGroup> topPaths = new LinkedHashMap<>();
        List<Map.Entry<SimplePath, ConditionGroup>> sortEntries = new ArrayList<>(scores.entrySet());
        Collections.sort(sortEntries, new Comparator<Map.Entry<SimplePath, ConditionGroup>>() {
            @Override
            public int compare(Map.Entry<SimplePath, ConditionGroup> first,
                    Map.Entry<SimplePath, ConditionGroup> second) {
                // Highest score first. The sort is stable, so equal scores keep the finder's path
                // order.
                return second.getValue().score() - first.getValue().score();
            }
        });
        for (Map.Entry<SimplePath, ConditionGroup> entry : sortEntries) {
            topPaths.put(entry.getKey(), entry.getValue());
        }
        return topPaths;
    }

    /**
     * determines if, for every entity type present in both, one set of entity
     * names contains the other. Returns true when no entity type is shared.
     *
     * @param eConditions
     *            intitial set of unknown conditions with entity names
     * @param pathEntityNames
     *            entity names for a path, by entity type
     * @return false if some shared entity type has name sets where neither
     *         contains the other
     */
    private boolean areEntityNamesOK(List<ParsedCondition> eConditions, Map<String, Set<String>> pathEntityNames) {
        // Example: the conditions use names a1 and a2 of type a. A path that uses only a1 passes,
        // since one set contains the other. A path that uses a3 fails.
        Map<String, Set<String>> pathConditionEntityMap = getEntityNamesIn(eConditions);
        for (String eType : pathConditionEntityMap.keySet()) {
            if (pathEntityNames.containsKey(eType)) {
                Set<String> conditionNames = pathConditionEntityMap.get(eType);
                Set<String> pathNames = pathEntityNames.get(eType);
                if (!conditionNames.containsAll(pathNames) && !pathNames.containsAll(conditionNames)) {
                    return false;
                }
            }
        }
        return true;
    }

    private Map<String, Set<String>> getEntityNamesIn(List<ParsedCondition> conditions) {
        Map<String, Set<String>> map = new HashMap<>();
        for (ParsedCondition cn : conditions) {
            // Only stub sides add names; a side that is not a stub leaves its entity type out of
            // the check.
            if (cn.lhs().isStub()) {
                String lhsEntityType =cn.getLhsEntityType();
                if (!map.containsKey(lhsEntityType)) {
                    map.put(lhsEntityType, new HashSet<String>());
                }
                map.get(lhsEntityType).add(cn.getLhsEntityName());
            }
            if (cn.rhs().isStub()) {
                String rhsEntityType =cn.getRhsEntityType();
                if (!map.containsKey(rhsEntityType)) {
                    map.put(rhsEntityType, new HashSet<String>());
                }
                map.get(rhsEntityType).add(cn.getRhsEntityName());
            }
        }
        return map;
    }

    public ArrayList<SimplePath> getPaths() {
        ArrayList<SimplePath> paths = new ArrayList<>();
        // Depth first: each sub combo's paths come before its own path, in order, so for a sub A
        // whose own sub is B the list is B, A, then this.path.
        for (ComboPath subCP : this.subComboPaths) {
            paths.addAll(subCP.getPaths());
        }
        paths.add(this.path);
        return paths;
    }

    public String getPathsAsString() {
        List<SimplePath> paths = getPaths();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < paths.size(); i++) {
            if (i != 0) {
                sb.append(",");
            }
            SimplePath path = paths.get(i);
            // Ids are joined by commas with no spaces, for example "4,7,2".
            sb.append(path.getIncrementAdjustedId());
        }
        return sb.toString();
    }

    public Set<String> getNavigations() {
        Set<String> navigations = new LinkedHashSet<>();
        ArrayList<SimplePath> paths = getPaths();
        // Screen tracking starts at "base". A path starting elsewhere adds a "@from,@to" jump, and
        // a non-null end screen becomes the new start. With paths X→Y then Y→Z, only "@base,@X" is
        // added between paths.
        String start = "base";
        for (SimplePath simplePath : paths) {
            String pathStartScreen = simplePath.getStartScreen();
            if (pathStartScreen != null && !start.equals(pathStartScreen)) {
                navigations.add("@" + start + ",@" + pathStartScreen);
            }
            navigations.addAll(simplePath.getNavigations());
            String pathEndScreen = simplePath.getEndScreen();
            if (pathEndScreen != null) {
                start = pathEndScreen;
            }
        }
        return navigations;
    }

    public Set<String> getScreens() {
        Set<String> screens = new LinkedHashSet<>();
        // "base" always comes first. Later screens keep first-seen order with duplicates dropped.
        screens.add("base");
        ArrayList<SimplePath> paths = getPaths();
        for (SimplePath simplePath : paths) {
            screens.addAll(simplePath.getScreens());
        }
        return screens;
    }

    private void log(Object... objects) {
        // Lines go into this combo's trace only while ENABLE_TRACE is set. Id 12 at depth 3 gives
        // "12   3 " followed by each object and a space.
        if (ENABLE_TRACE) {
            StringBuilder sb = new StringBuilder();
            sb.append(this.comboPathId);
            if (this.proceedDepth > 0) {
                for (int i = 0; i < this.proceedDepth; i++) {
                    sb.append(" ");
                }
                sb.append(this.proceedDepth);
                sb.append(" ");
            }
            for (Object object : objects) {
                sb.append(object);
                sb.append(" ");
            }
            this.trace.append(sb);
            this.trace.append("\n");
        }
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Each sub combo's text is wrapped as "{cp:...}, " before this path's text, which is
        // prefixed by ", ".
        for (ComboPath cp : this.subComboPaths) {
            sb.append("{cp:");
            sb.append(cp.toString());
            sb.append("}, ");
        }
        sb.append(", " + this.path.toString());
        return sb.toString();
    }

    public String toJSON() {
        HashMap<String, Object> map = new HashMap<>();
        // The keys finalId, comboPathId, origComboPathId, pathId, subComboPaths, currentEntityIds
        // and objectStore are the ones load reads. The path, screens and keyword data are written
        // only for readers of the JSON.
        map.put("finalId", this.finalId);
        map.put("comboPathId", this.comboPathId);
        map.put("origComboPathId", this.origComboPathId);
        map.put("pathId", this.path.getIndexAdjustedId());
        map.put("path", this.path);
        map.put("subComboPaths", this.subComboPaths);
        map.put("currentEntityIds", this.currentEntityIds);
        map.put("objectStore", this.objectStore);
        map.put("screens", getScreens());
        // The script generator is built from this whole combo, sub combos included.
        ScriptGenerator scriptGenerator = new ScriptGenerator(this);
        map.put("keywordSequence", scriptGenerator.getKeywordSequence());
        map.put("systemKeyword", scriptGenerator.getSystemKeywords());
        map.put("keywordIds", scriptGenerator.getKeywordIds());
        return Utils.toJSON(map);
    }

    private void load(NativeObject nObj, Map<Integer, SimplePath> pathByIdMap) {
        // Numeric fields are cast to Integer, so they must come back from the parser as integers.
        this.finalId=(String)nObj.get("finalId");
        this.comboPathId=(Integer)nObj.get("comboPathId");
        this.origComboPathId=(Integer)nObj.get("origComboPathId");
        int pathId=(Integer)nObj.get("pathId");
        // A pathId missing from the map leaves path null.
        this.path = pathByIdMap.get(pathId);
        NativeArray arObj=(NativeArray)nObj.get("subComboPaths");
        for (Object o : arObj.getIds()) {
            NativeObject value=(NativeObject)arObj.get(o);
            // Sub combos load with the same id map, so the whole tree is restored.
            this.subComboPaths.add(new ComboPath(value, pathByIdMap));
        }
        NativeObject mapObj = (NativeObject)nObj.get("currentEntityIds");
        for (Object o : mapObj.getIds()) {
            String key =(String)o;
            Integer value=(Integer)mapObj.get(o);
            this.currentEntityIds.put(key, value);
        }
        // A loaded combo has no finder, settings, traversal counts or toggle maps, so it can be
        // read and serialized but cannot run proceed.
        this.objectStore = new ObjectStore((NativeObject)nObj.get("objectStore"));
    }

    public String[] toArray(Object nObj) {
        // Null gives null and a single string gives a one-element array. Otherwise the value must
        // be a NativeArray: each index id fills its slot, and null elements stay null, so ["a",
        // null] becomes {"a", null}.
        if (nObj == null) {
            return null;
        }
        if (nObj instanceof String) {
            return new String[] { nObj.toString() };
        }

        NativeArray arr=(NativeArray)nObj;
        String[] array1d = new String[(int) arr.getLength()];
        for (Object o : arr.getIds()) {
            int ix = ((Integer)o).intValue();
            if(arr.get(ix, null)!=null) {
                array1d[ix] = arr.get(ix, null).toString();
            }else {
                array1d[ix]   = (String) arr.get(ix, null);
            }
        }
        return array1d;
    }

    private String getSummary() {
        return "";
    }

    public void setTraversalData(int depth, AtomicInteger proceedCount, Map<Integer, Integer> traversedCounts,
            Map<String, Boolean> toggleValues, Map<String, Integer> toggleCounts) {
        this.proceedDepth = depth;
        this.totalProceedCount = proceedCount;
        this.toggleValues = new HashMap<>(toggleValues);
        this.toggleCounts = new HashMap<>(toggleCounts);
        this.traversed = traversedCounts == null ? new HashMap<Integer, Integer>()
                : new HashMap<>(traversedCounts);
        addToTraversed();
    }

    public StringBuilder getTrace() {
        return this.trace;
    }

    public int getComboPathId() {
        return this.comboPathId;
    }

    public ObjectStore getObjectStore() {
        return this.objectStore;
    }

    public List<ComboPath> getSubComboPaths() {
        return this.subComboPaths;
    }

    public SimplePath getPath() {
        return this.path;
    }

    public Map<String, Integer> getCurrentEntityIds() {
        return this.currentEntityIds;
    }

    public String getMeaningfulName() {
        return this.path.getMeaningfulName();
    }

    public String getFinalId() {
        return this.finalId;
    }

    public void setFinalId(String finalId) {
        this.finalId = finalId;
    }

    public void setArtifact(Artifact artifact) {
        this.artifact = artifact;
    }

    public Artifact getArtifact() {
        return this.artifact;
    }

    /**
     * Returns the finder's entity type names, or an empty list for a combo without a finder, such
     * as one built by load.
     */
    public List<String> getAllEntityNames() {
        List<String> entityNames;
        if(this.comboPathFinder!=null) {
            entityNames = new ArrayList<>(this.comboPathFinder.getEntityDefs().keySet());
        }else {
            entityNames = new ArrayList<>();
        }
        return entityNames;
    }
}
