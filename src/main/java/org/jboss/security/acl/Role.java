package org.jboss.security.acl;

/**
 * Encapsulates a Role, whose id names its permissions in acl-permissions.xml.
 */
public class Role extends AbstractAclObject {
	// Id of the role of users who are not signed in
	private static final String ANONYMOUS = "anonymous";

	public static Role getAnonymous() {
		Role role = new Role();
		role.setId(ANONYMOUS);
		role.setName(ANONYMOUS);
		return role;
	}

	public boolean isAnonymous() {
		return ANONYMOUS.equals(getId());
	}
}
