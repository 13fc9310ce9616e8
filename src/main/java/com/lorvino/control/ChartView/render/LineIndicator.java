/*
 * Draws the close values as a polyline clipped to the plot area, with optional dots colored by
 * direction and a group label at the last point. Values map linearly from the layout's min and max
 * onto the plot rect's bottom and top, and records whose close is Double.MIN_VALUE are left out.
 * While drawing, it finds the record under the anchor x; if the anchor lies in the plot rect, it
 * hands cursor data to setCursorData and that record's OHLC and volume to the host. transformBars
 * supplies the plotted records; here it passes them through, and MovingAverageIndicator replaces
 * them with averages.
 */
package com.lorvino.control.ChartView.render;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.text.TextUtils;

import com.lorvino.common.CommonUtils;
import com.lorvino.control.ChartView.ChartData.Period;
import com.lorvino.control.ChartView.ChartRecord;
import com.lorvino.control.ChartView.axis.ChartLayout;
import com.lorvino.control.R;

import java.util.HashMap;
import java.util.List;

class LineIndicator extends SeriesRenderer {
    public LineIndicator() {
    }

    @Override
    public IndicatorHost.IndicatorType getType() {
        return IndicatorHost.IndicatorType.LINE;
    }

    @Override
    public void drawSeries(Canvas canvas, Paint paint, Point anchorPoint) {
        ChartLayout layout = this.host.getRenderer();
        List<ChartRecord> bars = this.host.getBars();
        List<ChartRecord> records = transformBars(bars);
        // The cursor point defaults to the anchor and stays there if no record lies under it.
        int startX = anchorPoint.x;
        int startY = anchorPoint.y;
        String date = null;
        String value = null;
        String currencyVolume = null;
        String lastClose = null;
        String lastOpen = null;
        String lastHigh = null;
        String lastLow = null;

        // With no records nothing is drawn, yet the cursor block below still runs with null
        // strings, which formatValue turns into "".
        if ((records == null) || (records.size() <= 0)) {
        } else {
            int size = records.size();
            float xPos = layout.getTickOriginX();
            float width_widget = layout.getTickWidth();
            float startBottomY = layout.getPlotRect().bottom;
            float maxValue = layout.getMaxValue();
            float minValue = layout.getMinValue();
            // maximumSize is the value range and minimumSize the pixel height of the plot area.
            float maximumSize = maxValue - minValue;
            float minimumSize = layout.getPlotRect().bottom - layout.getPlotRect().top;
            float persentage;
            float newY = 0;
            float newX = 0;
            float oldX = 0;
            float oldY = 0;
            boolean first_flag = false;
            int lastValid = -1;

            paint.setAntiAlias(true);
            int diffColor = CommonUtils.getColorCompat(R.color.sys_even);

            // Clipping to the plot area cuts lines that leave it at its edges; restored after the
            // loop.
            canvas.save();
            canvas.clipRect(layout.getPlotRect());

            for (int i = 0; i < size; i++) {
                // A close of Double.MIN_VALUE is a gap: no point is drawn, and since newX and newY
                // still hold the previous point, the next valid point is joined to the last one
                // across the gap.
                if (records.get(i).close != Double.MIN_VALUE) {
                    paint.setColor(getColor());
                    paint.setStrokeWidth(2.0f);
                    float current = (float) records.get(i).close;
                    newX = xPos + (i * width_widget);
                    // With bottom 400, top 0, min 100 and max 200, a close of 150 maps to 400 − 50
                    // × 400 / 100 = 200.
                    newY = (startBottomY - (current - minValue) * minimumSize / maximumSize);

                    // Screen y grows downward, so a larger y means a lower close and takes the
                    // down color; the first point and flat steps use the even color.
                    if (first_flag && (newY > oldY)) {
                        diffColor = CommonUtils.getColorCompat(R.color.sys_down);
                    } else if (first_flag && (newY < oldY)) {
                        diffColor = CommonUtils.getColorCompat(R.color.sys_up);
                    } else {
                        diffColor = CommonUtils.getColorCompat(R.color.sys_even);
                    }
                    // When the anchor falls between the previous and current x, the last valid
                    // record is reported (the current record when there is none). The value comes from the
                    // anchor y by the inverse mapping: with the numbers above, y 300 gives (400 −
                    // 300) × 100 / 400 + 100 = 125.
                    if ((oldX <= anchorPoint.x) && (anchorPoint.x < newX)) {
                        value = CommonUtils.formatDouble((startBottomY - anchorPoint.y) * maximumSize / minimumSize + minValue, this.host.getDecimals());
                        Period period = this.host.getSeriesType();
                        // For the first valid record lastValid is −1, and oldX is still 0, so an
                        // anchor left of it reports that record at its own point.
                        if (lastValid < 0) {
                            currencyVolume = String.valueOf(records.get(i).volume);
                            lastClose = String.valueOf((float) records.get(i).close);
                            lastOpen = String.valueOf((float) records.get(i).open);
                            lastHigh = String.valueOf((float) records.get(i).high);
                            lastLow = String.valueOf((float) records.get(i).low);
                            date = formatDate(period, records.get(i));
                            startX = (int) newX;
                            startY = (int) newY;
                        } else {
                            currencyVolume = String.valueOf(records.get(lastValid).volume);
                            lastClose = String.valueOf((float) records.get(lastValid).close);
                            lastOpen = String.valueOf((float) records.get(lastValid).open);
                            lastHigh = String.valueOf((float) records.get(lastValid).high);
                            lastLow = String.valueOf((float) records.get(lastValid).low);
                            date = formatDate(period, records.get(lastValid));
                            // The cursor point snaps to the previous valid point, not to the
                            // anchor.
                            startX = (int) oldX;
                            startY = (int) oldY;
                        }
                    }
                    // The first valid point only starts the line; segments begin with the second.
                    if (!first_flag) {
                        first_flag = true;
                    } else {
                        // 判断上一点/当前点是否超出绘图区上下边界（容差 1px）
                        int outUp = layout.getPlotRect().top - 1 > oldY ? 1 : 0;
                        int outDn = layout.getPlotRect().bottom + 1 < oldY ? 1 : 0;

                        int sOutUp = layout.getPlotRect().top - 1 > newY ? 1 : 0;
                        int sOutDn = layout.getPlotRect().bottom + 1 < newY ? 1 : 0;
                        if ((outUp == 0) && (outDn == 0) && (sOutUp == 0) && (sOutDn == 0)) {
                            // Both ends inside: the whole segment is drawn.
                            canvas.drawLine(oldX, oldY, newX, newY, paint);
                        } else if (((outUp == 0) && (outDn == 0)) && ((sOutUp == 1) || (sOutDn == 1))) {
                            if (sOutUp == 1) {
                                persentage = ratio(oldY, newY, layout.getPlotRect().top);
                                canvas.drawLine(oldX, oldY, oldX + (newX - oldX) * persentage,
                                        layout.getPlotRect().top,
                                        paint);
                            } else {

                                persentage = ratio(oldY, newY, layout.getPlotRect().bottom);
                                canvas.drawLine(oldX, oldY, oldX + (newX - oldX) * persentage,
                                        layout.getPlotRect().bottom,
                                        paint);
                            }
                        } else if (((outUp == 1) || (outDn == 1)) && ((sOutUp == 0) && (sOutDn == 0))) {
                            if (outUp == 1) {
                                persentage = ratio(oldY, newY, layout.getPlotRect().top);
                                canvas.drawLine(oldX + (newX - oldX) * persentage, layout.getPlotRect().top,
                                        newX, newY, paint);

                            } else {

                                persentage = ratio(oldY, newY, layout.getPlotRect().bottom);
                                canvas.drawLine(oldX + (newX - oldX) * persentage, layout.getPlotRect().bottom,
                                        newX, newY, paint);
                            }
                        } else if (((outUp == 1) && (sOutDn == 1)) || ((outDn == 1) && (sOutUp == 1))) {
                            canvas.drawLine(oldX, oldY, newX, newY, paint);
                        }
                    }
                    // Dots use the direction color and are drawn only for records with enabled
                    // set.
                    if (records.get(i).enabled) {
                        paint.setColor(diffColor);
                        canvas.drawCircle(newX, newY, 4.0f, paint);
                    }
                    // The group label is placed at the last record only when that record is valid.
                    if ((this.host != null)
                            && (i == size - 1)
                            && (size != 0)) {
                        this.host.drawLabel(getGroup(), newX, newY);
                    }
                    // Remembered so an anchor between two points can report the left one.
                    lastValid = i;

                }
                oldX = newX;
                oldY = newY;
            }
            canvas.restore();
            if ((this.host != null)
                    && (size == 0)) {
                this.host.drawLabel(getGroup(), -1, -1);
            }
        }
        // Cursor data and values are pushed only while the anchor is inside the plot area, even
        // when no record matched.
        if (layout.getPlotRect().contains(anchorPoint.x, anchorPoint.y)) {
            setCursorData(date, value, anchorPoint, new Point(startX, startY));
            if (this.host != null) {
                // At least one decimal place is used for the prices; volume is passed unformatted.
                int precisions = Math.max(layout.getDecimalPlaces(), 1);
                String c123 = formatValue(lastClose, precisions);
                String o123 = formatValue(lastOpen, precisions);
                String h123 = formatValue(lastHigh, precisions);
                String l123 = formatValue(lastLow, precisions);
                String v123 = (currencyVolume == null) ? "" : currencyVolume;
                HashMap<String, String> values1 = new HashMap<>();

                values1.put("Close", c123);
                values1.put("Open", o123);
                values1.put("High", h123);
                values1.put("Low", l123);
                values1.put("Volumn", v123);
                this.host.onValuesChanged(getGroup(), values1);
            }
        }
    }

    /** 线段与边界 y 的交点在线段上的比例 */
    private float ratio(float newOldY, float newXY, float myJudge) {
        // In every crossing case the two y values lie on opposite sides of the tested edge, so
        // base is non-zero.
        float base = (newOldY - newXY);
        float tmp = (newOldY - myJudge);
        return (tmp / base);
    }

    /**
     * Does nothing; cursor data is gathered inside drawSeries.
     */
    @Override
    public void updateCursor(Point anchor) {
    }

    /** 按精度格式化数值字符串；空串返回 ""，解析失败时原样返回 */
    private String formatValue(String value, int precisions) {
        // A null value also yields "", since TextUtils.isEmpty accepts null.
        String spiralShowText = value;
        if (!TextUtils.isEmpty(value)) {
            try {
                spiralShowText = CommonUtils.formatDouble(Double.parseDouble(value), precisions);
            } catch (Exception ignored) {
            }
        } else {
            spiralShowText = "";
        }
        return spiralShowText;
    }

    /**
     * Identity here; a subclass may override it to plot derived values or return null, which
     * drawSeries treats as empty.
     */
    public List<ChartRecord> transformBars(List<ChartRecord> records) {
        return records;
    }
}
