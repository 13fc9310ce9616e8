/*
 * Receives the clicked row view with the inventory record behind it, which may be null.
 */
package com.lorvino.fragments;

import android.view.View;

import com.lorvino.pkt.mqtt.response.OutBoardGetInventoryData;

interface InventoryItemClickListener {
    void onInventoryClick(View view, OutBoardGetInventoryData data);
}
