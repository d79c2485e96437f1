/*
 * Builds an in-memory access control model from two XML streams and answers enforcer lookups
 * against it. loadKernel parses both documents. loadMapping then turns each module element into a
 * Module whose functions carry Resources and implied function ids, and loadPermissions maps each
 * role id to its positive and negated Permissions. Later, findEnforcer looks up the registered
 * copy of a requested Resource and copies its type and criteria id onto the request. It then
 * instantiates and configures the module's enforcer class by reflection and hands it the module,
 * user, resource and the user's merged permissions. The three maps are filled during construction
 * and read by findEnforcer.
 */
package org.jboss.security.acl;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.jboss.security.acl.ext.JSFActionResource;
import org.jboss.security.util.Util;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Implements an AclKernel for JBoss application server. Uses 2 XML files as 
 * input from META-INF/acl-mapping.xml and META-INF/acl-permissions.xml 
 *  
 * The file META-INF/acl-mapping.xml should follow this layout.
 * 
 * <modules>
 *	<module id="web" name="web">
 *		<enforcer><attribute name="showDisabled">true</attribute></enforcer>
 *		<functions>
 *			<function id="view" name="view">
 *				<resources>
 *					<resource type="fragment"><description>Setup 1</description><id>com/example/service/view.jsp</id></resource>
 *					<resource type="fragment"><description>Setup 2</description><id>com/example/install/view.jsp</id></resource>                                        
 *				</resources>
 *				<implies></implies>
 *			</function>
 *			<function id="modify" name="modify">
 *				<resources>
 *					<resource type="fragment"><description>Setup view</description><id>com/example/service/view.jsp</id></resource>
 *					<resource criteriaId="1" type="fragment"><description>Setup view</description><id>com/example/service/view.jsp</id></resource>
 *					<resource type="method">
 *						<description>deleteMySite() of com.example.user.UserService</description>
 *						<class>com.example.user.UserService</class>
 *						<method>deleteMySite</method>
 *						<params></params>
 *					</resource>                                        
 *					<resource type="method">
 *						<description>updateMySite() of com.example.user.UserService</description>
 *						<class>com.example.user.UserService</class>
 *						<method>updateMySite</method>
 *						<params>int,com.example.common.person.Person</params>
 *					</resource>
 *				</resources>
 *				<implies>view</implies>
 *			</function>
 *		</functions>
 *	</module>
 * </modules>
 * 
 * The file META-INF/acl-permissions.xml should follow this layout.
 * 
 * <permissions>
 *	<role id="anonymous" name="anonymous">
 *		<permission action="view"></permission>
 *		<no-permission action="modify"></no-permission>		
 *	</role>	
 *	<role id="user" name="user">
 *		<permission action="view"></permission>
 *		<permission action="modify">
 *			<criteria for="1"><![CDATA[identity.id==param[0]]]></criteria>
 *			<criteria for="2"><![CDATA[param[1].user.id==null]]></criteria>
 *		</permission>
 *		<permission action="delete">
 *			<criteria for="1"><![CDATA[identity.id==param[0]]]></criteria>
 *		</permission>
 *	</role>	
 *	<role id="admin" name="admin">
 *		<permission action="view" depends="modify"></permission>
 *		<permission action="modify" ></permission>
 *		<permission action="delete"></permission>
 *	</role>	
 * </permissions>
 * 
 * @see Module
 * @see Function
 * @see Resource
 * @see Role
 * @see Permission
 * @see AclKernel
 */
public class JBossAclKernel implements AclKernel {
	// log4j Logger
	private static final Logger log = Logger.getLogger (JBossAclKernel.class);
		
