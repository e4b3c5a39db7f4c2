/*
 * Collects a free-text feedback message and queues it for sending together with connection details
 * and, when available, the device location. Location permission is requested once the activity
 * exists; when granted, the last known location is fetched asynchronously into mLocation, which is
 * read at send time. The send button runs addFeedback, which validates the text, stores a Feedback
 * through FeedbackQueue, then either asks the listener to send it or schedules a job, and reports
 * the outcome in the shared error line. Subclasses choose the topic with setTopicCabinet or
 * setTopicFreeWifi.
 */
package net.valnoria.online.fragments;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import net.valnoria.online.MACKeeper;
import net.valnoria.online.R;
import net.valnoria.online.net.ConnectState;
import net.valnoria.online.net.Feedback;
import net.valnoria.online.net.FeedbackQueue;
import net.valnoria.online.services.WorkerJobService;

public class BaseFeedbackFragment extends BaseFragment {

    private EditText mMessageView;

    /**
     * Stays null until a location fetch succeeds; until then zero coordinates are sent.
     */
    private Location mLocation = null;
    /**
     * Topic stored in each Feedback: 0 for the cabinet page, 1 for FreeWiFi.
     */
    private byte mTopicIndex = 0;

    void setTopicCabinet() {

        mTopicIndex = 0;
    }

    void setTopicFreeWifi() {

        mTopicIndex = 1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_feedback, container, false);

        initBaseView(view, savedInstanceState);

        mMessageView = view.findViewById(R.id.feedback_text);

        view.findViewById(R.id.send_button).setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(final View view) {
                addFeedback();
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // The permission result comes back through onPermissionGranted.
        if (mListener != null) {
            mListener.createFusedLocationProviderClient();
            mListener.getLocationPermission(this, R.string.permission_rationale_location1);
        }
    }

    @Override
    public void onPermissionGranted(String permission) {

        // Ignores the call unless the permission is actually held.
        if (mListener == null || !mListener.isLocationPermissionGranted()) return;

        mListener.getLastLocation(new OnCompleteListener<Location>() {

            @Override
            public void onComplete(Task<Location> task) {
                // A failed task leaves mLocation unchanged.
                if (task.isSuccessful()) {
                    mLocation = task.getResult();
                }
            }
        });
    }

    @Override
    protected void resetErrors() {

        mMessageView.setError(null);
    }

    private void addFeedback() {

        // Clears the previous field error and status message before validating.
        resetErrors();

        mErrorMessage.hide();
        mErrorMessage.setIcon(false);

        String message = mMessageView.getText().toString();

        // An empty message is not sent.
        if (TextUtils.isEmpty(message)) {
            mMessageView.setError(getString(R.string.error_message_empty));
            mMessageView.requestFocus();
            return;
        }

        // Stays false if the fragment has no context, which leads to the bad-response error below.
        boolean result = false;
        showProgress(true);
        Context context = getContext();
        if (context != null) {

            ConnectState connectState = mListener.getConnectState();
            result = FeedbackQueue.updateQueue(context, new Feedback(mTopicIndex, message,
                    MACKeeper.getIpAddress(), connectState.getApSSID(), connectState.getApBSSID(),
                    mListener.getRssi(),
                    System.currentTimeMillis(),
                    mLocation != null ? mLocation.getLatitude() : 0d, mLocation != null ? mLocation.getLongitude() : 0d));
            if (result) {
                // Below Lollipop the listener sends at once; from Lollipop on, a WorkerJobService
                // job does the sending.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    if (mListener != null) mListener.sendFeedback();
                } else {
                    // schedule job
                    WorkerJobService.scheduleFeedbackSendJob(context);
                }
            }
        }

        showProgress(false);
        if (result) {
            mErrorMessage.setIcon(true);
            // On success the wording depends on whether a connection exists right now, sent versus
            // stored for later; the text box is cleared only on success.
            mErrorMessage.show(mListener.getConnectState().hasConnection() ? R.string.feedback_sent
                    : R.string.feedback_stored);
            mMessageView.getText().clear();
        } else {
            mErrorMessage.show(R.string.error_bad_response);
        }
    }
}
