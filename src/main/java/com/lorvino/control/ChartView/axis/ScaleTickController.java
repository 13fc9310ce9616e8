/*
 * Keeps a movable window over ChartData whose keys parse as percentages and turns it into axis
 * labels, handling keys and the idx_updn field in tenths of a percent stepped by tickStep.
 * updateLabels rebuilds a stale startKey/endKey window, derives the tick range and scroll limits,
 * fills dateAxis with percent ticks and valueAxis with six value steps from the gain fields, and
 * stores the tick range in marginX and marginY. onScaleBegin snapshots the keys and that range,
 * onScale moves startKey (and sometimes endKey) by the pinch's pixel change, and getTouchMode
 * turns a drag into a clamped tick offset that the next updateLabels reads.
 */
package com.lorvino.control.ChartView.axis;

import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.lorvino.common.CommonUtils;
import com.lorvino.control.ChartView.ChartData;
import com.lorvino.control.ChartView.ChartRecord;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Set;
import java.util.concurrent.ConcurrentNavigableMap;

public class ScaleTickController extends ChartLayout {

    /**
     * Scroll limits in ticks, recomputed by updateLabels and applied to offset there and in
     * getTouchMode.
     */
    private long maxOffset = 0;
    private long minOffset = 0;
    /**
     * Distance between ticks in tenths of a percent, so 5 is 0.5%.
     */
    private int tickStep = 5;

    /**
     * Gesture snapshot from onScaleBegin: finger span in pixels, tick range in tenths, and the
     * keys onScale measures from.
     */
    private float startSpan = 0;
    private float priceRange = 0;
    /**
     * Current visible window; null or missing keys are rebuilt by updateLabels.
     */
    private String startKey;
    private String endKey;
    private String gestureStartKey;
    private String gestureEndKey;
    /**
     * Down time of the gesture last seen by getTouchMode, used to spot a new drag.
     */
    private long gestureDownTime;

    /**
     * Scroll position in ticks; offsetAtDown is its value when the current drag began, and
     * edgeReached marks that the lower clamp already fired in that drag.
     */
    private long offset = 0;
    private long offsetAtDown = 0;
    private boolean edgeReached = false;