	/**
	 * XML element and attribute names shared by both parsers; method serves both as the type
	 * attribute value of a method resource and as the name of its child element holding the method
	 * name.
	 */
	protected static final String name = "name";
	protected static final String id = "id";
	protected static final String module = "module";		
	protected static final String enforcer = "enforcer";	
	protected static final String attribute = "attribute";			
	protected static final String function = "function";	
	protected static final String resource = "resource";	
	protected static final String type = "type";	
	protected static final String implies = "implies";	
	protected static final String criteriaId = "criteriaId";
	protected static final String method = "method";		
	protected static final String className = "class";	
	protected static final String params = "params";
	protected static final String fragment = "fragment";			
	protected static final String jsfAction = "jsfAction";			
	protected static final String role = "role";			
	protected static final String permission = "permission";		
	protected static final String no_permission = "no-permission";		
	protected static final String action = "action";				
	protected static final String criteria = "criteria";		
	protected static final String criteriaFor = "for";	
	protected static final String depends = "depends";
	
	/**
	 * Module id to Module, filled by loadMapping; a later module with the same id replaces the
	 * earlier one.
	 */
	protected Map modules = new HashMap();	
	/**
	 * Each registered Resource to its owning Module. Lookups depend on the Resource subclasses'
	 * equals and hashCode, so for a MethodResource two entries naming the same class, method and
	 * parameter types are one key. A resource listed in two modules ends up mapped to the last
	 * module loaded.
	 */
	protected Map resourceToModule = new HashMap();
	/**
	 * Role id to that role's Collection of Permission objects, with positive permissions first and
	 * negated ones after them.
	 */
	protected Map roleToPermissions = Collections.synchronizedMap(new HashMap());

	public JBossAclKernel() {
		// Load mapping and permissions
		InputStream mappingIs = AclKernel.class.getResourceAsStream("/META-INF/acl-mapping.xml");
		// Both descriptors are resolved as classpath resources through the AclKernel class and
		// loaded at once.
		InputStream permissionsIs = AclKernel.class.getResourceAsStream("/META-INF/acl-permissions.xml");

		// Load the kernel elements
		loadKernel(mappingIs, permissionsIs);
	}	
	
	protected void loadKernel(InputStream mappingIs, InputStream permissionsIs) {
		try {
			// Parse XML InputStreams 
			Document mappingDocument = Util.parseXml(mappingIs);
			Document permissionsDocument = Util.parseXml(permissionsIs);		
			
			// Load module elements
			loadMapping(mappingDocument);
			
			// Load permissions elements
			loadPermissions(permissionsDocument);			
		} catch (Exception e) {
			// Any parse or build failure, including an unknown class or method named in the
			// mapping, is logged, and reset then drops all three maps rather than keeping a partly
			// loaded model.
			log.error(JBossAclKernel.class.getName(), e);
			reset();
		} finally {
			// Both streams are closed whether loading succeeded or not; close failures are
			// ignored.
			if (mappingIs != null) {
				try {mappingIs.close();} catch (Exception ignore) {}
			}
			if (permissionsIs != null) {
				try {permissionsIs.close();} catch (Exception ignore) {}
			}
		}		
	}
	
	protected void reset() {
		modules = null;
		resourceToModule = null;
		roleToPermissions = null;
	}	
	
	protected void loadMapping(Document document) throws Exception {
		// Get all the resources
		NodeList moduleNodes = document.getElementsByTagName(module);		
		// getElementsByTagName matches module elements at any depth, in document order.
		for (int moduleCount = 0; moduleCount < moduleNodes.getLength(); moduleCount++) {
			Element moduleElement = (Element)moduleNodes.item(moduleCount);
			Module module = getModule(moduleElement);
			modules.put(module.getId(), module);
			
			// Setup resource -> module mapping
			Collection resources = module.getResources();
			// Module.getResources merges the resources of all its functions into one set, so a
			// resource shared by two functions of a module is registered once.
			Iterator itr = resources.iterator();
			while (itr.hasNext()) {
				Resource resource = (Resource)itr.next();
				resourceToModule.put(resource, module);
			}
		}
	}
	
