/*
 * Answers the libGDX Android backend's GLES 2.0 check with true, so initialize succeeds under
 * Robolectric.
 */
package de.obnoro.quarry;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Robolectric has no EGL: pretend GLES 2.0 is there. Needs instrumentedPackages = "com.badlogic.gdx.backends.android". */
@Implements(className = "com.badlogic.gdx.backends.android.AndroidGraphics", isInAndroidSdk = false)
public class ShadowAndroidGraphics {
	@Implementation
	protected boolean checkGL20() {
		return true;
	}
}
