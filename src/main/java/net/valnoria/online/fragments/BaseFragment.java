/*
 * Shared base for the app's pages. It binds to the hosting activity as an
 * OnFragmentInteractionListener, through which pages reach login, hotspot, location, permission
 * and page-replacement services. initBaseView, which subclasses call while building their views,
 * finds the optional form, progress bar and error line that showProgressAndForm and mErrorMessage
 * drive. A back link class, kept across recreation by name, decides whether the action bar shows
 * Up and what onBackPressed swaps this page for. The empty hooks are defaults that subclasses
 * override.
 */
package net.valnoria.online.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.tasks.OnCompleteListener;

import java.util.ArrayList;

import net.valnoria.online.DeferralInfo;
import net.valnoria.online.FreeWifiNumber;
import net.valnoria.online.R;
import net.valnoria.online.ViewPagerAdapter;
import net.valnoria.online.net.CabinetState;
import net.valnoria.online.net.ConnectState;
import net.valnoria.online.net.NetworkTestConfig;

public class BaseFragment extends Fragment {

    /**
     * Must be implemented by the hosting activity; onAttach enforces this.
     */
    public interface OnFragmentInteractionListener {

        void cabinetLogin(String login, String password);

        void cabinetLogout();

        void cabinetAddFreeWifiNumber(String number);

        void cabinetRequestDeferralActivation(int dayCount, String password);

        void sendFeedback();

        ConnectState getConnectState();

        CabinetState getCabinetState();

        ArrayList<FreeWifiNumber> getFreeWifiNumbers();

        NetworkTestConfig getNetworkTestConfig();

        DeferralInfo getDeferralInfo();

        boolean hotspotLogin(String login, String password);

        void hotspotLogout();

        void hotspotTrial();

        void hotspotStatus();

        int getRssi();

        void getLocationPermission(BaseFragment callback, int stringId);

        boolean isLocationPermissionGranted();

        void getPhoneCallPermission(BaseFragment callback);

        void replaceFragment(int pos, Class<?> fragmentClass, Class<?> backFragmentClass);

        void sendDesiredLocation();

        void createFusedLocationProviderClient();

        void getLastLocation(OnCompleteListener<Location> onCompleteListener);

        void setPagingEnabled(final boolean enabled);
    }

    /**
     * Null before onAttach and after onDetach.
     */
    OnFragmentInteractionListener mListener;
    /**
     * Page class to return to on Back; null means this page has no back target.
     */
    private Class<?> mBackLink = null;

    private static final String KEY_BACK_LINK = "back_link";

    protected ErrorMessage mErrorMessage;
    private View mFormView;
    private ProgressBar mProgressView;

    protected void resetErrors() {
    }

    /**
     * Each view is optional: a layout without an error_message block leaves mErrorMessage null,
     * and missing form or progress views are skipped by showProgressAndForm.
     */
    void initBaseView(final View view, final Bundle savedInstanceState) {

        mFormView = view.findViewById(R.id.form);
        mProgressView = view.findViewById(R.id.progress_bar);
        LinearLayout layout = view.findViewById(R.id.error_message);
        if (layout != null) {
            mErrorMessage = new ErrorMessage(layout);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time when the host activity lacks the listener interface.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // Only the class name can go into the Bundle; onViewStateRestored loads the class back
        // from it.
        if (mBackLink != null) {
            outState.putString(KEY_BACK_LINK, mBackLink.getName());
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState != null) {

            String backLinkName = savedInstanceState.getString(KEY_BACK_LINK);
            if (backLinkName != null) {

                try {
                    Context context = getContext();
                    // With no context, or a name that cannot be loaded, the back link ends up
                    // null.
                    mBackLink = context != null ? context.getClassLoader().loadClass(backLinkName) : null;
                } catch (ClassNotFoundException e) {
                    mBackLink = null;
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * A positive progress also sets the bar's value; the form is shown exactly when the progress
     * bar is hidden.
     */
    protected void showProgress(final boolean show, final int progress) {
        showProgressAndForm(show, progress, !show);
    }

    protected void showProgress(final boolean show) {
        // -1 leaves the progress bar's value untouched, because only positive values are applied.
        showProgressAndForm(show, -1, !show);
    }

    protected void showProgressAndForm(final boolean progressFlag, final int progress, final boolean formFlag) {

        // Fallback duration in milliseconds, used when system resources cannot be read because the
        // fragment is not attached.
        int shortAnimTime = 200;

        // getInteger comfortable in activity context or while fragment attached
        if (getActivity() != null && isAdded()) {

            shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
        }

        if (mFormView != null) {
            // Visibility is set at once so the view exists during the fade, then set again when
            // the alpha animation ends.
            mFormView.setVisibility(formFlag ? View.VISIBLE : View.GONE);
            mFormView.animate().setDuration(shortAnimTime).alpha(
                    formFlag ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mFormView.setVisibility(formFlag ? View.VISIBLE : View.GONE);
                }
            });
        }

        if (mProgressView != null) {

            if (progress > 0) {

                mProgressView.setProgress(progress);
            }

            mProgressView.setVisibility(progressFlag ? View.VISIBLE : View.GONE);
            mProgressView.animate().setDuration(shortAnimTime).alpha(
                    progressFlag ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mProgressView.setVisibility(progressFlag ? View.VISIBLE : View.GONE);
                }
            });
        }
    }

    public void setActionBarDisplayHomeAsUp() {

        FragmentActivity fragmentActivity = getActivity();
        if (fragmentActivity != null) {
            // Assumes the host is an AppCompatActivity; the Up arrow appears only when a back link
            // exists.
            AppCompatActivity appCompatActivity = (AppCompatActivity) fragmentActivity;
            ActionBar actionBar = appCompatActivity.getSupportActionBar();

            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(mBackLink != null);
            }
        }
    }

