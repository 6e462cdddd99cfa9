import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Tests of what MiniWebSvr does, with the applet loaded as the plug-in
 * stand-in loads it and asked over sockets to 127.0.0.1.
 */
public class MiniWebSvrTest {
	// A security manager under which the applet is trusted
	static class Trusted extends SecurityManager {
		/**
		 * Doing nothing grants every permission checked here, so the applet may open sockets and
		 * read files; a subclass overriding one other check narrows that.
		 */
		public void checkPermission(Permission perm) {
		}
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	/**
	 * Taken when the test object is built, before setUp swaps the streams, so tearDown can put the
	 * real ones back.
	 */
	private final PrintStream stdout = System.out, stderr = System.err;
	private final ArrayList<MiniWebSvr> applets = new ArrayList<>();
	private File root;

	@Before
	public void setUp() throws IOException {
		root = tmp.newFolder("root");
		Files.writeString(new File(root, "a.html").toPath(), "<p>hi</p>");
		System.setOut(new PrintStream(out, true));
		System.setErr(System.out);
	}

	@After
	public void tearDown() {
		applets.forEach(MiniWebSvr::stop);
		System.setSecurityManager(null);
		System.setOut(stdout);
		System.setErr(stderr);
	}

	/**
	 * Every applet is listed so tearDown stops it even when an assertion fails first.
	 */
	private MiniWebSvr load(SecurityManager sm, String... params) {
		MiniWebSvr applet = AppletHost.load(sm, params);
		applets.add(applet);
		return applet;
	}

	// Starts a server on a free port below root; returns the port
	private int serve(String... params) throws IOException {
		int port = freePort();
		ArrayList<String> all = new ArrayList<>(List.of(params));
		// PORT and ROOTPATH go last, and AppletHost.load puts parameters into a map in order, so
		// they win over any same-named parameter a caller passes.
		all.add("PORT=" + port);
		all.add("ROOTPATH=" + root);
		load(new Trusted(), all.toArray(new String[0]));
		return port;
	}

