/*
 * Holds one axis label: its text, a 1-based position index, major and visibility flags, and a box
 * given by four edges. ChartLayout creates labels with a zero box and later overwrites the edges
 * through the setters; the text, index and flags stay fixed after construction.
 */
package com.lorvino.control.ChartView.axis;

public class AxisLabel {
  private float left;
  private float top;
  private float right;
  private float bottom;
  private String text;
  /**
   * Stays true unless the eight-argument constructor passes false.
   */
  private boolean visible = true;
  private boolean major;
  private int index;

  public AxisLabel(float left, float top, float right, float bottom,
                   boolean major, String text, int index) {
    this.left = left;
    this.top = top;
    this.right = right;
    this.bottom = bottom;
    this.major = major;
    this.text = text;
    this.index = index;
  }

  public AxisLabel(float left, float top, float right, float bottom,
                   boolean major, String text, int index, boolean visible) {
    // Reuses the seven-argument constructor, so this form differs only in the visibility flag.
    this(left, top, right, bottom, major, text, index);
    this.visible = visible;
  }

  public float getRight() {
    return right;
  }

  public float getBottom() {
    return bottom;
  }

  public int getIndex() {
    return index;
  }

  public float getLeft() {
    return left;
  }

  public float getTop() {
    return top;
  }

  public String getText() {
    return text;
  }

  public boolean isVisible() {
    return visible;
  }

  public boolean isMajor() {
    return major;
  }

  public void setRight(float right) {
    this.right = right;
  }

  public void setBottom(float bottom) {
    this.bottom = bottom;
  }

  public void setLeft(float left) {
    this.left = left;
  }

  public void setTop(float top) {
    this.top = top;
  }
}