	protected void loadPermissions(Document document) throws Exception {
		// Get all the roles
		NodeList roleNodes = document.getElementsByTagName(role);		
		// A role id that appears twice keeps only the permissions of its last occurrence, because
		// each put replaces the previous list.
		for (int roleCount = 0; roleCount < roleNodes.getLength(); roleCount++) {
			Element roleElement = (Element)roleNodes.item(roleCount);
			Role role = getRole(roleElement);
			Collection permissions = getPermissions(roleElement);
			
			// Setup role -> permission mapping
			roleToPermissions.put(role.getId(), permissions);
		}
	}	
	
	protected Module getModule(Element moduleElement) throws Exception {
		Module module = null;
		
		// XML Module
		module = new Module();
		module.setId(moduleElement.getAttribute(id));
		module.setName(moduleElement.getAttribute(name));

		// The enforcer class name comes from an enforcer attribute on the module element; a
		// missing attribute yields an empty string from getAttribute, and when Util.isEmpty
		// reports it empty, DefaultEnforcer is used.
		String enforcerName = moduleElement.getAttribute(enforcer);
		// The named class is instantiated once as a check. Any failure to load or construct it,
		// such as a missing class or no public no-argument constructor, logs a message and
		// substitutes DefaultEnforcer. findEnforcer later instantiates module.getEnforcer() the
		// same way.
		if (!Util.isEmpty(enforcerName)) {
			// Make sure the enforcer exists
			try {Class.forName(enforcerName).newInstance();}
			catch (Exception e) {
				log.info("Specified Enforcer:" + enforcerName + " not found. System will use the default enforcer");
				enforcerName = DefaultEnforcer.class.getName();
			}
		} else {
			enforcerName = DefaultEnforcer.class.getName();
		}			
		module.setEnforcer(enforcerName);
		
		Collection enforcerAttributes = getEnforcerAttributes(moduleElement);
		module.setEnforcerAttributes(enforcerAttributes);		
		
		// XML functions
		Collection functions = getFunctions(moduleElement);
		module.setFunctions(functions);
		
		return module;
	}

    /**
     * Reads name/value pairs from the attribute children of the first enforcer element below the
     * module; with no enforcer element the list is empty.
     */
    private Collection getEnforcerAttributes(Element moduleElement) throws Exception {
		Collection enforcerAttributes = new ArrayList();
		
		// Load the Enforcer attributes
		NodeList enforcerNode = moduleElement.getElementsByTagName(enforcer);
		if (enforcerNode != null && enforcerNode.getLength() > 0) {
			// Get the first enforcer
			Element enforcerElem = (Element)enforcerNode.item(0);

			// Get the attributes
			NodeList attributeNodes = enforcerElem.getElementsByTagName(attribute);
			if (attributeNodes != null) {
				for (int i = 0; i < attributeNodes.getLength(); i++) {
					Element attributeElem = (Element)attributeNodes.item(i);
					String name = attributeElem.getAttribute(JBossAclKernel.name);
					// The value is the text of the first child node, so an attribute element with
					// no content has no first child and throws here, failing the whole load.
					String value = attributeElem.getFirstChild().getNodeValue();

					Attribute attribute = new Attribute();
					attribute.setName(name);
					attribute.setValue(value);					
					
					enforcerAttributes.add(attribute);
				}
			}
		}		
		
		return enforcerAttributes;
	}
    
	/**
	 * Function elements are matched at any depth below the module; each becomes a Function
	 * carrying its resources and implied function ids.
	 */
	protected Collection getFunctions(Element moduleElement) throws Exception {
		Collection functions = null;
		
		// Functions
		NodeList functionNodes = moduleElement.getElementsByTagName(function);
		functions = new ArrayList();
		for (int functionCount = 0; functionCount < functionNodes.getLength(); functionCount++) {
			Element functionElement = (Element)functionNodes.item(functionCount);
			// Function
			Function function = new Function();
			function.setId(functionElement.getAttribute(id));
			function.setName(functionElement.getAttribute(name));						
			
			// Function resources
			Collection resources = getResources(functionElement);
			function.setResources(resources);
			
			// Function implies
			Collection implies = getImplies(functionElement);
			function.setImplies(implies);
			
			functions.add(function);
		}		
		
		return functions;
	}
	
