/*
 * Settings-screen entry that edits the money notification through MoneyNotificationDialogFragment.
 * It keeps the amount and enabled flag in fields, which are loaded from Keys when the preference
 * gets its initial value. The dialog reads them through the getters and writes them back with
 * updateValues, and that call also stores them through Keys. When the preference is not
 * persistent, the two fields are carried across configuration changes in a SavedState parcel.
 */
package net.valnoria.online.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;
import androidx.preference.Preference;

import net.valnoria.online.R;

@SuppressWarnings("WeakerAccess")
public class MoneyNotificationPreference extends DialogPreference {

    private int mMoneyValue;
    private boolean mEnabled;

    public MoneyNotificationPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // Starts at the default amount, with the flag false, until onSetInitialValue loads the
        // stored values.
        mMoneyValue = Keys.DEFAULT_MONEY_VALUE;
        setDialogLayoutResource(R.layout.money_notification_dialog);
    }

    public MoneyNotificationPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public MoneyNotificationPreference(Context context, AttributeSet attrs) {
        // The shorter constructors chain down to the four-argument one, so the default amount and
        // dialog layout are always set.
        this(context, attrs, R.attr.dialogPreferenceStyle);
    }

    public MoneyNotificationPreference(Context context) {
        this(context, null);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();

        // A persistent preference reloads its values from SharedPreferences, so only the base
        // state is kept.
        if (isPersistent())
            return superState;

        final SavedState myState = new SavedState(superState);
        myState.mValue = mMoneyValue;
        myState.mEnabled = mEnabled;
        return myState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Only an exact SavedState carries the two fields. Any other state, including null, goes
        // straight to the base class.
        if (state != null && state.getClass().equals(SavedState.class)) {
            SavedState myState = (SavedState) state;
            super.onRestoreInstanceState(myState.getSuperState());
            mMoneyValue = myState.mValue;
            mEnabled = myState.mEnabled;
        } else
            super.onRestoreInstanceState(state);
    }

    private static class SavedState extends Preference.BaseSavedState {
        private int mValue;
        private boolean mEnabled;

        SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * Fields must be read in the same order writeToParcel wrote them: the int first, then the
         * byte.
         */
        SavedState(Parcel source) {
            super(source);
            mValue = source.readInt();
            mEnabled = source.readByte() != 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(mValue);
            // The boolean is written as a byte, 1 or 0, and read back as any nonzero value being
            // true.
            dest.writeByte((byte) (mEnabled ? 1 : 0));
        }

        /**
         * The Parcelable contract requires this CREATOR so the framework can rebuild SavedState
         * from a Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
                    @Override
                    public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }

                    @Override
                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // Reads the XML default as an int, falling back to the default amount when the attribute
        // is missing or not an int.
        return a.getInt(index, Keys.DEFAULT_MONEY_VALUE);
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        super.onSetInitialValue(defaultValue);
        // The values come from Keys rather than from defaultValue, so the result is the stored
        // amount, or the default amount when none is stored.
        Keys.MoneyNotification val = Keys.getMoneyNotification(getContext());
        mMoneyValue = val.money;
        mEnabled = val.enabled;
    }

    int getMoneyValue() {
        return mMoneyValue;
    }

    boolean getEnabled() {
        return mEnabled;
    }

    void updateValues(int value, boolean enabled) {
        mMoneyValue = value;
        mEnabled = enabled;
        // disableEdit is true, so the amount is stored even when disabling: updateValues(50,
        // false) stores 50 with the flag off.
        Keys.updateMoneyNotification(getContext(), enabled, value, true);
    }
}
