/*
 * Builds the main screen from the session's menu configuration and moves between its views by
 * swapping fragments in one content frame. setupMainView must run first: it sets the layout, fills
 * the view fields and builds the tabs, badges, back-stack listener and keyboard tracker. openView
 * and openViewInPlace resolve a view ID to a MenuItem, redirect to the login target when required,
 * then reuse or create a fragment. Each shown fragment is tagged with its view ID plus a generated
 * "_" suffix. When it is replaced, the back-stack entry takes that same name, so the goBack and
 * popBackTo methods can find fragments by entry name and pop to them.
 */
package com.lorvino.common.navigation;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.DeepLinkFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.widget.badge.BadgeView;
import com.lorvino.common.CommonUtils;
import com.lorvino.common.R;
import com.lorvino.common.resource.StringResourceLookup;
import com.lorvino.common.menu.model.MenuItem;
import com.lorvino.common.menu.model.MenuManager;
import com.lorvino.fragments.BaseFragment;
import com.lorvino.mportal.BaseApplication;
import com.lorvino.mportal.DialogActivity;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * MainNavigator drives the main screen: layout setup, tabs and badges,
 * fragment navigation and back stack, transitions and keyboard tracking.
 */
public class MainNavigator {
	private LoginGuard guard;
	private NavigationDelegate delegate;
	/**
	 * Badge views keyed by the tab's view ID; addBadge fills it only for tabs whose IsAddTab value
	 * is "number" or "dot".
	 */
	private HashMap<String, BadgeView> badges;
	/**
	 * Tab indicator views collected by styleTabView; collapseTabs and expandTabs resize exactly
	 * these.
	 */
	private ArrayList<View> tabViews = null;
	private LinearLayout titleContainer = null;
	private RelativeLayout transitionLayout = null;
	private RelativeLayout rootLayout = null;
	private FrameLayout contentFrame = null;
	private View divider = null;
	private ImageView transitionImage = null;
	private KeyboardVisibilityListener keyboardListener;
	/**
	 * Expanded tab height in pixels (48.5dp converted), recorded by styleTabView and restored by
	 * expandTabs.
	 */
	private int tabHeight;
	private BaseFragment.FragmentController fragmentController;
	private TabHost tabHost = null;
	/**
	 * Tab index captured on each touch-down before the tab switches, so a login redirect can
	 * reselect it; -1 until the first touch.
	 */
	private int lastTab = -1;
	/**
	 * Set by the tab-change listener and consumed once by the next navigate call.
	 */
	private boolean restoreLastTab = false;
	/**
	 * Cleared by selectTab and selectTabByTag so the tab change they cause opens no view; the
	 * listener resets it to true afterwards.
	 */
	private boolean tabListening = true;
	/**
	 * Last reported keyboard state; the listener is called only when this flips.
	 */
	private boolean keyboardVisible = false;
	/**
	 * False while a touch-price confirmation is open or its order is in flight: keyboard changes
	 * are then not reported to the listener.
	 */
	private boolean keyboardDetection = true;

	public interface KeyboardVisibilityListener {
		void onChange(boolean isVisible);
	}

	private Application getApplication() {
		return BaseApplication.getInstance();
	}

	/**
	 * These guard and delegate accessors fall back to fixed values when none is set: "Non" for
	 * view IDs, a single space for texts, false for flags.
	 */
	private String getLoginTarget() {
		return this.guard != null ? this.guard.getLoginTarget() : "Non";
	}

	private DialogActivity getActivity() {
		return BaseApplication.getInstance().getCurrentActivity();
	}

	private MenuManager getMenuManager() {
		return BaseApplication.getInstance().getSessionManager();
	}

	private String getDeniedMessage() {
		return this.delegate != null ? this.delegate.getDeniedMessage() : " ";
	}

	private String getDefaultTab() {
		return this.delegate != null ? this.delegate.getDefaultTab() : "Non";
	}

	private String getDeniedTitle() {
		return this.guard != null ? this.guard.getDeniedTitle() : " ";
	}

	private boolean isLoginRequired() {
		return this.delegate != null ? this.delegate.isLoginRequired() : false;
	}

	/**
	 * Hides the overlay and frees the snapshot bitmap made by toggleTransition; the background is
	 * detached before recycling so the view no longer refers to the recycled bitmap.
	 */
	private void clearTransitionImage() {
		this.transitionLayout.setVisibility(View.INVISIBLE);
		Drawable drawable = this.transitionImage.getBackground();
		if ((drawable != null) && (((drawable instanceof BitmapDrawable)))) {
			ViewCompat.setBackground(this.transitionImage, null);
			((BitmapDrawable) drawable).getBitmap().recycle();
		}
	}

