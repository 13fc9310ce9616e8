/*
 * Configures ItemTouchHelper for drag reordering only, with long-press and swipe both off, so
 * drags start only through explicit startDrag calls. Moves are allowed only between rows of the
 * same view type and are forwarded to the adapter when it implements SizeChangeListener. Grid
 * layouts drag in four directions, and other layouts only up and down. Holders that implement
 * ActionCallback hear when a drag starts and ends.
 */
package com.lorvino.fragments;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

class ItemTouchCallback extends ItemTouchHelper.Callback {

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    /**
     * Returning true tells ItemTouchHelper the swap happened; a view-type mismatch returns false
     * and the row stays put. An adapter that is not a SizeChangeListener still gets true, but its
     * data is not moved.
     */
    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        if (viewHolder.getItemViewType() != target.getItemViewType())
            return false;
        RecyclerView.Adapter concernedAdapter = recyclerView.getAdapter();
        if (concernedAdapter instanceof SizeChangeListener)
            ((SizeChangeListener) concernedAdapter).onRangeChanged(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        final int dragFlags;
        if (layoutManager instanceof GridLayoutManager || layoutManager instanceof StaggeredGridLayoutManager) {
            dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
        } else {
            dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        }
        // Swipe flags are 0, which matches swiping being turned off.
        return makeMovementFlags(dragFlags, 0);
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // Any non-idle state, in practice a drag, triggers onSecondaryAction; clearView later
        // triggers onPrimaryAction when the interaction ends.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && viewHolder instanceof ActionCallback)
            ((ActionCallback) viewHolder).onSecondaryAction();
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        if (viewHolder instanceof ActionCallback)
            ((ActionCallback) viewHolder).onPrimaryAction();
        super.clearView(recyclerView, viewHolder);
    }
}
