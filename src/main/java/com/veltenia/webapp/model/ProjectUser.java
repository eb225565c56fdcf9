package com.veltenia.webapp.model;

import com.peldedex.valai.core.model.BaseModel;

import io.ebean.Finder;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;

import lombok.Getter;
import lombok.Setter;

/**
 * A user's membership of a single project (a request until approved).
 */
@Entity
public class ProjectUser extends BaseModel {

	public static final Finder<Long, ProjectUser> find = new Finder<>(ProjectUser.class);

	@Getter @Setter
	@ManyToOne
	private Project project;

	@Getter @Setter
	@ManyToOne
	private User user;

	@Getter @Setter
	private boolean approved;
}
