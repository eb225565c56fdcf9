/*
 * Keeps one map of artifact metadata lists, keyed by name, under a single fixed key in the
 * inherited cache. The getter casts whatever is stored under that key, so only this map type
 * should be put there.
 */
package com.peldedex.cache;

import com.peldedex.testpaths.metadata.ArtifactMetadata;

import java.util.List;
import java.util.Map;

public class ProjectCache extends CacheBase {

	public static String ARTIFACT_METADATA_KEY = "artifactsMetadata";

	public Map<String, List<ArtifactMetadata>> getArtifactsMetadata() {
		return (Map<String, List<ArtifactMetadata>>) get(ARTIFACT_METADATA_KEY);
	}

	public void storeArtifactsMetadata(
			Map<String, List<ArtifactMetadata>> artifactsMetadata) {
		put(ARTIFACT_METADATA_KEY, artifactsMetadata);
	}
	
	public void invalidateArtifactsMetadata() {
		remove(ARTIFACT_METADATA_KEY);
	}
	
}
