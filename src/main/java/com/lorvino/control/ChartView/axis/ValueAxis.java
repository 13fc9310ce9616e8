/*
 * Draws one value axis in separate passes: grid lines at the visible labels, bottom and top border
 * lines across the plot, the major label texts and a title. Each pass returns at once unless its
 * own field (visible, hidden, locked, index 0, selected) allows it. Every pass resets the shared
 * Paint first and takes its positions from the host's plot rectangle and legend anchor, so no
 * paint state carries over from one pass to the next.
 */
package com.lorvino.control.ChartView.axis;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.lorvino.common.CommonUtils;
import com.lorvino.control.ChartView.MLChart;

import java.math.BigDecimal;
import java.util.List;

public class ValueAxis extends ChartSeries {

    @Override
    public void drawBackground(Canvas canvas, Paint paint) {

        if (!visible)
            return;

        RectF plotArea = host.getPlotRect();

        paint.reset();
        paint.setColor(gridColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(borderWidth);
        paint.setAntiAlias(true);

        // When enabled, grid lines are dashed, 5 pixels on and 5 off with a phase of 5; otherwise
        // they stay solid.
        if (enabled) {
            float[] intervals = new float[] {5.0f, 5.0f, 5.0f, 5.0f};
            float phase = 5;
            DashPathEffect dashPathEffect = new DashPathEffect(intervals, phase);
            paint.setPathEffect(dashPathEffect);
        }

        if (null != data)
        {
            Path path;
            for (AxisLabel label : data) {
                if (!label.isVisible())
                    continue;

                // Lines within 1 pixel of the plot's top or bottom edge are skipped so they do not
                // lie on the border; with plotArea.top 10, a label at 10.5 gives 0.5 and is
                // skipped.
                if (label.getTop() - plotArea.top > 1 && plotArea.bottom - label.getTop() > 1) {
                    path = new Path();
                    path.moveTo(label.getLeft(), label.getTop());
                    // The segment goes from the label's left-top corner to its right-bottom
                    // corner, so it is level only when the label's top equals its bottom.
                    path.lineTo(label.getRight(), label.getBottom());
                    canvas.drawPath(path, paint);
                }
            }
        }

    }

    @Override
    public void drawLines(Canvas canvas, Paint paint, int lineColor) {
        // The bottom border along plotArea.bottom is drawn only when hidden is true, and it uses
        // strokeWidth rather than borderWidth.
        if (!hidden)
            return;

        RectF plotArea = host.getPlotRect();

        paint.reset();
        paint.setColor(lineColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setAntiAlias(true);

        Path path;

        path = new Path();

        path.moveTo(plotArea.left, plotArea.bottom);
        path.lineTo(plotArea.right, plotArea.bottom);
        canvas.drawPath(path, paint);

    }

    @Override
    public void drawData(Canvas canvas, Paint paint, int lineColor) {
        // The top border along plotArea.top is drawn only when locked is true.
        if (!locked)
            return;

        RectF plotArea = host.getPlotRect();

        paint.reset();
        paint.setColor(lineColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setAntiAlias(true);

        Path path;

        path = new Path();

        path.moveTo(plotArea.left, plotArea.top);
        path.lineTo(plotArea.right, plotArea.top);
        canvas.drawPath(path, paint);

    }

    @Override
    public void drawForeground(Canvas canvas, Paint paint)
    {

        if (index != 0)
            return;

        RectF plotArea = host.getPlotRect();
        MLChart.Anchor anchor = host.getLegendPosition();

        paint.reset();
        paint.setAntiAlias(true);
        paint.setColor(color);
        paint.setTextSize(textSize);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);

        Paint.FontMetrics fontMetrics = paint.getFontMetrics();

        if (data != null) {
            for (AxisLabel label : data) {
                // NaN and infinite positions are skipped because new BigDecimal cannot parse their
                // string forms.
                if (Float.isNaN(label.getTop()) || Float.isInfinite(label.getTop()))
                    continue;
                // Vertically center the text on the label position
                BigDecimal decimal = new BigDecimal(String.valueOf(label.getTop())).subtract(new BigDecimal(String.valueOf(fontMetrics.bottom / 2f))).subtract(new BigDecimal(String.valueOf(fontMetrics.top / 2f)));
                // The baseline is the label position minus half of (fontMetrics.top +
                // fontMetrics.bottom). Because top is negative, top −20 and bottom 5 put the
                // baseline 7.5 below the position, which places the middle of the glyphs on it.
                float topY = decimal.floatValue();

                // When editable, the baseline is kept inside the plot. If the text top (baseline −
                // textSize) would sit above plotArea.top, the baseline becomes plotArea.top +
                // textSize, so with top 0 and size 24 a baseline of 10 turns into 24. A baseline
                // below plotArea.bottom is set to the bottom.
                if (this.editable) {
                    if (decimal.subtract(new BigDecimal(String.valueOf(this.textSize))).floatValue() < plotArea.top) {
                        topY = new BigDecimal(String.valueOf(plotArea.top)).add(new BigDecimal(String.valueOf(this.textSize))).floatValue();
                    }
                    if (topY > plotArea.bottom) {
                        topY = plotArea.bottom;
                    }
                }

                // Minor labels are skipped only after their position is worked out, so only major
                // labels print text.
                if (!label.isMajor())
                    continue;

                // With the host enabled, text is centred in a labelWidth band outside the plot.
                // With right 300, labelWidth 60 and text 20 wide, x is 320 and the text spans
                // 320–340. On the left side the text centre is left − labelWidth/2.
                if (host.isEnabled()) {
                    if (anchor == MLChart.Anchor.TOPRIGHT) {
                        canvas.drawText(label.getText(), plotArea.right + (this.host.getLabelWidth() - paint.measureText(label.getText())) / 2 , topY, paint);
                    } else if (anchor == MLChart.Anchor.BOTTOMRIGHT) {
                        canvas.drawText(label.getText(), plotArea.right + (this.host.getLabelWidth() - paint.measureText(label.getText())) / 2, topY, paint);
                    } else if (anchor == MLChart.Anchor.TOPLEFT) {
                        canvas.drawText(label.getText(), plotArea.left - (this.host.getLabelWidth() + paint.measureText(label.getText())) / 2 , topY, paint);
                    } else if (anchor == MLChart.Anchor.BOTTOMLEFT) {
                        canvas.drawText(label.getText(), plotArea.left - (this.host.getLabelWidth() + paint.measureText(label.getText())) / 2, topY, paint);
                    }
                } else {
                    // Otherwise the text sits inside the plot: right anchors centre it at right −
                    // labelWidth/2, and left anchors start it at left + labelWidth/6. Anchors
                    // other than these four draw nothing.
                    if (anchor == MLChart.Anchor.TOPRIGHT) {
                        canvas.drawText(label.getText(), plotArea.right - this.host.getLabelWidth() / 2 - paint.measureText(label.getText()) / 2 , topY, paint);
                    } else if (anchor == MLChart.Anchor.BOTTOMRIGHT) {
                        canvas.drawText(label.getText(), plotArea.right - this.host.getLabelWidth()/ 2 - paint.measureText(label.getText()) / 2, topY, paint);
                    } else if (anchor == MLChart.Anchor.TOPLEFT) {
                        canvas.drawText(label.getText(), plotArea.left + this.host.getLabelWidth() / 6, topY, paint);
                    } else if (anchor == MLChart.Anchor.BOTTOMLEFT) {
                        canvas.drawText(label.getText(), plotArea.left + this.host.getLabelWidth() / 6, topY, paint);
                    }
                }
            }
        }


    }

    @Override
    public void drawOverlay(Canvas canvas, Paint paint) {

        if (!selected)
            return;

        RectF plotArea = host.getPlotRect();
        MLChart.Anchor anchor = host.getLegendPosition();

        paint.reset();
        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);
        paint.setTextSize(textSize);

        // This local textSize shadows the field. It fits the title into 90% of the label width and
        // replaces the size set just above.
        float textSize = CommonUtils.fitTextSize(title, host.getLabelWidth() * 9 / 10F);
        paint.setTextSize(textSize);

        // The title baseline is one fitted text height below plotArea.top. The title is centred in
        // the label band to the right of the plot for right anchors and to the left of it for
        // every other anchor.
        if (anchor == MLChart.Anchor.TOPRIGHT || anchor == MLChart.Anchor.BOTTOMRIGHT)
            canvas.drawText(title, plotArea.right + (this.host.getLabelWidth() - paint.measureText(title)) / 2f, plotArea.top + textSize, paint);
        else
            canvas.drawText(title, plotArea.left - (this.host.getLabelWidth() + paint.measureText(title)) / 2f, plotArea.top + textSize, paint);

    }

}
