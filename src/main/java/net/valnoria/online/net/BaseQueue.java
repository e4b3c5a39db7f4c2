/*
 * Persists records per queue name in a queue_<name> file under the app's files dir and uploads
 * them in one POST. Subclasses supply a name and an API method. Static add appends a record;
 * sendData reads the file, turns each record into JSON, posts device_id and the items array, and
 * on success rewrites the file without the records it sent. sLock guards every read-modify-write
 * of the files across all queues, and sSendLock lets only one upload run at a time.
 */
package net.valnoria.online.net;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import net.valnoria.online.Installation;

/**
 * Records kept in a file of the app's files dir (each a 4-byte length and its bytes) until one
 * request posts them all, as a JSON array in the "items" field, to the queue's API method.
 */
public abstract class BaseQueue {
    static final Charset UTF8 = Charset.forName("UTF-8");
    private static final Object sLock = new Object();
    /**
     * Held across the whole network round trip, unlike sLock, so records can still be added while
     * a post is in flight.
     */
    private static final Object sSendLock = new Object();

    private final String mName;
    private final String mMethod;

    BaseQueue(String name, String method) {
        mName = name;
        mMethod = method;
    }

    /**
     * By default a record is the UTF-8 text of a JSON object.
     */
    JSONObject toJSONObject(byte[] record) throws JSONException {
        return new JSONObject(new String(record, UTF8));
    }

    public boolean isEmpty(Context context) {
        return read(context, mName).isEmpty();
    }

    /**
     * Returns true when everything queued when it started went out; records added meanwhile stay.
     * One send at a time (a job and SupportService may start together): a record is neither posted
     * twice nor dropped unsent.
     */
    public boolean sendData(Context context) {
        synchronized (sSendLock) {
            return send(context);
        }
    }

    private boolean send(Context context) {
        // This snapshot fixes how many leading records the success branch removes later.
        List<byte[]> records = read(context, mName);
        if (records.isEmpty()) {
            return true;
        }

        JSONArray items = new JSONArray();
        for (byte[] record : records) {
            try {
                items.put(toJSONObject(record));
            } catch (JSONException e) {
                // The bad record is left out of items but still counts in records.size(), so it is
                // deleted with the rest after a successful post.
                Log.e("MOB_CAB", "Dropping unreadable " + mName + " record", e);
            }
        }

        try {
            APIRequest request = new APIRequest(mMethod);
            String token = CabinetState.getToken(context);
            if (null != token && !token.isEmpty()) {
                request.setBearerAuthorization(token);
            }
            request.addField("device_id=" + Installation.androidId(context));
            request.addField("&items=" + URLEncoder.encode(items.toString(), "UTF-8"));
            request.finish();
            RequestResponse response = new RequestResponse(request);
            // On refusal or I/O failure the file is untouched, so every record is tried again on
            // the next send.
            if (!response.isSuccess()) {
                Log.e("MOB_CAB", mMethod + " refused: " + response.getErrorMessage());
                return false;
            }
        } catch (IOException e) {
            Log.e("MOB_CAB", "Exception", e);
            return false;
        }

        // Re-reads instead of reusing the snapshot: if 3 records were posted and 2 arrived
        // meanwhile, now holds 5 and subList(3, 5) keeps just the new ones. Math.min covers a file
        // that holds fewer records than the snapshot.
        synchronized (sLock) {
            List<byte[]> now = read(context, mName);
            write(context, mName, now.subList(Math.min(records.size(), now.size()), now.size()));
        }
        return true;
    }

    static boolean add(Context context, String name, byte[] record) {
        // The read, append and write run under sLock so that two concurrent adds cannot both read
        // the old file and lose a record.
        synchronized (sLock) {
            List<byte[]> records = read(context, name);
            records.add(record);
            return write(context, name, records);
        }
    }

    static boolean add(Context context, String name, JSONObject json) {
        // A null object, such as a failed toJSONObject result, is rejected without touching the
        // file.
        return null != json && add(context, name, json.toString().getBytes(UTF8));
    }

    private static File file(Context context, String name) {
        return new File(context.getFilesDir(), "queue_" + name);
    }

    private static List<byte[]> read(Context context, String name) {
        List<byte[]> records = new ArrayList<>();
        synchronized (sLock) {
            File f = file(context, name);
            if (!f.exists()) {
                return records;
            }
            byte[] b;
            try (InputStream in = new FileInputStream(f)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
                b = out.toByteArray();
            } catch (IOException e) {
                Log.e("MOB_CAB", "Exception", e);
                return records;
            }
            int i = 0;
            // Each record is a 4-byte length followed by its bytes. Example: an 11-byte file
            // holding a 3-byte record uses 7 bytes and leaves 4; a negative length, or one that
            // runs past the end, stops parsing, so a torn tail is not returned and is gone after
            // the next write.
            while (i + 4 <= b.length) {
                int len = ReadWriteBinary.readInt(b, i);
                if (len < 0 || i + 4 + len > b.length) {
                    break;
                }
                byte[] record = new byte[len];
                System.arraycopy(b, i + 4, record, 0, len);
                records.add(record);
                i += 4 + len;
            }
        }
        return records;
    }

    /**
     * Rewrites the whole file from the list, since FileOutputStream truncates it; an empty list
     * leaves an empty file, which reads as no records. Both callers hold sLock.
     */
    private static boolean write(Context context, String name, List<byte[]> records) {
        try (FileOutputStream out = new FileOutputStream(file(context, name))) {
            byte[] len = new byte[4];
            for (byte[] record : records) {
                ReadWriteBinary.writeInt(len, record.length);
                out.write(len);
                out.write(record);
            }
            return true;
        } catch (IOException e) {
            Log.e("MOB_CAB", "Exception", e);
            return false;
        }
    }
}
