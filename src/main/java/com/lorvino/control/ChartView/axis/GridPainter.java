/*
 * Paints one chart axis onto a Canvas through the draw hooks inherited from ChartSeries: grid
 * segments from the label list in data, optional edge lines on the right and left of the host's
 * plot rectangle, and, for the series whose index is 0, boxed text labels above or below the plot.
 * Each hook resets the shared Paint before setting it up, so colour, stroke and path effect from
 * an earlier hook never carry over.
 */
package com.lorvino.control.ChartView.axis;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.lorvino.control.ChartView.MLChart;

import java.math.BigDecimal;

public class GridPainter extends ChartSeries {

	/**
	 * Draws one straight segment per visible label, from its (left, top) to its (right, bottom)
	 * corner, in gridColor; nothing is drawn while visible is false or data is null.
	 */
	@Override
	public void drawBackground(Canvas canvas, Paint brush) {

		if (this.visible) {
			brush.reset();
			brush.setColor(this.gridColor);
			brush.setStyle(Paint.Style.STROKE);
			brush.setStrokeWidth(this.borderWidth);
			brush.setAntiAlias(true);
			if (enabled) {
				// Intervals of 5 on and 5 off with a phase of 5 give an evenly dashed line; when
				// enabled is false the reset leaves it solid.
				float strip = 5.0f;
				DashPathEffect effect = new DashPathEffect(new float[] { strip,
						strip, strip, strip }, strip);
				brush.setPathEffect(effect);
			}

			Path line = null;
			if (this.data != null) {
				for (AxisLabel e : this.data) {
					if (e.isVisible()) {
						line = new Path();
						line.moveTo(e.getLeft(), e.getTop());
						line.lineTo(e.getRight(), e.getBottom());
						canvas.drawPath(line, brush);
					}
				}
			}
		}
	}

	/**
	 * Draws a vertical line down the right edge of the plot rectangle in the passed edge colour,
	 * only while hidden is true.
	 */
	@Override
	public void drawLines(Canvas canvas, Paint brush, int edgeColor) {
		if (hidden) {
			RectF plotArea = host.getPlotRect();
			brush.reset();
			brush.setColor(edgeColor);
			brush.setStyle(Paint.Style.STROKE);
			brush.setStrokeWidth(this.strokeWidth);
			brush.setAntiAlias(true);
			Path line = new Path();
			line.moveTo(plotArea.right, plotArea.top);
			line.lineTo(plotArea.right, plotArea.bottom);
			canvas.drawPath(line, brush);
		}
	}

	/**
	 * Mirrors drawLines on the left edge, gated by locked.
	 */
	@Override
	public void drawData(Canvas canvas, Paint brush, int edgeColor) {
		if (locked) {
			RectF plotArea = host.getPlotRect();
			brush.reset();
			brush.setColor(edgeColor);
			brush.setStyle(Paint.Style.STROKE);
			brush.setStrokeWidth(this.strokeWidth);
			brush.setAntiAlias(true);
			Path line = new Path();
			line.moveTo(plotArea.left, plotArea.top);
			line.lineTo(plotArea.left, plotArea.bottom);
			canvas.drawPath(line, brush);
		}
	}

	@Override
	public void drawForeground(Canvas canvas, Paint brush) {

		/* draw axis label */
		if (index==0) {
			RectF plotArea = host.getPlotRect();

			MLChart.Anchor anchor = host.getLegendPosition();
			brush.reset();
			brush.setAntiAlias(true);
			brush.setTextSize(this.textSize);
			brush.setStyle(Paint.Style.FILL_AND_STROKE);

			Paint.FontMetrics metrics = brush.getFontMetrics();
			String text = null;
			BigDecimal bottom = null;

			// Labels centre on a line half the host's label offset below the plot when the legend
			// is anchored at the bottom, otherwise that far above it.
			if (anchor == MLChart.Anchor.BOTTOMLEFT
					|| anchor == MLChart.Anchor.BOTTOMRIGHT) {
				BigDecimal size = new BigDecimal(String.valueOf(plotArea.bottom));
				BigDecimal offset = new BigDecimal(String.valueOf(host.getLabelOffset() / 2.0f));
				bottom = size.add(offset);
			} else {
				BigDecimal size = new BigDecimal(String.valueOf(plotArea.top));
				BigDecimal offset = new BigDecimal(String.valueOf(host.getLabelOffset() / 2.0f));
				bottom = size.subtract(offset);
			}
			// Font top is negative, so subtracting half of bottom and half of top centres the
			// glyphs on that line: with top -30 and bottom 8 the baseline sits 11 below it.
			BigDecimal txtBottom = bottom
					.subtract(new BigDecimal(String.valueOf(metrics.bottom / 2)))
					.subtract(new BigDecimal(String.valueOf(metrics.top / 2)));
			float strBottom = txtBottom.floatValue();

			if(data!=null){
				// boundary holds the right edge of the last label drawn; a label whose left edge
				// is not past it is skipped, so with 40-wide labels centred at 100 and 120 the
				// second (left 100, boundary 120) is dropped.
				float boundary = -1000;
				for(AxisLabel e : this.data){
					text = e.getText();
					float wrapWidth = brush.measureText(text);
					float wrapLeft = e.getLeft() - wrapWidth / 2;
					if (editable) {
						if (wrapLeft < host.getPlotRect().left)
							wrapLeft = host.getPlotRect().left;
						if (wrapLeft + wrapWidth > host.getPlotRect().right)
							wrapLeft = host.getPlotRect().right - wrapWidth;
					}
					if (wrapLeft > boundary) {
						if (e.isMajor()) {
							float wrapRight = wrapLeft + wrapWidth;
							boundary = wrapRight;
							brush.setColor(this.dashOffset);

							// A box one text size tall is filled in the colour held in dashOffset
							// behind the text, which is then drawn in color.
							BigDecimal wrapTop = bottom.subtract(new BigDecimal(String.valueOf(textSize / 2.0f)));
							BigDecimal wrapBottom = bottom.add(new BigDecimal(String.valueOf(textSize / 2.0f)));
							canvas.drawRect(new RectF(wrapLeft, wrapTop.floatValue(),
									wrapRight, wrapBottom.floatValue()), brush);
							brush.setColor(this.color);
							canvas.drawText(e.getText(), wrapLeft, strBottom, brush);
						}
					}
				}
			}
		}
	}

	@Override
	public void drawOverlay(Canvas canvas, Paint brush) {
	}
}
