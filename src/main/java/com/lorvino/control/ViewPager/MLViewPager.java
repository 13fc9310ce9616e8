/*
 * View pager whose swipe paging is off until setScrollable(true) is called. The flag only gates
 * the two touch methods, so page changes made from code still run. setScrollDuration uses
 * reflection to swap in a scroller that replaces any requested duration with one fixed value.
 */
package com.lorvino.control.ViewPager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Scroller;

import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

public class MLViewPager extends ViewPager {

    /**
     * Defaults to false, so a new pager ignores swipes.
     */
    private boolean scrollable = false;

	public MLViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
	}

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if(scrollable){
            return super.onInterceptTouchEvent(event);
        }else{
            // Returning false in both touch methods means the pager neither intercepts nor
            // consumes touches, which leaves them to other views.
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(scrollable){
            return super.onTouchEvent(event);
        }else{
            return false;
        }
    }

    class DurationScroller extends Scroller {
		/**
		 * In milliseconds, 1000 unless setDuration changes it.
		 */
		private int duration = 1000;

		public DurationScroller(Context context) {
			super(context);
		}
		public void attachTo(ViewPager viewPager) {
			try {
				// Swaps in this scroller through the ViewPager field "mScroller". If that fails, the
				// exception is only printed and the pager keeps its current scroller.
				Field field = ViewPager.class.getDeclaredField("mScroller");
				field.setAccessible(true);
				field.set(viewPager, this); //IllegalAccessException
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		public void setDuration(int duration) {
			this.duration = duration;
		}
		@Override
		public void startScroll(int startX, int startY, int dx, int dy, int duration) {
			// The caller's duration is ignored, so each page scroll takes the stored duration.
			super.startScroll(startX, startY, dx, dy, this.duration);
		}
		@Override
		public void startScroll(int startX, int startY, int dx, int dy) {
			super.startScroll(startX, startY, dx, dy, duration);
		}
	}

	public void setScrollDuration(int duration) {
		// Each call creates and installs a new scroller.
		DurationScroller scroller = new DurationScroller(getContext());
		scroller.setDuration(duration);
		scroller.attachTo(this);
	}

    public void setScrollable(boolean scrollable){
	    this.scrollable = scrollable;
    }
}
