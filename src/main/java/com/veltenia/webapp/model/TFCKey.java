package com.veltenia.webapp.model;

import io.ebean.Finder;
import io.ebean.Model;
import io.ebean.annotation.WhenCreated;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

import lombok.Getter;
import lombok.Setter;

/**
 * A run key: made for one generation/run of scripts and suites, kept with the scripts stored under
 * it until it expires.
 */
@Entity
public class TFCKey extends Model {

	public static final Finder<String, TFCKey> find = new Finder<>(TFCKey.class);

	/** Hours a key is kept; expired keys are purged every two hours (testpaths Utils.deleteExpiredTFCKeys). */
	public static final long LIFETIME_HOURS = 24;

	@Getter @Setter
	@Id
	private String id;

	@Getter @Setter
	@ManyToOne
	private User user;

	@WhenCreated
	private Instant createdOn;

	/** The scripts stored under this key go with it. */
	@OneToMany(mappedBy = "tfcKey", cascade = CascadeType.REMOVE)
	private List<Script> scripts;

	/**
	 * Deletes the keys created more than LIFETIME_HOURS ago, with their scripts.
	 */
	public static void deleteExpiredKeys() {
		find.query().where().lt("createdOn", Instant.now().minus(LIFETIME_HOURS, ChronoUnit.HOURS)).delete();
	}
}
