/*
 * Forwards its lifecycle to the BaseFragment already placed in the activity's cordova_content
 * container. On creation it copies its own arguments into that fragment's arguments. Building and
 * destroying its view toggles the target's hidden state. Orientation and back-press queries are
 * answered by the target. Its own view is an empty transparent LinearLayout, so the content
 * underneath shows through.
 */
package com.lorvino.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.lorvino.common.R;

// Stands in for the fragment hosted in cordova_content, passing on its arguments, visibility and back/orientation handling
public class CheatCordovaFragment extends BaseFragment {
    BaseFragment m_Fragmen;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Expects cordova_content to already hold a BaseFragment with a non-null arguments Bundle;
        // otherwise the cast or the putAll call throws.
        m_Fragmen = ((BaseFragment) getActivity().getSupportFragmentManager().findFragmentById( R.id.cordova_content ));
        m_Fragmen.getArguments().putAll(this.getArguments());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The target is marked visible before this fragment's own view is built.
        m_Fragmen.onHiddenChanged(false);
        super.onCreateView(inflater, container, savedInstanceState);
        LinearLayout v = new LinearLayout(container.getContext());
        v.setBackgroundColor(Color.TRANSPARENT);
        return v;
    }

    @Override
    public void onDestroyView() {
        // The target is hidden again when this fragment's view is torn down, mirroring
        // onCreateView.
        m_Fragmen.onHiddenChanged(true);
        super.onDestroyView();
    }

    @Override
    public boolean canChangeOrientation() {
        return m_Fragmen.canChangeOrientation();
    }

    @Override
    public boolean onBackPress() {
        return m_Fragmen.onBackPress();
    }

    @Override
    public void connectionStatusChange(boolean newStatus) {

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
