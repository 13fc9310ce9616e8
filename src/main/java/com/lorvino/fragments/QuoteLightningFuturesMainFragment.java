/*
 * Hosts a one-page futures quote screen and keeps the chosen product id and month in a shared
 * Bundle that becomes the page fragment's arguments. When the symbol changes, either from the page
 * or from a futures search result delivered as a sticky event, the code rewrites that Bundle and
 * installs a new pager adapter, so the pager creates a fresh page. While resumed it listens on
 * three event buses and shows snackbars or dialogs for order, cancel, error and touch-price
 * results. Resuming also requests the touch-price product list until one reply is cached, and that
 * reply decides which quotes allow touch-price orders. Back presses, network changes and
 * connection changes go to the page at index 0 first.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
import com.lorvino.mportal.JsMessageHandler;
import com.lorvino.mportal.DialogActivity.DialogButton;
import com.lorvino.pkt.js.SearchProdCallback;
import com.lorvino.pkt.mqtt.response.GetTouchPriceProductData;
import com.lorvino.pkt.mqtt.response.TouchPriceData;

import java.util.ArrayList;
import java.util.function.Predicate;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class QuoteLightningFuturesMainFragment extends BaseFragment{
    private static final String TAG = "QuoteLightningFuturesMainFragment";
    /**
     * Replaced on every symbol change, so getFragmentByIndex always reads the adapter that is
     * currently installed.
     */
    private FragmentStatePagerAdapter m_PagerAdapter;
    private ChangeSymbolCallback m_ChangeSymbolCallBack;
    /**
     * The same Bundle object is handed to every adapter and set as each page's arguments;
     * setProdId and setMonth write into it under the keys that onCreate reads from the incoming
     * arguments.
     */
    private Bundle m_Bundle = new Bundle();
    /**
     * Holds the last touch-price product reply that had no error; stays null until one arrives,
     * and while it is null queryTouchProductList sends requests and checkTouchPriceProduct returns
     * false.
     */
    private Event_GetTouchPriceProduct m_CacheEvent;
    private MLViewPager m_ViewPager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments() is dereferenced directly, so the fragment must be created with arguments;
        // "FITX" covers a missing key, and the empty check covers a key that is present but empty.
        String prodId = getArguments().getString("LightningFuturesKeySymbolProdId","FITX");
        if(TextUtils.isEmpty(prodId)){
            prodId = "FITX";
        }
        setProdId(prodId);

        // A missing month is stored as null without a default.
        String month = getArguments().getString("LightningFuturesKeySymbolMonth");
        setMonth(month);

        // The futures account is only overwritten when a non-empty value was passed, so an empty
        // argument keeps the account already in the data store.
        String account = getArguments().getString("LightningFuturesKeyAccount");
        if(!TextUtils.isEmpty(account)){
            ((MasterApplication)BaseApplication.getInstance()).getDataStore().setFuturesAccount(account);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_quote_futures_main_lightning, container, false);
        m_ViewPager = (MLViewPager)view.findViewById(R.id.quote_lightning_futures_main_pager);

        // Updates the Bundle first and then installs a new adapter, so the page that adapter
        // creates starts with the new product and month; the field is passed into the new adapter
        // so the next change from that page comes back here.
        m_ChangeSymbolCallBack = (prodId, month) -> {
            setProdId(prodId);
            setMonth(month);

            m_PagerAdapter = new FuturesPagerAdapter(getChildFragmentManager(), m_ChangeSymbolCallBack, m_Bundle, symbol -> {
                return checkTouchPriceProduct(symbol);
            });
            m_ViewPager.setAdapter(m_PagerAdapter);
            m_PagerAdapter.notifyDataSetChanged();
        };

        // A futures search result that arrived before the view existed is applied here; only its
        // id is used and the month is reset to an empty string, and processSearchProdCallback
        // removes the sticky event so it is not applied again.
        SearchProdCallback callback = processSearchProdCallback(((MasterApplication)BaseApplication.getInstance()).getEventHandler().getEventBus().getStickyEvent(Event_Callback.class));
        if(callback != null) {
            setProdId(callback.id);
            setMonth("");
        }

        // Built after the Bundle holds its final product and month, so the first page is created
        // with them.
        m_PagerAdapter = new FuturesPagerAdapter(getChildFragmentManager(), m_ChangeSymbolCallBack, m_Bundle, symbol -> {
            return checkTouchPriceProduct(symbol);
        });
        m_ViewPager.setAdapter(m_PagerAdapter);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaches the adapter together with the view; onCreateView installs a new one when the
        // view is rebuilt.
        m_ViewPager.setAdapter(null);
    }

    /**
     * instantiateItem returns the page already held for that position or creates it through
     * getItem; the result is null when there is no adapter or pager yet, or when the item is not a
     * BaseFragment.
     */
    public BaseFragment getFragmentByIndex(int index) {
        if (m_PagerAdapter != null && m_ViewPager != null) {
            Object item = m_PagerAdapter.instantiateItem(m_ViewPager, index);
            if (item instanceof BaseFragment) {
                return (BaseFragment) item;
            }
        }
        return null;
    }

    @Override
    public void connectionStatusChange(boolean isMQTTConnected) {
        // Connection changes are only forwarded, to the single page at index 0.
        BaseFragment root = getFragmentByIndex(0);
        if(root != null) {
            root.connectionStatusChange(isMQTTConnected);
        }
    }

    @Override
    public void networkChange(NetworkStatus networkInfo) {
        BaseFragment root = getFragmentByIndex(0);
        if(root != null) {
            root.networkChange(networkInfo);
        }
    }

    /**
     * When the page consumes the back press nothing else happens; otherwise the screen is left
     * through the activity manager. Either way true is returned, so the caller treats the back
     * press as handled.
     */
    @Override
    public boolean onBackPress() {
        BaseFragment root = getFragmentByIndex(0);
        if(root !=null && root.onBackPress()) {

        }
        else {
            MasterApplication app = (MasterApplication) BaseApplication.getInstance();
            // lastIdx is -1 when the activity back stack is empty, and in that case the entry
            // lookup is skipped.
            int lastIdx = getActivity().getSupportFragmentManager().getBackStackEntryCount() - 1;
            if (lastIdx >= 0) {
                FragmentManager.BackStackEntry last = getActivity().getSupportFragmentManager().getBackStackEntryAt(lastIdx);
                // If the top back-stack entry's name contains "Cordova", the JavaScript side is
                // sent an onBackPressed action before goBack runs.
                if (last != null && last.getName().contains("Cordova")) {
                    app.getEventHandler().send(JsMessageHandler.JsAction.onBackPressed);
                }
            }
            app.getActivityManager().goBack();
        }
        return true;
    }

    /**
     * Delivered on a background thread, and also replayed on register in onResume because it is
     * sticky; the symbol change is posted to the pager's thread because it replaces the adapter.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.BACKGROUND)
    public void onSearchProdCallback(Event_Callback event){
        SearchProdCallback result = processSearchProdCallback(event);
        if(result != null) {
            m_ViewPager.post(()->{
                m_ChangeSymbolCallBack.onSymbolChange(result.id, "");
            });
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCancelOrderUpdate(Event_CancelOrder event) {
        boolean success = !TextUtils.isEmpty(event.m_Msg);
        // Only an error message produces a dialog; when an order id is present it is passed as
        // showDialogInternal's first argument and put in front of the message text.
        if (!TextUtils.isEmpty(event.m_ErrMsg)) {
            ArrayList<DialogButton> list = new ArrayList<>();
            list.add(new DialogButton(BaseApplication.getInstance().getString(R.string.sys_ok), "0", null));
            if (!TextUtils.isEmpty(event.m_OrderId)) {
                BaseApplication.getInstance().getCurrentActivity().showDialogInternal(event.m_OrderId, BaseApplication.getInstance().getString(R.string.sys_msg),
                        event.m_OrderId + " " + event.m_ErrMsg, list, Gravity.LEFT);
            }
            else {
                BaseApplication.getInstance().getCurrentActivity().showDialogWithGravity(BaseApplication.getInstance().getString(R.string.sys_msg), event.m_ErrMsg, list, Gravity.LEFT);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onInsertOrderUpdate(Event_InsertOrder event) {
        // A success message shows a short snackbar only while the view exists; the error dialog
        // below is checked on its own, so one event can trigger both.
        if (!TextUtils.isEmpty(event.m_Msg)) {
            View rootView = getView();
            if(null != rootView) {
                Snackbar snackbar = Snackbar.make(rootView, event.m_Msg, Snackbar.LENGTH_SHORT);
                snackbar.show();
            }
        }
        if (!TextUtils.isEmpty(event.m_ErrMsg)) {
            ArrayList<DialogButton> list = new ArrayList<>();
            list.add(new DialogButton(BaseApplication.getInstance().getString(R.string.sys_ok), "0", null));
            BaseApplication.getInstance().getCurrentActivity().showDialogWithGravity(BaseApplication.getInstance().getString(R.string.sys_msg), event.m_ErrMsg, list, Gravity.LEFT);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onErrorReportUpdate(Event_ErrorReportUpdate event){
        // Events with code "47" are ignored. A message without a key shows a plain message, a
        // message with a key shows a dialog with key plus message as first argument, and without a
        // message the code itself is shown.
        if(!"47".equals(event.m_Code)) {
            if (!TextUtils.isEmpty(event.m_Msg)) {
                if (TextUtils.isEmpty(event.m_Key)) {
                    BaseApplication.getInstance().getCurrentActivity().showMessageWithGravity(BaseApplication.getInstance().getString(R.string.sys_msg), event.m_Msg, Gravity.CENTER);
                } else {
                    ArrayList<DialogButton> list = new ArrayList<>();
                    list.add(new DialogButton(BaseApplication.getInstance().getString(R.string.sys_ok), "0", null));
                    BaseApplication.getInstance().getCurrentActivity().showDialogInternal(event.m_Key + event.m_Msg, BaseApplication.getInstance().getString(R.string.sys_msg), event.m_Msg, list, Gravity.CENTER);
                }
            } else {
                BaseApplication.getInstance().getCurrentActivity().showMessageWithGravity(BaseApplication.getInstance().getString(R.string.sys_msg), event.m_Code + "", Gravity.CENTER);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetTouchPriceProductUpdate(Event_GetTouchPriceProduct event){
        // Only replies without an error are cached, so after an error the cache keeps its previous
        // value and the next onResume asks again if it is still null.
        if(TextUtils.isEmpty(event.m_ErrMsg)) {
            m_CacheEvent = event;
        }
        else {
            ArrayList<DialogButton> list = new ArrayList<>();
            list.add(new DialogButton(BaseApplication.getInstance().getString(R.string.sys_ok), "0", null));
            BaseApplication.getInstance().getCurrentActivity().showDialogWithGravity(BaseApplication.getInstance().getString(R.string.sys_msg), event.m_ErrMsg, list, Gravity.LEFT);
        }
    }

    /**
     * Runs in background thread mode and follows the same dialog rules as a cancelled order, with
     * the touch id in place of the order id.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onCancelTouchPrice(Event_CancelTouchPrice event) {
        if(!TextUtils.isEmpty(event.m_ErrMsg)){
            ArrayList<DialogButton> list = new ArrayList<>();
            list.add(new DialogButton(BaseApplication.getInstance().getString(R.string.sys_ok), "0", null));
            if(!TextUtils.isEmpty(event.m_TouchID)) {
                BaseApplication.getInstance().getCurrentActivity().showDialogInternal(event.m_TouchID, BaseApplication.getInstance().getString(R.string.sys_msg), event.m_TouchID + " " + event.m_ErrMsg, list, Gravity.LEFT);
            }
            else{
                BaseApplication.getInstance().getCurrentActivity().showDialogWithGravity(BaseApplication.getInstance().getString(R.string.sys_msg), event.m_ErrMsg, list, Gravity.LEFT);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTouchPriceCreated(Event_CreateTouchPriceCond event){
        // A non-null packet counts as success and leads to a summary snackbar, but nothing is
        // shown if its data list is null or empty; a null packet leads to the error dialog in the
        // else branch.
        if(event.m_Packet != null) {
            ArrayList<DialogButton> list = new ArrayList<>();
            list.add(new DialogButton(BaseApplication.getInstance().getResources().getString(R.string.touch_price_alert_continue_create), "0", ()->{

            }));
            list.add(new DialogButton(BaseApplication.getInstance().getResources().getString(R.string.sys_close), "0", () -> {
                if(isResumed()) {
                    onBackPress();
                }
            }));
            if (event.m_Packet.serviceResponse.body.dataList != null && event.m_Packet.serviceResponse.body.dataList.size() > 0) {
                TouchPriceData data = event.m_Packet.serviceResponse.body.dataList.get(0);
                ArrayList<String> parmList = new ArrayList<>();
                String order_unit = null;
                // A cp code that OptionType does not recognise marks a futures entry, looked up by
                // product and month; otherwise the entry is treated as an option and looked up by
                // product, strike, cp and month.
                if(SymbolQuote.OptionType.fromCode(data.cp) == null) {
                    // For futures, the quote name and the product id are both added when
                    // non-empty, whereas the option branch adds the product id only when the name
                    // is empty.
                    SymbolQuote sq = ((MasterApplication)BaseApplication.getInstance()).getEventTracker().getOrCreateQuoteSubscription(SymbolCache.MarketType.Futures).getSymbol(data.prodId, data.comym);
                    String qName = sq.getName();
                    if (!TextUtils.isEmpty(qName)) {
                        parmList.add(qName);
                    }
                    if (!TextUtils.isEmpty(data.prodId)) {
                        parmList.add(data.prodId);
                    }
                    order_unit = BaseApplication.getInstance().getResources().getString(R.string.quote_futures_order_unit);
                    if (!TextUtils.isEmpty(data.comym)) {
                        parmList.add(data.comym);
                    }
                }
                else{
                    SymbolQuote sq = ((MasterApplication)BaseApplication.getInstance()).getEventTracker().getOrCreateQuoteSubscription(SymbolCache.MarketType.Option).getSymbol(data.prodId, data.stkprice, data.cp, data.comym);
                    String qName = sq.getName();
                    if (!TextUtils.isEmpty(qName)) {
                        parmList.add(qName);
                    }
                    else{
                        parmList.add(data.prodId);
                    }
                    order_unit = BaseApplication.getInstance().getResources().getString(R.string.quote_futures_order_unit);
                    if (!TextUtils.isEmpty(data.comym)) {
                        parmList.add(data.comym);
                    }
                    if (!TextUtils.isEmpty(data.stkprice)) {
                        parmList.add(data.stkprice);
                    }
                    if (!TextUtils.isEmpty(data.cp)) {
                        parmList.add(data.cp);
                    }
                }
                    // The trigger part is three words (deal-price label, condition name, trigger
                    // price) and is added only when both codes are non-empty and the condition
                    // code maps to a TouchCondition.
                    if (!TextUtils.isEmpty(data.touCond) && !TextUtils.isEmpty(data.touPrice)) {
                        OrderForm.TouchCondition cond = OrderForm.TouchCondition.fromCode(data.touCond);
                        if (cond != null) {
                            parmList.add(BaseApplication.getInstance().getResources().getString(R.string.touch_price_alert_market_deal_price));
                            parmList.add(cond.getDisplayName());
                            parmList.add(data.touPrice);
                        }
                    }
                    // Side, strategy and order-type codes that fromCode cannot map are left out of
                    // the text instead of being shown raw.
                    if (!TextUtils.isEmpty(data.bs)) {
                        OrderForm.OrderSide side = OrderForm.OrderSide.fromCode(data.bs);
                        if (side != null) {
                            parmList.add(side.getDisplayName());
                        }
                    }
                    if (!TextUtils.isEmpty(data.qry)) {
                        // The quantity and the unit string are joined with no space; for example
                        // qry "2" followed by the unit string gives "2" directly followed by that
                        // unit.
                        parmList.add(String.format("%s%s", data.qry, order_unit));
                    }

                    if (!TextUtils.isEmpty(data.os)) {
                        OrderForm.OrderStrategy strategy = OrderForm.OrderStrategy.fromCode(data.os);
                        if (strategy != null) {
                            parmList.add(strategy.getDisplayName());
                        }
                    }

                    // A LIMIT order adds the price label and the price only when a price is
                    // present; any other mapped type adds the label and the type's display name in
                    // place of a number.
                    String parm1 = BaseApplication.getInstance().getResources().getString(R.string.touch_price_alert_price);
                    if (!TextUtils.isEmpty(data.ordtype)) {
                        OrderForm.OrderType type = OrderForm.OrderType.fromCodeOne(data.ordtype);
                        if (type != null) {
                            if (type == OrderForm.OrderType.LIMIT) {
                                if (!TextUtils.isEmpty(data.price)) {
                                    parmList.add(parm1);
                                    parmList.add(data.price);
                                }
                            } else {
                                parmList.add(parm1);
                                parmList.add(type.getDisplayName());
                            }
                        }
                    }
                    View rootView = getView();
                    if (null != rootView) {
                        // All collected parts are joined with single spaces, so a skipped empty
                        // field leaves no gap; the snackbar is only shown while the view still
                        // exists.
                        Snackbar snackbar = Snackbar.make(rootView, CommonUtils.join(parmList, " "), Snackbar.LENGTH_SHORT);
                        snackbar.show();
                    }
                }
            }
            else{
                // The error dialog has a single close button; with a key it goes through
                // showDialogInternal with key plus error text as first argument, otherwise it is a
                // plain titled dialog.
                ArrayList<DialogButton> list = new ArrayList<>();
                list.add(new DialogButton(BaseApplication.getInstance().getResources().getString(R.string.sys_close), "0", () -> {

                }));
                if (TextUtils.isEmpty(event.m_Key)) {
                    BaseApplication.getInstance().getCurrentActivity().showDialogWithGravity(BaseApplication.getInstance().getResources().getString(R.string.touch_price_alert_title), event.m_ErrMsg + "", list, Gravity.CENTER);
                }
                else{
                    BaseApplication.getInstance().getCurrentActivity().showDialogInternal(event.m_Key + event.m_ErrMsg, BaseApplication.getInstance().getResources().getString(R.string.touch_price_alert_title), event.m_ErrMsg + "", list, Gravity.CENTER);
                }
            }
    }

    @Override
    public void onPause() {
        super.onPause();
        MasterApplication app = (MasterApplication)BaseApplication.getInstance();
        // Unregisters from the same three buses that onResume registers on, so events only reach
        // this fragment while it is resumed and a second register on resume is never a duplicate,
        // which EventBus rejects.
        app.getDataStore().getEventBus().unregister(this);
        app.getEventHandler().getEventBus().unregister(this);
        BaseApplication.getInstance().getModule(AjaxServiceManager.class).getEventBus().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        MasterApplication app = (MasterApplication)BaseApplication.getInstance();
        app.getDataStore().getEventBus().register(this);
        app.getEventHandler().getEventBus().register(this);
        BaseApplication.getInstance().getModule(AjaxServiceManager.class).getEventBus().register(this);
        // The request is sent after registering, so the asynchronous reply reaches
        // onGetTouchPriceProductUpdate and fills m_CacheEvent.
        queryTouchProductList();
    }

    public void queryTouchProductList(){
        // Sends a request only while no reply is cached; the result comes back later as an
        // Event_GetTouchPriceProduct event, not as a return value.
        if(m_CacheEvent == null) {
            BaseApplication.getInstance().getModule(AjaxServiceManager.class).getFuturesQuoteApi().getTouchProduct();
        }
    }

    /**
     * Returns true when any cached entry with prodType "0" or "2" lists a product whose id equals
     * the quote's code and whose months include the quote's suffix. For example, an entry
     * {prodType "0", prods [{prodId "FITX", month ["A","B"]}]} and a quote with code "FITX" and
     * suffix "B" give true. The unavailable dialog appears only when the cache and its list exist
     * and nothing matched; a null quote or a null list returns false silently.
     */
    private boolean checkTouchPriceProduct(SymbolQuote currentQuote){
        boolean ret = false;
        // parent is simply the enclosing instance, so its fields are read directly.
        QuoteLightningFuturesMainFragment parent = QuoteLightningFuturesMainFragment.this;
        if(parent.m_CacheEvent != null) {
            if (currentQuote != null) {
                String prodId = currentQuote.getCode();
                String sufix = currentQuote.getSuffix();
                if (parent.m_CacheEvent.m_DataList != null) {
                    for (GetTouchPriceProductData data : parent.m_CacheEvent.m_DataList) {
                        if ("0".equals(data.prodType) || "2".equals(data.prodType)) {
                            if (data.prods != null) {
                                for (GetTouchPriceProductData.Product product : data.prods) {
                                    // The quote's code and suffix are dereferenced here, so they
                                    // must be non-null once a candidate entry is reached.
                                    if (prodId.equals(product.prodId)) {
                                        if (product.month != null) {
                                            for (String month : product.month) {
                                                if (sufix.equals(month)) {
                                                    ret = true;
                                                    // The break leaves only the month loop; the other
                                                    // products are still scanned, but ret is never set
                                                    // back to false.
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    if (!ret) {
                        ArrayList<DialogButton> list = new ArrayList<>();
                        list.add(new DialogButton(BaseApplication.getInstance().getString(R.string.sys_ok), "0", null));
                        BaseApplication.getInstance().getCurrentActivity().showDialogInternal(parent.toString(), BaseApplication.getInstance().getString(R.string.sys_msg), BaseApplication.getInstance().getString(R.string.touch_price_symbol_unavailable), list, Gravity.LEFT);
                    }
                }
            }
        }
        else{
            // With no cached list the check answers false and starts a request, so a later check
            // can succeed after the reply arrives.
            parent.queryTouchProductList();
        }
        return ret;
    }

    /**
     * Parses the callback JSON with Gson; a parse failure is printed and treated as no result.
     * Only a result whose market equals the futures market code is returned and removed from the
     * sticky store, so results for other markets stay sticky.
     */
    private SearchProdCallback processSearchProdCallback(Event_Callback event){
        SearchProdCallback retValue = null;
        if (event != null) {
            SearchProdCallback obj = null;
            try {
                obj = new Gson().fromJson(event.m_JsonString, SearchProdCallback.class);
            }
            catch (Exception ex){
                ex.printStackTrace();
            }
            if (obj != null && !TextUtils.isEmpty(obj.market)) {
                String futuresPageId = SymbolCache.MarketType.Futures.getCode();
                if (futuresPageId.equals(obj.market)) {
                    MasterApplication app = (MasterApplication) BaseApplication.getInstance();
                    app.getEventHandler().getEventBus().removeStickyEvent(event);
                    retValue = obj;
                }
            }
        }
        return retValue;
    }

    /**
     * The page fragment: symbol changes are passed on to the host after the base class handles
     * them, and the touch-price check is delegated to the host's predicate, returning false when
     * none is set.
     */
    public static class FuturesFragment extends QuoteLightningFuturesFragment{
        private ChangeSymbolCallback m_ChangeSymbolCallBack;
        private Predicate<SymbolQuote> m_CheckTouchPriceProductAction;
        @Override
        public void changeSymbol(String prodId, String month) {
            // The base class runs first; the host then installs a new adapter, which replaces this
            // page.
            super.changeSymbol(prodId, month);
            if(m_ChangeSymbolCallBack != null) {
                m_ChangeSymbolCallBack.onSymbolChange(prodId, month);
            }
        }

        @Override
        public boolean checkTouchPriceProduct(SymbolQuote currentQuote) {
            boolean retValue = false;
            if(m_CheckTouchPriceProductAction != null){
                retValue = m_CheckTouchPriceProductAction.test(currentQuote);
            }
            return retValue;
        }

        public void setChangeSymbolCallBack(ChangeSymbolCallback listener){
            m_ChangeSymbolCallBack = listener;
        }
        public void setCheckTouchPriceProductAction(Predicate<SymbolQuote> action){
            m_CheckTouchPriceProductAction = action;
        }
    }

    /**
     * An inner class so that restoreState can reach the host's child fragment manager, which is
     * the same manager passed to the constructor.
     */
    private class FuturesPagerAdapter extends FragmentStatePagerAdapter {
        private ChangeSymbolCallback callBack;
        private Bundle args;
        private Predicate<SymbolQuote> checkAction;

        @Override
        public int getCount() {
            // Exactly one page, so index 0 is the only position that getFragmentByIndex can
            // resolve.
            return 1;
        }

        @Override
        public Fragment getItem(int position) {
            // The callback and predicate are only set here, so a page rebuilt by the system from
            // saved state would have neither; restoreState removes such pages instead.
            FuturesFragment fragment = new FuturesFragment();
            fragment.setChangeSymbolCallBack(callBack);
            fragment.setCheckTouchPriceProductAction(checkAction);
            fragment.setArguments(args);
            return fragment;
        }

        // Saved page fragments are removed instead of being reattached
        @Override
        public void restoreState(@Nullable Parcelable savedState, @Nullable ClassLoader loader) {
            try {
                // Keys beginning with "f" are the ones FragmentStatePagerAdapter uses for saved
                // page fragments; because super is not called, no saved page state comes back and
                // getItem builds each page anew.
                FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                if (savedState != null) {
                    Bundle bundle = (Bundle) savedState;

                    Iterable<String> keys = bundle.keySet();
                    for (String key : keys) {
                        if (key.startsWith("f")) {
                            Fragment f = getChildFragmentManager().getFragment(bundle, key);
                            if (f != null) {
                                ft.remove(f);
                            } else {
                                Log.w("FuturesPagerAdapter", "Bad fragment at key " + key);
                            }
                        }
                    }
                    ft.commit();
                    // Runs the removal at once, so the old pages are gone before the pager asks
                    // for items again.
                    getChildFragmentManager().executePendingTransactions();
                }
            } catch (Exception e) {
                // Any failure during the removal is printed and ignored, leaving the pager to
                // create its page normally.
                e.printStackTrace();
            }
        }

        private FuturesPagerAdapter(FragmentManager fm, ChangeSymbolCallback callBack, Bundle args, Predicate<SymbolQuote> checkAction){
            super(fm);
            this.callBack = callBack;
            this.args = args;
            this.checkAction = checkAction;
        }
    }

    /**
     * Writes into the shared Bundle under the key that onCreate reads from the arguments; setMonth
     * does the same for the month key.
     */
    private void setProdId(String value){
        m_Bundle.putString("LightningFuturesKeySymbolProdId", value);
    }

    private void setMonth(String value){
        m_Bundle.putString("LightningFuturesKeySymbolMonth", value);
    }

    /**
     * Implemented by the lambda in onCreateView and passed through the adapter to FuturesFragment,
     * which calls it after each changeSymbol.
     */
    interface ChangeSymbolCallback{
        void onSymbolChange(String prodId, String month);
    }
}
