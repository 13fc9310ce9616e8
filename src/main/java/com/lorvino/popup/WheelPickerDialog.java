/*
 * Lets the user pick one value from labelled items, either on a wheel docked at the bottom of the
 * screen or in a single-choice list dialog, and reports the label and value to a PickListener.
 * Wheel mode builds its dialog in the constructor. List mode builds its dialog only in setItems,
 * so in that mode setItems must run before show(). Both modes look values up in the items list
 * passed to setItems.
 */
package com.lorvino.popup;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.lorvino.common.CommonUtils;
import com.lorvino.common.dialog.TouchDismissDialog;
import com.lorvino.local.R;
import com.wx.wheelview.widget.WheelView;

import java.util.ArrayList;
import java.util.List;

/**
 * The useWheel flag, fixed at construction, decides which dialog is built and how setItems feeds
 * it.
 */
public class WheelPickerDialog<T> {

  private boolean useWheel;

  private Activity activity;
  private Dialog dialog;
  private WheelView<CharSequence> wheelView;

  private List<PickerItem<T>> items;
  private PickListener<T,CharSequence> listener;

  public interface PickListener<T,K extends CharSequence> {
    void onPick(K label,T value);
  }

  /**
   * As a non-static inner class, instances need an enclosing picker, for example picker.new
   * PickerItem<>(label, value).
   */
  public class PickerItem<T>{
    public CharSequence label;
    public T value;

    public PickerItem(CharSequence label, T value) {
      this.label = label;
      this.value = value;
    }
  }

  public WheelPickerDialog(Activity activity, boolean useWheel) {
    super();
    this.activity = activity;
    this.useWheel = useWheel;
    if (useWheel)
      buildWheelDialog();
  }

  private void buildWheelDialog() {
    DisplayMetrics dm = new DisplayMetrics();
    activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

    // The wheel panel takes 30% of the screen height, but never less than 150 dp.
    int height = dm.heightPixels * 3/10;
    int minHeight = (int) CommonUtils.dpToPx(150.0F);
    if (height < minHeight) height = minHeight;

    TouchDismissDialog<T> dialog = new TouchDismissDialog<>(
        activity, android.R.style.Theme_Translucent_NoTitleBar);
    this.dialog = dialog;
    FrameLayout fl = new FrameLayout(activity);
    fl.setBackgroundColor(Color.WHITE);
    View av = LayoutInflater.from(activity).inflate(R.layout.popup_data_picker, fl);
    View okbtn = av.findViewById(R.id.popup_data_picker_ok);

    wheelView = av.findViewById(R.id.ml_wheelview);
    // Three rows share the panel height minus 50 dp. For example, a 600 px panel where 50 dp is
    // 150 px gives rows of (600 - 150) / 3 = 150 px.
    wheelView.setWheelAdapter(new TextItemAdapter(activity, (height - (int)(CommonUtils.dpToPx(50.0F))) / 3));
    wheelView.setSkin(WheelView.Skin.Holo);
    View cancelbtn = av.findViewById(R.id.popup_data_picker_cancel);
    okbtn.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        CharSequence selection = wheelView.getSelectionItem();
        CharSequence label = "";
        T value = null;
        // The selection is matched back to an item by label equality. With duplicate labels the
        // first item wins, and with no match the value stays null, so the listener is not called.
        for (PickerItem<T> item : items) {
          if (item.label.equals(selection)) {
            label = item.label;
            value = item.value;
            break;
          }
        }
        if (listener != null && value != null)
          listener.onPick(label,value);
        if (WheelPickerDialog.this.dialog != null)
          WheelPickerDialog.this.dialog.dismiss();
        // The reference is cleared after either button, so a later show() on this instance has no
        // dialog to show.
        WheelPickerDialog.this.dialog = null;
      }
    });
    cancelbtn.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        if (WheelPickerDialog.this.dialog != null)
          WheelPickerDialog.this.dialog.dismiss();
        WheelPickerDialog.this.dialog = null;
      }
    });
    dialog.showWithLayout(fl, new FrameLayout.LayoutParams(dm.widthPixels, height), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

  }
  private void buildListDialog(String[] items, int selected) {
    ListView listView = new ListView(activity);
    dialog = new AlertDialog.Builder(activity)
        .setView(listView)
        .setCancelable(true)
        .setInverseBackgroundForced(true).create();
    listView.setAdapter(new ArrayAdapter<>(activity,
        android.R.layout.select_dialog_singlechoice, items));
    listView.setFocusableInTouchMode(true);
    listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override public void onItemClick(AdapterView<?> parent, View v, int i, long id) {
          // Uses the last checked position. If none is checked, pos stays -1 and the lookup
          // throws, which the catch logs before the dialog is dismissed.
          SparseBooleanArray checked = listView.getCheckedItemPositions();
          int pos = -1;
          for (int j = 0; j < checked.size(); j++) {
            if (checked.valueAt(j))
              pos = checked.keyAt(j);
          }
          if (listener != null) {
            try {
              listener.onPick(WheelPickerDialog.this.items.get(pos).label,
                  WheelPickerDialog.this.items.get(pos).value);
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
          dialog.dismiss();
      }
    });
    // -1 means no preselection; any other index is both scrolled to and checked.
    if (selected != -1) {
      listView.setSelection(selected);
      listView.setItemChecked(selected, true);
    }
  }

  public void setOnPickListener(PickListener<T,CharSequence> listener) {
    this.listener = listener;
  }

  /**
   * Stores the items for later value lookup and passes only their labels to the wheel or to a
   * newly built list dialog.
   */
  public void setItems(List<PickerItem<T>> items, int selected) {
    this.items = items;
    List<CharSequence> li = new ArrayList<>();
    for (PickerItem<T> labelStringPickerItem : items) li.add(labelStringPickerItem.label);
    if (useWheel) {
      wheelView.setWheelData(li);
      if (this.items != null) {
        // Only an index below the item count is applied to the wheel; the lower bound is not
        // checked.
        if (this.items.size() > selected)
          wheelView.setSelection(selected);
      }
    } else {
      buildListDialog(li.toArray(new String[li.size()]), selected);
    }
  }

  public void show() {
    dialog.show();
  }
}
