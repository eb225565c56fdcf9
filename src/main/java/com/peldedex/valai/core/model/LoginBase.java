package com.peldedex.valai.core.model;

import javax.persistence.MappedSuperclass;

/**
 * Superclass of accounts: the login email and the account's secret key.
 */
@MappedSuperclass
public abstract class LoginBase extends BaseModel {

	private String email;

	private String tfcSecretKey;

	public String getEmail() {
		return email;
	}

	public String getTfcSecretKey() {
		return tfcSecretKey;
	}

	public void setTfcSecretKey(String tfcSecretKey) {
		this.tfcSecretKey = tfcSecretKey;
	}
}
