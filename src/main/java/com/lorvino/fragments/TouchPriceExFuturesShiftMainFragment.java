/*
 * Hosts a one-page pager whose only page is a FuturesFragment, a TouchPriceExFuturesShiftFragment
 * for setting up shift-type touch-price conditions. The selected product id and month live in a
 * shared Bundle. When the page reports a symbol change through ChangeSymbolCallBack, the host
 * writes the new values into that Bundle and installs a fresh adapter, so a new page is built from
 * them. Product-list requests from the page go to queryProductList, which reposts the last
 * successful product event or asks the quote API. From onResume to onPause the host listens on two
 * event buses and turns the create-condition response into a confirmation or error dialog.
 * Connection, network and back-press events are forwarded to page 0.
 */
package com.lorvino.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.SpannableString;
import android.text.Spanned;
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
import com.lorvino.control.ViewPager.MLViewPager;
import com.lorvino.core.model.SymbolCache;
import com.lorvino.core.model.SymbolQuote;
import com.lorvino.core.order.OrderForm;
import com.lorvino.core.order.TradingReportManager;
import com.lorvino.event.ajax.Event_CreateTouchPriceCond;
import com.lorvino.event.ajax.Event_GetTouchPriceProduct;
import com.lorvino.local.R;
import com.lorvino.mportal.BaseApplication;
import com.lorvino.mportal.DialogActivity;
import com.lorvino.mportal.JsMessageHandler;
import com.lorvino.pkt.ajax.CreateTouchPriceCondPaket;
import com.lorvino.pkt.mqtt.response.TouchPriceData;

