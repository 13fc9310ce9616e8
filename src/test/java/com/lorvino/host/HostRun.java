package com.lorvino.host;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorvino.core.model.SymbolQuote;
import com.lorvino.core.service.TradeDispatcher;
import com.lorvino.event.mqtt.Event_QuoteUpdate;
import com.lorvino.mportal.BaseApplication;
import com.lorvino.mportal.MPortal;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command: starts the stand-in servers and the app, then runs the host script named by -Dhost.script, a
 * JSON list of steps doing what the page and the user would do:
 * {"exec": [service, action, args(, ms to wait for the callback: 15000)]} a cordova.exec call,
 * {"action": [name, data]} a WL action from the page,
 * {"tap": "id or text"} and {"type": ["id", "text"(, "enter" | "done")]} on a native view (in the latest dialog while it
 * shows; a tap on a list's row clicks that item; on a button not there yet waits for the dialog that has it; "enter"
 * presses the keyboard's action key, e.g. search; "done" types with the soft keyboard open and closes it after;
 * "id@text" is the view with that id in the row showing the text),
 * {"drag": ["id or text", "id or text"]} a finger dragging one view onto another, {"scroll": ["list id", position]},
 * {"wait": ms}, {"control": [server, path, json]} a stand-in's control endpoint, {"broker": "stop" | "start"}.
 * Each callback result, each message the page receives and each quote update on QuoteManager's bus is printed;
 * a PNG of the screen (with the latest dialog while it shows) is saved after each step in target/host/.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HostRun {

    @Test
    public void run() throws Exception {
        String script = System.getProperty("host.script", "");
        JsonArray steps = script.isEmpty() ? new JsonArray()
                : JsonParser.parseString(new String(Files.readAllBytes(new File(script).toPath()), StandardCharsets.UTF_8)).getAsJsonArray();
        Host.startBackend();
        Host.startTwca();
        try {
            Host.start();
            MPortal portal = Host.portal();
            Host.Page page = new Host.Page(portal);
            String receiver = page.send("WLBridge", "addActionReceiver", "[]");
            BaseApplication.getInstance().getModule(TradeDispatcher.class).getQuoteManager().getEventBus().register(new QuoteWatch());
            shot(0, "start");
            int printed = 0;
            for (int i = 0; i < steps.size(); i++) {
                JsonObject step = steps.get(i).getAsJsonObject();
                System.out.println("[host] step " + (i + 1) + ": " + step);
                if (step.has("exec")) {
                    JsonArray call = step.getAsJsonArray("exec");
                    String result = page.exec(call.get(0).getAsString(), call.get(1).getAsString(), call.get(2).toString(),
                            call.size() > 3 ? call.get(3).getAsLong() : 15000);
                    System.out.println("[host]   result: " + result);
                } else if (step.has("action")) {
                    JsonArray action = step.getAsJsonArray("action");
                    String result = page.sendAction(action.get(0).getAsString(), action.size() > 1 ? action.get(1).toString() : "{}");
                    System.out.println("[host]   result: " + result);
                    Host.await(() -> false, 500);
                } else if (step.has("tap")) {
                    String tap = step.get("tap").getAsString();
                    View view = view(tap);
                    if (view != null && view.getParent() instanceof AdapterView) {
                        // a row of a list (a picker's choices): the list takes the tap
                        AdapterView<?> list = (AdapterView<?>) view.getParent();
                        int position = list.getPositionForView(view);
                        list.performItemClick(view, position, list.getItemIdAtPosition(position));
                        Host.idle();
                    } else if (view != null) {
                        // a label's tap lands on the row or tile around it that listens
                        while (!view.isClickable() && view.getParent() instanceof View) {
                            view = (View) view.getParent();
                        }
                        view.performClick();
                        Host.idle();
                    } else {
                        System.out.println("[host]   dialog: " + Host.tapDialog(tap).replace("\n", " | "));
                    }
                } else if (step.has("type")) {
                    JsonArray type = step.getAsJsonArray("type");
                    TextView box = (TextView) view(type.get(0).getAsString());
                    if (type.size() > 2 && "done".equals(type.get(2).getAsString())) {
                        Host.type(box, type.get(1).getAsString());
                    } else {
                        box.setText(type.get(1).getAsString());
                    }
                    if (type.size() > 2 && "enter".equals(type.get(2).getAsString())) {
                        box.onEditorAction(box.getImeOptions() & EditorInfo.IME_MASK_ACTION);
                    }
                    Host.idle();
                } else if (step.has("drag")) {
                    JsonArray drag = step.getAsJsonArray("drag");
                    Host.drag(view(drag.get(0).getAsString()), view(drag.get(1).getAsString()));
                } else if (step.has("scroll")) {
                    JsonArray scroll = step.getAsJsonArray("scroll");
                    ((RecyclerView) view(scroll.get(0).getAsString())).scrollToPosition(scroll.get(1).getAsInt());
                    Host.await(() -> false, 300);
                } else if (step.has("wait")) {
                    Host.await(() -> false, step.get("wait").getAsLong());
                } else if (step.has("control")) {
                    JsonArray control = step.getAsJsonArray("control");
                    int port = "twca".equals(control.get(0).getAsString()) ? Host.TWCA_PORT : Host.BACKEND_PORT;
                    JsonElement body = control.size() > 2 ? control.get(2) : null;
                    System.out.println("[host]   reply: " + Host.control(port, control.get(1).getAsString(), body == null ? null : body.toString()));
                } else if (step.has("broker")) {
                    if ("stop".equals(step.get("broker").getAsString())) {
                        Host.stopBroker();
                    } else {
                        Host.startBroker();
                    }
                }
                List<String> messages = page.results(receiver);
                for (; printed < messages.size(); printed++) {
                    System.out.println("[host]   to page: " + messages.get(printed));
                }
                shot(i + 1, step.keySet().iterator().next());
            }
        } finally {
            Host.stop();
        }
    }

    /** Prints each quote update that the app's screens get on QuoteManager's bus. */
    public static class QuoteWatch {
        @Subscribe
        public void onQuote(Event_QuoteUpdate event) {
            SymbolQuote q = event.m_Symbol;
            System.out.println("[host]   Event_QuoteUpdate " + q.getMarket() + " " + q.getCode() + q.getSubcode1() + q.getSubcode2()
                    + q.getSuffix() + ": deal " + q.getValue(SymbolQuote.QuoteField.DEAL_PRICE)
                    + ", bid " + q.getValue(SymbolQuote.QuoteField.BUY_PRICE1) + " x " + q.getValue(SymbolQuote.QuoteField.BUY_VOL1)
                    + ", ask " + q.getValue(SymbolQuote.QuoteField.SELL_PRICE1) + " x " + q.getValue(SymbolQuote.QuoteField.SELL_VOL1)
                    + " (" + event.m_UpdateFileds.size() + " fields changed)");
        }
    }

    /**
     * The view named by id or by its text: in the latest dialog's window while it shows, else on the screen; null
     * when none is there yet (a tap then waits for a dialog with that button).
     */
    private static View view(String name) {
        if (name.contains("@")) {
            // "id@text": the view with that id in the row (or tile) that shows the text
            View label = view(name.substring(name.indexOf('@') + 1));
            int id = label == null ? 0 : label.getResources().getIdentifier(name.substring(0, name.indexOf('@')), "id", Host.PACKAGE);
            for (View row = label; row != null; row = row.getParent() instanceof View ? (View) row.getParent() : null) {
                if (row.findViewById(id) != null) {
                    return row.findViewById(id);
                }
            }
            return null;
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = dialog != null && dialog.isShowing() ? find(dialog.getWindow().getDecorView(), name) : null;
        if (view == null) {
            view = find(BaseApplication.getInstance().getCurrentActivity().getWindow().getDecorView(), name);
        }
        return view;
    }

    private static View find(View root, String name) {
        int id = root.getResources().getIdentifier(name, "id", Host.PACKAGE);
        if (id != 0 && root.findViewById(id) != null) {
            return root.findViewById(id);
        }
        if (root instanceof TextView && root.getVisibility() == View.VISIBLE && name.contentEquals(((TextView) root).getText())) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void shot(int index, String name) throws Exception {
        File file = new File(String.format("target/host/step-%02d-%s.png", index, name));
        Host.screenshot(BaseApplication.getInstance().getCurrentActivity(), file);
        System.out.println("[host]   screen: " + file);
    }
}
