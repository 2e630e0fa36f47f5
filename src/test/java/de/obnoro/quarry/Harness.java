/*
 * Runs a local HTTP server on a free loopback port that serves files written under a temp
 * directory and records each request path. A process-wide URL handler sends every https URL to
 * that server, so update code using its https base URL reaches it unchanged. The constructor also
 * routes HotLog lines into log and resets the static per-process flags through reflection. Static
 * helpers start the launcher, read the game's received messages, count logged update lines and
 * drive the main looper until a worker thread's result has arrived. close() must be called to stop
 * the server.
 */
package de.obnoro.quarry;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import de.obnoro.game.StandInEntry;
import de.obnoro.quarry.hot.BundleManifest;
import de.obnoro.quarry.hot.HotController;
import de.obnoro.quarry.hot.HotLog;
import de.obnoro.quarry.hot.HotStore;
import de.obnoro.quarry.update.UpdateInstaller;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Test helpers: the update host (a local static file server that https://updates.example/ is pointed
 * at), the launcher started as a new process would start it, and waiting on the worker threads.
 */
public final class Harness implements AutoCloseable {
	public final File dir;
	/**
	 * Written from server threads and read from the test thread, hence the copy-on-write list.
	 */
	public final List<String> requests = new CopyOnWriteArrayList<>();
	public final List<String> log = new CopyOnWriteArrayList<>();
	/** when set, the host answers only once it is counted down */
	public volatile CountDownLatch hold;
	final HttpServer server;

	public Harness() throws Exception {
		dir = Files.createTempDirectory("host").toFile();
		// Port 0 lets the OS pick a free port, read back below for the redirect.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", ex -> {
			requests.add(ex.getRequestURI().getPath());
			try {
				// Blocks this server thread until the test counts down, keeping a download in
				// flight; an interrupt surfaces as IOException.
				if (hold != null) hold.await();
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			File f = new File(dir, ex.getRequestURI().getPath());
			byte[] body = f.isFile() ? Files.readAllBytes(f.toPath()) : null;
			// A missing file answers 404, and the length -1 tells HttpServer there is no body.
			ex.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
			if (body != null) ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		// Read anew on every connection, so each new Harness retargets the one factory to its own
		// port.
		System.setProperty("test.https.redirect", "127.0.0.1:" + server.getAddress().getPort());
		installHttpsRedirect();
		// Routes HotLog lines into log so tests can assert on them.
		HotLog.sink = log::add;
		newProcess(null);
	}

	/** As in a new process, or in one that already loaded this bundle: no automatic APK check done yet. */
	public static void newProcess(BundleManifest loaded) throws Exception {
		set(HotController.class, "processLoader", null);
		set(HotController.class, "processManifest", loaded);
		set(UpdateInstaller.class, "autoChecked", false);
	}

	public static HotController hot(AndroidLauncher launcher) {
		return launcher.hot;
	}

	/** The URL handler factory can be set once per JVM: it reads the target on every connection. */
	static synchronized void installHttpsRedirect() {
		// URL.setURLStreamHandlerFactory throws if called twice in a JVM; the system property
		// outlives each test's Harness and marks it as done.
		if (System.getProperty("test.https.factory") != null) return;
		// Returning null for other protocols leaves them with their default handlers.
		URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
			@Override
			protected URLConnection openConnection(URL u) throws IOException {
				// Keeps the path and query from getFile and swaps the scheme and host for the
				// local server.
				return new URL("http://" + System.getProperty("test.https.redirect") + u.getFile()).openConnection();
			}

			@Override
			protected int getDefaultPort() {
				// The https default, used when the URL names no port.
				return 443;
			}
		});
		System.setProperty("test.https.factory", "set");
	}

	/**
	 * Sets only static fields: the target object passed to Field.set is null.
	 */
	static void set(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	public File put(String name, byte[] body) throws IOException {
		File f = new File(dir, name);
		// Creates parent directories, so nested names such as hot/b/<sha> can be served.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), body);
		return f;
	}

	public static ActivityController<AndroidLauncher> start() {
		return Robolectric.buildActivity(AndroidLauncher.class).setup();
	}

	public static StandInEntry.Game game(AndroidLauncher launcher) {
		return (StandInEntry.Game) launcher.getApplicationListener();
	}

	/** data of the newest message with this id that the game received, or null */
	public static Object last(AndroidLauncher launcher, int id) {
		List<Object[]> all = game(launcher).received;
		// Each received entry is {id, data}; scanning from the end finds the newest match.
		for (int i = all.size() - 1; i >= 0; i--) if ((Integer) all.get(i)[0] == id) return all.get(i)[1];
		return null;
	}

	/** Runs the main looper until the condition holds (10 s at most). */
	public static void until(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10_000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) fail("timed out");
			// Idling runs callbacks that worker threads posted to the main thread; the sleep gives
			// those threads time to work.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/** how many lines UpdateInstaller logged that start with this text */
	public static long updateLog(String start) {
		// Counts only lines under the update tag with the "DDUPDATE " prefix plus the given start.
		return ShadowLog.getLogsForTag("DrillDown").stream().filter(e -> e.msg.startsWith("DDUPDATE " + start)).count();
	}

	public static String sha256(byte[] b) throws Exception {
		return HotStore.hex(MessageDigest.getInstance("SHA-256").digest(b));
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
