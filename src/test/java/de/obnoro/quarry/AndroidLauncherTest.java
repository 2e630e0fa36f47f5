/*
 * Starts the launcher as a fresh process would and checks the embedded bundle's boot. The check
 * covers the dex written under the no-backup "hot" directory, the saved state marked running with
 * version 1 active, the environment the game received, asset reads and two synchronous answers
 * from message().
 */
package de.obnoro.quarry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Gdx;

import de.obnoro.game.StandInEntry;
import de.obnoro.quarry.boot.BundleEntry;
import de.obnoro.quarry.boot.Msg;
import de.obnoro.quarry.hot.HotState;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAndroidGraphics.class, instrumentedPackages = "com.badlogic.gdx.backends.android")
public class AndroidLauncherTest {
	@Test
	public void startsTheEmbeddedBundle() throws Exception {
		// Clears the static loader state so this run loads the embedded bundle instead of one kept
		// from an earlier test.
		Harness.newProcess(null);
		AndroidLauncher launcher = Robolectric.buildActivity(AndroidLauncher.class).setup().get();
		File root = new File(launcher.getNoBackupFilesDir(), "hot");
		assertTrue(new File(root, "dex/" + launcher.hot.manifest().dex.sha256 + ".dex").isFile());
		HotState state = HotState.load(new File(root, "state.json"));
		assertTrue(state.running);
		// Version 1 is the embedded bundle, active when no state was saved before.
		assertEquals(1, state.active);

		StandInEntry.Game game = (StandInEntry.Game) launcher.getApplicationListener();
		assertEquals(BuildConfig.VERSION_NAME, game.env.get(BundleEntry.ENV_VERSION_NAME));
		assertEquals(true, game.env.get(BundleEntry.ENV_FULL));
		assertEquals(true, game.env.get(BundleEntry.ENV_NEW_ANDROID));
		// The bundle version reaches the game through the same map as the launcher's own entries.
		assertEquals(1, game.env.get(BundleEntry.ENV_BUNDLE_VERSION));
		assertEquals("stand-in asset of the embedded bundle\n", Gdx.files.internal("hello.txt").readString());

		assertEquals(true, launcher.message(Msg.UPDATE_SUPPORTED, null));
		// 140 is the versionCode of the installed test APK, which the update tests treat as
		// current.
		assertEquals(140, launcher.message(Msg.INSTALLED_VERSION, null));
	}
}
