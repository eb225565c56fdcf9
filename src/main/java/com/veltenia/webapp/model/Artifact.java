/*
 * Stores a project artifact either through Ebean or, when its project is offline, as files in the
 * project's directory. Content is held both as a JSON string and as a parsed object. setContent
 * parses eagerly except for datasets, and getContent serializes the object with Gson only when no
 * string is cached. Parent and children links form a tree within the table. Save, update and
 * delete each branch on the project's offline flag. Transient fields carry per-use state such as
 * conflict status, environment and the usage-sync switch, and are never stored.
 */
package com.veltenia.webapp.model;

import com.google.gson.Gson;
import com.peldedex.testpaths.ArtifactType;
import com.peldedex.testpaths.JSONSerializable;
import com.peldedex.testpaths.RawJSON;
import com.peldedex.testpaths.TFCConstant;
import com.peldedex.testpaths.Utils;
import com.peldedex.valai.core.model.BaseModel;
import com.veltenia.webapp.misc.UsageHelper;

import io.ebean.Finder;
import io.ebean.annotation.SoftDelete;

import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Enumerated;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Transient;
import javax.validation.constraints.NotBlank;

import org.mozilla.javascript.NativeObject;

@Entity
public class Artifact extends BaseModel implements JSONSerializable {

	public static final Finder<Long, Artifact> find = new Finder<>(Artifact.class);

	@NotBlank
	private String name;

	@Enumerated
	@Column(columnDefinition = "integer default 0")
	private ArtifactType type;

	private String path;

	@Column(columnDefinition = "MEDIUMTEXT")
	private String content;

	@ManyToOne
	private Project project;

	@ManyToOne
	private Artifact parent;

	/**
	 * Children are loaded through their own parent column and ordered by ascending id.
	 */
	@OneToMany(mappedBy = "parent")
	@OrderBy("id asc")
	private List<Artifact> children;

	@Column(columnDefinition = "boolean default false")
	private boolean actionRequired;

	@Column(columnDefinition = "boolean default false")
	private boolean enabled;

	/**
	 * Ebean marks soft-deleted rows instead of removing them, and queries through find skip them
	 * by default.
	 */
	@SoftDelete
	boolean deleted;

	@Transient
	private String oldParentId;

	@Transient
	private String conflictType;

	@Transient
	private boolean hasEnvs;

	@Transient
	private String env;

	@Transient
	private Object jsonContent;

	/**
	 * Defaults to true in the constructor; when false, offline save and update skip
	 * UsageHelper.syncUsages.
	 */
	@Transient
	private boolean updateUsages;

	public Artifact() {
		super();
		type = ArtifactType.FLOWCHART;
		actionRequired = false;
		enabled = false;
		hasEnvs = false;
		env = null;
		updateUsages = true;
	}

	public boolean isHasEnvs() {
		return hasEnvs;
	}

	public void setHasEnvs(boolean hasEnvs) {
		this.hasEnvs = hasEnvs;
	}

	public String getEnv() {
		return env;
	}

