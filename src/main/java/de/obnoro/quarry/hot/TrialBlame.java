/*
 * Classifies a crash for the trial logic: fromBundle looks at the innermost cause's stack and
 * reports whether bundle code is reached before starter code, and environmental reports whether
 * any cause is an I/O, memory or security failure. Both are static and keep no state.
 */
package de.obnoro.quarry.hot;

import java.io.IOException;

/**
 * Decides whether a crash is the fault of the installed bundle, judged by the
 * stack frames of the innermost cause: the first frame matching a starter
 * prefix clears the bundle, the first matching a bundle prefix blames it.
 */
public final class TrialBlame {

	/** Launcher and starter code that is not part of any bundle. */
	public static final String[] STARTER_PREFIXES = {
		"de.obnoro.quarry.AndroidLauncher",
		"de.obnoro.quarry.hot.",
		"de.obnoro.quarry.update.",
		"de.obnoro.quarry.boot.",
		"de.obnoro.quarry.BuildConfig",
		"de.obnoro.quarry.R$",
		"de.obnoro.quarry.RestartActivity",
		"de.obnoro.common.libgdx.PlatformInterface",
	};

	/** Packages shipped in a bundle; checked after STARTER_PREFIXES for each frame. */
	public static final String[] BUNDLE_PREFIXES = {
		"de.obnoro.",
		"com.github.czyzby.",
		"com.badlogic.gdx.scenes.scene2d.ui.modified.",
	};

	private TrialBlame() {}

	/** true iff the innermost cause's stack first reaches bundle code rather than starter code */
	public static boolean fromBundle(Throwable t) {
		while (t.getCause() != null && t.getCause() != t) t = t.getCause();
		for (StackTraceElement f : t.getStackTrace()) {
			String c = f.getClassName();
			// Starter prefixes are tested first because they overlap the bundle ones:
			// "de.obnoro.quarry.hot.HotStore" also starts with "de.obnoro." and would otherwise be
			// blamed on the bundle.
			for (String p : STARTER_PREFIXES) if (c.startsWith(p)) return false;
			for (String p : BUNDLE_PREFIXES) if (c.startsWith(p)) return true;
		}
		// A stack with no matching frame, such as one entirely in platform classes, clears the
		// bundle.
		return false;
	}

	/**
	 * true iff anywhere in the cause chain is an IOException, OutOfMemoryError or
	 * SecurityException. These map to user/system conditions (disk full, revoked
	 * permission, low memory) that no bundle can fix.
	 */
	public static boolean environmental(Throwable t) {
		while (t != null) {
			if (t instanceof IOException || t instanceof OutOfMemoryError
				|| t instanceof SecurityException) return true;
			t = t.getCause();
		}
		return false;
	}
}
