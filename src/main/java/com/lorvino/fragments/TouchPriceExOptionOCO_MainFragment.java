/*
 * Hosts a one-page pager whose only page is an OptionFragment for setting up an option touch-price
 * OCO condition, and reacts to the server's reply when such a condition is created. The selected
 * symbol (product, month, strike price, call/put) is kept in fields and in a shared Bundle that
 * becomes the page's arguments. When the page reports a symbol change, the callback writes the new
 * values into that Bundle and installs a fresh adapter, so the pager rebuilds the page with those
 * arguments. Product-list requests from the page reuse the last successful product event when one
 * is cached, otherwise they call the quote API. Event handlers receive events only between
 * onResume and onPause, when this fragment is registered on two event buses.
 */
package com.lorvino.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;

import app.core.MasterApplication;
import com.lorvino.ajax.manager.AjaxServiceManager;
import com.lorvino.common.CommonUtils;
import com.lorvino.common.network.NetworkStatus;
import com.lorvino.core.model.SymbolCache;
import com.lorvino.core.model.SymbolQuote;
import com.lorvino.core.order.OrderForm;
import com.lorvino.core.order.TradingReportManager;
import com.lorvino.control.ViewPager.MLViewPager;
import com.lorvino.event.ajax.Event_CreateTouchPriceCond;
import com.lorvino.event.ajax.Event_GetTouchPriceProduct;
import com.lorvino.local.R;
import com.lorvino.mportal.BaseApplication;
import com.lorvino.mportal.JsMessageHandler;
import com.lorvino.mportal.DialogActivity.DialogButton;
import com.lorvino.pkt.ajax.CreateTouchPriceCondPaket;
import com.lorvino.pkt.mqtt.response.TouchPriceData;

