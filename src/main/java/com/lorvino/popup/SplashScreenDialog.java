/*
 * Shows a non-cancelable, full-screen splash dialog over the given activity, with a vertical
 * gradient behind an inflated layout. The constructor shows it at once. show, dismiss and
 * isShowing check the dialog's state first, so repeated calls do nothing extra.
 */
package com.lorvino.popup;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;

import com.lorvino.common.dialog.TouchDismissDialog;
import com.lorvino.local.R;
import com.lorvino.mportal.BaseApplication;

public class SplashScreenDialog {

    private Activity activity;

    private TouchDismissDialog dialog;

    public SplashScreenDialog(Activity activity) {
        this.activity = activity;

        dialog = new TouchDismissDialog(this.activity, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setCancelable(false);
        FrameLayout rootView = new FrameLayout(this.activity);
        // The factory is asked for a shader when the drawable's size changes, so the gradient
        // spans the current height: blue34 at the top, black 20% of the way down and blue35 at the
        // bottom, clamped outside that range.
        ShapeDrawable.ShaderFactory shaderFactory = new ShapeDrawable.ShaderFactory() {
            @Override
            public Shader resize(int width, int height) {
                LinearGradient linearGradient = new LinearGradient(
                        0, 0, 0, height,
                        new int[]{ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_blue34, null), Color.BLACK, ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_blue35, null)},
                        new float[]{0, 0.2f, 1}, Shader.TileMode.CLAMP);
                return linearGradient;
            }
        };
        // A RectShape gives square corners, and the shader factory supplies the fill.
        PaintDrawable paintDrawable = new PaintDrawable();
        paintDrawable.setShape(new RectShape());
        paintDrawable.setShaderFactory(shaderFactory);
        ViewCompat.setBackground(rootView, paintDrawable);

        LayoutInflater.from(this.activity).inflate(R.layout.old_popup_splash_screen, rootView);

        dialog.showWithLayout(rootView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
    }

    public void dismiss() {
        // The null and showing checks let this be called after the dialog has already closed.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    public void show() {
        if (dialog != null && !dialog.isShowing()) {
            dialog.show();
        }
    }
}
