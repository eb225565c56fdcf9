/*
 * Checks the web-app models for users, teams, projects, artifacts, scripts and run keys against a
 * live database, with the whole class run in web mode. The static helpers build and save each
 * entity the way the tests need it: a user with a reflectively set email, default name, secret
 * key, role looked up by name and default team; projects; project memberships; artifacts; and
 * backup versions of a project. Each test combines these helpers and then reads the results back
 * through the finders or through refreshed relations. Several checks reload the user with
 * User.find.byId so that projects saved after the in-memory object was built are counted.
 */
package com.veltenia.webapp.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.peldedex.testpaths.ArtifactType;
import com.peldedex.testpaths.TFCConfig;
import com.peldedex.valai.core.model.LoginBase;
import com.peldedex.valai.core.util.Utils;

import io.ebean.DB;

import java.lang.reflect.Field;
import java.sql.Date;
import java.time.Instant;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Set;
import java.util.stream.Collectors;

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
		// Switched before any test runs, so every model call in this class sees web mode.
		TFCConfig.setIsTFCWeb("true");
	}

	@AfterClass
	public static void antMode() {
		// Put back once the class is done, so test classes that run later in the same JVM start in
		// Ant mode again.
		TFCConfig.setIsTFCWeb("false");
	}

	/** A signed-up user as the web app makes one: name, secret key, role and default team. */
	private static User newUser(String email, String role) throws Exception {
		User user = new User();
		// getDeclaredField only finds fields declared on the class it is called on, so the lookup
		// must go to LoginBase, not User; setAccessible then lets the test write the field
		// directly.
		Field emailField = LoginBase.class.getDeclaredField("email");
		emailField.setAccessible(true);
		emailField.set(user, email);
		user.setDefaultUserName();
		user.setTFCSecretKeyForNewUser();
		// findOne gives null when no role row has this name, and the user would then be saved
		// without a role.
		user.setRole(Role.find.query().where().eq("name", role).findOne());
		// Saved before createDefaultTeam, so the user already has its id when the team and its
		// membership are made.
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

	private static Artifact newArtifact(Project project, String name, ArtifactType type, boolean enabled) {
		Artifact artifact = new Artifact();
		artifact.setProject(project);
		artifact.setName(name);
		artifact.setType(type);
		artifact.setContent("{}");
		artifact.setEnabled(enabled);
		artifact.save();
		return artifact;
	}

	/**
	 * A backup project in the parent's team that points at the parent by id; the parent must
	 * already be saved, or getId has no value to store.
	 */
	private static Project version(Project parent) {
		Project version = new Project();
		version.setTitle(parent.getTitle() + " version");
		version.setTeam(parent.getTeam());
		version.setBackup(true);
		version.setImmediateParent(parent.getId());
		version.save();
		return version;
	}

	@Test
	public void newUserGetsDefaultTeamAndMemberships() throws Exception {
		User owner = newUser("Jo.Doe+x@example.com", "user");
		// Its local part reduces to the same "jodoex", so this user's name has to be made unique
		// while keeping that prefix.
		User clash = newUser("jodoex@example.org", "user");
		assertEquals("jodoex", owner.getUserName());
		assertTrue(clash.getUserName().startsWith("jodoex"));
		assertNotEquals("jodoex", clash.getUserName());
		assertNotNull(owner.getTfcSecretKey());

		// A new user's only team is the default "My Team", in which the user is both admin and
		// approved member.
		Team team = owner.getAllTeams().get(0);
		assertEquals("My Team", team.getTitle());
		assertTrue(owner.isTeamAdmin(team));
		assertEquals(team.getId(), owner.getAdminTeams().get(0).getId());
		assertTrue(owner.isApprovedTeamMember(team));
		assertFalse(clash.isTeamMember(team));

		// membership of a team whose id is past the small cached Long values
		Team big = new Team();
		// 1000 lies outside the -128..127 range that Long.valueOf caches, so ids that are the same
		// number can be different Long objects; the membership check below is given a separately
		// loaded Team and must still match.
		big.setId(1000L);
		big.save();
		TeamUser request = new TeamUser();
		request.setTeam(big);
		request.setUser(clash);
		request.save();
		// Reloads the user's teams relation so the TeamUser row saved just now is seen by the
		// in-memory user.
		DB.refreshMany(clash, "teams");
		assertTrue(clash.isTeamMember(DB.find(Team.class, 1000L)));
		assertFalse(clash.isApprovedTeamMember(big));
		// The unapproved request adds no admin team; only the default team counts.
		assertEquals(1, clash.getAdminTeams().size());

		Project project = newProject(team, "Shop", true);
		// An unapproved project member counts as a member but not as an approved one, and the
		// project stays out of that user's project list; the owner sees it through the team.
		addMember(project, clash, false);
		assertTrue(clash.isProjectMember(project));
		assertFalse(clash.isApprovedProjectMember(project));
		assertFalse(clash.getAllProjects().contains(project));
		assertTrue(User.find.byId(owner.getId()).getAllProjects().contains(project));
	}

	@Test
	public void freeUserQuotas() throws Exception {
		User free = newUser("free@example.com", "user");
		Team team = free.getAllTeams().get(0);
		// An empty string means allowed; a refusal is a message text.
		assertEquals("", free.privateProjectAllowed());
		newProject(team, "Private", false);
		// After one private project the free user is refused another, so the limit is one.
		assertTrue(User.find.byId(free.getId()).privateProjectAllowed().startsWith("Sorry! You have reached"));

		newProject(team, "Public 1", true);
		Project project = newProject(team, "Public 2", true);
		// With two public projects a third is still allowed; once the third exists the next is
		// refused.
		assertEquals("", User.find.byId(free.getId()).publicProjectAllowed());
		newProject(team, "Public 3", true);
		assertTrue(User.find.byId(free.getId()).publicProjectAllowed().startsWith("Sorry! You have reached"));

		newArtifact(project, "fc1", ArtifactType.FLOWCHART, true);
		Artifact second = newArtifact(project, "fc2", ArtifactType.FLOWCHART, true);
		// With two enabled flowcharts in the project the check passes; a third enabled one makes
		// it fail.
		assertTrue(second.canEnableFlowChart());
		newArtifact(project, "fc3", ArtifactType.FLOWCHART, true);
		assertFalse(second.canEnableFlowChart());

		// Makes six versions (i runs from 1 to 6); a seventh brings canCreateVersion to false.
		for (int i = 1; i < 7; i++) {
			version(project);
		}
		assertTrue(project.canCreateVersion());
		version(project);
		assertFalse(project.canCreateVersion());
	}

	@Test
	public void trialAndSubscription() throws Exception {
		User user = newUser("trial@example.com", "user");
		// A new account is in its free trial, and the trial counts as a valid subscription.
		assertTrue(user.isFreeTrialActive());
		assertTrue(user.hasValidSubscription());
		assertTrue(user.runProjectFromAntAllowed());

		// Set only in memory, not saved: the checks below read the object's own fields. Thirty-one
		// days back puts the account past the trial.
		user.setCreatedOn(Instant.now().minus(31, ChronoUnit.DAYS));
		assertFalse(user.isFreeTrialActive());
		assertFalse(user.hasValidSubscription());
		assertEquals("Sorry! this is a paid feature.", user.privateProjectAllowed());
		assertFalse(user.runProjectFromAntAllowed());
		assertFalse(user.runFlowChartFromAntAllowed());
		assertFalse(user.runPathFromAntAllowed());

		// An end date of today still counts as valid, so the end day is included.
		user.setSubscriptionEndDate(Date.valueOf(LocalDate.now()));
		assertTrue(user.hasValidSubscription());
		assertTrue(user.runPathFromAntAllowed());

		// An end date of yesterday has lapsed, yet the admin role alone lets flowcharts run from
		// Ant.
		user.setSubscriptionEndDate(Date.valueOf(LocalDate.now().minusDays(1)));
		user.setRole(Role.find.query().where().eq("name", "admin").findOne());
		assertTrue(user.runFlowChartFromAntAllowed());
	}

	@Test
	public void runKeysAreStoredAndExpire() throws Exception {
		User user = newUser("keys@example.com", "user");
		// Each getTFCKey call stores a new key: key and old below are different rows, because one
		// is deleted and the other is kept.
		String key = user.getTFCKey();
		// the licence stand-in refuses to encrypt, so the plain key is kept
		assertTrue(key.startsWith("tfcOnline"));
		assertEquals(user.getId(), Utils.getTFCKey(key).getUser().getId());

		String old = user.getTFCKey();
		// A script tied to the old key, to show that removing the key also removes the key's
		// scripts.
		new Script("old.sah", Utils.getTFCKey(old), "_click()").save();
		// Raw SQL moves the key's creation time one hour past TFCKey.LIFETIME_HOURS, so
		// deleteExpiredKeys treats it as expired.
		DB.sqlUpdate("update tfckey set created_on = :t where id = :id")
				.setParameter("t", Instant.now().minus(TFCKey.LIFETIME_HOURS + 1, ChronoUnit.HOURS))
				.setParameter("id", old).execute();
		TFCKey.deleteExpiredKeys();
		assertNull(TFCKey.find.byId(old));
		assertEquals(0, Script.find.query().where().eq("name", "old.sah").findCount());
		assertNotNull(TFCKey.find.byId(key));
	}

	@Test
	public void projectWithArtifactsAndScripts() throws Exception {
		User owner = newUser("owner@example.com", "user");
		User member = newUser("member@example.com", "user");
		Project project = newProject(owner.getAllTeams().get(0), "Bank", false);
		project.setDescription("accounts");
		// update, not save, because the project row already exists.
		project.update();

		Artifact screen = newArtifact(project, "Login Page!", ArtifactType.SCREEN, false);
		screen.setContent("{\"accessors\":[]}");
		screen.update();
		Artifact stored = Artifact.find.byId(screen.getId());
		// The stored name is normalised: "Login Page!" is lowercased, the space becomes an
		// underscore and the "!" is dropped, giving "login_page".
		assertEquals("login_page", stored.getName());
		assertEquals("{\"accessors\":[]}", stored.getContent());

		Script script = new Script("login.sah", Utils.getTFCKey(owner.getTFCKey()), "_click(_link(\"Login\"));");
		script.setProject(project);
		script.save();
		assertEquals(script.getContent(), Script.find.byId(script.getId()).getContent());

		addMember(project, member, true);
		Project loaded = Project.find.byId(project.getId());
		assertEquals("accounts", loaded.getDescription());
		assertEquals(1, loaded.getArtifacts().size());
		assertTrue(loaded.hasApprovedMember());
		// getUsername reports the owner's name, reached through the project's team.
		assertEquals(owner.getUserName(), loaded.getUsername());
		Set<Long> members = loaded.projectMembers().stream().map(User::getId).collect(Collectors.toSet());
		// projectMembers covers the team owner as well as the approved project member.
		assertEquals(Set.of(owner.getId(), member.getId()), members);
		version(loaded);
		assertEquals(1, loaded.getVersions().size());
		// A backup version counts in getVersions; clonedBy stays empty because nothing was cloned.
		assertTrue(loaded.clonedBy().isEmpty());

		// The artifact is deleted for good, while the project below is only soft-deleted: a query
		// that includes soft deletes still finds it.
		assertTrue(stored.delete());
		assertNull(Artifact.find.byId(screen.getId()));
		assertTrue(loaded.delete());
		assertNull(Project.find.byId(project.getId()));
		assertNotNull(Project.find.query().setIncludeSoftDeletes().where().idEq(project.getId()).findOne());
	}
}
