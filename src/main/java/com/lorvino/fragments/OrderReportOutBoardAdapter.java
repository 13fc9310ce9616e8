/*
 * Lays out one report row as a horizontal list of cells, one per ReportColumn in items, with the
 * row's data object kept in extra and handed to every cell. getItemViewType returns the column's
 * ordinal, and onCreateViewHolder maps it back through columns to choose the layout and width. The
 * three price columns get a PriceColumnViewHolder with an integer text and an optional fraction.
 * Every other column gets an InfoColumnViewHolder. In bind, each holder checks which of three
 * response types extra is and reads the cell text through the matching ReportColumn getter. A
 * click forwards the holder's remembered item and column to the shared OnColumnClickListener.
 */
package com.lorvino.fragments;

import android.content.Context;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvino.fragments.QueryOrderReportOutBoardFragment.ReportColumn;
import com.lorvino.local.R;
import com.lorvino.mportal.BaseApplication;
import com.lorvino.pkt.mqtt.response.OutBoardGetDealRecordsData;
import com.lorvino.pkt.mqtt.response.OutBoardGetOrdersData;
import com.lorvino.pkt.mqtt.response.OutBoardGetWorkingOrdersData;
import com.lorvino.core.order.OrderForm;

import java.util.List;

class OrderReportOutBoardAdapter extends RecyclerView.Adapter<OrderReportOutBoardAdapter.ColumnViewHolder> {
    /**
     * Columns to show, in display order; an adapter position indexes straight into this list.
     */
    private List<ReportColumn> items;
    private OnColumnClickListener listener;
    /**
     * The row's data object, passed unchanged to every cell's bind; anything other than the three
     * response types renders as blank cells.
     */
    private Object extra;
    /**
     * Lookup from ordinal to column, so a view type from getItemViewType can be turned back into
     * its ReportColumn.
     */
    private ReportColumn[] columns = ReportColumn.values();

    private OnColumnClickListener getListener() {
        return listener;
    }

    public Object getExtra() {
        return extra;
    }

    public void setExtra(Object obj) {
        extra = obj;
    }

    public void setListener(OnColumnClickListener listener) {
        this.listener = listener;
    }

    /**
     * The list is stored by reference, so later changes to it show up on the next bind or count.
     */
    OrderReportOutBoardAdapter(List<ReportColumn> items, Object obj, boolean isBuy) {
        this.items = items;
        this.extra = obj;
    }

    @Override
    public ColumnViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();

