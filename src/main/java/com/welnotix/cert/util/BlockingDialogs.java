/*
 * Lets a background thread show a dialog and wait for it. Each method posts a DialogUtils call to
 * the main thread through ExecutorUtils.runOnMainThread, then blocks on a one-count CountDownLatch
 * that the main-thread side releases. The small holder classes carry the created dialog or the
 * user's choice back to the waiting thread, which reads them only after the latch opens. The
 * message and confirm variants refuse to run on the main thread, because waiting there would block
 * the thread that has to show and dismiss the dialog.
 */
package com.welnotix.cert.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;

import java.util.concurrent.CountDownLatch;

public class BlockingDialogs {
	private static class Flag {
		boolean confirmed = false;
	}

	private static class DialogHolder {
		Dialog dialog;
	}

	public static class MainThreadException extends RuntimeException {
	}

	/**
	 * On the main thread the dialog is shown directly. Elsewhere the caller blocks until the
	 * posted task has run, and the finally block releases the latch even if showing fails.
	 */
	public static Dialog showProgressDialogSync(final Context context) throws InterruptedException {
		if (ExecutorUtils.isMainThread()) {
			return DialogUtils.showProgressDialog(context);
		} else {
			final CountDownLatch latch = new CountDownLatch(1);
			final DialogHolder holder = new DialogHolder();
			ExecutorUtils.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					try {
						holder.dialog = DialogUtils.showProgressDialog(context);
					} finally {
						latch.countDown();
					}
				}
			});
			latch.await();
			// A null dialog here means showProgressDialog threw on the main thread, so the caller
			// gets an exception rather than null.
			if (holder.dialog == null) throw new RuntimeException("Fail to show dialog");
			return holder.dialog;
		}
	}

	public static void showMessageDialogSync(final Context context, final String prompt, final String text) throws InterruptedException {
		// Waits until the user dismisses the dialog, not just until it is shown. A null text gives
		// a plain message dialog with prompt as its message.
		if (ExecutorUtils.isMainThread()) throw new MainThreadException();
		final CountDownLatch latch = new CountDownLatch(1);

		ExecutorUtils.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				OnDismissListener onDismissListener = new OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						latch.countDown();
					}
				};
				try {
					if (text == null) {
						DialogUtils.showMessageDialog(context, prompt, onDismissListener);
					} else {
						DialogUtils.showTextDialog(context, prompt, text, onDismissListener);
					}
				} catch (Throwable e) {
					// Releasing the latch before rethrowing keeps the waiting thread from blocking
					// forever when the dialog cannot be built.
					latch.countDown();
					throw e;
				}
			}
		});
		latch.await();
	}

	public static boolean confirmDialogSync(final Context context, final String cancelText, final String message) throws InterruptedException {
		if (ExecutorUtils.isMainThread()) throw new MainThreadException();
		final CountDownLatch latch = new CountDownLatch(1);
		final Flag flag = new Flag();
		ExecutorUtils.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				try {
					DialogUtils.showChoiceDialog(context, cancelText, message, new OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// showChoiceDialog swaps the button ids, so BUTTON_POSITIVE here is
							// the caller's confirm button. Any other button, or a dismissal
							// without a click, leaves confirmed false.
							if (which == DialogInterface.BUTTON_POSITIVE) {
								flag.confirmed = true;
							}
						}
					}, new OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							latch.countDown();
						}
					});
				} catch (Throwable e) {
					latch.countDown();
					throw e;
				}
			}
		});
		latch.await();
		return flag.confirmed;
	}
}
