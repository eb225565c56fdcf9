/*
 * Persists one user's membership of a team with a role and an approval flag; Team counts approved
 * rows as members and finds admins by role name.
 */
package com.veltenia.webapp.model;

import com.peldedex.valai.core.model.BaseModel;

import io.ebean.Finder;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;

import lombok.Getter;
import lombok.Setter;

/**
 * A user's membership of a team, with the role held there.
 */
@Entity
public class TeamUser extends BaseModel {

	public static final Finder<Long, TeamUser> find = new Finder<>(TeamUser.class);

	@Getter @Setter
	@ManyToOne
	private Team team;

	@Getter @Setter
	@ManyToOne
	private User user;

	@Getter @Setter
	@ManyToOne
	private Role role;

	@Getter @Setter
	private boolean approved;
}
