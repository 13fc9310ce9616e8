/*
 * Draws one vertical bar per record, with its height set by the record's volume mapped onto the
 * layout's min..max range and its color set by how open compares with close. In the same loop it
 * finds the record whose tick interval holds the cursor x and formats that record's prices, volume
 * and date. When the cursor lies inside the plot, it passes them to setCursorData and to the host
 * through onValuesChanged.
 */
package com.lorvino.control.ChartView.render;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import com.lorvino.common.CommonUtils;
import com.lorvino.control.ChartView.ChartData;
import com.lorvino.control.ChartView.ChartRecord;
import com.lorvino.control.ChartView.axis.ChartLayout;

import java.util.HashMap;
import java.util.List;

class BarIndicator extends SeriesRenderer {

    public BarIndicator() {}

    @Override
    public IndicatorHost.IndicatorType getType() {
        return IndicatorHost.IndicatorType.BAR;
    }

    @Override
    public void drawSeries(android.graphics.Canvas canvas, Paint paint, Point ptCursor) {

        ChartLayout layout = host.getRenderer();
        List<ChartRecord> records = host.getBars();

        String dateText = null;
        String cursorValue = null;
        String openText = null;
        String closeText = null;
        String highText = null;
        String lowText = null;
        String volumeText = null;

        int nX = ptCursor.x;
        int nY = ptCursor.y;

        if (records != null && records.size() > 0) {
            int count = records.size();

            float originX = layout.getTickOriginX();
            float tickWidth = layout.getTickWidth();
            float bottomY = layout.getPlotRect().bottom;
            float maxValue = layout.getMaxValue();
            float minValue = layout.getMinValue();
            float offsetValue = maxValue - minValue;
            float scale = layout.getPlotRect().bottom - layout.getPlotRect().top;

            float currX;
            float currTop;

            paint.setAntiAlias(true);
            paint.setColor(getColor());
            paint.setStrokeWidth(2);

            // Bars span currX ± barWidth, so they are at most 10 pixels wide; a tick width of 9
            // gives a half width of 3 and a 6-pixel bar.
            float barWidth = Math.min(tickWidth / 3, 5);

            int nRiseColor = host.getUpColor();
            int nFallColor = host.getDownColor();
            int nFlatColor = host.getLineColor();

            canvas.save();
            canvas.clipRect(layout.getPlotRect());

            float preX = 0;
            float preTop = 0;
            for (int i = 0; i < count; i++) {
                ChartRecord record = records.get(i);

                float volume = record.volume;
                float open = (float)record.open;
                float close = (float)record.close;

                currX = originX + i * tickWidth;
                // Volume maps to bottomY − (volume − min) × plotHeight / range. A zero range would
                // divide by zero, so the next step sets the bar to full plot height instead.
                currTop = bottomY - (volume - minValue) * scale / offsetValue;

                if (offsetValue == 0)
                    currTop = layout.getPlotRect().top;

                // Cursor lies between the previous tick and this one: report the previous record
                if (preX <= ptCursor.x && ptCursor.x < currX) {
                    // The cursor's y is mapped back through the inverse formula. With bottomY 300,
                    // plot height 200, min 0 and range 1000, a y of 200 reads as 500, which is
                    // then formatted with the host's decimals.
                    float value = (bottomY - ptCursor.y) * offsetValue / scale + minValue;
                    cursorValue = CommonUtils.formatDouble(value, this.host.getDecimals());

                    ChartData.Period period = host.getSeriesType();
                    // preX starts at 0, so a cursor left of the first tick matches at i 0 and
                    // reports the first record. In every case the marker point is snapped to the
                    // chosen bar's top. With a positive tick width the intervals do not overlap,
                    // so at most one iteration matches.
                    if (i == 0) {
                        volumeText = String.valueOf(records.get(i).volume);
                        closeText = String.valueOf((float)records.get(i).close);
                        openText = String.valueOf((float)records.get(i).open);
                        highText = String.valueOf((float)records.get(i).high);
                        lowText = String.valueOf((float)records.get(i).low);
                        dateText = formatDate(period, records.get(i));
                        nX = (int) currX;
                        nY = (int) currTop;
                    } else {
                        volumeText = String.valueOf(records.get(i - 1).volume);
                        closeText = String.valueOf((float)records.get(i - 1).close);
                        openText = String.valueOf((float)records.get(i - 1).open);
                        highText = String.valueOf((float)records.get(i - 1).high);
                        lowText = String.valueOf((float)records.get(i - 1).low);
                        dateText = formatDate(period, records.get(i - 1));
                        nX = (int) preX;
                        nY = (int) preTop;
                    }
                }

                // Falling records (open above close) use the down color, equal ones use the line
                // color, and rising ones use the up color.
                if (open > close) {
                    paint.setColor(nFallColor);
                } else if (open == close) {
                    paint.setColor(nFlatColor);
                } else {
                    paint.setColor(nRiseColor);
                }
                canvas.drawRect(currX - barWidth, currTop, currX + barWidth, bottomY, paint);

                preX = currX;
                preTop = currTop;
            }

            canvas.restore();

        }

        // If no interval matched, for example when the cursor is right of the last tick, the texts
        // stay null and the marker point stays at the raw cursor.
        if (layout.getPlotRect().contains(ptCursor.x, ptCursor.y)) {
            setCursorData(dateText, cursorValue, ptCursor, new Point(nX, nY));
            if (host != null) {

                // Missing values become empty strings, so each key in the map carries a non-null
                // value.
                String close = closeText == null ? "" : closeText;
                String open = openText == null ? "" : openText;
                String high = highText == null ? "" : highText;
                String low = lowText == null ? "" : lowText;
                String volume = volumeText == null ? "" : volumeText;
                HashMap<String, String> hashMap = new HashMap<>();
                hashMap.put("Close", close);
                hashMap.put("Open", open);
                hashMap.put("High", high);
                hashMap.put("Low", low);
                hashMap.put("Volumn", volume);
                host.onValuesChanged(getGroup(), hashMap);
            }
        }

    }

    @Override
    public void updateCursor(Point ptCursor) {

    }
}
