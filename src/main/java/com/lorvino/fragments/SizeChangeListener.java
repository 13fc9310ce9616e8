/*
 * Notifies a change of a start and stop range, both in pixels.
 */
package com.lorvino.fragments;

interface SizeChangeListener {
    void onRangeChanged(int startRangePx, int stopRangePx);
}
