/*
 * Holds a property's type name, a mutable flag and an optional entity type, and serializes those
 * three values into a JSON object through Utils.toJSON.
 */
package com.peldedex.testpaths;

import java.util.HashMap;
import java.util.Map;

public class PropertyDef implements JSONSerializable {
    private String type;
    private boolean isMutable;
    private String entityType;

    public PropertyDef(String type, boolean isMutable) {
        // The two-argument form leaves entityType null, so toString and toJSON then emit null for
        // it.
        this(type, isMutable, null);
    }

    public PropertyDef(String type, boolean isMutable, String entityType) {
        this.type = type;
        this.isMutable = isMutable;
        this.entityType = entityType;
    }

    public String type() {
        return type;
    }

    public boolean isMutable() {
        return this.isMutable;
    }

    public void setMutable(boolean isMutable) {
        this.isMutable = isMutable;
    }


    public String entityType() {
      return entityType;
    }

    @Override
    public String toString() {
        return "type=" + this.type + " isMutable=" + this.isMutable + " entityType=" + this.entityType;
    }

    @Override
    public String toJSON() {
        // Keys are type, isMutable and entityType; a null entityType is still put into the map
        // rather than left out.
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("type", type);
        map.put("isMutable", isMutable);
        map.put("entityType", entityType);
        return Utils.toJSON(map);
    }
}
