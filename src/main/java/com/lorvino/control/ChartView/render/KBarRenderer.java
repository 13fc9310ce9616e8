/*
 * Draws one candlestick per bar of a price series onto the chart's plot area and finds the bar
 * under the pointer. drawSeries reads the bars and the axis geometry from the shared host, maps
 * each open, high, low and close price to a pixel row, and draws a body and two wicks. The
 * pointer's bar provides the cursor labels, which are passed to setCursorData. While the pointer
 * is inside the plot, its prices go to the host through onValuesChanged.
 */
package com.lorvino.control.ChartView.render;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;

import com.lorvino.common.CommonUtils;
import com.lorvino.control.ChartView.axis.ChartLayout;

import java.util.HashMap;
import java.util.List;

class KBarRenderer extends SeriesRenderer {

    public KBarRenderer() {
    }

    /**
     * Does nothing: drawSeries is handed the pointer directly and resolves the cursor while
     * drawing.
     */
    @Override
    public void updateCursor(Point point) {

    }

    @Override
    public IndicatorHost.IndicatorType getType() {
        return IndicatorHost.IndicatorType.KBAR;
    }

    @Override
    public void drawSeries(Canvas canvas, Paint paint,  Point point) {

        // Both labels stay null when no bar lies under the pointer; setCursorData then turns them
        // into empty strings.
        String cursorXLabel = null;
        String cursorYLabel = null;
        List<com.lorvino.control.ChartView.ChartRecord> dataObjects = host.getBars();
        ChartLayout renderer = host.getRenderer();

        // 光标所在点，默认为数字化仪位置
        int indicatedPointX = point.x;      // 记录游标所在的X轴位置
        int indicatedPointY = point.y;      // 记录游标所在的Y轴位置
        String close = null;
        String open = null;
        String volume = null;
        // Starts empty rather than null because the blanking step after the loop does not cover
        // it; it stays empty for the first bar.
        String beforeClose = "";
        String min = null;
        String high = null;

        if (dataObjects != null && dataObjects.size() > 0) {

            int len = dataObjects.size();               // Number of data items
            float offset = renderer.getTickOriginX();   // Point in pixels of leftmost origin
            float scale = renderer.getTickWidth();      // Scale (pixels per tick)
            float yAxisPixels = renderer.getPlotRect().bottom;  // Bottom of the plot area in pixels
            float yAxisvalue = renderer.getMaxValue();          // Maximum value of the y axis
            float yAxinMinValue = renderer.getMinValue();
            float plotSize = yAxisvalue - yAxinMinValue;               // 纵轴数值范围
            float plotSizePixels = renderer.getPlotRect().bottom - renderer.getPlotRect().top;

            // The body spans two thirds of a tick. With scale 12, the half width is 4, so the body
            // is 8 pixels wide.
            float linewidth = scale / 3;    // 实体半宽

            int downColor = host.getDownColor();
            int upColor = host.getUpColor();
            int flatColor = host.getLineColor();

            paint.setAntiAlias(true); // 去除锯齿
            paint.setStrokeWidth(2);

            // The clip keeps bodies and wicks that fall outside the plot from being drawn.
            // Restoring it afterwards leaves later drawing, such as labels in the axis margins,
            // unclipped.
            canvas.save();

            // 遍历数据
            canvas.clipRect(renderer.getPlotRect());
            for (int i = 0; i < len; i++) {
                com.lorvino.control.ChartView.ChartRecord record;
                // A null bar, or a failing get, skips that index instead of ending the loop.
                try {
                    record = dataObjects.get(i);
                    if (null == record) {
                        continue;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    continue;
                }
                float highPrice = (float) record.high;
                float lowPrice = (float) record.low;
                float openPrice = (float) record.open;
                float closePrice = (float) record.close;
                long lVolume = record.volume;

                // Linear map from price to pixel row, where a larger price gives a smaller y.
                // Example: bottom 500, top 100, min 10, max 20: price 15 gives 500 - 5*400/10 =
                // 300.
                float highPost = yAxisPixels - (highPrice - yAxinMinValue) * plotSizePixels / plotSize;
                float lowPost = yAxisPixels - (lowPrice - yAxinMinValue) * plotSizePixels / plotSize;
                float openPost = yAxisPixels - (openPrice - yAxinMinValue) * plotSizePixels / plotSize;
                float closePost = yAxisPixels - (closePrice - yAxinMinValue) * plotSizePixels / plotSize;

                // Bar i is centred at offset + scale*i. With offset 40 and scale 12, bar 3 is
                // centred at 76.
                float current_center = offset + scale * i;
                float bottom_point = 0;
                float top_point = 0;
                // Open above close takes getDownColor(), close above open takes getUpColor(), and
                // equal prices take the line color.
                if (openPrice > closePrice) {
                    paint.setColor(downColor);
                    bottom_point = closePost;
                    top_point = openPost;
                } else if (openPrice == closePrice) {
                    paint.setColor(flatColor);
                    bottom_point = openPost;
                    top_point = closePost;
                } else {
                    paint.setColor(upColor);
                    bottom_point = openPost;
                    top_point = closePost;
                }
                // 寻找光标对应的数据点
                if (current_center -(scale/2) <= point.x && point.x < current_center + (scale/2)) {
                    // 将获取的游标点坐标值赋给整型变量//
                    indicatedPointX = (int)current_center;
                    // Reached when pointer x lies in the half-open range [center - scale/2, center
                    // + scale/2), so a pointer on the boundary between two bars matches only the
                    // right one. The snapped x is the bar centre, and the snapped y is the middle
                    // of the body.
                    indicatedPointY = (int)((top_point + bottom_point) / 2);
                    // Inverts the price mapping at the raw pointer row, so the label shows the
                    // price under the finger, not the bar's price. With the numbers above, y 300
                    // gives 15.
                    cursorYLabel = CommonUtils.formatDouble((yAxisPixels - point.y) * plotSize / plotSizePixels + yAxinMinValue, host.getDecimals());
                    com.lorvino.control.ChartView.ChartData.Period p = host.getSeriesType();
                    volume = String.valueOf(lVolume);
                    close = String.valueOf(closePrice);
                    open = String.valueOf(openPrice);
                    high = String.valueOf(highPrice);
                    min = String.valueOf(lowPrice);
                    cursorXLabel = formatDate(p,dataObjects.get(i));
                    if (i > 0) {
                        try {
                            float f = (float) dataObjects.get(i - 1).close;
                            beforeClose = String.valueOf(f);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                // 当开盘价等于收盘价时，画横线
                if (top_point == bottom_point) {
                    // When open equals close, the body has no height, so a horizontal tick keeps
                    // the bar visible.
                    canvas.drawLine(current_center - linewidth, top_point, current_center + linewidth, bottom_point, paint);
                } else {
                    canvas.drawRect(current_center - linewidth, top_point, current_center + linewidth, bottom_point, paint);
                }
                // The upper wick runs from the body's top edge to the high. The next line runs the
                // lower wick from the bottom edge to the low.
                canvas.drawLine(current_center, top_point, current_center, highPost, paint);
                canvas.drawLine(current_center, bottom_point, current_center, lowPost, paint);
            }
            // 恢复画布状态
            canvas.restore();
        }

        RectF plotRect = renderer.getPlotRect();
        // pointA carries the raw pointer and pointB the snapped bar point; getCrosshairPoint
        // combines pointB's x with pointA's y.
        setCursorData(cursorXLabel, cursorYLabel, point, new Point(indicatedPointX, indicatedPointY));
        // Values are published only while the pointer is inside the plot. Fields with no matching
        // bar are sent as empty strings.
        if (plotRect.contains(point.x, point.y) && host != null) {
            if (close == null) close = "";
            if (open == null) open = "";
            if (high == null) high = "";
            if (min == null) min = "";
            if (volume == null) volume = "";

            // These key strings, including "Volumn", are what the host receives in
            // onValuesChanged.
            HashMap<String, String> maps = new HashMap<>();
            maps.put("Close", close);
            maps.put("Open", open);
            maps.put("High", high);
            maps.put("Low", min);
            maps.put("BeforeClose", beforeClose);
            maps.put("Volumn", volume);
            host.onValuesChanged(getGroup(), maps);
        }
    }
}
