/*
 * Screen telling the user that an upgrade is required, showing the new version name and the
 * comment from a ControlInfo passed in its start intent. start puts the info under a fixed extra
 * key, which onCreate reads back. Quit finishes the activity, while Upgrade opens the store
 * listing and leaves this screen open. When the window focus changes, the info container is
 * shortened if the quit button would fall below the screen.
 */
package net.valnoria.online;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import net.valnoria.online.fragments.ErrorMessage;
import net.valnoria.online.net.ControlInfo;

public class UpgradeActivity extends AppCompatActivity {

    static public void start(Context context, ControlInfo info) {
        Intent intent = new Intent(context, UpgradeActivity.class);
        intent.putExtra("net.valnoria.online", info);
        // NEW_TASK lets start be called from a context that is not an activity. CLEAR_TOP removes
        // activities above an existing instance.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_upgrade);

        Intent intent = getIntent();
        ControlInfo info = intent.getParcelableExtra("net.valnoria.online");

        View parent = findViewById(R.id.upgrade_root);
        ErrorMessage.show(parent, R.string.text_upgrade_forced, true);

        TextView version = findViewById(R.id.version);
        version.setText(getString(R.string.text_upgrade_version, info.getVersionName()));

        TextView details = findViewById(R.id.details);
        details.setText(info.getComment());

        findViewById(R.id.button_quit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UpgradeActivity.this.finish();
            }
        });

        findViewById(R.id.button_upgrade).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.openGooglePlay(v.getContext());
                // don't close current activity
            }
        });

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // For example, take a screen height of 1920 and a button at y 1900 measuring 100. Adding
        // this padding of 16 gives 2016, past the screen. If the container's top is at 300, its
        // height becomes 1920 minus 416, which is 1504.
        final int padding = 8 * 2;
        super.onWindowFocusChanged(hasFocus);

        View button = findViewById(R.id.button_quit);
        button.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        int buttonHeight = button.getMeasuredHeight();
        buttonHeight += padding;

        int buttonPos[] = new int[2];
        button.getLocationOnScreen(buttonPos);

        WindowManager wm = getWindowManager();
        Display d = wm.getDefaultDisplay();
        int screenH = d.getHeight();

        // The check runs on every focus change, gained or lost. It only ever shrinks the
        // container, setting an absolute height in pixels.
        if (buttonPos[1] + buttonHeight > screenH) {
            View scrollView = findViewById(R.id.info_container);
            int scrollViewTopPos[] = new int[2];
            scrollView.getLocationOnScreen(scrollViewTopPos);

            buttonHeight += scrollViewTopPos[1];
            scrollView.getLayoutParams().height = screenH - buttonHeight;
            scrollView.requestLayout();
        }
    }

}
