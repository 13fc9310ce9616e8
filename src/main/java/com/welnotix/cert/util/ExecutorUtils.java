/*
 * Main-thread helpers, plus a background runner. The runner uses ExecutorService once
 * initServiceExecutor has found it declared; otherwise it uses a SerialExecutor that runs tasks
 * one after another on threads it creates.
 */
package com.welnotix.cert.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayDeque;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class ExecutorUtils {
	private static final ThreadFactory threadFactory = new ThreadFactory() {
		private final AtomicInteger threadCounter = new AtomicInteger(1);

		@Override
		public Thread newThread(Runnable r) {
			// Threads are numbered from 1 in creation order.
			return new Thread(r, "TwcaMobileCert #" + threadCounter.getAndIncrement());
		}
	};

	private static final Executor serialExecutor = new SerialExecutor();

	private static final ServiceExecutor serviceExecutor = new ServiceExecutor();
	private static final AtomicBoolean serviceStarted = new AtomicBoolean(false);

	public synchronized static void initServiceExecutor(Context context) {
		// getAndSet makes the check run only once. If the service is not declared, context stays
		// null and the serial executor is used from then on.
		if (!serviceStarted.getAndSet(true)) {
			PackageManager pm = context.getPackageManager();
			Intent intent = new Intent(context, ExecutorService.class);
			List<ResolveInfo> rs = pm.queryIntentServices(intent, 0);
			// Use the service only if it is declared in the manifest
			if (rs.size() > 0) {
				serviceExecutor.context = context;
			}
		}
	}

	public static void runOnMainThread(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	public static boolean isMainThread() {
		return Thread.currentThread() == Looper.getMainLooper().getThread();
	}

	public static void runInBackground(Runnable command) {
		// Chosen on each call, so tasks submitted before initServiceExecutor succeeds go to the
		// serial executor.
		if (serviceExecutor.context != null) {
			serviceExecutor.execute(command);
		} else {
			serialExecutor.execute(command);
		}
	}

	/**
	 * Runs tasks in FIFO order, one at a time. Each task's wrapper calls scheduleNext when it
	 * finishes, so the following task runs on the same thread until the queue is empty.
	 */
	private static class SerialExecutor implements Executor {
		final ArrayDeque<Runnable> tasks = new ArrayDeque<>();
		Runnable activeTask;
		Thread activeThread;

		// Runs the next task on the current worker thread, or starts a new one when called from elsewhere
		protected void scheduleNext() {
			Runnable next = null;
			synchronized (this) {
				activeTask = tasks.poll();
				if (activeTask != null) {
					if (Thread.currentThread() == activeThread) {
						next = activeTask;
					} else {
						(activeThread = threadFactory.newThread(activeTask)).start();
					}
				} else {
					activeThread = null;
				}
			}
			// The chained task runs outside the lock, so execute() never waits for it.
			if (next != null) {
				next.run();
			}
		}

		@Override
		public synchronized void execute(final Runnable command) {
			tasks.offer(new Runnable() {
				@Override
				public void run() {
					try {
						command.run();
					} finally {
						// Clearing activeThread after an interrupt makes scheduleNext start a new
						// thread for the next task instead of reusing the interrupted one.
						if (Thread.currentThread().isInterrupted()) {
							activeThread = null;
						}
						scheduleNext();
					}
				}
			});
			// A null activeTask means nothing is running, so this call starts the chain.
			if (activeTask == null) {
				scheduleNext();
			}
		}
	}

	private static class ServiceExecutor implements Executor {
		private Context context;

		@Override
		public synchronized void execute(Runnable command) {
			if (context == null)
				throw new IllegalStateException("service executor is not initialized");
			ExecutorService.enqueue(command);
			context.startService(new Intent(context, ExecutorService.class));
		}
	}
}
