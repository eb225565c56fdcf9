/*
 * Keeps artifact metadata in memory, grouped by artifact type name and looked up by lowercased
 * artifact name. Most types map name to metadata directly. Datasets add an environment level,
 * environment to name to metadata, and store a null environment under "default". Each add, get and
 * remove overload funnels into a few helpers that branch on whether the type is datasets, so both
 * layouts must be kept in step when either changes. Writes create a type's map on demand, while
 * reads return null or an empty list for an unknown type.
 */
package com.peldedex.testpaths.metadata;

import com.peldedex.testpaths.ArtifactType;
import com.peldedex.testpaths.JSONSerializable;
import com.peldedex.testpaths.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ArtifactMetadataLoader implements JSONSerializable {

    /**
     * Outer keys are type names compared exactly, as HashMap keys. The values are either
     * name-to-metadata maps or, for datasets, environment-to-(name-to-metadata) maps, which is why
     * the inner values are typed Object.
     */
    private final Map<String,ConcurrentHashMap<String, Object>> metadataStore = new HashMap<>();
    /**
     * Creates and stores an empty map on first use, so it never returns null. Reads use
     * getMetadataByArtifactType instead, so they do not add empty types.
     */
    private Map<String, Object> getMetadataMapByArtifactType( String artifactType) {
        return metadataStore.computeIfAbsent(artifactType, k -> new ConcurrentHashMap<>());
    }

    public void addArtifactMetadata(ArtifactType artifactType, ArtifactMetadata metadata) {
        addArtifactMetadata(artifactType.getTypeName(), metadata.getName(), metadata.getEnvName(), metadata);
    }

    public void addArtifactMetadata(String artifactType, ArtifactMetadata metadata) {
        addArtifactMetadata(artifactType, metadata.getName(), metadata.getEnvName(), metadata);
    }

    public void addArtifactMetadata(String artifactType, Map<String, ArtifactMetadata> metadata) {
        Map<String, Object> innerMap = getMetadataMapByArtifactType(artifactType);
        for (Map.Entry<String, ArtifactMetadata> entry : metadata.entrySet()) {
            addArtifactMetadata(innerMap, artifactType, entry.getKey(), entry.getValue().getEnvName(), entry.getValue());
        }
    }

    public void addArtifactMetadata(ArtifactType artifactType, String artifactName, ArtifactMetadata metadata) {
        addArtifactMetadata(artifactType.getTypeName(), artifactName, metadata.getEnvName(), metadata);
    }

    /**
     * Passes a null environment, so a dataset added through this overload always lands in
     * "default", whatever the metadata's own envName is.
     */
    public void addArtifactMetadata(String artifactType, String artifactName, ArtifactMetadata metadata) {
        addArtifactMetadata(artifactType, artifactName, null, metadata);
    }

    /**
     * For datasets, the metadata is added under every environment that already exists for that
     * type; if none exists yet, nothing is stored. Other types store it once under the lowercased
     * name.
     */
    public void addArtifactMetadataToAllEnv(ArtifactType artifactType, String artifactName, ArtifactMetadata metadata) {
        Map<String, Object> artifactMetadataMap = getMetadataMapByArtifactType(artifactType.getTypeName());
        if (artifactMetadataMap==null) {
            return;
        }
        if (ArtifactType.DATASETS==artifactType) {
            for (String env : artifactMetadataMap.keySet()) {
                addDatasetMetadata(artifactName, env, metadata);
            }
        }else {
            artifactMetadataMap.put(artifactName.toLowerCase(), metadata);
        }
    }

    public void addArtifactMetadata(String artifactType, String artifactName, String envName, ArtifactMetadata metadata) {
        Map<String, Object> innerMap = getMetadataMapByArtifactType(artifactType);
        addArtifactMetadata(innerMap, artifactType, artifactName, envName, metadata);
    }

    /**
     * Dataset routing here compares against ArtifactType.DATASETS.name(), ignoring case. A later
     * add with the same lowercased name replaces the earlier entry, so adding "Foo" and then "FOO"
     * keeps only the second.
     */
    public void addArtifactMetadata(Map<String, Object> innerMap, String artifactType, String artifactName, String envName, ArtifactMetadata metadata) {
        if (ArtifactType.DATASETS.name().equalsIgnoreCase(artifactType)) {
            addDatasetMetadata(innerMap, artifactName, envName, metadata);
        }
        else {
            innerMap.put(artifactName.toLowerCase(), metadata);
        }
    }

    // Datasets are kept per environment: env name -> (artifact name -> metadata)
    private void addDatasetMetadata(Map<String, Object> innerMap, String artifactName, String envName, ArtifactMetadata metadata) {
        // Normalizing null to "default" and lowercasing, here and in getDatasetMetadataByEnv,
        // keeps writes and reads on the same keys. For example, environments "QA" and "qa" share
        // one map.
        if (envName==null) {
            envName = "default";
        }
        envName = envName.toLowerCase();
        if (!innerMap.containsKey(envName)) {
            innerMap.put(envName, new ConcurrentHashMap<>());
        }
        Map<String, ArtifactMetadata> datasetMetadataMap = (Map<String, ArtifactMetadata>) innerMap.get(envName);
        datasetMetadataMap.put(artifactName.toLowerCase(), metadata);
    }

    private void addDatasetMetadata(String artifactName, String envName, ArtifactMetadata metadata) {
        Map<String, Object> innerMap = getMetadataMapByArtifactType(ArtifactType.DATASETS.getTypeName());
        addDatasetMetadata(innerMap, artifactName, envName, metadata);
    }


    public ArtifactMetadata getArtifactMetadata(String artifactType, String artifactName) {
        return getArtifactMetadata(artifactType, artifactName, null);
    }

    /**
     * The name is lowercased, so "Orders" and "orders" find the same entry. For datasets, a null
     * envName reads the "default" environment.
     */
    public ArtifactMetadata getArtifactMetadata(String artifactType, String artifactName, String envName) {
        Map<String, Object> innerMap = getMetadataByArtifactType(artifactType);
        if (innerMap==null) {
            return null;
        }
        if (ArtifactType.DATASETS.getTypeName().equalsIgnoreCase(artifactType)) {
            return getDatasetArtifactMetadata(innerMap, artifactName, envName);
        }
        return (ArtifactMetadata) innerMap.get(artifactName.toLowerCase());
    }

    private ArtifactMetadata getDatasetArtifactMetadata(Map<String, Object> innerMap, String artifactName, String envName) {
        Map<String,ArtifactMetadata> datasetMetadata = getDatasetMetadataByEnv(innerMap,  envName);
        if (datasetMetadata!=null) {
            return datasetMetadata.get(artifactName.toLowerCase());
        }
        return null;
    }

    private Map<String, ArtifactMetadata> getDatasetMetadataByEnv(Map<String, Object> innerMap, String envName) {
        if (innerMap==null) {
            return null;
        }
        if (envName==null) {
            envName = "default";
        }
        envName = envName.toLowerCase();
        return (Map<String, ArtifactMetadata>) innerMap.get(envName);
    }

    private ArtifactMetadata getDatasetArtifactMetadata(String artifactName, String envName) {
        Map<String, Object> innerMap = getMetadataByArtifactType(ArtifactType.DATASETS.getTypeName());
        return getDatasetArtifactMetadata(innerMap, artifactName, envName);
    }

    public List<ArtifactMetadata> getArtifactsMetadata(ArtifactType type) {
        return getArtifactsMetadata(type.getTypeName());
    }

    public List<ArtifactMetadata> getArtifactsMetadata(String type) {
        Map<String, Object> innerMap = getMetadataByArtifactType(type);
        if (innerMap!=null) {
            if (ArtifactType.DATASETS.getTypeName().equalsIgnoreCase(type)) {
                return getDatasetArtifactsMetadata(innerMap);
            }
            return getArtifactsMetadata(innerMap);
        }
        return new ArrayList<>();
    }

    /**
     * Only the "default" environment is read, and entries stored under any other environment are
     * left out. getArtifactsMetadataForAllEnv gathers every environment.
     */
    private List<ArtifactMetadata> getDatasetArtifactsMetadata(Map<String, Object> innerMap) {
        List<ArtifactMetadata> artifactMetadata = new ArrayList<>();
        if (innerMap !=null) {
            Map<String,ArtifactMetadata> datasetMetadata = getDatasetMetadataByEnv(innerMap,  null);
            if (datasetMetadata!=null) {
                artifactMetadata.addAll(datasetMetadata.values());
            }
        }
        return artifactMetadata;
    }

    public List<ArtifactMetadata> getArtifactsMetadataForAllEnv(ArtifactType type) {
        return getArtifactsMetadataForAllEnv(type.getTypeName());
    }

    /**
     * For datasets, collects the entries of every environment, so one artifact stored under two
     * environments appears twice. Other types return the same list as getArtifactsMetadata.
     */
    public List<ArtifactMetadata> getArtifactsMetadataForAllEnv(String type) {
        List<ArtifactMetadata> artifactsMetadata = new ArrayList<>();
        Map<String, Object> artifactEnvMetadata = getMetadataByArtifactType(type);
        if (artifactEnvMetadata==null) {
            return artifactsMetadata;
        }
        if (ArtifactType.DATASETS.getTypeName().equalsIgnoreCase(type)) {
            for (String env : artifactEnvMetadata.keySet()) {
                Map<String,ArtifactMetadata> artifactMetadataMap = getDatasetMetadataByEnv(artifactEnvMetadata, env);
                if (artifactMetadataMap!=null){
                    artifactsMetadata.addAll(artifactMetadataMap.values());
                }
            }
        }
        else {
            List<ArtifactMetadata> artifactMetadataList = getArtifactsMetadata(type);
            if (artifactMetadataList!=null) {
                artifactsMetadata.addAll(artifactMetadataList);
            }
        }
        return artifactsMetadata;
    }

    /**
     * Returns at most one entry per environment for datasets, and at most one in total for other
     * types.
     */
    public List<ArtifactMetadata> getArtifactMetadataForAllEnv(ArtifactType type, String artifactName) {
        List<ArtifactMetadata> artifactsMetadata = new ArrayList<>();
        Map<String, Object> artifactEnvMetadata = getMetadataByArtifactType(type.getTypeName());
        if (artifactEnvMetadata==null) {
            return artifactsMetadata;
        }
        if (type == ArtifactType.DATASETS) {
            for (String env : artifactEnvMetadata.keySet()) {
                Map<String,ArtifactMetadata> artifactMetadataMap = getDatasetMetadataByEnv(artifactEnvMetadata, env);
                if (artifactMetadataMap!=null){
                    ArtifactMetadata artifactMetadata = artifactMetadataMap.get(artifactName.toLowerCase());
                    if(artifactMetadata!=null) {
                        artifactsMetadata.add(artifactMetadata);
                    }
                }
            }
        }
        else {
            ArtifactMetadata artifactMetadata = getArtifactMetadata(type.getTypeName(), artifactName);
            if (artifactMetadata!=null) {
                artifactsMetadata.add(artifactMetadata);
            }
        }
        return artifactsMetadata;
    }

    /**
     * Suits only non-dataset inner maps, where every value is an ArtifactMetadata. A dataset map's
     * values are per-environment maps, which would fail the cast.
     */
    private List<ArtifactMetadata> getArtifactsMetadata(Map<String, Object> innerMap) {
        List<ArtifactMetadata> artifactMetadata = new ArrayList<>();
        if (innerMap!=null) {
            for (Map.Entry<String, Object> entry : innerMap.entrySet()) {
                artifactMetadata.add((ArtifactMetadata) entry.getValue());
            }
        }
        return artifactMetadata;
    }

    public Map<String, Object> getMetadataByArtifactType(String artifactType) {
        return metadataStore.get(artifactType);
    }

    public List<String> getMetadataKeys() {
        return new ArrayList<>(metadataStore.keySet());
    }

    /**
     * Built from getArtifactsMetadata for each type, so for datasets only the "default"
     * environment is included.
     */
    public List<ArtifactMetadata> getAllArtifactMetadata() {
        List<ArtifactMetadata> artifactMetadata = new ArrayList<>();
        for (String type : metadataStore.keySet()) {
            List<ArtifactMetadata> artifactMetadataList = getArtifactsMetadata(type);
            if (artifactMetadataList!=null) {
                artifactMetadata.addAll(artifactMetadataList);
            }
        }
        return artifactMetadata;
    }

    /**
     * Uses a plain get, so removing from an unknown type does not create an empty entry. Datasets
     * are removed from every environment.
     */
    public void removeArtifactMetadata(ArtifactType artifactType, String artifactName) {
        Map<String, Object> innerMap = metadataStore.get(artifactType.getTypeName());
        if (innerMap==null) {
            return;
        }
        if (ArtifactType.DATASETS == artifactType) {
            removeArtifactMetadataFromAllEnv(innerMap, artifactName);
        }
        else {
            innerMap.remove(artifactName.toLowerCase());
        }
    }

    /**
     * Expects the datasets inner map. It removes only from the per-environment maps, so the
     * environment keys stay even when their maps are emptied.
     */
    public void removeArtifactMetadataFromAllEnv(Map<String, Object> artifactEnvMetadata, String artifactName) {
        for (String env : artifactEnvMetadata.keySet()) {
            Map<String,ArtifactMetadata> artifactMetadataMap = getDatasetMetadataByEnv(artifactEnvMetadata, env);
            if (artifactMetadataMap!=null){
                artifactMetadataMap.remove(artifactName.toLowerCase());
            }
        }
    }

    /**
     * Serializes the whole nested store, so datasets appear with their extra environment level.
     */
    @Override
    public String toJSON() {
        return Utils.toJSON(metadataStore);
    }
}
