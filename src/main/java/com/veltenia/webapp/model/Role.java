package com.veltenia.webapp.model;

import io.ebean.Finder;
import io.ebean.Model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;

import lombok.Getter;
import lombok.Setter;

/**
 * A role of a user account or of a team membership; "teamadmin" must have id 3 (User.isTeamAdmin).
 */
@Entity
public class Role extends Model {

	public static final Finder<Long, Role> find = new Finder<>(Role.class);

	@Getter @Setter
	@Id
	private Long id;

	@Getter @Setter
	@Column(unique = true, nullable = false)
	private String name;

	/** Free roles are held to the free usage quotas. */
	@Getter @Setter
	private boolean freeUser;
}
