/*
 * Screen that hosts SettingsFragment over the whole content area. It tells the fragment, through
 * an intent extra, whether the user is logged in to the cabinet. Preference-sync requests from the
 * fragment are passed on to the bound service.
 */
package net.valnoria.online.preferences;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;

import net.valnoria.online.ServiceActivity;

@SuppressWarnings("WeakerAccess")
public class SettingsActivity extends ServiceActivity implements SettingsFragment.OnFragmentInteractionListener {

    public static final String KEY_USER_CABINET_LOGGED = "user.logged";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // A missing intent or missing extra counts as not logged in.
        boolean userLogged = (intent != null && intent.getBooleanExtra(KEY_USER_CABINET_LOGGED, false));

        ActionBar ab = getSupportActionBar();
        if (ab != null)
            ab.setDisplayHomeAsUpEnabled(true);

        // replace, rather than add, swaps out any fragment restored on re-creation, so only one
        // settings fragment is shown.
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, SettingsFragment.newInstance(userLogged)).commit();
    }

    @Override
    public void syncPreferences() {
        // The sync is skipped while no service is bound.
        if (getSupportService() != null)
            getSupportService().syncPreferences();
    }
}
