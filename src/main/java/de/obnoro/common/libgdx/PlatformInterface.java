/*
 * Lets common code send id-tagged messages with a payload to the platform.
 */
package de.obnoro.common.libgdx;

@FunctionalInterface
public interface PlatformInterface {
    public static final int MSG_EXCEPTION = 1, MSG_BROWSER_INTENT = 2;

    public Object message(int id, Object data);
}
