/*
 * Hosts a one-page pager that shows a futures quote page for a product id and month, and swaps in
 * a fresh page whenever that page changes symbol. The host keeps the current product and month and
 * hands them to FuturesPagerAdapter, which writes them into the arguments of each FuturesFragment
 * it builds in getItem. The page's changeSymbol reports back through FuturesSymbolCallback, and
 * the host answers by setting a new adapter with the new values. Product and month are kept in the
 * saved-state bundle across recreation, while the adapter's restoreState drops the saved page
 * fragments so the page is rebuilt through getItem. While resumed, the host listens on the
 * application event bus for order results and shows them as dialogs.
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

import com.lorvino.control.ViewPager.MLViewPager;
import com.lorvino.event.ajax.Event_InsertOrder;
import com.lorvino.local.R;
import com.lorvino.mportal.BaseApplication;
import com.lorvino.mportal.DialogActivity.DialogButton;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class QuoteDetailFuturesMainFragment extends BaseFragment {

    private static final String TAG = "QuoteDetailFuturesMainFragment";
    private FragmentStatePagerAdapter m_PagerAdapter;
    private MLViewPager m_ViewPager;
    /**
     * Set in onCreateView and passed to every adapter, which attaches it to each page it builds.
     * It must be assigned before the first adapter is created, or the first page gets null and its
     * symbol changes go unreported.
     */
    private FuturesSymbolCallback m_ChangeSymbolCallBack;

    /**
     * Current product id, "FITX" unless the arguments or saved state give another; it is replaced
     * on each symbol change and written back in onSaveInstanceState.
     */
    private String m_ProdId;
    private String m_Month;


    /**
     * Implemented in this class only by the anonymous callback in onCreateView; FuturesFragment
     * calls it after its own changeSymbol so the host can rebuild the page.
     */
    interface FuturesSymbolCallback {
        void onSymbolChanged(String prodId, String month);
    }


    @Override
    public boolean onBackPress() {
        return super.onBackPress();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Default product, kept when the argument is missing or empty. m_Month stays null until
        // the first symbol change or a restore of saved state, so a fresh first page gets a null
        // month argument.
        m_ProdId = "FITX";
        // This key must match the one the adapter writes into each page's arguments in getItem().
        String argumentData = getArguments().getString("QuoteDetailKeySymbolProdId", "");
        if (!TextUtils.isEmpty(argumentData)) {
            m_ProdId = argumentData;
        }
        // Saved values override the arguments, so after recreation the page shows the last chosen
        // symbol, not the one the fragment was opened with; the current values act as defaults
        // when a key is absent.
        if (savedInstanceState != null) {
            m_ProdId = savedInstanceState.getString("QuoteDetailSavedProdId", m_ProdId);
            m_Month = savedInstanceState.getString("QuoteDetailSavedMonth", m_Month);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read back in onCreate.
        outState.putString("QuoteDetailSavedProdId", m_ProdId);
        outState.putString("QuoteDetailSavedMonth", m_Month);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) {
        super.onCreateView(inflater, container, b);

        View v = inflater.inflate(R.layout.fragment_quote_futures_main_derail, container, false);

        m_ViewPager = (MLViewPager) v.findViewById(R.id.quote_derail_pager);


        // Opens the Index view and selects its tab only when Index isn't already showing, so a tap
        // while it is shown does nothing.
        v.findViewById(R.id.title_bar_home_mlimg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!BaseApplication.getInstance().getActivityManager().isShowing("Index")) {
                    BaseApplication.getInstance().getActivityManager().openView("Index", null);
                    BaseApplication.getInstance().getActivityManager().selectTabByTag("Index");
                }
            }
        });


        // 換商品代號
        m_ChangeSymbolCallBack = new FuturesSymbolCallback() {
            @Override
            public void onSymbolChanged(String prodId, String month) {
                // The adapter keeps prodId and month fixed from its constructor, so a new adapter
                // is built instead of updating the old one. Setting it on the pager drops the
                // current page and asks the new adapter's getItem for position 0, whose arguments
                // carry the new values; e.g. switching to product X, month M yields a page with X
                // and M in its arguments.
                m_ProdId = prodId;
                m_Month = month;
                m_PagerAdapter = new FuturesPagerAdapter(getChildFragmentManager(), m_ChangeSymbolCallBack, m_ProdId, m_Month);
                m_ViewPager.setAdapter(m_PagerAdapter);
                m_PagerAdapter.notifyDataSetChanged();
            }
        };


        // Must come after the callback is assigned, because the adapter copies the field's value
        // when it is constructed.
        m_PagerAdapter = new FuturesPagerAdapter(getChildFragmentManager(), m_ChangeSymbolCallBack, m_ProdId, m_Month);
        m_ViewPager.setAdapter(m_PagerAdapter);

        return v;
    }


    // 下單觸發Event
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onOrderUpdate(final Event_InsertOrder event) {

        // Runs on the main thread because it shows dialogs. A non-empty m_Msg gives an
        // order-report dialog with three buttons, a non-empty m_ErrMsg gives a separate dialog
        // with one OK button, both appear when both are set, and nothing appears when both are
        // empty.
        if (!TextUtils.isEmpty(event.m_Msg)) {
            final ArrayList<DialogButton> dialogButtons = new ArrayList<>();

            dialogButtons.add(new DialogButton("", "0", 4, null));
            dialogButtons.add(new DialogButton("回報查詢", "0", new DialogButton.ClickListener() {
                @Override
                public void onClick2() {
                }
            }));
            dialogButtons.add(new DialogButton(BaseApplication.getInstance().getString(R.string.sys_ok), "0", null));
            BaseApplication.getInstance().getCurrentActivity().showDialogWithGravity("下單回報", event.m_Msg, dialogButtons, Gravity.LEFT);
        }

        if (!TextUtils.isEmpty(event.m_ErrMsg)) {
            final ArrayList<DialogButton> dialogButtons = new ArrayList<>();

            dialogButtons.add(new DialogButton(BaseApplication.getInstance().getString(R.string.sys_ok), "0", null));
            BaseApplication.getInstance().getCurrentActivity().showDialogWithGravity(BaseApplication.getInstance().getString(R.string.sys_msg), event.m_ErrMsg, dialogButtons, Gravity.LEFT);
        }
    }


    /**
     * The bus registration lasts only from onResume to onPause, so order events posted while
     * paused are not shown here; keeping the two calls paired avoids registering twice, which
     * EventBus rejects with an exception.
     */
    @Override
    public void onPause() {
        super.onPause();
        ((MasterApplication) BaseApplication.getInstance()).getDataStore().getEventBus().unregister(this);
    }


    @Override
    public void onResume() {
        super.onResume();
        ((MasterApplication) BaseApplication.getInstance()).getDataStore().getEventBus().register(this);
    }


    @Override
    public void connectionStatusChange(final boolean status) {
        // Index 0 is the only page, because getCount() returns 1.
        this.getFragmentByIndex(0).connectionStatusChange(status);
    }


    /**
     * instantiateItem returns the fragment the adapter already holds for that position, or builds
     * one through getItem. A result that isn't a BaseFragment, or a call before onCreateView has
     * set up the pager and adapter, gives null.
     */
    public BaseFragment getFragmentByIndex(final int index) {
        if (m_PagerAdapter != null && m_ViewPager != null) {
            Object o = m_PagerAdapter.instantiateItem(m_ViewPager, index);
            if (o != null && o instanceof BaseFragment) {
                return (BaseFragment) o;
            }
        }
        return null;
    }


    /**
     * Builds the single page from values fixed at construction; a symbol change replaces the whole
     * adapter rather than changing these fields.
     */
    private class FuturesPagerAdapter extends FragmentStatePagerAdapter {

        private FuturesSymbolCallback symbolCallBack;
        private String prodId;
        private String month;

        private FuturesPagerAdapter(FragmentManager fm, FuturesSymbolCallback callBack, String innerProdId, String month) {
            super(fm);
            symbolCallBack = callBack;
            prodId = innerProdId;
            this.month = month;
        }


        // 建立報價頁
        @Override
        public Fragment getItem(int position) {
            // Each call makes a new page and attaches the callback, which isn't part of the
            // fragment's saved state. The month may be null, since the host's m_Month starts null.
            FuturesFragment fragment = new FuturesFragment();
            fragment.setChangeSymbolCallBack(symbolCallBack);
            Bundle arguments = new Bundle();
            arguments.putString("QuoteDetailKeySymbolProdId", prodId);
            arguments.putString("QuoteDetailKeySymbolMonth", month);
            fragment.setArguments(arguments);
            return fragment;
        }


        // 還原狀態時移除已保存的Fragment
        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
            // Replaces the base restore. The base adapter saves each page's fragment under a key
            // starting with "f" (such as "f0"), and each fragment found under such a key is
            // removed instead of being reattached. Committing and running pending transactions at
            // once finishes the removal before the pager needs a page, so the page is built fresh
            // through getItem, the only place the callback is attached. Any exception is printed
            // and swallowed.
            try {
                FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
                if (state != null) {
                    Bundle bundle = (Bundle) state;
                    Iterable<String> keys = bundle.keySet();
                    for (String key : keys) {
                        if (key.startsWith("f")) {
                            Fragment f = getChildFragmentManager().getFragment(bundle, key);
                            if (f != null) {
                                fragmentTransaction.remove(f);
                            } else {
                                Log.w("TradesPagerAdapter", "Bad fragment at key " + key);
                            }
                        }
                    }
                    fragmentTransaction.commit();
                    getChildFragmentManager().executePendingTransactions();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        // 頁數
        @Override
        public int getCount() {
            return 1;
        }
    }


    /**
     * Public and static with a public no-argument constructor, which the fragment manager needs to
     * recreate it.
     */
    public static class FuturesFragment extends QuoteDetailFuturesFragment {

        private FuturesSymbolCallback m_ChangeSymbolCallBack;

        public FuturesFragment() {
        }

        @Override
        public void changeSymbol(String prodId, String month) {
            // The parent's handling runs first, then the host is told, and the host replaces this
            // page with a new instance. A page without a callback only runs the parent's handling.
            super.changeSymbol(prodId, month);
            if (m_ChangeSymbolCallBack != null) {
                m_ChangeSymbolCallBack.onSymbolChanged(prodId, month);
            }
        }


        public void setChangeSymbolCallBack(FuturesSymbolCallback changeSymbolCallBack) {
            m_ChangeSymbolCallBack = changeSymbolCallBack;
        }
    }

}
