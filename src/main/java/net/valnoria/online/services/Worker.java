/*
 * Contract for a background job that can be started, cancelled and identified by id.
 */
package net.valnoria.online.services;

import android.content.Context;

public interface Worker {
    boolean start(Context context);
    boolean cancel();
    int getId();
}
