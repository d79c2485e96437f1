package org.jboss.security.acl;

import java.security.BasicPermission;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * Encapsulates the permission given to the User.  
 * It's a fact that tells whether an Function initiated by a User can proceed.
 *
 * @see java.security.BasicPermission
 */
public class Permission extends BasicPermission {

	// Set of criteria for this permission
	private Collection criteria = null;
	
	// Whether this particular permission is negated or not
	private boolean isNegated = false;

	/**
	 * Starts empty so isDependentFound works without setDepends.
	 */
	private Collection depends = new ArrayList();
	
	public Permission(String name) {
		super(name);
	}

	public Permission(String name, String actions) {
		super(name, actions);
	}
	
	public Collection getCriteria() {
		return criteria;
	}

	public void setCriteria(Collection criteria) {
		this.criteria = criteria;
	}

	public boolean isNegated() {
		return isNegated;
	}

	public void setNegated(boolean isNegated) {
		this.isNegated = isNegated;
	}
	
	public Collection getDepends() {
		return depends;
	}

	public void setDepends(Collection depends) {
		this.depends = depends;
	}

	/**
	 * Exact, case-sensitive match against every id in the list.
	 */
	public boolean isDependentFound(String functionId) {
		boolean dependentFound = false;
		
		Iterator itr = depends.iterator();
		while (itr.hasNext()) {
			String dependent = (String)itr.next();
			if (dependent.equals(functionId)) dependentFound = true;
		}
		
		return dependentFound;
	}	
}
