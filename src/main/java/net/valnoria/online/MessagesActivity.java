/*
 * Shows the stored letters in a list and keeps the list current while the screen is in front. Each
 * refresh builds a new MessagesProfile from SharedPreferences. It restores the public letters and,
 * only when CabinetState reports a login, the account's letters, then replaces the adapter's
 * contents with the merged newest-first list. onResume refreshes, cancels the messages
 * notification and registers for the MSG_NEW_MESSAGES local broadcast. onPause unregisters, so
 * broadcasts sent while the screen is hidden are only caught up by the next onResume refresh.
 */
package net.valnoria.online;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import net.valnoria.online.net.CabinetState;
import net.valnoria.online.services.ServiceMessages;

/**
 * Lists the stored letters: the public ones and the logged-in account's, newest first.
 */
public class MessagesActivity extends AppCompatActivity {

    /**
     * Created in onCreate and filled by refresh, which onResume first calls after onCreate has
     * run.
     */
    private LetterAdapter mAdapter;

    /**
     * Registered only between onResume and onPause; the intent's contents are not read, and each
     * broadcast rereads the stored letters instead.
     */
    private final BroadcastReceiver mMessagesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refresh();
            // The new letters are on screen, so their notification is not needed.
            Notification.updateMessagesNotification(MessagesActivity.this, 0);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messages);

        mAdapter = new LetterAdapter(this);
        ListView list = findViewById(R.id.messages_list);
        // The empty view appears whenever refresh leaves the adapter with no letters.
        list.setEmptyView(findViewById(R.id.messages_empty));
        list.setAdapter(mAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        refresh();
        Notification.cancelMessagesNotification(this);
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessagesReceiver,
                new IntentFilter(ServiceMessages.MSG_NEW_MESSAGES));
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessagesReceiver);
    }

    private void refresh() {
        CabinetState state = new CabinetState(this);
        MessagesProfile profile = new MessagesProfile();
        profile.restorePublicProfile(this);
        // When logged out this passes null, which restoreUserProfile turns into an empty user
        // list.
        profile.restoreUserProfile(this, state.getLoginState() ? state.getAccount() : null);

        // The adapter is cleared before the new list is added, so a refresh never shows a letter
        // twice; getLetters is already sorted, so rows run newest first.
        mAdapter.clear();
        mAdapter.addAll(profile.getLetters());
    }

    private static class LetterAdapter extends ArrayAdapter<Letter> {
        LetterAdapter(Context context) {
            super(context, R.layout.item_message);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // A recycled row is reused as it is, and only its three texts are overwritten below.
            if (view == null)
                view = LayoutInflater.from(getContext()).inflate(R.layout.item_message, parent, false);

            // getTime() is multiplied by 1000 before Utils.getDate, so a stored time of 60 is
            // passed as 60000.
            Letter letter = getItem(position);
            ((TextView) view.findViewById(R.id.title)).setText(letter.getTitle());
            ((TextView) view.findViewById(R.id.body)).setText(letter.getBody());
            ((TextView) view.findViewById(R.id.time)).setText(
                    Utils.getDate(letter.getTime() * 1000, "dd/MM/yyyy HH:mm"));
            return view;
        }
    }
}
