/*
 * Checks the kernel's decisions against the test configuration. Each test builds a User from an id
 * and role ids and a Resource, then asks the kernel for an Enforcer and asserts its class or its
 * isAllowed answer. The cases cover method calls, fragments, JSF actions, unlisted resources,
 * negated, implied and dependent permissions, visitors, criteria expressions and per-module
 * enforcers. One test reloads the kernel from broken XML, so the tests rely on the kernel field
 * being per instance.
 */
package org.jboss.security.acl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;

import org.jboss.security.SecurityException;
import org.jboss.security.acl.ext.JSFActionResource;
import org.junit.Test;

import com.example.common.person.Person;
import com.example.user.UserService;

/**
 * Reads src/test/resources/META-INF, whose module "web" and first roles are the javadoc layout.
 */
public class JBossAclKernelTest {
	// Fragments of module "web": the first under "view" and "modify", the second under "view"
	private static final String VIEW = "com/example/service/view.jsp";
	private static final String INSTALL = "com/example/install/view.jsp";

	/**
	 * JUnit builds a new test instance for each test method, so every test gets a freshly
	 * constructed kernel and the broken reload in the first test can't reach the others.
	 */
	private final JBossAclKernel kernel = new JBossAclKernel();

	/** The enforcer module "own" names */
	public static class OwnEnforcer extends AllowAllEnforcer {
	}

	/** A user with the given roles; a null id is a visitor who is not signed in */
	private static User user(String id, String... roleIds) {
		User user = new User();
		// A null id makes isAnonymous true, because Util.isEmpty treats null as empty.
		user.setId(id);
		for (String roleId : roleIds) {
			Role role = new Role();
			role.setId(roleId);
			user.getRoles().add(role);
		}
		return user;
	}

	/**
	 * A SecurityException from the lookup propagates and fails the calling test.
	 */
	private boolean allowed(User user, Resource resource) throws Exception {
		return kernel.findEnforcer(user, resource).isAllowed();
	}

	private static Method method(String name, Class... params) throws Exception {
		// getMethod matches exact parameter types, so updateMySite must be looked up with
		// int.class rather than Integer.class.
		return UserService.class.getMethod(name, params);
	}

	@Test
	public void loadsTheJavadocLayoutAndBrokenFilesFailEveryCall() throws Exception {
		// Before any reload the default constructor's configuration is in effect, and deleteMySite
		// gets the plain DefaultEnforcer.
		assertEquals(DefaultEnforcer.class, kernel.findEnforcer(user(null), new MethodResource(null, method("deleteMySite"), null)).getClass());

		// The unclosed modules element is not well-formed XML; after this reload the test expects
		// even the unlisted fragment, otherwise given an AllowAllEnforcer, to throw
		// SecurityException.
		kernel.loadKernel(new ByteArrayInputStream("<modules>".getBytes()), new ByteArrayInputStream("<permissions/>".getBytes()));
		Resource[] resources = {new FragmentResource(VIEW), new FragmentResource("unlisted.jsp")};
		for (int i = 0; i < resources.length; i++) {
			try {
				kernel.findEnforcer(user("u1", "user"), resources[i]);
				fail();
			} catch (SecurityException expected) {
			}
		}
	}

	@Test
	public void methodCallIsAllowedForOneRoleAndDeniedForAnother() throws Exception {
		Method update = method("updateMySite", int.class, Person.class);
		// The argument array matches the reflected signature: a boxed int, then a Person.
		Object[] args = {Integer.valueOf(7), new Person()};
		assertTrue(allowed(user("u1", "user"), new MethodResource(new UserService(), update, args)));
		assertFalse(allowed(user(null), new MethodResource(new UserService(), update, args)));
	}

	@Test
	public void fragmentById() throws Exception {
		assertTrue(allowed(user(null), new FragmentResource(VIEW)));
		assertFalse(allowed(user("u1", "blocked"), new FragmentResource(VIEW)));
	}

	@Test
	public void jsfAction() throws Exception {
		assertTrue(allowed(user("u1", "user"), new JSFActionResource(null, null, method("logout"))));
		assertFalse(allowed(user(null), new JSFActionResource(null, null, method("logout"))));
	}

	@Test
	public void unregisteredResourceIsAllowed() throws Exception {
		Enforcer enforcer = kernel.findEnforcer(user(null), new FragmentResource("unlisted.jsp"));
		assertTrue(enforcer instanceof AllowAllEnforcer);
		assertTrue(enforcer.isAllowed());
	}

	@Test
	public void rules() throws Exception {
		// A no-permission denies before another role's grant
		assertTrue(allowed(user("u1", "user"), new FragmentResource(VIEW)));
		assertFalse(allowed(user("u1", "blocked", "user"), new FragmentResource(VIEW)));
		// "modify" implies "view"
		assertTrue(allowed(user("u1", "editor"), new FragmentResource(INSTALL)));
		// "view" depends on "modify", which "viewer" is not granted
		assertFalse(allowed(user("u1", "viewer"), new FragmentResource(INSTALL)));
		// A visitor gets the anonymous role's permissions, a signed-in user only other roles'
		assertTrue(allowed(user(null), new FragmentResource(INSTALL)));
		assertFalse(allowed(user("u1"), new FragmentResource(INSTALL)));
		assertFalse(allowed(user("u1", "anonymous"), new FragmentResource(INSTALL)));
	}

	@Test
	public void criteria() throws Exception {
		// identity.id==param[0]
		assertTrue(allowed(user("u1", "user"), new MethodResource(null, method("rename", String.class), new Object[] {"u1"})));
		// With param[0] "u2", identity.id==param[0] is false for user u1, so the matching criteria
		// denies the call.
		assertFalse(allowed(user("u1", "user"), new MethodResource(null, method("rename", String.class), new Object[] {"u2"})));
		// identity.id=='u1'
		assertTrue(allowed(user("u1", "editor"), new FragmentResource("profile.jsp")));
		// For user u2, identity.id=='u1' evaluates to false, so the editor grant is passed over
		// and nothing else settles.
		assertFalse(allowed(user("u2", "editor"), new FragmentResource("profile.jsp")));
	}

	@Test
	public void moduleEnforcer() throws Exception {
		assertTrue(kernel.findEnforcer(user(null), new FragmentResource("own.jsp")) instanceof OwnEnforcer);
		// An unknown enforcer falls back to the default one
		assertEquals(DefaultEnforcer.class, kernel.findEnforcer(user(null), new FragmentResource("profile.jsp")).getClass());
		// The cast holds because module "web" uses the default enforcer, and its showDisabled
		// attribute is expected to be set even when the decision is a denial.
		DefaultEnforcer enforcer = (DefaultEnforcer)kernel.findEnforcer(user("u1", "blocked"), new FragmentResource(VIEW));
		assertFalse(enforcer.isAllowed());
		assertTrue(enforcer.isShowDisabled());
	}
}
