/*
 * Runs UpdateInstaller under Robolectric with a game callback that records each message by id and
 * answers the save request with the saved field. A local Harness serves the update index and APK.
 * The tests check that a failed save starts no installer and that resumes poll the index only
 * after the minimum interval.
 */
package de.obnoro.quarry.update;

import static de.obnoro.quarry.Harness.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import de.obnoro.quarry.Harness;
import de.obnoro.quarry.boot.HostCallback;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The installer with a game that the test answers for. */
@RunWith(RobolectricTestRunner.class)
public class UpdateInstallerTest {
	/**
	 * A concurrent map, since messages may arrive from threads other than the test's.
	 */
	final Map<Integer, Object> received = new ConcurrentHashMap<>();
	boolean saved;

	UpdateInstaller installer(Activity activity) {
		// Message 25 carries a HostCallback, answered with saved, which stays false in these
		// tests.
		return new UpdateInstaller(activity, (id, data) -> {
			received.put(id, data);
			if (id == 25) ((HostCallback) data).done(saved);
			return null;
		});
	}

	@Test
	public void aFailedSaveStartsNoInstaller() throws Exception {
		try (Harness host = new Harness()) {
			byte[] apk = Files.readAllBytes(Paths.get(getClass().getResource("/update.apk").toURI()));
			host.put("a.apk", apk);
			host.put("latest.json", ("{\"versionCode\":150,\"apkUrl\":\"a.apk\",\"sha256\":\"" + Harness.sha256(apk)
				+ "\",\"size\":" + apk.length + "}").getBytes());
			Activity activity = Robolectric.setupActivity(Activity.class);
			// Installs are allowed, so only the failed save can stop the installer.
			shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
			UpdateInstaller u = installer(activity);
			u.checkNow(true, "manual");
			u.install(Collections.singletonMap("versionCode", 150));
			// The wait ends when message 27 arrives, which must carry "update.save_failed".
			until(() -> received.containsKey(27));
			assertEquals("update.save_failed", received.get(27));
			assertNull(shadowOf(activity).getNextStartedActivity());
		}
	}

	@Test
	public void resumePollsOnlyFiveMinutesAfterTheLastCheck() throws Exception {
		try (Harness host = new Harness()) {
			UpdateInstaller u = installer(Robolectric.setupActivity(Activity.class));
			u.onResume();
			// Moving the last check back by the interval makes the next resume due.
			u.lastCheckMs -= UpdateInstaller.RESUME_CHECK_MIN_INTERVAL_MS;
			u.onResume();
			until(() -> Harness.updateLog("CHECK resume result=") == 1);
			// The pause gives any extra check time to arrive, so exactly one /latest.json request
			// shows the other resume did not poll.
			Thread.sleep(200);
			assertEquals(Collections.singletonList("/latest.json"), host.requests);
		}
	}
}
