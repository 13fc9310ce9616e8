/*
 * Shows a full-screen dialog that lists touch-price products for a futures or option market, split
 * into an index page and a stock page inside a ViewPager2 that two tab views switch between.
 * Product data either arrives through the constructor or is requested in show(), with the popup
 * registered on the AjaxServiceManager event bus until the dialog is dismissed.
 * onGetTouchPriceProductUpdate picks one entry per page by prodType, puts an empty product list in
 * place of any missing entry, and installs a PageAdapter whose pages are vertical RecyclerViews
 * driven by ProductAdapter. Tapping a row hands the product id to the caller's consumer and closes
 * the dialog.
 */
package com.lorvino.popup;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.lorvino.ajax.manager.AjaxServiceManager;
import com.lorvino.common.CommonUtils;
import com.lorvino.common.dialog.TouchDismissDialog;
import com.lorvino.core.model.SymbolCache;
import com.lorvino.event.ajax.Event_GetTouchPriceProduct;
import com.lorvino.local.R;
import com.lorvino.mportal.BaseApplication;
import com.lorvino.mportal.DialogActivity.DialogButton;
import com.lorvino.pkt.mqtt.response.GetTouchPriceProductData;

import java.util.ArrayList;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Popup controller; the type parameter T is only passed through to the TouchDismissDialog it owns.
 */
public class TouchPricePopup<T> {
    private final TouchDismissDialog<T> dialog;
    private final SymbolCache.MarketType productType;
    private final View maskView;
    private final ProgressBar progressBar;
    /**
     * True starts on the index tab and page 0, false starts on the stock tab and page 1.
     */
    private final boolean showFirstTab;

    private final ViewPager2 viewPager;
    private final TextView indexTab;
    private final TextView stockTab;
    private final Consumer<String> onProductSelected;
    /**
     * Reply supplied up front; when non-null, show() uses it directly and the popup never
     * registers on the event bus or sends a request.
     */
    private final Event_GetTouchPriceProduct touchPriceData;

    /**
     * Builds and wires the views but loads no products; show() must be called afterwards to fill
     * the pages.
     */
    public TouchPricePopup(Context context, SymbolCache.MarketType productType, boolean showFirstTab, Consumer<String> onProductSelected, Event_GetTouchPriceProduct touchPriceData) {
        this.productType = productType;
        this.showFirstTab = showFirstTab;
        this.onProductSelected = onProductSelected;
        this.touchPriceData = touchPriceData;

        dialog = new TouchDismissDialog<>(context, R.style.Theme_AppCompat_Light_NoActionBar);

        FrameLayout layout = new FrameLayout(context);
        // Because a root is passed, inflate attaches the layout to it and returns the root
        // FrameLayout itself, so the lookups below search its children.
        View background = LayoutInflater.from(context).inflate(R.layout.popup_touch_price_product, layout);

        background.findViewById(R.id.popup_touch_price_product_back_mlimg).setOnClickListener(v -> {
            dismiss();
        });

        TextView titleTv = background.findViewById(R.id.popup_touch_price_product_title_tv);
        // Any market type other than Futures or Option keeps whatever title text the layout
        // already holds; the same applies to the tab labels in setupTabs.
        if (productType == SymbolCache.MarketType.Futures) {
            titleTv.setText(R.string.popup_touch_price_product_futures_title);
        } else if (productType == SymbolCache.MarketType.Option) {
            titleTv.setText(R.string.popup_touch_price_product_option_title);
        }

        viewPager = background.findViewById(R.id.popup_touch_price_product_viewPager2);
        // Swiping is disabled so the page can only change through the tab clicks, which keeps the
        // tabs' selected state in step with the visible page.
        viewPager.setUserInputEnabled(false);

        indexTab = background.findViewById(R.id.popup_touch_price_product_index_product_tv);
        stockTab = background.findViewById(R.id.popup_touch_price_product_stock_product_tv);
        // Must run after viewPager is assigned, because the tab click lambdas read that field when
        // they fire.
        setupTabs(productType, indexTab, stockTab, showFirstTab);

        // The mask and progress bar stay visible until a successful reply hides them in
        // onGetTouchPriceProductUpdate.
        maskView = background.findViewById(R.id.popup_touch_price_product_mask_v);
        progressBar = background.findViewById(R.id.popup_touch_price_product_progress_bar);

        dialog.showWithLayout(layout, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ), Gravity.CENTER);

