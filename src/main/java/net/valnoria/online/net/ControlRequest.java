package net.valnoria.online.net;

import android.content.Context;

import org.json.JSONException;

import java.io.IOException;

import net.valnoria.online.Installation;

/**
 * The API's control request: which version is current, the SIP server and the network test's
 * settings. The listener must be a Context (the activities that run it), for the device id.
 */
public class ControlRequest implements CommunicationTask.Listener {

    public interface Listener {
        void onControlRequestSuccess(ControlInfo info);

        void onControlRequestError(String errorMessage);

        void onControlRequestCancelled();
    }

    private static final String VERSION = "1.14";

    private final Listener mListener;
    private String mToken;

    public ControlRequest(Listener listener) {
        mListener = listener;
    }

    /**
     * token may be null; a non-empty one is sent as the bearer.
     */
    public void startRequest(String token) {
        mToken = token;
        new CommunicationTask(this).execute();
    }

    @Override
    public APIRequest onCommunicationTaskPrepare(int taskId) throws IOException {
        APIRequest request = new APIRequest("control");
        if (mToken != null && !mToken.isEmpty()) {
            request.setBearerAuthorization(mToken);
        }
        request.addField("version=").addField(VERSION)
                .addField("&device_id=").addField(Installation.androidId((Context) mListener));
        return request;
    }

    @Override
    public void onCommunicationTaskResponse(int taskId, RequestResponse response) {
        if (!response.isSuccess()) {
            mListener.onControlRequestError(response.getErrorMessage());
            return;
        }
        try {
            mListener.onControlRequestSuccess(new ControlInfo(response.getJsonObject()));
        } catch (JSONException e) {
            mListener.onControlRequestError(e.getMessage());
        }
    }

    @Override
    public void onCommunicationTaskCancelled(int taskId, RequestResponse response) {
        mListener.onControlRequestCancelled();
    }
}
