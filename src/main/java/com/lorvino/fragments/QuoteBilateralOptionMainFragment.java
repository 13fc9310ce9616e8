/*
 * Hosts one bilateral option quote page in a pager and keeps its symbol, a product id and a month,
 * in a bundle passed as that page's arguments. The symbol starts as "TXO" with an empty month. It
 * is replaced by an option-market search callback, read as a sticky event when the view is built
 * or delivered later, and by any symbol change that the child page reports. Each change writes the
 * bundle and installs a new pager adapter, so the pager builds a fresh child page from the updated
 * arguments. While resumed, the fragment listens on two application event buses and shows order
 * insert, cancel and error reports as snackbars or dialogs. Back presses and connection and
 * network changes go to the child page first.
 */
package com.lorvino.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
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
import androidx.viewpager.widget.PagerAdapter;

import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.lorvino.common.CommonUtils;
import com.lorvino.common.network.NetworkStatus;
import com.lorvino.core.order.TradingReportManager;
import com.lorvino.core.model.SymbolCache;
import com.lorvino.control.ViewPager.MLViewPager;
import com.lorvino.event.ajax.Event_CancelOrder;
import com.lorvino.event.ajax.Event_InsertOrder;
import com.lorvino.event.js.Event_Callback;
import com.lorvino.event.mqtt.Event_ErrorReportUpdate;
import com.lorvino.local.R;
import com.lorvino.mportal.BaseApplication;
import com.lorvino.mportal.JsMessageHandler;
import com.lorvino.mportal.DialogActivity.DialogButton;
import com.lorvino.pkt.js.SearchProdCallback;

