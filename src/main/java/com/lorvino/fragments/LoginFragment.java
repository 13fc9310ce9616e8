/*
 * Builds the login screen: it inflates the layout, partly masks the account field, styles the
 * login and experience buttons, and keeps the remember-account and remember-password toggles in
 * step with the typed text. Tapping login runs checkLogin, which checks the account, turns the two
 * toggles into a RememberType name and calls login. login shows a blocking progress dialog and
 * passes the credentials to the LoginManager. The answer arrives as an Event_Login on the event
 * bus, which the fragment joins in onResume and leaves in onPause. onLoginEvent then navigates,
 * calls sendLoginToWeb or shows an error, and the token-expired flag from the arguments changes
 * where it navigates.
 */
package com.lorvino.fragments;

import android.app.ProgressDialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import app.core.MasterApplication;
import com.lorvino.common.CommonUtils;
import com.lorvino.common.menu.model.MenuItem;
import com.lorvino.common.menu.model.MenuManager;
import com.lorvino.control.ImageView.MLImageView;
import com.lorvino.login.LoginManager;
import com.lorvino.event.ajax.Event_Login;
import com.lorvino.local.R;
import com.lorvino.mportal.BaseApplication;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LoginFragment extends BaseFragment {

    private EditText m_EdAccount, m_EdPassWord;

    private MLImageView m_MLImgAccountRemove, m_MLImgPassWordRemove, m_MLImgAccountRemember, m_MLImgPassWordRemember;

    private TextView m_TvAccountHint, m_TvPassWordHint;

    private RelativeLayout m_RlAccount, m_RlPassWord;

    /**
     * Created in login and dismissed in onLoginEvent; null until the first login attempt.
     */
    private ProgressDialog m_Progress;

    /**
     * Argument key read in onCreate; when true, a successful login opens home instead of the login
     * manager's home page.
     */
    public final static String LOGIN_KEY_TOKEN_EXPIRED = "LOGIN_KEY_TOKEN_EXPIRED";

    /**
     * Stays false when no arguments were supplied, because the lookup in onCreate fails and the
     * exception is swallowed.
     */
    private boolean m_IsTokenExpiredMode = false;

    @Override
    public void connectionStatusChange(boolean isConnected) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // getArguments() returns null if the fragment was created without a bundle; the
            // resulting exception is caught below and the flag keeps its default of false.
            m_IsTokenExpiredMode = getArguments().getBoolean(LOGIN_KEY_TOKEN_EXPIRED, false);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.fragment_login, container, false);

        m_EdAccount = rootView.findViewById(R.id.login_account_ed);
        // Masks display indices 2 through 8 inclusive, so a typed "A123456789" shows as
        // "A1*******9". getText() still returns the unmasked characters, which checkLogin sends.
        m_EdAccount.setTransformationMethod(new MaskingTransformationMethod(2, 8, '*'));
        m_EdPassWord = rootView.findViewById(R.id.login_password_ed);
        m_MLImgAccountRemove = rootView.findViewById(R.id.login_account_remove_mlimg);
        m_MLImgPassWordRemove = rootView.findViewById(R.id.login_password_remove_mlimg);
        m_TvAccountHint = rootView.findViewById(R.id.login_account_msg_tv);
        m_TvPassWordHint = rootView.findViewById(R.id.login_password_msg_tv);
        // These two layouts carry the remember state: "selected" means the option is ticked and
        // "enabled" means it may be toggled. checkLogin reads only the selected flags.
        m_RlAccount = rootView.findViewById(R.id.login_remember_account_rl);
        m_RlPassWord = rootView.findViewById(R.id.login_remember_password_rl);

        TextView tvLogin = rootView.findViewById(R.id.login_login_tv);
        ColorStateList csLogin = CommonUtils.createColorStateList(
                CommonUtils.getColorCompat(android.R.color.white),
                CommonUtils.getColorCompat(R.color.masterlink_red),
                CommonUtils.getColorCompat(R.color.masterlink_red),
                CommonUtils.getColorCompat(R.color.masterlink_red)
        );
        tvLogin.setTextColor(csLogin);

        View viewLogin = rootView.findViewById(R.id.login_login_ll);
        StateListDrawable loginDrawable = createLoginBackground();
        viewLogin.setBackground(loginDrawable);
        viewLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The whole login row is the click target, not just its label.
                checkLogin();
            }
        });

        TextView tvExperience = rootView.findViewById(R.id.login_experience_tv);
        ColorStateList csExperience = CommonUtils.createColorStateList(
                CommonUtils.getColorCompat(R.color.medium_grey),
                CommonUtils.getColorCompat(R.color.masterlink_red),
                CommonUtils.getColorCompat(R.color.masterlink_red),
                CommonUtils.getColorCompat(R.color.masterlink_red)
        );
        tvExperience.setTextColor(csExperience);

        View viewExperience = rootView.findViewById(R.id.login_experience_ll);
        StateListDrawable experienceDrawable = createExperienceBackground();
        viewExperience.setBackground(experienceDrawable);
        viewExperience.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        m_MLImgAccountRemember = rootView.findViewById(R.id.login_account_remember_mlimg);
        m_MLImgPassWordRemember = rootView.findViewById(R.id.login_password_remember_mlimg);

        // Set Remember Status
        m_MLImgAccountRemember.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toggle does nothing while the account layout is disabled, which the account
                // watcher enforces whenever the account text is empty. Turning remember-account
                // off also disables the password toggle, so remember-password can only be changed
                // while remember-account is on.
                if (m_RlAccount.isEnabled()) {
                    if (m_RlAccount.isSelected()) {
                        m_RlAccount.setSelected(false);
                        // The password layout's selected flag is left as it was; checkLogin
                        // ignores it while remember-account is off.
                        m_RlPassWord.setEnabled(false);
                    } else {
                        m_RlAccount.setSelected(true);
                        m_RlPassWord.setEnabled(true);
                    }
                }
            }
        });

        m_MLImgPassWordRemember.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Works only while the password layout is enabled, meaning the account is
                // non-empty and remember-account is ticked.
                if (m_RlPassWord.isEnabled()) {
                    if (m_RlPassWord.isSelected()) {
                        m_RlPassWord.setSelected(false);
                    } else {
                        m_RlPassWord.setSelected(true);
                    }
                }
            }
        });

        // Remove Text
        m_MLImgAccountRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires the account watcher with an empty value, which hides the
                // hint and disables this icon and both remember toggles.
                m_EdAccount.setText("");
            }
        });

        m_MLImgPassWordRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing fires the password watcher, which hides the password hint and disables
                // this icon.
                m_EdPassWord.setText("");
            }
        });

        // Account TextChangeListener
        m_EdAccount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Keeps the hint colour, the clear icon and both remember toggles consistent with
                // the text: empty or null text makes the hint transparent and disables everything,
                // while any text shows the hint in grey and enables the clear icon and
                // remember-account.
                if (s != null) {
                    if (TextUtils.isEmpty(s.toString())) {
                        m_TvAccountHint.setTextColor(Color.TRANSPARENT);
                        m_MLImgAccountRemove.setEnabled(false);
                        m_RlAccount.setEnabled(false);
                        m_RlPassWord.setEnabled(false);
                    } else {
                        m_TvAccountHint.setTextColor(ResourcesCompat.getColor(
                                BaseApplication.getInstance().getResources(),
                                R.color.medium_grey, null
                        ));
                        m_MLImgAccountRemove.setEnabled(true);
                        m_RlAccount.setEnabled(true);

                        // Remember-password becomes available again only if remember-account is
                        // already ticked, matching the rule in the remember-account click handler.
                        if (m_RlAccount.isSelected()) {
                            m_RlPassWord.setEnabled(true);
                        } else {
                            m_RlPassWord.setEnabled(false);
                        }
                    }
                } else {
                    m_MLImgAccountRemove.setEnabled(false);
                    m_TvAccountHint.setTextColor(Color.TRANSPARENT);
                    m_RlAccount.setEnabled(false);
                    m_RlPassWord.setEnabled(false);
                }
            }
        });

        // Password TextChangeListener
        m_EdPassWord.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only the password hint and clear icon follow the password text; the remember
                // toggles depend on the account field alone.
                if (s != null) {
                    if (TextUtils.isEmpty(s.toString())) {
                        m_TvPassWordHint.setTextColor(Color.TRANSPARENT);
                        m_MLImgPassWordRemove.setEnabled(false);
                    } else {
                        m_TvPassWordHint.setTextColor(ResourcesCompat.getColor(
                                BaseApplication.getInstance().getResources(),
                                R.color.medium_grey, null
                        ));
                        m_MLImgPassWordRemove.setEnabled(true);
                    }
                } else {
                    m_MLImgPassWordRemove.setEnabled(false);
                    m_TvPassWordHint.setTextColor(Color.TRANSPARENT);
                }
            }
        });

        return rootView;
    }

    /**
     * Delivered on the main thread because it touches views and starts navigation; it is received
     * only between onResume and onPause.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoginEvent(Event_Login event) {
        // The dialog is dismissed before the status is checked, so it closes for every outcome,
        // including LOGIN_ING.
        if (m_Progress != null && m_Progress.isShowing()) {
            m_Progress.dismiss();
        }

        if (event != null) {
            MasterApplication masterApplication = (MasterApplication) BaseApplication.getInstance();
            LoginManager loginManager = masterApplication.getSessionManager2();

            // On success the application is told first, then navigation follows. In token-expired
            // mode home is opened directly; otherwise the login manager's home page is looked up
            // in the menu manager.
            if (event.m_Status == LoginManager.LoginEvent.LOGIN_OK) {
                ((MasterApplication) BaseApplication.getInstance()).onLoggedIn();
                if (m_IsTokenExpiredMode) {
                    BaseApplication.getInstance().getActivityManager().openHome();
                } else {
                    MenuManager menuManager = masterApplication.getSessionManager();
                    String homePage = loginManager.getHomePage();
                    MenuItem tmpMenu = menuManager.getMenu(homePage);

                    // A home page with no menu entry is opened as the "Cordova" view, with the
                    // page id passed under "viewId". A known menu entry is opened by its own id,
                    // and its tab is also selected when isAddTab is true.
                    if (tmpMenu == null) {
                        Bundle bundle = new Bundle();
                        bundle.putString("viewId", homePage);
                        BaseApplication.getInstance().getActivityManager().openView("Cordova", bundle);
                    } else {
                        masterApplication.getActivityManager().openView(homePage, null);
                        if (tmpMenu.isAddTab()) {
                            masterApplication.getActivityManager().selectTabByTag(homePage);
                        }
                    }
                }
            } else if (event.m_Status == LoginManager.LoginEvent.LOGIN_ING) {
                // An in-progress status triggers sendLoginToWeb; no new progress dialog is shown
                // for this step.
                loginManager.sendLoginToWeb();
            } else {
                // Every other status shows the event's message as an error on the account field.
                m_EdAccount.setError(event.m_Msg);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Restores a resize-on-keyboard input mode for whatever screen follows, replacing the
        // ADJUST_NOTHING mode set in onResume.
        BaseApplication.getInstance().getCurrentActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_IS_FORWARD_NAVIGATION | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        );
        ((MasterApplication) BaseApplication.getInstance()).getSessionManager2().getEventBus().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Posted to the account field so the soft input mode change runs on the UI thread after
        // the resume pass has finished.
        m_EdAccount.post(new Runnable() {
            @Override
            public void run() {
                BaseApplication.getInstance().getCurrentActivity().getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
                );
            }
        });

        ((MasterApplication) BaseApplication.getInstance()).getSessionManager2().getEventBus().register(this);
    }

    private void login(String account, String password, String type) {
        // Indeterminate and not cancelable, so the user cannot dismiss it; only onLoginEvent
        // closes it.
        m_Progress = ProgressDialog.show(this.getActivity(), null, getString(R.string.login), true, false);
        // Only the account is upper-cased; the password is passed exactly as typed.
        account = account.toUpperCase();
        MasterApplication masterApplication = (MasterApplication) BaseApplication.getInstance();
        // type is a RememberType constant name such as "ALL", "IDONLY" or "NONE", as built in
        // checkLogin.
        masterApplication.getSessionManager2().forwardRegistration(account, password, type);
    }

    /**
     * Builds three rounded shapes for the login button and hands them to buildStateDrawable. All
     * three have a 1dp brand-red border; the first is filled brand red and the other two are
     * filled with "#00FFFFFF", whose alpha of zero makes them transparent.
     */
    private StateListDrawable createLoginBackground() {
        int selectedTextColor = ResourcesCompat.getColor(
                BaseApplication.getInstance().getResources(),
                R.color.masterlink_red, null
        );
        int selectedBackgroundColor = Color.parseColor("#00FFFFFF");
        int pressedTextColor = Color.parseColor("#00FFFFFF");
        int stokeSelectedColor = ResourcesCompat.getColor(
                BaseApplication.getInstance().getResources(),
                R.color.masterlink_red, null
        );
        int pressedStokeColor = ResourcesCompat.getColor(
                BaseApplication.getInstance().getResources(),
                R.color.masterlink_red, null
        );
        int disabledStokeColor = ResourcesCompat.getColor(
                BaseApplication.getInstance().getResources(),
                R.color.masterlink_red, null
        );
        // The dp value is converted to pixels and truncated to an int; the same value is used for
        // every corner.
        int cornerRadio = (int) CommonUtils.dpToPx(25);
        int borderWidth = (int) CommonUtils.dpToPx(1);

        GradientDrawable selected = new GradientDrawable();
        // GradientDrawable takes eight radii, an x and y pair for each of the four corners, so
        // repeating one value gives evenly rounded corners.
        selected.setCornerRadii(new float[]{cornerRadio, cornerRadio, cornerRadio, cornerRadio, cornerRadio, cornerRadio, cornerRadio, cornerRadio});
        // Dash width and gap of 0 draw a solid border.
        selected.setStroke(borderWidth, stokeSelectedColor, 0, 0);
        selected.setColor(selectedTextColor);

        GradientDrawable pressed = new GradientDrawable();
        pressed.setCornerRadii(new float[]{cornerRadio, cornerRadio, cornerRadio, cornerRadio, cornerRadio, cornerRadio, cornerRadio, cornerRadio});
        pressed.setStroke(borderWidth, pressedStokeColor, 0, 0);
        pressed.setColor(selectedBackgroundColor);

        GradientDrawable disabled = new GradientDrawable();
        disabled.setCornerRadii(new float[]{cornerRadio, cornerRadio, cornerRadio, cornerRadio, cornerRadio, cornerRadio, cornerRadio, cornerRadio});
        disabled.setStroke(borderWidth, disabledStokeColor, 0, 0);
        disabled.setColor(pressedTextColor);

        return CommonUtils.buildStateDrawable(selected, pressed, disabled);
    }

    /**
     * Same shape as the login background, but every fill is transparent, so only the border
     * differs: grey on the first drawable and brand red on the other two.
     */
    private StateListDrawable createExperienceBackground() {
        int selectedTextColor = Color.parseColor("#00FFFFFF");
        int selectedBackgroundColor = Color.parseColor("#00FFFFFF");
        int pressedTextColor = Color.parseColor("#00FFFFFF");

        int stokeSelectedColor = ResourcesCompat.getColor(
                BaseApplication.getInstance().getResources(),
                R.color.medium_grey, null
        );
        int pressedStokeColor = ResourcesCompat.getColor(
                BaseApplication.getInstance().getResources(),
                R.color.masterlink_red, null
        );
        int disabledStokeColor = ResourcesCompat.getColor(
                BaseApplication.getInstance().getResources(),
                R.color.masterlink_red, null
        );
        int cornerRadio = (int) CommonUtils.dpToPx(25);
        int borderWidth = (int) CommonUtils.dpToPx(1);

        GradientDrawable selected = new GradientDrawable();
        selected.setCornerRadii(new float[]{cornerRadio, cornerRadio, cornerRadio, cornerRadio, cornerRadio, cornerRadio, cornerRadio, cornerRadio});
        selected.setStroke(borderWidth, stokeSelectedColor, 0, 0);
        selected.setColor(selectedTextColor);

        GradientDrawable pressed = new GradientDrawable();
        pressed.setCornerRadii(new float[]{cornerRadio, cornerRadio, cornerRadio, cornerRadio, cornerRadio, cornerRadio, cornerRadio, cornerRadio});
        pressed.setStroke(borderWidth, pressedStokeColor, 0, 0);
        pressed.setColor(selectedBackgroundColor);

        GradientDrawable disabled = new GradientDrawable();
        disabled.setCornerRadii(new float[]{cornerRadio, cornerRadio, cornerRadio, cornerRadio, cornerRadio, cornerRadio, cornerRadio, cornerRadio});
        disabled.setStroke(borderWidth, disabledStokeColor, 0, 0);
        disabled.setColor(pressedTextColor);

        return CommonUtils.buildStateDrawable(selected, pressed, disabled);
    }

    /**
     * Validates the account, derives the remember mode and starts the login; the password is not
     * checked here and may be empty.
     */
    private void checkLogin() {
        String account = m_EdAccount.getText().toString();
        String password = m_EdPassWord.getText().toString();

        // An empty account stops the login and shows an error on the account field instead of
        // calling login.
        if (!TextUtils.isEmpty(account)) {
            LoginManager.RememberType rememberType = LoginManager.RememberType.NONE;
            // Remember-account off gives NONE whatever the password toggle shows. Account on with
            // password on gives ALL, and account on with password off gives IDONLY.
            if (m_RlAccount.isSelected()) {
                if (m_RlPassWord.isSelected()) {
                    rememberType = LoginManager.RememberType.ALL;
                } else {
                    rememberType = LoginManager.RememberType.IDONLY;
                }
            }

            login(account, password, rememberType.name());
        } else {
            m_EdAccount.setError(BaseApplication.getInstance().getResources().getString(R.string.login_account_empty));
        }
    }

    // Replaces the characters from index start to end (inclusive) with maskChar
    class MaskingTransformationMethod extends PasswordTransformationMethod {
        /**
         * Inclusive index range to mask, fixed at construction; the field here passes 2 and 8.
         */
        private int start;
        private int end;
        private char maskChar;

        public MaskingTransformationMethod(int start, int end, char replace) {
            this.start = start;
            this.end = end;
            this.maskChar = replace;
        }

        @Override
        public CharSequence getTransformation(CharSequence source, View view) {
            // Wraps the source instead of copying it, so length and unmasked characters are read
            // from the source each time.
            return new MaskedCharSequence(source);
        }

        private class MaskedCharSequence implements CharSequence {
            private CharSequence text;

            public MaskedCharSequence(CharSequence source) {
                this.text = source;
            }

            @Override
            public char charAt(int index) {
                // Positions outside the range, or text too short to reach it, show the real
                // character; "AB" therefore stays "AB".
                if (index >= start && index <= end) {
                    return maskChar;
                }
                return text.charAt(index);
            }

            @Override
            public int length() {
                return text.length();
            }

            @Override
            public CharSequence subSequence(int start, int end) {
                // The parameters shadow the mask fields, but charAt still reads the fields, so a
                // slice keeps the mask at absolute positions: subSequence(1, 4) of "A123456789"
                // gives "1**".
                StringBuilder sb = new StringBuilder(end - start);
                for (int i = start; i < end; i++) {
                    sb.append(charAt(i));
                }
                return sb.toString();
            }
        }
    }
}
