/*
 * Builds and shows the dialogs used by BlockingDialogs: a non-cancelable progress spinner, a
 * message box, a text box and a two-button choice. All of them take their title and button labels
 * from StringResolver by resource name. The message, text and choice dialogs report closing only
 * through the caller's OnDismissListener, and none closes on an outside touch. Callers run these
 * on the main thread.
 */
package com.welnotix.cert.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.os.Build;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public class DialogUtils {
	/**
	 * Truncates rather than rounds. For example, 24 dp at density 1.33 is 31.92, which becomes 31
	 * px.
	 */
	private static int dpToPx(Context context, int dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density);
	}

	/**
	 * Cancel and outside touch are both off, so the dialog stays up until the caller dismisses the
	 * returned instance.
	 */
	public static ProgressDialog showProgressDialog(Context context) {
		ProgressDialog progressDialog = new ProgressDialog(context);
		progressDialog.setTitle(StringResolver.getString(context, "tmc_dialog_title"));
		progressDialog.setMessage(StringResolver.getString(context, "tmc_dialog_progress_message"));
		progressDialog.setIndeterminate(true);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setCancelable(false);
		progressDialog.show();
		return progressDialog;
	}

	/**
	 * The OK button has no listener, so tapping it only dismisses the dialog, which fires
	 * onDismissListener.
	 */
	public static void showMessageDialog(Context context, String message, OnDismissListener onDismissListener) {
		Dialog dialog = new AlertDialog.Builder(context)
				.setTitle(StringResolver.getString(context, "tmc_dialog_title"))
				.setMessage(message)
				.setPositiveButton(StringResolver.getString(context, "tmc_dialog_button_ok"), null)
				.create();
		dialog.setOnDismissListener(onDismissListener);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	public static void showChoiceDialog(Context context, String otherButton, String message,
			OnClickListener onClickListener, OnDismissListener onDismissListener) {
		final OnClickListener listener;
		// With no click listener, either button simply dismisses the dialog.
		if (null == onClickListener) {
			listener = null;
		} else {
			// The cancel button sits in the positive slot, so the button ids are swapped for the caller
			listener = new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Other ids are ignored. The dialog defines no neutral button.
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							onClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							onClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
							break;
					}
				}
			};
		}
		// The cancel label goes in the positive slot and the caller's otherButton text in the
		// negative slot. The dialog stays cancelable by the back key, which dismisses it without
		// any click.
		Dialog dialog = new AlertDialog.Builder(context)
				.setTitle(StringResolver.getString(context, "tmc_dialog_title"))
				.setMessage(message)
				.setPositiveButton(StringResolver.getString(context, "tmc_dialog_button_cancel"), listener)
				.setNegativeButton(otherButton, listener)
				.create();
		dialog.setOnDismissListener(onDismissListener);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	/**
	 * prompt becomes the dialog message, and text goes in a multi-line TextView placed below it
	 * inside the padded content layout.
	 */
	public static void showTextDialog(Context context, String prompt, String text, OnDismissListener onDismissListener) {
		TextView textView = new TextView(context);
		// The single-argument setTextAppearance exists only from API 23 (M). Older releases need
		// the Context overload.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			textView.setTextAppearance(android.R.style.TextAppearance_Medium);
		} else {
			textView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
		}
		textView.setSingleLine(false);
		textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		textView.setText(text);

		LinearLayout contentLayout = createContentLayout(context);
		contentLayout.addView(textView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		Dialog dialog = new AlertDialog.Builder(context)
				.setTitle(StringResolver.getString(context, "tmc_dialog_title"))
				.setMessage(prompt)
				.setPositiveButton(StringResolver.getString(context, "tmc_dialog_button_ok"), null)
				.setView(contentLayout)
				.create();
		dialog.setOnDismissListener(onDismissListener);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();

	}

	private static LinearLayout createContentLayout(Context context) {
		LinearLayout linearLayout = new LinearLayout(context);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		// Padding is 24 dp on the left, right and bottom and none on top, so the text sits
		// directly under the message.
		linearLayout.setPadding(dpToPx(context, 24), 0, dpToPx(context, 24), dpToPx(context, 24));
		return linearLayout;
	}
}
