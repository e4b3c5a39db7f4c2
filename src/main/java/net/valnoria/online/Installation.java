/*
 * Provides the platform's secure-settings Android id and a per-installation id. On the first call,
 * id() writes a random UUID to a file in the app's files directory, then reads the whole file back
 * and caches it in sId, so later calls, serialized by the class lock, never touch the disk.
 */
package net.valnoria.online;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

/**
 * Device and installation ids. The installation id is made once and kept in a file until the app
 * is uninstalled.
 */
public class Installation {
    private static final String INSTALLATION = "INSTALLATION";
    private static String sId;

    public static String androidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public synchronized static String id(Context context) {
        // A failed write or read returns an empty string without caching it, so the next call
        // tries the file again.
        if (sId == null) {
            File file = new File(context.getFilesDir(), INSTALLATION);
            try {
                if (!file.exists()) {
                    FileOutputStream out = new FileOutputStream(file);
                    out.write(UUID.randomUUID().toString().getBytes("UTF-8"));
                    out.close();
                }
                RandomAccessFile in = new RandomAccessFile(file, "r");
                // The buffer is sized from the file length, so the whole stored id comes back, 36
                // characters for a UUID string.
                byte[] bytes = new byte[(int) in.length()];
                in.readFully(bytes);
                in.close();
                sId = new String(bytes, "UTF-8");
            } catch (IOException e) {
                Log.e("MOB_CAB", "Exception", e);
                return "";
            }
        }
        return sId;
    }
}
