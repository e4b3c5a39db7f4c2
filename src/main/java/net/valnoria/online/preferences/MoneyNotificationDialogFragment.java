/*
 * Dialog for MoneyNotificationPreference, made up of an amount field and an on/off switch. When
 * bound, it fills both controls from the preference's in-memory values and keeps the field enabled
 * only while the switch is on. On a positive close, it parses the field and hands the amount and
 * switch state back to the preference, which stores them through Keys.
 */
package net.valnoria.online.preferences;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.appcompat.widget.SwitchCompat;
import androidx.preference.PreferenceDialogFragmentCompat;

import net.valnoria.online.R;

public class MoneyNotificationDialogFragment extends PreferenceDialogFragmentCompat {
    private EditText mValueView;
    private SwitchCompat mSwitchView;

    /**
     * Fragments need a public no-argument constructor so the framework can re-create them.
     */
    public MoneyNotificationDialogFragment() {
    }

    public static MoneyNotificationDialogFragment newInstance(String key) {
        MoneyNotificationDialogFragment fragment = new MoneyNotificationDialogFragment();
        Bundle b = new Bundle(1);
        // "key" is the argument name PreferenceDialogFragmentCompat uses to find the preference
        // this dialog edits.
        b.putString("key", key);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        mValueView = view.findViewById(R.id.amount);

        mSwitchView = view.findViewById(R.id.switch_widget);

        mSwitchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // Clearing focus when switched off keeps the keyboard from staying on a field that
                // has just been disabled.
                mValueView.setEnabled(checked);
                if (!checked)
                    mValueView.clearFocus();
            }
        });

        MoneyNotificationPreference preference = (MoneyNotificationPreference) getPreference();
        // Both branches set the field's enabled state directly, because setChecked notifies the
        // listener only when the switch actually changes state.
        if (preference.getEnabled()) {
            mValueView.setEnabled(true);
            mSwitchView.setChecked(true);
        } else {
            mValueView.setEnabled(false);
            mValueView.setFocusableInTouchMode(false);
            mValueView.setFocusableInTouchMode(true);
            mSwitchView.setChecked(false);
        }
        // The stored amount is shown even while the notification is off, so switching it back on
        // starts from the last value.
        mValueView.setText(String.valueOf(preference.getMoneyValue()));
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        // Cancelling leaves the preference and the stored values untouched.
        if (positiveResult) {
            // Empty, non-numeric or out-of-int-range text falls back to 0: for example, "" or
            // "12a" is saved as 0.
            int value = 0;
            try {
                value = Integer.parseInt(mValueView.getText().toString());
            } catch (NumberFormatException ignore) {
            }
            ((MoneyNotificationPreference) getPreference()).updateValues(value, mSwitchView.isChecked());
        }
    }
}
