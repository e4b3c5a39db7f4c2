/*
 * Wraps a message panel made of an icon and a text line. Instances, built from the panel layout,
 * let a fragment hide the panel, show either text or a string resource, and switch between success
 * and error icons, while the static show fills a panel found by id inside any view. Icon and text
 * are set separately, so a caller sets the icon before showing the panel.
 */
package net.valnoria.online.fragments;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.valnoria.online.R;

public class ErrorMessage {
    private final LinearLayout mLayout;
    private final ImageView mIconView;
    private final TextView mMessageView;

    ErrorMessage(LinearLayout layout) {
        mLayout = layout;
        mIconView = layout.findViewById(R.id.icon);
        mMessageView = layout.findViewById(R.id.message);
    }

    void setIcon(boolean isSuccess) {
        mIconView.setImageResource(isSuccess ? R.drawable.ic_success : R.drawable.ic_error);
    }

    void hide() {
        mLayout.setVisibility(View.GONE);
    }

    void show(String message) {
        mLayout.setVisibility(View.VISIBLE);
        mMessageView.setText(message);
    }

    void show(int stringId) {
        mLayout.setVisibility(View.VISIBLE);
        mMessageView.setText(stringId);
    }

    public static void show(View v, int stringId, boolean keepMargins) {
        LinearLayout errorLayout = v.findViewById(R.id.error_message);
        errorLayout.setVisibility(View.VISIBLE);
        // When keepMargins is false, all four margins of the panel are set to zero in place.
        if(!keepMargins) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) errorLayout.getLayoutParams();
            lp.setMargins(0,0,0,0);
            errorLayout.setLayoutParams(lp);
        }
        ((TextView) errorLayout.findViewById(R.id.message)).setText(stringId);
    }

}
