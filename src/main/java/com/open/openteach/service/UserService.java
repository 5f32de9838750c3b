/*
 * Declares a login call that takes credentials and returns a status string.
 */
package com.open.openteach.service;

public interface UserService {
	
	public String login(String username, String password) throws Exception;
	
}
