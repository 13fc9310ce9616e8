/*
 * Interface for objects that bind themselves to a given RecyclerView.
 */
package com.lorvino.fragments;

import androidx.recyclerview.widget.RecyclerView;

interface RecyclerAttachable {

    void attachToRecyclerView(RecyclerView recyclerView);
}
