/*
 * Shows or hides an error message inside a given layout and carries the shown text across saved
 * instance state. The layout starts hidden. saveState stores the text only while the layout is
 * visible, and restoreState shows that text again or hides the layout when none was stored.
 */
package net.valnoria.online.sip;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.valnoria.online.R;

class ErrorMessageSip {

    private static final String KEY_ERROR_MESSAGE = "error.message";
    private final LinearLayout mLayout;
    private final TextView mMessageView;

    ErrorMessageSip(LinearLayout layout) {
        mLayout = layout;
        mMessageView = mLayout.findViewById(R.id.message);

        hide();
    }

    void hide() {
        mLayout.setVisibility(View.GONE);
    }

    void show(String msg) {
        mLayout.setVisibility(View.VISIBLE);
        mMessageView.setText(msg);
    }

    void show(int resId) {
        mLayout.setVisibility(View.VISIBLE);
        mMessageView.setText(resId);
    }

    void saveState(Bundle outState) {
        String error = null;
        if (View.VISIBLE == mLayout.getVisibility()) {
            error = mMessageView.getText().toString();
        }
        // A null value marks the hidden state for restoreState.
        outState.putString(KEY_ERROR_MESSAGE, error);
    }

    void restoreState(Bundle savedInstanceState) {
        String error = savedInstanceState.getString(KEY_ERROR_MESSAGE);
        if (null == error) {
            hide();
        }
        else {
            show(error);
        }
    }
}
