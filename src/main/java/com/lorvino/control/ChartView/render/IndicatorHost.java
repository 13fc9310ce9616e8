/*
 * Binds one SeriesRenderer, chosen by IndicatorType, to a ChartLayout, the chart data and an
 * outside IndicatorListener. The public constructor builds the renderer by reflection and wraps
 * this host's fields in an IndicatorContext that the renderer reads on every call. It then takes
 * the layout from the renderer's createParams and gives that layout a ChartSource backed by the
 * listener and the renderer. Data enters through updateSeries, which may skip a repaint for small
 * moves; gesture methods forward to the layout and re-feed the current series with REFRESH.
 * drawAll paints axes, grid and renderer, then each child, and children share this host's context
 * and so its layout, data and listener.
 */
package com.lorvino.control.ChartView.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.lorvino.MLRuntimeException;
import com.lorvino.control.ChartView.ChartData;
import com.lorvino.control.ChartView.ChartData.Period;
import com.lorvino.control.ChartView.ChartRecord;
import com.lorvino.control.ChartView.MLChart;
import com.lorvino.control.ChartView.axis.ChartLayout;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 指标渲染载体。
 *
 * <p>将某一类 SeriesRenderer 实例与坐标系（ChartLayout）、数据及交互事件绑定。
 *
 * <p>持有关系：
 * <ul>
 *   <li>{@code indicator}：当前挂载的 SeriesRenderer 实例</li>
 *   <li>{@code context}：持有 ChartLayout（坐标系）</li>
 *   <li>{@code series}：K 线数据，通过 updateSeries() 注入</li>
 *   <li>{@code listener}：外部 IndicatorListener，用于触发重绘等回调</li>
 * </ul>
 *
 * <p>两种构造模式：
 * <ol>
 *   <li>私有构造器：复用外部共享 context，用于 RISK 子指标</li>
 *   <li>{@link #IndicatorHost(IndicatorType, NormalizedRect, String)}：
 *       内部创建独立 context 和 ChartLayout</li>
 * </ol>
 */
public class IndicatorHost {
    /**
     * Assigned only in the constructors; getters and draw methods dereference it without a null
     * check.
     */
    private SeriesRenderer indicator = null;
    /**
     * Normalized placement handed to the layout in drawRisk; hosts built by the private
     * constructors leave it null.
     */
    private NormalizedRect bounds = null;
    private boolean visible = true;
    private IndicatorListener listener = null;
    private ChartData series = null;
    /**
     * Baseline for the 3% test in updateSeries: the newest bar as of the last update that asked
     * for a repaint.
     */
    private ChartRecord lastBar = null;
    private boolean showValues = true;
    /**
     * Reported through the context as getLineWidth; MovingAverageIndicator reads it as its
     * averaging window, so by default it averages 5 bars.
     */
    private int lineWidth = 5;
    private boolean highlighted = false;
    /**
     * Gates the renderer's draw and cursor calls; drawAll still draws the axes, labels and price
     * axis when it is false.
     */
    private boolean drawEnabled = true;
    /**
     * Either built by createContext or received from a parent host in addRiskChild, in which case
     * the child reads the parent's data and listener through it.
     */
    private IndicatorContext context;
    /**
     * Filled only by addRiskChild and drawn after this host's own content in drawAll.
     */
    private List<IndicatorHost> children = new ArrayList<>();

    /**
     * 支持的指标类型，同时作为工厂入口（每种类型有对应的 Class<? extends SeriesRenderer>）。
     */
    public enum IndicatorType {
        /**
         * NONE builds a LineIndicator, so a host created with NONE reports LINE from getType.
         */
        NONE(0, LineIndicator.class),
        LINE(1, LineIndicator.class),
        KBAR(2, KBarRenderer.class),
        MACD(3, MacdIndicator.class),
        AREA(4, AreaIndicator.class),
        MA(5, MovingAverageIndicator.class),
        BAR(6, BarIndicator.class),
        RISK(7, CrosshairTooltip.class);

        /**
         * Instantiated by createIndicator through its public no-argument constructor.
         */
        Class<? extends SeriesRenderer> implClass;

        IndicatorType(int i, Class<? extends SeriesRenderer> clz) {
            this.implClass = clz;
        }

        public Class<? extends SeriesRenderer> getImplClass() {
            return this.implClass;
        }
    }

    /**
     * Host 回调接口。
     * <ul>
     *   <li>{@link #refresh()}：状态变化后请求重绘</li>
     *   <li>{@link #isEnabled()} / {@link #isPanning()}：供 ChartLayout 查询交互状态</li>
     *   <li>{@link #getBitmap()}：为指标提供 Bitmap</li>
     *   <li>{@link #onValuesChanged(HashMap)}：接收指标当前值</li>
     * </ul>
     */
    public interface IndicatorListener {
        void refresh();

        boolean isEnabled();

        /**
         * The layout sees this value as ChartSource.isStepped.
         */
        boolean isPanning();

        Bitmap getBitmap();

        int getDownColor();

        int getLineColor();

        int getUpColor();

        int getGridColor();

        /**
         * The map arrives with a "Layer-ID" entry holding the renderer's group id.
         */
        void onValuesChanged(HashMap<String, String> values);

        void drawLabel(String text, float x, float y);
    }

    /**
     * 通过反射从 IndicatorType 创建对应的 SeriesRenderer 实例。
     * 失败时打印异常并降级为 AreaIndicator。
     */
    private SeriesRenderer createIndicator(IndicatorType type) {
        // Stays null if any of the listed reflective exceptions is caught, which leads to the
        // fallback below.
        SeriesRenderer result = null;
        Class<? extends SeriesRenderer> clz = type.getImplClass();

        try {
            // getConstructor finds only public constructors, so each renderer class needs a public
            // no-argument one; exceptions outside the caught list, such as SecurityException,
            // propagate to the caller.
            Constructor<? extends SeriesRenderer> ctor = clz.getConstructor();
            result = ctor.newInstance();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        if (result == null) {
            result = new AreaIndicator(); // 降级为 AreaIndicator
        }

        return result;
    }

    /**
     * 创建 IndicatorContext 匿名实现，桥接 SeriesRenderer 与 IndicatorHost 内部状态。
     * SeriesRenderer 通过此 context 读取数据、颜色并递交事件。
     */
    private IndicatorContext createContext(SeriesRenderer indicator) {
        // Every method reads this host's fields at call time, so later setListener or updateSeries
        // calls are seen without rebuilding the context; children that share it see this host's
        // state, not their own.
        IndicatorContext result = new IndicatorContext() {

            @Override
            Bitmap getBitmap() {
                // Without a listener the bitmap is null and the color getters below fall back to
                // fixed Color constants.
                return (listener != null) ? listener.getBitmap() : null;
            }

            @Override
            ChartData getSeries() {
                return series;
            }

            @Override
            Period getSeriesType() {
                // With no data the period defaults to CP_1D and the decimals to 2.
                return (series != null) ? series.getPeriod() : Period.CP_1D;
            }

            @Override
            List<ChartRecord> getBars() {
                // Returns null without data; LineIndicator treats null like an empty list.
                return (series != null) ? series.values() : null;
            }

            @Override
            int getDecimals() {
                return (series != null) ? series.getLimit() : 2;
            }

            @Override
            int getLineWidth() {
                return IndicatorHost.this.lineWidth;
            }

            @Override
            int getGridColor() {
                return (listener != null)
                        ? listener.getGridColor()
                        : Color.BLUE;
            }

            @Override
            int getUpColor() {
                return (listener != null)
                        ? listener.getUpColor()
                        : Color.GREEN;
            }

            @Override
            int getLineColor() {
                return (listener != null)
                        ? listener.getLineColor()
                        : Color.BLUE;
            }

            @Override
            int getDownColor() {
                return (listener != null)
                        ? listener.getDownColor()
                        : Color.RED;
            }

            @Override
            boolean isShowValues() {
                return showValues;
            }

            @Override
            void drawLabel(String text, float x, float y) {
                if (listener != null) {
                    listener.drawLabel(text, x, y);
                }
            }

            @Override
            boolean isHighlighted() {
                return highlighted;
            }

            @Override
            void onValuesChanged(String groupId, HashMap<String, String> values) {
                if (listener != null) {
                    // The caller's map is modified in place; with no listener it is left untouched
                    // and dropped.
                    values.put("Layer-ID", groupId);
                    listener.onValuesChanged(values);
                }
            }
        };
        return result;
    }

    /** 委托 indicator.drawAt 执行绘制 */
    private void drawIndicator(Canvas canvas, Paint paint, Point anchor) {
        // Called only for children in drawAll.
        if (drawEnabled) {
            indicator.drawAt(canvas, paint, anchor);
        }
    }

    /** 委托 renderer.onScaleEnd，再以 REFRESH 刷新 series */
    public void onScaleEnd(ScaleGestureDetector detector) {
        // The REFRESH call replaces the series with itself, which recomputes labels and requests a
        // repaint.
        context.getRenderer().onScaleEnd(detector);
        if (series != null) {
            // need draw after scale.
            updateSeries(series, ChartData.ChangeType.REFRESH);
        }
    }

    /** 触摸分发：委托 renderer.getTouchMode，返回值含位 2 时以 REFRESH 刷新 series */
    public int handleTouch(MotionEvent event, MotionEvent lastEvent) {
        // Bit 2 of the mode requests a re-feed: a mode of 3 triggers it, 1 does not; without a
        // listener or data nothing is re-fed, and the mode is returned either way.
        int touch = context.getRenderer().getTouchMode(event, lastEvent);

        if (((touch & 2) == 2) && listener != null) {
            if (series != null) {
                // need draw after scale.
                updateSeries(series, ChartData.ChangeType.REFRESH);
            }
        }
        return touch;
    }

    /** 注入监听器 */
    public void setListener(IndicatorListener listener) {
        // Nothing is redrawn here; the context and ChartSource pick up the new listener on their
        // next call.
        this.listener = listener;
    }

    /** 转发给 indicator.setColor */
    public void setPrecision(int mode) {
        // The value goes to the renderer's setColor; addRiskChild uses this to pass a child's
        // layer index.
        this.indicator.setColor(mode);
    }

    /** 设置 renderer 的坐标轴标志位 */
    public void setDisplayOptions(boolean flag1, boolean vrVisible, boolean flag2, boolean labelVisible) {
        // The four arguments are forwarded in the same order to setAxisFlags.
        this.context.getRenderer().setAxisFlags(flag1, vrVisible, flag2, labelVisible);
    }

    /**
     * 数据入口。比较新旧 lastBar 决定是否需要触发重绘（差异 <= 3% 时跳过）。
     *
     * @param series  新的 K 线数据；null 表示清空
     * @param type    变更语义（UPDATE / REFRESH / CLEAR）
     */
    public void updateSeries(ChartData series, ChartData.ChangeType type) {
        // Stays true on every path except the small-change checks in the UPDATE branch, so clears
        // and replacements always request a repaint when a listener exists.
        boolean needsDraw = true;
        // Clearing calls clear on the stored object and keeps the reference; lastBar is dropped so
        // the next UPDATE repaints.
        if (series == null) {
            if (this.series != null) {
                this.series.clear();
                lastBar = null;
            }
        } else if ((this.series == null)
                || (this.series.values().size() == 0)
                || (!this.series.getPeriod().equals(series.getPeriod()))
                || (type == ChartData.ChangeType.REFRESH)) {
            // Replacement covers a first feed, an empty store, a changed period or a REFRESH;
            // lastBar is left as it was.
            this.series = series;
        } else {
            // Otherwise the stored series keeps its object and only its last bar is merged from
            // the new data.
            ChartRecord last_last_new = series.lastValue();

            // Only an UPDATE with a newest bar is merged; other types go straight to the lastBar
            // step and the repaint without touching stored data.
            if ((type == ChartData.ChangeType.UPDATE) && (last_last_new != null)) {
                if (lastBar != null) {
                    // Differences are measured against the layout's visible value range: with
                    // range 200, a close moving by 5 gives 0.025 and counts as small. A range of
                    // zero yields NaN or infinity, which fail the test, so the repaint goes ahead.
                    float range = context.getRenderer().getMaxValue() -
                            context.getRenderer().getMinValue();

                    // A KBAR skips the repaint only when all four prices are within 3%; a BAR
                    // matches neither branch and always repaints.
                    if (indicator.getType() == IndicatorType.KBAR) {
                        float hd = Math.abs((float) last_last_new.high - (float) lastBar.high) / range;
                        float ld = Math.abs((float) last_last_new.low - (float) lastBar.low) / range;
                        float od = Math.abs((float) last_last_new.open - (float) lastBar.open) / range;
                        float cd = Math.abs((float) last_last_new.close - (float) lastBar.close) / range;

                        if ((hd <= 0.03f) && (ld <= 0.03f)
                                && (od <= 0.03f) && (cd <= 0.03f)) {
                            needsDraw = false;
                        }
                    }
                    // For every type except BAR and KBAR, a close within 3% on its own suppresses
                    // the redraw.
                    if ((indicator.getType() != IndicatorType.BAR)
                            && (indicator.getType() != IndicatorType.KBAR)) {
                        float d = Math.abs((float) last_last_new.close - (float) lastBar.close) / range;

                        if (d <= 0.03f) {
                            needsDraw = false;
                        }
                    }
                }

                // The stored bar is updated even when the repaint is skipped, so the data stays
                // current while the screen lags.
                this.series.lastValue().update(last_last_new);
            }
            if ((needsDraw) && (last_last_new != null)) {
                // lastBar moves only when a repaint is requested, so small moves add up against
                // the last painted bar: with range 100 and a painted close of 100, a close of 102
                // is skipped and a later 104 (0.04) repaints.
                lastBar = last_last_new.clone();
            }
        }

        // Labels are recomputed on every call, whichever branch runs.
        if ((series == null) && (type == ChartData.ChangeType.CLEAR)) {
            context.getRenderer().updateLabels();
        } else {
            context.getRenderer().updateLabels();
        }
        if ((listener != null) && needsDraw) {
            listener.refresh();
        }
    }

    /** 切换日期轴显隐，并触发重绘 */
    public void setGridVisible(boolean visible) {
        this.context.getRenderer().setDateAxisVisible(visible);
        if (listener != null) {
            listener.refresh();
        }
    }

    /** 切换价格轴显隐，并触发重绘 */
    public void setLabelsVisible(boolean visible) {
        this.context.getRenderer().setValueAxisVisible(visible);
        if (listener != null) {
            listener.refresh();
        }
    }

    /**
     * The anchor is stored on the layout as its legend position and read back by getViewport.
     */
    public void setViewport(MLChart.Anchor viewport) {
        context.getRenderer().setLegendPosition(viewport);
    }

    /** 设置日期轴网格线条数 */
    public void setMaxBars(int maxBars) {
        this.context.getRenderer().setDateAxisGridCount(maxBars);
    }

    /** 设置日期轴线宽 */
    public void setPadding(float size) {
        this.context.getRenderer().setDateAxisStrokeWidth(size);
    }

    /** 设置日期轴标签大小 */
    public void setTickCount(int type) {
        this.context.getRenderer().setDateAxisLabelSize(type);
    }

    /** 设置日期轴标志位 */
    public void setCrosshair(boolean acute) {
        this.context.getRenderer().setDateAxisFlag(acute);
    }

    /** 设置日期轴文字大小 */
    public void setThemeIndex(int index) {
        this.context.getRenderer().setDateAxisTextSize(index);
    }

    /** 设置日期轴 padding */
    public void setZoomFactor(float factor) {
        this.context.getRenderer().setDateAxisPadding(factor);
    }

    /** 设置价格轴网格线条数 */
    public void setVisibleCount(int type) {
        this.context.getRenderer().setValueAxisGridCount(type);
    }

    /** 设置价格轴线宽 */
    public void setMinPadding(float spacing) {
        this.context.getRenderer().setValueAxisSpacing(spacing);
    }

    /** 设置价格轴标签大小 */
    public void setOffset(int offset) {
        this.context.getRenderer().setValueAxisLabelSize(offset);
    }

    /** 设置价格轴标志位 */
    public void setSmooth(boolean smooth) {
        this.context.getRenderer().setValueAxisFlag(smooth);
    }

    /** 设置价格轴文字大小 */
    public void setDecimals(int decimals) {
        this.context.getRenderer().setValueAxisTextSize(decimals);
    }

    /** 设置价格轴 padding */
    public void setRatio(float ratio) {
        this.context.getRenderer().setValueAxisPadding(ratio);
    }

    /** 十字线位置更新：转发给 indicator.updateCursor */
    public void onHover(Point anchor) {
        // The cursor move is forwarded without a repaint; LineIndicator's updateCursor does
        // nothing and gathers cursor data while drawing instead.
        if (drawEnabled) {
            indicator.updateCursor(anchor);
        }
    }

    /**
     * Only a RISK host takes children; each child gets a new renderer of the given type but shares
     * this host's context, so it draws with this host's layout, data, colors and listener.
     */
    public void addRiskChild(IndicatorType type, String groupId, String indName, int layerIndex) {
        if (getType() != IndicatorType.RISK) {
            throw new MLRuntimeException("not RISK");
        }
        IndicatorHost child = new IndicatorHost(type, groupId, indName, this.context);

        // The layer index reaches the child renderer's setColor.
        child.setPrecision(layerIndex);
        this.children.add(child);
    }

    /** 绘制 indicator 的游标标签 */
    public void drawOverlay(Canvas canvas, Paint paint) {
        // Cursor labels come from this host's renderer only; children draw none here.
        if (drawEnabled) {
            indicator.drawCursorLabels(canvas, paint);
        }
    }

    /**
     * 绘制入口。
     * 绘制顺序：layoutLabels → drawAxisLines → drawGrid → drawAt → drawLabels → drawTicks → drawPriceAxis，
     * 之后绘制各子指标。
     */
    public void drawAll(Canvas canvas, Paint paint, Point anchor, int paddingExtent) {

        // A hidden host skips its own axes and series, but its children are still drawn below.
        if (visible) {
            context.getRenderer().layoutLabels();
            context.getRenderer().drawAxisLines(canvas, paint);
            context.getRenderer().drawGrid(canvas, paint, paddingExtent);

            // The paint is reset before the series so axis and grid settings do not carry into it,
            // and again before each child.
            paint.reset();
            if (drawEnabled) {
                indicator.drawAt(canvas, paint, anchor);
            }
            context.getRenderer().drawLabels(canvas, paint);
            context.getRenderer().drawTicks(canvas, paint);
            // The price axis is drawn even when drawEnabled is false.
            indicator.drawPriceAxis(canvas, paint);
        }

        // Children draw with the shared layout and the same anchor, over this host's content.
        for (IndicatorHost child : children) {
            paint.reset();
            child.drawIndicator(canvas, paint, anchor);
        }
    }

    /** 返回 indicator 的十字线锚点坐标 */
    public Point getAnchor() {
        return indicator.getCrosshairPoint();
    }

    public MLChart.Anchor getViewport() {
        return this.context.getRenderer().getLegendPosition();
    }

    public String getLayerId() {
        return indicator.getGroup();
    }

    public boolean isVisible() {
        return visible;
    }

    /** 返回当前挂载的指标类型（通过 instanceof 反推枚举值） */
    public IndicatorType getType() {
        // MovingAverageIndicator extends LineIndicator, so it is tested before LineIndicator.
        // Any renderer not matched below reports NONE.
        IndicatorType result = IndicatorType.NONE;
        if (indicator instanceof CrosshairTooltip) {
            result = IndicatorType.RISK;
        } else if (indicator instanceof MovingAverageIndicator) {
            result = IndicatorType.MA;
        } else if (indicator instanceof AreaIndicator) {
            result = IndicatorType.AREA;
        } else if (indicator instanceof BarIndicator) {
            result = IndicatorType.BAR;
        } else if (indicator instanceof LineIndicator) {
            result = IndicatorType.LINE;
        } else if (indicator instanceof KBarRenderer) {
            result = IndicatorType.KBAR;
        } else if (indicator instanceof MacdIndicator) {
            result = IndicatorType.MACD;
        }

        return result;
    }

    /** 返回日期轴尺寸 */
    public float getYScale() {
        return context.getRenderer().getDateAxisSize();
    }

    public String getName() {
        return indicator.getPrimaryText();
    }

    /** 返回价格轴范围 */
    public float getBottomOffset() {
        return context.getRenderer().getValueAxisExtent();
    }

    /**
     * 可见时按当前数据周期（无数据时为 RISK）调用 renderer.layout 进行布局。
     *
     * @param bounds       父容器区域
     * @param contentRect  内容区域
     */
    public void drawRisk(RectF bounds,
                         RectF contentRect,
                         float ceil,
                         float offset, float height, float digitsWidth) {
        // A hidden host keeps whatever layout it had before.
        if (visible) {
            // Without data the layout gets Period.RISK instead of a data period.
            Period period = Period.RISK;
            if (series != null) {
                period = series.getPeriod();
            }
            // The field this.bounds (normalized placement) and the parameter bounds (parent area)
            // are both passed; the parameter shadows the field by name.
            context.getRenderer().layout(this.bounds,
                    bounds,
                    period,
                    contentRect,
                    ceil,
                    offset,
                    height,
                    digitsWidth);
        }
    }

    /** 设置指标高亮状态，并触发重绘 */
    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
        if (listener != null) {
            listener.refresh();
        }
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    /** 捏合缩放过程中调用，renderer.onScale 返回 true 时以 REFRESH 刷新 series */
    public void onScaleChanged(ScaleGestureDetector detector) {
        // onScale's result decides whether the series is re-fed; without a listener or data
        // nothing more happens.
        if (context.getRenderer().onScale(detector) && (listener != null)) {
            if (series != null) {
                updateSeries(series, ChartData.ChangeType.REFRESH);
            }
        }
    }

    /** 委托 renderer.onScaleBegin */
    public void onScaleStart(ScaleGestureDetector detector) {
        context.getRenderer().onScaleBegin(detector);
    }

    /** 私有构造器：复用外部 context 的子指标，并设置名称 */
    private IndicatorHost(IndicatorType type, String groupId, String indName, IndicatorContext context) {
        // The name is set after the delegated constructor has created and bound the renderer.
        this(type, groupId, context);
        this.indicator.setName(indName);
    }

    /** 私有构造器：复用外部 context */
    private IndicatorHost(IndicatorType type, String groupId, IndicatorContext context) {
        this.indicator = createIndicator(type);
        this.indicator.setGroup(groupId);
        // Hosts built here have no layout of their own and null bounds; every layout call goes
        // through the shared context.
        this.context = context;
        bindContext(context);
    }

    public IndicatorHost(IndicatorType type, NormalizedRect bounds, String groupId, String indName) {
        this(type, bounds, groupId);
        this.indicator.setName(indName);
    }

    public IndicatorHost(IndicatorType type, NormalizedRect bounds, String groupId) {
        this.bounds = bounds;

        this.indicator = createIndicator(type);
        this.indicator.setGroup(groupId);
        // The context is bound before createParams, so the renderer already has its host while
        // building its layout.
        this.context = createContext(this.indicator);
        bindContext(context);

        // The layout comes from the renderer, so each renderer type supplies its own.
        ChartLayout chartlayout = this.indicator.createParams();

        // The layout must be in the context before any gesture, setter or draw call, since all of
        // them dereference getRenderer.
        context.setRenderer(chartlayout);
        chartlayout.setSource(new ChartLayout.ChartSource() {

            @Override
            public boolean isEnabled() {
                // Without a listener the layout treats the chart as enabled and not panning.
                return (listener == null)
                        ? true
                        : listener.isEnabled();
            }

            @Override
            public boolean isStepped() {
                return (listener == null)
                        ? false
                        : listener.isPanning();
            }

            @Override
            public int getPrecision() {
                // The layout reads the renderer's getMode as its precision.
                return indicator.getMode();
            }

            @Override
            public ChartData getChart() {
                return series;
            }

            @Override
            public IndicatorType getChartType() {
                return indicator.getType();
            }

            @Override
            public float getPrice() {
                return indicator.getPrice();
            }
        });
    }

    /** 将 context 设为 indicator 的 host */
    private void bindContext(IndicatorContext context) {
        // The same context may be bound to several renderers when RISK children share it.
        this.indicator.setHost(context);
    }
}
