/*
 * Draws the series' closing prices as a polyline with a dot at each record, and fills the region
 * between that line and the plot bottom, all clipped to the plot rectangle. The fill is either a
 * vertical gradient from the highest point down or a flat translucent tint of the host's line
 * color.
 */
package com.lorvino.control.ChartView.render;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Shader;

import com.lorvino.control.ChartView.ChartRecord;
import com.lorvino.control.ChartView.axis.ChartLayout;

import java.util.List;

class AreaIndicator extends SeriesRenderer {

    public AreaIndicator() {}

    @Override
    public IndicatorHost.IndicatorType getType() {
        return IndicatorHost.IndicatorType.AREA;
    }

    @Override
    public void drawSeries(Canvas canvas, Paint paint, Point ptCursor) {
        List<ChartRecord> records = host.getBars();
        if (records == null || records.size() <= 0)
            return;

        int count = records.size();

        ChartLayout layout = host.getRenderer();

        float originX = layout.getTickOriginX();
        float tickWidth = layout.getTickWidth();
        float bottomY = layout.getBottomY();
        float maxValue = layout.getMaxValue();
        float minValue =  layout.getMinValue();
        float offsetValue = maxValue - minValue;
        // scale is the pixel height of the grid (tickHeight × gridCount) that the min..max value
        // range is mapped onto.
        float scale = layout.getTickHeight() * layout.getGridCount();

        float startTop = 0;
        float startLeft = 0;

        float currX;
        float currTop;

        float startX = originX;
        float startY = layout.getPlotRect().bottom;
        RectF plotArea = layout.getPlotRect();

        Path path = new Path();
        paint.setStrokeWidth(2);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setColor(host.getLineColor());

        float top = plotArea.bottom;
        canvas.save();
        canvas.clipRect(layout.getPlotRect());

        for (int i = 0; i < count; i++) {
            ChartRecord record = records.get(i);

            // A close maps to bottomY − (close − min) × scale / range. With min 10, max 20, scale
            // 200 and bottomY 300, a close of 15 lands at y 200. A zero range puts every point on
            // bottomY instead of dividing by zero.
            currTop = offsetValue == 0 ? bottomY
                    : bottomY - ((float) record.close - minValue) * scale / offsetValue;
            currX = originX + i * tickWidth;
            // top keeps the smallest y seen, which is the highest point, and the gradient starts
            // there.
            if (!(top < currTop))
                top = currTop;

            if (i != 0)
            {
                canvas.drawLine(startLeft, startTop, currX, currTop, paint);
            }
            canvas.drawCircle(currX, currTop, 3, paint);

            // The fill path starts at the plot bottom under the first x, climbs to the first point
            // and follows every point. At the last record it drops back to the bottom and returns
            // to the start, closing the area.
            if (i == 0) {
                path.moveTo(startX, startY);
                path.lineTo(startX, currTop);
            }

            path.lineTo(currX, currTop);

            if (i == count - 1) {
                path.lineTo(currX, startY);
                path.lineTo(startX, startY);

            }

            startTop = currTop;
            startLeft = currX;

        }

        // When enabled, the gradient fades from one fifth of the line color's alpha at the top to
        // one tenth at the plot bottom; alpha 255 gives 51 down to 25. Otherwise the fill is a
        // flat one-fifth alpha.
        if (this.enabled) {
            Shader mShader = new LinearGradient(0, top, 0, plotArea.bottom,
                    new int[]{
                            Color.argb( Color.alpha(host.getLineColor()) / 5, Color.red(host.getLineColor()), Color.green(host.getLineColor()), Color.blue(host.getLineColor())),
                            Color.argb(Color.alpha(host.getLineColor()) / 10, Color.red(host.getLineColor()), Color.green(host.getLineColor()), Color.blue(host.getLineColor())),
                    },
                    null,
                    Shader.TileMode.CLAMP);
            paint.setShader(mShader);
        }
        else
        {
            paint.setColor(Color.argb(Color.alpha(host.getLineColor()) / 5, Color.red(host.getLineColor()), Color.green(host.getLineColor()), Color.blue(host.getLineColor())));
        }
        canvas.drawPath(path, paint);
        // restore undoes the clip, and the reset clears the shader and fill style so they do not
        // leak into later draws with this Paint.
        canvas.restore();

        paint.reset();
        paint.setAntiAlias(true);

    }

    @Override
    public void updateCursor(Point ptCursor) {

    }
}
