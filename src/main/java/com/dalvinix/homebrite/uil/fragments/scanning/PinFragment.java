/*
 * Collects a four-character PIN twice across eight single-character fields and hands it to a
 * PinFragmentListener once both rows match. setupEditText wires each row so typing moves focus
 * forward and clearing moves it back; filling the last PIN field reveals the hidden confirm row
 * and focuses its first field. confirmPin joins both rows, requires exactly four characters and
 * equality, and otherwise shows a toast and returns null; it is run from the keyboard Done action
 * on the last confirm field and from the Next menu item. A link switches the hosting ScanActivity
 * to cloud login.
 */
package com.dalvinix.homebrite.uil.fragments.scanning;

import android.app.ActionBar;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvinix.homebrite.R;
import com.dalvinix.homebrite.uil.activities.ScanActivity;
import com.dalvinix.homebrite.uil.fragments.base.FragmentBase;

public class PinFragment extends FragmentBase
{
    /**
     * The editor-action path checks this for null, but the Next menu path calls it directly, so it
     * must be set before Next is pressed.
     */
    private PinFragmentListener mListener;
    private EditText[] mPin;
    private EditText[] mConfirm;
    private LinearLayout mLayoutRetypePin;
    private TextView mRestoreFromCloudLink;

    public String TAG = PinFragment.class.getSimpleName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mView = inflater.inflate(R.layout.fragment_scan_pin, container, false);

        mPin = new EditText[]{(EditText)mView.findViewById(R.id.pin1)
                , (EditText)mView.findViewById(R.id.pin2)
                , (EditText)mView.findViewById(R.id.pin3)
                , (EditText)mView.findViewById(R.id.pin4)};

        mPin[0].requestFocus();

        mConfirm = new EditText[]{(EditText)mView.findViewById(R.id.confirm1)
                , (EditText)mView.findViewById(R.id.confirm2)
                , (EditText)mView.findViewById(R.id.confirm3)
                , (EditText)mView.findViewById(R.id.confirm4)};

        mLayoutRetypePin = (LinearLayout) mView.findViewById(R.id.layoutRetypePin);
        // The confirm row stays hidden until the last PIN field receives a character.
        mLayoutRetypePin.setVisibility(View.GONE);

        mRestoreFromCloudLink = (TextView) mView.findViewById(R.id.textHavePin);
        mRestoreFromCloudLink.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                ((ScanActivity)getActivity()).showCloudLogin();
            }
        });

        setupEditText(mPin);
        setupEditText(mConfirm);

        mConfirm[3].setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // Only the Done action submits; returning false lets the system still apply its
                // default handling of the action.
                if(actionId == EditorInfo.IME_ACTION_DONE)
                {
                    String pin = confirmPin();
                    if(pin != null && mListener != null)
                    {
                        mListener.onPinEntered(pin);
                    }
                }

                return false;
            }
        });

        setHasOptionsMenu(true);
        ActionBar ab = getActivity().getActionBar();
        ab.setDisplayHomeAsUpEnabled(true);

        return super.onCreateView(inflater, (ViewGroup) mView, savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        // The keyboard is hidden only when the PIN validated; a failed check leaves it open with
        // the toast shown.
        if(item.getItemId() == R.id.next)
        {
            String pin = confirmPin();
            if(pin != null)
            {
                hideSoftKeyboard(mPin[0]);
                mListener.onPinEntered(pin);
            }
            handled = true;
        }
        else handled = super.onOptionsItemSelected(item);

        return handled;
    }

    // Moves focus to the previous field when a digit is cleared and to the next one when entered
    private void setupEditText(final EditText[] pinArray)
    {
        int i = 0;
        for (final EditText e : pinArray)
        {
            final int idx = i;

            // Neighbor indices are clamped to the array: for index 0, prev is 0; for index 3 of 4,
            // right stays 3.
            final int prevIndex = idx <= 0 ? 0 : idx - 1;
            final int right = idx >= pinArray.length - 1 ? pinArray.length - 1 : idx + 1;

            e.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                    // Empty or whitespace-only text counts as cleared and moves focus back, for
                    // example from field 2 to field 1.
                    if (s.toString().trim().equals(""))
                    {
                        pinArray[prevIndex].requestFocus();
                    }
                    else
                    {
                        // Only mPin[3] reveals the confirm row; mConfirm[3] moves focus to its
                        // clamped right index, which is itself.
                        if (!e.equals(mPin[3]))
                        {
                            pinArray[right].requestFocus();
                        }
                        else
                        {
                            mLayoutRetypePin.setVisibility(View.VISIBLE);
                            mConfirm[0].requestFocus();
                        }
                    }
                }

                @Override
                public void afterTextChanged(Editable s)
                {
                }
            });
            ++i;
        }
    }

    /**
     * Concatenates the trimmed text of each field in order; fields "1", "2", "" and "4" give
     * "124".
     */
    private String combinePin(EditText[] pinArray)
    {
        String pin = "";
        for (EditText e : pinArray)
        {
            pin += e.getText().toString().trim();
        }
        return pin;
    }

    private String confirmPin()
    {
        final String pin = combinePin(mPin).trim(), confirm = combinePin(mConfirm).trim();
        // The length check comes first, so "124" shows the error_network_key toast even when the
        // confirm row matches it.
        if(4 == pin.length())
        {
            if(pin.equals(confirm))
            {
                return pin;
            }
            else Toast.makeText(mContext, getString(R.string.error_network_key_match), Toast.LENGTH_SHORT).show();
        }
        else Toast.makeText(mContext, getString(R.string.error_network_key), Toast.LENGTH_SHORT).show();
        return null;
    }

    /**
     * Chainable setter returning this fragment.
     */
    public PinFragment setEventListener(PinFragmentListener listener)
    {
        this.mListener = listener;
        return this;
    }

    public interface PinFragmentListener extends FragmentBaseListener
    {
        public void onPinEntered(String pin);
    }
}