	/**
	 * Chooses the Resource subclass by the type attribute (method, fragment or jsfAction); a
	 * resource element with any other type is skipped without error.
	 */
	protected Collection getResources(Element functionElement) throws Exception {
		Collection resources = null;
		
		// Resources
		NodeList resourceNodes = functionElement.getElementsByTagName(resource);
		// A HashSet collapses duplicates by each resource's equals, keeping the first added. Two
		// method entries for the same method with different criteriaId values therefore count as
		// one.
		resources = new HashSet();
		for (int resourceCount = 0; resourceCount < resourceNodes.getLength(); resourceCount++) {
			Element resourceElement = (Element)resourceNodes.item(resourceCount);
			
			String type = resourceElement.getAttribute(JBossAclKernel.type);
			// getAttribute returns an empty string rather than null when criteriaId is absent, so
			// the setCriteriaId calls below receive an empty string for resources without one.
			String criteriaId = resourceElement.getAttribute(JBossAclKernel.criteriaId);
			if (type.equals(JBossAclKernel.method)) {
				// Target Method class
				String className = ((Element)resourceElement.getElementsByTagName(JBossAclKernel.className)
					.item(0)).getFirstChild().getNodeValue();
				
				// Target Method name
				String methodName = ((Element)resourceElement.getElementsByTagName(JBossAclKernel.method)
					.item(0)).getFirstChild().getNodeValue();				
				
				// Target Method parameters
				Class[] parameters = null;
				// With no params element, or an empty one, parameters stays null, and getMethod
				// treats that as a no-argument method.
				NodeList paramNodes = resourceElement.getElementsByTagName(JBossAclKernel.params);
				if (paramNodes != null && paramNodes.getLength() > 0 && paramNodes.item(0).hasChildNodes()) {
					// Get the first params
					Element paramElement = (Element)paramNodes.item(0);
					String params = paramElement.getFirstChild().getNodeValue();
					
					// Example: int,com.example.common.person.Person gives two tokens, mapped to
					// the int primitive and to the Person class by name. Tokens are not trimmed,
					// so a space after a comma becomes part of the class name.
					StringTokenizer tokenizer = new StringTokenizer(params, ",");
					parameters = new Class[tokenizer.countTokens()];
					int i = 0;
					while (tokenizer.hasMoreTokens()) {
						String paramClass = tokenizer.nextToken();
						
						// Handle primitives
						Class primitiveClass = PrimitiveHandler.getPrimitiveClass(paramClass);
						if (primitiveClass == null)
							parameters[i++] = Class.forName(paramClass);
						else parameters[i++] = primitiveClass;
					}
				}				
				
				// Construct the Method resource
				Method method = Class.forName(className).getMethod(methodName, parameters);
				// The resource is built with no target or arguments; it serves as a registration
				// key matched by declaring class, method name and parameter types.
				MethodResource resource = new MethodResource(null, method, null);
				resource.setType(type);
				if (criteriaId != null) resource.setCriteriaId(criteriaId);
				resources.add(resource);		
			} else if (type.equals(JBossAclKernel.fragment)) {
				// Target JSP Fragment
				String fragmentId = ((Element)resourceElement.getElementsByTagName(JBossAclKernel.id)
					.item(0)).getFirstChild().getNodeValue();				
							
				// Construct the Fragment resource
				FragmentResource resource = new FragmentResource(fragmentId);
				resource.setType(type);
				if (criteriaId != null) resource.setCriteriaId(criteriaId);
				resources.add(resource);			
			} else if (type.equals(JBossAclKernel.jsfAction)) {
				// Target Method class
				String className = ((Element)resourceElement.getElementsByTagName(JBossAclKernel.className)
					.item(0)).getFirstChild().getNodeValue();
				
				// Target Method name
				String methodName = ((Element)resourceElement.getElementsByTagName(JBossAclKernel.method)
					.item(0)).getFirstChild().getNodeValue();				
								
				// Construct the JSF Action resource
				Method method = Class.forName(className).getMethod(methodName, null);
				// JSF action methods are looked up with no parameters, and the Method goes in as
				// the third constructor argument of JSFActionResource.
				MethodResource resource = new JSFActionResource(null, null, method);
				resource.setType(type);
				if (criteriaId != null) resource.setCriteriaId(criteriaId);
				resources.add(resource);			
			}			
		}
		
		return resources;
	}	
	
