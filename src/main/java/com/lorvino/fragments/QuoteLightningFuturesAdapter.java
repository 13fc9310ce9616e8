/*
 * Renders an option order ladder as RecyclerView rows, one per price level read by position from a
 * shared LockedSortedMap of FuturesRow values. Each bind colours the price against the quote's
 * reference close, deal price and limits, puts the row's quantity in the buy or sell column by its
 * side, and fills working quantities from the first futures account's order report. The view type
 * packs price mode and row parity into bit flags, which onCreateViewHolder reads back to choose a
 * palette. Clicks on the four quantity cells go to FuturesItemClickListener with the cell,
 * position and view type.
 */
package com.lorvino.fragments;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.core.MasterApplication;
import com.lorvino.core.model.SymbolCache;
import com.lorvino.core.model.SymbolQuote;
import com.lorvino.core.order.AccountOrderReportCache;
import com.lorvino.core.order.OrderForm;
import com.lorvino.core.order.TradingReportManager;
import com.lorvino.local.R;
import com.lorvino.mportal.BaseApplication;
import com.lorvino.util.LockedSortedMap;

class QuoteLightningFuturesAdapter extends RecyclerView.Adapter<QuoteLightningFuturesAdapter.FuturesViewHolder> {
    /**
     * Given to every holder in onCreateViewHolder; stays null with the three-argument constructor,
     * and then clicks are dropped in onClick.
     */
    private FuturesItemClickListener itemClickListener;
    /**
     * Held by reference, so adapter positions follow the map's current sort order and size;
     * getItemCount and onBindViewHolder both read it live.
     */
    private LockedSortedMap<String, QuoteLightningFuturesFragment.FuturesRow> quoteRows;
    /**
     * Supplies limit, reference-close and deal prices and parses row price strings; when null,
     * both price classifiers return NONE.
     */
    private SymbolQuote quoteData;
    /**
     * Read by getItemViewType and onBindViewHolder; changing it does not itself rebind rows, so
     * existing views keep their old palette and amounts until the adapter is notified.
     */
    private QuoteLightningFuturesFragment.FuturesPriceMode priceMode;

    /**
     * Creates an adapter with no click listener; the four-argument constructor delegates here and
     * then attaches one.
     */
    QuoteLightningFuturesAdapter(LockedSortedMap<String, QuoteLightningFuturesFragment.FuturesRow> rows
            , SymbolQuote quote
            , QuoteLightningFuturesFragment.FuturesPriceMode priceMode) {
        super();
        this.quoteRows = rows;
        this.quoteData = quote;
        setPriceMode(priceMode);
    }

