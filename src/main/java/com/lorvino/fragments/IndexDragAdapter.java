/*
 * Shows an editable list of IndexItemData rows with action and sub-action text, and supports edit
 * mode, drag reordering and removal. In edit mode each row shows a remove button and a selected
 * container, and a touch held briefly starts a drag through the ItemTouchHelper. Reordering
 * arrives from ItemTouchCallback.onMove through onRangeChanged, which moves the item inside the
 * list passed to the constructor, so both moves and removals change the caller's list. Edit-mode
 * changes and row clicks go out through IndexItemListener.
 */
package com.lorvino.fragments;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.MotionEventCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvino.common.CommonUtils;
import com.lorvino.control.ImageView.MLImageView;
import com.lorvino.local.R;

import java.util.ArrayList;

class IndexDragAdapter extends RecyclerView.Adapter<IndexDragAdapter.IndexItemHolder> implements SizeChangeListener {

    /**
     * Held by reference, not copied; every move and removal changes the caller's list.
     */
    private ArrayList<IndexItemData> items;
    private LayoutInflater inflater;
    private ItemTouchHelper touchHelper;
    private IndexItemListener listener;
    private boolean editMode = false;
    /**
     * Time of the last ACTION_DOWN in edit mode, reset to 0 on up or cancel; the move handler
     * compares against it before starting a drag.
     */
    private long lastTouchTime;

    IndexDragAdapter(Context context, ItemTouchHelper helper, IndexItemListener listener, ArrayList<IndexItemData> items) {
        inflater = LayoutInflater.from(context);
        touchHelper = helper;
        this.listener = listener;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public IndexItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_index_drag, parent, false);
        final IndexItemHolder holder = new IndexItemHolder(view);
        // In edit mode the listener returns true for every event, so the container's onTouchEvent
        // never runs and row clicks are not delivered; outside edit mode it returns false and
        // normal clicks work.
        holder.container.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (editMode) {
                    switch (MotionEventCompat.getActionMasked(motionEvent)) {
                        case MotionEvent.ACTION_DOWN:
                            lastTouchTime = System.currentTimeMillis();
                            break;
                        case MotionEvent.ACTION_MOVE:
                            // start dragging only after the finger has been down a short while
                            if (System.currentTimeMillis() - lastTouchTime > 100)
                                touchHelper.startDrag(holder);
                            break;
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_UP:
                            lastTouchTime = 0;
                            break;
                    }
                    return true;
                }
                return false;
            }
        });
        return holder;
    }

    /**
     * Removes and then inserts; for [A, B, C, D] a move from 1 to 3 gives [A, C, D] and then [A,
     * C, D, B], which matches notifyItemMoved(1, 3).
     */
    @Override
    public void onRangeChanged(int initialPos, int finalPos) {
        IndexItemData tempItem = items.get(initialPos);
        items.remove(initialPos);
        items.add(finalPos, tempItem);
        notifyItemMoved(initialPos, finalPos);
    }

    /**
     * Sets edit-mode visuals on each bind so recycled holders match the current mode.
     */
    @Override
    public void onBindViewHolder(final IndexItemHolder holder, int position) {
        holder.actionText.setText(items.get(position).action);
        holder.subActionText.setText(items.get(position).subAction);
        if (editMode) {
            holder.removeButton.setVisibility(View.VISIBLE);
            holder.container.setSelected(true);
        } else {
            holder.removeButton.setVisibility(View.GONE);
            holder.container.setSelected(false);
        }
    }

    /**
     * The container's selected state records which mode a holder last showed; holders bound before
     * enterEditMode are fixed up here when they come back on screen.
     */
    @Override
    public void onViewAttachedToWindow(IndexItemHolder holder) {
        if (editMode != holder.container.isSelected()) {
            if (editMode) {
                holder.removeButton.setVisibility(View.VISIBLE);
                holder.container.setSelected(true);
            } else {
                holder.removeButton.setVisibility(View.GONE);
                holder.container.setSelected(false);
            }
        }
        super.onViewAttachedToWindow(holder);
    }

    /**
     * Updates only the children currently attached to parent, by view id, without notifying; other
     * holders pick up the mode in onBindViewHolder or onViewAttachedToWindow.
     */
    void enterEditMode(RecyclerView parent) {
        editMode = true;
        for (int i = 0, j = parent.getChildCount(); i < j; i++) {
            View view = parent.getChildAt(i);
            MLImageView imageView = view.findViewById(R.id.index_item_remove_mlimg);
            if (imageView != null)
                imageView.setVisibility(View.VISIBLE);
            view = view.findViewById(R.id.index_item_cl);
            if (view != null)
                view.setSelected(true);
        }
        if (listener != null)
            listener.onEditModeChanged(editMode);
    }

    void exitEditMode() {
        editMode = false;
        // Rebinds every row so all remove buttons hide and containers deselect.
        notifyDataSetChanged();
        if (listener != null)
            listener.onEditModeChanged(editMode);
    }

    private void removeItem(IndexItemHolder holder) {
        // NO_POSITION is returned while the holder is pending layout or already removed; the guard
        // stops a remove at index -1.
        int pos = holder.getAdapterPosition();
        if (pos == RecyclerView.NO_POSITION)
            return;
        items.remove(pos);
        notifyItemRemoved(pos);
    }

    /**
     * The ActionCallback methods are empty, so the drag start and end reported by
     * ItemTouchCallback change nothing for these rows.
     */
    class IndexItemHolder extends RecyclerView.ViewHolder implements ActionCallback {
        ConstraintLayout container;
        TextView actionText, subActionText;
        MLImageView removeButton;

        IndexItemHolder(final View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.index_item_cl);
            actionText = itemView.findViewById(R.id.index_item_action_tv);
            removeButton = itemView.findViewById(R.id.index_item_remove_mlimg);
            subActionText = itemView.findViewById(R.id.index_item_sub_action_tv);
            // Sets a 7 dp elevation, converted to pixels.
            ViewCompat.setElevation(container, CommonUtils.dpToPx(7));
            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // The position is read at click time and can be RecyclerView.NO_POSITION
                        // while a layout is pending.
                        listener.onItemClick(v, getAdapterPosition(), getItemViewType());
                    }
                }
            });
            removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getOuterAdapter().removeItem(IndexItemHolder.this);
                }
            });
        }

        @Override
        public void onSecondaryAction() {
        }

        @Override
        public void onPrimaryAction() {
        }

        /**
         * Lets the anonymous click listener reach the enclosing adapter's private removeItem.
         */
        final IndexDragAdapter getOuterAdapter() {
            return IndexDragAdapter.this;
        }
    }
}
