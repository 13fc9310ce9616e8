package com.lorvino.mportal;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.core.MasterApplication;
import com.lorvino.fragments.BaseFragment;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewImpl;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the Cordova web view in cordova_content, below the native screens. The plugins and the
 * launch page come from res/xml/config.xml. CheatCordovaFragment stands for it in the navigation:
 * it merges its arguments into this fragment's and shows it, which tells the page which page to
 * show.
 */
public class CordovaFragment extends BaseFragment {
    private CordovaWebView webView;

    public CordovaFragment() {
        setArguments(new Bundle());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(getActivity());
        CordovaInterfaceImpl cordovaInterface = new CordovaInterfaceImpl((DialogActivity) getActivity());
        webView = new CordovaWebViewImpl(CordovaWebViewImpl.createEngine(getActivity(), parser.getPreferences()));
        webView.init(cordovaInterface, parser.getPluginEntries(), parser.getPreferences());
        cordovaInterface.onCordovaInit(webView.getPluginManager());
        webView.loadUrl(parser.getLaunchUrl());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return webView.getView();
    }

    /**
     * Shown again: the page is told to show the page named in the arguments ("viewId").
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            JSONObject page = new JSONObject();
            Bundle args = getArguments();
            try {
                for (String key : args.keySet()) {
                    page.put(key, String.valueOf(args.get(key)));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ((MasterApplication) BaseApplication.getInstance()).getEventHandler().sendWithParams(JsMessageHandler.JsAction.ShowActivePage, page);
        }
    }

    /**
     * The page hears the connection status from HeartBeatManager itself.
     */
    @Override
    public void connectionStatusChange(boolean p_IsConnected) {
    }

    @Override
    public void onStart() {
        super.onStart();
        webView.handleStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        webView.handleResume(true);
    }

    @Override
    public void onPause() {
        webView.handlePause(true);
        super.onPause();
    }

    @Override
    public void onStop() {
        webView.handleStop();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        webView.handleDestroy();
        super.onDestroy();
    }
}
