/*
 * Checks, installs and cleanup of APK updates, driven through message() as the game would send
 * them. Each test serves latest.json and the APK from a Harness. It then waits on the main looper
 * until the game receives its answer, and reads dialogs, started intents and the update log.
 * Installed versionCode is 140, so an offer of 150 is newer. The install permission is switched
 * through the shadow package manager to reach the branch where the user must allow unknown
 * sources.
 */
package de.obnoro.quarry;

import static de.obnoro.quarry.Harness.last;
import static de.obnoro.quarry.Harness.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import de.obnoro.quarry.boot.HostCallback;
import de.obnoro.quarry.boot.Msg;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The APK update jobs, each sent to the launcher as the game sends it, against a local update host. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAndroidGraphics.class, instrumentedPackages = "com.badlogic.gdx.backends.android")
public class UpdateJobsTest {
	static byte[] apk(String name) throws Exception {
		return Files.readAllBytes(Paths.get(UpdateJobsTest.class.getResource("/" + name).toURI()));
	}

	/** latest.json offering versionCode vc as update.apk with these bytes, announced with sha */
	static void serve(Harness host, int vc, byte[] apk, String sha) throws Exception {
		host.put("update.apk", apk);
		// The size announced is the true byte count, so only the hash or the APK itself can fail
		// verification.
		host.put("latest.json", ("{\"versionCode\":" + vc + ",\"apkUrl\":\"update.apk\",\"sha256\":\"" + sha
			+ "\",\"size\":" + apk.length + ",\"changelog\":{\"de\":\"Neu\",\"en\":\"New\"}}").getBytes());
	}

	/** the launcher started against a host that offers update.apk as 150 */
	static ActivityController<AndroidLauncher> startOffering(Harness host, boolean mayInstall) throws Exception {
		byte[] apk = apk("update.apk");
		// The announced hash matches the served bytes, so this offer verifies.
		serve(host, 150, apk, Harness.sha256(apk));
		ActivityController<AndroidLauncher> c = Harness.start();
		// Decides whether an install goes straight to the installer or first asks the user to
		// allow unknown sources.
		shadowOf(c.get().getPackageManager()).setCanRequestPackageInstalls(mayInstall);
		return c;
	}

	static void check(AndroidLauncher l) throws Exception {
		// Cleared so the wait below sees only the answer to this check, not an earlier offer.
		Harness.game(l).received.clear();
		l.message(Msg.UPDATE_CHECK, null);
		until(() -> last(l, Msg.UPDATE_AVAILABLE) != null);
	}

	static void install(AndroidLauncher l, int vc) {
		l.message(Msg.UPDATE_INSTALL, Collections.singletonMap("versionCode", vc));
	}

	static void click(DialogInterface dialog, int button) {
		((AlertDialog) dialog).getButton(button).performClick();
		// The click posts its handler; idling runs it before the caller looks at the result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void manualCheckOffersANewerApk() throws Exception {
		try (Harness host = new Harness()) {
			AndroidLauncher l = startOffering(host, false).get();
			// With this preference the offer carries the "de" changelog, "Neu".
			l.getSharedPreferences("TheQuarry", 0).edit().putBoolean("german", true).commit();
			check(l);
			Map<?, ?> m = (Map<?, ?>) last(l, Msg.UPDATE_AVAILABLE);
			assertEquals(150, m.get("versionCode"));
			assertEquals("v150", m.get("versionName"));
			assertEquals("Neu", m.get("changelog"));
			assertEquals((long) apk("update.apk").length, m.get("size"));
			// True because startOffering was told installs may not be requested.
			assertEquals(true, m.get("needsInstallPermission"));
		}
	}

	@Test
	public void manualCheckReportsNoneAndErrors() throws Exception {
		try (Harness host = new Harness()) {
			// Offers 140, the installed version, so the check reports update.none with that
			// version instead of an offer.
			serve(host, 140, new byte[5], "ab".repeat(32));
			AndroidLauncher l = Harness.start().get();
			l.message(Msg.UPDATE_CHECK, null);
			until(() -> last(l, Msg.UPDATE_STATUS) != null);
			assertArrayEquals(new String[] { "update.none", "140" }, (String[]) last(l, Msg.UPDATE_STATUS));
			// With the host stopped the next check cannot connect and reports update.error.
			host.close();
			l.message(Msg.UPDATE_CHECK, null);
			until(() -> "update.error".equals(last(l, Msg.UPDATE_STATUS)));
			assertNull(last(l, Msg.UPDATE_AVAILABLE));
		}
	}

	@Test
	public void automaticChecksOfferEachVersionOnce() throws Exception {
		try (Harness host = new Harness()) {
			ActivityController<AndroidLauncher> c = startOffering(host, false);
			AndroidLauncher l = c.get();
			l.message(Msg.BOOT_OK, null);
			// The second BOOT_OK starts no second automatic check: only one latest.json request
			// comes from these two calls.
			l.message(Msg.BOOT_OK, null);
			until(() -> last(l, Msg.UPDATE_AVAILABLE) != null);
			// the periodic re-poll, armed by onResume, does not offer 150 again
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
			until(() -> Harness.updateLog("CHECK periodic result=already-notified") == 1);
			// nor a version that the game postponed
			serve(host, 151, new byte[5], "ab".repeat(32));
			l.message(Msg.UPDATE_LATER, Collections.singletonMap("versionCode", 151));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
			until(() -> Harness.updateLog("CHECK periodic result=dismissed") == 1);
			// a resume within 5 minutes of the last check does not poll; onPause removes the re-poll
			c.pause().resume().pause();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
			// Gives any worker that did start a request time to reach the host before the count.
			Thread.sleep(300);
			assertEquals(3, host.requests.stream().filter("/latest.json"::equals).count());
			assertEquals(1, Harness.game(l).received.stream().filter(r -> (Integer) r[0] == Msg.UPDATE_AVAILABLE).count());
		}
	}

