/*
 * Abstract base for something drawn on an Android Canvas in five separate passes (background,
 * lines, data, foreground and overlay), which subclasses implement. It keeps shared styling such
 * as color, grid color, stroke width and text size, along with a list of axis labels. It reaches
 * its container through a SeriesHost, which supplies the plot rectangle, label offset and width,
 * and legend anchor.
 */
package com.lorvino.control.ChartView.axis;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.lorvino.control.ChartView.MLChart;

import java.util.ArrayList;
import java.util.List;

public abstract class ChartSeries  {
	
	
	protected SeriesHost host;
	
	protected int index = 0;
	protected boolean visible = true;
	protected float textSize = 18;
	protected String title = "";
	protected boolean selected = false;
	protected boolean hidden = false;
	protected boolean locked = false;
	protected boolean editable = true;
	protected int color = Color.BLACK;
	protected int dashOffset = 0;
	protected int gridColor = Color.LTGRAY;
	protected float strokeWidth = 2.0f;
	protected float borderWidth = 2.0f;
	protected boolean enabled = true;
	/**
	 * setData replaces this list by reference rather than copying it, and getData returns it
	 * directly, so callers share the same list.
	 */
	protected List<AxisLabel> data = new ArrayList<AxisLabel>();
	
	public List<AxisLabel> getData() {
		return data;
	}
	
	public float getTextSize() {
		return textSize;
	}


	public void setStrokeWidth(float strokeWidth) {
		this.strokeWidth = strokeWidth;
	}


	public void setGridColor(int gridColor) {
		this.gridColor = gridColor;
	}


	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}


	public void setColor(int color) {
		this.color = color;
	}


	public void setHost(SeriesHost host) {
		this.host = host;
	}


	public void setData(List<AxisLabel> data) {
		this.data = data;
	}


	public void setTextSize(float textSize) {
		this.textSize = textSize;
	}
	
	/**
	 * The container implements this callback so a series can read layout values such as the plot
	 * rectangle.
	 */
	public interface SeriesHost {
		public boolean isEnabled();
		public RectF getPlotRect();
		public float getLabelOffset();
		public float getLabelWidth();
		public MLChart.Anchor getLegendPosition();
	}
	
	public abstract void drawBackground(Canvas c,Paint p);
	public abstract void drawLines(Canvas c,Paint p,int originX);
	public abstract void drawData(Canvas c,Paint p, int index);
	public abstract void drawForeground(Canvas c,Paint p);
	public abstract void drawOverlay(Canvas c,Paint p);
	
	/**
	 * Empty by default; subclasses may override it to react when a sample index is chosen.
	 */
	public void onSelected(int sampledIndex) {
		
	}
}
