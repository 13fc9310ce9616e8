/*
 * Renders an option order ladder as RecyclerView rows, one per price level read by position from a
 * shared LockedSortedMap of OptionRow values. A bind colours the price against the quote's
 * reference close, deal price and limits, places the row's volume in the buy or sell column, and
 * shows working quantities from the first option account's TradeRecords. Price mode and row parity
 * are packed as bit flags into the view type, which onCreateViewHolder reads back to pick a
 * palette. Clicks on the four quantity cells reach OptionItemClickListener with the cell, position
 * and view type.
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
import com.lorvino.core.order.OrderForm;
import com.lorvino.core.order.TradeRecords;
import com.lorvino.core.order.TradingReportManager;
import com.lorvino.local.R;
import com.lorvino.mportal.BaseApplication;
import com.lorvino.util.LockedSortedMap;

class QuoteLightningOptionAdapter extends RecyclerView.Adapter<QuoteLightningOptionAdapter.OptionViewHolder> {
    /**
     * Set only by the four-argument constructor; when null, holders ignore clicks.
     */
    private OptionItemClickListener itemClickListener;
    /**
     * Shared by reference: item count and row lookup both read the map live, so its sort order
     * defines the row order on screen.
     */
    private LockedSortedMap<String, QuoteLightningOptionFragment.OptionRow> quoteRows;
    /**
     * Source of the limit, reference-close and deal prices and of price parsing; with null, both
     * price classifiers return NONE.
     */
    private SymbolQuote quoteData;
    /**
     * Drives both the view type and which amount getter is used; setting it does not rebind rows
     * by itself.
     */
    private QuoteLightningOptionFragment.OptionPriceMode priceMode;

    /**
     * Builds an adapter without a click listener; the four-argument constructor calls this first.
     */
    QuoteLightningOptionAdapter(LockedSortedMap<String, QuoteLightningOptionFragment.OptionRow> rows
            , SymbolQuote quote
            , QuoteLightningOptionFragment.OptionPriceMode priceMode) {
        super();
        this.quoteRows = rows;
        this.quoteData = quote;
        setPriceMode(priceMode);
    }

    /**
     * Order matters: StateListDrawable takes the first matching entry and the empty state set
     * matches everything, so it must come after the pressed entry.
     */
    private StateListDrawable createStateDrawable(@ColorInt int normalColor, @ColorInt int touchedColor) {
        StateListDrawable stateDrawable = new StateListDrawable();
        stateDrawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(touchedColor));
        stateDrawable.addState(new int[]{}, new ColorDrawable(normalColor));
        return stateDrawable;
    }


    /**
     * Each later check overrides the previous result, giving the priority limit, then deal price,
     * then trend. Example with reference 50, deal 48, lower limit 45: price 52 gives UP, 48 gives
     * ORDER_BOOK_DEAL_PRICE, 45 gives DOWN_LIMIT, 50 gives EVEN.
     */
    private SymbolQuote.PriceTrend computePriceState(String price) {
        SymbolQuote.PriceTrend state = SymbolQuote.PriceTrend.NONE;
        if (quoteData == null) return state;

        double priceHigh = quoteData.getDouble(SymbolQuote.QuoteField.HIGH_PRICE_LIMIT);
        double priceLow = quoteData.getDouble(SymbolQuote.QuoteField.LOW_PRICE_LIMIT);
        double priceRef = quoteData.getDouble(SymbolQuote.QuoteField.REF_CLOSE);
        double priceValue = quoteData.toDouble(price);

        // A price or reference close of zero or below yields EVEN instead of a trend, still
        // overridable by the deal and limit checks.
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

        if (priceValue == quoteData.getDouble(SymbolQuote.QuoteField.DEAL_PRICE)) {
            state = SymbolQuote.PriceTrend.ORDER_BOOK_DEAL_PRICE;
        }

        // Limit checks run last, so a limit price that is also the deal price is shown as a limit,
        // not in deal colours.
        if (priceValue == priceHigh) {
            state = SymbolQuote.PriceTrend.UP_LIMIT;
        } else if (priceValue == priceLow) {
            state = SymbolQuote.PriceTrend.DOWN_LIMIT;
        }

        return state;
    }

    private void setItemClickListener(OptionItemClickListener listener) {
        this.itemClickListener = listener;
    }

    /**
     * Checks only the two limits and returns NONE for any other price; its background colour is
     * what non-deal rows display.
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
    public void onBindViewHolder(@NonNull OptionViewHolder holder, int position) {
        // Every holder field is written on each path below, with null when empty, because recycled
        // holders still carry the previous row's text.
        QuoteLightningOptionFragment.OptionRow futuresRow = quoteRows.getAt(position);//按新的位置，重新取得該列所需資料

        String price = futuresRow.price;
        OrderForm.OrderSide side = futuresRow.side;

        holder.priceText.setText(price);//價格

        SymbolQuote.PriceTrend priceState = computePriceState(price);//算出起伏狀態

        //依上漲下漲或與昨持平，去決定字是用什麼顏色
        if (SymbolQuote.PriceTrend.ORDER_BOOK_DEAL_PRICE == priceState) {
            //該價恰為成交價時，黑字黃底
            holder.priceText.setTextColor(Color.BLACK);
            // The deal-price row is drawn black on yellow regardless of trend.
            holder.priceText.setBackgroundColor(ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_yellow2, null));
        } else {
            holder.priceText.setTextColor(priceState.getColor());
            // Text colour comes from the full trend, background only from the limit check; e.g.
            // price 48 with reference 50, not a limit, gets DOWN text on NONE's background colour.
            holder.priceText.setBackgroundColor(getLimitStatus(price).getBgColor());
        }

        if (side == null) {
            holder.buyVolumeText.setText(null);
            holder.sellVolumeText.setText(null);
        } else {
            // Volume is shown under the row's side and the opposite cell is cleared.
            switch (side) {
                case BUY:
                    holder.buyVolumeText.setText(futuresRow.volume);
                    holder.sellVolumeText.setText(null);
                    break;
                case SELL:
                    holder.buyVolumeText.setText(null);
                    holder.sellVolumeText.setText(futuresRow.volume);
                    break;
            }
        }

        // Looked up on each bind, so amounts match the store's state when the row is drawn;
        // findAccountHandler's result is used as TradeRecords directly.
        TradingReportManager dataStore = ((MasterApplication) BaseApplication.getInstance()).getDataStore();
        TradeRecords accountReport = dataStore.findAccountHandler(SymbolCache.MarketType.Option
                , dataStore.getFirstOptionAccount());//找出第一個選擇權Account的資料

        // No report for the first option account means both working-quantity cells are cleared.
        if (accountReport != null) {

            long sellAmount = 0L;
            long buyAmount = 0L;

            // Any mode other than TOUCH_PRICE, null included, reads ordinary account amounts;
            // touch-price mode reads touch amounts.
            if (this.priceMode != QuoteLightningOptionFragment.OptionPriceMode.TOUCH_PRICE) {//非觸價模式
                sellAmount = accountReport.getAccountAmount(quoteData, OrderForm.OrderSide.SELL, price);
                buyAmount = accountReport.getAccountAmount(quoteData, OrderForm.OrderSide.BUY, price);
            } else {//觸價模式
                sellAmount = accountReport.getTouchAmount(quoteData, OrderForm.OrderSide.SELL, price);
                buyAmount = accountReport.getTouchAmount(quoteData, OrderForm.OrderSide.BUY, price);
            }

            // A zero amount leaves the cell empty instead of showing "0".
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
     * Example: normal mode at index 5 gives 0x01 | 0x04 = 0x05; touch-price mode at index 0 gives
     * 0x03 | 0x08 = 0x0B.
     */
    @Override
    public int getItemViewType(int dataIndex) {
        int theme = priceMode == QuoteLightningOptionFragment.OptionPriceMode.TOUCH_PRICE ? 0x03 : 0x01;//最末兩位為主題，觸價時為(0000 0011)，否則為(0000 0001)

        int style = dataIndex % 2 == 0 ? 0x08 : 0x04;//(0000 1000)，表示第一筆資料，上色簡化處理為與index有關;dataIndex%2==1，(0000 0100)表示第二筆資料(與第一筆不同色)

        //組合 theme | style, 取得 view_item_type
        int viewItemType = theme | style;

        // The result is one of 0x05, 0x07, 0x09 or 0x0B; because the mode bit is in the type,
        // holders are pooled per mode and a mode change produces holders with the matching
        // palette.
        return viewItemType == 0x01 ? super.getItemViewType(dataIndex) : viewItemType;
    }

    @NonNull
    @Override
    public OptionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        //從原始定義中 引用一列的 xml view
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_quote_lightning_row, parent, false);

        int rowRootColor, rowLineColor, quantityBkgNormalColor, quantityBkgTouchedColor, gainBkgNormalColor, gainBkgTouchedColor, workQuantityTextColor;

        // Only bit 0x02 decides between the touch-price and normal palettes.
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

        // Sell volume takes the green pair, buy volume the red pair; each shows the darker shade
        // while pressed.
        Drawable loseDrawable = createStateDrawable(quantityBkgNormalColor, quantityBkgTouchedColor);
        Drawable gainTintDrawable = createStateDrawable(gainBkgNormalColor, gainBkgTouchedColor);

        Drawable workQuantityTintDrawable = createStateDrawable(0x00, workQuantityTextColor);//平時透明，點選時顯示 workQuantityTextColor

        //表格各個 欄位

        ViewCompat.setBackground(view.findViewById(R.id.lightning_row_sell_vol_tv), loseDrawable);
        ViewCompat.setBackground(view.findViewById(R.id.lightning_row_buy_vol_tv), gainTintDrawable);

        ViewCompat.setBackground(view.findViewById(R.id.lightning_row_buy_work_quantity_tv), workQuantityTintDrawable);
        // Built separately rather than sharing workQuantityTintDrawable, since one Drawable has a
        // single state and callback and cannot follow two views' pressed states.
        ViewCompat.setBackground(view.findViewById(R.id.lightning_row_sell_work_quantity_tv), createStateDrawable(0x00, workQuantityTextColor));

        // All holders receive the listener fixed at construction.
        return new OptionViewHolder(view, this.itemClickListener);
    }

    public void setPriceMode(QuoteLightningOptionFragment.OptionPriceMode priceMode) {
        this.priceMode = priceMode;
    }

    /**
     * Delegates to the three-argument constructor, then stores the listener later passed to every
     * holder.
     */
    QuoteLightningOptionAdapter(LockedSortedMap<String, QuoteLightningOptionFragment.OptionRow> rows
            , SymbolQuote quote
            , QuoteLightningOptionFragment.OptionPriceMode priceMode
            , OptionItemClickListener listener) {
        this(rows, quote, priceMode);
        setItemClickListener(listener);
    }

    /**
     * Resolves the five text views once per holder and listens on the two volume and two
     * working-quantity cells; the price cell is not clickable here.
     */
    static class OptionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        OptionItemClickListener clickListener;

        TextView priceText;
        TextView buyVolumeText;
        TextView sellVolumeText;

        TextView buyWorkQuantityText;
        TextView sellWorkQuantityText;

        OptionViewHolder(@NonNull View view, OptionItemClickListener clickListener) {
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
            // The position may be NO_POSITION (-1) during pending updates and is forwarded as is;
            // the packed view type tells the listener the mode and parity.
            if (clickListener != null)
                clickListener.onItemClick(v, getAdapterPosition(), getItemViewType());
        }
    }
}