    public void setBackLink(final Class<?> backLink) {
        mBackLink = backLink;
    }

    /**
     * Returns true when Back was handled by swapping this page position for the back link class;
     * false leaves Back to the caller.
     */
    public boolean onBackPressed(int position) {

        if (mListener != null) {

            if (mBackLink != null) {

                mListener.replaceFragment(position, mBackLink, null);
                return true;
            }
        }

        return false;
    }

    /**
     * ViewPagerAdapter.replaceItem calls this on the outgoing fragment with false and passes its
     * return value, with true, to the incoming one; the default passes no state.
     */
    public Object onReplace(boolean newFragment, final Object object) {

        return null;
    }

    public void onLoggedIn() {
    }

    void hideSoftKeyboard() {

        // Relies on the listener being the host Activity, as onAttach arranges; falls back to the
        // fragment's root view when nothing has focus.
        Activity activity = (Activity)mListener;
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = getView();
        }
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    /**
     * Becoming visible refreshes the Up arrow and becoming hidden dismisses the keyboard; errors
     * are reset either way.
     */
    public void onVisibilityChange(boolean visible) {

        if (visible) {
            setActionBarDisplayHomeAsUp();
        } else {
            hideSoftKeyboard();
        }

        resetErrors();
    }

    public void onHiding() {

        hideSoftKeyboard();

        resetErrors();
    }

    public void onUpdateState() {}

    public void onRssiChange(int rssi) {}

    void setFreeWifiStatusFragment() {

        if (mListener != null) {
            mListener.replaceFragment(ViewPagerAdapter.ITEM_FREEWIFI, FreeWifiStatusFragment.class, null);
        }
    }

    void alertUser(int resId) {

        // Title 0 means the dialog gets no title.
        alertUser(0, resId);
    }

    void alertUser(int resTitle, int resId) {

        Context context = getContext();
        if (context != null) {
            // Does nothing if the fragment has no context.
            alertUser(resTitle, context.getText(resId));
        }
    }

    void alertUser(int resTitle, CharSequence charSequence) {

        try {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setMessage(charSequence)
                    .setCancelable(false)
                    .setNegativeButton(R.string.text_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            dialog.cancel();
                        }
                    });

            if (resTitle != 0) {
                builder.setTitle(resTitle);
            }
            // A NullPointerException while building or showing the dialog is swallowed, so no
            // dialog appears.
            builder.create().show();
        } catch (NullPointerException ignored) {}
    }

    /**
     * Default no-op callbacks that pages override for the events they handle.
     */
    public void onDeferralResponse(long value) {}

    public void onFreeWifiTrialEnd() {}

    public void onFreeWifiCabinetProfile() {}

    public void onCabinetError(String error) {}

    public void onFreeWifiError(String error) {}

    public void onNoticeDialogPositiveClick(Object object) {}

    public void onInvalidToken() {}

    public void onPermissionGranted(String permission) {
    }

    public void onPermissionDenied(String permission) {
    }
}
