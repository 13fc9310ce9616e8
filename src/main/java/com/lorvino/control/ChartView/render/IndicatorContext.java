/*
 * Defines the channel a SeriesRenderer uses to read chart data, colors and display settings from
 * its host, and to push labels and cursor values back out. The only field is the ChartLayout. It
 * starts null and is filled by setRenderer, so getRenderer returns null until a host installs one.
 * IndicatorHost supplies the abstract methods by reading its own fields on each call.
 */
package com.lorvino.control.ChartView.render;

import android.graphics.Bitmap;

import com.lorvino.control.ChartView.ChartData;
import com.lorvino.control.ChartView.ChartData.Period;
import com.lorvino.control.ChartView.ChartRecord;
import com.lorvino.control.ChartView.axis.ChartLayout;

import java.util.HashMap;
import java.util.List;

/**
 * 指标上下文抽象类。
 *
 * <p>通过匿名内部类在 {@link IndicatorHost} 中实现，充当 SeriesRenderer
 * 与 IndicatorHost 之间的信息桥梁。
 *
 * <p>持有 {@link #renderer}（ChartLayout）。
 *
 * <p>抽象方法分为两类：
 * <ul>
 *   <li>数据/配置读取：getSeries、getBars、getLineWidth、getGridColor 等</li>
 *   <li>交互回调：drawLabel、onValuesChanged（推送当前值到外层）</li>
 * </ul>
 */
public abstract class IndicatorContext {
    private ChartLayout renderer = null;

    ChartLayout getRenderer() {
        return renderer;
    }

    void setRenderer(ChartLayout renderer) {
        this.renderer = renderer;
    }

    abstract Bitmap getBitmap();
    abstract ChartData getSeries();
    abstract Period getSeriesType();
    abstract List<ChartRecord> getBars();
    abstract int getDecimals();
    abstract int getLineWidth();
    abstract int getGridColor();
    abstract int getUpColor();
    abstract int getLineColor();
    abstract int getDownColor();
    abstract boolean isShowValues();
    abstract void drawLabel(String text, float x, float y);
    abstract boolean isHighlighted();

    /**
     * The implementation in IndicatorHost adds a "Layer-ID" entry to the caller's map before
     * forwarding it.
     */
    abstract void onValuesChanged(String type, HashMap<String, String> values);
}
