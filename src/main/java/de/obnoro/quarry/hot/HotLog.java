package de.obnoro.quarry.hot;

/**
 * Log channel for hot bundle decisions; every line is prefixed with "HOT ".
 */
public final class HotLog {
	/** Where lines go — standard output unless replaced. */
	public static volatile Sink sink = new Sink() {
		@Override
		public void line(String text) {
			System.out.println(text);
		}
	};

	private HotLog() {
	}

	/**
	 * sink is read once per call; volatile makes a replaced sink visible to all threads.
	 */
	public static void log(String text) {
		sink.line("HOT " + text);
	}

	public interface Sink {
		void line(String text);
	}
}
