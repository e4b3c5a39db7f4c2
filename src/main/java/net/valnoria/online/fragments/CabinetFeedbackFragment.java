package net.valnoria.online.fragments;

import android.os.Bundle;

/**
 * Feedback screen whose topic is set to the cabinet at creation.
 */
public class CabinetFeedbackFragment extends BaseFeedbackFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTopicCabinet();
    }
}
