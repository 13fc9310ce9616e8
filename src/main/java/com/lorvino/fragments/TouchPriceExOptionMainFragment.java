/*
 * Hosts a touch-price (conditional order) screen for options inside a one-page pager whose only
 * page is an OptionFragment. Connection, network and back events go to that page first. When the
 * page picks a new symbol, the host rewrites the shared argument Bundle and installs a new
 * adapter, so a fresh page is built with those arguments. The page's product-list requests come
 * back to queryProductList, which replays a cached successful result or calls the futures quote
 * API. Event bus subscriptions exist only between onResume and onPause, and a creation result from
 * the bus is turned into a summary dialog.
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

import androidx.annotation.Nullable;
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
import com.lorvino.core.order.OrderForm.OrderSide;
import com.lorvino.core.order.OrderForm.OrderStrategy;
import com.lorvino.core.order.OrderForm.OrderType;
import com.lorvino.core.order.OrderForm.TouchCondition;
import com.lorvino.core.order.TradingReportManager;
import com.lorvino.control.ViewPager.MLViewPager;
import com.lorvino.event.ajax.Event_CreateTouchPriceCond;
import com.lorvino.event.ajax.Event_GetTouchPriceProduct;
import com.lorvino.local.R;
import com.lorvino.mportal.BaseApplication;
import com.lorvino.mportal.DialogActivity;
import com.lorvino.mportal.JsMessageHandler;
import com.lorvino.pkt.mqtt.response.TouchPriceData;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TouchPriceExOptionMainFragment extends BaseFragment {

    /**
     * Assigned in onCreateView, so getFragmentByIndex returns null before the view exists.
     */
    private MLViewPager m_ViewPager;
    /**
     * The same callback instance is handed to every adapter, and each adapter passes it on to its
     * page.
     */
    private ChangeSymbolCallBack m_ChangeSymbolCallBack;
    private FragmentStatePagerAdapter m_PagerAdapter;
    /**
     * Defaults to "TXO" in onCreate. Month, strike price and call/put stay null until the page
     * reports a symbol change.
     */
    private String m_ProdId;
    private String m_Month;
    private String m_StrikePrice;
    private String m_CP;
    /**
     * One Bundle object is reused as the arguments of every page the adapters create, and it is
     * overwritten in place on each symbol change.
     */
    private Bundle m_Bundle = new Bundle();
    /**
     * Holds the last product-list event that had no error message. It is read by queryProductList
     * and never cleared here.
     */
    private Event_GetTouchPriceProduct m_CacheEvent;

    @Override
    public void connectionStatusChange(boolean status) {
        getFragmentByIndex(0).connectionStatusChange(status);
    }

    /**
     * instantiateItem returns the page the adapter already holds for this position, or creates one
     * through getItem. The result is null when the adapter or pager is not yet set or the item is
     * not a BaseFragment.
     */
    public BaseFragment getFragmentByIndex(int index) {
        if (m_PagerAdapter != null && m_ViewPager != null) {
            Object o = m_PagerAdapter.instantiateItem(m_ViewPager, index);
            if (o != null && o instanceof BaseFragment) {
                return ((BaseFragment) o);
            }
        }
        return null;
    }

    @Override
    public void networkChange(NetworkStatus status) {
        getFragmentByIndex(0).networkChange(status);
    }

    @Override
    public boolean onBackPress() {
        // The page gets the first chance at handling back. If it does not consume it, the JS side
        // is told only when the top back-stack entry name contains "Cordova", and then the
        // navigator goes back. This method always returns true.
        BaseFragment fragment = getFragmentByIndex(0);
        if ((fragment == null) || !fragment.onBackPress()) {
            MasterApplication app = (MasterApplication) BaseApplication.getInstance();
            int count = getActivity().getSupportFragmentManager().getBackStackEntryCount();
            if (count > 0) {
                FragmentManager.BackStackEntry entry = getActivity().getSupportFragmentManager().getBackStackEntryAt(count - 1);
                if (entry != null && entry.getName().contains("Cordova")) {
                    app.getEventHandler().send(JsMessageHandler.JsAction.onBackPressed);
                }
            }
            app.getActivityManager().goBack();
        }
        return true;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fields outlive view recreation, so this default holds only until a symbol is chosen.
        m_ProdId = "TXO";
        // Requires arguments to be set; an empty or missing account alias leaves the stored
        // futures alias unchanged.
        String futuresAccountAlias = getArguments().getString("TouchPriceOptionKeyAccount");
        if (!TextUtils.isEmpty(futuresAccountAlias)) {
            ((MasterApplication) BaseApplication.getInstance()).getDataStore().setFuturesAccountAlias(futuresAccountAlias);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_touch_price_option_main_ex, container, false);
        m_ViewPager = ((MLViewPager) rootView.findViewById(R.id.touch_price_option_ex_main_pager));

        // Setting a newly built adapter makes the pager drop the current page, because the new
        // adapter holds no fragments yet; it then calls getItem to build a new OptionFragment from
        // the updated Bundle. The lambda reads the m_ChangeSymbolCallBack field, which is assigned
        // by the time it runs, so each new page keeps the same callback.
        m_ChangeSymbolCallBack = (prodId, month, strikePrice, cp) -> {
            m_ProdId = prodId;
            m_Month = month;
            m_StrikePrice = strikePrice;
            m_CP = cp;
            m_Bundle.putString("TouchPriceOptionExKeySymbolProdId", m_ProdId);
            m_Bundle.putString("TouchPriceOptionExKeySymbolMonth", m_Month);
            m_Bundle.putString("TouchPriceOptionExKeySymbolStrikePrice", m_StrikePrice);
            m_Bundle.putString("TouchPriceOptionExKeySymbolCP", m_CP);
            m_PagerAdapter = new TouchPriceExOptionMainFragment.OptionPagerAdapter(getChildFragmentManager(), m_ChangeSymbolCallBack, this::queryProductList, m_Bundle);
            m_ViewPager.setAdapter(m_PagerAdapter);
            m_PagerAdapter.notifyDataSetChanged();
        };

        // On first creation this writes "TXO" plus three nulls; after a view rebuild it writes the
        // last chosen symbol.
        m_Bundle.putString("TouchPriceOptionExKeySymbolProdId", m_ProdId);
        m_Bundle.putString("TouchPriceOptionExKeySymbolMonth", m_Month);
        m_Bundle.putString("TouchPriceOptionExKeySymbolStrikePrice", m_StrikePrice);
        m_Bundle.putString("TouchPriceOptionExKeySymbolCP", m_CP);
        m_PagerAdapter = new TouchPriceExOptionMainFragment.OptionPagerAdapter(getChildFragmentManager(), m_ChangeSymbolCallBack, this::queryProductList, m_Bundle);
        m_ViewPager.setAdapter(m_PagerAdapter);
        return rootView;
    }

    /**
     * Results carrying an error message are ignored, so a failed query is never replayed from the
     * cache.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetTouchPriceProductUpdate(final Event_GetTouchPriceProduct ev) {
        if (TextUtils.isEmpty(ev.m_ErrMsg)) {
            m_CacheEvent = ev;
        }
    }

    /**
     * Events posted while paused are not delivered to this fragment and are not queued for it
     * here.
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
     * Both outcomes offer the same two buttons: "continue creating" runs an empty action, and
     * "close" sends a back press to the current activity. When the packet is present but its data
     * list is empty, no dialog is shown; keyboard detection is still switched back on.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTouchPriceCreated(final Event_CreateTouchPriceCond ev) {
        if (ev.m_Packet != null) {
            ArrayList<DialogActivity.DialogButton> buttonList = new ArrayList<>();
            //--- 繼續新增不需做任何事
            buttonList.add(new DialogActivity.DialogButton(BaseApplication.getInstance().getResources().getString(R.string.touch_price_alert_continue_create), "0", () -> {

            }));
            buttonList.add(new DialogActivity.DialogButton(BaseApplication.getInstance().getResources().getString(R.string.sys_close), "0", () -> {
                BaseApplication.getInstance().getCurrentActivity().onBackPressed();
            }));
            if (ev.m_Packet.serviceResponse.body.dataList != null && ev.m_Packet.serviceResponse.body.dataList.size() > 0) {
                TouchPriceData data = ev.m_Packet.serviceResponse.body.dataList.get(0);
                List<String> label = new ArrayList<>();
                String unit;
                // A cp value that is not a known option type makes the label use the futures
                // layout: name when present, product id and month, and the futures unit.
                if (SymbolQuote.OptionType.fromCode(data.cp) == null) {
                    String name = ((MasterApplication) BaseApplication.getInstance()).getEventTracker().getOrCreateQuoteSubscription(SymbolCache.MarketType.Futures).getSymbol(data.prodId, data.comym).getName();
                    if (!TextUtils.isEmpty(name)) {
                        label.add(name);
                    }
                    if (!TextUtils.isEmpty(data.prodId)) {
                        label.add(data.prodId);
                    }
                    unit=BaseApplication.getInstance().getResources().getString(R.string.quote_futures_order_unit);
                    if (!TextUtils.isEmpty(data.comym)) {
                        label.add(data.comym);
                    }
                } else {
                    // The option layout uses the product id when no name is found, then adds the
                    // month and the strike and call/put wrapped in brackets. For example, strike
                    // "100" and cp "C" add "[100" and "C]", which join as "[100 C]".
                    String name = ((MasterApplication) BaseApplication.getInstance()).getEventTracker().getOrCreateQuoteSubscription(SymbolCache.MarketType.Option).getSymbol(data.prodId, data.stkprice, data.cp, data.comym).getName();
                    if (!TextUtils.isEmpty(name)) {
                        label.add(name);
                    } else {
                        label.add(data.prodId);
                    }
                    unit=BaseApplication.getInstance().getResources().getString(R.string.quote_option_order_unit);
                    if (!TextUtils.isEmpty(data.comym)) {
                        label.add(data.comym);
                    }
                    if (!TextUtils.isEmpty(data.stkprice)) {
                        label.add("[" + data.stkprice);
                    }
                    if (!TextUtils.isEmpty(data.cp)) {
                        label.add(data.cp + "]");
                    }
                }
                // The condition text is added only when condition and price are both present and
                // the condition code parses; otherwise neither the condition nor the price
                // appears.
                if (!TextUtils.isEmpty(data.touCond) && !TextUtils.isEmpty(data.touPrice)) {
                    TouchCondition touchCondition = TouchCondition.fromCode(data.touCond);
                    if (touchCondition != null) {
                        label.add(BaseApplication.getInstance().getResources().getString(R.string.touch_price_alert_market_deal_price));
                        label.add(touchCondition.getDisplayName());
                        label.add(data.touPrice);
                    }
                }
                if(!TextUtils.isEmpty(data.bs)){
                    OrderSide side=OrderSide.fromCode(data.bs);
                    if(side!=null){
                        label.add(side.getDisplayName());
                    }
                }
                // Quantity and unit are joined with no space between them, e.g. "2" followed by
                // the unit string.
                if (!TextUtils.isEmpty(data.qry)) {
                    label.add(String.format("%s%s",data.qry,unit));
                }
                if(!TextUtils.isEmpty(data.os)){
                    OrderStrategy strategy=OrderStrategy.fromCode(data.os);
                    if(strategy!=null){
                        label.add(strategy.getDisplayName());
                    }
                }
                // A limit order shows the price label only when a price is present. Any other
                // parsed type shows the price label followed by the type's display name instead of
                // a number.
                String price=BaseApplication.getInstance().getResources().getString(R.string.touch_price_alert_price);
                if (!TextUtils.isEmpty(data.ordtype)) {
                    OrderType orderType=OrderType.fromCodeOne(data.ordtype);
                    if(orderType!=null){
                        if(orderType==OrderType.LIMIT){
                            if(!TextUtils.isEmpty(data.price)){
                                label.add(price);
                                label.add(data.price);
                            }
                        }else {
                            label.add(price);
                            label.add(orderType.getDisplayName());
                        }
                    }
                }
                // Label parts are joined with single spaces, followed by a blank line and the
                // server message. Both spans start at total length minus message length, so they
                // cover only the message. Example: label "A B" (3 chars) + "\n\n" (2) + a 4-char
                // message gives length 9, styled 5 to 9.
                SpannableString spannableString = new SpannableString(CommonUtils.join(label, " ") + "\n\n" +ev.m_Packet.serviceResponse.msg);
                spannableString.setSpan(new AbsoluteSizeSpan((int) CommonUtils.dpToPx(18)), spannableString.length() - ev.m_Packet.serviceResponse.msg.length(), spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(new ForegroundColorSpan(Color.BLACK), spannableString.length() - ev.m_Packet.serviceResponse.msg.length(), spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                BaseApplication.getInstance().getCurrentActivity().showDialogWithGravity(BaseApplication.getInstance().getResources().getString(R.string.touch_price_alert_title), spannableString, buttonList, Gravity.CENTER);
            }
        } else {
            // The failure path shows the event's error text with the same two buttons as the
            // success path.
            ArrayList<DialogActivity.DialogButton> buttonList = new ArrayList<>();
            buttonList.add(new DialogActivity.DialogButton(BaseApplication.getInstance().getResources().getString(R.string.touch_price_alert_continue_create), "0", () -> {

            }));
            buttonList.add(new DialogActivity.DialogButton(BaseApplication.getInstance().getResources().getString(R.string.sys_close), "0", () -> {
                BaseApplication.getInstance().getCurrentActivity().onBackPressed();
            }));
            BaseApplication.getInstance().getCurrentActivity().showDialogWithGravity(BaseApplication.getInstance().getResources().getString(R.string.touch_price_alert_title), ev.m_ErrMsg + "", buttonList, Gravity.CENTER);
        }
        // Runs after either branch, including the case where no dialog was shown.
        BaseApplication.getInstance().getActivityManager().setKeyboardDetection(true);
    }

    /**
     * Once a successful product list has been cached, later requests repost it on the
     * AjaxServiceManager bus instead of calling the network. Every subscriber on that bus receives
     * the replay.
     */
    public void queryProductList() {
        if (m_CacheEvent != null) {
            BaseApplication.getInstance().getModule(AjaxServiceManager.class).getEventBus().post(m_CacheEvent);
        } else {
            BaseApplication.getInstance().getModule(AjaxServiceManager.class).getFuturesQuoteApi().getTouchProduct();
        }
    }

    /**
     * Holds exactly one page. Its callbacks and Bundle are fixed at construction, so a symbol
     * change needs a new adapter.
     */
    private class OptionPagerAdapter extends FragmentStatePagerAdapter {

        private ChangeSymbolCallBack changeSymbolCallBack;
        private Runnable queryProductListAction;
        private Bundle bundle;
        private OptionPagerAdapter(FragmentManager fm, ChangeSymbolCallBack changeSymbolCallBack,Runnable queryProductListAction,Bundle bundle) {
            super(fm);
            this.changeSymbolCallBack = changeSymbolCallBack;
            this.queryProductListAction=queryProductListAction;
            this.bundle=bundle;
        }

        /**
         * Each call builds a new page and wires it to the host's callbacks. It also passes the
         * shared Bundle, not a copy.
         */
        @Override
        public Fragment getItem(int position) {
            OptionFragment fragment = new OptionFragment();
            fragment.setChangeSymbolCallBack(changeSymbolCallBack);
            fragment.setQueryProductListAction(queryProductListAction);
            fragment.setArguments(bundle);
            return fragment;
        }
        @Override
        public int getCount() {
            return 1;
        }
        /**
         * Replaces the base restore: every saved fragment under a key starting with "f" (the
         * prefix the state adapter uses for its pages) is removed and the removal runs at once.
         * The pager then builds pages anew through getItem, and no saved page state is restored.
         * Exceptions are printed and swallowed.
         */
        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
            try {
                FragmentTransaction fm = getChildFragmentManager().beginTransaction();
                if (state != null) {
                    Bundle bundle = (Bundle) state;
                    for (String key : bundle.keySet()) {
                        if (key.startsWith("f")) {
                            Fragment f = getChildFragmentManager().getFragment(bundle, key);
                            if (f != null) {
                                fm.remove(f);
                            } else {
                                Log.w("OptionPagerAdapter", "Bad fragment at key " + key);
                            }
                        }
                    }
                    fm.commit();
                    // Executing immediately makes the removals finish before the pager asks for
                    // its page.
                    getChildFragmentManager().executePendingTransactions();
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Carries the four symbol fields from the page to the host; the host stores them and rebuilds
     * the pager.
     */
    interface ChangeSymbolCallBack {

        void changeSymbol(String prodId, String month, String strikePrice, String cp);

    }
    /**
     * Page subclass that routes symbol changes and product-list requests to actions set by the
     * adapter. Both fields are null unless set, for example on a page recreated by the system
     * rather than by getItem, and then both calls do nothing beyond the superclass.
     */
    public static class OptionFragment extends TouchPriceExOptionFragment {

        private Runnable m_QueryProductListAction;
        private ChangeSymbolCallBack m_ChangeSymbolCallBack;

        @Override
        public void changeSymbol(String prodId, String month, String strikePrice, String cp) {
            // The superclass runs first because the host callback replaces the adapter, which
            // removes this page from the pager.
            super.changeSymbol(prodId, month, strikePrice, cp);
            if (m_ChangeSymbolCallBack != null) {
                m_ChangeSymbolCallBack.changeSymbol(prodId, month, strikePrice, cp);
            }
        }

        @Override
        public void queryProductList(){
            if(m_QueryProductListAction!=null){
                m_QueryProductListAction.run();
            }
        }

        public void setChangeSymbolCallBack(ChangeSymbolCallBack m_ChangeSymbolCallBack) {
            this.m_ChangeSymbolCallBack = m_ChangeSymbolCallBack;
        }

        public void setQueryProductListAction(Runnable m_QueryProductListAction) {
            this.m_QueryProductListAction = m_QueryProductListAction;
        }
    }
}
