package org.jboss.security.acl;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

import org.jboss.security.util.Util;

/**
 * The Enforcer a module gets unless it names another. The first Permission that names one of the
 * resource's functions, or a function implying them, and settles decides; when none settles, it
 * denies.
 * 
 * @see Permission
 */
public class DefaultEnforcer implements Enforcer {
	// Whether a denied fragment is shown disabled instead of hidden
	private boolean showDisabled = false;

	// The decision made by setup
	private boolean allowed = false;

	public boolean isShowDisabled() {
		return showDisabled;
	}

	/**
	 * Set from the module's "showDisabled" enforcer attribute.
	 */
	public void setShowDisabled(String showDisabled) {
		this.showDisabled = Boolean.valueOf(showDisabled).booleanValue();
	}

	public boolean isAllowed() {
		return allowed;
	}

	public void setup(Module module, User user, Resource resource, Collection permissions) {
		// Ids of the resource's functions and of those that imply them
		Collection functions = module.getFunctions(resource);
		functions.addAll(module.getImpliedFunctions(functions));
		Collection functionIds = new HashSet();
		Iterator funcItr = functions.iterator();
		while (funcItr.hasNext()) {
			functionIds.add(((Function)funcItr.next()).getId());
		}

		Iterator itr = permissions.iterator();
		while (itr.hasNext()) {
			Permission permission = (Permission)itr.next();
			if (functionIds.contains(permission.getName())) {
				// A no-permission denies
				if (permission.isNegated()) return;

				// Passed over when no function it depends on is granted too, or when its
				// criteria for this resource is not met
				if (isDependentGranted(permission, permissions) && isCriteriaMet(permission, resource)) {
					allowed = true;
					return;
				}
			}
		}
	}

	private boolean isDependentGranted(Permission permission, Collection permissions) {
		if (Util.isEmpty(permission.getDepends())) return true;

		Iterator itr = permissions.iterator();
		while (itr.hasNext()) {
			Permission cour = (Permission)itr.next();
			if (!cour.isNegated() && permission.isDependentFound(cour.getName())) return true;
		}
		return false;
	}

	private boolean isCriteriaMet(Permission permission, Resource resource) {
		Iterator itr = permission.getCriteria().iterator();
		while (itr.hasNext()) {
			Criteria criteria = (Criteria)itr.next();
			if (criteria.getId().equals(resource.getCriteriaId())) {
				return resource.evaluate(criteria.getValue());
			}
		}
		return true;
	}
}
