/*
 * Tests create a Host, use service to reach a specific instance, and call run after each action.
 * run loops until no started intent remains, because a service may start others or post more work.
 */
package com.cyderel.liwhdi;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the system's part under Robolectric: each service intent the app starts runs through one
 * instance of its service, an IntentService's worker is run until idle, and broadcasts are
 * delivered on the main looper. Async tasks run in line.
 */
final class Host {
	/**
	 * Controllers are keyed by class name, so repeated starts of one service reach the same
	 * created instance, which service() also returns.
	 */
	private final HashMap<String, ServiceController<? extends Service>> services = new HashMap<>();
	/**
	 * The id is incremented before each start, so start ids begin at 1.
	 */
	private int startId = 0;

	Host() {
		// Async tasks execute on the calling thread, so their background work finishes within the
		// call that runs them.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	private ServiceController<? extends Service> controller(Class<? extends Service> type) {
		return this.services.computeIfAbsent(type.getName(), name -> Robolectric.buildService(type).create());
	}

	<T extends Service> T service(Class<T> type) {
		return type.cast(this.controller(type).get());
	}

	Host run() throws Exception {
		while (true) {
			// The main looper is idled first, so broadcasts and posted work that may start more
			// services get handled.
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			if (intent == null) {
				return this;
			}
			ServiceController<? extends Service> controller = this.controller(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
			controller.withIntent(intent).startCommand(0, ++this.startId);
			if (controller.get() instanceof IntentService) {
				// An IntentService handles intents on its own looper, read by reflection from
				// mServiceLooper; idling that looper runs the queued intent now.
				shadowOf((Looper) ReflectionHelpers.getField(controller.get(), "mServiceLooper")).idle();
			}
		}
	}

	/**
	 * A loopback HTTP server on a free port that answers every path with the given status, type and
	 * body, counting the requests in hits; stopped by stop(0).
	 */
	static HttpServer serve(int status, String type, byte[] body, AtomicInteger hits) throws IOException {
		// Port 0 asks the system for a free port, which url reads back.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			hits.incrementAndGet();
			exchange.getResponseHeaders().set("Content-Type", type);
			// The body length is sent as the content length before the body is written.
			exchange.sendResponseHeaders(status, body.length);
			// Closing the body stream ends the exchange.
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}

	static String url(HttpServer server, String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}
}
