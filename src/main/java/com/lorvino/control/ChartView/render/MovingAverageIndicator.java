package com.lorvino.control.ChartView.render;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.lorvino.control.ChartView.ChartRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * 均线指标。
 *
 * <p>继承 {@link LineIndicator}，重写 {@link #transformBars(List)} 完成 MA 计算，
 * 折线绘制复用父类。</p>
 *
 * <p>当前实现：简单移动平均（SMA）</p>
 * <ul>
 *   <li>period = host.getLineWidth()：窗口大小</li>
 *   <li>i == 0：取第一根 close</li>
 *   <li>i < period：累加平均</li>
 *   <li>i >= period：移除旧值、加入新值，用固定分母 period</li>
 * </ul>
 *
 * <p>价格轴：空实现。</p>
 */
class MovingAverageIndicator extends LineIndicator {

    public MovingAverageIndicator() {
    }

    @Override
    public IndicatorHost.IndicatorType getType() {
        return IndicatorHost.IndicatorType.MA;
    }

    /**
     * 将原始数据转换为移动平均数据。
     *
     * <pre>
     *   period = host.getLineWidth()
     *   累加 close，到 period 后移除最旧值加入最新值
     *   分母：i < period 时用 (i+1)，i >= period 时用 period
     * </pre>
     *
     * @param records 原始 K 线数据
     * @return 同长度的 ChartRecord 列表，携带 MA 值
     */
    @Override
    public List<ChartRecord> transformBars(List<ChartRecord> records) {
        // Null passes through, and LineIndicator then draws nothing.
        if (records == null) return null;
        // The window size is the host's line width, 5 by default.
        int period = host.getLineWidth();
        int count = records.size();
        double sum = 0;
        int divisor_t = 0;
        double sma;

        int precise = host.getRenderer().getDecimalPlaces();
        List<ChartRecord> virtual_list = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Closes 10, 12, 14, 16 with a window of 3 give 10, 11, 12, 14. The divisor counts the
            // non-gap closes in the window, so it grows to the window size and then stays fixed.
            if (i >= period) {
                double old = records.get(i - period).close;
                if (old != Double.MIN_VALUE) {
                    sum -= old;
                    divisor_t--;
                }
            }
            double close = records.get(i).close;
            if (close == Double.MIN_VALUE) {
                sma = Double.MIN_VALUE;
            } else {
                sum += close;
                divisor_t++;
                sma = (sum) / divisor_t;
            }
            // One record per input, so the output has the same length and indexes as the source
            // bars.
            ChartRecord rec_a = new ChartRecord(0, 0, sma, 0L, 0);
            virtual_list.add(rec_a);
        }
        return virtual_list;
    }

    @Override
    public void drawPriceAxis(Canvas canvas, Paint paint) {
    }
}
