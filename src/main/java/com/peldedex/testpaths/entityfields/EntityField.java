/*
 * Loads an entity's per-attribute data generators from JSON, given as a string or a Rhino
 * NativeObject, and produces generated entity data and JavaScript constructor source from them.
 * Each attribute's default Generator can carry combo-specific overrides, each tied to a Filter;
 * combos found inline or in the older top-level "specific" layout become filters in filterMap and
 * set isContentUpdated. For each Entity, getSpecificGenerator picks the best-matching override per
 * attribute, and the generated values, valids, invalids and accessors are merged onto the entity.
 * getConstructorsForEntity also emits one constructor and one instantiation per entity, ordering
 * attributes so that {{$this.x}} references are assigned first. toJSON and updateInDB write back
 * only the default generators.
 */
package com.peldedex.testpaths.entityfields;

import com.peldedex.testpaths.ArtifactComposite;
import com.peldedex.testpaths.ArtifactType;
import com.peldedex.testpaths.ArtifactUsage;
import com.peldedex.testpaths.Entity;
import com.peldedex.testpaths.EntityGenerator;
import com.peldedex.testpaths.Filter;
import com.peldedex.testpaths.JSONSerializable;
import com.peldedex.testpaths.PropertyDef;
import com.peldedex.testpaths.RawJSON;
import com.peldedex.testpaths.Utils;
import com.veltenia.webapp.model.Artifact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;

/**
 * Entity artifact model that both resolves attribute data per immutable combo and rewrites its own
 * combos when attributes or immutables are renamed.
 */
public class EntityField implements JSONSerializable, ArtifactComposite {

    /**
     * Set only by the Artifact constructor or setArtifact; getEntityGenerator, updateInDB and
     * getArtifactName dereference it, so it must be set before any of those run.
     */
    private Artifact artifact;
    /**
     * Attribute id to default Generator, kept in the key order of the loaded JSON "default"
     * object; every merge and lookup in this class iterates over these keys.
     */
    private Map<String, Generator> defaultGenerator = new LinkedHashMap<>();
    /**
     * Filters looked up by id; new filters built from combos during loading or in
     * addImmutablesComboToAttribute are put into this map.
     */
    private Map<String, Filter> filterMap = new HashMap<>();
    /**
     * Becomes true when an inline or old-format combo is turned into a filter while loading, or
     * when addImmutablesComboToAttribute creates a new filter.
     */
    private boolean isContentUpdated = false;
    private String name = null;
    /**
     * Grows by one JavaScript function source per entity on each getConstructorsForEntity call and
     * is never cleared.
     */
    private List<String> constructors = new ArrayList<>();
    /**
     * Index-parallel to constructors: the same call appends exactly one "new ..." expression per
     * entity.
     */
    private List<String> instantiations = new ArrayList<>();
    /**
     * Group 1 is the whole {{$...}} token, group 2 an optional "obj." prefix including the dot (at
     * least two characters before it), group 3 the variable; "{{$this.age}}" gives group 2 "this."
     * and group 3 "age", while "{{$age}}" leaves group 2 null.
     */
    private final Pattern templateRegex = Pattern.compile( "(\\{\\{\\$([a-zA-Z_][a-zA-Z0-9_]+[.]){0,1}?([a-zA-Z0-9_]+)}})" );

    /**
     * Name and filters are taken from the artifact before parsing, because combo conversion reads
     * both; parsing does not touch the artifact field, so it is assigned last.
     */
    public EntityField(Artifact artifact) {

        this.filterMap = artifact.getProject().getFilters();
        this.name = artifact.getName ();
        loadContent(artifact);
        this.artifact = artifact;
    }

    /**
     * Blank or null content leaves defaultGenerator empty; no name or artifact is set.
     */
    public EntityField(String content) {
        this.filterMap = new HashMap<>();
        if(!Utils.isBlankOrNull(content)) {
            parse(content);
        }
    }

    public EntityField(String content, String name) {
        this(content, name, new HashMap<>());
    }

    /**
     * The given filter map is used directly and receives any filters created while parsing.
     */
    public EntityField(String content, String name, Map<String, Filter> filterMap) {
        this.filterMap = filterMap;
        this.name = name;
        if(!Utils.isBlankOrNull(content)) {
            parse(content);
        }
    }

    /**
     * A null object leaves defaultGenerator empty.
     */
    public EntityField(NativeObject content, String name, Map<String, Filter> filterMap) {
        this.filterMap = filterMap;
        this.name = name;
        if(content != null) {
            parse(content);
        }
    }

    public List<String> getConstructors() {

        return constructors;
    }

    public List<String> getInstantiations() {

        return instantiations;
    }

    /**
     * Artifact data is either an already parsed NativeObject or JSON text; any other non-null type
     * fails the String cast here, outside the catch blocks in parse, so the exception leaves the
     * constructor.
     */
    private void loadContent(Artifact artifact) {
        Object data = artifact.getData();
        if(data == null)
            return;
        if (data instanceof NativeObject) {
            NativeObject nObj = (NativeObject) data;
            parse(nObj);
        } else {
            parse((String) data);
        }
    }

    /**
     * Parse failures, including JSON whose root is not an object, are printed and swallowed,
     * leaving the instance with no generators.
     */
    private void parse(String content) {

        try {
            NativeObject generators = (NativeObject) Utils.parseJSON(content);
            parse(generators);
        }
        catch (Exception ex) {
            System.out.println("Error: Not able to load entity >> " + name);
            ex.printStackTrace();
        }
    }

    /**
     * getGenerators builds a separate map that is merged only on success, so a failure while
     * reading "default" leaves defaultGenerator unchanged; a failure in handleOldFormat comes
     * after the merge and leaves defaults loaded with only some overrides attached.
     */
    private void parse(NativeObject generators) {

        try {
            NativeObject defaultGenerator = (NativeObject) generators.get("default");
            this.defaultGenerator.putAll(getGenerators(defaultGenerator));

            if(generators.get("specific") != null) {
                // Old way of storing overrides is processed here, for old entities.
                this.handleOldFormat(generators);
            }

        }
        catch (Exception ex) {
            System.out.println("Error: Not able to load entity >> " + name);
            ex.printStackTrace();
        }

    }

