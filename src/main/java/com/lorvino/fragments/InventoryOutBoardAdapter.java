/*
 * Renders out-board inventory positions as RecyclerView rows. onCreateViewHolder inflates one row
 * layout per InventoryRowViewHolder, and onBindViewHolder fills it from the
 * OutBoardGetInventoryData at that position. The bind step builds the symbol text with a coloured
 * buy/sell marker. It picks the futures or option quote subscription from TradeDispatcher,
 * depending on whether the cp code maps to an option type. It then hands the price fields to the
 * holder's bindPriceDisplay, which sets the trend colour and the fraction layout. Row clicks go
 * from the holder back through getClickListener and getInventory, so the listener gets the record
 * at the holder's current adapter position.
 */
package com.lorvino.fragments;

import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvino.core.service.TradeDispatcher;
import com.lorvino.core.model.SymbolCache;
import com.lorvino.core.model.SymbolQuote;
import com.lorvino.core.order.OrderForm;
import com.lorvino.local.R;
import com.lorvino.mportal.BaseApplication;
import com.lorvino.pkt.mqtt.response.OutBoardGetInventoryData;

import java.util.ArrayList;

class InventoryOutBoardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Held by reference, not copied, so the owner's later changes show up only after it notifies
     * the adapter. Elements of any type other than OutBoardGetInventoryData still count as rows
     * but are never filled.
     */
    ArrayList<?> items;
    private InventoryItemClickListener clickListener;

    InventoryOutBoardAdapter(ArrayList<?> items, InventoryItemClickListener clickListener) {
        this.items = items;
        this.clickListener = clickListener;
    }

    /**
     * Returns the record at pos, or null when that element is of another type. pos must lie within
     * the list, since ArrayList.get throws otherwise.
     */
    public OutBoardGetInventoryData getInventory(int pos) {
        Object o = items.get(pos);
        if (o instanceof OutBoardGetInventoryData) {
            return (OutBoardGetInventoryData) o;
        }
        return null;
    }

    /**
     * Read by the inner holder at click time; the constructor is the only place that sets this
     * listener.
     */
    InventoryItemClickListener getClickListener() {
        return clickListener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only creates InventoryRowViewHolder instances.
        InventoryRowViewHolder inventoryRowViewHolder = (InventoryRowViewHolder) holder;
        Object item = items.get(position);
        // Only inventory records are bound; for any other element the recycled holder keeps
        // whatever it showed before.
        if (item instanceof OutBoardGetInventoryData) {
            OutBoardGetInventoryData inventory = (OutBoardGetInventoryData) item;
            inventoryRowViewHolder.currencyText.setText(inventory.currency);

            SpannableStringBuilder symbolSpan = new SpannableStringBuilder();
            // The product name is preferred, falling back to the product id when the name is empty
            // or null, and the month is then appended directly. Example: name empty, id "ABC" and
            // month "06" give "ABC06".
            if (TextUtils.isEmpty(inventory.prodName)) {
                symbolSpan.append(inventory.prodId);
            } else {
                symbolSpan.append(inventory.prodName);
            }

            if (!TextUtils.isEmpty(inventory.month)) {
                symbolSpan.append(inventory.month);
            }

            // A cp code that fromCode cannot map (null result) makes the row a futures position.
            // Any mapped code makes it an option, which changes the quote lookup, the quantity
            // unit and the symbol suffix.
            SymbolQuote.OptionType optionType = SymbolQuote.OptionType.fromCode(inventory.cp);
            SymbolQuote quoteObj;
            if (optionType == null) {
                quoteObj = BaseApplication.getInstance().getModule(TradeDispatcher.class).getOrCreateQuoteSubscription(SymbolCache.MarketType.OutBoardFutures)
                        .getSymbol(inventory.prodId, inventory.month);
                // Quantity and unit string are joined with no separator between them.
                inventoryRowViewHolder.quantityText.setText(String.format("%s%s", inventory.qty,
                        BaseApplication.getInstance().getString(R.string.out_board_futures_order_unit)));
            } else {
                // Options are looked up by product, strike, cp and month, while futures use only
                // product and month.
                quoteObj = BaseApplication.getInstance().getModule(TradeDispatcher.class).getOrCreateQuoteSubscription(SymbolCache.MarketType.OutBoardOption)
                        .getSymbol(inventory.prodId, inventory.strikePrice, inventory.cp, inventory.month);
                inventoryRowViewHolder.quantityText.setText(String.format("%s%s", inventory.qty,
                        BaseApplication.getInstance().getString(R.string.out_board_option_order_unit)));
                // Strike and option label follow the month, separated by spaces. With strike
                // "100", "ABC06" becomes "ABC06 100 " followed by the label.
                if (!TextUtils.isEmpty(inventory.strikePrice)) {
                    symbolSpan.append(" " + inventory.strikePrice);
                }
                symbolSpan.append(" " + optionType.getLabel());
            }

            quoteObj.getName();

            // A side code that maps to neither BUY nor SELL adds no marker at all.
            OrderForm.OrderSide side = OrderForm.OrderSide.fromCode(inventory.bs);
            if (OrderForm.OrderSide.BUY == side) {
                int color = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.sys_buy, null);
                // start is the length before the marker is appended, so the colour span covers
                // only the " (code)" part. With "ABC06", start is 5 and the span runs from 5 to
                // the new end.
                int start = symbolSpan.length();
                symbolSpan.append(" (").append(OrderForm.OrderSide.BUY.getCode()).append(")");
                symbolSpan.setSpan(new ForegroundColorSpan(color), start, symbolSpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if (OrderForm.OrderSide.SELL == side) {
                int color = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.sys_sell, null);
                int start = symbolSpan.length();
                symbolSpan.append(" (").append(OrderForm.OrderSide.SELL.getCode()).append(")");
                symbolSpan.setSpan(new ForegroundColorSpan(color), start, symbolSpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            inventoryRowViewHolder.symbolAndBuySellText.setText(symbolSpan);

            inventoryRowViewHolder.avgPriceText.setText(inventory.avgPrice);

            // price fills the integer text and priceN the numerator, and denominator decides
            // whether a fraction appears at all; upDownMargin only sets the colour.
            inventoryRowViewHolder.bindPriceDisplay(inventory.upDownMargin, inventory.price, inventory.priceN, inventory.denominator);

            /*
                色碼判斷：含〞,〞時以是否〞-〞開頭判斷正負，否則轉為數值判斷；
                正數顯示紅色，負數顯示綠色，零、空值或無法解析顯示黑色
            */
            inventoryRowViewHolder.unrealizedPnlText.setText(inventory.urlzPL);
            if (TextUtils.isEmpty(inventory.urlzPL)) {
                inventoryRowViewHolder.unrealizedPnlText.setBackgroundColor(Color.BLACK);
            } else if (inventory.urlzPL.contains(",")) {
                if (inventory.urlzPL.startsWith("-")) {
                    inventoryRowViewHolder.unrealizedPnlText.setBackgroundColor(ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_green5, null));
                } else {
                    inventoryRowViewHolder.unrealizedPnlText.setBackgroundColor(ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_red4, null));
                }
            } else {
                // Plain numbers are parsed: "12.5" gives ml_red4, "-3" gives ml_green5, and "0" or
                // "0.00" give black. Text such as "N/A" throws and lands in the catch.
                try {
                    double d = Double.parseDouble(inventory.urlzPL);
                    if (d == 0) {
                        inventoryRowViewHolder.unrealizedPnlText.setBackgroundColor(Color.BLACK);
                    } else if (d > 0) {
                        inventoryRowViewHolder.unrealizedPnlText.setBackgroundColor(ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_red4, null));
                    } else if (d < 0) {
                        inventoryRowViewHolder.unrealizedPnlText.setBackgroundColor(ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_green5, null));
                    }
                } catch (Exception e) {
                    inventoryRowViewHolder.unrealizedPnlText.setBackgroundColor(Color.BLACK);
                }
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; parent is still
        // passed so the row's layout params are resolved against it.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_inventory_out_board_row, parent, false);
        return new InventoryRowViewHolder(view);
    }

    /**
     * Finds the row's views once per holder and handles whole-row clicks. As an inner class it
     * reaches the adapter's listener and list.
     */
    class InventoryRowViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView currencyText;
        TextView symbolAndBuySellText;
        TextView quantityText;
        TextView avgPriceText;
        TextView unrealizedPnlText;

        /**
         * The price appears either as one integer text or as the integer plus numerator over
         * denominator, with centerLine coloured alongside them. fractionGroup shows or hides the
         * fraction parts together.
         */
        TextView integerText;
        TextView denominatorText;
        TextView numeratorText;
        View centerLine;
        Group fractionGroup;

        public InventoryRowViewHolder(View itemView) {
            super(itemView);
            // The whole item view is the click target, routed to onClick below.
            itemView.setOnClickListener(this);
            currencyText = itemView.findViewById(R.id.inventory_out_board_row_currency_tv);
            symbolAndBuySellText = itemView.findViewById(R.id.inventory_out_board_row_symbol_and_buy_sell_tv);
            quantityText = itemView.findViewById(R.id.inventory_out_board_row_quantity_tv);
            avgPriceText = itemView.findViewById(R.id.inventory_out_board_row_avg_price_tv);
            unrealizedPnlText = itemView.findViewById(R.id.inventory_out_board_row_unrealized_profit_and_loss_tv);

            integerText = itemView.findViewById(R.id.inventory_out_board_row_integer_tv);
            denominatorText = itemView.findViewById(R.id.inventory_out_board_row_denominator_tv);
            numeratorText = itemView.findViewById(R.id.inventory_out_board_row_numerator_tv);
            centerLine = itemView.findViewById(R.id.inventory_out_board_row_center_line);
            fractionGroup = itemView.findViewById(R.id.inventory_out_board_row_fraction_group);

            // ShapeDrawable calls resize with the drawable's size, so the vertical gradient spans
            // the row height. It runs ml_black6 at the top, ml_gray25 at 60% and ml_gray26 at the
            // bottom, and is clamped outside that range.
            final ShapeDrawable.ShaderFactory sf = new ShapeDrawable.ShaderFactory() {
                @Override
                public Shader resize(int width, int height) {
                    Shader shader = new LinearGradient(0, 0, 0, height,
                            new int[]{
                                    ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_black6, null),
                                    ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_gray25, null),
                                    ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_gray26, null)},
                            new float[]{0f, 0.6f, 1f}, Shader.TileMode.CLAMP);
                    return shader;
                }
            };
            // A PaintDrawable with a plain RectShape draws the shader across the bounds of the
            // background view found by id, not of itemView itself.
            PaintDrawable paint = new PaintDrawable();
            paint.setShape(new RectShape());
            paint.setShaderFactory(sf);

            ViewCompat.setBackground(itemView.findViewById(R.id.inventory_out_board_row_bg), paint);
        }

        /**
         * The three price strings are displayed exactly as given; no arithmetic is done on them.
         * Colour comes from upDownMargin alone: above 0 it uses the UP trend colour, below 0 the
         * DOWN colour, and empty, zero or unparseable values give white. Every branch recolours
         * all four views, so a recycled holder does not keep an old colour.
         */
        private void bindPriceDisplay(String upDownMargin, String integerStr, String numeralStr, String denominatorStr) {
            if (TextUtils.isEmpty(upDownMargin)) {
                integerText.setTextColor(Color.WHITE);
                denominatorText.setTextColor(Color.WHITE);
                numeratorText.setTextColor(Color.WHITE);
                centerLine.setBackgroundColor(Color.WHITE);
            } else {
                try {
                    // There is no comma branch here, unlike the P&L column, so a value such as
                    // "1,5" fails to parse and shows white.
                    double changeValue = Double.parseDouble(upDownMargin);
                    if (changeValue > 0) {
                        integerText.setTextColor(SymbolQuote.PriceTrend.UP.getColor());
                        denominatorText.setTextColor(SymbolQuote.PriceTrend.UP.getColor());
                        numeratorText.setTextColor(SymbolQuote.PriceTrend.UP.getColor());
                        centerLine.setBackgroundColor(SymbolQuote.PriceTrend.UP.getColor());
                    } else if (changeValue < 0) {
                        integerText.setTextColor(SymbolQuote.PriceTrend.DOWN.getColor());
                        denominatorText.setTextColor(SymbolQuote.PriceTrend.DOWN.getColor());
                        numeratorText.setTextColor(SymbolQuote.PriceTrend.DOWN.getColor());
                        centerLine.setBackgroundColor(SymbolQuote.PriceTrend.DOWN.getColor());
                    } else {
                        integerText.setTextColor(Color.WHITE);
                        denominatorText.setTextColor(Color.WHITE);
                        numeratorText.setTextColor(Color.WHITE);
                        centerLine.setBackgroundColor(Color.WHITE);
                    }
                } catch (Exception e) {
                    integerText.setTextColor(Color.WHITE);
                    denominatorText.setTextColor(Color.WHITE);
                    numeratorText.setTextColor(Color.WHITE);
                    centerLine.setBackgroundColor(Color.WHITE);
                }
            }

            integerText.setText(integerStr);
            // A denominator of "0" is treated like an empty one. With "12", "3" and "8", 12 is
            // right-aligned next to 3 over 8. With "0", the fraction is hidden, 12 is centred, and
            // numerator and denominator are cleared so recycled rows show no stale parts.
            if (!TextUtils.isEmpty(denominatorStr) && !"0".equals(denominatorStr)) {
                fractionGroup.setVisibility(View.VISIBLE);
                integerText.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                denominatorText.setText(denominatorStr);
                numeratorText.setText(numeralStr);
            } else {
                fractionGroup.setVisibility(View.GONE);
                integerText.setGravity(Gravity.CENTER);
                denominatorText.setText(null);
                numeratorText.setText(null);
            }
        }

        @Override
        public void onClick(View v) {
            final InventoryItemClickListener callback = getClickListener();
            // NO_POSITION comes back while the holder is being removed or its position is not yet
            // known, and the check keeps items.get from receiving -1. getInventory can still pass
            // null for an element of another type.
            final int pos = getAdapterPosition();
            if (callback != null && pos != RecyclerView.NO_POSITION) {
                callback.onInventoryClick(v, getInventory(pos));
            }
        }
    }
}
