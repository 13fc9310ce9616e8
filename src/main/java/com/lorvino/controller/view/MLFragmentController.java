/*
 * Lifecycle hooks that BaseFragment calls around its own callbacks; most are empty. Before
 * creation, the app is restarted when it has no current activity, or when a DialogActivity host is
 * not the registered current activity. After start, resume and visibility changes, analytics
 * screen events and network status objects are posted on the default EventBus.
 */
package com.lorvino.controller.view;

import android.app.Activity;
import android.text.TextUtils;

import com.lorvino.common.menu.model.MenuItem;
import com.lorvino.common.network.NetworkState;
import com.lorvino.common.network.NetworkStatus;
import com.lorvino.common.network.NetworkUtil;
import com.lorvino.event.Event_AnalyticsScreen;
import com.lorvino.fragments.BaseFragment;
import com.lorvino.mportal.BaseApplication;
import com.lorvino.mportal.DialogActivity;

import org.greenrobot.eventbus.EventBus;

public class MLFragmentController implements BaseFragment.FragmentController {

	@Override
	public void beforeOnCreate(Activity activity) {
		BaseApplication app = BaseApplication.getInstance();
		if ( app.getCurrentActivity() == null ) {
			// With no current activity, a DialogActivity host is registered before the restart;
			// hosts of other types only trigger the restart.
			if ( activity instanceof DialogActivity ) {
				app.setCurrentActivity((DialogActivity) activity, false);
			}
			app.restart();
		}
		else {
			// When a current activity exists, hosts that are not a DialogActivity pass without any
			// check.
			if ( activity instanceof DialogActivity ) {
				DialogActivity cur = app.getCurrentActivity();
				if ( ! activity.equals(cur) ) {
					app.restart();
				}
			}
		}
	}

	@Override
	public void afterOnCreate(Activity activity) {

	}

	@Override
	public void beforeOnAttach() {
	}

	@Override
	public void afterOnAttach() {

	}

	@Override
	public void beforeOnActivityCreated(final BaseFragment fragment, boolean analytic, MenuItem menuItem) {

	}

	@Override
	public void afterOnActivityCreated(BaseFragment fragment, boolean analytic, MenuItem menuItem) {
		if ( analytic ) {
			// Reads the requested orientation from the fragment's activity.
			BaseApplication.getInstance().getActivityManager().updateLayout(menuItem, fragment, fragment.getActivity().getRequestedOrientation());
		}
	}

	@Override
	public void beforeOnDestroyView() {
	}

	@Override
	public void afterOnDestroyView() {

	}

	@Override
	public void beforeOnStart(final BaseFragment fragment, boolean analytic) {

	}

	@Override
	public void afterOnStart(BaseFragment fragment, boolean analytic) {

		MenuItem menuItem = fragment.getMenuItem();
		// The screen event is posted only for analytic fragments whose menu item has a non-empty
		// view id other than "Cordova".
		if (analytic && menuItem != null && !TextUtils.isEmpty(menuItem.getViewId()) && ! "Cordova".equals(menuItem.getViewId()) ) {
			Event_AnalyticsScreen event = new Event_AnalyticsScreen(menuItem.getViewId());
			EventBus.getDefault().post(event);
		}
	}

	@Override
	public void beforeOnResume(final BaseFragment fragment, boolean analytic, MenuItem menuItem) {
	}

	@Override
	public void afterOnResume(BaseFragment fragment, boolean analytic, MenuItem menuItem) {
		if ( analytic ) {
			// The deep link check runs for every analytic fragment, but network status is posted
			// only when a menu item is also given.
			fragment.checkDeepLink();
			if ( menuItem != null ) {
				boolean network = NetworkUtil.isNetworkAvailable(BaseApplication.getInstance());
				NetworkState desc = NetworkUtil.getNetworkState(BaseApplication.getInstance());
				NetworkStatus status = new NetworkStatus(network, desc);
				EventBus.getDefault().post(status);
			}
		}
	}

	@Override
	public boolean checkDeepLink() {
		// Always returns false.
		return false;
	}

	@Override
	public void beforeSetUserVisibleHint(BaseFragment fragment, boolean analytic) {
	}

	@Override
	public void afterSetUserVisibleHint(BaseFragment fragment, boolean analytic) {
		// Unlike afterOnResume, this posts network status on every call, regardless of the
		// analytic flag or the menu item.
		boolean network = NetworkUtil.isNetworkAvailable(BaseApplication.getInstance());
		NetworkState desc = NetworkUtil.getNetworkState(BaseApplication.getInstance());
		NetworkStatus status = new NetworkStatus(network, desc);
		EventBus.getDefault().post(status);
	}

	@Override
	public void networkChange(BaseFragment fragment, NetworkStatus info, boolean analytic) {
	}

}