	public void setEnv(String env) {
		this.env = env;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getContent() {
		// Once a string is cached it wins: a later setJsonContent does not clear it, so the new
		// object is not reflected here.
		if (this.content == null && jsonContent != null) {
			this.content = new Gson().toJson(jsonContent);
		}
		return content;
	}

	public Object getData() {
		// Returns the parsed object only when it is a NativeObject, otherwise the JSON string.
		if (jsonContent instanceof NativeObject) {
			return jsonContent;
		} else {
			return getContent();
		}

	}

	public NativeObject getContentNativeObject() {
		if (jsonContent instanceof NativeObject) {
			return ((NativeObject) jsonContent);
		} else {
			// Reparses the string on every call; the cast assumes the content is a JSON object.
			return ((NativeObject) com.peldedex.valai.core.util.Utils
					.parseJSON(getContent()));
		}
	}

	public void setContent(String content) {
		this.content = content;
		// The check reads the current type, so call setType before setContent; with the
		// constructor's FLOWCHART default, dataset content would otherwise be parsed too.
		if (type != ArtifactType.DATASETS) {
			this.jsonContent = com.peldedex.valai.core.util.Utils
					.parseJSON(content);
		}

	}

	public Project getProject() {
		return project;
	}

	public void setProject(Project project) {
		this.project = project;
	}

	public ArtifactType getType() {
		return type;
	}

	public void setType(ArtifactType type) {
		this.type = type;
	}

	public boolean isActionRequired() {
		return actionRequired;
	}

	public void setActionRequired(boolean actionRequired) {
		this.actionRequired = actionRequired;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean isEnabled) {
		this.enabled = isEnabled;
	}

	public Artifact getParent() {
		return parent;
	}

	public void setParent(Artifact parent) {
		this.parent = parent;
	}

	public List<Artifact> getChildren() {
		return children;
	}

	@Override
	public String toJSON() {
		HashMap<String, Object> map = new HashMap<>();
		map.put("id", getId());
		map.put("name", getName());
		// Assumes a project is set; getProject() returning null throws here.
		map.put("projectId", getProject().getId());
		map.put("content", new RawJSON(getContent()));

		return Utils.toJSON(map);

	}

	public String toJSONForExport() {
		// a dataset is exported as its raw content
		if (this.getType() == ArtifactType.DATASETS) {
			return getContent();

		} else {
			HashMap<String, Object> map = new HashMap<>();
			// Ids are exported as strings, and parentId is the empty string for a root, e.g. id 7
			// with parent 3 gives "7" and "3".
			map.put("id", "" + getId());
			map.put("name", getName());
			map.put("type", getType().getTypeNumber());
			map.put("content", new RawJSON(getContent()));
			map.put("enabled", enabled);
			map.put("parentId", getParent() == null ? "" : "" + getParent().getId());
			return Utils.toJSON(map);
		}

	}

	public void sanitizeName() {

		// Only entity and screen names are rewritten into variable-name form; other types keep
		// their name as given.
		if (getType() == ArtifactType.ENTITY || getType() == ArtifactType.SCREEN) {
			setName(Utils.makeVariableName(getName()));
		}

	}

	@Override
	public void beforePersist() {

		// Sanitizing runs before the base hook so the stored name is already rewritten.
		sanitizeName();
		super.beforePersist();
	}

	public String getTypeName() {
		if (type == null) {
			return null;
		}
		return this.type.getTypeName();
	}

	public void setOldParentId(String oldParentId) {
		this.oldParentId = oldParentId;
	}

	public String getOldParentId() {
		return oldParentId;
	}

	// MERGED,UNMERGED
	public String getConflictType() {
		return conflictType;
	}

	public boolean isUnmergedConflict() {
		// Compared case-insensitively; a null conflictType makes both checks false.
		return "UNMERGED".equalsIgnoreCase(conflictType);
	}

	public boolean isMergedConflict() {
		return "MERGED".equalsIgnoreCase(conflictType);
	}

	public boolean isMergedConflictPresent() {
		return isUnmergedConflict() || isMergedConflict();
	}

	public void setConflictType(String conflictType) {
		this.conflictType = conflictType;
	}

	public Map<String, Object> getFlowchartOptions() {
		Map<String, Object> options = new HashMap<>();
		// Reads only isPrimary from the content and copies it into the map whether or not the key
		// is present.
		NativeObject obj = (NativeObject) Utils.parseJSON(this.getContent());
		Object isPrimary = obj.get("isPrimary");
		options.put("isPrimary", isPrimary);
		return options;
	}

	public boolean canEnableFlowChart() {

		Project currentflowProject = getProject();

		Team t = currentflowProject.getTeam();
		if (t != null) {
			// Only free-user team admins are limited, e.g. with an allowance of 3 and 3 enabled
			// flowcharts in this project the answer is false; otherwise, or with no team, enabling
			// is allowed.
			if (t.isFreeUserTeamAdmin(false)) {
				List<Artifact> enabledFlowCharts = find.query().where()
						.eq("project.id", getProject().getId())
						.eq("type", ArtifactType.FLOWCHART).eq("enabled", 1).findList();
				
				if(enabledFlowCharts.size() < TFCConstant.flowChartsAllowedForFreeUser) {
					return true;
				} else {
					return false;
				}
				
			}
		}
		return true;
	}


	@Override
	public boolean delete() {
		// offline projects keep their artifacts on the filesystem
		if (getProject()!=null && getProject().isOffline()) {
			String type = "";
			if (getType() == ArtifactType.DATASETS) {
				type = "dataset";
			}
			else {
				type = getTypeName().toLowerCase();
			}
	        boolean isDeleted = Utils.deleteArtifactFromFilesystem(getProject().getDirName(), type, getName().trim());
	        Utils.removeArtifactUsages(getProject().getDirName(), getName(), getTypeName());
	        return isDeleted;
		}
		else {
	        return super.delete();
		}
	}
	
	@Override
	public void update() {
	    if (getProject()!=null && getProject().isOffline()) {
	        // The base update is not called on this path, so the update hooks and modification
	        // time are applied by hand around the file write.
	        beforeUpdate();
	        setModifiedOn(Instant.now());
	        String artifactName = getName().trim();
	        String type = "";
			if (getType() == ArtifactType.DATASETS) {
				type = "dataset";
			}
			else {
				type = getTypeName().toLowerCase();
			}
	        
	        // The file receives the same text as the export format, written for the current env.
	        boolean saveResult = Utils.saveArtifactToFilesystem(getProject().getDirName(), type, artifactName, toJSONForExport(), env);
	        
	        // A failed write is logged and raised to the caller; usages are synced only after a
	        // successful write.
	        if (!saveResult) {
	            System.err.println("Error while updating the artifact "+this.getName()+" of type "+" "+this.getTypeName()+" for project "+this.getProject().getDirName());
	            throw new RuntimeException("Error while updating the artifact "+this.getName()+" of type "+this.getTypeName()+" for project "+this.getProject().getDirName());
	        }
	        
	        if (updateUsages) {
		        UsageHelper.syncUsages(this);
	        }
	        
	        afterUpdate();
	    }
	    else{
	        super.update();
	    }
	}

	@Override
	public void save() {
	    if (getProject()!=null && getProject().isOffline()) {
	    	// Both timestamps are set to now because this path creates the file without the base
	    	// save.
	    	beforeSave();
	        setCreatedOn(Instant.now());
	        setModifiedOn(Instant.now());
	        String artifactName = getName().trim();
	        String type = "";
			if (getType() == ArtifactType.DATASETS) {
				type = "dataset";
			}
			else {
				type = getTypeName().toLowerCase();
			}
	        boolean saveResult = Utils.saveArtifactToFilesystem(getProject().getDirName(), type, artifactName, toJSONForExport(), env);
	        
	        // Unlike update, a failed write here is only logged; usages are still synced and
	        // afterSave still runs.
	        if (!saveResult) {
	            System.err.println("Error while updating the artifact "+this.getName()+" of type "+" "+this.getTypeName()+" for project "+this.getProject().getDirName());
	        }
	        
	        if (updateUsages) {
		        UsageHelper.syncUsages(this);
	        }
	        afterSave();
	    }
	    else{
	        super.save();
	    }
	}

	public void setJsonContent(Object jsonContent) {
		this.jsonContent = jsonContent;
	}

	public Object getJsonContent() {
		return jsonContent;
	}

	/**
	 * Pass false to skip usage syncing on the next offline save or update.
	 */
	public void setUpdateUsages(boolean updateUsages) {
		this.updateUsages = updateUsages;
	}
}
