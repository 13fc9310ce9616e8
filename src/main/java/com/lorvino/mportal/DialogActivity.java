/*
 * Builds and shows the app's styled message dialogs, and tears the app down when the activity is
 * destroyed. Callers pass a title, a message and a list of DialogButton descriptions.
 * showDialogInternal inflates one Dialog on the UI thread and lays out a button per description
 * through createButton. Every dialog is tracked in openDialogs until it is dismissed, and dialogs
 * with a tag are also kept in the dialogs map so the same tag cannot be shown twice at once.
 * onDestroy dismisses whatever is still open and then starts restartApp, which kills the process
 * on a background thread.
 */
package com.lorvino.mportal;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lorvino.common.CommonUtils;
import com.lorvino.common.R;

import java.util.ArrayList;
import java.util.HashMap;

public class DialogActivity extends OrientationActivity {
    /**
     * Latest dialog built for each non-empty tag. A new dialog with the same tag replaces the old
     * entry, and entries are not removed when a dialog is dismissed, so showDialogInternal checks
     * isShowing rather than the map entry alone.
     */
    HashMap<String, Dialog> dialogs = new HashMap<>();

    /**
     * Every dialog built here that has not been dismissed yet, tagged or not.
     */
    private final ArrayList<Dialog> openDialogs = new ArrayList<>();

