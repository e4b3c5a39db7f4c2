/*
 * Shows the shared feedback form, preset to the free Wi-Fi topic when created.
 */
package net.valnoria.online.fragments;

import android.os.Bundle;

public class FreeWifiFeedbackFragment extends BaseFeedbackFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTopicFreeWifi();
    }
}