	static int freePort() throws IOException {
		// Port 0 makes the system pick a free port; it is closed again at once, so the port is
		// only likely, not certain, to be free when the applet binds it.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	static String get(int port, String request) {
		try (Socket s = new Socket("127.0.0.1", port)) {
			s.setSoTimeout(10000);
			// The blank line ends the request headers; readAllBytes then waits until the server
			// closes the connection, or fails after the 10 second timeout.
			s.getOutputStream().write((request + "\r\n\r\n").getBytes());
			return new String(s.getInputStream().readAllBytes());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	static boolean served(int port, String path) {
		return get(port, "GET " + path + " HTTP/1.0").startsWith("HTTP/1.0 200 OK");
	}

	static Socket from127_0_0_2(int port) throws IOException {
		Socket s = new Socket("127.0.0.1", port, InetAddress.getByName("127.0.0.2"), 0);
		s.setSoTimeout(10000);
		return s;
	}

	static boolean refused(int port) {
		// Any IOException, including a refused connection, counts as refused.
		try (Socket s = new Socket("127.0.0.1", port)) {
			return false;
		} catch (IOException e) {
			return true;
		}
	}

	static boolean await(BooleanSupplier condition) throws InterruptedException {
		// Polls every 20 ms for up to 10 seconds.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20))
			if (condition.getAsBoolean())
				return true;
		return false;
	}

	@Test
	public void fixedPort() throws IOException {
		assertTrue(served(serve(), "/a.html"));

		load(new Trusted(), "PORT=abc", "ROOTPATH=" + root);
		// A non-numeric PORT shows up as a printed exception, and no setPort call is made.
		assertTrue(out.toString().contains("NumberFormatException"));
		assertFalse(out.toString().contains("setPort"));
	}

	@Test
	public void freePortReportedToPage() {
		load(new Trusted(), "ROOTPATH=" + root);
		Matcher m = Pattern.compile("setPort\\((\\d+)\\)").matcher(out.toString());
		assertTrue(m.find());
		int port = Integer.parseInt(m.group(1));
		// Without PORT the applet picks a port itself and reports it through setPort; this expects
		// it in 5000 to 9999.
		assertTrue(port >= 5000 && port <= 9999);
		assertTrue(served(port, "/a.html"));
	}

	@Test
	public void refusedBySecurityManager() throws IOException {
		int port = freePort();
		// Only the properties check fails, yet the applet then reports setPort(0) and does not
		// listen.
		load(new Trusted() {
			public void checkPropertiesAccess() {
				throw new SecurityException("untrusted");
			}
		}, "PORT=" + port, "ROOTPATH=" + root);
		assertTrue(out.toString().contains("setPort(0)"));
		assertTrue(refused(port));
	}

	@Test
	public void servesFileWithContentType() throws IOException {
		Files.write(new File(root, "b.xyz").toPath(), new byte[] {1, 2, 3});
		int port = serve();
		// The query string is ignored, the reply says HTTP/1.0 even to an HTTP/1.1 request, and an
		// unknown extension gets application/octet-stream.
		assertEquals("HTTP/1.0 200 OK\r\nServer: MiniWebSvr 1.0\r\nContent-Type: text/html\r\n"
				+ "Content-Length: 9\r\nConnection: Keep-Alive\r\n\r\n<p>hi</p>",
				get(port, "GET /a.html?x=1 HTTP/1.1"));
		String other = get(port, "GET /b.xyz HTTP/1.0");
		assertTrue(other.contains("Content-Type: application/octet-stream\r\n"));
		assertTrue(other.endsWith("Content-Length: 3\r\nConnection: Keep-Alive\r\n\r\n\1\2\3"));
	}

	@Test
	public void notFound() throws IOException {
		tmp.newFile("outside.html");
		int port = serve();
		// A missing file, a path climbing out of the root and a method other than GET all get 404.
		for (String request : new String[] {"GET /missing.html HTTP/1.0", "GET /../outside.html HTTP/1.0",
				"POST /a.html HTTP/1.0"})
			assertTrue(request, get(port, request).startsWith("HTTP/1.0 404 Not Found"));
	}

	@Test
	public void otherAddressClosedUnanswered() throws IOException {
		try (Socket s = from127_0_0_2(serve())) {
			// read returning -1 means the server closed the connection without sending a byte.
			assertEquals(-1, s.getInputStream().read());
		}
	}

	@Test
	public void overload() throws Exception {
		int port = serve();
		ArrayList<Socket> busy = new ArrayList<>();
		try {
			// Each connection sends a request line with no blank line after it, so it stays
			// unfinished; with MAX_THREAD_COUNT of them held open, await retries until a new
			// request is answered with 503.
			for (int i = 0; i < MiniWebSvr.MAX_THREAD_COUNT; i++) {
				busy.add(new Socket("127.0.0.1", port));
				busy.get(i).getOutputStream().write("GET /a.html HTTP/1.0\r\n".getBytes());
			}
			assertTrue(await(() -> get(port, "GET /a.html HTTP/1.0").startsWith("HTTP/1.0 503 Service unavailable")));
		} finally {
			for (Socket s : busy)
				s.close();
		}
	}

	@Test
	public void rootPath() throws IOException {
		File spaced = tmp.newFolder("my dir"), other = tmp.newFolder("my dir", "other dir");
		Files.writeString(new File(spaced, "c.html").toPath(), "c");
		Files.writeString(new File(other, "d.html").toPath(), "d");
		int port = freePort();
		// %20 in ROOTPATH is turned back into a space.
		load(new Trusted(), "PORT=" + port, "ROOTPATH=" + spaced.getPath().replace(" ", "%20"));
		assertTrue(served(port, "/c.html"));

		// A ROOTPATH in the query moves the root for this and later requests, so /d.html is served
		// without it too; moving up to the temporary folder, which is above the first root, is not
		// served.
		String request = "/d.html?ROOTPATH=" + other.getPath().replace(" ", "%20");
		assertTrue(served(port, request));
		assertTrue(served(port, "/d.html"));
		Files.writeString(tmp.newFile("e.html").toPath(), "e");
		assertFalse(served(port, "/e.html?ROOTPATH=" + tmp.getRoot()));
	}

	@Test
	public void goodbye() throws Exception {
		int port = serve();
		try (Socket s = new Socket("127.0.0.1", port)) {
			s.getOutputStream().write("GET /GOODBYE HTTP/1.0\r\n\r\n".getBytes());
			// Requesting /GOODBYE shuts the server down.
			assertTrue(await(() -> refused(port)));
		}
	}

	@Test
	public void stopShutsDown() throws Exception {
		int port = serve();
		applets.get(0).stop();
		assertTrue(await(() -> refused(port)));
	}

	@Test
	public void debugOutput() throws Exception {
		int port = serve("DEBUG=1");
		get(port, "GET /a.html HTTP/1.0");
		get(port, "GET /missing.html HTTP/1.0");
		try (Socket s = from127_0_0_2(port)) {
			s.getInputStream().read();
		}
		applets.get(0).stop();
		// Waits for the termination line, since it may be printed after stop returns.
		assertTrue(await(() -> out.toString().contains("MiniWebSvr: terminating")));
		String log = out.toString();
		assertTrue(log.contains("MiniWebSvr: GET /a.html HTTP/1.0"));
		// The warning names the root and the request path joined with a slash.
		assertTrue(log.contains("MiniWebSvr: warning on file " + root + "/missing.html"));
		assertTrue(log.contains("*** rejecting request from 127.0.0.2"));
	}
}
