/*
 * Describes one artifact's conflict state: its name, a conflict type string, an optional
 * environment and file path, and an info map parsed from a JSON string at construction. Conflict
 * checks compare the type against MERGED and UNMERGED, ignoring case. When an environment is set,
 * the type may hold several comma-separated values, and any one of them can count.
 */
package com.peldedex.testpaths.metadata;

import com.peldedex.testpaths.JSONSerializable;
import com.peldedex.testpaths.Utils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mozilla.javascript.NativeObject;

public class ArtifactMetadata implements JSONSerializable {
    private String name;
    private String conflictType;
    /**
     * Starts null, and only setEnvName changes it, so no constructor produces per-environment
     * metadata.
     */
    private String envName =null;
    private String filePath;
    private Map<String,String> infoMap = new HashMap<>();

    public ArtifactMetadata(String name, String conflictType) {
        this(name, conflictType, null);
    }

    public ArtifactMetadata(String name, String conflictType, String filePath) {
        this(name, conflictType, filePath, null);
    }

    public ArtifactMetadata(String name, String conflictType, String filePath, String info) {
        this.name = name;
        this.conflictType = conflictType;
        this.filePath = filePath;
        loadInfo(info);
    }

    /**
     * Blank or null info leaves infoMap empty. Otherwise the text must parse to a Rhino
     * NativeObject whose keys and values are all strings, since each is cast to String.
     */
    private void loadInfo(String info) {
        if (Utils.isBlankOrNull(info)) {
            return;
        }
        NativeObject jsonObject = (NativeObject) Utils.parseJSON(info);
        for (Object key : jsonObject.keySet()) {
            Object value = jsonObject.get(key);
            infoMap.put((String) key, (String) value);
        }
    }
    public String getEnvName() {
        return envName;
    }

    public void setEnvName(String envName) {
        this.envName = envName;
    }

    public String getName() {
        return name;
    }

    public String getConflictType() {
        return conflictType;
    }

    public boolean isUnmergedConflict() {
        return "UNMERGED".equalsIgnoreCase(conflictType);
    }

    public boolean isMergedConflict() {
        return "MERGED".equalsIgnoreCase(conflictType);
    }

    /**
     * The comma-separated path needs both an environment name and a comma; otherwise the whole
     * string is compared. Split drops trailing empty parts, so "MERGED," gives one element and
     * falls back to the whole-string check, which is false. Parts are not trimmed: "NONE,merged"
     * is true but "NONE, MERGED" is false.
     */
    public boolean isMergedConflictPresent() {
        if (envName==null || !conflictType.contains(",")) {
            return isUnmergedConflict() || isMergedConflict();
        }
        // Per-environment conflict types are stored comma separated
        List<String> envConflictTypes = Arrays.asList(conflictType.split(","));
        if (envConflictTypes.size() <= 1) {
            return isMergedConflict() || isUnmergedConflict();
        }
        return envConflictTypes.stream().anyMatch(cType -> "UNMERGED".equalsIgnoreCase(cType) || "MERGED".equalsIgnoreCase(cType));
    }

    public void setConflictType(String conflictType) {
        this.conflictType = conflictType;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public Map<String, String> getInfoMap() {
        return infoMap;
    }

    /**
     * Uses a HashMap, so key order in the output is not fixed. env is written only when non-blank,
     * and infoMap is never serialized.
     */
    @Override
    public String toJSON() {
        HashMap<String,Object> map = new HashMap<>();
        map.put("name", name);
        map.put("conflictType", conflictType);
        if (!Utils.isBlankOrNull(envName)) {
            map.put("env", envName);
        }
        map.put("filePath", filePath);
        return Utils.toJSON(map);
    }
}
