/*
 * Shows a live price ladder for one futures contract in a RecyclerView, as either a fixed
 * twenty-row order book or a full list of price codes. onResume registers on the quote event bus
 * and asks for symbol info. onSymbolInfoUpdate then picks a contract month, resolves m_Symbol and
 * subscribes its quotes. Each matching quote event reaches onQuoteUpdate, which builds the row
 * table through setLightningMode on first use and refreshes it through updateAllPriceQuote or
 * updateOrderBook10Quote. The row drafts in m_PriceSortTable are updated in place and adapter
 * notifications are posted to the UI thread, because the events arrive on a background thread.
 */
package com.lorvino.fragments;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.core.MasterApplication;

import com.lorvino.core.model.SymbolCache;
import com.lorvino.core.model.SymbolQuote;
import com.lorvino.core.order.OrderForm;
import com.lorvino.common.CommonUtils;
import com.lorvino.event.mqtt.Event_QuoteUpdate;
import com.lorvino.event.mqtt.Event_SymbolInfoUpdate;
import com.lorvino.local.R;
import com.lorvino.mportal.BaseApplication;
import com.lorvino.util.LockedSortedMap;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * onQuoteUpdate is synchronized on the fragment, and both mode buttons lock the same monitor,
 * because a lambda's this is the enclosing fragment. A mode switch therefore cannot interleave
 * with a background quote refresh that reads or rebuilds m_PriceSortTable.
 */
public class QuoteLightningFragmentNew extends BaseFragment {

    /**
     * ORDER_BOOK_10 uses a fixed table of twenty rows keyed "0" to "19", whose names are refilled
     * on every quote. ALL_PRICE keys one row per code returned by m_Symbol.getCodes(), and each
     * row keeps its price as its name.
     */
    protected enum LightningMode {
        ORDER_BOOK_10,
        ALL_PRICE
    }

    /**
     * Used both as the id in the symbol info request and as the filter that onSymbolInfoUpdate
     * applies to incoming info events.
     */
    private String m_ProdId = "FIMTX";
    /**
     * Stays empty until an info event lists months. It is kept across later info events while the
     * contract list still contains it.
     */
    private String m_Month;

    private RecyclerView m_RecyclerView;
    private TextView m_TvSymbolName;
    /**
     * Null until onSymbolInfoUpdate resolves a month. Quote events are matched against it by
     * reference, so only updates for this exact object are drawn.
     */
    private SymbolQuote m_Symbol;

    /**
     * Null until the first matching quote arrives. setLightningMode replaces the whole table on
     * each mode change. Both buttons return early while it is null.
     */
    private LockedSortedMap<String, OrderDraft> m_PriceSortTable;
    private TextView m_TvOrderBook10Button, m_TvAllPriceButton, m_TvBuyAllVol, m_TvSellAllVol;

    /**
     * Used only in ALL_PRICE mode. It holds the rows that carried quote data on the last update,
     * keyed by row index as a string. The next update can then blank those rows and include them
     * in the range it notifies.
     */
    private HashMap<String, OrderDraft> m_TempOrderBook = new HashMap<>();

    /**
     * Starts null, so the first setLightningMode call always differs from it and always builds the
     * table.
     */
    private LightningMode m_LightningMode;
    /**
     * Its click handler recentres the ladder. The code also calls performClick on it directly
     * after a mode switch and after the first quote.
     */
    private View m_Position;

    /**
     * ColorStateList uses the first state spec that matches, so the empty spec must come last as
     * the fallback. Selected and pressed share one colour, and any other state gets the default.
     */
    private ColorStateList createColorStateList(int defaultColor, int selectedColor) {
        final int[][] states = new int[][]{
                new int[]{android.R.attr.state_selected},
                new int[]{android.R.attr.state_pressed},
                new int[]{}
        };
        final int[] colors = new int[]{
                selectedColor,
                selectedColor,
                defaultColor
        };
        ColorStateList colorStateList = new ColorStateList(states, colors);
        return colorStateList;
    }

