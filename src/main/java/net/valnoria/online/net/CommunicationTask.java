/*
 * Runs a caller-built API request off the main thread. The listener builds the request in
 * onCommunicationTaskPrepare on the background thread, this task finishes it, and the result
 * returns through onCommunicationTaskResponse or onCommunicationTaskCancelled on the main thread.
 * The task id lets one listener tell several tasks apart.
 */
package net.valnoria.online.net;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;

/**
 * Sends the request that the listener prepares on the background thread and hands the answer back
 * on the main thread. A null request from onCommunicationTaskPrepare cancels the task.
 */
public class CommunicationTask extends AsyncTask<Void, Void, RequestResponse> {

    public interface Listener {
        APIRequest onCommunicationTaskPrepare(int taskId) throws IOException;

        void onCommunicationTaskResponse(int taskId, RequestResponse response);

        void onCommunicationTaskCancelled(int taskId, RequestResponse response);
    }

    private final Listener mListener;
    private final int mTaskId;

    public CommunicationTask(Listener listener) {
        this(listener, 0);
    }

    public CommunicationTask(Listener listener, int taskId) {
        mListener = listener;
        mTaskId = taskId;
    }

    @Override
    protected RequestResponse doInBackground(Void... params) {
        try {
            APIRequest request = mListener.onCommunicationTaskPrepare(mTaskId);
            if (request == null) {
                // Marks the task cancelled, so AsyncTask calls onCancelled with the null result
                // instead of onPostExecute.
                cancel(false);
                return null;
            }
            request.finish();
            return new RequestResponse(request);
        } catch (IOException e) {
            Log.e("MOB_CAB", "Exception", e);
            return new RequestResponse(e.getMessage());
        }
    }

    @Override
    protected void onPostExecute(RequestResponse response) {
        mListener.onCommunicationTaskResponse(mTaskId, response);
    }

    @Override
    protected void onCancelled(RequestResponse response) {
        mListener.onCommunicationTaskCancelled(mTaskId, response);
    }
}
