package org.jboss.security.acl;

/**
 * Base of the objects read from the ACL files: an id and a name.
 */
public abstract class AbstractAclObject {
	// Id of this object
	private String id = null;

	// Name of this object
	private String name = null;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
