package org.jboss.security.acl.ext;

import java.lang.reflect.Method;

import org.jboss.security.acl.MethodResource;

/**
 * Encapsulates a JSF action method which will be used as a Resource in authorization.
 */
public class JSFActionResource extends MethodResource {

	public JSFActionResource(Object target, Object[] runtimeInfo, Method method) {
		super(target, method, runtimeInfo);
	}
}
