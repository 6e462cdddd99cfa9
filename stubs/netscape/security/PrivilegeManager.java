// Stand-in for the browser's privilege API. Under the Java plug-in an
// applet's grants come from the security policy, so asking does nothing.
package netscape.security;

public class PrivilegeManager {

	public static void enablePrivilege(String target) {
	}
}
