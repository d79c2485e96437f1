package org.jboss.security.acl;

import java.util.Collection;

/**
 * Enforcer of the resources no module lists: allows everything.
 */
public class AllowAllEnforcer implements Enforcer {

	public void setup(Module module, User user, Resource resource, Collection permissions) {
		// Nothing to decide
	}

	public boolean isAllowed() {
		return true;
	}
}
