/*
 * Dialog that dismisses itself when a touch lands outside its window's decor view, unless
 * disableOutsideDismiss was called. While outside dismissal is on, showWithLayout must run before
 * any touch, because it records the decor view the hit test uses. Callers can set the public
 * callback field to a Listener that receives a value of type T.
 */
package com.lorvino.common.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

public class TouchDismissDialog<T> extends Dialog{

	private boolean touchDisabled = false;
	private View decorView;

	public TouchDismissDialog(Context context, int theme) {
		super(context, theme);
	}

	/**
	 * Moves the layout margins into the window position. leftMargin and topMargin become the
	 * window's x and y offsets relative to gravity, and the size is copied to the window. The
	 * margins are then zeroed so they are not applied a second time inside the window.
	 */
	public void showWithLayout(View v, FrameLayout.LayoutParams param, int gravity){
		 super.setContentView(v, param);
		 decorView = getWindow().getDecorView();
		 WindowManager.LayoutParams wlp = getWindow().getAttributes();
		 wlp.gravity = gravity;
		 wlp.x = param.leftMargin;
		 wlp.y = param.topMargin;
		 wlp.width = param.width;
		 wlp.height = param.height;
		 getWindow().setAttributes(wlp);
		 param.setMargins(0, 0, 0, 0);
		 v.setLayoutParams(param);
	}
	
	public void disableOutsideDismiss() {
		touchDisabled = true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = false;
		if (touchDisabled) {
			result = super.onTouchEvent(event);
		} else {
			Rect r = new Rect();
			decorView.getHitRect(r);
			// A touch outside the decor view's hit rect dismisses the dialog and consumes the
			// event.
			if (r.contains((int)event.getX(), (int)event.getY())) {
				result = super.onTouchEvent(event);
			}else{
				dismiss();
				return true;
			}
		}
		return result;
	}
	
	public Listener<T> callback;

	public interface Listener<T>{
		public void onValue(T val);
	}
}
