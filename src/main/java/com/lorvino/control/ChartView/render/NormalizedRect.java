/*
 * Keeps a rectangle as fractions of its parent, clamped to 0..1 at construction and read back
 * through four getters. right and bottom are also capped so that left + right and top + bottom
 * never exceed 1.
 */
package com.lorvino.control.ChartView.render;

import android.graphics.RectF;

/**
 * 归一化矩形。
 *
 * <p>用 0.0~1.0 的比例描述矩形在父容器中的位置和大小，
 * 与屏幕分辨率解耦。
 *
 * <p>参数顺序：left, top, right, bottom。
 *
 * <p>注意：四个值在构造时都会 clamp 到 [0, 1]；
 *        如果 left + right > 1，right 会被修正为 1 - left（top/bottom 同理）。
 */
public class NormalizedRect {

    private RectF bounds = null;


    public NormalizedRect(float left, float top, float right, float bottom) {
        normalize(new RectF(left, top, right, bottom));
    }


    private void normalize(RectF rect) {
        float left = clamp(rect.left);
        float top = clamp(rect.top);
        float right = clamp(rect.right);
        float bottom = clamp(rect.bottom);

        // left 0.3 and right 0.9 sum to 1.2, so right becomes 0.7; a sum of exactly 1 is kept.
        right = (left + right > 1f) ? (1f - left) : right;
        bottom = (top + bottom > 1f) ? (1f - top) : bottom;

        this.bounds = new RectF(left, top, right, bottom);
    }


    public float getBottom() {
        return bounds.bottom;
    }


    public float getLeft() {
        return bounds.left;
    }


    public float getTop() {
        return bounds.top;
    }


    public float getRight() {
        return bounds.right;
    }


    /**
     * NaN fails both comparisons and is returned unchanged.
     */
    private float clamp(float value) {
        float normal = value;

        if (value > 1f) {
            normal = 1f;
        } else if (value < 0f) {
            normal = 0f;
        }
        return normal;
    }
}
