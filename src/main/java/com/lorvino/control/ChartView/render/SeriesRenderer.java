/*
 * Provides the shared base for chart series renderers. A renderer holds the IndicatorContext host
 * set through setHost, which supplies the layout, bars, colours and flags. drawAt hands drawing to
 * a subclass's drawSeries. While drawing, the subclass records cursor labels and points through
 * setCursorData. drawCursorLabels then reads those fields to draw the crosshair and its label
 * pills, so it must run after a drawSeries pass. drawPriceAxis draws a reference line and price
 * tag at price when mode is 0. formatDate turns a bar's date and time into an axis label that
 * depends on the period.
 */
package com.lorvino.control.ChartView.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;

import com.lorvino.common.CommonUtils;
import com.lorvino.control.ChartView.MLChart;
import com.lorvino.control.ChartView.axis.ChartLayout;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Subclasses must implement getType, drawSeries and updateCursor. Every drawing method reads host,
 * so setHost must be called first.
 */
abstract class SeriesRenderer {

    private String name;
    private String group;

    /**
     * Provides the layout, data, colours and flags for every drawing method; it stays null until
     * setHost is called.
     */
    protected IndicatorContext host = null;
    protected boolean enabled = false;

    protected String primaryText = null;
    protected String secondaryText = null;
    protected Point pointA = null;
    protected Point pointB = null;
    /**
     * A single Point that getCrosshairPoint overwrites and returns on each call, so a caller
     * holding a returned point sees it change on the next call.
     */
    protected Point tempPoint = new Point(Integer.MIN_VALUE, Integer.MIN_VALUE);

    /**
     * Float.MIN_VALUE is the smallest positive float, not the most negative one.
     */
    protected float price = Float.MIN_VALUE;
    // 0 draws the reference price line and its label
    protected int mode = 8;
    /**
     * A packed ARGB int, read and replaced through getColor and setColor.
     */
    private int color = -16745729;

    /**
     * Returns a new ChartLayout on every call.
     */
    public ChartLayout createParams() {
       return new ChartLayout();
    };

    public abstract void updateCursor(Point point);
    public abstract IndicatorHost.IndicatorType getType();
    public abstract void drawSeries(final Canvas canvas, final Paint paint, Point point);

    /**
     * Draws the series only; the crosshair and price tag are separate calls.
     */
    public void drawAt(final Canvas canvas, final Paint paint, Point point) {
        drawSeries(canvas, paint, point);
    }

