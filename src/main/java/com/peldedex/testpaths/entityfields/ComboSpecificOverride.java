/*
 * Pairs a Filter with a Generator that applies only when that filter's combo matches. The combo's
 * keys are exposed as the immutable attribute names, and serialization writes the filter id
 * together with the generator. Every combo accessor goes through the filter, so with a null
 * filter, reads return null or an empty list and writes are dropped.
 */
package com.peldedex.testpaths.entityfields;

import com.peldedex.testpaths.Filter;
import com.peldedex.testpaths.JSONSerializable;
import com.peldedex.testpaths.Utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ComboSpecificOverride implements JSONSerializable {
    private final Filter filter;
    private Generator generator;

    public ComboSpecificOverride(Filter filter, Generator generator) {
        this.filter = filter;
        this.generator = generator;
    }

    public Map<String, Object> getImmutableCombo() {
        if (filter != null) {
            return filter.getCombo();
        }
        return null;
    }

    public void setImmutableCombo(TreeMap<String, Object> immutableCombo) {
        if (filter != null) {
            filter.setCombo(immutableCombo);
        }
    }

    public Generator getGenerator() {
        return generator;
    }

    public void setGenerators(Generator generator) {
        this.generator = generator;
    }

    /**
     * Returns a new list of the combo's keys, so callers can change it without touching the
     * filter. The list is empty when there is no filter, no combo or an empty combo.
     */
    public List<String> getImmutables() {
        List<String> immutables = new ArrayList<>();
        if (filter != null) {
            Map<String, Object> immutableCombo = filter.getCombo();
            if (immutableCombo != null && !immutableCombo.isEmpty()) {
                immutables.addAll(immutableCombo.keySet());
            }
        }
        return immutables;
    }

    public Filter getFilter() {
        return filter;
    }

    /**
     * With a null filter nothing is put in the map, so the result is the JSON of an empty map.
     */
    @Override
    public String toJSON() {
        LinkedHashMap<String, Object> map = new LinkedHashMap<>();
        if (filter != null) {
            map.put("filterId", filter.getId());
            map.put("overrides", generator);
        }
        return Utils.toJSON(map);
    }
}
