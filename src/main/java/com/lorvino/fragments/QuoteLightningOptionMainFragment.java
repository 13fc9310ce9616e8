/*
 * Hosts a one-page view pager whose only page is an OptionFragment, and acts on that page's behalf
 * for symbol changes, touch-price product checks and trade result messages. The selected product,
 * month, call/put and strike price live in one shared Bundle: the host writes it, and each page
 * the adapter builds gets it as its arguments. When the page or an option search result changes
 * the symbol, the host rewrites the Bundle and installs a new adapter, so a fresh page is built
 * from the new values. Between onResume and onPause the fragment listens on three event buses. It
 * caches the first successful touch-price product list and shows dialogs or snackbars for order,
 * cancel and touch-price replies.
 */
package com.lorvino.fragments;

import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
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

import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.lorvino.ajax.manager.AjaxServiceManager;
import com.lorvino.common.CommonUtils;
import com.lorvino.common.network.NetworkStatus;
import com.lorvino.core.model.SymbolCache;
import com.lorvino.core.model.SymbolQuote;
import com.lorvino.core.order.OrderForm;
import com.lorvino.control.ViewPager.MLViewPager;
import com.lorvino.event.ajax.Event_CancelOrder;
import com.lorvino.event.ajax.Event_CancelTouchPrice;
import com.lorvino.event.ajax.Event_CreateTouchPriceCond;
import com.lorvino.event.ajax.Event_GetTouchPriceProduct;
import com.lorvino.event.ajax.Event_InsertOrder;
import com.lorvino.event.js.Event_Callback;
import com.lorvino.event.mqtt.Event_ErrorReportUpdate;
import com.lorvino.local.R;
import com.lorvino.mportal.BaseApplication;
import com.lorvino.mportal.DialogActivity;
import com.lorvino.mportal.JsMessageHandler;
import com.lorvino.pkt.ajax.CreateTouchPriceCondPaket;
import com.lorvino.pkt.js.SearchProdCallback;
import com.lorvino.pkt.mqtt.response.GetTouchPriceProductData;
import com.lorvino.pkt.mqtt.response.TouchPriceData;