import java.util.ArrayList;
import java.util.Iterator;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TouchPriceExOptionOCO_MainFragment extends BaseFragment {

    /**
     * Replaced, not updated, on every symbol change, so any page reference taken from an older
     * adapter is stale after a change.
     */
    private FragmentStatePagerAdapter m_PagerAdapter;
    private MLViewPager m_ViewPager;

    /**
     * One Bundle instance is reused: the same object is handed to each adapter and set as
     * arguments on every page it builds, and the callback overwrites its four keys in place.
     */
    private Bundle m_Bundle = new Bundle();
    /**
     * Kept as a field so the lambda can pass itself on to each new adapter it creates, which lets
     * the rebuilt page report later changes too.
     */
    private ChangeSymbolCallBack m_ChangeSymbolCallBack;

    /**
     * Last product event that had no error message; queryProductList reposts it instead of asking
     * the server again.
     */
    private Event_GetTouchPriceProduct m_CacheEvent;

    /**
     * Starts as "TXO" in onCreate; the other three symbol fields stay null until the page reports
     * its first change.
     */
    private String m_ProdId;
    private String m_Month;
    private String m_StrikePrice;
    private String m_CP;

    /**
     * Forwards the connection state to the single page, which getFragmentByIndex supplies.
     */
    @Override
    public void connectionStatusChange(boolean isConnected) {
        BaseFragment baseFragment = this.getFragmentByIndex(0);
        baseFragment.connectionStatusChange(isConnected);
    }

    /**
     * FragmentStatePagerAdapter.instantiateItem returns the page the adapter already holds for
     * that position or builds one through getItem. Returns null before onCreateView has set up the
     * pager and adapter, or when the item is not a BaseFragment.
     */
    public BaseFragment getFragmentByIndex(int index) {
        if (this.m_PagerAdapter != null && this.m_ViewPager != null) {
            Object object = this.m_PagerAdapter.instantiateItem(this.m_ViewPager, index);
            if (object != null && object instanceof BaseFragment) {
                return (BaseFragment) object;
            }
        }
        return null;
    }

    /**
     * Forwards the network status to the single page, just as connectionStatusChange does.
     */
    @Override
    public void networkChange(NetworkStatus status) {
        BaseFragment fragment = this.getFragmentByIndex(0);
        fragment.networkChange(status);
    }

    /**
     * The page gets the first chance to handle back. If it declines or is absent, the app-level
     * activity manager goes back instead. Returns true on every path, so the back press never
     * reaches the default handling.
     */
    @Override
    public boolean onBackPress() {
        BaseFragment f = this.getFragmentByIndex(0);
        if (f == null || !f.onBackPress()) {
            int count;
            MasterApplication ack;

            // Looked up here because both the JS notification and goBack go through the
            // application object.
            ack = (MasterApplication) BaseApplication.getInstance();
            FragmentManager fm = this.getActivity().getSupportFragmentManager();
            if ((count = fm.getBackStackEntryCount()) > 0) {
                FragmentManager.BackStackEntry bse = this.getActivity().getSupportFragmentManager().getBackStackEntryAt(count - 1);
                // When the top back stack entry's name contains "Cordova", the JS side is told
                // about the back press before goBack runs.
                if (bse != null && bse.getName().contains("Cordova")) {
                    ack.getEventHandler().send(JsMessageHandler.JsAction.onBackPressed);
                }
            }
            ack.getActivityManager().goBack();
        }
        return true;
    }

    /**
     * Requires arguments to be set; the account alias stored in the data store is optional and is
     * written only when non-empty.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        m_ProdId = "TXO";

        Bundle bundle = this.getArguments();
        String futuresAccountAlias = bundle.getString("TouchPriceOptionKeyAccount");
        if (!TextUtils.isEmpty(futuresAccountAlias)) {
            MasterApplication masterApplication = (MasterApplication) BaseApplication.getInstance();
            masterApplication.getDataStore().setFuturesAccountAlias(futuresAccountAlias);
        }
    }

    /**
     * The pager is created with the initial Bundle here; the callback defined below replaces the
     * adapter on every later symbol change.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_touch_price_option_oco_main_ex, container, false);

        this.m_ViewPager = (MLViewPager) view.findViewById(R.id.touch_price_option_oco_ex_main_pager);
        // Setting a new adapter makes the pager drop the old page and ask getItem for a new one.
        // That new page reads the updated Bundle as its arguments. notifyDataSetChanged then makes
        // the new adapter refresh its page.
        this.m_ChangeSymbolCallBack = (prodId, month, strikePrice, cp) -> {
            m_ProdId = prodId;
            m_Month = month;
            m_StrikePrice = strikePrice;
            m_CP = cp;

            // The Bundle must be written before the adapter is built, because getItem hands this
            // Bundle to the new page.
            m_Bundle.putString("TouchPriceOptionExKeySymbolProdId", m_ProdId);
            m_Bundle.putString("TouchPriceOptionExKeySymbolMonth", m_Month);
            m_Bundle.putString("TouchPriceOptionExKeySymbolStrikePrice", m_StrikePrice);
            m_Bundle.putString("TouchPriceOptionExKeySymbolCP", m_CP);

            m_PagerAdapter = new OptionPagerAdapter(this.getChildFragmentManager(), m_ChangeSymbolCallBack, this::queryProductList, m_Bundle);
            m_ViewPager.setAdapter(m_PagerAdapter);
            m_PagerAdapter.notifyDataSetChanged();
        };

        // Initial arguments: product "TXO" with null month, strike and call/put, since nothing is
        // selected before the first change.
        m_Bundle.putString("TouchPriceOptionExKeySymbolProdId", m_ProdId);
        m_Bundle.putString("TouchPriceOptionExKeySymbolMonth", m_Month);
        m_Bundle.putString("TouchPriceOptionExKeySymbolStrikePrice", m_StrikePrice);
        m_Bundle.putString("TouchPriceOptionExKeySymbolCP", m_CP);

        m_PagerAdapter = new OptionPagerAdapter(this.getChildFragmentManager(), m_ChangeSymbolCallBack, this::queryProductList, m_Bundle);
        m_ViewPager.setAdapter(m_PagerAdapter);

        return view;
    }

    /**
     * Only error-free events are cached, so a failed reply never replaces a good list. The cached
     * event reposted by queryProductList arrives here again and is stored again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetTouchPriceProductUpdate(final Event_GetTouchPriceProduct event) {
        if (TextUtils.isEmpty(event.m_ErrMsg)) {
            m_CacheEvent = event;
        }
    }

    /**
     * Unregistering from both buses here pairs with the registration in onResume; while paused,
     * product and creation events are not delivered to this fragment.
     */
    @Override
    public void onPause() {
        super.onPause();
        BaseApplication.getInstance().getModule(AjaxServiceManager.class).getEventBus().unregister(this);
        BaseApplication.getInstance().getModule(TradingReportManager.class).getEventBus().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        BaseApplication.getInstance().getModule(AjaxServiceManager.class).getEventBus().register(this);
        BaseApplication.getInstance().getModule(TradingReportManager.class).getEventBus().register(this);
    }

    /**
     * A non-null packet means the condition was created, and the dialog lists the instrument, both
     * OCO legs and the server message. Otherwise the dialog shows the error message. Both dialogs
     * offer the same two buttons: one has an empty action, the other triggers the current
     * activity's back press. Keyboard detection is re-enabled whichever branch runs.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTouchPriceCreated(final Event_CreateTouchPriceCond event) {
        if (event.m_Packet != null) {
            ArrayList<DialogButton> buttons1 = new ArrayList<DialogButton>();
            buttons1.add(new DialogButton(
                    BaseApplication.getInstance().getResources().getString(R.string.touch_price_alert_continue_create),
                    "0",
                    () -> {
                    }));
            buttons1.add(new DialogButton(
                    BaseApplication.getInstance().getResources().getString(R.string.sys_close),
                    "0",
                    () -> BaseApplication.getInstance().getCurrentActivity().onBackPressed()));

            // Only the first entry of ocoList is shown; all other entries are ignored.
            CreateTouchPriceCondPaket body = (CreateTouchPriceCondPaket) event.m_Packet.serviceResponse.body;
            // An empty or missing ocoList shows no dialog at all, but keyboard detection is still
            // turned back on below.
            if (body.ocoList != null && body.ocoList.size() > 0) {
                TouchPriceData data = body.ocoList.get(0);
                ArrayList<String> cs = new ArrayList<String>();

                String unit = "";
                // A call/put code that OptionType does not recognise is handled as a futures
                // symbol. The instrument is then looked up by product and month only, and the
                // futures order unit is used.
                SymbolQuote.OptionType optionType = SymbolQuote.OptionType.fromCode(data.cp);
                if (optionType == null) {
                    MasterApplication ack = (MasterApplication) BaseApplication.getInstance();
                    // Tokens are added in the order name, product id, month. Unlike the option
                    // branch, the product id is added even when a name was found.
                    String name = ack.getEventTracker().getOrCreateQuoteSubscription(SymbolCache.MarketType.Futures)
                            .getSymbol(data.prodId, data.comym).getName();
                    if (!TextUtils.isEmpty(name))
                        cs.add(name);
                    if (!TextUtils.isEmpty(data.prodId)) {
                        cs.add(data.prodId);
                    }
                    unit = BaseApplication.getInstance().getResources().getString(R.string.quote_futures_order_unit);
                    if (!TextUtils.isEmpty(data.comym)) {
                        cs.add(data.comym);
                    }
                } else {
                    MasterApplication ack = (MasterApplication) BaseApplication.getInstance();
                    // For options, the product id is used only as a fallback when the looked-up
                    // name is empty, followed by month, strike price and call/put when present.
                    String name = ack.getEventTracker().getOrCreateQuoteSubscription(SymbolCache.MarketType.Option)
                            .getSymbol(data.prodId, data.stkprice, data.cp, data.comym).getName();
                    if (!TextUtils.isEmpty(name))
                        cs.add(name);
                    else {
                        cs.add(data.prodId);
                    }
                    unit = BaseApplication.getInstance().getResources().getString(R.string.quote_option_order_unit);
                    if (!TextUtils.isEmpty(data.comym)) {
                        cs.add(data.comym);
                    }
                    if (!TextUtils.isEmpty(data.stkprice)) {
                        cs.add(data.stkprice);
                    }
                    if (!TextUtils.isEmpty(data.cp)) {
                        cs.add(data.cp);
                    }
                }
                // Tokens are later joined with a single space, so this line break splits the
                // instrument from the first leg with a space on either side.
                cs.add("\n");
                // First leg. The parsed touch condition is only checked for null; the wording is
                // always the "more than" string, with touPrice as the trigger.
                if (!TextUtils.isEmpty(data.touCond) && !TextUtils.isEmpty(data.touPrice)) {
                    OrderForm.TouchCondition touchCondition = OrderForm.TouchCondition.fromCode(data.touCond);
                    if (touchCondition != null) {
                        cs.add(BaseApplication.getInstance().getResources().getString(R.string.touch_price_alert_market_deal_price));
                        cs.add(BaseApplication.getInstance().getResources().getString(R.string.order_touch_cond_more_than));
                        cs.add(data.touPrice);
                    }
                }
                if (!TextUtils.isEmpty(data.bs)) {
                    OrderForm.OrderSide orderSide = OrderForm.OrderSide.fromCode(data.bs);
                    if (orderSide != null) {
                        cs.add(orderSide.getDisplayName());
                    }
                }
                if (!TextUtils.isEmpty(data.qry)) {
                    // The quantity and the unit are joined with no space: for example, qry "3"
                    // with unit "U" gives "3U".
                    cs.add(String.format("%s%s", data.qry, unit));
                }
                if (!TextUtils.isEmpty(data.os)) {
                    OrderForm.OrderStrategy orderStrategy = OrderForm.OrderStrategy.fromCode(data.os);
                    if (orderStrategy != null) {
                        cs.add(orderStrategy.getDisplayName());
                    }
                }
                // The price label is reused for both legs. A LIMIT order shows the label only when
                // a price is present; any other recognised type shows the label followed by the
                // type's display name in place of a number.
                String priceStr = BaseApplication.getInstance().getResources().getString(R.string.touch_price_alert_price);
                if (!TextUtils.isEmpty(data.ordtype)) {
                    OrderForm.OrderType orderType = OrderForm.OrderType.fromCodeOne(data.ordtype);
                    if (orderType != null) {
                        if (orderType == OrderForm.OrderType.LIMIT) {
                            if (!TextUtils.isEmpty(data.price)) {
                                cs.add(priceStr);
                                cs.add(data.price);
                            }
                        } else {
                            cs.add(priceStr);
                            cs.add(orderType.getDisplayName());
                        }
                    }
                }
                // Second leg. It shares touCond with the first leg but uses touPrice2 and always
                // the "less than" wording, then its own side, quantity, strategy and order type.
                cs.add("\n");
                if (!TextUtils.isEmpty(data.touCond) && !TextUtils.isEmpty(data.touPrice2)) {
                    OrderForm.TouchCondition touchCondition = OrderForm.TouchCondition.fromCode(data.touCond);
                    if (touchCondition != null) {
                        cs.add(BaseApplication.getInstance().getResources().getString(R.string.touch_price_alert_market_deal_price));
                        cs.add(BaseApplication.getInstance().getResources().getString(R.string.order_touch_cond_less_than));
                        cs.add(data.touPrice2);
                    }
                }
                if (!TextUtils.isEmpty(data.bs2)) {
                    OrderForm.OrderSide orderSide = OrderForm.OrderSide.fromCode(data.bs2);
                    if (orderSide != null) {
                        cs.add(orderSide.getDisplayName());
                    }
                }
                if (!TextUtils.isEmpty(data.qry2)) {
                    cs.add(String.format("%s%s", data.qry2, unit));
                }
                if (!TextUtils.isEmpty(data.os2)) {
                    OrderForm.OrderStrategy orderStrategy = OrderForm.OrderStrategy.fromCode(data.os2);
                    if (orderStrategy != null) {
                        cs.add(orderStrategy.getDisplayName());
                    }
                }
                if (!TextUtils.isEmpty(data.ordtype2)) {
                    OrderForm.OrderType orderType = OrderForm.OrderType.fromCodeOne(data.ordtype2);
                    if (orderType != null) {
                        if (orderType == OrderForm.OrderType.LIMIT) {
                            if (!TextUtils.isEmpty(data.price2)) {
                                cs.add(priceStr);
                                cs.add(data.price2);
                            }
                        } else {
                            cs.add(priceStr);
                            cs.add(orderType.getDisplayName());
                        }
                    }
                }
                // The server message is appended after a blank line. Both spans cover just its
                // characters, found by counting back from the end: if the full text is 40
                // characters and the message is 6, the spans run from 34 to 40.
                SpannableString spannableString = new SpannableString(CommonUtils.join(cs, " ") + "\n\n" + event.m_Packet.serviceResponse.msg);
                spannableString.setSpan(new AbsoluteSizeSpan((int) CommonUtils.dpToPx(18.f)), spannableString.length() - event.m_Packet.serviceResponse.msg.length(), spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(new ForegroundColorSpan(Color.BLACK), spannableString.length() - event.m_Packet.serviceResponse.msg.length(), spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                BaseApplication.getInstance().getCurrentActivity().showDialogWithGravity(
                        BaseApplication.getInstance().getResources().getString(R.string.touch_price_alert_title),
                        spannableString,
                        buttons1,
                        Gravity.CENTER);
            }
        } else {
            // Error path: the dialog body is only the error text, converted to a String by
            // concatenation.
            ArrayList<DialogButton> buttons2 = new ArrayList<DialogButton>();
            buttons2.add(new DialogButton(
                    BaseApplication.getInstance().getResources().getString(R.string.touch_price_alert_continue_create),
                    "0",
                    () -> {
                    }));
            buttons2.add(new DialogButton(
                    BaseApplication.getInstance().getResources().getString(R.string.sys_close),
                    "0",
                    () -> BaseApplication.getInstance().getCurrentActivity().onBackPressed()));
            BaseApplication.getInstance().getCurrentActivity().showDialogWithGravity(
                    BaseApplication.getInstance().getResources().getString(R.string.touch_price_alert_title),
                    "" + event.m_ErrMsg,
                    buttons2,
                    Gravity.CENTER);
        }

        // Runs after either dialog, including the success case where ocoList is empty and no
        // dialog is shown.
        BaseApplication.getInstance().getActivityManager().setKeyboardDetection(true);
    }

    /**
     * Reposting the cached event on the Ajax bus delivers it again to every subscriber without a
     * network call. Only when nothing has been cached is the server asked through getTouchProduct.
     */
    public void queryProductList() {
        if (m_CacheEvent != null) {
            BaseApplication.getInstance().getModule(AjaxServiceManager.class).getEventBus().post(m_CacheEvent);
        } else {
            BaseApplication.getInstance().getModule(AjaxServiceManager.class).getFuturesQuoteApi().getTouchProduct();
        }
    }

    /**
     * Lets the page report a new symbol to this fragment, which then rebuilds the page.
     */
    interface ChangeSymbolCallBack {
        void changeSymbol3(String prodId, String month, String strikePrice, String cp);
    }

    /**
     * Static so the fragment manager can recreate it. Its two actions are set only through the
     * setters, called from getItem, so an instance restored from saved state has neither. The
     * adapter's restoreState removes such restored instances.
     */
    public static class OptionFragment extends TouchPriceExOptionOCO_Fragment {

        private ChangeSymbolCallBack m_ChangeSymbolCallBack;
        private Runnable m_QueryProductListAction;

        /**
         * The superclass handles the change first. The callback then replaces the adapter, which
         * discards this page in favour of a new one.
         */
        @Override
        public void changeSymbol(String prodId, String month, String strikePrice, String cp) {
            super.changeSymbol(prodId, month, strikePrice, cp);

            if (this.m_ChangeSymbolCallBack != null)
                this.m_ChangeSymbolCallBack.changeSymbol3(prodId, month, strikePrice, cp);
        }

        @Override
        public void queryProductList() {
            if (this.m_QueryProductListAction != null) this.m_QueryProductListAction.run();
        }

        public void setChangeSymbolCallBack(final ChangeSymbolCallBack changeSymbolCallBack) {
            this.m_ChangeSymbolCallBack = changeSymbolCallBack;
        }

        public void setQueryProductListAction(final Runnable action) {
            this.m_QueryProductListAction = action;
        }

    }

    /**
     * Inner, not static, so restoreState can reach the outer fragment's child fragment manager.
     */
    private class OptionPagerAdapter extends FragmentStatePagerAdapter {
        private ChangeSymbolCallBack changeSymbolCallBack;
        private Runnable queryProductListAction;
        private Bundle bundle;

        /**
         * Always a single page.
         */
        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public void restoreState(Parcelable parcelable, ClassLoader classLoader) {
            try {
                FragmentTransaction trans = TouchPriceExOptionOCO_MainFragment.this.getChildFragmentManager().beginTransaction();
                if (parcelable != null) {
                    Bundle bundle = (Bundle) parcelable;
                    Iterator<String> iterator = bundle.keySet().iterator();
                    while (iterator.hasNext()) {
                        String str = iterator.next();
                        if (str.startsWith("f")) {
                            Fragment f = TouchPriceExOptionOCO_MainFragment.this.getChildFragmentManager().getFragment(bundle, str);
                            if (f != null) {
                                trans.remove(f);
                            } else {
                                Log.w("OptionPagerAdapter", "Bad fragment at key " + str);
                            }
                        }
                    }
                    trans.commit();
                    TouchPriceExOptionOCO_MainFragment.this.getChildFragmentManager().executePendingTransactions();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public Fragment getItem(int i) {
            OptionFragment fragment = new OptionFragment();
            fragment.setChangeSymbolCallBack(this.changeSymbolCallBack);
            fragment.setQueryProductListAction(this.queryProductListAction);
            fragment.setArguments(this.bundle);

            return fragment;
        }

        private OptionPagerAdapter(FragmentManager fm, ChangeSymbolCallBack callBack, Runnable action, Bundle b) {
            super(fm);
            this.changeSymbolCallBack = callBack;
            this.queryProductListAction = action;
            this.bundle = b;
        }
    }
}
