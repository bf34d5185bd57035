/*
 * Lets a logged-in user change the account email and/or password, or log out. Saving, from the
 * menu or from DONE or NEXT on the last field, runs updateAccount. That method checks the email
 * pair and the password pair separately and sends only the valid parts, with null for the rest, to
 * MTOneApiController.updateAccount. On success it clears the API token and logs in again with
 * credentials read from Preferences. showStatusMessage then reports the outcome and leaves the
 * page on success. Logout asks for confirmation before it calls the API and goes back.
 */
package com.dalvinix.homebrite.uil.fragments.main;

import android.app.ActionBar;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dalvinix.homebrite.R;
import com.dalvinix.homebrite.bll.colleagues.MTOneApiController;
import com.dalvinix.homebrite.bll.helpers.REST;
import com.dalvinix.homebrite.uil.activities.HbMainActivity;
import com.dalvinix.homebrite.uil.fragments.base.FragmentBase;

import unnamed.Preferences;

/**
 * Displays the account page to the user.
 */
public class MyAccountFragment extends FragmentBase
    implements View.OnClickListener, TextView.OnEditorActionListener
{
    //****************************************************************
    // Public data members
    //****************************************************************

    public String TAG = MyAccountFragment.class.getSimpleName();

    //****************************************************************
    // Private data members
    //****************************************************************

    private EditText mEmail, mConfirmEmail;
    /**
     * Bound in onCreateView; null before the view is created.
     */
    private EditText mPassword, mConfirmPassword;
    private Button mLogoutButton;

    //****************************************************************
    // Menus
    //****************************************************************

    private MenuItem.OnMenuItemClickListener mMenuListener = new MenuItem.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                // Save runs the same update as DONE on the last field; cancel hides the keyboard
                // and goes back without saving.
                if( item.getItemId() == R.id.menuitem_save )
                    updateAccount();
                else if( item.getItemId() == R.id.menuitem_cancel )
                {
                    hideSoftKeyboard(mEmail);
                    getMainActivity().getActivityController().handleBackPressed();
                }

                // Returning false leaves the click unconsumed, so normal menu handling may still
                // run.
                return false;
            }
        };

    //****************************************************************
    // Constructor & standard fragment event handlers
    //****************************************************************

    /**
     * Default constructor.
     */
    public MyAccountFragment()
    {
        // The save and cancel menu and their listener are handed to the base class at
        // construction.
        setHasOptionsMenu(true);
        addOptionsMenu(R.menu.menuitems_save_cancel);
        addMenuListener(mMenuListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        mView = inflater.inflate(R.layout.fragment_my_account,
                container, false);

        mEmail = (EditText) mView.findViewById(R.id.myaccount_email);
        mConfirmEmail = (EditText) mView.findViewById(R.id.myaccount_email_confirm);
        mPassword = (EditText) mView.findViewById(R.id.myaccount_password);
        mConfirmPassword = (EditText) mView.findViewById(R.id.myaccount_password_confirm);
        mLogoutButton = (Button) mView.findViewById(R.id.myaccount_logout_button);

        mLogoutButton.setOnClickListener(this);

        mEmail.setOnEditorActionListener(this);
        mConfirmEmail.setOnEditorActionListener(this);
        mPassword.setOnEditorActionListener(this);
        mConfirmPassword.setOnEditorActionListener(this);

        ActionBar ab = getActivity().getActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle(R.string.my_account);

        return mView;
    }

    @Override
    public void onClick(View view)
    {
        if( view.getId() == R.id.myaccount_logout_button )
            logout();
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId,
                                  KeyEvent keyEvent)
    {
        // NEXT moves through email, email confirmation, password and password confirmation in that
        // order.
        if( textView.getId() == R.id.myaccount_email )
        {
            if( actionId == EditorInfo.IME_ACTION_NEXT )
                setFocus(mConfirmEmail);
        }
        else if( textView.getId() == R.id.myaccount_email_confirm )
        {
            if( actionId == EditorInfo.IME_ACTION_NEXT )
                setFocus(mPassword);
        }
        else if( textView.getId() == R.id.myaccount_password )
        {
            if( actionId == EditorInfo.IME_ACTION_NEXT )
                setFocus(mConfirmPassword);
        }
        else if( textView.getId() == R.id.myaccount_password_confirm )
        {
            if( actionId == EditorInfo.IME_ACTION_NEXT ||
                    actionId == EditorInfo.IME_ACTION_DONE )
            {
                // Either NEXT or DONE on the last field submits the form directly.
                hideSoftKeyboard(mConfirmPassword);
                updateAccount();
            }
        }

        return false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // A save item already in the menu is taken as a sign that the menu is built, so the base
        // class is called only when it is absent.
        if( menu.findItem(R.id.menuitem_save) == null )
            super.onCreateOptionsMenu(menu, inflater);
    }

    public void logout()
    {
        hideSoftKeyboard(mEmail);
        // Passing null as the last argument gives no callback for the other dialog button, so only
        // confirming logs out.
        getMainActivity().confirm(
            getString(R.string.logout_confirm_title),
            getString(R.string.logout_confirm_msg),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i)
                {
                    MTOneApiController.logout();
                    // After logout the page is left; in restore mode the scan activity is also
                    // started.
                    getMainActivity().getActivityController().handleBackPressed();
                    if(getMainActivity().isInRestoreMode()) {
                        Log.d("scanflow", "startScanActivity 0909909 ");
                        getMainActivity().startScanActivity();
                    }
                }
            },
            null);
    }

    /**
     * Returns the main activity this fragment belongs to.
     * @return the activity
     */
    public HbMainActivity getMainActivity()
    {
        // getActivity() returns null while the fragment is detached.
        return (HbMainActivity) getActivity();
    }

    //****************************************************************
    // Private methods
    //****************************************************************

    /**
     * Checks whether the passwords entered are non-empty and match, and
     * whether the email addresses entered are valid and match.
     * @return an array holding the password result first and the email
     *         result second
     */
    private boolean[] validateForm()
    {
        // Both flags start true and are each set from their own checks. Example: passwords "a"/"a"
        // with an invalid email give {true, false}.
        boolean hasPassword = true, emailMatch = true;

        // The password pair passes only if both fields are non-empty and equal.
        if( mPassword.getText().toString().isEmpty() ||
                mConfirmPassword.getText().toString().isEmpty() ||
                !mPassword.getText().toString().equals(mConfirmPassword.getText().toString()) )
            hasPassword = false;

        // The email pair passes only if both addresses are valid and identical.
        emailMatch = REST.isValidEmail(mEmail.getText().toString()) &&
                REST.isValidEmail(mConfirmEmail.getText().toString()) &&
                mEmail.getText().toString().equals(mConfirmEmail.getText().toString());

        return new boolean[] { hasPassword, emailMatch };
    }

    /**
     * If valid, sends the new email and/or password to the MTOne API and
     * handles the success or failure of that request.
     */
    private void updateAccount()
    {
        hideSoftKeyboard(mEmail);
        boolean isValid = true;
        boolean[] valid = validateForm();

        // The update goes ahead if at least one pair is valid. Example: {false, true} sends only
        // the email, with password and confirmation as null.
        if( !valid[0] && !valid[1] )
            isValid = false;

        if( isValid )
        {
            String eml = valid[1]? mEmail.getText().toString() : null;
            String pwd = valid[0]? mPassword.getText().toString() : null;
            String pwdc = valid[0]? mConfirmPassword.getText().toString() : null;

            getMainActivity().showProgress(R.string.updating_account_title,
                    R.string.updating_account_msg);

            MTOneApiController.updateAccount(eml, pwd, pwdc,
                new MTOneApiController.OnAccountUpdatedListener() {
                    @Override
                    public void onResult(boolean success, @Nullable final String errorMessage)
                    {
                        // A successful update clears the old token, because the account's
                        // credentials may have changed.
                        if( success )
                        {
                            // Clear the API token and log in again with the stored credentials
                            MTOneApiController.clearApiToken();
                            // If either stored credential is missing, no new login is attempted
                            // and the update is reported with unknown_error.
                            String user = Preferences.getString("mtoneUsername", null);
                            String pass = Preferences.getString("mtonePassword", null);

                            if( user != null && pass != null )
                            {
                                // Login using the new updated credentials
                                MTOneApiController.login(user, pass, new MTOneApiController.OnApiLoginListener() {
                                    @Override
                                    public void onLogin(@Nullable String apiToken)
                                    {
                                        getMainActivity().hideProgress();
                                        // The errorMessage from the update is passed on but used
                                        // only on failure. A null token after a successful update
                                        // usually brings a null or empty message, so
                                        // myaccount_failure is shown.
                                        showStatusMessage(apiToken != null, errorMessage);
                                    }
                                });
                            }
                            else
                            {
                                getMainActivity().hideProgress();
                                showStatusMessage(false, getString(R.string.unknown_error));
                            }
                        }
                        else
                        {
                            getMainActivity().hideProgress();
                            showStatusMessage(false, errorMessage);
                        }
                    }
                });
        }
        else
        {
            getMainActivity().alert(R.string.form_invalid_title,
                    R.string.myaccount_invalid_msg);
            setFocus(mEmail);
        }
    }

    /**
     * Shows the status message specific to the final update success or
     * failure. The user leaves this page in the event of success.
     * @param errorMessage the message to show on failure
     * @param success indicates whether the update was successful
     */
    private void showStatusMessage(final boolean success,
                                   @Nullable String errorMessage)
    {
        // Message choice: on success, myaccount_success; on failure with text, that text;
        // otherwise myaccount_failure.
        String msg = success? getString(R.string.myaccount_success) :
                ((errorMessage == null || errorMessage.isEmpty())?
                        getString(R.string.myaccount_failure) :
                        errorMessage);
        String title = success? getString(R.string.myaccount_success_title) :
                            getString(R.string.myaccount_failure_title);

        // Success leaves the page through back navigation when the alert is dismissed; failure
        // keeps the user here and focuses the email field.
        getMainActivity().alert(title, msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                if( success )
                    getMainActivity().getActivityController().handleBackPressed();
                else
                    setFocus(mEmail);
            }
        });
    }
}
