// Stand-in for the viewbadger BadgeView (com.readystatesoftware.viewbadger.BadgeView, not served by Maven), one
// class for the names the code uses for it (obfuscated c.c.a.a_2, app.widget.badge, ui.badge.view): a TextView
// laid over a target view (or a TabWidget's tab) in a FrameLayout, hidden until show().
package app.widget.badge;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TabWidget;
import android.widget.TextView;

public class BadgeView extends TextView {
    public static final int POSITION_TOP_LEFT = 1;
    public static final int POSITION_TOP_RIGHT = 2;
    public static final int POSITION_BOTTOM_LEFT = 3;
    public static final int POSITION_BOTTOM_RIGHT = 4;
    public static final int POSITION_CENTER = 5;

    private View target;
    private int badgePosition = POSITION_TOP_RIGHT;
    private int badgeMarginH;
    private int badgeMarginV;

    public BadgeView(Context context, View target) {
        super(context);
        init(target);
        applyTo(target);
    }

    public BadgeView(Context context, TabWidget tabWidget, int index) {
        super(context);
        init(tabWidget.getChildTabViewAt(index));
        FrameLayout container = new FrameLayout(context);
        ((ViewGroup) target).addView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setVisibility(View.GONE);
        container.addView(this);
    }

    private void init(View target) {
        this.target = target;
        badgeMarginH = dipToPixels(5);
        badgeMarginV = badgeMarginH;
        setTypeface(Typeface.DEFAULT_BOLD);
        int padding = dipToPixels(5);
        setPadding(padding, 0, padding, 0);
        setTextColor(Color.WHITE);
    }

    /** Puts the target and this badge into one FrameLayout that takes the target's place. */
    private void applyTo(View target) {
        ViewGroup.LayoutParams lp = target.getLayoutParams();
        ViewParent parent = target.getParent();
        FrameLayout container = new FrameLayout(getContext());
        ViewGroup group = (ViewGroup) parent;
        int index = group.indexOfChild(target);
        group.removeView(target);
        group.addView(container, index, lp);
        container.addView(target);
        setVisibility(View.GONE);
        container.addView(this);
        group.invalidate();
    }

    public void show() {
        if (getBackground() == null) {
            int r = dipToPixels(8);
            float[] outerR = new float[]{r, r, r, r, r, r, r, r};
            ShapeDrawable drawable = new ShapeDrawable(new RoundRectShape(outerR, null, null));
            drawable.getPaint().setColor(Color.parseColor("#CCFF0000"));
            setBackground(drawable);
        }
        applyLayoutParams();
        // This stub keeps no shown flag, so isShown() here is View's own visibility check; the
        // viewbadger class records one in show() and returns it from isShown().
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }

    private void applyLayoutParams() {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        switch (badgePosition) {
            case POSITION_TOP_LEFT:
                lp.gravity = Gravity.LEFT | Gravity.TOP;
                lp.setMargins(badgeMarginH, badgeMarginV, 0, 0);
                break;
            case POSITION_BOTTOM_LEFT:
                lp.gravity = Gravity.LEFT | Gravity.BOTTOM;
                lp.setMargins(badgeMarginH, 0, 0, badgeMarginV);
                break;
            case POSITION_BOTTOM_RIGHT:
                lp.gravity = Gravity.RIGHT | Gravity.BOTTOM;
                lp.setMargins(0, 0, badgeMarginH, badgeMarginV);
                break;
            case POSITION_CENTER:
                lp.gravity = Gravity.CENTER;
                break;
            case POSITION_TOP_RIGHT:
            default:
                lp.gravity = Gravity.RIGHT | Gravity.TOP;
                lp.setMargins(0, badgeMarginV, badgeMarginH, 0);
                break;
        }
        setLayoutParams(lp);
    }

    public void setBadgePosition(int layoutPosition) {
        this.badgePosition = layoutPosition;
    }

    public void setBadgeMargin(int horizontal, int vertical) {
        this.badgeMarginH = horizontal;
        this.badgeMarginV = vertical;
    }

    private int dipToPixels(int dip) {
        // Rounds half up, so 5 dip at density 1.5 gives 8; the viewbadger class truncates the
        // TypedValue.applyDimension result, which gives 7.
        return (int) (dip * getResources().getDisplayMetrics().density + 0.5f);
    }
}
