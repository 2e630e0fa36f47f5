/*
 * Drives the hot bundle logic through the launcher and its HotController against a local Harness
 * host. The tests cover index checks, offers, blob downloads with size and hash checks, and apply
 * requests. They also cover trial promotion and rollback, boot from a saved state, asset overlay,
 * restart and timing. Most tests write state.json into the no-backup "hot" directory before
 * starting, so HotController boots from it. They then inspect the saved state, the host's log
 * lines and the messages the game received.
 */
package de.obnoro.quarry.hot;

import static de.obnoro.quarry.Harness.last;
import static de.obnoro.quarry.Harness.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;

import de.obnoro.quarry.AndroidLauncher;
import de.obnoro.quarry.Harness;
import de.obnoro.quarry.RestartActivity;
import de.obnoro.quarry.ShadowAndroidGraphics;
import de.obnoro.quarry.boot.Msg;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The hot bundle jobs, driven through the launcher against a local update host. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAndroidGraphics.class, instrumentedPackages = "com.badlogic.gdx.backends.android")
public class HotJobsTest {
	static File root() {
		return new File(RuntimeEnvironment.getApplication().getNoBackupFilesDir(), "hot");
	}

	static void state(String json) throws IOException {
		root().mkdirs();
		// Must run before the launcher starts, because the state is read during onCreate.
		Files.write(new File(root(), "state.json").toPath(), json.getBytes());
	}

	static HotState state() {
		return HotState.load(new File(root(), "state.json"));
	}

	/** a bundle of this version, as verified and loaded earlier in this process */
	static BundleManifest bundle(int version, String assets) throws Exception {
		BundleManifest m = HotRulesTest.parse(HotRulesTest.manifest(version, new byte[3], assets), false);
		// Marks the manifest as already loaded in this process, so boot uses it without loading
		// its dex.
		Harness.newProcess(m);
		return m;
	}

