/*
 * Builds a screen's list of accessors from JSON, given either as a string or as a Rhino
 * NativeObject, directly or through an Artifact's data. Each accessor entry may carry
 * filter-specific overrides, which are kept only when their filterId resolves in the filters map.
 * getAccessorsForCombo turns the accessors into a map keyed by accessor id, wraps each accessor
 * expression in a function literal, and swaps in the override whose filter combo best matches a
 * given combo. toJSON writes the accessors back under an accessors key, and updateInDB stores that
 * text in the artifact, which only the Artifact constructors set.
 */
package com.peldedex.testpaths;

import com.veltenia.webapp.model.Artifact;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;

public class Screen implements JSONSerializable, ArtifactComposite {
    private String name;
    private Artifact artifact;
    /**
     * Appended to by load; array elements that are null are skipped.
     */
    private List<ScreenAccessor> screenAccessors = new ArrayList<ScreenAccessor>();
    /**
     * Null when built through Screen(String, String) or the no-arg constructor; getAccessor then
     * drops every specific override.
     */
    private Map<String, Filter> filters;

    /**
     * Leaves name, artifact and filters null and the accessor list empty.
     */
    public Screen() {

    }

    public Screen(Artifact artifact) {
        this.artifact = artifact;
        this.name = artifact.getName();
        // Uses the project's filter map; the Screen(Artifact, Map) form lets a caller pass its own
        // map instead.
        this.filters = artifact.getProject().getFilters();
        loadContent(artifact);
    }

    public Screen(String json) {
        // With an empty map no filterId resolves, so every specific override is dropped.
        this.filters = new HashMap();
        load(json);
    }

    public Screen(String json, Map<String, Filter> filters) {
        this.filters = filters;
        load(json);
    }

    public Screen(NativeObject json, Map<String, Filter> filters) {
        this.filters = filters;
        load(json);
    }

    public Screen(String name, String json){
        this.name = name;
        load(json);
    }

    public Screen(Artifact artifact, Map<String, Filter> filters) {
        this.name = artifact.getName();
        this.artifact = artifact;
        this.filters = filters;
        loadContent(artifact);
    }

    public Screen(String name, String json, Map<String, Filter> filters){
        this.name = name;
        this.filters = filters;
        load(json);
    }

    /**
     * Artifact data is either an already parsed NativeObject or is cast to a JSON string; this
     * cast sits outside load's catch, so other data types throw from the constructor.
     */
    private void loadContent(Artifact artifact) {
        Object data = artifact.getData();
        if (data instanceof NativeObject) {
            NativeObject nObj = (NativeObject) data;
            load(nObj);
        } else {
            load((String) data);
        }
    }

    /**
     * Parse or cast failures are caught and printed with the screen name, leaving the screen with
     * no accessors from this JSON.
     */
    private void load(String json) {
        try {
            Object loaded = Utils.parseJSON(json);
            NativeObject nObj = (NativeObject) loaded;
            load(nObj);
        } catch (Exception ex) {
            System.out.println("Error: Not able to load screen >> " + name);
            ex.printStackTrace();
        }
    }

    /**
     * Any exception mid-loop is caught, so accessors built before it stay in the list and later
     * ones are lost.
     */
    private void load(NativeObject nObj) {
        try {
            NativeArray accessorsAr = (NativeArray) nObj.get("accessors");
            for (Object id : accessorsAr.getIds()) {
                // Array ids are treated as integer indexes; a non-integer id throws and ends the
                // loop.
                int index = (Integer) id;
                NativeObject accObj = (NativeObject) accessorsAr.get(index, null);
                if (accObj != null) {
                    screenAccessors.add(getAccessor(accObj));
                }
            }
        } catch (Exception ex) {
            System.out.println("Error: Not able to load screen >> " + name);
            ex.printStackTrace();
        }
    }

    /**
     * The accessor value goes through String.valueOf, so numbers or other values become text,
     * while id and name are cast and must already be strings.
     */
    private ScreenAccessor getAccessor(NativeObject accObj) {
        String id = null;
        if (accObj.get("id") != null) {
            id = (String) accObj.get("id");
        }
        String accName = null;
        if (accObj.get("name") != null) {
            accName = (String) accObj.get("name");
        }
        String accessor = null;
        if (accObj.get("accessor") != null) {
            accessor = String.valueOf(accObj.get("accessor"));
        }

        List<ScreenSpecificOverride> specific = new ArrayList();
        if (accObj.get("specific") != null) {
            NativeArray specificData = (NativeArray) accObj.get("specific");
            for (int i = 0; i < specificData.getLength(); i++) {
                NativeObject object = (NativeObject) specificData.get(i);
                // filterId is stringified, so a numeric id such as 3 looks up the key "3".
                String filterId = String.valueOf(object.get("filterId"));
                // Overrides whose filter is unknown, or all overrides when filters is null, are
                // left out without any message.
                if (filters != null) {
                    Filter filter = filters.get(filterId);
                    if (filter != null) {
                        NativeObject override = (NativeObject) object.get("overrides");
                        // The override reuses the parent's id and name and takes only its own
                        // accessor expression.
                        ScreenAccessor specificAccessor = getSpecificAccessor(id, accName, override);
                        specific.add(new ScreenSpecificOverride(filter, specificAccessor));
                    }
                }
            }
        }

        return new ScreenAccessor(id, accName, accessor, specific);
    }

    /**
     * accObj is the overrides object; when it is missing the call throws and the enclosing load
     * catch ends the whole accessor loop.
     */
    private ScreenAccessor getSpecificAccessor(String id, String accName, NativeObject accObj) {
        String accessor = null;
        if (accObj.get("accessor") != null) {
            accessor = String.valueOf(accObj.get("accessor"));
        }
        return new ScreenAccessor(id, accName, accessor);
    }

