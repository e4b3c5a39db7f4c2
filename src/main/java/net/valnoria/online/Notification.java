/*
 * Sets up the app's notification channels and posts, updates and cancels its notifications through
 * the system NotificationManager. Each channel is described by a row of string resources in sIds.
 * The small ids used as notification ids also serve as row indexes into that table, so notify
 * finds the channel for an id the same way channel creation does. createNotificationChannels must
 * run before anything is posted on Android O and later, because the NotificationCompat builders
 * name their channels by id. The service channel is kept outside the table and backs the
 * foreground notification from startForegroundService.
 */
package net.valnoria.online;

import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

public class Notification {
    private static final int NF_ID_SERVICE = 100;
    private static final String NF_SERVICE_CHANNEL_ID = "channel.service";
    /**
     * Notification ids 0 to 2 double as row indexes into sIds: 0 is free Wi-Fi, 1 is the default
     * message channel and 2 is the silent one. The service uses 100, which is outside the table.
     */
    private static final int NF_ID_FREEWIFI = 0;
    /**
     * This is a bit in notify's flags argument, not an id. It equals NF_ID_MSG_DEFAULT, but the
     * two values always go into separate parameters of notify.
     */
    private static final int NF_CREDENTIALS = 1;
    private static final int NF_ID_MSG_DEFAULT = 1;
    private static final int NF_ID_MSG_SILENT = 2;
    static public final String NF_GROUP_ID = "LDS_online_group_01";
    private static final int IDX_CH_ID = 0;
    private static final int IDX_CH_NAME = 1;
    private static final int IDX_CH_DESC = 2;
    /**
     * Each row holds the channel id, name and description resources, read through the IDX_CH_*
     * column indexes. Rows must stay in the order of the NF_ID_* values.
     */
    private static final int[][] sIds = new int[][] {
        { R.string.info_channel_id,      R.string.info_channel_name,      R.string.info_channel_description },
        { R.string.msg_default_channel_id, R.string.msg_default_channel_name, R.string.msg_default_channel_description },
        { R.string.msg_silent_channel_id,  R.string.msg_silent_channel_name,  R.string.msg_silent_channel_description },
    };

    static void createNotificationChannels(Context context) {
        // Channels exist only from Android O, so on older versions nothing is created here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return;

        String notifGroupName = context.getString(R.string.notif_group_name);

        NotificationManager nm = (NotificationManager)context.getSystemService(Service.NOTIFICATION_SERVICE);
        // The group is created before the channels whose setGroup refers to it. If the manager is
        // null the group is skipped, but the channel calls below still run and make their own null
        // checks.
        if (nm != null)
            nm.createNotificationChannelGroup(new NotificationChannelGroup(NF_GROUP_ID, notifGroupName));

        createNotificationChannel(context, NF_ID_FREEWIFI);
        createNotificationChannel(context, NF_ID_MSG_DEFAULT);
        createNotificationChannel(context, NF_ID_MSG_SILENT);
        createServiceNotificationChannel(context);
    }