import app.core.MasterApplication;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.function.BiConsumer;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class QuoteBilateralOptionMainFragment extends BaseFragment {
    private MLViewPager m_ViewPager;
    /**
     * The same Bundle instance is written by setProdId and setMonth and handed to every adapter
     * built here.
     */
    private Bundle m_Bundle = new Bundle();

    /**
     * Returns null for a null event, unparsable JSON, an empty market or a market other than
     * Option, and such events stay sticky. Only a matching callback is removed from the sticky
     * store, so it is applied once.
     */
    private SearchProdCallback processSearchProdCallback(Event_Callback event) {
        SearchProdCallback ret = null;
        if (event != null) {
            SearchProdCallback searchProdCallback = null;
            try {
                searchProdCallback = new Gson().fromJson(event.m_JsonString, SearchProdCallback.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (searchProdCallback != null) {
                if (!TextUtils.isEmpty(searchProdCallback.market) && SymbolCache.MarketType.Option.getCode().equals(searchProdCallback.market)) {
                    MasterApplication app = (MasterApplication) BaseApplication.getInstance();
                    // Removing it stops a later getStickyEvent or sticky delivery on registration
                    // from applying the same search again.
                    app.getEventHandler().getEventBus().removeStickyEvent(event);
                    ret = searchProdCallback;
                }
            }
        }
        return ret;
    }

    private void setProdId(String prodId) {
        // The symbol lives only in the shared bundle under these keys, and it reaches the child
        // only through setArguments.
        this.m_Bundle.putString("BilateralOptionKeySymbolProdId", prodId);
    }

    private void setMonth(String month) {
        this.m_Bundle.putString("BilateralOptionKeySymbolMonth", month);
    }

    /**
     * After the base class handles the change, the new product and month are forwarded to the
     * callback. With no callback set, only the base behaviour runs.
     */
    public static class BilateralFragment extends QuoteBilateralOptionFragment {

        private BiConsumer<String, String> m_ChangeSymbolCallBack;

        @Override
        public void changeSymbol(String prodId, String month) {
            super.changeSymbol(prodId, month);
            if (this.m_ChangeSymbolCallBack != null) {
                this.m_ChangeSymbolCallBack.accept(prodId, month);
            }
        }


        public void setChangeSymbolCallBack(BiConsumer<String, String> changeSymbolCallBack) {
            this.m_ChangeSymbolCallBack = changeSymbolCallBack;
        }
    }


    /**
     * Declared as an inner class because restoreState needs the enclosing fragment's
     * getChildFragmentManager.
     */
    private class BilateralPagerAdapter extends FragmentStatePagerAdapter {

        private Bundle args;

        private BiConsumer<String, String> symbolChangeCallback;

        // handles the saved fragments itself instead of the default restore
        @Override
        public void restoreState(Parcelable savedState, ClassLoader classLoaders) {
            try {
                FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                if (savedState != null) {
                    Bundle bundle = (Bundle) savedState;
                    Iterator<String> itr = bundle.keySet().iterator();
                    while (itr.hasNext()) {
                        String key = itr.next();
                        if (key.startsWith("f")) {
                            Fragment f = getChildFragmentManager().getFragment(bundle, key);
                            if (f != null) {
                                ft.remove(f);
                            } else {
                                Log.w("BilateralPagerAdapter", "Bad fragment at key " + key);
                            }
                        }
                    }
                    ft.commit();
                    // Runs the removals now, before the pager asks for items, so a stale child
                    // cannot be picked up.
                    getChildFragmentManager().executePendingTransactions();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private BilateralPagerAdapter(FragmentManager fm, BiConsumer<String, String> symbolChangeCallback, Bundle args) {
            super(fm);
            this.symbolChangeCallback = symbolChangeCallback;
            this.args = args;
        }

        @Override
        public Fragment getItem(int position) {
            // Each call creates a new child that gets the shared bundle and the symbol-change
            // callback.
            BilateralFragment bilateralFragment = new BilateralFragment();
            bilateralFragment.setChangeSymbolCallBack(this.symbolChangeCallback);
            bilateralFragment.setArguments(this.args);
            return bilateralFragment;
        }

        @Override
        public int getCount() {
            // The pager always has exactly one page.
            return 1;
        }
    }

    /**
     * Asks the adapter for its fragment at index, which may create one through getItem. Returns
     * null when there is no pager, no adapter, or the result is not a BaseFragment.
     */
    public BaseFragment getFragmentByIndex(int index) {
        if (this.m_ViewPager != null) {
            PagerAdapter pagerAdapter = this.m_ViewPager.getAdapter();
            if (this.m_ViewPager.getAdapter() != null) {
                Object o = pagerAdapter.instantiateItem(m_ViewPager, index);
                if (o != null && o instanceof BaseFragment) {
                    return (BaseFragment) o;
                }
            }
        }
        return null;
    }

    /**
     * Does nothing before onCreateView has set the pager. Otherwise it writes the symbol and
     * installs a new adapter whose callback is this method, so a change reported by the child
     * comes back here and rebuilds the page.
     */
    public void changeSymbol(String prodId, String month) {
        if (this.m_ViewPager != null) {
            setProdId(prodId);
            setMonth(month);
            BilateralPagerAdapter adapter = new BilateralPagerAdapter(this.getChildFragmentManager(), (s, m) -> changeSymbol(s, m), this.m_Bundle);
            this.m_ViewPager.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment must be created with arguments, or this throws at creation.
        Bundle args = getArguments();
        Objects.requireNonNull(args);
        // Default symbol, used until a search callback or the child supplies another.
        this.setProdId("TXO");
        this.setMonth("");
        // A missing or empty alias leaves the futures account alias unchanged.
        String alias = args.getString("BilateralOptionKeyAccount");
        if (!TextUtils.isEmpty(alias)) {
            BaseApplication app = BaseApplication.getInstance();
            TradingReportManager tradingReportManager = app.getModule(TradingReportManager.class);
            tradingReportManager.setFuturesAccountAlias(alias);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_quote_option_main_bilateral, container, false);
        m_ViewPager = rootView.findViewById(R.id.bilateral_pager);

        MasterApplication app = (MasterApplication) BaseApplication.getInstance();

        // getStickyEvent reads the last callback without removing it. processSearchProdCallback
        // removes it only when it is for the option market.
        Event_Callback event_callback = app.getEventHandler().getEventBus().getStickyEvent(Event_Callback.class);
        SearchProdCallback searchProdCallback = processSearchProdCallback(event_callback);
        if (searchProdCallback != null) {
            this.setProdId(searchProdCallback.id);
            this.setMonth("");
        }

        // onCreateView runs before onResume, so a callback consumed here is already removed when
        // sticky delivery happens on registration.
        BilateralPagerAdapter pagerAdapter = new BilateralPagerAdapter(this.getChildFragmentManager(), (s, m) -> changeSymbol(s, m), this.m_Bundle);
        m_ViewPager.setAdapter(pagerAdapter);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the adapter when the view goes away, so the pager no longer drives child
        // fragments.
        this.m_ViewPager.setAdapter(null);
    }

    /**
     * Sticky, so the latest Event_Callback is delivered on register in onResume. BACKGROUND
     * delivery may run off the main thread, so the pager change is posted to the view.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.BACKGROUND)
    public void onSearchProdCallback(Event_Callback event) {
        SearchProdCallback searchProdCallback = processSearchProdCallback(event);
        if (searchProdCallback != null) {
            this.m_ViewPager.post(() -> changeSymbol(searchProdCallback.id, ""));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        MasterApplication app = (MasterApplication) BaseApplication.getInstance();
        // Unregisters from both buses that onResume registers on, keeping the pairs balanced.
        app.getDataStore().getEventBus().unregister(this);
        app.getEventHandler().getEventBus().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        MasterApplication app = (MasterApplication) BaseApplication.getInstance();
        app.getDataStore().getEventBus().register(this);
        app.getEventHandler().getEventBus().register(this);

    }

    @Override
    public boolean onBackPress() {
        // The child page gets the first chance to handle back. If there is no child or it returns
        // false, the JS side is notified when the top back-stack entry's name contains "Cordova",
        // then the activity manager goes back. The method always returns true.
        BaseFragment currentFragment = this.getFragmentByIndex(0);
        if (currentFragment == null || !currentFragment.onBackPress()) {
            MasterApplication app = (MasterApplication) BaseApplication.getInstance();
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            int count = fragmentManager.getBackStackEntryCount();
            if (count > 0) {
                FragmentManager.BackStackEntry entry = fragmentManager.getBackStackEntryAt(count - 1);
                if (entry != null) {
                    String backStackName = entry.getName();
                    if (backStackName.contains("Cordova")) {
                        app.getEventHandler().send(JsMessageHandler.JsAction.onBackPressed);
                    }
                }
            }
            app.getActivityManager().goBack();
        }
        return true;
    }

    @Override
    public void connectionStatusChange(boolean isConnected) {
        // Forwards to the single child page held by the pager.
        BaseFragment currentFragment = this.getFragmentByIndex(0);
        currentFragment.connectionStatusChange(isConnected);
    }

    @Override
    public void networkChange(NetworkStatus type) {
        BaseFragment currentFragment = this.getFragmentByIndex(0);
        currentFragment.networkChange(type);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onErrorReportUpdate(Event_ErrorReportUpdate update) {
        if ("47".equals(update.m_Code)) {
            return;
        }
        if (!TextUtils.isEmpty(update.m_Msg)) {
            if (TextUtils.isEmpty(update.m_Key)) {
                BaseApplication.getInstance().getCurrentActivity().showMessageWithGravity(BaseApplication.getInstance().getString(R.string.sys_msg), update.m_Msg, Gravity.CENTER);
            } else {
                ArrayList<DialogButton> dialogButtonList = new ArrayList<>();
                dialogButtonList.add(new DialogButton(BaseApplication.getInstance().getString(R.string.sys_ok), "0", null));
                BaseApplication.getInstance().getCurrentActivity().showDialogInternal(update.m_Key + update.m_Msg, BaseApplication.getInstance().getString(R.string.sys_msg), update.m_Msg, dialogButtonList, Gravity.CENTER);
            }
        } else {
            BaseApplication.getInstance().getCurrentActivity().showMessageWithGravity(BaseApplication.getInstance().getString(R.string.sys_msg), (update.m_Code + ""), Gravity.CENTER);
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onInsertOrderUpdate(Event_InsertOrder insertOrder) {
        if (!TextUtils.isEmpty(insertOrder.m_Msg)) {
            SpannableStringBuilder messageBuilder = new SpannableStringBuilder();
            messageBuilder.append(insertOrder.m_Msg.replace("\n", " ,  ").replace(":", " : "));
            messageBuilder.setSpan(new ForegroundColorSpan(Color.YELLOW), 0, messageBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            messageBuilder.setSpan(new AbsoluteSizeSpan((int) CommonUtils.dpToPx(15.0F)), 0, messageBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The pager view serves as the snackbar's anchor.
            Snackbar.make(this.m_ViewPager, messageBuilder, Snackbar.LENGTH_SHORT).show();
        }
        if (!TextUtils.isEmpty(insertOrder.m_ErrMsg)) {
            BaseApplication app = BaseApplication.getInstance();
            ArrayList<DialogButton> dialogButtonList = new ArrayList<>();
            dialogButtonList.add(new DialogButton(app.getString(R.string.sys_ok), "0", null));
            BaseApplication.getInstance().getCurrentActivity().showDialogWithGravity(app.getString(R.string.sys_msg), insertOrder.m_ErrMsg, dialogButtonList, Gravity.LEFT);
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCancelOrderUpdate(Event_CancelOrder cancelOrderUpdate) {
        if (!TextUtils.isEmpty(cancelOrderUpdate.m_Msg)) {

        }
        // With an order id, that id is passed as the dialog's first argument and prefixed to the
        // error text. Without one, a plain left-aligned dialog shows only the error.
        if (!TextUtils.isEmpty(cancelOrderUpdate.m_ErrMsg)) {
            ArrayList<DialogButton> dialogButtonList = new ArrayList<>();
            dialogButtonList.add(new DialogButton(BaseApplication.getInstance().getString(R.string.sys_ok), "0", null));
            if (!TextUtils.isEmpty(cancelOrderUpdate.m_OrderId)) {
                BaseApplication.getInstance().getCurrentActivity().showDialogInternal(cancelOrderUpdate.m_OrderId, BaseApplication.getInstance().getString(R.string.sys_msg), cancelOrderUpdate.m_OrderId + " " + cancelOrderUpdate.m_ErrMsg, dialogButtonList, Gravity.LEFT);
            } else {
                BaseApplication.getInstance().getCurrentActivity().showDialogWithGravity(BaseApplication.getInstance().getString(R.string.sys_msg), cancelOrderUpdate.m_ErrMsg, dialogButtonList, Gravity.LEFT);
            }
        }
    }

}
