/*
 * Shows out-board user profit data as swipeable pages of RecyclerViews under a tab strip.
 * onCreateView wires the header buttons and the account selector, adds one placeholder page and
 * posts queryData. queryData resets the pager to a placeholder page and asks the Ajax service for
 * the selected account's profits. The reply arrives as Event_GetUserProfits on the main thread,
 * but only while the fragment is registered on the Ajax event bus between onResume and onPause.
 * The reply replaces the pager adapter with one page per OutBoardGetUserProfitsData entry, and all
 * pages share one recycled view pool and keep their vertical scroll in step.
 */
package com.lorvino.fragments;

import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;

import com.google.android.material.tabs.TabLayout;
import com.lorvino.ajax.manager.AjaxServiceManager;
import com.lorvino.common.CommonUtils;
import com.lorvino.core.order.TradingReportManager;
import com.lorvino.popup.TextBinder;
import com.lorvino.control.ViewPager.MLViewPager;
import com.lorvino.event.ajax.Event_GetUserProfits;
import com.lorvino.local.R;
import com.lorvino.mportal.BaseApplication;
import com.lorvino.mportal.JsMessageHandler;
import com.lorvino.pkt.mqtt.response.OutBoardGetUserProfitsData;

import app.core.MasterApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class OutBoardUserProfitsFragment extends BaseFragment {

    /**
     * Its adapter is replaced on every query and every reply, so nothing should hold on to an
     * earlier adapter or its pages.
     */
    private MLViewPager m_ViewPager;
    /**
     * One pool is shared by every page of every adapter built here, so rows of a new page can
     * reuse view holders left by earlier pages.
     */
    private final RecyclerView.RecycledViewPool m_RecycledViewPool = new RecyclerView.RecycledViewPool();
    /**
     * Created in onCreate and read by queryData for the customer id, so queryData must not run
     * before onCreate.
     */
    private TextBinder.Binding<String> m_AccountSpinner;


    /**
     * The eight radii are x and y pairs for the four corners, so all corners are rounded by 8dp.
     * Stroke and fill use the same colour resource, and a dash width of 0 gives a solid 1dp
     * border.
     */
    private void setSpinnerButtonBackground(View rl) {
        float radius = CommonUtils.dpToPx(8.0F);
        BaseApplication app = BaseApplication.getInstance();

        int strokeColor = ResourcesCompat.getColor(app.getResources(), R.color.ml_white2, null);
        int fillColor = ResourcesCompat.getColor(app.getResources(), R.color.ml_white2, null);
        GradientDrawable gd = new GradientDrawable();
        gd.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});
        gd.setStroke((int) CommonUtils.dpToPx(1.0F), strokeColor, 0, 0);
        gd.setColor(fillColor);
        ViewCompat.setBackground(rl, gd);
    }

    /**
     * Each page object is the RecyclerView itself, so pages are added to and removed from the
     * container directly. The constructor attaches one shared scroll listener to every page in the
     * list.
     */
    public static class RecyclerPagerAdapter extends PagerAdapter {
        private final List<RecyclerView> recyclerViews;
        /**
         * Running sum in pixels of the dy reported by any page. It starts at 0 for each new
         * adapter, so freshly built pages start in step at the top.
         */
        private int scrollOffset = 0;
        private final RecyclerView.OnScrollListener scrollListener;

        RecyclerPagerAdapter(List<RecyclerView> recyclerView) {
            super();
            this.recyclerViews = recyclerView;

            // Local copy of the page list, captured by the listener below.
            List<RecyclerView> recyclerViews = recyclerView;
            this.scrollListener = new RecyclerView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    // A callback with no vertical movement leaves the offset unchanged, so the
                    // pages are not scrolled again for nothing.
                    if (dy == 0) {
                        return;
                    }
                    // keep every page at the same vertical offset
                    scrollOffset += dy;
                    // The page that scrolled is included, so it is also snapped to the row grid
                    // computed from the running offset.
                    for (RecyclerView page : recyclerViews) {
                        scrollAllToOffset(scrollOffset, page);
                    }
                }
            };
            for (RecyclerView page : recyclerView) {
                page.addOnScrollListener(scrollListener);
            }
        }

        // rows are 38dp high, so the offset maps to a row position plus the remainder
        private void scrollAllToOffset(int offset, RecyclerView recyclerView) {
            // Worked example: at a density giving itemHeight 114px, offset 300 gives position 2
            // and offset -72, so row 2 is drawn 72px above the top. A negative offset of -50 gives
            // position 0 and +50, because Java's % keeps the dividend's sign. Rows of another
            // height would make the pages drift apart.
            int itemHeight = (int) CommonUtils.dpToPx(38.0F);
            // The cast requires a LinearLayoutManager. A page with no layout manager yet is
            // skipped.
            LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
            if (manager != null) {
                manager.scrollToPositionWithOffset(offset / itemHeight, -offset % itemHeight);
            }
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // object is the view that instantiateItem returned for this position.
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            // An empty list gives a pager with no pages.
            return this.recyclerViews.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The same instance is returned each time for a position. addView throws if the view
            // still has a parent, so destroyItem must have removed it first.
            View view = this.recyclerViews.get(position);
            container.addView(view);
            return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Identity comparison is enough because the page object is the view itself.
            return view == object;
        }

    }


    /**
     * Called from the posted start-up task, the refresh button and the account selector's
     * setValue. The placeholder page clears stale rows while the request is in flight, and the
     * answer is handled by onGetUserProfitsUpdate.
     */
    private void queryData() {
        RecyclerView recyclerView0 = new RecyclerView(BaseApplication.getInstance().getCurrentActivity());
        UserProfitsOutBoardAdapter userProfitsOutBoardAdapter = new UserProfitsOutBoardAdapter(new OutBoardGetUserProfitsData());
        recyclerView0.setAdapter(userProfitsOutBoardAdapter);
        recyclerView0.setLayoutManager(new LinearLayoutManager(this.getActivity()));
        // With no item animator, rebinding rows does not animate. setHasFixedSize tells the
        // RecyclerView that adapter changes do not alter its own size.
        recyclerView0.setItemAnimator(null);
        recyclerView0.setHasFixedSize(true);
        recyclerView0.setRecycledViewPool(this.m_RecycledViewPool);
        this.m_ViewPager.setAdapter(new RecyclerPagerAdapter(Collections.singletonList(recyclerView0)));

        BaseApplication app = BaseApplication.getInstance();
        AjaxServiceManager ajaxServiceManager = app.getModule(AjaxServiceManager.class);
        // getValue asks TradingReportManager for the first out-board account on every call, rather
        // than reading a cached value.
        String custId = m_AccountSpinner.getValue();
        ajaxServiceManager.getOutBoardApi().queryUserProfits(custId);
    }


    @Override
    public boolean onBackPress() {
        BaseApplication app = BaseApplication.getInstance();
        MasterApplication ml = (MasterApplication) app;
        FragmentActivity activity = this.getActivity();
        if (activity != null) {
            try {
                FragmentManager fragmentManager = activity.getSupportFragmentManager();
                int count = fragmentManager.getBackStackEntryCount();
                if (count > 0) {
                    FragmentManager.BackStackEntry entry = fragmentManager.getBackStackEntryAt(count - 1);
                    String backStackName = entry.getName();
                    // Back-stack entries added without a name return null here, hence the null
                    // check.
                    if (backStackName != null && backStackName.contains("Cordova")) {
                        ml.getEventHandler().send(JsMessageHandler.JsAction.onBackPressed);
                    }
                }
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }
            ml.getActivityManager().goBack();
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every member of the binding looks up TradingReportManager on each call and holds no
        // state of its own.
        m_AccountSpinner = new TextBinder.Binding<String>() {
            @Override
            protected List<String> getItems() {
                BaseApplication app = BaseApplication.getInstance();
                TradingReportManager tradingReportManager = app.getModule(TradingReportManager.class);
                return tradingReportManager.getOutBoardFuturesAccounts();
            }

            @Override
            public String getValue() {
                BaseApplication app = BaseApplication.getInstance();
                TradingReportManager tradingReportManager = app.getModule(TradingReportManager.class);
                return tradingReportManager.getFirstOutBoardAccount();
            }

            @Override
            protected void apply(View view, TextView textView) {
            }

            @Override
            protected String formatItem(String s) {
                BaseApplication app = BaseApplication.getInstance();
                TradingReportManager tradingReportManager = app.getModule(TradingReportManager.class);
                return tradingReportManager.toOutBoardCustId(s);
            }

            @Override
            public void setValue(String value) {
                BaseApplication app = BaseApplication.getInstance();
                TradingReportManager tradingReportManager = app.getModule(TradingReportManager.class);
                tradingReportManager.setOutBoardFuturesAccount(value);
                // Re-running queryData after storing the account resets the pager and sends a new
                // request.
                queryData();
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The fragment framework attaches the returned view, so attachToRoot is false.
        View rootView = inflater.inflate(R.layout.fragment_user_profits_out_board, container, false);

        //----- header -----//
        rootView.findViewById(R.id.user_profits_out_board_back_mlimg)
                .setOnClickListener(v -> BaseApplication.getInstance().getCurrentActivity().onBackPressed());

        rootView.findViewById(R.id.user_profits_out_board_refresh_mlimg)
                .setOnClickListener(v -> queryData());
        //----- header -----//

        this.m_ViewPager = rootView.findViewById(R.id.pager);
        this.m_ViewPager = rootView.findViewById(R.id.pager);
        this.m_ViewPager.setScrollable(true);
        TabLayout tabLayout = rootView.findViewById(R.id.tab_layout);
        // With autoRefresh true, the tabs are rebuilt whenever the pager's adapter changes, so
        // each reply's page count shows up as tabs.
        tabLayout.setupWithViewPager(this.m_ViewPager, true);

        // Placeholder page, built the same way as in queryData, so the pager has something to show
        // before the first query runs.
        RecyclerView recyclerView0 = new RecyclerView(container.getContext());
        UserProfitsOutBoardAdapter userProfitsOutBoardAdapter = new UserProfitsOutBoardAdapter(new OutBoardGetUserProfitsData());
        recyclerView0.setAdapter(userProfitsOutBoardAdapter);
        recyclerView0.setLayoutManager(new LinearLayoutManager(this.getActivity()));
        recyclerView0.setItemAnimator(null);
        recyclerView0.setHasFixedSize(true);
        recyclerView0.setRecycledViewPool(this.m_RecycledViewPool);
        this.m_ViewPager.setAdapter(new RecyclerPagerAdapter(Collections.singletonList(recyclerView0)));

        View accountRl = rootView.findViewById(R.id.user_profits_out_board_account_rl);
        TextView accountTv = rootView.findViewById(R.id.user_profits_out_board_account_tv);
        setSpinnerButtonBackground(accountRl);
        // Connects the account row and its text view to m_AccountSpinner, which supplies items,
        // display text and selection handling.
        TextBinder.bind(accountRl, accountTv, m_AccountSpinner);

        // Posting defers the first query until after this method returns and the view is in place.
        rootView.post(this::queryData);

        return rootView;
    }

    /**
     * Only elements that are OutBoardGetUserProfitsData become pages, in list order, and others
     * are skipped. A reply with no such elements leaves the pager empty. Replies that arrive while
     * paused are not delivered, since the handler is not sticky.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetUserProfitsUpdate(Event_GetUserProfits event_getUserProfits) {


        List<RecyclerView> recyclerViews = new ArrayList<>();
        event_getUserProfits.m_DataList.forEach(getUserProfitsData -> {
            if (getUserProfitsData instanceof OutBoardGetUserProfitsData) {
                RecyclerView r = new RecyclerView(BaseApplication.getInstance().getCurrentActivity());
                UserProfitsOutBoardAdapter userProfitsOutBoardAdapter = new UserProfitsOutBoardAdapter((OutBoardGetUserProfitsData) getUserProfitsData);
                r.setAdapter(userProfitsOutBoardAdapter);
                r.setLayoutManager(new LinearLayoutManager(this.getActivity()));
                r.setItemAnimator(null);
                r.setHasFixedSize(true);
                r.setRecycledViewPool(this.m_RecycledViewPool);
                recyclerViews.add(r);
            }

        });
        // The new adapter starts with a scroll offset of 0, and only the new pages get the shared
        // scroll listener.
        this.m_ViewPager.setAdapter(new RecyclerPagerAdapter(recyclerViews));
    }


    @Override
    public void onPause() {
        super.onPause();
        BaseApplication app = BaseApplication.getInstance();
        AjaxServiceManager ajaxServiceManager = app.getModule(AjaxServiceManager.class);
        // Pairs with the register call in onResume, so the subscription is balanced across pause
        // and resume cycles.
        ajaxServiceManager.getEventBus().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        BaseApplication app = BaseApplication.getInstance();
        AjaxServiceManager ajaxServiceManager = app.getModule(AjaxServiceManager.class);
        ajaxServiceManager.getEventBus().register(this);
    }

    @Override
    public void connectionStatusChange(boolean isConnected) {
    }
}
