/*
 * Base for popups that build and display themselves in the constructor. It creates a
 * TouchDismissDialog on the application's current activity with a transparent window background.
 * It inflates the subclass layout into a FrameLayout, passes it to bindView, and hands it to
 * showWithLayout. Dismissal is passed on to the subclass through onDialogDismissed.
 */
package com.lorvino.popup;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;

import com.lorvino.common.dialog.TouchDismissDialog;
import com.lorvino.local.R;
import com.lorvino.mportal.BaseApplication;

public abstract class BaseDialog
{
	protected Context context;
	private TouchDismissDialog dialog;

	public BaseDialog()
	{
		context = BaseApplication.getInstance().getCurrentActivity();
		dialog = new TouchDismissDialog(BaseApplication.getInstance().getCurrentActivity(),
			R.style.Theme_AppCompat_Light_NoActionBar
		);

		Window window = dialog.getWindow();
		if (window != null)
		{
			window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}

		FrameLayout rView = new FrameLayout(context);
		// getLayoutId and bindView run inside this constructor, before any subclass field
		// initializers or subclass constructor body, so their implementations must not depend on
		// subclass fields.
		bindView(LayoutInflater.from(context).inflate(getLayoutId(), rView));
		dialog.disableOutsideDismiss();
		dialog.showWithLayout(rView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT), Gravity.CENTER_HORIZONTAL);
		// Registered after showWithLayout; every dismiss, whether through dismiss() or
		// dismissDialog(), reaches onDialogDismissed.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				onDialogDismissed(dialog);
			}
		});
	}

	protected abstract int getLayoutId();

	protected abstract void bindView(View view);

	public final void dismiss()
	{
		dismissDialog();
	}

	protected abstract void onDialogDismissed(DialogInterface dialog);

	protected final void dismissDialog()
	{
		dialog.dismiss();
	}

	public boolean isShowing()
	{
		return dialog.isShowing();
	}

	public void setDismissCallback(DismissCallback listener)
	{
		this.listener = listener;
	}

	protected final void show()
	{
		dialog.show();
	}

	protected DismissCallback listener;

	public interface DismissCallback
	{
		void onDismiss(DialogInterface dialog);
	}
}
