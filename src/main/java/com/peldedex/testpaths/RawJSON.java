/*
 * Wraps a prebuilt JSON string so toJSON returns it unchanged.
 */
package com.peldedex.testpaths;

public class RawJSON implements JSONSerializable {
    private String json;

    public RawJSON(String json){
        this.json = json;
    }

    @Override
    public String toJSON() {
        return json;
    }

}
