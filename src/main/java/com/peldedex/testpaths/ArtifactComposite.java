/*
 * Declares what a composite artifact must offer. It records usages at path nodes, updates
 * attribute and data-attribute usage, and persists changes through updateInDB. It answers usage
 * queries as ArtifactUsage lists, filtered by compiled regex Patterns. ArtifactCompositeFactory
 * picks the implementation from an Artifact's type, and each implementation reports its name and
 * ArtifactType.
 */
package com.peldedex.testpaths;

import java.util.List;
import java.util.regex.Pattern;

public interface ArtifactComposite {
	

	void updateArtifactUsage(int pathIndex, String nodeId, String nodeContent,String stepAction,
			boolean checked, Pattern artifactContentMatchPattern);

	/**
	 * Takes the same arguments as the overload above plus a data loop node id, which ArtifactUsage
	 * carries as dataLoopNodeId.
	 */
	void updateArtifactUsage(int pathIndex, String nodeId, String nodeContent,String stepAction,
			boolean checked, Pattern artifactContentMatchPattern,String dataLoopNodeId);
	
	void updateAttributeUsage(String nodeId, String nodeContent,String stepAction,
			String datasetGroup, Pattern artifactContentMatchPattern);
	
	void updateDataAttributeUsage(String updatedEntity, String oldEntity,String filePath, String parameters,
			Pattern artifactMatchPattern, boolean update);

	public void updateInDB();

	public List<ArtifactUsage> getArtifactUsage(String usedArtifact, boolean checked,
			Pattern artifactContentMatchPattern);

	public List<ArtifactUsage> getAttributeUsage(Pattern artifactContentMatchPattern);
	
	public List<ArtifactUsage> getAccessorUsage(String updatedEntity, String oldEntity, String parameters, String accessorType,
			boolean update);

	public String getArtifactName();

	public ArtifactType getArtifactType();
}
