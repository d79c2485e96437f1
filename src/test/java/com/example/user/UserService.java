package com.example.user;

import com.example.common.person.Person;

/**
 * The methods the test mapping lists.
 */
public class UserService {
	public void deleteMySite() {}

	public void updateMySite(int id, Person person) {}

	public void rename(String userId) {}

	public String logout() {
		return null;
	}
}