    /**
     * Pressed state is added before the empty state set because StateListDrawable uses the first
     * matching entry and an empty set matches every state; reversed, the pressed colour would
     * never show.
     */
    private StateListDrawable createStateDrawable(@ColorInt int normalColor, @ColorInt int touchedColor) {
        StateListDrawable stateDrawable = new StateListDrawable();
        stateDrawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(touchedColor));
        stateDrawable.addState(new int[]{}, new ColorDrawable(normalColor));
        return stateDrawable;
    }


    /**
     * Later checks overwrite earlier ones, so a limit price wins over the deal price, which wins
     * over the comparison with the reference close. Example with reference 100, deal 102, upper
     * limit 110: price 105 gives UP, 102 gives ORDER_BOOK_DEAL_PRICE, 110 gives UP_LIMIT, 95 gives
     * DOWN.
     */
    private SymbolQuote.PriceTrend computePriceState(String price) {
        SymbolQuote.PriceTrend state = SymbolQuote.PriceTrend.NONE;
        if (quoteData == null) return state;

        double priceHigh = quoteData.getDouble(SymbolQuote.QuoteField.HIGH_PRICE_LIMIT);
        double priceLow = quoteData.getDouble(SymbolQuote.QuoteField.LOW_PRICE_LIMIT);
        double priceRef = quoteData.getDouble(SymbolQuote.QuoteField.REF_CLOSE);
        double priceValue = quoteData.toDouble(price);

        // A non-positive price or reference close cannot be compared meaningfully, so it is
        // treated as EVEN unless a later check matches.
        if (priceValue <= 0 || priceRef <= 0) {
            state = SymbolQuote.PriceTrend.EVEN;
        } else {
            if (priceValue > priceRef) {
                state = SymbolQuote.PriceTrend.UP;
            } else if (priceValue == priceRef) {
                state = SymbolQuote.PriceTrend.EVEN;
            } else if (priceValue < priceRef) {
                state = SymbolQuote.PriceTrend.DOWN;
            }
        }

        // Exact double equality, so only the identical numeric value is marked as the deal price.
        if (priceValue == quoteData.getDouble(SymbolQuote.QuoteField.DEAL_PRICE)) {
            state = SymbolQuote.PriceTrend.ORDER_BOOK_DEAL_PRICE;
        }

        if (priceValue == priceHigh) {
            state = SymbolQuote.PriceTrend.UP_LIMIT;
        } else if (priceValue == priceLow) {
            state = SymbolQuote.PriceTrend.DOWN_LIMIT;
        }

        return state;
    }

    private void setItemClickListener(FuturesItemClickListener listener) {
        this.itemClickListener = listener;
    }

    /**
     * Reports only whether the price equals the upper or lower limit, else NONE; onBindViewHolder
     * uses it just for the background colour of non-deal rows.
     */
    public SymbolQuote.PriceTrend getLimitStatus(String price) {
        SymbolQuote.PriceTrend state = SymbolQuote.PriceTrend.NONE;
        if (quoteData == null) return state;

        double priceHigh = quoteData.getDouble(SymbolQuote.QuoteField.HIGH_PRICE_LIMIT);
        double priceLow = quoteData.getDouble(SymbolQuote.QuoteField.LOW_PRICE_LIMIT);
        double priceRef = quoteData.getDouble(SymbolQuote.QuoteField.REF_CLOSE);
        double priceValue = quoteData.toDouble(price);

        if (priceValue == priceHigh) {
            state = SymbolQuote.PriceTrend.UP_LIMIT;
        } else if (priceValue == priceLow) {
            state = SymbolQuote.PriceTrend.DOWN_LIMIT;
        }

        return state;
    }

    @Override
    public void onBindViewHolder(@NonNull FuturesViewHolder holder, int position) {
        // Holders are recycled, so every cell below is set on every path, with null where there is
        // nothing to show, to clear text left from a previous row.
        QuoteLightningFuturesFragment.FuturesRow futuresRow = quoteRows.getAt(position);//按新的位置，重新取得該列所需資料

        String price = futuresRow.price;
        OrderForm.OrderSide side = futuresRow.side;

        holder.priceText.setText(price);//價格

        SymbolQuote.PriceTrend priceState = computePriceState(price);//算出起伏狀態

        //依上漲下漲或與昨持平，去決定字是用什麼顏色
        if (SymbolQuote.PriceTrend.ORDER_BOOK_DEAL_PRICE == priceState) {
            //該價恰為成交價時，黑字黃底
            holder.priceText.setTextColor(Color.BLACK);
            // Deal-price rows ignore the trend colours entirely.
            holder.priceText.setBackgroundColor(ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_yellow2, null));
        } else {
            // Text colour follows the full trend, but the background only reflects limits; e.g. a
            // price of 105 with reference 100 gets UP text on NONE's background colour.
            holder.priceText.setTextColor(priceState.getColor());
            holder.priceText.setBackgroundColor(getLimitStatus(price).getBgColor());
        }

        if (side == null) {
            holder.buyVolumeText.setText(null);
            holder.sellVolumeText.setText(null);
        } else {
            // The quantity goes into the column for the row's side and the other column is
            // cleared.
            switch (side) {
                case BUY:
                    holder.buyVolumeText.setText(futuresRow.quantity);
                    holder.sellVolumeText.setText(null);
                    break;
                case SELL:
                    holder.buyVolumeText.setText(null);
                    holder.sellVolumeText.setText(futuresRow.quantity);
                    break;
            }
        }

        // The report is looked up on every bind, so working quantities reflect the store at the
        // moment the row is drawn.
        TradingReportManager dataStore = ((MasterApplication) BaseApplication.getInstance()).getDataStore();
        AccountOrderReportCache accountReport = (AccountOrderReportCache) dataStore.findAccountHandler(SymbolCache.MarketType.Futures
                , dataStore.getFirstFuturesAccount());//找出第一個期貨Account的資料

        // With no report for the first futures account, both working-quantity cells are cleared.
        if (accountReport != null) {

            long sellAmount = 0L;
            long buyAmount = 0L;

            // Only TOUCH_PRICE reads touch amounts; any other mode, null included, reads ordinary
            // account amounts for this price.
            if (this.priceMode != QuoteLightningFuturesFragment.FuturesPriceMode.TOUCH_PRICE) {//非觸價模式
                sellAmount = accountReport.getAccountAmount(quoteData, OrderForm.OrderSide.SELL, price);
                buyAmount = accountReport.getAccountAmount(quoteData, OrderForm.OrderSide.BUY, price);
            } else {//觸價模式
                sellAmount = accountReport.getTouchAmount(quoteData, OrderForm.OrderSide.SELL, price);
                buyAmount = accountReport.getTouchAmount(quoteData, OrderForm.OrderSide.BUY, price);
            }

            // Zero is shown as an empty cell rather than "0".
            if (sellAmount == 0L) {
                holder.sellWorkQuantityText.setText(null);
            } else {
                holder.sellWorkQuantityText.setText(String.valueOf(sellAmount));
            }

            if (buyAmount == 0L) {
                holder.buyWorkQuantityText.setText(null);
            } else {
                holder.buyWorkQuantityText.setText(String.valueOf(buyAmount));
            }
        } else {
            holder.buyWorkQuantityText.setText(null);
            holder.sellWorkQuantityText.setText(null);
        }
    }

    @Override
    public int getItemCount() {
        return quoteRows.size();
    }

    /**
     * Bit 0x01 is always set, 0x02 marks touch-price mode, 0x08 an even index and 0x04 an odd one.
     * Example: touch-price mode at index 3 gives 0x03 | 0x04 = 0x07; normal mode at index 2 gives
     * 0x01 | 0x08 = 0x09.
     */
    @Override
    public int getItemViewType(int dataIndex) {
        int theme = priceMode == QuoteLightningFuturesFragment.FuturesPriceMode.TOUCH_PRICE ? 0x03 : 0x01;//最末兩位為主題，觸價時為(0000 0011)，否則為(0000 0001)

        int style = dataIndex % 2 == 0 ? 0x08 : 0x04;//(0000 1000)，表示第一筆資料，上色簡化處理為與index有關;dataIndex%2==1，(0000 0100)表示第二筆資料(與第一筆不同色)

        //組合 theme | style, 取得 view_item_type
        int viewItemType = theme | style;

        // Style always adds 0x04 or 0x08, so the value returned is one of 0x05, 0x07, 0x09 or
        // 0x0B; since the mode bit is part of the type, RecyclerView pools holders per mode and a
        // mode change yields holders built with the new palette.
        return viewItemType == 0x01 ? super.getItemViewType(dataIndex) : viewItemType;
    }

    @NonNull
    @Override
    public FuturesViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        //從原始定義中 引用一列的 xml view
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_quote_lightning_row, parent, false);

        int rowRootColor, rowLineColor, quantityBkgNormalColor, quantityBkgTouchedColor, gainBkgNormalColor, gainBkgTouchedColor, workQuantityTextColor;

        // Bit 0x02 alone selects the touch-price palette; otherwise the normal palette is used.
        if ((viewType & 0x02) == 0x02) {//觸價模式 準備各種顏色
            boolean isTree = (viewType & 0x04) == 0x04;

            rowRootColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_blue7, null);
            rowLineColor = Color.BLACK;

            quantityBkgNormalColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_green5, null);
            quantityBkgTouchedColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_green6, null);

            gainBkgNormalColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_red5, null);
            gainBkgTouchedColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_red6, null);

            workQuantityTextColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_blue5, null);
        } else {//非觸價模式 準備各種顏色
            boolean isTree = (viewType & 0x04) == 0x04;

            rowRootColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_black4, null);
            rowLineColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_gray12, null);

            quantityBkgNormalColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_green4, null);
            quantityBkgTouchedColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_green6, null);

            gainBkgNormalColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_red4, null);
            gainBkgTouchedColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_red6, null);

            workQuantityTextColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_gray11, null);
        }

        //根據顏色，設定 xml背景資源
        view.findViewById(R.id.lightning_row_root_cl).setBackgroundColor(rowRootColor);//背景色
        view.findViewById(R.id.lightning_row_under_line).setBackgroundColor(rowLineColor);//line

        // The sell volume cell gets the green pair and the buy volume cell the red pair, each
        // switching to its darker shade while pressed.
        Drawable loseDrawable = createStateDrawable(quantityBkgNormalColor, quantityBkgTouchedColor);
        Drawable gainTintDrawable = createStateDrawable(gainBkgNormalColor, gainBkgTouchedColor);

        Drawable workQuantityTintDrawable = createStateDrawable(0x00, workQuantityTextColor);//平時透明，點選時顯示 workQuantityTextColor

        //表格各個 欄位

        ViewCompat.setBackground(view.findViewById(R.id.lightning_row_sell_vol_tv), loseDrawable);
        ViewCompat.setBackground(view.findViewById(R.id.lightning_row_buy_vol_tv), gainTintDrawable);

        ViewCompat.setBackground(view.findViewById(R.id.lightning_row_buy_work_quantity_tv), workQuantityTintDrawable);
        // A fresh drawable is built instead of reusing workQuantityTintDrawable, because a
        // Drawable keeps one state and one callback and cannot track two views' pressed states.
        ViewCompat.setBackground(view.findViewById(R.id.lightning_row_sell_work_quantity_tv), createStateDrawable(0x00, workQuantityTextColor));

        // The listener is fixed when the adapter is built, so every holder gets the same instance.
        return new FuturesViewHolder(view, this.itemClickListener);
    }

    public void setPriceMode(QuoteLightningFuturesFragment.FuturesPriceMode priceMode) {
        this.priceMode = priceMode;
    }

    /**
     * Same as the three-argument constructor, plus the listener that every created holder forwards
     * clicks to.
     */
    QuoteLightningFuturesAdapter(LockedSortedMap<String, QuoteLightningFuturesFragment.FuturesRow> rows
            , SymbolQuote quote
            , QuoteLightningFuturesFragment.FuturesPriceMode priceMode
            , FuturesItemClickListener listener) {
        this(rows, quote, priceMode);
        setItemClickListener(listener);
    }

    /**
     * Looks up the row's five text views once and registers itself on the two volume and two
     * working-quantity cells; the price cell has no click handler here.
     */
    static class FuturesViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        FuturesItemClickListener clickListener;

        TextView priceText;
        TextView buyVolumeText;
        TextView sellVolumeText;

        TextView buyWorkQuantityText;
        TextView sellWorkQuantityText;

        FuturesViewHolder(@NonNull View view, FuturesItemClickListener clickListener) {
            super(view);
            this.clickListener = clickListener;
            //靜態在 初始化時，做一次
            priceText = view.findViewById(R.id.lightning_row_price_tv);
            buyVolumeText = view.findViewById(R.id.lightning_row_buy_vol_tv);
            sellVolumeText = view.findViewById(R.id.lightning_row_sell_vol_tv);

            buyWorkQuantityText = view.findViewById(R.id.lightning_row_buy_work_quantity_tv);
            sellWorkQuantityText = view.findViewById(R.id.lightning_row_sell_work_quantity_tv);

            buyWorkQuantityText.setOnClickListener(this);
            sellWorkQuantityText.setOnClickListener(this);

            buyVolumeText.setOnClickListener(this);
            sellVolumeText.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition may be NO_POSITION (-1) while updates are pending and is passed
            // on unchanged; the view type lets the listener decode mode and parity without asking
            // the adapter.
            if (clickListener != null)
                clickListener.onItemClick(v, getAdapterPosition(), getItemViewType());
        }
    }
}
