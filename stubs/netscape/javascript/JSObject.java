// Stand-in for the page's JavaScript window, as the browser's Java plug-in
// hands it to an applet: a call of a page's function is printed on standard
// output, e.g. "setPort(6855)".
package netscape.javascript;

import java.applet.Applet;
import java.util.Arrays;

public class JSObject {

	public static JSObject getWindow(Applet applet) {
		return new JSObject();
	}

	public Object call(String function, Object[] args) {
		String list = Arrays.toString(args);
		System.out.println(function + "(" + list.substring(1, list.length() - 1) + ")");
		return null;
	}
}
