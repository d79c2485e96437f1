package org.jboss.security.acl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Encapsulates a Module.  It consists of a collection of Functions.
 * 
 * @see AbstractAclObject
 * @see Function
 * @see Resource
 * @see Collection
 */
public class Module extends AbstractAclObject {
	
	// Enforcer Attributes
	private Collection enforcerAttributes = null;	
	
	// Enforcer of this module
	private String enforcer = null;
	
	// Functions of this module
	private Collection functions = null;

	public String getEnforcer() {
		return enforcer;
	}

	public void setEnforcer(String enforcer) {
		this.enforcer = enforcer;
	}

	public Collection getFunctions() {
		return functions;
	}

	public void setFunctions(Collection functions) {
		this.functions = functions;
	}
	
	public Collection getEnforcerAttributes() {
		return enforcerAttributes;
	}

	public void setEnforcerAttributes(Collection enforcerAttributes) {
		this.enforcerAttributes = enforcerAttributes;
	}

	/**
	 * Gets all the resources associated to all the functions of this module.
	 * 
	 * @return A collection of Resources
	 * @see Resource
	 */
	public Collection getResources() {
		// Returns null when no functions were set. Resources shared by several functions appear
		// once.
		Collection resources = null;
		
		if (functions != null) {
			resources = new HashSet();
			Iterator functionItr = functions.iterator();
			while (functionItr.hasNext()) {
				Function function = (Function)functionItr.next();			
				if (function.getResources() != null)
					resources.addAll(function.getResources());
			}
		}
		
		return resources;
	}	
	
	/**
	 * Finds all the Functions associated with the input Resource. 
	 * 
	 * @param resource A Resource
	 * @return A Collection of Functions
	 * @see Function 
	 * @see Resource
	 */
	public Collection getFunctions(Resource resource) {
		// The break adds each function at most once, even if it lists the resource twice. The
		// result is null when no functions were set.
		Collection resourceFunctions = null;
		
		if (functions != null) {
			resourceFunctions = new ArrayList();
			Iterator funcItr = functions.iterator();
			while (funcItr.hasNext()) {
				Function function = (Function)funcItr.next();							
				Collection funcResources = function.getResources();
				if (funcResources != null) {
					Iterator resItr = funcResources.iterator();
					while (resItr.hasNext()) {
						Resource cour = (Resource)resItr.next();
						if (resource.equals(cour)) {
							resourceFunctions.add(function);
							break;
						}
					}
				}
			}
		}
		
		return resourceFunctions;
	}
	
	/**
	 * Gets all the implied Functions based on the input collection of Functions.
	 * 
	 * @param resourceFunctions A collection of Functions
	 * @return A collection of Functions
	 * @see Function
	 */
	public Collection getImpliedFunctions(Collection resourceFunctions) {
		// Every module function that reports isImplied for an input function is added, so a
		// function implied by two inputs appears twice. A null input returns null.
		Collection impliedFunctions = null;
		
		if (resourceFunctions != null) {	
			// Check if there are implied permissions
			impliedFunctions = new ArrayList();		
			Iterator itr = resourceFunctions.iterator();
			while (itr.hasNext()) {
				Function resourceFunction = (Function)itr.next();
				Iterator funcItr = functions.iterator();
				while (funcItr.hasNext()) {
					Function function = (Function)funcItr.next();
					if (function.isImplied(resourceFunction)) {
						impliedFunctions.add(function);
					}
				}
			}
		}	
		
		return impliedFunctions;
	}
}
