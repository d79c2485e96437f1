package org.jboss.security.acl;

import java.lang.reflect.Method;

import org.apache.commons.jexl.Expression;
import org.apache.commons.jexl.ExpressionFactory;
import org.apache.commons.jexl.JexlContext;
import org.apache.commons.jexl.JexlHelper;
import org.apache.log4j.Logger;

/**
 * Encapsulates a Method which will be used as a Resource in authorization.
 * 
 * @see Resource
 * @see Method
 */
public class MethodResource extends Resource {
	// log4j Logger
	private static final Logger log = Logger.getLogger (MethodResource.class);

	// The Method of this Resource
	private Method method = null;
	
	// The arguments of this Resource
	private Object[] arguments = null;

	// The object of this Resource
	private Object target = null;	
	
	/**
	 * Creates a MethodResource for the target object and the target Method. 
	 * @param target Target object being authorized
	 * @param method Target Method being authorized
	 * @param runtimeInfo Any runtime information
	 */
	public MethodResource(Object target, Method method, Object[] runtimeInfo) {
		// arguments and runtimeInfo point to the same array.
		super();
		this.method = method;
		this.arguments = runtimeInfo;	
		super.runtimeInfo = runtimeInfo;
		this.target = target;
	}	
	
	public Method getMethod() {
		return method;
	}
	
	public Object[] getArguments() {
		return arguments;
	}
	
	public Object getTarget() {
		return target;
	}

	/**
	 * Only declaring class name, method name and parameter type names count; target and arguments
	 * are ignored, so a runtime call matches its registered entry. If either method is null the
	 * objects are never equal, even when both are null.
	 */
	public boolean equals(Object o) {
		boolean equals = false;
		
		if (o != null && (o instanceof MethodResource)) {
			MethodResource cour = (MethodResource)o;
			
			if (method != null && cour.method != null) {
				if (method.getDeclaringClass().getName().equals(cour.method.getDeclaringClass().getName()) 
						&& method.getName().equals(cour.method.getName())) {
					// Uses same method, now check parameter types
					Class[] myParams = method.getParameterTypes();
					Class[] courParams = cour.method.getParameterTypes();
					if (myParams.length == courParams.length) {
						for (int i = 0; i < myParams.length; i++) {
							if (!myParams[i].getName().equals(courParams[i].getName())) {
								return false;
							}
						}
					} else {
						return false;
					}
					equals = true;
				}
			}
		}
		
		return equals;
	}

	/**
	 * Built from the same names as equals, e.g.
	 * "com.example.user.UserServiceupdateMySiteintcom.example.common.person.Person", so equal
	 * resources hash alike.
	 */
	public int hashCode() {
		int hashCode = super.hashCode();
		
		if (method != null) {
			StringBuffer buffer = new StringBuffer();
			buffer.append(method.getDeclaringClass().getName() + method.getName());
			// Include the parameter types
			Class[] myParams = method.getParameterTypes();
			for (int i = 0; i < myParams.length; i++) {
				buffer.append(myParams[i].getName());
			}
			hashCode = buffer.toString().hashCode();
		}
		
		return hashCode;
	}	
	
	/**
	 * Evaluates the input String to determine whether the Criteria has been met
	 * base on the expression.
	 * 
	 * @param criteria An Expression
	 * @return true if Criteria evaluation is success, false otherwise
	 */
	public boolean evaluate (String criteria) {
		// Expressions see "param" (the call arguments) and "identity". A result that is not a
		// Boolean, or any evaluation error, is thrown as a RuntimeException, never returned as
		// false.
		boolean isCriteriaMet = true;
		
		try {
			Expression expression = ExpressionFactory.createExpression(criteria);
			JexlContext context = JexlHelper.createContext();
			context.getVars().put("param", arguments);
			context.getVars().put("identity", getIdentity());
			
	        Object value = expression.evaluate(context);
			isCriteriaMet = ((Boolean)value).booleanValue();
		} catch (Exception e) {
			log.error(this, e);
			throw new RuntimeException(e);
		}
		
		return isCriteriaMet;
	}
}
