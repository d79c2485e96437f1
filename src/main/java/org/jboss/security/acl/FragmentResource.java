package org.jboss.security.acl;

import org.apache.commons.jexl.ExpressionFactory;
import org.apache.commons.jexl.JexlContext;
import org.apache.commons.jexl.JexlHelper;
import org.apache.log4j.Logger;

/**
 * Encapsulates a JSP fragment, known by its id, which will be used as a Resource in authorization.
 * 
 * @see Resource
 */
public class FragmentResource extends Resource {
	// log4j Logger
	private static final Logger log = Logger.getLogger (FragmentResource.class);

	// Id of the fragment, e.g. "com/example/service/view.jsp"
	private String id = null;

	public FragmentResource(String id) {
		this.id = id;
	}

	public boolean equals(Object o) {
		return o instanceof FragmentResource && id != null && id.equals(((FragmentResource)o).id);
	}

	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}

	/**
	 * Evaluates the criteria expression, which sees only "identity": a fragment has no call
	 * arguments. Errors are thrown as a RuntimeException, as in MethodResource.
	 */
	public boolean evaluate(String criteria) {
		try {
			JexlContext context = JexlHelper.createContext();
			context.getVars().put("identity", getIdentity());
			return ((Boolean)ExpressionFactory.createExpression(criteria).evaluate(context)).booleanValue();
		} catch (Exception e) {
			log.error(this, e);
			throw new RuntimeException(e);
		}
	}
}
