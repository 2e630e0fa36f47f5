package de.obnoro.quarry.boot;

import com.badlogic.gdx.ApplicationListener;

import de.obnoro.common.libgdx.PlatformInterface;

import java.util.Map;

/**
 * Entry point a bundle provides: creates the game's {@link ApplicationListener} from the platform and an
 * environment map whose keys are the ENV_ constants below.
 */
public interface BundleEntry {
	/** Contract version of this interface. */
	int STARTER_API = 1;

	/**
	 * Keys of the env map passed to create. Values are plain Objects, so each reader must check
	 * the type it expects.
	 */
	String ENV_STARTER_API = "starterApi";
	String ENV_VERSION_NAME = "versionName";
	String ENV_BUNDLE_VERSION = "bundleVersion";
	String ENV_RESUME = "resume";
	String ENV_FALLBACK_FROM = "fallbackFrom";
	String ENV_FULL = "full";
	String ENV_NEW_ANDROID = "newAndroid";

	ApplicationListener create(PlatformInterface platform, Map<String, Object> env);
}
