/*
 * Lets a user log in, ask for a password reset or create an account, using three pages in one
 * ViewFlipper whose displayed child decides which form is checked and which field gets focus.
 * Every button tap and keyboard action goes through onClick or onEditorAction, which either flip
 * the page or call login, resetPassword or register. Each of those runs validateForm on the
 * displayed page, shows a progress dialog and calls MTOneApiController with a listener that hides
 * the progress and reports the result. The cancel menu item goes back, or starts the scan activity
 * in restore mode.
 */
package com.dalvinix.homebrite.uil.fragments.main;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.dalvinix.homebrite.R;
import com.dalvinix.homebrite.bll.colleagues.AnalyticsController;
import com.dalvinix.homebrite.bll.colleagues.MTOneApiController;
import com.dalvinix.homebrite.bll.helpers.REST;
import com.dalvinix.homebrite.uil.activities.HbMainActivity;
import com.dalvinix.homebrite.uil.fragments.base.FragmentBase;

/**
 * Displays the login, forgot password and registration pages to the user.
 */
public class LoginRegisterFragment extends FragmentBase
    implements View.OnClickListener, TextView.OnEditorActionListener
{
    //****************************************************************
    // Private constants
    //****************************************************************

    private static final int VIEW_LOGIN = 0;
    /**
     * These are child indexes of login_flipper, so they must match the order of the pages in
     * fragment_login_register; validateForm and the delayed focus runnable switch on them.
     */
    private static final int VIEW_FORGOT_PASSWORD = 1;
    private static final int VIEW_REGISTER = 2;

    //****************************************************************
    // Public data members
    //****************************************************************

    public String TAG = LoginRegisterFragment.class.getSimpleName();

    //****************************************************************
    // Private data members
    //****************************************************************

    private ViewFlipper mViewFlipper;
    /**
     * Views of the login page, then the forgot-password page, then the register page; all are
     * bound in onCreateView and are null before it runs.
     */
    private TextView mForgotPwdLink, mOrText;
    private EditText mLoginEmail, mLoginPassword;
    private Button mLoginButton, mRegistrationButton;
    private EditText mForgotEmail;
    private Button mSendButton, mForgotCancelButton;
    private EditText mRegisterEmail, mRegisterPassword, mRegisterConfirm;
    private Button mRegisterButton, mCancelButton;

    //****************************************************************
    // Menus
    //****************************************************************

    private MenuItem.OnMenuItemClickListener mMenuCallbackListener =
            new MenuItem.OnMenuItemClickListener()
            {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem)
                {
                    // Hides the keyboard opened from the login email field before leaving; in
                    // restore mode, starting the scan activity takes the place of back navigation.
                    hideSoftKeyboard(mLoginEmail);
                    if( !getMainActivity().isInRestoreMode() )
                        getMainActivity().getActivityController().handleBackPressed();
                    else {
                        Log.d("scanflow", "startScanActivity 4444 ");
                        getMainActivity().startScanActivity();

                    }

                    // Returning false marks the click as not consumed, so the menu's normal
                    // handling may still run after this listener.
                    return false;
                }
            };

    //****************************************************************
    // Constructor & standard fragment event handlers
    //****************************************************************

    /**
     * Default constructor.
     */
    public LoginRegisterFragment()
    {
        // The cancel menu and its listener are registered with the base class at construction,
        // before any view exists.
        setHasOptionsMenu(true);
        addOptionsMenu(R.menu.menuitem_cancel);
        addMenuListener(mMenuCallbackListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        mView = inflater.inflate(R.layout.fragment_login_register,
                container, false);

        mViewFlipper = (ViewFlipper) mView.findViewById(R.id.login_flipper);

        // Log in page
        mForgotPwdLink = (TextView) mView.findViewById(R.id.forgotpwd_link);
        mLoginEmail = (EditText) mView.findViewById(R.id.login_email);
        mLoginPassword = (EditText) mView.findViewById(R.id.login_password);
        mLoginButton = (Button) mView.findViewById(R.id.login_button);
        mRegistrationButton = (Button) mView.findViewById(R.id.login_register_button);
        mOrText = (TextView) mView.findViewById(R.id.login_register_or);

        // Forgot password page
        mForgotEmail = (EditText) mView.findViewById(R.id.forgotpwd_email);
        mSendButton = (Button) mView.findViewById(R.id.forgotpwd_send_button);
        mForgotCancelButton = (Button) mView.findViewById(R.id.forgotpwd_cancel_button);

        // Register page
        mRegisterEmail = (EditText) mView.findViewById(R.id.register_email);
        mRegisterPassword = (EditText) mView.findViewById(R.id.register_password);
        mRegisterConfirm = (EditText) mView.findViewById(R.id.register_password_confirm);
        mRegisterButton = (Button) mView.findViewById(R.id.register_button);
        mCancelButton = (Button) mView.findViewById(R.id.register_cancel_button);

        // Show the registration button and "or", EXCEPT for locked devices
        boolean isLocked = getMainActivity().isLocked();
        // With the register button gone, the register page cannot be reached, since only that
        // button's click flips to VIEW_REGISTER.
        mRegistrationButton.setVisibility(isLocked? View.GONE : View.VISIBLE);
        mOrText.setVisibility(isLocked? View.GONE : View.VISIBLE);

        // Listen for tapping of action buttons
        mLoginEmail.setOnEditorActionListener(this);
        mLoginPassword.setOnEditorActionListener(this);
        mForgotEmail.setOnEditorActionListener(this);
        mRegisterEmail.setOnEditorActionListener(this);
        mRegisterPassword.setOnEditorActionListener(this);
        mRegisterConfirm.setOnEditorActionListener(this);
        mForgotPwdLink.setOnClickListener(this);
        mLoginButton.setOnClickListener(this);
        mRegistrationButton.setOnClickListener(this);
        mSendButton.setOnClickListener(this);
        mForgotCancelButton.setOnClickListener(this);
        mRegisterButton.setOnClickListener(this);
        mCancelButton.setOnClickListener(this);

        // The default title is hidden and replaced by an upper-cased one from setActionBarTitle,
        // which the page switches in onClick keep up to date.
        ActionBar ab = getActivity().getActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowTitleEnabled(false);
        setActionBarTitle(getString(R.string.login).toUpperCase());

        return mView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // The 400 ms delay puts focusing off until after this callback; the displayed child is
        // read when the runnable runs, so whichever page shows then gets its email field focused.
        mLoginEmail.postDelayed(new Runnable() {
            @Override
            public void run()
            {
                int idx = mViewFlipper.getDisplayedChild();
                if( idx == VIEW_LOGIN )
                    setFocus(mLoginEmail);
                else if( idx == VIEW_REGISTER )
                    setFocus(mRegisterEmail);
                else if( idx == VIEW_FORGOT_PASSWORD )
                    setFocus(mForgotEmail);
            }
        }, 400);
    }

    //****************************************************************
    // Event handlers
    //****************************************************************

    @Override
    public void onClick(View view)
    {
        // Dispatches on the view id, so one listener serves all six buttons and the
        // forgot-password link.
        if( view.getId() == R.id.forgotpwd_link )
        {
            // Unlike the switch to the register page, this leaves the action bar title as the
            // login title.
            mViewFlipper.setDisplayedChild(VIEW_FORGOT_PASSWORD);
            setFocus(mForgotEmail);
        }
        else if( view.getId() == R.id.login_button )
            login();
        else if( view.getId() == R.id.forgotpwd_send_button )
            resetPassword();
        else if( view.getId() == R.id.login_register_button )
        {
            // The title is changed along with the page so the action bar names the register form.
            mViewFlipper.setDisplayedChild(VIEW_REGISTER);
            setActionBarTitle(getString(R.string.register).toUpperCase());
            setFocus(mRegisterEmail);
        }
        else if( view.getId() == R.id.register_button )
            register();
        else if( view.getId() == R.id.forgotpwd_cancel_button ||
                 view.getId() == R.id.register_cancel_button )
        {
            // Both cancel buttons return to the login page and restore the login title that the
            // register switch changed.
            setActionBarTitle(getString(R.string.login).toUpperCase());
            mViewFlipper.setDisplayedChild(VIEW_LOGIN);
            setFocus(mLoginEmail);
        }
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId,
                                  KeyEvent keyEvent)
    {
        // Each field's NEXT action moves focus to the next field of the same page. Returning false
        // reports the action as not consumed, so the editor's default handling still runs.
        if( textView.getId() == R.id.login_email )
        {
            if( actionId == EditorInfo.IME_ACTION_NEXT )
                setFocus(mLoginPassword);
        }
        else if( textView.getId() == R.id.login_password )
        {
            if( actionId == EditorInfo.IME_ACTION_DONE )
            {
                // Focus moves to the login button and the keyboard closes, but no login starts;
                // the user still taps the button.
                mLoginButton.requestFocus();
                hideSoftKeyboard(mLoginPassword);
            }
        }
        else if( textView.getId() == R.id.register_email )
        {
            if( actionId == EditorInfo.IME_ACTION_NEXT )
                setFocus(mRegisterPassword);
        }
        else if( textView.getId() == R.id.register_password )
        {
            if( actionId == EditorInfo.IME_ACTION_NEXT )
                setFocus(mRegisterConfirm);
        }
        else if( textView.getId() == R.id.register_password_confirm )
        {
            if( actionId == EditorInfo.IME_ACTION_NEXT ||
                    actionId == EditorInfo.IME_ACTION_DONE )
            {
                hideSoftKeyboard(mRegisterConfirm);
                // Both NEXT and DONE on the confirm field submit by passing the register button to
                // onClick, which dispatches to register().
                onClick(mRegisterButton);
            }
        }

        return false;
    }

    /**
     * Returns the main activity this fragment belongs to.
     * @return the activity
     */
    public HbMainActivity getMainActivity()
    {
        // getActivity() returns null while the fragment is detached; the delayed runnable in login
        // checks for that before using the result.
        return (HbMainActivity) getActivity();
    }

    /**
     * Shows a progress dialog, sends the user's email and password to the
     * MTOne API to create a new account, and handles the success or failure
     * of that request.
     */
    private void register()
    {
        // Called from the register page, so validateForm checks the register fields.
        if( validateForm() )
        {
            hideSoftKeyboard(mRegisterEmail);
            getMainActivity().showProgress(getString(R.string.registering));

            String eml = mRegisterEmail.getText().toString();
            String pwd = mRegisterPassword.getText().toString();
            String pwdc = mRegisterConfirm.getText().toString();
            // The confirmation is sent along with the password even though validateForm has
            // already checked that the two match.
            MTOneApiController.createAccount(eml, pwd, pwdc,
                new MTOneApiController.OnApiLoginListener() {
                    @Override
                    public void onLogin(@Nullable String apiToken)
                    {
                        // Progress is hidden in both outcomes; a non-null token means the account
                        // was created and a session obtained.
                        getMainActivity().hideProgress();

                        if( apiToken != null )
                        {
                            // The getInstance() result is unused; logEvent is called statically. A
                            // successful registration logs both a register event and a
                            // settings-login event.
                            AnalyticsController.getInstance();
                            AnalyticsController.logEvent(AnalyticsController.AnalyticsEvent.CLOUD_REGISTER);
                            AnalyticsController.getInstance();
                            AnalyticsController.logEvent(AnalyticsController.AnalyticsEvent.CLOUD_LOGIN_FROM_SETTINGS);

                            getMainActivity().getActivityController().handleBackPressed();
                            Toast.makeText(getActivity(),
                                    R.string.login_success,
                                    Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            // On failure the user stays on the register page and the email field
                            // is focused for another try.
                            getMainActivity().alert(R.string.registration_invalid_title,
                                R.string.registration_failed);
                            setFocus(mRegisterEmail);
                        }
                    }
                });
        }
        else
        {
            getMainActivity().alert(R.string.form_invalid_title,
                    R.string.register_invalid_msg);
            setFocus(mRegisterEmail);
        }
    }

    /**
     * Shows a progress dialog, sends the user's email and password to the
     * MTOne API, and handles the success or failure of that request.
     */
    private void login()
    {
        // Called from the login page, so validateForm checks the login email and password.
        if( validateForm() )
        {
            hideSoftKeyboard(mLoginEmail);
            getMainActivity().showProgress(getString(R.string.logging_in));

            String eml = mLoginEmail.getText().toString();
            String pwd = mLoginPassword.getText().toString();
            MTOneApiController.login(eml, pwd, new MTOneApiController.OnApiLoginListener() {
                @Override
                public void onLogin(String apiToken)
                {
                    getMainActivity().hideProgress();

                    if( apiToken != null )
                    {
                        // Held in a final local so the else branch uses the same activity.
                        final HbMainActivity hbMainActivity = getMainActivity();

                        // In restore mode the user is not sent back; instead the restore-mode
                        // settings fragment is shown after one second.
                        if( getMainActivity().isInRestoreMode() )
                        {
                            AnalyticsController.getInstance();
                            AnalyticsController.logEvent(AnalyticsController.AnalyticsEvent.CLOUD_LOGIN_FROM_PIN);

                            hbMainActivity.getHandler().postDelayed(
                                new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        // The activity is fetched again when the delay ends; if
                                        // the fragment has been detached by then, nothing is
                                        // shown.
                                        if (getMainActivity() != null)
                                            getMainActivity().showRestoreModeSettingsFragment();
                                    }
                                }, 1000);
                        }
                        else {
                            hbMainActivity.getActivityController().handleBackPressed();

                            AnalyticsController.getInstance();
                            AnalyticsController.logEvent(AnalyticsController.AnalyticsEvent.CLOUD_LOGIN_FROM_SETTINGS);
                        }

                        // The success toast is shown in both the restore and the normal branch.
                        Toast.makeText(getActivity(),
                                R.string.login_success,
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // The alert uses login_invalid_msg as its title and login_failed as its
                        // message.
                        getMainActivity().alert(R.string.login_invalid_msg,
                            R.string.login_failed);
                        setFocus(mLoginEmail);
                    }
                }
            });
        }
        else
        {
            getMainActivity().alert(R.string.form_invalid_title,
                R.string.login_invalid_msg);
            setFocus(mLoginEmail);
        }
    }

    /**
     * Sends a password reset request to the user's email address and handles
     * the success or failure of that request.
     */
    private void resetPassword()
    {
        // Called from the forgot-password page, so only the reset email field is validated.
        if( validateForm() )
        {
            hideSoftKeyboard(mForgotEmail);
            getMainActivity().showProgress(getString(R.string.resetting_password));

            MTOneApiController.resetPassword(mForgotEmail.getText().toString(),
                new MTOneApiController.OnPasswordResetListener() {
                    @Override
                    public void onResult(boolean success, @Nullable String errorMessage)
                    {
                        getMainActivity().hideProgress();

                        // Message choice: on success, forgotpwd_success; on failure with text,
                        // that text; on failure with null or "", forgotpwd_failed from the check
                        // below.
                        String msg = success? getString(R.string.forgotpwd_success) :
                                errorMessage;

                        String title = getString(R.string.forgotpwd_title);
                        if( msg == null || msg.isEmpty() )
                            msg = getString(R.string.forgotpwd_failed);

                        // The login page is shown again in both outcomes, before the alert
                        // appears.
                        mViewFlipper.setDisplayedChild(VIEW_LOGIN);
                        setFocus(mLoginEmail);
                        getMainActivity().alert(title, msg);

                        // Only a successful request is logged to analytics.
                        if( success )
                        {
                            AnalyticsController.getInstance();
                            AnalyticsController.logEvent(AnalyticsController.AnalyticsEvent.CLOUD_PASSWORD_RESET_REQUEST);
                        }
                    }
                });
        }
        else
        {
            getMainActivity().alert(R.string.form_invalid_title,
                    R.string.forgotpwd_invalid);
            setFocus(mForgotEmail);
        }
    }

    /**
     * Checks the input of the currently displayed page.
     * @return true if the input of the displayed page is valid
     */
    private boolean validateForm()
    {
        // Starts true, so a child index outside the three pages is treated as valid.
        boolean isValid = true;

        switch(mViewFlipper.getDisplayedChild())
        {
            case VIEW_LOGIN:
                // Login needs a valid email and any non-empty password.
                isValid = (REST.isValidEmail(mLoginEmail.getText().toString()) &&
                        !mLoginPassword.getText().toString().isEmpty());
                break;

            case VIEW_FORGOT_PASSWORD:
                isValid = REST.isValidEmail(mForgotEmail.getText().toString());
                break;

            case VIEW_REGISTER:
                isValid = (REST.isValidEmail(mRegisterEmail.getText().toString()) &&
                        !mRegisterPassword.getText().toString().isEmpty() &&
                        !mRegisterConfirm.getText().toString().isEmpty());

                // Runs only when the other checks passed; for example, password "abc" with
                // confirmation "abd" makes the form invalid.
                if( isValid && !mRegisterPassword.getText().toString().equals(
                        mRegisterConfirm.getText().toString()) )
                    isValid = false;

                break;

            default:
                break;
        }

        return isValid;
    }
}
