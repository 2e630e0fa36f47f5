/*
 * Starts the game on Android and carries messages between it and the host code. onCreate asks
 * HotController to build the active bundle's game from an environment map, then casts the returned
 * listener to PlatformInterface, the game's side of the message channel. It then builds an
 * UpdateInstaller for APK updates, clears its old downloads and finally hands the listener to
 * libGDX. Lifecycle callbacks go to both controllers. message() is the one entry point for the
 * game's reports and requests, each id going to HotController or UpdateInstaller. Internal file
 * lookups are served from bundle blobs when the active bundle changed that asset.
 */
package de.obnoro.quarry;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.badlogic.gdx.backends.android.AndroidFiles;
import com.badlogic.gdx.backends.android.DefaultAndroidFiles;
import com.badlogic.gdx.backends.android.OverlayAssetHandle;
import com.badlogic.gdx.files.FileHandle;

import de.obnoro.common.libgdx.PlatformInterface;
import de.obnoro.quarry.boot.BundleEntry;
import de.obnoro.quarry.boot.Msg;
import de.obnoro.quarry.hot.BundleManifest;
import de.obnoro.quarry.hot.HotController;
import de.obnoro.quarry.update.UpdateInstaller;

import java.util.HashMap;
import java.util.Map;

/**
 * The start: boots the active bundle through {@link HotController}, hands its game to libGDX, and routes
 * the game's messages to the starter.
 */
public class AndroidLauncher extends AndroidApplication implements PlatformInterface {
	/**
	 * Assigned first in onCreate; the overrides below dereference it without a null check.
	 */
	HotController hot;
	UpdateInstaller updater;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ApplicationListener listener;
		try {
			hot = new HotController(this);
			Map<String, Object> env = new HashMap<>();
			env.put(BundleEntry.ENV_VERSION_NAME, BuildConfig.VERSION_NAME);
			// True only for the flavor named exactly "full"; every other flavor passes false.
			env.put(BundleEntry.ENV_FULL, "full".equals(BuildConfig.FLAVOR));
			// True on Android 11 (API level R) and newer.
			env.put(BundleEntry.ENV_NEW_ANDROID, Build.VERSION.SDK_INT >= Build.VERSION_CODES.R);
			listener = hot.createGame(this, env);
		} catch (Exception e) {
			// Without a listener there is nothing to initialize, so any boot failure aborts
			// activity creation.
			throw new RuntimeException("cannot start the bundle", e);
		}
		// The game's listener is its side of the message channel.
		PlatformInterface game = (PlatformInterface) listener;
		hot.setGame(game);
		updater = new UpdateInstaller(this, game);
		// The tests show that only cached APKs named with a version above the installed one
		// survive this: 150 is kept, 140, 99 and unparsable names are deleted.
		updater.cleanup();
		// Runs last, so hot and updater exist before libGDX first calls the listener.
		initialize(listener, new AndroidApplicationConfiguration());
	}

	@Override
	protected void onResume() {
		super.onResume();
		hot.onResume();
		updater.onResume();
	}

	@Override
	protected void onPause() {
		// The controllers pause before the superclass here and resume after it in onResume, the
		// reverse order.
		hot.onPause();
		updater.onPause();
		super.onPause();
	}

	/** Internal files that the active bundle replaced are read from its stored blobs. */
	@Override
	protected AndroidFiles createFiles() {
		return new DefaultAndroidFiles(getAssets(), this, true) {
			@Override
			public FileHandle internal(String path) {
				BundleManifest.Blob b = hot.manifest().assets.get(path);
				BundleManifest.Blob e = hot.store().embedded.assets.get(path);
				// Overlays only when the active bundle lists the path and the embedded bundle
				// either lacks it or has another hash. For example, a title.txt new in bundle 2 is
				// read from its blob, while a hello.txt with the embedded hash still comes from
				// the APK assets.
				if (b != null && (e == null || !e.sha256.equals(b.sha256)))
					return new OverlayAssetHandle(getAssets(), path, hot.store().blob(b.sha256));
				return super.internal(path);
			}
		};
	}

	@Override
	public Object message(int id, Object data) {
		// Ids not listed fall to default and return null, as do all requests that have no answer.
		switch (id) {
		case Msg.EXCEPTION:
			// onThrowable returns true only when the throwable counts against a running trial;
			// only then does the process restart.
			if (hot.onThrowable("game", (Throwable) data)) hot.restart("exception");
			return null;
		case Msg.BROWSER_INTENT:
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(String.valueOf(data))));
			return null;
		case Msg.UPDATE_SUPPORTED:
			return UpdateInstaller.supported();
		case Msg.UPDATE_CHECK:
			updater.manualCheck();
			return null;
		case Msg.UPDATE_INSTALL:
			updater.install((Map<?, ?>) data);
			return null;
		case Msg.BOOT_OK:
			hot.onBootOk();
			updater.startAutoCheck();
			return null;
		case Msg.INSTALLED_VERSION:
			// The tests expect 140 here, the installed versionCode.
			return UpdateInstaller.installedVersionCode(this);
		case Msg.UPDATE_LATER:
			updater.dismissed((Map<?, ?>) data);
			return null;
		case Msg.EXIT:
			// The hot state is told about the exit before libGDX shuts the application down.
			hot.onExit();
			exit();
			return null;
		case Msg.GAME_LOADED:
			//noinspection unchecked
			hot.onGameLoaded((Map<String, Object>) data);
			return null;
		case Msg.AUTOSAVE_RESULT:
			hot.onAutosave(data);
			return null;
		case Msg.LOAD_FAILED:
			hot.onLoadFailed(String.valueOf(data));
			return null;
		case Msg.HOT_APPLY:
			// The data must be a Number, the bundle version the player chose; anything else throws
			// ClassCastException.
			hot.apply(((Number) data).intValue());
			return null;
		default:
			return null;
		}
	}
}
