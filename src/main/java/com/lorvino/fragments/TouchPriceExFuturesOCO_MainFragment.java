/*
 * Hosts one futures OCO touch-price page inside a pager and builds the dialog shown after a
 * touch-price order is created. The pager shows a single FuturesFragment. When that page reports a
 * new symbol, the host writes the product and month into a shared argument bundle and swaps in a
 * new adapter, so a fresh page is built with those arguments. Product-list requests from the page
 * are answered by reposting the last successful product event on the event bus, or by a network
 * request if none is cached. While resumed, the fragment listens on two event buses, and it passes
 * back presses and connection or network changes to the page.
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
import com.lorvino.control.ViewPager.MLViewPager;
import com.lorvino.event.ajax.Event_CreateTouchPriceCond;
import com.lorvino.event.ajax.Event_GetTouchPriceProduct;
import com.lorvino.local.R;
import com.lorvino.mportal.BaseApplication;
import com.lorvino.mportal.JsMessageHandler.JsAction;
import com.lorvino.mportal.DialogActivity.DialogButton;
import com.lorvino.pkt.ajax.CreateTouchPriceCondPaket;
import com.lorvino.pkt.mqtt.response.TouchPriceData;
import com.lorvino.core.model.SymbolQuote.OptionType;
import com.lorvino.core.model.SymbolCache;
import com.lorvino.core.order.OrderForm.OrderSide;
import com.lorvino.core.order.OrderForm.OrderStrategy;
import com.lorvino.core.order.OrderForm.OrderType;
import com.lorvino.core.order.OrderForm.TouchCondition;
import com.lorvino.core.order.TradingReportManager;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TouchPriceExFuturesOCO_MainFragment extends BaseFragment {

    /**
     * Shared argument bundle: the same instance is passed to every adapter and set as the
     * arguments of every page, so writes here change what later pages receive.
     */
    private Bundle m_Bundle = new Bundle();

    private ChangeSymbolCallBack m_ChangeSymbolCallBack;
    /**
     * Set to "FITX" in onCreate and replaced on each symbol change; m_Month stays null until the
     * page first reports a change, so the first bundle carries a null month.
     */
    private String m_ProdId;
    private String m_Month;

    private MLViewPager m_ViewPager;
    private FragmentStatePagerAdapter m_PagerAdapter;
    /**
     * Holds the last product-list event that had an empty error message; queryProductList reposts
     * it instead of sending a new request.
     */
    private Event_GetTouchPriceProduct m_CacheEvent;

    /**
     * Page type that passes symbol changes and product-list queries to hooks the adapter sets
     * after construction; with no hooks set, both calls do nothing beyond the parent's handling.
     */
    public static class FuturesFragment extends TouchPriceExFuturesOCO_Fragment {
        private ChangeSymbolCallBack m_ChangeSymbolCallBack;
        private Runnable m_QueryProductListAction;

        @Override
        public void changeSymbol(String p_ProdId, String p_Month) {
            // The parent handles the change first; the host's callback then replaces the adapter,
            // which builds a new page with the updated bundle.
            super.changeSymbol(p_ProdId, p_Month);
            if (this.m_ChangeSymbolCallBack != null) {
                this.m_ChangeSymbolCallBack.onChangeSymbol(p_ProdId, p_Month);
            }
        }

        @Override
        public void queryProductList() {
            // With no action set, the query is silently skipped.
            if (this.m_QueryProductListAction != null)
                this.m_QueryProductListAction.run();
        }

        public void setChangeSymbolCallBack(ChangeSymbolCallBack p_ChangeSymbolCallBack) {
            this.m_ChangeSymbolCallBack = p_ChangeSymbolCallBack;
        }

        public void setQueryProductListAction(Runnable p_QueryProductListAction) {
            this.m_QueryProductListAction = p_QueryProductListAction;
        }
    }

    interface ChangeSymbolCallBack {
        void onChangeSymbol(String p_ProdId, String p_Month);
    }

    @Override
    public void connectionStatusChange(boolean isConnect) {
        // The pager holds one page (getCount returns 1), so index 0 is the only page to inform.
        BaseFragment fr = getFragmentByIndex(0);
        fr.connectionStatusChange(isConnect);
    }

    /**
     * instantiateItem returns the page already held at that position or creates one through
     * getItem; null is returned before onCreateView has set the pager and adapter, or if the item
     * is not a BaseFragment.
     */
    public BaseFragment getFragmentByIndex(int p_Index) {
        BaseFragment fragment = null;
        if (m_PagerAdapter != null && m_ViewPager != null) {
            Object obj = m_PagerAdapter.instantiateItem(m_ViewPager, p_Index);
            if (obj != null && (obj instanceof BaseFragment)) {
                fragment = (BaseFragment) obj;
            }
        }
        return fragment;
    }

    @Override
    public void networkChange(NetworkStatus networkStatus) {
        BaseFragment fr = getFragmentByIndex(0);
        fr.networkChange(networkStatus);
    }

    @Override
    public boolean onBackPress() {


        // The page gets the first chance to handle back; only if it is absent or does not consume
        // the press does the host act.
        BaseFragment fr = getFragmentByIndex(0);
        if (fr == null || !fr.onBackPress()) {
            MasterApplication app = (MasterApplication) MasterApplication.getInstance();

            int backStackCount = getActivity().getSupportFragmentManager().getBackStackEntryCount();
            if (backStackCount > 0) {
                // If the top back-stack entry's name contains "Cordova", the JavaScript side is
                // told about the back press before the activity manager goes back.
                FragmentManager.BackStackEntry lastBackFrag = getActivity().getSupportFragmentManager().getBackStackEntryAt(backStackCount - 1);
                if (lastBackFrag != null && lastBackFrag.getName().contains("Cordova")) {
                    app.getEventHandler().send(JsAction.onBackPressed);
                }
            }
            app.getActivityManager().goBack();
        }


        // Always reports the press as handled, whichever branch ran.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must be set before creation; bundle.getString is called on the result without
        // a null check.
        Bundle bundle = getArguments();
        m_ProdId = "FITX";
        // A non-empty account from the arguments replaces the data store's futures account; a
        // missing or empty value leaves it unchanged.
        String defaultKeyAccount = bundle.getString("TouchPriceFuturesKeyAccount");
        if (!TextUtils.isEmpty(defaultKeyAccount))
            ((MasterApplication) MasterApplication.getInstance()).getDataStore().setFuturesAccount(defaultKeyAccount);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_touch_price_futures_oco_main_ex, container, false);
        m_ViewPager = view.findViewById(R.id.touch_price_futures_oco_ex_main_pager);

        // Each symbol change records the new values, writes them into the shared bundle, and
        // installs a new adapter so the pager creates a new page with those arguments; the new
        // adapter receives this same callback, so later changes repeat the cycle.
        m_ChangeSymbolCallBack = new ChangeSymbolCallBack() {
            @Override
            public void onChangeSymbol(String p_ProdId, String p_Month) {
                m_ProdId = p_ProdId;
                m_Month = p_Month;
                m_Bundle.putString("TouchPriceFuturesExKeySymbolProdId", m_ProdId);
                m_Bundle.putString("TouchPriceFuturesExKeySymbolMonth", m_Month);
                m_PagerAdapter = new FuturesPagerAdapter(getChildFragmentManager(), m_ChangeSymbolCallBack, TouchPriceExFuturesOCO_MainFragment.this::queryProductList, m_Bundle);
                m_ViewPager.setAdapter(m_PagerAdapter);
                m_PagerAdapter.notifyDataSetChanged();
            }
        };
        // Seeds the bundle before the first adapter exists, e.g. prodId "FITX" with a null month
        // on first display.
        m_Bundle.putString("TouchPriceFuturesExKeySymbolProdId", m_ProdId);
        m_Bundle.putString("TouchPriceFuturesExKeySymbolMonth", m_Month);
        // this::queryProductList becomes the Runnable that each page runs through
        // queryProductList.
        m_PagerAdapter = new FuturesPagerAdapter(getChildFragmentManager(), m_ChangeSymbolCallBack, this::queryProductList, m_Bundle);
        m_ViewPager.setAdapter(m_PagerAdapter);
        return view;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetTouchPriceProductUpdate(Event_GetTouchPriceProduct event) {
        // Failed responses are not cached and leave the earlier cached event in place; a reposted
        // cached event also reaches this handler and just reassigns the same object.
        if (TextUtils.isEmpty(event.m_ErrMsg))
            m_CacheEvent = event;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering here matches the registration in onResume, so events from either bus reach
        // this fragment only while it is resumed.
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
     * A non-null packet means the condition was created and a summary of its first OCO entry is
     * shown; a null packet shows the error message instead.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTouchPriceCreated(Event_CreateTouchPriceCond event) {
        if (null != event.m_Packet) {
            ArrayList<DialogButton> btnList = new ArrayList<>();
            // Continue runs an empty action; Close calls the current activity's onBackPressed.
            DialogButton btnContinue = new DialogButton(BaseApplication.getInstance().getResources().getString(R.string.touch_price_alert_continue_create), "0", () -> {
            });
            btnList.add(btnContinue);
            DialogButton btnClose = new DialogButton(BaseApplication.getInstance().getResources().getString(R.string.sys_close), "0",
                    () -> BaseApplication.getInstance().getCurrentActivity().onBackPressed());
            btnList.add(btnClose);
            // Only the first entry of ocoList is shown. If the list is null or empty, no dialog
            // appears, but keyboard detection is still turned back on below.
            if (((CreateTouchPriceCondPaket) event.m_Packet.serviceResponse.body).ocoList != null
                    && ((CreateTouchPriceCondPaket) event.m_Packet.serviceResponse.body).ocoList.size() > 0) {

                TouchPriceData orderInfo = ((CreateTouchPriceCondPaket) event.m_Packet.serviceResponse.body).ocoList.get(0);
                String onlyPriceStr = "";
                List<String> CombinePriceList = new ArrayList<>();
                // A cp code that OptionType does not recognise is treated as futures and looked up
                // by product and month; otherwise an option is looked up with strike and call/put
                // as well.
                if (OptionType.fromCode(orderInfo.cp) == null) {
                    String symbolName = ((MasterApplication) BaseApplication.getInstance()).getEventTracker().getOrCreateQuoteSubscription(SymbolCache.MarketType.Futures).getSymbol(orderInfo.prodId, orderInfo.comym).getName();
                    // For futures both the name and prodId are added; for options prodId is added
                    // only as a fallback when the name is empty.
                    if (!TextUtils.isEmpty(symbolName))
                        CombinePriceList.add(symbolName);

                    if (!TextUtils.isEmpty(orderInfo.prodId))
                        CombinePriceList.add(orderInfo.prodId);

                    // Unit text that is appended to each leg's quantity further down.
                    onlyPriceStr = BaseApplication.getInstance().getResources().getString(R.string.quote_futures_order_unit);

                    if (!TextUtils.isEmpty(orderInfo.comym))
                        CombinePriceList.add(orderInfo.comym);
                } else {
                    String symbolName = ((MasterApplication) BaseApplication.getInstance()).getEventTracker().getOrCreateQuoteSubscription(SymbolCache.MarketType.Option).getSymbol(orderInfo.prodId, orderInfo.stkprice, orderInfo.cp, orderInfo.comym).getName();
                    if (!TextUtils.isEmpty(symbolName))
                        CombinePriceList.add(symbolName);
                    else
                        CombinePriceList.add(orderInfo.prodId);

                    onlyPriceStr = BaseApplication.getInstance().getResources().getString(R.string.quote_option_order_unit);

                    if (!TextUtils.isEmpty(orderInfo.comym))
                        CombinePriceList.add(orderInfo.comym);

                    if (!TextUtils.isEmpty(orderInfo.stkprice))
                        CombinePriceList.add(orderInfo.stkprice);

                    if (!TextUtils.isEmpty(orderInfo.cp))
                        CombinePriceList.add(orderInfo.cp);
                }

                // Line 1
                CombinePriceList.add("\n");

                // The first leg is always worded with the "more than" label and touPrice; the
                // parsed condition is only checked for non-null, and its value does not pick the
                // wording.
                if (!TextUtils.isEmpty(orderInfo.touCond)
                        && !TextUtils.isEmpty(orderInfo.touPrice)) {
                    TouchCondition tc = TouchCondition.fromCode(orderInfo.touCond);
                    if (tc != null) {
                        CombinePriceList.add(BaseApplication.getInstance().getResources().getString(R.string.touch_price_alert_market_deal_price));
                        CombinePriceList.add(BaseApplication.getInstance().getResources().getString(R.string.order_touch_cond_more_than));
                        CombinePriceList.add(orderInfo.touPrice);
                    }
                }

                if (!TextUtils.isEmpty(orderInfo.bs)) {
                    // Unknown side codes make fromCode return null and the side is left out.
                    OrderSide c = OrderSide.fromCode(orderInfo.bs);
                    if (c != null) {
                        String bs = c.getDisplayName();
                        CombinePriceList.add(bs);
                    }
                }

                if (!TextUtils.isEmpty(orderInfo.qry)) {
                    // Quantity and unit are joined without a space, e.g. qry "2" with unit text U
                    // gives "2U".
                    String showText = String.format("%s%s", orderInfo.qry, onlyPriceStr);
                    CombinePriceList.add(showText);
                }

                if (!TextUtils.isEmpty(orderInfo.os)) {
                    OrderStrategy c = OrderStrategy.fromCode(orderInfo.os);
                    if (c != null)
                        CombinePriceList.add(c.getDisplayName());
                }


                // The same price label is used for both legs.
                String priceName = BaseApplication.getInstance().getResources().getString(R.string.touch_price_alert_price);
                if (!TextUtils.isEmpty(orderInfo.ordtype)) {
                    OrderType c = OrderType.fromCodeOne(orderInfo.ordtype);
                    if (c != null) {
                        // A limit leg shows the label and its price, or nothing if the price is
                        // empty; any other known type shows the label followed by the type's
                        // display name.
                        if (c == OrderType.LIMIT) {
                            if (!TextUtils.isEmpty(orderInfo.price)) {
                                CombinePriceList.add(priceName);
                                CombinePriceList.add(orderInfo.price);
                            }
                        } else {
                            CombinePriceList.add(priceName);
                            CombinePriceList.add(c.getDisplayName());
                        }
                    }
                }

                // Line 2
                CombinePriceList.add("\n");

                if (!TextUtils.isEmpty(orderInfo.touCond)
                        && !TextUtils.isEmpty(orderInfo.touPrice2)) {
                    // The second leg mirrors the first but always uses the "less than" label with
                    // touPrice2, under the same non-null check on the shared touCond.
                    TouchCondition tc = TouchCondition.fromCode(orderInfo.touCond);
                    if (tc != null) {
                        CombinePriceList.add(BaseApplication.getInstance().getResources().getString(R.string.touch_price_alert_market_deal_price));
                        CombinePriceList.add(BaseApplication.getInstance().getResources().getString(R.string.order_touch_cond_less_than));
                        CombinePriceList.add(orderInfo.touPrice2);
                    }
                }


                if (!TextUtils.isEmpty(orderInfo.bs2)) {
                    // Second-leg fields (bs2, qry2, os2, ordtype2, price2) follow the same rules
                    // as the first leg.
                    OrderSide c = OrderSide.fromCode(orderInfo.bs2);
                    if (c != null) {
                        String bs = c.getDisplayName();
                        CombinePriceList.add(bs);
                    }
                }

                if (!TextUtils.isEmpty(orderInfo.qry2)) {
                    String showText = String.format("%s%s", orderInfo.qry2, onlyPriceStr);
                    CombinePriceList.add(showText);
                }

                if (!TextUtils.isEmpty(orderInfo.os2)) {
                    OrderStrategy c = OrderStrategy.fromCode(orderInfo.os2);
                    if (c != null)
                        CombinePriceList.add(c.getDisplayName());
                }

                if (!TextUtils.isEmpty(orderInfo.ordtype2)) {
                    OrderType c = OrderType.fromCodeOne(orderInfo.ordtype2);
                    if (c != null) {
                        if (c == OrderType.LIMIT) {
                            if (!TextUtils.isEmpty(orderInfo.price2)) {
                                CombinePriceList.add(priceName);
                                CombinePriceList.add(orderInfo.price2);
                            }
                        } else {
                            CombinePriceList.add(priceName);
                            CombinePriceList.add(c.getDisplayName());
                        }
                    }

                }

                // Every element, including the "\n" markers, is joined with single spaces, e.g.
                // [A, B, "\n", C] becomes "A B \n C"; a blank line and the server message follow.
                String combineStr = CommonUtils.join(CombinePriceList, " ") + "\n\n" + event.m_Packet.serviceResponse.msg;
                SpannableString ss = new SpannableString(combineStr);
                // The span covers the last msg.length() characters, which is exactly the appended
                // server message, shown at 18dp converted to pixels.
                ss.setSpan(new AbsoluteSizeSpan((int) CommonUtils.dpToPx(18.0F)), ss.length() - event.m_Packet.serviceResponse.msg.length(), ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // The same range is coloured black, so only the server message gets both styles.
                ss.setSpan(new ForegroundColorSpan(Color.BLACK), ss.length() - event.m_Packet.serviceResponse.msg.length(), ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                BaseApplication.getInstance().getCurrentActivity().showDialogWithGravity(BaseApplication.getInstance().getResources().getString(R.string.touch_price_alert_title),
                        ss, btnList, Gravity.CENTER);
            }
        } else {
            // Error path with the same two buttons; "" + m_ErrMsg turns a null message into the
            // text "null".
            ArrayList<DialogButton> btnList = new ArrayList<>();
            DialogButton btnContinue = new DialogButton(BaseApplication.getInstance().getResources().getString(R.string.touch_price_alert_continue_create), "0", () -> {
            });
            btnList.add(btnContinue);
            DialogButton btnClose = new DialogButton(BaseApplication.getInstance().getResources().getString(R.string.sys_close), "0",
                    () -> BaseApplication.getInstance().getCurrentActivity().onBackPressed());
            btnList.add(btnClose);
            BaseApplication.getInstance().getCurrentActivity().showDialogWithGravity(BaseApplication.getInstance().getResources().getString(R.string.touch_price_alert_title)
                    , "" + event.m_ErrMsg,
                    btnList, Gravity.CENTER);
        }


        // Runs for both the success and the error path, so keyboard detection, switched off while
        // creating, is always turned back on.
        BaseApplication.getInstance().getActivityManager().setKeyboardDetection(true);
    }

    /**
     * Serves the page's product-list request: a cached successful event is posted again on the
     * AjaxServiceManager bus; otherwise the futures quote API is asked for the touch product list.
     */
    public void queryProductList() {
        if (null != m_CacheEvent) {
            BaseApplication.getInstance().getModule(AjaxServiceManager.class).getEventBus().post(m_CacheEvent);
        } else {
            BaseApplication.getInstance().getModule(AjaxServiceManager.class).getFuturesQuoteApi().getTouchProduct();
        }
    }

    /**
     * Single-page adapter that passes the callback, query action and shared bundle to each page it
     * creates.
     */
    private class FuturesPagerAdapter extends FragmentStatePagerAdapter {

        private ChangeSymbolCallBack changeSymbolCallBack;
        private Runnable queryProductListAction;
        private Bundle fragmentArgs;

        private FuturesPagerAdapter(FragmentManager fm, ChangeSymbolCallBack p_ChangeSymbolCallBack, Runnable p_QueryProductListAction, Bundle args) {
            super(fm);
            this.changeSymbolCallBack = p_ChangeSymbolCallBack;
            this.queryProductListAction = p_QueryProductListAction;
            this.fragmentArgs = args;
        }

        /**
         * Return the Fragment associated with a specified position.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            // Each call builds a new page and attaches the hooks, which are not part of the
            // arguments and so must be set here.
            FuturesFragment futuresFragment = new FuturesFragment();
            futuresFragment.setChangeSymbolCallBack(changeSymbolCallBack);
            futuresFragment.setQueryProductListAction(queryProductListAction);

            fragment = futuresFragment;
            // All pages get the same Bundle instance, not a copy made by this code.
            fragment.setArguments(fragmentArgs);
            return fragment;
        }

        /**
         * Return the number of views available.
         */
        @Override
        public int getCount() {
            // Exactly one page, so getFragmentByIndex(0) is the only valid lookup.
            return 1;
        }

        /**
         * Does not call super; it removes every saved page instead of restoring it, so pages are
         * rebuilt through getItem with their hooks reattached.
         */
        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
            try {
                FragmentTransaction ft = getChildFragmentManager().beginTransaction();

                if (state != null) {
                    Bundle bundle = (Bundle) state;

                    for (String key : bundle.keySet()) {
                        // FragmentStatePagerAdapter saves its fragments under keys starting with
                        // "f"; other keys in the saved bundle are skipped.
                        if (key.startsWith("f")) {
                            // getFragment returns null when the saved fragment cannot be found,
                            // and that key is only logged.
                            Fragment daggerFrg = getChildFragmentManager().getFragment(bundle, key);
                            if (daggerFrg != null) {
                                ft.remove(daggerFrg);
                            } else {
                                Log.w("FuturesPagerAdapter", "Bad fragment at key " + key);
                            }
                        }
                    }
                    // The removals are committed and run at once, and only when there was saved
                    // state to read.
                    ft.commit();
                    getChildFragmentManager().executePendingTransactions();
                }
            } catch (Exception e) {
                // Any failure is printed and swallowed, so the pager carries on with no restored
                // pages.
                e.printStackTrace();
            }
        }

    }
}
