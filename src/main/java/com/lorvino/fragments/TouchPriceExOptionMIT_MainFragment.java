/*
 * Hosts a one-page pager for the touch-price option order page, rebuilds that page when it reports
 * a new symbol, and shows a result dialog after a touch-price condition is created. onCreate sets
 * the default product id "TXO" and stores the account, and onCreateView fills the shared m_Bundle
 * and attaches an OptionPagerAdapter. Each OptionFragment it creates calls back into this fragment
 * through the symbol-change callback and the product-list action. The callback rewrites m_Bundle
 * and swaps in a new adapter. Event bus subscriptions are registered in onResume and dropped in
 * onPause, so the two subscriber methods run only while this fragment is resumed.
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
import com.lorvino.control.ViewPager.MLViewPager;
import com.lorvino.event.ajax.Event_CreateTouchPriceCond;
import com.lorvino.event.ajax.Event_GetTouchPriceProduct;
import com.lorvino.core.order.OrderForm.OrderSide;
import com.lorvino.core.order.OrderForm.OrderStrategy;
import com.lorvino.core.order.OrderForm.OrderType;
import com.lorvino.core.order.OrderForm.TouchCondition;
import com.lorvino.core.order.TradingReportManager;
import com.lorvino.core.model.SymbolCache;
import com.lorvino.core.model.SymbolQuote;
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

public class TouchPriceExOptionMIT_MainFragment extends BaseFragment
{
    /**
     * Pager that shows the single OptionFragment page; assigned in onCreateView and reused when
     * the adapter is replaced.
     */
    private MLViewPager m_ViewPager;
    /**
     * Replaced by a new adapter on every symbol change, so callers must read this field each time
     * rather than keep an old reference.
     */
    private FragmentStatePagerAdapter m_PagerAdapter;
    /**
     * Current symbol parts. m_ProdId starts as "TXO" in onCreate; the other three stay null until
     * the page first reports a symbol change.
     */
    private String m_ProdId;
    private String m_Month;
    private String m_StrikePrice;
    private String m_CP;
    private ChangeSymbolCallBack m_ChangeSymbolCallBack;
    /**
     * One Bundle object handed as arguments to every page the adapter creates; the callback
     * overwrites its keys before building a new adapter, so the next page starts on the chosen
     * symbol.
     */
    private Bundle m_Bundle = new Bundle();
    /**
     * Last product-list event that arrived without an error, replayed by queryProductList instead
     * of calling the API again.
     */
    private Event_GetTouchPriceProduct m_CacheEvent;

    /**
     * Implemented in onCreateView and invoked by OptionFragment.changeSymbol after its base class
     * has handled the change.
     */
    interface ChangeSymbolCallBack
    {
        void onChangeSymbol(String prodId, String month, String strikePrice, String cp);
    }

    /**
     * The adapter reports exactly one page, so index 0 is the only child to forward connection
     * changes to.
     */
    @Override
    public void connectionStatusChange(boolean isConnected)
    {
        BaseFragment fragment = getFragmentByIndex(0);
        fragment.connectionStatusChange(isConnected);
    }

    /**
     * instantiateItem on a FragmentStatePagerAdapter returns the fragment already held for that
     * position or creates one through getItem. The result is null before onCreateView has set the
     * pager and adapter, or when the item is not a BaseFragment.
     */
    public BaseFragment getFragmentByIndex(int index)
    {
        if (this.m_PagerAdapter != null && this.m_ViewPager != null)
        {
            Object fragment = this.m_PagerAdapter.instantiateItem(this.m_ViewPager, index);
            if (fragment != null && fragment instanceof BaseFragment)
                return (BaseFragment) fragment;
        }
        return null;
    }

    @Override
    public void networkChange(NetworkStatus state)
    {
        BaseFragment fragment = getFragmentByIndex(0);
        fragment.networkChange(state);
    }


    /**
     * The page gets the first chance to handle back. Only when it is missing or returns false does
     * this fragment notify the script side and navigate back. The method returns true in every
     * case, so the caller treats the press as handled.
     */
    @Override
    public boolean onBackPress()
    {
        BaseFragment fragment = getFragmentByIndex(0);
        if (fragment == null || fragment.onBackPress() == false)
        {
            //判斷Cordova
            MasterApplication app = (MasterApplication) BaseApplication.getInstance();
            // The entry at count - 1 is the top of the activity's back stack; it is checked only
            // when the stack is not empty.
            int currentIndex = getActivity().getSupportFragmentManager().getBackStackEntryCount();

            if (currentIndex > 0)
            {
                FragmentManager.BackStackEntry backStackEntry = getActivity().getSupportFragmentManager().getBackStackEntryAt(currentIndex - 1);
                // A top entry whose name contains "Cordova" also gets the onBackPressed script
                // action before the activity manager goes back.
                if (backStackEntry != null && backStackEntry.getName().contains("Cordova"))
                    app.getEventHandler().send(JsMessageHandler.JsAction.onBackPressed);
            }
            app.getActivityManager().goBack();
        }

        return true;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Default product id, written into m_Bundle by onCreateView so the first page opens on it.
        m_ProdId = "TXO";
        // The fragment must be created with arguments. The account is stored as the futures
        // account only when it is non-empty; otherwise the stored account is left as it was.
        String account = getArguments().getString("TouchPriceOptionKeyAccount");

        if (!TextUtils.isEmpty(account))
            ((MasterApplication) BaseApplication.getInstance()).getDataStore().setFuturesAccount(account);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_touch_price_option_mit_main_ex, container, false);
        this.m_ViewPager = rootView.findViewById(R.id.touch_price_option_mit_ex_main_pager);

        // The callback does not update the existing page in place. It stores the new symbol in
        // both the fields and m_Bundle, then attaches a fresh adapter, so the pager builds a new
        // OptionFragment whose arguments carry the chosen symbol.
        this.m_ChangeSymbolCallBack = new TouchPriceExOptionMIT_MainFragment.ChangeSymbolCallBack()
        {
            @Override
            public void onChangeSymbol(String prodId, String month, String strikePrice, String cp)
            {
                TouchPriceExOptionMIT_MainFragment.this.m_ProdId = prodId;
                TouchPriceExOptionMIT_MainFragment.this.m_Month = month;
                TouchPriceExOptionMIT_MainFragment.this.m_StrikePrice = strikePrice;
                TouchPriceExOptionMIT_MainFragment.this.m_CP = cp;
                TouchPriceExOptionMIT_MainFragment.this.m_Bundle.putString("TouchPriceOptionExKeySymbolProdId", prodId);
                TouchPriceExOptionMIT_MainFragment.this.m_Bundle.putString("TouchPriceOptionExKeySymbolMonth", month);
                TouchPriceExOptionMIT_MainFragment.this.m_Bundle.putString("TouchPriceOptionExKeySymbolStrikePrice", strikePrice);
                TouchPriceExOptionMIT_MainFragment.this.m_Bundle.putString("TouchPriceOptionExKeySymbolCP", cp);
                // The same callback object and a method reference to queryProductList are passed
                // on, so the new page can again report changes and request products.
                TouchPriceExOptionMIT_MainFragment.this.m_PagerAdapter = new TouchPriceExOptionMIT_MainFragment.OptionPagerAdapter(getChildFragmentManager(), m_ChangeSymbolCallBack, TouchPriceExOptionMIT_MainFragment.this::queryProductList, m_Bundle);
                TouchPriceExOptionMIT_MainFragment.this.m_ViewPager.setAdapter(TouchPriceExOptionMIT_MainFragment.this.m_PagerAdapter);
                TouchPriceExOptionMIT_MainFragment.this.m_PagerAdapter.notifyDataSetChanged();
            }
        };

        // On first creation only the product id holds a value; month, strike price and call/put
        // are put into the bundle as null.
        m_Bundle.putString("TouchPriceOptionExKeySymbolProdId", m_ProdId);
        m_Bundle.putString("TouchPriceOptionExKeySymbolMonth", this.m_Month);
        m_Bundle.putString("TouchPriceOptionExKeySymbolStrikePrice", this.m_StrikePrice);
        m_Bundle.putString("TouchPriceOptionExKeySymbolCP", this.m_CP);
        this.m_PagerAdapter = new OptionPagerAdapter(getChildFragmentManager(), this.m_ChangeSymbolCallBack, this::queryProductList, m_Bundle);
        this.m_ViewPager.setAdapter(m_PagerAdapter);

        return rootView;
    }

    /**
     * A cached event is re-posted on the AJAX event bus so registered subscribers receive it again
     * without a network call. With no cache, the futures quote API's touch-product request is made
     * instead.
     */
    public void queryProductList()
    {
        if (this.m_CacheEvent != null)
        {
            BaseApplication.getInstance().getModule(AjaxServiceManager.class).getEventBus().post(this.m_CacheEvent);
        }
        else
        {
            BaseApplication.getInstance().getModule(AjaxServiceManager.class).getFuturesQuoteApi().getTouchProduct();
        }
    }

    /**
     * Only events with an empty error message replace the cache; a failed response leaves the
     * previous cached list in place.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetTouchPriceProductUpdate(Event_GetTouchPriceProduct e)
    {
        if (TextUtils.isEmpty(e.m_ErrMsg))
            this.m_CacheEvent = e;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        BaseApplication.getInstance().getModule(AjaxServiceManager.class).getEventBus().unregister(this);
        BaseApplication.getInstance().getModule(TradingReportManager.class).getEventBus().unregister(this);

    }

    @Override
    public void onResume()
    {
        super.onResume();
        BaseApplication.getInstance().getModule(AjaxServiceManager.class).getEventBus().register(this);
        BaseApplication.getInstance().getModule(TradingReportManager.class).getEventBus().register(this);
    }

    /**
     * Both the success and the failure branch offer the same two buttons. The continue button's
     * action is empty, and the close button calls onBackPressed on the current activity. A
     * non-null packet leads to a summary dialog of the created condition; otherwise the error
     * message is shown.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTouchPriceCreated(Event_CreateTouchPriceCond event)
    {
        if (event.m_Packet != null)
        {
            ArrayList<DialogButton> buttonList = new ArrayList<DialogButton>();
            String text2 = BaseApplication.getInstance().getResources().getString(R.string.touch_price_alert_continue_create);
            DialogButton button2 = new DialogButton(text2, "0", () ->
            {

            });
            buttonList.add(button2);
            text2 = BaseApplication.getInstance().getResources().getString(R.string.sys_close);
            button2 = new DialogButton(text2, "0", () ->
            {
                BaseApplication.getInstance().getCurrentActivity().onBackPressed();
            });

            buttonList.add(button2);

            // With an empty or null mitList no dialog is shown, but keyboard detection still comes
            // back on below.
            if (((CreateTouchPriceCondPaket) event.m_Packet.serviceResponse.body).mitList != null && ((CreateTouchPriceCondPaket) event.m_Packet.serviceResponse.body).mitList.size() > 0)
            {
                // Only the first entry of mitList is summarised, however many the response holds.
                TouchPriceData touchPriceData = ((CreateTouchPriceCondPaket) event.m_Packet.serviceResponse.body).mitList.get(0);
                ArrayList<String> infoList = new ArrayList<String>();
                String unit;
                // When the call/put code does not map to an option type, the entry is treated as
                // futures. Its name is looked up by product and contract month, and the futures
                // unit is used. Otherwise the option branch is taken.
                if (SymbolQuote.OptionType.fromCode(touchPriceData.cp) == null)
                {
                    String commodityName = ((MasterApplication) BaseApplication.getInstance()).getEventTracker().getOrCreateQuoteSubscription(SymbolCache.MarketType.Futures).getSymbol(touchPriceData.prodId, touchPriceData.comym).getName();
                    if (!TextUtils.isEmpty(commodityName))
                    {
                        infoList.add(commodityName);
                    }
                    if (!TextUtils.isEmpty(touchPriceData.prodId))
                    {
                        infoList.add(touchPriceData.prodId);
                    }
                    unit = BaseApplication.getInstance().getResources().getString(R.string.quote_futures_order_unit);
                    if (!TextUtils.isEmpty(touchPriceData.comym))
                    {
                        infoList.add(touchPriceData.comym);
                    }
                }
                else
                {
                    // Option names are looked up with strike price and call/put as well. If no
                    // name is found, the product id stands in for it.
                    String commodityName = ((MasterApplication) BaseApplication.getInstance()).getEventTracker().getOrCreateQuoteSubscription(SymbolCache.MarketType.Option).getSymbol(touchPriceData.prodId, touchPriceData.stkprice, touchPriceData.cp, touchPriceData.comym).getName();
                    if (!TextUtils.isEmpty(commodityName))
                    {
                        infoList.add(commodityName);
                    }
                    else
                    {
                        infoList.add(touchPriceData.prodId);
                    }
                    unit = BaseApplication.getInstance().getResources().getString(R.string.quote_option_order_unit);
                    if (!TextUtils.isEmpty(touchPriceData.comym))
                    {
                        infoList.add(touchPriceData.comym);
                    }
                    if (!TextUtils.isEmpty(touchPriceData.stkprice))
                    {
                        // Strike and call/put go into separate tokens that open and close a
                        // bracket. Strike "17000" with cp "C" joins as "[17000 C]".
                        infoList.add("[" + touchPriceData.stkprice);
                    }
                    if (!TextUtils.isEmpty(touchPriceData.cp))
                    {
                        infoList.add(touchPriceData.cp + "]");
                    }
                }
                // The trigger part is added only when both condition and trigger price are
                // non-empty and the condition code maps to a TouchCondition; an unknown code drops
                // the whole part.
                if (!TextUtils.isEmpty(touchPriceData.touCond) && !TextUtils.isEmpty(touchPriceData.touPrice))
                {
                    TouchCondition touCond = TouchCondition.fromCode(touchPriceData.touCond);
                    if (touCond != null)
                    {
                        infoList.add(BaseApplication.getInstance().getResources().getString(R.string.touch_price_alert_market_deal_price));
                        infoList.add(touCond.getDisplayName());
                        infoList.add(touchPriceData.touPrice);
                    }
                }
                if (!TextUtils.isEmpty(touchPriceData.bs))
                {
                    OrderSide bs = OrderSide.fromCode(touchPriceData.bs);
                    if (bs != null)
                    {
                        infoList.add(bs.getDisplayName());
                    }
                }
                if (!TextUtils.isEmpty(touchPriceData.qry))
                {
                    // Quantity and unit are joined with no space between them, for example "2"
                    // followed by the option or futures unit string.
                    infoList.add(String.format("%s%s", touchPriceData.qry, unit));
                }
                if (!TextUtils.isEmpty(touchPriceData.os))
                {
                    OrderStrategy os = OrderStrategy.fromCode(touchPriceData.os);
                    if (os != null)
                    {
                        infoList.add(os.getDisplayName());
                    }
                }
                String priceStr = BaseApplication.getInstance().getResources().getString(R.string.touch_price_alert_price);
                if (!TextUtils.isEmpty(touchPriceData.ordtype))
                {
                    OrderType ordtype = OrderType.fromCodeOne(touchPriceData.ordtype);
                    if (ordtype != null)
                    {
                        // A limit order shows the price label and price only when a price is
                        // present. Any other mapped order type shows the price label followed by
                        // that type's display name in place of a number.
                        if (ordtype == OrderType.LIMIT)
                        {
                            if (!TextUtils.isEmpty(touchPriceData.price))
                            {
                                infoList.add(priceStr);
                                infoList.add(touchPriceData.price);
                            }
                        }
                        else
                        {
                            infoList.add(priceStr);
                            infoList.add(ordtype.getDisplayName());
                        }
                    }
                }

                // Text layout is the info tokens joined by single spaces, a blank line, then the
                // server message.
                SpannableString content = new SpannableString(CommonUtils.join(infoList, " ") + "\n" + "\n" + event.m_Packet.serviceResponse.msg);
                // Both spans cover only the last msg.length() characters, which is the server
                // message. With total length 30 and message length 4, characters 26 to 30 are
                // drawn at 18dp in black.
                content.setSpan(new AbsoluteSizeSpan((int) CommonUtils.dpToPx(18)), content.length() - event.m_Packet.serviceResponse.msg.length(), content.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                content.setSpan(new ForegroundColorSpan(Color.BLACK), content.length() - event.m_Packet.serviceResponse.msg.length(), content.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                BaseApplication.getInstance().getCurrentActivity().showDialogWithGravity(BaseApplication.getInstance().getResources().getString(R.string.touch_price_alert_title), content, buttonList, Gravity.CENTER);
            }
        }
        else
        {
            ArrayList<DialogButton> buttonList = new ArrayList<DialogButton>();
            String text2 = BaseApplication.getInstance().getResources().getString(R.string.touch_price_alert_continue_create);
            DialogButton button2 = new DialogButton(text2, "0", () ->
            {

            });
            buttonList.add(button2);
            text2 = BaseApplication.getInstance().getResources().getString(R.string.sys_close);
            button2 = new DialogButton(text2, "0", () ->
            {
                BaseApplication.getInstance().getCurrentActivity().onBackPressed();
            });

            buttonList.add(button2);

            BaseApplication.getInstance().getCurrentActivity().showDialogWithGravity(BaseApplication.getInstance().getResources().getString(R.string.touch_price_alert_title), "" + event.m_ErrMsg, buttonList, Gravity.CENTER);
        }

        // Keyboard detection is switched back on after every result, whether or not a dialog was
        // shown.
        BaseApplication.getInstance().getActivityManager().setKeyboardDetection(true);
    }

    /**
     * Page factory for the pager: it reports one page and creates it with the callback, the
     * product-list action and the shared bundle taken in its constructor.
     */
    private class OptionPagerAdapter extends FragmentStatePagerAdapter
    {

        private ChangeSymbolCallBack changeSymbolCallBack;
        private Runnable queryProductListAction;
        private Bundle arguments;

        @Override
        public int getCount()
        {
            return 1;
        }

        @Override
        public Fragment getItem(int position)
        {
            // A new OptionFragment is built each time and gets its hooks through setters, since
            // these are not carried in its arguments.
            OptionFragment f = new OptionFragment();
            f.setChangeSymbolCallBack(this.changeSymbolCallBack);
            f.setQueryProductListAction(this.queryProductListAction);
            f.setArguments(this.arguments);
            return f;
        }

        private OptionPagerAdapter(FragmentManager fm, ChangeSymbolCallBack changeSymbolCallBack, Runnable queryProductListAction, Bundle bundle)
        {
            super(fm);
            this.changeSymbolCallBack = changeSymbolCallBack;
            this.queryProductListAction = queryProductListAction;
            this.arguments = bundle;
        }

        /**
         * super.restoreState is not called, so saved pages are not reattached. Each fragment saved
         * under a key starting with "f" is removed from the child fragment manager instead,
         * leaving the pager to create fresh pages through getItem. A null state does nothing, and
         * any exception is printed and swallowed.
         */
        @Override
        public void restoreState(Parcelable state, ClassLoader loader)
        {
            try
            {
                Bundle bundle = (Bundle) state;
                FragmentTransaction trans = TouchPriceExOptionMIT_MainFragment.this.getChildFragmentManager().beginTransaction();
                if (bundle != null)
                {
                    // Saved fragment entries use keys starting with "f"
                    Iterator keyIterator = bundle.keySet().iterator();
                    while (keyIterator.hasNext())
                    {
                        String key = (String) keyIterator.next();
                        if (key.startsWith("f"))
                        {
                            Fragment f = TouchPriceExOptionMIT_MainFragment.this.getChildFragmentManager().getFragment(bundle, key);
                            if (f != null)
                            {
                                trans.remove(f);
                            }
                            else
                            {
                                // A key that starts with "f" but resolves to no fragment is logged
                                // and skipped, so the other saved pages are still removed.
                                Log.w("OptionPagerAdapter", "Bad fragment at key " + key);
                            }
                        }
                    }
                    trans.commit();
                    // Runs the removal at once so the old pages are gone before the pager asks
                    // this adapter for its page.
                    TouchPriceExOptionMIT_MainFragment.this.getChildFragmentManager().executePendingTransactions();
                }
            }
            catch (Exception e)
            {

                e.printStackTrace();
            }

        }
    }

    /**
     * Page used inside this pager. It leaves the order logic to TouchPriceExOptionMIT_Fragment and
     * routes two of its actions to the parent through hooks set by the adapter's getItem. With a
     * hook unset, queryProductList does nothing, and changeSymbol runs only the base class
     * handling.
     */
    public static class OptionFragment extends TouchPriceExOptionMIT_Fragment
    {
        private Runnable m_QueryProductListAction;
        private ChangeSymbolCallBack m_ChangeSymbolCallBack;

        @Override
        public void changeSymbol(String prodId, String month, String strikePrice, String cp)
        {
            // The base class handles the change before the parent is told. The parent then
            // replaces the adapter, so the pager builds a new page in place of this one.
            super.changeSymbol(prodId, month, strikePrice, cp);
            if (this.m_ChangeSymbolCallBack != null)
                this.m_ChangeSymbolCallBack.onChangeSymbol(prodId, month, strikePrice, cp);
        }

        @Override
        public void queryProductList()
        {
            if (this.m_QueryProductListAction != null)
                this.m_QueryProductListAction.run();
        }

        public void setQueryProductListAction(Runnable action)
        {
            this.m_QueryProductListAction = action;
        }

        public void setChangeSymbolCallBack(ChangeSymbolCallBack callBack)
        {
            this.m_ChangeSymbolCallBack = callBack;
        }
    }
}
