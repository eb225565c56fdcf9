package com.veltenia.webapp.model;

import com.peldedex.testpaths.TFCConfig;
import com.peldedex.testpaths.TFCConstant;
import com.peldedex.valai.core.model.LoginBase;
import com.peldedex.valai.core.util.Utils;

import in.co.torlevia.license.LicenseMessage;

import io.ebean.Ebean;
import io.ebean.Finder;
import io.ebean.annotation.SoftDelete;

import java.security.SecureRandom;
import java.sql.Date;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.validation.constraints.NotBlank;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.codec.binary.Base64;

/**
 * The Class User.
 */
@Entity
public class User extends LoginBase {

	/** The Constant find. */
	public static final Finder<Long, User> find = new Finder<>(User.class);

	private static final SecureRandom KEY_RANDOM = new SecureRandom();

	/** The role. */
	@Setter @Getter
	@ManyToOne
	private Role role;

	/** The notes. */
	@Setter @Getter
	@OneToMany(mappedBy = "user")
	private List<Note> notes;

	/** The teams. */
	@Setter @Getter
	@OneToMany(mappedBy = "user", cascade = CascadeType.REMOVE)
	private List<TeamUser> teams;

	/** The projects. */
	@Setter @Getter
	@OneToMany(mappedBy = "user", cascade = CascadeType.REMOVE)
	private List<ProjectUser> projects;

	/** The deleted. */
	@SoftDelete
	boolean deleted;

	/** The Remote TFC Engine product key */
	@Getter
	String tfcEngineProductKey;

	/** Public user name (based on email id) */
	@Setter @Getter
	@NotBlank
	@Column(unique = true, nullable = false)
	private String userName;

	@Setter @Getter
	private Date subscriptionEndDate;

	@Setter @Getter
	@Column(columnDefinition = "boolean default false")
	private boolean addedToMautic;

	public User() {
		this.addedToMautic = false;
	}

	/**
	 * Check if the user is the admin of the said team.
	 *
	 * @param team the team
	 * @return true, if is team admin
	 */
	public boolean isTeamAdmin(Team team) {

		// role id 3 is the team admin role
		TeamUser tu = TeamUser.find.query().where().eq("team_id", team.getId()).eq("role_id", 3).eq("user_id", getId())
				.findOne();
		
		if (tu != null) {
			return true;
		}
		
		return false;
	}

	/**
	 * Check if the user is member of a team, approved or not.
	 *
	 * @param team the team
	 * @return true, if is team member
	 */
	public boolean isTeamMember(Team team) {
		for (TeamUser t : getTeams()) {
			if (t.getTeam().getId().equals(team.getId())) {
				return true;
			}
		}

		return false;
	}
	
	/**
	 * Check if the user is approved member of a team.
	 *
	 * @param team the team
	 * @return true, if is approved team member
	 */
	public boolean isApprovedTeamMember(Team team) {
		if(team.getUserIds().contains(getId())) {
			return true;
		}
		return false;
	}

	/**
	 * Gets the all teams.
	 *
	 * @return the all teams
	 */
	public List<Team> getAllTeams() {
		List<Team> list = new ArrayList<>();
		for (TeamUser teamuser : getTeams()) {
			list.add(teamuser.getTeam());
		}

		return list;
	}

	/**
	 * Gets the admin teams.
	 *
	 * @return the admin teams
	 */
	public List<Team> getAdminTeams() {
		List<Team> list = new ArrayList<>();
		for (TeamUser teamuser : getTeams()) {
			// Each check runs a database query per membership.
			if (teamuser.getUser().isTeamAdmin(teamuser.getTeam())) {
				list.add(teamuser.getTeam());
			}
		}
		return list;
	}

	/**
	 * Creates the default team to be assigned to a new user.
	 */
	public void createDefaultTeam() {
		Team team = new Team();
		String teamHash = UUID.randomUUID().toString().replace("-", "");
		team.setTitle("My Team");
		team.setTeamHash(teamHash);
		team.save();

		TeamUser teamUser = new TeamUser();
		teamUser.setUser(this);
		teamUser.setTeam(team);
		// isTeamAdmin only checks role id 3, so the new owner counts as admin only if the
		// "teamadmin" row has that id.
		teamUser.setRole(Role.find.query().where().eq("name", "teamadmin").findOne());
		teamUser.setApproved(true);
		teamUser.save();
		
		// The in-memory collections are reloaded so getTeams() and the team's users include the
		// membership just saved.
		Ebean.refreshMany(this, "teams");
		Ebean.refreshMany(team, "users");
	}

