/*
 * Firebase messaging service that keeps the FCM token and turns incoming pushes into app actions.
 * A new token is stored in preferences. It is then sent through a scheduled job from Lollipop
 * onward, or announced with a local broadcast on older versions. A push carrying "commands" runs
 * those commands. Otherwise, a notification push with a message ID is stored as a Letter in
 * MessagesProfile and, when it is added, announced with a local broadcast.
 */
package net.valnoria.online.services;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import net.valnoria.online.Letter;
import net.valnoria.online.MessagesProfile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public class MessagingService extends FirebaseMessagingService {

    private static final String KEY_FCM_TOKEN = "fcm-token";

    /**
     * Null until onNewToken has stored a token. Not named getToken, which would hide Context's
     * static getToken(Context).
     */
    public static String getFcmToken(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx)
                .getString(KEY_FCM_TOKEN, null);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String,String> data = message.getData();

        String cmdData = data.get("commands");
        // A push with commands is handled only as commands and is never stored as a message.
        if (cmdData != null) {
            processCommands(cmdData);
            return;
        }

        RemoteMessage.Notification notif = message.getNotification();
        // A data-only push without commands is ignored.
        if (notif == null)
            return;

        // A message needs a non-empty ID, otherwise it is dropped.
        String id = data.get("msg.id");
        if (id == null || id.isEmpty())
            return;

        // A title in the data wins over the notification title. If neither has one, the title is
        // the empty string, and the body below follows the same rule.
        String title = data.get("msg.title");
        if (title == null) {
            title = notif.getTitle();
            if (title == null)
                title = "";
        }

        String body = data.get("msg.body");
        if (body == null) {
            body = notif.getBody();
            if (body == null)
                body = "";
        }

        String user = data.get("msg.user");

        // The letter is marked as user-specific only when a non-empty user is given. The sent time
        // is converted from milliseconds to seconds, so 12345678 becomes 12345.
        Letter letter = new Letter(user != null && !user.isEmpty(),
                id, title, body, message.getSentTime() / 1000);
        MessagesProfile profile = new MessagesProfile();

        // The public profile is restored before the user profile, so addMessage sees both before
        // deciding.
        profile.restorePublicProfile(this);
        profile.restoreUserProfile(this, user);

        // The profile is stored and the broadcast sent only when addMessage reports that the
        // letter was added.
        if (profile.addMessage(letter)) {
            profile.storeAll(this, user);

            Intent intent = new Intent(ServiceMessages.MSG_NEW_MESSAGES);
            intent.putExtra(ServiceMessages.KEY_PUSH_NOTIFICATION, true);
            // The broadcast describes a single message, with its title and body in the first slot.
            intent.putExtra(ServiceMessages.KEY_MESSAGES_NUMBER, 1);
            intent.putExtra(ServiceMessages.KEY_MESSAGE_USER, user);
            intent.putExtra(ServiceMessages.KEY_MESSAGE_TITLE_1, title);
            intent.putExtra(ServiceMessages.KEY_MESSAGE_BODY_1, body);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    @Override
    public void onNewToken(String token) {
        // Saving token to shared preferences
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putString(KEY_FCM_TOKEN, token);
        editor.apply();

        // JobScheduler arrived with Lollipop, so older versions are told by broadcast to send the
        // token themselves.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // notify about new token.
            Intent intent = new Intent(ServiceMessages.MSG_NEW_FCM_TOKEN);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        } else {
            WorkerJobService.scheduleFCMTokenSendJob(this);
        }
    }

    @Override
    public void onDeletedMessages() {
    }

    private void processCommands(String commands) {
        try {
            JSONArray arr = new JSONArray(commands);
            // Commands run in array order. "stats" requests a forced stats send, and any other
            // name is ignored.
            for (int j = 0; j < arr.length(); ++j) {
                JSONObject cmd = arr.getJSONObject(j);
                String name = cmd.getString("name");
                switch (name) {
                    case "stats":
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            WorkerJobService.scheduleStatsSendJob(this, true);
                        } else {
                            Intent intent = new Intent(ServiceMessages.MSG_FORCE_SEND_STATS);
                            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                        }
                        break;
                    default:
                        break;
                }
            }
        } catch (JSONException e) {
            // Invalid JSON, or an entry without a name, stops the loop. Commands handled before it
            // have already been scheduled.
            Log.e("MOB_CAB", "Exception", e);
        }
    }
}
