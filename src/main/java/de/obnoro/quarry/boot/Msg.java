/*
 * Groups the integer message codes as compile-time constants in a holder class that cannot be
 * instantiated.
 */
package de.obnoro.quarry.boot;

/**
 * Message codes exchanged between the game and its launcher.
 */
public final class Msg {
	/**
	 * The codes are not in numeric order and skip values (3 to 12 and 16 do not appear). Every
	 * listed value is distinct, so a new code must be checked against all lines, not just its
	 * neighbours.
	 */
	public static final int EXCEPTION = 1;
	public static final int BROWSER_INTENT = 2;
	public static final int PASTE = 18;
	public static final int UPDATE_ALERT = 27;
	public static final int INSTALLED_VERSION = 28;
	public static final int FILE_PERMISSION = 13;
	public static final int SELECT_ROOT = 19;
	public static final int AUTOSAVE_RESULT = 33;
	public static final int GAME_LOADED = 32;
	public static final int UPDATE_SUPPORTED = 20;
	public static final int UPDATE_CHECK = 21;
	public static final int UPDATE_AVAILABLE = 23;
	public static final int UPDATE_INSTALL = 22;
	public static final int UPDATE_SAVE = 25;
	public static final int UPDATE_STATUS = 24;
	public static final int UPDATE_LATER = 29;
	public static final int BOOT_OK = 26;
	public static final int TOAST = 39;
	public static final int LOAD_FAILED = 34;
	public static final int HOT_AVAILABLE = 35;
	public static final int HOT_APPLY = 36;
	public static final int HOT_PROGRESS = 37;
	public static final int EXIT = 31;
	public static final int I18N = 30;
	public static final int DPI = 14;
	public static final int PADDING = 15;
	public static final int COPY = 17;
	public static final int PREPARE_RESTART = 38;

	/**
	 * A private constructor on a final class leaves only the static constants for callers to use.
	 */
	private Msg() {}
}
