/*
 * Plots one field of each chart record as a polyline and finds the record nearest the touch x
 * position. drawSeries and updateCursor map values to pixels the same way and run the same
 * nearest-record search. Each passes its hit to setCursorData and to host.onValuesChanged.
 * drawSeries also paints the zero line, segments and dots inside a clip of the plot rectangle.
 * drawCursorLabels reads the crosshair point back through getCrosshairPoint and draws the vertical
 * line and label box.
 */
package com.lorvino.control.ChartView.render;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;

import com.lorvino.common.CommonUtils;
import com.lorvino.control.ChartView.ChartData;
import com.lorvino.control.ChartView.ChartRecord;
import com.lorvino.control.ChartView.MLChart;
import com.lorvino.control.ChartView.axis.ChartLayout;
import com.lorvino.control.ChartView.axis.ScaleTickController;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentNavigableMap;

/**
 * Draws one series as a polyline clipped to the plot, with a zero line, a vertical crosshair and a
 * value label. Prices come from the key returned by getName(); x positions come from
 * "idx_updn", in tenths.
 */
public class CrosshairTooltip extends LineIndicator {


    /**
     * Strips commas, then truncates toward zero with BigDecimal ROUND_DOWN, so "1,234.56" gives
     * "1234" and "-3.7" gives "-3". Any exception, including the NullPointerException from a null
     * value, is printed and the method returns "0".
     */
    private String roundToPlainString(String value) {
        String s = "0";
        try {
            s = new BigDecimal(value.replace(",", "")).setScale(0, BigDecimal.ROUND_DOWN).toPlainString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return s;
    }

    /**
     * Scales a decimal string by ten and drops the fraction through longValue, so "2.5" becomes
     * 25. The result is compared against the axis margins, which are in the same tenths units.
     */
    private long parseTenthsAsLong(String value) {
        double v = Double.parseDouble(value) * 10.0;
        return Double.valueOf(v).longValue();
    }

    /**
     * Runs the same hit search as drawSeries but draws nothing. It moves the cursor when the chart
     * does not need a full series repaint.
     */
    @Override
    public void updateCursor(Point touchPoint) {
        Point marker = new Point(touchPoint.x, touchPoint.y);
        ChartLayout axis = host.getRenderer();
        RectF plot = axis.getPlotRect();
        // Integer.MIN_VALUE in both coordinates is the "no touch" marker; it is replaced by the
        // plot centre so a cursor still appears.
        if (marker.x == Integer.MIN_VALUE && marker.y == Integer.MIN_VALUE) {
            marker.x = (int) plot.centerX();
            marker.y = (int) plot.centerY();
        }
        // Only x is tested, because the y argument is the plot's own centre. A marker left or
        // right of the plot is pulled one pixel inside the nearer edge, so a record can still be
        // hit.
        if (!plot.contains(marker.x, (int) plot.centerY())) {
            if (marker.x > plot.centerX()) marker.x = (int) plot.right - 1;
            else marker.x = (int) plot.left + 1;
        }

        String priceKey = getName();
        HashMap<String, String> hitData = null;
        int rawHitX = marker.x;
        int rawHitY = marker.y;
        ChartData series = host.getSeries();
        // With no series, or an empty one, hitData stays null and nothing is published.
        if (series != null && series.size() > 0) {
            int count = series.size();
            float canvasRight = axis.getPlotRect().left;
            float canvasBottom = axis.getPlotRect().bottom;
            float maxV = axis.getMaxValue();
            float minV = axis.getMinValue();
            float rangeValue = maxV - minV;
            float availableValueSpan = axis.getPlotRect().bottom - axis.getPlotRect().top;
            float maxX = axis.getMarginX();
            float minX = axis.getMarginY();
            float rangeX = maxX - minX;
            float availableGridWidth = axis.getPlotRect().right - axis.getPlotRect().left;
            // Keys are strings built from the visible x bounds divided by ten. The ceiling and
            // floor keep only records whose keys fall inside the visible window, unlike
            // drawSeries, which also takes one record beyond each side.
            String leftKey = series.ceilingKey(String.valueOf(minX / 10.f));
            String rightKey = series.floorKey(String.valueOf(maxX / 10.f));
            if (leftKey != null && rightKey != null) {
                float prevValue = 0f;
                float prevX = 0f;
                HashMap<String, String> prevVals = null;
                // Inclusive on both ends, so the records at leftKey and rightKey are both visited
                // in key order.
                ConcurrentNavigableMap<String, ChartRecord> vmap = series.subMap(leftKey, true, rightKey, true);
                if (vmap != null) {
                    for (Map.Entry<String, ChartRecord> entry : vmap.entrySet()) {
                        ChartRecord cr = entry.getValue();
                        HashMap<String, String> vals = cr.fields;
                        String price = vals.get(priceKey);
                        // Value is the truncated whole number from roundToPlainString; an
                        // unparsable or missing field reads as 0.
                        float value = Double.valueOf(roundToPlainString(price)).floatValue();
                        long xValueLong = parseTenthsAsLong(vals.get("idx_updn"));
                        float xValue = (float) xValueLong;
                        // Linear map from axis units to pixels, measured from the plot's left
                        // edge. For example, left 0, width 100, minX 0, maxX 200 and xValue 50
                        // give newX 25.
                        float newX = canvasRight + availableGridWidth * (xValue - minX) / rangeX;
                        // Screen y grows downward, so larger values sit higher. With bottom 300,
                        // span 200, minV 0, maxV 10 and value 5, newValue is 200.
                        float newValue = canvasBottom - availableValueSpan * (value - minV) / rangeValue;

                        int tx = marker.x;
                        // The marker lies between the previous point and this one. On the first
                        // record prevX is 0, so a marker left of the first point picks that point.
                        // For prevX 20 and newX 30, a marker at 27 is past the midpoint 25 and
                        // picks the new point; a marker at 22 keeps the previous one.
                        if (prevX <= tx && tx < newX) {
                            host.getSeriesType();
                            // take the nearer of the two points, unless it lies outside the plot
                            if (prevVals == null || ((newX + prevX) / 2 < marker.x ? !(newX > plot.right) : prevX < plot.left)) {
                                hitData = vals;
                                rawHitX = (int) newX;
                                rawHitY = (int) newValue;
                            } else {
                                hitData = prevVals;
                                rawHitX = (int) prevX;
                                rawHitY = (int) prevValue;
                            }
                        } else {
                            // While the marker is right of this point, this record is held at
                            // this point's position. A later bracketing pair replaces it.
                            if (marker.x > newX ) {
                                hitData = vals;
                                rawHitX = (int) newX;
                                rawHitY = (int) newValue;
                            }
                        }

                        prevX = newX;
                        prevValue = newValue;
                        prevVals = vals;
                    }
                }

            }

        }

        // Publishes only when the host reports highlighting. The listener gets a fresh HashMap
        // copy of the record fields, not the record's own map.
        if (hitData != null && host.isHighlighted()) {
            setCursorData(hitData.get("idx"), "", touchPoint, new Point(rawHitX, rawHitY));
            if (host != null) {
                HashMap<String, String> kpv = new HashMap<>();
                kpv.putAll(hitData);
                host.onValuesChanged(getName(), kpv);
            }
        }
    }

    /**
     * Supplies a ScaleTickController as this indicator's layout object.
     */
    @Override
    public ChartLayout createParams() {
        return new ScaleTickController();
    }

    /**
     * Draws nothing unless the host is highlighted and a crosshair point exists. The label text is
     * primaryText, and the vertical line spans the full plot height in the highlight colour.
     */
    @Override
    public void drawCursorLabels(Canvas canvas, Paint paint) {
        String svalue = primaryText;
        Point p = getCrosshairPoint();
        ChartLayout layout = host.getRenderer();
        MLChart.Anchor legendPos = layout.getLegendPosition();
        RectF frame = layout.getPlotRect();
        if (host.isHighlighted() && p != null) {
            int color = Color.parseColor("#ec2670");
            paint.setStrokeWidth(CommonUtils.dpToPx(1f));
            paint.setColor(color);
            canvas.drawLine(p.x, frame.top, p.x, frame.bottom, paint);

            // Label text size follows the date axis extent. Both corner radii use getPaddingX.
            paint.setTextSize(layout.getDateAxisExtent());
            float w = paint.measureText(svalue);
            float pX = layout.getPaddingX();
            float pY = layout.getPaddingX();
            paint.setStyle(Paint.Style.FILL);
            // label box centred on the crosshair, kept inside the plot horizontally
            float textX = p.x - w / 2;
            // The box extends the text width plus pX on each side. For p.x 95, w 20, pX 4 and
            // frame.right 100, sx2 would be 109; the right clamp gives textX 76, sx1 72 and sx2
            // 100.
            float sx1 = p.x - w / 2 - pX;
            float sx2 = p.x + w / 2 + pX;
            if (sx2 > frame.right) {
                textX = frame.right - w - pX;
                sx1 = textX - pX;
                sx2 = frame.right;
            }
            // The left clamp runs after the right clamp. When both edges overflow, the box is
            // aligned to the left edge.
            if (sx1 < frame.left) {
                textX = frame.left + pX;
                sx2 = w + textX + pX;
                sx1 = frame.left;
            }
            Paint.FontMetrics fm = paint.getFontMetrics();
            paint.setColor(color);

            // Four placements depend on isShowValues and whether the legend is anchored at the
            // bottom. With values shown, the box sits outside the plot, below or above it.
            // Without, it sits inside the plot, at the bottom or top. Each box is
            // layout.getWidth() tall.
            if (host.isShowValues()) {
                if (legendPos == MLChart.Anchor.BOTTOMLEFT || legendPos == MLChart.Anchor.BOTTOMRIGHT) {
                    canvas.drawRoundRect(new RectF(sx1, frame.bottom, sx2, frame.bottom + layout.getWidth()), pX, pY, paint);
                    paint.setColor(Color.parseColor("#cdcdcd"));
                    BigDecimal bottom = new BigDecimal(String.valueOf(frame.bottom));
                    BigDecimal text_height = new BigDecimal(String.valueOf(layout.getWidth() / 2.0f));
                    BigDecimal diff_ascent_descent = new BigDecimal(String.valueOf(fm.bottom / 2.0f));
                    BigDecimal diff_top_ascent = new BigDecimal(String.valueOf(fm.top / 2.0f));
                    // Centres the text vertically: baseline = box centre − (fm.top + fm.bottom) /
                    // 2. The box centre here is frame.bottom + height/2, since the box hangs below
                    // the plot.
                    float value = bottom.add(text_height).subtract(diff_ascent_descent).subtract(diff_top_ascent).floatValue();
                    canvas.drawText(svalue, textX, value, paint);
                } else {
                    canvas.drawRoundRect(new RectF(sx1, frame.top - layout.getWidth(), sx2, frame.top), pX, pY, paint);
                    paint.setColor(Color.parseColor("#cdcdcd"));
                    BigDecimal top = new BigDecimal(String.valueOf(frame.top));
                    BigDecimal text_height = new BigDecimal(String.valueOf(layout.getWidth() / 2.0f));
                    BigDecimal diff_ascent_descent = new BigDecimal(String.valueOf(fm.bottom / 2.0f));
                    BigDecimal diff_top_ascent = new BigDecimal(String.valueOf(fm.top / 2.0f));
                    // Box centre is frame.top − height/2, for a box sitting just above the plot.
                    float value = top.subtract(text_height).subtract(diff_ascent_descent).subtract(diff_top_ascent).floatValue();
                    canvas.drawText(svalue, textX, value, paint);
                }
            } else {
                if (legendPos != MLChart.Anchor.BOTTOMLEFT && legendPos != MLChart.Anchor.BOTTOMRIGHT) {
                    canvas.drawRoundRect(new RectF(sx1, frame.bottom - layout.getWidth(), sx2, frame.bottom), pX, pY, paint);
                    paint.setColor(Color.parseColor("#cdcdcd"));
                    BigDecimal bottom = new BigDecimal(String.valueOf(frame.bottom));
                    BigDecimal text_height = new BigDecimal(String.valueOf(layout.getWidth() / 2.0f));
                    BigDecimal diff_ascent_descent = new BigDecimal(String.valueOf(fm.bottom / 2.0f));
                    BigDecimal diff_top_ascent = new BigDecimal(String.valueOf(fm.top / 2.0f));
                    // Box centre is frame.bottom − height/2, for a box inside the plot on its
                    // bottom edge.
                    float value = bottom.subtract(text_height).subtract(diff_ascent_descent).subtract(diff_top_ascent).floatValue();
                    canvas.drawText(svalue, textX, value, paint);
                } else {
                    canvas.drawRoundRect(new RectF(sx1, frame.top, sx2, frame.top + layout.getWidth()), pX, pY, paint);
                    paint.setColor(Color.parseColor("#cdcdcd"));
                    BigDecimal top = new BigDecimal(String.valueOf(frame.top));
                    BigDecimal text_height = new BigDecimal(String.valueOf(layout.getWidth() / 2.0f));
                    BigDecimal diff_ascent_descent = new BigDecimal(String.valueOf(fm.bottom / 2.0f));
                    BigDecimal diff_top_ascent = new BigDecimal(String.valueOf(fm.top / 2.0f));
                    // Box centre is frame.top + height/2, for a box inside the plot on its top
                    // edge.
                    float value = top.add(text_height).subtract(diff_ascent_descent).subtract(diff_top_ascent).floatValue();
                    canvas.drawText(svalue, textX, value, paint);
                }
            }
        }
    }



    /**
     * Returns the inherited pointB field. drawCursorLabels uses it as the crosshair position.
     */
    @Override
    public Point getCrosshairPoint() {
        return pointB;
    }

    @Override
    public IndicatorHost.IndicatorType getType() {
        return IndicatorHost.IndicatorType.RISK;
    }

    /**
     * Paints the series, then publishes the hit the same way updateCursor does. The hit search is
     * duplicated between the two methods, so a change to one must be made to both to keep the
     * cursor consistent.
     */
    @Override
    public void drawSeries(Canvas canvas, Paint paint, Point touchPoint) {
        Point marker = new Point(touchPoint.x, touchPoint.y);
        ChartLayout axis = host.getRenderer();
        RectF plot = axis.getPlotRect();
        // Same no-touch marker handling and edge snapping as in updateCursor.
        if (marker.x == Integer.MIN_VALUE && marker.y == Integer.MIN_VALUE) {
            marker.x = (int) plot.centerX();
            marker.y = (int) plot.centerY();
        }
        if (!plot.contains(marker.x, (int) plot.centerY())) {
            if (marker.x > plot.centerX()) marker.x = (int) plot.right - 1;
            else marker.x = (int) plot.left + 1;
        }

        String priceKey = getName();
        HashMap<String, String> hitData = null;
        int rawHitX = marker.x;
        int rawHitY = marker.y;
        ChartData series = host.getSeries();
        if (series != null && series.size() > 0) {
            int count = series.size();
            float canvasRight = axis.getPlotRect().left;
            float canvasBottom = axis.getPlotRect().bottom;
            float maxV = axis.getMaxValue();
            float minV = axis.getMinValue();
            float rangeValue = maxV - minV;
            float availableValueSpan = axis.getPlotRect().bottom - axis.getPlotRect().top;
            float maxX = axis.getMarginX();
            float minX = axis.getMarginY();
            float rangeX = maxX - minX;
            float availableGridWidth = axis.getPlotRect().right - axis.getPlotRect().left;

            // One dp, converted to pixels, is the width for the zero line and the series segments.
            float stroke = CommonUtils.dpToPx(1f);
            paint.setAntiAlias(true);

            int userColor = getColor();
            paint.setColor(Color.parseColor("#009EE8"));
            paint.setStrokeWidth(stroke);
            // zero line
            float y = axis.getPlotRect().bottom - (0f - minV) * (axis.getPlotRect().bottom - axis.getPlotRect().top) / rangeValue;
            // The save and clip are undone by the restore after the loop. The zero line, segments,
            // dots and the end label are all clipped to the plot.
            canvas.save();
            canvas.clipRect(axis.getPlotRect());
            canvas.drawLine(axis.getPlotRect().left, y, axis.getPlotRect().right, y, paint);
            // Takes the record at or below the left bound, falling back to the first one above it.
            // Segments can then start outside the plot and run up to its edge.
            String leftKey = series.floorKey(String.valueOf(minX / 10.f));
            String leftPartnerKey = series.higherKey(String.valueOf(minX / 10.f));
            leftKey = leftKey == null ? leftPartnerKey : leftKey;

            // Mirrors the left side: takes the record at or above the right bound, falling back to
            // the one just below it.
            String rightKey = series.ceilingKey(String.valueOf(maxX / 10.f));
            String rightPartnerKey = series.lowerKey(String.valueOf(maxX / 10.f));
            rightKey = rightKey == null ? rightPartnerKey : rightKey;
            float prevValue = 0f;
            float prevX = 0f;
            if (leftKey != null && rightKey != null) {
                // isFirst suppresses a segment for the first record, which has no predecessor.
                // prevX and prevValue still start at 0 for the hit search.
                ConcurrentNavigableMap<String, ChartRecord> vmap = series.subMap(leftKey, true, rightKey, true);
                boolean isFirst = true;
                HashMap<String, String> prevVals = null;
                if (vmap != null) {
                    for (Map.Entry<String, ChartRecord> entry : vmap.entrySet()) {
                        ChartRecord cr = entry.getValue();
                        HashMap<String, String> vals = cr.fields;
                        String price = vals.get(priceKey);
                        float value = Double.valueOf(roundToPlainString(price)).floatValue();
                        long xValueLong = parseTenthsAsLong(vals.get("idx_updn"));
                        float xValue = (float) xValueLong;
                        paint.setColor(getColor());
                        paint.setStrokeWidth(stroke);
                        float newX = canvasRight + availableGridWidth * (xValue - minX) / rangeX;
                        float newValue = canvasBottom - availableValueSpan * (value - minV) / rangeValue;


                        int tx = marker.x;
                        // The previous-point fields update at the end of each pass, so this test
                        // and the segment below both use the previous record's pixels.
                        if (prevX <= tx && tx < newX) {
                            host.getSeriesType();
                            // take the nearer of the two points, unless it lies outside the plot
                            if (prevVals == null || ((newX + prevX) / 2 < marker.x ? !(newX > plot.right) : prevX < plot.left)) {
                                hitData = vals;
                                rawHitX = (int) newX;
                                rawHitY = (int) newValue;
                            } else {
                                hitData = prevVals;
                                rawHitY = (int) prevValue;
                                rawHitX = (int) prevX;
                            }
                        } else {
                            if (marker.x > newX ) {
                                hitData = vals;
                                rawHitY = (int) newValue;
                                rawHitX = (int) newX;
                            }
                        }


                        // The band is the plot's vertical range widened by one pixel each side. A
                        // point outside it counts as above (y < top − 1) or below (y > bottom +
                        // 1).
                        if (!isFirst) {
                            RectF boundary = axis.getPlotRect();

                            boolean prevAbove = !(boundary.top - 1 <= prevValue);
                            boolean prevBelow = !(boundary.bottom + 1 >= prevValue);
                            boolean nextAbove = !(boundary.top - 1 <= newValue);
                            boolean nextBelow = !(boundary.bottom + 1 >= newValue);

                            // A segment with both ends in the band is drawn whole. When both ends
                            // are outside the band, no branch draws anything.
                            if (!prevAbove && !prevBelow && !nextAbove && !nextBelow) {
                                canvas.drawLine(prevX, prevValue, newX, newValue, paint);
                            } else if (!prevAbove && !prevBelow || nextAbove || nextBelow) {
                                // segment leaves the plot: cut it at the edge it crosses
                                if ((nextAbove || nextBelow) && !prevAbove && !prevBelow) {
                                    float edge = nextAbove ? boundary.top : boundary.bottom;
                                    // Cuts the segment where it meets the edge the next point
                                    // passed. ratio gives the fraction of the way from the
                                    // previous y to that edge.
                                    canvas.drawLine(prevX, prevValue, (newX - prevX) * ratio(prevValue, newValue, edge) + prevX, edge, paint);
                                }
                            } else {
                                // segment enters the plot: start it at the edge it crosses
                                float edge = prevAbove ? boundary.top : boundary.bottom;
                                // Starts the segment at the edge the previous point lay beyond,
                                // moving right by the same fraction of the x distance.
                                canvas.drawLine(prevX + (newX - prevX) * ratio(prevValue, newValue, edge), edge, newX, newValue, paint);
                            }
                        } else {
                            isFirst = false;
                        }
                        // Records whose enabled is set get a 1.5 dp dot in the series colour.
                        if (cr.enabled) {
                            // userColor is the same getColor value used for the segments, taken
                            // once before the loop.
                            paint.setColor(userColor);
                            canvas.drawCircle(newX, newValue, CommonUtils.dpToPx(1.5f), paint);
                        }
                        prevX = newX;
                        prevValue = newValue;
                        prevVals = vals;
                    }
                }
            }
            // Called before the restore, so the label is drawn inside the plot clip. It is placed
            // at the last record visited, or at (0, 0) if the key range was empty.
            if (host != null && count != 0) {
                host.drawLabel(getName(), prevX, prevValue);
            }
            canvas.restore();
            if (host != null && count == 0) {
                host.drawLabel(getName(), -1f, -1f);
            }
        }

        // Same publication step as in updateCursor, using the hit found while drawing.
        if (hitData != null && host.isHighlighted()) {
            setCursorData(hitData.get("idx"), "", touchPoint, new Point(rawHitX, rawHitY));

            if (host != null) {
                HashMap<String, String> kpv = new HashMap<>();
                kpv.putAll(hitData);
                host.onValuesChanged(getName(), kpv);
            }
        }

    }

    /**
     * Gives the fraction of the way from y1 to y2 at which y reaches py. For y1 50, y2 150 and py
     * 100 the result is 0.5. Callers only use it when one end is inside the band and the other
     * outside, so y1 and y2 differ.
     */
    private float ratio(float y1, float y2, float py) {
        return (y1 - py) / (y1 - y2);
    }
}
