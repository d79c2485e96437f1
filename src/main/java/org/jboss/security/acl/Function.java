package org.jboss.security.acl;

import java.util.Collection;

/**
 * Encapsulates a Function: the Resources it covers and the ids of the Functions it implies.
 * 
 * @see Module
 * @see Resource
 */
public class Function extends AbstractAclObject {
	// Resources of this function
	private Collection resources = null;

	// Ids of the functions this function implies
	private Collection implies = null;

	public Collection getResources() {
		return resources;
	}

	public void setResources(Collection resources) {
		this.resources = resources;
	}

	public void setImplies(Collection implies) {
		this.implies = implies;
	}

	/**
	 * @return true if this function implies the input Function, e.g. "modify" implies "view"
	 */
	public boolean isImplied(Function function) {
		return implies != null && implies.contains(function.getId());
	}
}
