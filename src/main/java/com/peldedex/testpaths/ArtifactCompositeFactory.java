/*
 * Maps an Artifact to the ArtifactComposite implementation for its type and returns null for a
 * null artifact or an unhandled type.
 */
package com.peldedex.testpaths;

import com.peldedex.testpaths.entityfields.EntityField;
import com.veltenia.webapp.model.Artifact;
import com.veltenia.webapp.model.Project;

import java.util.List;

public class ArtifactCompositeFactory {

	public static ArtifactComposite getComposite(Artifact artifact) {
		if (artifact == null) {
			return null;
		}
		if (artifact.getType() == ArtifactType.FLOWCHART) {
			return new FlowChart(artifact);
		} else if (artifact.getType() == ArtifactType.ENTITY) {
			return new EntityField(artifact);
		} else if (artifact.getType() == ArtifactType.KEYWORD) {
			return new Keyword(artifact);
		} else if (artifact.getType() == ArtifactType.SCREEN) {
			return new Screen(artifact);
		} else if (artifact.getType() == ArtifactType.DATASETS) {
			// When the owning project has environments, the dataset is built from the data sources
			// with this name across all environments rather than from the single artifact.
			Project project = artifact.getProject();
			if (project != null && project.isHasEnvs()) {
				List<Artifact> artifacts = project.getDatasourcesForAllEnvs(artifact.getName());
				return new DataSet(artifacts);
			}
			
			return new DataSet(artifact);
		} else if (artifact.getType() == ArtifactType.CALLBACK) {
			return new Keyword(artifact);
		}

		// Reached for COMBOPATH and SCRIPT, so callers must handle null.
		return null;
	}

}
