/*
 * Shows the preferences from R.xml.preferences and drops the money entry when the arguments mark
 * no logged-in user. While the fragment is resumed, it reacts to changes of stored values. A
 * change of auto-login schedules the hotspot job. A change of either money key is synced through
 * the host activity's syncPreferences below Lollipop, and through a scheduled sync job from
 * Lollipop on. The money entry opens its own dialog fragment instead of the library's default one.
 */
package net.valnoria.online.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import net.valnoria.online.R;
import net.valnoria.online.services.WorkerJobService;

/**
 * The hotspot auto-login switch and, for a logged-in user, the money notification. A change of the
 * money notification is synced to the server; the switch reschedules the hotspot job.
 */
public class SettingsFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String ARG_USER_LOGGED = "user.logged";
    private static final String DIALOG_TAG = "androidx.preference.PreferenceFragment.DIALOG";

    private OnFragmentInteractionListener mListener;

    /**
     * The flag travels in the arguments so that it survives recreation of the fragment;
     * onCreatePreferences reads it back.
     */
    public static SettingsFragment newInstance(boolean userLogged) {
        SettingsFragment fragment = new SettingsFragment();
        Bundle args = new Bundle(1);
        args.putBoolean(ARG_USER_LOGGED, userLogged);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preferences, rootKey);

        // The money notification is an account setting.
        boolean userLogged = getArguments() != null && getArguments().getBoolean(ARG_USER_LOGGED);
        Preference money = findPreference(Keys.KEY_NOTIF_MONEY);
        // With no arguments userLogged is false, so the entry is removed as for a logged-out user;
        // an entry missing from the XML is simply skipped.
        if (!userLogged && money != null)
            getPreferenceScreen().removePreference(money);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface leaves mListener null; then a money change
        // below Lollipop is not synced at all.
        if (context instanceof OnFragmentInteractionListener)
            mListener = (OnFragmentInteractionListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is registered only between onResume and onPause, so changes made while the
        // screen is hidden are not seen here.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        if (preference instanceof MoneyNotificationPreference) {
            // If a dialog is already shown under the tag, for example after a double tap, it is
            // kept and no second one is added.
            if (getParentFragmentManager().findFragmentByTag(DIALOG_TAG) != null)
                return;
            MoneyNotificationDialogFragment dialog = MoneyNotificationDialogFragment.newInstance(preference.getKey());
            // Makes this fragment the dialog's target, so the dialog can reach back to it.
            dialog.setTargetFragment(this, 0);
            dialog.show(getParentFragmentManager(), DIALOG_TAG);
        } else {
            super.onDisplayPreferenceDialog(preference);
        }
    }

    /**
     * Only the stored values are watched, not the sync time: a sync answer that changes nothing
     * does not start another sync.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        Context context = getContext();
        // Events that arrive after detach have no context and are ignored.
        if (context == null)
            return;

        if (Keys.KEY_AUTO_LOGIN.equals(key)) {
            // The hotspot job is scheduled only from Lollipop on; on older versions the switch
            // change has no effect here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                WorkerJobService.scheduleHotspotJob(context, true);
        } else if (Keys.KEY_NOTIF_MONEY.equals(key) || Keys.KEY_NOTIF_MONEY_ENABLE.equals(key)) {
            // Older versions use no scheduled job here, so the host activity syncs at once.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                if (mListener != null)
                    mListener.syncPreferences();
            } else {
                WorkerJobService.schedulePreferenceSyncJob(context);
            }
        }
    }

    public interface OnFragmentInteractionListener {
        void syncPreferences();
    }
}
