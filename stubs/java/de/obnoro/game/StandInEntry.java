package de.obnoro.game;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.ApplicationListener;

import de.obnoro.common.libgdx.PlatformInterface;
import de.obnoro.quarry.boot.BundleEntry;
import de.obnoro.quarry.boot.HostCallback;
import de.obnoro.quarry.boot.Msg;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the game bundle, an outside program the starter loads: the entry class named by
 * hot/embedded/manifest.json. Its game draws nothing; it is the game's side of the message channel,
 * printing and keeping each message it receives.
 */
public class StandInEntry implements BundleEntry {
	@Override
	public ApplicationListener create(PlatformInterface platform, Map<String, Object> env) {
		return new Game(platform, env);
	}

	public static class Game extends ApplicationAdapter implements PlatformInterface {
		public final PlatformInterface platform;
		public final Map<String, Object> env;
		/** each message received, as {id, data} */
		public final List<Object[]> received = new CopyOnWriteArrayList<>();

		Game(PlatformInterface platform, Map<String, Object> env) {
			this.platform = platform;
			this.env = env;
		}

		@Override
		public Object message(int id, Object data) {
			System.out.println("GAME message " + id + " " + (data instanceof Object[] ? Arrays.toString((Object[]) data) : data));
			received.add(new Object[] { id, data });
			switch (id) {
			case Msg.I18N: // the key, or the key and its arguments, as text
				return data instanceof Object[] ? Arrays.toString((Object[]) data) : String.valueOf(data);
			case Msg.UPDATE_SAVE:
				((HostCallback) data).done(true);
				return null;
			case Msg.PREPARE_RESTART:
				Map<String, Object> snapshot = new HashMap<>();
				snapshot.put("inGame", true);
				snapshot.put("snapshot", "save-" + ((Map<?, ?>) data).get("version"));
				((HostCallback) ((Map<?, ?>) data).get("callback")).done(snapshot);
				return null;
			default:
				return null;
			}
		}
	}
}
