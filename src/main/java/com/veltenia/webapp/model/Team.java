package com.veltenia.webapp.model;

import com.peldedex.valai.core.model.BaseModel;

import java.util.List;
import java.util.stream.Collectors;

import javax.persistence.Entity;
import javax.persistence.OneToMany;

import lombok.Getter;
import lombok.Setter;

/**
 * A team: its members (TeamUser, admins have the "teamadmin" role) and its projects.
 */
@Entity
public class Team extends BaseModel {

	@Getter @Setter
	private String title;

	@Getter @Setter
	private String teamHash;

	@Getter
	@OneToMany(mappedBy = "team")
	private List<TeamUser> users;

	@Getter
	@OneToMany(mappedBy = "team")
	private List<Project> projects;

	/** Ids of the approved members. */
	public List<Long> getUserIds() {
		return users.stream().filter(TeamUser::isApproved).map(x -> x.getUser().getId()).collect(Collectors.toList());
	}

	/** Memberships with the "teamadmin" role. */
	public List<TeamUser> getAdmins() {
		return users.stream().filter(x -> x.getRole() != null && "teamadmin".equals(x.getRole().getName()))
				.collect(Collectors.toList());
	}

	public List<Long> getAdminIds() {
		return getAdmins().stream().map(x -> x.getUser().getId()).collect(Collectors.toList());
	}

	/** The team's projects that are versions (backup) or, with false, the working projects. */
	public List<Project> getProjects(boolean backup) {
		return projects.stream().filter(x -> x.isBackup() == backup).collect(Collectors.toList());
	}

	public List<Project> getPublicProjects() {
		return getProjects(false).stream().filter(Project::isPublic).collect(Collectors.toList());
	}

	public List<Project> getPrivateProjects() {
		return getProjects(false).stream().filter(x -> !x.isPublic()).collect(Collectors.toList());
	}

	/**
	 * True when an admin of the team has a free role; with checkSubscription, only while that
	 * admin has no valid subscription either.
	 */
	public boolean isFreeUserTeamAdmin(boolean checkSubscription) {
		for (TeamUser admin : getAdmins()) {
			User user = admin.getUser();
			if (user.getRole() != null && user.getRole().isFreeUser()
					&& (!checkSubscription || !user.hasValidSubscription())) {
				return true;
			}
		}
		return false;
	}
}
