/*
 * Shows a vertical list in which each row is itself a horizontal RecyclerView, bound to one
 * element of items through an OrderReportOutBoardAdapter built from the shared column headers and
 * the reversed flag. onCreateViewHolder builds each inner list with a common recycled-view pool, a
 * fixed height and a background chosen by view type; getItemViewType alternates the type between 2
 * and 4 by position parity. onBindViewHolder either reuses the inner adapter already on a recycled
 * row, swapping only its extra item, or creates one on that holder's first bind. The scroll
 * listener and sharedConfig are read only at that first bind, and the attach listener only at
 * attach time, so the setters affect only rows bound or attached after they are called.
 */
package com.lorvino.fragments;

import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvino.common.CommonUtils;
import com.lorvino.local.R;
import com.lorvino.mportal.BaseApplication;

import java.util.List;

class NestedRowListAdapter extends RecyclerView.Adapter<NestedRowListAdapter.NestedRowHolder> {
    private List<?> items;
    private List<QueryOrderReportOutBoardFragment.ReportColumn> headers;
    private boolean reversed;

    private RecyclerAttachable attachListener;
    private RecyclerView.OnScrollListener scrollListener;

    private OnColumnClickListener sharedConfig;

    /**
     * Given to every inner list, so cells scrolled out of one row can be reused by another row
     * instead of each row keeping its own cache.
     */
    private RecyclerView.RecycledViewPool recycledPool;

    NestedRowListAdapter(List<?> itemList, List<QueryOrderReportOutBoardFragment.ReportColumn> headers,
                         boolean reversed) {
        this.items = itemList;
        this.headers = headers;
        this.reversed = reversed;
        recycledPool = new RecyclerView.RecycledViewPool();
    }

    @Override
    public void onBindViewHolder(NestedRowHolder holder, int position) {
        Object item = items.get(position);
        // A recycled holder keeps the inner adapter set on its first bind, so the adapter type
        // decides between reuse and creation.
        RecyclerView.Adapter oldAdapter = holder.recyclerView.getAdapter();
        OrderReportOutBoardAdapter subItemAdapter;
        if (oldAdapter instanceof OrderReportOutBoardAdapter) {
            subItemAdapter = (OrderReportOutBoardAdapter) oldAdapter;
            // Reference comparison: rebinding the same object skips the notify and the redraw of
            // the whole row.
            if (subItemAdapter.getExtra() != item) {
                subItemAdapter.setExtra(item);
                oldAdapter.notifyDataSetChanged();
            }

        } else {
            // Runs once per holder, so the scroll listener is added to each inner list exactly
            // once even though the holder is bound many times.
            subItemAdapter = new OrderReportOutBoardAdapter(headers, item, reversed);
            subItemAdapter.setListener(sharedConfig);
            holder.recyclerView.setAdapter(subItemAdapter);
            holder.recyclerView.addOnScrollListener(scrollListener);
        }
    }

    @Override
    public NestedRowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // toString yields the inner adapter's extra item as text, or an empty string when no
        // OrderReportOutBoardAdapter is attached; a null extra appears as "null".
        final RecyclerView list = new RecyclerView(parent.getContext()) {
            @Override
            public String toString() {
                String result = "";
                RecyclerView.Adapter adapter = getAdapter();
                if (adapter instanceof OrderReportOutBoardAdapter) {
                    result += ((OrderReportOutBoardAdapter) adapter).getExtra();
                }
                return result;
            }
        };
        list.setRecycledViewPool(recycledPool); // share the pool
        // With no item animator, notifyDataSetChanged on a reused row redraws at once without
        // change animations.
        list.setItemAnimator(null);
        list.setAnimation(null);

        final int height_ = (int) CommonUtils.dpToPx(53);

        list.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height_));
        // reversed is the reverseLayout flag, so the same flag orders the columns here and is
        // passed to every inner adapter.
        list.setLayoutManager(new LinearLayoutManager(parent.getContext(), LinearLayoutManager.HORIZONTAL, reversed));
        list.setOverScrollMode(ViewGroup.OVER_SCROLL_NEVER);
        // Allowed because the row size comes from the fixed layout params, not from adapter
        // contents.
        list.setHasFixedSize(true);

        // Types are tested as bits: position 4 gives type 2 and ml_gray28, position 3 gives type 4
        // and ml_gray29; any other type keeps the default background.
        if ((viewType & 2) == 2) {
            list.setBackgroundColor(ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_gray28, null));
        } else if ((viewType & 4) == 4) {
            list.setBackgroundColor(ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_gray29, null));
        }

        NestedRowHolder holder = new NestedRowHolder(list);

        return holder;
    }

    @Override
    public void onViewAttachedToWindow(NestedRowHolder holder) {
        super.onViewAttachedToWindow(holder);

        // Called on every attach, so a recycled row is handed to the listener again each time it
        // scrolls back on screen.
        if (attachListener != null) {
            attachListener.attachToRecyclerView(holder.recyclerView);
        }
    }

    void setScrollListener(RecyclerView.OnScrollListener listener) {
        scrollListener = listener;
    }

    void setAttachListener(RecyclerAttachable listener) {
        attachListener = listener;
    }

    public void setSharedConfig(OnColumnClickListener config) {
        sharedConfig = config;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Even positions get 2 and odd get 4, which onCreateViewHolder turns into alternating row
        // colours.
        if (position % 2 == 0) {
            return 2;
        } else {
            return 4;
        }
    }

    static class NestedRowHolder extends RecyclerView.ViewHolder {
        RecyclerView recyclerView;

        NestedRowHolder(View itemView) {
            super(itemView);
            // The cast holds because onCreateViewHolder passes the RecyclerView itself as the item
            // view.
            recyclerView = (RecyclerView) itemView;
        }
    }
}
