/*
 * Reports the MACD type but leaves drawing, cursor tracking and the price axis empty, so a MACD
 * host paints only what its layout draws.
 */
package com.lorvino.control.ChartView.render;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

class MacdIndicator extends SeriesRenderer {


    public MacdIndicator() {
    }

    @Override
    public IndicatorHost.IndicatorType getType() {
        return IndicatorHost.IndicatorType.MACD;
    }

    @Override
    public void drawSeries(Canvas canvas, Paint paint, Point anchorPoint) {

    }

    @Override
    public void updateCursor(Point anchorPoint) {
    }

    @Override
    public void drawPriceAxis(Canvas canvas, Paint paint) {
    }
}