import java.util.ArrayList;
import java.util.function.Predicate;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class QuoteLightningOptionMainFragment extends BaseFragment {
    private static final String TAG = "QuoteLightningOptionMainFragment";

    /**
     * Created in onCreateView and called both by the page's changeSymbol and by
     * onSearchProdCallback; each call rewrites m_Bundle and replaces the pager adapter.
     */
    private ChangeSymbolCallBack m_ChangeSymbolCallBack;

    private MLViewPager m_ViewPager;
    private FragmentStatePagerAdapter m_PagerAdapter;
    /**
     * The last touch-price product reply with no error, or null until one arrives. While it is
     * null, queryTouchProductList sends a request and checkTouchPriceProduct answers false. Once
     * it is set, it is never cleared or refreshed here.
     */
    private Event_GetTouchPriceProduct m_CacheEvent;
    /**
     * The same instance is handed to every adapter and then to every page it builds, so the
     * setters below change the arguments of the next page built.
     */
    private Bundle m_Bundle = new Bundle();

    /**
     * Returns the page at the position through instantiateItem, which gives back the page the
     * adapter already holds or builds one with getItem. Returns null before onCreateView has set
     * both the adapter and the pager, or when the object is not a BaseFragment.
     */
    public BaseFragment getFragmentByIndex(int position){
        if(m_PagerAdapter != null && m_ViewPager != null){
            Object obj = m_PagerAdapter.instantiateItem(m_ViewPager,position);
            if(obj != null && obj instanceof BaseFragment) {
                return (BaseFragment) obj;
            }
        }
        return null;
    }


    /**
     * Registers on all three buses on each resume; onPause removes the same three registrations,
     * so registrations never pile up across pause and resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        MasterApplication app = (MasterApplication)BaseApplication.getInstance();
        app.getDataStore().getEventBus().register(this);
        app.getEventHandler().getEventBus().register(this);
        BaseApplication.getInstance().getModule(AjaxServiceManager.class).getEventBus().register(this);

        // Sends a request only while no product list is cached, so most resumes after the first
        // reply send nothing.
        queryTouchProductList();
    }

    @Override
    public void onPause() {
        super.onPause();
        MasterApplication app = (MasterApplication)BaseApplication.getInstance();
        app.getDataStore().getEventBus().unregister(this);
        app.getEventHandler().getEventBus().unregister(this);
        BaseApplication.getInstance().getModule(AjaxServiceManager.class).getEventBus().unregister(this);
    }

    /**
     * Gives the page the first chance to handle back. If it does not, and the top back-stack
     * entry's name contains "Cordova", the JS side is told about the back press before the
     * activity manager goes back. It always returns true, so callers treat the press as handled.
     */
    @Override
    public boolean onBackPress() {
        BaseFragment fragment = getFragmentByIndex(0);
        if(fragment != null && fragment.onBackPress()) {
            return true;
        }

        MasterApplication app = (MasterApplication)BaseApplication.getInstance();
        FragmentManager.BackStackEntry entry = null;
        // The Cordova check runs only when the back stack is non-empty; with zero entries the
        // method goes straight to goBack.
        int count = getActivity().getSupportFragmentManager().getBackStackEntryCount();
        if(count > 0){
            entry = getActivity().getSupportFragmentManager().getBackStackEntryAt(count - 1);
            if(entry != null && entry.getName().contains("Cordova")){
                app.getEventHandler().send(JsMessageHandler.JsAction.onBackPressed);
            }
        }

        app.getActivityManager().goBack();

        return true;
    }

    /**
     * Forwards to the single page. It needs onCreateView to have run, because the null result of
     * getFragmentByIndex is not checked.
     */
    @Override
    public void connectionStatusChange(boolean connected) {
        getFragmentByIndex(0).connectionStatusChange(connected);
    }

    /**
     * Same forwarding and the same precondition as connectionStatusChange.
     */
    @Override
    public void networkChange(NetworkStatus status) {
        getFragmentByIndex(0).networkChange(status);
    }

    /**
     * Lets a page report a new symbol to its host; the host's version rebuilds the pager around
     * the new values.
     */
    interface ChangeSymbolCallBack {
        void changeSymbol2(String prodId, String month, String strikePrice, String callPut);
    }

    /**
     * Copies the launch arguments into m_Bundle. getArguments must not be null here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The "TXO" default covers only a missing or null key. The next line also maps a stored
        // empty string to "TXO": arguments holding "" give "" here, isEmpty is true, and "TXO" is
        // stored.
        String prodId = getArguments().getString("LightningOptionKeySymbolProdId", "TXO");
        setProdId(TextUtils.isEmpty(prodId) == false ? prodId : "TXO");
        setMonth(getArguments().getString("LightningOptionKeySymbolMonth"));
        setCP(getArguments().getString("LightningOptionKeySymbolCP"));
        setStrikePrice(getArguments().getString("LightningOptionKeySymbolStrikePrice"));

        // A non-empty account argument is stored as the futures account alias in the shared data
        // store, before any page reads it.
        String account = getArguments().getString("LightningOptionKeyAccount");
        if(TextUtils.isEmpty(account) == false) {
            ((MasterApplication) BaseApplication.getInstance()).getDataStore().setFuturesAccountAlias(account);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View root = inflater.inflate(R.layout.fragment_quote_option_main_lightning, container, false);

        m_ViewPager = root.findViewById(R.id.quote_lightning_option_main_pager);

        // Each symbol change rewrites all four Bundle entries and sets a new adapter. That
        // triggers getItem again, so a new OptionFragment starts from the updated Bundle.
        m_ChangeSymbolCallBack = new ChangeSymbolCallBack() {
            @Override
            public void changeSymbol2(String prodId, String month, String strikePrice, String callPut) {
                setProdId(prodId);
                setMonth(month);
                setCP(callPut);
                setStrikePrice(strikePrice);
                m_PagerAdapter = new OptionPagerAdapter(getChildFragmentManager(), m_ChangeSymbolCallBack,m_Bundle, symbol -> checkTouchPriceProduct(symbol));
                m_ViewPager.setAdapter(m_PagerAdapter);
                m_PagerAdapter.notifyDataSetChanged();
            }
        };

        // Reads a pending sticky search result here, before onResume registers the sticky
        // subscriber. An option-market result is removed from the bus inside
        // processSearchProdCallback, so onSearchProdCallback is not also called with it.
        SearchProdCallback data = processSearchProdCallback(((MasterApplication) BaseApplication.getInstance()).getEventHandler().getEventBus().getStickyEvent(Event_Callback.class));
        if (data != null) {
            setProdId(data.id);
            // Only the id and cp from the search result are used; month and strike price are reset
            // to empty.
            setMonth("");
            setCP(data.cp);
            setStrikePrice("");
        }

        // The first adapter is built after any search result has been written into m_Bundle, so
        // the first page already sees it.
        m_PagerAdapter = new OptionPagerAdapter(getChildFragmentManager(), m_ChangeSymbolCallBack,m_Bundle, symbol -> checkTouchPriceProduct(symbol));
        m_ViewPager.setAdapter(m_PagerAdapter);

        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaches the adapter from the pager when the view is destroyed; onCreateView builds a
        // new one for the next view.
        m_ViewPager.setAdapter(null);
    }

    /**
     * Always has exactly one page. Its callback, predicate and arguments Bundle come from the host
     * and are passed to each page it builds.
     */
    private class OptionPagerAdapter extends FragmentStatePagerAdapter {

        private ChangeSymbolCallBack changeSymbolCallBack;
        private Bundle arguments;
        private Predicate<SymbolQuote> touchPriceCheck;

        /**
         * Does not call the parent's restoreState. It removes every saved page fragment from the
         * child manager, so saved pages are not brought back and getItem builds a new page from
         * the current Bundle. Any exception is printed and swallowed.
         */
        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
            try {
                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                if (state != null) {
                    Bundle bundle = (Bundle) state;
                    for (String key : bundle.keySet()) {
                        // The parent adapter saves each page fragment under a key starting with
                        // "f"; other keys in the state are skipped.
                        if (key.startsWith("f")) {
                            Fragment fragment = getChildFragmentManager().getFragment(bundle, key);
                            if (fragment != null) {
                                transaction.remove(fragment);
                            } else {
                                Log.w("OptionPagerAdapter", "Bad fragment at key " + key);
                            }
                        }
                    }
                    // Commits and runs the removal at once, so it is complete before the pager
                    // asks for pages again.
                    transaction.commit();
                    getChildFragmentManager().executePendingTransactions();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public Fragment getItem(int position) {
            // Each page gets its callbacks through setters, not through its arguments. The Bundle
            // is the shared host instance, not a copy.
            OptionFragment fragment = new OptionFragment();
            fragment.setChangeSymbolCallBack(this.changeSymbolCallBack);
            fragment.setCheckTouchPriceProductAction(this.touchPriceCheck);
            fragment.setArguments(this.arguments);
            return fragment;
        }

        @Override
        public int getCount() {
            return 1;
        }

        private OptionPagerAdapter(FragmentManager manager, ChangeSymbolCallBack callback, Bundle bundle
                , Predicate<SymbolQuote> touchPriceCheck) {
            super(manager);
            this.changeSymbolCallBack = callback;
            this.arguments = bundle;
            this.touchPriceCheck = touchPriceCheck;
        }
    }

    /**
     * Its two callbacks live only in fields set by getItem. An instance built any other way has
     * both null, so changeSymbol does not reach the host and checkTouchPriceProduct returns false.
     */
    public static class OptionFragment extends QuoteLightningOptionFragment {

        private ChangeSymbolCallBack m_ChangeSymbolCallBack;
        private Predicate<SymbolQuote> m_CheckTouchPriceProductAction;

        public void setChangeSymbolCallBack(ChangeSymbolCallBack callback) {
            m_ChangeSymbolCallBack = callback;
        }

        public void setCheckTouchPriceProductAction(Predicate<SymbolQuote> action) {
            m_CheckTouchPriceProductAction = action;
        }

        /**
         * Runs the parent's symbol change first, then tells the host, which rebuilds the pager
         * with the new values.
         */
        @Override
        public void changeSymbol(String prodId, String month, String strikePrice, String callPut) {
            super.changeSymbol(prodId, month, strikePrice, callPut);
            if (m_ChangeSymbolCallBack != null) {
                m_ChangeSymbolCallBack.changeSymbol2(prodId, month, strikePrice, callPut);
            }
        }

        @Override
        public boolean checkTouchPriceProduct(SymbolQuote quote) {
            if (m_CheckTouchPriceProductAction != null) {
                return m_CheckTouchPriceProductAction.test(quote);
            }
            return false;
        }

    }

    /**
     * The four setters use the same keys onCreate reads from the launch arguments, so pages read
     * host-written values under those keys.
     */
    private void setProdId(String value) {
        this.m_Bundle.putString("LightningOptionKeySymbolProdId", value);
    }

    private void setMonth(String value) {
        this.m_Bundle.putString("LightningOptionKeySymbolMonth", value);
    }

    private void setCP(String value) {
        this.m_Bundle.putString("LightningOptionKeySymbolCP", value);
    }

    private void setStrikePrice(String value) {
        this.m_Bundle.putString("LightningOptionKeySymbolStrikePrice", value);
    }

    /**
     * Sticky and on a background thread, so it may also receive an event posted before
     * registration. The symbol change is posted to the pager to run on the main thread, because it
     * replaces the adapter. Only an option-market result changes the symbol, with month and strike
     * cleared.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.BACKGROUND)
    public void onSearchProdCallback(Event_Callback event) {
        SearchProdCallback data = processSearchProdCallback(event);
        if (data != null) {
            m_ViewPager.post(() -> {
                m_ChangeSymbolCallBack.changeSymbol2(data.id,"","",data.cp);
            });
        }
    }

    /**
     * Parses the event's JSON into a SearchProdCallback. It returns the result and removes the
     * sticky event only when the market field equals the Option market code. A null event, a parse
     * failure, an empty market or another market returns null and leaves the event on the bus.
     */
    private SearchProdCallback processSearchProdCallback(Event_Callback event) {
        SearchProdCallback data = null;
        if (event != null) {
            try {
                Gson gson = new Gson();
                data  = gson.fromJson(event.m_JsonString, SearchProdCallback.class);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (data != null && TextUtils.isEmpty(data.market) == false
                    && SymbolCache.MarketType.Option.getCode().equals(data.market)) {
                ((MasterApplication) BaseApplication.getInstance()).getEventHandler().getEventBus().removeStickyEvent(event);
            } else {
                data = null;
            }
        }

        return data;
    }

    /**
     * An empty error message means success, and the reply is cached for checkTouchPriceProduct. On
     * error it shows the message in a dialog and the cache stays null, so the next resume or check
     * asks again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetTouchPriceProductUpdate(Event_GetTouchPriceProduct event) {
        if (TextUtils.isEmpty(event.m_ErrMsg) == true) {
            m_CacheEvent = event;
        } else {
            ArrayList<DialogActivity.DialogButton> items = new ArrayList<>();
            DialogActivity.DialogButton button = new DialogActivity.DialogButton(BaseApplication.getInstance().getString(R.string.sys_ok), "0", null);
            items.add(button);
            BaseApplication.getInstance().getCurrentActivity().showDialogWithGravity(BaseApplication.getInstance().getString(R.string.sys_msg), event.m_ErrMsg, items, Gravity.LEFT);
        }
    }

    /**
     * Events with code "47" show nothing. A message with no key is shown as a plain message. A
     * message with a key goes through showDialogInternal with key plus message as its first
     * argument. With no message, the code itself is shown.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onErrorReportUpdate(Event_ErrorReportUpdate event) {
        if ("47".equals(event.m_Code) == false) {
            if (TextUtils.isEmpty(event.m_Msg) == false) {
                if (TextUtils.isEmpty(event.m_Key) == true) {
                    BaseApplication.getInstance().getCurrentActivity().showMessageWithGravity(BaseApplication.getInstance().getString(R.string.sys_msg), event.m_Msg, Gravity.CENTER);
                } else {
                    ArrayList<DialogActivity.DialogButton> items = new ArrayList<>();
                    DialogActivity.DialogButton button = new DialogActivity.DialogButton(BaseApplication.getInstance().getString(R.string.sys_ok), "0", null);
                    items.add(button);
                    BaseApplication.getInstance().getCurrentActivity().showDialogInternal(event.m_Key + event.m_Msg, BaseApplication.getInstance().getString(R.string.sys_msg), event.m_Msg, items, Gravity.CENTER);
                }
            } else {
                BaseApplication.getInstance().getCurrentActivity().showMessageWithGravity(BaseApplication.getInstance().getString(R.string.sys_msg), event.m_Code + "", Gravity.CENTER);
            }
        }
    }

    /**
     * A non-null packet means the touch-price condition was created, and its first data entry is
     * summarised in a snackbar. A null packet shows the error in a dialog.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTouchPriceCreated(Event_CreateTouchPriceCond event) {
        if (event.m_Packet != null) {

            ArrayList<DialogActivity.DialogButton> items = new ArrayList<>();
            DialogActivity.DialogButton continueButton = new DialogActivity.DialogButton(BaseApplication.getInstance().getResources().getString(R.string.touch_price_alert_continue_create), "0", () -> {

            });
            items.add(continueButton);
            DialogActivity.DialogButton closeButton = new DialogActivity.DialogButton(BaseApplication.getInstance().getResources().getString(R.string.sys_close), "0", () -> {
                if (isResumed() == true) {
                    onBackPress();
                }
            });
            items.add(closeButton);

            // Only the first entry of a non-empty dataList is summarised; an empty or null list
            // shows nothing.
            if (((CreateTouchPriceCondPaket) event.m_Packet.serviceResponse.body).dataList != null
                    && ((CreateTouchPriceCondPaket) event.m_Packet.serviceResponse.body).dataList.size() > 0) {
                TouchPriceData data = ((CreateTouchPriceCondPaket) event.m_Packet.serviceResponse.body).dataList.get(0);

                ArrayList<String> values = new ArrayList<>();
                String orderUnit = "";
                // A cp code that OptionType does not recognise is looked up as a futures symbol by
                // product and month. Otherwise it is looked up as an option symbol with strike and
                // call/put. The futures branch adds the name only when non-empty and always adds
                // the product id. The option branch uses the product id only when the name is
                // empty.
                if (SymbolQuote.OptionType.fromCode(data.cp) == null) { // 無買賣權別
                    String nickName = ((MasterApplication) BaseApplication.getInstance()).getEventTracker().getOrCreateQuoteSubscription(SymbolCache.MarketType.Futures)
                            .getSymbol(data.prodId, data.comym).getName();
                    if (TextUtils.isEmpty(nickName) == false) {
                        values.add(nickName);
                    }
                    if (TextUtils.isEmpty(data.prodId) == false) {
                        values.add(data.prodId);
                    }
                    orderUnit = BaseApplication.getInstance().getResources().getString(R.string.quote_option_order_unit);
                    if (TextUtils.isEmpty(data.comym) == false) {
                        values.add(data.comym);
                    }

                } else { //買 賣權
                    String nickName = ((MasterApplication) BaseApplication.getInstance()).getEventTracker().getOrCreateQuoteSubscription(SymbolCache.MarketType.Option)
                            .getSymbol(data.prodId, data.stkprice, data.cp, data.comym).getName();
                    if (TextUtils.isEmpty(nickName) == false) {
                        values.add(nickName);
                    } else {
                        values.add(data.prodId);
                    }
                    orderUnit = BaseApplication.getInstance().getResources().getString(R.string.quote_option_order_unit);
                    if (TextUtils.isEmpty(data.comym) == false) {
                        values.add(data.comym);
                    }
                    if (TextUtils.isEmpty(data.stkprice) == false) {
                        values.add(data.stkprice);
                    }
                    if (TextUtils.isEmpty(data.cp) == false) {
                        values.add(data.cp);
                    }
                }
                // The touch trigger is shown only when both condition and price are present and
                // the condition code is recognised; it then adds three items: label, condition
                // name and price.
                if (TextUtils.isEmpty(data.touCond) == false && TextUtils.isEmpty(data.touPrice) == false) {
                    OrderForm.TouchCondition touchCondition = OrderForm.TouchCondition.fromCode(data.touCond);
                    if (touchCondition != null) {
                        values.add(BaseApplication.getInstance().getResources().getString(R.string.touch_price_alert_market_deal_price));
                        values.add(touchCondition.getDisplayName());
                        values.add(data.touPrice);
                    }
                }
                if (TextUtils.isEmpty(data.bs) == false) {
                    OrderForm.OrderSide orderSide = OrderForm.OrderSide.fromCode(data.bs);
                    if (orderSide != null) {
                        values.add(orderSide.getDisplayName());
                    }
                }
                if (TextUtils.isEmpty(data.qry) == false) {
                    // Quantity and unit are joined with no space, for example qry "2" gives "2"
                    // followed by the unit text.
                    values.add(String.format("%s%s", data.qry, orderUnit));
                }
                if (TextUtils.isEmpty(data.os) == false) {
                    OrderForm.OrderStrategy orderStrategy = OrderForm.OrderStrategy.fromCode(data.os);
                    if (orderStrategy != null) {
                        values.add(orderStrategy.getDisplayName());
                    }
                }
                String writ = BaseApplication.getInstance().getResources().getString(R.string.touch_price_alert_price);
                // For a limit order the label and price appear only when a price is present. For
                // any other recognised order type, the label is followed by the type's display
                // name.
                if (TextUtils.isEmpty(data.ordtype) == false) {
                    OrderForm.OrderType orderType = OrderForm.OrderType.fromCodeOne(data.ordtype);
                    if (orderType != null) {
                        if (orderType == OrderForm.OrderType.LIMIT) {
                            if (TextUtils.isEmpty(data.price) == false) {
                                values.add(writ);
                                values.add(data.price);
                            }
                        } else {
                            values.add(writ);
                            values.add(orderType.getDisplayName());
                        }
                    }
                }
                // getView is null once the view is gone, and then the snackbar is skipped.
                View view = getView();
                if (view != null) {
                    // All parts are joined with single spaces in the order they were added:
                    // name/product, month, strike, call/put, trigger, side, quantity, strategy,
                    // price.
                    Snackbar.make(view, CommonUtils.join(values, " "), Snackbar.LENGTH_SHORT).show();
                }
            }

        } else {
            ArrayList<DialogActivity.DialogButton> items = new ArrayList<>();
            DialogActivity.DialogButton closeButton = new DialogActivity.DialogButton(BaseApplication.getInstance().getResources().getString(R.string.sys_close), "0", () -> {

            });
            items.add(closeButton);

            // Without a key the error is shown with showDialogWithGravity. With a key, key plus
            // error message becomes showDialogInternal's first argument.
            if (TextUtils.isEmpty(event.m_Key) == true) {
                BaseApplication.getInstance().getCurrentActivity().showDialogWithGravity(BaseApplication.getInstance().getResources().getString(R.string.touch_price_alert_title), event.m_ErrMsg + "", items, Gravity.CENTER);
            } else {
                BaseApplication.getInstance().getCurrentActivity().showDialogInternal(event.m_Key + event.m_ErrMsg
                        , BaseApplication.getInstance().getResources().getString(R.string.touch_price_alert_title), event.m_ErrMsg + "", items, Gravity.CENTER);
            }
        }
    }

    /**
     * The success message and the error message are checked separately, so one event can show both
     * a snackbar and a dialog.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onInsertOrderUpdate(Event_InsertOrder event) {
        // 完成下單
        if (TextUtils.isEmpty(event.m_Msg) == false) {
            View view = getView();
            if (view != null) {
                Snackbar.make(view, event.m_Msg, Snackbar.LENGTH_SHORT).show();
            }
        }

        if (TextUtils.isEmpty(event.m_ErrMsg) == false) {
            ArrayList<DialogActivity.DialogButton> items = new ArrayList<>();
            DialogActivity.DialogButton button = new DialogActivity.DialogButton(BaseApplication.getInstance().getString(R.string.sys_ok), "0", null);
            items.add(button);
            BaseApplication.getInstance().getCurrentActivity().showDialogWithGravity(BaseApplication.getInstance().getString(R.string.sys_msg), event.m_ErrMsg, items, Gravity.LEFT);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCancelOrderUpdate(Event_CancelOrder event) {
        if (TextUtils.isEmpty(event.m_Msg) == false) {

        }

        // When an order id is present it is passed as the dialog's first argument and prefixed to
        // the error text.
        if (TextUtils.isEmpty(event.m_ErrMsg) == false) {
            ArrayList<DialogActivity.DialogButton> items = new ArrayList<>();
            DialogActivity.DialogButton button = new DialogActivity.DialogButton(BaseApplication.getInstance().getString(R.string.sys_ok), "0", null);
            items.add(button);
            if (TextUtils.isEmpty(event.m_OrderId) == false) {
                BaseApplication.getInstance().getCurrentActivity().showDialogInternal(event.m_OrderId
                        , BaseApplication.getInstance().getString(R.string.sys_msg), event.m_OrderId + " " + event.m_ErrMsg, items, Gravity.LEFT);
            } else {
                BaseApplication.getInstance().getCurrentActivity().showDialogWithGravity(BaseApplication.getInstance().getString(R.string.sys_msg), event.m_ErrMsg, items, Gravity.LEFT);
            }
        }
    }

    /**
     * Only errors are shown; the touch ID, when present, is used the same way as the order id in
     * onCancelOrderUpdate.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onCancelTouchPrice(Event_CancelTouchPrice event) {
        if (TextUtils.isEmpty(event.m_ErrMsg) == false) {
            ArrayList<DialogActivity.DialogButton> items = new ArrayList<>();
            DialogActivity.DialogButton button = new DialogActivity.DialogButton(BaseApplication.getInstance().getString(R.string.sys_ok), "0", null);
            items.add(button);
            if (TextUtils.isEmpty(event.m_TouchID) == false) {
                BaseApplication.getInstance().getCurrentActivity().showDialogInternal(event.m_TouchID
                        , BaseApplication.getInstance().getString(R.string.sys_msg), event.m_TouchID + " " + event.m_ErrMsg, items, Gravity.LEFT);
            } else {
                BaseApplication.getInstance().getCurrentActivity().showDialogWithGravity(BaseApplication.getInstance().getString(R.string.sys_msg), event.m_ErrMsg, items, Gravity.LEFT);
            }
        }
    }

    /**
     * Without a cached list it sends a query and returns false at once, with no dialog. Otherwise
     * it returns true if a group with prodType "1" or "3" holds a product whose id equals the
     * quote code and whose month list contains the quote suffix. Example: a type "3" group with
     * product "TXO" and months ["A","B"]. A quote "TXO" with suffix "B" gives true. The same quote
     * with suffix "C" gives false and shows the unavailable dialog.
     */
    private boolean checkTouchPriceProduct(SymbolQuote quote) {
        if (m_CacheEvent == null) {
            queryTouchProductList();
            return false;
        }

        boolean result = false;
        // A null quote, or a cached reply with a null data list, returns false without a dialog.
        if (quote != null) {
            String prodId = quote.getCode();
            String month = quote.getSuffix();

            ArrayList<GetTouchPriceProductData> dataList = m_CacheEvent.m_DataList;
            if (dataList != null) {
                for (GetTouchPriceProductData productData : dataList) {
                    if ("1".equals(productData.prodType) == true
                            || "3".equals(productData.prodType)) {
                        ArrayList<GetTouchPriceProductData.Product> products = productData.prods;
                        if (products != null) {
                            for (GetTouchPriceProductData.Product product : products) {
                                if (prodId.equals(product.prodId) == true) {
                                    ArrayList<String> monthList = product.month;
                                    if (monthList != null) {
                                        for (String item : monthList) {
                                            if (month.equals(item) == true) {
                                                result = true;
                                                // The break leaves only the month loop, and the
                                                // remaining products and groups are still scanned;
                                                // result cannot return to false once set.
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                if (result == false) {
                    ArrayList<DialogActivity.DialogButton> items = new ArrayList<>();
                    DialogActivity.DialogButton continueButton = new DialogActivity.DialogButton(BaseApplication.getInstance().getString(R.string.sys_ok), "0", null);
                    items.add(continueButton);
                    // The fragment's toString is passed as showDialogInternal's first argument, as
                    // the key and order id are elsewhere.
                    BaseApplication.getInstance().getCurrentActivity().showDialogInternal(this.toString(), BaseApplication.getInstance().getString(R.string.sys_msg), BaseApplication.getInstance().getString(R.string.touch_price_symbol_unavailable), items, Gravity.LEFT);
                }
            }
        }

        return result;
    }

    /**
     * Sends a request only while nothing is cached. The cache is set only in
     * onGetTouchPriceProductUpdate, so calls made before the reply arrives each send another
     * request.
     */
    public void queryTouchProductList() {
        if (m_CacheEvent == null) {
            BaseApplication.getInstance().getModule(AjaxServiceManager.class).getFuturesQuoteApi().getTouchProduct();
        }
    }
}
