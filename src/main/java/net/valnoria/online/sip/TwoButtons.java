package net.valnoria.online.sip;

import android.os.Bundle;
import android.view.View;

/**
 * Two buttons that share one place, such as call and hang up: showing one hides the other.
 */
class TwoButtons {

    private static final String KEY_BUTTON1 = "button1.visible";
    private static final String KEY_BUTTON2 = "button2.visible";

    private final View mButton1;
    private final View mButton2;

    TwoButtons(View parent, int id1, int id2, View.OnClickListener l1, View.OnClickListener l2) {
        mButton1 = parent.findViewById(id1);
        mButton2 = parent.findViewById(id2);
        mButton1.setOnClickListener(l1);
        mButton2.setOnClickListener(l2);
        show(mButton2, false);
    }

    void showButton1(boolean show) {
        show(mButton1, show);
        if (show) show(mButton2, false);
    }

    void showButton2(boolean show) {
        show(mButton2, show);
        if (show) show(mButton1, false);
    }

    private static void show(View button, boolean show) {
        // A shown button is enabled again; the call button disables itself when pressed.
        button.setEnabled(show);
        button.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    void saveState(Bundle outState) {
        outState.putBoolean(KEY_BUTTON1, mButton1.getVisibility() == View.VISIBLE);
        outState.putBoolean(KEY_BUTTON2, mButton2.getVisibility() == View.VISIBLE);
    }

    void restoreState(Bundle savedInstanceState) {
        show(mButton1, savedInstanceState.getBoolean(KEY_BUTTON1));
        show(mButton2, savedInstanceState.getBoolean(KEY_BUTTON2));
    }
}
