/*
 * Holds the settings for generating one attribute's test data: its generator type and props,
 * accessors, sample invalid and valid data, and a list of ComboSpecificOverride entries. Each of
 * those entries wraps a filter and a Generator of its own, so generators can nest. The
 * constructors fill progressively more fields and leave the rest null. toJSON writes only the
 * non-null fields, in a fixed key order.
 */
package com.peldedex.testpaths.entityfields;

import com.peldedex.testpaths.JSONSerializable;
import com.peldedex.testpaths.Utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Bean for Generator JS Object
 */
public class Generator implements JSONSerializable {
    private String attrId;
    private String attrName;
    private String generatorType;
    private Map<String, Object> generatorProps;
    private List<Map<String, Object>> accessors;
    private List<Map<String,String>> invalids;
    private List<Map<String,String>> valids;
    /**
     * Stays null unless set by the eight-argument constructor or setComboSpecificOverrides. Its
     * being non-null, even when empty, is what makes toJSON emit the name key.
     */
    private List<ComboSpecificOverride> comboSpecificOverrides;

    public Generator(String attrId, String attrName, String generatorType,
                     Map<String, Object> generatorProps, List<Map<String, Object>> accessors, List<Map<String,String>> invalids) {
        this.attrId = attrId;
        this.attrName = attrName;
        this.generatorType = generatorType;
        this.generatorProps = generatorProps;
        this.accessors = accessors;
        this.invalids = invalids;
    }

    public Generator(String attrId, String attrName, String generatorType,
                     Map<String, Object> generatorProps, List<Map<String, Object>> accessors,
                     List<Map<String,String>> invalids, List<Map<String,String>> valids) {
        this.attrId = attrId;
        this.attrName = attrName;
        this.generatorType = generatorType;
        this.generatorProps = generatorProps;
        this.accessors = accessors;
        this.invalids = invalids;
        this.valids = valids;
    }

    public Generator(String attrId, String attrName, String generatorType, Map<String, Object> generatorProps,
                     List<Map<String, Object>> accessors, List<Map<String,String>> invalids, List<Map<String, String>> valids,
                     List<ComboSpecificOverride> comboSpecificOverrides) {
        this.attrId = attrId;
        this.attrName = attrName;
        this.generatorType = generatorType;
        this.generatorProps = generatorProps;
        this.accessors = accessors;
        this.invalids = invalids;
        this.valids = valids;
        this.comboSpecificOverrides = comboSpecificOverrides;
    }

    public String getAttrId() {
        return attrId;
    }

    public void setAttrId(String attrId) {
        this.attrId = attrId;
    }

    public String getAttrName() {
        return attrName;
    }

    public void setAttrName(String attrName) {
        this.attrName = attrName;
    }

    public String getGeneratorType() {
        return generatorType;
    }

    public void setGeneratorType(String generatorType) {
        this.generatorType = generatorType;
    }

    public Map<String, Object> getGeneratorProps() {
        return generatorProps;
    }

    public void setGeneratorProps(Map<String, Object> generatorProps) {
        this.generatorProps = generatorProps;
    }

    public List<Map<String, Object>> getAccessors() {
        return accessors;
    }

    public void setAccessors(List<Map<String, Object>> accessors) {
        this.accessors = accessors;
    }

    public List<Map<String,String>> getInvalids() {
        return invalids;
    }

    public List<Map<String, String>> getValids() {
        return valids;
    }

    public List<ComboSpecificOverride> getComboSpecificOverrides() {
        return comboSpecificOverrides;
    }

    public void setComboSpecificOverrides(List<ComboSpecificOverride> comboSpecificOverrides) {
        this.comboSpecificOverrides = comboSpecificOverrides;
    }

    /**
     * Appends to the existing list, so comboSpecificOverrides must already hold a mutable list.
     * The six- and seven-argument constructors leave it null.
     */
    public void addComboSpecificOverride(ComboSpecificOverride comboSpecificOverride) {
        this.comboSpecificOverrides.add(comboSpecificOverride);
    }

    /**
     * Makes a shallow copy: the list and each accessor map are new LinkedHashMaps, so keys can be
     * added or removed on the copy without affecting this generator, but the values themselves are
     * shared. Key order follows the iteration order of each source map. Requires accessors to be
     * non-null.
     */
    public List<Map<String, Object>> getAccessorCopy() {
        List<Map<String,Object>> accessorsCopy = new ArrayList<>();
        for (Map<String,Object> accessor : accessors) {
            Map<String,Object> accessorCopy = new LinkedHashMap<>();
            for (String key : accessor.keySet()) {
                accessorCopy.put(key, accessor.get(key));
            }
            accessorsCopy.add(accessorCopy);
        }
        return accessorsCopy;
    }

    /**
     * LinkedHashMap keeps insertion order, so keys always appear as name, accessors, type, props,
     * invalidData, validData, specific, each omitted when its field is null. attrId is never
     * written. For example, after setComboSpecificOverrides(new ArrayList<>()) the output gains
     * name but still has no specific key, because the list is empty.
     */
    @Override
    public String toJSON() {
        LinkedHashMap<String,Object> map = new LinkedHashMap<>();
        if (comboSpecificOverrides != null) {
            // This way, when there are other overrides, every override is guaranteed to start with the name
            // and end with the specific objects
            map.put("name", attrName);
        }
        if (accessors != null) {
            map.put("accessors", accessors);
        }
        if (generatorType != null) {
            map.put("type", generatorType);
        }
        if (generatorProps != null) {
            map.put("props", generatorProps);
        }
        if (invalids != null) {
            map.put("invalidData", invalids);
        }
        if (valids != null) {
            map.put("validData", valids);
        }
        if (comboSpecificOverrides != null && comboSpecificOverrides.size() > 0) {
            // Avoid writing out empty specifics section
            map.put("specific", comboSpecificOverrides);
        }
        return Utils.toJSON(map);
    }
}