	/**
	 * Collects the text of every implies element below the function as implied function ids.
	 */
	protected Collection getImplies(Element functionElement) {
		Collection impliedFunctions = new ArrayList();		
		NodeList impliesNodes = functionElement.getElementsByTagName(implies);
		for (int i = 0; i < impliesNodes.getLength(); i++) {
			Element impliesElem = (Element)impliesNodes.item(i);
			// The whole text becomes one function id; it is not split on commas. An empty
			// element implies nothing.
			if (impliesElem.hasChildNodes()) impliedFunctions.add(impliesElem.getFirstChild().getNodeValue());
		}
		return impliedFunctions;
	}

	protected Role getRole(Element roleElement) {
		Role role = null;
		
		// Role
		role = new Role();
		role.setId(roleElement.getAttribute(id));
		role.setName(roleElement.getAttribute(name));		
		
		return role;
	}
	
	/**
	 * Positive permission elements are added first, then no-permission elements marked negated, so
	 * list order follows kind before document order.
	 */
	protected Collection getPermissions(Element roleElement) {
		Collection permissions = null;

		// Permissions
		permissions = new ArrayList();		
		NodeList permissionNodes = roleElement.getElementsByTagName(permission);
		for (int permCount = 0; permCount < permissionNodes.getLength(); permCount++) {
			Element permissionElement = (Element)permissionNodes.item(permCount);
			Permission permission = getPermission(permissionElement, false);
			permissions.add(permission);
		}
		
		// No Permissions
		permissionNodes = roleElement.getElementsByTagName(no_permission);
		for (int permCount = 0; permCount < permissionNodes.getLength(); permCount++) {
			Element permissionElement = (Element)permissionNodes.item(permCount);
			Permission permission = getPermission(permissionElement, true);
			permissions.add(permission);
		}		
		
		return permissions;
	}
	
	/**
	 * The action attribute names the function id that this permission grants or, when negated,
	 * denies.
	 */
	protected Permission getPermission(Element permissionElement, boolean isNegated) {
		Permission permission = null;
		
		// Function Id
		String functionId = permissionElement.getAttribute(action);
		
		// criteria
		Collection criteria = new ArrayList();
		NodeList criteriaNodes = permissionElement.getElementsByTagName(JBossAclKernel.criteria);
		for (int criteriaCount = 0; criteriaCount < criteriaNodes.getLength(); criteriaCount++) {
			Element criteriaElement = (Element)criteriaNodes.item(criteriaCount);
			
			Criteria cour = new Criteria();
			// The criteria value is the first child's text, such as the CDATA expression, and its
			// id comes from the for attribute; an empty criteria element has no first child and
			// throws.
			cour.setValue(criteriaElement.getFirstChild().getNodeValue());
			cour.setId(criteriaElement.getAttribute(criteriaFor));
			criteria.add(cour);
		}		
		
		permission = new Permission(functionId);
		permission.setCriteria(criteria);
		permission.setNegated(isNegated);
		
		// Set Dependents
		Collection dependsList = new ArrayList();
		String depends = permissionElement.getAttribute(JBossAclKernel.depends);
		// depends is split on commas, so modify,delete gives [modify, delete]; an absent attribute
		// yields an empty string and so an empty list.
		StringTokenizer st = new StringTokenizer(depends, ",");
		while (st.hasMoreTokens()) {
			dependsList.add(st.nextToken());
		}
		permission.setDepends(dependsList);		
		
		return permission;
	}	
	
