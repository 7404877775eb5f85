package com.ZalmeBex;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Plays Android's part for the app's services under Robolectric, which records the services an
 * app starts but does not run them. Each started intent goes to its service's onStartCommand on
 * the main thread; the service is created on first use and kept while it runs, an IntentService
 * handles the intent on its own worker thread, and a service that stopped itself is destroyed
 * once all is quiet. AsyncTasks run on one background thread that settle waits for. A new runner
 * is a new process for LocalBroadcastManager.
 */
final class ServiceRunner {

	private final Map<String, ServiceController<? extends Service>> running = new LinkedHashMap<>();
	private final ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
	/**
	 * A single thread runs the tasks in the order they were queued, so an empty task submitted
	 * later finishes only after all of them.
	 */
	private final ExecutorService asyncTasks = Executors.newSingleThreadExecutor();
	private final AtomicInteger asyncTaskCount = new AtomicInteger();
	private int startId;

	ServiceRunner() {
		// Clearing the singleton gives a fresh instance, with no receivers left from earlier
		// tests.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			// The count lets settle tell whether new tasks were queued while it waited.
			asyncTaskCount.incrementAndGet();
			asyncTasks.execute(task);
		});
	}

	/** The running instance of a service, created if none runs (as binding to it does). */
	<T extends Service> T service(Class<T> type) {
		// Keyed by class name, so there is at most one instance per service class.
		ServiceController<? extends Service> controller = running.get(type.getName());
		if (controller == null) {
			controller = Robolectric.buildService(type).create();
			running.put(type.getName(), controller);
		}
		return type.cast(controller.get());
	}

	/** Hands each intent started so far to its service's onStartCommand. */
	void deliver() {
		for (Intent intent; (intent = application.getNextStartedService()) != null; ) {
			try {
				// An intent with no explicit component throws NullPointerException here.
				Class<? extends Service> type = Class.forName(intent.getComponent().getClassName())
						.asSubclass(Service.class);
				// One counter serves every service, so ids rise across services, starting at 1.
				service(type).onStartCommand(intent, 0, ++startId);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/**
	 * Runs until nothing is left to do: delivers started intents, waits for every IntentService's
	 * worker and the AsyncTasks, lets the main looper deliver broadcasts, and destroys the services
	 * that stopped themselves.
	 */
	void settle() {
		int awaited;
		do {
			deliver();
			for (ServiceController<? extends Service> controller : running.values()) {
				if (controller.get() instanceof IntentService) {
					// This reads the IntentService's private looper by field name; idling it
					// handles the intents already queued on the worker.
					Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
					shadowOf(worker).idle();
				}
			}
			// The count is taken before the barrier, so a task queued after that point makes the
			// loop run again.
			awaited = asyncTaskCount.get();
			try {
				asyncTasks.submit(() -> { }).get();
			} catch (InterruptedException | ExecutionException e) {
				throw new IllegalStateException(e);
			}
			// The main looper goes last, so broadcasts sent from the worker or from tasks get
			// delivered.
			shadowOf(Looper.getMainLooper()).idle();
		} while (application.peekNextStartedService() != null || asyncTaskCount.get() != awaited || destroyStopped());
	}

	/** Destroys a running service, as Android does when the process ends. */
	void destroy(Class<? extends Service> type) {
		ServiceController<? extends Service> controller = running.remove(type.getName());
		if (controller != null) {
			controller.destroy();
		}
	}

	private boolean destroyStopped() {
		boolean destroyed = false;
		for (Iterator<ServiceController<? extends Service>> it = running.values().iterator(); it.hasNext(); ) {
			ServiceController<? extends Service> controller = it.next();
			if (shadowOf(controller.get()).isStoppedBySelf()) {
				it.remove();
				controller.destroy();
				destroyed = true;
			}
		}
		return destroyed;
	}

	/** Records each local broadcast of these actions, in the order they arrive. */
	static List<Intent> record(String... actions) {
		List<Intent> received = new ArrayList<>();
		IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction(action);
		}
		// A filter matches only intents whose categories it lists, so this lets intents that carry
		// CATEGORY_DEFAULT through.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		Context context = RuntimeEnvironment.getApplication();
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
		return received;
	}
}
