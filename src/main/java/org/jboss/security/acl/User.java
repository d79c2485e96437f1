package org.jboss.security.acl;

import java.util.ArrayList;
import java.util.Collection;

import org.jboss.security.util.Util;

/**
 * Encapsulates a User and its Roles. A user without id is not signed in.
 * 
 * @see Role
 */
public class User extends AbstractAclObject {
	// Roles of this user
	private Collection roles = new ArrayList();

	public Collection getRoles() {
		return roles;
	}

	public boolean isAnonymous() {
		return Util.isEmpty(getId());
	}
}
