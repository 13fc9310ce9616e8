/*
 * Shows debug text on a randomly coloured background. onCreate picks the colour once per instance,
 * so recreating the view keeps it. onCreateView stacks two text views vertically: one with the
 * fragment's toString, and one with the menu item's view id followed by each getReloadData() entry
 * as a key/value line. onAttach marks the fragment as a main fragment.
 */
package com.lorvino.fragments;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvino.common.CommonUtils;

import java.util.Map;
import java.util.Random;

public class Empty extends BaseFragment {
    int m_Color;

    @Override
    public void connectionStatusChange(boolean newStatus) {

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Random rnd = new Random();
        // nextInt(256) returns 0 to 255, so each channel is a valid colour value; for example, 12,
        // 200 and 255 give an opaque colour.
        m_Color = Color.rgb(rnd.nextInt(256), rnd.nextInt(256), rnd.nextInt(256));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        LinearLayout ly = new LinearLayout(container.getContext());
        ly.setOrientation(LinearLayout.VERTICAL);
        ly.setGravity(Gravity.LEFT);
        ly.setBackgroundColor(m_Color);

        TextView tv = new TextView(container.getContext());
        tv.setTextColor(Color.BLACK);
        tv.setBackgroundColor(Color.WHITE);
        tv.setText("" + this );
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ly.addView(tv, lp);

        tv = new TextView(container.getContext());
        tv.setTextColor(Color.BLACK);
        tv.setBackgroundColor(Color.WHITE);
        StringBuffer sb = new StringBuffer("");
        int i = 0;
        for (Map.Entry<String, Object> entry : getReloadData().entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();

            // A newline is added before every entry except the first, so three entries give three
            // lines with no trailing newline; an empty map leaves s empty.
            if (++i != 1)
                sb.append("\n");
            sb.append("Key = ").append(key).append(" , ").append("Value = ").append(value);
        }
        String s = sb.toString();
        // When getMenuItem() is null, the second text view is still added but shows no text.
        if( getMenuItem() != null ) {
            tv.setText("ViewID = " + getMenuItem().getViewId() + "\n" + s);
        }

        lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Converts 10dp to pixels so the gap above the second text view scales with screen
        // density.
        lp.setMargins(0, (int) CommonUtils.dpToPx(10f), 0, 0);
        ly.addView(tv, lp);

        return ly;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity act) {
        // The flag is set before super.onAttach, so it is already true while the base class attach
        // runs.
        m_IsMainFragment = true;
        super.onAttach(act);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
