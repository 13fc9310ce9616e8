/*
 * Callback for a tapped report cell: gets the view, the row's data object, the column and an int.
 */
package com.lorvino.fragments;

import android.view.View;

import com.lorvino.fragments.QueryOrderReportOutBoardFragment.ReportColumn;

interface OnColumnClickListener {
    void onColumnClick(View view, Object item, ReportColumn column, int position);
}
