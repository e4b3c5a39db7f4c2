/*
 * Collects a service request (name, mobile phone, street, house, flat), checks it locally, sends
 * it to the "request" endpoint through a CommunicationTask and reports the outcome in the error
 * panel. While the street field is edited, a debounced lookup queries "request/street" in the
 * background and fills the field's suggestion drop-down. mSendTask doubles as the busy flag:
 * attemptSend starts a task only when it is null, and both the response and cancel callbacks reset
 * it and hide progress. The lookup objects are static and reach the fragment only through weak
 * references.
 */
package net.valnoria.online.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;

import net.valnoria.online.R;
import net.valnoria.online.net.APIRequest;
import net.valnoria.online.net.CommunicationTask;
import net.valnoria.online.net.RequestResponse;

import org.json.JSONArray;
import org.json.JSONException;

public class CabinetRequestFragment extends BaseFragment implements CommunicationTask.Listener {

    private EditText mNameView;
    private EditText mMobilePhoneView;
    private AutoCompleteTextView mStreetView;
    private EditText mHouseView;
    private EditText mFlatView;

    /**
     * Set when a send starts and cleared by the response or cancel callback; attemptSend will not
     * start another send while it is set.
     */
    private CommunicationTask mSendTask;

    public CabinetRequestFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_cabinet_request, container, false);
        initBaseView(v, savedInstanceState);
        mNameView = v.findViewById(R.id.name);
        mMobilePhoneView = v.findViewById(R.id.mobile_phone);
        mStreetView = v.findViewById(R.id.street);
        mHouseView = v.findViewById(R.id.house);
        mFlatView = v.findViewById(R.id.flat);
        // Each edit of the street field reschedules a lookup in StreetTextWatcher, so suggestions
        // follow typing without a request for every keystroke.
        mStreetView.addTextChangedListener(new StreetTextWatcher(this));
        v.findViewById(R.id.send_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptSend();
            }
        });
        return v;
    }

    @Override
    public void onCommunicationTaskCancelled(int taskNumber, RequestResponse response) {
        mSendTask = null;
        showProgress(false);
    }

    @Override
    public APIRequest onCommunicationTaskPrepare(int taskNumber) throws IOException {
        APIRequest request = new APIRequest("request");
        // The order of the fields and the leading "&" on every name after the first give
        // name=…&m_phone=…&street=…&house=…&flat=…; each value is URL-encoded first.
        request.addField("name=").addField(URLEncoder.encode(mNameView.getText().toString(), "utf-8"))
                .addField("&m_phone=").addField(URLEncoder.encode(mMobilePhoneView.getText().toString(), "utf-8"))
                .addField("&street=").addField(URLEncoder.encode(mStreetView.getText().toString(), "utf-8"))
                .addField("&house=").addField(URLEncoder.encode(mHouseView.getText().toString(), "utf-8"))
                .addField("&flat=").addField(URLEncoder.encode(mFlatView.getText().toString(), "utf-8"));
        return request;
    }

    @Override
    public void onCommunicationTaskResponse(int taskNumber, RequestResponse response) {
        // Clearing mSendTask first lets the user send again right after any outcome, success or
        // failure.
        mSendTask = null;
        showProgress(false);
        if(!response.isSuccess()) {
            String errorMessage = response.getErrorMessage(); // response may have a message
            // When the response carries no message, a generic bad-response string is shown
            // instead.
            if(errorMessage==null) {
                errorMessage = getResources().getString(R.string.error_bad_response);
            }
            mErrorMessage.show(errorMessage);
        }
        else {
            // The icon is switched to success only here; attemptSend sets it back to the error
            // icon before each new attempt, so a later failure shows the error icon.
            mErrorMessage.setIcon(true);
            mErrorMessage.show(R.string.req_sent);
            // Clearing the street text also fires the watcher with length 0, which removes any
            // pending street lookup.
            clearAllFields();
        }
    }

    @Override
    protected void resetErrors() {
        mNameView.setError(null);
        mMobilePhoneView.setError(null);
        mStreetView.setError(null);
        mHouseView.setError(null);
        mFlatView.setError(null);
    }

    private void attemptSend() {
        if(mSendTask!=null) return;

        resetErrors();
        mErrorMessage.hide();
        mErrorMessage.setIcon(false);

        boolean cancel = false;
        View focus = null;

        // The checks run in form order as an else-if chain, so at most one field is flagged per
        // attempt: with both name and phone empty, only the name gets the error and the focus.
        if(mNameView.getText().length()==0) {
            cancel = true;
            mNameView.setError(getString(R.string.error_field_required));
            focus = mNameView;
        }
        else if(mMobilePhoneView.getText().length()==0) {
            cancel = true;
            mMobilePhoneView.setError(getString(R.string.error_field_required));
            focus = mMobilePhoneView;
        }
        else if(mStreetView.getText().length()<3) {
            cancel = true;
            mStreetView.setError(getString(R.string.error_3_letters_min));
            focus = mStreetView;
        }
        else if(mHouseView.getText().length()==0) {
            cancel = true;
            mHouseView.setError(getString(R.string.error_field_required));
            focus = mHouseView;
        }
        else if(mFlatView.getText().length()==0) {
            cancel = true;
            mFlatView.setError(getString(R.string.error_field_required));
            focus = mFlatView;
        }

        if (cancel) {
            // focus is set whenever cancel is true, because each branch that sets cancel also sets
            // focus.
            focus.requestFocus();
        } else {
            // With no connection the user gets an alert and no task is created, so mSendTask stays
            // null and the next tap can retry.
            if(!mListener.getConnectState().hasConnection()) {
                alertUser(R.string.cant_proceed, R.string.status_no_connection);
            }
            else {
                showProgress(true);
                mSendTask = new CommunicationTask(this);
                mSendTask.execute();
            }
        }
    }

    private void clearAllFields() {
        mNameView.getText().clear();
        mMobilePhoneView.getText().clear();
        mStreetView.getText().clear();
        mHouseView.getText().clear();
        mFlatView.getText().clear();
    }

    private void updateStreetVariantsArray(String streetVariants[]) {
        // getContext() returns null once the fragment is detached, and a lookup that finishes
        // after that point is dropped.
        Context context = getContext();
        if(context!=null) {
            // A new adapter replaces the previous suggestions outright and the drop-down opens at
            // once; an empty result still installs an empty adapter.
            ArrayAdapter<String> adapter = new ArrayAdapter<>(context,android.R.layout.simple_list_item_1, streetVariants);
            mStreetView.setAdapter(adapter);
            mStreetView.showDropDown();
        }
    }

    /**
     * Debounces street lookups: every edit cancels the pending runnable and, for text of three or
     * more characters, posts it again 1200 ms later, so only a pause in typing triggers a request.
     */
    private static class StreetTextWatcher implements TextWatcher {

        /**
         * One runnable instance is reused for every post, which is what lets removeCallbacks in
         * onTextChanged cancel the pending one.
         */
        private static class StreetRequestRunnable implements Runnable {
            private CharSequence mStreetPart = null;
            private final WeakReference<CabinetRequestFragment> mFragmentRef;
            StreetRequestRunnable(CabinetRequestFragment fragment) {
                mFragmentRef = new WeakReference<>(fragment);
            }
            void setStreetPart(CharSequence streetPart) {
                mStreetPart = streetPart;
            }

            @Override
            public void run() {
                if(mStreetPart!=null && mFragmentRef.get()!=null) {
                    new StreetListTask(mFragmentRef).execute(mStreetPart);
                    // Clearing the stored text after launching means a second run without a new
                    // edit sends no repeat request.
                    mStreetPart = null;
                }
            }
        }
        private final StreetRequestRunnable mRunnable;
        private final static long REQUEST_INTERVAL = 1200; // ms
        private final Handler mHandler = new Handler();
        StreetTextWatcher(CabinetRequestFragment fragment) {
            mRunnable = new StreetRequestRunnable(fragment);
        }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            mHandler.removeCallbacks(mRunnable);
            // Text shorter than three characters only cancels: typing "Ma" and then deleting back
            // to "M" leaves no lookup pending.
            if(s.length()>=3) {
                mRunnable.setStreetPart(s);
                mHandler.postDelayed(mRunnable, REQUEST_INTERVAL);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }

        /**
         * Runs the street query off the main thread and hands the names back on the main thread in
         * onPostExecute.
         */
        private static class StreetListTask extends AsyncTask<CharSequence, Void, String[]> {

            private final WeakReference<CabinetRequestFragment> mFragmentRef;
            StreetListTask(WeakReference<CabinetRequestFragment> fragmentRef) {
                mFragmentRef = fragmentRef;
            }

            @Override
            protected String[] doInBackground(CharSequence... params) {
                // variants stays null when the fragment is gone, there is no connection, the
                // server reports failure or an exception occurs, and onPostExecute then does
                // nothing.
                String[] variants = null;
                CabinetRequestFragment fragment = mFragmentRef.get();
                if(fragment!=null && fragment.mListener.getConnectState().hasConnection()) {
                    try {
                        APIRequest request = new APIRequest("request/street");
                        request.addField("street=").addField(URLEncoder.encode(params[0].toString(), "utf-8"));
                        request.finish();
                        RequestResponse response = new RequestResponse(request);
                        if(response.isSuccess()) {
                            JSONArray streetNameArray = response.getJsonArray();
                            // The JSON array is copied element by element into a String array of
                            // the same length, so ["A","B"] gives two suggestions.
                            variants = new String[streetNameArray.length()];
                            for(int i=0; i<streetNameArray.length(); i++) {
                                variants[i] = streetNameArray.getString(i);
                            }
                        }
                    } catch(IOException | JSONException e) {
                        Log.e("MOB_CAB", "Exception", e);
                    }
                }
                return variants;
            }

            @Override
            protected void onPostExecute(String[] result) {
                if(result!=null) {
                    CabinetRequestFragment fragment = mFragmentRef.get();
                    if(fragment!=null) fragment.updateStreetVariantsArray(result);
                }
            }
        }
    }

}