    /**
     * Returns true only when startKey ends non-null and differs from its value on entry, so a
     * change to endKey alone reports false. Nothing moves while data is empty, gestureStartKey is
     * null or data lacks it.
     */
    @Override
    public boolean onScale(ScaleGestureDetector gesture) {
        ChartData data = source.getChart();
        String s = startKey;

        if (data != null && data.size() > 0 && gestureStartKey != null) {
            // Plot width over priceRange is pixels per tenth, so a key distance diff spans diff *
            // x / priceRange pixels.
            float x = this.getPlotRect().right - this.getPlotRect().left;
            float span = gesture.getCurrentSpanX();

            // Positive factor means the fingers spread since the gesture began, negative that they
            // closed; zero restores the snapshot.
            float factor = span - this.startSpan;
            if (factor > 0) {
                if (data.containsKey(gestureStartKey)) {
                    long begin = parseTenths(gestureStartKey);
                    // Keys after the snapshot start up to its end are walked in map order, and the
                    // first whose pixel distance exceeds factor becomes startKey. With x 600 and
                    // priceRange 300 (2 px per tenth) and factor 25, a key 12 tenths on (24 px) is
                    // passed and one 13 tenths on (26 px) is taken.
                    ConcurrentNavigableMap<String, ChartRecord> m_ = data.subMap(gestureStartKey, false, gestureEndKey, true);
                    if (m_ != null) {
                        int size = m_.size();
                        if (size > 3) {
                            int limit = size;
                            Set<Map.Entry<String, ChartRecord>> entrySet = m_.entrySet();
                            Iterator<Map.Entry<String, ChartRecord>> iterator = entrySet.iterator();
                            Map.Entry<String, ChartRecord> entry;
                            while (iterator.hasNext()) {
                                entry = iterator.next();
                                // The check precedes each comparison, so only the first size - 2
                                // keys can be chosen; ranges of 3 or fewer keys are left alone.
                                if (limit < 3) break;

                                long diff = parseTenths(entry.getKey()) - begin;
                                if (diff * x / priceRange > factor) {
                                    if (size == limit) {
                                        // start from head
                                        if (gesture.getScaleFactor() > 1) {
                                            startKey = entry.getKey();
                                        } else {
                                            startKey = gestureStartKey;
                                        }
                                    } else {
                                        startKey = entry.getKey();
                                    }
                                    break;
                                }
                                limit--;
                            }
                        }
                    }
                }
            } else if (factor < 0) {

                if (data.containsKey(gestureStartKey)) {
                    long begin = parseTenths(gestureStartKey);
                    // Keys before the snapshot start are walked nearest first; the first lying
                    // further than the pixel shrink becomes startKey, and if none does, the limit
                    // == 1 step takes the farthest.
                    ConcurrentNavigableMap<String, ChartRecord> m_ = data.headMap(gestureStartKey, false);
                    if (m_ != null) {
                        int size = m_.size();
                        if (size > 0) {
                            int limit = size;
                            ConcurrentNavigableMap<String, ChartRecord> descMap = m_.descendingMap();
                            Set<Map.Entry<String, ChartRecord>> descSet = descMap.entrySet();
                            Iterator<Map.Entry<String, ChartRecord>> descIterator = descSet.iterator();
                            Map.Entry<String, ChartRecord> entry;
                            while (descIterator.hasNext()) {
                                entry = descIterator.next();
                                long diff = begin - parseTenths(entry.getKey());
                                if (diff * x / priceRange + factor > 0) {
                                    if (size == limit) {
                                        // start from tail
                                        if (gesture.getScaleFactor() > 1) {
                                            startKey = gestureStartKey;
                                        } else {
                                            startKey = entry.getKey();
                                        }
                                    } else {
                                        startKey = entry.getKey();
                                    }
                                    break;
                                }
                                if (limit == 1) {
                                    startKey = entry.getKey();
                                }
                                limit--;
                            }
                        }
                    }
                    String lastKey = data.lastEntry().getKey();
                    String firstKey = data.firstEntry().getKey();
                    if (firstKey.equals(startKey) && !lastKey.equals(gestureEndKey)) {
                        // start reached the first key: move the end key instead
                        float factorx = factor + (parseTenths(gestureStartKey) - parseTenths(firstKey)) * x / priceRange;
                        // factorx is the shrink left after start moved back to the first key: with
                        // factor -40 and 30 px between first key and snapshot start it is -10.
                        // Keys after gestureEndKey are then walked from the last one back, and
                        // endKey becomes the farthest lying closer than that remainder.
                        ConcurrentNavigableMap<String, ChartRecord> m2_ = data.tailMap(gestureEndKey, false);
                        long bgn2 = parseTenths(gestureEndKey);
                        if (m2_ != null) {
                            int s2 = m2_.size();
                            if (s2 > 0) {
                                ConcurrentNavigableMap<String, ChartRecord> desc2 = m2_.descendingMap();
                                Set<Map.Entry<String, ChartRecord>> descSet2 = desc2.entrySet();
                                Iterator<Map.Entry<String, ChartRecord>> descI2 = descSet2.iterator();

                                Map.Entry<String, ChartRecord> entry2;
                                while (descI2.hasNext()) {
                                    entry2 = descI2.next();
                                    long diff2 = parseTenths(entry2.getKey()) - bgn2;
                                    if (diff2 * x / priceRange + factorx < 0) {
                                        endKey = entry2.getKey();
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }

            } else {
                startKey = gestureStartKey;
                endKey = gestureEndKey;
            }
        }
        return startKey != null && !startKey.equals(s);
    }

    /**
     * priceRange takes marginX - marginY, the tick range the last updateLabels stored, so
     * updateLabels must run first for onScale's pixel conversion to hold.
     */
    @Override
    public void onScaleBegin(ScaleGestureDetector gesture) {
        float rngPlot=getMarginX()-getMarginY();
        startSpan = gesture.getCurrentSpanX();
        priceRange = rngPlot;
        gestureStartKey = startKey;
        gestureEndKey = endKey;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector gesture) {
    }

    /**
     * Returns a bit mask: 1 always, 2 when offset changed, 4 when it did not, and 8 the first time
     * in a drag that the lower limit clamps. A new down time starts a new drag, resetting the base
     * offset and edge flag.
     */
    @Override
    public int getTouchMode(MotionEvent start, MotionEvent finish) {
        int mode = 0;
        if (gestureDownTime != start.getDownTime()){
            gestureDownTime = start.getDownTime();
            offsetAtDown = offset;
            edgeReached = false;
        }
        mode |= 1;
        float span_ = this.getTickWidth();
        // Offsets count from the drag's start, not per move: dragging left 65 px with 20 px ticks
        // gives +3 ticks, the cast truncating toward zero.
        float diff = start.getRawX() - finish.getRawX();
        long proposed = offsetAtDown + (int)(diff/span_);
        // The upper limit applies first and the lower last, so if minOffset exceeds maxOffset the
        // result is minOffset.
        long off_ = (proposed > maxOffset) ? maxOffset : proposed;
        if (off_ < minOffset) {
            if (!edgeReached) {
                edgeReached = true;
                mode |= 8;
            }
            off_ = minOffset;
        }
        if (offset != off_) {
            offset = off_;
            mode |= 2;
        } else {
            mode |= 4;
        }
        return mode;
    }

    /**
     * Both axes always get fresh lists, so with null data they are emptied.
     */
    @Override
    public void updateLabels() {
        System.currentTimeMillis();
        ChartData data = source.getChart();

        List<AxisLabel> dateList = new ArrayList<>();
        List<AxisLabel> valueList = new ArrayList<>();
        if (data != null) {
            this.decimalPlaces=data.getLimit();
            this.visibleLimit = data.size();

            // -Double.MAX_VALUE paired with MAX_VALUE marks max and min as not yet filled, which
            // is checked below.
            double min = Double.MAX_VALUE
                    ,max = -Double.MAX_VALUE;

            // With no usable window the keys are rebuilt: visibleLimit equals data.size(), so the
            // descending walk visits every key, leaving endKey at the last key, startKey at the
            // first, and min and max at the smallest and largest key in tenths.
            if (startKey==null || endKey==null || (!data.containsKey(startKey) || !data.containsKey(endKey))){
                NavigableSet<String> descending=data.descendingKeys();
                if (descending!=null && descending.size()>0) {
                    String head=descending.first();
                    endKey=head;
                    int limit = this.visibleLimit;
                    Iterator<String> headIterator = descending.iterator();
                    while (headIterator.hasNext()){
                        String entry = headIterator.next();
                        double compare = parseTenths(entry);
                        if (compare > max) max = compare;
                        if (min > compare) min = compare;
                        startKey = entry;
                        if (--limit == 0) break;
                    }
                }
            }

            if (startKey != null && endKey != null && data.containsKey(startKey) && data.containsKey(endKey)) {
                ConcurrentNavigableMap<String, ChartRecord> m_ = data.subMap(startKey, true, endKey, true);

                if (m_ != null) {
                    // When the window was already valid, min and max come from its first and last
                    // keys instead.
                    if (max == -Double.MAX_VALUE && min == Double.MAX_VALUE) {
                        min = parseTenths(m_.firstEntry().getKey());
                        max = parseTenths(m_.lastEntry().getKey());
                    }

                    // rawMax rounds the last record's idx_updn down to a tick and adds 4 ticks, or
                    // 8 when the remainder is at least 0.8 of a step; with tickStep 5, 123 gives
                    // 140 and 124 gives 160. A negative remainder fails the 0 <= rem test and also
                    // takes 8.
                    ChartRecord v_ = data.lastEntry().getValue();
                    double last = parseTenths(v_.fields.get("idx_updn"));
                    long rem = (long) last % tickStep;
                    int add = ((0 <= rem && rem < (tickStep * 0.8)) ? 4 : 8);
                    double rawMax = ((long) last / tickStep + add) * tickStep;

                    // rawMin applies the same rounding to max, the top of the key window.
                    rem = (long) max % tickStep;
                    add = ((0 <= rem && rem < (tickStep * 0.8)) ? 4 : 8);
                    double rawMin = ((long) max / tickStep + add) * tickStep;

                    // The first record's idx_updn rounds down to a tick, dropping 4 more when the
                    // remainder is under 1 (exact multiples and negative remainders): 120 gives
                    // 100, 123 gives 120. min is rounded the same way into label below.
                    long label = (long) ((double) parseTenths(data.firstEntry().getValue().fields.get("idx_updn")));
                    rem = label % tickStep;
                    add = rem < (tickStep * 0.2) ? -4 : 0;
                    label = (label / tickStep + add) * tickStep;

                    long first = label;

                    label = (long) min;
                    rem = label % tickStep;
                    add = rem < (tickStep * 0.2) ? -4 : 0;
                    label = (label / tickStep + add) * tickStep;

                    // span is the window width in tenths; shift and maxOffset count ticks between
                    // rawMin and rawMax, and minOffset ticks between the first record's tick and
                    // the window's bottom tick. The window ends at rawMin unless the last record's
                    // idx_updn equals max.
                    double span = rawMin - label;
                    long shift = (Double.valueOf(rawMax).longValue() - Double.valueOf(rawMin).longValue()) / tickStep;
                    double endPoint = (last != max && max != -Double.MAX_VALUE) ? rawMin : rawMax;
                    double startPoint = endPoint - span;
                    maxOffset = (Double.valueOf(rawMax).longValue() - Double.valueOf(rawMin).longValue()) / tickStep;
                    double firstPoint = first;
                    minOffset = (Double.valueOf(firstPoint).longValue() - Double.valueOf(label).longValue()) / tickStep;

                    // An offset from an earlier drag is clamped to the fresh limits before use.
                    offset = (offset > maxOffset)?maxOffset:offset;
                    offset = (offset < minOffset)?minOffset:offset;

                    long dist = shift - offset;
                    // A negative offset ends the window at rawMin plus offset ticks, because dist
                    // exceeds shift by -offset: rawMin 150, rawMax 160 and offset -1 end it at
                    // 145.
                    if (offset < 0) {
                        double moved = rawMax - dist * tickStep;
                        if (moved <= rawMax) rawMax = moved;

                        startPoint = rawMax - span;
                        endPoint = rawMax;
                    }
                    // A positive offset shifts the start up by offset ticks but never below the
                    // first record's tick; otherwise the window starts at startPoint.
                    if (offset > 0) {
                        double moved = startPoint + offset * tickStep;
                        if (moved >= firstPoint) firstPoint = moved;

                        endPoint = firstPoint + span;
                    } else {
                        firstPoint = startPoint;
                    }

                    // ticks are kept in tenths of a percent
                    this.timeSpan = ((long) endPoint - (long) firstPoint) / tickStep;
                    // timeSpan intervals give timeSpan + 1 ticks; tenths are shown as a percent
                    // with at most one decimal, so -125 reads -12.5% and 120 reads 12%.
                    for (int i = 0; i <= this.timeSpan; i++) {
                        long time = Double.valueOf(firstPoint).longValue() + tickStep * i;
                        String labelText = (time < 0 ? "-" : "") + Math.abs(time) / 10;
                        long decimal = Math.abs(time) % 10;
                        if (decimal != 0) {
                            labelText += "." + decimal;
                        }
                        labelText += "%";
                        // Interior ticks on a multiple of 50 tenths (every 5%) are flagged true;
                        // both end ticks and all others use the constructor with a trailing false.
                        if (i != this.timeSpan && i != 0) {
                            if (time % 50 == 0) {
                                dateList.add(new AxisLabel(0, 0, 0, 0, true, labelText, i));
                            } else {
                                dateList.add(new AxisLabel(0, 0, 0, 0, false, labelText, i, false));
                            }
                        } else {
                            dateList.add(new AxisLabel(0, 0, 0, 0, false, labelText, i, false));
                        }
                    }

                    // These bounds become priceRange at the next onScaleBegin.
                    marginX = (float) endPoint;
                    marginY = (float) firstPoint;

                    // Records strictly between the tick bounds, looked up by the bounds in percent
                    // as String.valueOf doubles (110 becomes 11.0), feed the value axis, each also
                    // filtered by its idx_updn lying inside the bounds.
                    String mainStart = data.higherKey(String.valueOf(firstPoint / 10.0));
                    String mainEnd = data.lowerKey(String.valueOf(endPoint / 10.0));
                    if (mainStart!=null && mainEnd!=null) {
                        ConcurrentNavigableMap<String, ChartRecord> sub_ = data.subMap(mainStart, true, mainEnd, true);
                        if (sub_ != null) {
                            double mainMax = -Double.MAX_VALUE,mainMin=Double.MAX_VALUE;
                            Set<Map.Entry<String, ChartRecord>> entrySet = sub_.entrySet();
                            for (Map.Entry<String, ChartRecord> entry : entrySet) {
                                ChartRecord r_ = entry.getValue();
                                // Each record contributes the larger and smaller of its three gain
                                // fields, read as truncated integers.
                                double balancePrice = Double.parseDouble(toPlainInteger(r_.fields.get("clzgain_bybalp")));
                                double momentum = Double.parseDouble(toPlainInteger(r_.fields.get("clzgain_bymkt")));
                                double total = Double.parseDouble(toPlainInteger(r_.fields.get("sumgain")));
                                double valMax = Math.max(Math.max(balancePrice, momentum), total);
                                double valMin = Math.min(Math.min(balancePrice, momentum), total);
                                double compare = parseTenths(r_.fields.get("idx_updn"));
                                if (firstPoint <= compare && compare <= endPoint) {
                                    if (valMax > mainMax) {
                                        mainMax = valMax;
                                    }
                                    if (mainMin>valMin) {
                                        mainMin=valMin;
                                    }
                                }
                            }
                            // The range is padded by a quarter each side, then upper rounds up and
                            // lower down to multiples of 30 (gridCount times 5), so each step is a
                            // multiple of 5. Max 100 and min 20 give 120 and 0, step 20; max 110
                            // and min -10 give 140 and -40, then 150 and -60, step 35.
                            gridCount = 6;
                            double min_ = (mainMax - mainMin) / 4.0;
                            long p5 = 5;
                            long upper = (long) (mainMax + min_);
                            long lower = (long) (mainMin - min_);
                            upper = upper > 0 ? (upper / (gridCount * p5) + Math.abs((upper % (gridCount * p5) == 0) ? 0 : 1)) * gridCount * p5 : upper / (gridCount * p5) * gridCount * p5;
                            lower = lower > 0 ? (lower / (gridCount * p5)) * gridCount * p5 : (lower / (gridCount * p5) - Math.abs((lower % (gridCount * p5) == 0) ? 0 : 1)) * gridCount * p5;
                            double valueStep = (double) upper / gridCount - (double) lower / gridCount;

                            // Seven labels run from lower to upper, numbered from 1 and formatted
                            // to decimalPlaces; the top one is flagged false.
                            for (int i = 0; i <= gridCount; i++) {
                                String labelText = CommonUtils.formatDouble(i * valueStep + lower, decimalPlaces);
                                if (i == gridCount) {
                                    valueList.add(new AxisLabel(0, 0, 0, 0, false, labelText, i + 1));
                                } else {
                                    valueList.add(new AxisLabel(0, 0, 0, 0, true, labelText, i + 1));
                                }
                            }
                            alignDate = (float) (double) upper;
                            minValue = (float) (double) lower;
                        }
                    }
                }
            }
        }
        dateAxis.setData(dateList);
        valueAxis.setData(valueList);
    }

    /**
     * Strips commas and truncates toward zero to an integer string: 1,234.9 gives 1234, -7.8 gives
     * -7. Any failure, a null argument included, is printed and yields 0.
     */
    private String toPlainInteger(String v)
    {
    	String ret="0";
    	try
    	{
	    	BigDecimal bigDecimal=new BigDecimal(v.replace(",", ""));
	    	bigDecimal=bigDecimal.setScale(0, RoundingMode.DOWN);
	    	ret=bigDecimal.toPlainString();
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    	
    	return ret;
    }
    
    // value times ten, truncated
    private long parseTenths(String s){
        // Double.parseDouble throws on null or non-numeric text, and nothing here catches it;
        // longValue truncates toward zero, so 12.34 gives 123 and -0.05 gives 0.
        double dbl = Double.parseDouble(s);
        double mul = dbl*10;
        Double result = Double.valueOf(mul);
        return result.longValue();
    }
}
