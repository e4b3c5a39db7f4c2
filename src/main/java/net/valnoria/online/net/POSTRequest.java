/*
 * Sends one HTTP request that accepts JSON and uses a fixed user agent, optionally with a bearer
 * token and a body built from raw text fragments, then reads a 200 response into a string. Opening
 * the output stream connects, so headers must be set before the first addField. finish must come
 * last, and the getters mean something only after it.
 */
package net.valnoria.online.net;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class POSTRequest {
    private static final String USER_AGENT_VALUE = "LDSMobileCabinet/1.14";

    private int mResponseCode;
    private String mResponseText;

    int getResponseCode() {
        return mResponseCode;
    }

    String getResponseText() {
        return mResponseText;
    }

    HttpURLConnection mConn;
    OutputStreamWriter mWriter;

    POSTRequest(String url) throws IOException {
        mConn = (HttpURLConnection) new URL(url).openConnection();
        mConn.setRequestProperty("User-Agent", USER_AGENT_VALUE);
        mConn.setRequestProperty("Accept", "application/json");
    }

    public void setBearerAuthorization(String token) {
        mConn.setRequestProperty("Authorization", "Bearer " + token);
    }

    /**
     * The writer is made once, on the first field. setDoOutput has to come before getOutputStream,
     * because that call opens the connection.
     */
    void ensureWriterCreated() throws IOException {
        if (mWriter == null) {
            mConn.setDoOutput(true);
            mWriter = new OutputStreamWriter(mConn.getOutputStream(), "utf-8");
        }
    }

    /**
     * Fragments are appended as given, with no separator or encoding, so the caller builds the
     * whole body: addField("a=1").addField("&b=2") sends a=1&b=2.
     */
    public POSTRequest addField(String fieldValue) throws IOException {
        ensureWriterCreated();
        mWriter.append(fieldValue);
        return this;
    }

    /**
     * Closing the writer flushes the body before the status is read. Any status other than 200
     * returns false and leaves the response text null. On 200 the lines are joined with their line
     * breaks dropped.
     */
    public boolean finish() throws IOException {
        if (mWriter != null)
            mWriter.close();

        mResponseCode = mConn.getResponseCode();
        if (HttpURLConnection.HTTP_OK != mResponseCode) {
            mConn.disconnect();
            return false;
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(mConn.getInputStream()));
        StringBuilder res = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null)
            res.append(line);
        reader.close();
        mConn.disconnect();
        mResponseText = res.toString();
        return true;
    }

}
