/*
 * Manages hot-updatable game bundles on Android. The constructor loads persisted state and lets
 * CrashGuard pick the bundle to boot, or reuses the one already loaded in this process, then
 * prunes stored versions the state no longer references. createGame loads that bundle's dex into a
 * process-wide DexClassLoader and instantiates its entry class. Activity lifecycle calls and game
 * reports feed CrashGuard's trial bookkeeping, and state is saved after each change. Background
 * checks read a signed index, offer and prefetch newer versions, and apply downloads, asks the
 * game to prepare, records the version and restarts. Shared mutable state is touched under
 * synchronized (guard).
 */
package de.obnoro.quarry.hot;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Process;

import com.badlogic.gdx.ApplicationListener;

import dalvik.system.DexClassLoader;

import de.obnoro.common.libgdx.PlatformInterface;
import de.obnoro.quarry.BuildConfig;
import de.obnoro.quarry.RestartActivity;
import de.obnoro.quarry.boot.BundleEntry;
import de.obnoro.quarry.boot.HostCallback;
import de.obnoro.quarry.boot.Msg;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wiring between the host Activity and a loaded bundle.
 *
 * <p>Owns the process-wide bundle ClassLoader and the {@link CrashGuard}. {@link #restart(String)}
 * always terminates the process.
 */
public class HotController {
	static final long	 PERIODIC_CHECK_MS			= 600_000;  // 10 min, foreground only
	static final long	 RESUME_CHECK_MIN_INTERVAL_MS  = 300_000; // 5 min
	static final long	 PREPARE_TIMEOUT_MS			 = 120_000;  // HOST Prepare budget
	/**
	 * 8 << 20 is 8,388,608 bytes (8 MiB), the cap on a dex in fetch. BLOB_MAX is 16 MiB per asset
	 * blob. The two 256 << 10 limits (262,144 bytes) cap the manifest and index bodies read
	 * through get.
	 */
	static final long	 DEX_MAX					   = 8 << 20;
	static final long	 BLOB_MAX					  = 16 << 20;
	static final long	 MANIFEST_MAX				  = 256 << 10;
	static final long	 INDEX_MAX					 = 256 << 10;

	// process-global (survive Activity recreation, die only with the process)
	static ClassLoader	  processLoader;
	/**
	 * Set together with processLoader in createGame. When an Activity is recreated in the same
	 * process, the new constructor finds this non-null and reuses it instead of booting again, so
	 * the controller's manifest always matches the classes already loaded.
	 */
	static BundleManifest	processManifest;

	final Activity		  activity;
	final boolean		 enabled;
	final Handler		 main;
	final String		  baseUrl;
	final long			 periodicMs	  = PERIODIC_CHECK_MS;
	final HotStore		  store;
	final CrashGuard		guard;
	final BundleManifest	manifest;  // manifest of the bundle active in this process
	/**
	 * checking and applying each let at most one check or one apply run at a time; a second caller
	 * returns at once.
	 */
	final AtomicBoolean	 checking = new AtomicBoolean();
	final AtomicBoolean	 applying = new AtomicBoolean();
	PlatformInterface game;
	volatile long		  lastCheckMs;
	volatile boolean	   resumed;
	volatile boolean	   gameInThisProcess;  // a game has been loaded in this process
	/**
	 * Replaced wholesale by each check, even with an empty list. publish and runApply read it, so
	 * apply can only target a version listed by the most recent check.
	 */
	volatile List<JSONObject> offered  = new ArrayList<>();
	/**
	 * Version last fully fetched by a prefetch, 0 until one succeeds; check compares it with the
	 * newest candidate to skip refetching and to set the ready flag.
	 */
	volatile int		   prefetched; // version on disk, ready for the apply tap

	public HotController(Activity activity) throws IOException, JSONException {
		this.activity = activity;
		main = new Handler(activity.getMainLooper());

		baseUrl = BuildConfig.UPDATE_BASE_URL + "hot/";
		// Updates are only switched on from Android O (API 26) upward.
		enabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
			&& baseUrl.length() > 0;
		// The manifest bundled in the APK assets; true marks it embedded. It is handed to both the
		// store and the guard.
		BundleManifest emb = new BundleManifest(new JSONObject(new String(
			HotState.readAll(activity.getAssets().open("hot/embedded/manifest.json")),
			StandardCharsets.UTF_8)), true);
		// On Lollipop and later the store lives in the no-backup directory so bundle files and
		// state stay out of device backups.
		File noBackup = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
			? activity.getNoBackupFilesDir() : activity.getFilesDir();
		store = new HotStore(new File(noBackup, "hot"), enabled ? BuildConfig.BUNDLE_PUBKEY : "", emb);

		// The shared critical section only loads, boots and prunes.
		synchronized (HotController.class) {
			// The class-level lock serialises controllers created in the same process, so two
			// instances never read, boot, prune and save the state file interleaved.
			HotState state = HotState.load(store.stateFile);
			guard = new CrashGuard(state, emb, store, BuildConfig.STARTER_API, BuildConfig.PLATFORM_ABI);

			BundleManifest booted;
			if (processManifest != null) {
				booted = processManifest;
				// The process still holds the loaded bundle, so the state is marked running
				// without a new boot.
				guard.state.running = true;
			} else {
				booted = guard.boot();
				// Versions kept are the active one, last-known-good, the one before it and every
				// version in the trial chain; store.prune receives only this set.
				Set<Integer> keep = new HashSet<>();
				keep.add(guard.state.active);
				keep.add(guard.state.lkg);
				keep.add(guard.state.prevLkg);
				if (guard.state.trial != null) keep.addAll(guard.state.trial.chain);
				store.prune(keep);
			}
			manifest = booted;
			guard.state.save(store.stateFile);
		}

		HotLog.log("ACTIVE v=" + manifest.version + " source=" + (manifest.embedded ? "embedded" : "store")
			+ " lkg=" + guard.state.lkg
			+ (guard.state.inTrial() ? " trial=" + guard.state.trial.chain : "")
			+ " enabled=" + enabled);
		// Starting the clock here means a resume within RESUME_CHECK_MIN_INTERVAL_MS of
		// construction starts no check; for example, a resume after 120,000 ms is below 300,000
		// and is skipped. The boot-time check comes from onBootOk instead.
		lastCheckMs = System.currentTimeMillis();
	}

	public int activeVersion() { return manifest.version; }
	public BundleManifest manifest() { return manifest; }
	public HotStore store() { return store; }
	/**
	 * Returns a copy taken under the guard lock, so check can iterate it while other threads
	 * change state.bad.
	 */
	public Set<Integer> badVersions() { synchronized (guard) { return new HashSet<>(guard.state.bad); } }

	/** Instantiates the bundle entry in the process bundle ClassLoader. */
	public ApplicationListener createGame(PlatformInterface platform,
										  Map<String, Object> params) throws Exception {
		ClassLoader loader;
		synchronized (HotController.class) {
			// Only the first call in a process builds the loader. An embedded dex must first be
			// copied out of the assets because DexClassLoader needs a file path. The host's class
			// loader is the parent, so the bundle resolves BundleEntry and the platform types from
			// the host.
			if (processLoader == null) {
				File dex = store.dexFile(manifest);
				if (manifest.embedded) installEmbeddedDex(dex);
				processLoader = new DexClassLoader(
					dex.getPath(), activity.getDir("dexopt", Context.MODE_PRIVATE).getPath(), null,
					HotController.class.getClassLoader());
				processManifest = manifest;
			}
			loader = processLoader;
		}
		// The bundle receives the starter API, its own version, a copy of the resume map left by
		// runApply, fallbackFrom when positive, and the last timing from timing.log.
		params.put(BundleEntry.ENV_STARTER_API, BuildConfig.STARTER_API);
		params.put(BundleEntry.ENV_BUNDLE_VERSION, manifest.version);
		// Session fields handed to the bundle.
		synchronized (guard) {
			if (guard.state.resume != null)
				params.put(BundleEntry.ENV_RESUME, new HashMap<String, Object>(guard.state.resume));
			if (guard.state.fallbackFrom > 0)
				params.put(BundleEntry.ENV_FALLBACK_FROM, guard.state.fallbackFrom);
		}
		Long lastMs = lastTiming();
		if (lastMs != null) params.put("lastUpdateMs", lastMs);
		// The entry class needs a no-argument constructor and must implement BundleEntry;
		// otherwise the reflective call or the cast throws to the caller.
		Class<?> clz = loader.loadClass(manifest.entryClass);
		return ((BundleEntry) clz.getDeclaredConstructor().newInstance()).create(platform, params);
	}

	/** Copies the embedded dex out of the assets and verifies its SHA-256 against the manifest. */
	void installEmbeddedDex(File dex) throws IOException {
		// A file of the expected size is taken as already installed, and the copy and hash check
		// are skipped.
		if (dex.exists() && dex.length() == manifest.dex.size) return;
		// The bytes go to a staging .part file and only move into place after the SHA-256 matches,
		// so a failed copy leaves the dex path untouched.
		File part = new File(store.staging, "embedded.dex.part");
		MessageDigest md = sha();
		try (InputStream in = activity.getAssets().open("hot/embedded/classes.dex");
			 OutputStream out = new FileOutputStream(part)) {
			byte[] buf = new byte[65536]; int n;
			while ((n = in.read(buf)) > 0) { md.update(buf, 0, n); out.write(buf, 0, n); }
		}
		if (!HotStore.hex(md.digest()).equals(manifest.dex.sha256))
			throw new IOException("embedded dex hash mismatch");
		//noinspection ResultOfMethodCallIgnored
		dex.delete();
		// The old file is removed and the part made read-only before the rename; a failed rename
		// throws.
		part.setReadOnly();
		if (!part.renameTo(dex)) throw new IOException("cannot place embedded dex");
	}

	// --- lifecycle ---

	public void setGame(PlatformInterface g) { game = g; }

	/**
	 * Marks the game running. If updates are enabled, it checks when at least five minutes have
	 * passed since the last check and re-arms the periodic timer. removeCallbacks first keeps
	 * repeated resumes from stacking timers.
	 */
	public void onResume() {
		resumed = true;
		setRunning(true);
		if (!enabled) return;
		if (System.currentTimeMillis() - lastCheckMs >= RESUME_CHECK_MIN_INTERVAL_MS) checkAsync("resume");
		main.removeCallbacks(periodic);
		main.postDelayed(periodic, periodicMs);
	}

	public void onPause() {
		resumed = false;
		setRunning(false);
		main.removeCallbacks(periodic);
	}

	/** Clean exit path. */
	public void onExit() {
		setRunning(false);
	}

	/**
	 * Writes the state file only when the flag actually changes, so repeated resume or pause calls
	 * cost no I/O.
	 */
	void setRunning(boolean value) {
		synchronized (guard) {
			if (guard.state.running == value) return;
			guard.state.running = value;
			guard.state.save(store.stateFile);
		}
	}

	/**
	 * Reschedules itself after each run until onPause removes it; a run that overlaps a check
	 * still in progress returns inside check.
	 */
	final Runnable periodic = new Runnable() {
		@Override public void run() {
			checkAsync("periodic");
			main.postDelayed(this, periodicMs);
		}
	};

	public void onBootOk() {
		// Checks right away, without the resume interval.
		if (enabled) checkAsync("auto");
	}

	/** HOST reported a loaded game. */
	public void onGameLoaded(Map<String, Object> params) {
		gameInThisProcess = true;
		long tapAt = 0;
		synchronized (guard) {
			// tapAt is read from the resume map written by runApply before guard.gameLoaded runs.
			// A tap followed by a load 3,200 ms later logs ms=3200 and appends a line such as "43
			// 3200" to timing.log.
			Map<String, Object> r = guard.state.resume;
			if (r != null && r.get("tapAt") instanceof Number) tapAt = ((Number) r.get("tapAt")).longValue();
			guard.gameLoaded(params);
			guard.state.save(store.stateFile);
		}
		if (tapAt > 0) {
			long ms = System.currentTimeMillis() - tapAt;
			HotLog.log("GAME_RESUMED v=" + manifest.version + " ms=" + ms);
			appendTiming(manifest.version + " " + ms);
		}
	}

	/** HOST reported a periodic autosave.
	 *  {@code true} = committed · a value starting with {@code "env"} is not counted ·
	 *  anything else = the bundle's save() could not do its job. */
	public void onAutosave(Object v) {
		// Only Boolean.TRUE counts as success. A failure whose string form starts with "env"
		// returns before CrashGuard sees it.
		boolean ok = Boolean.TRUE.equals(v);
		if (!ok && String.valueOf(v).startsWith("env")) {
			HotLog.log("AUTOSAVE failed, not counted: " + v);
			return;
		}
		boolean mustRestart;
		synchronized (guard) {
			// inTrial is read before guard.autosaved runs. A restart happens only when autosaved
			// returns true, a trial was active and the save failed.
			boolean trial = guard.state.inTrial();
			mustRestart = guard.autosaved(ok) && trial && !ok;
			guard.state.save(store.stateFile);
		}
		if (mustRestart) restart("autosave");
	}

	public void onLoadFailed(String reason) {
		HotLog.log("LOAD_FAILED " + reason);
		if (failTrial("load " + reason)) restart("load");
	}

	/** Throwable that escaped from the game. */
	public boolean onThrowable(String where, Throwable t) {
		// The crash report is written even outside a trial. The return value tells the caller
		// whether a restart is needed to leave the trial.
		writeCrash(t);
		synchronized (guard) {
			if (!guard.state.inTrial()) return false;
		}
		// Only a non-environmental crash from bundle code fails the trial.
		if (TrialBlame.fromBundle(t) && !TrialBlame.environmental(t))
			return failTrial(where + " " + t.getClass().getName());
		HotLog.log("THROWABLE ignored where=" + where + " " + t);
		return false;
	}

	/** @return true if the process must be restarted to leave the trial. */
	boolean failTrial(String reason) {
		// When CrashGuard counts the failure, running is set false and saved before the caller
		// restarts, as runApply does before its own restart.
		synchronized (guard) {
			if (!guard.trialFailure(reason)) return false;
			guard.state.running = false;
			guard.state.save(store.stateFile);
			return true;
		}
	}

	/**
	 * Overwrites last_crash.txt each time with the active version on the first line and the stack
	 * trace after it. Write errors are ignored.
	 */
	void writeCrash(Throwable t) {
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		try (OutputStream out = new FileOutputStream(new File(store.root, "last_crash.txt"))) {
			out.write(("v=" + manifest.version + "\n" + sw).getBytes(StandardCharsets.UTF_8));
		} catch (IOException ignore) {}
	}

	/** Starts {@link RestartActivity} while in the foreground, then kills the process. In the
	 *  background the process just dies and the next start boots the new bundle. */
	public void restart(String why) {
		HotLog.log("RESTART why=" + why + " foreground=" + resumed);
		// In the foreground, RestartActivity gets the current pid, and any ddtest_ extras of the
		// launching intent are copied as strings. In both cases the process is then killed.
		if (resumed) {
			Intent i = new Intent(activity, RestartActivity.class);
			i.putExtra("pid", Process.myPid());
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			String[] keys = {"ddtest_base_url", "ddtest_check_interval_ms", "ddtest_check_delay_ms",
					"ddtest_autosave_ms", "ddtest_autoapply"};
			for (String k : keys)
				if (activity.getIntent().hasExtra(k))
					i.putExtra(k, activity.getIntent().getExtras().get(k).toString());
			activity.startActivity(i);
		}
		Process.killProcess(Process.myPid());
		System.exit(0);
	}

	// --- update check ---

	void checkAsync(String trigger) {
		// One daemon thread per trigger; the checking flag in check makes overlapping threads
		// return at once.
		Thread t = new Thread(new Runnable() { @Override public void run() { check(trigger); } },
			"hot-check-" + trigger);
		t.setDaemon(true);
		t.start();
	}

	boolean online() {
		ConnectivityManager cm =
			(ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Offline when there is no connectivity service, no active network, or it is not
		// connected.
		NetworkInfo ni = cm != null ? cm.getActiveNetworkInfo() : null;
		return ni != null && ni.isConnected();
	}

	void check(String trigger) {
		if (!checking.compareAndSet(false, true)) return;
		try {
			// The timestamp is updated even when the check stops for being offline, so onResume's
			// interval also counts failed attempts.
			lastCheckMs = System.currentTimeMillis();
			if (!online()) { HotLog.log("CHECK trigger=" + trigger + " result=offline"); return; }
			JSONObject index;
			try {
				// BundleVerifier.open checks the signature with the bundled key and returns the
				// signed JSON; any verification failure stops the check after logging.
				index = BundleVerifier.open(get("index.json", INDEX_MAX), BuildConfig.BUNDLE_PUBKEY);
			} catch (BundleVerifier.VerifyException e) {
				HotLog.log("REJECT reason=" + e.reason + " what=index");
				return;
			}
			// replay protection only fires for a strictly LOWER seq
			int seq = index.getInt("seq");
			long expires = index.getLong("expires");
			synchronized (guard) {
				// expires is in seconds, so it is scaled by 1000 to compare with
				// currentTimeMillis. An equal seq passes, so the same index can be read again, and
				// a higher seq is saved right away.
				if (expires * 1000 < System.currentTimeMillis()) {
					HotLog.log("REJECT reason=expired what=index");
					return;
				}
				if (seq < guard.state.lastSeq) {
					HotLog.log("REJECT reason=replay seq=" + seq + " last=" + guard.state.lastSeq);
					return;
				}
				if (seq > guard.state.lastSeq) {
					guard.state.lastSeq = seq;
					guard.state.save(store.stateFile);
				}
			}

			List<JSONObject> candidates = new ArrayList<>();
			boolean needsStarter = false;
			JSONArray versions = index.getJSONArray("versions");
			Set<Integer> bad = badVersions();
			// A version is offered only if it is newer than the active one, not marked bad, and
			// fits this starter's API level and platform ABI. An incompatible one sets
			// needsStarter instead.
			for (int i = 0; i < versions.length(); i++) {
				JSONObject v = versions.getJSONObject(i);
				int ver = v.getInt("version");
				// only versions strictly newer than the active one
				if (ver <= manifest.version) continue;
				if (bad.contains(ver)) { HotLog.log("SKIP bad v=" + ver); continue; }
				if (v.getInt("minStarterApi") > BuildConfig.STARTER_API
					|| !BuildConfig.PLATFORM_ABI.equals(v.getString("platformAbi"))) {
					HotLog.log("SKIP needs-starter v=" + ver);
					needsStarter = true;
					continue;
				}
				candidates.add(v);
			}
			// newest first
			Collections.sort(candidates, new Comparator<JSONObject>() {
				@Override public int compare(JSONObject a, JSONObject b) {
					// Descending by version: 41, 43, 42 sorts to 43, 42, 41.
					return b.optInt("version") - a.optInt("version");
				}
			});
			offered = candidates;
			HotLog.log("CHECK trigger=" + trigger + " result="
				+ (candidates.isEmpty() ? "none" : "available v=" + candidates.get(0).getInt("version"))
				+ (needsStarter ? " needsStarter" : ""));
			// With no candidates and no starter update the game gets no message.
			if (candidates.isEmpty() && !needsStarter) return;
			// ready is true at first only if the newest candidate was already prefetched. After a
			// successful prefetch the game is told again with ready true.
			publish(needsStarter, !candidates.isEmpty() && prefetched == candidates.get(0).getInt("version"));
			// Prefetch the newest candidate if it is not on disk yet.
			if (!candidates.isEmpty() && prefetched != candidates.get(0).getInt("version")) {
				try {
					fetch(candidates.get(0), null);
					prefetched = candidates.get(0).getInt("version");
					HotLog.log("PREFETCH ok v=" + prefetched);
					publish(needsStarter, true);
				} catch (Exception e) {
					// a failed prefetch is only logged
					HotLog.log("PREFETCH fail " + e);
				}
			}
		} catch (IOException | JSONException | RuntimeException e) {
			// Network, JSON and runtime errors are only logged; finally always releases the
			// checking flag.
			HotLog.log("CHECK trigger=" + trigger + " result=error " + e);
		} finally {
			checking.set(false);
		}
	}

	/**
	 * Each entry lists version, date (empty if absent) and changelog lines, built from the offered
	 * list. Nothing is sent when no game has been set.
	 */
	void publish(boolean needsStarter, boolean ready) throws JSONException {
		List<Map<String, Object>> list = new ArrayList<>();
		for (JSONObject v : offered) {
			Map<String, Object> m = new LinkedHashMap<>();
			m.put("version", v.getInt("version"));
			m.put("date", v.optString("date", ""));
			List<String> lines = new ArrayList<>();
			JSONArray cl = v.optJSONArray("changelog");
			if (cl != null) for (int i = 0; i < cl.length(); i++) lines.add(cl.getString(i));
			m.put("lines", lines);
			list.add(m);
		}
		Map<String, Object> p = new HashMap<>();
		p.put("versions", list);
		p.put("needsStarter", needsStarter);
		p.put("ready", ready);
		PlatformInterface g = game;
		if (g != null) g.message(Msg.HOT_AVAILABLE, p);
	}

	// --- fetch & prepare (background only) ---

	/** Downloads and verifies ONE offered version. Throws unless the bundle ends up complete
	 *  and intact on disk. */
	BundleManifest fetch(JSONObject offeredVersion, HostCallback prog) throws Exception {
		// The raw manifest must hash to the value in the signed index before its own signature is
		// checked. Its version must equal the one requested and it must fit this starter.
		int ver = offeredVersion.getInt("version");
		byte[] mRaw = get("m/" + ver + ".json", MANIFEST_MAX);
		if (!offeredVersion.getString("manifestSha256").equals(HotStore.hex(sha().digest(mRaw))))
			throw new BundleVerifier.VerifyException("manifest-sha");
		BundleManifest m = new BundleManifest(
			BundleVerifier.open(mRaw, BuildConfig.BUNDLE_PUBKEY),
			false);
		// The signed manifest must carry the requested version and match this starter's API level
		// and platform ABI.
		if (m.version != ver || !m.compatible(BuildConfig.STARTER_API, BuildConfig.PLATFORM_ABI))
			throw new BundleVerifier.VerifyException("manifest-mismatch");
		// Only blobs the store reports missing are downloaded. sizes maps each hash to its
		// declared size. With a 3 MB dex and a 1 MB blob missing, total is 4 MB and progress is
		// reported as {done, total} after each one.
		Set<String> missing = store.missing(m);
		Map<String, Long> sizes = new HashMap<>();
		sizes.put(m.dex.sha256, m.dex.size);
		for (BundleManifest.Blob b : m.assets.values()) sizes.put(b.sha256, b.size);
		long done = 0, total = 0;
		for (String h : missing) total += sizes.get(h);
		for (String h : missing) {
			long size = sizes.get(h);
			boolean dex = h.equals(m.dex.sha256);
			if (size > (dex ? DEX_MAX : BLOB_MAX))
				throw new BundleVerifier.VerifyException("size"); // plausibility only, after the signature
			download(h, size, dex ? store.dexFile(m) : store.blob(h));
			done += size;
			if (prog != null) prog.done(new long[] { done, total });
		}
		// Manifest is written after the blobs
		File mFile = new File(store.mDir, ver + ".json");
		File part = new File(store.staging, ver + ".json.part");
		// The rename result is not checked. store.intact then re-verifies the whole bundle and
		// throws sha256 if anything is wrong.
		try (OutputStream out = new FileOutputStream(part)) { out.write(mRaw); }
		//noinspection ResultOfMethodCallIgnored
		part.renameTo(mFile);
		if (!store.intact(m)) throw new BundleVerifier.VerifyException("sha256");
		return m;
	}

	void download(String sha, long size, File dest) throws Exception {
		// A destination that already has the declared size is reused without downloading.
		if (dest.exists() && dest.length() == size) return;
		File part = new File(store.staging, sha + ".part");
		HttpURLConnection con = open("b/" + sha);
		MessageDigest md = sha();
		long read = 0;
		try (InputStream in = con.getInputStream();
			 OutputStream out = new FileOutputStream(part)) {
			byte[] buf = new byte[65536]; int n;
			while ((n = in.read(buf)) > 0) {
				read += n;
				// Stops as soon as the body exceeds the declared size, so an oversized response is
				// never fully written; any error deletes the part file.
				if (read > size) throw new BundleVerifier.VerifyException("size");
				md.update(buf, 0, n);
				out.write(buf, 0, n);
			}
		} catch (Exception e) {
			//noinspection ResultOfMethodCallIgnored
			part.delete();
			throw e;
		} finally {
			con.disconnect();
		}
		// Length and SHA-256 must both match before the part file is made read-only and renamed
		// over the destination.
		if (read != size || !HotStore.hex(md.digest()).equals(sha)) {
			//noinspection ResultOfMethodCallIgnored
			part.delete();
			HotLog.log("REJECT reason=sha256 blob=" + sha);
			throw new BundleVerifier.VerifyException("sha256");
		}
		part.setReadOnly();
		//noinspection ResultOfMethodCallIgnored
		dest.delete();
		if (!part.renameTo(dest)) throw new IOException("rename " + dest);
	}

	HttpURLConnection open(String name) throws IOException {
		// same scheme+host as baseUrl or nothing
		URL base = new URL(baseUrl);
		// Resolving relative to baseUrl could yield another host or scheme if name were absolute;
		// such URLs are refused.
		URL url = new URL(base, name);
		if (!url.getHost().equals(base.getHost()) || !url.getProtocol().equals(base.getProtocol()))
			throw new IOException("host");
		HttpURLConnection con = (HttpURLConnection) url.openConnection();
		// Redirects are not followed, so a 3xx response fails the 200 check. Connect and read time
		// out after 5 s and 15 s.
		con.setInstanceFollowRedirects(false);
		con.setConnectTimeout(5000);
		con.setReadTimeout(15000);
		con.setUseCaches(false);
		con.setRequestProperty("User-Agent", "DrillDownStarter/1");
		if (con.getResponseCode() != 200) { con.disconnect(); throw new IOException("http " + con.getResponseCode() + " " + name); }
		return con;
	}

	byte[] get(String name, long limit) throws IOException {
		HttpURLConnection con = open(name);
		try (InputStream in = con.getInputStream()) {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			byte[] buf = new byte[16384]; int n;
			while ((n = in.read(buf)) > 0) {
				b.write(buf, 0, n);
				// The size check follows each write, so the buffer can pass limit by at most one
				// 16 KiB chunk before the exception.
				if (b.size() > limit) throw new IOException("size " + name);
			}
			return b.toByteArray();
		} finally {
			con.disconnect();
		}
	}

	static MessageDigest sha() {
		// SHA-256 must be present on every Java platform, so the checked exception is turned into
		// an unchecked one.
		try { return MessageDigest.getInstance("SHA-256"); }
		catch (NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
	}

	// --- tap apply: prepare → verify → restart ---

	public void apply(int version) {
		// Ignored while disabled or while another apply is running. tapAt is taken on the caller's
		// thread, and applying is released when runApply returns, on every path.
		if (!enabled || !applying.compareAndSet(false, true)) {
			HotLog.log("APPLY ignored v=" + version + " busy/disabled");
			return;
		}
		final long tapAt = System.currentTimeMillis(); // exact tap, once
		Thread t = new Thread(new Runnable() { @Override public void run() {
			try { runApply(version, tapAt); } finally { applying.set(false); }
		} }, "hot-apply");
		t.setDaemon(true);
		t.start();
	}

	void runApply(int version, long tapAt) {
		HotLog.log("APPLY start v=" + version);
		// Fetches whatever the prefetch has not put on disk yet, reporting progress.
		JSONObject offeredV = null;
		// Looks up the version in the latest offered list; if it is absent, the "not offered"
		// exception gives the same load_failed alert as a failed download.
		for (JSONObject v : offered) if (v.optInt("version") == version) offeredV = v;
		try {
			if (offeredV == null) throw new IOException("not offered");
			fetch(offeredV, new HostCallback() {
				@Override public void done(Object progress) { game.message(Msg.HOT_PROGRESS, progress); }
			});
		} catch (Exception e) {
			HotLog.log("APPLY fail download " + e);
			game.message(Msg.HOT_PROGRESS, null); // dismiss the overlay
			game.message(Msg.UPDATE_ALERT, "hot.load_failed");
			return;
		}
		// 1) Ask the game to prepare and wait on THIS thread. The result lands in a per-request
		// holder, and a result arriving after the timeout is ignored.
		final CountDownLatch prepared = new CountDownLatch(1);
		final AtomicReference<Object> holder = new AtomicReference<>();
		final AtomicBoolean stale = new AtomicBoolean();
		Map<String, Object> prep = new HashMap<>();
		prep.put("version", version);
		// while in a trial, keep the snapshot the trial started from
		synchronized (guard) {
			if (guard.state.trial != null) prep.put("keepSnapshot", guard.state.trial.baseSnapshot);
		}
		prep.put("callback", new HostCallback() {
			@Override public void done(Object r) {
				if (stale.get()) { HotLog.log("PREPARE late result ignored"); return; }
				holder.set(r);
				prepared.countDown();
			}
		});
		game.message(Msg.PREPARE_RESTART, prep);
		boolean got = false;
		// await returns false on timeout, and an interrupt also leaves got false, so both count as
		// a timeout. Setting stale afterwards makes any later callback a no-op.
		try { got = prepared.await(PREPARE_TIMEOUT_MS, TimeUnit.MILLISECONDS); }
		catch (InterruptedException ignore) {}
		stale.set(true);
		Object resultValue = holder.get();
		// A timeout or a non-Map result aborts before any state changes, so the current version
		// stays active.
		if (!got || !(resultValue instanceof Map)) {
			HotLog.log("SAVE_DONE ok=false" + (got ? "" : " reason=timeout"));
			game.message(Msg.HOT_PROGRESS, null);
			game.message(Msg.UPDATE_ALERT, "update.save_failed");
			return;
		}
		// The copy gains tapAt and attempts=0 and becomes state.resume. createGame hands it to the
		// next bundle, and onGameLoaded reads tapAt from it.
		Map<String, Object> result = new LinkedHashMap<String, Object>((Map<String, Object>) resultValue);
		result.put("tapAt", tapAt);
		result.put("attempts", 0);
		HotLog.log("SAVE_DONE ok=true " + result);

		// 2) Record the new version as applied
		synchronized (guard) {
			// The snapshot is optional; a non-string value is passed as null.
			String snap = result.get("snapshot") instanceof String ? (String) result.get("snapshot") : null;
			guard.apply(version, snap);
			guard.state.resume = result;
			guard.state.running = false;  // clean starter-controlled restart-to-new
			guard.state.save(store.stateFile);
		}
		// 3) Restart into the new bundle
		restart("apply v=" + version);
	}

	// --- timing log ---

	void appendTiming(String line) {
		// Appends in "version ms" form; write errors are ignored.
		try (OutputStream out = new FileOutputStream(new File(store.root, "timing.log"), true)) {
			out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
		} catch (IOException ignore) {}
	}

	/**
	 * Returns the millisecond field of the last line; "43 2875" gives 2875. An empty or malformed
	 * file yields null through the RuntimeException catch.
	 */
	Long lastTiming() {
		File f = new File(store.root, "timing.log");
		if (!f.exists()) return null;
		try (InputStream in = new FileInputStream(f)) {
			String[] lines = new String(HotState.readAll(in), StandardCharsets.UTF_8).trim().split("\n");
			return Long.parseLong(lines[lines.length - 1].trim().split(" ")[1]);
		} catch (IOException | RuntimeException e) {
			return null;
		}
	}
}
