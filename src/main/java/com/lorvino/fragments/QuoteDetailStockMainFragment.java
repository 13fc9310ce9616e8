/*
 * Hosts a one-page pager that shows a stock quote page for a product id and swaps in a fresh page
 * whenever that page changes symbol. The id comes from the arguments, or else from the first entry
 * of the user's stored stock history, parsed from JSON into StockRecord objects, or else the
 * default "2888". StockPagerAdapter writes the id into each StockFragment it builds; the page's
 * changeSymbol reports back through StockSymbolCallback, and the host sets a new adapter for the
 * new id. Saved page fragments are dropped on restore so the page is rebuilt through getItem, and
 * while resumed the host shows order results from the application event bus as dialogs.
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

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.lorvino.common.HistoryKey;
import com.lorvino.control.ViewPager.MLViewPager;
import com.lorvino.event.ajax.Event_InsertOrder;
import com.lorvino.local.R;
import com.lorvino.mportal.BaseApplication;
import com.lorvino.mportal.DialogActivity.DialogButton;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class QuoteDetailStockMainFragment extends BaseFragment {

    private static final String TAG = "QuoteDetailStockMainFragment";
    private FragmentStatePagerAdapter m_PagerAdapter;
    private MLViewPager m_ViewPager;
    /**
     * Created in onCreateView before the first adapter, which copies it into each page it builds.
     */
    private StockSymbolCallback m_ChangeSymbolCallBack;
    /**
     * No saved-instance state is written here, so after recreation the id is worked out again from
     * the arguments or the history.
     */
    private String m_ProdId;
    /**
     * True only when the first history entry's market type a is anything other than "S", including
     * null; it stays false when the id comes from the arguments or no history is read. It is not
     * passed to the page.
     */
    private boolean m_IsWarrant = false;


    /**
     * Implemented by the anonymous callback in onCreateView; StockFragment calls it after its own
     * changeSymbol.
     */
    interface StockSymbolCallback {
        void onSymbolChanged(String prodId);
    }


    @Override
    public boolean onBackPress() {
        return super.onBackPress();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_ProdId = "2888";
        // This key must match the one the adapter writes into each page's arguments in getItem.
        String argumentData = getArguments().getString("QuoteDetailKeySymbolProdId", "");
        if (!TextUtils.isEmpty(argumentData)) {
            m_ProdId = argumentData;
        } else {
            // With no id in the arguments, the history is read from persistence data under a key
            // built from the member id. A missing store, bad JSON or any other exception leaves
            // the default "2888".
            MasterApplication application = (MasterApplication) BaseApplication.getInstance();       //取得目前的application
            String myUID = application.getSessionManager2().getIdno();                  //會員ID
            try {
                String store = application.getFileManager().readPersistenceData(HistoryKey.HISTORY_STOCK.keyFor(myUID));             //讀取資料
                if (store != null) {
                    Gson gson = new Gson();
                    Type listType = new TypeToken<ArrayList<StockRecord>>() {
                    }.getType();
                    try {
                        // Only the first entry is used. For example, stored text
                        // [{"b":"2330","a":"S"}] gives m_ProdId "2330" and m_IsWarrant false, and
                        // any other "a" sets it true. An empty list keeps the default, and a first
                        // entry without "b" sets m_ProdId to null.
                        ArrayList<StockRecord> tmpArray = gson.fromJson(store, listType);
                        if (tmpArray != null && tmpArray.size() > 0) {
                            m_ProdId = tmpArray.get(0).b;
                            if ("S".equals(tmpArray.get(0).a)) {
                                m_IsWarrant = false;
                            } else {
                                m_IsWarrant = true;
                            }
                        }
                    } catch (JsonSyntaxException e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) {
        super.onCreateView(inflater, container, b);

        View v = inflater.inflate(R.layout.fragment_quote_stock_main_derail, container, false);

        // Opens the Index view and selects its tab only when Index isn't already showing.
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
        m_ChangeSymbolCallBack = new StockSymbolCallback() {
            @Override
            public void onSymbolChanged(String prodId) {
                // The adapter keeps its id fixed, so a new adapter is built. Setting it on the
                // pager discards the current page and makes getItem build one whose arguments hold
                // the new id.
                m_ProdId = prodId;
                m_PagerAdapter = new StockPagerAdapter(getChildFragmentManager(), m_ChangeSymbolCallBack, m_ProdId);
                m_ViewPager.setAdapter(m_PagerAdapter);
                m_PagerAdapter.notifyDataSetChanged();
            }
        };

        // Looked up after the callback is created but before it can run, since the callback only
        // fires from a page's changeSymbol.
        m_ViewPager = (MLViewPager) v.findViewById(R.id.quote_derail_pager);

        // Must follow the callback's assignment, because the adapter copies the field's value at
        // construction.
        m_PagerAdapter = new StockPagerAdapter(getChildFragmentManager(), m_ChangeSymbolCallBack, m_ProdId);

        m_ViewPager.setAdapter(m_PagerAdapter);

        return v;
    }


    /**
     * Bus registration lasts only from onResume to onPause; keeping the calls paired avoids a
     * second registration, which EventBus rejects with an exception.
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


    // 下單觸發Event
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onOrderUpdate(final Event_InsertOrder event) {

        // Runs on the main thread because it shows dialogs. A non-empty m_Msg gives an
        // order-report dialog with three buttons and a non-empty m_ErrMsg a separate OK-only
        // dialog; both appear when both are set.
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


    @Override
    public void connectionStatusChange(final boolean status) {
        // Index 0 is the only page, because getCount() returns 1.
        this.getFragmentByIndex(0).connectionStatusChange(status);
    }


    /**
     * instantiateItem returns the page the adapter already holds for that position or builds one
     * through getItem. Anything not a BaseFragment, or a call before onCreateView, gives null.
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
     * Builds the single page from an id fixed at construction; a symbol change replaces the whole
     * adapter.
     */
    private class StockPagerAdapter extends FragmentStatePagerAdapter {

        private StockSymbolCallback symbolCallBack;
        private String prodId;

        private StockPagerAdapter(FragmentManager fm, StockSymbolCallback callBack, String innerProdId) {
            super(fm);
            symbolCallBack = callBack;
            prodId = innerProdId;
        }


        // 建立報價頁
        @Override
        public Fragment getItem(int position) {
            // Each call makes a new page and attaches the callback, which the fragment's saved
            // state doesn't hold. Only the id goes into the arguments.
            StockFragment fragment = new StockFragment();
            fragment.setChangeSymbolCallBack(symbolCallBack);
            Bundle arguments = new Bundle();
            arguments.putString("QuoteDetailKeySymbolProdId", prodId);
            fragment.setArguments(arguments);
            return fragment;
        }


        // 還原狀態時移除已保存的Fragment
        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
            // Replaces the base restore: fragments saved under keys starting with "f" (such as
            // "f0") are removed instead of reattached, and the immediate commit and execute finish
            // that before the pager needs a page. The page is then rebuilt through getItem, the
            // only place the callback is attached. Exceptions are printed and swallowed.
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
    public static class StockFragment extends QuoteDetailStockFragment {

        private StockSymbolCallback m_ChangeSymbolCallBack;

        public StockFragment() {
        }

        @Override
        public void changeSymbol(String prodId) {
            // The parent's handling runs first, then the host replaces this page with a new
            // instance for the new id; without a callback only the parent's handling runs.
            super.changeSymbol(prodId);
            if (m_ChangeSymbolCallBack != null) {
                m_ChangeSymbolCallBack.onSymbolChanged(prodId);
            }
        }


        public void setChangeSymbolCallBack(StockSymbolCallback changeSymbolCallBack) {
            m_ChangeSymbolCallBack = changeSymbolCallBack;
        }
    }




    // 欄位名稱對應儲存的JSON
    public class StockRecord {
        /**
         * The field names are the JSON keys of the stored history, so renaming them stops Gson
         * from filling them.
         */
        public String b;                //商品代號
        public String a;                //市場類別
    }
}