	private boolean isNavigationBlocked() {
		return this.delegate != null ? this.delegate.isNavigationBlocked() : false;
	}

	/**
	 * Infers keyboard visibility from layout size: when the screen height minus the status bar
	 * height exceeds the root's height, the root has shrunk and the keyboard counts as shown.
	 */
	private void registerKeyboardListener() {
		final View root = getActivity().getWindow().getDecorView().findViewById(R.id.main_rl_root);
		root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			public void onGlobalLayout() {
				if (!MainNavigator.this.keyboardDetection) {
					return;
				}
				int softButtonBarHeight = CommonUtils.getStatusBarHeight(BaseApplication.getInstance());

				Point screenSize = new Point();
				BaseApplication.getInstance().getCurrentActivity().getWindowManager().getDefaultDisplay().getSize(screenSize);
				// Example: screen 1920, status bar 63, root 1857 gives 0, so hidden; root 1100
				// gives 757, so visible.
				int usableHeightNow = screenSize.y - softButtonBarHeight - root.getHeight();
				if (usableHeightNow > 0) {
					if (!MainNavigator.this.keyboardVisible) {
						MainNavigator.this.keyboardVisible = true;
						if (MainNavigator.this.keyboardListener != null) {
							MainNavigator.this.keyboardListener.onChange(MainNavigator.this.keyboardVisible);
						}
					}
				} else if (MainNavigator.this.keyboardVisible) {
					MainNavigator.this.keyboardVisible = false;
					if (MainNavigator.this.keyboardListener != null) {
						MainNavigator.this.keyboardListener.onChange(MainNavigator.this.keyboardVisible);
					}
				}
			}
		});
	}

	/**
	 * Walks the tab view tree depth first, so children are styled before their parent; a
	 * RelativeLayout with exactly two children is taken as the tab indicator, and each TextView
	 * gets the label.
	 */
	private void styleTabView(Context context, View view, String icon, String label) {
		int stringId = 0;
		if ((view instanceof ViewGroup)) {
			ViewGroup group = (ViewGroup) view;
			int count = group.getChildCount();
			for (int i = 0; i < count; i++) {
				styleTabView(context, group.getChildAt(i), icon, label);
			}
			if (((view instanceof RelativeLayout)) && (count == 2)) {
				try {
					ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
					// Stores the expanded height for expandTabs, then starts the tab at height 0,
					// so tabs stay hidden until expandTabs runs.
					this.tabHeight = layoutParams.height = (int) CommonUtils.dpToPx(48.5F);

					layoutParams.height = 0;
					view.setLayoutParams(layoutParams);

					View iconChild = ((RelativeLayout) view).getChildAt(0);
					View textChild = ((RelativeLayout) view).getChildAt(1);
					if (((iconChild instanceof ImageView)) && ((textChild instanceof TextView))) {
						int textId = textChild.getId();
						ImageView imageView = (ImageView) iconChild;
						RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
						// Anchors the icon above the label so the two do not overlap.
						params.addRule(RelativeLayout.ABOVE, textId);
					}
					this.tabViews.add(view);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		} else if (!(view instanceof ImageView) && ((view instanceof TextView))) {
			TextView text = (TextView) view;
			text.setTextSize(TypedValue.COMPLEX_UNIT_PX, CommonUtils.dpToPx(12.0F));
			text.setTextColor(context.getResources().getColorStateList(R.color.share_common_color_main_tab_text));
			try {
				// The label is treated as a string resource name; if lookup fails, the raw label
				// is shown and stringId stays 0.
				int resourceId = StringResourceLookup.getResourceId(getApplication(), label);
				label = getApplication().getString(resourceId);
				stringId = resourceId;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			// An empty label is shown as a single space.
			if (TextUtils.isEmpty(label)) {
				text.setText(" ");
			} else if (stringId != 0) {
				text.setText(stringId);
			} else {
				text.setText(label);
			}
		}
	}

	private void showMessage(String message, boolean showFocus) {
		if (this.delegate != null) {
			this.delegate.showMessage(message, showFocus);
		} else {
			Toast.makeText(getApplication(), message, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Without a guard, every view flagged IsNeedLogin=Y counts as needing login.
	 */
	private boolean needsLogin(String viewId) {
		return this.guard != null ? this.guard.needsLogin(viewId) : true;
	}

	/**
	 * Gives the fragment a fresh suffix stored under "ViewManagerView_UUID_Key" and tags it with
	 * viewId plus that suffix. When a fragment is already showing, the new one replaces it and the
	 * old one goes on the back stack under the name matching its own tag.
	 */
	private void showFragment(BaseFragment newFragment) {
		if (newFragment != null) {
			try {
				String uuid = generateUuid();
				newFragment.setReloadData("ViewManagerView_UUID_Key", uuid);
				FragmentActivity activity = getActivity();
				FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
				BaseFragment currentFragment = getCurrentFragment();
				List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
				// Only non-null entries count, since the list can hold nulls.
				int fragmentCount = 0;
				if (fragments != null) {
					for (Fragment fragment : fragments) {
						if (fragment != null) {
							fragmentCount++;
						}
					}
				}
				if ((fragments != null) && (fragmentCount > 0) && (currentFragment != null)) {
					if (currentFragment.getMenuItem().hasTransactionAnimation()) {
						String animationKey = currentFragment.getMenuItem().getTransactionAnimation();
						int animationRes = getAnimationRes(animationKey);
						// The outgoing fragment's animation is used for its exit and for pop-exit;
						// enter and pop-enter use 0, meaning no animation.
						fragmentTransaction.setCustomAnimations(0, animationRes, 0, animationRes);
					}
					fragmentTransaction.replace(this.contentFrame.getId(), newFragment, newFragment.getMenuItem().getViewId() + uuid);
					// The entry is named like the outgoing fragment's tag, which is how
					// goBackWithArgs and popBackToView find it with findFragmentByTag.
					fragmentTransaction.addToBackStack(currentFragment.getMenuItem().getViewId() + currentFragment.getReloadData().get("ViewManagerView_UUID_Key"));
					fragmentTransaction.commitAllowingStateLoss();
				} else {
					// The first fragment gets no back-stack entry, so back navigation cannot
					// return to an empty frame.
					fragmentTransaction.replace(this.contentFrame.getId(), newFragment, newFragment.getMenuItem().getViewId() + uuid);
					fragmentTransaction.commitAllowingStateLoss();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Resolves viewId to a MenuItem and returns silently if none exists. It then applies the login
	 * and blocking checks. In place mode shows the item's OrientFragmentName fragment. Tab views
	 * already alive are reused by popping back to them. Anything else creates and shows a new
	 * fragment from FragmentName, with data as its arguments.
	 */
	private void navigate(String viewId, Bundle data, boolean useOriginalFragment) {
		if (data == null) {
			data = new Bundle();
		}
		hideKeyboard();
		FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
		List<Fragment> fragments = fragmentManager.getFragments();
		if ((fragments == null) || (fragments.size() == 0)) {
			this.transitionLayout.setVisibility(View.INVISIBLE);
		}
		// Read and cleared before any early return, so a tab-click flag never leaks into a later
		// navigation.
		boolean restoreTab = this.restoreLastTab;
		this.restoreLastTab = false;

		MenuItem menuItem = getMenuManager().getMenu(viewId);
		if (menuItem == null) {
			return;
		}
		String needLogin = menuItem.getValue("IsNeedLogin");
		// A view flagged IsNeedLogin=Y for which needsLogin is true goes to the login target
		// instead, carrying the requested ID under "ViewID".
		if ((needLogin != null) && (needLogin.equals("Y")) && (needsLogin(viewId))) {
			if (data == null) {
				data = new Bundle();
			}
			data.putString("ViewID", viewId);
			// A tab click that ends in a login redirect reselects the tab that was active before
			// it.
			if (restoreTab) {
				selectTab(this.lastTab);
			}
			openView(getLoginTarget(), data);
			return;
		}
		// Opening the login target while navigation is blocked and login is not needed shows a
		// message instead: the denied message when login is not required, otherwise the denied
		// title.
		if ((TextUtils.equals(viewId, getLoginTarget())) && (isNavigationBlocked()) && (!needsLogin(viewId))) {
			if (!isLoginRequired()) {
				showMessage(getDeniedMessage(), false);
			} else {
				showMessage(getDeniedTitle(), false);
			}
			return;
		}
		// Nothing happens if OrientFragmentName equals FragmentName, as there is no separate
		// fragment to show.
		if (useOriginalFragment) {
			String originalFragmentName = menuItem.getValue("OrientFragmentName");
			if (menuItem.getValue("FragmentName").equals(originalFragmentName)) {
				return;
			}
			BaseFragment fragment = createFragment(originalFragmentName);
			if (fragment != null) {
				fragment.setFragmentController(this.fragmentController);
				fragment.setMenuItem(menuItem);
				fragment.setArguments(data);
				showFragment(fragment);
			}
			return;
		}
		Activity activity = getActivity();
		// 6 and 1 are the ActivityInfo sensor-landscape and portrait constants; ordinary
		// navigation leaves landscape.
		if (activity.getRequestedOrientation() == 6) {
			activity.setRequestedOrientation(1);
		}
		// With fragments present, a tab view reuses a live fragment with the same MenuItem;
		// deep-link fragments are never reused.
		if ((fragments != null) && (fragments.size() != 0)) {
			if (menuItem.isAddTab()) {
				Fragment targetFragment = null;
				// getFragments() holds only the added fragments; those kept on the back stack are found by
				// the names of the entries leading back to them.
				List<Fragment> tabFragments = new ArrayList<>(fragments);
				for (int i = 0; i < fragmentManager.getBackStackEntryCount(); i++) {
					tabFragments.add(fragmentManager.findFragmentByTag(fragmentManager.getBackStackEntryAt(i).getName()));
				}
				for (Fragment fragment : tabFragments) {
					if (fragment == null) {
						continue;
					}
					if ((menuItem.equals(((BaseFragment) fragment).getMenuItem())) && (!(fragment instanceof DeepLinkFragment))) {
						if ((data != null) && (((BaseFragment) fragment).getArguments() != null)) {
							((BaseFragment) fragment).getArguments().putAll(data);
						}
						targetFragment = fragment;
						break;
					}
				}
				// Inclusive pop to the entry named after that fragment, making it current again
				// with the merged arguments instead of creating a duplicate; any failure just ends
				// navigation.
				if (targetFragment != null) {
					try {
						fragmentManager.popBackStack(menuItem.getViewId() + ((BaseFragment) targetFragment).getReloadData().get("ViewManagerView_UUID_Key"), 1);
						return;
					} catch (Exception ex) {
						return;
					}
				}
				BaseFragment fragment = createFragment(menuItem.getValue("FragmentName"));
				if (fragment != null) {
					fragment.setFragmentController(this.fragmentController);
					fragment.setMenuItem(menuItem);
					fragment.setArguments(data);
					showFragment(fragment);
				}
				return;
			}
			BaseFragment fragment = createFragment(menuItem.getValue("FragmentName"));
			if (fragment != null) {
				fragment.setFragmentController(this.fragmentController);
				fragment.setMenuItem(menuItem);
				fragment.setArguments(data);
				showFragment(fragment);
			}
			return;
		}
		// With no fragments yet, the view is created directly without any tab lookup.
		BaseFragment fragment = createFragment(menuItem.getValue("FragmentName"));
		if (fragment != null) {
			fragment.setFragmentController(this.fragmentController);
			fragment.setMenuItem(menuItem);
			fragment.setArguments(data);
			showFragment(fragment);
		}
	}

	/**
	 * With a delegate, creation is left to it entirely; otherwise the class is built by reflection
	 * with its no-argument constructor. Any reflection error is printed and null returned, and
	 * every caller then shows nothing.
	 */
	private BaseFragment createFragment(String fragmentName) {
		if (this.delegate != null) {
			return this.delegate.createFragment(fragmentName);
		}
		try {
			// Example: "QuoteFragment" becomes "com.lorvino.fragments.QuoteFragment", while
			// "com.x.Y" is used as given.
			String className = (fragmentName.startsWith("com.")) ? fragmentName : "com.lorvino.fragments." + fragmentName;
			Class<?> newClass = Class.forName(className);
			return (BaseFragment) newClass.getConstructor(new Class[0]).newInstance(new Object[0]);
		} catch (ClassNotFoundException ex) {
			ex.printStackTrace();
		} catch (SecurityException ex) {
			ex.printStackTrace();
		} catch (NoSuchMethodException ex) {
			ex.printStackTrace();
		} catch (IllegalArgumentException ex) {
			ex.printStackTrace();
		} catch (InstantiationException ex) {
			ex.printStackTrace();
		} catch (IllegalAccessException ex) {
			ex.printStackTrace();
		} catch (InvocationTargetException ex) {
			ex.printStackTrace();
		}
		return null;
	}

	private int getAnimationRes(String animationKey) {
		return this.delegate != null ? this.delegate.getAnimationRes(animationKey) : -1;
	}

	/**
	 * Adds a badge to tab index according to the item's IsAddTab value: "number" gives a text
	 * badge, "dot" a small red dot. Any other value, or none, adds nothing.
	 */
	private void addBadge(TabWidget tabWidget, int index, int tabCount, MenuItem menuItem) {
		if (menuItem == null) {
			return;
		}
		String badgeType = menuItem.getValue("IsAddTab");
		int badgeRadius = (int) CommonUtils.dpToPx(4.0F);
		if (badgeType == null) {
			return;
		}
		int sw = getApplication().getResources().getDisplayMetrics().widthPixels;
		DialogActivity activity = getActivity();
		if (badgeType.equals("number")) {
			BadgeView badge = new BadgeView(activity, tabWidget, index);
			// Offset from the tab's center; example: width 1080, 4 tabs, density 3 gives
			// 1080/4/2=135 (integer division), +24=159, -12 radius = 147px.
			badge.setBadgeMargin((int) (sw / tabCount / 2 + CommonUtils.dpToPx(8.0F)) - badgeRadius, 0);
			badge.setBadgePosition(1);
			badge.setTextSize(TypedValue.COMPLEX_UNIT_PX, CommonUtils.dpToPx(11.0F));
			this.badges.put(menuItem.getViewId(), badge);
		} else if (badgeType.equals("dot")) {
			GradientDrawable gradientDrawable = new GradientDrawable();
			// Eight values, an x and y radius for each of the four corners.
			gradientDrawable.setCornerRadii(new float[]{badgeRadius, badgeRadius, badgeRadius, badgeRadius, badgeRadius, badgeRadius, badgeRadius, badgeRadius});
			gradientDrawable.setColor(Color.parseColor("#e14440"));
			BadgeView badge = new BadgeView(activity, tabWidget, index);
			float margin = sw / tabCount / 2 + CommonUtils.dpToPx(8.0F);
			badge.setBadgePosition(1);
			badge.setBadgeMargin((int) margin - badgeRadius, 0);
			// 1px text leaves the badge's size to the padding, so it renders as a dot.
			badge.setTextSize(TypedValue.COMPLEX_UNIT_PX, 1.0F);
			badge.setIncludeFontPadding(false);
			badge.setPadding(badgeRadius, badgeRadius, badgeRadius, badgeRadius);
			badge.setBackgroundDrawable(gradientDrawable);
			this.badges.put(menuItem.getViewId(), badge);
		}
	}

	/**
	 * Creates one tab per menu item with isAddTab set, in menu order, styles each tab and adds its
	 * badge. It then selects the default tab and only afterwards attaches the change listener, so
	 * setup opens no view.
	 */
	private void setupTabs() {
		AppCompatActivity activity = getActivity();
		this.tabHost = activity.findViewById(R.id.tbhostclasstype);
		final LinkedHashMap<String, MenuItem> menus = getMenuManager().getMenus();
		ArrayList<MenuItem> tabMenus = new ArrayList<>();
		if ((menus != null) && (menus.size() > 0)) {
			for (Map.Entry<?, ?> entry : menus.entrySet()) {
				MenuItem menu = (MenuItem) entry.getValue();
				if (((MenuItem) entry.getValue()).isAddTab()) {
					tabMenus.add(menu);
				}
			}
		}
		if (tabMenus.size() > 0) {
			this.tabHost.setup();
			for (int i = 0; i < tabMenus.size(); i++) {
				// Tabs are tagged with the item's ViewID value and all share contentFrame;
				// fragments, not TabHost content, fill it.
				this.tabHost.addTab(this.tabHost.newTabSpec(tabMenus.get(i).getValue("ViewID")).setContent(this.contentFrame.getId()).setIndicator(""));
				View tabView = this.tabHost.getTabWidget().getChildAt(i);
				tabView.setTag(tabMenus.get(i).getViewId());
				tabView.setBackgroundResource(R.color.sys_bottom_bar_bg);
				tabView.setOnTouchListener(new View.OnTouchListener() {
					public boolean onTouch(View view, MotionEvent motionEvent) {
						// Returning false leaves normal click handling in place.
						if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
							// Touching the tab whose view is already showing calls onSameTabClick
							// on the current fragment.
							BaseFragment currentFragment = getCurrentFragment();
							if (currentFragment != null) {
								MenuItem menuItem = currentFragment.getMenuItem();
								if ((menuItem != null) && (menuItem.getViewId() == view.getTag())) {
									currentFragment.onSameTabClick();
								}
							}
							MainNavigator.this.lastTab = MainNavigator.this.tabHost.getCurrentTab();
						}
						return false;
					}
				});
				String titleKey = tabMenus.get(i).getValue("TabTitle");
				MenuItem tabMenu = tabMenus.get(i);
				String tabIcon = tabMenu.getValue("TabIcon");
				styleTabView(activity, tabView, tabIcon, titleKey);
			}
		}
		if (tabMenus.size() > 1) {
			this.tabHost.setCurrentTab(1);
			this.tabHost.setCurrentTab(0);
		}
		this.tabHost.setCurrentTabByTag(String.valueOf(getDefaultTab()));
		this.tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			public void onTabChanged(String tabId) {
				// A user tab change opens that tab's view; a programmatic one made with
				// tabListening false is swallowed once.
				if (MainNavigator.this.tabListening) {
					MainNavigator.this.restoreLastTab = true;
					Bundle data = new Bundle();
					MainNavigator.this.openView(tabId, data);
				}
				MainNavigator.this.tabListening = true;
			}
		});
		for (int i = 0; i < tabMenus.size(); i++) {
			TabWidget tabWidget = activity.findViewById(android.R.id.tabs);
			addBadge(tabWidget, i, tabMenus.size(), tabMenus.get(i));
		}
	}

	/**
	 * Must be called on the current activity before any other public method, since it sets the
	 * layout and every view field those methods use.
	 */
	public void setupMainView() {
		DialogActivity activity = getActivity();
		activity.setContentView(R.layout.share_common_main);
		this.badges = new HashMap<>();
		this.tabViews = new ArrayList<>();
		this.titleContainer = activity.findViewById(R.id.titlecontainer);
		// If the title container is missing after the first inflation, the layout is set once more
		// and looked up again.
		if (this.titleContainer == null) {
			activity.setContentView(R.layout.share_common_main);
			this.titleContainer = activity.findViewById(R.id.titlecontainer);
		}
		this.transitionLayout = activity.findViewById(R.id.main_rl_transition);
		// Swallows all touches so that, while the overlay is visible, taps do not reach the screen
		// beneath.
		this.transitionLayout.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View view, MotionEvent event) {
				return true;
			}
		});
		this.divider = activity.findViewById(R.id.divider);
		this.rootLayout = activity.findViewById(R.id.main_rl_root);
		this.transitionImage = activity.findViewById(R.id.main_img_transition);
		this.contentFrame = activity.findViewById(R.id.maincontent);
		setupTabs();

		// After each back-stack change, portrait is restored unless the new current item has an
		// orient fragment, and the transition overlay is removed.
		activity.getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {
				BaseFragment fragment = getCurrentFragment();
				if ((fragment != null) && (fragment.getMenuItem() != null)) {
					if (!fragment.getMenuItem().hasOrientFragment()) {
						Activity currentActivity = getActivity();
						if (currentActivity.getRequestedOrientation() == 6) {
							currentActivity.setRequestedOrientation(1);
						}
					}
					clearTransitionSafely();
				}
			}
		});
		registerKeyboardListener();
	}

	/**
	 * Hides the bottom bar by giving every collected tab and the divider height 0; expandTabs
	 * reverses it.
	 */
	public void collapseTabs() {
		Iterator<View> it = this.tabViews.iterator();
		while (it.hasNext()) {
			View tabView = it.next();
			ViewGroup.LayoutParams tabParams = tabView.getLayoutParams();
			tabParams.height = 0;
			tabView.setLayoutParams(tabParams);
		}
		ViewGroup.LayoutParams dividerParams = this.divider.getLayoutParams();
		dividerParams.height = 0;
		this.divider.setLayoutParams(dividerParams);
	}

	public void expandTabs() {
		Iterator<View> it = this.tabViews.iterator();
		while (it.hasNext()) {
			View tabView = it.next();
			ViewGroup.LayoutParams tabParams = tabView.getLayoutParams();
			tabParams.height = this.tabHeight;
			tabView.setLayoutParams(tabParams);
		}
		ViewGroup.LayoutParams dividerParams = this.divider.getLayoutParams();
		// Divider height is a fixed 2 pixels, not dp.
		dividerParams.height = 2;
		this.divider.setLayoutParams(dividerParams);
	}

	/**
	 * With on true, snapshots the root layout into the overlay image so the old screen stays
	 * visible while the next fragment loads. With false, the old snapshot is dropped. Either way
	 * the overlay is shown and stays up until clearTransitionSafely hides it.
	 */
	public void toggleTransition(boolean on) {
		if (on) {
			this.rootLayout.setDrawingCacheEnabled(true);
			try {
				Bitmap mapBitmap = Bitmap.createBitmap(this.rootLayout.getDrawingCache());
				ViewCompat.setBackground(this.transitionImage, new BitmapDrawable(BaseApplication.getInstance().getResources(), mapBitmap));
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				ViewCompat.setBackground(this.transitionImage, null);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				this.rootLayout.setDrawingCacheEnabled(false);
			}
		} else {
			Drawable drawable = this.transitionImage.getBackground();
			if ((drawable != null) && (((drawable instanceof BitmapDrawable)))) {
				ViewCompat.setBackground(this.transitionImage, null);
				((BitmapDrawable) drawable).getBitmap().recycle();
			}
		}
		this.transitionLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * View changes must run on the main thread, so calls from other threads are posted to the
	 * activity; without an activity nothing happens.
	 */
	public void clearTransitionSafely() {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			Activity activity = getActivity();
			if (activity != null) {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						clearTransitionImage();
					}
				});
			}
		} else {
			clearTransitionImage();
		}
	}

	public boolean goBack() {
		Bundle result = new Bundle();
		return goBackWithArgs(result);
	}

	/**
	 * Scans entries from newest to oldest and pops inclusively to the first whose fragment has
	 * IsAddHistory "Y", merging result into its arguments. Entries in between are discarded. It
	 * returns false if the stack is empty, none qualifies or anything throws.
	 */
	public boolean goBackWithArgs(Bundle result) {
		hideKeyboard();
		try {
			FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
			int count = fragmentManager.getBackStackEntryCount();
			if (count > 0) {
				for (int i = count - 1; i >= 0; i--) {
					String fragmentName = fragmentManager.getBackStackEntryAt(i).getName();
					Fragment fragment = fragmentManager.findFragmentByTag(fragmentName);
					if (fragment != null) {
						BaseFragment baseFragment = (BaseFragment) fragment;
						if (baseFragment.getMenuItem().getValue("IsAddHistory").equals("Y")) {
							if ((baseFragment instanceof DeepLinkFragment)) {
								((DeepLinkFragment) baseFragment).setIsBack(true);
							}
							if (result != null) {
								baseFragment.getArguments().putAll(result);
							}
							// Flag 1 is POP_BACK_STACK_INCLUSIVE: the named entry is popped too,
							// restoring the fragment saved under it.
							fragmentManager.popBackStack(fragmentName, 1);
							return true;
						}
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

	public boolean popBackTo(String viewId) {
		Bundle result = new Bundle();
		return popBackToWithArgs(viewId, result);
	}

	public boolean popBackToWithArgs(String viewId, Bundle result) {
		return popBackToView(viewId, result, true);
	}

	public boolean popBackToMatch(String matchString, boolean prefix) {
		Bundle result = new Bundle();
		return popBackToView(matchString, result, prefix);
	}

	/**
	 * Matches targetString against the text before the first "_" in each entry name, then pops
	 * inclusively to the match and merges result into its arguments. It returns false when nothing
	 * matches or the fragment is gone.
	 */
	public boolean popBackToView(String targetString, Bundle result, boolean isExactMatch) {
		hideKeyboard();
		try {
			FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
			int count = fragmentManager.getBackStackEntryCount();
			if (count > 0) {
				String matchName = null;
				// When the flag is set the most recent match wins, otherwise the oldest one
				for (int i = count - 1; i >= 0; i--) {
					String fragmentName = fragmentManager.getBackStackEntryAt(i).getName();
					// Example: "Quote_3fa9" gives "Quote"; a view ID that itself contains "_" only
					// matches by its first segment.
					String[] array = fragmentName.split("_");
					String comparePart = null;
					if (array.length > 0) {
						comparePart = array[0];
					}
					if ((!TextUtils.isEmpty(comparePart)) && (comparePart.equals(targetString))) {
						matchName = fragmentName;
						if (isExactMatch) {
							break;
						}
					}
				}
				if (matchName != null) {
					Fragment fragment = fragmentManager.findFragmentByTag(matchName);
					if (fragment != null) {
						BaseFragment baseFragment = (BaseFragment) fragment;
						if ((baseFragment instanceof DeepLinkFragment)) {
							((DeepLinkFragment) baseFragment).setIsBack(true);
						}
						if (result != null) {
							baseFragment.getArguments().putAll(result);
						}
						fragmentManager.popBackStack(matchName, 1);
						return true;
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

	/**
	 * Null when the content frame is empty or holds a fragment that is not a BaseFragment.
	 */
	public BaseFragment getCurrentFragment() {
		Fragment fragment = getActivity().getSupportFragmentManager().findFragmentById(this.contentFrame.getId());
		if ((fragment == null) || (!(fragment instanceof BaseFragment))) {
			return null;
		}
		return (BaseFragment) fragment;
	}

	/**
	 * Hides the keyboard only when some view has focus, since its window token is needed.
	 */
	public void hideKeyboard() {
		Activity activity = getActivity();
		if (activity.getCurrentFocus() != null) {
			InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * Result is "_" followed by 32 hex characters; the leading underscore is what popBackToView
	 * splits on.
	 */
	public String generateUuid() {
		return "_" + UUID.randomUUID().toString().replace("-", "");
	}

	/**
	 * True only when the current item has an orient fragment and the fragment itself allows
	 * orientation changes.
	 */
	public boolean canRotate() {
		BaseFragment currentFragment = getCurrentFragment();
		if (currentFragment != null) {
			MenuItem currentMenuItem = currentFragment.getMenuItem();
			if ((currentMenuItem != null) && (currentMenuItem.hasOrientFragment()) && (currentFragment.canChangeOrientation())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True when the current fragment is the one opened for viewId.
	 */
	public boolean isShowing(String viewId) {
		BaseFragment currentFragment = getCurrentFragment();
		return (currentFragment != null) && (currentFragment.getMenuItem() != null) && (TextUtils.equals(currentFragment.getMenuItem().getViewId(), viewId));
	}

	/**
	 * Opens the default tab's view and selects its tab.
	 */
	public void openHome() {
		String homeTab = getDefaultTab();
		openView(homeTab, null);
		selectTabByTag(homeTab);
	}

	/**
	 * Shows the item's OrientFragmentName fragment on top, after skipping the tab reuse and
	 * orientation reset.
	 */
	public void openViewInPlace(String viewId, Bundle data) {
		navigate(viewId, data, true);
	}

	public void openView(String viewId, Bundle data) {
		navigate(viewId, data, false);
	}

	/**
	 * Only a real change clears tabListening; setting the same tab fires no change event, and a
	 * cleared flag would swallow the user's next tab tap.
	 */
	public void selectTab(int tab) {
		if (this.tabHost.getCurrentTab() != tab) {
			this.tabListening = false;
			this.tabHost.setCurrentTab(tab);
		}
	}

	/**
	 * Ignored for views that are not tabs; like selectTab, it suppresses the navigation the change
	 * would trigger.
	 */
	public void selectTabByTag(String tag) {
		MenuItem menuItem = getMenuManager().getMenu(tag);
		if ((menuItem != null) && (menuItem.isAddTab())) {
			if (!this.tabHost.getCurrentTabTag().equals(String.valueOf(tag))) {
				this.tabListening = false;
				this.tabHost.setCurrentTabByTag(String.valueOf(tag));
			}
		}
	}

	public void setFragmentController(BaseFragment.FragmentController fragmentController) {
		this.fragmentController = fragmentController;
	}

	public void setKeyboardListener(KeyboardVisibilityListener keyboardListener) {
		this.keyboardListener = keyboardListener;
	}

	public void setKeyboardDetection(boolean enabled) {
		this.keyboardDetection = enabled;
	}

	public void setGuard(LoginGuard guard) {
		this.guard = guard;
	}

	/**
	 * Clears the title container, then collapses the tabs for orientation 0, a missing item or
	 * ScreenSize "F", and otherwise expands them.
	 */
	public void updateLayout(MenuItem context, BaseFragment fragment, int orientation) {
		this.titleContainer.removeAllViews();
		TabWidget tabWidget = getActivity().findViewById(android.R.id.tabs);
		if (tabWidget != null) {
			if ((orientation == 0) || (context == null) || (context.getValue("ScreenSize").equals("F"))) {
				collapseTabs();
			} else {
				expandTabs();
			}
		}
	}
}
