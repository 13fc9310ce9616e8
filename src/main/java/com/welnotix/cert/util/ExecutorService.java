/*
 * Runs queued background tasks in a service. ServiceExecutor puts a Runnable into the shared
 * static queue and starts this IntentService, and each delivered intent polls one task and runs it
 * on the service's worker thread.
 */
package com.welnotix.cert.util;

import android.app.IntentService;
import android.content.Intent;

import java.util.ArrayDeque;

public class ExecutorService extends IntentService {
	private static final ArrayDeque<Runnable> pendingTasks = new ArrayDeque<>();

	public ExecutorService() {
		super("TwcaMobileCert");
	}

	public static synchronized void enqueue(Runnable command) {
		pendingTasks.offer(command);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Runnable task;
		synchronized (ExecutorService.class) {
			// The class lock matches the one enqueue holds. A null result, when intents outnumber
			// tasks, is skipped.
			task = pendingTasks.poll();
		}

		if (task != null) {
			task.run();
		}
	}
}
