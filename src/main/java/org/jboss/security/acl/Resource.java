package org.jboss.security.acl;

/**
 * Encapsulates something a User may or may not use: a method, a JSP fragment or a JSF action.
 * 
 * @see MethodResource
 * @see FragmentResource
 */
public abstract class Resource {
	// Type of this resource: method, fragment or jsfAction
	private String type = null;

	// Id of the criteria that apply to this resource
	private String criteriaId = null;

	// The user who uses this resource
	private User identity = null;

	// Any runtime information, e.g. the call arguments
	protected Object[] runtimeInfo = null;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getCriteriaId() {
		return criteriaId;
	}

	public void setCriteriaId(String criteriaId) {
		this.criteriaId = criteriaId;
	}

	public User getIdentity() {
		return identity;
	}

	public void setIdentity(User identity) {
		this.identity = identity;
	}

	/**
	 * @param criteria An Expression
	 * @return true if the Criteria is met
	 */
	public abstract boolean evaluate(String criteria);
}