    /**
     * StateListDrawable also takes the first matching state. A view that is both selected and
     * pressed therefore shows selectedDrawable, and the empty state added last catches everything
     * else.
     */
    public static StateListDrawable createStateDrawable(
            Drawable defaultDrawable, Drawable selectedDrawable, Drawable pressedDrawable) {
        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[]{android.R.attr.state_selected},
                selectedDrawable);
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);
        stateListDrawable.addState(new int[]{}, defaultDrawable);
        return stateListDrawable;
    }

    /**
     * Does nothing when the mode is unchanged. Otherwise it builds a fresh table and a new adapter
     * over it, so rows from the old table are no longer displayed. It can run on the background
     * event thread from onQuoteUpdate, which is why every view change here is posted rather than
     * done directly.
     */
    private void setLightningMode(LightningMode lightningMode) {
        if (m_LightningMode != lightningMode) {
            m_LightningMode = lightningMode;

            ArrayList<String> priceTable = new ArrayList<>();

            if (m_LightningMode == LightningMode.ALL_PRICE) {
                // The button selection change is posted to the button so the selected look updates
                // on the UI thread.
                m_TvAllPriceButton.post(() -> {
                    m_TvAllPriceButton.setSelected(true);
                    m_TvOrderBook10Button.setSelected(false);
                });

                // In this mode the table holds one row per code returned by getCodes.
                // updateAllPriceQuote later finds rows by looking these codes up.
                priceTable = m_Symbol.getCodes();
            } else {
                m_TvAllPriceButton.post(() -> {
                    m_TvAllPriceButton.setSelected(false);
                    m_TvOrderBook10Button.setSelected(true);
                });

                // The twenty rows are five blank padding rows, ten book rows and five more padding
                // rows. updateOrderBook10Quote fills them in that order, position by position.
                for (int i = 0; i < 20; i++) {
                    priceTable.add(String.valueOf(i));
                }
            }

            m_PriceSortTable = new LockedSortedMap<>();
            for (String price : priceTable) {
                OrderDraft orderDraft = new OrderDraft();

                if (m_LightningMode == LightningMode.ALL_PRICE) {
                    // Only all-price rows get a fixed name. Order-book rows get their name from
                    // each quote update.
                    orderDraft.name = price;   // for all price mode, fill the name
                }

                m_PriceSortTable.put(price, orderDraft);
            }

            // The adapter is replaced through a post on the RecyclerView. A performClick posted
            // later to the same view runs after the new adapter is in place.
            m_RecyclerView.post(() ->
                    m_RecyclerView.setAdapter(new QuoteLightningAdapter(
                            m_PriceSortTable, m_Symbol, m_LightningMode
                    ))
            );
        }
    }

    /**
     * Builds three rounded backgrounds for the selected, pressed and default states. All three
     * fill colours parse to the same white, so the states differ only in stroke colour.
     */
    private void setSubModuleButtonBackground(View view) {
        @ColorInt int defaultColor = Color.parseColor("#FFFFFF");
        @ColorInt int selectedColor = Color.parseColor("#FFFFFF");
        @ColorInt int pressedColor = Color.parseColor("#FFFFFF");
        @ColorInt int defaultStrokeColor =
                ResourcesCompat.getColor(
                        BaseApplication.getInstance().getResources(),
                        R.color.medium_grey,
                        null

                );
        @ColorInt int selectedStrokeColor =
                ResourcesCompat.getColor(
                        BaseApplication.getInstance().getResources(),
                        R.color.masterlink_red,
                        null

                );

        @ColorInt int pressedStrokeColor =
                ResourcesCompat.getColor(
                        BaseApplication.getInstance().getResources(),
                        R.color.masterlink_red,
                        null

                );
        // dpToPx results are cast to int, so any fractional pixel is truncated.
        int radius = (int) CommonUtils.dpToPx(17);
        int strokeWidth = (int) CommonUtils.dpToPx(1);

        GradientDrawable defaultBackgroundDrawable = new GradientDrawable();
        // setCornerRadii needs eight values, an x and y radius for each of the four corners, so
        // all corners get the same radius.
        defaultBackgroundDrawable.setCornerRadii(
                new float[]{
                        radius, radius, radius, radius, radius, radius, radius,
                        radius
                }
        );
        // A dash width of 0 draws a solid stroke.
        defaultBackgroundDrawable.setStroke(strokeWidth, defaultStrokeColor, 0, 0);
        defaultBackgroundDrawable.setColor(defaultColor);

        GradientDrawable selectedtBackgroundDrawable = new GradientDrawable();
        selectedtBackgroundDrawable.setCornerRadii(
                new float[]{
                        radius, radius, radius, radius, radius, radius, radius,
                        radius
                }
        );
        selectedtBackgroundDrawable.setStroke(strokeWidth, selectedStrokeColor, 0, 0);
        selectedtBackgroundDrawable.setColor(selectedColor);

        GradientDrawable pressedBackgroundDrawable = new GradientDrawable();
        pressedBackgroundDrawable.setCornerRadii(
                new float[]{
                        radius, radius, radius, radius, radius, radius, radius,
                        radius
                }
        );
        pressedBackgroundDrawable.setStroke(strokeWidth, pressedStrokeColor, 0, 0);
        pressedBackgroundDrawable.setColor(pressedColor);

        // The three drawables are passed in default, selected, pressed order to match the
        // createStateDrawable parameters.
        StateListDrawable stateListDrawable =
                createStateDrawable(
                        defaultBackgroundDrawable,
                        selectedtBackgroundDrawable,
                        pressedBackgroundDrawable
                );
        ViewCompat.setBackground(view, stateListDrawable);
    }

    /**
     * Gives the button text the grey resource colour by default and the selected stroke colour
     * while selected or pressed, through createColorStateList.
     */
    private void setSubModuleButtonTextColor(TextView tv) {
        @ColorInt int usLeageDefaultTextColor =
                ResourcesCompat.getColor(
                        BaseApplication.getInstance().getResources(),
                        R.color.medium_grey,
                        null

                );
        @ColorInt int usLeageSelectedTextColor =
                ResourcesCompat.getColor(
                        BaseApplication.getInstance().getResources(),
                        R.color.masterlink_red,
                        null
                );
        ColorStateList colorStateList =
                createColorStateList(usLeageDefaultTextColor, usLeageSelectedTextColor);
        tv.setTextColor(colorStateList);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState
    ) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflated with attachToRoot false; the returned view is attached by the fragment
        // machinery.
        View view = inflater.inflate(R.layout.fragment_quote_lightning_new,
                container,
                false
        );

        m_RecyclerView = view.findViewById(R.id.lightning_recycler_view);
        m_TvSymbolName = view.findViewById(R.id.lightnin_symbol_name);
        m_TvBuyAllVol = view.findViewById(R.id.order_book_buy_all_vol_tv);
        m_TvSellAllVol = view.findViewById(R.id.order_book_sell_all_vol_tv);
        View homeBtn = view.findViewById(R.id.title_bar_home_mlimg);
        // The home button runs the same navigation as the back key.
        homeBtn.setOnClickListener((view1) -> {
            onBackPress();
        });
        m_RecyclerView.setLayoutManager(new LinearLayoutManager(container.getContext()));
        // Change animations are turned off, so the frequent range notifications from quote updates
        // redraw rows in place instead of cross-fading them.
        m_RecyclerView.setAnimation(null);
        m_RecyclerView.setItemAnimator(null);
        // The adapter's content changes do not alter the RecyclerView's own size, so layout can
        // skip remeasuring the view.
        m_RecyclerView.setHasFixedSize(true);

        m_TvAllPriceButton = view.findViewById(R.id.all_price_button);
        // Runs on the UI thread but holds the same lock as onQuoteUpdate. Because of the null
        // check, the buttons do nothing before the first quote has built the table.
        m_TvAllPriceButton.setOnClickListener((view1) -> {
            synchronized (this) {
            if (m_PriceSortTable == null) {
                return;
            }

            // If the mode is already ALL_PRICE this is a no-op, and the click still recentres and
            // refreshes the rows.
            setLightningMode(LightningMode.ALL_PRICE);

            // Posted after setLightningMode's adapter post on the same view, so the scroll runs
            // against the new adapter.
            m_RecyclerView.post(() -> {
                m_Position.performClick();
            });
            // Fills the new rows at once instead of waiting for the next quote event.
            updateAllPriceQuote();
            }
        });
        m_TvOrderBook10Button = view.findViewById(R.id.fix_button);
        m_TvOrderBook10Button.setOnClickListener((view1) -> {
            synchronized (this) {
            if (m_PriceSortTable == null) {
                return;
            }

            // Switching modes rebuilds the table with blank rows, so the refresh below is needed
            // to show the book before the next quote.
            setLightningMode(LightningMode.ORDER_BOOK_10);

            m_RecyclerView.post(() -> {
                m_Position.performClick();
            });
            updateOrderBook10Quote();
            }
        });

        setSubModuleButtonBackground(m_TvOrderBook10Button);
        setSubModuleButtonBackground(m_TvAllPriceButton);
        setSubModuleButtonTextColor(m_TvOrderBook10Button);
        setSubModuleButtonTextColor(m_TvAllPriceButton);

        m_Position = view.findViewById(R.id.position_img);
        // Scrolls so the row for the middle quoted price lands near the vertical centre. In
        // order-book mode the target is fixed.
        m_Position.setOnClickListener((view1) -> {
            if (m_LightningMode == LightningMode.ALL_PRICE) {
                ArrayList<String> cachePrice = new ArrayList<>();

                {
                    // collect the quoted prices and scroll to the middle one
                    for (SymbolQuote.QuoteField qf : SymbolQuote.QuoteField.getPriceFields()) {
                        if (m_Symbol.getDouble(qf) > 0) {
                            // stripTrailingZeros plus toPlainString normalises a quote to the form
                            // used as a table key. For example "17250.0" becomes 1.725E+4 and then
                            // "17250", so it matches a row key without the trailing zero or
                            // exponent.
                            cachePrice.add(new BigDecimal(m_Symbol.getValue(qf)).stripTrailingZeros().toPlainString());
                        }
                    }

                    // When no bid or ask is quoted, the reference close is the only price used for
                    // centring.
                    if (cachePrice.size() == 0 && m_Symbol.getDouble(SymbolQuote.QuoteField.REF_CLOSE) > 0) {
                        cachePrice.add(
                                new BigDecimal(m_Symbol.getValue(SymbolQuote.QuoteField.REF_CLOSE)).stripTrailingZeros().toPlainString()
                        );
                    }

                    if (cachePrice.size() > 0) {
                        // The prices are sorted as strings, and the element at size / 2 is taken.
                        // With four prices that is the third one in sorted order.
                        Collections.sort(cachePrice);
                        int index = ((LockedSortedMap<String, OrderDraft>)m_PriceSortTable).indexOf(
                                cachePrice.get(
                                        cachePrice.size() / 2)
                        );

                        LinearLayoutManager linearLayoutManager =
                                (LinearLayoutManager)m_RecyclerView.getLayoutManager();
                        // The offset of half the view height places the target row's top at the
                        // middle of the list. index + 1 aims one row past the matched price.
                        linearLayoutManager.scrollToPositionWithOffset(
                                index + 1, m_RecyclerView.getHeight() / 2);
                    }
                }
            } else {
                LinearLayoutManager linearLayoutManager =
                        (LinearLayoutManager)m_RecyclerView.getLayoutManager();
                // The order-book table has rows 0 to 4 as padding, 5 to 14 as the book and 15 to
                // 19 as padding, so row 10 sits in the middle of the book.
                linearLayoutManager.scrollToPositionWithOffset(
                        10, m_RecyclerView.getHeight() / 2);
            }
        });

        return view;
    }

    /**
     * Blanks the rows left from the previous update, then marks the row for each quoted price with
     * its volume, volume ratio and side. It notifies one contiguous range covering both the old
     * and new rows. Example: old rows 40 and 41 with new rows 39 and 42 give a range from 39 to
     * 42, four rows. When nothing was marked before or now, nothing is posted and the total labels
     * are left as they were.
     */
    private void updateAllPriceQuote() {
        {
            HashSet<String> dirtyCodes = new HashSet<>();

            // clear the current order book information
            for (Map.Entry<String, OrderDraft> entry : m_TempOrderBook.entrySet()) {
                dirtyCodes.add(entry.getKey());
                OrderDraft orderDraft = entry.getValue();
                // Only side, code and price are reset. The row name stays, because in this mode it
                // is the row's fixed price.
                orderDraft.side = null;
                orderDraft.code = null;
                orderDraft.price = 0;
            }

            // Cleared after the old rows were recorded in dirtyCodes, so those rows are still
            // redrawn even if no quote lands on them now.
            m_TempOrderBook.clear();

            long sellAllQty = 0;
            long buyAllQty = 0;

            // update the sell/buy price
            for (SymbolQuote.QuoteField qf : SymbolQuote.QuoteField.getPriceFields()) {
                double price = m_Symbol.getDouble(qf);

                // Written as !(price > 0) so that a NaN price is skipped along with zero and
                // negative ones.
                if (!(price > 0)) {
                    continue;
                }

                // check if we could find the price in the price table
                String orderCode = new BigDecimal(m_Symbol.getValue(qf)).stripTrailingZeros().toPlainString();
                int index = m_PriceSortTable.indexOf(orderCode);
                OrderDraft orderDraft = m_PriceSortTable.getAt(index);

                // When getAt gives no draft for the looked-up index, the level is skipped and its
                // volume is not added to either total.
                if (orderDraft != null) {
                    String key = String.valueOf(index);
                    // The key is the row position as a string, so it can go straight into the
                    // adapter notification after parsing.
                    dirtyCodes.add(key);
                    m_TempOrderBook.put(key, orderDraft);
                    // Each price level is paired with its own volume and ratio fields. If two
                    // levels map to the same row, the level handled later overwrites the earlier
                    // one.
                    switch (qf) {
                        case BUY_PRICE1:
                            // code holds the volume text for display, while getLong gives the same
                            // volume as a number for the total.
                            orderDraft.code = m_Symbol.getValue(SymbolQuote.QuoteField.BUY_VOL1);
                            buyAllQty += m_Symbol.getLong(SymbolQuote.QuoteField.BUY_VOL1);

                            // the volume ratio may not be a valid number
                            try {
                                orderDraft.price = m_Symbol.getVolumeRatio(SymbolQuote.QuoteField.BUY_VOL_PERCENT1);
                            } catch (NumberFormatException exc) {
                                // When parsing fails the assignment is skipped, so price keeps its
                                // previous value, which is 0 for any row blanked above.
                                exc.printStackTrace();
                            }

                            orderDraft.side = OrderForm.OrderSide.BUY;
                            break;
                        case BUY_PRICE2:
                            orderDraft.code = m_Symbol.getValue(SymbolQuote.QuoteField.BUY_VOL2);
                            buyAllQty += m_Symbol.getLong(SymbolQuote.QuoteField.BUY_VOL2);

                            // the volume ratio may not be a valid number
                            try {
                                orderDraft.price = m_Symbol.getVolumeRatio(SymbolQuote.QuoteField.BUY_VOL_PERCENT2);
                            } catch (NumberFormatException exc) {
                                exc.printStackTrace();
                            }

                            orderDraft.side = OrderForm.OrderSide.BUY;
                            break;
                        case BUY_PRICE3:
                            orderDraft.code = m_Symbol.getValue(SymbolQuote.QuoteField.BUY_VOL3);
                            buyAllQty += m_Symbol.getLong(SymbolQuote.QuoteField.BUY_VOL3);

                            // the volume ratio may not be a valid number
                            try {
                                orderDraft.price = m_Symbol.getVolumeRatio(SymbolQuote.QuoteField.BUY_VOL_PERCENT3);
                            } catch (NumberFormatException exc) {
                                exc.printStackTrace();
                            }

                            orderDraft.side = OrderForm.OrderSide.BUY;
                            break;
                        case BUY_PRICE4:
                            orderDraft.code = m_Symbol.getValue(SymbolQuote.QuoteField.BUY_VOL4);
                            buyAllQty += m_Symbol.getLong(SymbolQuote.QuoteField.BUY_VOL4);

                            // the volume ratio may not be a valid number
                            try {
                                orderDraft.price = m_Symbol.getVolumeRatio(SymbolQuote.QuoteField.BUY_VOL_PERCENT4);
                            } catch (NumberFormatException exc) {
                                exc.printStackTrace();
                            }

                            orderDraft.side = OrderForm.OrderSide.BUY;
                            break;
                        case BUY_PRICE5:
                            orderDraft.code = m_Symbol.getValue(SymbolQuote.QuoteField.BUY_VOL5);
                            buyAllQty += m_Symbol.getLong(SymbolQuote.QuoteField.BUY_VOL5);

                            // the volume ratio may not be a valid number
                            try {
                                orderDraft.price = m_Symbol.getVolumeRatio(SymbolQuote.QuoteField.BUY_VOL_PERCENT5);
                            } catch (NumberFormatException exc) {
                                exc.printStackTrace();
                            }

                            orderDraft.side = OrderForm.OrderSide.BUY;
                            break;
                        // The sell cases mirror the buy ones but add to sellAllQty and mark the
                        // row SELL.
                        case SELL_PRICE1:
                            orderDraft.code = m_Symbol.getValue(SymbolQuote.QuoteField.SELL_VOL1);
                            sellAllQty += m_Symbol.getLong(SymbolQuote.QuoteField.SELL_VOL1);

                            // the volume ratio may not be a valid number
                            try {
                                orderDraft.price = m_Symbol.getVolumeRatio(SymbolQuote.QuoteField.SELL_VOL_PERCENT1);
                            } catch (NumberFormatException exc) {
                                exc.printStackTrace();
                            }

                            orderDraft.side = OrderForm.OrderSide.SELL;
                            break;
                        case SELL_PRICE2:
                            orderDraft.code = m_Symbol.getValue(SymbolQuote.QuoteField.SELL_VOL2);
                            sellAllQty += m_Symbol.getLong(SymbolQuote.QuoteField.SELL_VOL2);

                            // the volume ratio may not be a valid number
                            try {
                                orderDraft.price = m_Symbol.getVolumeRatio(SymbolQuote.QuoteField.SELL_VOL_PERCENT2);
                            } catch (NumberFormatException exc) {
                                exc.printStackTrace();
                            }

                            orderDraft.side = OrderForm.OrderSide.SELL;
                            break;
                        case SELL_PRICE3:
                            orderDraft.code = m_Symbol.getValue(SymbolQuote.QuoteField.SELL_VOL3);
                            sellAllQty += m_Symbol.getLong(SymbolQuote.QuoteField.SELL_VOL3);

                            // the volume ratio may not be a valid number
                            try {
                                orderDraft.price = m_Symbol.getVolumeRatio(SymbolQuote.QuoteField.SELL_VOL_PERCENT3);
                            } catch (NumberFormatException exc) {
                                exc.printStackTrace();
                            }

                            orderDraft.side = OrderForm.OrderSide.SELL;
                            break;
                        case SELL_PRICE4:
                            orderDraft.code = m_Symbol.getValue(SymbolQuote.QuoteField.SELL_VOL4);
                            sellAllQty += m_Symbol.getLong(SymbolQuote.QuoteField.SELL_VOL4);

                            // the volume ratio may not be a valid number
                            try {
                                orderDraft.price = m_Symbol.getVolumeRatio(SymbolQuote.QuoteField.SELL_VOL_PERCENT4);
                            } catch (NumberFormatException exc) {
                                exc.printStackTrace();
                            }

                            orderDraft.side = OrderForm.OrderSide.SELL;
                            break;
                        case SELL_PRICE5:
                            orderDraft.code = m_Symbol.getValue(SymbolQuote.QuoteField.SELL_VOL5);
                            sellAllQty += m_Symbol.getLong(SymbolQuote.QuoteField.SELL_VOL5);

                            // the volume ratio may not be a valid number
                            try {
                                orderDraft.price = m_Symbol.getVolumeRatio(SymbolQuote.QuoteField.SELL_VOL_PERCENT5);
                            } catch (NumberFormatException exc) {
                                exc.printStackTrace();
                            }

                            orderDraft.side = OrderForm.OrderSide.SELL;
                            break;
                    }
                }
            }

            // Example: keys "9", "12" and "40" sort to 9, 12, 40, giving a notified range from 9
            // to 40, thirty-two rows including unchanged ones.
            ArrayList<String> modifyKey = new ArrayList<>(dirtyCodes);
            // the keys are row indexes, so compare them as numbers
            Collections.sort(modifyKey, (key1, key2) ->
                    Integer.compare(Integer.parseInt(key1), Integer.parseInt(key2)));

            // Final copies let the posted lambda capture the totals.
            final long sellVol = sellAllQty;
            final long buyVol = buyAllQty;

            int modifyItemCount = modifyKey.size();

            if (modifyItemCount > 1) {
                int firstIndex = Integer.parseInt(modifyKey.get(0));
                int lastIndex = Integer.parseInt(modifyKey.get(modifyItemCount - 1));
                final int modifyItem = lastIndex - firstIndex + 1;

                final int first = firstIndex;

                m_RecyclerView.post(() -> {
                    m_RecyclerView.getAdapter().notifyItemRangeChanged(
                            first, modifyItem
                    );

                    // Sell totals above zero use the DOWN trend colour, buy totals the UP colour,
                    // and a zero total the EVEN colour.
                    if (sellVol > 0) {
                        m_TvSellAllVol.setTextColor(SymbolQuote.PriceTrend.DOWN.getColor());
                    } else {
                        m_TvSellAllVol.setTextColor(SymbolQuote.PriceTrend.EVEN.getColor());
                    }
                    m_TvSellAllVol.setText(String.valueOf(sellVol));

                    if (buyVol > 0) {
                        m_TvBuyAllVol.setTextColor(SymbolQuote.PriceTrend.UP.getColor());
                    } else {
                        m_TvBuyAllVol.setTextColor(SymbolQuote.PriceTrend.EVEN.getColor());
                    }
                    m_TvBuyAllVol.setText(String.valueOf(buyVol));
                });
            } else if (modifyItemCount > 0) {
                // update one row

                m_RecyclerView.post(() -> {
                    // Only one row is dirty, so a single-item notification is enough.
                    m_RecyclerView.getAdapter().notifyItemChanged(
                            Integer.parseInt(modifyKey.get(0))
                    );

                    if (sellVol > 0) {
                        m_TvSellAllVol.setTextColor(SymbolQuote.PriceTrend.DOWN.getColor());
                    } else {
                        m_TvSellAllVol.setTextColor(SymbolQuote.PriceTrend.EVEN.getColor());
                    }
                    m_TvSellAllVol.setText(String.valueOf(sellVol));

                    if (buyVol > 0) {
                        m_TvBuyAllVol.setTextColor(SymbolQuote.PriceTrend.UP.getColor());
                    } else {
                        m_TvBuyAllVol.setTextColor(SymbolQuote.PriceTrend.EVEN.getColor());
                    }
                    m_TvBuyAllVol.setText(String.valueOf(buyVol));
                });
            }
        }
    }

    /**
     * Builds the twenty order-book rows from scratch on each quote. It collects the quoted levels,
     * sorts them from highest to lowest price and pads them to ten rows with blank ticks above and
     * below, within the price limits. It then adds five more ticks on each side and copies the
     * list into the table by position. With no quoted level, it lists codes around the reference
     * close, or leaves every row blank. The totals and a full refresh are posted to the UI thread
     * at the end.
     */
    private void updateOrderBook10Quote() {
        ArrayList<OrderDraft> orderBook = new ArrayList<>();
        long sellAllQty = 0;
        long buyAllQty = 0;

        // update the sell/buy price
        for (SymbolQuote.QuoteField qf : SymbolQuote.QuoteField.getPriceFields()) {
            String priceStr = m_Symbol.getValue(qf);

            // These three placeholder forms are filtered out before the text is parsed as a
            // number.
            if (TextUtils.isEmpty(priceStr) || "null".equals(priceStr) || "-".equals(priceStr)) {
                continue;
            }

            double price = Double.valueOf(priceStr);

            if (!(price > 0)) {
                continue;
            }

            // Every pass creates a new draft, and its name is the raw price text rather than the
            // normalised key form used in all-price mode.
            OrderDraft orderDraft = new OrderDraft(); // for order book fill the price

            orderDraft.name = priceStr;

            switch (qf) {
                case BUY_PRICE1:
                    orderDraft.code = m_Symbol.getValue(SymbolQuote.QuoteField.BUY_VOL1);
                    buyAllQty += m_Symbol.getLong(SymbolQuote.QuoteField.BUY_VOL1);

                    // the volume ratio may not be a valid number
                    try {
                        orderDraft.price = m_Symbol.getVolumeRatio(SymbolQuote.QuoteField.BUY_VOL_PERCENT1);
                    } catch (NumberFormatException exc) {
                        exc.printStackTrace();
                    }

                    orderDraft.side = OrderForm.OrderSide.BUY;
                    break;
                case BUY_PRICE2:
                    orderDraft.code = m_Symbol.getValue(SymbolQuote.QuoteField.BUY_VOL2);
                    buyAllQty += m_Symbol.getLong(SymbolQuote.QuoteField.BUY_VOL2);

                    // the volume ratio may not be a valid number
                    try {
                        orderDraft.price = m_Symbol.getVolumeRatio(SymbolQuote.QuoteField.BUY_VOL_PERCENT2);
                    } catch (NumberFormatException exc) {
                        exc.printStackTrace();
                    }

                    orderDraft.side = OrderForm.OrderSide.BUY;
                    break;
                case BUY_PRICE3:
                    orderDraft.code = m_Symbol.getValue(SymbolQuote.QuoteField.BUY_VOL3);
                    buyAllQty += m_Symbol.getLong(SymbolQuote.QuoteField.BUY_VOL3);

                    // the volume ratio may not be a valid number
                    try {
                        orderDraft.price = m_Symbol.getVolumeRatio(SymbolQuote.QuoteField.BUY_VOL_PERCENT3);
                    } catch (NumberFormatException exc) {
                        exc.printStackTrace();
                    }

                    orderDraft.side = OrderForm.OrderSide.BUY;
                    break;
                case BUY_PRICE4:
                    orderDraft.code = m_Symbol.getValue(SymbolQuote.QuoteField.BUY_VOL4);
                    buyAllQty += m_Symbol.getLong(SymbolQuote.QuoteField.BUY_VOL4);

                    // the volume ratio may not be a valid number
                    try {
                        orderDraft.price = m_Symbol.getVolumeRatio(SymbolQuote.QuoteField.BUY_VOL_PERCENT4);
                    } catch (NumberFormatException exc) {
                        exc.printStackTrace();
                    }

                    orderDraft.side = OrderForm.OrderSide.BUY;
                    break;
                case BUY_PRICE5:
                    orderDraft.code = m_Symbol.getValue(SymbolQuote.QuoteField.BUY_VOL5);
                    buyAllQty += m_Symbol.getLong(SymbolQuote.QuoteField.BUY_VOL5);

                    // the volume ratio may not be a valid number
                    try {
                        orderDraft.price = m_Symbol.getVolumeRatio(SymbolQuote.QuoteField.BUY_VOL_PERCENT5);
                    } catch (NumberFormatException exc) {
                        exc.printStackTrace();
                    }

                    orderDraft.side = OrderForm.OrderSide.BUY;
                    break;
                case SELL_PRICE1:
                    orderDraft.code = m_Symbol.getValue(SymbolQuote.QuoteField.SELL_VOL1);
                    sellAllQty += m_Symbol.getLong(SymbolQuote.QuoteField.SELL_VOL1);

                    // the volume ratio may not be a valid number
                    try {
                        orderDraft.price = m_Symbol.getVolumeRatio(SymbolQuote.QuoteField.SELL_VOL_PERCENT1);
                    } catch (NumberFormatException exc) {
                        exc.printStackTrace();
                    }

                    orderDraft.side = OrderForm.OrderSide.SELL;
                    break;
                case SELL_PRICE2:
                    orderDraft.code = m_Symbol.getValue(SymbolQuote.QuoteField.SELL_VOL2);
                    sellAllQty += m_Symbol.getLong(SymbolQuote.QuoteField.SELL_VOL2);

                    // the volume ratio may not be a valid number
                    try {
                        orderDraft.price = m_Symbol.getVolumeRatio(SymbolQuote.QuoteField.SELL_VOL_PERCENT2);
                    } catch (NumberFormatException exc) {
                        exc.printStackTrace();
                    }

                    orderDraft.side = OrderForm.OrderSide.SELL;
                    break;
                case SELL_PRICE3:
                    orderDraft.code = m_Symbol.getValue(SymbolQuote.QuoteField.SELL_VOL3);
                    sellAllQty += m_Symbol.getLong(SymbolQuote.QuoteField.SELL_VOL3);

                    // the volume ratio may not be a valid number
                    try {
                        orderDraft.price = m_Symbol.getVolumeRatio(SymbolQuote.QuoteField.SELL_VOL_PERCENT3);
                    } catch (NumberFormatException exc) {
                        exc.printStackTrace();
                    }

                    orderDraft.side = OrderForm.OrderSide.SELL;
                    break;
                case SELL_PRICE4:
                    orderDraft.code = m_Symbol.getValue(SymbolQuote.QuoteField.SELL_VOL4);
                    sellAllQty += m_Symbol.getLong(SymbolQuote.QuoteField.SELL_VOL4);

                    // the volume ratio may not be a valid number
                    try {
                        orderDraft.price = m_Symbol.getVolumeRatio(SymbolQuote.QuoteField.SELL_VOL_PERCENT4);
                    } catch (NumberFormatException exc) {
                        exc.printStackTrace();
                    }

                    orderDraft.side = OrderForm.OrderSide.SELL;
                    break;
                case SELL_PRICE5:
                    orderDraft.code = m_Symbol.getValue(SymbolQuote.QuoteField.SELL_VOL5);
                    sellAllQty += m_Symbol.getLong(SymbolQuote.QuoteField.SELL_VOL5);

                    // the volume ratio may not be a valid number
                    try {
                        orderDraft.price = m_Symbol.getVolumeRatio(SymbolQuote.QuoteField.SELL_VOL_PERCENT5);
                    } catch (NumberFormatException exc) {
                        exc.printStackTrace();
                    }

                    orderDraft.side = OrderForm.OrderSide.SELL;
                    break;
                // A price field with no matching case still adds a row with just its name, with no
                // side or volume.
                default:
                    break;
            }

            orderBook.add(orderDraft);
        }

        // The comparison runs in reverse, so index 0 holds the highest price. Names are parsed as
        // numbers here, so "9.5" sorts below "10".
        Collections.sort(orderBook, (orderDraft1, orderDraft2) -> {
            return Double.valueOf(orderDraft2.name).compareTo(Double.valueOf(orderDraft1.name));
        });

        int orderBookSize = orderBook.size();

        if (orderBookSize > 0) {
            double highPriceLimit = m_Symbol.getDouble(SymbolQuote.QuoteField.HIGH_PRICE_LIMIT);
            double lowPriceLimit = m_Symbol.getDouble(SymbolQuote.QuoteField.LOW_PRICE_LIMIT);

            // Example with 7 levels: diff is 3 and topGapSize is 1. One tick is added above and
            // one below, giving 9, and the top retry pass below adds the tenth row.
            if (orderBookSize != 10) {
                int diffOrderBookSize = 10 - orderBookSize;
                int topGapSize = diffOrderBookSize / 2;

                // align the middle to top
                String head = orderBook.get(0).name;

                for (int i = 0; i < topGapSize; i++) {
                    StringBuffer sb = new StringBuffer();

                    // The code reads sb right after this call, so it relies on the callback having
                    // appended the next tick by the time requestDepth returns.
                    m_Symbol.requestDepth(SymbolQuote.AdjustMode.ADD, head, sb::append);

                    String orderDepoth = sb.toString();
                    double price = m_Symbol.toDouble(orderDepoth);


                    // requestDepth returning the same price text means there is no further tick,
                    // and the loop stops.
                    boolean isReachHighPriceLimit = head.equals(orderDepoth);

                    if (isReachHighPriceLimit) {
                        // we have reach the high price limit

                        break;
                    } else {
                        // check price is not over reach limit or equal the high price limit

                        if (price < highPriceLimit) {
                            // insert a blank debth to the list

                            OrderDraft orderDraft = new OrderDraft();
                            orderDraft.name = orderDepoth;

                            orderBook.add(0, orderDraft);
                        } else if (price == highPriceLimit) {
                            // insert a blank debth to the list

                            OrderDraft orderDraft = new OrderDraft();
                            orderDraft.name = orderDepoth;

                            orderBook.add(0, orderDraft);

                            // no need to continue ask the server for depth as it's already on the
                            // price limit

                            break;
                        }

                        head = orderDepoth;
                    }
                }

                // With 9 levels diff is 1 and diff / 2 is 0, so the top pass does nothing and this
                // forces one row to be added at the bottom.
                if (topGapSize == 0)
                    topGapSize = 1;

                // align the middle to bottom

                int tailIndex = orderBook.size() - 1;

                // Taken after the top pass, so the tail is still the lowest quoted price.
                String tail = orderBook.get(tailIndex).name;

                for (int i = 0; i < topGapSize; i++) {
                    StringBuffer sb = new StringBuffer();
                    m_Symbol.requestDepth(SymbolQuote.AdjustMode.SUBTRACT, tail, sb::append);

                    String orderDepoth = sb.toString();
                    double price = m_Symbol.toDouble(orderDepoth);

                    boolean isReachLowPriceLimit = tail.equals(orderDepoth);

                    if (isReachLowPriceLimit) {
                        // we have reach the lower price limit

                        break;
                    } else {
                        // great, insert a blank debth to the order book

                        if (price > lowPriceLimit) {
                            // insert a blank debth to the list

                            OrderDraft orderDraft = new OrderDraft();
                            orderDraft.name = orderDepoth;

                            orderBook.add(orderDraft);
                        } else if (price == lowPriceLimit) {
                            // insert a blank debth to the list

                            OrderDraft orderDraft = new OrderDraft();
                            orderDraft.name = orderDepoth;

                            orderBook.add(orderDraft);

                            // no need to continue ask the server for depth as it's already on the
                            // price limit

                            break;
                        }

                        tail = orderDepoth;
                    }
                }
            }

            // A limit may have cut one side short. This pass tries once more to fill the remaining
            // rows above the book.
            if (orderBook.size() != 10) {
                // if we still don't make it done, we just put the gap space for one more step
                String head = orderBook.get(0).name;

                // Recomputed from the current size, since earlier passes may have added fewer rows
                // than planned.
                int topGapSize = 10 - orderBook.size();

                for (int i = 0; i < topGapSize; i++) {
                    StringBuffer sb = new StringBuffer();

                    m_Symbol.requestDepth(SymbolQuote.AdjustMode.ADD, head, sb::append);

                    String orderDepoth = sb.toString();
                    double price = m_Symbol.toDouble(orderDepoth);

                    boolean isReachHighPriceLimit = head.equals(orderDepoth);

                    if (isReachHighPriceLimit) {
                        // we have reach the high price limit

                        break;
                    } else {
                        // check price is not over reach limit or equal the high price limit

                        if (price < highPriceLimit) {
                            // insert a blank debth to the list

                            OrderDraft orderDraft = new OrderDraft();
                            orderDraft.name = orderDepoth;

                            orderBook.add(0, orderDraft);
                        } else if (price == highPriceLimit) {
                            // insert a blank debth to the list

                            OrderDraft orderDraft = new OrderDraft();
                            orderDraft.name = orderDepoth;

                            orderBook.add(0, orderDraft);

                            // no need to continue ask the server for depth as it's already on the
                            // price limit

                            break;
                        }

                        head = orderDepoth;
                    }
                }
            }

            // The last fill attempt, this time below the book, for whatever the upper retry could
            // not add.
            if (orderBook.size() != 10) {
                // if we still don't make it done, we just put the gap space for one more step

                int tailIndex = orderBook.size() - 1;
                String tail = orderBook.get(tailIndex).name;

                int bottomGapSize = 10 - orderBook.size();

                for (int i = 0; i < bottomGapSize; i++) {
                    StringBuffer sb = new StringBuffer();
                    m_Symbol.requestDepth(SymbolQuote.AdjustMode.SUBTRACT, tail, sb::append);

                    String orderDepoth = sb.toString();
                    double price = m_Symbol.toDouble(orderDepoth);

                    boolean isReachLowPriceLimit = tail.equals(orderDepoth);

                    if (isReachLowPriceLimit) {
                        // we have reach the lower price limit

                        break;
                    } else {
                        // great, insert a blank debth to the order book

                        if (price > lowPriceLimit) {
                            // insert a blank debth to the list

                            OrderDraft orderDraft = new OrderDraft();
                            orderDraft.name = orderDepoth;

                            orderBook.add(orderDraft);
                        } else if (price == lowPriceLimit) {
                            // insert a blank debth to the list

                            OrderDraft orderDraft = new OrderDraft();
                            orderDraft.name = orderDepoth;

                            orderBook.add(orderDraft);

                            // no need to continue ask the server for depth as it's already on the
                            // price limit

                            break;
                        }

                        tail = orderDepoth;
                    }
                }
            }

            // prepare for the top 5 buy price
            {
                // insert the top 5 bid price
                String head = orderBook.get(0).name;

                // Always adds exactly five rows on top, so a ten-row book grows to fifteen here
                // and to twenty after the lower block, matching the table.
                for (int i = 0; i < 5; i++) {
                    StringBuffer sb = new StringBuffer();

                    m_Symbol.requestDepth(SymbolQuote.AdjustMode.ADD, head, sb::append);

                    String orderDepoth = sb.toString();
                    double price = m_Symbol.toDouble(orderDepoth);

                    boolean isReachHighPriceLimit = head.equals(orderDepoth);

                    // past the high price limit a blank row is inserted anyway
                    OrderDraft orderDraft = new OrderDraft();
                    // A tick past the high limit, or a repeat of the same tick, still adds a row
                    // but leaves its name unset, so the row shows blank.
                    if (price <= highPriceLimit && !isReachHighPriceLimit) {
                        orderDraft.name = orderDepoth;
                    }

                    orderBook.add(0, orderDraft);

                    // Advancing head even for blank rows means that once the limit is reached,
                    // later passes keep getting the same tick and stay blank.
                    head = orderDepoth;
                }
            }

            // prepare for the top 5 sell price
            {
                // insert the top 5 ask price
                String tail = orderBook.get(orderBook.size() - 1).name;

                for (int i = 0; i < 5; i++) {
                    StringBuffer sb = new StringBuffer();
                    m_Symbol.requestDepth(SymbolQuote.AdjustMode.SUBTRACT, tail, sb::append);

                    String orderDepoth = sb.toString();
                    double price = m_Symbol.toDouble(orderDepoth);

                    boolean isReachLowPriceLimit = tail.equals(orderDepoth);

                    // past the lower price limit a blank row is inserted anyway
                    OrderDraft orderDraft = new OrderDraft();
                    // Mirrors the upper padding. Ticks below the low limit, or unchanged ones,
                    // become blank rows.
                    if (price >= lowPriceLimit && !isReachLowPriceLimit) {
                        orderDraft.name = orderDepoth;
                    }

                    orderBook.add(orderDraft);

                    tail = orderDepoth;
                }
            }

            int diffBookSize = orderBook.size();

            // Copies rows by position. If padding stopped short of twenty, the table rows past the
            // list are cleared rather than left with old data.
            for (int i = 0, size = m_PriceSortTable.size(); i < size; i++) {
                OrderDraft orderDraft = m_PriceSortTable.getAt(i);

                if (orderDraft != null) {
                    if (i < diffBookSize) {
                        OrderDraft orderBookOrderDraft = orderBook.get(i);
                        orderDraft.copyFrom(orderBookOrderDraft);
                    } else {
                        orderDraft.clear();
                    }
                }
            }
        } else {
            // if no order book is available, if the REF_CLOSE price exists, we use it to construct the depth information
            for (int i = 0, size = m_PriceSortTable.size(); i < size; i++) {
                OrderDraft orderDraft = m_PriceSortTable.getAt(i);
                if (orderDraft != null) {
                    orderDraft.clear();
                }
            }

            if (m_Symbol.getDouble(SymbolQuote.QuoteField.REF_CLOSE) > 0) {
                String refClosePrice =
                        new BigDecimal(m_Symbol.getValue(SymbolQuote.QuoteField.REF_CLOSE)).stripTrailingZeros().toPlainString();

                // getCodesFor is asked for twenty codes, one per table row. Rows beyond the
                // returned list stay cleared.
                ArrayList<String> codeList = m_Symbol.getCodesFor(20, refClosePrice);

                for (int i = 0; i < codeList.size(); i++) {
                    String code = codeList.get(i);

                    OrderDraft orderDraft = m_PriceSortTable.getAt(i);
                    if (orderDraft != null) {
                        orderDraft.name = code;
                    }
                }
            }
        }

        // In the no-book branch both totals are still 0, so the labels show 0 in the EVEN colour.
        final long sellVol = sellAllQty;
        final long buyVol = buyAllQty;

        m_RecyclerView.post(() -> {
            // Rows can shift position on every update in this mode, so the whole data set is
            // refreshed instead of a range.
            m_RecyclerView.getAdapter().notifyDataSetChanged();

            if (sellVol > 0) {
                m_TvSellAllVol.setTextColor(SymbolQuote.PriceTrend.DOWN.getColor());
            } else {
                m_TvSellAllVol.setTextColor(SymbolQuote.PriceTrend.EVEN.getColor());
            }
            m_TvSellAllVol.setText(String.valueOf(sellVol));

            if (buyVol > 0) {
                m_TvBuyAllVol.setTextColor(SymbolQuote.PriceTrend.UP.getColor());
            } else {
                m_TvBuyAllVol.setTextColor(SymbolQuote.PriceTrend.EVEN.getColor());
            }
            m_TvBuyAllVol.setText(String.valueOf(buyVol));
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        MasterApplication master = (MasterApplication) BaseApplication.getInstance();

        // Registers before sending the request, so the fragment is already on the bus when symbol
        // info is requested.
        master.getEventTracker().getQuoteManager().getEventBus().register(this);
        master.getEventTracker().getQuoteManager().requestSymbolInfo(SymbolCache.MarketType.Futures, m_ProdId);
    }

    /**
     * Delivered on a background thread. It decides which month's quote object this fragment
     * follows and subscribes to it.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onSymbolInfoUpdate(Event_SymbolInfoUpdate event) {
        if (!m_ProdId.equals(event.m_SymbolInfo.id)) {
            return;
        }

        ArrayList<String> monthList = event.m_SymbolInfo.cmonth;

        if (monthList != null && monthList.size() > 0) {
            // A remembered month no longer listed for the contract is dropped, so the selection
            // below can pick a new one.
            if (!TextUtils.isEmpty(m_Month) && !event.m_SymbolInfo.cmonth.contains(m_Month)) {
                m_Month = null;
            }

            // Picks the first listed month that does not contain "W". If every month contains it,
            // m_Month stays empty and nothing is subscribed.
            if (TextUtils.isEmpty(m_Month)) {
                // find the first month which is not with "W"

                for (String month : event.m_SymbolInfo.cmonth) {
                    if (!month.contains("W")) {
                        m_Month = month;
                        break;
                    }
                }
            }
        }

        if (!TextUtils.isEmpty(m_Month)) {

            MasterApplication master = (MasterApplication) BaseApplication.getInstance();

            // The quote object is looked up by product and month. Its identity is what
            // onQuoteUpdate compares events against.
            m_Symbol = master.getEventTracker().getOrCreateQuoteSubscription(SymbolCache.MarketType.Futures).getSymbol(
                    m_ProdId, m_Month
            );

            ArrayList<SymbolQuote> symbolQutoteList = new ArrayList<>();
            symbolQutoteList.add(m_Symbol);

            // Only this one symbol is put in the subscription list.
            master.getEventTracker()
                    .getQuoteManager()
                    .subscribeQuotes(symbolQutoteList);

            // Produces the name and code run together, then two spaces and the suffix.
            // Locale.ENGLISH keeps the formatting independent of the device locale.
            m_TvSymbolName.post(() ->
                    m_TvSymbolName.setText(
                            String.format(
                                    Locale.ENGLISH,
                                    "%s%s  %s",
                                    m_Symbol.getName(),
                                    m_Symbol.getCode(),
                                    m_Symbol.getSuffix())
                    )
            );
        }
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public synchronized void onQuoteUpdate(Event_QuoteUpdate event) {
        // Reference comparison, so events for any other SymbolQuote object, even one with the same
        // code, are ignored.
        if (event.m_Symbol == m_Symbol) {

            boolean positionOnCenter = false;

            // The first matching quote builds the table in order-book mode and then recentres
            // once. Later quotes only refresh the rows.
            if (m_PriceSortTable == null) {
                positionOnCenter = true;
                setLightningMode(LightningMode.ORDER_BOOK_10);
            }

            if (m_LightningMode == LightningMode.ALL_PRICE) {
                updateAllPriceQuote();
            } else {
                updateOrderBook10Quote();
            }

            if (positionOnCenter) {
                // Posted after the adapter post from setLightningMode and after the update's
                // notification post, so the scroll runs against filled rows.
                m_RecyclerView.post(() -> {
                    m_Position.performClick();
                });
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        MasterApplication master = (MasterApplication) BaseApplication.getInstance();
        // Stops quote traffic and leaves the bus. The next onResume requests symbol info again,
        // and that leads to a fresh subscription.
        master.getEventTracker().getQuoteManager().unsubscribeQuotes();
        master.getEventTracker().getQuoteManager().getEventBus().unregister(this);
    }

    @Override
    public boolean onBackPress() {
        // When "Index" is not the current view, it is opened and its tab selected. The method
        // returns true in every case.
        if (!BaseApplication.getInstance().getActivityManager().isShowing("Index")) {
            BaseApplication.getInstance().getActivityManager().openView("Index",
                    null
            );
            BaseApplication.getInstance().getActivityManager().selectTabByTag("Index");
        }

        return true;
    }

    /**
     * Connection changes are not handled here. The view changes only through symbol and quote
     * events and the buttons.
     */
    @Override
    public void connectionStatusChange(boolean connected) {
    }
}
