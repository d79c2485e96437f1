package org.jboss.security.acl;

/**
 * Finds the Enforcer that decides whether a User may use a Resource.
 * 
 * @see Enforcer
 */
public interface AclKernel {
	public Enforcer findEnforcer(User user, Resource resource) throws org.jboss.security.SecurityException;
}