    /**
     * Returns a map from accessor id to {name, accessor}, where accessor is RawJSON so it
     * serializes as a function, not a quoted string; for example, the expression x.y becomes
     * function() { return x.y; }. Accessors sharing an id overwrite earlier ones.
     */
    public Map<String, Object> getAccessorsForCombo(Map<String, Object> combo) {
        Map<String, Object> accessors = new HashMap();
        for (ScreenAccessor accessor : screenAccessors) {
            Map<String, Object> accessorDetails = new HashMap();
            accessorDetails.put("name", accessor.getName());
            accessorDetails.put("accessor", new RawJSON("function() { return " + accessor.getAccessor() + "; }"));

            if (combo != null) {
                // Pick the matching override whose combo has the most entries
                int matchingDegree = 0;
                List<ScreenSpecificOverride> screenSpecificOverrides = accessor.getScreenSpecificOverrides();
                for (ScreenSpecificOverride screenSpecificOverride : screenSpecificOverrides) {
                    Map<String, Object> accessorCombo = screenSpecificOverride.getCombo();
                    // Only overrides with strictly more entries than the best match so far are
                    // tested, so among equal-size matches the first in list order wins, and an
                    // empty combo never applies. Example: path combo {browser: chrome, os: win};
                    // override A {browser: chrome} matches and sets degree 1; override B {browser:
                    // chrome, os: win} then matches with size 2 and replaces it.
                    if (accessorCombo.size() > matchingDegree) {
                        // Every accessor combo property should match with the path combo
                        if (isMatching(combo, accessorCombo)) {
                            matchingDegree = accessorCombo.size();
                            accessorDetails.put("accessor", new RawJSON("function() { return " + screenSpecificOverride.getScreenAccessor().getAccessor() + "; }"));
                        }
                    }
                }
            }
            accessors.put(accessor.getId(), accessorDetails);
        }
        return accessors;
    }

    /**
     * Every accessorCombo key must be present in pathCombo with a value whose String.valueOf
     * equals the accessor value; extra pathCombo keys are ignored, and an empty accessorCombo
     * matches. Only the path value is stringified, so accessor values must be strings to match.
     */
    public boolean isMatching(Map<String, Object> pathCombo, Map<String, Object> accessorCombo) {
        for (String key : accessorCombo.keySet()) {
            boolean satisfied = false;
            if (pathCombo.containsKey(key)) {
                // combo doesn't match if just accessor combo has the key and path combo doesn't
                if (String.valueOf(pathCombo.get(key)).equals(accessorCombo.get(key))) {
                    satisfied = true;
                }
            }
            if (!satisfied) {
                // If any one combo doesn't match, return false
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the live list, so changes a caller makes show up in toJSON.
     */
    public List<ScreenAccessor> getAccessors() {
        return this.screenAccessors;
    }

    /**
     * Linear search that returns the first accessor with this id, or null; accessorId must not be
     * null.
     */
    public String getAccessorCode(String accessorId) {
        for (ScreenAccessor acc : screenAccessors) {
            if (accessorId.equals(acc.getId())) {
                return acc.getAccessor();
            }
        }
        return null;
    }

    public String getAccessorName(String accessorId) {
        for (ScreenAccessor acc : screenAccessors) {
            if (accessorId.equals(acc.getId())) {
                return acc.getName();
            }
        }
        return null;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Map<String, Filter> getFilters() {
        return this.filters;
    }


    @Override
    public String toJSON() {
        // Each ScreenAccessor is serialized by Utils.toJSON; name and filters are not written.
        Map<String, Object> map = new HashMap();
        map.put("accessors", screenAccessors);
        return Utils.toJSON(map);
    }

    @Override
    public void updateInDB() {
        // Persists the current accessors as the artifact's content; artifact is set only by the
        // Artifact constructors.
        artifact.setContent(toJSON());
        artifact.update();
    }

    @Override
    public void updateArtifactUsage(int stepIndex, String nodeId, String searchWord, String renameWord, boolean isExactWord, Pattern patternMatch) {
        // Delegates with a null usedArtifactType.
        updateArtifactUsage(stepIndex,nodeId,searchWord,renameWord,isExactWord,patternMatch,null);
    }

    @Override
    public void updateArtifactUsage(int stepIndex, String nodeId, String searchWord, String renameWord, boolean isExactWord, Pattern patternMatch,String usedArtifactType) {
        // Only renames the artifact to renameWord; every other argument is ignored.
        artifact.setName(renameWord);
    }


    @Override
    public void updateAttributeUsage(String nodeId, String name, String attr, String updatedAttr, Pattern patternMatch) {

    }

    @Override
    public void updateDataAttributeUsage(String nodeId, String name, String attr, String updatedAttr, Pattern patterMatch, boolean isPathUsage) {

    }

    /**
     * No usage is computed for screens; the three usage lookups return null.
     */
    @Override
    public List<ArtifactUsage> getArtifactUsage(String searchWord, boolean isExactWord, Pattern patternMatch) {
        return null;
    }

    @Override
    public List<ArtifactUsage> getAttributeUsage(Pattern patternMatch) {
        return null;
    }

    @Override
    public List<ArtifactUsage> getAccessorUsage(String artifactId, String artifactName, String attrId, String accId, boolean isScreen) {
        return null;
    }

    @Override
    public String getArtifactName() {
        return artifact.getName();
    }

    @Override
    public ArtifactType getArtifactType() {
        return ArtifactType.SCREEN;
    }
}
