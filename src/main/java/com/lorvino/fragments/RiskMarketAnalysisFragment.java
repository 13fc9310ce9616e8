/*
 * Shows risk market analysis rows for the session, accounts and months passed in the fragment
 * arguments, one pager page per pair of index moves around the zero row. While resumed and
 * visible, it subscribes to the trading report event bus, shows a spinner, sends a request, and
 * starts a timer chain that keeps requesting. Pausing or hiding unsubscribes and cancels the
 * timer. Matching update packets are formatted and merged into a numerically ordered map. The
 * first packet with a zero row and rows on both sides of it replaces the single placeholder page
 * with the real pages.
 */
package com.lorvino.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.lorvino.common.CommonUtils;
import com.lorvino.control.ViewPager.MLViewPager;
import com.lorvino.core.order.OrderForm;
import com.lorvino.core.order.TradingReportManager;
import com.lorvino.event.mqtt.Event_RiskMarketAnalysisUpdate;
import com.lorvino.local.R;
import com.lorvino.mportal.BaseApplication;
import com.lorvino.pkt.mqtt.response.RiskMarketAnalysisData;
import com.lorvino.pkt.mqtt.response.RiskMarketAnalysisUpdate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RiskMarketAnalysisFragment extends BaseFragment {

    private ProgressBar m_ProgressBar;
    private MLViewPager m_ViewPager;
    private CountDownTimer m_CountDownTimer;

    private Bundle m_Bundle;
    private OrderForm.TradeSession m_SessionMode;
    /**
     * Rows keyed by their idx_updn text but ordered by its numeric value, so higherEntry and
     * lowerEntry walk index moves in numeric order. The comparator throws NumberFormatException on
     * a key that does not parse as a double, which is why each row is checked before insertion.
     */
    private ConcurrentSkipListMap<String, RiskMarketAnalysisData> m_PagerData;
    /**
     * Single-page placeholder pager; comparing the pager's current adapter to this instance is how
     * the event handler tells whether the real pages have been built.
     */
    private RecyclerPagerAdapter m_InitPagerAdapter;

    /**
     * Starts true so a fragment that never receives setUserVisibleHint still starts and stops
     * through onResume and onPause; while it is hidden in a pager the flag is false and those
     * lifecycle calls do nothing.
     */
    private boolean m_bInViewPager = true;
    private ArrayList<String> m_AccountList = new ArrayList<>();
    private ArrayList<String> m_MonthList = new ArrayList<>();
    /**
     * The same object backs all three rows of the placeholder page, so filling its fields with
     * dashes changes every row at once.
     */
    private RiskMarketAnalysisData mInitRiskMarketAnalysisData = new RiskMarketAnalysisData();

    /**
     * Filled in step with m_RiskAdapterList, so index i of both lists is page i of the real pager.
     */
    private ArrayList<RecyclerView> m_RecyclerViewList = new ArrayList<>();
    private ArrayList<RiskMarketAnalysisAdapter> m_RiskAdapterList = new ArrayList<>();
    /**
     * One pool shared by every page's RecyclerView so row views can be reused across pages.
     */
    private RecyclerView.RecycledViewPool m_RecycledViewPool = new RecyclerView.RecycledViewPool();

    /**
     * Latest pager scroll state; updates that arrive while it is not idle are left for the idle
     * callback to show.
     */
    private int mScrollState = ViewPager.SCROLL_STATE_IDLE;

    public RiskMarketAnalysisFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        m_IsMainFragment = false;
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_Bundle = getArguments();
        if (m_Bundle == null) {
            m_Bundle = new Bundle();
        }
        // Missing arguments leave these lists empty, and then queryData sends nothing.
        ArrayList<String> accountArray = m_Bundle.getStringArrayList("RiskAccounts");
        ArrayList<String> monthArray = m_Bundle.getStringArrayList("Months");
        if (accountArray != null) {
            m_AccountList = accountArray;
        }
        if (monthArray != null) {
            m_MonthList = monthArray;
        }
        m_SessionMode = OrderForm.TradeSession.fromCode(m_Bundle.getString("Session"));
        m_PagerData = new ConcurrentSkipListMap<>((v1, v2) -> Double.valueOf(v1).compareTo(Double.valueOf(v2)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_risk_market_analysis, container, false);

        m_ProgressBar = view.findViewById(R.id.progressBar);
        m_ViewPager = view.findViewById(R.id.pager);
        m_ViewPager.setScrollable(true);
        TabLayout tabLayout = view.findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(m_ViewPager, true);

        // Placeholder page shown until real data arrives: one RecyclerView whose adapter receives
        // the same empty object for all three rows.
        RecyclerView recyclerView = new RecyclerView(container.getContext());
        recyclerView.setAdapter(new RiskMarketAnalysisAdapter(mInitRiskMarketAnalysisData, mInitRiskMarketAnalysisData, mInitRiskMarketAnalysisData));
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setItemAnimator(null);
        recyclerView.setHasFixedSize(true);

        // Cleared so that, with the fresh placeholder adapter set below, the next matching packet
        // builds pages into empty lists instead of appending to pages from an earlier view.
        m_RecyclerViewList.clear();
        m_RiskAdapterList.clear();
        m_InitPagerAdapter = new RecyclerPagerAdapter(Collections.singletonList(recyclerView));
        m_ViewPager.setAdapter(m_InitPagerAdapter);
        m_ViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
                mScrollState = state;
                // When a scroll settles, the page now shown gets a full refresh to catch packets
                // skipped during the scroll. The adapter list is empty until the real pages exist,
                // and getCurrentItem indexes it because pages and adapters were added in the same
                // order.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    if (m_RiskAdapterList.size() > 0) {
                        RiskMarketAnalysisAdapter adapter = m_RiskAdapterList.get(m_ViewPager.getCurrentItem());
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        });
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (m_bInViewPager)
            pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (m_bInViewPager)
            resume();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // A pager shows or hides this page through this call. getView is null before onCreateView,
        // in which case onResume starts the work later.
        m_bInViewPager = isVisibleToUser;
        if (isVisibleToUser) {
            if (getView() != null) {
                resume();
            }
        } else {
            if (getView() != null) {
                pause();
            }
        }
    }

    /**
     * Starts a refresh cycle: subscribe, show the spinner, request now, then start the timer
     * chain; pause undoes the subscription and stops the chain.
     */
    private void resume() {
        BaseApplication.getInstance().getModule(TradingReportManager.class).getEventBus().register(this);
        showLoading();
        queryData();
        initTimer(false);
    }

    private void pause() {
        BaseApplication.getInstance().getModule(TradingReportManager.class).getEventBus().unregister(this);
        cancelTimer();
    }

    /**
     * Trace: initTimer(false) runs a 500 ms timer with pendingQuery false, so it never queries and
     * only delays after the request resume already sent. Its onFinish calls initTimer(true), a
     * 1000 ms timer that queries once on the first tick with under 500 ms left and then restarts
     * itself, giving about one request per second.
     */
    private void initTimer(boolean force) {
        // Cancelling first keeps only one timer in m_CountDownTimer running.
        cancelTimer();
        long checkTimeout = 1000;
        long checkInterval = 100;
        if (force)
            m_CountDownTimer = new RiskMarketAnalysisTimer(checkTimeout, checkInterval, force).start();
        else {
            checkTimeout = checkTimeout / 2;
            m_CountDownTimer = new RiskMarketAnalysisTimer(checkTimeout, checkInterval, force).start();
        }
    }

    private void cancelTimer() {
        if (m_CountDownTimer != null) {
            m_CountDownTimer.cancel();
            m_CountDownTimer = null;
        }
    }

    /**
     * Needs a session and at least one account and one month; otherwise no request is made, and
     * the spinner stays visible until some update event arrives.
     */
    private void queryData() {
        if (m_SessionMode != null) {
            if (m_AccountList.size() > 0 && m_MonthList.size() > 0) {
                TradingReportManager reportManager = BaseApplication.getInstance().getModule(TradingReportManager.class);
                reportManager.requestRiskMarketAnalysis(m_SessionMode, m_AccountList, m_MonthList);
            }
        }
    }

    public void showLoading() {
        hideLoading();
        m_ProgressBar.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        m_ProgressBar.setVisibility(View.INVISIBLE);
    }

    @Override
    public void connectionStatusChange(boolean connectStatus) {

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRiskMarketAnalysisEvent(Event_RiskMarketAnalysisUpdate event) {
        if (event.m_Packet != null) {
            OrderForm.TradeSession session = OrderForm.TradeSession.fromCode(event.m_Packet.m_Session);
            ArrayList<String> accountList = event.m_Packet.m_AccountList;
            ArrayList<String> monthList = event.m_Packet.m_MonthList;
            ArrayList<RiskMarketAnalysisData> dataList = event.m_Packet.data;

            // The packet's lists are sorted in place before the comparison, so a packet matches
            // only when its sorted lists equal the argument lists element by element, in the
            // argument lists' own order.
            if (accountList != null && monthList != null && session != null) {
                Collections.sort(accountList);
                Collections.sort(monthList);

                if (accountList.equals(m_AccountList)
                        && monthList.equals(m_MonthList)
                        && session == m_SessionMode) {

                    // Values are formatted first. idx_updn becomes the map key, so it must still
                    // parse as a double after formatting or the row is skipped.
                    for (RiskMarketAnalysisData data : dataList) {
                        data.clzgain_bybalp = convert(data.clzgain_bybalp);
                        data.clzgain_bymkt = convert(data.clzgain_bymkt);
                        data.idx_updn = convert(data.idx_updn);
                        data.sumgain = convert(data.sumgain);
                        data.theta = convert(data.theta);
                        data.vega = convert(data.vega);
                        try {
                            Double.valueOf(data.idx_updn);
                        } catch (NumberFormatException exception) {
                            continue;
                        }

                        // A row whose index is numerically equal to an existing key updates the
                        // existing object field by field instead of replacing it. Page adapters
                        // hold references to these objects, so already built pages show the new
                        // values.
                        RiskMarketAnalysisData pagerData = m_PagerData.putIfAbsent(data.idx_updn, data);
                        if (pagerData != null) {
                            pagerData.open_delta = data.open_delta;
                            pagerData.delta = data.delta;
                            pagerData.gamma = data.gamma;
                            pagerData.idx = data.idx;
                            pagerData.clzgain_bybalp = data.clzgain_bybalp;
                            pagerData.clzgain_bymkt = data.clzgain_bymkt;
                            pagerData.idx_updn = data.idx_updn;
                            pagerData.sumgain = data.sumgain;
                            pagerData.theta = data.theta;
                            pagerData.vega = data.vega;
                        }
                    }

                    // The real pages are built only once, from the first matching packet that has
                    // a zero row with rows on both sides. After the adapter is swapped, every later packet only refreshes
                    // the current page.
                    if (m_ViewPager.getAdapter() == m_InitPagerAdapter) {
                        // halfSize caps the page count. With keys -200,-100,0,100,200 the size is
                        // 5 and halfSize is 2, giving pages (-100,0,100) and then (-200,0,200).
                        int pagerSize = m_PagerData.size();
                        int halfSize = pagerSize / 2;
                        // The lookup goes through the comparator, so any key that parses to 0.0,
                        // such as "0.0", is found.
                        RiskMarketAnalysisData centralData = m_PagerData.get("0");
                        if (centralData != null) {
                            // Each page shows the zero-move row with the next lower and higher rows around it
                            RiskMarketAnalysisData preData = null;
                            RiskMarketAnalysisData nextData = null;
                            // Each step moves one row further out on both sides and stops as soon
                            // as either side runs out; with keys -100,0,100,200,300 only one page
                            // is made.
                            for (int i = 0; i < halfSize; i++) {
                                Map.Entry<String, RiskMarketAnalysisData> nextEntry = m_PagerData.higherEntry(nextData == null ? centralData.idx_updn : nextData.idx_updn);
                                Map.Entry<String, RiskMarketAnalysisData> preEntry = m_PagerData.lowerEntry(preData == null ? centralData.idx_updn : preData.idx_updn);
                                if (nextEntry == null || preEntry == null) {
                                    break;
                                }
                                nextData = nextEntry.getValue();
                                preData = preEntry.getValue();
                                RecyclerView recyclerView = new RecyclerView(BaseApplication.getInstance().getCurrentActivity());
                                RiskMarketAnalysisAdapter adapter = new RiskMarketAnalysisAdapter(preData, centralData, nextData);
                                recyclerView.setAdapter(adapter);
                                recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
                                recyclerView.setItemAnimator(null);
                                recyclerView.setHasFixedSize(true);
                                recyclerView.setRecycledViewPool(m_RecycledViewPool);

                                m_RecyclerViewList.add(recyclerView);
                                m_RiskAdapterList.add(adapter);
                            }

                            // If no page could be built, the placeholder stays in place and the
                            // next matching packet tries again with the merged map.
                            if (!m_RecyclerViewList.isEmpty()) {
                                m_ViewPager.setAdapter(new RecyclerPagerAdapter(m_RecyclerViewList));
                            }
                        } else {
                            // No zero row yet: the shared placeholder object is filled with dashes
                            // and its single page is redrawn.
                            mInitRiskMarketAnalysisData.clzgain_bybalp = RiskManageFragment.EMPTY_DASH;
                            mInitRiskMarketAnalysisData.clzgain_bymkt = RiskManageFragment.EMPTY_DASH;
                            mInitRiskMarketAnalysisData.delta = RiskManageFragment.EMPTY_DASH;
                            mInitRiskMarketAnalysisData.gamma = RiskManageFragment.EMPTY_DASH;
                            mInitRiskMarketAnalysisData.idx = RiskManageFragment.EMPTY_DASH;
                            mInitRiskMarketAnalysisData.idx_updn = RiskManageFragment.EMPTY_DASH;
                            mInitRiskMarketAnalysisData.open_delta = RiskManageFragment.EMPTY_DASH;
                            mInitRiskMarketAnalysisData.sumgain = RiskManageFragment.EMPTY_DASH;
                            mInitRiskMarketAnalysisData.theta = RiskManageFragment.EMPTY_DASH;
                            mInitRiskMarketAnalysisData.vega = RiskManageFragment.EMPTY_DASH;

                            RecyclerView recyclerView = m_InitPagerAdapter.views.get(0);
                            recyclerView.getAdapter().notifyDataSetChanged();
                        }
                    } else {
                        int position = m_ViewPager.getCurrentItem();
                        RecyclerView recyclerView = m_RecyclerViewList.get(position);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        // During a scroll this refresh is skipped; the idle callback does a full
                        // refresh once the scroll settles.
                        if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
                            // Sends one change notice per MarketRowType value, for positions 0 up
                            // to that count minus one.
                            int length = RiskMarketAnalysisAdapter.MarketRowType.values().length;
                            if (adapter != null) {
                                for (int i = 0; i < length; i++) {
                                    adapter.notifyItemChanged(i);
                                }
                            } else {
                                // A page with no adapter gets its adapter back from the parallel
                                // list.
                                recyclerView.setAdapter(m_RiskAdapterList.get(position));
                            }
                        }
                    }
                }
            }
        }
        // Reached for every event, matching or not, so any update hides the spinner.
        hideLoading();
    }

    /**
     * Pages are prebuilt RecyclerViews, and each page's view is also its key object, so
     * instantiateItem and destroyItem only attach and detach the same views and never recreate
     * them.
     */
    public class RecyclerPagerAdapter extends PagerAdapter {
        private List<RecyclerView> views;

        RecyclerPagerAdapter(List<RecyclerView> views) {
            this.views = views;
        }

        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = views.get(position);
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * Null or empty input becomes the dash. One leading sign is removed only for the numeric check;
     * the signed original is what gets parsed. The result is grouped with no decimals. Input that
     * fails the check or does not parse is returned unchanged.
     */
    private String convert(String input) {
        if (!TextUtils.isEmpty(input)) {
            String value = input;
            // For "-1234" the check sees "1234" and the parse uses "-1234". "12.5" fails the check
            // because the dot is not a digit, so decimal text passes through unformatted.
            if (input.startsWith("-") || input.startsWith("+")) {
                value = input.substring(1);
            }
            // A lone "+" or "-" leaves an empty string, which isNumeric rejects, so that input is
            // returned as it is.
            if (StringUtils.isNumeric(value)) {
                try {
                    // The digits go through a double before formatting, so digit strings longer
                    // than a double can hold exactly lose precision.
                    input = CommonUtils.formatGrouped(new BigDecimal(input).doubleValue(), 0);
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        } else {
            input = RiskManageFragment.EMPTY_DASH;
        }
        return input;
    }

    // Queries once after half of its countdown and restarts itself when finished
    private class RiskMarketAnalysisTimer extends CountDownTimer {
        /**
         * Whether this run still owes its one query; it is cleared on the first tick past the
         * threshold, so later ticks do nothing.
         */
        boolean pendingQuery;
        /**
         * Half the duration, for example 500 ms for the 1000 ms run.
         */
        long tickThreshold;

        RiskMarketAnalysisTimer(long millisInFuture, long countDownInterval, boolean query) {
            super(millisInFuture, countDownInterval);
            pendingQuery = query;
            tickThreshold = millisInFuture / 2;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            if (millisUntilFinished < tickThreshold) {
                boolean shouldQuery = pendingQuery;
                pendingQuery = false;
                if (shouldQuery)
                    queryData();
            }
        }

        @Override
        public void onFinish() {
            // Each finished run starts a fresh querying run, so the chain continues until pause
            // calls cancelTimer.
            initTimer(true);
        }
    }
}
