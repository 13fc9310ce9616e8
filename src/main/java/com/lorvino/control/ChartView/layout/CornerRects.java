/*
 * Converts a rectangle given in fractions of the chart size into pixel coordinates placed inside
 * the content area. It then pulls the edges toward the chosen corner inward so the result clears
 * the bottom and side axis bands.
 */
package com.lorvino.control.ChartView.layout;

import android.graphics.RectF;

import com.lorvino.control.ChartView.MLChart;
import com.lorvino.control.ChartView.render.NormalizedRect;

public class CornerRects {

	public static RectF toRect(NormalizedRect rect, RectF chartRect, RectF contentRect, float bottomAxisHeight, float rightAxisWidth, MLChart.Anchor anchor) {
		float chartContentWidth = chartRect.width();
		float chartContentHeight = chartRect.height();
		float left = contentRect.left + rect.getLeft() * chartContentWidth;
		float top = contentRect.top + rect.getTop() * chartContentHeight;
		// The right and bottom fractions act as a width and a height added to left and top, not as
		// absolute edges: with a chart width of 200, contentRect.left 10, left 0.1 and right 0.5,
		// left becomes 30 and right becomes 130.
		float right = left + rect.getRight() * chartContentWidth;
		float bottom = top + rect.getBottom() * chartContentHeight;
		if (anchor == MLChart.Anchor.BOTTOMRIGHT) {
			right -= rightAxisWidth;
			bottom -= bottomAxisHeight;
		}
		else if (anchor == MLChart.Anchor.BOTTOMLEFT) {
			left += rightAxisWidth;
			bottom -= bottomAxisHeight;
		}
		else if (anchor == MLChart.Anchor.TOPRIGHT) {
			right -= rightAxisWidth;
			top += bottomAxisHeight;
		}
		else if (anchor == MLChart.Anchor.TOPLEFT) {
			left += rightAxisWidth;
			top += bottomAxisHeight;
		}
		return new RectF(left, top, right, bottom);
	}

}
