/*
 * Wraps the fragment lifecycle so that an optional FragmentController is called before and after
 * the framework's own work in attach, create, activity-created, start, resume, destroy-view and
 * user-visible-hint changes. The controller, menu item and reload data are supplied through
 * setters, and every hook is skipped while no controller is set. Deep-link checks and network
 * changes are handed to the same controller. Subclasses must implement connectionStatusChange and
 * may override the back-press, orientation and clear-task defaults. Lifecycle events are logged
 * only when m_IsOpenLog is true, and it starts false.
 */
package com.lorvino.fragments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.lorvino.common.menu.model.MenuItem;
import com.lorvino.common.network.NetworkStatus;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public abstract class BaseFragment extends Fragment {
    /**
     * Passed to the controller in the activity-created, start and resume hooks; it defaults to
     * true, and it is protected so a subclass can mark itself as not the main fragment.
     */
    protected boolean m_IsMainFragment = true;
    private FragmentController m_Controller;
    private MenuItem m_MenuItem;

    /**
     * Created in the constructor, so setReloadData never meets a null map; getReloadData hands out
     * this same map, so callers' changes show up here.
     */
    private HashMap<String, Object> m_ReloadData = null;

    /**
     * Gates LogFragment; while false, lifecycle methods log nothing.
     */
    private boolean m_IsOpenLog = false;

    protected BaseFragment() {
        m_ReloadData = new HashMap<>();

    }

    /**
     * Prefixes each message with the fragment's toString so lines from different fragments can be
     * told apart.
     */
    private void LogFragment(String message) {
        if (m_IsOpenLog)
            myLog(false, this + " = " + message);
    }

    private void intentLog(Intent intent, boolean shwoLog) {
        myLog(shwoLog, "" + intent.getDataString());
        myLog(shwoLog, "" + intent.getScheme());
        if (null == intent.getDataString()) return;
        if (null == intent.getScheme()) return;

        String thePassedUrl = intent.getDataString();
        try {
            Uri theUri = Uri.parse(thePassedUrl);
            myLog(shwoLog, "" + theUri.getQuery());
            Set<String> QueryParameterNames = theUri.getQueryParameterNames();

            Iterator<String> it = QueryParameterNames.iterator();

            while (it.hasNext()) {
                String name = it.next();
                myLog(shwoLog, name + " = " + theUri.getQueryParameter(name));
            }

            for (String path : theUri.getPathSegments()) {
                myLog(shwoLog, "" + path);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Writes at error level only when show is true; the flag is per call, unlike m_IsOpenLog.
     */
    private void myLog(boolean show, String msg) {
        if (show)
            Log.e("FFFF", msg);
    }


    /**
     * Reports false when no controller is set; otherwise the controller decides.
     */
    public boolean checkDeepLink() {
        boolean result = false;
        FragmentController controller = getFragmentController();

        if (controller != null) {
            result = controller.checkDeepLink();
        }

        return result;
    }

    public abstract void connectionStatusChange(boolean p_IsConnected);


    public boolean canChangeOrientation() {
        return true;
    }

    public boolean needClearTask() {
        return true;
    }

    public FragmentController getFragmentController() {
        return m_Controller;
    }

    public MenuItem getMenuItem() {
        return m_MenuItem;
    }

    public HashMap<String, Object> getReloadData() {
        return m_ReloadData;
    }

    /**
     * Includes isResumed() so the controller can treat a change differently when this fragment is
     * in the foreground.
     */
    public void networkChange(NetworkStatus status) {
        FragmentController controller = getFragmentController();

        if (controller != null) {
            controller.networkChange(this, status, isResumed());
        }
    }

    /**
     * Each wrapped lifecycle method follows the same order: before-hook, super call, after-hook.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        this.LogFragment("onActivityCreated");
        // Read once into a local, so the same controller gets both hooks even if
        // setFragmentController runs during the super call.
        FragmentController controller = getFragmentController();

        if (controller != null) {
            controller.beforeOnActivityCreated(this, m_IsMainFragment, getMenuItem());
        }

        super.onActivityCreated(savedInstanceState);

        if (controller != null) {
            controller.afterOnActivityCreated(this, m_IsMainFragment, getMenuItem());
        }
    }

    @Override
    public void onAttach(Activity activity) {
        FragmentController controller = getFragmentController();

        if (controller != null) {
            controller.beforeOnAttach();
        }

        super.onAttach(activity);

        if (controller != null) {
            controller.afterOnAttach();
        }

        // Unlike the other lifecycle methods, this logs after the hooks and the super call.
        this.LogFragment("onAttach");
    }

    /**
     * Default reports false; subclasses override it to signal that they handled the press.
     */
    public boolean onBackPress() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        this.LogFragment("onCreate");
        FragmentController controller = getFragmentController();

        if (controller != null) {
            // getActivity() is passed because the fragment is already attached when onCreate runs.
            controller.beforeOnCreate(getActivity());
        }

        super.onCreate(savedInstanceState);

        if (controller != null) {
            controller.afterOnCreate(getActivity());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.LogFragment("onCreateView");
        // Returning null means the fragment has no view; subclasses that show UI must override
        // this.
        return null;
    }

    @Override
    public void onDestroy() {
        this.LogFragment("onDestroy");
        super.onDestroy();
    }


    @Override
    public void onDestroyView() {
        this.LogFragment("onDestroyView");
        FragmentController controller = getFragmentController();

        if (controller != null) {
            controller.beforeOnDestroyView();
        }

        super.onDestroyView();

        if (controller != null) {
            controller.afterOnDestroyView();
        }
    }

    @Override
    public void onDetach() {
        this.LogFragment("onDetach");
        super.onDetach();
    }

    @Override
    public void onPause() {
        this.LogFragment("onPause");
        super.onPause();
    }

    @Override
    public void onResume() {
        this.LogFragment("onResume");
        FragmentController controller = getFragmentController();

        if (controller != null) {
            controller.beforeOnResume(this, m_IsMainFragment, getMenuItem());
        }

        super.onResume();

        if (controller != null) {
            controller.afterOnResume(this, m_IsMainFragment, getMenuItem());
        }
    }

    @Override
    public void onStart() {
        this.LogFragment("onStart");
        FragmentController controller = getFragmentController();

        if (controller != null) {
            controller.beforeOnStart(this, m_IsMainFragment);
        }

        super.onStart();

        if (controller != null) {
            controller.afterOnStart(this, m_IsMainFragment);
        }
    }

    @Override
    public void onStop() {
        this.LogFragment("onStop");
        super.onStop();
    }

    /**
     * No-op hook that subclasses can override.
     */
    public void onSameTabClick() {
    }

    public void setFragmentController(FragmentController p_Controller) {
        this.m_Controller = p_Controller;
    }

    public void setMenuItem(MenuItem menuItem) {
        this.m_MenuItem = menuItem;
    }

    /**
     * Adds or replaces the value under key in the shared reload map.
     */
    public void setReloadData(String key, Object value) {
        m_ReloadData.put(key, value);
    }

    /**
     * Wrapped like the lifecycle methods, so the controller sees the visibility value both before
     * and after the framework stores it.
     */
    @Override
    public void setUserVisibleHint(boolean p_IsVisibleToUser) {
        FragmentController controller = getFragmentController();

        if (controller != null) {
            controller.beforeSetUserVisibleHint(this, p_IsVisibleToUser);
        }

        super.setUserVisibleHint(p_IsVisibleToUser);

        if (controller != null) {
            controller.afterSetUserVisibleHint(this, p_IsVisibleToUser);
        }
    }

    /**
     * Hooks that take p_This receive the fragment that triggered them, so one controller can serve
     * many fragments.
     */
    public interface FragmentController {

        boolean checkDeepLink();

        void networkChange(BaseFragment p_This, NetworkStatus status, boolean isResumed);

        void beforeOnActivityCreated(BaseFragment p_This, boolean p_IsMainFragment,
                                     MenuItem p_MenuItem);

        void afterOnActivityCreated(BaseFragment p_This, boolean p_IsMainFragment,
                                    MenuItem p_MenuItem);

        void beforeOnAttach();

        void afterOnAttach();

        void beforeOnCreate(Activity p_Activity);

        void afterOnCreate(Activity p_Activity);

        void beforeOnDestroyView();

        void afterOnDestroyView();

        void beforeOnResume(BaseFragment p_This, boolean p_IsMainFragment, MenuItem p_MenuItem);

        void afterOnResume(BaseFragment p_This, boolean p_IsMainFragment, MenuItem p_MenuItem);

        void beforeOnStart(BaseFragment p_This, boolean p_IsMainFragment);

        void afterOnStart(BaseFragment p_This, boolean p_IsMainFragment);

        void beforeSetUserVisibleHint(BaseFragment p_This, boolean p_IsVisibleToUser);

        void afterSetUserVisibleHint(BaseFragment p_This, boolean p_IsVisibleToUser);
    }
}
