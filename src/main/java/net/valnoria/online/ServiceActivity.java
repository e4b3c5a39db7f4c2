/*
 * Base activity that binds to the local SupportService and SipService while it is started and
 * exposes the bound instances to subclasses. Binding starts in onStart and is undone in onStop.
 * Each ServiceConnection fills or clears its field, so the getters return null until the system
 * reports the connection, and again after a stop or a disconnect. SupportService is bound only
 * below Lollipop, and SipService only when a subclass overrides shouldBindToSipService to return
 * true.
 */
package net.valnoria.online;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;

import androidx.appcompat.app.AppCompatActivity;

import net.valnoria.online.services.SupportService;
import net.valnoria.online.sip.SipService;

public abstract class ServiceActivity extends AppCompatActivity {
    private SupportService mSupportService;
    private SupportServiceConnection mSupportServiceConnection;

    private SipService mSipService;
    private SipServiceConnection mSipServiceConnection;

    public SupportService getSupportService() {
        return mSupportService;
    }

    public SipService getSipService() {
        return mSipService;
    }

    private class SupportServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast works only for a service in this process whose onBind returns its
            // LocalBinder.
            SupportService.LocalBinder binder = (SupportService.LocalBinder)service;
            mSupportService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mSupportService = null;
        }
    }

    private class SipServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            SipService.LocalBinder binder = (SipService.LocalBinder)service;
            mSipService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mSipService = null;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The same API-level test is repeated in onStop, so binding and unbinding stay paired.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            mSupportServiceConnection = new SupportServiceConnection();
            bindService(new Intent(this, SupportService.class), mSupportServiceConnection, BIND_AUTO_CREATE);
        }


        if (shouldBindToSipService()) {
            mSipServiceConnection = new SipServiceConnection();
            bindService(new Intent(this, SipService.class), mSipServiceConnection, BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Unbinding happens whether or not onServiceConnected has run yet.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (mSupportServiceConnection != null) {
                unbindService(mSupportServiceConnection);
                mSupportServiceConnection = null;
            }
            // The reference is cleared even if onServiceDisconnected never ran, so
            // getSupportService returns null once the activity is stopped.
            mSupportService = null;
        }

        // shouldBindToSipService is asked again here. A subclass must give the same answer it gave
        // in onStart, or the binding is not released.
        if (shouldBindToSipService()) {
            if (mSipServiceConnection != null) {
                unbindService(mSipServiceConnection);
                mSipServiceConnection = null;
            }
            mSipService = null;
        }
    }

    /**
     * The default is false; subclasses that need the SIP service override it.
     */
    protected boolean shouldBindToSipService() {
        return false;
    }
}
