package de.obnoro.quarry;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;

import java.io.File;

/**
 * Relaunches {@link AndroidLauncher} in a fresh task once the old game process has gone, forwarding the
 * "ddtest_" extras, and then kills its own process shortly after being destroyed.
 */
public class RestartActivity extends Activity {
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		int oldPid = getIntent().getIntExtra("pid", -1);
		// Without a positive "pid" extra there is nothing to wait for, and the launcher starts at
		// once.
		if (oldPid > 0) waitForProcessExit(oldPid);

		Intent next = new Intent(this, AndroidLauncher.class);
		// Together these flags start the launcher in a task emptied of any activities left from
		// before.
		next.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		if (getIntent().getExtras() != null)
			for (String name : getIntent().getExtras().keySet()) {
				if (name.startsWith("ddtest_")) {
					String ddtestValue = getIntent().getStringExtra(name);
					// "_ms" extras are forwarded as integers, all others as strings
					if (name.endsWith("_ms"))
						next.putExtra(name, Integer.parseInt(ddtestValue));
					else
						next.putExtra(name, ddtestValue);
				}
			}

		startActivity(next);
		finish();
	}

	/**
	 * Waits (at most 100 polls of 50 ms) until the given process no longer shows up under /proc.
	 * An interrupt stops the waiting early.
	 */
	private void waitForProcessExit(int pid) {
		// At most 100 polls of 50 ms, about 5 seconds in all; after that the restart goes ahead
		// even if the old process still exists.
		for (int i = 0; i < 100; i++) {
			if (!new File("/proc/" + pid).exists())
				break;

			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				break;
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// The kill runs from a delayed post, so onDestroy returns first and the process ends about
		// 1000 ms later.
		new Handler(getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				Process.killProcess(Process.myPid());
			}
		}, 1000);
	}
}
