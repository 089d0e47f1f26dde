/*
 * Shared test helpers. serve starts the local HTTP server once, on the port in the app's
 * server_url. idleUntil runs the main looper until a condition holds.
 */
package com.tornelia.androidstore;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.net.URL;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import stubs.StoreServer;

/** Test helpers: the stand-in server at server_url, and the main looper run until the app gets somewhere. */
class RunningStore {

	/**
	 * Static, so later test classes in the same JVM reuse the server rather than binding the port
	 * a second time.
	 */
	private static boolean serving;

	static synchronized void serve() throws Exception {
		if (!serving) {
			URL url = new URL(RuntimeEnvironment.getApplication().getString(R.string.server_url));
			StoreServer.start(url.getPort(), Paths.get("stubs/store"));
			serving = true;
		}
	}

	static void idleUntil(BooleanSupplier done) throws InterruptedException {
		// Every 20 ms it drains queued main-looper work, so results posted from background threads
		// get run; it fails after ten seconds.
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("the app did not get there in time");
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}
}