        // viewType is a column ordinal, so this recovers the column and its width without a lookup
        // by position.
        ReportColumn column = columns[viewType];
        ColumnViewHolder holder = null;
        View view = null;
        // ORDER_PRICE, STOP_PRICE and DEAL_PRICE share the price layout; all remaining columns
        // share the single-text layout.
        switch (column) {
            case ORDER_PRICE:
            case STOP_PRICE:
            case DEAL_PRICE:
                view = LayoutInflater.from(context).inflate(R.layout.fragment_query_order_report_out_board_price_column, parent, false);
                // Width is fixed per column and height fills the row, so cells line up with the
                // header cells that TitleColumnAdapter sizes the same way.
                view.setLayoutParams(new ViewGroup.LayoutParams(column.width, ViewGroup.LayoutParams.MATCH_PARENT));
                holder = new PriceColumnViewHolder(view);
                break;
            default:
                view = LayoutInflater.from(context).inflate(R.layout.fragment_query_order_report_out_board_info_column, parent, false);
                view.setLayoutParams(new ViewGroup.LayoutParams(column.width, ViewGroup.LayoutParams.MATCH_PARENT));
                holder = new InfoColumnViewHolder(view);
                break;
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(ColumnViewHolder holder, int position) {
        ReportColumn this_column = items.get(position);
        // The same extra object goes to every position; only the column decides which field the
        // cell shows.
        holder.bind(this_column, getExtra(), getListener());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Using the ordinal as the view type means a recycled holder is only reused for the same
        // column, so the width set at creation stays correct.
        return items.get(position).ordinal();
    }

    static abstract class ColumnViewHolder extends RecyclerView.ViewHolder {
        public ColumnViewHolder(View itemView) {
            super(itemView);
        }

        public abstract void bind(ReportColumn column, Object item, OnColumnClickListener listener);

    }

    /**
     * Holds the bound column, item and listener so onClick can report them after binding.
     */
    static class PriceColumnViewHolder extends ColumnViewHolder implements View.OnClickListener {
        ReportColumn column;
        Object item;
        TextView integerText;
        TextView denominatorText;
        TextView numeratorText;
        Group fractionGroup;
        OnColumnClickListener clickListener;

        PriceColumnViewHolder(View itemView) {
            super(itemView);
            integerText = itemView.findViewById(R.id.query_order_report_out_board_price_column_integer_tv);
            denominatorText = itemView.findViewById(R.id.query_order_report_out_board_price_column_denominator_tv);
            numeratorText = itemView.findViewById(R.id.query_order_report_out_board_price_column_numerator_tv);
            fractionGroup = itemView.findViewById(R.id.query_order_report_out_board_price_column_fraction_group);
            itemView.setOnClickListener(this);
        }

        /**
         * An empty or "0" denominator hides the fraction and centres the integer; otherwise the
         * fraction is shown and the integer is aligned to the end so it sits beside it. For
         * example, numerator "3" and denominator "8" show both, while denominator "0" shows the
         * integer alone.
         */
        private void setFraction(String numerator, String denominator) {
            if (TextUtils.isEmpty(denominator) || "0".equals(denominator)) {
                fractionGroup.setVisibility(View.GONE);
                integerText.setGravity(Gravity.CENTER);
                denominatorText.setText(null);
                numeratorText.setText(null);
            } else {
                fractionGroup.setVisibility(View.VISIBLE);
                integerText.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
                denominatorText.setText(denominator);
                numeratorText.setText(numerator);
            }
        }

        /**
         * LIMIT and STOP_LIMIT show the price with its fraction, and MARKET and STOP_MARKET show
         * MARKET's display name in place of a price. Any other type, including null from a failed
         * decode, blanks the cell.
         */
        private void bindLimitPrice(OrderForm.OrderType orderType, String price, String numerator, String denominator) {
            if (orderType == OrderForm.OrderType.STOP_LIMIT || orderType == OrderForm.OrderType.LIMIT) {
                integerText.setText(price);
                setFraction(numerator, denominator);
            } else if (orderType == OrderForm.OrderType.STOP_MARKET || orderType == OrderForm.OrderType.MARKET) {
                // Texts and gravity are reset explicitly because a recycled holder may still show
                // a previous row's fraction.
                fractionGroup.setVisibility(View.GONE);
                denominatorText.setText(null);
                numeratorText.setText(null);
                integerText.setGravity(Gravity.CENTER);
                integerText.setText(OrderForm.OrderType.MARKET.getDisplayName());
            } else {
                fractionGroup.setVisibility(View.GONE);
                denominatorText.setText(null);
                numeratorText.setText(null);
                integerText.setText(null);
            }
        }

        /**
         * Only STOP_LIMIT and STOP_MARKET carry a stop price; every other order type leaves this
         * cell blank.
         */
        private void bindStopPrice(OrderForm.OrderType orderType, String price, String numerator, String denominator) {
            if (orderType == OrderForm.OrderType.STOP_LIMIT || orderType == OrderForm.OrderType.STOP_MARKET) {
                integerText.setText(price);
                setFraction(numerator, denominator);
            } else {
                fractionGroup.setVisibility(View.GONE);
                denominatorText.setText(null);
                numeratorText.setText(null);
                integerText.setText(null);
            }
        }

        @Override
        public void bind(ReportColumn column, Object item, OnColumnClickListener listener) {
            // Fields are stored before the null check, so a null column makes later clicks do
            // nothing while the views keep their old content.
            this.item = item;
            this.clickListener = listener;
            this.column = column;

            if (column == null) return;

            // For deal records the integer text is the column's own value for every price column,
            // and only DEAL_PRICE also reads its numerator and denominator columns.
            if (item instanceof OutBoardGetDealRecordsData) {
                OutBoardGetDealRecordsData data = ((OutBoardGetDealRecordsData) item);
                integerText.setText(column.getDealRecordValue(data));
                if (column == ReportColumn.DEAL_PRICE) {
                    setFraction(ReportColumn.DEAL_PRICE_NUMERATOR.getDealRecordValue(data), ReportColumn.DEAL_DENOMINATOR.getDealRecordValue(data));
                } else {
                    fractionGroup.setVisibility(View.GONE);
                }
            } else if (item instanceof OutBoardGetWorkingOrdersData) {
                OutBoardGetWorkingOrdersData data = ((OutBoardGetWorkingOrdersData) item);
                // The order type is decoded from the ORDER_TYPE column value, and it decides
                // whether the price text appears at all.
                if (column == ReportColumn.ORDER_PRICE) {
                    bindLimitPrice(OrderForm.OrderType.fromCodeThree(ReportColumn.ORDER_TYPE.getWorkingOrderValue(data)),
                            column.getWorkingOrderValue(data),
                            ReportColumn.PRICE_NUMERATOR.getWorkingOrderValue(data),
                            ReportColumn.DENOMINATOR.getWorkingOrderValue(data));
                } else if (column == ReportColumn.STOP_PRICE) {
                    bindStopPrice(OrderForm.OrderType.fromCodeThree(ReportColumn.ORDER_TYPE.getWorkingOrderValue(data)),
                            column.getWorkingOrderValue(data),
                            ReportColumn.STOP_PRICE_NUMERATOR.getWorkingOrderValue(data),
                            ReportColumn.STOP_DENOMINATOR.getWorkingOrderValue(data));

                } else {
                    // Price columns other than order and stop price have no value for working
                    // orders, so the cell is cleared.
                    fractionGroup.setVisibility(View.GONE);
                    denominatorText.setText(null);
                    numeratorText.setText(null);
                    integerText.setText(null);
                }
            } else if (item instanceof OutBoardGetOrdersData) {
                OutBoardGetOrdersData data = ((OutBoardGetOrdersData) item);
                // Same decoding as for working orders, but read through the getOrderValue getters.
                if (column == ReportColumn.ORDER_PRICE) {
                    bindLimitPrice(OrderForm.OrderType.fromCodeThree(ReportColumn.ORDER_TYPE.getOrderValue(data)),
                            column.getOrderValue(data),
                            ReportColumn.PRICE_NUMERATOR.getOrderValue(data),
                            ReportColumn.DENOMINATOR.getOrderValue(data));
                } else if (column == ReportColumn.STOP_PRICE) {
                    bindStopPrice(OrderForm.OrderType.fromCodeThree(ReportColumn.ORDER_TYPE.getOrderValue(data)),
                            column.getOrderValue(data),
                            ReportColumn.STOP_PRICE_NUMERATOR.getOrderValue(data),
                            ReportColumn.STOP_DENOMINATOR.getOrderValue(data));

                } else {
                    fractionGroup.setVisibility(View.GONE);
                    denominatorText.setText(null);
                    numeratorText.setText(null);
                    integerText.setText(null);
                }
            } else {
                // A null or unrecognised item clears every part of the cell.
                fractionGroup.setVisibility(View.GONE);
                denominatorText.setText(null);
                numeratorText.setText(null);
                integerText.setText(null);
            }
        }

        @Override
        public void onClick(View v) {
            OnColumnClickListener listener = this.clickListener;
            ReportColumn column = this.column;
            Object item = this.item;
            // A tap before any bind, or after a bind with a null column or item, is dropped.
            if (listener == null || column == null || item == null) {
                return;
            }

            // The last argument is the holder's view type, which is the column ordinal and not the
            // adapter position.
            listener.onColumnClick(v, item, column, getItemViewType());
        }
    }

    /**
     * Single-text cell that turns coded values such as side, strategy, order type and day-trading
     * flag into display text.
     */
    static class InfoColumnViewHolder extends ColumnViewHolder implements View.OnClickListener {
        ReportColumn column;
        Object item;
        TextView textView;
        OnColumnClickListener clickListener;

        InfoColumnViewHolder(View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.query_order_report_out_board_info_column_tv);
            itemView.setOnClickListener(this);
        }

        /**
         * BUY and SELL get a vertical gradient that fades to red or green at the bottom. Any other
         * side, including null, removes the background so a recycled cell does not keep an old
         * colour.
         */
        private void applyBuySellBackground(OrderForm.OrderSide type) {
            if (type == OrderForm.OrderSide.BUY) {
                ShapeDrawable.ShaderFactory mShaderFactory = new ShapeDrawable.ShaderFactory() {
                    @Override
                    public Shader resize(int width, int height) {
                        // The shader factory is called with the drawable's real size, so the
                        // gradient always spans the full cell height. The stops keep opaque black
                        // down to 60% of the height, then blend into the side colour at the bottom
                        // edge.
                        return new LinearGradient(
                                0, 0, 0, height,
                                new int[] { 0xFF000000, 0xFF000000, ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_red10, null) },
                                new float[] { 0, 0.6f, 1f }, Shader.TileMode.CLAMP);
                    }
                };
                PaintDrawable paint = new PaintDrawable();
                paint.setShape(new RectShape());
                paint.setShaderFactory(mShaderFactory);
                ViewCompat.setBackground(textView, paint);
            } else if (type == OrderForm.OrderSide.SELL) {
                ShapeDrawable.ShaderFactory mShaderFactory = new ShapeDrawable.ShaderFactory() {
                    @Override
                    public Shader resize(int width, int height) {
                        return new LinearGradient(
                                0, 0, 0, height,
                                new int[] { 0xFF000000, 0xFF000000, ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_green9, null) },
                                new float[] { 0, 0.6f, 1f }, Shader.TileMode.CLAMP);
                    }
                };
                // Same drawable setup as the buy branch; only the end colour differs.
                PaintDrawable paint = new PaintDrawable();
                paint.setShape(new RectShape());
                paint.setShaderFactory(mShaderFactory);
                ViewCompat.setBackground(textView, paint);
            } else {
                ViewCompat.setBackground(textView, null);
            }
        }

        @Override
        public void bind(ReportColumn column, Object item, OnColumnClickListener listener) {
            this.item = item;
            this.clickListener = listener;
            this.column = column;

            // Fields are stored before this check, so a null column leaves the old text but
            // disables clicks.
            if (column == null) return;

            if (item instanceof OutBoardGetDealRecordsData) {
                // For deal records, BUY_SELL, ORDER_STRATEGY and DAY_TRADING are decoded. A code
                // that decodes to null stays as raw text, and other columns show their value as
                // is.
                String value = column.getDealRecordValue((OutBoardGetDealRecordsData) item);
                if (column == ReportColumn.BUY_SELL) {
                    OrderForm.OrderSide side = OrderForm.OrderSide.fromCode(value);
                    if (side != null) value = side.getDisplayName();
                    // Only BUY_SELL cells set a background, and because holders are reused per
                    // column this holder is only ever rebound as BUY_SELL, which always sets or
                    // clears it.
                    applyBuySellBackground(side);
                } else if (column == ReportColumn.ORDER_STRATEGY) {
                    OrderForm.OrderStrategy strategy = OrderForm.OrderStrategy.fromCode(value);
                    if (strategy != null) value = strategy.getDisplayName();
                } else if (column == ReportColumn.DAY_TRADING) {
                    // A recognised yes or no flag becomes the localised yes or no string; any
                    // other value is shown unchanged.
                    OrderForm.DayTradingFlag flag = OrderForm.DayTradingFlag.fromYesNo(value);
                    if (flag == OrderForm.DayTradingFlag.DAY_TRADING) {
                        value = BaseApplication.getInstance().getString(R.string.sys_yes);
                    } else if (flag == OrderForm.DayTradingFlag.NOT_DAY_TRADING) {
                        value = BaseApplication.getInstance().getString(R.string.sys_no);
                    }
                }
                textView.setText(value);
            } else if (item instanceof OutBoardGetWorkingOrdersData) {
                // Working orders decode BUY_SELL and DAY_TRADING only; strategy is not translated
                // here.
                String value = column.getWorkingOrderValue((OutBoardGetWorkingOrdersData) item);
                if (column == ReportColumn.BUY_SELL) {
                    OrderForm.OrderSide side = OrderForm.OrderSide.fromCode(value);
                    if (side != null) value = side.getDisplayName();
                    applyBuySellBackground(side);
                } else if (column == ReportColumn.DAY_TRADING) {
                    OrderForm.DayTradingFlag flag = OrderForm.DayTradingFlag.fromYesNo(value);
                    if (flag == OrderForm.DayTradingFlag.DAY_TRADING) {
                        value = BaseApplication.getInstance().getString(R.string.sys_yes);
                    } else if (flag == OrderForm.DayTradingFlag.NOT_DAY_TRADING) {
                        value = BaseApplication.getInstance().getString(R.string.sys_no);
                    }
                }
                textView.setText(value);
            } else if (item instanceof OutBoardGetOrdersData) {
                String value = column.getOrderValue((OutBoardGetOrdersData) item);
                if (column == ReportColumn.ORDER_TYPE) {
                    // NON and undecodable codes keep the raw value rather than a display name.
                    OrderForm.OrderType type = OrderForm.OrderType.fromCodeThree(value);
                    if (type != null && type != OrderForm.OrderType.NON)
                        value = type.getDisplayName();
                    // four-character names are split over two lines
                    if (value != null && value.length() == 4) {
                        value = value.substring(0, 2) + '\n' + value.substring(2);
                    }
                } else if (column == ReportColumn.DAY_TRADING) {
                    OrderForm.DayTradingFlag flag = OrderForm.DayTradingFlag.fromYesNo(value);
                    if (flag == OrderForm.DayTradingFlag.DAY_TRADING) {
                        value = BaseApplication.getInstance().getString(R.string.sys_yes);
                    } else if (flag == OrderForm.DayTradingFlag.NOT_DAY_TRADING) {
                        value = BaseApplication.getInstance().getString(R.string.sys_no);
                    }
                } else if (column == ReportColumn.BUY_SELL) {
                    OrderForm.OrderSide side = OrderForm.OrderSide.fromCode(value);
                    if (side != null) value = side.getDisplayName();
                    applyBuySellBackground(side);
                }
                textView.setText(value);
            } else {
                // The text is cleared, but any buy/sell background from a previous bind is left in
                // place.
                textView.setText(null);
            }
        }

        @Override
        public void onClick(View v) {
            OnColumnClickListener listener = this.clickListener;
            ReportColumn column = this.column;
            Object item = this.item;
            if (listener == null || column == null || item == null) {
                return;
            }

            listener.onColumnClick(v, item, column, getItemViewType());
        }
    }

    /**
     * These lifecycle overrides only call the default behaviour; no per-holder cleanup happens on
     * detach or recycle.
     */
    @Override
    public boolean onFailedToRecycleView(ColumnViewHolder holder) {
        return super.onFailedToRecycleView(holder);
    }

    @Override
    public void onViewAttachedToWindow(ColumnViewHolder holder) {
        super.onViewAttachedToWindow(holder);
    }

    @Override
    public void onViewDetachedFromWindow(ColumnViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
    }

    @Override
    public void onViewRecycled(ColumnViewHolder holder) {
        super.onViewRecycled(holder);
    }
}
