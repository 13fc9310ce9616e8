/*
 * Shows an out-board trading report screen with three switchable tables (working orders, deal
 * records and orders) for one account, plus a tab that opens a separate inventory view. Picking a
 * query tab or an account runs queryData: it resets the shared scroll sums, installs empty
 * adapters and asks the out-board API for rows. The rows come back as EventBus events, and each
 * handler swaps in filled adapters only when the event matches the selected tab and account. The
 * table is built from three RecyclerViews: a horizontal header, a vertical symbol-name column, and
 * a vertical body whose rows are horizontal lists. Two scroll listeners keep them aligned by
 * adding up pixel deltas in m_AmountAxisX and m_AmountAxisY and jumping every list to the same
 * spot. ReportColumn fixes each table's column order and pixel widths and pulls cell text out of
 * the three response types, and events reach the fragment only between onResume and onPause.
 */
package com.lorvino.fragments;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;
import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.core.MasterApplication;

import com.google.android.material.snackbar.Snackbar;
import com.lorvino.ajax.manager.AjaxServiceManager;
import com.lorvino.common.CommonUtils;
import com.lorvino.core.service.TradeDispatcher;
import com.lorvino.core.model.SymbolCache;
import com.lorvino.core.model.SymbolQuote;
import com.lorvino.core.order.OrderForm;
import com.lorvino.core.order.TradingReportManager;
import com.lorvino.event.ajax.Event_AmendOrderQuantity;
import com.lorvino.event.ajax.Event_CancelOrder;
import com.lorvino.event.ajax.Event_GetDealRecords;
import com.lorvino.event.ajax.Event_GetOrders;
import com.lorvino.event.ajax.Event_GetWorkingOrders;
import com.lorvino.event.ajax.Event_InsertOrder;
import com.lorvino.event.mqtt.Event_SymbolInfoUpdate;
import com.lorvino.local.R;
import com.lorvino.mportal.BaseApplication;
import com.lorvino.mportal.JsMessageHandler;
import com.lorvino.mportal.DialogActivity.DialogButton;
import com.lorvino.pkt.mqtt.response.OutBoardGetDealRecordsData;
import com.lorvino.pkt.mqtt.response.OutBoardGetOrdersData;
import com.lorvino.pkt.mqtt.response.OutBoardGetWorkingOrdersData;
import com.lorvino.popup.AmendConfirmPopup;
import com.lorvino.popup.TextBinder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class QueryOrderReportOutBoardFragment extends BaseFragment {
    /**
     * The three query tabs work as a radio group through their selected state: each click handler
     * selects one and clears the other two. queryData, fastScrollHorizontal and the event handlers
     * read isSelected to learn which table is active.
     */
    private TextView m_TvWorkingOrderTab;
    private TextView m_TvDealRecordTab;
    private TextView m_TvOrderTab;
    /**
     * The open-interest tab never takes part in the selection; its click only opens another view.
     */
    private TextView m_TvOpenInterestTab;

    /**
     * Header row, laid out horizontally; its own scrolls feed m_AmountAxisX, and it is jumped to
     * that sum when a body row scrolls.
     */
    private RecyclerView m_RecyclerViewTitle;
    /**
     * Left column of symbol names, scrolled vertically in step with the body list.
     */
    private RecyclerView m_RecyclerViewSymbolName;
    /**
     * Body list; fastScrollHorizontalChildRecyclerView moves only those of its children that are
     * themselves RecyclerViews.
     */
    private RecyclerView m_RecyclerViewInfo;

    private RecyclerView.OnScrollListener m_VerticalScrollListener;
    private RecyclerView.OnScrollListener m_HorizontalScrollListener;

    /**
     * Horizontal scroll in pixels added up since the last queryData reset; fastScrollHorizontal
     * turns it into a column index and an offset.
     */
    private int m_AmountAxisX = 0;
    /**
     * Vertical scroll in pixels added up since the last reset; fastScrollVertical turns it into a
     * row index using a fixed 53dp row height.
     */
    private int m_AmountAxisY = 0;

    private View m_Account;
    private TextView m_TvAccount;
    /**
     * Account selector binding, created in onCreate and bound in onCreateView, so onCreate must
     * run first.
     */
    private TextBinder.Binding<String> m_AccountSpinner;

    /**
     * The single amend popup this fragment holds; opening a new one dismisses this one first if it
     * is still showing.
     */
    private AmendConfirmPopup m_PopupAmendConfirm;

    /**
     * 報表的欄位
     */
    enum ReportColumn {
        /**
         * Each title is read from string resources and each width is converted from dp to pixels
         * once, when the enum is first loaded, so BaseApplication must already hold an instance at
         * that point.
         */
        BUY_SELL(BaseApplication.getInstance().getString(R.string.query_order_report_out_board_title_buy_sell), (int) CommonUtils.dpToPx(44)),//買賣別
        ORDER_PRICE(BaseApplication.getInstance().getString(R.string.query_order_report_out_board_title_order_price), (int) CommonUtils.dpToPx(92)),//委託價格
        ORDER_QUANTITY(BaseApplication.getInstance().getString(R.string.query_order_report_out_board_title_order_quantity), (int) CommonUtils.dpToPx(50)),//委託口數
        LEAVES_QUANTITY(BaseApplication.getInstance().getString(R.string.query_order_report_out_board_title_leaves_quantity), (int) CommonUtils.dpToPx(50)),//未成交數量
        ORDER_STATUS(BaseApplication.getInstance().getString(R.string.query_order_report_out_board_title_order_status), (int) CommonUtils.dpToPx(56)),//委託狀態
        ORDER_ID(BaseApplication.getInstance().getString(R.string.query_order_report_out_board_title_order_id), (int) CommonUtils.dpToPx(54)),//序號
        STOP_PRICE(BaseApplication.getInstance().getString(R.string.query_order_report_out_board_title_stop_price), (int) CommonUtils.dpToPx(92)),//觸發委託價
        DAY_TRADING(BaseApplication.getInstance().getString(R.string.query_order_report_out_board_title_day_trading), (int) CommonUtils.dpToPx(45)),//當沖註記
        ORDER_TIME(BaseApplication.getInstance().getString(R.string.query_order_report_out_board_title_order_time), (int) CommonUtils.dpToPx(76)),//委託時間
        ORDER_TYPE(BaseApplication.getInstance().getString(R.string.query_order_report_out_board_title_order_type), (int) CommonUtils.dpToPx(56)),//條件別
        EXCHANGE(BaseApplication.getInstance().getString(R.string.query_order_report_out_board_title_exchange), (int) CommonUtils.dpToPx(95)),//交易所

        DEAL_PRICE(BaseApplication.getInstance().getString(R.string.query_order_report_out_board_title_deal_price), (int) CommonUtils.dpToPx(92)),//成交價格
        DEAL_QUANTITY(BaseApplication.getInstance().getString(R.string.query_order_report_out_board_title_deal_quantity), (int) CommonUtils.dpToPx(50)),//成交數量
        DEAL_TIME(BaseApplication.getInstance().getString(R.string.query_order_report_out_board_title_deal_time), (int) CommonUtils.dpToPx(76)),//成交時間
        ORDER_STRATEGY(BaseApplication.getInstance().getString(R.string.query_order_report_out_board_title_order_strategy), (int) CommonUtils.dpToPx(70)),//策略單註記

        /**
         * The constants from here down have an empty title and zero width and appear in none of
         * the column lists; they serve only as keys that pull price fractions and the cancel flag
         * out of a row in setInfoAdapter.
         */
        DEAL_DENOMINATOR("", 0),
        STOP_DENOMINATOR("", 0),
        DENOMINATOR("", 0),
        STOP_PRICE_NUMERATOR("", 0),
        PRICE_NUMERATOR("", 0),
        DEAL_PRICE_NUMERATOR("", 0),
        CANCELABLE("", 0)
        ;

        String title;
        /**
         * Width in pixels; fastScrollHorizontal adds these up in list order to place the header
         * and the rows.
         */
        int width;

        ReportColumn(String title, int width) {
            this.title = title;
            this.width = width;
        }

        /**
         * Column order of the order-query table, eleven columns; fastScrollHorizontal sums widths
         * in this same order when ORDER_COLUMNS is active.
         */
        static List<ReportColumn> ORDER_COLUMNS = Arrays.asList(//查詢委託
                BUY_SELL,
                ORDER_PRICE,
                ORDER_QUANTITY,
                LEAVES_QUANTITY,
                ORDER_STATUS,
                ORDER_ID,
                STOP_PRICE,
                DAY_TRADING,
                ORDER_TIME,
                ORDER_TYPE,
                EXCHANGE
        );

        /**
         * Nine columns: ORDER_COLUMNS without ORDER_STATUS and ORDER_TYPE, and with ORDER_ID moved
         * after DAY_TRADING.
         */
        static List<ReportColumn> WORKING_ORDER_COLUMNS = Arrays.asList(//查詢委託
                BUY_SELL,
                ORDER_PRICE,
                ORDER_QUANTITY,
                LEAVES_QUANTITY,
                STOP_PRICE,
                DAY_TRADING,
                ORDER_ID,
                ORDER_TIME,
                EXCHANGE
        );
        /**
         * Nine columns for deal records; DEAL_PRICE, DEAL_QUANTITY, ORDER_STRATEGY and DEAL_TIME
         * have values only in getDealRecordValue.
         */
        static List<ReportColumn> DEAL_RECORD_COLUMNS = Arrays.asList(//查詢成交
                BUY_SELL,
                DEAL_PRICE,
                DEAL_QUANTITY,
                ORDER_QUANTITY,
                ORDER_STRATEGY,
                DAY_TRADING,
                ORDER_ID,
                DEAL_TIME,
                EXCHANGE
        );

        /**
         * 由資料尋找matched Product
         */
        public static SymbolQuote findProduct(Object data) {
            // Stays null for any other row type, and for null data, because every instanceof test
            // fails.
            SymbolQuote product = null;
            // When OptionType.fromCode returns null for cp, the futures subscription is searched
            // by prodId and month; otherwise the option subscription is searched by prodId,
            // strikePrice, cp and month. The same rule repeats below for working orders and deal
            // records.
            if (data instanceof OutBoardGetOrdersData) {//海內外委託查詢
                OutBoardGetOrdersData orderData = (OutBoardGetOrdersData) data;
                if (SymbolQuote.OptionType.fromCode(orderData.cp) == null) {
                    product = BaseApplication.getInstance().getModule(TradeDispatcher.class)
                            .getOrCreateQuoteSubscription(SymbolCache.MarketType.OutBoardFutures)
                            .getSymbol(orderData.prodId, orderData.month);
                } else {
                    product = BaseApplication.getInstance().getModule(TradeDispatcher.class)
                            .getOrCreateQuoteSubscription(SymbolCache.MarketType.OutBoardOption)
                            .getSymbol(orderData.prodId,
                                    orderData.strikePrice,
                                    orderData.cp,
                                    orderData.month);
                }
            } else if (data instanceof OutBoardGetWorkingOrdersData) {//海內外委託查詢
                OutBoardGetWorkingOrdersData orderData = (OutBoardGetWorkingOrdersData) data;
                if (SymbolQuote.OptionType.fromCode(orderData.cp) == null) {
                    product = BaseApplication.getInstance().getModule(TradeDispatcher.class)
                            .getOrCreateQuoteSubscription(SymbolCache.MarketType.OutBoardFutures)
                            .getSymbol(orderData.prodId, orderData.month);
                } else {
                    product = BaseApplication.getInstance().getModule(TradeDispatcher.class)
                            .getOrCreateQuoteSubscription(SymbolCache.MarketType.OutBoardOption)
                            .getSymbol(orderData.prodId,
                                    orderData.strikePrice,
                                    orderData.cp,
                                    orderData.month);
                }
            } else if (data instanceof OutBoardGetDealRecordsData) {//海內外成交查詢
                OutBoardGetDealRecordsData orderData = (OutBoardGetDealRecordsData) data;
                if (SymbolQuote.OptionType.fromCode(orderData.cp) == null) {
                    product = BaseApplication.getInstance().getModule(TradeDispatcher.class)
                            .getOrCreateQuoteSubscription(SymbolCache.MarketType.OutBoardFutures)
                            .getSymbol(orderData.prodId, orderData.month);
                } else {
                    product = BaseApplication.getInstance().getModule(TradeDispatcher.class)
                            .getOrCreateQuoteSubscription(SymbolCache.MarketType.OutBoardOption)
                            .getSymbol(orderData.prodId,
                                    orderData.strikePrice,
                                    orderData.cp,
                                    orderData.month);
                }
            }
            return product;
        }

        /**
         * 取得資料
         */
        public String getOrderValue(OutBoardGetOrdersData order) {
            // Starts as an empty string, so a column with no case here (the DEAL_ columns) yields
            // "" instead of null; a case whose field is null still returns null.
            String value = "";
            switch (this) {
                case BUY_SELL: //買賣別
                    value = order.bs;
                    break;
                case DAY_TRADING: //當沖註記
                    value = order.od;
                    break;
                case ORDER_ID: //序號
                    value = order.orderId;
                    break;
                case ORDER_PRICE: //委託價格
                    value = order.price;
                    break;
                case ORDER_QUANTITY: //委託口數
                    value = order.qty;
                    break;
                case ORDER_TIME: //委託時間
                    value = order.time;
                    break;
                case ORDER_STATUS: //委託狀態
                    // A status of exactly four characters is split into two lines of two, e.g.
                    // "ABCD" becomes "AB\nCD"; null or any other length is returned unchanged.
                    if (order.status != null && order.status.length() == 4) {
                        value = order.status.substring(0, 2)
                                + "\n"
                                + order.status.substring(2);
                    } else {
                        value = order.status;
                    }
                    break;
                case ORDER_TYPE: //條件別
                    value = order.ot;
                    break;
                case LEAVES_QUANTITY: //未成交數量
                    value = order.leavesQty;
                    break;
                case STOP_PRICE: //觸發委託價
                    value = order.stopPrice;
                    break;
                case EXCHANGE: //交易所
                    value = order.exchangeName;
                    break;
                case STOP_DENOMINATOR:
                    value = order.stopDenominator;
                    break;
                case STOP_PRICE_NUMERATOR:
                    value = order.stopPriceN;
                    break;
                case PRICE_NUMERATOR:
                    value = order.priceN;
                    break;
                case DENOMINATOR:
                    value = order.denominator;
                    break;
                // setInfoAdapter compares this flag with "Y" before it offers the amend popup.
                case CANCELABLE:
                    value = order.cancelable;
                    break;
            }
            return value;
        }

        /**
         * 取得資料
         */
        public String getWorkingOrderValue(OutBoardGetWorkingOrdersData order) {
            // Working-order rows have no status here: ORDER_STATUS, DEAL_DENOMINATOR and
            // DEAL_PRICE_NUMERATOR match no case and yield "".
            String value = "";
            switch (this) {
                case BUY_SELL: //買賣別
                    value = order.bs;
                    break;
                case DAY_TRADING: //當沖註記
                    value = order.od;
                    break;
                case ORDER_ID: //序號
                    value = order.orderId;
                    break;
                case ORDER_PRICE: //委託價格
                    value = order.price;
                    break;
                case ORDER_QUANTITY: //委託口數
                    value = order.qty;
                    break;
                case ORDER_TIME: //委託時間
                    value = order.time;
                    break;
                case ORDER_TYPE: //條件別
                    value = order.ot;
                    break;
                case LEAVES_QUANTITY: //未成交數量
                    value = order.leavesQty;
                    break;
                case STOP_PRICE: //觸發委託價
                    value = order.stopPrice;
                    break;
                case EXCHANGE: //交易所
                    value = order.exchangeName;
                    break;
                case STOP_DENOMINATOR:
                    value = order.stopDenominator;
                    break;
                case STOP_PRICE_NUMERATOR:
                    value = order.stopPriceN;
                    break;
                case PRICE_NUMERATOR:
                    value = order.priceN;
                    break;
                case DENOMINATOR:
                    value = order.denominator;
                    break;
                case CANCELABLE:
                    value = order.cancelable;
                    break;
                // The deal-only columns are listed only so that they keep the empty value.
                case ORDER_STRATEGY:
                case DEAL_TIME:
                case DEAL_QUANTITY:
                case DEAL_PRICE:
                    break;
            }
            return value;
        }

        /**
         * 取得資料
         */
        public String getDealRecordValue(OutBoardGetDealRecordsData deal) {
            // Deal rows carry only deal price and fraction, quantities, time, strategy,
            // day-trading mark, order id and exchange; every order-only column yields "".
            String value = "";
            switch (this) {
                case BUY_SELL: //買賣別
                    value = deal.bs;
                    break;
                case DAY_TRADING: //當沖註記
                    value = deal.od;
                    break;
                case ORDER_ID: //序號
                    value = deal.orderId;
                    break;
                case DEAL_PRICE: //成交價格
                    value = deal.dealPrice;
                    break;
                case DEAL_QUANTITY: //成交數量
                    value = deal.dealQty;
                    break;
                case DEAL_TIME: //成交時間
                    value = deal.time;
                    break;
                case ORDER_QUANTITY: //委託數量
                    value = deal.qty;
                    break;
                case ORDER_STRATEGY: //策略單
                    value = deal.os;
                    break;
                case EXCHANGE: //交易所
                    value = deal.exchangeName;
                    break;
                case DEAL_DENOMINATOR:
                    value = deal.dealDenominator;
                    break;
                case DEAL_PRICE_NUMERATOR:
                    value = deal.dealPriceN;
                    break;
                case ORDER_STATUS:
                case ORDER_TIME:
                case STOP_PRICE:
                case LEAVES_QUANTITY:
                case ORDER_PRICE:
                case ORDER_TYPE:
                case STOP_DENOMINATOR:
                case STOP_PRICE_NUMERATOR:
                case PRICE_NUMERATOR:
                case DENOMINATOR:
                case CANCELABLE:
                    break;
            }
            return value;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This listener is added to both the symbol-name list and the body list, so dragging
        // either moves both to the same pixel offset.
        m_VerticalScrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // RecyclerView also calls onScrolled with zero deltas after a layout pass,
                // including after the scrollToPositionWithOffset jumps below. Returning here keeps
                // those jumps from being counted again or starting another sync.
                if (dy == 0) {
                    return;
                }
                m_AmountAxisY += dy;
                // Both lists, including the one that fired, are jumped to the summed offset, so
                // their rows sit at the same index and pixel offset.
                fastScrollVertical(m_AmountAxisY, m_RecyclerViewSymbolName);
                fastScrollVertical(m_AmountAxisY, m_RecyclerViewInfo);
            }
        };
        // Horizontal sync listener, added to the header here and handed to each body adapter in
        // setInfoAdapter.
        m_HorizontalScrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (dx == 0) {
                    return;
                }

                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                if (layoutManager != null) {
                    // With a reversed layout, dx is subtracted so the sum still grows as later
                    // columns come into view.
                    if (layoutManager.getReverseLayout()) {
                        m_AmountAxisX -= dx;
                    } else {
                        m_AmountAxisX += dx;
                    }
                    // Every row attached now and the header jump to the new sum; rows attached
                    // later are lined up by the attach listener from setInfoAdapter.
                    fastScrollHorizontalChildRecyclerView(m_AmountAxisX, m_RecyclerViewInfo);
                    fastScrollHorizontal(m_AmountAxisX, m_RecyclerViewTitle);
                }
            }
        };

        // getItems lists the out-board futures accounts, and formatItem shows each one through
        // toOutBoardCustId.
        m_AccountSpinner = new TextBinder.Binding<String>() {
            @Override
            protected List<String> getItems() {
                return BaseApplication.getInstance()
                        .getModule(TradingReportManager.class)
                        .getOutBoardFuturesAccounts();
            }

            // No extra styling is applied; the button background comes from
            // setSpinnerButtonBackground.
            @Override
            protected void apply(View button, TextView textView) {
            }

            // The value is not stored here but read back from getFirstOutBoardAccount each time;
            // the event handlers compare incoming accounts against it.
            @Override
            public String getValue() {
                return BaseApplication.getInstance()
                        .getModule(TradingReportManager.class)
                        .getFirstOutBoardAccount();
            }

            @Override
            protected String formatItem(String value) {
                return BaseApplication.getInstance()
                        .getModule(TradingReportManager.class)
                        .toOutBoardCustId(value);
            }

            // The account is stored before the re-query because queryData reads it back through
            // getFirstOutBoardAccount.
            @Override
            public void setValue(String value) {
                BaseApplication.getInstance()
                        .getModule(TradingReportManager.class)
                        .setOutBoardFuturesAccount(value);
                queryData();
            }
        };
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        // The result of the super call is discarded; the layout inflated below becomes the
        // fragment's view.
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflate the layout for this fragment
        View contentView = inflater.inflate(R.layout.fragment_query_order_report_out_board, container, false);

        //返回
        contentView.findViewById(R.id.query_order_report_out_board_back_mlimg).setOnClickListener(v -> {
            // The back arrow goes through the current activity's onBackPressed, which can reach
            // this fragment's onBackPress.
            BaseApplication.getInstance().getCurrentActivity().onBackPressed();
        });
        //更新
        contentView.findViewById(R.id.query_order_report_out_board_refresh_mlimg).setOnClickListener(v -> {
            // Refresh re-runs the query for the selected tab; with no query tab selected,
            // queryData does nothing.
            queryData();
        });

        //委託查詢tab
        m_TvWorkingOrderTab = contentView.findViewById(R.id.query_order_report_out_board_working_order_tab_tv);
        // Type 1 is uniform auto-sizing. The next call sets a range from 10dp to 16dp in steps of
        // 1, and unit 0 means pixels, which matches the dpToPx values passed.
        TextViewCompat.setAutoSizeTextTypeWithDefaults(m_TvWorkingOrderTab, 1);
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(m_TvWorkingOrderTab, (int) CommonUtils.dpToPx(10), (int) CommonUtils.dpToPx(16), 1, 0);
        setTabButtonTextColor(m_TvWorkingOrderTab);
        // Gravity picks the rounded corners: START rounds the left ends of the first tab, END the
        // right ends of the last, and CENTER leaves the middle tabs square.
        setTabButtonBackground(m_TvWorkingOrderTab, Gravity.START);

        //成交查詢tab
        m_TvDealRecordTab = contentView.findViewById(R.id.query_order_report_out_board_deal_record_tab_tv);
        TextViewCompat.setAutoSizeTextTypeWithDefaults(m_TvDealRecordTab, 1);
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(m_TvDealRecordTab, (int) CommonUtils.dpToPx(10), (int) CommonUtils.dpToPx(16), 1, 0);
        setTabButtonTextColor(m_TvDealRecordTab);
        setTabButtonBackground(m_TvDealRecordTab, Gravity.CENTER);

        //委託查詢tab
        m_TvOrderTab = contentView.findViewById(R.id.query_order_report_out_board_order_tab_tv);
        TextViewCompat.setAutoSizeTextTypeWithDefaults(m_TvOrderTab, 1);
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(m_TvOrderTab, (int) CommonUtils.dpToPx(10), (int) CommonUtils.dpToPx(16), 1, 0);
        setTabButtonTextColor(m_TvOrderTab);
        setTabButtonBackground(m_TvOrderTab, Gravity.CENTER);

        //未平倉部位
        m_TvOpenInterestTab = contentView.findViewById(R.id.query_order_report_out_board_open_interest_tab_tv);
        TextViewCompat.setAutoSizeTextTypeWithDefaults(m_TvOpenInterestTab, 1);
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(m_TvOpenInterestTab, (int) CommonUtils.dpToPx(10), (int) CommonUtils.dpToPx(16), 1, 0);
        setTabButtonTextColor(m_TvOpenInterestTab);
        setTabButtonBackground(m_TvOpenInterestTab, Gravity.END);

        //委託查詢
        m_TvWorkingOrderTab.setOnClickListener(v -> {
            // Tapping a tab that is already selected does nothing, so repeated taps do not send
            // the query again. The other two query tabs are cleared before queryData, so exactly
            // one branch there matches.
            if (m_TvWorkingOrderTab.isSelected() == false) {
                m_TvWorkingOrderTab.setSelected(true);
                m_TvDealRecordTab.setSelected(false);
                m_TvOrderTab.setSelected(false);

                queryData();
            }
        });

        //成交查詢
        m_TvDealRecordTab.setOnClickListener(v -> {
            if (m_TvDealRecordTab.isSelected() == false) {
                m_TvWorkingOrderTab.setSelected(false);
                m_TvDealRecordTab.setSelected(true);
                m_TvOrderTab.setSelected(false);

                queryData();
            }
        });

        //查詢委託
        m_TvOrderTab.setOnClickListener(v -> {
            if (m_TvOrderTab.isSelected() == false) {
                m_TvWorkingOrderTab.setSelected(false);
                m_TvDealRecordTab.setSelected(false);
                m_TvOrderTab.setSelected(true);

                queryData();
            }
        });

        //未平倉部位
        m_TvOpenInterestTab.setOnClickListener(v -> {
            // Opens the "OutBoardInventory" view with an empty Bundle and leaves the selection and
            // the current table unchanged.
            Bundle args = new Bundle();
            BaseApplication.getInstance().getActivityManager().openView(
                    "OutBoardInventory",
                    args);
        });

        //Title RecyclerView
        m_RecyclerViewTitle = contentView.findViewById(R.id.query_order_report_out_board_title_recycler_view);
        m_RecyclerViewTitle.setAnimation(null);
        m_RecyclerViewTitle.setItemAnimator(null);
        LinearLayoutManager titleLayoutManager = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
        m_RecyclerViewTitle.setLayoutManager(titleLayoutManager);
        // The header's own drags add to m_AmountAxisX through the shared horizontal listener.
        m_RecyclerViewTitle.addOnScrollListener(m_HorizontalScrollListener);

        //Symbol RecyclerView
        m_RecyclerViewSymbolName = contentView.findViewById(R.id.query_order_report_out_board_symbol_recycler_view);
        LinearLayoutManager symbolNameLayoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        m_RecyclerViewSymbolName.setLayoutManager(symbolNameLayoutManager);
        // Both vertical lists get the same listener; see m_VerticalScrollListener.
        m_RecyclerViewSymbolName.addOnScrollListener(m_VerticalScrollListener);

        //Info RecyclerView
        m_RecyclerViewInfo = contentView.findViewById(R.id.query_order_report_out_board_info_recycler_view);
        m_RecyclerViewInfo.setHasFixedSize(true);
        m_RecyclerViewInfo.setOverScrollMode(View.OVER_SCROLL_NEVER);
        m_RecyclerViewInfo.setAnimation(null);
        m_RecyclerViewInfo.setItemAnimator(null);
        LinearLayoutManager infoNameLayoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        m_RecyclerViewInfo.setLayoutManager(infoNameLayoutManager);
        m_RecyclerViewInfo.addOnScrollListener(m_VerticalScrollListener);

        //帳號選單
        m_Account = contentView.findViewById(R.id.query_order_report_out_board_account_rl);
        m_TvAccount = contentView.findViewById(R.id.query_order_report_out_board_account_tv);
        setSpinnerButtonBackground(m_Account);
        // Uses m_AccountSpinner, which must already exist from onCreate.
        TextBinder.bind(m_Account, m_TvAccount, m_AccountSpinner);

        // Posted so the click runs after onCreateView has returned and every view field above is
        // set. If the order tab is not already selected, the click selects it and sends the first
        // query.
        m_TvOrderTab.post(() -> {
            m_TvOrderTab.performClick();
        });

        return contentView;
    }

    /**
     * 設定Tab 按鈕背景
     */
    private void setTabButtonBackground(View tabView, int gravity) {
        // A 6sp radius in pixels, used only for the outer corners of the end tabs.
        int pixel = CommonUtils.spToPx(6);

        // The shader is rebuilt on every resize, so the white to gray27 (at 40%) to gray24
        // vertical gradient spans the drawable's actual height.
        ShapeDrawable.ShaderFactory gradientShader = new ShapeDrawable.ShaderFactory() {
            @Override
            public Shader resize(int width, int height) {
                return new LinearGradient(0, 0, 0, height,
                        new int[]{
                                ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.sys_white, null),
                                ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_gray27, null),
                                ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_gray24, null),
                        },
                        new float[]{0, 0.4f, 1},
                        Shader.TileMode.CLAMP);
            }
        };

        PaintDrawable paintDrawable = new PaintDrawable();
        paintDrawable.setShape(new RectShape());
        paintDrawable.setShaderFactory(gradientShader);
        // The radii array holds x,y pairs for top-left, top-right, bottom-right and bottom-left:
        // START rounds the left pairs, END the right pairs, and any other gravity gives square
        // corners.
        if (gravity == Gravity.START) {
            paintDrawable.setCornerRadii(new float[]{
                    pixel, pixel,
                    0, 0,
                    0, 0,
                    pixel, pixel}
            );
        } else if (gravity == Gravity.END) {
            paintDrawable.setCornerRadii(new float[]{
                    0, 0,
                    pixel, pixel,
                    pixel, pixel,
                    0, 0}
            );
        } else {
            paintDrawable.setCornerRadii(new float[]{
                    0, 0,
                    0, 0,
                    0, 0,
                    0, 0}
            );
        }

        // Background for the selected state: a top-to-bottom gradient from orange8 to orange9,
        // with the same corner rule.
        final GradientDrawable gradientDrawable = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM, new int[]{
                ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_orange8, null),
                ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_orange9, null),
        });
        if (gravity == Gravity.START) {
            gradientDrawable.setCornerRadii(new float[]{
                    pixel, pixel,
                    0, 0,
                    0, 0,
                    pixel, pixel}
            );
        } else if (gravity == Gravity.END) {
            gradientDrawable.setCornerRadii(new float[]{
                    0, 0,
                    pixel, pixel,
                    pixel, pixel,
                    0, 0}
            );
        } else {
            gradientDrawable.setCornerRadii(new float[]{
                    0, 0,
                    0, 0,
                    0, 0,
                    0, 0}
            );
        }
        // The stroke width is zero, so no border is drawn.
        gradientDrawable.setStroke(0, 0, 0, 0);

        // The pressed background uses the same colours and final corners as the selected one, so a
        // pressed tab looks selected.
        final GradientDrawable pressedGradientDrawable = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM, new int[]{
                ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_orange8, null),
                ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_orange9, null),
        });
        pressedGradientDrawable.setCornerRadii(new float[]{
                pixel, pixel,
                pixel, pixel,
                pixel, pixel,
                pixel, pixel}
        );
        if (gravity == Gravity.START) {
            pressedGradientDrawable.setCornerRadii(new float[]{
                    pixel, pixel,
                    0, 0,
                    0, 0,
                    pixel, pixel}
            );
        } else if (gravity == Gravity.END) {
            pressedGradientDrawable.setCornerRadii(new float[]{
                    0, 0,
                    pixel, pixel,
                    pixel, pixel,
                    0, 0}
            );
        } else {
            pressedGradientDrawable.setCornerRadii(new float[]{
                    0, 0,
                    0, 0,
                    0, 0,
                    0, 0}
            );
        }
        pressedGradientDrawable.setStroke(0, 0, 0, 0);

        // The order inside createStateDrawable lets the selected state win over the pressed state.
        StateListDrawable stateListDrawable = createStateDrawable(paintDrawable, gradientDrawable, pressedGradientDrawable);
        ViewCompat.setBackground(tabView, stateListDrawable);
    }

    /**
     * 設定Tab 文字顏色
     */
    private void setTabButtonTextColor(TextView tabView) {
        // Black by default, white while selected or pressed, matching the orange selected and
        // pressed backgrounds.
        tabView.setTextColor(createColorStateList(Color.BLACK, ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), android.R.color.white, null)));
    }

    /**
     * 設定下拉按鈕背景
     */
    private void setSpinnerButtonBackground(View view) {
        // Corners of 8dp and a 1dp stroke. Stroke and fill share one colour, so the border blends
        // into the fill, and a dash width of 0 gives a solid line.
        float radius = CommonUtils.dpToPx(8);
        int strokeColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_white2, null);
        int fillColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_white2, null);

        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadii(new float[]{
                radius, radius,
                radius, radius,
                radius, radius,
                radius, radius
        });
        drawable.setStroke((int) CommonUtils.dpToPx(1), strokeColor, 0, 0);
        drawable.setColor(fillColor);

        ViewCompat.setBackground(view, drawable);
    }

    /**
     * 依選中的tab查詢資料
     */
    private void queryData() {
        TradingReportManager reportManager = BaseApplication.getInstance().getModule(TradingReportManager.class);
        AjaxServiceManager ajaxServiceManager = BaseApplication.getInstance().getModule(AjaxServiceManager.class);

        // symbol holds the account from getFirstOutBoardAccount. It is sent with the request and
        // passed to setInfoAdapter as the account for order forms.
        String symbol = reportManager.getFirstOutBoardAccount();
        // Each branch sets the scroll sums to 0 to match its fresh adapters, shows the header for
        // its columns and installs empty body and symbol lists so rows from the previous tab
        // disappear. Then it sends the request; the rows arrive later through the matching event
        // handler.
        if (m_TvWorkingOrderTab.isSelected()) {//委託查詢
            m_AmountAxisX = 0;
            m_AmountAxisY = 0;

            TitleColumnAdapter titleAdapter = new TitleColumnAdapter(ReportColumn.WORKING_ORDER_COLUMNS);
            m_RecyclerViewTitle.setAdapter(titleAdapter);

            NestedRowListAdapter infoAdapter = new NestedRowListAdapter(new ArrayList<OutBoardGetWorkingOrdersData>(), ReportColumn.WORKING_ORDER_COLUMNS, false);
            setInfoAdapter(symbol, m_RecyclerViewInfo, infoAdapter);

            m_RecyclerViewSymbolName.setAdapter(new SymbolNameAdapter(new ArrayList<OutBoardGetWorkingOrdersData>()));
            ajaxServiceManager.getOutBoardApi().queryWorkingOrders(symbol);

        } else if (m_TvDealRecordTab.isSelected()) {//成交查詢
            m_AmountAxisX = 0;
            m_AmountAxisY = 0;

            TitleColumnAdapter titleAdapter = new TitleColumnAdapter(ReportColumn.DEAL_RECORD_COLUMNS);
            m_RecyclerViewTitle.setAdapter(titleAdapter);

            NestedRowListAdapter infoAdapter = new NestedRowListAdapter(new ArrayList<OutBoardGetDealRecordsData>(), ReportColumn.DEAL_RECORD_COLUMNS, false);
            setInfoAdapter(symbol, m_RecyclerViewInfo, infoAdapter);

            m_RecyclerViewSymbolName.setAdapter(new SymbolNameAdapter(new ArrayList<OutBoardGetDealRecordsData>()));
            ajaxServiceManager.getOutBoardApi().queryDealRecords(symbol);

        } else if (m_TvOrderTab.isSelected()) {//委託查詢
            m_AmountAxisX = 0;
            m_AmountAxisY = 0;

            TitleColumnAdapter titleAdapter = new TitleColumnAdapter(ReportColumn.ORDER_COLUMNS);
            m_RecyclerViewTitle.setAdapter(titleAdapter);

            NestedRowListAdapter infoAdapter = new NestedRowListAdapter(new ArrayList<OutBoardGetOrdersData>(), ReportColumn.ORDER_COLUMNS, false);
            setInfoAdapter(symbol, m_RecyclerViewInfo, infoAdapter);

            m_RecyclerViewSymbolName.setAdapter(new SymbolNameAdapter(new ArrayList<OutBoardGetOrdersData>()));
            ajaxServiceManager.getOutBoardApi().queryOrders(symbol);

        }
    }

    /**
     * 設定資訊列表的adapter，點擊可刪單的委託時開啟改單確認視窗
     */
    private void setInfoAdapter(String account, RecyclerView recyclerView, NestedRowListAdapter adapter) {
        // Rows get the horizontal listener, so dragging any row moves the header and every other
        // row.
        adapter.setScrollListener(m_HorizontalScrollListener);
        // A row attached later is jumped to the current m_AmountAxisX, so rows bound during or
        // after a horizontal scroll line up with the rest.
        adapter.setAttachListener(itemView -> fastScrollHorizontal(m_AmountAxisX, itemView));
        // The adapter calls this with the nested list, the row object, the column and the
        // position; the row's type decides what happens, and deal rows do nothing.
        adapter.setSharedConfig((nestedListView, row, col, position) -> {
            TradingReportManager reportManager = BaseApplication.getInstance().getModule(TradingReportManager.class);
            if (row instanceof OutBoardGetOrdersData) {
                OutBoardGetOrdersData order = (OutBoardGetOrdersData) row;
                // The form is built from the row: ORDER_ID as remark, the account given to
                // setInfoAdapter, the quote from findProduct and the leaves quantity as quantity.
                // Order price and stop price each go in with their numerator and denominator, and
                // side and order type come from their codes.
                OrderForm orderForm = new OrderForm();
                orderForm.setRemark(ReportColumn.ORDER_ID.getOrderValue(order));
                orderForm.setAccount(account);
                orderForm.setSymbol(ReportColumn.findProduct(row));
                // Long.parseLong throws NumberFormatException when the leaves quantity is null,
                // empty or not a whole number; the form is built before the cancel check, so this
                // runs for every order row.
                orderForm.setOrderQuantity(Long.parseLong(ReportColumn.LEAVES_QUANTITY.getOrderValue(order)));
                orderForm.setPriceAndQuantity(ReportColumn.ORDER_PRICE.getOrderValue(order),
                        ReportColumn.PRICE_NUMERATOR.getOrderValue(order),
                        ReportColumn.DENOMINATOR.getOrderValue(order));
                orderForm.setSide(OrderForm.OrderSide.fromCode(ReportColumn.BUY_SELL.getOrderValue(order)));
                orderForm.setOrderType(OrderForm.OrderType.fromCodeThree(ReportColumn.ORDER_TYPE.getOrderValue(order)));
                orderForm.setMarketPrices(ReportColumn.STOP_PRICE.getOrderValue(order),
                        ReportColumn.STOP_PRICE_NUMERATOR.getOrderValue(order),
                        ReportColumn.STOP_DENOMINATOR.getOrderValue(order));

                String cancelable = ReportColumn.CANCELABLE.getOrderValue(order);
                // Only a CANCELABLE value of exactly "Y" opens the popup; "", null or any other
                // value leaves the callback without visible effect.
                if ("Y".equals(cancelable)) {//允許刪單
                    // A popup that is still showing is dismissed before the field is overwritten,
                    // so at most one from this fragment stays open.
                    if (m_PopupAmendConfirm != null && m_PopupAmendConfirm.isShowing()) {
                        m_PopupAmendConfirm.dismiss();
                    }
                    // ORDER_TIME is passed along with the form, and the third argument is null.
                    m_PopupAmendConfirm = new AmendConfirmPopup(orderForm, ReportColumn.ORDER_TIME.getOrderValue(order), null);
                    m_PopupAmendConfirm.show();
                }
            } else if (row instanceof OutBoardGetWorkingOrdersData) {
                OutBoardGetWorkingOrdersData order = (OutBoardGetWorkingOrdersData) row;
                OrderForm orderForm = new OrderForm();
                orderForm.setRemark(ReportColumn.ORDER_ID.getWorkingOrderValue(order));
                orderForm.setAccount(account);
                orderForm.setSymbol(ReportColumn.findProduct(row));
                orderForm.setOrderQuantity(Long.parseLong(ReportColumn.LEAVES_QUANTITY.getWorkingOrderValue(order)));
                orderForm.setPriceAndQuantity(ReportColumn.ORDER_PRICE.getWorkingOrderValue(order),
                        ReportColumn.PRICE_NUMERATOR.getWorkingOrderValue(order),
                        ReportColumn.DENOMINATOR.getWorkingOrderValue(order));
                orderForm.setSide(OrderForm.OrderSide.fromCode(ReportColumn.BUY_SELL.getWorkingOrderValue(order)));
                orderForm.setOrderType(OrderForm.OrderType.fromCodeThree(ReportColumn.ORDER_TYPE.getWorkingOrderValue(order)));
                orderForm.setMarketPrices(ReportColumn.STOP_PRICE.getWorkingOrderValue(order),
                        ReportColumn.STOP_PRICE_NUMERATOR.getWorkingOrderValue(order),
                        ReportColumn.STOP_DENOMINATOR.getWorkingOrderValue(order));

                String cancelable = ReportColumn.CANCELABLE.getWorkingOrderValue(order);
                if ("Y".equals(cancelable)) {//允許刪單
                    if (m_PopupAmendConfirm != null && m_PopupAmendConfirm.isShowing()) {
                        m_PopupAmendConfirm.dismiss();
                    }
                    m_PopupAmendConfirm = new AmendConfirmPopup(orderForm, ReportColumn.ORDER_TIME.getWorkingOrderValue(order), null);
                    m_PopupAmendConfirm.show();
                }
            } else if (row instanceof OutBoardGetDealRecordsData) {
                // Deal rows are only cast; nothing is opened for them.
                OutBoardGetDealRecordsData deal = (OutBoardGetDealRecordsData) row;
            }
        });
        recyclerView.setAdapter(adapter);
    }

    /**
     * 快速滾動至定位
     */
    private void fastScrollHorizontalChildRecyclerView(int amountAxisX, RecyclerView recyclerView) {
        // Only the rows currently attached are children; rows attached later are lined up by the
        // attach listener instead.
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View view = recyclerView.getChildAt(i);
            if (view instanceof RecyclerView) {
                fastScrollHorizontal(amountAxisX, (RecyclerView) view);
            }
        }
    }

    /**
     * 快速滾動至定位
     */
    private void fastScrollHorizontal(int amountAxisX, RecyclerView recyclerView) {
        // The list of the selected tab is used; with none selected it stays empty, and the list
        // jumps to position 0 with offset 0.
        List<ReportColumn> reportColumns = new ArrayList<>();
        if (m_TvWorkingOrderTab.isSelected()) {// 委託查詢
            reportColumns = ReportColumn.WORKING_ORDER_COLUMNS;
        } else if (m_TvDealRecordTab.isSelected()) {//成交查詢
            reportColumns = ReportColumn.DEAL_RECORD_COLUMNS;
        } else if (m_TvOrderTab.isSelected()) {//委託查詢
            reportColumns = ReportColumn.ORDER_COLUMNS;
        }
        int size = reportColumns.size();
        int widthSum = 0;
        int offset = 0;
        // 找不到時停在最後一欄
        int finalPosition = size > 0 ? size - 1 : 0;
        // Finds the first column whose right edge reaches amountAxisX and places it so its left
        // edge sits widthSum - amountAxisX pixels from the start. With ORDER_COLUMNS at density 1
        // (44, 92, 50, ...) and 150, the edges 44 and 136 fall short and 186 reaches it, giving
        // position 2 and offset 136 - 150 = -14. At 0 the result is position 0 with offset 0; past
        // the total width, the last column shows with offset 0.
        for (int i = 0; i < size; i++) {
            int nextWidthSum = widthSum + reportColumns.get(i).width;
            if (nextWidthSum >= amountAxisX) {
                finalPosition = i;
                offset = widthSum - amountAxisX;
                break;
            }
            widthSum = nextWidthSum;
        }

        // The cast expects a LinearLayoutManager; a list without a layout manager is left as it
        // is.
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        if (layoutManager != null) {
            layoutManager.scrollToPositionWithOffset(finalPosition, offset);
        }
    }

    /**
     * 快速滾動至定位
     */
    private void fastScrollVertical(int amount, RecyclerView recyclerView) {
        // Rows are taken to be 53dp high. At density 1, an amount of 120 gives position 120 / 53 =
        // 2 and offset -(120 % 53) = -14, so row 2 starts 14px above the top; row views must have
        // that height for the lists to line up.
        int height = (int) CommonUtils.dpToPx(53);

        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        if (layoutManager != null) {
            layoutManager.scrollToPositionWithOffset(amount / height, -(amount % height));
        }
    }

    /**
     * 成交查詢
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetDealRecordsUpdate(Event_GetDealRecords event) {
        // Rejections run in this order: not out-board, deal tab not selected or views not yet
        // created, empty account, and an account other than the selector's value. A rejected event
        // shows no message, unlike in the two order handlers.
        if (event.m_IsOutBoard == false) {//非海內外
            return;
        }
        if (m_TvDealRecordTab == null || !m_TvDealRecordTab.isSelected()) {//沒被選狀態不處理
            return;
        }
        if (TextUtils.isEmpty(event.m_Account)) {//帳號不對
            return;
        }
        if (event.m_Account.equals(m_AccountSpinner.getValue()) == false) {//不是選中的帳號
            return;
        }

        // Any non-null list, even an empty one, replaces both the body and the symbol column; only
        // a null list with a non-empty ErrMsg shows a Snackbar, and only while the view exists.
        if (event.m_Orders != null) {
            NestedRowListAdapter infoAdapter = new NestedRowListAdapter(event.m_Orders, ReportColumn.DEAL_RECORD_COLUMNS, false);
            setInfoAdapter(event.m_Account, m_RecyclerViewInfo, infoAdapter);
            m_RecyclerViewSymbolName.setAdapter(new SymbolNameAdapter(event.m_Orders));
        } else if (!TextUtils.isEmpty(event.m_ErrMsg)) {
            View view = getView();
            if (view != null) {
                Snackbar.make(view, event.m_ErrMsg, Snackbar.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * 委託查詢
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetOrdersUpdate(Event_GetOrders event) {
        if (m_TvOrderTab == null || !m_TvOrderTab.isSelected()) {//沒被選狀態不處理
            return;
        }
        // Rows are used only for an out-board event with non-null orders for the selected account;
        // otherwise a non-empty ErrMsg is still shown, even when another of those checks failed.
        if (event.m_IsOutBoard && event.m_Orders != null && !TextUtils.isEmpty(event.m_Account)
                && event.m_Account.equals(m_AccountSpinner.getValue())) {
            NestedRowListAdapter infoAdapter = new NestedRowListAdapter(event.m_Orders, ReportColumn.ORDER_COLUMNS, false);
            setInfoAdapter(event.m_Account, m_RecyclerViewInfo, infoAdapter);
            m_RecyclerViewSymbolName.setAdapter(new SymbolNameAdapter(event.m_Orders));
        } else if (!TextUtils.isEmpty(event.m_ErrMsg)) {
            View view = getView();
            if (view != null) {
                Snackbar.make(view, event.m_ErrMsg, Snackbar.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * 委託查詢
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetWorkingOrdersUpdate(Event_GetWorkingOrders event) {
        if (m_TvWorkingOrderTab == null || !m_TvWorkingOrderTab.isSelected()) {//沒被選狀態不處理
            return;
        }
        // Same rule as onGetOrdersUpdate, applied to the working-orders table and columns.
        if (event.m_IsOutBoard && event.m_Orders != null && !TextUtils.isEmpty(event.m_Account)
                && event.m_Account.equals(m_AccountSpinner.getValue())) {
            NestedRowListAdapter infoAdapter = new NestedRowListAdapter(event.m_Orders, ReportColumn.WORKING_ORDER_COLUMNS, false);
            setInfoAdapter(event.m_Account, m_RecyclerViewInfo, infoAdapter);
            m_RecyclerViewSymbolName.setAdapter(new SymbolNameAdapter(event.m_Orders));
        } else if (!TextUtils.isEmpty(event.m_ErrMsg)) {
            View view = getView();
            if (view != null) {
                Snackbar.make(view, event.m_ErrMsg, Snackbar.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * 創建顏色陣列
     */
    private ColorStateList createColorStateList(int normalState, int preSelectedState) {
        // ColorStateList takes the first spec that matches, so selected is checked before pressed;
        // the empty spec matches every state and must come last as the default.
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_selected},
                new int[]{android.R.attr.state_pressed},
                new int[]{}
        };

        int[] colors = new int[]{
                preSelectedState,  //選中
                preSelectedState, //按下
                normalState    //默認狀態
        };

        ColorStateList colorStateList = new ColorStateList(states, colors);
        return colorStateList;
    }

    /**
     * 創建狀態選擇器，根據不同狀態顯示不同的背景圖片
     */
    private StateListDrawable createStateDrawable(Drawable normalDrawable, Drawable preSelectedDrawable, Drawable pressedDrawable) {
        // StateListDrawable also picks the first matching entry in insertion order; the empty
        // state set matches anything, so it is added last.
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_selected}, preSelectedDrawable);
        drawable.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);
        drawable.addState(new int[]{}, normalDrawable);
        return drawable;
    }

    /**
     * 修改／刪單通知
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAmendOrderQuantity(Event_AmendOrderQuantity event) {
        // A success message shows as a Snackbar while the view exists, and an error opens a
        // left-aligned dialog with one OK button on the current activity. After either one, or
        // neither, the selected tab is queried again so the table shows the new state.
        if (!TextUtils.isEmpty(event.m_Msg)) {
            View view = getView();
            if (view != null) {
                Snackbar.make(view, event.m_Msg, Snackbar.LENGTH_SHORT).show();
            }
        }
        if (!TextUtils.isEmpty(event.m_ErrMsg)) {
            ArrayList<DialogButton> buttons = new ArrayList<>();
            buttons.add(new DialogButton(BaseApplication.getInstance().getString(R.string.sys_ok), "0", null));
            BaseApplication.getInstance().getCurrentActivity().showDialogWithGravity(BaseApplication.getInstance().getString(R.string.sys_msg), event.m_ErrMsg, buttons, Gravity.LEFT);
        }

        queryData();
    }

    /**
     * 取消委託
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCancelOrder(Event_CancelOrder event) {
        // Same handling as onAmendOrderQuantity: message, error dialog, then a re-query of the
        // selected tab.
        if (!TextUtils.isEmpty(event.m_Msg)) {
            View view = getView();
            if (view != null) {
                Snackbar.make(view, event.m_Msg, Snackbar.LENGTH_SHORT).show();
            }
        }
        if (!TextUtils.isEmpty(event.m_ErrMsg)) {
            ArrayList<DialogButton> buttons = new ArrayList<>();
            buttons.add(new DialogButton(BaseApplication.getInstance().getString(R.string.sys_ok), "0", null));
            BaseApplication.getInstance().getCurrentActivity().showDialogWithGravity(BaseApplication.getInstance().getString(R.string.sys_msg), event.m_ErrMsg, buttons, Gravity.LEFT);
        }

        queryData();
    }

    /**
     * 委託單（新增冊刪）
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onInsertOrder(Event_InsertOrder event) {
        // Same handling as the amend and cancel handlers; these three are not limited by tab or
        // account.
        if (!TextUtils.isEmpty(event.m_Msg)) {
            View view = getView();
            if (view != null) {
                Snackbar.make(view, event.m_Msg, Snackbar.LENGTH_SHORT).show();
            }
        }
        if (!TextUtils.isEmpty(event.m_ErrMsg)) {
            ArrayList<DialogButton> buttons = new ArrayList<>();
            buttons.add(new DialogButton(BaseApplication.getInstance().getString(R.string.sys_ok), "0", null));
            BaseApplication.getInstance().getCurrentActivity().showDialogWithGravity(BaseApplication.getInstance().getString(R.string.sys_msg), event.m_ErrMsg, buttons, Gravity.LEFT);
        }

        queryData();
    }

    /**
     * 商品資訊異動
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSymbolInfoUpdate(Event_SymbolInfoUpdate event) {
        // Only the symbol-name list is redrawn from its current rows; no new query is sent, and
        // the body list is left untouched.
        RecyclerView.Adapter adapter = m_RecyclerViewSymbolName.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Connection changes are ignored; the data is refreshed only through the tabs, refresh, the
     * account selector and order events.
     */
    @Override
    public void connectionStatusChange(boolean isConnect) {
    }

    @Override
    public boolean onBackPress() {
        // The cast expects the application to be a MasterApplication.
        MasterApplication application = (MasterApplication) BaseApplication.getInstance();
        FragmentActivity activity = getActivity();
        if (activity != null) {
            try {
                // When the top back-stack entry's name contains "Cordova", JsMessageHandler's
                // onBackPressed action is sent before going back. An exception during this lookup
                // is printed, and goBack still runs.
                int count = activity.getSupportFragmentManager().getBackStackEntryCount();
                if (count > 0) {
                    String tag = activity.getSupportFragmentManager().getBackStackEntryAt(count - 1).getName();
                    if (tag != null && tag.contains("Cordova")) {
                        application.getEventHandler().send(JsMessageHandler.JsAction.onBackPressed);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            application.getActivityManager().goBack();
        }
        // The back press is always reported as handled, even when there is no activity and nothing
        // happened.
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MasterApplication) BaseApplication.getInstance()).getEventTracker().getQuoteManager().getEventBus().register(this);
        BaseApplication.getInstance().getModule(AjaxServiceManager.class).getEventBus().register(this);
        BaseApplication.getInstance().getModule(TradingReportManager.class).getEventBus().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        ((MasterApplication) BaseApplication.getInstance()).getEventTracker().getQuoteManager().getEventBus().unregister(this);
        BaseApplication.getInstance().getModule(AjaxServiceManager.class).getEventBus().unregister(this);
        BaseApplication.getInstance().getModule(TradingReportManager.class).getEventBus().unregister(this);
    }
}
