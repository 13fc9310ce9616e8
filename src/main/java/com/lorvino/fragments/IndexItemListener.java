/*
 * Callbacks from IndexDragAdapter for row clicks and edit-mode switches.
 */
package com.lorvino.fragments;

import android.view.View;

interface IndexItemListener {
    void onItemClick(View v, int adapterPosition, int viewType);

    void onEditModeChanged(boolean enable);
}
