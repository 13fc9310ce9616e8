/*
 * Renders the header row as one title cell per ReportColumn, in the same order and with the same
 * widths as the report cells. The view type is the column ordinal, so onCreateViewHolder can look
 * up the column's width. onBindViewHolder only sets the column's title text.
 */
package com.lorvino.fragments;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorvino.fragments.QueryOrderReportOutBoardFragment.ReportColumn;
import com.lorvino.local.R;

import java.util.List;

class TitleColumnAdapter extends RecyclerView.Adapter<TitleColumnAdapter.TitleViewHolder> {
    private List<ReportColumn> items;
    TitleColumnAdapter(List<ReportColumn> items) {
        this.items = items;
    }
    /**
     * Maps a view type (an ordinal) back to its column so the width can be read at creation.
     */
    private ReportColumn[] columns = ReportColumn.values();

    @Override
    public TitleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_query_order_report_out_board_title_column, parent, false);
        // Width is taken from the column at creation time, and reuse is limited to the same
        // column's view type, so recycled headers keep their width.
        view.setLayoutParams(new ViewGroup.LayoutParams(columns[viewType].width, ViewGroup.LayoutParams.MATCH_PARENT));
        return new TitleViewHolder(view);
    }

    @Override
    public void onBindViewHolder(TitleViewHolder holder, int position) {
        holder.titleText.setText(items.get(position).title);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).ordinal();
    }

    static class TitleViewHolder extends RecyclerView.ViewHolder {
        TextView titleText;
        TitleViewHolder(View itemView) {
            super(itemView);
            titleText = itemView.findViewById(R.id.query_order_report_out_board_title_column_tv);
        }
    }
}
