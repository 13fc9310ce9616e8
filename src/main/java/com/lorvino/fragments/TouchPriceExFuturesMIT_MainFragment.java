/*
 * Hosts a one-page view pager that shows a touch-price order form and turns the responses to its
 * requests into dialogs. When the child page reports a symbol change, the host writes the new
 * product id and month into a shared argument bundle. It then installs a new adapter, so the pager
 * builds a fresh child from that bundle. Connection, network and back-press events go to page 0.
 * While resumed it listens on two event buses: it caches an error-free product-list response so
 * later product-list requests replay it, and it turns a create-condition response into a summary
 * or error dialog.
 */
package com.lorvino.fragments;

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
import com.lorvino.mportal.DialogActivity;
import com.lorvino.mportal.JsMessageHandler;
import com.lorvino.pkt.mqtt.response.TouchPriceData;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TouchPriceExFuturesMIT_MainFragment extends BaseFragment {

    private MLViewPager m_ViewPager;

    /**
     * Replaced by a new adapter on every symbol change, so any reference to it goes stale after a
     * change.
     */
    private FragmentStatePagerAdapter m_PagerAdapter;

    /**
     * The same instance goes to every adapter and from there to every child's setArguments. It is
     * updated in place before each new adapter is built, so the new child reads the latest product
     * id and month.
     */
    private Bundle m_Bundle = new Bundle();

    private ChangeSymbolCallBack m_ChangeSymbolCallBack;

    /**
     * m_ProdId is set to its default in onCreate. m_Month stays null until the first symbol
     * change, so the first child gets a null month.
     */
    private String m_ProdId;
    private String m_Month;

    /**
     * Last product-list event that had no error message. The shown code only replaces it and never
     * clears it.
     */
    private Event_GetTouchPriceProduct m_CacheEvent;

    @Override
    public void connectionStatusChange(boolean isConnected) {
        // The pager has a single page, so index 0 is the whole content.
        BaseFragment currentFragment = getFragmentByIndex(0);

        currentFragment.connectionStatusChange(isConnected);
    }

    /**
     * instantiateItem returns the fragment already held for the index, or creates one through
     * getItem. Returns null before onCreateView has set the pager and adapter, or if the item is
     * not a BaseFragment.
     */
    public BaseFragment getFragmentByIndex(int index) {
        if (m_PagerAdapter != null && m_ViewPager != null) {
            Object objectInstance = m_PagerAdapter.instantiateItem(m_ViewPager, index);
            if (objectInstance != null && objectInstance instanceof BaseFragment) {
                BaseFragment fragment = (BaseFragment) objectInstance;
                return fragment;
            }
        }

        return null;
    }

    @Override
    public void networkChange(NetworkStatus networkStatus) {
        BaseFragment currentFragment = getFragmentByIndex(0);

        currentFragment.networkChange(networkStatus);
    }

    @Override
    public boolean onBackPress() {
        BaseFragment currentFragment = getFragmentByIndex(0);

        // The host handles back only when the child does not consume it or is missing. In that
        // case it always navigates back, and the method returns true in every case.
        if (currentFragment == null || !currentFragment.onBackPress()) {
            MasterApplication masterApplication = (MasterApplication) BaseApplication.getInstance();

            int count = getActivity().getSupportFragmentManager().getBackStackEntryCount();

            if (count > 0) {
                FragmentManager.BackStackEntry info = getActivity().getSupportFragmentManager().getBackStackEntryAt(count - 1);

                // When the top back-stack entry's name contains "Cordova", the JS side is told
                // about the back press before the activity manager goes back.
                if (info != null && info.getName().contains("Cordova")) {
                    masterApplication.getEventHandler().send(JsMessageHandler.JsAction.onBackPressed);
                }
            }

            masterApplication.getActivityManager().goBack();
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        m_ProdId = "FITX";

        // Requires the fragment to be created with arguments, because getArguments() is
        // dereferenced directly.
        String account = getArguments().getString("TouchPriceFuturesKeyAccount");

        // A missing or empty account leaves the stored futures account as it was.
        if (!TextUtils.isEmpty(account)) {
            MasterApplication masterApplication = (MasterApplication) BaseApplication.getInstance();
            masterApplication.getDataStore().setFuturesAccount(account);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.fragment_touch_price_futures_mit_main_ex, container, false);

        m_ViewPager = rootView.findViewById(R.id.touch_price_futures_mit_ex_main_pager);

        // The lambda reads the m_ChangeSymbolCallBack field when it runs, so each new adapter gets
        // this same callback and later symbol changes keep working. Setting a new adapter makes
        // the pager ask getItem for a new child that reads the rewritten bundle.
        m_ChangeSymbolCallBack = (prodId, month) -> {
            m_ProdId = prodId;
            m_Month = month;

            m_Bundle.putString("TouchPriceFuturesExKeySymbolProdId", m_ProdId);
            m_Bundle.putString("TouchPriceFuturesExKeySymbolMonth", m_Month);

            m_PagerAdapter = new FuturesPagerAdapter(getChildFragmentManager(), m_ChangeSymbolCallBack, this::queryProductList, m_Bundle);
            m_ViewPager.setAdapter(m_PagerAdapter);
            m_PagerAdapter.notifyDataSetChanged();
        };

        // Written before the first adapter exists so the first child gets the default product id.
        m_Bundle.putString("TouchPriceFuturesExKeySymbolProdId", m_ProdId);
        m_Bundle.putString("TouchPriceFuturesExKeySymbolMonth", m_Month);

        m_PagerAdapter = new FuturesPagerAdapter(getChildFragmentManager(), m_ChangeSymbolCallBack, this::queryProductList, m_Bundle);
        m_ViewPager.setAdapter(m_PagerAdapter);

        return rootView;
    }

    /**
     * Only error-free responses are cached. After a failure the next queryProductList calls the
     * API again instead of replaying a stale result.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetTouchPriceProductUpdate(Event_GetTouchPriceProduct event) {
        if (TextUtils.isEmpty(event.m_ErrMsg)) {
            m_CacheEvent = event;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so events from either bus are handled only
        // while this fragment is resumed.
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
        // A null packet is treated as failure, and the dialog shows the event's error message as
        // its text.
        if (event.m_Packet == null) {
            ArrayList<DialogActivity.DialogButton> buttonList = new ArrayList<>();

            // "Continue" has an empty action, so the user stays on the form. "Close" goes back
            // from the current activity.
            buttonList.add(new DialogActivity.DialogButton(BaseApplication.getInstance().getResources().getString(R.string.touch_price_alert_continue_create), "0", () -> {

            }));
            buttonList.add(new DialogActivity.DialogButton(BaseApplication.getInstance().getResources().getString(R.string.sys_close), "0", () -> {
                BaseApplication.getInstance().getCurrentActivity().onBackPressed();
            }));

            String msg = event.m_ErrMsg;

            BaseApplication.getInstance().getCurrentActivity().showDialogWithGravity(
                    BaseApplication.getInstance().getResources().getString(R.string.touch_price_alert_title),
                    "" + msg,
                    buttonList,
                    Gravity.CENTER
            );
        } else {
            // Only the first entry of mitList is shown. A null or empty list produces no dialog.
            if (event.m_Packet.serviceResponse.body.mitList != null && event.m_Packet.serviceResponse.body.mitList.size() > 0) {
                TouchPriceData bodyMit = (event.m_Packet.serviceResponse.body).mitList.get(0);

                ArrayList<DialogActivity.DialogButton> buttonList = new ArrayList<>();

                buttonList.add(new DialogActivity.DialogButton(BaseApplication.getInstance().getResources().getString(R.string.touch_price_alert_continue_create), "0", () -> {

                }));
                buttonList.add(new DialogActivity.DialogButton(BaseApplication.getInstance().getResources().getString(R.string.sys_close), "0", () -> {
                    BaseApplication.getInstance().getCurrentActivity().onBackPressed();
                }));

                List<String> list = new ArrayList<>();

                String orderUnit = "";

                // A cp code that is not an option type means the entry is handled as futures.
                if (SymbolQuote.OptionType.fromCode(bodyMit.cp) == null) {
                    // 如果是期貨
                    MasterApplication masterApplication = (MasterApplication) BaseApplication.getInstance();
                    // Futures symbols are looked up by product id and month, and the result of
                    // getSymbol is used without a null check.
                    String fuName = masterApplication.getEventTracker().getOrCreateQuoteSubscription(SymbolCache.MarketType.Futures).getSymbol(bodyMit.prodId, bodyMit.comym).getName();

                    // The futures summary starts with name, product id and month, and each part is
                    // skipped when empty.
                    if (!TextUtils.isEmpty(fuName)) {
                        list.add(fuName);
                    }

                    if (!TextUtils.isEmpty(bodyMit.prodId)) {
                        list.add(bodyMit.prodId);
                    }

                    orderUnit = BaseApplication.getInstance().getResources().getString(R.string.quote_futures_order_unit);

                    if (!TextUtils.isEmpty(bodyMit.comym)) {
                        list.add(bodyMit.comym);
                    }
                } else {
                    // 如果是選擇權
                    MasterApplication masterApplication = (MasterApplication) BaseApplication.getInstance();
                    // Options are looked up by product id, strike, call/put and month. When the
                    // name is empty the product id is shown in its place, followed by month,
                    // strike and call/put.
                    String ooName = masterApplication.getEventTracker().getOrCreateQuoteSubscription(SymbolCache.MarketType.Option).getSymbol(bodyMit.prodId, bodyMit.stkprice, bodyMit.cp, bodyMit.comym).getName();

                    if (!TextUtils.isEmpty(ooName)) {
                        list.add(ooName);
                    } else {
                        list.add(bodyMit.prodId);
                    }

                    orderUnit = BaseApplication.getInstance().getResources().getString(R.string.quote_option_order_unit);

                    if (!TextUtils.isEmpty(bodyMit.comym)) {
                        list.add(bodyMit.comym);
                    }

                    if (!TextUtils.isEmpty(bodyMit.stkprice)) {
                        list.add(bodyMit.stkprice);
                    }

                    if (!TextUtils.isEmpty(bodyMit.cp)) {
                        list.add(bodyMit.cp);
                    }
                }

                // Both the condition code and the touch price are needed. An unknown condition
                // code adds nothing, not even the label.
                if (!TextUtils.isEmpty(bodyMit.touCond) && !TextUtils.isEmpty(bodyMit.touPrice)) {
                    OrderForm.TouchCondition touchCondition = OrderForm.TouchCondition.fromCode(bodyMit.touCond);

                    if (touchCondition != null) {
                        list.add(BaseApplication.getInstance().getResources().getString(R.string.touch_price_alert_market_deal_price));
                        list.add(touchCondition.getDisplayName());
                        list.add(bodyMit.touPrice);
                    }
                }

                if (!TextUtils.isEmpty(bodyMit.bs)) {
                    OrderForm.OrderSide orderSide = OrderForm.OrderSide.fromCode(bodyMit.bs);

                    if (orderSide != null) {
                        list.add(orderSide.getDisplayName());
                    }
                }

                // The quantity is joined to the unit with no space. For example, qry "2" becomes
                // "2" followed by the futures or option unit chosen above.
                if (!TextUtils.isEmpty(bodyMit.qry)) {
                    list.add(String.format("%s%s", bodyMit.qry, orderUnit));
                }

                if (!TextUtils.isEmpty(bodyMit.os)) {
                    OrderForm.OrderStrategy orderStrategy = OrderForm.OrderStrategy.fromCode(bodyMit.os);

                    if (orderStrategy != null) {
                        list.add(orderStrategy.getDisplayName());
                    }
                }

                String title = BaseApplication.getInstance().getResources().getString(R.string.touch_price_alert_price);

                // A LIMIT order shows the price label and price, and both are skipped when the
                // price is empty. Any other known type shows the label and the type's display
                // name.
                if (!TextUtils.isEmpty(bodyMit.ordtype)) {
                    OrderForm.OrderType orderType = OrderForm.OrderType.fromCodeOne(bodyMit.ordtype);

                    if (orderType != null) {
                        if (orderType == OrderForm.OrderType.LIMIT) {
                            if (!TextUtils.isEmpty(bodyMit.price)) {
                                list.add(title);
                                list.add(bodyMit.price);
                            }
                        } else {
                            list.add(title);
                            list.add(orderType.getDisplayName());
                        }
                    }
                }

                // For example, parts ["A", "B", "C"] give "A B C", a blank line, and then the
                // server message.
                String body = CommonUtils.join(list, " ") + "\n\n" + event.m_Packet.serviceResponse.msg;

                SpannableString spannableString = new SpannableString(body);
                // The server message is appended last, so the range from length minus msg length
                // to the end covers exactly that message. It is drawn at 18dp converted to pixels.
                spannableString.setSpan(
                        new AbsoluteSizeSpan((int) CommonUtils.dpToPx(18)),
                        spannableString.length() - event.m_Packet.serviceResponse.msg.length(),
                        spannableString.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                );

                // The same range is coloured opaque black (alpha ff), so the server message stands
                // apart from the summary above it.
                spannableString.setSpan(
                        new ForegroundColorSpan(0xff000000),
                        spannableString.length() - event.m_Packet.serviceResponse.msg.length(),
                        spannableString.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                );

                BaseApplication.getInstance().getCurrentActivity().showDialogWithGravity(
                        BaseApplication.getInstance().getResources().getString(R.string.touch_price_alert_title),
                        spannableString,
                        buttonList,
                        Gravity.CENTER
                );
            }
        }

        // Runs on every path, including failure and an empty list, so keyboard detection always
        // comes back on.
        BaseApplication.getInstance().getActivityManager().setKeyboardDetection(true);
    }

    /**
     * Lets a child page report a new product id and month to the host, which rebuilds the pager.
     */
    interface ChangeSymbolCallBack {
        void onSymbolChange(String prodId, String month);
    }

    /**
     * Posting the cached event lets subscribers on the Ajax bus get the earlier result again
     * without a network call. If nothing is cached, the API request's response arrives later
     * through onGetTouchPriceProductUpdate, which caches it.
     */
    public void queryProductList() {
        if (m_CacheEvent != null) {
            BaseApplication.getInstance().getModule(AjaxServiceManager.class).getEventBus().post(m_CacheEvent);
        } else {
            BaseApplication.getInstance().getModule(AjaxServiceManager.class).getFuturesQuoteApi().getTouchProduct();
        }
    }

    /**
     * Builds the pager's single FuturesFragment and hands it the host's callbacks and argument
     * bundle.
     */
    private class FuturesPagerAdapter extends FragmentStatePagerAdapter {

        private ChangeSymbolCallBack changeSymbolCallBack;
        private Runnable queryProductListAction;
        private Bundle fragmentArgs;

        /**
         * super.restoreState is not called. Fragments restored from saved pager state are removed
         * instead, so the pager creates a new page through getItem with the callbacks set again.
         */
        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
            try {
                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

                if (state != null) {
                    Bundle bundle = (Bundle) state;
                    for (String key : bundle.keySet()) {
                        // FragmentStatePagerAdapter saves its page fragments under keys that start
                        // with "f". Other keys are left alone.
                        if (key.startsWith("f")) {
                            Fragment newFragment = getChildFragmentManager().getFragment(bundle, key);

                            if (newFragment != null) {
                                transaction.remove(newFragment);
                            } else {
                                Log.w("FuturesPagerAdapter", "Bad fragment at key " + key);
                            }
                        }
                    }

                    // The removal is run at once so it is complete before the pager instantiates
                    // the page again. Any exception here is printed and swallowed.
                    transaction.commit();
                    getChildFragmentManager().executePendingTransactions();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getCount() {
            // Exactly one page, which is why the host always addresses index 0.
            return 1;
        }

        @Override
        public androidx.fragment.app.Fragment getItem(int position) {
            // The callbacks are set as fields, not arguments, so only fragments created here have
            // them.
            FuturesFragment fragment = new FuturesFragment();

            fragment.setChangeSymbolCallBack(changeSymbolCallBack);
            fragment.setQueryProductListAction(queryProductListAction);

            // Passes the shared bundle instance itself, so this child's arguments show the host's
            // current values.
            fragment.setArguments(fragmentArgs);

            return fragment;
        }

        /**
         * FuturesPagerAdapter 的 Constructor
         *
         * @param fragmentManager 子頁面的 FragmentManager
         */
        private FuturesPagerAdapter(FragmentManager fragmentManager, ChangeSymbolCallBack changeSymbolCallBack, Runnable queryProductListAction, Bundle fragmentArgs) {
            super(fragmentManager);

            this.changeSymbolCallBack = changeSymbolCallBack;
            this.queryProductListAction = queryProductListAction;
            this.fragmentArgs = fragmentArgs;
        }
    }

    /**
     * The page class. It sends symbol changes and product-list requests to the host through the
     * callback and action its adapter set.
     */
    public static class FuturesFragment extends TouchPriceExFuturesMIT_Fragment {
        private ChangeSymbolCallBack m_ChangeSymbolCallBack;
        private Runnable m_QueryProductListAction;

        /**
         * The parent class handles the change first. Then the host is notified, and it replaces
         * this fragment through a new adapter.
         */
        @Override
        public void changeSymbol(String prodId, String month) {
            super.changeSymbol(prodId, month);

            if (m_ChangeSymbolCallBack != null) {
                m_ChangeSymbolCallBack.onSymbolChange(prodId, month);
            }
        }

        @Override
        public void queryProductList() {
            // Does nothing when no action was set. Otherwise the host's queryProductList runs.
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
}