	/**
	 * Merges permissions by role id. For a non-anonymous user, every role's list is appended,
	 * skipping anonymous roles and ids with no entry, and duplicates across roles are kept. An
	 * anonymous user gets only the list of its first role, which relies on findEnforcer having
	 * added the anonymous role when the user had none.
	 */
	protected Collection getPermissions(User user) {
		Collection permissions = new ArrayList();
		
		if (!user.isAnonymous()) {
			Iterator roleItr = user.getRoles().iterator();
			while (roleItr.hasNext()) {
				Role role = (Role)roleItr.next();
				Collection rolePerms = (Collection)roleToPermissions.get(role.getId());
				if (rolePerms != null && !role.isAnonymous()) {
					permissions.addAll(rolePerms);
				}
			}		
		} else {
			Role role = (Role)user.getRoles().iterator().next();
			Collection rolePerms = (Collection)roleToPermissions.get(role.getId());
			if (rolePerms != null) {
				permissions.addAll(rolePerms);
			}
		}

		return permissions;
	}
	
	public Enforcer findEnforcer(User user, Resource resource) throws org.jboss.security.SecurityException {
		try {
			Enforcer enforcer = null;
			// The module is fetched with the caller's resource up front but used only when a
			// registered match exists.
			Module module = (Module)resourceToModule.get(resource);

			// Find the resource enforcer
			Resource registered = findResource(resource);
			// Resources not named in the mapping are not restricted: they get an AllowAllEnforcer
			// without any setup call.
			if (registered == null) {
				enforcer = new AllowAllEnforcer();
			} else {
				// Set the type, criteriaId and identity of the resource
				resource.setType(registered.getType());
				// The caller's resource takes the registered copy's type and criteriaId plus the
				// current user as identity. The registered copy holds the mapping data, while the
				// caller's instance carries the runtime arguments that criteria expressions read.
				resource.setCriteriaId(registered.getCriteriaId());		
				resource.setIdentity(user);				
				
				// Create the enforcer
				String enforcerName = module.getEnforcer();
				// A new enforcer instance is created on each call, and then configured and set up
				// for this request.
				enforcer = (Enforcer)Class.forName(enforcerName).newInstance();

				// Configure the Enforcer Attributes
				if (!Util.isEmpty(module.getEnforcerAttributes())) {
					Iterator itr = module.getEnforcerAttributes().iterator();
					while (itr.hasNext()) {
						Attribute attribute = (Attribute)itr.next();
						String name = attribute.getName();
						String value = attribute.getValue();
						
						// Each attribute maps to a public String setter, so showDisabled becomes
						// setShowDisabled(String). A missing setter or an empty name throws and
						// surfaces as a SecurityException.
						String methodName = "set" + name.substring(0,1).toUpperCase() + name.substring(1);
						Method setter = enforcer.getClass().getMethod(methodName, new Class[] {String.class});				
						setter.invoke(enforcer, new Object[]{value});
					}
				}				
				
				// Set anonymous role to the user
				if (Util.isEmpty(user.getRoles())) {
					// This must run before getPermissions, which reads the first role of an
					// anonymous user and expects one to exist.
					user.getRoles().add(Role.getAnonymous());
				}
				
				// Setup permissions
				Collection permissions = getPermissions(user);				
				
				// Setup the enforcer
				enforcer.setup(module, user, resource, permissions);
			}
			
			return enforcer;
		} catch (Exception e) {
			// Every failure, reflective or otherwise, is wrapped in the JBoss SecurityException.
			throw new org.jboss.security.SecurityException(e);
		}
	}

	/**
	 * Scans the registered keys linearly and returns the stored instance equal to the input rather
	 * than the input itself, so findEnforcer can read its type and criteriaId. Equality is tested
	 * with the registered resource's equals.
	 */
	private Resource findResource (Resource inputResource) {
		Resource resource = null;
		
		Set resources = resourceToModule.keySet();
		Iterator itr = resources.iterator();
		while (itr.hasNext()) {
			Resource cour = (Resource)itr.next();
			if (cour.equals(inputResource)) {
				resource = cour;
				break;
			}
		}
		
		return resource;
	}
}
