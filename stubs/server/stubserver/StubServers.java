/*
 * Starts the local stand-in servers the app talks to over HTTP, all on 127.0.0.1:
 *   AppServer     18231  plain stand-in for the app's own server (pings, hall and machine
 *                        databases, transfer by number)
 *   TwitterServer 18232  plain stand-in for the Twitter API's OAuth 1.0a steps and statuses/update
 *   DropboxServer 18233  plain stand-in for the Dropbox sign-in page
 * None of them is the real service.
 *
 * Robolectric loads test classes once per sandbox, and one JVM may hold several sandboxes. A server
 * is started once per JVM by whichever class loader gets there first; the state tests read
 * (request log, posted statuses, issued tokens, settings) is kept in JDK-typed maps, and the
 * accessors of a class from another loader reach the owner's map through shared(name).
 */
package stubserver;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CountDownLatch;

public final class StubServers {

	private static final Map<String, ConcurrentMap<String, Object>> LOCAL = new ConcurrentHashMap<>();

	private StubServers() {
	}

	/** Starts every server not yet running in this JVM; a port already bound counts as running. */
	public static synchronized void startAll() {
		AppServer.start();
		TwitterServer.start();
		DropboxServer.start();
	}

	/**
	 * Starts all and blocks. Arguments: --message=TEXT, --latest_version=NNN (three digits),
	 * --setting=name=value (more entries for the first/start reply), --data=DIR (the folder holding
	 * halls.csv and machines.csv).
	 */
	public static void main(String[] args) throws InterruptedException {
		for (String arg : args) {
			if (arg.startsWith("--data="))
				System.setProperty("stubserver.data", arg.substring(7));
		}
		startAll();
		for (String arg : args) {
			if (arg.startsWith("--message="))
				AppServer.setMessage(arg.substring(10));
			else if (arg.startsWith("--latest_version="))
				AppServer.setLatestVersion(Integer.parseInt(arg.substring(17)));
			else if (arg.startsWith("--setting=")) {
				String kv = arg.substring(10);
				int eq = kv.indexOf('=');
				AppServer.setSetting(kv.substring(0, eq), kv.substring(eq + 1));
			}
		}
		System.out.println("stub servers on 127.0.0.1: app " + AppServer.PORT + ", twitter " + TwitterServer.PORT
				+ ", dropbox " + DropboxServer.PORT);
		new CountDownLatch(1).await();
	}

	/**
	 * Starts one server unless it runs already. Returns true when this call started it. The accept
	 * thread's name marks the server as running for every class loader of this JVM.
	 */
	static boolean startServer(String name, int port, MiniHttp.Handler handler) {
		if (isRunning(name))
			return false;
		try {
			MiniHttp.start(threadName(name), port, handler);
			System.out.println("stubserver: " + name + " listening on 127.0.0.1:" + port);
			return true;
		} catch (BindException e) {
			System.out.println("stubserver: port " + port + " already bound; " + name + " taken as running");
			return false;
		} catch (IOException e) {
			throw new IllegalStateException("cannot start " + name, e);
		}
	}

	/**
	 * The JDK-typed state map of the named server: the owner loader's map when the server runs in
	 * this JVM under another class loader, otherwise this loader's own.
	 */
	@SuppressWarnings("unchecked")
	public static ConcurrentMap<String, Object> shared(String name) {
		ClassLoader owner = ownerLoader(name);
		if (owner != null && owner != StubServers.class.getClassLoader()) {
			try {
				Class<?> c = Class.forName(StubServers.class.getName(), true, owner);
				return (ConcurrentMap<String, Object>) c.getMethod("shared", String.class).invoke(null, name);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}
		return LOCAL.computeIfAbsent(name, k -> new ConcurrentHashMap<>());
	}

	/** Whether the named server runs in this JVM, under any class loader. */
	static boolean isRunning(String name) {
		return ownerLoader(name) != null;
	}

	private static String threadName(String name) {
		return "stubserver-" + name;
	}

	/** The context loader of the live accept thread of the named server, or null. */
	private static ClassLoader ownerLoader(String name) {
		ThreadGroup root = Thread.currentThread().getThreadGroup();
		while (root.getParent() != null)
			root = root.getParent();
		Thread[] threads = new Thread[root.activeCount() + 16];
		int n = root.enumerate(threads, true);
		for (int i = 0; i < n; i++) {
			if (threads[i].getName().equals(threadName(name)) && threads[i].isAlive())
				return threads[i].getContextClassLoader();
		}
		return null;
	}

	/**
	 * The folder with halls.csv and machines.csv: system property stubserver.data, else
	 * stubs/server found from the working directory or one of its parents.
	 */
	static File dataDir() {
		String prop = System.getProperty("stubserver.data");
		if (prop != null)
			return new File(prop);
		for (File dir = new File(System.getProperty("user.dir")).getAbsoluteFile(); dir != null; dir = dir.getParentFile()) {
			File candidate = new File(dir, "stubs/server");
			if (new File(candidate, "halls.csv").isFile())
				return candidate;
			if (new File(dir, "halls.csv").isFile() && dir.getName().equals("server"))
				return dir;
		}
		throw new IllegalStateException("stubs/server/halls.csv not found from " + System.getProperty("user.dir")
				+ "; set -Dstubserver.data=<folder>");
	}
}
