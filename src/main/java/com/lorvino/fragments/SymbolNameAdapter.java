/*
 * Renders the fixed column of symbol names, one row per entry in items, with rows striped through
 * two view types. Each entry is resolved to a SymbolQuote through ReportColumn.findProduct. The
 * row shows the symbol's name, or its code when the name is empty, followed by its suffix.
 */
package com.lorvino.fragments;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.TextViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvino.common.CommonUtils;
import com.lorvino.fragments.QueryOrderReportOutBoardFragment.ReportColumn;
import com.lorvino.local.R;
import com.lorvino.mportal.BaseApplication;
import com.lorvino.core.model.SymbolQuote;

import java.util.ArrayList;

class SymbolNameAdapter extends RecyclerView.Adapter<SymbolNameAdapter.SymbolNameViewHolder> {
    private ArrayList<?> items;
    SymbolNameAdapter(ArrayList<?> items) {
        this.items = items;
    }

    @Override
    public SymbolNameViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();

        View view = LayoutInflater.from(context).inflate(R.layout.fragment_query_order_report_out_board_symbol_name_column, parent, false);
        // Each row is full width and a fixed 53dp high, converted to pixels.
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) CommonUtils.dpToPx(53)));

        // The stripe colour is set once at creation from the view type. Because holders are reused
        // only within their own type, even and odd rows keep their colours after recycling.
        if ((viewType & 2) == 2) {
            view.setBackgroundColor(ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_gray28, null));
        } else if ((viewType & 4) == 4) {
            view.setBackgroundColor(ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_gray29, null));
        }

        return new SymbolNameViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SymbolNameViewHolder holder, int position) {
        Object obj = items.get(position);

        SymbolQuote product = ReportColumn.findProduct(obj);

        String name = product.getName();
        String code = product.getCode();
        String suffix = product.getSuffix();

        // An empty name falls back to the code, so code "X1" with suffix "F" shows "X1 F".
        if (TextUtils.isEmpty(name)) {
            holder.nameText.setText(code + " " + suffix);
        } else {
            holder.nameText.setText(name + " " + suffix);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Even positions return 2 and odd positions return 4, matching the bit tests in
        // onCreateViewHolder.
        if (position % 2 == 0) return 2;
        else return 4;
    }

    static class SymbolNameViewHolder extends RecyclerView.ViewHolder {
        TextView nameText;
        SymbolNameViewHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.query_order_report_out_board_symbol_name_column_tv);
            TextViewCompat.setAutoSizeTextTypeWithDefaults(nameText, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
            // The name shrinks uniformly between 8dp and 15dp in 1-pixel steps; both bounds are
            // converted to pixels, hence the PX unit.
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(nameText, (int) CommonUtils.dpToPx(8), (int) CommonUtils.dpToPx(15), 1, TypedValue.COMPLEX_UNIT_PX);
        }
    }
}