    /**
     * Inflates the button layout chosen by data.style: "1" is white, "2" is blue, and anything
     * else, including the "0" the constructors default to, uses the default layout. A click always
     * closes the given dialog.
     */
    private Button createButton(Dialog dialog, DialogButton data) {
        Button button;
        if (data.style.equals("1"))
            button = (Button) getLayoutInflater().inflate(
                    R.layout.dialog_white_button, null);
        else if (data.style.equals("2"))
            button = (Button) getLayoutInflater().inflate(
                    R.layout.dialog_blue_button, null);
        else
            button = (Button) getLayoutInflater().inflate(
                    R.layout.dialog_def_button, null);

        button.setText(data.text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs before dismiss, so it sees the dialog still open. A listener
                // that throws leaves the dialog on screen.
                data.runListener();
                dialog.dismiss();
            }
        });

        int visibility = data.getVisibility();

        // Only the three standard View visibility constants are applied. Any other value keeps
        // whatever visibility the inflated layout declares.
        if (visibility == View.VISIBLE)
            button.setVisibility(View.VISIBLE);
        else if (visibility == View.INVISIBLE)
            button.setVisibility(View.INVISIBLE);
        else if (visibility == View.GONE)
            button.setVisibility(View.GONE);

        return button;
    }

    /**
     * Plain description of one dialog button. The constructors normalise null text to "" and a
     * null or empty style to "0", so createButton can call equals on style without a null check.
     */
    public static class DialogButton {
        CharSequence text = "";
        String style = "";
        ClickListener listener = null;
        int visibility = View.VISIBLE;

        public interface ClickListener {
            void onClick2();
        }

        /**
         * Delegates to the three-argument constructor for text, style and listener, then overrides
         * the default VISIBLE. An INVISIBLE button still takes up its layout slot.
         */
        public DialogButton(CharSequence text, String style, int visibility, ClickListener listener) {
            this(text, style, listener);
            this.visibility = visibility;
        }

        public void runListener() {
            if (listener != null)
                listener.onClick2();

        }

        public int getVisibility() {
            return visibility;
        }

        public DialogButton(CharSequence text, String style, ClickListener listener) {
            this.text = text != null ? text : "";

            if (!TextUtils.isEmpty(style))
                this.style = style;
            else
                this.style = "0";

            this.listener = listener;
        }

        /**
         * Looks the text up through the application's resources. Any failure, such as an unknown
         * id, gives an empty label instead of an exception.
         */
        public DialogButton(int textResId, String style, ClickListener listener) {
            try {
                this.text = BaseApplication.getInstance().getResources()
                        .getString(textResId);
            } catch (Exception e) {
                this.text = "";
            }
            if (!TextUtils.isEmpty(style))
                this.style = style;
            else
                this.style = "0";

            this.listener = listener;
        }
    }

    /**
     * The two branches together cover every SDK level, so one of them always runs. On level 8 and
     * above the killing is handed to a separate thread so the caller, onDestroy here, returns at
     * once.
     */
    private void restartApp(Context context) {
        // kill process and restart app
        if (Build.VERSION.SDK_INT < 8) {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            activityManager.restartPackage(getPackageName());
        } else if (Build.VERSION.SDK_INT >= 8) {
            final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            final String packageName = getApplicationInfo().processName;
            new Thread(new ProcessKiller(activityManager, packageName), "Process Killer").start();
        }
    }

    /**
     * Polls the running processes up to 100 times, whether or not a kill succeeds. It looks for
     * the entry whose name matches processName.
     */
    class ProcessKiller implements Runnable {
        private ActivityManager activityManager;
        private String processName;
        private int attemptsLeft = 100;

        public ProcessKiller(ActivityManager activityManager, String processName) {
            this.activityManager = activityManager;
            this.processName = processName;
        }

        @Override
        public void run() {
            if (activityManager == null || TextUtils.isEmpty(processName)) {
                return;
            }

            // Each pass scans the list until the first entry with a matching name. If no entry
            // matches, the pass only uses up one attempt.
            while (attemptsLeft > 0) {
                for (ActivityManager.RunningAppProcessInfo process : activityManager.getRunningAppProcesses()) {
                    if (process.processName.equals(processName)) {
                        // At importance 400 or higher it asks the system to kill this package's
                        // background processes. Below that it yields and lets the next pass check
                        // again.
                        if (process.importance >= 400)
                            activityManager.killBackgroundProcesses(getPackageName());
                        else
                            Thread.yield();
                        break;
                    }
                }
                attemptsLeft--;
            }

        }
    }

    /**
     * 顯示單按訊息窗
     *
     * @param title   標題文字
     * @param message 訊息文字
     */
    public void showMessage(CharSequence title, CharSequence message) {
        // One OK button with style "0" and no listener, so pressing it only closes the dialog. It
        // reaches showDialog and therefore uses left-aligned text.
        ArrayList<DialogButton> btns = new ArrayList<DialogButton>();
        btns.add(new DialogButton(R.string.sys_ok, "0", null));

        showDialog(title, message, btns);
    }


    /**
     * 顯示單按訊息窗
     *
     * @param title   標題文字
     * @param message 訊息文字
     */
    public void showMessageWithGravity(CharSequence title, CharSequence message, int gravity) {
        ArrayList<DialogButton> btns = new ArrayList<DialogButton>();
        btns.add(new DialogButton(R.string.sys_ok, "0", null));

        showDialogWithGravity(title, message, btns, gravity);
    }

    /**
     * 顯示複數按鈕訊息窗
     *
     * @param title   標題文字
     * @param message 訊息文字
     * @param btns    按鈕陣列
     */
    public void showDialog(CharSequence title, CharSequence message,
                           ArrayList<DialogButton> btns) {
        // A null list falls back to a single OK button. An empty list is passed on as is and gives
        // a dialog with no buttons.
        if (btns != null) {
            showDialogWithGravity(title, message, btns, Gravity.LEFT);
        } else {
            showMessageWithGravity(title, message, Gravity.LEFT);
        }
    }

    public void showDialogWithGravity(CharSequence title, CharSequence message,
                                      ArrayList<DialogButton> btns, int gravity) {
        showDialogInternal(null, title, message, btns, gravity);
    }

    /**
     * Every showing method here passes a null tag, so the duplicate check applies only to callers
     * that supply one. All view work is posted to the UI thread, so this method may be called from
     * any thread.
     */
    public void showDialogInternal(final String tag, final CharSequence title, final CharSequence message,
                                   final ArrayList<DialogButton> btns, final int gravity) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Dialog dlg = null, preDlg;
                // For example, if the tag "net" is already showing, a second call with "net" does
                // nothing. After that dialog is dismissed, the next call builds a new one.
                if (!TextUtils.isEmpty(tag)) {
                    preDlg = dialogs.get(tag);
                    // a dialog with this tag is still on screen
                    if (preDlg != null && preDlg.isShowing()) {
                        return;
                    }
                }
                dlg = new Dialog(DialogActivity.this,
                        R.style.MLDialogDesignedStyle);
                if (!TextUtils.isEmpty(tag)) {
                    dialogs.put(tag, dlg);
                }
                final Dialog shown = dlg;
                // The dismiss listener removes the dialog again, so openDialogs holds exactly the
                // dialogs not yet dismissed. onDestroy relies on this.
                openDialogs.add(shown);
                dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface d) {
                        openDialogs.remove(shown);
                    }
                });

                dlg.setContentView(R.layout.dialog_ml_style);

                TextView tvTitle;
                tvTitle = (TextView) dlg.findViewById(R.id.tv_title);
                // With an empty title, the title view keeps the visibility set in the layout.
                if (!TextUtils.isEmpty(title)) {
                    tvTitle.setVisibility(View.VISIBLE);
                    tvTitle.setText(title);
                }
                ScrollView mSvMessage = (ScrollView) dlg.findViewById(R.id.sv_msg);
                if (!TextUtils.isEmpty(message)) {
                    TextView tvMessage2 = (TextView) dlg.findViewById(R.id.tv_msg);
                    tvMessage2.setMovementMethod(ScrollingMovementMethod.getInstance());
                    tvMessage2.setGravity(gravity);
                    tvMessage2.setText(message);
                } else {
                    // Without a message, the scroll area is hidden. A 24dp bottom padding on the
                    // title keeps space above the buttons.
                    tvTitle.setPadding(0, 0, 0, (int) CommonUtils.dpToPx(24));
                    mSvMessage.setVisibility(View.GONE);
                }

                LinearLayout mLayoutGroupBtns = (LinearLayout) dlg.findViewById(R.id.dialog_footer);

                if (btns != null && !btns.isEmpty()) {
                    int btnHeight = (int) CommonUtils.dpToPx(36);
                    // A single button gets a fixed 124dp by 36dp size with weight 0 and no
                    // padding, rather than stretching across the footer.
                    if (btns.size() == 1) {
                        DialogButton btn = btns.get(0);
                        Button mBtn = createButton(dlg, btn);
                        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams((int) CommonUtils.dpToPx(124),
                                btnHeight,
                                0f);
                        mBtn.setPadding(0, 0, 0, 0);
                        mBtn.setLayoutParams(param);

                        mLayoutGroupBtns.addView(mBtn);
                    } else {
                        for (int i = 0; i < btns.size(); i++) {
                            DialogButton btn = btns.get(i);
                            Button mBtn = createButton(dlg, btn);
                            // Several buttons use width 0 with weight 1, so they split the footer
                            // equally. Every button except the last gets an 8dp right margin; with
                            // 3 buttons the margins are 8, 8 and 0.
                            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(0, btnHeight, 1f);
                            param.rightMargin = i == btns.size() - 1 ? 0 : (int) CommonUtils.dpToPx(8);
                            mBtn.setLayoutParams(param);

                            mLayoutGroupBtns.addView(mBtn);
                        }
                    }
                }
                // Touches outside the dialog do not close it, so the buttons are the intended way
                // out.
                dlg.setCanceledOnTouchOutside(false);
                dlg.show();
            }
        });
    }


    /**
     * Asks whether to leave, with centred text. Both real buttons close the dialog, and only Yes
     * has a listener.
     */
    protected void showExitConfirm() {
        ArrayList<DialogButton> btns = new ArrayList<DialogButton>();
        // An invisible, empty button that still takes one of three equal weighted slots. It pushes
        // No and Yes into the right two thirds of the footer.
        btns.add(new DialogButton("", "0", View.INVISIBLE, null));
        btns.add(new DialogButton(getString(R.string.sys_no), "0", null));
        btns.add(new DialogButton(getString(R.string.sys_yes), "0",
                new DialogButton.ClickListener() {
                    @Override
                    public void onClick2() {
                        // Finishes the activity the application reports as current, which need not
                        // be this one.
                        BaseApplication.getInstance().getCurrentActivity().finish();
                    }
                }));

        showDialogWithGravity(getString(R.string.sys_msg), getString(R.string.sys_leave_app),
                btns, Gravity.CENTER);
    }

    @Override
    protected void onDestroy() {
        // Iterates over a copy, because each dismiss triggers the listener that removes the dialog
        // from openDialogs.
        for (Dialog d : new ArrayList<>(openDialogs)) {
            if (d.isShowing())
                d.dismiss();
        }
        openDialogs.clear();
        super.onDestroy();
        // Runs after super.onDestroy on every destroy, so each teardown of this activity also
        // starts the process-killing thread.
        restartApp(this);
    }
}
