/*
 * Binds the price ladder. Each row takes the OrderBookRow at its index and shows the row's price
 * and the row's volume in the buy or sell column. It also shows the first out-board account's
 * pending order quantity at that price for each side. Price colour comes from getPriceDirection,
 * which compares the row price with the quote's reference close and marks the current deal price.
 * getItemViewType packs the display mode and row parity into bit flags, which onCreateViewHolder
 * decodes to choose backgrounds. Both holder kinds report clicks on their volume and work-quantity
 * cells to one ItemClickListener.
 */
package com.lorvino.fragments;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvino.core.model.SymbolCache;
import com.lorvino.core.model.SymbolQuote;
import com.lorvino.core.order.OrderForm;
import com.lorvino.core.order.RestockingOrderStore;
import com.lorvino.core.order.TradingReportManager;
import com.lorvino.local.R;
import com.lorvino.mportal.BaseApplication;
import com.lorvino.util.LockedSortedMap;

/**
 * Adapter for the price-ladder rows. Each row is the OrderBookRow at that position in the sorted
 * map, so rows follow the map's key order. fractionMode alone fixes the row layout; the view type
 * only carries colour choices.
 */
class QuoteLightningRowAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Set only in the constructor, so switching between fractional and plain price layouts needs a
     * new adapter.
     */
    private boolean fractionMode;
    /**
     * Read only through size and positional getAt; the adapter never writes to it.
     */
    private LockedSortedMap<String, QuoteLightningOutBoardFuturesFragment.OrderBookRow> quoteItems;
    private ItemClickListener itemClickListener;
    /**
     * Supplies the reference close, the deal price, string-to-number parsing and the fraction
     * split for every row. getPriceDirection returns NONE when it is null.
     */
    private SymbolQuote quoteSource;
    /**
     * Decides the view type's stop bit and which flag is passed when reading pending quantities.
     */
    private QuoteLightningOutBoardFuturesFragment.LightningMode displayMode;

    QuoteLightningRowAdapter(LockedSortedMap<String, QuoteLightningOutBoardFuturesFragment.OrderBookRow> list, SymbolQuote quoteSource, QuoteLightningOutBoardFuturesFragment.LightningMode displayMode, boolean fractionMode, ItemClickListener listener) {
        this.quoteItems = list;
        this.quoteSource = quoteSource;
        this.fractionMode = fractionMode;
        setDisplayMode(displayMode);

        setClickListener(listener);
    }

    /**
     * The pressed state set is added first because StateListDrawable uses the first matching
     * entry, and the empty set matches every state; in the reverse order the pressed colour would
     * never show. A normal value of 0 gives a fully transparent idle background.
     */
    private StateListDrawable createRowBackground(int normal, int pressed) {
        StateListDrawable sd = new StateListDrawable();
        sd.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(pressed));
        sd.addState(new int[]{}, new ColorDrawable(normal));
        return sd;
    }

    /**
     * Examples with a reference close of 100: price "101" is UP, "100" is EVEN and "99.5" is DOWN.
     * If the deal price is 99.5, that row becomes ORDER_BOOK_DEAL_PRICE instead. A close or price
     * that comes back as NaN gives EVEN, and a null quoteSource leaves NONE.
     */
    private SymbolQuote.PriceTrend getPriceDirection(String price) {
        SymbolQuote.PriceTrend priceDirection = SymbolQuote.PriceTrend.NONE;

        if (quoteSource != null) {
            double refClose = quoteSource.getDoubleOr(SymbolQuote.QuoteField.REF_CLOSE, Double.NaN);
            double curPrice = quoteSource.toDoubleOr(price, Double.NaN);
            if (Double.isNaN(curPrice) || Double.isNaN(refClose)) {
                priceDirection = SymbolQuote.PriceTrend.EVEN;
            } else if (curPrice > refClose) {
                priceDirection = SymbolQuote.PriceTrend.UP;
            } else if (curPrice == refClose) {
                priceDirection = SymbolQuote.PriceTrend.EVEN;
            } else if (curPrice < refClose) {
                priceDirection = SymbolQuote.PriceTrend.DOWN;
            }

            // The deal-price check runs after the trend and overrides it. Comparisons are exact
            // double equality, so "100.50" and "100.5" both match a deal price of 100.5.
            double curDealPrice = quoteSource.getDoubleOr(SymbolQuote.QuoteField.DEAL_PRICE, Double.NaN);
            if (!Double.isNaN(curDealPrice)) {
                if (curPrice == curDealPrice) {
                    priceDirection = SymbolQuote.PriceTrend.ORDER_BOOK_DEAL_PRICE;
                }
            }
        }

        return priceDirection;
    }

    private void setClickListener(ItemClickListener listener) {
        this.itemClickListener = listener;
    }

    /**
     * Public so the mode can change after construction. Since the view type depends on the mode,
     * rows rebound after a change ask for holders of the new type.
     */
    public void setDisplayMode(QuoteLightningOutBoardFuturesFragment.LightningMode displayMode) {
        this.displayMode = displayMode;
    }

    @Override
    public int getItemCount() {
        return quoteItems.size();
    }

    /**
     * Bit 1 is always set, 2 marks stop-price mode, 8 an even position and 4 an odd one. In normal
     * mode position 0 gives 9 and position 1 gives 5; in stop-price mode they give 11 and 7.
     */
    @Override
    public int getItemViewType(int position) {
        int base = 1;
        if (displayMode == QuoteLightningOutBoardFuturesFragment.LightningMode.STOP_PRICE) {
            base |= 2;
        }
        int type;
        if (position % 2 == 0) {
            type = base | 8;
        } else {
            type = base | 4;
        }
        if (type != 1) {
            return type;
        } else {
            return super.getItemViewType(position);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The holder's class follows fractionMode rather than the view type, so these instanceof
        // checks pick the bind path.
        if (holder instanceof FractionRowViewHolder) {
            final FractionRowViewHolder fractionHolder = (FractionRowViewHolder) holder;
            QuoteLightningOutBoardFuturesFragment.OrderBookRow priceLevel = quoteItems.getAt(position);
            String curPrice = priceLevel.price;
            OrderForm.OrderSide buySell = priceLevel.side;

            // The listener receives three strings from applyDenominator and writes them into the
            // integer, numerator and denominator views.
            quoteSource.applyDenominator(curPrice, new SymbolQuote.ValueListener() {
                @Override
                public void accept(String price, String numerator, String denominator) {
                    fractionHolder.integerPriceText.setText(price);
                    fractionHolder.numeratorPriceText.setText(numerator);
                    fractionHolder.denominatorPriceText.setText(denominator);
                }
            });

            // The deal-price row gets black text and a black line on ml_yellow2; other rows take
            // the trend colour.
            SymbolQuote.PriceTrend priceTrend = getPriceDirection(curPrice);
            if (SymbolQuote.PriceTrend.ORDER_BOOK_DEAL_PRICE == priceTrend) {
                fractionHolder.fractionCenterLine.setBackgroundColor(Color.BLACK);

                fractionHolder.integerPriceText.setTextColor(Color.BLACK);
                fractionHolder.numeratorPriceText.setTextColor(Color.BLACK);
                fractionHolder.denominatorPriceText.setTextColor(Color.BLACK);

                fractionHolder.priceContainer.setBackgroundColor(ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_yellow2, null));
            } else {
                fractionHolder.fractionCenterLine.setBackgroundColor(priceTrend.getColor());

                fractionHolder.integerPriceText.setTextColor(priceTrend.getColor());
                fractionHolder.numeratorPriceText.setTextColor(priceTrend.getColor());
                fractionHolder.denominatorPriceText.setTextColor(priceTrend.getColor());

                // Fully transparent, which drops any deal-price highlight left on a recycled
                // holder.
                fractionHolder.priceContainer.setBackgroundColor(Color.TRANSPARENT);
            }

            // A null side or a volume of "0" blanks both volume cells. Otherwise the volume goes
            // into the column of its side and the other column is cleared, so a recycled holder
            // shows it only once.
            if (buySell != null && !"0".equals(priceLevel.volume)) {
                switch (buySell) {
                    case BUY:
                        fractionHolder.buyVolText.setText(priceLevel.volume);
                        fractionHolder.sellVolText.setText(null);
                        break;
                    case SELL:
                        fractionHolder.buyVolText.setText(null);
                        fractionHolder.sellVolText.setText(priceLevel.volume);
                        break;
                }
            } else {
                fractionHolder.buyVolText.setText(null);
                fractionHolder.sellVolText.setText(null);
            }
            // Pending quantities come from the order store of the first out-board account for
            // out-board futures, looked up again on every bind. Without a store, both work cells
            // are blanked.
            TradingReportManager module = BaseApplication.getInstance().getModule(TradingReportManager.class);
            RestockingOrderStore orderStore = (RestockingOrderStore) module.findAccountHandler(SymbolCache.MarketType.OutBoardFutures, module.getFirstOutBoardAccount());
            if (orderStore != null) {
                long sellOrderQuantity;
                long buyOrderQuantity;
                // Stop-price mode passes true as the third argument and other modes pass false;
                // both read at this row's price string.
                if (displayMode != QuoteLightningOutBoardFuturesFragment.LightningMode.STOP_PRICE) {
                    sellOrderQuantity = orderStore.getPendingQuantityAt(quoteSource, OrderForm.OrderSide.SELL, false, curPrice);
                    buyOrderQuantity = orderStore.getPendingQuantityAt(quoteSource, OrderForm.OrderSide.BUY, false, curPrice);
                } else {
                    sellOrderQuantity = orderStore.getPendingQuantityAt(quoteSource, OrderForm.OrderSide.SELL, true, curPrice);
                    buyOrderQuantity = orderStore.getPendingQuantityAt(quoteSource, OrderForm.OrderSide.BUY, true, curPrice);
                }
                // A zero quantity leaves the cell empty rather than showing "0".
                if (sellOrderQuantity == 0) {
                    fractionHolder.sellWorkQuantityText.setText(null);
                } else {
                    fractionHolder.sellWorkQuantityText.setText(String.valueOf(sellOrderQuantity));
                }

                if (buyOrderQuantity == 0) {
                    fractionHolder.buyWorkQuantityText.setText(null);
                } else {
                    fractionHolder.buyWorkQuantityText.setText(String.valueOf(buyOrderQuantity));
                }
            } else {
                fractionHolder.sellWorkQuantityText.setText(null);
                fractionHolder.buyWorkQuantityText.setText(null);
            }

        } else if (holder instanceof PriceRowViewHolder) {
            // Same steps as the fraction path, but the price is one text and the deal-price
            // highlight is applied to that text itself.
            PriceRowViewHolder priceHolder = (PriceRowViewHolder) holder;
            QuoteLightningOutBoardFuturesFragment.OrderBookRow priceLevel = quoteItems.getAt(position);
            String curPrice = priceLevel.price;
            OrderForm.OrderSide buySell = priceLevel.side;

            priceHolder.priceText.setText(curPrice);

            SymbolQuote.PriceTrend priceTrend = getPriceDirection(curPrice);
            if (SymbolQuote.PriceTrend.ORDER_BOOK_DEAL_PRICE == priceTrend) {
                priceHolder.priceText.setTextColor(Color.BLACK);
                priceHolder.priceText.setBackgroundColor(ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_yellow2, null));
            } else {
                priceHolder.priceText.setTextColor(priceTrend.getColor());
                priceHolder.priceText.setBackgroundColor(Color.TRANSPARENT);
            }
            if (buySell != null && !"0".equals(priceLevel.volume)) {
                switch (buySell) {
                    case BUY:
                        priceHolder.buyVolText.setText(priceLevel.volume);
                        priceHolder.sellVolText.setText(null);
                        break;
                    case SELL:
                        priceHolder.buyVolText.setText(null);
                        priceHolder.sellVolText.setText(priceLevel.volume);
                        break;
                }
            } else {
                priceHolder.buyVolText.setText(null);
                priceHolder.sellVolText.setText(null);
            }

            TradingReportManager module = BaseApplication.getInstance().getModule(TradingReportManager.class);
            RestockingOrderStore orderStore = (RestockingOrderStore) module.findAccountHandler(SymbolCache.MarketType.OutBoardFutures, module.getFirstOutBoardAccount());

            if (orderStore != null) {
                long sellOrderQuantity;
                long buyOrderQuantity;
                if (displayMode != QuoteLightningOutBoardFuturesFragment.LightningMode.STOP_PRICE) {
                    sellOrderQuantity = orderStore.getPendingQuantityAt(quoteSource, OrderForm.OrderSide.SELL, false, curPrice);
                    buyOrderQuantity = orderStore.getPendingQuantityAt(quoteSource, OrderForm.OrderSide.BUY, false, curPrice);
                } else {
                    sellOrderQuantity = orderStore.getPendingQuantityAt(quoteSource, OrderForm.OrderSide.SELL, true, curPrice);
                    buyOrderQuantity = orderStore.getPendingQuantityAt(quoteSource, OrderForm.OrderSide.BUY, true, curPrice);
                }
                if (sellOrderQuantity == 0) {
                    priceHolder.sellWorkQuantityText.setText(null);
                } else {
                    priceHolder.sellWorkQuantityText.setText(String.valueOf(sellOrderQuantity));
                }

                if (buyOrderQuantity == 0) {
                    priceHolder.buyWorkQuantityText.setText(null);
                } else {
                    priceHolder.buyWorkQuantityText.setText(String.valueOf(buyOrderQuantity));
                }
            } else {
                priceHolder.buyWorkQuantityText.setText(null);
                priceHolder.sellWorkQuantityText.setText(null);
            }
        }
    }

    /**
     * Colours are set here, once per created holder, not in onBindViewHolder. That is why stop
     * mode and parity must be encoded in the view type: a recycled holder has to come back with
     * the right colours.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        View view;
        if (fractionMode) {
            view = LayoutInflater.from(context).inflate(R.layout.fragment_quote_lightning_fraction_row, parent, false);
        } else {
            view = LayoutInflater.from(context).inflate(R.layout.fragment_quote_lightning_row, parent, false);
        }
        // viewType bits: 2 = stop-price mode, 4 = odd row, 8 = even row

        final boolean STOP = (viewType & 2) == 2;
        final boolean ODD = (viewType & 4) == 4;

        int rowColor;
        int rowUnderLineColor;
        int sellVolColor;
        int sellVolPressedColor;
        int buyVolColor;
        int buyVolPressedColor;
        int workVolPressedColor;
        // In stop-price mode parity is ignored, and all rows get ml_blue7 with a black underline
        // and the stop-mode volume colours.
        if (STOP) {
            rowColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_blue7, null);
            rowUnderLineColor = Color.BLACK;

            sellVolColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_green5, null);
            sellVolPressedColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_green6, null);
            buyVolColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_red5, null);
            buyVolPressedColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_red6, null);
            workVolPressedColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_blue5, null);
        } else {
            if (ODD) {
                rowColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_black4, null);
                rowUnderLineColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_gray12, null);
            } else {
                rowColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_black4, null);
                rowUnderLineColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_gray12, null);
            }

            sellVolColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_green4, null);
            sellVolPressedColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_green6, null);
            buyVolColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_red4, null);
            buyVolPressedColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_red6, null);
            workVolPressedColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_gray11, null);
        }

        view.findViewById(R.id.lightning_row_root_cl).setBackgroundColor(rowColor);
        view.findViewById(R.id.lightning_row_under_line).setBackgroundColor(rowUnderLineColor);
        // Volume cells get a pressed state so a tap shows feedback; the work-quantity cells below
        // stay transparent until pressed.
        ViewCompat.setBackground(view.findViewById(R.id.lightning_row_sell_vol_tv), createRowBackground(sellVolColor, sellVolPressedColor));
        ViewCompat.setBackground(view.findViewById(R.id.lightning_row_buy_vol_tv), createRowBackground(buyVolColor, buyVolPressedColor));

        ViewCompat.setBackground(view.findViewById(R.id.lightning_row_buy_work_quantity_tv), createRowBackground(0, workVolPressedColor));
        ViewCompat.setBackground(view.findViewById(R.id.lightning_row_sell_work_quantity_tv), createRowBackground(0, workVolPressedColor));

        // The listener is handed to each holder at creation, and it is the one given to the
        // adapter's constructor.
        if (fractionMode) {
            return new FractionRowViewHolder(view, itemClickListener);
        } else {
            return new PriceRowViewHolder(view, itemClickListener);
        }
    }

    /**
     * Plain-price row. Four cells are clickable, and each reports through onClick with the view
     * itself, so the listener can tell which cell was hit.
     */
    static class PriceRowViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ItemClickListener clickListener;
        TextView priceText;
        TextView buyVolText;
        TextView sellVolText;
        TextView buyWorkQuantityText;
        TextView sellWorkQuantityText;

        PriceRowViewHolder(@NonNull View itemView, ItemClickListener clickListener) {
            super(itemView);

            this.clickListener = clickListener;
            priceText = itemView.findViewById(R.id.lightning_row_price_tv);
            buyVolText = itemView.findViewById(R.id.lightning_row_buy_vol_tv);
            sellVolText = itemView.findViewById(R.id.lightning_row_sell_vol_tv);

            buyWorkQuantityText = itemView.findViewById(R.id.lightning_row_buy_work_quantity_tv);
            sellWorkQuantityText = itemView.findViewById(R.id.lightning_row_sell_work_quantity_tv);

            buyWorkQuantityText.setOnClickListener(this);
            sellWorkQuantityText.setOnClickListener(this);
            buyVolText.setOnClickListener(this);
            sellVolText.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (clickListener != null) {
                // getItemViewType gives the type this holder was created with, carrying the mode
                // and parity bits to the listener.
                clickListener.onItemClick(v, getAdapterPosition(), getItemViewType());
            }
        }
    }

    /**
     * Fractional-price row. It has the same clickable cells as PriceRowViewHolder, plus the
     * container, centre line and three price texts that the fraction bind path colours.
     */
    static class FractionRowViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ItemClickListener clickListener;
        ViewGroup priceContainer;
        View fractionCenterLine;
        TextView integerPriceText;
        TextView numeratorPriceText;
        TextView denominatorPriceText;
        TextView buyVolText;
        TextView sellVolText;
        TextView buyWorkQuantityText;
        TextView sellWorkQuantityText;

        public FractionRowViewHolder(@NonNull View itemView, ItemClickListener clickListener) {
            super(itemView);
            this.clickListener = clickListener;

            priceContainer = itemView.findViewById(R.id.lightning_row_price_cl);
            fractionCenterLine = itemView.findViewById(R.id.lightning_row_fraction_center_line);
            integerPriceText = itemView.findViewById(R.id.lightning_row_integer_price_tv);
            numeratorPriceText = itemView.findViewById(R.id.lightning_row_numerator_price_tv);
            denominatorPriceText = itemView.findViewById(R.id.lightning_row_denominator_price_tv);
            buyVolText = itemView.findViewById(R.id.lightning_row_buy_vol_tv);
            sellVolText = itemView.findViewById(R.id.lightning_row_sell_vol_tv);
            buyWorkQuantityText = itemView.findViewById(R.id.lightning_row_buy_work_quantity_tv);
            sellWorkQuantityText = itemView.findViewById(R.id.lightning_row_sell_work_quantity_tv);

            buyWorkQuantityText.setOnClickListener(this);
            sellWorkQuantityText.setOnClickListener(this);
            buyVolText.setOnClickListener(this);
            sellVolText.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (clickListener != null) {
                // Reports the same view, position and type triple as the plain row, so one
                // listener handles both layouts.
                clickListener.onItemClick(v, getAdapterPosition(), getItemViewType());
            }
        }
    }
}
