import org.jboss.security.SecurityException;
import org.jboss.security.acl.AclKernel;
import org.jboss.security.acl.DefaultEnforcer;
import org.jboss.security.acl.Enforcer;
import org.jboss.security.acl.FragmentResource;
import org.jboss.security.acl.JBossAclKernel;
import org.jboss.security.acl.MethodResource;
import org.jboss.security.acl.Resource;
import org.jboss.security.acl.Role;
import org.jboss.security.acl.User;
import org.jboss.security.acl.ext.JSFActionResource;

/**
 * Asks the kernel, for the user on the command line, about a JSP fragment, a method call, a JSF
 * action and a method no module lists. The config is example/META-INF.
 * 
 * Usage: Example USER-ID [ROLE-ID ...], with "-" as the id of a visitor who is not signed in.
 */
public class Example {
	// Mapped methods
	public void rename(String owner, String title) {}

	public String save() {
		return "saved";
	}

	// Listed by no module
	public void help() {}

	@SuppressWarnings("unchecked")
	public static void main(String[] args) throws Exception {
		User user = new User();
		if (!args[0].equals("-")) user.setId(args[0]);
		for (int i = 1; i < args.length; i++) {
			Role role = new Role();
			role.setId(args[i]);
			user.getRoles().add(role);
		}

		AclKernel kernel = new JBossAclKernel();
		print(kernel, user, "fragment account.jsp", new FragmentResource("account.jsp"));
		print(kernel, user, "rename(\"alice\", \"Home\")", new MethodResource(new Example(),
			Example.class.getMethod("rename", new Class[] {String.class, String.class}), new Object[] {"alice", "Home"}));
		print(kernel, user, "JSF action save", new JSFActionResource(null, null, Example.class.getMethod("save")));
		print(kernel, user, "help()", new MethodResource(new Example(), Example.class.getMethod("help"), new Object[0]));
	}

	private static void print(AclKernel kernel, User user, String name, Resource resource) {
		try {
			Enforcer enforcer = kernel.findEnforcer(user, resource);
			String answer = enforcer.isAllowed() ? "allowed" : "denied";
			// A denied fragment may be shown disabled instead of hidden
			if (!enforcer.isAllowed() && resource instanceof FragmentResource && enforcer instanceof DefaultEnforcer) {
				answer += ((DefaultEnforcer)enforcer).isShowDisabled() ? ", shown disabled" : ", hidden";
			}
			System.out.println(name + ": " + answer);
		} catch (SecurityException e) {
			System.out.println(name + ": " + e);
		}
	}
}
