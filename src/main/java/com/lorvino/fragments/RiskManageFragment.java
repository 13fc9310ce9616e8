/*
 * Hosts a three-tab risk screen whose pages (RiskAnalysisFragment, RiskMarketAnalysisFragment,
 * RiskUnrealizedPLFragment) are built by an inner FragmentStatePagerAdapter and read their inputs
 * from the shared m_Bundle. Two TextBinder bindings pick an account and a contract month, and a
 * session toggle switches between SESSION_ONE and SESSION_TWO. Every such change goes through
 * refresh(), which writes the sorted account list, month list and session code into m_Bundle and
 * rebuilds the adapter only when one of them differs. Month choices come from symbol-info events
 * for m_ProdId on the quote event bus, and badge counts arrive on the JS event bus; both
 * subscriptions last from onResume to onPause. Connection callbacks switch the title bar between
 * the title and a retry message driven by a repeating four-second countdown.
 */
package com.lorvino.fragments;

import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Looper;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;
import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import app.core.MasterApplication;
import app.widget.badge.BadgeView;

import com.google.android.material.snackbar.Snackbar;
import com.lorvino.common.CommonUtils;
import com.lorvino.common.network.NetworkStatus;
import com.lorvino.common.network.NetworkUtil;
import com.lorvino.control.ViewPager.MLViewPager;
import com.lorvino.login.LoginManager;
import com.lorvino.core.service.TradeDispatcher;
import com.lorvino.core.order.OrderForm;
import com.lorvino.core.order.TradingReportManager;
import com.lorvino.core.model.SymbolCache;
import com.lorvino.event.js.Event_BadgeUpdate;
import com.lorvino.event.mqtt.Event_DestroySymbolInfo;
import com.lorvino.event.mqtt.Event_SymbolInfoUpdate;
import com.lorvino.local.R;
import com.lorvino.mportal.BaseApplication;
import com.lorvino.mportal.DialogActivity;
import com.lorvino.mportal.JsMessageHandler;
import com.lorvino.popup.TextBinder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Extends BaseFragment and overrides its connectionStatusChange, networkChange and onBackPress
 * hooks further down.
 */
public class RiskManageFragment extends BaseFragment {

    /**
     * Resolved from the application's resources when the class is loaded, so
     * BaseApplication.getInstance() must already be set up by then. The trial label doubles as the
     * account binding's value while trial mode is on.
     */
    public static final String TRIAL_ACCOUNT = BaseApplication.getInstance().getResources().getString(R.string.risk_trial_account);
    public static final String EMPTY_DASH = BaseApplication.getInstance().getResources().getString(R.string.risk_empty_dash);
    /**
     * Bundle keys under which refresh() stores the selection for the pages; refresh() uses the
     * same literal strings rather than these constants, so a rename has to change both places.
     */
    public static final String RISK_ACCOUNTS = "RiskAccounts";
    public static final String RISK_MONTHS = "Months";
    public static final String RISK_SESSION = "Session";
    /**
     * One second, the unit of the connection-lost countdown: each round runs four intervals and
     * ticks every half interval.
     */
    public static final long INTERVAL_MILLI_SECONDS = 1000L;

    /**
     * Label of the first month entry; when it is the selected value, refresh() expands it to every
     * month in m_MonthList.
     */
    private String m_StrAllPosition = BaseApplication.getInstance().getResources().getString(R.string.risk_all_position);

    private View m_More;
    private RelativeLayout m_RLMonthContainer;
    private RelativeLayout m_RLAccContainer;
    private TextView m_TvTitle;
    private View m_TitleBarBg;
    private TextView m_TvConnection;
    private BadgeView m_BellBadgeView;
    private BadgeView m_InformBadgeView;
    private View m_ClSessionMode;
    private TextView m_TvSessionMorning;
    private TextView m_TvSessionAfternoon;
    private TextView m_TvAnalysis;
    private TextView m_TvMarketAnalysis;
    private TextView m_TvUnrealizedPL;
    private TextView m_TvMonth;
    private TextView m_TvAcc;
    private MLViewPager m_ViewPager;
    /**
     * Fragment arguments, or a new Bundle when none were given; each page receives it through
     * setArguments, and refresh() overwrites its account, month and session entries.
     */
    private Bundle m_Bundle;
    private String m_UserId;
    private TextBinder.Binding<String> m_AccountSpinner;
    private TextBinder.Binding<String> m_MonthSpinner;
    /**
     * Null until the first setSessionMode call at the end of onCreateView; refresh() calls
     * getCode() on it once any month is known, so that call has to come before symbol info
     * arrives.
     */
    private OrderForm.TradeSession m_SessionMode = null;
    /**
     * Contract months from the last symbol-info event for m_ProdId; it stays empty until the first
     * such event, which keeps refresh() from pushing anything to the pages before then.
     */
    private ArrayList<String> m_MonthList = new ArrayList<>();
    /**
     * Compared with the id of each incoming symbol-info event, and requested on resume, on
     * reconnect and whenever a destroy-symbol-info event arrives.
     */
    private String m_ProdId = "FIMTX"; // 目前訂閱的商品
    private TabPagerAdapter m_PagerAdapter;
    /**
     * When true the account binding offers only TRIAL_ACCOUNT; the trial and normal entries of the
     * more menu switch it.
     */
    private boolean m_TrialMode = false;


    /**
     * Non-null only while a countdown started by initConnectionLostTimer is running;
     * cancelConnectionLostTimer stops it and clears the field so a new start never leaves two
     * timers writing to m_TvConnection.
     */
    private CountDownTimer m_ConnectionLostTimer;

    /**
     * Does nothing when no timer is running, so every caller can invoke it unconditionally before
     * starting a new round or on pause.
     */
    private void cancelConnectionLostTimer() {
        if (m_ConnectionLostTimer != null) {
            m_ConnectionLostTimer.cancel();
            m_ConnectionLostTimer = null;
        }
    }


    /**
     * Always reports three pages; getItem creates a new page fragment each time with m_Bundle as
     * its arguments, and refresh() swaps in a new instance of this adapter when the selection
     * changes.
     */
    private class TabPagerAdapter extends FragmentStatePagerAdapter {

        private TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 3;
        }

