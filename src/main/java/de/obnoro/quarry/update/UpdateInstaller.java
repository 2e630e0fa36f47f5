/*
 * Checks a remote index for a newer build of this app, tells the game about it through message
 * calls, and on request downloads, verifies and installs the APK. Checks run on daemon worker
 * threads through checkNow, guarded by the checking flag, and a successful one stores the index in
 * offered and sends UPDATE_AVAILABLE with a map. The game later answers with install or dismissed,
 * passing a map that carries versionCode. install runs runInstall on another worker guarded by
 * busy: it reuses a cached file or downloads one, checks the package, waits for the game save,
 * then starts the system installer on the UI thread, or first sends the user to the
 * unknown-sources setting. onResume finishes that pending install and re-arms the periodic check,
 * which onPause cancels.
 */
package de.obnoro.quarry.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.FileProvider;

import de.obnoro.common.libgdx.PlatformInterface;
import de.obnoro.quarry.BuildConfig;
import de.obnoro.quarry.boot.HostCallback;
import de.obnoro.quarry.boot.Msg;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/** In-app APK updater (API 26+, see {@link #supported()}).
 *
 *  <p>Checks and installs run on short-lived daemon worker threads; anything touching views is
 *  posted back to the UI thread.</p>
 */
public class UpdateInstaller {
	static final String TAG = "DrillDown";

	/** Re-poll cadence while the app stays open. */
	static final long PERIODIC_CHECK_MS = 10 * 60 * 1000;
	/** Minimum gap between on-resume re-polls. */
	static final long RESUME_CHECK_MIN_INTERVAL_MS = 5 * 60 * 1000;

	/** How long to wait for the game save before giving up on the install. */
	static final long SAVE_TIMEOUT_MS = 20_000;

	/** set once per process, so the automatic check runs at most once */
	static boolean autoChecked;

	/** apk waiting for the "install unknown apps" permission to be granted in settings */
	File awaitingPermission;
	/**
	 * Highest version code the user postponed through dismissed(); automatic checks skip any index
	 * at or below it, manual checks ignore it.
	 */
	volatile int dismissedVc;
	/**
	 * Highest version code already announced; stops periodic and resume checks from announcing the
	 * same version again.
	 */
	volatile int notifiedVc;
	/**
	 * Index from the last announcement; install() proceeds only when the requested version matches
	 * it, and onResume reuses it after the settings screen.
	 */
	volatile UpdateClient.Index offered;

	/** refuses a check while another one is still running */
	final AtomicBoolean checking = new AtomicBoolean();
	/** guards install() against a second run while one is in progress */
	final AtomicBoolean busy = new AtomicBoolean();

	final Activity activity;
	final PlatformInterface game;
	final String baseUrl;
	/**
	 * Read once at construction; every comparison with the index and the cache cleanup uses this
	 * value.
	 */
	final int installedVc;
	/**
	 * Cache subdirectory for downloaded APKs; deleteOthers and cleanup treat every file here as
	 * disposable.
	 */
	final File dir;
	final Handler mainHandler;
	/**
	 * Re-posts itself after each run, so once armed it fires every periodicIntervalMs until
	 * onPause removes it.
	 */
	final Runnable periodicRunnable = new Runnable() {
		@Override
		public void run() {
			runCheckAsync(false, "periodic");
			mainHandler.postDelayed(this, periodicIntervalMs);
		}
	};
	final long periodicIntervalMs;
	/**
	 * checkNow stamps this on every attempted check, failing ones included, so onResume throttles
	 * against the last attempt.
	 */
	volatile long lastCheckMs;

	/** version codes that are never offered */
	public volatile Set<Integer> badVersions = new HashSet<>();

	public static void log(String msg) {
		Log.i(TAG, "DDUPDATE " + msg);
	}

	public UpdateInstaller(Activity activity, PlatformInterface game) {
		this.activity = activity;
		this.game = game;

		baseUrl = BuildConfig.UPDATE_BASE_URL;
		installedVc = installedVersionCode(activity);
		dir = new File(activity.getCacheDir(), "updates");
		mainHandler = new Handler(activity.getMainLooper());
		periodicIntervalMs = PERIODIC_CHECK_MS;
		// Counting construction as a check keeps onResume from polling right after launch;
		// startAutoCheck covers the first check.
		lastCheckMs = System.currentTimeMillis();
	}