	/**
	 * Generate TFC key.
	 * @return the TFC key
	 */
	public static String generateTFCKey() {
		LicenseMessage licenseMessage;
		boolean isWebTFC = TFCConfig.isTFCWeb();
		
		// The key is epoch milliseconds followed by a random long with its sign bit cleared, so no
		// minus sign appears; e.g. 1700000000000 and 42 give "170000000000042". The prefix then
		// marks web or local installs.
		String tfcKey = "" + new java.util.Date().getTime() + (KEY_RANDOM.nextLong() & Long.MAX_VALUE) ;
		
		if(isWebTFC) {
			tfcKey = "tfcOnline" + tfcKey;
		}  else {
			tfcKey = "tfcLocal" + tfcKey;
		}
		
		try {
			licenseMessage = new LicenseMessage();
			byte[] enc  = licenseMessage.encrypt(tfcKey);  
			tfcKey = Base64.encodeBase64String(enc);
		
			// '/' and '+' are dropped from the Base64 text while '=' padding stays. If encryption
			// throws, the prefixed plain key is returned instead.
			tfcKey = tfcKey.replace("/", "").replace("+", "");
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return tfcKey;
	}
	
	/**
	 * Gets the TFC key.
	 *
	 * @return the TFC key
	 */
	public String getTFCKey() {
		// Every call saves a new TFCKey row for this user, so calling it twice leaves two keys.
		String newKey = generateTFCKey();
		
		TFCKey tfcKey = new TFCKey();
		tfcKey.setUser(this);
		tfcKey.setId(newKey);
		tfcKey.save();
		
		return newKey;
	}

	/**
	 * Sets the tfc secret key.
	 */
	public void setTFCSecretKey() {
		String secretKey = Utils.getUUID();
		setTfcSecretKey(secretKey);
	}

	/**
	 * Checks if the user is member of the project.
	 *
	 * @param project the project
	 * @return true, if is project member
	 */
	public boolean isProjectMember(Project project) {
		ProjectUser projectUser = ProjectUser.find.query().where().eq("project_id", project.getId()).eq("user_id", getId()).findOne();
		if (projectUser == null) {
			return false;
		}

		return true;
	}
	
	/**
	 * Checks if is approved project member.
	 *
	 * @param project the project
	 * @return true, if is approved project member
	 */
	public boolean isApprovedProjectMember(Project project) {
		ProjectUser projectUser = ProjectUser.find.query().where().eq("project_id", project.getId()).eq("user_id", getId()).eq("approved", 1).findOne();
		if (projectUser == null) {
			return false;
		}

		return true;
	}
	
	/**
	 * Check if the user can create another public project. Returns blank if allowed
	 *
	 * @return the string
	 */
	public String publicProjectAllowed() {
		// The quota applies without a valid subscription or with a free role, and only the first
		// team's public projects are counted.
		if(!hasValidSubscription() || getRole().isFreeUser()) {
			List<Team> allTeams=  getAllTeams();
			if(allTeams.size() == 0) {
				return "Not allowed.";
			}
			Team team = allTeams.get(0);
			if(team.getPublicProjects().size() >= TFCConstant.publicProjectsAllowed) {
				return "Sorry! You have reached the free usage quota of "+TFCConstant.privateProjectsAllowed+" private and "+ TFCConstant.publicProjectsAllowed+" public projects.";
			}
		}
		return "";
	}
	
	
	/**
	 * Check if the user can create another private project. Returns blank if allowed
	 *
	 * @return the string
	 */
	public String privateProjectAllowed() {
		
		// Without a valid subscription, private projects are always refused. Free roles are then
		// limited by the first team's private project count.
		if(hasValidSubscription()) {
			if(getRole().isFreeUser()) {
				if(TFCConstant.privateProjectsAllowed == 0) {
					return "Sorry! this is a paid feature.";
				}
				
				List<Team> allTeams=  getAllTeams();
				if(allTeams.isEmpty()) {
					return "Not allowed.";
				}
				Team team = allTeams.get(0);
				if(team.getPrivateProjects().size() >= TFCConstant.privateProjectsAllowed) {
					return "Sorry! You have reached the free usage quota of "+ TFCConstant.privateProjectsAllowed+" private project.";
				}
			}
			
		} else {
			return "Sorry! this is a paid feature.";
		}
		return "";	
	}
	
	/**
	 * Sets the default user name.
	 */
	public void setDefaultUserName() {
		String email = getEmail();
		email = email.substring(0, email.indexOf("@")).replaceAll("[^a-zA-Z0-9]", "").toLowerCase();
		
		// A prefix match loads every name that could clash, including ones that already have
		// suffixes.
		List<User> users = find.query().where().startsWith("user_name", email).findList();
		
		if(users != null) {
			Set<String> usernames = users.stream().map(x->x.getUserName().toLowerCase()).collect(Collectors.toSet());
			
			String CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
			int length = 1;
			// Each clash appends one more random character than the last round, so after n clashes
			// the name has grown by 1+2+…+n characters.
			while(usernames.contains(email.toLowerCase())) {
				
				for(int i=0; i < length; i++) {
					email = email + CHARACTERS.charAt((int) Math.floor(Math.random() * CHARACTERS.length()));
				}
				length++;
			}
		}

		setUserName(email);
	}
	
	
	/**
	 * Sets the TFC secret key for new user.
	 */
	public void setTFCSecretKeyForNewUser()
	{
		// An existing secret is kept. Failures while generating one are printed and not rethrown.
		if(getTfcSecretKey() == null || getTfcSecretKey().equals(""))
		{
			try {
				setTFCSecretKey();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Gets all projects of approved team memberships and approved project memberships.
	 *
	 * @return the all projects
	 */
	public Set<Project> getAllProjects() {
		Set<Project> allProjects = new HashSet<>();
		
		for(TeamUser teamUser: getTeams()) {
			if(teamUser.isApproved()) {
				allProjects.addAll(teamUser.getTeam().getProjects(false));
			}
		}

		for(ProjectUser projectUser: getProjects()) {
			// Projects with no title or marked deleted are left out.
			if(projectUser.isApproved() && projectUser.getProject().getTitle() != null && !projectUser.getProject().deleted) {
				allProjects.add(projectUser.getProject());
			}	
		}
		
		return allProjects;
	}
	
	public boolean isFreeTrialActive() {
		
		LocalDate userSignupDate = LocalDateTime.ofInstant(this.getCreatedOn(), ZoneId.systemDefault()).toLocalDate();
		LocalDate currentDate = LocalDateTime.now().toLocalDate();
		
		currentDate = currentDate.minusDays(TFCConstant.freeTrialPeriodDays);

		
		// Active while the signup date is on or after today minus the period. With 14 days, a
		// signup on day 0 stays active through day 14.
		if(currentDate.compareTo(userSignupDate)<=0) {
			return true;
		}
		
		return false;
	}
	
	public void setSubscriptionEndDateForNewUser() {
		LocalDate currentDate = LocalDate.now();
		// The end date is inclusive (see hasValidSubscription). With a 14-day period, a signup on
		// day 0 ends on day 13, which gives 14 days.
		this.setSubscriptionEndDate(Date.valueOf(currentDate.plusDays(TFCConstant.freeTrialPeriodDays-1)));
	}
	
	public boolean hasValidSubscription() {


		LocalDate currentDate = LocalDate.now();
		if(this.getSubscriptionEndDate() == null) {
			LocalDate userSignupDate = LocalDateTime.ofInstant(this.getCreatedOn(), ZoneId.systemDefault()).toLocalDate();
			// With no end date, the trial runs from the signup day up to, but not including,
			// signup plus the period.
			return currentDate.isBefore(userSignupDate.plusDays(TFCConstant.freeTrialPeriodDays));
		} else {
			return currentDate.isBefore(this.getSubscriptionEndDate().toLocalDate()) || currentDate.isEqual(this.getSubscriptionEndDate().toLocalDate());
		}
	}
	
	public boolean isRestUsageAllowed() {
		// Non-web installs are never limited by subscription.
		if(!TFCConfig.isTFCWeb()) {
			return true;
		}
		
		return hasValidSubscription();
	}
	

	public boolean runProjectFromAntAllowed() {
		// Allowed with a valid subscription or any non-free role.
		if(hasValidSubscription()) {
			return true;
		}
		
		if(!getRole().isFreeUser()) {
			return true;
		}
		
		return false;
	}

	
	public boolean runFlowChartFromAntAllowed() {
		if(hasValidSubscription()) {
			return true;
		}
		
		if(!getRole().isFreeUser()) {
			return true;
		}
		
		return false;
	}
	
	public boolean runPathFromAntAllowed() {
		if(hasValidSubscription()) {
			return true;
		}
		
		if(!getRole().isFreeUser()) {
			return true;
		}
		
		return false;
	}
	
	public void disableProjectsFlowCharts() {
		
		for(TeamUser team: getTeams()) {
			// Only teams where this user is admin have their projects' flow charts disabled.
			if(isTeamAdmin(team.getTeam())) {
				for(Project project: team.getTeam().getProjects()) {
					project.disableProjectFlowCharts(false);
				}
			}
		}	
	}
}
