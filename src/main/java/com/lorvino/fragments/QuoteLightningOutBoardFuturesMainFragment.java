/*
 * Hosts a one-page pager for lightning order entry on out-board futures, starting from the product
 * and month in the first saved history entry for the logged-in user. The shared m_Bundle holds
 * that symbol and is handed to each page as its arguments. When the page reports a new symbol,
 * changeSymbol writes it into the bundle and installs a new adapter so the page is built again
 * from it. While resumed, the fragment listens on two event buses: it caches the last error-free
 * product list for replay and shows order insert, cancel and error-report results. Connection,
 * network and back-press calls go to the page at index 0.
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
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentStatePagerAdapter;

import app.core.MasterApplication;

import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.lorvino.ajax.manager.AjaxServiceManager;
import com.lorvino.common.HistoryKey;
import com.lorvino.common.network.NetworkStatus;
import com.lorvino.control.ViewPager.MLViewPager;
import com.lorvino.login.LoginManager;
import com.lorvino.core.order.TradingReportManager;
import com.lorvino.event.ajax.Event_CancelOrder;
import com.lorvino.event.ajax.Event_GetLightningProduct;
import com.lorvino.event.ajax.Event_InsertOrder;
import com.lorvino.event.mqtt.Event_ErrorReportUpdate;
import com.lorvino.local.R;
import com.lorvino.mportal.BaseApplication;
import com.lorvino.mportal.DialogActivity;
import com.lorvino.mportal.JsMessageHandler;
import com.lorvino.pkt.js.OutBoardFuturesHistory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.function.BiConsumer;

import org.greenrobot.eventbus.ThreadMode;

public class QuoteLightningOutBoardFuturesMainFragment extends BaseFragment {

    private MLViewPager m_ViewPager;

    private FragmentStatePagerAdapter m_PagerAdapter;

    /**
     * Shared with every adapter and page built here; setProdId and setMonth write the symbol keys
     * into it, so pages created after a write read the new values.
     */
    private Bundle m_Bundle = new Bundle();

    /**
     * Last product-list event whose error message was empty; null until one arrives, and while
     * set, queryProductList reposts it instead of calling the API.
     */
    private Event_GetLightningProduct m_CacheEvent = null;

    private void setProdId(String id) {
        m_Bundle.putString("LightningOutBoardFuturesKeySymbolProd", id);
    }

    private void setMonth(String month) {
        m_Bundle.putString("LightningOutBoardFuturesKeySymbolMonth", month);
    }


    @Override
    public void onResume() {
        super.onResume();

        final AjaxServiceManager manager = BaseApplication.getInstance().getModule(AjaxServiceManager.class);
        // greenrobot EventBus throws if one subscriber registers twice, so each register here
        // relies on the matching unregister in onPause; events are handled only between resume and
        // pause.
        manager.getEventBus().register(this);
        final TradingReportManager reportManager = BaseApplication.getInstance().getModule(TradingReportManager.class);
        reportManager.getEventBus().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        final AjaxServiceManager manager = BaseApplication.getInstance().getModule(AjaxServiceManager.class);
        manager.getEventBus().unregister(this);
        final TradingReportManager reportManager = BaseApplication.getInstance().getModule(TradingReportManager.class);
        reportManager.getEventBus().unregister(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Gson g = new Gson();
        final String idno = BaseApplication.getInstance().getModule(LoginManager.class).getIdno();
        try {
            ArrayList<OutBoardFuturesHistory> outBoardFuturesHistories = new ArrayList<>();
            // History is stored as JSON under a key built from the user's idno, so each user gets
            // their own last symbol.
            String data = BaseApplication.getInstance().getFileManager().readPersistenceData(HistoryKey.HISTORY_OUT_BOARD_FUTURES.keyFor(idno));
            if (data != null) {
                // On malformed JSON the trace is printed and the list stays empty, leaving the
                // bundle without symbol keys.
                try {
                    outBoardFuturesHistories = g.fromJson(data, new TypeToken<ArrayList<OutBoardFuturesHistory>>() {
                    }.getType());
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                }
            }
            // Only the head of the list seeds the page; with entries [A/m1, B/m2] the bundle gets
            // id A and month m1. Any other exception in this block is swallowed by the outer
            // catch.
            if (outBoardFuturesHistories.size() > 0) {
                OutBoardFuturesHistory h = outBoardFuturesHistories.get(0);
                setProdId(h.id);
                setMonth(h.month);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_quote_out_board_futures_main_lightning, container, false);
        m_ViewPager = view.findViewById(R.id.quote_lightning_out_board_futures_main_pager);
        // The method references route the page's symbol changes and product-list requests back to
        // this host.
        m_PagerAdapter = new OutBoardFuturesPagerAdapter(getChildFragmentManager(), this::changeSymbol, this::queryProductList, m_Bundle);
        m_ViewPager.setAdapter(m_PagerAdapter);
        return view;
    }

    /**
     * Page class whose two hooks call back into the host. The callbacks live only in fields set by
     * the adapter, so on a page built without getItem they are null: changeSymbol then runs just
     * the parent logic and queryProductList does nothing.
     */
    public static class OutBoardFuturesFragment extends QuoteLightningOutBoardFuturesFragment {

        private BiConsumer<String, String> m_ChangeSymbolCallBack;

        private Runnable m_QueryProductList;

        public void setChangeSymbolConsumer(BiConsumer<String, String> consumer) {
            m_ChangeSymbolCallBack = consumer;
        }

        public void setQueryProductListConsumer(Runnable r) {
            m_QueryProductList = r;
        }

        @Override
        public void changeSymbol(String id, String month) {
            // The parent handles the change first; the host callback then rebuilds the pager
            // around the updated bundle.
            super.changeSymbol(id, month);
            if (m_ChangeSymbolCallBack != null) {
                m_ChangeSymbolCallBack.accept(id, month);
            }
        }

        @Override
        public void queryProductList() {
            if (m_QueryProductList != null) {
                m_QueryProductList.run();
            }
        }
    }

    private class OutBoardFuturesPagerAdapter extends FragmentStatePagerAdapter {

        private Bundle arguments = null;

        private BiConsumer<String, String> changeSymbolConsumer;

        private Runnable queryProductListConsumer;

        // Removes the fragments kept in the saved state instead of restoring them
        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
            // Keys starting with "f" are the per-page fragment entries in the adapter's saved
            // state. Removing them and not calling super leaves the adapter with no restored
            // pages, so each page comes from getItem with its callbacks attached.
            try {
                FragmentTransaction trans = getChildFragmentManager().beginTransaction();
                if (state != null) {
                    Bundle bundle = (Bundle) state;
                    Iterator<String> keys = bundle.keySet().iterator();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        if (key.startsWith("f")) {
                            Fragment f = getChildFragmentManager().getFragment(bundle, key);
                            if (f != null) {
                                trans.remove(f);
                            } else {
                                Log.w("OutBoardFuturesPagerAdapter", "Bad fragment at key " + key);
                            }
                        }
                    }
                    // Executing at once makes the removals finish before the pager asks the
                    // adapter for items again. Any failure here is only printed.
                    trans.commit();
                    getChildFragmentManager().executePendingTransactions();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getCount() {
            // A single page; getFragmentByIndex(0) in the forwarding methods relies on it.
            return 1;
        }

        private OutBoardFuturesPagerAdapter(FragmentManager fm, BiConsumer<String, String> changeSymbolConsumer, Runnable queryProductListConsumer, Bundle arguments) {
            super(fm);
            this.changeSymbolConsumer = changeSymbolConsumer;
            this.queryProductListConsumer = queryProductListConsumer;
            this.arguments = arguments;
        }

        @Override
        public Fragment getItem(int position) {
            OutBoardFuturesFragment f = new OutBoardFuturesFragment();
            f.setChangeSymbolConsumer(changeSymbolConsumer);
            f.setQueryProductListConsumer(queryProductListConsumer);
            // Every page gets m_Bundle as its arguments, so it starts from the symbol last written
            // by setProdId and setMonth.
            f.setArguments(arguments);
            return f;
        }
    }

    /**
     * Called by the page after the user picks a symbol, e.g. ("X", "Y"): the bundle keys become X
     * and Y, then a new adapter is set so a new page is created from getItem with those arguments.
     */
    public void changeSymbol(String id, String month) {
        setProdId(id);
        setMonth(month);
        m_PagerAdapter = new OutBoardFuturesPagerAdapter(getChildFragmentManager(), this::changeSymbol, this::queryProductList, m_Bundle);
        m_ViewPager.setAdapter(m_PagerAdapter);
        m_PagerAdapter.notifyDataSetChanged();
    }

    /**
     * instantiateItem returns the page already held for that position or builds one through
     * getItem. Returns null before onCreateView has run or when the item is not a BaseFragment.
     */
    public BaseFragment getFragmentByIndex(int index) {
        if (m_PagerAdapter != null && m_ViewPager != null) {
            Object object = m_PagerAdapter.instantiateItem(m_ViewPager, index);
            if (object != null) {
                if (object instanceof BaseFragment) {
                    return (BaseFragment) object;
                }
            }
        }
        return null;
    }

    /**
     * Reposting the cached event delivers it to this bus's subscribers, this fragment included,
     * without a new request. With no cache, the API is asked for products of the first out-board
     * account.
     */
    public void queryProductList() {
        if (m_CacheEvent != null) {
            BaseApplication.getInstance().getModule(AjaxServiceManager.class).getEventBus().post(m_CacheEvent);
        } else {
            BaseApplication.getInstance().getModule(AjaxServiceManager.class).getOutBoardApi().queryLightningProducts(BaseApplication.getInstance().getModule(TradingReportManager.class).getFirstOutBoardAccount());
        }

    }


    @org.greenrobot.eventbus.Subscribe(threadMode = org.greenrobot.eventbus.ThreadMode.MAIN)
    public void onLightningProductUpdate(Event_GetLightningProduct event) {
        // Only error-free results are cached, so a failed response is never replayed and the next
        // query goes to the API again.
        if (TextUtils.isEmpty(event.m_ErrMsg)) {
            m_CacheEvent = event;
        }
    }
    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onInsertOrderUpdate(Event_InsertOrder event) {

        // An info message shows as a snackbar when the view exists; an error message opens a
        // left-aligned dialog with one OK button. Both can appear for the same event.
        if (!TextUtils.isEmpty(event.m_Msg)) {
            View view = getView();
            if (view != null) {
                Snackbar.make(view, event.m_Msg, Snackbar.LENGTH_SHORT).show();
            }
        }
        if (!TextUtils.isEmpty(event.m_ErrMsg)) {
            ArrayList<DialogActivity.DialogButton> actions = new ArrayList<>();
            final DialogActivity.DialogButton btnOK = new DialogActivity.DialogButton(BaseApplication.getInstance().getString(R.string.sys_ok), "0", null);
            actions.add(btnOK);
            BaseApplication.getInstance().getCurrentActivity().showDialogWithGravity(BaseApplication.getInstance().getString(R.string.sys_msg), event.m_ErrMsg, actions, Gravity.LEFT);

        }
    }

    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onErrorReportUpdate(Event_ErrorReportUpdate event) {

        // A message with no key shows as a plain message. With a key, the dialog id is key plus
        // message, e.g. key "K" and message "M" give "KM".
        if (!TextUtils.isEmpty(event.m_Msg)) {
            if (TextUtils.isEmpty(event.m_Key)) {
                BaseApplication.getInstance().getCurrentActivity().showMessageWithGravity(BaseApplication.getInstance().getString(R.string.sys_msg), event.m_Msg, Gravity.CENTER);
            } else {
                ArrayList<DialogActivity.DialogButton> actions = new ArrayList<>();
                final DialogActivity.DialogButton btnOK = new DialogActivity.DialogButton(BaseApplication.getInstance().getString(R.string.sys_ok), "0", null);
                actions.add(btnOK);
                BaseApplication.getInstance().getCurrentActivity().showDialogInternal((event.m_Key + event.m_Msg), BaseApplication.getInstance().getString(R.string.sys_msg), event.m_Msg, actions, Gravity.CENTER);
            }
        } else {
            // With no message, the numeric code is shown as the text.
            BaseApplication.getInstance().getCurrentActivity().showMessageWithGravity(BaseApplication.getInstance().getString(R.string.sys_msg), event.m_Code + "", Gravity.CENTER);
        }

    }

    @org.greenrobot.eventbus.Subscribe(threadMode = org.greenrobot.eventbus.ThreadMode.MAIN)
    public void onCancelOrderUpdate(Event_CancelOrder event) {

        // Only failures are reported. With an order id, that id is the dialog id and prefixes the
        // text, e.g. "123 <error>".
        if (!TextUtils.isEmpty(event.m_ErrMsg)) {
            ArrayList<DialogActivity.DialogButton> actions = new ArrayList<>();
            final DialogActivity.DialogButton btnOK = new DialogActivity.DialogButton(BaseApplication.getInstance().getString(R.string.sys_ok), "0", null);
            actions.add(btnOK);
            if (!TextUtils.isEmpty(event.m_OrderId)) {
                BaseApplication.getInstance().getCurrentActivity().showDialogInternal(event.m_OrderId, BaseApplication.getInstance().getString(R.string.sys_msg), event.m_OrderId + " " + event.m_ErrMsg, actions, Gravity.LEFT);
            } else {
                BaseApplication.getInstance().getCurrentActivity().showDialogWithGravity(BaseApplication.getInstance().getString(R.string.sys_msg), event.m_ErrMsg, actions, Gravity.LEFT);
            }
        }
    }

    @Override
    public void connectionStatusChange(boolean connected) {
        // Forwarded to the single page; getFragmentByIndex may create that page if the adapter
        // does not yet hold it.
        BaseFragment f = getFragmentByIndex(0);
        if (f != null) {
            f.connectionStatusChange(connected);
        }
    }

    @Override
    public void networkChange(NetworkStatus status) {
        BaseFragment f = getFragmentByIndex(0);
        if (f != null) {
            f.networkChange(status);
        }
    }

    /**
     * Always returns true, so the caller never handles back itself. If the page consumes the press
     * nothing more happens. Otherwise, or when there is no page, the activity-level back path
     * runs.
     */
    @Override
    public boolean onBackPress() {

        BaseFragment f = getFragmentByIndex(0);
        if (f != null) {
            if (f.onBackPress()) {

            } else {
                MasterApplication application = (MasterApplication) BaseApplication.getInstance();
                int size = getActivity().getSupportFragmentManager().getBackStackEntryCount();
                if (size > 0) {
                    FragmentManager.BackStackEntry topStackEntity = getActivity().getSupportFragmentManager().getBackStackEntryAt(size - 1);
                    if (topStackEntity != null && topStackEntity.getName() != null) {
                        // A top back-stack entry whose name contains "Cordova" is first sent the
                        // JS onBackPressed action; goBack runs in either case.
                        if (topStackEntity.getName().contains("Cordova")) {
                            application.getEventHandler().send(JsMessageHandler.JsAction.onBackPressed);
                        }
                    }
                }
                application.getActivityManager().goBack();
            }
        } else {
            // Same path as the not-consumed branch above, used when no page could be obtained.
            MasterApplication application = (MasterApplication) BaseApplication.getInstance();
            int size = getActivity().getSupportFragmentManager().getBackStackEntryCount();
            if (size > 0) {
                FragmentManager.BackStackEntry topStackEntity = getActivity().getSupportFragmentManager().getBackStackEntryAt(size - 1);
                if (topStackEntity != null && topStackEntity.getName() != null) {
                    if (topStackEntity.getName().contains("Cordova")) {
                        application.getEventHandler().send(JsMessageHandler.JsAction.onBackPressed);
                    }
                }
            }
            application.getActivityManager().goBack();
        }

        return true;
    }
}
