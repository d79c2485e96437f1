package org.jboss.security.acl;

import java.util.Collection;

/**
 * Decides whether a User may use a Resource of a Module.
 * 
 * @see AclKernel
 */
public interface Enforcer {
	/**
	 * @param permissions The Permissions of the user's roles, in order
	 */
	public void setup(Module module, User user, Resource resource, Collection permissions);

	public boolean isAllowed();
}
