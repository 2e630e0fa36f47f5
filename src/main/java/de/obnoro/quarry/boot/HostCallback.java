package de.obnoro.quarry.boot;

/**
 * Receives the answer to a request sent to the host.
 */
public interface HostCallback {
	/**
	 * The result is untyped; the receiver must know what its request returns.
	 */
	void done(Object result);
}
