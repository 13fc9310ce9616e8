package com.lorvino.fragments;

import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvino.core.model.SymbolQuote;
import com.lorvino.local.R;
import com.lorvino.mportal.BaseApplication;
import com.lorvino.util.LockedSortedMap;

/**
 * Rows of QuoteLightningFragmentNew, a read-only order-book viewer. Each row is the OrderDraft at
 * that position: name is the price label, code the volume text and price the volume ratio (0..1),
 * drawn as a bar behind the volume cell of the draft's side. Rows take no clicks.
 */
class QuoteLightningAdapter extends RecyclerView.Adapter<QuoteLightningAdapter.DraftViewHolder> {
    /**
     * ClipDrawable levels run from 0 (nothing drawn) to 10000 (the whole cell).
     */
    private static final int MAX_LEVEL = 10000;

    private LockedSortedMap<String, OrderDraft> drafts;
    private SymbolQuote quoteData;
    private QuoteLightningFragmentNew.LightningMode lightningMode;

    /**
     * The map is held by reference; the fragment writes into its drafts and notifies the adapter.
     */
    QuoteLightningAdapter(LockedSortedMap<String, OrderDraft> drafts, SymbolQuote quote, QuoteLightningFragmentNew.LightningMode lightningMode) {
        this.drafts = drafts;
        this.quoteData = quote;
        this.lightningMode = lightningMode;
    }

    /**
     * Trend of a row price against the reference close; the deal price is marked on its own. An
     * empty or unparseable price gives NONE.
     */
    private SymbolQuote.PriceTrend computePriceState(String price) {
        if (quoteData == null || TextUtils.isEmpty(price)) {
            return SymbolQuote.PriceTrend.NONE;
        }
        double priceValue = quoteData.toDoubleOr(price, Double.NaN);
        if (Double.isNaN(priceValue)) {
            return SymbolQuote.PriceTrend.NONE;
        }
        if (priceValue == quoteData.getDoubleOr(SymbolQuote.QuoteField.DEAL_PRICE, Double.NaN)) {
            return SymbolQuote.PriceTrend.ORDER_BOOK_DEAL_PRICE;
        }
        double priceRef = quoteData.getDoubleOr(SymbolQuote.QuoteField.REF_CLOSE, Double.NaN);
        if (Double.isNaN(priceRef)) {
            return SymbolQuote.PriceTrend.EVEN;
        }
        if (priceValue > priceRef) {
            return SymbolQuote.PriceTrend.UP;
        } else if (priceValue < priceRef) {
            return SymbolQuote.PriceTrend.DOWN;
        }
        return SymbolQuote.PriceTrend.EVEN;
    }

    /**
     * Ratio 0..1 as a ClipDrawable level; out-of-range values are clamped.
     */
    private int toLevel(float ratio) {
        if (Float.isNaN(ratio) || ratio <= 0f) {
            return 0;
        }
        if (ratio >= 1f) {
            return MAX_LEVEL;
        }
        return (int) (ratio * MAX_LEVEL);
    }

    @Override
    public void onBindViewHolder(@NonNull DraftViewHolder holder, int position) {
        OrderDraft draft = drafts.getAt(position);

        // Every cell is rewritten, because holders are recycled.
        holder.priceText.setText(draft.name);
        SymbolQuote.PriceTrend priceState = computePriceState(draft.name);
        if (SymbolQuote.PriceTrend.ORDER_BOOK_DEAL_PRICE == priceState) {
            holder.priceText.setTextColor(Color.BLACK);
            holder.priceText.setBackgroundColor(ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_yellow2, null));
        } else {
            holder.priceText.setTextColor(priceState.getColor());
            holder.priceText.setBackgroundColor(Color.TRANSPARENT);
        }

        if (draft.side == null) {
            holder.buyVolumeText.setText(null);
            holder.sellVolumeText.setText(null);
            holder.buyBar.setLevel(0);
            holder.sellBar.setLevel(0);
        } else {
            switch (draft.side) {
                case BUY:
                    holder.buyVolumeText.setText(draft.code);
                    holder.sellVolumeText.setText(null);
                    holder.buyBar.setLevel(toLevel(draft.price));
                    holder.sellBar.setLevel(0);
                    break;
                case SELL:
                    holder.buyVolumeText.setText(null);
                    holder.sellVolumeText.setText(draft.code);
                    holder.buyBar.setLevel(0);
                    holder.sellBar.setLevel(toLevel(draft.price));
                    break;
            }
        }
    }

    @Override
    public int getItemCount() {
        return drafts.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Odd and even rows alternate the row colour.
        return position % 2;
    }

    @NonNull
    @Override
    public DraftViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_quote_lightning_row, parent, false);

        int rowColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), viewType == 0 ? R.color.ml_black4 : R.color.ml_black5, null);
        int rowLineColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_gray12, null);
        view.findViewById(R.id.lightning_row_root_cl).setBackgroundColor(rowColor);
        view.findViewById(R.id.lightning_row_under_line).setBackgroundColor(rowLineColor);

        // Bars grow from the price column outwards: the buy bar from the right edge of its cell,
        // the sell bar from the left edge of its cell.
        ClipDrawable buyBar = new ClipDrawable(new ColorDrawable(ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_red4, null)), Gravity.RIGHT, ClipDrawable.HORIZONTAL);
        ClipDrawable sellBar = new ClipDrawable(new ColorDrawable(ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_green4, null)), Gravity.LEFT, ClipDrawable.HORIZONTAL);
        ViewCompat.setBackground(view.findViewById(R.id.lightning_row_buy_vol_tv), buyBar);
        ViewCompat.setBackground(view.findViewById(R.id.lightning_row_sell_vol_tv), sellBar);

        return new DraftViewHolder(view, buyBar, sellBar);
    }

    static class DraftViewHolder extends RecyclerView.ViewHolder {
        TextView priceText;
        TextView buyVolumeText;
        TextView sellVolumeText;
        ClipDrawable buyBar;
        ClipDrawable sellBar;

        DraftViewHolder(@NonNull View view, ClipDrawable buyBar, ClipDrawable sellBar) {
            super(view);
            priceText = view.findViewById(R.id.lightning_row_price_tv);
            buyVolumeText = view.findViewById(R.id.lightning_row_buy_vol_tv);
            sellVolumeText = view.findViewById(R.id.lightning_row_sell_vol_tv);
            this.buyBar = buyBar;
            this.sellBar = sellBar;
        }
    }
}
