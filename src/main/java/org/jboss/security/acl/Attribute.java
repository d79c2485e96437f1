package org.jboss.security.acl;

/**
 * A named value, e.g. an enforcer attribute.
 */
public class Attribute extends AbstractAclObject {
	// Value of this attribute
	private String value = null;

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
