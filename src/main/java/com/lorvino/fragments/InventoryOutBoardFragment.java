/*
 * Lists the open out-board positions of the first out-board account. The query goes out once after
 * the view is attached and again on each refresh tap. The reply arrives as an Event_GetInventory
 * on the AJAX event bus, which replaces the list or shows an error. The fragment listens on that
 * bus only between onResume and onPause, so a reply that lands while it is paused is not received.
 */
package com.lorvino.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.lorvino.ajax.manager.AjaxServiceManager;
import com.lorvino.core.order.TradingReportManager;
import com.lorvino.event.ajax.Event_GetInventory;
import com.lorvino.local.R;
import com.lorvino.mportal.BaseApplication;
import com.lorvino.pkt.mqtt.response.OutBoardGetInventoryData;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 海外未平倉部位: the out-board report's open-interest tab opens this screen (view id
 * "OutBoardInventory"). It asks for the positions of the first out-board account and lists them
 * with InventoryOutBoardAdapter.
 */
public class InventoryOutBoardFragment extends BaseFragment implements InventoryItemClickListener {

    /**
     * Null until onCreateView runs; onGetInventory checks it so an event before the view exists is
     * ignored.
     */
    private RecyclerView m_RecyclerView;
    private TextView m_TvEmpty;

    /**
     * Read on every call, so the query and the account label both use whatever account
     * TradingReportManager reports at that moment.
     */
    private String getAccount() {
        return BaseApplication.getInstance().getModule(TradingReportManager.class).getFirstOutBoardAccount();
    }

    private void queryData() {
        BaseApplication.getInstance().getModule(AjaxServiceManager.class).getOutBoardApi().queryInventory(getAccount());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_inventory_out_board, container, false);

        rootView.findViewById(R.id.inventory_out_board_back_mlimg)
                .setOnClickListener(v -> BaseApplication.getInstance().getCurrentActivity().onBackPressed());
        rootView.findViewById(R.id.inventory_out_board_refresh_mlimg)
                .setOnClickListener(v -> queryData());
        ((TextView) rootView.findViewById(R.id.inventory_out_board_account_tv))
                .setText(BaseApplication.getInstance().getModule(TradingReportManager.class).toOutBoardCustId(getAccount()));

        m_TvEmpty = rootView.findViewById(R.id.inventory_out_board_empty_tv);
        m_RecyclerView = rootView.findViewById(R.id.inventory_out_board_recycler_view);
        m_RecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Starts with an empty list so the list is attached before the first reply arrives.
        m_RecyclerView.setAdapter(new InventoryOutBoardAdapter(new ArrayList<>(), this));

        // Posted so the first query runs after the view is attached, not inside onCreateView.
        rootView.post(this::queryData);
        return rootView;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetInventory(Event_GetInventory event) {
        // Events from the domestic inventory query share this type; only out-board ones are
        // handled here.
        if (!event.m_IsOutBoard || m_RecyclerView == null) {
            return;
        }
        // A non-null list replaces the adapter outright, and an empty list shows the empty text. A
        // null list with error text only shows a snackbar, so the rows already shown stay.
        if (event.m_DataList != null) {
            m_RecyclerView.setAdapter(new InventoryOutBoardAdapter(event.m_DataList, this));
            m_TvEmpty.setVisibility(event.m_DataList.isEmpty() ? View.VISIBLE : View.GONE);
        } else if (!TextUtils.isEmpty(event.m_ErrMsg) && getView() != null) {
            Snackbar.make(getView(), event.m_ErrMsg, Snackbar.LENGTH_SHORT).show();
        }
    }

    /** No screen opens at a given out-board contract, so a row takes no tap. */
    @Override
    public void onInventoryClick(View view, OutBoardGetInventoryData data) {
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause; each resume must register again before replies
        // are delivered.
        BaseApplication.getInstance().getModule(AjaxServiceManager.class).getEventBus().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        BaseApplication.getInstance().getModule(AjaxServiceManager.class).getEventBus().unregister(this);
    }

    @Override
    public void connectionStatusChange(boolean isConnected) {
    }
}
