/*
 * Reports a click with the clicked view, its row position and its view type.
 */
package com.lorvino.fragments;

import android.view.View;

interface ItemClickListener {
    void onItemClick(View view, int position, int itemType);
}