	@Test
	public void installsAVerifiedApk() throws Exception {
		try (Harness host = new Harness()) {
			AndroidLauncher l = startOffering(host, true).get();
			check(l);
			install(l, 151);
			// 151 is not in the fetched index, so the install stops at once and nothing is
			// downloaded.
			assertEquals(1, Harness.updateLog("INSTALL abort reason=no-index"));
			install(l, 150);
			until(() -> shadowOf(l).peekNextStartedActivity() != null);
			Intent i = shadowOf(l).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, i.getAction());
			assertEquals("application/vnd.android.package-archive", i.getType());
			// The APK is handed over through a content URI named after the version, and read
			// permission is granted on the intent.
			assertEquals("content://de.obnoro.quarry.mod.updates/drilldown-mod-150.apk", i.getDataString());
			assertTrue((i.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
			// The game receives a callback under UPDATE_SAVE before the installer starts.
			assertTrue(last(l, Msg.UPDATE_SAVE) instanceof HostCallback);
			ProgressDialog d = (ProgressDialog) ShadowDialog.getLatestDialog();
			assertEquals("update.cancel", d.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
			assertTrue(new File(l.getCacheDir(), "updates/drilldown-mod-150.apk").isFile());
			// a verified APK in the cache is not downloaded again
			install(l, 150);
			until(() -> shadowOf(l).peekNextStartedActivity() != null);
			// Still one download: the cached, verified APK was reused.
			assertEquals(1, host.requests.stream().filter("/update.apk"::equals).count());
		}
	}

	@Test
	public void installWaitsForTheAllowSourcesSetting() throws Exception {
		try (Harness host = new Harness()) {
			ActivityController<AndroidLauncher> c = startOffering(host, false);
			AndroidLauncher l = c.get();
			check(l);
			// The same flow twice: first the user returns without granting, then with it.
			for (boolean grant : new boolean[] { false, true }) {
				AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
				Harness.game(l).received.clear();
				install(l, 150);
				until(() -> ShadowAlertDialog.getLatestAlertDialog() != before
					&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
				click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
				Intent settings = shadowOf(l).getNextStartedActivity();
				assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
				assertEquals("package:de.obnoro.quarry.mod", settings.getDataString());
				shadowOf(l.getPackageManager()).setCanRequestPackageInstalls(grant);
				// Returning from the settings screen is seen through onResume, which re-reads the
				// permission and continues or reports update.sources_denied.
				c.pause().resume();
				assertEquals(grant ? null : "update.sources_denied", last(l, Msg.UPDATE_STATUS));
				Intent next = shadowOf(l).getNextStartedActivity();
				assertEquals(grant ? Intent.ACTION_VIEW : null, next == null ? null : next.getAction());
			}
		}
	}

	@Test
	public void installRefusesWhatDoesNotVerifyAndStopsOnCancel() throws Exception {
		try (Harness host = new Harness()) {
			byte[] apk = apk("update.apk"), other = apk("other.apk");
			AndroidLauncher l = startOffering(host, true).get();
			// Each case fails verification in a different way: a hash that does not match the
			// bytes, other APK bytes under their own hash, and the offered bytes announced as 151.
			// Each ends in update.verify_failed with the updates directory left empty.
			Object[][] cases = { { 150, apk, "ab".repeat(32) }, { 150, other, Harness.sha256(other) },
				{ 151, apk, Harness.sha256(apk) } };
			for (Object[] k : cases) {
				serve(host, (Integer) k[0], (byte[]) k[1], (String) k[2]);
				check(l);
				install(l, (Integer) k[0]);
				until(() -> last(l, Msg.UPDATE_ALERT) != null);
				assertEquals("update.verify_failed", last(l, Msg.UPDATE_ALERT));
				assertArrayEquals(new String[0], new File(l.getCacheDir(), "updates").list());
			}
			serve(host, 150, apk, Harness.sha256(apk));
			check(l);
			// Holds the host so the download is still running while the progress dialog shows.
			host.hold = new CountDownLatch(1);
			install(l, 150);
			until(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
			click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
			// Released after the cancel, so the worker finishes the transfer and then finds it
			// cancelled.
			host.hold.countDown();
			until(() -> Harness.updateLog("DOWNLOAD cancelled") == 1);
			assertNull(shadowOf(l).getNextStartedActivity());
			assertNull(last(l, Msg.UPDATE_SAVE));
		}
	}

	@Test
	public void cleanupAtStartKeepsOnlyNewerApks() throws Exception {
		File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "updates");
		dir.mkdirs();
		// Covers the installed version, an older one, a name without a number, a foreign file and
		// a newer one; only the newer one is kept.
		for (String n : new String[] { "drilldown-mod-140.apk", "drilldown-mod-99.apk", "drilldown-mod-x.apk", "notes.txt",
			"drilldown-mod-150.apk" })
			new File(dir, n).createNewFile();
		Harness.start();
		assertEquals(Arrays.asList("drilldown-mod-150.apk"), Arrays.asList(dir.list()));
	}
}
