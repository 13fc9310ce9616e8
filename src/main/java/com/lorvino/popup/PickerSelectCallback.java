/*
 * Receives the wheel picker's choice, stores it as the binding's value and, when a text view is
 * bound, shows it through formatItem rather than through the picker label.
 */
package com.lorvino.popup;

class PickerSelectCallback
        implements WheelPickerDialog.PickListener {

    final PickerClickListener listener;

    PickerSelectCallback(PickerClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onPick(CharSequence label, Object value) {

        this.listener.binding.setValue(value);
        if (this.listener.textView != null)
            this.listener.textView.setText(this.listener.binding.formatItem(value));
    }
}
