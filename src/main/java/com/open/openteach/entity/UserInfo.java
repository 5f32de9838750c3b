/*
 * Plain holder for a user's name, password, email and organization, with no checks; every field
 * stays null until it is set.
 */
package com.open.openteach.entity;

public class UserInfo {
	private String userName;
	/**
	 * Kept exactly as the string passed to the setter.
	 */
	private String userPassword;
	private String email;
	private String organization;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserPassword() {
		return userPassword;
	}

	public void setUserPassword(String userPassword) {
		this.userPassword = userPassword;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getOrganization() {
		return organization;
	}

	public void setOrganization(String organization) {
		this.organization = organization;
	}
}