    /**
     * Uses the labels and points stored by the last setCursorData call. Nothing is drawn unless
     * the host is highlighted and the crosshair point lies inside the plot.
     */
    public void drawCursorLabels(final Canvas canvas, final Paint paint) {

        String labelX = primaryText;
        String labelY = secondaryText;
        Point highlightPoint = getCrosshairPoint();
        ChartLayout renderer = host.getRenderer();
        MLChart.Anchor anchor = renderer.getLegendPosition();
        RectF plotRect = renderer.getPlotRect();

        if (host.isHighlighted() && highlightPoint != null && plotRect.contains(highlightPoint.x, highlightPoint.y)) {

            // Crosshair
            int highlightColor = Color.parseColor("#FFCC00");
            // The dot has a radius of 5 px, and the two lines span the full plot width and height
            // through the crosshair point.
            paint.setColor(highlightColor);
            canvas.drawCircle(highlightPoint.x, highlightPoint.y, 5f, paint);

            canvas.drawLine(plotRect.left, highlightPoint.y, plotRect.right, highlightPoint.y, paint);
            canvas.drawLine(highlightPoint.x, plotRect.top, highlightPoint.x, plotRect.bottom, paint);

            float textWidthX = 0;
            float textWidthY = 0;
            // Text is sized from the date axis extent. The fill style set here also stays on the
            // paint for whoever draws next.
            paint.setTextSize(renderer.getDateAxisExtent());
            textWidthX = paint.measureText(labelX);
            textWidthY = paint.measureText(labelY);
            paint.setStyle(Paint.Style.FILL);


            // Labels drawn outside the plot area
            if (host.isShowValues()) {
                // The Y label is centred in a band of renderer.getHeight() pixels beside the plot:
                // on the right for right anchors, otherwise on the left. Example: plot right 600,
                // height 80, text width 40: the text starts at 620, and the pill spans 610 to 670.
                if (anchor == MLChart.Anchor.TOPRIGHT || anchor == MLChart.Anchor.BOTTOMRIGHT) {
                    RectF rectF = new RectF(plotRect.right + (renderer.getHeight() - textWidthY) / 2 - 10f, highlightPoint.y - 10f - paint.getTextSize() / 2, plotRect.right + (renderer.getHeight() + textWidthY) / 2 + 10f, highlightPoint.y + 10f + paint.getTextSize() / 2);
                    canvas.drawRoundRect(rectF, 10f, 10f, paint);
                    paint.setColor(Color.BLACK);
                    canvas.drawText(labelY, plotRect.right + (renderer.getHeight() - textWidthY) / 2, highlightPoint.y + paint.getTextSize() / 2, paint);
                } else {
                    RectF rectF = new RectF(plotRect.left - (renderer.getHeight() + textWidthY) / 2 - 10f, highlightPoint.y - 10f - paint.getTextSize() / 2, plotRect.left + (textWidthY - renderer.getHeight()) / 2 + 10f, highlightPoint.y + 10f + paint.getTextSize() / 2);
                    canvas.drawRoundRect(rectF, 10f, 10f, paint);
                    paint.setColor(Color.BLACK);
                    canvas.drawText(labelY, plotRect.left - (renderer.getHeight() + textWidthY) / 2, highlightPoint.y + paint.getTextSize() / 2, paint);
                }
                // The pill colour is restored here because the Y label's text left the paint
                // black.
                paint.setColor(highlightColor);
                // The X label sits centred in a band of renderer.getWidth() pixels below the plot
                // for bottom anchors, otherwise above it. Pills keep 10 px of padding around the
                // text.
                if (anchor == MLChart.Anchor.BOTTOMLEFT || anchor == MLChart.Anchor.BOTTOMRIGHT) {
                    RectF rectF = new RectF(highlightPoint.x - textWidthX / 2 - 10f, plotRect.bottom + (renderer.getWidth() - paint.getTextSize()) / 2 - 10f, highlightPoint.x + textWidthX / 2 + 10f, plotRect.bottom + (renderer.getWidth() + paint.getTextSize()) / 2 + 10f);
                    canvas.drawRoundRect(rectF, 10f, 10f, paint);
                    paint.setColor(Color.BLACK);
                    canvas.drawText(labelX, highlightPoint.x - textWidthX / 2, plotRect.bottom + (renderer.getWidth() + paint.getTextSize()) / 2, paint);
                } else {
                    RectF rectF = new RectF(highlightPoint.x - textWidthX / 2 - 10f, plotRect.top - (renderer.getWidth() + paint.getTextSize()) / 2 - 10f, highlightPoint.x + textWidthX / 2 +10f, plotRect.top - (renderer.getWidth() - paint.getTextSize()) / 2 + 10f);
                    canvas.drawRoundRect(rectF, 10f, 10f, paint);
                    paint.setColor(Color.BLACK);
                    canvas.drawText(labelX, highlightPoint.x - textWidthX / 2, plotRect.top - (renderer.getWidth() - paint.getTextSize()) / 2, paint);
                }
            } else {
                // Labels drawn inside the plot area
                if (anchor == MLChart.Anchor.TOPRIGHT || anchor == MLChart.Anchor.BOTTOMRIGHT) {
                    // Inside the plot, the Y label goes to the edge opposite the anchor's side, so
                    // a right anchor puts it on the left edge.
                    RectF rectF = new RectF(plotRect.left, highlightPoint.y - 10f - paint.getTextSize() / 2, plotRect.left + textWidthY + 20f, highlightPoint.y + 10f + paint.getTextSize() / 2);
                    canvas.drawRoundRect(rectF, 10f, 10f, paint);
                    paint.setColor(Color.BLACK);
                    canvas.drawText(labelY, plotRect.left + 10f, highlightPoint.y + paint.getTextSize() / 2, paint);
                } else {
                    RectF rectF = new RectF(plotRect.right - textWidthY - 20f, highlightPoint.y - 10f - paint.getTextSize() / 2, plotRect.right , highlightPoint.y + 10f + paint.getTextSize() / 2);
                    canvas.drawRoundRect(rectF, 10f, 10f, paint);
                    paint.setColor(Color.BLACK);
                    canvas.drawText(labelY, plotRect.right - textWidthY - 10f, highlightPoint.y + paint.getTextSize() / 2, paint);
                }
                paint.setColor(highlightColor);

                // Bottom anchors put the X label at the plot's top edge; the others put it at the
                // bottom edge.
                if (anchor == MLChart.Anchor.BOTTOMLEFT || anchor == MLChart.Anchor.BOTTOMRIGHT) {
                    RectF rectF = new RectF(highlightPoint.x - textWidthX / 2 -10f, plotRect.top, highlightPoint.x + textWidthX / 2 + 10f, plotRect.top + paint.getTextSize() + 20f);
                    canvas.drawRoundRect(rectF, 10f, 10f, paint);
                    paint.setColor(Color.BLACK);
                    canvas.drawText(labelX, highlightPoint.x - textWidthX / 2, plotRect.top + paint.getTextSize() + 10f, paint);
                } else {
                    RectF rectF = new RectF(highlightPoint.x - textWidthX / 2 -10f, plotRect.bottom - paint.getTextSize() - 20f, highlightPoint.x + textWidthX / 2 + 10f, plotRect.bottom);
                    canvas.drawRoundRect(rectF, 10f, 10f, paint);
                    paint.setColor(Color.BLACK);
                    canvas.drawText(labelX, highlightPoint.x - textWidthX / 2, plotRect.bottom - 10f, paint);
                }
            }
        }
    }

