/*
 * Shows one unrealized profit and loss summary for the session and accounts passed in the fragment
 * arguments. While resumed and visible, it subscribes to the trading report event bus, shows a
 * spinner, sends a request, and runs a timer chain that repeats the request about once a second.
 * Pausing or hiding unsubscribes and cancels the timer. A matching update packet has each of its
 * twelve fields formatted into one shared data object that the list adapter reads, followed by a
 * full refresh.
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

import com.lorvino.common.CommonUtils;
import com.lorvino.core.order.OrderForm;
import com.lorvino.core.order.TradingReportManager;
import com.lorvino.event.mqtt.Event_RiskProfitAndLossUpdate;
import com.lorvino.local.R;
import com.lorvino.mportal.BaseApplication;
import com.lorvino.pkt.mqtt.response.RiskProfitAndLossData;
import com.lorvino.pkt.mqtt.response.RiskProfitAndLossUpdate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RiskUnrealizedPLFragment extends BaseFragment {

    private ProgressBar m_ProgressBar;
    private RecyclerView m_RecyclerView;
    private CountDownTimer m_CountDownTimer;

    private Bundle m_Bundle;
    private OrderForm.TradeSession m_SessionMode;
    private RiskUnrealizedPlAdapter m_Adapter;

    /**
     * Handed to the adapter in onCreateView; updates overwrite its fields in place, so the adapter
     * shows them after notifyDataSetChanged.
     */
    private RiskProfitAndLossData m_RiskProfitAndLossData;

    /**
     * Starts true so onResume and onPause drive the work when no pager calls setUserVisibleHint; a
     * hidden pager page sets it false.
     */
    private boolean m_bInViewPager = true;
    private ArrayList<String> m_AccountList = new ArrayList<>();

    /**
     * Created before any view, so every adapter built in onCreateView gets this same non-null
     * object, including after the view is recreated.
     */
    public RiskUnrealizedPLFragment() {
        m_RiskProfitAndLossData = new RiskProfitAndLossData();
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
        // Without arguments the account list stays empty and queryData sends nothing.
        ArrayList<String> accountArray = m_Bundle.getStringArrayList("RiskAccounts");
        if (accountArray != null) {
            m_AccountList = accountArray;
        }
        m_SessionMode = OrderForm.TradeSession.fromCode(m_Bundle.getString("Session"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_risk_unrealized_pl, container, false);
        m_ProgressBar = view.findViewById(R.id.progressBar);
        m_RecyclerView = view.findViewById(R.id.recyclerView);
        m_Adapter = new RiskUnrealizedPlAdapter(m_RiskProfitAndLossData);
        m_RecyclerView.setAdapter(m_Adapter);
        m_RecyclerView.setLayoutManager(new LinearLayoutManager(container.getContext()));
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
        // getView is null before onCreateView; in that case onResume starts the work later.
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
     * Subscribe, show the spinner, request now, then start the timer chain; pause reverses the
     * subscription and stops the chain.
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
     * initTimer(false) runs 500 ms with no query, only a delay after resume's own request. Its
     * finish starts a 1000 ms run that queries once when under 500 ms remain, then restarts
     * itself.
     */
    private void initTimer(boolean force) {
        cancelTimer();
        long checkTimeout = 1000;
        long checkInterval = 100;
        if (force)
            m_CountDownTimer = new RiskUnrealizedPLTimer(checkTimeout, checkInterval, force).start();
        else {
            checkTimeout = checkTimeout / 2;
            m_CountDownTimer = new RiskUnrealizedPLTimer(checkTimeout, checkInterval, force).start();
        }
    }

    private void cancelTimer() {
        if (m_CountDownTimer != null) {
            m_CountDownTimer.cancel();
            m_CountDownTimer = null;
        }
    }

    private void queryData() {
        // Requires a session and at least one account; this report takes no month list.
        if (m_SessionMode != null && m_AccountList.size() > 0) {
            TradingReportManager reportManager = BaseApplication.getInstance().getModule(TradingReportManager.class);
            reportManager.requestRiskProfitAndLoss(m_SessionMode, m_AccountList);
        }
    }

    public void showLoading() {
        hideLoading();
        m_ProgressBar.setVisibility(View.VISIBLE);
    }

    public void hideLoading() {
        m_ProgressBar.setVisibility(View.INVISIBLE);
    }

    @Override
    public void connectionStatusChange(boolean connectStatus) {

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRiskProfitAndLossEvent(Event_RiskProfitAndLossUpdate event) {
        if (event.m_Packet != null) {
            OrderForm.TradeSession session = OrderForm.TradeSession.fromCode(event.m_Packet.m_Session);
            ArrayList<String> accountList = event.m_Packet.m_AccountList;
            RiskProfitAndLossData profitAndLossData = event.m_Packet.data;

            // Packets missing data or accounts, or whose session code does not resolve, change
            // nothing except hiding the spinner.
            if (accountList != null && session != null && profitAndLossData != null) {
                // Sorted in place, so a packet matches only if its sorted accounts equal the
                // argument list in that list's own order.
                Collections.sort(accountList);
                if (accountList.equals(m_AccountList)
                        && session == m_SessionMode) {
                    // Each field is formatted into the shared object: digit-only values,
                    // optionally signed, are grouped with no decimals, other text is kept, and
                    // missing values become the dash.
                    m_RiskProfitAndLossData.totamt_pre = convert(profitAndLossData.totamt_pre);
                    m_RiskProfitAndLossData.tonetbal = convert(profitAndLossData.tonetbal);
                    m_RiskProfitAndLossData.taxamt = convert(profitAndLossData.taxamt);
                    m_RiskProfitAndLossData.totamt = convert(profitAndLossData.totamt);
                    m_RiskProfitAndLossData.optamt = convert(profitAndLossData.optamt);
                    m_RiskProfitAndLossData.bvalue = convert(profitAndLossData.bvalue);
                    m_RiskProfitAndLossData.svalue = convert(profitAndLossData.svalue);
                    m_RiskProfitAndLossData.timev = convert(profitAndLossData.timev);
                    m_RiskProfitAndLossData.income = convert(profitAndLossData.income);
                    m_RiskProfitAndLossData.ungainBymkt = convert(profitAndLossData.ungainBymkt);
                    m_RiskProfitAndLossData.callBalqty = convert(profitAndLossData.callBalqty);
                    m_RiskProfitAndLossData.putBalqty = convert(profitAndLossData.putBalqty);

                    // A full refresh, since any of the fields may have changed.
                    m_Adapter.notifyDataSetChanged();
                }
            }
        }
        // Runs for every event, matching or not.
        hideLoading();
    }

    /**
     * Turns null or empty input into the dash; otherwise it strips one leading sign for the
     * digit-only check and parses the signed text. For example "+500" is checked as "500" and
     * formatted from 500.0, while "3.5" fails the check and is returned as it is.
     */
    private String convert(String input) {
        if (!TextUtils.isEmpty(input)) {
            String value = input;
            if (input.startsWith("-") || input.startsWith("+")) {
                value = input.substring(1);
            }
            if (StringUtils.isNumeric(value)) {
                try {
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
    class RiskUnrealizedPLTimer extends CountDownTimer {
        /**
         * Half the run's duration, for example 500 ms for the 1000 ms run.
         */
        long tickThreshold;
        /**
         * True while this run still owes its single query; it is cleared on the first tick past
         * the threshold.
         */
        boolean pendingQuery;

        public RiskUnrealizedPLTimer(long millisInFuture, long countDownInterval, boolean query) {
            super(millisInFuture, countDownInterval);
            pendingQuery = query;
            tickThreshold = millisInFuture / 2;
        }

        /**
         * Each finished run starts a new querying run, so the chain continues until pause cancels
         * it.
         */
        @Override
        public void onFinish() {
            initTimer(true);
        }

        /**
         * The flag is read and cleared before querying, so at most one request is sent per run
         * even though ticks arrive every 100 ms.
         */
        @Override
        public void onTick(long millisUntilFinished) {
            if (millisUntilFinished < tickThreshold) {
                boolean shouldQuery = pendingQuery;
                pendingQuery = false;
                if (shouldQuery)
                    queryData();
            }
        }
    }
}
