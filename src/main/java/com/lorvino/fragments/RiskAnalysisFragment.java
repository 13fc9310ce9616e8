/*
 * Shows a risk analysis screen: a chart of three gain series plotted per idx_updn key, greek
 * values with explanatory sentences on a two-page pager, and a table of up/down delta, cost and
 * mark figures. The account list, month list and session come from the fragment arguments and form
 * the key of every request. resume() registers on the TradingReportManager event bus, queries both
 * reports and starts a self-restarting timer that re-queries about once a second; pause() undoes
 * both. Replies arrive as events and are dropped unless their sorted account list, month list and
 * session equal this fragment's; matching replies fill m_ChartData or the up/down text views. The
 * chart's onValuesChanged callback then fills the header values and greek descriptions.
 */
package com.lorvino.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;
import androidx.viewpager.widget.PagerAdapter;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.lorvino.common.CommonUtils;
import com.lorvino.control.ChartView.ChartData;
import com.lorvino.control.ChartView.ChartRecord;
import com.lorvino.control.ChartView.MLChart;
import com.lorvino.control.ChartView.render.IndicatorHost;
import com.lorvino.control.ChartView.render.NormalizedRect;
import com.lorvino.control.ViewPager.MLViewPager;
import com.lorvino.core.order.OrderForm;
import com.lorvino.core.order.TradingReportManager;
import com.lorvino.event.mqtt.Event_RiskMarketAnalysisUpdate;
import com.lorvino.event.mqtt.Event_RiskUpDownUpdate;
import com.lorvino.local.R;
import com.lorvino.mportal.BaseApplication;
import com.lorvino.pkt.mqtt.response.RiskMarketAnalysisData;
import com.lorvino.pkt.mqtt.response.RiskMarketAnalysisUpdate;
import com.lorvino.pkt.mqtt.response.RiskUpDownUpdate;
import com.lorvino.pkt.mqtt.response.RiskUpdownData;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RiskAnalysisFragment extends BaseFragment {
	/**
	 * Account codes sent with each query and compared with each reply; the RiskAccounts argument
	 * replaces this list when present. Replies match only if this list is already in sorted order,
	 * because only the reply's list is sorted before equals().
	 */
	private                 ArrayList<String> m_AccountList             = new ArrayList<>();      //upper part key
	/**
	 * Month codes, used the same way as m_AccountList; the Months argument replaces this list when
	 * present, and it must also already be sorted for replies to match.
	 */
	private                 ArrayList<String> m_MonthList               = new ArrayList<>();      //upper part key
	/**
	 * Parsed from the Session argument; when null, queryData sends nothing and every reply with a
	 * session fails the == comparison.
	 */
	private                 OrderForm.TradeSession   m_SessionMode;                   //upper part key
	private                 TextView  m_TvSumgain;
	private                 TextView  m_TvClzgainByMkt;
	private                 TextView  m_TvClzgainByBalp;
	private                 TextView  m_TvIdx;
	private                 TextView  m_TvProfitAndLoss;
	private                 TextView  m_TvOpenDelta;
	private                 TextView  m_TvTonetbal;
	private                 TextView  m_TvDeltaUp;
	private                 TextView  m_TvDeltaDn;
	private                 TextView  m_TvCostUp;
	private                 TextView  m_TvCostDn;
	private                 TextView  m_TvMarkUp;
	private                 TextView  m_TvMarkDn;
	/**
	 * Line colours are read from application resources when the fragment object is built; the same
	 * values colour the legend squares and the chart series, so the two match.
	 */
	private                 int       m_SumgainColor             = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_blue25, null);
	private                 int       m_ClzgainByMktColor        = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_red6, null);
	private                 int       m_ClzgainByBalpColor       = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_yellow5, null);
	private                 ProgressBar   m_ProgressBar;
	private MLViewPager               m_ViewPager;
	/**
	 * IDs of the three chart series; Line1 also names the host indicator that
	 * onRiskMarketAnalysisEvent later looks up with getIndicator.
	 */
	private final String              m_strLineID1               = "Line1";
	private final String              m_strLineID2               = "Line2";
	private final String              m_strLineID3               = "Line3";
	private                 MLChart        m_Chart;                                                     //chart for risk
	private                 ChartData      m_ChartData;
	/**
	 * The current RefreshTimer; at most one runs, because initTimer cancels the previous one
	 * first.
	 */
	private CountDownTimer    m_CountDownTimer ;
	private Bundle                    m_Bundle;
	private TextView  m_TvQuestionAction;
	private RelativeLayout    m_RlChartContainer;
	private TextView  m_TvDeltaDescription;
	private TextView  m_TvGammaDescription;
	private TextView  m_TvThetaDescription;
	private TextView  m_TvVegaDescription;
    private TextView  m_TvDelta;
    private TextView  m_TvGamma;
    private TextView  m_TvTheta;
    private TextView  m_TvVega;
    /**
     * Starts true, so a fragment that is never told about pager visibility still resumes and
     * pauses with its lifecycle; setUserVisibleHint overwrites it.
     */
    private                 boolean   m_bInViewPager             = true;

	/**
	 * Cancels the timer and forgets it, so the next initTimer starts from a clean state; does
	 * nothing when no timer runs.
	 */
	private void cancelTimer() {
		if(m_CountDownTimer != null){
			m_CountDownTimer.cancel();
			m_CountDownTimer = null;
		}
	}

	/**
	 * Formats a report value for display. A string of digits with an optional sign is parsed and
	 * formatted with zero decimals via CommonUtils.formatGrouped, any other text is returned
	 * unchanged, and null or empty becomes RiskManageFragment.EMPTY_DASH. For example, '-1234'
	 * passes the digit check on '1234', '12.5' fails StringUtils.isNumeric because of the dot and
	 * is shown as-is, and a lone '-' leaves an empty remainder that isNumeric rejects.
	 */
	private String convert(String s) {
		String value;
		if (!TextUtils.isEmpty(s)) {
			// the sign is ignored for the numeric check only
			String unsigned = s;
			if (s.startsWith("-") || s.startsWith("+")) {
				unsigned = s.substring(1);
			}
			if (StringUtils.isNumeric(unsigned)) {
				// The digit check means parsing is expected to succeed; if it does not, the catch
				// still falls back to the raw text.
				try {
					BigDecimal b = new BigDecimal(s);
					value = CommonUtils.formatGrouped(b.doubleValue(), 0);
				} catch (Exception e) {
					value = s;
					e.printStackTrace();
				}
			} else {
				value = s;
			}
		} else {
			value = RiskManageFragment.EMPTY_DASH;
		}
		return value;
	}

	/**
	 * Starts a RefreshTimer after cancelling any old one. With refresh false it runs 500 ms and
	 * only chains the next run; with refresh true it runs 1000 ms and queries once near its
	 * midpoint. After resume(), the first timed query therefore comes about a second later, and
	 * further queries follow about once a second.
	 */
	private void initTimer(boolean refresh) {
		cancelTimer();
		if(refresh) {
			m_CountDownTimer = new RefreshTimer(1000, 100, refresh).start();
		} else {
			m_CountDownTimer = new RefreshTimer(500, 100, refresh).start();
		}
	}

	/**
	 * Countdown that fires at most one query per run, in the run's second half, and starts the
	 * next run from onFinish, so the chain continues until cancelTimer stops it.
	 */
	class RefreshTimer extends CountDownTimer {
		boolean refresh;
		/**
		 * Midpoint of the run in milliseconds; 1000 gives 500, so the query waits for the first
		 * tick with under 500 ms left.
		 */
		long half ;

		public RefreshTimer(long millisInFuture, long countDownInterval, boolean refresh) {
			super(millisInFuture, countDownInterval);
			this.refresh = refresh;
			this.half = millisInFuture / 2;
		}

		@Override
		public void onFinish() {
			// Chains the next run with querying turned on, including after the initial
			// non-querying run.
			initTimer(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			if(millisUntilFinished < half) {
                // The flag is cleared before querying, so later ticks in this run, which also fall
                // under half, do not query again.
                boolean shouldQuery = refresh;
                refresh = false;
				if(shouldQuery) {
					queryData();
				}
			}
		}
	}

	/**
	 * Stops event delivery and the polling chain, undoing what resume() set up.
	 */
	private void pause() {
		BaseApplication.getInstance().getModule(TradingReportManager.class).getEventBus().unregister(this);
		cancelTimer();
	}

	/**
	 * Sends both report requests with the same key; nothing is sent without a session or with an
	 * empty account or month list. The replies come back as events to onRiskMarketAnalysisEvent
	 * and onRiskUpdnEvent.
	 */
	private void queryData() {
		if (m_SessionMode != null) {
			if (m_AccountList.size() > 0 && m_MonthList.size() > 0) {
				BaseApplication.getInstance().getModule(TradingReportManager.class).requestRiskMarketAnalysis(m_SessionMode, m_AccountList, m_MonthList);
				BaseApplication.getInstance().getModule(TradingReportManager.class).requestRiskUpDown(m_SessionMode, m_AccountList, m_MonthList);
			}
		}
	}

	/**
	 * Registers before querying, so the replies to the immediate query can reach the subscribers;
	 * the loading bar stays visible until a market analysis event hides it.
	 */
	private void resume() {
		BaseApplication.getInstance().getModule(TradingReportManager.class).getEventBus().register(this);
		showLoading();
		queryData();
		initTimer(false);
	}

	@Override
	public void onAttach(Activity activity) {
		m_IsMainFragment = false;
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Missing arguments become an empty Bundle, so the lookups below return null instead of
		// failing on a null Bundle.
		m_Bundle = getArguments();
		if (m_Bundle == null) {
			m_Bundle = new Bundle();
		}
		// Keys are compared by their double value, so '9' orders before '10'; a key that is not a
		// number makes Double.valueOf throw inside the comparator.
		m_ChartData = new ChartData(ChartData.Period.RISK, (x1, x2) -> Double.valueOf(x1).compareTo(Double.valueOf(x2)));
		m_ChartData.setLimit(0);
		ArrayList<String> riskAccounts = m_Bundle.getStringArrayList("RiskAccounts");
		ArrayList<String> months       = m_Bundle.getStringArrayList("Months");
		if(riskAccounts != null){
			m_AccountList = riskAccounts;
		}
		if(months != null){
			m_MonthList = months;
		}
		// getString yields null when the Session key is absent; whatever fromCode returns then
		// decides whether queryData sends anything.
		m_SessionMode = OrderForm.TradeSession.fromCode(m_Bundle.getString("Session"));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View root = inflater.inflate(R.layout.fragment_risk_analysis, container, false);

		m_ProgressBar=root.findViewById(R.id.progressBar);
		m_TvSumgain                   = root.findViewById(R.id.risk_analysis_chart_data_sumgain_tv);
		m_TvClzgainByMkt              = root.findViewById(R.id.risk_analysis_chart_data_clzgain_bymkt_tv);
		m_TvClzgainByBalp             = root.findViewById(R.id.risk_analysis_chart_data_clzgain_bybalp_tv);
		m_TvIdx                       = root.findViewById(R.id.risk_analysis_idx_tv);
		m_TvProfitAndLoss             = root.findViewById(R.id.risk_analysis_profit_and_loss_tv);
		m_TvOpenDelta                 = root.findViewById(R.id.risk_analysis_open_delta_tv);
		m_ViewPager = root.findViewById(R.id.risk_analysis_pager);
		// Both pager pages are inflated here and kept, so their text views can be filled even
		// while a page is not shown.
		View page0                     = inflater.inflate(R.layout.fragment_risk_analysis_sub_greek_page, container, false);
		m_TvDelta                  = page0.findViewById(R.id.risk_analysis_delta_tv);
		m_TvGamma                  = page0.findViewById(R.id.risk_analysis_gamma_tv);
		m_TvTheta                  = page0.findViewById(R.id.risk_analysis_theta_tv);
		m_TvVega                   = page0.findViewById(R.id.risk_analysis_vega_tv);

		View page1                     = inflater.inflate(R.layout.fragment_risk_analysis_sub_calculation_greek_page, container, false);
		m_TvDeltaDescription       = page1.findViewById(R.id.risk_analysis_delta_question_tv);
		m_TvGammaDescription       = page1.findViewById(R.id.risk_analysis_gamma_question_tv);
		m_TvThetaDescription       = page1.findViewById(R.id.risk_analysis_theta_question_tv);
		m_TvVegaDescription        = page1.findViewById(R.id.risk_analysis_vega_question_tv);

		m_ViewPager.setAdapter(new GreekPagerAdapter(page0, page1));
		//legends
		TextView legend1 = root.findViewById(R.id.risk_analysis_chart_data_sumgain_legend_tv);
		// setCompoundDrawables uses the drawable's own bounds, and a ColorDrawable has no
		// intrinsic size, so the 14 dp square must be set first.
		Drawable c1 = new ColorDrawable(m_SumgainColor);
		c1.setBounds(0, 0, (int) CommonUtils.dpToPx(14), (int) CommonUtils.dpToPx(14));
		legend1.setCompoundDrawables(c1, null, null, null);
		legend1.setCompoundDrawablePadding((int) CommonUtils.dpToPx(4));

		TextView legend2 = root.findViewById(R.id.risk_analysis_chart_data_clzgain_bymkt_legend_tv);
		Drawable c2 = new ColorDrawable(m_ClzgainByMktColor);
		c2.setBounds(0, 0, (int) CommonUtils.dpToPx(14), (int) CommonUtils.dpToPx(14));
		legend2.setCompoundDrawables(c2, null, null, null);
		legend2.setCompoundDrawablePadding((int) CommonUtils.dpToPx(4));

		TextView legend3 = root.findViewById(R.id.risk_analysis_chart_data_clzgain_bybalp_legend_tv);
		Drawable c3 = new ColorDrawable(m_ClzgainByBalpColor);
		c3.setBounds(0, 0, (int) CommonUtils.dpToPx(14), (int) CommonUtils.dpToPx(14));
		legend3.setCompoundDrawables(c3, null, null, null);
		legend3.setCompoundDrawablePadding((int) CommonUtils.dpToPx(4));

		m_RlChartContainer = root.findViewById(R.id.risk_analysis_chart_rl_container);
		// The factory is called with the drawable's size, so the gradient spans the container
		// height: black from the top to 65 percent, then fading to ml_blue26 at the bottom.
		ShapeDrawable.ShaderFactory sf = new ShapeDrawable.ShaderFactory() {
			@Override
			public Shader resize(int width, int height) {
				LinearGradient lg = new LinearGradient(0,0, 0, height,
						new int[] {
								Color.BLACK,
								Color.BLACK,
								ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_blue26, null)},
						new float[] { 0, 0.65f, 1 }, Shader.TileMode.CLAMP);
				return lg;
			}
		};
		PaintDrawable p = new PaintDrawable();
		p.setShape(new RectShape());
		p.setShaderFactory(sf);
		ViewCompat.setBackground(m_RlChartContainer, p);

		// Tapping the bottom bar fully expands the bottom sheet view found in the same layout.
		root.findViewById(R.id.risk_analysis_bottom_bar).setOnClickListener(v-> {
			BottomSheetBehavior<View> behavior = BottomSheetBehavior.from(root.findViewById(R.id.bottom_sheet));
			behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
		});

		View questionContainer = root.findViewById(R.id.risk_analysis_question_action_rl_container);
		float radius = CommonUtils.dpToPx(6);
		// Border and fill use the same colour, so the 1 px stroke blends into the rounded 6 dp
		// background.
		int borderWidth = 1;
		int borderColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_account_bg, null);
		int bgColor = ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.touch_price_account_bg, null);
		GradientDrawable gd = new GradientDrawable();
		gd.setCornerRadii(new float[] {radius, radius, radius, radius, radius, radius, radius, radius});
		gd.setStroke(borderWidth, borderColor, 0, 0);
		gd.setColor(bgColor);
		ViewCompat.setBackground(questionContainer, gd);

		m_TvQuestionAction = root.findViewById(R.id.risk_analysis_question_action_tv);
		// Toggles between the greek values page (0) and the explanation page (1) and swaps the
		// label: a literal text while the explanation page shows, and the risk_analysis_question
		// string after returning to page 0.
		questionContainer.setOnClickListener(v-> {
			if(m_ViewPager.getCurrentItem() == 0){
				m_ViewPager.setCurrentItem(1);
				m_TvQuestionAction.setText("返回");
			} else {
				m_ViewPager.setCurrentItem(0);
				m_TvQuestionAction.setText(R.string.risk_analysis_question);
			}
		});

		GradientDrawable bottomBg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
				new int[]{
						ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_blue27, null),
						ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_blue28, null)});
		bottomBg.setCornerRadii(new float[] { 0, 0, 0, 0, 0, 0, 0, 0});
		ViewCompat.setBackground(root.findViewById(R.id.risk_analysis_bottom_bar), bottomBg);

		m_Chart = root.findViewById(R.id.risk_analysis_chart);
		m_Chart.setOnClickListener(null);
		m_Chart.setCallback(new MLChart.ChartCallback() {
			@Override
			@SuppressLint("MissingPermission")
			public void onVibrate() {
				// The pattern waits 10 ms, vibrates 50 ms, then waits 10 ms; repeat index -1 plays
				// it once.
				Vibrator vibrator = (Vibrator) BaseApplication.getInstance().getSystemService(Context.VIBRATOR_SERVICE);
				if(vibrator != null){
					long[] pattern = {10, 50, 10};
					vibrator.vibrate(pattern, -1);
				}
			}

			@Override
			public void onScrollStart() {

			}

			@Override
			public void onScrollEnd() {

			}

			@Override
			public void onZoom() {
			}

			@Override
			public void onSelect(String key, float value, float value2) {
			}

			@Override
			public boolean onLongPress(Point point, Point downPoint, Point offset, String key, IndicatorHost.IndicatorType type, String data) {
				return false;
			}

			// Called with the chart's field map and reads the values by field name. A missing
			// greek key leaves that greek's description as it was, while a value that is present
			// but cannot be parsed clears it.
			@Override
			public void onValuesChanged(HashMap<String, String> map) {

				String  delta = map.get("delta");
				String gamma = map.get("gamma");
				String theta = map.get("theta");
				String vega = map.get("vega");

				m_TvSumgain.setText(convert(map.get("sumgain")));
				m_TvClzgainByMkt.setText(convert(map.get("clzgain_bymkt")));
				m_TvClzgainByBalp.setText(convert(map.get("clzgain_bybalp")));
				m_TvIdx.setText(convert(map.get("idx")));
				// open_delta is shown raw, not through convert, followed by the futures order unit
				// string.
				m_TvOpenDelta.setText(String.format("%s %s", map.get("open_delta"), BaseApplication.getInstance().getResources().getString(R.string.quote_futures_order_unit)));
				m_TvDelta.setText(convert(delta));
				m_TvGamma.setText(convert(gamma));
				m_TvTheta.setText(convert(theta));
				m_TvVega.setText(convert(vega));
				if(delta != null) {
					BigDecimal deltaBD = null;
					try{
						deltaBD = new BigDecimal(delta);
					}catch (Exception e) {
						e.printStackTrace();
					}
					if(deltaBD != null) {
						try {
							// Delta times 200 in plain notation: '0.35' gives 70.00,
							// stripTrailingZeros turns that into 7E+1, and toPlainString prints it
							// as '70'.
							String scale = deltaBD.multiply(new BigDecimal(200)).stripTrailingZeros().toPlainString();
							String fields = String.format(getString(R.string.risk_analysis_delta_description), delta, scale);
							SpannableString ss = new SpannableString(fields);
							// Each span covers the first occurrence of the value in the formatted
							// text. If that text is absent, indexOf returns -1, setSpan throws,
							// and the catch clears the description.
							ss.setSpan(new ForegroundColorSpan(ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_yellow5, null)),
									fields.indexOf(delta), fields.indexOf(delta) + delta.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							ss.setSpan(new ForegroundColorSpan(ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_yellow5, null)),
									fields.indexOf(scale), fields.indexOf(scale) + scale.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							m_TvDeltaDescription.setText(ss);
						} catch (Exception e) {
							e.printStackTrace();
							m_TvDeltaDescription.setText(null);
						}
					} else {
						m_TvDeltaDescription.setText(null);
					}

				}

				if(gamma != null) {
					BigDecimal gammaBD = null;
					try{
						gammaBD = new BigDecimal(gamma);
					}catch (Exception e) {
						e.printStackTrace();
					}
					if(gammaBD != null) {
						try {
							// Gamma times 100; for example, '0.0125' gives 1.2500, which displays
							// as '1.25'.
							String scale = gammaBD.multiply(new BigDecimal(100)).stripTrailingZeros().toPlainString();
							String fields = String.format(getString(R.string.risk_analysis_gamma_description), scale);
							SpannableString ss = new SpannableString(fields);
							ss.setSpan(new ForegroundColorSpan(ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_yellow5, null)),
									fields.indexOf(scale), fields.indexOf(scale) + scale.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							m_TvGammaDescription.setText(ss);
						} catch (Exception e) {
							e.printStackTrace();
							m_TvGammaDescription.setText(null);
						}
					} else {
						m_TvGammaDescription.setText(null);
					}

				}

				if(theta != null) {
					BigDecimal thetaBD = null;
					try{
						thetaBD = new BigDecimal(theta);
					}catch (Exception e) {
						e.printStackTrace();
					}
					if(thetaBD != null) {
						try {
							// The sign is dropped before formatting: '-1500.00' becomes 1500.00,
							// strips to 1.5E+3, prints as '1500', and convert then groups it. A
							// fractional value such as '12.5' stays ungrouped, because convert
							// formats only digit strings.
							String scale = thetaBD.abs().stripTrailingZeros().toPlainString();
							String val = convert(scale);
							String fields = String.format(getString(R.string.risk_analysis_theat_description), val);
							SpannableString ss = new SpannableString(fields);
							ss.setSpan(new ForegroundColorSpan(ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_yellow5, null)),
									fields.indexOf(val), fields.indexOf(val) + val.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							m_TvThetaDescription.setText(ss);
						} catch (Exception e) {
							e.printStackTrace();
							m_TvThetaDescription.setText(null);
						}
					} else {
						m_TvThetaDescription.setText(null);
					}
				}

				if(vega != null) {
					BigDecimal vegaBD = null;
					try{
						vegaBD = new BigDecimal(vega);
					}catch (Exception e) {
						e.printStackTrace();
					}
					if(vegaBD != null) {
						try {
							// Same absolute-value formatting as theta, so a negative vega is
							// described by its magnitude.
							String scale = vegaBD.abs().stripTrailingZeros().toPlainString();
							String val = convert(scale);
							String fields = String.format(getString(R.string.risk_analysis_vega_description), val);
							SpannableString ss = new SpannableString(fields);
							ss.setSpan(new ForegroundColorSpan(ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_yellow5, null)),
									fields.indexOf(val), fields.indexOf(val) + val.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							m_TvVegaDescription.setText(ss);
						} catch (Exception e) {
							e.printStackTrace();
							m_TvVegaDescription.setText(null);
						}
					} else {
						m_TvVegaDescription.setText(null);
					}
				}
			}
			@Override public void onTouch(Point point) { }
			@Override public void onMarkerClick(String key) { }
			@Override public void onClear() { }
			@Override public void onDoubleTap() { }
		 });
		m_Chart.setIsLongpressEnabled(true);
		m_Chart.setPointFocusableEnable(false);
		m_Chart.setSupportScrollY(true);
		m_Chart.setSupportZoom(true);
		m_Chart.setSupportTranslateX(true);
		m_Chart.setSupportFlingTranslateX(false);
		m_Chart.setShowBorder(false);
		m_Chart.setScale(new RectF(0,0,0,0));
		m_Chart.setPadding(new RectF((float) 0.0, CommonUtils.dpToPx((float) 0.5), CommonUtils.dpToPx((float) 0.5), (float) 0.0));
		m_Chart.setBorderColor(CommonUtils.getColorCompat(R.color.sys_black_5));
		m_Chart.setXTextSpace(CommonUtils.dpToPx(20));
		m_Chart.setXTextPadding(CommonUtils.dpToPx(5));
		m_Chart.setYTextSpace(CommonUtils.dpToPx(60));
		m_Chart.setYTextPadding(CommonUtils.dpToPx((float) 2.75));

		// One host indicator holds all three series: Line1 plots clzgain_bybalp, and the two
		// children plot clzgain_bymkt and sumgain in the legend colours. The host is later found
		// by Line1 to refresh its data.
		IndicatorHost indicatorHost = new IndicatorHost(IndicatorHost.IndicatorType.RISK, new NormalizedRect(0, 0, 1, 1), m_strLineID1, "clzgain_bybalp");
		indicatorHost.addRiskChild(IndicatorHost.IndicatorType.RISK, m_strLineID2, "clzgain_bymkt", m_ClzgainByMktColor);
		indicatorHost.addRiskChild(IndicatorHost.IndicatorType.RISK, m_strLineID3, "sumgain", m_SumgainColor);
		indicatorHost.setPrecision(m_ClzgainByBalpColor);
		indicatorHost.setViewport(MLChart.Anchor.BOTTOMLEFT);
		indicatorHost.setDecimals(CommonUtils.getColorCompat(R.color.ml_gray21));
		indicatorHost.setThemeIndex(CommonUtils.getColorCompat(R.color.ml_gray21));
		indicatorHost.setCrosshair(false);
		indicatorHost.setSmooth(false);
		indicatorHost.setOffset(CommonUtils.getColorCompat(R.color.ml_gray10));

		indicatorHost.setTickCount(CommonUtils.getColorCompat(R.color.ml_gray10));
		indicatorHost.setPadding(CommonUtils.dpToPx((float) 0.5));
		indicatorHost.setMinPadding(CommonUtils.dpToPx((float) 0.5));
		indicatorHost.setGridVisible(true);
		indicatorHost.setLabelsVisible(true);
		indicatorHost.setMaxBars(CommonUtils.getColorCompat(R.color.ml_gray20));
		indicatorHost.setVisibleCount(CommonUtils.getColorCompat(R.color.ml_gray20));
		indicatorHost.setPadding(CommonUtils.dpToPx((float) 1.0));
		indicatorHost.setMinPadding(CommonUtils.dpToPx((float) 1.0));
		indicatorHost.setDisplayOptions(true, true, true, true);
		indicatorHost.setHighlighted(true);
		m_Chart.addIndicator(indicatorHost);

		// Up/down table views, filled by onRiskUpdnEvent.
		m_TvTonetbal = root.findViewById(R.id.risk_analysis_tonetbal_tv);
		m_TvDeltaUp = root.findViewById(R.id.risk_analysis_delta_up_tv);
		m_TvDeltaDn = root.findViewById(R.id.risk_analysis_delta_dn_tv);
		m_TvCostUp = root.findViewById(R.id.risk_analysis_cost_up_tv);
		m_TvCostDn = root.findViewById(R.id.risk_analysis_cost_dn_tv);
		m_TvMarkUp = root.findViewById(R.id.risk_analysis_mark_up_tv);
		m_TvMarkDn = root.findViewById(R.id.risk_analysis_mark_dn_tv);

		return root;
	}

	@Override
	public void connectionStatusChange(boolean connected) {

	}

	@Override
	public void onPause() {
		super.onPause();
		// Lifecycle pause and resume act only while the fragment counts as visible in the pager;
		// otherwise setUserVisibleHint drives them.
		if(m_bInViewPager){
			pause();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if(m_bInViewPager){
			resume();
		}
	}

	/**
	 * Runs on a background thread. Records from a matching reply are stored in m_ChartData under
	 * their idx_updn key, and the UI work is posted to the main thread through the progress bar.
	 * The post happens even when the packet is null or its key does not match, so the loading bar
	 * is still hidden and the chart redrawn from whatever data is stored.
	 */
	@Subscribe(threadMode = ThreadMode.BACKGROUND)
	public void onRiskMarketAnalysisEvent(Event_RiskMarketAnalysisUpdate event) {
		if(event.m_Packet != null) {
			OrderForm.TradeSession session = OrderForm.TradeSession.fromCode(event.m_Packet.m_Session);
			ArrayList<String> accountList = event.m_Packet.m_AccountList;
			ArrayList<String> monthList   = event.m_Packet.m_MonthList;
			ArrayList<RiskMarketAnalysisData> dataList = event.m_Packet.data;
			if(accountList != null && monthList != null && session != null){
				// Sorting makes the comparison independent of the order in which the reply lists
				// its accounts and months; it sorts the packet's own lists in place.
				Collections.sort(accountList);
				Collections.sort(monthList);
				if(accountList.equals(m_AccountList) && monthList.equals(m_MonthList) && session == m_SessionMode) {
					if (dataList != null && dataList.size() > 0) {
						Iterator<RiskMarketAnalysisData> it = dataList.iterator();
						while (it.hasNext()) {
							RiskMarketAnalysisData data = it.next();
							HashMap<String, String> fieldMap = data.convertPacketToMap();
							ChartRecord r = new ChartRecord(fieldMap);
							r.enabled = true;
							m_ChartData.put(data.idx_updn, r);
						}
					}
				}
			} else {
				String errMsg = event.m_ErrMsg;
			}
		}
		m_ProgressBar.post( ()-> {
			hideLoading();
			m_Chart.getIndicator(m_strLineID1).updateSeries(m_ChartData, ChartData.ChangeType.REFRESH);
		});
	}

	/**
	 * Runs on the main thread, so it sets text directly. A matching reply fills all eight up/down
	 * values through convert; a null packet clears them, and a reply whose key does not match
	 * leaves them untouched.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onRiskUpdnEvent(Event_RiskUpDownUpdate event){
		if(event.m_Packet != null) {
			OrderForm.TradeSession session = OrderForm.TradeSession.fromCode(event.m_Packet.m_Session);
			ArrayList<String> accountList = event.m_Packet.m_AccountList;
			ArrayList<String> monthList   = event.m_Packet.m_MonthList;
			RiskUpdownData data = event.m_Packet.data;
			if(accountList != null && monthList != null && session != null){
				Collections.sort(accountList);
				Collections.sort(monthList);
				if(accountList.equals(m_AccountList) && monthList.equals(m_MonthList) && session == m_SessionMode) {
					m_TvDeltaUp.setText(convert(data.deltaUp));
					m_TvDeltaDn.setText(convert(data.deltaDn));
					m_TvCostUp.setText(convert(data.costUp));
					m_TvCostDn.setText(convert(data.costDn));
					m_TvMarkUp.setText(convert(data.markUp));
					m_TvMarkDn.setText(convert(data.markDn));
					m_TvTonetbal.setText(convert(data.tonetbal));
					m_TvProfitAndLoss.setText(convert(data.monthGain));
				}
			}
		} else {
			m_TvDeltaUp.setText(null);
			m_TvDeltaDn.setText(null);
			m_TvCostUp.setText(null);
			m_TvCostDn.setText(null);
			m_TvMarkUp.setText(null);
			m_TvMarkDn.setText(null);
			m_TvTonetbal.setText(null);
			m_TvProfitAndLoss.setText(null);
		}
	}

	/**
	 * Called when this page becomes, or stops being, the visible one. The getView check skips
	 * resume and pause before the view exists, because showLoading needs the progress bar; in that
	 * case onResume takes over later.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		m_bInViewPager = isVisibleToUser;
		if(m_bInViewPager){
			if(getView() != null){
				resume();
			}
		} else {
			if(getView() != null){
				pause();
			}
		}
	}


	public void showLoading()
	{
		hideLoading();
		m_ProgressBar.setVisibility(View.VISIBLE);
	}


	public void hideLoading()
	{
		m_ProgressBar.setVisibility(View.INVISIBLE);
	}

	/**
	 * Serves a fixed array of prebuilt views. instantiateItem adds the same instance back each
	 * time, so destroyItem must remove it from the container before it can be added again.
	 * isViewFromObject compares by identity, because the page itself is the key object.
	 */
	public class GreekPagerAdapter extends PagerAdapter {

		View[] pages;

		GreekPagerAdapter(View... pages) {
			this.pages = pages;
		}

		@Override
		public int getCount() {
			return pages.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View page = pages[position];
			container.addView(page);
			return page;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}

}
