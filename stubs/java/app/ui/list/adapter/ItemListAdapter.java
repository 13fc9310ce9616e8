// Stand-in for the wheel library's item adapter base (com.wx.wheelview's BaseWheelAdapter, not served by Maven),
// under the name the code uses for it: holds the items and builds one row view per item; WheelView shows it
// through asListAdapter().
package app.ui.list.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemListAdapter<T> {
    protected List<T> items = new ArrayList<>();

    private final BaseAdapter listAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public T getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return ItemListAdapter.this.getView(position, convertView, parent);
        }
    };

    protected abstract View getView(int position, View convertView, ViewGroup parent);

    public void setData(List<T> items) {
        this.items = items;
        listAdapter.notifyDataSetChanged();
    }

    public int getCount() {
        return listAdapter.getCount();
    }

    public T getItem(int position) {
        return items.get(position);
    }

    public ListAdapter asListAdapter() {
        return listAdapter;
    }
}
