/*
 * Builds a home screen with a search box, a voice-input button and a two-column grid of shortcut
 * tiles that open other views. Tapping a tile goes through onItemClick to changeView, or to a
 * certificate operation for the "alert" tile. A search sends a symbol-info request to the quote
 * manager. The matching Event_SymbolInfoUpdate then moves the tile for that symbol to the front,
 * or adds a new tile there. The fragment listens on the quote manager's event bus only between
 * onResume and onPause.
 */
package com.lorvino.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.core.MasterApplication;
import com.lorvino.core.model.SymbolCache;
import com.lorvino.common.menu.model.MenuItem;
import com.lorvino.common.menu.model.MenuManager;
import com.lorvino.control.ImageView.MLImageView;
import com.lorvino.event.mqtt.Event_SymbolInfoUpdate;
import com.lorvino.local.R;
import com.lorvino.mportal.BaseApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class IndexFragment extends BaseFragment {

    private IndexDragAdapter m_DragAdapter;
    /**
     * Ordered tile data, passed to the adapter's constructor. A click position is used as an index
     * into this list, and symbol updates reorder it in place.
     */
    private ArrayList<IndexItemData> m_Items = new ArrayList<>();
    private RecyclerView m_RecyclerView;
    private EditText m_EdSearch;
    private MLImageView m_MLImgEdit, m_MLImgMic, m_MLImgSearchRemove;
    /**
     * Tags the speech-recognition request so that onActivityResult handles only its own result.
     */
    private static final int SPEECH_REQUEST_CODE = 987;
    /**
     * Holds the last uppercased query. It is overwritten even when the query is empty, so an empty
     * search makes onSymbolInfoUpdate skip every later update until a new non-empty search.
     */
    private String m_SearchKey;

    /**
     * If the session's menu has no entry for the tile's viewId, the "Cordova" view is opened with
     * that viewId in the bundle. Otherwise the view is opened under its own id.
     */
    private void changeView(IndexItemData itemData) {
        MasterApplication oApp = (MasterApplication) BaseApplication.getInstance();
        MenuManager mgrMenu = oApp.getSessionManager();
        String ViewId = itemData.viewId;
        MenuItem menuItem = mgrMenu.getMenu(ViewId);
        if (menuItem == null) {
            Bundle bundle = new Bundle();
            bundle.putString("viewId", itemData.viewId);
            BaseApplication.getInstance().getActivityManager().openView("Cordova", bundle);
        } else {
            Bundle bundle = new Bundle();
            // Only tiles with a preset symbol, for example "FIT5" or "3008", pass a symbol key.
            // Tiles without one open the view with an empty bundle.
            if (!TextUtils.isEmpty(itemData.symbolId)) {
                bundle.putString("QuoteDetailKeySymbolProdId", itemData.symbolId);
            }
            oApp.getActivityManager().openView(ViewId, bundle);
            // Views whose menu item is flagged with isAddTab are also brought to the front by
            // selecting their tab.
            if (menuItem.isAddTab()) {
                oApp.getActivityManager().selectTabByTag(ViewId);
            }
        }
    }

    private void search(TextView view) {
        String strEdOrg = view.getText().toString();
        // Locale.ENGLISH keeps the case mapping independent of the device locale, so "fit5" always
        // becomes "FIT5".
        String strEd = strEdOrg.toUpperCase(Locale.ENGLISH);
        m_SearchKey = strEd;
        if (!TextUtils.isEmpty(strEd)) {
            BaseApplication.getInstance().getActivityManager().hideKeyboard();
            MasterApplication oApp = (MasterApplication) BaseApplication.getInstance();
            try {
                // Integer.valueOf is used only as a numeric test. "3008" parses and is requested
                // as Stock. "FIT5" throws and is requested as Futures. A numeric string beyond the
                // int range also throws and is sent as Futures.
                Integer.valueOf(strEd);
                //是證券
                oApp.getEventTracker().getQuoteManager().requestSymbolInfo(SymbolCache.MarketType.Stock, strEd);
            } catch (Exception e) {
                //非數字, 先當期貨查詢
                oApp.getEventTracker().getQuoteManager().requestSymbolInfo(SymbolCache.MarketType.Futures, strEd);
                e.printStackTrace();
            }
        }
    }


    @Override
    public void connectionStatusChange(boolean connected) {
        // After a reconnect, the current text is searched again so that the pending symbol request
        // is reissued. An empty box sends nothing but still resets m_SearchKey.
        if (connected) {
            search(m_EdSearch);
        }
    }

    @Override
    public boolean onBackPress() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the top recognition result is used. setText fires the text watcher, which updates
        // the background and clear button, but it does not start a search.
        if (requestCode == SPEECH_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                List<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                if (results != null && results.size() > 0) {
                    String textResult = results.get(0);
                    m_EdSearch.setText(textResult);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The default tiles are seeded in onCreate, so recreating the view keeps the current
        // order. Tiles with a fourth argument carry a preset symbol, and the "alert" viewId is
        // intercepted in onItemClick.
        m_Items.add(new IndexItemData("台指期閃電報價", "閃電報價", "LightningFuturesNew", null, null));
        m_Items.add(new IndexItemData("T字報價", "選擇權報價", "BilateralOption", null, null));
        m_Items.add(new IndexItemData("期貨快點50指期", "期貨報價", "MAPP001070", "FIT5", null));
        m_Items.add(new IndexItemData("證劵快點大立光", "證劵報價", "MAPP001065", "3008", null));
        m_Items.add(new IndexItemData("證劵快點彩晶", "證劵報價", "MAPP001065", "6116", null));
        m_Items.add(new IndexItemData("證劵快點友達", "證劵報價", "MAPP001065", "2409", null));
        m_Items.add(new IndexItemData("證劵快點華邦電", "證劵報價", "MAPP001065", "2344", null));
        m_Items.add(new IndexItemData("證劵快點群創", "證劵報價", "MAPP001065", "3481", null));
        m_Items.add(new IndexItemData("證劵快點", "證劵報價", "MAPP001065", null, null));
        m_Items.add(new IndexItemData("期貨快點", "期貨報價", "MAPP001070", null, null));
        m_Items.add(new IndexItemData("申請憑證", "alert", "alert", null, null));
        m_Items.add(new IndexItemData("商品資訊", "web", "MAPP005000", null, null));
        m_Items.add(new IndexItemData("風險控管", "", "MAPP002000", null, null));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_index, container, false);
        m_MLImgEdit = (MLImageView) view.findViewById(R.id.title_bar_edit_mlimg);
        m_MLImgEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The edit button's selected state mirrors edit mode, because onEditModeChanged
                // sets it. Tapping it toggles the adapter's mode.
                if (v.isSelected()) {
                    m_DragAdapter.exitEditMode();
                } else {
                    m_DragAdapter.enterEditMode(m_RecyclerView);
                }
            }
        });

        //編輯框
        m_EdSearch = (EditText) view.findViewById(R.id.index_search_ed);
        m_EdSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // The mic is disabled while the box has focus. On blur it is re-enabled only if
                // the box itself is enabled, so it stays off in edit mode.
                if (b) {
                    m_MLImgMic.setEnabled(false);
                } else {
                    m_MLImgMic.setEnabled(m_EdSearch.isEnabled());
                }
            }
        });
        m_EdSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Returning true consumes every editor action, but only the search action runs a
                // query.
                if (EditorInfo.IME_ACTION_SEARCH == id) {
                    search(textView);
                }
                return true;
            }
        });
        m_EdSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The clear button is shown only while there is text. The empty and non-empty
                // backgrounds switch at the same time.
                if (TextUtils.isEmpty(editable)) {
                    m_EdSearch.setBackgroundResource(R.drawable.selector_index_search_edit_empty_bg);
                    m_MLImgSearchRemove.setVisibility(View.GONE);
                } else {
                    m_EdSearch.setBackgroundResource(R.drawable.selector_index_search_edit_not_empty_bg);
                    m_MLImgSearchRemove.setVisibility(View.VISIBLE);
                }
            }
        });

        //語音
        m_MLImgMic = (MLImageView) view.findViewById(R.id.index_search_mic_mlimg);
        m_MLImgMic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The request asks the recognizer for up to three zh-TW results, and
                // onActivityResult uses only the first.
                Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                i.putExtra(RecognizerIntent.EXTRA_PROMPT, "Listening...");
                i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh-TW"); // specify the language
                i.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3);
                try {
                    // ActivityNotFoundException is thrown when no app on the device handles the
                    // speech intent. The tap then does nothing apart from printing the stack
                    // trace.
                    startActivityForResult(i, SPEECH_REQUEST_CODE, new Bundle());
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });

        //清除
        m_MLImgSearchRemove = (MLImageView) view.findViewById(R.id.index_search_remove_mlimg);
        m_MLImgSearchRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the text fires afterTextChanged, which hides this button again.
                m_EdSearch.setText("");
                m_EdSearch.clearFocus();
                BaseApplication.getInstance().getActivityManager().hideKeyboard();
            }
        });

        // This sets the initial look of the box and button, because the watcher reacts only to
        // later changes.
        if (TextUtils.isEmpty(m_EdSearch.getText())) {
            m_EdSearch.setBackgroundResource(R.drawable.selector_index_search_edit_empty_bg);
            m_MLImgSearchRemove.setVisibility(View.GONE);
        } else {
            m_EdSearch.setBackgroundResource(R.drawable.selector_index_search_edit_not_empty_bg);
            m_MLImgSearchRemove.setVisibility(View.VISIBLE);
        }

        m_RecyclerView = (RecyclerView) view.findViewById(R.id.indrx_rev);
        GridLayoutManager layoutManager = new GridLayoutManager(container.getContext(), 2);
        m_RecyclerView.setLayoutManager(layoutManager);
        ItemTouchHelper.Callback callback = new ItemTouchCallback();
        ItemTouchHelper helper = new ItemTouchHelper(callback);
        helper.attachToRecyclerView(m_RecyclerView);
        // The adapter calls back into the fragment when edit mode changes and when a tile is
        // tapped.
        IndexItemListener onEditModeListener = new IndexItemListener() {
            @Override
            public void onEditModeChanged(boolean isDrag) {
                // While tiles are being dragged, search and voice input are disabled and the
                // keyboard is hidden, so typing cannot compete with the edit gestures.
                if (isDrag) {
                    m_EdSearch.setEnabled(false);
                    m_MLImgMic.setEnabled(false);
                    m_MLImgEdit.setSelected(true);
                    m_EdSearch.clearFocus();
                    BaseApplication.getInstance().getActivityManager().hideKeyboard();
                } else {
                    m_EdSearch.setEnabled(true);
                    m_MLImgMic.setEnabled(true);
                    m_MLImgEdit.setSelected(false);
                }
            }

            @Override
            public void onItemClick(View view, int pos, int mode) {
                try {
                    // pos is read straight from m_Items. Any failure here, such as an out-of-range
                    // index, is caught and printed.
                    IndexItemData indexItemData = m_Items.get(pos);
                    // The "alert" tile opens no view. It starts a certificate operation with mode
                    // "Q", using the session's ID number, account and the fetched URL.
                    if (indexItemData.viewId.equals("alert")) {
                        String twcaUrl;
                        MasterApplication oApp = (MasterApplication) BaseApplication.getInstance();
                        twcaUrl = oApp.fetchTwcaUrl();
                        oApp.getTwcaCertUtil().startCAOperation("Q", oApp.getSessionManager2().getIdno(), true, twcaUrl, oApp.getSessionManager2().getAccount());
                    } else {
                        changeView(indexItemData);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        m_DragAdapter = new IndexDragAdapter(container.getContext(), helper, onEditModeListener, m_Items);
        m_RecyclerView.setAdapter(m_DragAdapter);
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        MasterApplication mOApp = (MasterApplication) BaseApplication.getInstance();
        // Subscriptions are dropped and the bus is unregistered here, paired with the register
        // call in onResume, so that a paused fragment receives no updates.
        mOApp.getEventTracker().getQuoteManager().unsubscribeQuotes();
        mOApp.getEventTracker().getQuoteManager().getEventBus().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        MasterApplication mOApp = (MasterApplication) BaseApplication.getInstance();
        mOApp.getEventTracker().getQuoteManager().getEventBus().register(this);
    }

    /**
     * Events are delivered on the main thread because this handler mutates the list and notifies
     * the adapter.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSymbolInfoUpdate(Event_SymbolInfoUpdate event) {
        // Only the reply to the current search is handled. For example, typing "fit5" sets the key
        // to "FIT5", and only an update with id "FIT5" gets past this check.
        if (event.m_SymbolInfo != null && !TextUtils.isEmpty(m_SearchKey) && event.m_SymbolInfo.id.equals(m_SearchKey)) {
            int taretIdx = -1;
            for (int i = 0; i < m_Items.size(); i++) {
                IndexItemData indexItemData = m_Items.get(i);
                // The first tile with a matching symbolId wins, even if later tiles share the same
                // symbol.
                if (event.m_SymbolInfo.id.equals(indexItemData.symbolId)) {
                    taretIdx = i;
                    break;
                }
            }
            if (taretIdx != -1) {
                IndexItemData targetIndexItemData = m_Items.get(taretIdx);
                // A tile already at index 0 is left where it is. For a match at index 5, the tile
                // is removed and reinserted at 0, and the adapter is told that item 5 moved to 0.
                if (taretIdx > 0) {
                    m_Items.remove(taretIdx);
                    m_Items.add(0, targetIndexItemData);
                    m_DragAdapter.notifyItemMoved(taretIdx, 0);
                }
            } else {
                IndexItemData indexItemData = null;
                try {
                    // This is the same numeric test as in search. A numeric id gets a tile with
                    // the "MAPP001065" view, and any other id gets a tile with the "MAPP001070"
                    // view. Each title is the prefix followed by the symbol name.
                    Integer.valueOf(event.m_SymbolInfo.id);
                    //證券快點台泥
                    String title = String.format(Locale.ENGLISH, "證劵快點%s", event.m_SymbolInfo.name);
                    indexItemData = new IndexItemData(title, "證劵報價", "MAPP001065", event.m_SymbolInfo.id, null);
                } catch (NumberFormatException e) {
                    //期貨快點MCCB
                    String title = String.format(Locale.ENGLISH, "期貨快點%s", event.m_SymbolInfo.name);
                    indexItemData = new IndexItemData(title, "期貨報價", "MAPP001070", event.m_SymbolInfo.id, null);
                    e.printStackTrace();
                }
                // The new tile goes to the front, and the whole grid is refreshed.
                m_Items.add(0, indexItemData);
                m_DragAdapter.notifyDataSetChanged();
            }
            return;
        }
        // This is reached only when the event did not match the current search. Its error message
        // is shown as a centered dialog even when it concerns some other symbol.
        if (event.m_ErrMsg != null) {
            BaseApplication.getInstance().getCurrentActivity().showMessageWithGravity(BaseApplication.getInstance().getString(R.string.sys_msg), event.m_ErrMsg, Gravity.CENTER);           //出現dialog
        }
    }
}