	@Test
	public void checkRejectsAnIndexThatIsNotSignedWithTheBundleKey() throws Exception {
		try (Harness host = new Harness()) {
			host.put("hot/index.json", ("{payload:'" + java.util.Base64.getEncoder().encodeToString("{seq:1}".getBytes())
				+ "',sig:'AAAA'}").getBytes());
			ActivityController<AndroidLauncher> c = Harness.start();
			AndroidLauncher l = c.get();
			l.message(Msg.BOOT_OK, null);
			// A well-formed envelope whose signature does not verify is rejected as "signature".
			until(() -> host.log.contains("HOT REJECT reason=signature what=index"));
			host.put("hot/index.json", "not an envelope".getBytes());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10)); // the periodic run
			until(() -> host.log.contains("HOT REJECT reason=format what=index"));
			// a resume checks again once 5 minutes have passed since the last check
			Harness.hot(l).lastCheckMs -= HotController.RESUME_CHECK_MIN_INTERVAL_MS;
			c.pause().resume();
			until(() -> host.log.stream().filter("HOT REJECT reason=format what=index"::equals).count() == 2);
			assertNull(last(l, Msg.HOT_AVAILABLE));
		}
	}

	@Test
	public void stepsBehindTheCheckPublishAndDownload() throws Exception {
		try (Harness host = new Harness()) {
			AndroidLauncher l = Harness.start().get();
			HotController hot = Harness.hot(l);
			hot.offered = Arrays.asList(new JSONObject("{version:3,date:'d3',changelog:['a','b']}"), new JSONObject("{version:2}"));
			hot.publish(true, false);
			Map<?, ?> p = (Map<?, ?>) last(l, Msg.HOT_AVAILABLE);
			// Versions keep their order; a missing date becomes "" and a missing changelog an
			// empty list.
			assertEquals("[{version=3, date=d3, lines=[a, b]}, {version=2, date=, lines=[]}]", p.get("versions").toString());
			assertEquals(true, p.get("needsStarter"));
			assertEquals(false, p.get("ready"));

			byte[] blob = "blob bytes".getBytes();
			String sha = Harness.sha256(blob);
			host.put("hot/b/" + sha, blob);
			File dest = hot.store.blob(sha), part = new File(hot.store.staging, sha + ".part");
			// One byte short and one byte over both fail, and neither the target nor the .part
			// file is left behind.
			for (long size : new long[] { blob.length - 1, blob.length + 1 })
				try {
					hot.download(sha, size, dest);
					fail();
				} catch (BundleVerifier.VerifyException e) {
					assertFalse(dest.exists() || part.exists());
				}
			// Right size but different bytes: the hash check fails and again nothing is kept.
			host.put("hot/b/" + sha, "wrong byte".getBytes());
			try {
				hot.download(sha, blob.length, dest);
				fail();
			} catch (BundleVerifier.VerifyException e) {
				assertFalse(dest.exists() || part.exists());
			}
			host.put("hot/b/" + sha, blob);
			hot.download(sha, blob.length, dest);
			assertArrayEquals(blob, Files.readAllBytes(dest.toPath()));
			// A verified blob is made read-only for its owner.
			assertFalse(Files.getPosixFilePermissions(dest.toPath()).contains(PosixFilePermission.OWNER_WRITE));

			// A protocol-relative URL to another host and a plain-http URL are both refused before
			// connecting, with the message "host".
			for (String name : new String[] { "//other.example/hot/index.json", "http://updates.example/hot/index.json" })
				try {
					hot.open(name);
					fail(name);
				} catch (IOException e) {
					assertEquals("host", e.getMessage());
				}
			host.put("hot/index.json", new byte[100]);
			// The limit is inclusive: 100 bytes pass with 100 and fail with 99.
			assertEquals(100, hot.get("index.json", 100).length);
			try {
				hot.get("index.json", 99);
				fail();
			} catch (IOException e) {
				assertEquals("size index.json", e.getMessage());
			}
		}
	}

	@Test
	public void applyOfAVersionNotOfferedFailsAndASecondTapIsIgnored() throws Exception {
		try (Harness host = new Harness()) {
			AndroidLauncher l = Harness.start().get();
			l.message(Msg.HOT_APPLY, 4);
			until(() -> "hot.load_failed".equals(last(l, Msg.UPDATE_ALERT)));
			// A failed apply sends HOT_PROGRESS with null.
			assertTrue(Harness.game(l).received.stream().anyMatch(r -> (Integer) r[0] == Msg.HOT_PROGRESS && r[1] == null));
			Harness.game(l).received.clear();
			// Offers 2 with a manifest hash no download can match, so the apply fails after the
			// fetch.
			Harness.hot(l).offered = Collections.singletonList(new JSONObject("{version:2,manifestSha256:'x'}"));
			host.hold = new CountDownLatch(1);
			l.message(Msg.HOT_APPLY, 2);
			until(() -> host.requests.contains("/hot/m/2.json"));
			// The first apply is still blocked on the held request, so this tap is only logged as
			// ignored.
			l.message(Msg.HOT_APPLY, 2);
			assertTrue(host.log.contains("HOT APPLY ignored v=2 busy/disabled"));
			host.hold.countDown();
			until(() -> "hot.load_failed".equals(last(l, Msg.UPDATE_ALERT)));
			assertEquals(1, host.requests.stream().filter("/hot/m/2.json"::equals).count());
		}
	}

	@Test
	public void aTrialIsPromotedByAGoodAutosave() throws Exception {
		try (Harness host = new Harness()) {
			// Version 2 is on trial with 1 as last known good.
			state("{active:2,lkg:1,prevLkg:0,trial:{chain:[2]}}");
			bundle(2, "");
			AndroidLauncher l = Harness.start().get();
			assertEquals(2, Harness.hot(l).activeVersion());
			l.message(Msg.AUTOSAVE_RESULT, true); // no game loaded yet: decides nothing
			l.message(Msg.GAME_LOADED, Collections.singletonMap("inGame", true));
			// A result starting "env:" is an environmental failure and neither promotes nor fails
			// the trial.
			l.message(Msg.AUTOSAVE_RESULT, "env: disk full");
			assertTrue(state().inTrial());
			l.message(Msg.AUTOSAVE_RESULT, true);
			HotState s = state();
			// Promotion moves the trial version into lkg and the old lkg into prevLkg: 2, 2, 1.
			assertEquals(Arrays.asList(2, 2, 1), Arrays.asList(s.active, s.lkg, s.prevLkg));
			assertFalse(s.inTrial());
			assertTrue(host.log.contains("HOT GAME_OK v=2"));
		}
	}

	@Test
	public void trialFailuresKeepAResumePointThenRollBack() throws Exception {
		try (Harness host = new Harness()) {
			state("{active:3,lkg:1,trial:{chain:[2,3],baseSnapshot:'s1'}}");
			bundle(3, "");
			AndroidLauncher l = Harness.start().get();
			HotController hot = Harness.hot(l);
			l.message(Msg.GAME_LOADED, Collections.singletonMap("inGame", true));
			// a crash in starter code, or an environmental one, does not count
			l.message(Msg.EXCEPTION, new IllegalStateException("starter"));
			assertTrue(new File(root(), "last_crash.txt").isFile());
			Throwable inBundle = new RuntimeException(new IllegalStateException());
			// The frame in a game class makes this throwable count as coming from the bundle.
			inBundle.getCause().setStackTrace(new StackTraceElement[] { new StackTraceElement("de.obnoro.game.Level", "load", null, 1) });
			// Wrapped in an IOException it is taken as environmental and does not count.
			assertFalse(hot.onThrowable("game", new IOException(inBundle)));
			assertEquals(0, state().trial.fails);
			assertTrue(hot.onThrowable("game", inBundle));
			HotState s = state();
			assertEquals(1, s.trial.fails);
			// The first counted failure stores a resume point with no attempts yet, taken from the
			// loaded game.
			assertEquals(0, s.resume.get("attempts"));
			assertEquals(true, s.resume.get("inGame"));
			assertTrue(hot.failTrial("load broken"));
			s = state();
			assertEquals(1, s.active);
			assertNull(s.trial);
			// Rollback returns to lkg 1 and marks every version of the chain bad, 2 and 3.
			assertEquals(Arrays.asList(2, 3), Arrays.asList(s.bad.toArray()));
			// The resume point keeps the trial's base snapshot and records 3 as the version fallen
			// back from.
			assertEquals(Arrays.asList("s1", 3), Arrays.asList(s.resume.get("snapshot"), s.resume.get("fallbackFrom")));
			assertFalse(hot.failTrial("load again")); // no trial left
		}
	}

	@Test
	public void bootFromASavedState() throws Exception {
		try (Harness host = new Harness()) {
			// the second abnormal end of a trial rolls it back; files of no kept version are pruned
			state("{active:2,lkg:1,prevLkg:4,running:true,trial:{chain:[2],abnormalEnds:1},resume:{inGame:true,attempts:1}}");
			new File(root(), "m").mkdirs();
			Files.write(new File(root(), "m/4.json").toPath(), new byte[1]);
			Files.write(new File(root(), "m/7.json").toPath(), new byte[1]);
			AndroidLauncher l = Harness.start().get();
			assertEquals(1, Harness.hot(l).activeVersion());
			HotState s = state();
			assertEquals(Arrays.asList(1, 1, 2), Arrays.asList(s.active, s.lkg, s.fallbackFrom));
			assertEquals(Collections.singleton(2), s.bad);
			// The flag is set again for this process once boot completes.
			assertTrue(s.running);
			assertEquals(1, s.resume.get("attempts"));
			assertEquals(Arrays.asList("4.json"), Arrays.asList(new File(root(), "m").list()));
			assertTrue(host.log.contains("HOT ROLLBACK from=2 to=1 reason=native"));
		}
	}

	@Test
	public void assetsThatABundleReplacedAreReadFromItsBlobs() throws Exception {
		try (Harness host = new Harness()) {
			byte[] title = "title of bundle 2".getBytes();
			// hello.txt is listed with the embedded bundle's own hash, as the final assertion
			// shows, so it is not overlaid.
			bundle(2, "'hello.txt':{sha256:'9e3356d0fe34d1ba7ffce3db29d60fe1961aab39cf79cb61cd82726ff9840563',size:38},"
				+ "'title.txt':{sha256:'" + Harness.sha256(title) + "',size:" + title.length + "}");
			root().mkdirs();
			// Stored where the store resolves blobs by hash, as the launcher's overlay reads them.
			File blob = new File(root(), "b/" + Harness.sha256(title));
			blob.getParentFile().mkdirs();
			Files.write(blob.toPath(), title);
			Harness.start();
			FileHandle replaced = Gdx.files.internal("title.txt");
			assertTrue(replaced.exists());
			assertEquals(title.length, replaced.length());
			assertEquals("title of bundle 2", replaced.readString());
			assertEquals("stand-in asset of the embedded bundle\n", Gdx.files.internal("hello.txt").readString());
		}
	}

	@Test
	public void restartStartsTheLauncherInANewTask() {
		// The pid names no live process; the autosave value arrives as a string and is forwarded
		// as an int, the other extra is dropped.
		Intent i = new Intent().putExtra("pid", Integer.MAX_VALUE).putExtra("ddtest_autosave_ms", "1500")
			.putExtra("ddtest_base_url", "https://updates.example/").putExtra("other", "x");
		RestartActivity r = Robolectric.buildActivity(RestartActivity.class, i).create().get();
		Intent next = shadowOf(r).getNextStartedActivity();
		assertEquals(AndroidLauncher.class.getName(), next.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
		assertEquals(1500, next.getIntExtra("ddtest_autosave_ms", 0));
		assertEquals("https://updates.example/", next.getStringExtra("ddtest_base_url"));
		assertFalse(next.hasExtra("other"));
		assertTrue(r.isFinishing());
	}

	@Test
	public void theTimeFromTapToLoadedGameReachesTheNextGame() throws Exception {
		try (Harness host = new Harness()) {
			// The tap lies 3 s back, so the time logged on load is at least 3000 ms.
			state("{active:1,lkg:1,resume:{inGame:true,attempts:0,tapAt:" + (System.currentTimeMillis() - 3000) + "}}");
			AndroidLauncher l = Harness.start().get();
			l.message(Msg.GAME_LOADED, Collections.singletonMap("inGame", true));
			List<String> lines = Files.readAllLines(new File(root(), "timing.log").toPath());
			// The line has the form "1 <ms>": the active version, a space, then the milliseconds,
			// so substring(2) yields the time.
			long ms = Long.parseLong(lines.get(0).substring(2));
			assertTrue(lines.get(0).startsWith("1 ") && ms >= 3000 && ms < 60000);
			Harness.newProcess(null);
			// A new process passes the logged time to the game as lastUpdateMs.
			assertEquals(ms, Harness.game(Harness.start().get()).env.get("lastUpdateMs"));
		}
	}
}
