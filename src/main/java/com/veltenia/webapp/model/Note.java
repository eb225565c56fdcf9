/*
 * Stores a note entity linked many-to-one to a User, inheriting id and timestamps from BaseModel.
 */
package com.veltenia.webapp.model;

import com.peldedex.valai.core.model.BaseModel;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;

import lombok.Getter;
import lombok.Setter;

/**
 * A note about a user.
 */
@Entity
public class Note extends BaseModel {

	@Getter @Setter
	@ManyToOne
	private User user;
}