        /**
         * Does not call the base implementation: FragmentStatePagerAdapter saves page fragments
         * under keys starting with "f", and each one found here is removed from the child fragment
         * manager instead of being reattached, so the pager asks getItem for new pages built from
         * the current m_Bundle.
         */
        @Override
        public void restoreState(Parcelable parcelable, ClassLoader loader) {
            // drop the fragments restored from the saved state
            try {
                FragmentTransaction trans = getChildFragmentManager().beginTransaction();
                // A null state means nothing was saved, and no transaction is committed.
                if (parcelable != null) {
                    Bundle bundle = (Bundle) parcelable;
                    Iterator<String> keys = bundle.keySet().iterator();
                    Fragment f;
                    while (keys.hasNext()) {
                        String key = keys.next();
                        if (key.startsWith("f")) {
                            f = getChildFragmentManager().getFragment(bundle, key);
                            if (f != null) {
                                trans.remove(f);
                            } else {
                                Log.w("PagerAdapter", "Bad fragment at key " + key);
                            }
                        }
                    }
                    // executePendingTransactions carries out the removals immediately, before the
                    // pager begins instantiating its pages after this method returns.
                    trans.commit();
                    getChildFragmentManager().executePendingTransactions();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Position 0 is risk analysis, 1 market analysis and 2 unrealized P/L; the same indices
         * are used by the tab click handlers, onPageSelected, the trial snackbars and the session
         * toggle. Any other position yields an Empty fragment without arguments.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            if (position == 0) {
                fragment = new RiskAnalysisFragment();
                fragment.setArguments(m_Bundle);
                return fragment;
            } else if (position == 1) {
                fragment = new RiskMarketAnalysisFragment();
                fragment.setArguments(m_Bundle);
                return fragment;
            } else if (position == 2) {
                fragment = new RiskUnrealizedPLFragment();
                fragment.setArguments(m_Bundle);
                return fragment;
            }
            fragment = new Empty();
            return fragment;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        m_Bundle = getArguments();
        if (m_Bundle == null) {
            m_Bundle = new Bundle();
        }

        // Login id of the current user; isGroupUser() judges it by its length, and when it
        // qualifies the id itself becomes a selectable account that refresh() expands to all
        // futures accounts.
        m_UserId = BaseApplication.getInstance().getModule(LoginManager.class).getIdno();
        // Account choices: only TRIAL_ACCOUNT in trial mode; otherwise the user id first for a
        // group user, followed by every futures account passed through normalizeFuturesAccount.
        // Setting a value stores it and calls refresh(), so a selection updates the pages at once.
        m_AccountSpinner = new TextBinder.Binding() {
            @Override
            protected List<String> getItems() {
                ArrayList<String> retSpinnerItems = new ArrayList<>();

                if (m_TrialMode) {
                    retSpinnerItems.add(TRIAL_ACCOUNT);
                } else {
                    if(isGroupUser())
                        retSpinnerItems.add(m_UserId);
                    List<String> accounts = BaseApplication.getInstance().getModule(TradingReportManager.class).getFuturesAccounts();
                    for (String account : accounts) {
                        retSpinnerItems.add(BaseApplication.getInstance().getModule(TradingReportManager.class).normalizeFuturesAccount(account));
                    }
                }
                return retSpinnerItems;
            }

            public void setValue(String s) {
                super.setValue(s);
                refresh();
            }

            protected String formatValue(String text) {
                return text;
            }

            // The untyped override goes through setValue(String), so every assignment, whether
            // from code or from the binding itself, also runs refresh().
            @Override
            public void setValue(Object value) {
                setValue((String) value);
            }

            @Override
            protected CharSequence formatItem(Object item) {
                String value = (String) item;
                formatValue(value);
                return value;
            }

            @Override
            protected void apply(View spinner, TextView value) {
                spinner.setEnabled(false);
                value.setText(null);
            }
        };

        // Month choices are the all-position label followed by m_MonthList in its received order;
        // as with the account binding, each setValue triggers refresh().
        m_MonthSpinner = new TextBinder.Binding() {
            @Override
            protected List<String> getItems() {
                ArrayList<String> ret = new ArrayList<>();
                ret.add(m_StrAllPosition);
                ret.addAll(m_MonthList);
                return ret;
            }

            protected String formatValue(String text) {
                return text;
            }

            @Override
            public void setValue(Object value) {
                setValue((String) value);
            }

            public void setValue(String s) {
                super.setValue(s);
                refresh();
            }

            @Override
            protected void apply(View spinner, TextView value) {
            }

            @Override
            protected CharSequence formatItem(Object item) {
                String value = (String) item;
                formatValue(value);
                return value;
            }
        };

        // Initial account: the user id for a group user, otherwise the first normalized futures
        // account. With no accounts the value is left unset, and onCreateView then shows the
        // no-account dialog.
        if (isGroupUser()) {
            m_AccountSpinner.setValue(m_UserId);
        } else {
            ArrayList<String> accounts = BaseApplication.getInstance().getModule(TradingReportManager.class).getFuturesAccounts();
            if (accounts != null && accounts.size() > 0)
                m_AccountSpinner.setValue(BaseApplication.getInstance().getModule(TradingReportManager.class).normalizeFuturesAccount(accounts.get(0)));
        }
        // Starts on the all-position label. Both setValue calls here run refresh(), which returns
        // without touching the pages while no months are known yet.
        m_MonthSpinner.setValue(m_StrAllPosition);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View view = inflater.inflate(R.layout.fragment_risk_manage, container, false);

        m_TitleBarBg = view.findViewById(R.id.title_bar_bg);
        m_TvTitle = view.findViewById(R.id.title_bar_title_tv);
        m_TvConnection = view.findViewById(R.id.title_bar_connection_tv);
        view.findViewById(R.id.title_bar_back_mlimg).setOnClickListener((View v) -> {
            BaseApplication.getInstance().getCurrentActivity().onBackPressed();
        });

        // The bell opens the deal report summary; its badge shows the dealReport count delivered
        // to onBadgeUpdate.
        view.findViewById(R.id.title_bar_bell_mlimg).setOnClickListener((View v) -> {
            Bundle bundle = new Bundle();
            BaseApplication.getInstance().getActivityManager().openView("DealReportSummary", bundle);
        });
        // Both badges start hidden and are shown only by onBadgeUpdate once a positive count
        // arrives; padding, margin and text size are given in px converted from dp.
        m_BellBadgeView = new BadgeView(container.getContext(), view.findViewById(R.id.title_bar_bell_mlimg));
        m_BellBadgeView.setIncludeFontPadding(false);
        m_BellBadgeView.setPadding((int) CommonUtils.dpToPx(1), (int) CommonUtils.dpToPx(0), (int) CommonUtils.dpToPx(1), (int) CommonUtils.dpToPx(1));
        m_BellBadgeView.setBadgePosition(1);
        m_BellBadgeView.setBadgeMargin((int) CommonUtils.dpToPx(17), (int) CommonUtils.dpToPx(8));
        m_BellBadgeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, CommonUtils.dpToPx(14.5f));
        m_BellBadgeView.hide();

        view.findViewById(R.id.title_bar_inform_mlimg).setOnClickListener((View v) -> {
            // 點選訊息清單
            Bundle bundle = new Bundle();
            // Opens a Cordova view with this viewId; the badge on this button reflects the Inform
            // counts handled in onBadgeUpdate.
            bundle.putString("viewId", "MAPP001500");
            BaseApplication.getInstance().getActivityManager().openView("Cordova", bundle);
        });
        m_InformBadgeView = new BadgeView(container.getContext(), view.findViewById(R.id.title_bar_inform_mlimg));
        m_InformBadgeView.setIncludeFontPadding(false);
        m_InformBadgeView.setPadding((int) CommonUtils.dpToPx(1), (int) CommonUtils.dpToPx(0), (int) CommonUtils.dpToPx(1), (int) CommonUtils.dpToPx(1));
        m_InformBadgeView.setBadgePosition(1);
        m_InformBadgeView.setBadgeMargin((int) CommonUtils.dpToPx(17), (int) CommonUtils.dpToPx(8));
        m_InformBadgeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, CommonUtils.dpToPx(14.5f));
        m_InformBadgeView.hide();

        m_More = view.findViewById(R.id.title_bar_more_mlimg);
        // The more button shows or hides the dropdown container and its mask together; the mask
        // and every menu entry call performClick on it, so tapping outside the menu or choosing an
        // entry also closes it.
        m_More.setOnClickListener((View v) -> {
            View clRiskManageMoreContainer = view.findViewById(R.id.risk_manage_more_cl_container);
            View viewRiskManageMoreMask = view.findViewById(R.id.risk_manage_more_mask);
            if (clRiskManageMoreContainer.getVisibility() == View.VISIBLE) {
                clRiskManageMoreContainer.setVisibility(View.GONE);
                viewRiskManageMoreMask.setVisibility(View.GONE);
            } else {
                clRiskManageMoreContainer.setVisibility(View.VISIBLE);
                viewRiskManageMoreMask.setVisibility(View.VISIBLE);
            }
        });
        view.findViewById(R.id.risk_manage_more_mask).setOnClickListener((View v) -> {
            m_More.performClick();
        });
        view.findViewById(R.id.risk_manage_more_bg).setOnClickListener((View v) -> {
            // consume clicks on the menu background
        });
        // Closes the menu first, then shows the help text in a centered dialog with a single close
        // button.
        view.findViewById(R.id.risk_manage_question_rl).setOnClickListener((View v) -> {
            m_More.performClick();
            ArrayList<DialogActivity.DialogButton> btns = new ArrayList<>();
            btns.add(new DialogActivity.DialogButton(BaseApplication.getInstance().getString(R.string.sys_close), "0", null));
            BaseApplication.getInstance().getCurrentActivity().showDialogWithGravity(null, BaseApplication.getInstance().getString(R.string.risk_help_description), btns, Gravity.CENTER);
        });
        // Entering trial mode sets the account to TRIAL_ACCOUNT, which runs refresh(), then binds
        // the account container again so it works with the trial-only item list. A snackbar
        // describes the page currently shown; choosing trial while already in it only closes the
        // menu.
        view.findViewById(R.id.risk_manage_trial_rl).setOnClickListener((View v) -> {
            m_More.performClick();
            if (!m_TrialMode) {
                m_TrialMode = true;
                m_AccountSpinner.setValue(TRIAL_ACCOUNT);
                m_RLAccContainer.setEnabled(true);
                TextBinder.bind(m_RLAccContainer, m_TvAcc, m_AccountSpinner);
                int index = m_ViewPager.getCurrentItem();
                if (index == 0) { // 風控模式分析
                    Snackbar.make(m_ViewPager, BaseApplication.getInstance().getString(R.string.risk_analysis_trial_description), Snackbar.LENGTH_SHORT).show();
                } else if (index == 1) { // 市場波動試算
                    Snackbar.make(m_ViewPager, BaseApplication.getInstance().getString(R.string.risk_market_analysis_trial_description), Snackbar.LENGTH_SHORT).show();
                } else if (index == 2) {
                    Snackbar.make(m_ViewPager, BaseApplication.getInstance().getString(R.string.risk_unrealized_profit_and_loss_trial_description), Snackbar.LENGTH_SHORT).show();
                }
            }
        });

        // Leaving trial mode picks the account the same way onCreate does; with no futures
        // accounts the value becomes null, and refresh() then hands the pages an empty account
        // list once months are known.
        view.findViewById(R.id.risk_manage_normal_rl).setOnClickListener((View v) -> {
            m_More.performClick();
            if (m_TrialMode) {
                m_TrialMode = false;
                if(isGroupUser())
                    m_AccountSpinner.setValue(m_UserId);
                else {
                    ArrayList<String> accounts = BaseApplication.getInstance().getModule(TradingReportManager.class).getFuturesAccounts();
                    if (accounts != null && accounts.size() > 0)
                        m_AccountSpinner.setValue(BaseApplication.getInstance().getModule(TradingReportManager.class).normalizeFuturesAccount(accounts.get(0)));
                    else
                        m_AccountSpinner.setValue(null);
                }
                m_RLAccContainer.setEnabled(true);
                TextBinder.bind(m_RLAccContainer, m_TvAcc, m_AccountSpinner);
            }
        });

        // Only APPEARING is animated: menu items slide down from 70 dp above their place when the
        // menu opens, while the other transition types are set to null so hiding and relayout
        // happen without animation.
        LayoutTransition transitioner = new LayoutTransition();
        transitioner.setAnimator(LayoutTransition.CHANGE_DISAPPEARING, null);
        transitioner.setAnimator(LayoutTransition.CHANGE_APPEARING, null);
        transitioner.setAnimator(LayoutTransition.CHANGING, null);
        transitioner.setAnimator(LayoutTransition.DISAPPEARING, null);
        transitioner.setAnimator(LayoutTransition.APPEARING, ObjectAnimator.ofFloat(null, "translationY", new float[]{-CommonUtils.dpToPx(70), 0f}));
        ((ViewGroup) view.findViewById(R.id.risk_manage_more_rl_container) ).setLayoutTransition(transitioner);

        final View vBg = view.findViewById(R.id.risk_manage_more_bg); // 選單背景
        // The gradient is rebuilt for each size the drawable receives, so its three colour stops
        // at 0, 0.5 and 1 always span the background's full height.
        ShapeDrawable.ShaderFactory shaderFactory = new ShapeDrawable.ShaderFactory() {
            @Override
            public Shader resize(int width, int height) {
                LinearGradient linearGradient = new LinearGradient(0, 0, 0, height,
                        new int[]{
                                ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_blue19, null),
                                ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_blue20, null),
                                ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_blue21, null),
                        },
                        new float[]{0, 0.5f, 1f},
                        Shader.TileMode.CLAMP);
                return linearGradient;
            }
        };
        PaintDrawable pd = new PaintDrawable();
        pd.setShape(new RectShape());
        pd.setShaderFactory(shaderFactory);
        ViewCompat.setBackground(vBg, pd);

        // The session image uses a state list: the selected state draws the variant built with
        // isAfternoon true and every other state the morning variant; setSessionMode sets that
        // selected state through m_ClSessionMode.
        final ImageView ivSessionMode = view.findViewById(R.id.risk_manage_session_mode_img);
        setSessionModeBackground(ivSessionMode);

        m_TvSessionMorning = view.findViewById(R.id.risk_manage_session_morning_tv);
        m_TvSessionMorning.setText(OrderForm.TradeSession.SESSION_ONE.getDisplayName());
        // Through the three-argument createColorStateList, the morning label is ml_blue17 when
        // enabled and selected and white when only enabled, while the afternoon label below is
        // white when enabled and selected and ml_orange2 when only enabled; both are white when
        // disabled.
        ColorStateList clsMorning = createColorStateList(
                Color.WHITE, // enabled
                ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_blue17, null), // selected + enabled
                Color.WHITE // default
        );
        m_TvSessionMorning.setTextColor(clsMorning);

        m_TvSessionAfternoon = view.findViewById(R.id.risk_manage_session_afternoon_tv);
        m_TvSessionAfternoon.setText(OrderForm.TradeSession.SESSION_TWO.getDisplayName());
        ColorStateList clsAfternoon = createColorStateList(
                ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_orange2, null), // enabled
                Color.WHITE, // selected + enabled
                Color.WHITE // default
        );
        m_TvSessionAfternoon.setTextColor(clsAfternoon);

        m_ClSessionMode = view.findViewById(R.id.risk_manage_session_mode_cl);
        // Flips between the two sessions, but only when all three pages exist and are resumed;
        // instantiateItem returns the page the adapter already holds or creates it. While
        // m_SessionMode is still null neither branch matches and the click does nothing.
        m_ClSessionMode.setOnClickListener((View v) -> {
            Object riskAnalysisFragmentObj = m_PagerAdapter.instantiateItem(m_ViewPager, 0);
            Object riskMarketAnalysisFragmentObj = m_PagerAdapter.instantiateItem(m_ViewPager, 1);
            Object riskUnrealizedPLFragmentObj = m_PagerAdapter.instantiateItem(m_ViewPager, 2);
            if (riskAnalysisFragmentObj != null && riskMarketAnalysisFragmentObj != null && riskUnrealizedPLFragmentObj != null) {
                if (riskAnalysisFragmentObj instanceof RiskAnalysisFragment && riskMarketAnalysisFragmentObj instanceof RiskMarketAnalysisFragment && riskUnrealizedPLFragmentObj instanceof RiskUnrealizedPLFragment) {
                    RiskAnalysisFragment riskAnalysisFragment = (RiskAnalysisFragment) riskAnalysisFragmentObj;
                    RiskMarketAnalysisFragment riskMarketAnalysisFragment = (RiskMarketAnalysisFragment) riskMarketAnalysisFragmentObj;
                    RiskUnrealizedPLFragment riskUnrealizedPLFragment = (RiskUnrealizedPLFragment) riskUnrealizedPLFragmentObj;
                    if (riskAnalysisFragment.isResumed() && riskMarketAnalysisFragment.isResumed() && riskUnrealizedPLFragment.isResumed()) {
                        if (m_SessionMode == OrderForm.TradeSession.SESSION_ONE) {
                            setSessionMode(OrderForm.TradeSession.SESSION_TWO);
                        } else if (m_SessionMode == OrderForm.TradeSession.SESSION_TWO) {
                            setSessionMode(OrderForm.TradeSession.SESSION_ONE);
                        }
                    }
                }
            }
        });

        m_TvAnalysis = view.findViewById(R.id.risk_manage_analysis_tv);
        // Tab labels shrink uniformly between 10 dp and 16 dp in 1 px steps to fit their width;
        // the sizes are passed already converted to px, matching the unit argument 0, which is
        // TypedValue.COMPLEX_UNIT_PX.
        TextViewCompat.setAutoSizeTextTypeWithDefaults(m_TvAnalysis, 1);
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(m_TvAnalysis, (int) CommonUtils.dpToPx(10), (int) CommonUtils.dpToPx(16), 1, 0);
        setTabButtonTextColor(m_TvAnalysis);

        m_TvMarketAnalysis = view.findViewById(R.id.risk_manage_market_analysis_tv);
        TextViewCompat.setAutoSizeTextTypeWithDefaults(m_TvMarketAnalysis, 1);
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(m_TvMarketAnalysis, (int) CommonUtils.dpToPx(10), (int) CommonUtils.dpToPx(16), 1, 0);
        setTabButtonTextColor(m_TvMarketAnalysis);

        m_TvUnrealizedPL = view.findViewById(R.id.risk_manage_unrealized_pl_tv);
        TextViewCompat.setAutoSizeTextTypeWithDefaults(m_TvUnrealizedPL, 1);
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(m_TvUnrealizedPL, (int) CommonUtils.dpToPx(10), (int) CommonUtils.dpToPx(16), 1, 0);
        setTabButtonTextColor(m_TvUnrealizedPL);

        // The first tab starts selected to match the pager's initial page 0. Each tab click
        // updates all three selected states, shows the month container only for pages 0 and 1, and
        // jumps to its page without a scroll animation.
        m_TvAnalysis.setSelected(true);
        m_TvAnalysis.setOnClickListener((View v) -> {
            m_TvAnalysis.setSelected(true);
            m_TvMarketAnalysis.setSelected(false);
            m_TvUnrealizedPL.setSelected(false);
            m_RLMonthContainer.setVisibility(View.VISIBLE);
            m_ViewPager.setCurrentItem(0, false);
        });

        m_TvMarketAnalysis.setOnClickListener((View v) -> {
            m_TvAnalysis.setSelected(false);
            m_TvMarketAnalysis.setSelected(true);
            m_TvUnrealizedPL.setSelected(false);
            m_RLMonthContainer.setVisibility(View.VISIBLE);
            m_ViewPager.setCurrentItem(1, false);
        });

        m_TvUnrealizedPL.setOnClickListener((View v) -> {
            m_TvAnalysis.setSelected(false);
            m_TvMarketAnalysis.setSelected(false);
            m_TvUnrealizedPL.setSelected(true);
            m_RLMonthContainer.setVisibility(View.GONE);
            m_ViewPager.setCurrentItem(2, false);
        });

        m_RLMonthContainer = view.findViewById(R.id.risk_manage_month_rl_container);
        setSpinnerButtonBackground(m_RLMonthContainer);
        view.findViewById(R.id.risk_manage_month_img_arrow);
        m_TvMonth = view.findViewById(R.id.risk_manage_month_tv);
        TextBinder.bind(m_RLMonthContainer, m_TvMonth, m_MonthSpinner);

        m_RLAccContainer = view.findViewById(R.id.risk_manage_acc_rl_container);
        setSpinnerButtonBackground(m_RLAccContainer);
        view.findViewById(R.id.risk_manage_acc_img_arrow);
        m_TvAcc = view.findViewById(R.id.risk_manage_acc_tv);
        // The account container is enabled and bound here, and again each time trial mode is
        // entered or left so the binding is applied with the current item list.
        m_RLAccContainer.setEnabled(true);
        TextBinder.bind(m_RLAccContainer, m_TvAcc, m_AccountSpinner);

        m_ViewPager = view.findViewById(R.id.risk_manage_pager);
        // A limit of 3 keeps all three pages alive at once, which the session toggle relies on
        // because it acts only when every page is resumed.
        m_ViewPager.setOffscreenPageLimit(3);
        m_PagerAdapter = new TabPagerAdapter(getChildFragmentManager());
        m_ViewPager.setAdapter(m_PagerAdapter);
        // Swipes and programmatic page changes keep the tab highlights and the month container's
        // visibility in step with the current page, and in trial mode each page change shows that
        // page's trial snackbar.
        m_ViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                if (position == 0) {
                    m_TvAnalysis.setSelected(true);
                    m_TvMarketAnalysis.setSelected(false);
                    m_TvUnrealizedPL.setSelected(false);
                    m_RLMonthContainer.setVisibility(View.VISIBLE);
                } else if (position == 1) {
                    m_TvAnalysis.setSelected(false);
                    m_TvMarketAnalysis.setSelected(true);
                    m_TvUnrealizedPL.setSelected(false);
                    m_RLMonthContainer.setVisibility(View.VISIBLE);
                } else if (position == 2) {
                    m_TvAnalysis.setSelected(false);
                    m_TvMarketAnalysis.setSelected(false);
                    m_TvUnrealizedPL.setSelected(true);
                    m_RLMonthContainer.setVisibility(View.GONE);
                }

                if (m_TrialMode) {
                    if (position == 0) {
                        Snackbar.make(m_ViewPager, BaseApplication.getInstance().getString(R.string.risk_analysis_trial_description), Snackbar.LENGTH_SHORT).show();
                    } else if (position == 1) {
                        Snackbar.make(m_ViewPager, BaseApplication.getInstance().getString(R.string.risk_market_analysis_trial_description), Snackbar.LENGTH_SHORT).show();
                    } else if (position == 2) {
                        Snackbar.make(m_ViewPager, BaseApplication.getInstance().getString(R.string.risk_unrealized_profit_and_loss_trial_description), Snackbar.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // An empty account after onCreate's selection leads to a centered message dialog; the view
        // is still built and returned.
        if (TextUtils.isEmpty(m_AccountSpinner.getValue())) {
            ArrayList<DialogActivity.DialogButton> btns = new ArrayList<>();
            btns.add(new DialogActivity.DialogButton(BaseApplication.getInstance().getString(R.string.sys_ok), "0", null));
            BaseApplication.getInstance().getCurrentActivity().showDialogWithGravity(BaseApplication.getInstance().getString(R.string.sys_msg), BaseApplication.getInstance().getString(R.string.risk_no_account), btns, Gravity.CENTER);
        }

        // First creation starts in SESSION_ONE. When the view is recreated while a session is
        // kept, the field is cleared first because setSessionMode ignores a value equal to the
        // current one, and the new views would otherwise keep their default styling.
        if (m_SessionMode == null) {
            setSessionMode(OrderForm.TradeSession.SESSION_ONE);
        } else {
            OrderForm.TradeSession keptMode = m_SessionMode;
            m_SessionMode = null;
            setSessionMode(keptMode);
        }
        return view;
    }

    /**
     * Both variants are built with full set to true and differ only in the isAfternoon flag; the
     * state list falls back to the morning variant whenever the view is not selected.
     */
    private void setSessionModeBackground(ImageView imageView) {
        StateListDrawable sld = new StateListDrawable();
        LayerDrawable ldSelected = createSessionModeDrawable(true, true);
        LayerDrawable ldDefault = createSessionModeDrawable(false, true);
        sld.addState(new int[]{android.R.attr.state_selected}, ldSelected);
        sld.addState(new int[]{}, ldDefault);
        imageView.setImageDrawable(sld);
    }

    /**
     * Stacks seven GradientDrawables into one switch image: a full-size frame, a black inner
     * layer, a vertical body gradient, a horizontal shading layer, and three nested highlight
     * layers covering one half. isAfternoon chooses the half that is highlighted, and full chooses
     * coloured or gray highlight colours.
     */
    private LayerDrawable createSessionModeDrawable(boolean isAfternoon, boolean full) {
        int width = (int) CommonUtils.dpToPx(119);
        int height = (int) CommonUtils.dpToPx(39);
        int radius = (int) CommonUtils.dpToPx(10);
        int topRadius = (int) CommonUtils.dpToPx(12.5f);
        int topRadius2 = (int) CommonUtils.dpToPx(7);
        int smallRadius = (int) CommonUtils.dpToPx(7);
        int middleRadius = (int) CommonUtils.dpToPx(9);
        int aa = (int) CommonUtils.dpToPx(1.5f);
        int aa2 = (int) CommonUtils.dpToPx(1.5f / 2);
        int dd = (int) CommonUtils.dpToPx(4);
        // Every dp value is truncated to whole pixels, and leftHalf is the integer half of the
        // truncated width; for example a width of 357 px gives a leftHalf of 178.
        int leftHalf = width / 2;
        int cc = (int) CommonUtils.dpToPx(2.5f);
        int tt = (int) CommonUtils.dpToPx(10);

        GradientDrawable drawable;
        Drawable[] drawableLayer = new Drawable[7];
        drawable = new GradientDrawable();
        drawable.setCornerRadii(new
                float[]{radius, radius, radius, radius, radius, radius, radius, radius});
        drawable.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
        if (full) {
            drawable.setColor(ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_gray10, null));
        } else {
            drawable.setColor(ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_gray11, null));
        }
        drawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        // Only this bottom layer has an intrinsic size, so the LayerDrawable takes its own size,
        // 119 by 39 dp, from it.
        drawable.setSize(width, height);
        drawableLayer[0] = drawable;

        drawable = new GradientDrawable();
        drawable.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});
        drawable.setColor(Color.BLACK);
        drawableLayer[1] = drawable;

        drawable = new GradientDrawable();
        // Radii come in x, y pairs per corner in the order top-left, top-right, bottom-right,
        // bottom-left, so the top corners are elliptical with a 12.5 dp horizontal and 7 dp
        // vertical radius while the bottom corners use the common 10 dp.
        drawable.setCornerRadii(new float[]{topRadius, topRadius2, topRadius, topRadius2, radius, radius, radius, radius});
        drawable.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);
        drawable.setColors(new int[]{ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_gray13, null), ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_black5, null)});
        drawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        drawableLayer[2] = drawable;

        drawable = new GradientDrawable();
        drawable.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});
        drawable.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
        // The shading runs between black_transparent_00 and black_transparent_80 across the width,
        // with its darker end on the highlighted half: afternoon goes clear to dark from left to
        // right, morning dark to clear.
        if (isAfternoon) {
            drawable.setColors(new int[]{ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.black_transparent_00, null), ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.black_transparent_80, null), ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.black_transparent_80, null)});
        } else {
            drawable.setColors(new int[]{ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.black_transparent_80, null), ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.black_transparent_80, null), ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.black_transparent_00, null)});
        }
        drawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        drawableLayer[3] = drawable;

        drawable = new GradientDrawable();
        drawable.setCornerRadii(new
                float[]{middleRadius, middleRadius, middleRadius, middleRadius, middleRadius, middleRadius, middleRadius, middleRadius});
        drawable.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);
        if (full) {
            if (isAfternoon) {
                drawable.setColors(new int[]{ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_orange3, null), ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_orange4, null), ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_orange3, null)});
            } else {
                drawable.setColors(new int[]{ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_blue10, null), ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_gray14, null), ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_blue11, null)});
            }
        } else {
            drawable.setColors(new int[]{ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_gray9, null), ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_gray14, null), ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_gray9, null)});
        }
        drawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        drawableLayer[4] = drawable;

        drawable = new GradientDrawable();
        drawable.setCornerRadii(new
                float[]{middleRadius, middleRadius, middleRadius, middleRadius, middleRadius, middleRadius, middleRadius, middleRadius});
        drawable.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);
        if (full) {
            if (isAfternoon) {
                drawable.setColors(new int[]{ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_orange5, null), ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_orange6, null), ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_orange7, null)});
            } else {
                drawable.setColors(new int[]{ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_blue12, null), ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_blue13, null), ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_blue14, null)});
            }
        } else {
            drawable.setColors(new int[]{ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_gray15, null), ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_gray12, null), ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_gray16, null)});
        }
        drawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        drawableLayer[5] = drawable;

        drawable = new GradientDrawable();
        drawable.setCornerRadii(new
                float[]{smallRadius, smallRadius, smallRadius, smallRadius, smallRadius, smallRadius, smallRadius, smallRadius});
        drawable.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);
        if (full) {
            if (isAfternoon) {
                drawable.setColors(new int[]{ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_orange8, null), ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_orange9, null)});
            } else {
                drawable.setColors(new int[]{ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_blue15, null), ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_blue16, null)});
            }
        } else {
            drawable.setColors(new int[]{ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_gray12, null), ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_gray13, null)});
        }
        drawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        drawableLayer[6] = drawable;

        LayerDrawable layers = new LayerDrawable(drawableLayer);
        // Insets are left, top, right, bottom in px. Layers 1 and 2 sit aa inside the frame, and
        // layer 2 drops a further cc from the top so the black layer shows above the body.
        layers.setLayerInset(0, 0, 0, 0, 0);
        layers.setLayerInset(1, aa, aa, aa, aa);
        layers.setLayerInset(2, aa, aa + cc, aa, aa);
        if (isAfternoon) {
            /**
             * Afternoon
             */
            layers.setLayerInset(3, tt, 0, 0, 0);
            // Layer 4 covers the right half, its left inset being leftHalf. Layer 5's left inset
            // reduces to leftHalf + aa2 and its other sides are innerInset, and layer 6 adds dd to
            // every side of layer 5, giving three nested rectangles.
            layers.setLayerInset(4, leftHalf, aa, aa, aa);
            int innerInset = aa2 + aa;
            layers.setLayerInset(5, leftHalf + innerInset - aa, innerInset, innerInset, innerInset);
            int innerInset2 = innerInset + dd;
            layers.setLayerInset(6, leftHalf + innerInset2 - aa, innerInset2, innerInset2, innerInset2);
        } else {
            /**
             * Morning
             */
            layers.setLayerInset(3, 0, 0, tt, 0);
            // Mirror of the afternoon branch: the right inset carries leftHalf, so layers 4 to 6
            // stack on the left half.
            layers.setLayerInset(4, aa, aa, leftHalf, aa);
            int innerInset = aa2 + aa;
            layers.setLayerInset(5, innerInset, innerInset, leftHalf + innerInset - aa, innerInset);
            int innerInset2 = innerInset + dd;
            layers.setLayerInset(6, innerInset2, innerInset2, leftHalf + innerInset2 - aa, innerInset2);
        }
        return layers;
    }

    /**
     * StateListDrawable uses the first state set that matches, so selected wins over pressed and
     * the empty set added last catches every other state; d is the default, dbg1 the selected and
     * dbg2 the pressed drawable.
     */
    private StateListDrawable createStateDrawable(Drawable d, Drawable dbg1, Drawable dbg2) {
        StateListDrawable sld = new StateListDrawable();
        sld.addState(new int[]{android.R.attr.state_selected}, dbg1);
        sld.addState(new int[]{android.R.attr.state_pressed}, dbg2);
        sld.addState(new int[]{}, d);
        return sld;
    }

    /**
     * Tab background for SESSION_ONE: white by default and an ml_blue32 to ml_blue33 vertical
     * gradient when selected or pressed, with square corners and a zero-width transparent stroke.
     */
    private void setMorningTabButtonBackground(View v) {
        {
            float radius = 0;
            GradientDrawable drawable = new GradientDrawable();
            drawable.setCornerRadii(new
                    float[]{radius, radius, radius, radius, radius, radius, radius, radius});
            drawable.setStroke(0, Color.TRANSPARENT, 0, 0);
            drawable.setColor(Color.WHITE);
            GradientDrawable dbg1 = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_blue32, null), ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_blue33, null)});
            dbg1.setCornerRadii(new
                    float[]{radius, radius, radius, radius, radius, radius, radius, radius});
            dbg1.setStroke(0, Color.TRANSPARENT, 0, 0);
            GradientDrawable dbg2 = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_blue32, null), ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_blue33, null)});
            dbg2.setCornerRadii(new
                    float[]{radius, radius, radius, radius, radius, radius, radius, radius});
            dbg2.setStroke(0, Color.TRANSPARENT, 0, 0);
            StateListDrawable sld = createStateDrawable(drawable, dbg1, dbg2);
            ViewCompat.setBackground(v, sld);
        }
    }

    /**
     * SESSION_TWO counterpart of the morning tab background, using the ml_orange8 to ml_orange9
     * gradient for the selected and pressed states.
     */
    private void setAfternoonTabButtonBackground(View v) {
        {
            float radius = 0;
            GradientDrawable drawable = new GradientDrawable();
            drawable.setCornerRadii(new
                    float[]{radius, radius, radius, radius, radius, radius, radius, radius});
            drawable.setStroke(0, Color.TRANSPARENT, 0, 0);
            drawable.setColor(Color.WHITE);
            GradientDrawable dbg1 = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_orange8, null), ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_orange9, null)});
            dbg1.setCornerRadii(new
                    float[]{radius, radius, radius, radius, radius, radius, radius, radius});
            dbg1.setStroke(0, Color.TRANSPARENT, 0, 0);
            GradientDrawable dbg2 = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_orange8, null), ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_orange9, null)});
            dbg2.setCornerRadii(new
                    float[]{radius, radius, radius, radius, radius, radius, radius, radius});
            dbg2.setStroke(0, Color.TRANSPARENT, 0, 0);
            StateListDrawable sld = createStateDrawable(drawable, dbg1, dbg2);
            ViewCompat.setBackground(v, sld);
        }
    }

    /**
     * Fill and 1 dp stroke share ml_white2, giving a flat box with 8 dp rounded corners that does
     * not change with state.
     */
    private void setSpinnerButtonBackground(View v) {
        float radius = CommonUtils.dpToPx(8);
        int defaultStrokeColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_white2, null);
        int defaultSolidColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_white2, null);

        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadii(new
                float[]{radius, radius, radius, radius, radius, radius, radius, radius});
        drawable.setStroke((int) CommonUtils.dpToPx(1), defaultStrokeColor, 0, 0);
        drawable.setColor(defaultSolidColor);
        ViewCompat.setBackground(v, drawable);
    }

    /**
     * Runs on the main thread: calls from another thread are reposted through m_ClSessionMode, so
     * that view must already exist. Nothing happens when the session is unchanged; otherwise tab
     * backgrounds, label shadows and the selected state of m_ClSessionMode follow the session, and
     * refresh() passes the new session code to the pages.
     */
    private void setSessionMode(OrderForm.TradeSession sessionMode) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            m_ClSessionMode.post(() -> setSessionMode(sessionMode));
        } else {
            if (m_SessionMode != sessionMode) {
                m_SessionMode = sessionMode;
                if (m_SessionMode == OrderForm.TradeSession.SESSION_ONE) {
                    setMorningTabButtonBackground(m_TvAnalysis);
                    setMorningTabButtonBackground(m_TvMarketAnalysis);
                    setMorningTabButtonBackground(m_TvUnrealizedPL);
                    // The active session's label gets a black glow and the other label a coloured
                    // glow; the SESSION_TWO branch below swaps them.
                    m_TvSessionMorning.setShadowLayer(CommonUtils.dpToPx(5), 0, 0, Color.BLACK);
                    m_TvSessionAfternoon.setShadowLayer(CommonUtils.dpToPx(5), 0, 0, ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_orange10, null));
                    m_ClSessionMode.setSelected(false);
                } else if (m_SessionMode == OrderForm.TradeSession.SESSION_TWO) {
                    setAfternoonTabButtonBackground(m_TvAnalysis);
                    setAfternoonTabButtonBackground(m_TvMarketAnalysis);
                    setAfternoonTabButtonBackground(m_TvUnrealizedPL);
                    m_TvSessionMorning.setShadowLayer(CommonUtils.dpToPx(5), 0, 0, ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_blue18, null));
                    m_TvSessionAfternoon.setShadowLayer(CommonUtils.dpToPx(5), 0, 0, Color.BLACK);
                    m_ClSessionMode.setSelected(true);
                }
                refresh();
            }
        }
    }

    /**
     * Builds what the pages should show and compares it with what m_Bundle already holds. Example:
     * with the all-position label chosen and m_MonthList [B, A], newMonth becomes [A, B] after
     * sorting; a group user's id expands to every normalized futures account, any other account
     * stays a single entry. If session code, months and accounts all equal the stored ones, the
     * pages are left alone.
     */
    private void refresh() {
        ArrayList<String> riskAccounts = m_Bundle.getStringArrayList("RiskAccounts");
        ArrayList<String> months = m_Bundle.getStringArrayList("Months");
        String session = m_Bundle.getString("Session");

        String month = m_MonthSpinner.getValue();
        String account = m_AccountSpinner.getValue();

        ArrayList<String> newMonth = new ArrayList<>();
        // An empty or null month yields no months, and the whole update below is skipped.
        if (m_StrAllPosition.equals(month)) {
            newMonth.addAll(m_MonthList);
        } else if (!TextUtils.isEmpty(month)) {
            newMonth.add(month);
        }

        ArrayList<String> newAccount = new ArrayList<>();
        // The user id as account stands for all of the user's futures accounts; an empty or null
        // account leaves the list empty but still lets the update go ahead.
        if (!TextUtils.isEmpty(m_UserId) && m_UserId.equals(account)) {
            for (String str : BaseApplication.getInstance().getModule(TradingReportManager.class).getFuturesAccounts()) {
                newAccount.add(BaseApplication.getInstance().getModule(TradingReportManager.class).normalizeFuturesAccount(str));
            }
        } else if (!TextUtils.isEmpty(account)) {
            newAccount.add(account);
        }

        if (newMonth.size() > 0) {
            // Both lists are sorted so the equality checks below do not depend on order; the
            // stored lists were sorted the same way by an earlier pass.
            Collections.sort(newMonth);
            Collections.sort(newAccount);

            // m_ViewPager is null before onCreateView, so calls made from onCreate never write the
            // bundle; once it exists, any single difference rewrites all three entries.
            if ((!m_SessionMode.getCode().equals(session) || !newMonth.equals(months) || !newAccount.equals(riskAccounts)) && m_ViewPager != null) {
                m_Bundle.putStringArrayList("RiskAccounts", newAccount);
                m_Bundle.putStringArrayList("Months", newMonth);
                m_Bundle.putString("Session", m_SessionMode.getCode());

                // Setting a new adapter destroys the old adapter's pages and builds new ones from
                // the updated m_Bundle; the current index is saved first and restored without
                // animation so the user stays on the same tab.
                int currentItem = m_ViewPager.getCurrentItem();
                m_PagerAdapter = new TabPagerAdapter(getChildFragmentManager());
                m_ViewPager.setAdapter(m_PagerAdapter);
                m_ViewPager.setCurrentItem(currentItem, false);
                m_PagerAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Registers on the quote bus before requesting symbol info for m_ProdId, so the reply event
     * reaches onSymbolInfoUpdate; then registers on the JS bus and asks for both badge counts. The
     * countdown starts only if the session or network is already down.
     */
    @Override
    public void onResume() {
        super.onResume();
        BaseApplication.getInstance().getModule(TradeDispatcher.class).getQuoteManager().getEventBus().register(this);
        BaseApplication.getInstance().getModule(TradeDispatcher.class).getQuoteManager().requestSymbolInfo(SymbolCache.MarketType.Futures, m_ProdId);
        final MasterApplication app = ((MasterApplication) BaseApplication.getInstance());
        JsMessageHandler jsEventHandler = app.getEventHandler();
        jsEventHandler.getEventBus().register(this);
        jsEventHandler.send(JsMessageHandler.JsAction.GetDealReportCount);
        jsEventHandler.send(JsMessageHandler.JsAction.GetInformCount); // 通知訊息
        initConnectionLostTimer();
    }

    /**
     * Stops the countdown and unregisters from both buses, so none of the subscriber methods below
     * run between onPause and the next onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        cancelConnectionLostTimer();
        BaseApplication.getInstance().getModule(TradeDispatcher.class).getQuoteManager().getEventBus().unregister(this);
        final MasterApplication app = ((MasterApplication) BaseApplication.getInstance());
        JsMessageHandler jsEventHandler = app.getEventHandler();
        jsEventHandler.getEventBus().unregister(this);
    }

    /**
     * Delivered on a background thread; requests the symbol info again so a new month list is
     * fetched.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onDestroySymbolInfo(Event_DestroySymbolInfo event) {
        BaseApplication.getInstance().getModule(TradeDispatcher.class).getQuoteManager().requestSymbolInfo(SymbolCache.MarketType.Futures, m_ProdId);
    }

    /**
     * Runs on the main thread and updates the badge chosen by kind. Counts over 30 show an
     * ellipsis, 10 to 30 the raw text, 1 to 9 the text padded with spaces ("5" shows " 5 "), and
     * zero, negative or unparsable values clear and hide the badge; other kinds are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBadgeUpdate(Event_BadgeUpdate event) {
        if (event.m_Data != null) {
            if ("dealReport".equals(event.m_Data.kind)) {
                int count = 0;
                try {
                    count = Integer.parseInt(event.m_Data.count);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                if (count > 30) {
                    m_BellBadgeView.setText(" … ");
                    m_BellBadgeView.show();
                } else if (count > 9) {
                    m_BellBadgeView.setText(event.m_Data.count);
                    m_BellBadgeView.show();
                } else if (count > 0) {
                    m_BellBadgeView.setText(String.format(" %s ", event.m_Data.count));
                    m_BellBadgeView.show();
                } else {
                    m_BellBadgeView.setText("");
                    m_BellBadgeView.hide();
                }
            } else if ("Inform".equals(event.m_Data.kind)) {
                int count = 0;
                try {
                    count = Integer.parseInt(event.m_Data.count);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                if (count > 30) {
                    m_InformBadgeView.setText(" … ");
                    m_InformBadgeView.show();
                } else if (count > 9) {
                    m_InformBadgeView.setText(event.m_Data.count);
                    m_InformBadgeView.show();
                } else if (count > 0) {
                    m_InformBadgeView.setText(String.format(" %s ", event.m_Data.count));
                    m_InformBadgeView.show();
                } else {
                    m_InformBadgeView.setText("");
                    m_InformBadgeView.hide();
                }
            }
        }
    }

    /**
     * Runs on a background thread, so the month assignment is posted to m_ViewPager and runs on
     * the main thread, where setValue triggers refresh().
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onSymbolInfoUpdate(Event_SymbolInfoUpdate event) {
        String month = m_MonthSpinner.getValue();

        if (m_ProdId.equals(event.m_SymbolInfo.id)) {
            // A non-empty month list replaces m_MonthList; the current month is kept if it appears
            // in the list or is the all-position label, otherwise it becomes the all-position
            // label. Example: a current month X with cmonth [A, B] switches to the all-position
            // label. An empty or missing list leaves m_MonthList as it was and posts the current
            // month again.
            if (event.m_SymbolInfo.cmonth != null && event.m_SymbolInfo.cmonth.size() > 0) {
                m_MonthList = event.m_SymbolInfo.cmonth;
                if (!TextUtils.isEmpty(month) && !event.m_SymbolInfo.cmonth.contains(month) && !m_StrAllPosition.equals(month)) {
                    month = null;
                }
                if (TextUtils.isEmpty(month)) {
                    month = m_StrAllPosition;
                }
            }
            if (!TextUtils.isEmpty(month)) {
                String finalMonth = month;
                // The value is posted even when unchanged, because setValue still runs refresh(),
                // which reads the updated m_MonthList.
                m_ViewPager.post(() -> m_MonthSpinner.setValue(finalMonth));
            }
        }
    }

    /**
     * Tab labels are black normally and white when selected or pressed, matching the white default
     * and the gradient selected backgrounds.
     */
    private void setTabButtonTextColor(TextView tv) {
        int accentColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), android.R.color.white, null);
        int defaultColor = Color.BLACK;

        ColorStateList mObjColorTextList = createColorStateList(
                defaultColor,
                accentColor); // default, selected / pressed
        tv.setTextColor(mObjColorTextList);
    }

    /**
     * First match wins as in createStateDrawable: selected, then pressed, then the empty set as
     * fallback.
     */
    private ColorStateList createColorStateList(int textNormal, int textSelected) {
        int[][] states = new int[][]{{android.R.attr.state_selected}, {android.R.attr.state_pressed}, new int[0]};
        int[] colors = new int[]{textSelected, textSelected, textNormal};
        return new ColorStateList(states, colors);
    }

    /**
     * First match wins: enabled and selected gives textTemp, enabled alone gives textNormal, and
     * anything else, such as a disabled view, gives textPress.
     */
    private ColorStateList createColorStateList(int textNormal, int textTemp, int textPress) {
        int[] colors = new int[]{textTemp, textNormal, textPress};
        int[][] states = new int[3][];
        states[0] = new int[]{android.R.attr.state_enabled, android.R.attr.state_selected};//enabled - selected
        states[1] = new int[]{android.R.attr.state_enabled};//enabled
        states[2] = new int[]{};

        return new ColorStateList(states, colors);
    }

    /**
     * True for a non-null id of at most eight characters; for example an 8-character id qualifies,
     * a 10-character id does not, and a null id never does.
     */
    private boolean isGroupUser() {
        return m_UserId != null && m_UserId.length() <= 8;
    }

    /**
     * On reconnect the symbol info is requested again so the months can update; the title bar then
     * reflects both the session state and the device's network availability.
     */
    @Override
    public void connectionStatusChange(boolean sessionConnected) {
        if (sessionConnected) {
            BaseApplication.getInstance().getModule(TradeDispatcher.class).getQuoteManager().requestSymbolInfo(SymbolCache.MarketType.Futures, m_ProdId); // 取得預設選擇月的商品資訊
        }
        BaseApplication baseapp = BaseApplication.getInstance();
        boolean isNetConnected = NetworkUtil.isNetworkAvailable(baseapp);
        updateConnectionUI(isNetConnected, sessionConnected);
    }

    /**
     * Pairs the reported network availability with the sync manager's current session state.
     */
    @Override
    public void networkChange(NetworkStatus status) {
        boolean sessionConnected = ((MasterApplication) BaseApplication.getInstance()).getSyncManager().isConnected();
        // network changed
        updateConnectionUI(status.m_IsAvailable, sessionConnected);
    }

    /**
     * The connected look is applied only while resumed; every other combination, including
     * connected but not resumed, shows the connection message when the view exists and asks
     * initConnectionLostTimer for a countdown. Both branches post to m_TitleBarBg so the view
     * changes run on its UI thread.
     */
    private void updateConnectionUI(boolean isNetConnected, boolean sessionConnected) {
        if (isNetConnected && sessionConnected && isResumed()) {
            m_TitleBarBg.post(() -> {
                m_TitleBarBg.setEnabled(true);
                m_TvTitle.setVisibility(View.VISIBLE);
                m_TvConnection.setVisibility(View.GONE);
            });
        } else if (m_TitleBarBg != null) {
            m_TitleBarBg.post(() -> {
                m_TitleBarBg.setEnabled(false);
                m_TvTitle.setVisibility(View.GONE);
                m_TvConnection.setVisibility(View.VISIBLE);
                initConnectionLostTimer();
            });
        }
    }

    /**
     * Always cancels the running countdown first, then starts a new one only when the sync session
     * or the network is down, read fresh here rather than taken from the caller.
     */
    private void initConnectionLostTimer() {
        cancelConnectionLostTimer();
        boolean sessionConnected = ((MasterApplication) BaseApplication.getInstance()).getSyncManager().isConnected();
        boolean isNetConnected = NetworkUtil.isNetworkAvailable(BaseApplication.getInstance());
        if (!sessionConnected || !isNetConnected) {
            m_ConnectionLostTimer = new ConnectionLostTimer(m_TvConnection).start();
        }
    }

    /**
     * Countdown whose ticks cycle the retry message in m_TvConnection; onFinish chains another
     * round while the fragment is resumed.
     */
    class ConnectionLostTimer extends CountDownTimer {

        TextView textView;

        public ConnectionLostTimer(TextView textView) {
            // Total 4 x 1000 = 4000 ms with ticks every 1000 / 2 = 500 ms, so each round gets
            // several ticks per message.
            super(4 * INTERVAL_MILLI_SECONDS, INTERVAL_MILLI_SECONDS / 2);
            this.textView = textView;
        }

        @Override
        public void onFinish() {
            // Starts another round while the fragment is resumed, which initConnectionLostTimer
            // does only while the session or network is still down.
            if (isResumed()) {
                initConnectionLostTimer();
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Remaining time picks the message: 3000 to 3999 ms the base text, 2000 to 2999 the
            // text ending in 1, 1000 to 1999 the one ending in 2, below 1000 the one ending in 3;
            // a tick at 4000 ms or more changes nothing. Each update is posted to the text view.
            if (millisUntilFinished < INTERVAL_MILLI_SECONDS) {
                textView.post(() -> {
                    textView.setText(R.string.retrying_connect_to_server3);
                });
            } else if (millisUntilFinished < (2 * INTERVAL_MILLI_SECONDS)) {
                textView.post(() -> {
                    textView.setText(R.string.retrying_connect_to_server2);
                });
            } else if (millisUntilFinished < (3 * INTERVAL_MILLI_SECONDS)) {
                textView.post(() -> {
                    textView.setText(R.string.retrying_connect_to_server1);
                });
            } else if (millisUntilFinished < (4 * INTERVAL_MILLI_SECONDS)) {
                textView.post(() -> {
                    textView.setText(R.string.retrying_connect_to_server);
                });
            }
        }
    }

    /**
     * Handles back itself and always returns true: when the top entry of the activity's back stack
     * has a name containing Cordova, the JS layer is sent onBackPressed first, then the activity
     * manager navigates back.
     */
    @Override
    public boolean onBackPress() {
        MasterApplication app = (MasterApplication) BaseApplication.getInstance();
        // JSapi
        final int index = getActivity().getSupportFragmentManager().getBackStackEntryCount();
        // With an empty back stack the JS message is skipped, but goBack still runs.
        if (index > 0) {
            FragmentManager.BackStackEntry entry = getActivity().getSupportFragmentManager().getBackStackEntryAt(index - 1);
            if (entry != null) {
                if (entry.getName().contains("Cordova")) {
                    app.getEventHandler().send(JsMessageHandler.JsAction.onBackPressed);
                }
            }
        }
        app.getActivityManager().goBack();
        return true;
    }

}
