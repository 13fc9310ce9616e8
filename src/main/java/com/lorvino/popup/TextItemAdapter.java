/*
 * Supplies list rows of one-line, centered, black text at a fixed height, recycling each row view
 * and finding its TextView again through a ViewHolder kept in the view's tag.
 */
package com.lorvino.popup;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.ui.list.adapter.ItemListAdapter;

class TextItemAdapter extends ItemListAdapter<CharSequence> {

    private int itemHeight;
    private Context context;

    public TextItemAdapter(Context context, int itemHeight) {

        this.context = context;
        this.itemHeight = itemHeight;
    }

    static class ViewHolder {
        TextView textView;
    }

    @Override
    protected View getView(int position, View convertView, ViewGroup parent) {

        View cellView;
        ViewHolder holder;

        if (convertView == null) {

            // Initialize the cell view.

            cellView = new RelativeLayout(context);
            // Width fills the list and height is the itemHeight given to the constructor, in
            // pixels.
            cellView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, itemHeight));


            TextView textView = new TextView(context);
            textView.setLines(1);
            textView.setIncludeFontPadding(false);
            textView.setGravity(Gravity.CENTER);
            textView.setTextColor(Color.BLACK);

            RelativeLayout.LayoutParams paramTv = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);

            paramTv.addRule(RelativeLayout.CENTER_IN_PARENT);

            ((RelativeLayout) cellView).addView(textView, paramTv);



            // Initialize a data holder.

            holder = new ViewHolder();
            holder.textView = textView;

            // The recycled branch reads this tag back, so it must be set on every newly built row.
            cellView.setTag(holder);

        } else {

            cellView = convertView;

            holder = (ViewHolder) cellView.getTag();
        }

        // items is the list held by ItemListAdapter; position indexes it directly.
        holder.textView.setText(items.get(position));

        return cellView;
    }
}