    /**
     * Does nothing unless mode is 0. The grey colour set below fills both the line and the tag,
     * and the text is then drawn in white.
     */
    public void drawPriceAxis(final Canvas canvas, final Paint paint) {

        if (mode != 0)
            return;

        ChartLayout renderer = host.getRenderer();
        // The layout's enabled flag chooses between a plain tag centred beside the plot and the
        // host bitmap followed by a tag.
        boolean plotIsLeft = renderer.isEnabled();
        MLChart.Anchor anchor = renderer.getLegendPosition();
        float yMax = renderer.getMaxValue();
        float yMin = renderer.getMinValue();
        int colorLine = Color.parseColor("#CCCCCC");
        paint.setColor(colorLine);
        // Reference line at the base price
        float yValue = renderer.getPlotRect().bottom - (price - yMin) * (renderer.getPlotRect().bottom - renderer.getPlotRect().top) / (yMax - yMin);
        canvas.drawLine(renderer.getPlotRect().left, yValue, renderer.getPlotRect().right, yValue, paint);

        float textWidth = 0;
        float width = renderer.getValueAxisSize();
        float height = renderer.getHeight();
        // Text is sized to the value axis size and formatted with the layout's decimal places.
        String baseText = CommonUtils.formatDouble(price, renderer.getDecimalPlaces());

        paint.setTextSize(width);
        textWidth = paint.measureText(baseText);

        float image_width = width + 10;
        float padding = renderer.getPaddingY();
        // Padding is clamped to the range from 1 to half the image width. Example: an axis size of
        // 30 gives an image width of 40, so a padding of 0.5 becomes 1 and a padding of 25 becomes
        // 20.
        padding = padding > 1 ? padding : 1;
        padding = padding > image_width / 2 ? image_width / 2 : padding;
        int icon_width = Float.valueOf(image_width).intValue();
        int padding_int = Float.valueOf(padding).intValue();
        // This is the horizontal offset from the plot edge for the bitmap variant: the height,
        // minus the text width, minus twice the padding.
        float left = (height - textWidth) - padding_int * 2;

        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        // BigDecimal cannot be built from the strings "NaN" or "Infinity". That can happen here,
        // for example when yMax equals yMin, so the tag is skipped while the line above is already
        // drawn.
        if (Float.isNaN(yValue) || Float.isInfinite(yValue))
            return;
        BigDecimal centerBase = new BigDecimal(String.valueOf(yValue));
        BigDecimal bottom = new BigDecimal(String.valueOf(fontMetrics.bottom / 2));
        BigDecimal top = new BigDecimal(String.valueOf(fontMetrics.top / 2));
        // baseline = yValue - (top + bottom) / 2. Because the font's top is negative and its
        // bottom positive, this centres the text vertically on the reference line.
        BigDecimal resultDecimal = centerBase.subtract(bottom);
        resultDecimal = resultDecimal.subtract(top);
        float freeSpace = 0f;

        // Label on the left side
        if (anchor == MLChart.Anchor.BOTTOMLEFT || anchor == MLChart.Anchor.TOPLEFT)
        {
            // The tag is centred half a band height left of the plot, with a corner radius of one
            // eighth of the image width.
            if (plotIsLeft) {
                float hLeft = renderer.getPlotRect().left - height / 2 - textWidth / 2;
                float hRight = renderer.getPlotRect().left - height / 2 + textWidth / 2;
                float radius = image_width / 8;
                RectF f = new RectF(hLeft - padding_int / 2, yValue - icon_width / 2, hRight + padding_int / 2, yValue + icon_width / 2);
                canvas.drawRoundRect(f, radius, radius, paint);
                paint.setColor(Color.WHITE);
                canvas.drawText(baseText, hLeft, resultDecimal.floatValue(), paint);
            } else {
                // The host bitmap is scaled to padding wide by image_width tall. The tag then
                // starts at the bitmap's right edge, with a corner radius of one eighth of the
                // bitmap height.
                Bitmap newBitmap = Bitmap.createScaledBitmap(host.getBitmap(), (int) padding, (int) image_width, false);
                float ivLeft = renderer.getPlotRect().left + freeSpace + left;
                float ivTop = yValue - newBitmap.getHeight() / 2;
                canvas.drawBitmap(newBitmap, ivLeft, ivTop, paint);

                float r = newBitmap.getHeight() / 2 / 4f;
                RectF f = new RectF(renderer.getPlotRect().left + freeSpace + left + newBitmap.getWidth(), ivTop, renderer.getPlotRect().left + freeSpace + left + newBitmap.getWidth() + textWidth + left, yValue + newBitmap.getHeight() / 2);
                canvas.drawRoundRect(f, r, r, paint);

                paint.setColor(Color.WHITE);
                canvas.drawText(baseText, renderer.getPlotRect().left + freeSpace + left + newBitmap.getWidth(), resultDecimal.floatValue(), paint);
            }
        } else {
            // Label on the right side
            if (plotIsLeft) {
                // Mirrors the left-side bitmap layout, measured from the plot's right edge; the
                // tag is pulled left by its corner radius to overlap the bitmap.
                Bitmap newBitmap = Bitmap.createScaledBitmap(host.getBitmap(), (int) padding, (int) image_width, false);
                float ivLeft = renderer.getPlotRect().right + left;
                float ivTop = yValue - newBitmap.getHeight() / 2;
                canvas.drawBitmap(newBitmap, ivLeft, ivTop, paint);
                float r = newBitmap.getHeight() / 2 / 4f;
                RectF f = new RectF(renderer.getPlotRect().right + left + newBitmap.getWidth() - r, ivTop, renderer.getPlotRect().right + left + newBitmap.getWidth() + textWidth + left, yValue + newBitmap.getHeight() / 2);
                canvas.drawRoundRect(f, r, r, paint);
                paint.setColor(Color.WHITE);
                canvas.drawText(baseText, renderer.getPlotRect().right + left + newBitmap.getWidth(), resultDecimal.floatValue(), paint);
            } else {
                // A plain tag centred half a band height in from the plot's right edge.
                float hLeft = renderer.getPlotRect().right - height / 2 - textWidth / 2;
                float hRight = renderer.getPlotRect().right - height / 2 + textWidth / 2;
                float radius = image_width / 8;
                RectF f = new RectF(hLeft - padding_int / 2, yValue - icon_width / 2, hRight + padding_int / 2, yValue + icon_width / 2);
                canvas.drawRoundRect(f, radius, radius, paint);
                paint.setColor(Color.WHITE);
                canvas.drawText(baseText, hLeft, resultDecimal.floatValue(), paint);
            }
        }
    }

