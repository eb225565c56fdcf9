package com.veltenia.webapp.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.peldedex.testpaths.ArtifactType;
import com.peldedex.testpaths.TFCConfig;
import com.peldedex.valai.core.util.Utils;

import io.ebean.DB;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The web-app models in web mode, against the MariaDB of application.properties (tables made fresh
 * by application-test.properties).
 */
public class WebModelsDbTest {

	@BeforeClass
	public static void webMode() {
		TFCConfig.setIsTFCWeb("true");
	}

	@AfterClass
	public static void antMode() {
		TFCConfig.setIsTFCWeb("false");
	}

	/** A signed-up user as the web app makes one: name, secret key, role and default team. */
	private static User newUser(String email, String role) {
		User user = new User();
		user.setEmail(email);
		user.setDefaultUserName();
		user.setTFCSecretKeyForNewUser();
		user.setRole(Role.find.query().where().eq("name", role).findOne());
		user.save();
		user.createDefaultTeam();
		return user;
	}

	private static Project newProject(Team team, String title, boolean isPublic) {
		Project project = new Project();
		project.setTitle(title);
		project.setTeam(team);
		project.setPublic(isPublic);
		project.save();
		return project;
	}

	private static void addMember(Project project, User user, boolean approved) {
		ProjectUser member = new ProjectUser();
		member.setProject(project);
		member.setUser(user);
		member.setApproved(approved);
		member.save();
	}

	@Test
	public void newUserGetsDefaultTeamAndMemberships() {
		User owner = newUser("Jo.Doe+x@example.com", "user");
		User clash = newUser("jodoex@example.org", "user");
		assertEquals("jodoex", owner.getUserName());
		assertTrue(clash.getUserName().startsWith("jodoex"));
		assertNotEquals("jodoex", clash.getUserName());
		assertNotNull(owner.getTfcSecretKey());

		Team team = owner.getAllTeams().get(0);
		assertEquals("My Team", team.getTitle());
		assertTrue(owner.isTeamAdmin(team));
		assertEquals(team.getId(), owner.getAdminTeams().get(0).getId());
		assertTrue(owner.isApprovedTeamMember(team));
		assertFalse(clash.isTeamMember(team));

		// membership of a team whose id is past the small cached Long values
		Team big = new Team();
		big.setId(1000L);
		big.save();
		TeamUser request = new TeamUser();
		request.setTeam(big);
		request.setUser(clash);
		request.save();
		DB.refreshMany(clash, "teams");
		assertTrue(clash.isTeamMember(DB.find(Team.class, 1000L)));
		assertFalse(clash.isApprovedTeamMember(big));
		assertEquals(1, clash.getAdminTeams().size());

		Project project = newProject(team, "Shop", true);
		addMember(project, clash, false);
		assertTrue(clash.isProjectMember(project));
		assertFalse(clash.isApprovedProjectMember(project));
		assertFalse(clash.getAllProjects().contains(project));
		assertTrue(User.find.byId(owner.getId()).getAllProjects().contains(project));
	}
}
