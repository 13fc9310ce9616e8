/*
 * Drives MPortal's dialogs under Robolectric and checks them through the newest dialog
 * ShadowDialog recorded. Each test calls Host.start and takes the portal. The first test calls
 * showMessage and showDialogInternal directly; the second sends a back message from a Host.Page
 * and waits for the exit confirm to appear. The text and button helpers find views by id in that
 * dialog, and button picks a footer child by position. tearDown pairs every start with Host.stop.
 */
package com.lorvino.mportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvino.common.R;
import com.lorvino.host.Host;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

/** DialogActivity's message and button dialogs, and the exit confirm the page's back button reaches. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DialogActivityTest {

    @After
    public void tearDown() throws Exception {
        // JUnit runs @After even when a test fails, so a failed test still stops the host before
        // the next one starts.
        Host.stop();
    }

    private static String text(Dialog dialog, int id) {
        // If the dialog has no view with this id, the cast result is null and getText throws,
        // failing the test at that point.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static Button button(Dialog dialog, int index) {
        // Buttons are found by their position among dialog_footer's children, so index 0 is the
        // first button added and the tests depend on that order.
        return (Button) ((LinearLayout) dialog.findViewById(R.id.dialog_footer)).getChildAt(index);
    }

    @Test
    public void messageAndButtonDialogsShowTheirLayoutsAndButtonsAnswer() throws Exception {
        Host.start();
        MPortal portal = Host.portal();
        portal.showMessage("Title", "Message");
        // getLatestDialog returns the dialog shown most recently, here the one showMessage just
        // opened.
        Dialog message = ShadowDialog.getLatestDialog();
        assertEquals("Title", text(message, R.id.tv_title));
        assertEquals("Message", text(message, R.id.tv_msg));
        assertEquals(1, ((LinearLayout) message.findViewById(R.id.dialog_footer)).getChildCount());
        assertEquals(portal.getString(R.string.sys_ok), button(message, 0).getText().toString());
        button(message, 0).performClick();
        // Clicking the OK button dismisses the dialog without any action of its own.
        assertFalse(message.isShowing());

        List<String> clicked = new ArrayList<>();
        // Each DialogButton takes two strings and an action; the action only records which button
        // fired.
        ArrayList<DialogActivity.DialogButton> buttons = new ArrayList<>();
        buttons.add(new DialogActivity.DialogButton("A", "1", () -> clicked.add("A")));
        buttons.add(new DialogActivity.DialogButton("B", "2", () -> clicked.add("B")));
        // The message is empty, which hides the sv_msg scroll view (checked as GONE below).
        portal.showDialogInternal("tag", "Tagged", "", buttons, Gravity.CENTER);
        Dialog tagged = ShadowDialog.getLatestDialog();
        portal.showDialogInternal("tag", "Again", "", buttons, Gravity.CENTER); // same tag while showing: not shown
        // getLatestDialog still returns the first dialog, which shows that the second call with
        // the same tag opened nothing new.
        assertEquals(tagged, ShadowDialog.getLatestDialog());
        assertEquals(View.GONE, tagged.findViewById(R.id.sv_msg).getVisibility());
        assertEquals(portal.getColor(R.color.dialog_title_text), button(tagged, 0).getCurrentTextColor()); // white button
        assertEquals(0xFFFFFFFF, button(tagged, 1).getCurrentTextColor()); // blue button
        button(tagged, 1).performClick();
        // Only the clicked button's action runs, so the list holds "B" alone, and the click also
        // dismisses the dialog.
        assertEquals(List.of("B"), clicked);
        assertFalse(tagged.isShowing());
    }

    @Test
    public void backButtonWithNothingToGoBackToAsksBeforeExit() throws Exception {
        Host.start();
        MPortal portal = Host.portal();
        Host.Page page = new Host.Page(portal);
        // The page asks ViewManagerPlugin to go back with the "BackButton" argument; with nothing
        // to go back to, this opens the exit confirm.
        page.send("ViewManagerPlugin", "back", "[\"BackButton\"]");
        // The page message is handled asynchronously, so the test polls for up to 5000 ms until a
        // dialog exists.
        assertTrue(Host.await(() -> ShadowDialog.getLatestDialog() != null, 5000));
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(portal.getString(R.string.sys_leave_app), text(confirm, R.id.tv_msg));
        // In the confirm, the first footer slot is kept but invisible, the second is "No", and the
        // third (clicked later) confirms leaving.
        assertEquals(View.INVISIBLE, button(confirm, 0).getVisibility());
        assertEquals(portal.getString(R.string.sys_no), button(confirm, 1).getText().toString());
        button(confirm, 1).performClick();
        // "No" only dismisses the confirm; the activity is not finishing.
        assertFalse(confirm.isShowing() || portal.isFinishing());

        page.send("ViewManagerPlugin", "back", "[\"BackButton\"]");
        // Waits for a new dialog instance rather than the dismissed one, because the latest-dialog
        // reference would otherwise still be the old confirm.
        assertTrue(Host.await(() -> ShadowDialog.getLatestDialog() != confirm, 5000));
        // The third footer button accepts the exit, which finishes MPortal.
        button(ShadowDialog.getLatestDialog(), 2).performClick();
        assertTrue(portal.isFinishing());
    }
}
