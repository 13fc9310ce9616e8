/*
 * Wires a clickable view and an optional text view to a Binding that supplies items, formats them
 * and holds the chosen value. bind calls prepare first. With no items it hands both views to the
 * binding's own apply on the main thread; otherwise it shows the current value and makes clicks
 * open the wheel picker.
 */
package com.lorvino.popup;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.lorvino.mportal.BaseApplication;

import java.util.List;

public class TextBinder {

    public static <T> void bind(View clickView, TextView textView, Binding<T> binding) {
        binding.prepare();
        if (binding.getItems() == null || binding.getItems().size() == 0) {
            // Off the main thread, apply runs later on the current activity's UI thread, so bind
            // may return before it has run.
            if ((Looper.myLooper() != Looper.getMainLooper())) {
                BaseApplication.getInstance().getCurrentActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        binding.apply(clickView, textView);
                    }
                });
            } else {
                binding.apply(clickView, textView);
            }
        } else {
            if (textView != null) {
                T value = binding.getValue();
                // A null value leaves the text view's existing text unchanged.
                if (value != null) {
                    if ((Looper.myLooper() != Looper.getMainLooper())) {
                        textView.post(() -> textView.setText(binding.formatItem(value)));
                    } else {
                        textView.setText(binding.formatItem(value));
                    }
                }
            }
            clickView.setOnClickListener(new PickerClickListener(binding, textView));
        }
    }

    public static abstract class Binding<T> {

        T value;

        protected abstract List<T> getItems();

        protected abstract CharSequence formatItem(T value);

        protected void prepare() {
        }

        protected abstract void apply(View clickView, TextView textView);

        public T getValue() {
            return value;
        }

        /**
         * Defaults to formatItem; override it to give picker rows a label that differs from the
         * text view's.
         */
        protected CharSequence toLabel(T item) {
            return formatItem(item);
        }


        public void setValue(T value) {
            this.value = value;
        }
    }
}
