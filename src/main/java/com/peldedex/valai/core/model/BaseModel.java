package com.peldedex.valai.core.model;

import io.ebean.Model;
import io.ebean.annotation.WhenCreated;
import io.ebean.annotation.WhenModified;

import java.time.Instant;

import javax.persistence.Id;
import javax.persistence.MappedSuperclass;
import javax.persistence.PostPersist;
import javax.persistence.PostUpdate;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.Transient;

/**
 * Common superclass of the stored models: id, creation and modification times, and the offline
 * flag of models that live on the filesystem instead of the database.
 * Subclasses override the plain hooks (beforePersist, beforeSave, ...); offline code calls them by
 * hand, and in the database they run from the annotated methods below.
 */
@MappedSuperclass
public abstract class BaseModel extends Model {

	@Id
	protected Long id;

	@WhenCreated
	protected Instant createdOn;

	@WhenModified
	protected Instant modifiedOn;

	@Transient
	protected boolean offline;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Instant getCreatedOn() {
		return createdOn;
	}

	public void setCreatedOn(Instant createdOn) {
		this.createdOn = createdOn;
	}

	public Instant getModifiedOn() {
		return modifiedOn;
	}

	public void setModifiedOn(Instant modifiedOn) {
		this.modifiedOn = modifiedOn;
	}

	public boolean isOffline() {
		return offline;
	}

	public void setOffline(boolean offline) {
		this.offline = offline;
	}

	/** Runs before every database insert and update. */
	public void beforePersist() {
	}

	public void beforeSave() {
	}

	public void afterSave() {
	}

	public void beforeUpdate() {
	}

	public void afterUpdate() {
	}

	@PrePersist
	public void onPrePersist() {
		beforePersist();
		beforeSave();
	}

	@PostPersist
	public void onPostPersist() {
		afterSave();
	}

	@PreUpdate
	public void onPreUpdate() {
		beforePersist();
		beforeUpdate();
	}

	@PostUpdate
	public void onPostUpdate() {
		afterUpdate();
	}
}
