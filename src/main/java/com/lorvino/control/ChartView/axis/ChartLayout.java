/*
 * Builds axis labels and plot geometry for a chart supplied by a ChartSource and hands them to two
 * ChartSeries axes, one for dates and one for values. A caller sets the source, then calls
 * updateLabels, then layout, then layoutLabels, then the draw methods. updateLabels scans the
 * shown records, places a date label wherever a record reaches a period boundary and rounds the
 * value range into grid steps. It writes gridCount, valueRange, alignDate, minValue and
 * pointCount, which layout reads to size the plot. layout in turn writes plotRect, tickWidth,
 * tickHeight and bottomY, which layoutLabels uses to place each label.
 */
package com.lorvino.control.ChartView.axis;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.lorvino.common.CommonUtils;
import com.lorvino.control.ChartView.ChartData;
import com.lorvino.control.ChartView.ChartRecord;
import com.lorvino.control.ChartView.MLChart;
import com.lorvino.control.ChartView.render.IndicatorHost;
import com.lorvino.control.ChartView.render.NormalizedRect;
import com.lorvino.control.ChartView.layout.CornerRects;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ChartLayout {
  private RectF plotRect;
  private float width = 0f;
  private float height = 0f;
  private float paddingX = 0f;
  private float paddingY = 0f;

  /**
   * Used by CornerRects when carving the plot rectangle, and reported to the axes through
   * axisHost.
   */
  private MLChart.Anchor legendPosition = MLChart.Anchor.BOTTOMRIGHT;

  /**
   * Must be set through setSource before updateLabels, layout or isEnabled run, since each of them
   * dereferences it.
   */
  protected ChartSource source;

  protected ChartSeries dateAxis;
  protected ChartSeries valueAxis;

  /**
   * X of the first tick slot, plotRect.left plus one tickWidth, recomputed by layout and returned
   * by getTickOriginX.
   */
  private float advanceDate = 0f;
  private float tickWidth = 0f;
  private float bottomY = 0f;
  private float tickHeight = 0f;

  /**
   * Number of value-axis intervals; the value axis carries gridCount + 1 labels when the chart is
   * not a BAR chart.
   */
  protected int gridCount = 0;
  /**
   * Divides the plot width for RISK charts; no method shown here assigns it.
   */
  protected long timeSpan = 0;
  /**
   * Value covered by one grid interval; layout turns it into the pixel height tickHeight.
   */
  protected float valueRange = 0;
  /**
   * Upper end of the rounded value range, returned by getMaxValue.
   */
  protected float alignDate = 0;
  protected float minValue = 0;

  protected float marginX = 0f;
  protected float marginY = 0f;

  /**
   * Number of trailing records updateLabels scans; layout uses it to divide the plot width.
   */
  protected int pointCount = 0;
  protected int visibleLimit = 0;

  protected int decimalPlaces = 2; // default value
  /**
   * Parses the 14-digit date-and-time strings built in updateLabels, using the default locale and
   * time zone.
   */
  private SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyyMMddHHmmss");


  /**
   * Create a new, empty chart layout.
   */
  public ChartLayout() {
    // The axisHost field initializer has already run when the constructor body starts, so both
    // axes receive a non-null host here.
    dateAxis = new GridPainter();
    // Sets value/date axis host
    dateAxis.setHost(axisHost);
    valueAxis = new ValueAxis();
    valueAxis.setHost(axisHost);

    plotRect = new RectF(0,0,0,0);
  }

  /**
   * Gives the axes live access to this layout: each getter reads the current field, so later calls
   * to layout or setLegendPosition show up without re-registering. getLabelOffset returns the date
   * axis size and getLabelWidth the value axis size last passed to layout.
   */
  private ChartSeries.SeriesHost axisHost = new ChartSeries.SeriesHost() {

    @Override
    public MLChart.Anchor getLegendPosition() {
      return legendPosition;
    }

    @Override
    public boolean isEnabled() {
      return source.isEnabled();
    }

    @Override
    public float getLabelOffset() {
      return getWidth();
    }

    @Override
    public float getLabelWidth() {
      return getHeight();
    }

    @Override
    public RectF getPlotRect() {
      return plotRect;
    }
  };


  // Add specified period to date and returns it
  private Date advancePeriod(ChartData.Period period, Date dateTime) {
    // CP_1D, CP_1W and CP_1M add 6 hours, 1 day and 7 days by changing the given Date in place;
    // the calendar cases return a new Date. Any other period returns the input unchanged.
    switch (period) {
      case CP_1D:
        dateTime.setTime(dateTime.getTime()+(1000*60*60*6));
        break;
      case CP_1W:
        dateTime.setTime(dateTime.getTime()+(1000*60*60*24));
        break;
      case CP_1M:
        dateTime.setTime(dateTime.getTime()+(1000*60*60*24*7));
        break;
      case CP_3M: {
        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(dateTime);
        int year1 = cal1.get(Calendar.YEAR);
        int month1 = cal1.get(Calendar.MONTH);
        cal1.set(Calendar.DAY_OF_MONTH, 1);
        if (month1 == 11) {
          cal1.set(Calendar.MONTH, 0);
          cal1.set(Calendar.YEAR, year1+1);
        } else {
          cal1.set(Calendar.MONTH, month1+1);
        }
        dateTime = cal1.getTime();
        break;
      }
      case CP_1Y: {
        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(dateTime);
        int year1 = cal1.get(Calendar.YEAR);
        int month1 = cal1.get(Calendar.MONTH);
        cal1.set(Calendar.DAY_OF_MONTH, 1);
        // Moves to the first day of the month three months later, wrapping October to January of
        // the next year; the time of day is kept.
        if (month1 == 9) {
          cal1.set(Calendar.MONTH, 0);
          cal1.set(Calendar.YEAR, year1+1);
        } else {
          cal1.set(Calendar.MONTH, month1+3);
        }
        dateTime = cal1.getTime();
        break;
      }
      case CP_5Y: {
        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(dateTime);
        int year1 = cal1.get(Calendar.YEAR);
        cal1.set(Calendar.YEAR, year1+1);
        cal1.set(Calendar.MONTH, 0);
        cal1.set(Calendar.DAY_OF_MONTH, 1);
        dateTime = cal1.getTime();
        break;
      }
    }
    return dateTime;
  }

  /**
   * Rounds a time up to the next period boundary, leaving it where it is when it already sits on
   * one; minutes are zeroed in every branch. CP_1D uses 6-hour steps, so 07:30 becomes 12:00, and
   * 18:01 becomes 23:00 plus one hour, which is midnight of the next day.
   */
  private Date alignToPeriod(ChartData.Period period, Date dateTime) {
    Calendar cal1 = Calendar.getInstance();
    cal1.setTime(dateTime);
    int year1 = cal1.get(Calendar.YEAR);
    int month1 = cal1.get(Calendar.MONTH);
    int day1 = cal1.get(Calendar.DAY_OF_MONTH);
    int hour1 = cal1.get(Calendar.HOUR_OF_DAY);
    int minute = cal1.get(Calendar.MINUTE);
    switch (period) {
      case CP_1D:
        if (hour1 >= 0 && hour1 < 6) { // 12.00AM-06.00AM
          if (hour1 == 0 && minute == 0) {
            cal1.set(Calendar.HOUR_OF_DAY, 0);
          } else {
            cal1.set(Calendar.HOUR_OF_DAY, 6);
          }
        } else if (hour1 >= 6 && hour1 < 12) { // 06.00AM-12.00PM
          if (hour1 == 6 && minute == 0) {
            cal1.set(Calendar.HOUR_OF_DAY, 6);
          } else {
            cal1.set(Calendar.HOUR_OF_DAY, 12);
          }
        } else if (hour1 >= 12 && hour1 < 18) { // 12.00PM-06.00PM
          if (hour1 == 12 && minute == 0) {
            cal1.set(Calendar.HOUR_OF_DAY, 12);
          } else {
            cal1.set(Calendar.HOUR_OF_DAY, 18);
          }
        } else if (hour1 >= 18) { // 06.00PM-12.00AM
          if (hour1 == 18 && minute == 0) {
            cal1.set(Calendar.HOUR_OF_DAY, 18);
          } else {
            cal1.set(Calendar.HOUR_OF_DAY, 23);
            cal1.setTimeInMillis(cal1.getTimeInMillis()+(1000*60*60*1));
          }
        }
        cal1.set(Calendar.MINUTE, 0);
        break;
      case CP_1W:
        // Any time other than midnight goes to the next midnight.
        if (hour1 != 0 || minute != 0) {
          cal1.set(Calendar.HOUR_OF_DAY, 23);
          cal1.set(Calendar.MINUTE, 0);
          cal1.setTimeInMillis(cal1.getTimeInMillis()+(1000*60*60*1));
        }
        break;
      case CP_1M:
        // Moves to 20:00 on the Sunday of the same week; when that differs from the input's day,
        // hour or minute, one week is added through nextBoundary.
        cal1.set(Calendar.HOUR_OF_DAY, 20);
        cal1.set(Calendar.MINUTE, 0);
        cal1.setFirstDayOfWeek(Calendar.SUNDAY);
        cal1.set(Calendar.DAY_OF_WEEK, cal1.getFirstDayOfWeek());
        if (   (day1 != cal1.get(Calendar.DAY_OF_MONTH))
            || (hour1 != cal1.get(Calendar.HOUR_OF_DAY))
            || (minute != cal1.get(Calendar.MINUTE))) {
          dateTime = cal1.getTime();
          dateTime = nextBoundary(period, dateTime, null);
          cal1.setTime(dateTime);
        }
        break;
      case CP_3M:
        cal1.set(Calendar.HOUR_OF_DAY, 0);
        cal1.set(Calendar.MINUTE, 0);
        // Aligned to the first of the month at midnight; a day other than the first moves on to
        // the first of the next month.
        if (day1 != 1) {
          cal1.set(Calendar.DAY_OF_MONTH, 1);
          dateTime = cal1.getTime();
          dateTime = nextBoundary(period, dateTime, null);
          cal1.setTime(dateTime);
        }
        break;
      case CP_1Y:
        cal1.set(Calendar.HOUR_OF_DAY, 0);
        cal1.set(Calendar.MINUTE, 0);
        // Quarter starts fall on months 0, 3, 6 and 9; a date in May goes to July 1, and a date in
        // November goes to January 1 of the next year.
        if (month1 >= 0 && month1 < 3) {
          if (month1 == 0 && day1 == 1) {
            cal1.set(Calendar.MONTH, 0);
            cal1.set(Calendar.DAY_OF_MONTH, 1);
          } else {
            cal1.set(Calendar.DAY_OF_MONTH, 1);
            cal1.set(Calendar.MONTH, 3);
          }
        } else if (month1 >= 3 && month1 < 6) {
          if (month1 == 3 && day1 == 1) {
            cal1.set(Calendar.MONTH, 3);
            cal1.set(Calendar.DAY_OF_MONTH, 1);
          } else {
            cal1.set(Calendar.DAY_OF_MONTH, 1);
            cal1.set(Calendar.MONTH, 6);
          }
        } else if (month1 >= 6 && month1 < 9) {
          if (month1 == 6 && day1 == 1) {
            cal1.set(Calendar.MONTH, 6);
            cal1.set(Calendar.DAY_OF_MONTH, 1);
          } else {
            cal1.set(Calendar.DAY_OF_MONTH, 1);
            cal1.set(Calendar.MONTH, 9);
          }
        } else if (month1 >= 9) {
          if (month1 == 9 && day1 == 1) {
            cal1.set(Calendar.MONTH, 9);
            cal1.set(Calendar.DAY_OF_MONTH, 1);
          } else {
            cal1.set(Calendar.DAY_OF_MONTH, 1);
            cal1.set(Calendar.MONTH, 0);
            cal1.set(Calendar.YEAR, year1+1);
          }
        }
        break;
      case CP_5Y:
        // Always moves to January 1 of the next year, even when the input is already on January 1.
        cal1.set(Calendar.YEAR, year1 + 1);
        cal1.set(Calendar.MONTH, 0);
        cal1.set(Calendar.DAY_OF_MONTH, 1);
        cal1.set(Calendar.HOUR_OF_DAY, 0);
        cal1.set(Calendar.MINUTE, 0);
        break;
    }
    return cal1.getTime();
  }

  // Alignes current time period and compares with next to find out current tick
  private Date nextBoundary(ChartData.Period period, Date current, Date previous) {
    Date next = null;
    if (previous == null) {
      next = advancePeriod(period, current);
    } else {
      Date boundary = alignToPeriod(period, previous);
      if (boundary.compareTo(previous) == 0) {
        next = advancePeriod(period, current);;
      } else {
        next = boundary;
      }
    }
    return next;
  }

  /**
   * Supplies the data and display settings that updateLabels and layout read.
   */
  public interface ChartSource {
    boolean isEnabled();
    int getPrecision();
    float getPrice();
    boolean isStepped();
    ChartData getChart();
    IndicatorHost.IndicatorType getChartType();
  }

  public int getGridCount() {
    return gridCount;
  }

  /**
   * Returns alignDate, the rounded upper end of the value range set by updateLabels.
   */
  public float getMaxValue() {
    return alignDate;
  }

  public float getMinValue() {
    return minValue;
  }

  public float getValueAxisSize() {
    return valueAxis.getTextSize();
  }

  public float getHeight() {
    return height;
  }


  // Computes the plot rectangle, tick spacing and axis text size
  public void layout(NormalizedRect notePosition, RectF residualRect, ChartData.Period chartType,
                     RectF calloutRect, float dateAxisSize, float valueAxisSize, float padding, float textPadding) {

    // Reads gridCount, valueRange, pointCount, the value axis range and the value labels, so
    // updateLabels must have run first. An axis that is not visible adds no size to the plot
    // rectangle.
    RectF plotRectangle = CornerRects.toRect(notePosition, residualRect, calloutRect,
        (!dateAxis.visible) ? 0f : dateAxisSize,
        (!valueAxis.visible) || !isEnabled() ? 0f : valueAxisSize,
        legendPosition);
    // Replaces the rectangle object; the axes see the new one because axisHost.getPlotRect reads
    // this field.
    plotRect = plotRectangle;

    width = dateAxisSize;
    height = valueAxisSize;
    paddingX = padding;
    paddingY = textPadding;

    if (chartType == ChartData.Period.RISK) {
      tickWidth = plotRect.width()/timeSpan;
    } else {
      // At least 53 slots are kept, so a short series is not stretched: 20 points on a 530-pixel
      // plot get 10 pixels each rather than 530/21. Labels use 1-based indexes, so the extra slot
      // leaves a margin after the last point.
      if (pointCount < 52) {
        tickWidth = plotRect.width()/53f;
      } else {
        tickWidth = plotRect.width()/(pointCount+1);
      }
    }

    List<AxisLabel> vertical = valueAxis.getData();
    int valueCount = vertical.size();

    if (chartType == ChartData.Period.RISK) {
      tickHeight = plotRect.height()/gridCount;
      bottomY = plotRect.bottom;
    } else {
      // Pixels per grid interval: the plot height scaled by the share of the full range one
      // interval covers. A 300-pixel plot over 100..150 with 10-unit intervals gives 60 pixels.
      tickHeight = plotRect.height() * valueRange / (alignDate - minValue);
      if (valueCount > 0) {
        // Equals plotRect.top plus gridCount intervals, so the top grid line lands on
        // plotRect.top. When the intervals cover less than the full range, the first line rises:
        // the range 1.0..2.5 with 0.2 steps and gridCount 7 covers 1.4, so the line sits one
        // fifteenth of the height above the bottom.
        bottomY = plotRect.bottom - (plotRect.height() - tickHeight * gridCount);
      } else {
        bottomY = plotRect.bottom;
      }
    }
    
    advanceDate = plotRect.left + tickWidth;

    // Each of the four branches below replaces this value, because together they cover every
    // visibility combination.
    float textSize = 12f;
    float newTextSize;
    // Axis size minus the padding on both sides; a 60-pixel axis with 5 pixels of padding leaves
    // 50.
    float maxHeight = height - paddingY * 2;
    float maxWidth = width - paddingX * 2;

    if ((dateAxis.visible) && (!valueAxis.visible)) {
      // With only the date axis visible, the text size is simply the available width.
      textSize = maxWidth;
    } else if ((!dateAxis.visible) && (valueAxis.visible)) {
      // the last non-empty label decides the text size
      textSize = CommonUtils.fitTextSize("#", maxHeight);
      int count = vertical.size();
      for (int i=0;i < count; i++) {
        AxisLabel label = vertical.get(i);
        if (!label.getText().equals("")) {
          textSize = CommonUtils.fitTextSize(label.getText(), maxHeight);
        }
      }
    } else if ((dateAxis.visible) && (valueAxis.visible)) {
      // the last non-empty label decides the text size, capped at the available width
      textSize = maxWidth;
      int count = vertical.size();
      for (int i=0;i < count; i++) {
        AxisLabel label = vertical.get(i);
        if (!label.getText().equals("")) {
          newTextSize = CommonUtils.fitTextSize(label.getText(), maxHeight);
          textSize = (newTextSize >= maxWidth) ? maxWidth : newTextSize;
        }
      }
    } else if ((!dateAxis.visible) && (!valueAxis.visible)) {
      // With neither axis visible, the larger of the fitted height and the available width is
      // used.
      textSize = Math.max(CommonUtils.fitTextSize("#", maxHeight), maxWidth);
    }

    // Both axes always get the same text size.
    dateAxis.setTextSize(textSize);

    valueAxis.setTextSize(textSize);
  }

  public boolean isEnabled() {
    return source.isEnabled();
  }

  public void setSource(ChartSource source) { this.source = source; }

  /**
   * Writes the lock and hide flags straight onto the axis fields; nothing is recomputed here.
   */
  public void setAxisFlags(boolean dateAxisLock, boolean valueAxisLock, boolean dateAxisHide, boolean valueAxisHide) {
    valueAxis.locked = valueAxisLock;
    valueAxis.hidden = valueAxisHide;
    dateAxis.locked = dateAxisLock;
    dateAxis.hidden = dateAxisHide;
  }

  public void setDateAxisVisible(boolean visible) {
    dateAxis.visible = visible;
  }

  public void setValueAxisVisible(boolean visible) {
    valueAxis.visible = visible;
  }

  public void setLegendPosition(MLChart.Anchor position) {
    legendPosition = position;
  }

  /**
   * This and the setters below forward each argument to the axis method called in their body; the
   * axis decides what the value means.
   */
  public void setDateAxisGridCount(int count) {
    dateAxis.onSelected(count);
  }

  public void setDateAxisStrokeWidth(float width) {
    dateAxis.setStrokeWidth(width);
  }

  public void setDateAxisLabelSize(int size) {
    dateAxis.setGridColor(size);
  }

  public void setDateAxisFlag(boolean flag) {
    dateAxis.setEnabled(flag);
  }

  public void setDateAxisTextSize(int size) {
    dateAxis.setColor(size);
  }

  public void setDateAxisPadding(float padding) {
    dateAxis.setTextSize(padding);
  }

  public void setValueAxisGridCount(int count) {
    valueAxis.onSelected(count);
  }

  public void setValueAxisSpacing(float spacing) {
    valueAxis.setStrokeWidth(spacing);
  }

  public void setValueAxisLabelSize(int size) {
    valueAxis.setGridColor(size);
  }

  public void setValueAxisFlag(boolean flag) {
    valueAxis.setEnabled(flag);
  }

  public void setValueAxisTextSize(int size) {
    valueAxis.setColor(size);
  }

  public void setValueAxisPadding(float padding) {
    valueAxis.setTextSize(padding);
  }

  /**
   * Must run before layout. When the source has no chart, both axes get empty label lists and the
   * range fields keep their earlier values.
   */
  public void updateLabels() {
    ChartData chart = source.getChart();

    List<AxisLabel> dateLabels = new ArrayList<>();
    List<AxisLabel> valueLabels = new ArrayList<>();

    // No data to process
    if (chart == null) {
      dateAxis.setData(dateLabels);
      valueAxis.setData(valueLabels);
      return;
    }

    IndicatorHost.IndicatorType chartType = source.getChartType();

    ChartData.Period period = chart.getPeriod();
    List<ChartRecord> packets = chart.values();

    int size = packets.size();
    // RISK shows every record. A chart size of -1 takes the period's count, capped at the record
    // count, with 0 meaning all records; otherwise the smaller of the record count and the chart
    // size is used. With 300 records and a count of 250, scanning starts at record 50.
    pointCount = period.getCount();

    if (period == ChartData.Period.RISK) {
      pointCount = size;
    }
    else if (chart.size() == -1) {
      pointCount = (pointCount == 0 || size<pointCount)? size : pointCount;
    } else {
      pointCount = (size<chart.size())? size : chart.size();
    }

    int startIndex = size - pointCount;
    boolean stepped = source.isStepped();

    float highest = 0f, lowest = 0f;
    Date nextBoundary = null;
    float highValue, lowValue;

    SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd", Locale.ENGLISH);
    SimpleDateFormat longFormat = new SimpleDateFormat("MM/dd/yy", Locale.ENGLISH);

    String text;

    for (int i=startIndex;i<size;i++)
    {
      ChartRecord packet = packets.get(i);

      Date dateTime = null;
      try {

        // Process date values
        dateTime = timestampFormat.parse(String.format(Locale.ENGLISH, "%08d", packet.date) + String.format(Locale.ENGLISH, "%06d", packet.time));

        // AREA charts range over closes, BAR charts over volume, and every other type over highs
        // and lows.
        if (chartType == IndicatorHost.IndicatorType.AREA) {
          highValue = (float)packet.close;
          lowValue = (float)packet.close;
        } else {
          if (chartType == IndicatorHost.IndicatorType.BAR) {
            highValue = packet.volume;
            lowValue = packet.volume;
          } else {
            highValue = (float)packet.high;
            lowValue = (float)packet.low;
          }
        }

        // Process value range min/max
        if (i == startIndex) {
          nextBoundary = alignToPeriod(period, dateTime);
          highest = highValue;
          lowest = lowValue;
        } else {
          if (highValue > highest)
            highest = highValue;

          if (lowValue < lowest)
            lowest = lowValue;
        }

        // A label is added only when a record reaches the pending boundary, so each boundary is
        // labelled once, at its first record.
        if (dateTime.getTime() >= nextBoundary.getTime()) {
          Calendar cal1 = Calendar.getInstance();
          cal1.setTime(nextBoundary);
          // For CP_1D, a midnight boundary shows the month and day, while other boundaries show
          // hours and minutes taken from packet.time.
          if (period == ChartData.Period.CP_1D) {
            if (cal1.get(Calendar.HOUR_OF_DAY) == 0) {
              text = dateFormat.format(dateTime);
            } else {
              text = String.format(Locale.ENGLISH, "%02d", CommonUtils.getTenThousandsPart(packet.time)) + ":" + String.format(Locale.ENGLISH, "%02d", CommonUtils.getHundredsPart(packet.time));
            }
          } else if (period == ChartData.Period.CP_1Y || period == ChartData.Period.CP_5Y) {
            text = longFormat.format(dateTime);
          } else {
            text = dateFormat.format(dateTime);

          }

          // The index is the record's 1-based position among the scanned records; layoutLabels
          // multiplies it by tickWidth.
          dateLabels.add(new AxisLabel(0f, 0f, 0f, 0f, true, text, i+1-startIndex));

          nextBoundary = nextBoundary(period, nextBoundary, dateTime);
        }
      }
      catch (ParseException e) {
        // an unparsable record moves the first point to the next record
        startIndex++;
        e.printStackTrace();
      }
    }

    if (source != null) {
      int precision = source.getPrecision();
      // Unless the precision is 8, the current price widens the range so it stays on the scale.
      if (precision != 8) {
        float myPrice = source.getPrice();
        if (myPrice > highest) {
          highest = myPrice;
        } else if (myPrice < lowest) {
          lowest = myPrice;
        }
      }
    }

    decimalPlaces = chart.getLimit();
    // Values are rounded in units of 10^decimalPlaces, so 2 decimal places give a scale of 100.
    float scale = (float) Math.pow(10, decimalPlaces);

    // BAR charts use a single interval spanning the raw range and get no value labels.
    if (chartType == IndicatorHost.IndicatorType.BAR) {
      gridCount = 1;
      valueRange = (highest - lowest);
    } else {
      if (stepped) {
        // Process value axis
        int FIRST_STEP = 2;
        int GRID_COUNT = 2;

        gridCount = GRID_COUNT;

        int iM = (int) (highest * scale);
        // Rounds the top up and the bottom down to even scaled units, then grows the top until the
        // span splits into two equal intervals. With one decimal place, 2.5..1.0 becomes 26..10, a
        // step of 16, so the labels read 1.0, 1.8 and 2.6.
        iM = iM / FIRST_STEP + ((iM % FIRST_STEP == 0) ? 0 : 1);
        iM *= FIRST_STEP;
        int stepStart = (int) (lowest * scale);
        stepStart /= FIRST_STEP;
        stepStart *= FIRST_STEP;
        int step = iM - stepStart;

        while ((step / 2) % gridCount != 0) {
          iM += FIRST_STEP;
          step += FIRST_STEP;
        }
        highest = iM / scale;
        lowest = stepStart / scale;

        float fraction = step / gridCount / scale;
        valueRange = fraction;

        for (int i = 0; i <= gridCount; i++) {
          float price = lowest + fraction * (i);
          text = CommonUtils.formatDouble(price, decimalPlaces);
          valueLabels.add(new AxisLabel(0f, 0f, 0f, 0f, true, text, i + 1));
        }
      } else {

        int FIRST_STEP = 5;

        int iM = (int) (highest * scale);
        // Rounds the top up and the bottom down to multiples of 10 scaled units, then doubles the
        // interval from 5 until at most 10 intervals remain. With scale 100, 2.5..1.0 gives a span
        // of 150 and an interval of 20, so gridCount is 7 and the labels run upward from 1.1 to
        // 2.5.
        iM = iM / 10 + ((iM % 10 == 0) ? 0 : 1);
        iM *= 10;
        int stepStart = (int) (lowest * scale);
        stepStart /= 10;
        stepStart *= 10;
        int step = iM - stepStart;

        while ((step / FIRST_STEP) > 10) {
          FIRST_STEP = FIRST_STEP * 2;
        }

        step = step / FIRST_STEP;

        gridCount = step;
        highest = iM / scale;
        lowest = stepStart / scale;

        float fraction = FIRST_STEP / scale;
        valueRange = fraction;

        for (int i = 0; i <= gridCount; i++) {
          // Labels count down from the top, so the lowest label can sit above the rounded bottom
          // when the span is not a whole number of intervals.
          float price = highest - fraction * (gridCount - i);
          text = CommonUtils.formatDouble(price, decimalPlaces);
          valueLabels.add(new AxisLabel(0f, 0f, 0f, 0f, true, text, i + 1));
        }
      }
    }

    // Stores the rounded range that layout uses for tickHeight and bottomY.
    alignDate = highest;
    minValue = lowest;

    dateAxis.setData(dateLabels);
    valueAxis.setData(valueLabels);
  }

  /**
   * Must run after layout, because it reads plotRect, tickWidth, tickHeight and bottomY.
   */
  public void layoutLabels() {
    List<AxisLabel> dateLabels = dateAxis.getData();
    List<AxisLabel> valueLabels = valueAxis.getData();
    float x;

    int count = dateLabels.size();

    for (int i=0;i<count;i++)
    {
      AxisLabel label = dateLabels.get(i);

      int index = label.getIndex();
      // Each date label becomes a vertical line at its tick index across the full plot height; top
      // holds the plot's bottom edge and bottom holds its top edge.
      x = plotRect.left + tickWidth * index;
      label.setTop(plotRect.bottom);
      label.setBottom(plotRect.top);
      label.setLeft(x);
      label.setRight(x);
    }

    count = valueLabels.size();
    for (int i=0;i<count;i++)
    {
      // Value label i sits i intervals above bottomY, matching the lowest-first order updateLabels
      // built them in; left holds the plot's right edge and right its left edge.
      x = bottomY - i * tickHeight;
      AxisLabel label = valueLabels.get(i);
      label.setTop(x);
      label.setBottom(x);
      label.setLeft(plotRect.right);
      label.setRight(plotRect.left);
    }
  }

  public void drawGrid(Canvas canvas, Paint paint, int alpha) {

    // Draws the date axis first, its lines before its data, then the value axis in the same order,
    // all with the given alpha.
    dateAxis.drawLines(canvas, paint, alpha);

    dateAxis.drawData(canvas, paint, alpha);

    valueAxis.drawLines(canvas, paint, alpha);

    valueAxis.drawData(canvas, paint, alpha);
  }

  public void drawAxisLines(Canvas canvas, Paint paint) {

    dateAxis.drawBackground(canvas, paint);
    valueAxis.drawBackground(canvas, paint);
  }

  public void drawLabels(Canvas canvas, Paint paint) {
    dateAxis.drawForeground(canvas, paint);
    valueAxis.drawForeground(canvas, paint);
  }

  public void drawTicks(Canvas canvas, Paint paint) {

    dateAxis.drawOverlay(canvas, paint);
    valueAxis.drawOverlay(canvas, paint);
  }

  public int getDecimalPlaces() {
    return decimalPlaces;
  }

  /**
   * The gesture hooks do nothing here: onScale reports the event as unhandled and getTouchMode
   * returns 4 whatever the events are.
   */
  public boolean onScale(ScaleGestureDetector detector) {
    return false;
  }

  public void onScaleBegin(ScaleGestureDetector detector) {
  }

  public void onScaleEnd(ScaleGestureDetector detector) {
  }

  public int getTouchMode(MotionEvent first, MotionEvent second) {
    return 4;
  }

  public RectF getPlotRect() {
    return plotRect;
  }

  public MLChart.Anchor getLegendPosition() {
    return legendPosition;
  }

  public float getPaddingX() {
    return paddingX;
  }

  public float getPaddingY() {
    return paddingY;
  }

  public float getDateAxisSize() {
    return dateAxis.getTextSize();
  }

  public float getTickOriginX() {
    return advanceDate;
  }

  public float getTickWidth() {
    return tickWidth;
  }

  public float getMarginX() {
    return marginX;
  }

  public float getMarginY() {
    return marginY;
  }

  public float getDateAxisExtent() {
    return  dateAxis.getTextSize();
  }

  public float getWidth() {
    return width;
  }

  public float getValueAxisExtent() {
    return  valueAxis.getTextSize();
  }

  public float getBottomY() {
    return bottomY;
  }

  public float getTickHeight() {
    return tickHeight;
  }

}