    /**
     * Joins date (zero-padded to 8 digits) and time (to 6) into one 14-digit yyyyMMddHHmmss string. For
     * example, time = 93000 becomes "093000".
     */
    protected String formatDate(com.lorvino.control.ChartView.ChartData.Period period, com.lorvino.control.ChartView.ChartRecord dataObject) {

        // Three formats: month/day for most periods, month/day/year for the yearly period, and the
        // 14-digit parse pattern.
        SimpleDateFormat sdf1 = new SimpleDateFormat("MM/dd", Locale.ENGLISH);
        SimpleDateFormat sdf2 = new SimpleDateFormat("MM/dd/yy", Locale.ENGLISH);
        SimpleDateFormat sdff = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);

        Date formatDate = null;
        try {
            formatDate = sdff.parse(String.format(Locale.ENGLISH, "%08d", dataObject.date) + String.format(Locale.ENGLISH, "%06d", dataObject.time));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        String text = "";
        // The daily period shows the bar's time as HH:mm, taken from time through the CommonUtils
        // helpers and zero-padded to two digits each. The other periods format the parsed date.
        if (period == com.lorvino.control.ChartView.ChartData.Period.CP_1D) {
            int hour = CommonUtils.getTenThousandsPart(dataObject.time);
            int minute = CommonUtils.getHundredsPart(dataObject.time);
            text = String.format(Locale.ENGLISH, "%02d", hour) + ":" + String.format(Locale.ENGLISH, "%02d", minute);
        } else  if (period == com.lorvino.control.ChartView.ChartData.Period.CP_1Y){
            text = sdf2.format(formatDate);
        } else {
            text = sdf1.format(formatDate);
        }
        return text;
    }

    /**
     * Null labels become empty strings, so measureText in drawCursorLabels receives text.
     */
    protected void setCursorData(String primaryText, String secondaryText, Point pointA, Point pointB) {

        if (secondaryText == null) {
            secondaryText = "";
        }
        if (primaryText == null) {
            primaryText = "";
        }

        this.primaryText = primaryText;
        this.secondaryText = secondaryText;
        this.pointA = pointA;
        this.pointB = pointB;
    }

    public float getPrice() {
        return price;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    /**
     * Returns null until both points are set. Otherwise it combines pointB's x and pointA's y in
     * the shared tempPoint.
     */
    public Point getCrosshairPoint() {
        if (pointA != null && pointB != null) {
            Point point = tempPoint;
            point.x = pointB.x;
            point.y = pointA.y;
            return point;
        }
        return null;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    String getGroup() {
        return group;
    }

    void setGroup(String group) {
        this.group = group;
    }

    public void setHost(IndicatorContext host) {
        this.host = host;
    }

    public String getPrimaryText() {
        return primaryText;
    }

    public int getMode() {
        return mode;
    }
}
