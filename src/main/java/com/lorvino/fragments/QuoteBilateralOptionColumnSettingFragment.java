/*
 * Lets the user choose which quote fields appear as columns of the bilateral option quote table,
 * and in what order, while two header rows preview the result. onCreate restores the saved column
 * names from the persistence store through Gson, falls back to a default set, and derives the
 * unselected fields from the full set. onCreateView builds a call preview row and a put preview
 * row. They share the selected list and one scroll listener, which keeps both at the single pixel
 * offset held in m_AmountAxisX. It also builds an edit list made of four sections in a
 * ConcatAdapter. Add, remove and drag actions in the edit list change the shared lists, notify
 * every adapter that shows them and re-scroll the preview, a seek bar moves the split between the
 * call and put sides, and onDestroyView saves the selected names under the same key.
 */
package com.lorvino.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.shape.CornerFamily;
import com.google.android.material.shape.ShapeAppearanceModel;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lorvino.core.model.SymbolQuote;
import com.lorvino.common.CommonUtils;
import com.lorvino.common.network.NetworkStatus;
import com.lorvino.local.R;
import com.lorvino.mportal.BaseApplication;
import com.lorvino.util.FileManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.function.BiConsumer;

public class QuoteBilateralOptionColumnSettingFragment extends BaseFragment {

    /**
     * Pixel sizes are computed once, when the class initializes, through CommonUtils.dpToPx.
     */
    private static final int PREVIEW_TITLE_HEIGHT = (int) CommonUtils.dpToPx(32);
    private static final int EDIT_ROW_HEIGHT = (int) CommonUtils.dpToPx(43);
    private static final int EDIT_SYMBOL_FIELD_MARGIN = (int) CommonUtils.dpToPx(51);
    private static final int ACTION_IMAGE_WIDTH_HEIGHT = (int) CommonUtils.dpToPx(21);
    private static final int ACTION_IMAGE_ROUNDED = (int) CommonUtils.dpToPx(10.5f);
    /**
     * The scroll math in this fragment treats every field column as COLUMN_WIDTH and the leading
     * strike price column as STRIKE_PRICE_COLUMN_WIDTH. TitleColumnAdapter gives its cells these
     * same widths, so changing a cell width without changing these constants puts the two title
     * rows out of step.
     */
    private static final int COLUMN_WIDTH = (int) CommonUtils.dpToPx(70);
    private static final int STRIKE_PRICE_COLUMN_WIDTH = (int) CommonUtils.dpToPx(80);
    private AppBarLayout m_AppBarLayout;
    private RecyclerView m_RecyclerViewPutTitle;
    private RecyclerView m_RecyclerViewCallTitle;
    private RecyclerView m_RecyclerViewSymbolField;
    /**
     * These are the guidelines whose guidePercent the seek bar sets: one for the title area and
     * one for the body.
     */
    private View m_ViewTitlePercent;
    private View m_ViewBodyPercent;

    /**
     * One listener instance is added to both title rows, so a scroll on either row drives both.
     */
    private RecyclerView.OnScrollListener m_HorizontalScrollListener;
    /**
     * Shared horizontal offset in pixels, measured from the strike price side into the field
     * columns. The scroll listener clamps it between zero and the content width minus the row
     * width, and fastScrollHorizontal turns it into an item position and inner offset for each
     * row.
     */
    private int m_AmountAxisX = 0;

    /**
     * Every field the user can choose from. Because removeAll keeps the remaining order, this
     * order decides the initial order of the unselected list built in onCreate.
     */
    private ArrayList<SymbolQuote.QuoteField> m_AllSymbolFieldList = new ArrayList<>();
    private ArrayList<SymbolQuote.QuoteField> m_DefaultSymbolFieldList = new ArrayList<>();
    /**
     * Selected columns in display order. The same list object is held by both TitleColumnAdapters
     * and by SymbolFieldAdapter, so each change to it must be followed by notifications to those
     * adapters.
     */
    private ArrayList<SymbolQuote.QuoteField> m_SymbolFieldList = new ArrayList<>();
    /**
     * Fields not selected, shown in the addition section; OtherFieldAdapter holds this same list
     * object.
     */
    private ArrayList<SymbolQuote.QuoteField> m_OtherSymbolFieldList = new ArrayList<>();

    /**
     * Reads and writes the selected columns as a JSON array of enum constant names.
     */
    private Gson m_Gson = new Gson();


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Thirty-one fields in all. This order becomes the initial order of the unselected
        // section.
        Collections.addAll(m_AllSymbolFieldList,
                SymbolQuote.QuoteField.UP_DOWN,
                SymbolQuote.QuoteField.REF_CLOSE,
                SymbolQuote.QuoteField.DEAL_PRICE,
                SymbolQuote.QuoteField.PREV_CLOSE,
                SymbolQuote.QuoteField.OPEN_PRICE,
                SymbolQuote.QuoteField.BUY_PRICE1,
                SymbolQuote.QuoteField.BUY_PRICE2,
                SymbolQuote.QuoteField.BUY_PRICE3,
                SymbolQuote.QuoteField.BUY_PRICE4,
                SymbolQuote.QuoteField.BUY_PRICE5,
                SymbolQuote.QuoteField.BUY_VOL1,
                SymbolQuote.QuoteField.BUY_VOL2,
                SymbolQuote.QuoteField.BUY_VOL3,
                SymbolQuote.QuoteField.BUY_VOL4,
                SymbolQuote.QuoteField.BUY_VOL5,
                SymbolQuote.QuoteField.SELL_PRICE1,
                SymbolQuote.QuoteField.SELL_PRICE2,
                SymbolQuote.QuoteField.SELL_PRICE3,
                SymbolQuote.QuoteField.SELL_PRICE4,
                SymbolQuote.QuoteField.SELL_PRICE5,
                SymbolQuote.QuoteField.SELL_VOL1,
                SymbolQuote.QuoteField.SELL_VOL2,
                SymbolQuote.QuoteField.SELL_VOL3,
                SymbolQuote.QuoteField.SELL_VOL4,
                SymbolQuote.QuoteField.SELL_VOL5,
                SymbolQuote.QuoteField.DEAL_COUNT,
                SymbolQuote.QuoteField.VOLUME,
                SymbolQuote.QuoteField.UP_DOWN_MARGIN,
                SymbolQuote.QuoteField.HIGH_LIMIT,
                SymbolQuote.QuoteField.LOW_LIMIT,
                SymbolQuote.QuoteField.UPDATE_TIME
        );

        // These ten columns are used when no saved setting exists or the saved array is empty.
        Collections.addAll(m_DefaultSymbolFieldList,
                SymbolQuote.QuoteField.DEAL_PRICE,
                SymbolQuote.QuoteField.UP_DOWN,
                SymbolQuote.QuoteField.UP_DOWN_MARGIN,
                SymbolQuote.QuoteField.DEAL_COUNT,
                SymbolQuote.QuoteField.PREV_CLOSE,
                SymbolQuote.QuoteField.OPEN_PRICE,
                SymbolQuote.QuoteField.REF_CLOSE,
                SymbolQuote.QuoteField.HIGH_LIMIT,
                SymbolQuote.QuoteField.LOW_LIMIT,
                SymbolQuote.QuoteField.UPDATE_TIME
        );

        FileManager fileManager = BaseApplication.getInstance().getFileManager();
        ArrayList<String> columnSetting = new ArrayList<>();
        // The stored value is read under the same key that onDestroyView writes. Any exception
        // while reading or parsing is swallowed, which leaves columnSetting as the empty list and
        // so selects the defaults.
        try {
            String readBuff = fileManager.readPersistenceData("BILATERAL_OPTION_COLUMN_SETTING_KEY");
            if (!TextUtils.isEmpty(readBuff)) {
                // Gson returns null for a JSON null value, and the null check below treats that
                // the same way as an empty array.
                columnSetting =
                        m_Gson.fromJson(readBuff, new TypeToken<ArrayList<String>>() {
                        }.getType());
            }

        } catch (Exception ignore) {
        }

