/*
 * Hosts a single-page pager for futures touch-price entry and connects that page to
 * application-wide services. When the view is created, a FuturesPagerAdapter is built over the
 * child fragment manager; it hands every page the same argument Bundle, a symbol-change callback
 * and a product-list Runnable. When the page reports a symbol change, the callback writes the new
 * symbol into the shared Bundle and installs a fresh adapter, so a new page is built with those
 * arguments. Between onResume and onPause the fragment is registered on two event buses. It caches
 * successful product-list events for reuse and shows a result dialog when a touch-price condition
 * is created.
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

import androidx.annotation.NonNull;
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
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TouchPriceExFuturesMainFragment extends BaseFragment {
    private MLViewPager m_ViewPager;
    private FragmentStatePagerAdapter m_PagerAdapter;
    private SymbolChangeListener m_ChangeSymbolCallBack;
    /**
     * Holds the last product-list event that had no error message; queryProductList reposts it
     * instead of sending a new request.
     */
    private Event_GetTouchPriceProduct m_CacheEvent;
    /**
     * Set to "FITX" in onCreate and replaced only through the symbol-change callback.
     */
    private String m_ProdId;
    /**
     * Stays null until the first symbol change, so the first page receives a null month under its
     * month key.
     */
    private String m_Month;
    /**
     * The same Bundle instance is given to every adapter and set as the arguments of every page;
     * it is updated in place before each rebuild.
     */
    private Bundle m_Bundle = new Bundle();

    @Override
    public void connectionStatusChange(boolean isPriceConnected) {
        // Forwards the price-connection state to the only page, at index 0.
        getFragmentByIndex(0).connectionStatusChange(isPriceConnected);
    }

    /**
     * FragmentStatePagerAdapter.instantiateItem returns the fragment already held at this position if
     * there is one, and only otherwise builds it through getItem. Returns null before onCreateView
     * has set both the adapter and the pager.
     */
    public BaseFragment getFragmentByIndex(int index) {
        if (m_PagerAdapter != null && m_ViewPager != null) {
            Object item = m_PagerAdapter.instantiateItem(m_ViewPager, index);
            if (item != null && (item instanceof BaseFragment)) {
                return (BaseFragment)item;
            }
        }
        return null;
    }

    @Override
    public void networkChange(NetworkStatus status) {
        // Forwards network status changes to the only page, at index 0.
        getFragmentByIndex(0).networkChange(status);
    }

    @Override
    public boolean onBackPress() {
        // The page gets the first chance to handle the press; if it consumes it, nothing else
        // happens.
        BaseFragment fragment = getFragmentByIndex(0);
        if (fragment != null && fragment.onBackPress()) {
            return true;
        }

        MasterApplication app = (MasterApplication)BaseApplication.getInstance();
        int backstackCount = getActivity().getSupportFragmentManager().getBackStackEntryCount();
        if (backstackCount > 0) {
            FragmentManager.BackStackEntry entry = getActivity().getSupportFragmentManager().getBackStackEntryAt(backstackCount - 1);
            // When the top back-stack entry's name contains "Cordova", the JS layer is told about
            // the back press before going back.
            if (entry != null && entry.getName().contains("Cordova")) {
                app.getEventHandler().send(JsMessageHandler.JsAction.onBackPressed);
            }
        }
        // Otherwise navigation goes back through the app's activity manager, and true is always
        // returned, so the press never falls through to default handling.
        app.getActivityManager().goBack();
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Default product before any symbol change; onCreateView writes it into the shared Bundle.
        m_ProdId = "FITX";

        // getArguments() is dereferenced, so this fragment must be created with an arguments
        // Bundle; a missing or empty account leaves the stored futures account unchanged.
        String strAccount = getArguments().getString("TouchPriceFuturesKeyAccount");
        if (!TextUtils.isEmpty(strAccount)) {
            MasterApplication app = (MasterApplication)BaseApplication.getInstance();
            app.getDataStore().setFuturesAccount(strAccount);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_touch_price_futures_main_ex, container, false);
        m_ViewPager = (MLViewPager)view.findViewById(R.id.touch_price_futures_ex_main_pager);

        // Called from FuturesFragment.changeSymbol; building and setting a new adapter makes the
        // pager drop the current page and build a new one through getItem with the updated Bundle.
        m_ChangeSymbolCallBack = (prodId, month) -> {
            m_ProdId = prodId;
            m_Month = month;

            m_Bundle.putString("TouchPriceFuturesExKeySymbolProdId", m_ProdId);
            m_Bundle.putString("TouchPriceFuturesExKeySymbolMonth", m_Month);

            // 轉換第一個分頁
            m_PagerAdapter = new FuturesPagerAdapter(getChildFragmentManager(), m_ChangeSymbolCallBack, this::queryProductList, m_Bundle);
            m_ViewPager.setAdapter(m_PagerAdapter);
            m_PagerAdapter.notifyDataSetChanged();
        };

        // On first creation this stores "FITX" and a null month.
        m_Bundle.putString("TouchPriceFuturesExKeySymbolProdId", m_ProdId);
        m_Bundle.putString("TouchPriceFuturesExKeySymbolMonth", m_Month);

        // 設置第一個分頁
        m_PagerAdapter = new FuturesPagerAdapter(getChildFragmentManager(), m_ChangeSymbolCallBack, this::queryProductList, m_Bundle);
        m_ViewPager.setAdapter(m_PagerAdapter);
        return view;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetTouchPriceProductUpdate(Event_GetTouchPriceProduct event) {
        // Only error-free responses are cached; a failed response keeps the previously cached
        // event.
        if (TextUtils.isEmpty(event.m_ErrMsg)) {
            m_CacheEvent = event;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering here and registering in onResume means both subscriber methods receive
        // events only while the fragment is resumed.
        BaseApplication.getInstance().getModule(AjaxServiceManager.class).getEventBus().unregister(this);
        BaseApplication.getInstance().getModule(TradingReportManager.class).getEventBus().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        BaseApplication.getInstance().getModule(AjaxServiceManager.class).getEventBus().register(this);
        BaseApplication.getInstance().getModule(TradingReportManager.class).getEventBus().register(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTouchPriceCreated(Event_CreateTouchPriceCond event) {
        // A non-null packet means the server responded. A null packet shows m_ErrMsg instead. If
        // the response's dataList is null or empty, no dialog is shown, but keyboard detection is
        // still turned back on below.
        if (event.m_Packet != null) {
            // The continue button has an empty action, while the close button calls onBackPressed
            // on whichever activity is current.
            ArrayList<DialogButton> buttons = new ArrayList<>();
            buttons.add(new DialogButton(BaseApplication.getInstance().getResources().getString(R.string.touch_price_alert_continue_create), "0", () -> {

            }));
            buttons.add(new DialogButton(BaseApplication.getInstance().getResources().getString(R.string.sys_close), "0", () -> {
                BaseApplication.getInstance().getCurrentActivity().onBackPressed();
            }));
            // 後臺回應成功。
            if (((CreateTouchPriceCondPaket) event.m_Packet.serviceResponse.body).dataList != null && ((CreateTouchPriceCondPaket) event.m_Packet.serviceResponse.body).dataList.size() > 0) {
                // 取第一筆資料
                TouchPriceData data = ((CreateTouchPriceCondPaket) event.m_Packet.serviceResponse.body).dataList.get(0);
                List<String> items = new ArrayList<>();

                String unit;
                // A cp code that fromCode does not recognise (null result) is treated as futures,
                // and any recognised code as an option.
                SymbolQuote.OptionType optType = SymbolQuote.OptionType.fromCode(data.cp);
                if (optType == null) {
                    // 期貨。
                    String name = ((MasterApplication)BaseApplication.getInstance()).getEventTracker().getOrCreateQuoteSubscription(SymbolCache.MarketType.Futures)
                                                                                             .getSymbol(data.prodId, data.comym).getName();
                    if (!TextUtils.isEmpty(name)) {
                        items.add(name);
                    }
                    if (!TextUtils.isEmpty(data.prodId)) {
                        items.add(data.prodId);
                    }
                    unit = BaseApplication.getInstance().getResources().getString(R.string.quote_futures_order_unit);
                    if (!TextUtils.isEmpty(data.comym)) {
                        items.add(data.comym);
                    }
                } else {
                    // 選擇權。
                    String name = ((MasterApplication)BaseApplication.getInstance()).getEventTracker().getOrCreateQuoteSubscription(SymbolCache.MarketType.Option)
                                                                                             .getSymbol(data.prodId, data.stkprice, data.cp, data.comym).getName();
                    if (!TextUtils.isEmpty(name)) {
                        items.add(name);
                    } else {
                        // For options the product id is used only when the symbol has no name.
                        items.add(data.prodId);
                    }
                    unit = BaseApplication.getInstance().getResources().getString(R.string.quote_option_order_unit);
                    if (!TextUtils.isEmpty(data.comym)) {
                        items.add(data.comym);
                    }
                    if (!TextUtils.isEmpty(data.stkprice)) {
                        items.add(data.stkprice);
                    }
                    if (!TextUtils.isEmpty(data.cp)) {
                        items.add(data.cp);
                    }
                }

                // 觸及價格
                if (!TextUtils.isEmpty(data.touCond) && !TextUtils.isEmpty(data.touPrice)) {
                    OrderForm.TouchCondition touchCond = OrderForm.TouchCondition.fromCode(data.touCond);
                    if (touchCond != null) {
                        items.add(BaseApplication.getInstance().getResources().getString(R.string.touch_price_alert_market_deal_price));
                        items.add(touchCond.getDisplayName());
                        items.add(data.touPrice);
                    }
                }

                if (!TextUtils.isEmpty(data.bs)) {
                    OrderForm.OrderSide orderSide = OrderForm.OrderSide.fromCode(data.bs);
                    if (orderSide != null) {
                        items.add(orderSide.getDisplayName());
                    }
                }

                if (!TextUtils.isEmpty(data.qry)) {
                    // Quantity and unit are joined without a space, e.g. qry "3" becomes "3"
                    // followed directly by the futures or option unit text.
                    items.add(String.format("%s%s", data.qry, unit));
                }

                if (!TextUtils.isEmpty(data.os)) {
                    OrderForm.OrderStrategy strategy = OrderForm.OrderStrategy.fromCode(data.os);
                    if (strategy != null) {
                        items.add(strategy.getDisplayName());
                    }
                }

                String price = BaseApplication.getInstance().getResources().getString(R.string.touch_price_alert_price);
                // A recognised LIMIT type adds the price label and price only when a price is
                // present; any other recognised type adds the label and the type's display name.
                if (!TextUtils.isEmpty(data.ordtype)) {
                    OrderForm.OrderType type = OrderForm.OrderType.fromCodeOne(data.ordtype);
                    if (type != null) {
                        if (type == OrderForm.OrderType.LIMIT) {
                            if (!TextUtils.isEmpty(data.price)) {
                                items.add(price);
                                items.add(data.price);
                            }
                        } else {
                            items.add(price);
                            items.add(type.getDisplayName());
                        }
                    }
                }
                // The order details are joined with single spaces, followed by a blank line and
                // the server message.
                SpannableString string = new SpannableString(CommonUtils.join(items, " ") + "\n\n" + event.m_Packet.serviceResponse.msg);
                int size = (int) CommonUtils.dpToPx(18.0F);
                // The spans cover only the trailing server message: if the joined items are 20
                // characters and the message is 6, the total is 28 and the span runs from 22 to
                // 28.
                string.setSpan(new AbsoluteSizeSpan(size), string.length() - event.m_Packet.serviceResponse.msg.length(), string.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                string.setSpan(new ForegroundColorSpan(Color.BLACK), string.length() - event.m_Packet.serviceResponse.msg.length(), string.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                BaseApplication.getInstance().getCurrentActivity().showDialogWithGravity(BaseApplication.getInstance().getResources().getString(R.string.touch_price_alert_title), string, buttons, Gravity.CENTER);
            }
        } else {
            ArrayList<DialogButton> buttons = new ArrayList<>();
            buttons.add(new DialogButton(BaseApplication.getInstance().getResources().getString(R.string.touch_price_alert_continue_create), "0", () -> {

            }));
            buttons.add(new DialogButton(BaseApplication.getInstance().getResources().getString(R.string.sys_close), "0", () -> {
                BaseApplication.getInstance().getCurrentActivity().onBackPressed();
            }));

            // String concatenation turns a null error message into the text "null" rather than
            // failing.
            BaseApplication.getInstance().getCurrentActivity().showDialogWithGravity(BaseApplication.getInstance().getResources().getString(R.string.touch_price_alert_title), event.m_ErrMsg + "", buttons, Gravity.CENTER);
        }

        // Runs after both branches, including when the response list is null or empty and no
        // dialog was shown.
        BaseApplication.getInstance().getActivityManager().setKeyboardDetection(true);
    }

    public void queryProductList() {
        if (m_CacheEvent != null) {
            // Reposting on the Ajax event bus delivers the cached event again to its subscribers,
            // including onGetTouchPriceProductUpdate here, which keeps it cached.
            BaseApplication.getInstance().getModule(AjaxServiceManager.class).getEventBus().post(m_CacheEvent);
        } else {
            // With nothing cached, a new product request is sent through the futures quote API.
            BaseApplication.getInstance().getModule(AjaxServiceManager.class).getFuturesQuoteApi().getTouchProduct();
        }
    }

    /**
     * Builds the pager's single page and passes the host's callback, Runnable and shared Bundle
     * into each new page.
     */
    private class FuturesPagerAdapter extends FragmentStatePagerAdapter {
        private SymbolChangeListener symbolCallBack;
        private Runnable productListAction;
        private Bundle args;

        private FuturesPagerAdapter(FragmentManager fm, SymbolChangeListener callBack, Runnable ll, Bundle b) {
            super(fm);
            symbolCallBack = callBack;
            productListAction = ll;
            args = b;
        }

        @Override
        public int getCount() {
            // Show 1 total pages.
            return 1;
        }

        @Override
        public Fragment getItem(int position) {
            // Builds a new page on each call; the pager asks for it when no fragment is held at
            // the position.
            FuturesFragment fragment = new FuturesFragment();
            fragment.setChangeSymbolCallBack(symbolCallBack);
            fragment.setQueryProductListAction(productListAction);
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * Removes the fragments saved under keys starting with "f" from the child manager. Other
         * keys are ignored, and any exception is printed and swallowed so that restoring never
         * throws.
         */
        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
            // super.restoreState is not called, so saved pages are removed instead of reattached,
            // and the pager builds new ones through getItem with working callbacks.
            try {
                FragmentTransaction fix = getChildFragmentManager().beginTransaction();
                if (state != null) {
                    Bundle bundle = (Bundle) state;
                    Iterable<String> keys = bundle.keySet();
                    for (String key : keys) {
                        // FragmentStatePagerAdapter saves each page under "f" plus its position,
                        // so only those keys name fragments; other saved keys are skipped.
                        if (key.startsWith("f")) {
                            Fragment f = getChildFragmentManager().getFragment(bundle, key);
                            if (f != null) {
                                fix.remove(f);
                            } else {
                                Log.w("FuturesPagerAdapter", "Bad fragment at key " + key);
                            }
                        }
                    }
                    // The transaction is committed only when there was state to read; a null state
                    // leaves the child manager untouched.
                    fix.commit();
                    // Applies the removals immediately so they are done before the pager
                    // continues.
                    getChildFragmentManager().executePendingTransactions();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The page type the adapter creates; it relays symbol changes and product-list requests to the
     * host through the values set by its two setters.
     */
    public static class FuturesFragment extends TouchPriceExFuturesFragment {
        private SymbolChangeListener m_ChangeSymbolCallBack;
        private Runnable m_QueryProductListAction;

        public void setChangeSymbolCallBack(SymbolChangeListener listener) {
            m_ChangeSymbolCallBack = listener;
        }

        public void setQueryProductListAction(Runnable aciton) {
            m_QueryProductListAction = aciton;
        }

        @Override
        public void changeSymbol(String prodId, String month) {
            // The parent class handles the change first, and then the host callback replaces the
            // pager's adapter and with it this page.
            super.changeSymbol(prodId, month);
            if (m_ChangeSymbolCallBack != null) {
                m_ChangeSymbolCallBack.onSymbolChanged(prodId, month);
            }
        }

        @Override
        public void queryProductList() {
            // Does nothing if no action was set through setQueryProductListAction.
            if (m_QueryProductListAction != null) {
                m_QueryProductListAction.run();
            }
        }
    }

    /**
     * Implemented by the lambda in onCreateView and called by FuturesFragment.changeSymbol with
     * the new product id and month.
     */
    interface SymbolChangeListener
    {
        void onSymbolChanged(String symbol, String month);
    }
}
