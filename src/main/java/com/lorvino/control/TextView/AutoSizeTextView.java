/*
 * Text view that shrinks its text in one-pixel steps until the text fits on one line within the
 * available width, and never enlarges it beyond the size it had at construction. setFrame runs the
 * fit each time the view's frame is set, while setText first restores the original size for
 * wrap-content views so that new text is fitted from full size.
 */
package com.lorvino.control.TextView;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;

import com.lorvino.common.CommonUtils;

/**
* AutoSizeTextView class.
* Automatically increases or decreases the size of the text
* based on its container bounds.
*/	
public class AutoSizeTextView extends AppCompatTextView {
	
	/**
	 * Lower bound for shrinking, eight dp converted to pixels.
	 */
	private static final int MIN_TEXT_SIZE_PX = (int) CommonUtils.dpToPx(8.0f);

	private boolean autoSizeEnabled = true;
	/**
	 * Captured once in init from the size set by attributes; the setTextSize calls in this class
	 * never update it.
	 */
	private int defaultTextSize;

	public AutoSizeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	/**
	 * Calculates the text size for the string desc to fit the allowed width.
	 * @param desc - The string for which desired size has to be calculated for
	 * @param widthPixels - Maximum width in pixels
	 * @param textPaint - Initial text paint
	 * @return The text size
	 */
	private int fitTextSize(final CharSequence desc, final int widthPixels, final TextPaint textPaint) {
		final String orighinalText = desc.toString();
		int textSizePx = defaultTextSize;

		final TextPaint tempPaint = new TextPaint(textPaint);
		tempPaint.setTextSize(textSizePx);
		float textWidth = tempPaint.measureText(orighinalText);
		// When the counter drops below the minimum, the loop stops before applying that size, so
		// the paint still holds the minimum. If the starting size is already below the minimum,
		// the loop stops on its first step and the paint keeps the starting size.
		while (textWidth > widthPixels) {
			textSizePx--;
			if (textSizePx < MIN_TEXT_SIZE_PX) {
				break;
			}
			tempPaint.setTextSize(textSizePx);
			textWidth = tempPaint.measureText(orighinalText);
		}
		// Returns the paint's size rather than the counter, because the counter may be one below
		// the minimum after the break.
		return (int) tempPaint.getTextSize();
	}

	private void init(Context context, AttributeSet attrs) {
		defaultTextSize = (int) getTextSize();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		try {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} catch (Exception e) {
			// If the superclass measure throws, the view falls back to the sizes given by the
			// measure specs.
			setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), View.MeasureSpec.getSize(heightMeasureSpec));
		}
	}

	@Override
	protected boolean setFrame(int l, int t, int r, int b) {
		int oldWidth = getRight() - getLeft();
		int oldHeight = getBottom() - getTop();
		int newWidth = r - l;
		int newHeight = b - t;
		boolean result = super.setFrame(l, t, r, b);
		// The fit is skipped for hidden views and for views with zero width.
		if (autoSizeEnabled && getVisibility() == View.VISIBLE && getWidth() > 0) {
			// Compound padding includes drawables as well as padding, so only the width the text
			// can occupy is used.
			int maxWidthPixel = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
			int textSize = fitTextSize(getText(), maxWidthPixel, getPaint());
			// A smaller fitted size is applied; otherwise the original size is restored. The
			// equality checks skip setTextSize when the size is unchanged, because each change to
			// the size requests another layout.
			if (defaultTextSize > textSize) {
				if ((int) getTextSize() != textSize) {
					setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
				}
			}
			else {
				if ((int) getTextSize() != defaultTextSize) {
					setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultTextSize);
				}
			}
		}
		return result;
	}

	@Override
	public void setText(final CharSequence desc, BufferType type) {
		// With no layout params yet, the view is treated as wrap content.
		boolean layoutWrapContent = true;
		ViewGroup.LayoutParams param = getLayoutParams();
		if (param != null) {
			if (param.width == ViewGroup.LayoutParams.WRAP_CONTENT) {
				layoutWrapContent = true;
			}
			else {
				layoutWrapContent = false;
			}
		}
		boolean sizeNotSet = layoutWrapContent;
		// For a fixed-width view the current, possibly shrunk size is kept until the next setFrame
		// refits it.
		if (autoSizeEnabled && sizeNotSet && getVisibility() == View.VISIBLE) {
			if ((int) getTextSize() != defaultTextSize) {
				setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultTextSize);
			}
		}
		super.setText(desc, type);
	}

}
