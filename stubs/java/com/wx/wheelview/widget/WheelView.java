// Stand-in for com.wx.wheelview.widget.WheelView (wheelview library, not served by Maven): a ListView whose rows
// snap so that one row sits in the middle; that row is the selection. Skin.Holo draws two lines around it.
package com.wx.wheelview.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import java.util.List;

import app.ui.list.adapter.ItemListAdapter;

public class WheelView<T> extends ListView {

    public enum Skin {None, Holo}

    private ItemListAdapter<T> wheelAdapter;
    private Skin skin = Skin.None;
    private int selection = 0;
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDivider(null);
        setSelector(new ColorDrawable(Color.TRANSPARENT));
        setVerticalScrollBarEnabled(false);
        setClipToPadding(false);
        linePaint.setColor(0xFF33B5E5);
        linePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE) {
                    snapToCenter();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        setOnItemClickListener((parent, view, position, id) -> setSelection(position));
    }

    public void setWheelAdapter(ItemListAdapter<T> adapter) {
        wheelAdapter = adapter;
        setAdapter(adapter.asListAdapter());
    }

    public void setSkin(Skin skin) {
        this.skin = skin;
        invalidate();
    }

    public void setWheelData(List<T> data) {
        wheelAdapter.setData(data);
        setSelection(0);
    }

    /**
     * Makes position the selection and scrolls it to the middle.
     */
    @Override
    public void setSelection(int position) {
        selection = position;
        super.setSelectionFromTop(position, getPaddingTop());
    }

    /**
     * The item in the middle row, or null when there are no items.
     */
    public T getSelectionItem() {
        if (wheelAdapter == null || selection < 0 || selection >= wheelAdapter.getCount()) {
            return null;
        }
        return wheelAdapter.getItem(selection);
    }

    private int itemHeight() {
        View first = getChildAt(0);
        return first == null ? 0 : first.getHeight();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        int h = itemHeight();
        if (h > 0) {
            // room above the first and below the last row, so each can reach the middle
            int pad = (getHeight() - h) / 2;
            if (pad != getPaddingTop()) {
                setPadding(getPaddingLeft(), pad, getPaddingRight(), pad);
                super.setSelectionFromTop(selection, pad);
            }
        }
    }

    private void snapToCenter() {
        int center = getHeight() / 2;
        int best = -1;
        int bestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int d = Math.abs((child.getTop() + child.getBottom()) / 2 - center);
            if (d < bestDistance) {
                bestDistance = d;
                best = getFirstVisiblePosition() + i;
            }
        }
        if (best >= 0) {
            setSelection(best);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        int h = itemHeight();
        if (skin == Skin.Holo && h > 0) {
            float top = (getHeight() - h) / 2f;
            canvas.drawLine(0, top, getWidth(), top, linePaint);
            canvas.drawLine(0, top + h, getWidth(), top + h, linePaint);
        }
    }
}