    private static void createNotificationChannel(Context context, int id) {

        Context appContext = context.getApplicationContext();
        // id selects the resource row, so only 0, 1 and 2 are valid. Any other value throws
        // ArrayIndexOutOfBoundsException.
        int[] resIds = sIds[id];
        int channelId = resIds[IDX_CH_ID];
        int channelName = resIds[IDX_CH_NAME];
        int channelDescription = resIds[IDX_CH_DESC];

        Uri notifSound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.blackberry);
        AudioAttributes audioAttr = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN).build();

        NotificationChannel channel = new NotificationChannel(appContext.getString(channelId),
                appContext.getString(channelName), NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription(appContext.getString(channelDescription));
        channel.setLockscreenVisibility(android.app.Notification.VISIBILITY_PUBLIC);
        channel.enableLights(true);
        channel.setGroup(NF_GROUP_ID);
        // Only the silent-message channel turns vibration off; the free Wi-Fi and default message
        // channels vibrate.
        if (NF_ID_MSG_SILENT == id) {
            channel.enableVibration(false);
            channel.setSound(notifSound, audioAttr);
        } else {
            channel.enableVibration(true);

        }

        NotificationManager nm = (NotificationManager)appContext.getSystemService(Service.NOTIFICATION_SERVICE);
        if (nm != null)
            nm.createNotificationChannel(channel);
    }

    private static void createServiceNotificationChannel(Context context) {

        Context appContext = context.getApplicationContext();

        // IMPORTANCE_NONE is the lowest importance, so the system does not show this channel's
        // notifications. The lockscreen visibility is private, unlike the public message channels.
        NotificationChannel channel = new NotificationChannel(NF_SERVICE_CHANNEL_ID,
                appContext.getString(R.string.title_support_service), NotificationManager.IMPORTANCE_NONE);
        channel.setDescription(appContext.getString(R.string.title_support_service));
        channel.setLockscreenVisibility(android.app.Notification.VISIBILITY_PRIVATE);
        channel.setGroup(NF_GROUP_ID);

        NotificationManager nm = (NotificationManager)appContext.getSystemService(Service.NOTIFICATION_SERVICE);
        if (nm != null)
            nm.createNotificationChannel(channel);
    }

    public static void startForegroundService(Service service, int contentTextId) {
        // Below Android O the method returns without calling startForeground, so the service is
        // not promoted to the foreground there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return;

        Context context = service.getApplicationContext();
        android.app.Notification notification = new NotificationCompat.Builder(context, NF_SERVICE_CHANNEL_ID)
            .setCategory(android.app.Notification.CATEGORY_SERVICE)
            .setContentTitle(context.getString(contentTextId))
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setSmallIcon(R.mipmap.ic_logo)
            .build();

        // Id 100 lies outside the sIds range, so the ongoing service notification never collides
        // with those posted through notify.
        service.startForeground(NF_ID_SERVICE, notification);
    }

    static void cancelFreeWifiNotification(Context context) {
        cancel(context, NF_ID_FREEWIFI);
    }

    /**
     * Only id 1, the default message notification, is cancelled; nothing in this class posts under
     * the silent id 2.
     */
    static void cancelMessagesNotification(Context context) {
        Context appContext = context.getApplicationContext();
        NotificationManager nm = (NotificationManager)appContext.getSystemService(Service.NOTIFICATION_SERVICE);
        if (nm != null)
            nm.cancel(NF_ID_MSG_DEFAULT);
    }

    public static void notifyFreeWifi(Context context) {

        notifyFreeWifi(context, null);
    }

    static void notifyFreeWifi(Context context, String error) {

        String title = null, text = null;
        Resources res = context.getResources();

        // A non-null error gets the error title, with the error itself as text. Both cases post
        // under the same id, so an error notice replaces a pending connect prompt and the reverse.
        if (null != error) {
            title = res.getString(R.string.notif_error1_title);
            text = error;
        } else {
            title = res.getString(R.string.notif_connect_title);
            text = res.getString(R.string.notif_connect_text);
        }

        notify(context, NF_ID_FREEWIFI, NF_CREDENTIALS, MainActivity.class, title, text);
    }

    static void notifyNewMessages(Context context, int count, String msgTitle, String msgBody) {
        String title = msgTitle;

        // With exactly one message, that message's title is used. For any other count, including
        // 0, the title becomes the localized count string, and the given body is still shown as
        // text.
        if (1 != count) {
            Resources res = context.getResources();
            title = res.getString(R.string.notif_newmsgs_title, count);
        }

        notify(context, NF_ID_MSG_DEFAULT, 0, MessagesActivity.class, title, msgBody);
    }

    static void updateMessagesNotification(Context context, int msgCount) {
        // Zero removes the notification. Otherwise it is reposted under the same id with only a
        // title, so any earlier body text is dropped.
        if (0 == msgCount) {
            cancel(context, NF_ID_MSG_DEFAULT);
            return;
        }

        String title;
        Resources res = context.getResources();

        if (1 == msgCount)
            title = res.getString(R.string.notif_newmsg_title);
        else
            title = res.getString(R.string.notif_newmsgs_title, msgCount);

        notify(context, NF_ID_MSG_DEFAULT, 0, MessagesActivity.class, title, null);
    }

    private static void cancel(Context context, int id) {
        Context appContext = context.getApplicationContext();
        NotificationManager ntfManager = (NotificationManager)appContext.getSystemService(Service.NOTIFICATION_SERVICE);
        if (null != ntfManager) {
            ntfManager.cancel(id);
        }
    }

    /**
     * id both names the notification and picks its channel from sIds, so it must be 0, 1 or 2.
     * flags is only tested for the NF_CREDENTIALS bit.
     */
    private static void notify(Context context, int id, int flags, Class<?> activityClass, CharSequence title, CharSequence text) {

        Context appContext = context.getApplicationContext();

        // SINGLE_TOP lets a tap reach an instance of the activity already on top through
        // onNewIntent, instead of stacking a new one.
        Intent intent = new Intent(appContext, activityClass).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if ((flags & NF_CREDENTIALS) != 0)
            intent.putExtra("credential_required", 0);

        // The request code is always 0 and FLAG_UPDATE_CURRENT is set. As a result, a later
        // notification for the same activity class updates the extras of the existing
        // PendingIntent; a new-messages post and a count update, for example, share one.
        PendingIntent pendingIntent = PendingIntent.getActivity(appContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        String channelId = appContext.getString(sIds[id][IDX_CH_ID]);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext, channelId)
                .setSmallIcon(R.mipmap.ic_logo)
                .setContentIntent(pendingIntent)
                .setDefaults(android.app.Notification.DEFAULT_LIGHTS);

        // A null title or text is simply not set, which lets updateMessagesNotification post a
        // notification with a title only.
        if (null != title) {
            builder.setContentTitle(title);
        }

        if (null != text) {
            builder.setContentText(text);
        }

        NotificationManager ntfManager = (NotificationManager)appContext.getSystemService(Service.NOTIFICATION_SERVICE);
        if (null != ntfManager) {
            ntfManager.notify(id, builder.build());
        }
    }
}