        dialog.setOnDismissListener(lInterface -> {
            if (dialog.callback != null) {
            }
            // Unregisters only in the case where show() registered, that is when no preloaded data
            // was given.
            if (this.touchPriceData == null) {
                AjaxServiceManager ajaxServiceManager = BaseApplication.getInstance().getModule(AjaxServiceManager.class);
                ajaxServiceManager.getEventBus().unregister(this);
            }
        });
    }

    // region 產品點擊行為
    private void onProductClicked(String productKeyCode) {
        // A null consumer is allowed; the popup still closes.
        if (onProductSelected != null) {
            onProductSelected.accept(productKeyCode);
        }
        dismiss();
    }
    // endregion

    // region 建立 Tab 樣式

    /**
     * 建立 TextColors
     *
     * @param dflColor 預設顏色
     * @param stdColor 選取與按下 顏色
     * @return 顏色
     */
    private ColorStateList createTextColors(int dflColor, int stdColor) {
        // ColorStateList uses the first entry whose states all match, so the empty catch-all set
        // must stay last; a tab that is both selected and pressed matches the first row and gets
        // stdColor.
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_selected}, // selected
                new int[]{android.R.attr.state_pressed},
                new int[]{}
        };
        int[] colors = new int[]{
                stdColor,
                stdColor,
                dflColor
        };
        return new ColorStateList(states, colors);
    }

    /**
     * 建立 Tab 背景
     *
     * @param normalDrawable 預設背景
     * @param selectedDrawable 選取背景
     * @param pressedDrawable 按下背景
     *
     * @return 背景
     */
    private StateListDrawable createTabBackground(Drawable normalDrawable, Drawable selectedDrawable, Drawable pressedDrawable) {
        // As with the text colors, the first matching state wins, so the empty default state is
        // added last.
        StateListDrawable stateDrawable = new StateListDrawable();
        stateDrawable.addState(new int[]{android.R.attr.state_selected}, selectedDrawable);
        stateDrawable.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);
        stateDrawable.addState(new int[]{}, normalDrawable);

        return stateDrawable;
    }

    /**
     * The parameters shadow the fields of the same names, while the click lambdas still use the
     * viewPager field.
     */
    private void setupTabs(SymbolCache.MarketType productType, TextView indexTab, TextView stockTab, boolean showFirstTab) {
        if (productType == SymbolCache.MarketType.Futures) {
            indexTab.setText(R.string.popup_touch_price_product_futures_index_product_tab);
            stockTab.setText(R.string.popup_touch_price_product_futures_stock_product_tab);
        } else if (productType == SymbolCache.MarketType.Option) {
            indexTab.setText(R.string.popup_touch_price_product_option_index_product_tab);
            stockTab.setText(R.string.popup_touch_price_product_option_stock_product_tab);
        }

        applyTabBackground(indexTab);
        applyTabTextColor(indexTab);
        // Each click flips both tabs' selected flags and jumps to the page without animation;
        // index maps to page 0 and stock to page 1, matching the list order built in
        // onGetTouchPriceProductUpdate.
        indexTab.setOnClickListener(v -> {
            indexTab.setSelected(true);
            stockTab.setSelected(false);
            viewPager.setCurrentItem(0, false);
        });

        applyTabBackground(stockTab);
        applyTabTextColor(stockTab);
        stockTab.setOnClickListener(v -> {
            indexTab.setSelected(false);
            stockTab.setSelected(true);
            viewPager.setCurrentItem(1, false);
        });

        // Sets only the initial tab highlight; the pager has no adapter yet, so moving to page 1
        // for the stock tab happens after the adapter is set.
        if (showFirstTab) {
            indexTab.setSelected(true);
            stockTab.setSelected(false);
        } else {
            indexTab.setSelected(false);
            stockTab.setSelected(true);
        }
    }

    /**
     * Each tab gets its own new drawable set; the selected and pressed states use the same
     * top-to-bottom gradient, and the normal state is plain white.
     */
    private void applyTabBackground(View tab) {
        GradientDrawable normalDrawable = new GradientDrawable();
        // All eight radii are zero for square corners, and the zero-width stroke draws no border.
        normalDrawable.setCornerRadii(new float[]{0, 0, 0, 0, 0, 0, 0, 0});
        normalDrawable.setStroke(0, Color.TRANSPARENT, 0, 0);
        normalDrawable.setColor(Color.WHITE);

        GradientDrawable selectedDrawable = new GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            new int[]{
                    0xFF2F7DA3, // Top Gradient Color (first color)
                    0xFF15476A // Bottom Gradient Color (second color)
            }
        );
        selectedDrawable.setCornerRadii(new float[]{0, 0, 0, 0, 0, 0, 0, 0});
        selectedDrawable.setStroke(0, Color.TRANSPARENT, 0, 0);

        GradientDrawable pressedDrawable = new GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            new int[]{
                    0xFF2F7DA3, // Top Gradient Color (first color)
                    0xFF15476A // Bottom Gradient Color (second color)
            }
        );
        pressedDrawable.setCornerRadii(new float[]{0, 0, 0, 0, 0, 0, 0, 0});
        pressedDrawable.setStroke(0, Color.TRANSPARENT, 0, 0);

        StateListDrawable tabBackground = createTabBackground(normalDrawable, selectedDrawable, pressedDrawable);
        ViewCompat.setBackground(tab, tabBackground);
    }

    private void applyTabTextColor(TextView tab) {
        // Black text on the white normal background, white text when the tab is selected or
        // pressed and shows the gradient.
        ColorStateList tabTextColors = createTextColors(
            Color.BLACK, // DFL text color
            ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), android.R.color.white, null) // STD text color
        );

        tab.setTextColor(tabTextColors);
    }
    // endregion

    public void dismiss() {
        // Safe to call repeatedly; it only dismisses a dialog that is currently showing.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    public void show() {
        // Does nothing while already showing, so a second call cannot register twice or send a
        // duplicate request.
        if (dialog != null && !dialog.isShowing()) {
            dialog.show();
            // 如果已有取回的資料，則直接使用
            if (touchPriceData != null) {
                onGetTouchPriceProductUpdate(touchPriceData);
            } else {
                // 沒有則向後端請求資料
                AjaxServiceManager ajaxServiceManager = BaseApplication.getInstance().getModule(AjaxServiceManager.class);
                // Registration comes before the request so the reply event cannot arrive while
                // nobody is subscribed.
                ajaxServiceManager.getEventBus().register(this);

                ajaxServiceManager.getFuturesQuoteApi().getTouchProduct();
            }
        }
    }

    /**
     * Runs on the main thread because it changes views; show() also calls it directly with
     * preloaded data, which assumes show() runs on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetTouchPriceProductUpdate(Event_GetTouchPriceProduct touchPriceData) {
        // An empty or null error message is treated as success.
        if (TextUtils.isEmpty(touchPriceData.m_ErrMsg)) {
            if (touchPriceData.m_DataList != null) {
                if (touchPriceData.m_DataList.size() > 0) {
                    // 將指數與股票資料分出來
                    GetTouchPriceProductData indexData = null;
                    GetTouchPriceProductData stockData = null;
                    // If several entries share a prodType, the last one wins. For Futures, "0"
                    // fills the index page and "2" the stock page; for Option, "1" and "3" do; any
                    // other prodType, or any other market type, is ignored.
                    for (GetTouchPriceProductData data : touchPriceData.m_DataList) {
                        if (productType == SymbolCache.MarketType.Futures) {
                            if ("0".equals(data.prodType)) {
                                indexData = data;
                            } else if ("2".equals(data.prodType)) {
                                stockData = data;
                            }
                        } else if (productType == SymbolCache.MarketType.Option) {
                            if ("1".equals(data.prodType)) {
                                indexData = data;
                            } else if ("3".equals(data.prodType)) {
                                stockData = data;
                            }
                        }
                    }

                    // The list always ends up with exactly two entries, index at position 0 and
                    // stock at position 1. A missing entry, or one with null prods, is replaced by
                    // an entry with an empty list, so both pages exist and ProductAdapter never
                    // gets a null list.
                    ArrayList<GetTouchPriceProductData> list = new ArrayList<>();
                    if (indexData != null && indexData.prods != null) {
                        list.add(indexData);
                    } else {
                        GetTouchPriceProductData data = new GetTouchPriceProductData();
                        data.prods = new ArrayList<>();
                        list.add(data);
                    }

                    if (stockData != null && stockData.prods != null) {
                        list.add(stockData);
                    } else {
                        GetTouchPriceProductData data = new GetTouchPriceProductData();
                        data.prods = new ArrayList<>();
                        list.add(data);
                    }

                    // A fresh adapter is set on every successful reply, which replaces both pages.
                    viewPager.setAdapter(new PageAdapter(list, this::onProductClicked));

                    // The pager starts at page 0 after a new adapter is set, so only the
                    // stock-first case needs moving.
                    if (!showFirstTab) {
                        viewPager.setCurrentItem(1, false);
                    }
                }
            }

            // Reached on every successful reply, including a null or empty data list, in which
            // case the pager keeps no pages.
            maskView.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);

        } else {
            // On error the mask and progress bar stay up; a message dialog on the current activity
            // shows the error, and its OK button dismisses this popup.
            ArrayList<DialogButton> dialogButtons = new ArrayList<>();
            dialogButtons.add(new DialogButton(BaseApplication.getInstance().getString(R.string.sys_ok), "0", this::dismiss));
            BaseApplication.getInstance().getCurrentActivity().showDialogWithGravity(BaseApplication.getInstance().getString(R.string.sys_msg), touchPriceData.m_ErrMsg, dialogButtons, Gravity.LEFT);
        }
    }

    /**
     * One page per entry in pages, each page a vertical RecyclerView of that entry's products.
     */
    static class PageAdapter extends RecyclerView.Adapter<PageAdapter.PageViewHolder> {
        private Consumer<String> callback;
        private ArrayList<GetTouchPriceProductData> pages;
        /**
         * Shared by both inner lists so row views can be reused between the index and stock pages.
         */
        private RecyclerView.RecycledViewPool recycledPool;

        PageAdapter(ArrayList<GetTouchPriceProductData> pages, Consumer<String> callback) {
            this.callback = callback;
            this.pages = pages;

            this.recycledPool = new RecyclerView.RecycledViewPool();
        }

        @Override
        public PageAdapter.PageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView recyclerView = new RecyclerView(parent.getContext()) {
                @Override
                public String toString() {
                    boolean hasProductAdapter = getAdapter() instanceof ProductAdapter;
                    String content = "ProductList = ";
                    return content;
                }
            };
            recyclerView.setRecycledViewPool(recycledPool);
            // No item animator, so notifyDataSetChanged in onBindViewHolder redraws rows without
            // change animations.
            recyclerView.setItemAnimator(null);
            recyclerView.setAnimation(null);
            recyclerView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            ));
            recyclerView.setLayoutManager(new LinearLayoutManager(
                    parent.getContext(),
                    LinearLayoutManager.VERTICAL,
                    false
            ));
            recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
            // The list's size does not depend on its contents, so adapter changes skip
            // re-measuring it.
            recyclerView.setHasFixedSize(true);

            return new PageViewHolder(recyclerView);
        }

        @Override
        public void onBindViewHolder(PageAdapter.PageViewHolder holder, int position) {
            // Rebinding a recycled page keeps its ProductAdapter and swaps in the new list; only a
            // page that has no ProductAdapter yet gets a new one.
            GetTouchPriceProductData data = pages.get(position);

            RecyclerView.Adapter adapter = holder.recyclerView.getAdapter();
            if (adapter instanceof ProductAdapter) {
                ProductAdapter productAdapter = (ProductAdapter) adapter;
                ArrayList<GetTouchPriceProductData.Product> oldList = productAdapter.getProducts();
                ArrayList<GetTouchPriceProductData.Product> newList = data.prods;
                // A reference comparison: the same list object is not refreshed, while a different
                // list object with equal contents still triggers a full refresh.
                if (oldList != newList) {
                    productAdapter.setProducts(newList);
                    adapter.notifyDataSetChanged();
                }
            } else {
                ProductAdapter productAdapter = new ProductAdapter(data.prods, callback);
                holder.recyclerView.setAdapter(productAdapter);
            }
        }

        @Override
        public int getItemCount() {
            return pages.size();
        }

        static class PageViewHolder extends RecyclerView.ViewHolder {
            RecyclerView recyclerView;

            PageViewHolder(View itemView) {
                super(itemView);
                // The cast holds because onCreateViewHolder always passes a RecyclerView as the
                // item view.
                recyclerView = (RecyclerView) itemView;
            }
        }
    }

    /**
     * Builds the product rows and turns a row click into the product id passed to onItemClick.
     */
    private static class ProductAdapter extends RecyclerView.Adapter<ProductAdapter.ProductViewHolder> {
        private Consumer<String> onItemClick;
        ArrayList<GetTouchPriceProductData.Product> products;

        public ProductAdapter(ArrayList<GetTouchPriceProductData.Product> products, Consumer<String> onItemClick) {
            this.onItemClick = onItemClick;
            this.products = products;
        }

        public ArrayList<GetTouchPriceProductData.Product> getProducts() {
            return products;
        }

        public void setProducts(ArrayList<GetTouchPriceProductData.Product> products) {
            this.products = products;
        }

        private void onItemClicked(View view, int position) {
            if (onItemClick != null) {
                // A null product or a null prodId is skipped, so the consumer only receives
                // non-null ids.
                GetTouchPriceProductData.Product product = products.get(position);
                if (product != null && product.prodId != null) {
                    onItemClick.accept(product.prodId);
                }
            }
        }

        /**
         * Builds new drawables on every call, and so on every bind. Fill and 1px stroke use the
         * same color in each state, so the stroke blends into the fill; pressed and focused both
         * use the row_pressed color.
         */
        private StateListDrawable evenRowBackground() {
            int evenFillColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.popup_touch_price_product_even_row, null);
            int evenPressedFillColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.popup_touch_price_product_row_pressed, null);
            int evenFocusedFillColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.popup_touch_price_product_row_pressed, null);
            int evenStrokeColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.popup_touch_price_product_even_row, null);
            int evenPressedStrokeColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.popup_touch_price_product_row_pressed, null);
            int evenFocusedStrokeColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.popup_touch_price_product_row_pressed, null);

            GradientDrawable evenNormalBackgroundShape = new GradientDrawable();
            evenNormalBackgroundShape.setCornerRadii(new float[]{0, 0, 0, 0, 0, 0, 0, 0});
            evenNormalBackgroundShape.setStroke(1, evenStrokeColor, 0, 0);
            evenNormalBackgroundShape.setColor(evenFillColor);

            GradientDrawable evenPressedBackgroundShape = new GradientDrawable();
            evenPressedBackgroundShape.setCornerRadii(new float[]{0, 0, 0, 0, 0, 0, 0, 0});
            evenPressedBackgroundShape.setStroke(1, evenPressedStrokeColor, 0, 0);
            evenPressedBackgroundShape.setColor(evenPressedFillColor);

            GradientDrawable evenFocusedBackgroundShape = new GradientDrawable();
            evenFocusedBackgroundShape.setCornerRadii(new float[]{0, 0, 0, 0, 0, 0, 0, 0});
            evenFocusedBackgroundShape.setStroke(1, evenFocusedStrokeColor, 0, 0);
            evenFocusedBackgroundShape.setColor(evenFocusedFillColor);

            return createRowBackground(
                evenNormalBackgroundShape,
                evenPressedBackgroundShape,
                evenFocusedBackgroundShape
            );
        }

        /**
         * Same structure as evenRowBackground, with the odd-row color for the normal fill and
         * stroke.
         */
        private StateListDrawable oddRowBackground() {
            int oddFillColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.popup_touch_price_product_odd_row, null);
            int oddPressedFillColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.popup_touch_price_product_row_pressed, null);
            int oddFocusedFillColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.popup_touch_price_product_row_pressed, null);
            int oddStrokeColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.popup_touch_price_product_odd_row, null);
            int oddPressedStrokeColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.popup_touch_price_product_row_pressed, null);
            int oddFocusedStrokeColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.popup_touch_price_product_row_pressed, null);

            GradientDrawable oddNormalBackgroundShape = new GradientDrawable();
            oddNormalBackgroundShape.setCornerRadii(new float[]{0, 0, 0, 0, 0, 0, 0, 0});
            oddNormalBackgroundShape.setStroke(1, oddStrokeColor, 0, 0);
            oddNormalBackgroundShape.setColor(oddFillColor);

            GradientDrawable oddPressedBackgroundShape = new GradientDrawable();
            oddPressedBackgroundShape.setCornerRadii(new float[]{0, 0, 0, 0, 0, 0, 0, 0});
            oddPressedBackgroundShape.setStroke(1, oddPressedStrokeColor, 0, 0);
            oddPressedBackgroundShape.setColor(oddPressedFillColor);

            GradientDrawable oddFocusedBackgroundShape = new GradientDrawable();
            oddFocusedBackgroundShape.setCornerRadii(new float[]{0, 0, 0, 0, 0, 0, 0, 0});
            oddFocusedBackgroundShape.setStroke(1, oddFocusedStrokeColor, 0, 0);
            oddFocusedBackgroundShape.setColor(oddFocusedFillColor);

            return createRowBackground(
                oddNormalBackgroundShape,
                oddPressedBackgroundShape,
                oddFocusedBackgroundShape
            );
        }

        /**
         * First match wins: pressed and enabled comes before focused so a press shows over focus,
         * and enabled alone comes before focused alone, so a focused but disabled row reaches the
         * fourth entry. A row that matches none of the listed states falls to the empty catch-all.
         */
        StateListDrawable createRowBackground(Drawable normalDrawable, Drawable pressedDrawable, Drawable focusedDrawable) {
            StateListDrawable stateDrawable = new StateListDrawable();
            stateDrawable.addState(new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled}, pressedDrawable);
            stateDrawable.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_focused}, focusedDrawable);
            stateDrawable.addState(new int[]{android.R.attr.state_enabled}, normalDrawable);
            stateDrawable.addState(new int[]{android.R.attr.state_focused}, focusedDrawable);
            stateDrawable.addState(new int[]{android.R.attr.state_window_focused}, normalDrawable);
            stateDrawable.addState(new int[]{}, normalDrawable);

            return stateDrawable;
        }

        @Override
        public ProductAdapter.ProductViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each row is 45dp tall, with a 1dp divider pinned to the bottom and the name text
            // filling the space above it.
            RelativeLayout row = new RelativeLayout(parent.getContext());
            row.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                (int) CommonUtils.dpToPx(45)
            ));

            // 觸價報價底下的分隔線
            View underLine = new View(parent.getContext());
            // The id lets the name view's ABOVE rule refer to the divider.
            underLine.setId(R.id.quote_bilateral_column_under_line);
            underLine.setBackgroundColor(ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.popup_touch_price_product_divider_line, null));
            underLine.setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (int) CommonUtils.dpToPx(1)
            ));
            ((RelativeLayout.LayoutParams) underLine.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            row.addView(underLine);

            // 產品名稱
            AppCompatTextView productName = new AppCompatTextView(parent.getContext());
            productName.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            // The size is given in pixels from a dp conversion, so it does not follow the system
            // font scale as an sp size would.
            productName.setTextSize(TypedValue.COMPLEX_UNIT_PX, CommonUtils.dpToPx(15));
            productName.setPadding((int) CommonUtils.dpToPx(18), 0, 0, 0);
            productName.setTextColor(Color.WHITE);
            productName.setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            ));
            ((RelativeLayout.LayoutParams) productName.getLayoutParams()).addRule(RelativeLayout.ABOVE, R.id.quote_bilateral_column_under_line);
            row.addView(productName);

            // The holder calls back into onItemClicked with the row's current position.
            return new ProductViewHolder(row, productName, this::onItemClicked);
        }

        @Override
        public void onBindViewHolder(ProductAdapter.ProductViewHolder holder, int position) {
            GetTouchPriceProductData.Product product = products.get(position);

            // Shows the name then the id separated by a space; for example a product with name A
            // and id B reads "A B", and a null field is printed as "null".
            holder.nameText.setText(String.format("%s %s", product.prodName, product.prodId));

            // The background goes on the name view, not the whole row. Even positions 0, 2, 4 get
            // oddRowBackground and odd positions get evenRowBackground.
            if (position % 2 == 0) {
                ViewCompat.setBackground(holder.nameText, oddRowBackground());
            } else {
                ViewCompat.setBackground(holder.nameText, evenRowBackground());
            }
        }

        @Override
        public int getItemCount() {
            return products.size();
        }

        /**
         * Listens on the whole row view, not only on the name text.
         */
        static class ProductViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            BiConsumer<View, Integer> clickListener;
            AppCompatTextView nameText;

            public ProductViewHolder(View itemView, AppCompatTextView nameText, BiConsumer<View, Integer> clickListener) {
                super(itemView);
                this.clickListener = clickListener;
                this.nameText = nameText;

                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    // The position is read at click time, so it reflects the row's current place
                    // in the list rather than the place it had when it was bound.
                    clickListener.accept(v, getBindingAdapterPosition());
                }
            }
        }
    }
}
