/*
 * Opens a wheel picker when its view is clicked. The picker lists every item of the binding with
 * the label from toLabel, and a PickerSelectCallback writes the choice back into the binding and
 * the text view.
 */
package com.lorvino.popup;

import android.view.View;
import android.widget.TextView;

import com.lorvino.mportal.BaseApplication;

import java.util.ArrayList;
import java.util.List;

final class PickerClickListener implements View.OnClickListener {
    final TextBinder.Binding binding;
    final TextView textView;

    PickerClickListener(TextBinder.Binding binding, TextView textView) {
        this.binding = binding;
        this.textView = textView;
    }

    @Override
    public void onClick(View clickView) {
        // show picker dialog
        WheelPickerDialog<Object> pickerDialog = new WheelPickerDialog<>(BaseApplication.getInstance().getCurrentActivity(), false);
        pickerDialog.setOnPickListener(new PickerSelectCallback(this));
        List<WheelPickerDialog<Object>.PickerItem<Object>> items = new ArrayList<>();
        for (Object i : this.binding.getItems()) {
            CharSequence label = this.binding.toLabel(i);
            items.add(pickerDialog.new PickerItem<Object>(label, i));
        }

        // Stays -1 when no item equals the binding's current value, including when that value is
        // null, since equals(null) is false.
        int selectedIndex = -1;
        for (int i = 0; i < items.size(); i++) {
            WheelPickerDialog<Object>.PickerItem<Object> pickerItem = items.get(i);
            if (pickerItem.value.equals(this.binding.getValue())) {
                selectedIndex = i;
                break;
            }
        }

        pickerDialog.setItems(items, selectedIndex);
        pickerDialog.show();

    }
}