	public static boolean supported() {
		// Build.VERSION_CODES.O is API 26; canRequestPackageInstalls and the unknown-sources
		// settings screen used here need it.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
	}

	/** falls back to {@link BuildConfig#VERSION_CODE} if the own package can't be looked up */
	public static int installedVersionCode(Context c) {
		try {
			PackageInfo pi = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
			// getLongVersionCode exists from API 28; the long is narrowed to int to match the int
			// version codes used everywhere else.
			return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? (int) pi.getLongVersionCode() : pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return BuildConfig.VERSION_CODE;
		}
	}

	public void startAutoCheck() {
		if (autoChecked) return;
		autoChecked = true;

		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				long delay = 0;
				if (delay > 0) {
					try {
						Thread.sleep(delay);
					} catch (InterruptedException e) {
						return;
					}
				}
				checkNow(false, "auto");
			}
		}, "update-check");
		// Daemon threads do not keep the process alive, so a slow network call cannot hold up
		// exit.
		t.setDaemon(true);
		t.start();
	}

	public void manualCheck() {
		runCheckAsync(true, "manual");
	}

	/**
	 * manual decides whether failures and "no update" are reported to the player; trigger only
	 * labels the thread and log lines.
	 */
	void runCheckAsync(final boolean manual, final String trigger) {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				checkNow(manual, trigger);
			}
		}, "update-check-" + trigger);
		t.setDaemon(true);
		t.start();
	}

	void checkNow(boolean manual, String trigger) {
		// Only one check runs at a time; a second caller logs and returns instead of waiting, and
		// the finally block always clears the flag.
		if (!checking.compareAndSet(false, true)) {
			log("SKIP reason=busy trigger=" + trigger);
			return;
		}

		try {
			lastCheckMs = System.currentTimeMillis();
			log("CHECK start trigger=" + trigger + " installed=" + installedVc);

			// Offline and fetch failures stay silent for automatic checks; only a manual check
			// shows update.error.
			if (!online()) {
				log("SKIP reason=offline");
				log("CHECK " + trigger + " result=error");
				if (manual) status("update.error");
				return;
			}

			UpdateClient.Index idx;
			try {
				idx = new UpdateClient(baseUrl, installedVc).fetchIndex();
			} catch (SocketTimeoutException e) {
				log("SKIP reason=timeout");
				log("CHECK " + trigger + " result=error");
				if (manual) status("update.error");
				return;
			} catch (IOException | RuntimeException e) {
				log("SKIP reason=error " + e);
				log("CHECK " + trigger + " result=error");
				if (manual) status("update.error");
				return;
			}

			// Example: installed 41, index 41 gives result none, and a manual check reports
			// update.none with 41.
			if (idx.versionCode <= installedVc) {
				log("SKIP reason=not-newer index=" + idx.versionCode);
				log("CHECK " + trigger + " result=none");
				if (manual) game.message(Msg.UPDATE_STATUS, new String[] { "update.none", Integer.toString(installedVc) });
				return;
			}

			// Bad versions are skipped silently, for manual checks too.
			if (badVersions.contains(idx.versionCode)) {
				log("SKIP reason=bad vc=" + idx.versionCode);
				log("CHECK " + trigger + " result=none");
				return;
			}

			// Example: dismissedVc 42 and index 42, so automatic checks skip; an index of 43, or a
			// manual check, still offers it.
			if (!manual && idx.versionCode <= dismissedVc) {
				log("SKIP reason=dismissed vc=" + idx.versionCode);
				log("CHECK " + trigger + " result=dismissed");
				return;
			}

			if (!manual && idx.versionCode <= notifiedVc) {
				log("SKIP reason=already-notified vc=" + idx.versionCode);
				log("CHECK " + trigger + " result=already-notified");
				return;
			}

			// Set before the message goes out, so an install request coming straight back can
			// match it.
			offered = idx;
			notifiedVc = idx.versionCode;

			log("CHECK " + trigger + " result=available vc=" + idx.versionCode);

			// The language comes from the "german" flag in the "TheQuarry" preferences and
			// defaults to English.
			boolean de = activity.getSharedPreferences("TheQuarry", Context.MODE_PRIVATE).getBoolean("german", false);
			Map<String, Object> m = new HashMap<>();
			m.put("versionCode", idx.versionCode);
			m.put("versionName", idx.versionName);
			m.put("changelog", idx.changelog(de));
			m.put("size", idx.size);
			// Tells the game in advance whether the install will need the unknown-sources step.
			m.put("needsInstallPermission", !activity.getPackageManager().canRequestPackageInstalls());

			game.message(Msg.UPDATE_AVAILABLE, m);

		} finally {
			checking.set(false);
		}
	}

	public void dismissed(Map<?, ?> m) {
		int vc = versionCode(m);
		// Keeps only the highest dismissed code, so dismissing an older offer after a newer one
		// never lowers the bar.
		if (vc > dismissedVc) dismissedVc = vc;

		log("LATER vc=" + vc);
	}

	boolean online() {
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing service and no active network both count as offline.
		NetworkInfo ni = cm != null ? cm.getActiveNetworkInfo() : null;
		return ni != null && ni.isConnected();
	}

	// --- install flow: busy gate → worker ------------------------------------------------------

	public void install(Map<?, ?> m) {
		// Read once into a local so a concurrent check replacing offered cannot change the index
		// mid-install.
		final UpdateClient.Index idx = offered;
		// A request whose versionCode differs from the current offer, such as a stale dialog, is
		// dropped.
		if (idx == null || idx.versionCode != versionCode(m)) {
			log("INSTALL abort reason=no-index");
			return;
		}
		if (!busy.compareAndSet(false, true)) {
			log("INSTALL abort reason=busy");
			return;
		}

		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					runInstall(idx);
				} finally {
					// Cleared in finally so any exit from runInstall, an exception included,
					// allows another install.
					busy.set(false);
				}
			}
		}, "update-install");
		t.setDaemon(true);
		t.start();
	}

	/** off-main: reuse a verified cached apk or download it → package verify → save game
	 *  → installer, or the permission prompt first. */
	void runInstall(final UpdateClient.Index idx) {
		log("INSTALL start vc=" + idx.versionCode);

		// The file name carries the version code; cleanup parses it back from the same pattern.
		final File apk = new File(dir, "drilldown-mod-" + idx.versionCode + ".apk");
		dir.mkdirs();
		// Keeps only this version's file so older downloads do not pile up.
		deleteOthers(apk);

		boolean haveFile = false;
		if (apk.exists()) {
			try {
				// A file from an earlier attempt is reused only if it still passes verifyFile;
				// otherwise it is deleted and downloaded again.
				UpdateClient.verifyFile(idx, apk);
				haveFile = true;
				log("DOWNLOAD cached");
			} catch (IOException e) {
				apk.delete();
			}
		}

		// Each step reports its own error and returns false, so runInstall just stops.
		if (!haveFile && !download(idx, apk)) return;
		if (!verifyPackage(idx, apk)) return;
		// Saving comes after verification, so the game is only saved for a file that passed both
		// checks.
		if (!saveGame()) return;

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The permission is read here rather than taken from the announcement, whose
				// needsInstallPermission value may be out of date.
				if (activity.getPackageManager().canRequestPackageInstalls()) startInstaller(idx, apk);
				else askPermission(idx, apk);
			}
		});
	}

	/** true iff the whole file was downloaded; shows a progress dialog with a cancel button. */
	boolean download(final UpdateClient.Index idx, final File apk) {
		// Set by the dialog button on the UI thread and read by the download thread through
		// onProgress.
		final AtomicBoolean cancelled = new AtomicBoolean();
		final AtomicReference<ProgressDialog> dialog = new AtomicReference<>();
		// The worker waits at most 5 seconds for the dialog; after a timeout the download still
		// runs and progress updates just find no dialog.
		final CountDownLatch shown = new CountDownLatch(1);

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ProgressDialog d = new ProgressDialog(activity);
				d.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				// The bar counts tenths of a percent, 0 to 1000.
				d.setMax(1000);
				// Back and outside taps do nothing; only the Cancel button stops the download.
				d.setCancelable(false);
				d.setMessage(progressText(idx, 0));
				d.setButton(DialogInterface.BUTTON_NEGATIVE, str("update.cancel"),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								cancelled.set(true);
							}
						});
				d.show();
				dialog.set(d);
				shown.countDown();
			}
		});

		try {
			shown.await(5, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			return false;
		}

		log("DOWNLOAD start url=" + idx.apkUrl);

		try {
			// throttle UI updates to at most one per 200ms
			final long[] lastUi = { 0 };

			new UpdateClient(baseUrl, installedVc).download(idx, apk, new UpdateClient.Progress() {
				@Override
				public boolean onProgress(final long done, final long total) {
					long now = System.currentTimeMillis();
					// Example: callbacks at 0, 150 and 260 ms; lastUi starts at 0, so the first
					// and the 260 ms one reach the UI, and the final chunk always does because
					// done == total.
					if (now - lastUi[0] > 200 || done == total) {
						lastUi[0] = now;

						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								ProgressDialog d = dialog.get();
								if (d != null) {
									// Example: 3 MiB done of 12 MiB gives 3 * 1000 / 12 = 250, a
									// quarter bar; the product is computed in long.
									d.setProgress((int) (done * 1000 / total));
									d.setMessage(progressText(idx, done));
								}
							}
						});
					}

					// Returning false tells the download to stop; that case arrives below as
					// UpdateClient.Cancelled.
					return !cancelled.get();
				}
			});

			log("DOWNLOAD ok size=" + apk.length());
			return true;

		} catch (UpdateClient.Cancelled e) {
			log("DOWNLOAD cancelled");
			return false;
		} catch (UpdateClient.VerifyException e) {
			// Verification failures get a blocking alert, other failures only a status line.
			log("VERIFY_FAIL reason=" + e.reason);

			alert("update.verify_failed");
			return false;
		} catch (IOException | RuntimeException e) {
			log("DOWNLOAD fail " + e);

			status("update.error");
			return false;
		} finally {
			// Posted on every exit path, cancel and errors included, so the dialog never stays
			// open.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ProgressDialog d = dialog.get();
					if (d != null) d.dismiss();
				}
			});
		}
	}

	String progressText(UpdateClient.Index idx, long done) {
		boolean de = activity.getSharedPreferences("TheQuarry", Context.MODE_PRIVATE).getBoolean("german", false);
		Locale l = de ? Locale.GERMAN : Locale.ENGLISH;

		// Example: 1572864 bytes / 1048576 = 1.5, shown as "1.5" in English and "1,5" in German.
		return fmt("update.downloading", Integer.toString(idx.versionCode),
				String.format(l, "%.1f", done / 1048576.0), String.format(l, "%.1f", idx.size / 1048576.0));
	}

	boolean verifyPackage(UpdateClient.Index idx, File apk) {
		PackageInfo pi = activity.getPackageManager().getPackageArchiveInfo(apk.getPath(), 0);

		String err = "package";
		// Example: an archive of another package keeps err "package"; the right package with
		// version 42 against index 43 gives "version".
		if (pi != null && activity.getPackageName().equals(pi.packageName)) {
			long vc = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? pi.getLongVersionCode() : pi.versionCode;
			if (vc == idx.versionCode) err = null;
			else err = "version";
		}

		if (err != null) {
			log("VERIFY_FAIL reason=" + err + (pi != null ? " package=" + pi.packageName : ""));
			// The rejected file is deleted so the next attempt downloads afresh.
			apk.delete();

			alert("update.verify_failed");
			return false;
		}

		log("VERIFY ok vc=" + idx.versionCode);
		return true;
	}

	/** blocks (≤20s) for the game save; a timeout or failed save aborts the install. */
	boolean saveGame() {
		final CountDownLatch done = new CountDownLatch(1);
		final AtomicBoolean ok = new AtomicBoolean();

		// Only a result of Boolean.TRUE counts as success; any other value fails the install.
		game.message(Msg.UPDATE_SAVE, new HostCallback() {
			@Override
			public void done(Object result) {
				ok.set(Boolean.TRUE.equals(result));
				done.countDown();
			}
		});

		boolean finished = false;
		try {
			// await returns false on timeout, and an interrupt also leaves finished false, so both
			// are treated as a timeout.
			finished = done.await(SAVE_TIMEOUT_MS, TimeUnit.MILLISECONDS);
		} catch (InterruptedException ignored) {}

		if (!finished || !ok.get()) {
			log("SAVE_DONE ok=false" + (finished ? "" : " reason=timeout"));
			alert("update.save_failed");
			return false;
		}

		log("SAVE_DONE ok=true");
		return true;
	}

	void askPermission(final UpdateClient.Index idx, final File apk) {
		log("SOURCES needed");

		new AlertDialog.Builder(activity).setMessage(str("update.allow_sources")).setCancelable(false)
				.setPositiveButton(str("common.ok"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// onResume picks this file up after the user returns from settings; the
						// Cancel button leaves it unset, so nothing resumes.
						awaitingPermission = apk;
						activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
								Uri.parse("package:" + activity.getPackageName())));
					}
				}).setNegativeButton(str("update.cancel"), null).show();
	}

	/** continues or refuses a pending install once back from the settings screen. */
	public void onResume() {
		File apk = awaitingPermission;
		if (apk != null) {
			// Cleared first so the pending install is handled on one resume only.
			awaitingPermission = null;
			UpdateClient.Index idx = offered;
			boolean granted = activity.getPackageManager().canRequestPackageInstalls();

			if (granted && idx != null) {
				log("SOURCES granted");
				startInstaller(idx, apk);
			} else {
				log("SOURCES denied");
				status("update.sources_denied");
			}
		}

		// throttled on-resume re-poll
		if (System.currentTimeMillis() - lastCheckMs >= RESUME_CHECK_MIN_INTERVAL_MS)
			runCheckAsync(false, "resume");

		// periodic re-poll while the app stays open (re-armed here and cancelled in onPause so it
		// never runs backgrounded)
		mainHandler.removeCallbacks(periodicRunnable);
		mainHandler.postDelayed(periodicRunnable, periodicIntervalMs);
	}

	public void onPause() {
		mainHandler.removeCallbacks(periodicRunnable);
	}

	void startInstaller(UpdateClient.Index idx, File apk) {
		// re-verify right before handing the file to Android
		try {
			// This point is also reached from onResume after time in the settings screen, so the
			// file is checked again before use.
			UpdateClient.verifyFile(idx, apk);
		} catch (UpdateClient.VerifyException e) {
			log("VERIFY_FAIL reason=" + e.reason + " (before install)");
			apk.delete();
			alert("update.verify_failed");
			return;
		} catch (IOException e) {
			log("VERIFY_FAIL reason=io " + e);
			alert("update.verify_failed");
			return;
		}

		// The authority is the package name plus ".updates" and has to match a FileProvider that
		// covers the cache directory.
		Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".updates", apk);
		Intent i = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive")
				.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		log("INSTALLER start vc=" + idx.versionCode);
		activity.startActivity(i);
	}

	/** deletes apks up to the installed vc and any file not named like an update apk. */
	public void cleanup() {
		File[] files = dir.listFiles();
		if (files == null) return;

		for (File f : files) {
			String n = f.getName();
			int vc = -1;
			if (n.startsWith("drilldown-mod-") && n.endsWith(".apk")) {
				try {
					// 14 is the length of "drilldown-mod-" and 4 of ".apk"; "drilldown-mod-43.apk"
					// parses to 43.
					vc = Integer.parseInt(n.substring(14, n.length() - 4));
				} catch (NumberFormatException ignored) {}
			}

			// Unparsable names keep vc at -1 and are deleted; with installed 42, files for 41 and
			// 42 go and 43 stays.
			if (vc <= installedVc) f.delete();
		}
	}

	void deleteOthers(File keep) {
		File[] files = dir.listFiles();
		if (files == null) return;

		for (File f : files)
			if (!f.equals(keep)) f.delete();
	}

	// --- helpers -------------------------------------------------------------------------------

	void status(String key) {
		game.message(Msg.UPDATE_STATUS, key);
	}

	void alert(String key) {
		game.message(Msg.UPDATE_ALERT, key);
	}

	static int versionCode(Map<?, ?> m) {
		return ((Number) m.get("versionCode")).intValue();
	}

	String str(String key) {
		Object s = game.message(Msg.I18N, key);
		// Falls back to the key itself when the game returns no text.
		return s != null ? s.toString() : key;
	}

	String fmt(String key, Object... args) {
		// The key goes first, so the game receives key and arguments in one array message.
		Object[] a = new Object[args.length + 1];
		a[0] = key;
		System.arraycopy(args, 0, a, 1, args.length);
		Object s = game.message(Msg.I18N, a);
		return s != null ? s.toString() : key;
	}
}
