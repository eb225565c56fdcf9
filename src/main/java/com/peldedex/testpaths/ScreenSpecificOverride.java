/*
 * Pairs a Filter with the ScreenAccessor to use when that filter's combo matches, exposes the
 * filter's combo, and serializes as filterId plus overrides.
 */
package com.peldedex.testpaths;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class ScreenSpecificOverride implements JSONSerializable {

    private Filter filter;
    private ScreenAccessor screenAccessor;

    public ScreenSpecificOverride(Filter filter, ScreenAccessor screenAccessor) {
        this.filter = filter;
        this.screenAccessor = screenAccessor;
    }

    /**
     * Passes through filter.getCombo, or null when no filter is set; Screen's matching loop calls
     * size on the result.
     */
    public Map<String, Object> getCombo() {
        if (this.filter != null) {
            return filter.getCombo();
        }
        return null;
    }

    /**
     * Does nothing when there is no filter.
     */
    public void setCombo(TreeMap<String, Object> combo) {
        if (this.filter != null) {
            this.filter.setCombo(combo);
        }
    }

    public Filter getFilter() {
        return this.filter;
    }

    public ScreenAccessor getScreenAccessor() {
        return this.screenAccessor;
    }

    @Override
    public String toJSON() {
        Map<String, Object> map = new HashMap();
        // The JSON uses the same filterId and overrides keys that Screen.getAccessor reads back.
        map.put("filterId", filter.getId());
        map.put("overrides", screenAccessor);
        return Utils.toJSON(map);
    }
}