    /**
     * Reports whether at least one template token occurs anywhere in the input.
     */
    private boolean checkVariableTemplates(String input) {

        return this.templateRegex.matcher(input).find();
    }

    /**
     * Turns template tokens inside a JSON string literal into JavaScript concatenation; for
     * example "\"Hi {{$this.name}}!\"" becomes "\"Hi \" + this.name + \"!\"".
     */
    private String substituteVariableTemplates(String input) {

        if(!this.checkVariableTemplates(input)) return input;
        // Template pattern looks like: {{$entity.variable}}
        // Substitution: \"afdfdf\" + entity_name.variable_name + \"asdfdf\"
        Matcher matcher = this.templateRegex.matcher(input);
        StringBuilder subbedInput = new StringBuilder();
        int start = 0;
        int end = input.length();
        while(matcher.find()) {
            int groupStart = matcher.start(1);
            int groupEnd = matcher.end(1);
            String match = matcher.group(1);
            // Strips the braces, giving "$this.name" from "{{$this.name}}"; only the "$this." form
            // loses its dollar sign, so "{{$user.id}}" yields "$user.id" and "{{$age}}" yields
            // "$age".
            String varname = match.substring(2, match.length()-2);
            if(varname.startsWith("$this.")) {
                varname = varname.substring(1);
            }
            // Copies the text since the previous token, closes the string literal, appends the
            // variable and reopens the literal, which relies on the token sitting inside a
            // double-quoted string.
            subbedInput.append(input, start, groupStart).append("\" + ").append(varname).append(" + \"");
            start = groupEnd;
        }
        // Appends the tail after the last token, which holds the closing quote of the literal.
        subbedInput.append(input, start, end);
        return subbedInput.toString();
    }

    /**
     * Depth-first post-order: a node is pushed only after everything reachable from it, so popping
     * the stack yields each node before the attributes that depend on it; graph.get must be
     * non-null for every reachable node, which sortAttributesByDependencies guarantees by adding
     * an entry for every name it sees.
     */
    private void topoSortGraph(Map<String, List<String>> graph, Set<String> visited, Stack<String> stack, String node) {

        visited.add(node); // Mark the current node as visited.

        // Recursive calls to the vertices adjacent to this vertex
        for(String childNode : graph.get(node)) {
            if(!visited.contains(childNode)) {
                this.topoSortGraph(graph, visited, stack, childNode);
            }
        }

        // Once all the vertices reachable from the node are visited, push the node
        stack.push(node);
    }

    /**
     * Builds edges from a referenced attribute to the attribute whose JSON value contains
     * {{$this.<ref>}}; only the "this." form creates edges. For {fullName: "{{$this.first}} x",
     * first: "A"} the edges are first→[fullName], indegrees first 0 and fullName 1, and popping
     * gives first then fullName.
     */
    private Stack<String> sortAttributesByDependencies(Map<String, Object> attributes) {
        Map<String, List<String>> dependencies = new HashMap<>();

        for(String attr : attributes.keySet()) {
            if(!dependencies.containsKey(attr)) {
                dependencies.put(attr, new ArrayList<>());
            }

            // The value is serialized first so that templates nested inside objects or arrays are
            // also found.
            String value = Utils.toJSON(attributes.get(attr));
            Matcher matcher = this.templateRegex.matcher(value);
            while(matcher.find()) {
                String obj = matcher.group(2);
                String objAttr = matcher.group(3);
                if("this.".equals(obj)) {
                    if(objAttr != null && !objAttr.isEmpty()) {
                        if (!dependencies.containsKey(objAttr)) {
                            // A referenced name that is not itself an attribute still becomes a
                            // node and will be returned by the sort.
                            dependencies.put(objAttr, new ArrayList<>());
                        }
                        dependencies.get(objAttr).add(attr);
                    }
                }
            }
        }

        Map<String, Integer> indegrees = new HashMap<>();
        for(String key : dependencies.keySet()) {
            indegrees.putIfAbsent(key, 0);
            List<String> deps = dependencies.get(key);
            for(String dep : deps) {
                indegrees.put(dep, indegrees.getOrDefault(dep, 0) + 1);
            }
        }

        Set<String> visited = new HashSet<>();
        Stack<String> stack = new Stack<>();
        List<String> keys = new ArrayList<>(indegrees.keySet());
        // Start nodes are visited in reverse key order; since the last-started root is pushed last
        // and popped first, independent roots come out in ascending order, e.g. roots a and b pop
        // as a then b, independent of HashMap iteration order.
        keys.sort(Collections.reverseOrder());

        for(String startNode : keys) {
            if(indegrees.get(startNode) == 0 && !visited.contains(startNode))
                this.topoSortGraph(dependencies, visited, stack, startNode);
        }
        return stack;
    }

