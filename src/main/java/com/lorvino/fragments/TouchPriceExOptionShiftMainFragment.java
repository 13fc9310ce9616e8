/*
 * Hosts a single-page pager whose only page is an OptionFragment, and passes that child a shared
 * argument Bundle, a symbol-change callback and a product-list query action. When the child
 * changes symbol, the callback writes the new product, month, strike and call/put into the Bundle
 * and replaces the pager adapter, so a fresh child is built from the new arguments. Between
 * onResume and onPause the fragment is registered on the Ajax and trading-report event buses.
 * Successful product-list events are cached so later queries can replay them. The result of
 * creating a touch-price condition is shown as a dialog that summarises the condition and the
 * order.
 */
package com.lorvino.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;

import app.core.MasterApplication;
import com.lorvino.ajax.manager.AjaxServiceManager;
import com.lorvino.common.CommonUtils;
import com.lorvino.common.network.NetworkStatus;
import com.lorvino.core.model.SymbolCache;
import com.lorvino.core.model.SymbolQuote;
import com.lorvino.core.order.OrderForm;
import com.lorvino.core.order.TradingReportManager;
import com.lorvino.control.ViewPager.MLViewPager;
import com.lorvino.event.ajax.Event_CreateTouchPriceCond;
import com.lorvino.event.ajax.Event_GetTouchPriceProduct;
import com.lorvino.local.R;
import com.lorvino.mportal.BaseApplication;
import com.lorvino.mportal.DialogActivity;
import com.lorvino.mportal.JsMessageHandler;
import com.lorvino.pkt.ajax.CreateTouchPriceCondPaket;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TouchPriceExOptionShiftMainFragment extends BaseFragment {
	private MLViewPager m_ViewPager;
	private FragmentStatePagerAdapter m_PagerAdapter;

	/**
	 * One Bundle object is reused as the arguments of every OptionFragment the adapter builds, and
	 * it is updated in place on each symbol change.
	 */
	private Bundle m_Bundle = new Bundle();

	/**
	 * Last product-list event that arrived with an empty error message; queryProductList reposts
	 * it instead of calling the API again.
	 */
	private Event_GetTouchPriceProduct m_CacheEvent;

	private String m_ProdId;
	private String m_Month;
	private String m_StrikePrice;
	private String m_CP;

	private ChangeSymbolCallBack m_ChangeSymbolCallBack;

	@Override
	public void connectionStatusChange(boolean IsConnected) {
		// Connection changes go only to the pager's single page.
		getFragmentByIndex(0).connectionStatusChange(IsConnected);
	}

	/**
	 * instantiateItem returns the fragment the adapter already holds for that position, or builds
	 * one through getItem; the result is null before onCreateView has set the pager and adapter,
	 * or when the item is not a BaseFragment.
	 */
	public BaseFragment getFragmentByIndex(int i) {
		if (m_PagerAdapter != null && m_ViewPager != null) {
			Object object = m_PagerAdapter.instantiateItem(m_ViewPager, i);
			if (object != null && object instanceof BaseFragment) {
				return (BaseFragment) object;
			}
		}
		return null;
	}

	@Override
	public void networkChange(NetworkStatus status) {
		getFragmentByIndex(0).networkChange(status);
	}

	@Override
	public boolean onBackPress() {
		// The child page handles back first; the host only navigates when the child is absent or
		// does not consume the press.
		BaseFragment baseFragment = getFragmentByIndex(0);
		if (baseFragment == null || !baseFragment.onBackPress()) {
			MasterApplication app = (MasterApplication) BaseApplication.getInstance();
			int bsCount = getActivity().getSupportFragmentManager().getBackStackEntryCount();
			// When the top back-stack entry's name contains "Cordova", the web page is told about
			// the back press before goBack runs.
			if (bsCount > 0) {
				FragmentManager.BackStackEntry stack = getActivity().getSupportFragmentManager().getBackStackEntryAt(bsCount - 1);
				// Tell the Cordova page underneath that back was pressed
				if (stack != null && stack.getName().contains("Cordova")) {
					app.getEventHandler().send(JsMessageHandler.JsAction.onBackPressed);
				}
			}
			app.getActivityManager().goBack();
		}
		// Returns true on every path, so the back press always counts as handled here.
		return true;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Product id starts as TXO, while month, strike price and call/put stay null until the
		// child reports a symbol.
		m_ProdId = "TXO";
		// getArguments must be non-null here; an empty or missing account leaves the stored
		// futures account alias unchanged.
		String account = getArguments().getString("TouchPriceOptionKeyAccount");
		if( !TextUtils.isEmpty(account) ) {
			((MasterApplication)BaseApplication.getInstance()).getDataStore().setFuturesAccountAlias(account);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View v = inflater.inflate(R.layout.fragment_touch_price_option_shift_main_ex, container, false);
		m_ViewPager = v.findViewById(R.id.touch_price_option_shift_ex_main_pager);
		// The adapter is replaced rather than updated, so getItem runs again and the new child
		// receives the rewritten Bundle; the callback hands itself to the new adapter, so later
		// symbol changes repeat the same rebuild.
		m_ChangeSymbolCallBack = (prodId, month, strikePrice, CP) -> {
			m_ProdId = prodId;
			m_Month = month;
			m_StrikePrice = strikePrice;
			m_CP = CP;

			m_Bundle.putString("TouchPriceOptionExKeySymbolProdId", m_ProdId);
			m_Bundle.putString("TouchPriceOptionExKeySymbolMonth", m_Month);
			m_Bundle.putString("TouchPriceOptionExKeySymbolStrikePrice", m_StrikePrice);
			m_Bundle.putString("TouchPriceOptionExKeySymbolCP", m_CP);
			m_PagerAdapter = new OptionPagerAdapter(getChildFragmentManager(), m_ChangeSymbolCallBack, this::queryProductList, m_Bundle);
			m_ViewPager.setAdapter(m_PagerAdapter);
			m_PagerAdapter.notifyDataSetChanged();
		};
		// First arguments carry TXO and three nulls, until a symbol change fills them in.
		m_Bundle.putString("TouchPriceOptionExKeySymbolProdId", m_ProdId);
		m_Bundle.putString("TouchPriceOptionExKeySymbolMonth", m_Month);
		m_Bundle.putString("TouchPriceOptionExKeySymbolStrikePrice", m_StrikePrice);
		m_Bundle.putString("TouchPriceOptionExKeySymbolCP", m_CP);
		m_PagerAdapter = new OptionPagerAdapter(getChildFragmentManager(), m_ChangeSymbolCallBack, this::queryProductList, m_Bundle);
		m_ViewPager.setAdapter(m_PagerAdapter);
		return v;
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onGetTouchPriceProductUpdate(Event_GetTouchPriceProduct event) {
		// Events that carry an error never replace the cache, so the last successful list is kept.
		if( TextUtils.isEmpty(event.m_ErrMsg) ) {
			m_CacheEvent = event;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Both registrations are undone here to match onResume, so events are handled only while
		// the fragment is resumed.
		BaseApplication.getInstance().getModule(AjaxServiceManager.class).getEventBus().unregister(this);
		BaseApplication.getInstance().getModule(TradingReportManager.class).getEventBus().unregister(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		BaseApplication.getInstance().getModule(AjaxServiceManager.class).getEventBus().register(this);
		BaseApplication.getInstance().getModule(TradingReportManager.class).getEventBus().register(this);
	}

	/**
	 * A null packet means the create call failed, and only the error text is shown. Keyboard
	 * detection is turned back on on every path, including an empty shiftList, where no dialog
	 * appears.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onTouchPriceCreated(Event_CreateTouchPriceCond event) {
		if( event.m_Packet != null ) {
			// The continue button runs no action of its own, while the close button calls
			// onBackPressed on the current activity.
			ArrayList<DialogActivity.DialogButton> btns = new ArrayList<>();

			btns.add(new DialogActivity.DialogButton(BaseApplication.getInstance().getResources().getString(R.string.touch_price_alert_continue_create), "0", () -> {

			}));
			btns.add(new DialogActivity.DialogButton(BaseApplication.getInstance().getResources().getString(R.string.sys_close), "0", () -> {
				BaseApplication.getInstance().getCurrentActivity().onBackPressed();
			}));

			// Only the first entry of shiftList is summarised.
			if( ((CreateTouchPriceCondPaket) event.m_Packet.serviceResponse.body).shiftList != null && ((CreateTouchPriceCondPaket) event.m_Packet.serviceResponse.body).shiftList.size() > 0 ) {

				com.lorvino.pkt.mqtt.response.TouchPriceData data = ((CreateTouchPriceCondPaket) event.m_Packet.serviceResponse.body).shiftList.get(0);

				List<String> infoList = new ArrayList<>();

				String unit = "";
				// A cp code that OptionType.fromCode does not recognise sends the data down the
				// futures path: its name comes from the futures subscription, and both the name
				// and the product id are listed.
				if( SymbolQuote.OptionType.fromCode(data.cp) == null ) {
					String symbolName = ((MasterApplication)BaseApplication.getInstance()).getEventTracker().getOrCreateQuoteSubscription(SymbolCache.MarketType.Futures).getSymbol(data.prodId, data.comym).getName();
					if( !TextUtils.isEmpty(symbolName) ) {
						infoList.add(symbolName);
					}
					if( !TextUtils.isEmpty(data.prodId) ) {
						infoList.add(data.prodId);
					}
					unit = BaseApplication.getInstance().getResources().getString(R.string.quote_futures_order_unit);
					if( !TextUtils.isEmpty(data.comym) ) {
						infoList.add(data.comym);
					}
				}
				else {
					// For options the product id is listed only when no symbol name is found;
					// strike and call/put are bracketed across two items, so strike 17000 and C
					// become "[17000" and "C]", and the space join shows them as "[17000 C]".
					String symbolName = ((MasterApplication)BaseApplication.getInstance()).getEventTracker().getOrCreateQuoteSubscription(SymbolCache.MarketType.Option).getSymbol(data.prodId, data.stkprice, data.cp, data.comym).getName();
					if( !TextUtils.isEmpty(symbolName) ) {
						infoList.add(symbolName);
					}
					else {
						infoList.add(data.prodId);
					}

					unit = BaseApplication.getInstance().getResources().getString(R.string.quote_option_order_unit);
					if( !TextUtils.isEmpty(data.comym) ) {
						infoList.add(data.comym);
					}
					if( !TextUtils.isEmpty(data.stkprice)) {
						infoList.add("[" + data.stkprice);
					}
					if( !TextUtils.isEmpty(data.cp) ) {
						infoList.add(data.cp + "]");
					}
				}

				// Touch text appears only when condition, price and tick are all non-empty, and
				// only for the two shift conditions; any other condition adds nothing.
				if( !TextUtils.isEmpty(data.touCond) && !TextUtils.isEmpty(data.touPrice) && !TextUtils.isEmpty(data.touTick) ) {
					OrderForm.TouchCondition touCond = OrderForm.TouchCondition.fromCode(data.touCond);
					// SHIFT_LESS_THAN pairs with the shift-up text and SHIFT_MORE_THAN with the
					// shift-down text; both are followed by the tick count and its label.
					if( touCond == OrderForm.TouchCondition.SHIFT_LESS_THAN ) {
						infoList.add(BaseApplication.getInstance().getResources().getString(R.string.touch_price_alert_market_deal_price));
						infoList.add(touCond.getDisplayName());
						infoList.add(data.touPrice);
						infoList.add(BaseApplication.getInstance().getResources().getString(R.string.touch_price_shift_up));
						infoList.add(data.touTick);
						infoList.add(BaseApplication.getInstance().getResources().getString(R.string.touch_price_shift_tick_count));
					}
					else if( touCond == OrderForm.TouchCondition.SHIFT_MORE_THAN ) {
						infoList.add(BaseApplication.getInstance().getResources().getString(R.string.touch_price_alert_market_deal_price));
						infoList.add(touCond.getDisplayName());
						infoList.add(data.touPrice);
						infoList.add(BaseApplication.getInstance().getResources().getString(R.string.touch_price_shift_down));
						infoList.add(data.touTick);
						infoList.add(BaseApplication.getInstance().getResources().getString(R.string.touch_price_shift_tick_count));
					}
				}

				if( !TextUtils.isEmpty(data.bs) ) {
					OrderForm.OrderSide os = OrderForm.OrderSide.fromCode(data.bs);
					if( os != null ) {
						infoList.add(os.getDisplayName());
					}
				}
				if( !TextUtils.isEmpty(data.qry) ) {
					// The quantity is followed by the unit chosen above with no space; unit stays
					// empty if neither branch set it.
					infoList.add(String.format("%s%s", data.qry, unit));
				}
				if( !TextUtils.isEmpty(data.os) ) {
					OrderForm.OrderStrategy os = OrderForm.OrderStrategy.fromCode(data.os);
					if( os != null ) {
						infoList.add(os.getDisplayName());
					}
				}

				String price = BaseApplication.getInstance().getResources().getString(R.string.touch_price_alert_price);
				if( !TextUtils.isEmpty(data.ordtype) ) {
					OrderForm.OrderType ot = OrderForm.OrderType.fromCodeOne(data.ordtype);
					if( ot != null ) {
						// Limit orders show the price label with the numeric price and are skipped
						// when that price is empty; other order types show the label with the
						// type's display name.
						if(ot==OrderForm.OrderType.LIMIT){
							if( !TextUtils.isEmpty(data.price) ) {
								infoList.add(price);
								infoList.add(data.price);
							}
						}else{
							infoList.add(price);
							infoList.add(ot.getDisplayName());
						}
					}
				}

				// Layout is the info items joined by single spaces, a blank line, then the server
				// message.
				String dialogMessage = String.format("%s\n\n%s", CommonUtils.join(infoList, " "), event.m_Packet.serviceResponse.msg);

				SpannableString m_message = new SpannableString(dialogMessage);
				// Both spans start at total length minus the message length, so they cover exactly
				// the trailing server message: info "A B" (3 chars) plus "\n\n" plus "OK" gives
				// length 7 and a span of 5 to 7.
				m_message.setSpan(new AbsoluteSizeSpan((int) CommonUtils.dpToPx(18)), m_message.length() - event.m_Packet.serviceResponse.msg.length(), m_message.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				m_message.setSpan(new ForegroundColorSpan(Color.BLACK), m_message.length() - event.m_Packet.serviceResponse.msg.length(), m_message.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

				BaseApplication.getInstance().getCurrentActivity().showDialogWithGravity(BaseApplication.getInstance().getResources().getString(R.string.touch_price_alert_title),
						m_message, btns, Gravity.CENTER);

			}
		}
		else {
			// Failure shows the same two buttons as success, with the error text as the whole
			// message.
			ArrayList<DialogActivity.DialogButton> btns = new ArrayList<>();

			btns.add(new DialogActivity.DialogButton(BaseApplication.getInstance().getResources().getString(R.string.touch_price_alert_continue_create), "0", () -> {

			}));
			btns.add(new DialogActivity.DialogButton(BaseApplication.getInstance().getResources().getString(R.string.sys_close), "0", () -> {
				BaseApplication.getInstance().getCurrentActivity().onBackPressed();
			}));
			BaseApplication.getInstance().getCurrentActivity().showDialogWithGravity(BaseApplication.getInstance().getResources().getString(R.string.touch_price_alert_title),
					"" + event.m_ErrMsg, btns, Gravity.CENTER);
		}

		BaseApplication.getInstance().getActivityManager().setKeyboardDetection(true);
	}

	public void queryProductList() {
		// Reposting on the Ajax bus delivers the cached event again to every subscriber registered
		// there, this fragment included.
		if( m_CacheEvent != null ) {
			BaseApplication.getInstance().getModule(AjaxServiceManager.class).getEventBus().post(m_CacheEvent);
		}
		else {
			// With no cached success yet, the product list is requested from the futures quote
			// API.
			BaseApplication.getInstance().getModule(AjaxServiceManager.class).getFuturesQuoteApi().getTouchProduct();
		}
	}

	/**
	 * Single-page adapter that copies the host's callback, query action and shared Bundle into
	 * every child it builds.
	 */
	private class OptionPagerAdapter extends FragmentStatePagerAdapter {

		private ChangeSymbolCallBack changeSymbolCallBack;
		private Runnable queryProductListAction;
		private Bundle arguments;
		private OptionPagerAdapter(FragmentManager p_fm, ChangeSymbolCallBack p_ChangeSymbolCallBack, Runnable p_QueryProductListAction, Bundle bundle) {
			super(p_fm);
			changeSymbolCallBack = p_ChangeSymbolCallBack;
			queryProductListAction = p_QueryProductListAction;
			arguments = bundle;
		}

		// Removes the fragments restored from the saved state instead of reattaching them
		@Override
		public void restoreState(Parcelable p_State, ClassLoader p_Loader) {
			// Any failure while removing is caught and printed, and restoration then continues
			// without the saved children.
			try {
				Bundle bundle = (Bundle) p_State;
				FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
				if (bundle != null) {
					Iterator<String> iterator = bundle.keySet().iterator();
					while (iterator.hasNext()) {
						String key = iterator.next();
						// Keys starting with "f" are read as saved child fragments; they are
						// removed because callbacks are set only in getItem, so restored children
						// would have none, and super.restoreState is not called, so saved page
						// state is dropped.
						if (key.startsWith("f")) {
							Fragment fragment = getChildFragmentManager().getFragment(bundle, key);
							if (fragment != null) {
								transaction.remove(fragment);
							}
							else {
								Log.w("OptionPagerAdapter", "Bad fragment at key " + key);
							}
						}
					}
					transaction.commit();
					// Running the removal immediately clears the old children before the pager
					// asks getItem for new ones.
					getChildFragmentManager().executePendingTransactions();
				}
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}


		@Override
		public int getCount() {
			// The pager always has exactly one page.
			return 1;
		}

		@Override
		public Fragment getItem(int position) {
			// Each call builds a new child around the same shared Bundle object.
			OptionFragment f = new OptionFragment();
			f.setChangeSymbolCallBack(changeSymbolCallBack);
			f.setQueryProductListAction(queryProductListAction);
			f.setArguments(arguments);
			return f;
		}
	}

	/**
	 * A static nested class, so the framework can recreate it without a host instance; after
	 * recreation both callbacks start null, which is why each use checks for null.
	 */
	public static class OptionFragment extends TouchPriceExOptionShiftFragment {

		private ChangeSymbolCallBack m_ChangeSymbolCallBack;
		private Runnable m_QueryProductListAction;

		@Override
		public void changeSymbol(String prodid, String month,String strikeprice,String cp) {
			// The superclass handles the change first; the host callback then rebuilds the
			// adapter, which replaces this fragment.
			super.changeSymbol(prodid, month, strikeprice, cp);
			if( m_ChangeSymbolCallBack != null ) {
				m_ChangeSymbolCallBack.changeSymbol4(prodid, month, strikeprice, cp);
			}
		}

		@Override
		public void queryProductList() {
			if( m_QueryProductListAction != null ) {
				m_QueryProductListAction.run();
			}
		}

		public void setChangeSymbolCallBack(ChangeSymbolCallBack changeSymbolCallBack) {
			this.m_ChangeSymbolCallBack = changeSymbolCallBack;
		}
		public void setQueryProductListAction(Runnable queryProductListAction) {
			this.m_QueryProductListAction = queryProductListAction;
		}

	}

	/**
	 * Called by the child with the new product id, month, strike price and call/put code.
	 */
	interface ChangeSymbolCallBack {
		void changeSymbol4(String prodId, String month, String strikePrice, String cp);
	}
}