import java.util.ArrayList;
import java.util.Iterator;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TouchPriceExFuturesShiftMainFragment extends BaseFragment {

    /**
     * Arguments shared with the page: the same Bundle object is handed to every adapter and every
     * FuturesFragment built here, holding the product id and month keys.
     */
    private Bundle m_Bundle = new Bundle();
    private FragmentStatePagerAdapter m_PagerAdapter;
    private MLViewPager m_ViewPager;
    /**
     * Last product-list event that came back without an error message; null until the first
     * success and not cleared anywhere in this class.
     */
    private Event_GetTouchPriceProduct m_CacheEvent;
    /**
     * Set to "FITX" in onCreate; m_Month stays null until the first symbol change, so the first
     * page is given a null month.
     */
    private String m_ProdId;
    private String m_Month;
    /**
     * Kept in a field so the lambda can hand itself to each new adapter, letting every rebuilt
     * page trigger the same rebuild again.
     */
    private ChangeSymbolCallBack m_ChangeSymbolCallBack;

    @Override
    public void connectionStatusChange(boolean isConnected) {
        // The pager holds a single page, so index 0 is the whole content.
        getFragmentByIndex(0).connectionStatusChange(isConnected);
    }

    /**
     * instantiateItem returns the page the adapter already holds for this index, or builds one
     * through getItem; the result is null before onCreateView has set up the adapter and pager, or
     * when the item is not a BaseFragment.
     */
    public BaseFragment getFragmentByIndex(int index) {
        if ( m_PagerAdapter != null && m_ViewPager != null) {
            Object obj = m_PagerAdapter.instantiateItem(m_ViewPager, index);
            if (obj != null && obj instanceof BaseFragment) {
                return (BaseFragment) obj;
            }
        }
        return null;
    }

    @Override
    public void networkChange(NetworkStatus status) {
        getFragmentByIndex(0).networkChange(status);
    }

    @Override
    public boolean onBackPress(){
        // The host always reports the back press as handled, whether the page consumed it or the
        // navigator went back.
        boolean result = true;
        BaseFragment f = getFragmentByIndex(0);
        // When the page does not consume the back press, the navigator goes back; if the top back
        // stack entry belongs to a Cordova page, that page is notified first.
        if (f == null || !f.onBackPress()) {
            MasterApplication application = (MasterApplication) BaseApplication.getInstance();
            // This is the activity's fragment manager, not the child manager used by the pager, so
            // it sees the pages the navigator has pushed.
            int stackCount = this.getActivity().getSupportFragmentManager().getBackStackEntryCount();
            if (stackCount > 0) {
                FragmentManager.BackStackEntry entry = this.getActivity().getSupportFragmentManager().getBackStackEntryAt(stackCount - 1);
                if (entry != null && entry.getName().contains("Cordova")) {
                    // pass the back action on to the underlying Cordova page
                    application.getEventHandler().send(JsMessageHandler.JsAction.onBackPressed);
                }
            }
            // Runs after the optional Cordova notification, so that page hears about the back
            // action before the navigator pops it.
            application.getActivityManager().goBack();
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Default product until the page reports another symbol.
        m_ProdId = "FITX";
        Bundle arg = getArguments();
        // getArguments is read without a null check, so this fragment expects to be created with
        // arguments. The stored futures account is replaced only when the passed account is
        // non-empty.
        String futuresAccount = arg.getString("TouchPriceFuturesKeyAccount");
        if (!TextUtils.isEmpty(futuresAccount)) {
            MasterApplication application = (MasterApplication) BaseApplication.getInstance();
            application.getDataStore().setFuturesAccount(futuresAccount);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.fragment_touch_price_futures_shift_main_ex, container, false);

        m_ViewPager = (MLViewPager) rootView.findViewById(R.id.touch_price_futures_shift_ex_main_pager);

        // a symbol change rebuilds the pager with the new symbol arguments
        m_ChangeSymbolCallBack = (prodId, month) -> {
            m_ProdId = prodId;
            m_Month = month;
            m_Bundle.putString("TouchPriceFuturesExKeySymbolProdId", m_ProdId);
            m_Bundle.putString("TouchPriceFuturesExKeySymbolMonth", m_Month);
            // Setting a new adapter makes the pager ask getItem for a fresh FuturesFragment, which
            // receives the updated Bundle. Only changing the Bundle would leave the page already
            // on screen as it is.
            m_PagerAdapter = new FuturesPagerAdapter(getChildFragmentManager(), m_ChangeSymbolCallBack, this::queryProductList, m_Bundle);
            m_ViewPager.setAdapter(m_PagerAdapter);
            m_PagerAdapter.notifyDataSetChanged();
        };
        // Initial arguments: product "FITX" and a month that is still null.
        m_Bundle.putString("TouchPriceFuturesExKeySymbolProdId", m_ProdId);
        m_Bundle.putString("TouchPriceFuturesExKeySymbolMonth", m_Month);

        m_PagerAdapter = new FuturesPagerAdapter(getChildFragmentManager(), m_ChangeSymbolCallBack, this::queryProductList, m_Bundle);
        m_ViewPager.setAdapter(m_PagerAdapter);

        return rootView;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetTouchPriceProductUpdate(Event_GetTouchPriceProduct event) {
        // Only error-free results are cached; a failed fetch keeps whatever earlier list was
        // cached.
        if (TextUtils.isEmpty(event.m_ErrMsg)) {
            m_CacheEvent = event;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Unregistering here pairs with the register calls in onResume. greenrobot EventBus
        // rejects registering the same subscriber twice, so the two methods must stay balanced.
        BaseApplication.getInstance().getModule(AjaxServiceManager.class).getEventBus().unregister(this);
        BaseApplication.getInstance().getModule(TradingReportManager.class).getEventBus().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // 接收UI
        BaseApplication.getInstance().getModule(AjaxServiceManager.class).getEventBus().register(this);
        BaseApplication.getInstance().getModule(TradingReportManager.class).getEventBus().register(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTouchPriceCreated(Event_CreateTouchPriceCond event) {
        // A non-null packet is the success path and builds a summary of the created condition. A
        // null packet is the error path and shows m_ErrMsg.
        if (event.m_Packet != null) {
            ArrayList<DialogActivity.DialogButton> buttons = new ArrayList<>();
            // "Continue create" only closes the dialog and leaves the form open; the close button
            // also backs out of the current activity's page.
            buttons.add(new DialogActivity.DialogButton(BaseApplication.getInstance().getResources().getString(R.string.touch_price_alert_continue_create), "0", () -> {
                // Do nothing
            }));
            buttons.add(new DialogActivity.DialogButton(BaseApplication.getInstance().getResources().getString(R.string.sys_close), "0", () -> {
                BaseApplication.getInstance().getCurrentActivity().onBackPressed();
            }));
            // A success response with an empty or missing shiftList shows no dialog at all, though
            // keyboard detection is still turned back on below.
            if (((CreateTouchPriceCondPaket) event.m_Packet.serviceResponse.body).shiftList != null && ((CreateTouchPriceCondPaket) event.m_Packet.serviceResponse.body).shiftList.size() > 0) {
                // Only the first created condition in shiftList is summarised.
                TouchPriceData data = ((CreateTouchPriceCondPaket) event.m_Packet.serviceResponse.body).shiftList.get(0);
                ArrayList<String> messageList = new ArrayList<>();
                String unit = "";
                // A cp code with no matching OptionType is treated as futures and looked up by
                // product and month. Otherwise the option is looked up by product, strike, cp and
                // month.
                if(SymbolQuote.OptionType.fromCode(data.cp) == null){
                    String cname = ((MasterApplication) BaseApplication.getInstance()).getEventTracker().getOrCreateQuoteSubscription(SymbolCache.MarketType.Futures).getSymbol(data.prodId, data.comym).getName();
                    if(!TextUtils.isEmpty(cname)) {
                        messageList.add(cname);
                    }
                    // For futures the product id is added even when a display name was found; for
                    // options it is added only as a fallback when the name is empty.
                    if (!TextUtils.isEmpty(data.prodId)) {
                        messageList.add(data.prodId);
                    }
                    unit = BaseApplication.getInstance().getResources().getString(R.string.quote_futures_order_unit);
                    if (!TextUtils.isEmpty(data.comym)) {
                        messageList.add(data.comym);
                    }
                }else{
                    String cname = ((MasterApplication) BaseApplication.getInstance()).getEventTracker().getOrCreateQuoteSubscription(SymbolCache.MarketType.Option).getSymbol(data.prodId, data.stkprice, data.cp, data.comym ).getName();
                    if(!TextUtils.isEmpty(cname)) {
                        messageList.add(cname);
                    } else {
                        messageList.add(data.prodId);
                    }
                    unit = BaseApplication.getInstance().getResources().getString(R.string.quote_option_order_unit);
                    if (!TextUtils.isEmpty(data.comym)) {
                        messageList.add(data.comym);
                    }
                    if (!TextUtils.isEmpty(data.stkprice)) {
                        messageList.add(data.stkprice);
                    }
                    if (!TextUtils.isEmpty(data.cp)) {
                        messageList.add(data.cp);
                    }
                }
                // Both condition and trigger price must be present. Only the two shift conditions
                // add text, each followed by touTick and the tick-count label; any other condition
                // adds nothing here.
                if(!TextUtils.isEmpty(data.touCond) && !TextUtils.isEmpty(data.touPrice)) {
                    OrderForm.TouchCondition touchCondition = OrderForm.TouchCondition.fromCode(data.touCond);
                    if (touchCondition == OrderForm.TouchCondition.SHIFT_LESS_THAN) {
                        messageList.add(BaseApplication.getInstance().getResources().getString(R.string.touch_price_alert_market_deal_price));
                        messageList.add(touchCondition.getDisplayName());
                        messageList.add(data.touPrice);
                        // SHIFT_LESS_THAN is shown with the shift-up label, while SHIFT_MORE_THAN
                        // below uses the shift-down label.
                        messageList.add(BaseApplication.getInstance().getResources().getString(R.string.touch_price_shift_up));
                        messageList.add(data.touTick);
                        messageList.add(BaseApplication.getInstance().getResources().getString(R.string.touch_price_shift_tick_count));
                    } else if (touchCondition == OrderForm.TouchCondition.SHIFT_MORE_THAN) {
                        messageList.add(BaseApplication.getInstance().getResources().getString(R.string.touch_price_alert_market_deal_price));
                        messageList.add(touchCondition.getDisplayName());
                        messageList.add(data.touPrice);
                        messageList.add(BaseApplication.getInstance().getResources().getString(R.string.touch_price_shift_down));
                        messageList.add(data.touTick);
                        messageList.add(BaseApplication.getInstance().getResources().getString(R.string.touch_price_shift_tick_count));
                    }
                }
                if(!TextUtils.isEmpty(data.bs)){
                    OrderForm.OrderSide orderSide = OrderForm.OrderSide.fromCode(data.bs);
                    if(orderSide != null){
                        messageList.add(orderSide.getDisplayName());
                    }
                }
                if(!TextUtils.isEmpty(data.qry)){
                    // Quantity and unit are joined with no space, e.g. qry "2" becomes "2"
                    // followed directly by the futures or option unit string chosen above.
                    messageList.add(String.format("%s%s", data.qry, unit));
                }
                if(!TextUtils.isEmpty(data.os)){
                    OrderForm.OrderStrategy orderStrategy = OrderForm.OrderStrategy.fromCode(data.os);
                    if(orderStrategy != null){
                        messageList.add(orderStrategy.getDisplayName());
                    }
                }

                String priceString = BaseApplication.getInstance().getResources().getString(R.string.touch_price_alert_price);
                // A LIMIT order shows the price label and the price, but only when the price is
                // non-empty. Any other recognised type shows the label and the type's display name
                // in place of a price.
                if(!TextUtils.isEmpty(data.ordtype)){
                    OrderForm.OrderType orderType = OrderForm.OrderType.fromCodeOne(data.ordtype);
                    if(orderType != null){
                        if(orderType == OrderForm.OrderType.LIMIT) {
                            if (!TextUtils.isEmpty(data.price)) {
                                messageList.add(priceString);
                                messageList.add(data.price);
                            }
                        }else{
                            messageList.add(priceString);
                            messageList.add(orderType.getDisplayName());
                        }
                    }
                }

                // The parts are joined with single spaces, then a blank line and the server
                // message follow. For example ["A", "B"] with message "OK" gives "A B\n\nOK".
                SpannableString spn = new SpannableString(CommonUtils.join(messageList, " ")
                        + "\n\n" + event.m_Packet.serviceResponse.msg);
                // The span runs over the last msg.length() characters, which is exactly the server
                // message. For a 20-character text with a 6-character message it covers 14 to 20,
                // so the message is drawn at 18dp in black.
                spn.setSpan(new AbsoluteSizeSpan((int) CommonUtils.dpToPx(18.0F)), spn.length() - event.m_Packet.serviceResponse.msg.length(), spn.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spn.setSpan(new ForegroundColorSpan(Color.BLACK), spn.length() - event.m_Packet.serviceResponse.msg.length(), spn.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                BaseApplication.getInstance().getCurrentActivity().showDialogWithGravity(
                        BaseApplication.getInstance().getResources().getString(R.string.touch_price_alert_title),
                        spn,
                        buttons, Gravity.CENTER);
            }
        } else {
            ArrayList<DialogActivity.DialogButton> buttons = new ArrayList<>();
            buttons.add(new DialogActivity.DialogButton(BaseApplication.getInstance().getResources().getString(R.string.touch_price_alert_continue_create), "0", () -> {
                // Do nothing
            }));
            buttons.add(new DialogActivity.DialogButton(BaseApplication.getInstance().getResources().getString(R.string.sys_close), "0", () -> {
                BaseApplication.getInstance().getCurrentActivity().onBackPressed();
            }));
            // String concatenation gives the dialog a String even when m_ErrMsg is null.
            BaseApplication.getInstance().getCurrentActivity().showDialogWithGravity(
                    BaseApplication.getInstance().getResources().getString(R.string.touch_price_alert_title),
                    "" + event.m_ErrMsg,
                    buttons, Gravity.CENTER);
        }
        // Keyboard detection is turned back on on every path, success, empty list or error.
        BaseApplication.getInstance().getActivityManager().setKeyboardDetection(true);
    }

    /**
     * A cached event is posted to every subscriber on the AjaxServiceManager bus, including this
     * fragment, which just stores it again. Without a cache, a new product request is sent and its
     * result arrives later through onGetTouchPriceProductUpdate.
     */
    public void queryProductList() {
        // re-deliver the cached product list, otherwise request it again
        if (m_CacheEvent != null) {
            BaseApplication.getInstance().getModule(AjaxServiceManager.class).getEventBus().post(m_CacheEvent);
        } else {
            BaseApplication.getInstance().getModule(AjaxServiceManager.class).getFuturesQuoteApi().getTouchProduct();
        }
    }

    /**
     * Adapter for the single page. It carries the host's callbacks and the shared Bundle into each
     * FuturesFragment it creates.
     */
    private class FuturesPagerAdapter extends FragmentStatePagerAdapter {

        private Bundle args;
        private ChangeSymbolCallBack changeSymbolCallBack;
        private Runnable queryProductListAction;

        private FuturesPagerAdapter(
                FragmentManager fm,
                ChangeSymbolCallBack changeSymbolCallBack,
                Runnable queryProductListAction,
                Bundle args
        ) {
            super(fm);
            this.changeSymbolCallBack = changeSymbolCallBack;
            this.queryProductListAction = queryProductListAction;
            this.args = args;
        }

        // drops the fragments kept in the saved state instead of restoring them
        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
            try{
                // Uses the host's child fragment manager, the same one the adapter was built with.
                FragmentTransaction trans = getChildFragmentManager().beginTransaction();
                if (state != null) {
                    // The state is assumed to be the Bundle FragmentStatePagerAdapter saves. Keys
                    // beginning with "f" hold its page fragments, and each one found is removed.
                    Bundle bundle = (Bundle) state;
                    Iterator<String>  keys = bundle.keySet().iterator();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        if (key.startsWith("f")) {
                            Fragment f = getChildFragmentManager().getFragment(bundle, key);
                            if (f != null) {
                                trans.remove(f);
                            } else {
                                Log.w("FuturesPagerAdapter", "Bad fragment at key " + key);
                            }
                        }
                    }
                    // super.restoreState is never called, so the adapter starts with no restored
                    // pages and getItem builds a new one. executePendingTransactions applies the
                    // removals at once, before the pager asks for items.
                    trans.commit();
                    getChildFragmentManager().executePendingTransactions();
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }

        @Override
        public int getCount() {
            // A single page; getFragmentByIndex(0) in the host relies on this.
            return 1;
        }

        @Override
        public Fragment getItem(int position) {
            // Each call creates a new page wired with the host's callbacks and the shared
            // arguments.
            FuturesFragment f = new FuturesFragment();
            f.setChangeSymbolCallBack(changeSymbolCallBack);
            f.setQueryProductListAction(queryProductListAction);
            f.setArguments(args);
            return f;
        }
    }

    /**
     * Static nested page class. Its callbacks are held in fields set by the adapter, not in its
     * arguments, so the null checks below make both calls do nothing when the setters were not
     * called.
     */
    public static class FuturesFragment extends TouchPriceExFuturesShiftFragment {
        private ChangeSymbolCallBack m_ChangeSymbolCallBack;
        private Runnable m_QueryProductListAction;

        @Override
        public void changeSymbol(String prodId, String month) {
            // The base class handles the change first; then the host is told, and it replaces the
            // adapter and with it this page.
            super.changeSymbol(prodId, month);
            if (m_ChangeSymbolCallBack != null) {
                m_ChangeSymbolCallBack.onSymbolChanged(prodId, month);
            }
        }

        @Override
        public void queryProductList() {
            // Delegates to the host's queryProductList so the cached product list is shared across
            // rebuilt pages.
            if (m_QueryProductListAction != null) {
                m_QueryProductListAction.run();
            }
        }

        public void setChangeSymbolCallBack(ChangeSymbolCallBack changeSymbolCallBack) {
            m_ChangeSymbolCallBack = changeSymbolCallBack;
        }

        public void setQueryProductListAction(Runnable queryProductListAction) {
            m_QueryProductListAction = queryProductListAction;
        }
    }

    /**
     * Lets a page report a newly chosen product id and month back to the host.
     */
    interface ChangeSymbolCallBack {
        void onSymbolChanged(String prodId, String month);
    }

}