    /**
     * Reads the older layout, a top-level "specific" array of {combo, overrides} objects where
     * each overrides key names an attribute, and attaches each override to that attribute's
     * default generator; this must run after the defaults are loaded, since keys without a default
     * generator are skipped.
     */
    public void handleOldFormat(NativeObject generators) {

        NativeArray specificGenerators = (NativeArray) generators.get("specific");
        if(specificGenerators != null) {
            for (int i = 0; i < specificGenerators.getLength(); i++) {
                NativeObject specificGenerator = (NativeObject) specificGenerators.get(i);
                NativeObject immutableComboObj = (NativeObject) specificGenerator.get("combo");
                NativeObject overrides = (NativeObject) specificGenerator.get("overrides");
                if(overrides != null) {
                    for(Object key : overrides.keySet()) {
                        this.isContentUpdated = true;

                        // A missing "combo" makes this copy throw, which the surrounding parse
                        // catches; the combo is rebuilt for every override key of the entry.
                        Map<String, Object> comboMap = new LinkedHashMap<>(immutableComboObj);
                        TreeMap<String, Object> updatedComboObj = this.updateComboObj(comboMap);
                        // Looks for an existing filter with this combo in a copy of filterMap;
                        // only when none is found is a new filter created and registered under its
                        // id.
                        Filter filter = Filter.getFilterFromCombo(new HashMap<>(filterMap), updatedComboObj , this.name);
                        if (filter == null && updatedComboObj != null) {
                            filter = new Filter(updatedComboObj, filterMap);
                            filterMap.put(filter.getId(), filter);
                        }
                        NativeObject override = (NativeObject) overrides.get(key);
                        Generator attrGenerator = this.defaultGenerator.get((String)key);
                        if (attrGenerator != null) {
                            Generator specificGeneratorObj = this.getSpecificGenerator(attrGenerator.getAttrId(), attrGenerator.getAttrName(), override);
                            attrGenerator.getComboSpecificOverrides().add(new ComboSpecificOverride(filter, specificGeneratorObj));
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds one Generator per key of the object, keeping the object's key order; a null object
     * yields an empty map.
     */
    private Map<String, Generator> getGenerators(NativeObject generator) {

        Map<String, Generator> generators = new LinkedHashMap<>();
        if(generator != null) {
            Set<Object> keySet = generator.keySet();
            for(Object attr: keySet) {
                String attrId = (String)attr;
                Generator specificGenerator = this.getGenerator(attrId, (NativeObject)generator.get(attrId));
                generators.put(attrId, specificGenerator);
            }
        }

        return generators;
    }

    /**
     * Absent props, accessors, validData and invalidData become empty collections, unlike
     * getSpecificGenerator where absence means no override.
     */
    private Generator getGenerator(String attrId, NativeObject generatorObj) {

        String attrName = null;
        if(generatorObj.get("name") != null) {
            attrName = (String)generatorObj.get("name");
        }

        String generatorType = null;
        if(generatorObj.get("type") != null) {
            generatorType = (String)generatorObj.get("type");
        }

        Map<String, Object> props = null;
        if(generatorObj.get("props") != null) {
            props = new LinkedHashMap<>((Map)generatorObj.get("props"));
        }
        else {
            props = new LinkedHashMap<>();
        }

        List<Map<String, Object>> accessors = new ArrayList<>();
        if(generatorObj.get("accessors") != null) {
            NativeArray accessorsArr = (NativeArray)generatorObj.get("accessors");
            for(int i = 0; i < accessorsArr.getLength(); i++) {
                Map<String, Object> accessorMap = new LinkedHashMap<>((Map)accessorsArr.get(i));
                accessors.add(accessorMap);
            }
        }

        List<Map<String, String>> invalids = new ArrayList<>();
        if(generatorObj.get("invalidData") != null) {
            NativeArray invalidData = (NativeArray) generatorObj.get("invalidData");
            for (int i = 0; i < invalidData.getLength(); i++) {
                Map<String, String> invalidDataItem = new LinkedHashMap<>((Map) invalidData.get(i));
                invalids.add(invalidDataItem);
            }
        }
        List<Map<String, String>> valids = new ArrayList<>();
        if(generatorObj.get("validData") != null) {
            NativeArray validData = (NativeArray) generatorObj.get("validData");
            for (int i = 0; i < validData.getLength(); i++) {
                Map<String, String> validDataItem = new LinkedHashMap<>((Map) validData.get(i));
                valids.add(validDataItem);
            }
        }

        List<ComboSpecificOverride> specific = new ArrayList<>();
        if(generatorObj.get("specific") != null) {
            NativeArray specificData = (NativeArray)generatorObj.get("specific");
            for(int i = 0; i < specificData.getLength(); i++) {
                NativeObject object = (NativeObject)specificData.get(i);
                Filter filter = null;
                NativeObject immutableComboObj = (NativeObject) object.get("combo");
                // An entry with only a filterId reuses that filter; when the id is unknown the
                // filter stays null and the entry is dropped below.
                if(object.get("filterId") != null && immutableComboObj == null) {
                    filter = this.filterMap.get(String.valueOf(object.get("filterId")));
                }
                else {
                    // Any entry with a combo, even one that also has a filterId, is converted into
                    // a filter and flags the content as changed; an entry with neither throws on
                    // the null combo copy.
                    isContentUpdated = true;

                    Map<String, Object> combo = new LinkedHashMap<>(immutableComboObj);
                    TreeMap<String, Object> updatedComboObj = this.updateComboObj(combo);
                    Filter newFilter = Filter.getFilterFromCombo(new HashMap<>(filterMap), updatedComboObj, this.name);
                    if (newFilter == null && updatedComboObj != null) {
                        newFilter = new Filter(updatedComboObj, filterMap);
                        filterMap.put(newFilter.getId(), newFilter);
                    }
                    filter = newFilter;
                }
                if(filter != null) {
                    NativeObject override = (NativeObject) object.get("overrides");
                    Generator specificGeneratorObj = this.getSpecificGenerator(attrId, attrName, override);
                    specific.add(new ComboSpecificOverride(filter, specificGeneratorObj));
                }
            }
        }

        return new Generator(attrId, attrName, generatorType, props, accessors, invalids, valids, specific);
    }

    /**
     * Fields absent from the override stay null, which setInvalids, setValids and setAccessors
     * treat as not overridden, so the defaults apply.
     */
    private Generator getSpecificGenerator(String attrId, String attrName, NativeObject generatorObj) {

        String generatorType = null;
        if (generatorObj.get("type") != null) {
            generatorType = (String) generatorObj.get("type");
        }

        Map<String, Object> props = null;
        if(generatorObj.get("props") != null) {
            props = new LinkedHashMap<>((Map) generatorObj.get("props"));
        }

        List<Map<String, Object>> accessors = null;
        if(generatorObj.get("accessors") != null) {
            accessors = new ArrayList<>();
            NativeArray accessorsArr = (NativeArray)generatorObj.get("accessors");
            for(int i = 0; i < accessorsArr.getLength(); i++) {
                Map<String, Object> accessorMap = new LinkedHashMap<>((Map)accessorsArr.get(i));
                accessors.add(accessorMap);
            }
        }

        List<Map<String, String>> invalids = null;
        if(generatorObj.get("invalidData") != null) {
            invalids = new ArrayList<>();
            NativeArray invalidData = (NativeArray) generatorObj.get("invalidData");
            for (int i = 0; i < invalidData.getLength(); i++) {
                Map<String, String> invalidDataItem = new LinkedHashMap<>((Map) invalidData.get(i));
                invalids.add(invalidDataItem);
            }
        }
        List<Map<String, String>> valids = null;
        if(generatorObj.get("validData") != null) {
            valids = new ArrayList<>();
            NativeArray validData = (NativeArray) generatorObj.get("validData");
            for (int i = 0; i < validData.getLength(); i++) {
                Map<String, String> validDataItem = new LinkedHashMap<>((Map) validData.get(i));
                valids.add(validDataItem);
            }
        }

        return new Generator(attrId, attrName, generatorType, props, accessors, invalids, valids);
    }

    /**
     * Union of the immutables of every override on every attribute, with duplicates collapsed by
     * the set.
     */
    public Set<String> getImmutables() {

        Set<String> immutables = new HashSet<>();
        Map<String, Generator> defaultGenerator = this.getDefaultGenerator();
        for(String attrId : defaultGenerator.keySet()) {
            List<ComboSpecificOverride> attrComboSpecificOverrides = defaultGenerator.get(attrId).getComboSpecificOverrides();
            for(ComboSpecificOverride override : attrComboSpecificOverrides) {
                immutables.addAll(override.getImmutables());
            }
        }
        return immutables;
    }

    public Map<String, Generator> getDefaultGenerator() {

        return this.defaultGenerator;
    }

    public void setDefaultGenerator(Map<String, Generator> defaultGenerator) {
        this.defaultGenerator = defaultGenerator;
    }

    public Artifact getArtifact() {
        return artifact;
    }

    public void setArtifact(Artifact artifact) {
        this.artifact = artifact;
    }

    /**
     * One combo per override across all attributes, duplicates kept; the cast requires each stored
     * combo to be a TreeMap.
     */
    public List<TreeMap<String, Object>> getImmutableCombos() {

        List<TreeMap<String, Object>> combos = new ArrayList<>();
        Map<String, Generator> defaultGenerator = this.getDefaultGenerator();
        if(defaultGenerator != null) {
            for (String attrId : defaultGenerator.keySet()) {
                List<ComboSpecificOverride> attrComboSpecificOverrides = defaultGenerator.get(attrId).getComboSpecificOverrides();
                for (ComboSpecificOverride specificGenerator : attrComboSpecificOverrides) {
                    combos.add((TreeMap<String, Object>) specificGenerator.getImmutableCombo());
                }
            }
        }
        return combos;
    }

    /**
     * attrId must be a key of defaultGenerator, otherwise the missing generator is dereferenced.
     */
    public List<TreeMap<String, Object>> getAttributeImmutableCombos(String attrId) {

        List<TreeMap<String, Object>> combos = new ArrayList<>();
        Map<String, Generator> defaultGenerator = this.getDefaultGenerator();
        if(defaultGenerator != null) {

            Generator attrGenerator = defaultGenerator.get(attrId);
            List<ComboSpecificOverride> attrComboSpecificOverrides = attrGenerator.getComboSpecificOverrides();
            for(ComboSpecificOverride specificGenerator : attrComboSpecificOverrides) {
                combos.add((TreeMap<String, Object>)specificGenerator.getImmutableCombo());
            }
        }
        return combos;
    }

    /**
     * Only the "default" map is serialized; the top-level "specific" array read by handleOldFormat
     * is not written back.
     */
    @Override
    public String toJSON() {

        LinkedHashMap<String, Object> map = new LinkedHashMap<>();
        map.put("default", this.defaultGenerator);

        return Utils.toJSON(map);
    }

    @Override
    public void updateInDB() {

        // Writes the current JSON onto the artifact and persists it; artifact must be non-null.
        this.artifact.setContent(this.toJSON());
        this.artifact.update();
    }

    /**
     * Removes mutable keys from the caller's combo in place, then skips combos that are empty,
     * already present on this attribute, or made only of false booleans; otherwise it attaches a
     * generator-less override for the combo, reusing a matching filter when one exists.
     */
    public void addImmutablesComboToAttribute(TreeMap<String, Object> combo, Map<String, PropertyDef> entityDefs, String attrId) {

        removeMutablesFromCombo(combo, entityDefs);
        if(combo.isEmpty() || isComboExists(combo, getAttributeImmutableCombos(attrId)) || isDefaultCombo(combo)) return;

        Filter filter = Filter.getFilterFromCombo(new HashMap<>(filterMap), combo, name);
        if (filter == null) {
            this.isContentUpdated = true;

            filter = new Filter(combo, filterMap);
            this.filterMap.put(filter.getId(), filter);
        }

        ComboSpecificOverride specificGenerator = new ComboSpecificOverride(filter, null);

        addSpecificOverrideToAttribute(attrId, specificGenerator);
    }

    /**
     * An unknown attribute id is ignored without error.
     */
    public void addSpecificOverrideToAttribute(String attrId, ComboSpecificOverride comboSpecificOverride) {

        Map<String, Generator> defaultGenerator = this.getDefaultGenerator();
        Generator attrGenerator = defaultGenerator.get(attrId);
        if(attrGenerator != null) {
            attrGenerator.addComboSpecificOverride(comboSpecificOverride);
        }

    }

    /**
     * Moves the value of key oldIm to newIm in every override combo in place; an existing newIm
     * entry in the same combo is overwritten.
     */
    public void renameImmutable(String oldIm, String newIm) {

        Map<String, Generator> defaultGenerator = this.getDefaultGenerator();
        for(String attrId : defaultGenerator.keySet()) {
            List<ComboSpecificOverride> specificGenerators = this.getAttributeOverrides(attrId);
            for(ComboSpecificOverride specificGenerator : specificGenerators) {
                Map<String, Object> immutableCombo = specificGenerator.getImmutableCombo();
                if(immutableCombo.containsKey(oldIm)) {
                    immutableCombo.put(newIm, immutableCombo.get(oldIm));
                    immutableCombo.remove(oldIm);
                }
            }
        }
    }

    /**
     * Fills entity data only; with null entity definitions, removeMutablesFromCombo strips just
     * the reserved keys.
     */
    public void populateDataForCombos(List<Entity> immutableCombos,  boolean isRunTillHere) throws Exception {

        this.populateDataForCombos(immutableCombos, null, isRunTillHere, null);
    }

    /**
     * Both passes regenerate values from the generators for the same entities, so the properties
     * left on the entities are the ones written by the second pass.
     */
    public void populateDataForCombos(List<Entity> immutableCombos, boolean isRunTillHere, Map<String, Object> externalCombo) throws Exception {

        this.getConstructorsForEntity(immutableCombos, null, isRunTillHere, externalCombo);
        this.populateDataForCombos(immutableCombos, null, isRunTillHere, externalCombo);
    }

    /**
     * For each entity it resolves overrides, merges generated data onto the entity and emits a
     * JavaScript constructor whose attribute assignments follow dependency order, plus an
     * instantiation that passes the entity's immutable combo as $overrides.
     */
    public void getConstructorsForEntity(List<Entity> immutableCombos, Map<String, PropertyDef> entityDefs, boolean isRunTillHere, Map<String, Object> externalCombo) throws Exception {

        Map<String, Integer> entitiesCount = new HashMap<>();
        for(Entity entity : immutableCombos) {
            String entityType = entity.entityType();
            entitiesCount.putIfAbsent(entityType, 0);
            entitiesCount.put(entityType, entitiesCount.get(entityType) + 1);
        }

        int i = 1;
        for(Entity entity : immutableCombos) {
            String entityType = entity.entityType();
            // Names are "__Entity_" plus the title-cased type, with a 1-based position suffix
            // whenever the list has more than one entity of any type, e.g. two entities give names
            // ending in 1 and 2.
            String constructorName = "__Entity_" + Utils.titleCase(entityType);
            if(immutableCombos.size() > 1) {
                constructorName = constructorName + String.valueOf(i);
            }
            Map<String, Object> immutablesCombo = entity.getProperties();
            // Called on the map returned by getProperties, so it can remove keys from the entity's
            // own property map.
            removeMutablesFromCombo(immutablesCombo, entityDefs);
            EntityGenerator entityGenerator = this.getEntityGenerator();
            Map<String, Object> defaultData = entityGenerator.generate(this.defaultGenerator, isRunTillHere);
            Map<String, Generator> specificGenerator = getSpecificGenerator(immutablesCombo, entity, externalCombo);
            Map<String, Object> specificData = null;

            if(specificGenerator != null) {
                specificData = entityGenerator.generate(specificGenerator, isRunTillHere);
            }

            // Snapshot taken before the loop below writes generated values onto the entity, so the
            // constructor arguments contain only the immutable combo.
            Map<String, Object> immutables = new HashMap<>(immutablesCombo);
            Map<String, Object> constructorArgs = new HashMap<>(immutables);
            StringBuilder code = new StringBuilder();

            // Function body
            code.append("function ").append(constructorName).append("($overrides) {\n");
            // A specific value wins per attribute; attributes that appear only in specificData are
            // not written.
            for(String attrName : defaultData.keySet()) {
                if(specificData != null && specificData.containsKey(attrName)) {
                    entity.setProperty(attrName, specificData.get(attrName));
                }
                else {
                    entity.setProperty(attrName, defaultData.get(attrName));
                }
            }
            setInvalids(entity, specificGenerator);
            setValids(entity, specificGenerator);
            setAccessors(entity, specificGenerator);
            // topoSortGraph DAG. Later keys should be instantiated so that dependent attributes can be resolved based on other instantiations
            Stack<String> sortedAttrs = this.sortAttributesByDependencies(defaultData);

            code.append("  this.entityType = \"").append(entity.entityType()).append("\";\n");
            StringBuilder dataStr = new StringBuilder();

            while(!sortedAttrs.empty()) {
                String attribute = sortedAttrs.pop();
                String attrJson = Utils.toJSON(entity.getProperty(attribute));
                // For a value "{{$this.first}} x" this emits this.fullName = "" + this.first + "
                // x"; so that first must already be assigned, which the pop order ensures.
                attrJson = this.substituteVariableTemplates(attrJson);
                code.append("  this.").append(attribute).append(" = ").append(attrJson).append(";\n");
                dataStr.append("    data[getKey(\"").append(attribute).append("\", changeCase)] = this.").append(attribute).append(";\n");
            }

            String accessors = Utils.toJSON(entity.getProperty("accessors"));
            // Accessor JSON gets template substitution as well, while valids and invalids below
            // are emitted unchanged.
            accessors = this.substituteVariableTemplates(accessors);
            code.append("  this.accessors = ").append(accessors).append(";\n");
            code.append("  this.valids = ").append(Utils.toJSON(entity.getProperty("valids"))).append(";\n");
            code.append("  this.invalids = ").append(Utils.toJSON(entity.getProperty("invalids"))).append(";\n");

            // Overrides are applied after all defaults, so instantiation arguments replace
            // generated values; arrays and non-objects are ignored.
            code.append("  if ($overrides && typeof $overrides == 'object' && !($overrides instanceof Array)) {\n")
                    .append("    for (var $key in $overrides) {\n")
                    .append("      this[$key] = $overrides[$key];\n")
                    .append("    }\n")
                    .append("  }\n\n");
            // getData returns the attribute values keyed through getKey
            code.append("  this.getData = function(changeCase) {\n    let data = {};\n")
                    .append(dataStr)
                    .append("    return data;\n  }\n");
            code.append("}\n");

            this.constructors.add(code.toString());

            // An empty combo produces a call with no arguments instead of an empty object.
            if(!constructorArgs.isEmpty()) {
                this.instantiations.add("new " + constructorName + "(" + Utils.toJSON(constructorArgs) + ")");
            }
            else {
                this.instantiations.add("new " + constructorName + "()");
            }
            i++;
        }
    }

    /**
     * Same per-entity merge as getConstructorsForEntity (defaults, then specific values, then
     * invalids, valids and accessors) without emitting any code.
     */
    public void populateDataForCombos(List<Entity> immutableCombos, Map<String, PropertyDef> entityDefs, boolean isRunTillHere, Map<String, Object> externalCombo) throws Exception {

        for(Entity entity : immutableCombos) {
            Map<String, Object> immutablesCombo = entity.getProperties();
            removeMutablesFromCombo(immutablesCombo, entityDefs);
            EntityGenerator entityGenerator = this.getEntityGenerator();
            Map<String, Object> defaultData = entityGenerator.generate(this.defaultGenerator, isRunTillHere);

            Map<String, Generator> specificGenerator = getSpecificGenerator(immutablesCombo, entity, externalCombo);
            Map<String, Object> specificData = null;

            if(specificGenerator != null) {
                specificData = entityGenerator.generate(specificGenerator, isRunTillHere);
            }
            for(String attrName : defaultData.keySet()) {
                if(specificData != null && specificData.containsKey(attrName)) {
                    entity.setProperty(attrName, specificData.get(attrName));
                }
                else {
                    entity.setProperty(attrName, defaultData.get(attrName));
                }
            }
            setInvalids(entity, specificGenerator);
            setValids(entity, specificGenerator);
            setAccessors(entity, specificGenerator);
        }
    }

    /**
     * Result is keyed by attribute name, not id, so two attributes sharing a name collide; a
     * non-empty specific list replaces the default list, e.g. defaults [a, b] with specific [c]
     * give [c], and an empty specific list keeps [a, b].
     */
    private void setInvalids(Entity entity, Map<String, Generator> overriderGenerator) {

        Map<String, Generator> specificGenerators = null;
        if(overriderGenerator != null) {
            specificGenerators = overriderGenerator;
        }
        Map<String, List<Map<String, String>>> invalids = new HashMap<>();
        for (String attributeId : this.defaultGenerator.keySet()) {
            Generator defGenForAttr = this.defaultGenerator.get(attributeId);
            List<Map<String, String>> defaulInvalidsForAttr = defGenForAttr.getInvalids();
            List<Map<String, String>> combinedInvalidsForAttr = new ArrayList<>(defaulInvalidsForAttr);
            if (specificGenerators != null && specificGenerators.containsKey(attributeId)) {
                Generator specificGenForAttr = specificGenerators.get(attributeId);
                List<Map<String, String>> specificInvalidsForAttr = specificGenForAttr.getInvalids();
                // A non-empty specific list replaces the whole default list.
                if(specificInvalidsForAttr != null && specificInvalidsForAttr.size() > 0) {
                    combinedInvalidsForAttr = specificInvalidsForAttr;
                }
            }
            invalids.put(defGenForAttr.getAttrName(), combinedInvalidsForAttr);
        }
        entity.setProperty("invalids", invalids);
    }

    /**
     * Same rule as setInvalids: keyed by attribute name, with a non-empty specific list replacing
     * the defaults whole.
     */
    private void setValids(Entity entity, Map<String, Generator> overriderGenerator) {

        Map<String, Generator> specificGenerators = null;
        if(overriderGenerator != null) {
            specificGenerators = overriderGenerator;
        }
        Map<String, List<Map<String, String>>> valids = new HashMap<>();
        for (String attributeId : this.defaultGenerator.keySet()) {
            Generator defGenForAttr = this.defaultGenerator.get(attributeId);
            List<Map<String, String>> defaultValidsForAttr = defGenForAttr.getValids();
            List<Map<String, String>> combinedValidsForAttr = new ArrayList<>(defaultValidsForAttr);
            if (specificGenerators != null && specificGenerators.containsKey(attributeId)) {
                Generator specificGenForAttr = specificGenerators.get(attributeId);
                List<Map<String, String>> specificValidsForAttr = specificGenForAttr.getValids();
                if (specificValidsForAttr != null && specificValidsForAttr.size() > 0) {
                    combinedValidsForAttr = specificValidsForAttr;
                }
            }
            valids.put(defGenForAttr.getAttrName(), combinedValidsForAttr);
        }
        entity.setProperty("valids", valids);
    }

    /**
     * Unlike valids and invalids, accessors are keyed by attribute id; specific accessors only
     * replace the "accessor" and "messageAccessor" fields of default accessors with the same id,
     * and specific ids missing from the defaults are dropped.
     */
    private void setAccessors(Entity entity, Map<String, Generator> overriderGenerator) {

        Map<String, Generator> specificGenerators = null;
        if(overriderGenerator != null) {
            specificGenerators = overriderGenerator;
        }
        Map<String, List<Map<String, Object>>> accessors = new HashMap<>();
        for (String attributeId : this.defaultGenerator.keySet()) {
            Generator defGenForAttr = this.defaultGenerator.get(attributeId);
            List<Map<String, Object>> defaultAccessorsForAttr = defGenForAttr.getAccessorCopy();

            // Create a copy of the arraylist.
            List<Map<String, Object>> combinedAccessorsForAttr = new ArrayList<>(defaultAccessorsForAttr);

            Map<String, Map<String, Object>> accessorMap = new HashMap<>();
            for(Map<String, Object> accessor : combinedAccessorsForAttr) {
                // Ids pass through String.valueOf, so accessors without an id all share the key
                // "null" and the last one wins.
                accessorMap.put(String.valueOf(accessor.get("id")), accessor);
            }
            if (specificGenerators != null && specificGenerators.containsKey(attributeId)) {
                Generator specificGenForAttr = specificGenerators.get(attributeId);
                List<Map<String, Object>> specificAccessorsForAttr = specificGenForAttr.getAccessors();
                if (specificAccessorsForAttr != null && !specificAccessorsForAttr.isEmpty()) {
                    for(Map<String, Object> accessor : specificAccessorsForAttr) {
                        String accId = String.valueOf(accessor.get("id"));
                        if(accessorMap.containsKey(accId)) {
                            Map<String, Object> newAccessor = accessorMap.get(accId);
                            newAccessor.put("accessor", accessor.get("accessor"));
                            newAccessor.put("messageAccessor", accessor.get("messageAccessor"));
                        }
                    }
                }
            }
            accessors.put(defGenForAttr.getAttrId(), combinedAccessorsForAttr);
        }
        // String code is wrapped as function source, e.g. "this.age > 18" becomes function() {
        // return this.age > 18; }; an empty string becomes a function returning "", and non-string
        // values are left as they are.
        for(String attrId : accessors.keySet()) {
            List<Map<String, Object>> attrAccessors = accessors.get(attrId);
            for(Map<String, Object> accessor : attrAccessors) {
                Object accCode = accessor.get("accessor");
                if (accCode instanceof String) {
                    if (((String) accCode).isEmpty()) {
                        accCode = "\"\"";
                    }
                    accessor.put("accessor", new RawJSON("function() { return " + accCode + "; }"));
                }
                Object messageAccCode = accessor.get("messageAccessor");
                if(messageAccCode instanceof String) {
                    if(((String) messageAccCode).isEmpty()) {
                        messageAccCode = "\"\"";
                    }
                    accessor.put("messageAccessor", new RawJSON("function() { return " + messageAccCode + "; }"));
                }
            }
        }
        entity.setProperty("accessors", accessors);
    }

    /**
     * Ignores the "__created_via_prepath" key on a copy, leaving the caller's map untouched. Per
     * attribute, the matching override with the most combo keys wins, e.g. with combos {a:1} and
     * {a:1,b:2} and entity {a:1,b:2} the two-key one is chosen; ties keep the earlier one.
     * Attributes with no match are absent, and the result is never null.
     */
    public Map<String, Generator> getSpecificGenerator(Map<String, Object> immutablesCombo, Entity entity, Map<String, Object> externalCombo) {

        Map<String, Object> immutablesComboCopy = new HashMap<>(immutablesCombo);
        immutablesComboCopy.remove("__created_via_prepath");
        Map<String, Generator> specificGenerators = new HashMap<>();
        Map<String, Generator> defaultGenerator = this.getDefaultGenerator();
        for(String attrId : defaultGenerator.keySet()) {
            Generator attrGenerator = defaultGenerator.get(attrId);
            List<ComboSpecificOverride> attrComboSpecificOverrides = attrGenerator.getComboSpecificOverrides();
            int matchingDegree = 0;
            for(ComboSpecificOverride specificGenerator : attrComboSpecificOverrides) {
                Map<String, Object> attrImmutableCombo = specificGenerator.getImmutableCombo();
                // Combos no larger than the current best are not tested at all, so they also write
                // no external values onto the entity.
                if(attrImmutableCombo != null && attrImmutableCombo.size() > matchingDegree) {
                    if (isMatchingCombo(immutablesComboCopy, attrImmutableCombo, externalCombo, entity)) {
                        matchingDegree = attrImmutableCombo.size();
                        specificGenerators.put(attrId, specificGenerator.getGenerator());
                    }
                }
            }
        }
        return specificGenerators;
    }

    /**
     * Every key must be satisfied; values compare as strings, so true matches "true". The path
     * combo is consulted first and externalCombo only when the key is absent from it.
     */
    private boolean isMatchingCombo(Map<String, Object> pathImmutableCombo, Map<String, Object> attrImmutableCombo, Map<String, Object> externalCombo, Entity entity) {

        Map<String, Object> externalMatches = new LinkedHashMap<>();

        for(String key : attrImmutableCombo.keySet()) {
            Object value = attrImmutableCombo.get(key);
            boolean satisfied = false;
            int entitySeparatorIndex = key.indexOf(".");
            // A key such as "$Order.paid" applies only when the text between the leading character
            // and the dot equals this entity's name; keys of other entities are skipped and count
            // as satisfied, so a combo made only of such keys matches.
            if(entitySeparatorIndex >= 0) {
                // key would look like $artifact.variable
                String entityName = key.substring(1, entitySeparatorIndex);
                if(!entityName.equals(name))
                    continue;
                key = key.substring(entitySeparatorIndex + 1);
            }
            if(pathImmutableCombo.containsKey(key)) {
                if(String.valueOf(pathImmutableCombo.get(key)).equals(String.valueOf(value))) {
                    satisfied = true;
                }
            }
            else if(externalCombo != null && externalCombo.containsKey(key)) {
                if(String.valueOf(externalCombo.get(key)).equals(String.valueOf(value))) {
                    satisfied = true;
                    // The value is written onto the entity only once the combo as a whole
                    // matches.
                    externalMatches.put(key, value); // Setting immutable key-value that is not a part of the entity.
                }
            }
            if(!satisfied) {
                return false;
            }
        }
        for(Map.Entry<String, Object> match : externalMatches.entrySet()) {
            entity.setProperty(match.getKey(), match.getValue());
        }
        return true;
    }

    /**
     * One EntityGenerator per project id of the artifact, which must be set.
     */
    protected EntityGenerator getEntityGenerator() {

        return EntityGenerator.getInstance(artifact.getProject().getId());
    }

    @Override
    public void updateArtifactUsage(int stepIndex, String nodeId, String searchWord, String renameWord, boolean isExactWord, Pattern patternMatch) {

        updateArtifactUsage(stepIndex, nodeId, searchWord, renameWord, isExactWord, patternMatch, null);
    }

    /**
     * Only the artifact name changes; every other argument is ignored.
     */
    @Override
    public void updateArtifactUsage(int stepIndex, String nodeId, String searchWord, String renameWord, boolean isExactWord, Pattern patternMatch, String usedArtifactType) {

        artifact.setName(renameWord);
    }

    /**
     * Rebuilds each override combo as a new TreeMap with the exact key attr renamed to
     * updatedAttr, so prefixed keys such as "$Name.attr" keep their name, and renames the
     * generator's attribute name when it equals attr.
     */
    @Override
    public void updateAttributeUsage(String nodeId, String name, String attr, String updatedAttr, Pattern patternMatch) {

        Map<String, Generator> defaultGenerator = this.getDefaultGenerator();
        for(String attrId : defaultGenerator.keySet()) {
            List<ComboSpecificOverride> attrComboSpecificOverride = this.getAttributeOverrides(attrId);
            if(attrComboSpecificOverride != null) {
                for(ComboSpecificOverride cso : attrComboSpecificOverride) {
                    Map<String, Object> immutableCombo = cso.getImmutableCombo();
                    TreeMap<String, Object> updatedImmutableCombo = new TreeMap<>();
                    List<String> keys = new ArrayList<>(immutableCombo.keySet());
                    for(String str : keys) {
                        String key = attr.equals(str) ? updatedAttr : str;
                        updatedImmutableCombo.put(key, immutableCombo.get(str));
                    }
                    cso.setImmutableCombo(updatedImmutableCombo);
                }
            }
            if( defaultGenerator.get(attrId).getAttrName().equals(attr)){
                defaultGenerator.get(attrId).setAttrName(updatedAttr);
            }
        }
    }

    @Override
    public void updateDataAttributeUsage(String nodeId, String name, String attr, String updatedAttr, Pattern patterMatch, boolean isPathUsage) {

    }

    /**
     * Returns null for an unknown attribute id.
     */
    public List<ComboSpecificOverride> getAttributeOverrides(String attrId) {

        Map<String, Generator> defaultGenerator = this.getDefaultGenerator();
        Generator attrGenerator = defaultGenerator.get(attrId);

        return attrGenerator == null ? null : attrGenerator.getComboSpecificOverrides();
    }

    /**
     * Callers receive null, not an empty list.
     */
    @Override
    public List<ArtifactUsage> getArtifactUsage(String searchWord, boolean isExactWord, Pattern patternMatch) {

        return null;
    }

    @Override
    public List<ArtifactUsage> getAttributeUsage(Pattern patternMatch) {

        return null;
    }

    /**
     * Only exact combo keys count, so a prefixed key such as "$Name.attr" does not match attr.
     */
    public boolean isAttributeUsed(String attr) {

        Map<String, Generator> defaultGenerator = this.getDefaultGenerator();
        for(String attrId : defaultGenerator.keySet()) {
            List<ComboSpecificOverride> attrComboSpecificOverrides = defaultGenerator.get(attrId).getComboSpecificOverrides();
            for (ComboSpecificOverride cso : attrComboSpecificOverrides) {
                Map<String, Object> immutableCombo = cso.getImmutableCombo();
                if(immutableCombo.containsKey(attr)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * TreeMap equality compares entries regardless of insertion order, but values use equals, so 1
     * and "1" differ here although isMatchingCombo treats them as equal.
     */
    public static boolean isComboExists(TreeMap<String, Object> combo, List<TreeMap<String, Object>> immutableCombos) {

        for (TreeMap<String, Object> immutableCombo : immutableCombos) {
            if (combo.equals(immutableCombo)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The part after the first dot is used only for the lookup, so "$User.age" is kept when
     * entityDefs marks age immutable; __id, entityType and exists are always removed, and with
     * non-null entityDefs so is any key that is undefined or mutable. The map must support removal
     * through its entry iterator.
     */
    public static void removeMutablesFromCombo(Map<String, Object> combo, Map<String, PropertyDef> entityDefs) {

        Iterator<Map.Entry<String, Object>> iterator = combo.entrySet().iterator();
        while(iterator.hasNext()) {
            String key = iterator.next().getKey();
            int separatorIndex = key.indexOf(".");
            if(separatorIndex >= 0) {
                key = key.substring(separatorIndex + 1);
            }
            if("__id".equals(key) || "entityType".equals(key) || "exists".equals(key) || (entityDefs != null && (entityDefs.get(key) == null || entityDefs.get(key).isMutable()))) {
                iterator.remove();
            }
        }
    }

    /**
     * True only when every value is Boolean false, e.g. {a:false,b:false}; {a:false,b:"x"} is
     * false, and an empty map counts as default.
     */
    public static boolean isDefaultCombo(Map<String, Object> combo) {

        boolean isDefaultCombo = true;
        for(Map.Entry<String, Object> entry : combo.entrySet()) {
            String key = entry.getKey();
            Object val = entry.getValue();
            if(!(val instanceof Boolean) || (Boolean)val) {
                isDefaultCombo = false;
                break;
            }
        }
        return isDefaultCombo;
    }


    /**
     * Callers receive null, not an empty list.
     */
    @Override
    public List<ArtifactUsage> getAccessorUsage(String artifactId, String artifactName, String attrId, String accId, boolean isScreen) {

        return null;
    }

    @Override
    public String getArtifactName() {

        return this.artifact.getName();
    }

    @Override
    public ArtifactType getArtifactType() {

        return ArtifactType.ENTITY;
    }

    public boolean isContentUpdated() {

        return this.isContentUpdated;
    }

    /**
     * Boolean-valued keys get the entity prefix, e.g. with name "Order", {paid:true, status:"new"}
     * becomes {"$Order.paid":true, "status":"new"}, which isMatchingCombo later strips back to
     * "paid"; the TreeMap sorts keys, and null input returns null.
     */
    private TreeMap<String, Object> updateComboObj(Map<String, Object> combo) {

        if(combo != null) {
            TreeMap<String, Object> comboMap = new TreeMap<>();
            for (String key : combo.keySet()) {
                Object value = combo.get(key);
                if(value instanceof Boolean) {
                    comboMap.put("$" + this.name + "." + key, value);
                }
                else {
                    comboMap.put(key, value);
                }
            }
            return comboMap;
        }
        return null;
    }
}
