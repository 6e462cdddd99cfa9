// Stand-in for the browser's Java plug-in: loads MiniWebSvr as a page that
// embeds it would, with the page's PARAMs given as NAME=value arguments,
// installs a security manager, calls init() and start(), and stop() and
// destroy() when Enter is pressed (the page is left).
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.net.URL;
import java.util.HashMap;

public class AppletHost implements AppletStub {
	private final HashMap<String, String> params = new HashMap<>();

	public static void main(String[] args) throws Exception {
		MiniWebSvr applet = load(new SecurityManager(), args);
		System.in.read();
		applet.stop();
		applet.destroy();
	}

	static MiniWebSvr load(SecurityManager sm, String... args) {
		AppletHost host = new AppletHost();
		for (String arg : args) {
			int i = arg.indexOf('=');
			host.params.put(arg.substring(0, i), arg.substring(i + 1));
		}
		System.setSecurityManager(sm);
		MiniWebSvr applet = new MiniWebSvr();
		applet.setStub(host);
		applet.init();
		applet.start();
		return applet;
	}

	public String getParameter(String name) {
		return params.get(name);
	}

	public boolean isActive() {
		return true;
	}

	public URL getDocumentBase() {
		return null;
	}

	public URL getCodeBase() {
		return null;
	}

	public AppletContext getAppletContext() {
		return null;
	}

	public void appletResize(int width, int height) {
	}
}