        // Saved names are turned back into constants one by one. A name that valueOf does not know
        // throws IllegalArgumentException, and only that column is dropped. If every name fails,
        // the selected list stays empty rather than falling back to the defaults.
        if (columnSetting != null && columnSetting.size() > 0) {
            for (String s : columnSetting) {
                try {
                    m_SymbolFieldList.add(SymbolQuote.QuoteField.valueOf(s));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } else {
            m_SymbolFieldList.addAll(m_DefaultSymbolFieldList);
        }

        // The unselected list is the full list minus the selected ones. With the defaults, 31
        // minus 10 leaves 21 fields, starting with BUY_PRICE1, because the first five entries of
        // the full list are all defaults.
        m_OtherSymbolFieldList.addAll(m_AllSymbolFieldList);
        m_OtherSymbolFieldList.removeAll(m_SymbolFieldList);

        // Keeps the call and put title rows scrolled to the same horizontal offset
        m_HorizontalScrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // RecyclerView also reports onScrolled with zero deltas after a layout pass, such
                // as the one that scrollToPositionWithOffset in fastScrollHorizontal triggers.
                // Returning here keeps one sync from setting off another.
                if (dx == 0) {
                    return;
                }

                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                if (layoutManager instanceof LinearLayoutManager) {
                    // The call row lays out in reverse, so moving further into its columns reports
                    // a negative dx. Subtracting it keeps the shared offset growing in the same
                    // direction for both rows. Dragging the call row 30 px toward later columns
                    // gives a dx of -30 and raises m_AmountAxisX by 30.
                    if (((LinearLayoutManager) layoutManager).getReverseLayout()) {
                        m_AmountAxisX = m_AmountAxisX - dx;
                    } else {
                        m_AmountAxisX = m_AmountAxisX + dx;
                    }

                    if (m_AmountAxisX < 0) {
                        m_AmountAxisX = 0;
                    }

                    // The largest offset is the full content width minus this row's width. With
                    // ten columns of 70 px, an 80 px strike column and a row 580 px wide, the
                    // content is 780 px and the offset stops at 200.
                    int maxOffset = (STRIKE_PRICE_COLUMN_WIDTH + COLUMN_WIDTH * m_SymbolFieldList.size()) - recyclerView.getWidth();
                    if (m_AmountAxisX > maxOffset) {
                        m_AmountAxisX = maxOffset;
                    }

                    // Both rows, the scrolled one included, jump to the clamped offset. The row
                    // under the finger is therefore snapped to the same column and inner offset as
                    // the other row.
                    fastScrollHorizontal(m_AmountAxisX, m_RecyclerViewPutTitle);
                    fastScrollHorizontal(m_AmountAxisX, m_RecyclerViewCallTitle);
                }
            }
        };
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_quote_bilateral_option_column_setting, container, false);

        // Both listeners return true for every event, so the strike price header and cell consume
        // their touches instead of running their own touch handling. The
        // ClickableViewAccessibility suppression on this method covers these listeners, which
        // never call performClick.
        rootView.findViewById(R.id.quote_bilateral_column_setting_strike_price_title_tv).setOnTouchListener((v, event) -> true);
        rootView.findViewById(R.id.quote_bilateral_column_setting_strike_price_tv).setOnTouchListener((v, event) -> true);
        // The back arrow hands the press to the activity that BaseApplication reports as current.
        rootView.findViewById(R.id.title_bar_back_mlimg).setOnClickListener(v -> {
            BaseApplication.getInstance().getCurrentActivity().onBackPressed();
        });
        m_AppBarLayout = rootView.findViewById(R.id.quote_bilateral_column_setting_app_bar_layout);

        // The cast assumes the app bar's parent is a CoordinatorLayout. The new Behavior's drag
        // callback answers true every time, so the app bar can be dragged by touch at any moment.
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) m_AppBarLayout.getLayoutParams();
        AppBarLayout.Behavior appBarLayoutBehavior = new AppBarLayout.Behavior();
        appBarLayoutBehavior.setDragCallback(new AppBarLayout.Behavior.DragCallback() {
            @Override
            public boolean canDrag(@NonNull AppBarLayout appBarLayout) {
                return true;
            }
        });

        layoutParams.setBehavior(appBarLayoutBehavior);

        m_RecyclerViewCallTitle = rootView.findViewById(R.id.quote_bilateral_column_setting_call_title_recycler_view);
        // The call row uses reverse layout. Position 0, the strike price spacer, sits at its end
        // edge and the field columns run back from it. This mirrors the put row, so both rows
        // start at the strike price column and extend away from each other.
        m_RecyclerViewCallTitle.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, true));
        m_RecyclerViewCallTitle.addOnScrollListener(m_HorizontalScrollListener);
        // Both title adapters store the selected list itself, so their item count and labels
        // follow its current size and order once they are notified.
        TitleColumnAdapter callTitleColumnAdapter = new TitleColumnAdapter(m_SymbolFieldList, true);
        m_RecyclerViewCallTitle.setAdapter(callTitleColumnAdapter);

        m_RecyclerViewPutTitle = rootView.findViewById(R.id.quote_bilateral_column_setting_put_title_recycler_view);
        m_RecyclerViewPutTitle.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        m_RecyclerViewPutTitle.addOnScrollListener(m_HorizontalScrollListener);
        TitleColumnAdapter putTitleColumnAdapter = new TitleColumnAdapter(m_SymbolFieldList, false);
        m_RecyclerViewPutTitle.setAdapter(putTitleColumnAdapter);

        m_RecyclerViewSymbolField = rootView.findViewById(R.id.quote_bilateral_column_setting_symbol_field_recycler_view);
        m_RecyclerViewSymbolField.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        RowDividerDecoration divider = new RowDividerDecoration(rootView.getContext());
        m_RecyclerViewSymbolField.addItemDecoration(divider);
        // Long-press dragging is turned off in ItemTouchCallback, so a drag starts only when a
        // selected row's handle calls startDrag on this helper.
        ItemTouchCallback touchCallback = new ItemTouchCallback();
        ItemTouchHelper touchHelper = new ItemTouchHelper(touchCallback);
        touchHelper.attachToRecyclerView(m_RecyclerViewSymbolField);
        // The section order is fixed: header, selected fields, addition header, unselected fields.
        // onItemInserted and onItemRemoved fetch sections 1 and 3 by index, so inserting or
        // reordering sections would break them. The move and remove callbacks receive boxed
        // Integer values, which the casts here unbox.
        ConcatAdapter concatAdapter = new ConcatAdapter(
                new SelectedTitleAdapter(),
                new SymbolFieldAdapter(
                        m_SymbolFieldList,
                        touchHelper,
                        (fromPosition, toPosition) -> onItemMove((int) fromPosition, (int) toPosition),
                        (view, position) -> onItemRemoved(view, (int) position)
                ),
                new AdditionTitleAdapter(),
                new OtherFieldAdapter(
                        m_OtherSymbolFieldList,
                        (view, position) -> onItemInserted(view, (int) position)
                )
        );
        m_RecyclerViewSymbolField.setAdapter(concatAdapter);

        m_ViewTitlePercent = rootView.findViewById(R.id.title_guideline);
        m_ViewBodyPercent = rootView.findViewById(R.id.body_guideline);

        // Zero corner radii and a zero-width stroke give a plain filled rectangle: red behind the
        // call titles and green behind the put titles.
        GradientDrawable callBG = new GradientDrawable();
        callBG.setCornerRadii(new float[]{0, 0, 0, 0, 0, 0, 0, 0});
        callBG.setColor(BaseApplication.getInstance().getColor(R.color.ml_red8));
        callBG.setStroke(0, 0, 0, 0);
        ViewCompat.setBackground(rootView.findViewById(R.id.quote_bilateral_column_setting_call_title_bg), callBG);

        GradientDrawable putBG = new GradientDrawable();
        putBG.setCornerRadii(new float[]{0, 0, 0, 0, 0, 0, 0, 0});
        putBG.setColor(BaseApplication.getInstance().getColor(R.color.ml_green4));
        putBG.setStroke(0, 0, 0, 0);
        ViewCompat.setBackground(rootView.findViewById(R.id.quote_bilateral_column_setting_put_title_bg), putBG);

        ConstraintLayout.LayoutParams putTitleLayoutParams = (ConstraintLayout.LayoutParams) m_RecyclerViewPutTitle.getLayoutParams();
        // Each row starts at half the screen plus half the strike column, so the two rows overlap
        // by the strike column. On a 1080 px screen with an 80 px strike column, (1080 + 80) / 2
        // gives 580 px per row. These are the same widths the seek bar produces at its starting
        // midpoint.
        putTitleLayoutParams.width = (BaseApplication.getInstance().getResources().getDisplayMetrics().widthPixels + STRIKE_PRICE_COLUMN_WIDTH) / 2;
        m_RecyclerViewPutTitle.setLayoutParams(putTitleLayoutParams);

        ConstraintLayout.LayoutParams callTitleLayoutParams = (ConstraintLayout.LayoutParams) m_RecyclerViewCallTitle.getLayoutParams();
        callTitleLayoutParams.width = (BaseApplication.getInstance().getResources().getDisplayMetrics().widthPixels + STRIKE_PRICE_COLUMN_WIDTH) / 2;
        m_RecyclerViewCallTitle.setLayoutParams(callTitleLayoutParams);

        // The seek bar counts in screen pixels, from 0 to the screen width, and starts at the
        // middle. Its progress decides where the guidelines split the screen and how wide each
        // title row is.
        SeekBar seekBar = rootView.findViewById(R.id.quote_bilateral_column_setting_seek_bar);
        seekBar.setThumbOffset((int) CommonUtils.dpToPx(43.5f));
        seekBar.setMax(BaseApplication.getInstance().getResources().getDisplayMetrics().widthPixels);
        seekBar.setProgress(BaseApplication.getInstance().getResources().getDisplayMetrics().widthPixels / 2);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The split is the progress as a fraction of the screen width, so progress 270 of
                // 1080 moves both guidelines to 0.25.
                float percent = (float) Integer.valueOf(progress) / (float) (BaseApplication.getInstance().getResources().getDisplayMetrics().widthPixels);
                if (progress == BaseApplication.getInstance().getResources().getDisplayMetrics().widthPixels) {
                    percent = 1.0f;
                }

                // The title and body guidelines move together, so the headers and the body below
                // share one split.
                ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) m_ViewTitlePercent.getLayoutParams();
                layoutParams.guidePercent = percent;
                m_ViewTitlePercent.setLayoutParams(layoutParams);

                ConstraintLayout.LayoutParams layoutParams1 = (ConstraintLayout.LayoutParams) m_ViewBodyPercent.getLayoutParams();
                layoutParams1.guidePercent = percent;
                m_ViewBodyPercent.setLayoutParams(layoutParams1);

                ConstraintLayout.LayoutParams putTitleLayoutParams = (ConstraintLayout.LayoutParams) m_RecyclerViewPutTitle.getLayoutParams();
                // The put row takes the width past the split and the call row the width before it,
                // each widened by half the strike column. At progress 270 on a 1080 px screen with
                // an 80 px strike column, put is 810 + 40 = 850 px and call is 270 + 40 = 310 px,
                // so their sum stays the same at every progress.
                putTitleLayoutParams.width = (BaseApplication.getInstance().getResources().getDisplayMetrics().widthPixels - progress) + STRIKE_PRICE_COLUMN_WIDTH / 2;
                m_RecyclerViewPutTitle.setLayoutParams(putTitleLayoutParams);

                ConstraintLayout.LayoutParams callTitleLayoutParams = (ConstraintLayout.LayoutParams) m_RecyclerViewCallTitle.getLayoutParams();
                callTitleLayoutParams.width = progress + STRIKE_PRICE_COLUMN_WIDTH / 2;
                m_RecyclerViewCallTitle.setLayoutParams(callTitleLayoutParams);

                // Resizing a row can leave its last column fully in view while the other row is
                // not at its end, so the shared offset has to be reconciled. The title adapters
                // hold one more item than the list, so position m_SymbolFieldList.size() is the
                // last field column.
                RecyclerView.LayoutManager putLayoutManager = m_RecyclerViewPutTitle.getLayoutManager();
                RecyclerView.LayoutManager callLayoutManager = m_RecyclerViewCallTitle.getLayoutManager();

                if (!(putLayoutManager instanceof LinearLayoutManager) || !(callLayoutManager instanceof LinearLayoutManager)) {
                    return;
                }

                LinearLayoutManager putLinearLayoutManager = (LinearLayoutManager) putLayoutManager;
                LinearLayoutManager callLinearLayoutManager = (LinearLayoutManager) callLayoutManager;

                int putLastItem = putLinearLayoutManager.findLastCompletelyVisibleItemPosition();
                int callLastItem = callLinearLayoutManager.findLastCompletelyVisibleItemPosition();

                // When both rows show their last column, the wider row has the smaller maximum
                // offset, so that maximum becomes the shared offset and the narrower row jumps to
                // it. With a range of 780 px, a call extent of 500 and a put extent of 300, the
                // offset becomes 280 and the put row moves there. Equal extents need no change.
                if (putLastItem == m_SymbolFieldList.size() && callLastItem == m_SymbolFieldList.size()) {
                    int putExtent = m_RecyclerViewPutTitle.computeHorizontalScrollExtent();
                    int callExtent = m_RecyclerViewCallTitle.computeHorizontalScrollExtent();
                    if (callExtent > putExtent) {
                        m_AmountAxisX = m_RecyclerViewCallTitle.computeHorizontalScrollRange() - m_RecyclerViewCallTitle.computeHorizontalScrollExtent();
                        fastScrollHorizontal(m_AmountAxisX, m_RecyclerViewPutTitle);
                    } else if (callExtent < putExtent) {
                        m_AmountAxisX = m_RecyclerViewPutTitle.computeHorizontalScrollRange() - m_RecyclerViewPutTitle.computeHorizontalScrollExtent();
                        fastScrollHorizontal(m_AmountAxisX, m_RecyclerViewCallTitle);
                    }
                } else if (putLastItem == m_SymbolFieldList.size()) {
                    if (callLastItem != m_SymbolFieldList.size()) {
                        m_AmountAxisX = m_RecyclerViewPutTitle.computeHorizontalScrollRange() - m_RecyclerViewPutTitle.computeHorizontalScrollExtent();
                        fastScrollHorizontal(m_AmountAxisX, m_RecyclerViewCallTitle);
                    }
                } else if (callLastItem == m_SymbolFieldList.size()) {
                    if (putLastItem != m_SymbolFieldList.size()) {
                        m_AmountAxisX = m_RecyclerViewCallTitle.computeHorizontalScrollRange() - m_RecyclerViewCallTitle.computeHorizontalScrollExtent();
                        fastScrollHorizontal(m_AmountAxisX, m_RecyclerViewPutTitle);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The selected columns are saved as their constant names, in display order, each time the
        // view is destroyed. A write failure is printed and that save is lost.
        ArrayList<String> columnSetting = new ArrayList<>();
        for (SymbolQuote.QuoteField field : m_SymbolFieldList) {
            columnSetting.add(field.name());
        }
        try {
            BaseApplication.getInstance().getFileManager()
                    .writePersistenceData("BILATERAL_OPTION_COLUMN_SETTING_KEY", m_Gson.toJson(columnSetting));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void connectionStatusChange(boolean isConnectSuccess) {

    }

    @Override
    public void networkChange(NetworkStatus status) {

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onBackPress() {
        return false;
    }

    /**
     * Called from an unselected row's add button with that row's position in its own section. The
     * field moves from the unselected list to the end of the selected list, both edit sections and
     * both title rows are notified, and the put row is scrolled so the new last column comes into
     * view.
     */
    private void onItemInserted(View view, int position) {
        RecyclerView.Adapter adapter = m_RecyclerViewSymbolField.getAdapter();
        if (adapter instanceof ConcatAdapter) {
            ConcatAdapter concatAdapter = (ConcatAdapter) adapter;
            // Sections are looked up by their fixed index in the ConcatAdapter: 1 is the selected
            // fields and 3 the unselected ones.
            RecyclerView.Adapter<SymbolFieldAdapter.SymbolFieldViewHolder> symbolFieldAdapter =
                    (RecyclerView.Adapter<SymbolFieldAdapter.SymbolFieldViewHolder>) concatAdapter.getAdapters().get(1);
            RecyclerView.Adapter<OtherFieldAdapter.OtherFieldViewHolder> otherFieldAdapter =
                    (RecyclerView.Adapter<OtherFieldAdapter.OtherFieldViewHolder>) concatAdapter.getAdapters().get(3);

            try {
                // An out-of-range position throws here, before either list changes, and the catch
                // below drops the tap.
                SymbolQuote.QuoteField field = m_OtherSymbolFieldList.remove(position);

                otherFieldAdapter.notifyItemRemoved(position);

                // The section draws as one rounded card, so a row that has just become first or
                // last must be rebound to get its new corners. With unselected [A, B, C] and C
                // tapped at position 2, the list shrinks to size 2, which equals the position, so
                // B is rebound with bottom corners.
                if (position == 0) {
                    otherFieldAdapter.notifyItemChanged(position);
                } else if (m_OtherSymbolFieldList.size() == position) {
                    otherFieldAdapter.notifyItemChanged(position - 1);
                }

                // These bounds are for the list after the insertion, hence size() + 1 while the
                // field is not yet added. Each bound is the content width minus a row's width, and
                // the smaller one is the furthest both rows can scroll. The current offset is read
                // from the put row.
                int putWidth = m_RecyclerViewPutTitle.getWidth();
                int callWidth = m_RecyclerViewCallTitle.getWidth();
                int putBodyTotalWidth = STRIKE_PRICE_COLUMN_WIDTH + COLUMN_WIDTH * (m_SymbolFieldList.size() + 1) - putWidth;
                int callBodyTotalWidth = STRIKE_PRICE_COLUMN_WIDTH + COLUMN_WIDTH * (m_SymbolFieldList.size() + 1) - callWidth;
                int minBodyTotalWidth = Math.min(putBodyTotalWidth, callBodyTotalWidth);
                int alreadyScroll = m_RecyclerViewPutTitle.computeHorizontalScrollOffset();

                m_SymbolFieldList.add(field);

                // The field is appended, and the previous last row is rebound so it loses its
                // bottom corners.
                symbolFieldAdapter.notifyItemInserted(m_SymbolFieldList.size() - 1);

                symbolFieldAdapter.notifyItemChanged(m_SymbolFieldList.size() - 2);

                // Both title rows are refreshed in full, since each now has one more column.
                m_RecyclerViewCallTitle.getAdapter().notifyDataSetChanged();
                m_RecyclerViewPutTitle.getAdapter().notifyDataSetChanged();

                // Scrolling by the gap between the furthest offset and the current one brings the
                // end of the row into view. With ten columns before the tap, 70 px columns, an 80
                // px strike column and both rows 580 px wide, the bound is 80 + 770 - 580 = 270,
                // so from an offset of 100 the put row scrolls by 170.
                int needScrollOffset = minBodyTotalWidth - alreadyScroll;

                // Only the put row is scrolled here. Its onScrolled calls carry a nonzero dx, so
                // the shared listener brings both rows to the same offset.
                m_RecyclerViewPutTitle.smoothScrollBy(needScrollOffset, 0);
            } catch (Exception ignore) {

            }
        }
    }

    /**
     * Called after SymbolFieldAdapter has already moved the field in the shared list, so the list
     * is in its new order. The title rows get the matching move and rebinds, and then the put row
     * is scrolled so the moved column is in view.
     */
    private void onItemMove(int fromPosition, int toPosition) {
        RecyclerView.Adapter putAdapter = m_RecyclerViewPutTitle.getAdapter();
        RecyclerView.Adapter callAdapter = m_RecyclerViewCallTitle.getAdapter();
        // Title rows start with the strike price column, so their positions are shifted by one
        if (putAdapter != null) {
            putAdapter.notifyItemMoved(fromPosition + 1, toPosition + 1);
            putAdapter.notifyItemChanged(fromPosition + 1);
            putAdapter.notifyItemChanged(toPosition + 1);
        }
        if (callAdapter != null) {
            callAdapter.notifyItemMoved(fromPosition + 1, toPosition + 1);
            callAdapter.notifyItemChanged(fromPosition + 1);
            callAdapter.notifyItemChanged(toPosition + 1);
        }

        // maxOffset is the furthest both rows can scroll, as in onItemInserted but for the current
        // column count. totalBodyWidth is the distance from the strike edge to the far edge of the
        // column at toPosition: for toPosition 4 with 80 px and 70 px widths, it is 80 + 350 =
        // 430.
        int putWidth = m_RecyclerViewPutTitle.getWidth();
        int callWidth = m_RecyclerViewCallTitle.getWidth();
        int putBodyTotalWidth = STRIKE_PRICE_COLUMN_WIDTH + COLUMN_WIDTH * m_SymbolFieldList.size() - putWidth;
        int callBodyTotalWidth = STRIKE_PRICE_COLUMN_WIDTH + COLUMN_WIDTH * m_SymbolFieldList.size() - callWidth;
        int alreadyScroll = m_RecyclerViewPutTitle.computeHorizontalScrollOffset();
        int maxOffset = Math.min(putBodyTotalWidth, callBodyTotalWidth);
        int totalBodyWidth = STRIKE_PRICE_COLUMN_WIDTH + COLUMN_WIDTH * (toPosition + 1);
        // A put row narrower than the strike column plus one field column cannot show a column, so
        // the call row's width is the reference. If the moved column already fits within it, the
        // row goes back to the start. Otherwise it scrolls just far enough to show that column,
        // capped at maxOffset. With a call width of 300, 430 - 300 = 130, so from an offset of 50
        // the put row scrolls by 80.
        if (putWidth < STRIKE_PRICE_COLUMN_WIDTH + COLUMN_WIDTH) {
            if (totalBodyWidth <= callWidth) {
                m_RecyclerViewPutTitle.smoothScrollBy(-alreadyScroll, 0);
            } else {
                int needScroll = totalBodyWidth - callWidth;
                needScroll = Math.min(needScroll, maxOffset);
                int needScrollOffset = needScroll - alreadyScroll;
                m_RecyclerViewPutTitle.smoothScrollBy(needScrollOffset, 0);
            }
        } else if (callWidth < STRIKE_PRICE_COLUMN_WIDTH + COLUMN_WIDTH) {
            if (totalBodyWidth <= putWidth) {
                m_RecyclerViewPutTitle.smoothScrollBy(-alreadyScroll, 0);
            } else {
                int needScroll = totalBodyWidth - putWidth;
                needScroll = Math.min(needScroll, maxOffset);
                int needScrollOffset = needScroll - alreadyScroll;
                m_RecyclerViewPutTitle.smoothScrollBy(needScrollOffset, 0);
            }
        } else {
            int needScroll = totalBodyWidth - putWidth;
            needScroll = Math.min(needScroll, maxOffset);
            int needScrollOffset = needScroll - alreadyScroll;
            m_RecyclerViewPutTitle.smoothScrollBy(needScrollOffset, 0);
        }
    }

    /**
     * Called from a selected row's remove button with the row's position in the selected section.
     * The target offset is worked out from the column count before the removal, while the removed
     * column is still present in the title rows.
     */
    private void onItemRemoved(View view, int position) {
        RecyclerView.Adapter adapter = m_RecyclerViewSymbolField.getAdapter();
        if (adapter instanceof ConcatAdapter) {
            ConcatAdapter concatAdapter = (ConcatAdapter) adapter;
            RecyclerView.Adapter<SymbolFieldAdapter.SymbolFieldViewHolder> symbolFieldAdapter =
                    (RecyclerView.Adapter<SymbolFieldAdapter.SymbolFieldViewHolder>) concatAdapter.getAdapters().get(1);
            RecyclerView.Adapter<OtherFieldAdapter.OtherFieldViewHolder> otherFieldAdapter =
                    (RecyclerView.Adapter<OtherFieldAdapter.OtherFieldViewHolder>) concatAdapter.getAdapters().get(3);

            try {
                // These are the same bounds as in onItemMove, for the current column count.
                // totalBodyWidth is the far edge of the column being removed, so removing position
                // 2 with 80 px and 70 px widths gives 80 + 210 = 290.
                int putWidth = m_RecyclerViewPutTitle.getWidth();
                int callWidth = m_RecyclerViewCallTitle.getWidth();
                int putBodyTotalWidth = STRIKE_PRICE_COLUMN_WIDTH + COLUMN_WIDTH * m_SymbolFieldList.size() - putWidth;
                int callBodyTotalWidth = STRIKE_PRICE_COLUMN_WIDTH + COLUMN_WIDTH * m_SymbolFieldList.size() - callWidth;
                int minBodyTotalWidth = Math.min(putBodyTotalWidth, callBodyTotalWidth);
                int totalBodyWidth = STRIKE_PRICE_COLUMN_WIDTH + COLUMN_WIDTH * (position + 1);

                // Unlike onItemMove, the target is stored in m_AmountAxisX and both rows jump to
                // it without animation. With the put row too narrow for a column, the call row's
                // width is the reference. A column that fits it resets the offset to zero;
                // otherwise the offset is the overshoot, capped at the smaller bound.
                if (putWidth < STRIKE_PRICE_COLUMN_WIDTH + COLUMN_WIDTH) {
                    if (totalBodyWidth <= callWidth) {
                        m_AmountAxisX = 0;
                    } else {
                        int needScroll = totalBodyWidth - callWidth;
                        needScroll = Math.min(needScroll, minBodyTotalWidth);
                        m_AmountAxisX = needScroll;
                    }
                    fastScrollHorizontal(m_RecyclerViewPutTitle);
                    fastScrollHorizontal(m_RecyclerViewCallTitle);
                } else if (callWidth < STRIKE_PRICE_COLUMN_WIDTH + COLUMN_WIDTH) {
                    if (totalBodyWidth <= putWidth) {
                        m_AmountAxisX = 0;
                    } else {
                        int needScroll = totalBodyWidth - putWidth;
                        needScroll = Math.min(needScroll, minBodyTotalWidth);
                        m_AmountAxisX = needScroll;
                    }

                    fastScrollHorizontal(m_RecyclerViewPutTitle);
                    fastScrollHorizontal(m_RecyclerViewCallTitle);
                } else {
                    int needScroll = totalBodyWidth - putWidth;
                    needScroll = Math.min(needScroll, minBodyTotalWidth);
                    m_AmountAxisX = needScroll;

                    fastScrollHorizontal(m_RecyclerViewPutTitle);
                    fastScrollHorizontal(m_RecyclerViewCallTitle);
                }
                // The columns are brought into view first, and the list change waits 100ms. The
                // lambda removes the field tapped, at its place when the removal runs, and skips
                // it when that field was already removed.
                SymbolQuote.QuoteField tappedField = m_SymbolFieldList.get(position);
                m_RecyclerViewCallTitle.postDelayed(() -> {
                    int index = m_SymbolFieldList.indexOf(tappedField);
                    if (index < 0) {
                        return;
                    }

                    SymbolQuote.QuoteField field = m_SymbolFieldList.remove(index);

                    // The same first-and-last corner rebinding as in onItemInserted, now for the
                    // selected section.
                    symbolFieldAdapter.notifyItemRemoved(index);

                    if (index == 0) {
                        symbolFieldAdapter.notifyItemChanged(index);
                    } else if (m_SymbolFieldList.size() == index) {
                        symbolFieldAdapter.notifyItemChanged(index - 1);
                    }

                    // The removed field goes to the end of the unselected section, whose previous
                    // last row is rebound to lose its bottom corners.
                    m_OtherSymbolFieldList.add(field);

                    otherFieldAdapter.notifyItemInserted(m_OtherSymbolFieldList.size() - 1);

                    otherFieldAdapter.notifyItemChanged(m_OtherSymbolFieldList.size() - 2);

                    // Removing list index 2 removes title position 3 in both rows.
                    m_RecyclerViewCallTitle.getAdapter().notifyItemRemoved(index + 1);
                    m_RecyclerViewPutTitle.getAdapter().notifyItemRemoved(index + 1);
                }, 100);
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Jumps a row to the shared offset held in m_AmountAxisX.
     */
    private void fastScrollHorizontal(RecyclerView recyclerView) {
        fastScrollHorizontal(m_AmountAxisX, recyclerView);
    }

    // Converts a pixel offset into the first visible column and its offset inside that column
    private void fastScrollHorizontal(int amountAxisX, RecyclerView recyclerView) {

        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();

        if (layoutManager instanceof LinearLayoutManager) {
            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
            // Past the strike column, the offset is split into a field column and the pixels
            // inside it. With an offset of 300, an 80 px strike column and 70 px columns, 220 px
            // remain. 220 / 70 gives 3, so position 4 (counting the strike column at 0) is placed
            // first, shifted back by 220 % 70 = 10 px. For the reversed call row,
            // LinearLayoutManager measures this offset from the end edge, so both rows move away
            // from the strike column alike.
            if (amountAxisX >= STRIKE_PRICE_COLUMN_WIDTH) {
                int offset = (amountAxisX - STRIKE_PRICE_COLUMN_WIDTH);
                int firstVisibleItem = (offset / COLUMN_WIDTH) + 1;
                linearLayoutManager.scrollToPositionWithOffset(firstVisibleItem, -(offset % COLUMN_WIDTH));
            } else {
                linearLayoutManager.scrollToPositionWithOffset(0, -amountAxisX);
            }
        }
    }

    /**
     * getItemOffsets reserves the divider's intrinsic height below each qualifying row, and onDraw
     * paints the divider into that reserved strip.
     */
    private static class RowDividerDecoration extends RecyclerView.ItemDecoration {
        private final Rect bounds = new Rect();
        private Drawable divider;
        private Paint paint;

        public RowDividerDecoration(Context context) {
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.FILL);
            // Inset 15 dp at each side, the same margins the field rows use, so the divider spans
            // only the rows' width.
            divider = new InsetDrawable(
                    ContextCompat.getDrawable(context, R.drawable.bilateral_option_column_setting_divider),
                    (int) CommonUtils.dpToPx(15),
                    0,
                    (int) CommonUtils.dpToPx(15),
                    0
            );
        }

        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            // Inside a ConcatAdapter, getBindingAdapter is the section that bound the row and
            // getBindingAdapterPosition is its place in that section, so the last-row test is per
            // section. In a selected section of ten rows, position 9 gets no space.
            RecyclerView.ViewHolder holder = parent.findContainingViewHolder(view);
            if (holder instanceof SymbolFieldAdapter.SymbolFieldViewHolder) {
                if (holder.getBindingAdapterPosition() == holder.getBindingAdapter().getItemCount() - 1) {
                    outRect.set(0, 0, 0, 0);
                } else {
                    outRect.set(0, 0, 0, divider.getIntrinsicHeight());
                }
            } else if (holder instanceof OtherFieldAdapter.OtherFieldViewHolder) {
                if (holder.getBindingAdapterPosition() == holder.getBindingAdapter().getItemCount() - 1) {
                    outRect.set(0, 0, 0, 0);
                } else {
                    outRect.set(0, 0, 0, divider.getIntrinsicHeight());
                }
            } else {
                outRect.set(0, 0, 0, 0);
            }
        }

        @Override
        public void onDraw(@NonNull Canvas canvas, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            super.onDraw(canvas, parent, state);
            canvas.save();

            int left = 0;
            int right = 0;

            // With clipToPadding set, dividers span only the area inside the padding and the
            // canvas is clipped there; otherwise they run the full width. save and restore keep
            // the clip from leaking into later drawing.
            if (parent.getClipToPadding()) {
                left = parent.getPaddingLeft();
                right = parent.getWidth() - parent.getPaddingRight();
                canvas.clipRect(left, parent.getPaddingTop(), right,
                        parent.getHeight() - parent.getPaddingBottom());
            } else {
                right = parent.getWidth();
            }

            int childCount = parent.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);

                RecyclerView.ViewHolder holder = parent.findContainingViewHolder(child);

                // Only field rows get a divider, and never after the last row of a section
                if (holder instanceof SymbolFieldAdapter.SymbolFieldViewHolder) {
                    if (holder.getBindingAdapterPosition() == holder.getBindingAdapter().getItemCount() - 1) {
                        continue;
                    }
                } else if (holder instanceof OtherFieldAdapter.OtherFieldViewHolder) {
                    if (holder.getBindingAdapterPosition() == holder.getBindingAdapter().getItemCount() - 1) {
                        continue;
                    }
                } else {
                    continue;
                }

                // The decorated bounds include the reserved space, so the divider fills the bottom
                // strip of that space. Adding translationY keeps the divider under its row while a
                // drag or an item animation moves the row.
                parent.getDecoratedBoundsWithMargins(child, bounds);
                int bottom = bounds.bottom + Math.round(child.getTranslationY());
                int top = bottom - divider.getIntrinsicHeight();
                divider.setBounds(left, top, right, bottom);
                divider.draw(canvas);
            }
            canvas.restore();
        }

        @Override
        public void onDrawOver(@NonNull Canvas canvas, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            super.onDrawOver(canvas, parent, state);
        }
    }

    /**
     * A single row forming the first section: a 30 dp, left-indented layout holding a text view
     * with no text, and nothing to bind.
     */
    private static class SelectedTitleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            RelativeLayout addColumnLayout = new RelativeLayout(parent.getContext());
            RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    (int) CommonUtils.dpToPx(30)
            );
            layoutParams.leftMargin = (int) CommonUtils.dpToPx(33);
            addColumnLayout.setLayoutParams(layoutParams);

            TextView textView = new TextView(parent.getContext());
            textView.setGravity(Gravity.START | Gravity.BOTTOM);
            textView.setTextColor(ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_gray12, null));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, CommonUtils.dpToPx(14));
            textView.setPadding(0, 0, 0, (int) CommonUtils.dpToPx(8));
            textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) CommonUtils.dpToPx(30)));
            addColumnLayout.addView(textView);


            return new RecyclerView.ViewHolder(addColumnLayout) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        }

        @Override
        public int getItemCount() {
            return 1;
        }
    }

    /**
     * Feeds a preview title row. Position 0 is the strike price spacer and positions 1 to n show
     * the selected fields' labels, so the item count is one more than the list. The list is held
     * by reference, so counts and labels follow the fragment's changes once it notifies.
     */
    private static class TitleColumnAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private ArrayList<SymbolQuote.QuoteField> items;

        TitleColumnAdapter(ArrayList<SymbolQuote.QuoteField> symbolFieldList, boolean isCall) {
            items = symbolFieldList;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Each cell stacks a title, a 1 dp line, a value text in the even-trend colour, and a
            // 1 dp line along the bottom. The value text view is COLUMN_WIDTH wide in both kinds
            // of cell.
            RelativeLayout root = new RelativeLayout(parent.getContext());
            root.setBackgroundColor(BaseApplication.getInstance().getColor(R.color.ml_black4));

            TextView textView = new TextView(parent.getContext());
            textView.setId(R.id.quote_bilateral_setting_column_title);
            textView.setBackgroundColor(Color.BLACK);
            textView.setGravity(Gravity.CENTER);
            textView.setTextColor(Color.WHITE);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, CommonUtils.dpToPx(16));
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, PREVIEW_TITLE_HEIGHT);
            textView.setLayoutParams(layoutParams);
            root.addView(textView);

            View upperLine = new View(parent.getContext());
            upperLine.setId(R.id.quote_bilateral_column_upper_line);
            upperLine.setBackgroundColor(ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_gray31, null));
            RelativeLayout.LayoutParams upperLineLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) CommonUtils.dpToPx(1));
            upperLineLayoutParams.addRule(RelativeLayout.BELOW, R.id.quote_bilateral_setting_column_title);
            upperLine.setLayoutParams(upperLineLayoutParams);
            root.addView(upperLine);

            TextView valueTextView = new TextView(parent.getContext());
            valueTextView.setTextColor(SymbolQuote.PriceTrend.EVEN.getColor());
            valueTextView.setGravity(Gravity.CENTER);
            RelativeLayout.LayoutParams valueTextViewLayoutParams = new RelativeLayout.LayoutParams(COLUMN_WIDTH, ViewGroup.LayoutParams.MATCH_PARENT);
            valueTextViewLayoutParams.addRule(RelativeLayout.BELOW, R.id.quote_bilateral_column_upper_line);
            valueTextView.setLayoutParams(valueTextViewLayoutParams);
            root.addView(valueTextView);

            View bottomLine = new View(parent.getContext());
            bottomLine.setBackgroundColor(ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_gray31, null));
            RelativeLayout.LayoutParams bottomLineLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) CommonUtils.dpToPx(1));
            bottomLineLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            bottomLine.setLayoutParams(bottomLineLayoutParams);
            root.addView(bottomLine);

            // View type 999 is the leading strike price column
            if (999 == viewType) {
                // The strike cell gets the strike width and empty value text. Field cells get
                // COLUMN_WIDTH and the text 0.0, matching the widths the scroll math assumes.
                root.setLayoutParams(new ViewGroup.LayoutParams(STRIKE_PRICE_COLUMN_WIDTH, ViewGroup.LayoutParams.MATCH_PARENT));
                valueTextView.setText("");
                return new SpacerViewHolder(root);
            } else {
                root.setLayoutParams(new ViewGroup.LayoutParams(COLUMN_WIDTH, ViewGroup.LayoutParams.MATCH_PARENT));
                valueTextView.setText("0.0");
                return new TitleViewHolder(root, textView, bottomLine, bottomLineLayoutParams, upperLine, upperLineLayoutParams);
            }
        }

        /**
         * Distinct view types keep the strike spacer holder from being recycled into a field
         * position, where onBindViewHolder would not set its label.
         */
        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return 999;
            } else {
                return 0;
            }
        }

        @Override
        public int getItemCount() {
            return items.size() + 1;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof TitleViewHolder) {
                TitleViewHolder viewHolder = (TitleViewHolder) holder;
                // Position 1 shows the list's first field, since position 0 is the spacer.
                viewHolder.titleView.setText(items.get(position - 1).getLabel());
            }
        }

        private static class SpacerViewHolder extends RecyclerView.ViewHolder {
            SpacerViewHolder(View itemView) {
                super(itemView);
            }
        }

        private static class TitleViewHolder extends RecyclerView.ViewHolder {
            TextView titleView;

            /**
             * Only the title text view is kept; it is the one view this holder binds.
             */
            TitleViewHolder(@NonNull View itemView, TextView textView, View bottomLine, RelativeLayout.LayoutParams bottomLineLayoutParams, View upperLine, RelativeLayout.LayoutParams upperLineLayoutParams) {
                super(itemView);

                titleView = textView;
            }
        }
    }

    /**
     * A single row forming the third section: a 52 dp header whose text comes from a string
     * resource and is set once, when the view is created.
     */
    private static class AdditionTitleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            RelativeLayout addColumnLayout = new RelativeLayout(parent.getContext());
            RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    (int) CommonUtils.dpToPx(52)
            );
            layoutParams.leftMargin = (int) CommonUtils.dpToPx(33);
            addColumnLayout.setLayoutParams(layoutParams);

            TextView textView = new TextView(parent.getContext());
            textView.setGravity(Gravity.START | Gravity.BOTTOM);
            textView.setTextColor(ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_gray12, null));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, CommonUtils.dpToPx(14));
            textView.setPadding(0, 0, 0, (int) CommonUtils.dpToPx(8));
            textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) CommonUtils.dpToPx(52)));
            textView.setText(BaseApplication.getInstance().getString(R.string.quote_bilateral_column_setting_addition_column));
            addColumnLayout.addView(textView);


            return new RecyclerView.ViewHolder(addColumnLayout) {
            };
        }

        @Override
        public int getItemCount() {
            return 1;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        }
    }

    /**
     * Rows of fields not yet selected, each with an add button on the left. A tap reports the
     * row's position in this section to insertListener, which is the fragment's onItemInserted.
     */
    private static class OtherFieldAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private ArrayList<SymbolQuote.QuoteField> items;
        private BiConsumer<View, Integer> insertListener;

        public OtherFieldAdapter(ArrayList<SymbolQuote.QuoteField> symbolFieldList, BiConsumer<View, Integer> consumer) {
            items = symbolFieldList;
            this.insertListener = consumer;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            RelativeLayout rootLayout = new RelativeLayout(parent.getContext());
            RecyclerView.LayoutParams rootLayoutParams = new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    EDIT_ROW_HEIGHT
            );
            rootLayoutParams.leftMargin = (int) CommonUtils.dpToPx(15);
            rootLayoutParams.rightMargin = (int) CommonUtils.dpToPx(15);
            rootLayout.setLayoutParams(rootLayoutParams);

            // The tap target is the whole 43 dp square at the row's start, not only the 21 dp
            // image inside it.
            RelativeLayout rightAddLayout = new RelativeLayout(parent.getContext());
            rightAddLayout.setLayoutParams(new RelativeLayout.LayoutParams(EDIT_ROW_HEIGHT, EDIT_ROW_HEIGHT));
            rootLayout.addView(rightAddLayout);

            ShapeAppearanceModel rightAddShapeAppearance = ShapeAppearanceModel.builder()
                    .setTopLeftCorner(CornerFamily.ROUNDED, ACTION_IMAGE_ROUNDED)
                    .setTopRightCorner(CornerFamily.ROUNDED, ACTION_IMAGE_ROUNDED)
                    .setBottomLeftCorner(CornerFamily.ROUNDED, ACTION_IMAGE_ROUNDED)
                    .setBottomRightCorner(CornerFamily.ROUNDED, ACTION_IMAGE_ROUNDED)
                    .build();

            ShapeableImageView rightAddImage = new ShapeableImageView(parent.getContext());
            rightAddImage.setScaleType(ImageView.ScaleType.CENTER);
            rightAddImage.setBackgroundResource(R.color.ml_green10);
            rightAddImage.setImageResource(R.drawable.ic_round_add_16);
            rightAddImage.setShapeAppearanceModel(rightAddShapeAppearance);
            RelativeLayout.LayoutParams rightAddImageLayoutParams = new RelativeLayout.LayoutParams(ACTION_IMAGE_WIDTH_HEIGHT, ACTION_IMAGE_WIDTH_HEIGHT);
            rightAddImageLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            rightAddImageLayoutParams.leftMargin = (int) CommonUtils.dpToPx(18);
            rightAddImage.setLayoutParams(rightAddImageLayoutParams);
            rightAddLayout.addView(rightAddImage);

            TextView titleView = new TextView(parent.getContext());
            titleView.setGravity(Gravity.CENTER);
            titleView.setTextColor(Color.WHITE);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, CommonUtils.dpToPx(16));
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, EDIT_ROW_HEIGHT);
            layoutParams.leftMargin = EDIT_SYMBOL_FIELD_MARGIN;
            titleView.setLayoutParams(layoutParams);
            rootLayout.addView(titleView);

            return new OtherFieldViewHolder(rootLayout, titleView, rightAddLayout, insertListener);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof OtherFieldViewHolder) {
                OtherFieldViewHolder viewHolder = (OtherFieldViewHolder) holder;
                viewHolder.titleView.setText(items.get(position).getLabel());
                // Corners depend on the row's place, so the section reads as one rounded card. A
                // single row is rounded all round, the first only at the top, the last only at the
                // bottom, and middle rows not at all. That is why inserts and removals rebind the
                // rows next to the change.
                if (items.size() == 1) {
                    ViewCompat.setBackground(viewHolder.itemView, createRoundedBackground(true, true));
                } else if (position == 0) {
                    ViewCompat.setBackground(viewHolder.itemView, createRoundedBackground(true, false));
                } else if (position == items.size() - 1) {
                    ViewCompat.setBackground(viewHolder.itemView, createRoundedBackground(false, true));
                } else {
                    ViewCompat.setBackground(viewHolder.itemView, createRoundedBackground(false, false));
                }
            }
        }

        /**
         * GradientDrawable takes radii as x, y pairs for the top-left, top-right, bottom-right and
         * bottom-left corners, so top rounds the first two pairs and bottom the last two.
         */
        private Drawable createRoundedBackground(boolean top, boolean bottom) {
            final int strokeColor = Color.TRANSPARENT;
            final int fillColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_gray32, null);
            final int cornerRadius = (int) CommonUtils.dpToPx(10);

            GradientDrawable gradientDrawable = new GradientDrawable();

            if (top && bottom) {
                gradientDrawable.setCornerRadii(new float[]{
                        cornerRadius, cornerRadius,
                        cornerRadius, cornerRadius,
                        cornerRadius, cornerRadius,
                        cornerRadius, cornerRadius
                });
            } else if (top) {
                gradientDrawable.setCornerRadii(new float[]{
                        cornerRadius, cornerRadius,
                        cornerRadius, cornerRadius,
                        0, 0,
                        0, 0
                });
            } else if (bottom) {
                gradientDrawable.setCornerRadii(new float[]{
                        0, 0,
                        0, 0,
                        cornerRadius, cornerRadius,
                        cornerRadius, cornerRadius
                });
            } else {
                gradientDrawable.setCornerRadii(new float[]{
                        0, 0,
                        0, 0,
                        0, 0,
                        0, 0
                });
            }

            gradientDrawable.setStroke(0, strokeColor, 0, 0);

            gradientDrawable.setColor(fillColor);

            return gradientDrawable;
        }

        /**
         * Reports add taps with the holder's current position in this section.
         */
        private static class OtherFieldViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            TextView titleView;
            View actionView;
            private BiConsumer<View, Integer> clickListener;

            OtherFieldViewHolder(@NonNull View itemView, TextView textView, View addImageView, BiConsumer<View, Integer> clickListener) {
                super(itemView);

                titleView = textView;
                actionView = addImageView;
                this.clickListener = clickListener;

                actionView.setOnClickListener(this);
            }


            @Override
            public void onClick(View v) {
                if (this.clickListener != null) {
                    // getBindingAdapterPosition gives -1 (NO_POSITION) while the row's position is
                    // not known, such as just after it was removed, and such taps are ignored.
                    int position = getBindingAdapterPosition();
                    if (position >= 0) {
                        this.clickListener.accept(v, position);
                    }
                }
            }
        }

    }

    /**
     * Lets ItemTouchCallback move an item in whichever section adapter implements this interface,
     * without knowing the adapter's class; only SymbolFieldAdapter does.
     */
    interface OnItemMoveListener {

        void onItemMove2(int fromPosition, int toPosition);

    }

    /**
     * Rows of the selected fields: a remove button on the left, the label, and a drag handle on
     * the right. Removals go to removeListener and reorders to moveListener, which are the
     * fragment's onItemRemoved and onItemMove.
     */
    private static class SymbolFieldAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements OnItemMoveListener {

        private ItemTouchHelper touchHelper;
        private ArrayList<SymbolQuote.QuoteField> items;
        private BiConsumer<Integer, Integer> moveListener;
        private BiConsumer<View, Integer> removeListener;

        public SymbolFieldAdapter(ArrayList<SymbolQuote.QuoteField> symbolFieldList, ItemTouchHelper touchHelper, BiConsumer<Integer, Integer> moveBiConsumer, BiConsumer<View, Integer> removeBiConsumer) {
            this.touchHelper = touchHelper;
            this.items = symbolFieldList;
            this.moveListener = moveBiConsumer;
            this.removeListener = removeBiConsumer;
        }

        @NonNull
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            RelativeLayout rootLayout = new RelativeLayout(parent.getContext());
            RecyclerView.LayoutParams rootLayoutParams = new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    EDIT_ROW_HEIGHT
            );
            rootLayoutParams.leftMargin = (int) CommonUtils.dpToPx(15);
            rootLayoutParams.rightMargin = (int) CommonUtils.dpToPx(15);
            rootLayout.setLayoutParams(rootLayoutParams);

            RelativeLayout leftRemoveLayout = new RelativeLayout(parent.getContext());
            leftRemoveLayout.setLayoutParams(new RelativeLayout.LayoutParams(EDIT_ROW_HEIGHT, EDIT_ROW_HEIGHT));
            rootLayout.addView(leftRemoveLayout);

            ShapeAppearanceModel leftRemoveShapeAppearance = ShapeAppearanceModel.builder()
                    .setTopLeftCorner(CornerFamily.ROUNDED, ACTION_IMAGE_ROUNDED)
                    .setTopRightCorner(CornerFamily.ROUNDED, ACTION_IMAGE_ROUNDED)
                    .setBottomLeftCorner(CornerFamily.ROUNDED, ACTION_IMAGE_ROUNDED)
                    .setBottomRightCorner(CornerFamily.ROUNDED, ACTION_IMAGE_ROUNDED)
                    .build();

            ShapeableImageView leftRemoveImage = new ShapeableImageView(parent.getContext());
            leftRemoveImage.setScaleType(ImageView.ScaleType.CENTER);
            leftRemoveImage.setBackgroundResource(R.color.ml_red11);
            leftRemoveImage.setImageResource(R.drawable.ic_round_remove_16);
            leftRemoveImage.setShapeAppearanceModel(leftRemoveShapeAppearance);
            RelativeLayout.LayoutParams leftRemoveImageLayoutParams = new RelativeLayout.LayoutParams(ACTION_IMAGE_WIDTH_HEIGHT, ACTION_IMAGE_WIDTH_HEIGHT);
            leftRemoveImageLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            leftRemoveImageLayoutParams.leftMargin = (int) CommonUtils.dpToPx(18);
            leftRemoveImage.setLayoutParams(leftRemoveImageLayoutParams);
            leftRemoveLayout.addView(leftRemoveImage);

            TextView titleView = new TextView(parent.getContext());
            titleView.setGravity(Gravity.CENTER);
            titleView.setTextColor(Color.WHITE);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, CommonUtils.dpToPx(16));
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, EDIT_ROW_HEIGHT);
            layoutParams.leftMargin = EDIT_SYMBOL_FIELD_MARGIN;
            titleView.setLayoutParams(layoutParams);
            rootLayout.addView(titleView);

            RelativeLayout rightLayout = new RelativeLayout(parent.getContext());

            RelativeLayout.LayoutParams rightLayoutLayoutParams = new RelativeLayout.LayoutParams(EDIT_ROW_HEIGHT, EDIT_ROW_HEIGHT);
            rightLayoutLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            rightLayout.setPadding((int) CommonUtils.dpToPx(4), 0, (int) CommonUtils.dpToPx(18), 0);
            rightLayout.setLayoutParams(rightLayoutLayoutParams);
            rootLayout.addView(rightLayout);

            // Drag handle: three bars stacked around the centre one
            int ruleBelow = ViewCompat.generateViewId();

            View rightCenter = createDotView(parent.getContext());
            rightCenter.setId(ruleBelow);
            RelativeLayout.LayoutParams rightCenterLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) CommonUtils.dpToPx(1.4f));
            rightCenterLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            rightCenter.setLayoutParams(rightCenterLayoutParams);
            rightLayout.addView(rightCenter);

            View rightTop = createDotView(parent.getContext());
            RelativeLayout.LayoutParams rightTopLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) CommonUtils.dpToPx(1.4f));
            rightTopLayoutParams.addRule(RelativeLayout.ABOVE, ruleBelow);
            rightTopLayoutParams.bottomMargin = (int) CommonUtils.dpToPx(4);
            rightTop.setLayoutParams(rightTopLayoutParams);
            rightLayout.addView(rightTop);

            View rightBottom = createDotView(parent.getContext());
            RelativeLayout.LayoutParams rightBottomLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) CommonUtils.dpToPx(1.4f));
            rightBottomLayoutParams.addRule(RelativeLayout.BELOW, ruleBelow);
            rightBottomLayoutParams.topMargin = (int) CommonUtils.dpToPx(4);
            rightBottom.setLayoutParams(rightBottomLayoutParams);
            rightLayout.addView(rightBottom);

            SymbolFieldViewHolder viewHolder = new SymbolFieldViewHolder(rootLayout, titleView, leftRemoveLayout, removeListener);
            // The handle starts a drag through ItemTouchHelper as soon as the finger moves, since
            // long-press dragging is off. Returning true claims the whole gesture for this view.
            rightLayout.setOnTouchListener((v, event) -> {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN: {
                        long currentTimeMillis = System.currentTimeMillis();
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        touchHelper.startDrag(viewHolder);

                        break;
                    }
                }
                return true;
            });
            return viewHolder;
        }

        /**
         * Builds one bar of the drag handle: a grey view with 0.7 dp rounded corners, sized by the
         * caller.
         */
        private View createDotView(Context context) {
            float cornerSize = CommonUtils.dpToPx(0.7f);
            ShapeAppearanceModel shapeAppearanceModel = ShapeAppearanceModel.builder()
                    .setTopLeftCorner(CornerFamily.ROUNDED, cornerSize)
                    .setTopRightCorner(CornerFamily.ROUNDED, cornerSize)
                    .setBottomLeftCorner(CornerFamily.ROUNDED, cornerSize)
                    .setBottomRightCorner(CornerFamily.ROUNDED, cornerSize)
                    .build();

            ShapeableImageView dotView = new ShapeableImageView(context);
            dotView.setBackgroundResource(R.color.ml_gray12);
            dotView.setShapeAppearanceModel(shapeAppearanceModel);
            return dotView;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof SymbolFieldViewHolder) {
                SymbolFieldViewHolder viewHolder = (SymbolFieldViewHolder) holder;
                viewHolder.titleView.setText(items.get(position).getLabel());
                // The same placement-based corners as in OtherFieldAdapter, rebound after each
                // drag by onDragFinished.
                if (items.size() == 1) {
                    ViewCompat.setBackground(viewHolder.itemView, createRoundedBackground(true, true));
                } else if (position == 0) {
                    ViewCompat.setBackground(viewHolder.itemView, createRoundedBackground(true, false));
                } else if (position == items.size() - 1) {
                    ViewCompat.setBackground(viewHolder.itemView, createRoundedBackground(false, true));
                } else {
                    ViewCompat.setBackground(viewHolder.itemView, createRoundedBackground(false, false));
                }
            }
        }

        private Drawable createRoundedBackground(boolean top, boolean bottom) {
            final int strokeColor = Color.TRANSPARENT;
            final int fillColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_gray32, null);
            final int cornerRadius = (int) CommonUtils.dpToPx(10);

            GradientDrawable gradientDrawable = new GradientDrawable();

            if (top && bottom) {
                gradientDrawable.setCornerRadii(new float[]{
                        cornerRadius, cornerRadius,
                        cornerRadius, cornerRadius,
                        cornerRadius, cornerRadius,
                        cornerRadius, cornerRadius
                });
            } else if (top) {
                gradientDrawable.setCornerRadii(new float[]{
                        cornerRadius, cornerRadius,
                        cornerRadius, cornerRadius,
                        0, 0,
                        0, 0
                });
            } else if (bottom) {
                gradientDrawable.setCornerRadii(new float[]{
                        0, 0,
                        0, 0,
                        cornerRadius, cornerRadius,
                        cornerRadius, cornerRadius
                });
            } else {
                gradientDrawable.setCornerRadii(new float[]{
                        0, 0,
                        0, 0,
                        0, 0,
                        0, 0
                });
            }

            gradientDrawable.setStroke(0, strokeColor, 0, 0);
            gradientDrawable.setColor(fillColor);
            return gradientDrawable;
        }

        /**
         * Moves one field in the shared list, notifies this section, then reports the move to the
         * fragment so the title rows match. Removing first and inserting at toPosition works in
         * either direction: from 1 to 2 turns [A, B, C, D] into [A, C, B, D], and from 2 to 0
         * turns it into [C, A, B, D].
         */
        @Override
        public void onItemMove2(int fromPosition, int toPosition) {
            SymbolQuote.QuoteField fromQuoteField = items.get(fromPosition);
            items.remove(fromPosition);
            items.add(toPosition, fromQuoteField);
            notifyItemMoved(fromPosition, toPosition);
            if (this.moveListener != null) {
                this.moveListener.accept(fromPosition, toPosition);
            }
        }

        /**
         * Besides handling remove taps, this holder receives drag start and end through
         * DragStateListener.
         */
        private static class SymbolFieldViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, DragStateListener {
            TextView titleView;
            View actionView;
            private BiConsumer<View, Integer> clickListener;

            SymbolFieldViewHolder(@NonNull View itemView, TextView textView, View removeImageView, BiConsumer<View, Integer> clickListener) {
                super(itemView);

                titleView = textView;
                actionView = removeImageView;
                this.clickListener = clickListener;

                removeImageView.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                if (this.clickListener != null) {
                    int position = getBindingAdapterPosition();
                    if (position >= 0) {
                        this.clickListener.accept(v, position);
                    }
                }
            }

            @Override
            public void onDragStarted() {

            }

            @Override
            public void onDragFinished() {
                // After a drag, the whole section is rebound so every row's corners match its
                // final place. During the drag, only the source and target rows are rebound.
                getBindingAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Configures dragging for the edit list: vertical moves only in its linear layout, no swiping,
     * and no long-press start.
     */
    private static class ItemTouchCallback extends ItemTouchHelper.Callback {

        @Override
        public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            int flag = ItemTouchHelper.UP | ItemTouchHelper.DOWN;

            if (layoutManager instanceof GridLayoutManager) {
                flag = flag | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
            } else if (layoutManager instanceof StaggeredGridLayoutManager) {
                flag = flag | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
            }
            return ItemTouchHelper.Callback.makeMovementFlags(flag, 0);
        }

        @Override
        public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder source, @NonNull RecyclerView.ViewHolder target) {
            // ConcatAdapter gives each section its own view types, so a differing type means the
            // target is in another section. Refusing it keeps a selected row from landing among
            // the headers or the unselected fields.
            if (source.getItemViewType() != target.getItemViewType()) {
                return false;
            }
            RecyclerView.Adapter adapter = source.getBindingAdapter();
            if (adapter instanceof OnItemMoveListener) {
                OnItemMoveListener listener = (OnItemMoveListener) adapter;
                listener.onItemMove2(source.getBindingAdapterPosition(), target.getBindingAdapterPosition());
                adapter.notifyItemChanged(source.getBindingAdapterPosition());
                adapter.notifyItemChanged(target.getBindingAdapterPosition());
                // Returning true tells ItemTouchHelper the move was applied, so it keeps tracking
                // the dragged row at its new position.
                return true;
            }
            return true;
        }

        @Override
        public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {

        }

        @Override
        public boolean isLongPressDragEnabled() {
            return false;
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return false;
        }

        /**
         * With swiping off, any non-idle state is a drag, so the holder is told that a drag began.
         */
        @Override
        public void onSelectedChanged(@Nullable RecyclerView.ViewHolder viewHolder, int actionState) {
            if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
                if (viewHolder instanceof DragStateListener) {
                    ((DragStateListener) viewHolder).onDragStarted();
                }
            }
            super.onSelectedChanged(viewHolder, actionState);
        }

        @Override
        public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {

            // clearView runs when the drag ends, and the holder then rebinds its whole section.
            if (viewHolder instanceof DragStateListener) {
                ((DragStateListener) viewHolder).onDragFinished();
            }
            super.clearView(recyclerView, viewHolder);
        }
    }

    /**
     * Drag start and end notifications that ItemTouchCallback sends to holders implementing this
     * interface.
     */
    interface DragStateListener {
        void onDragStarted();

        void onDragFinished();
    }
}
