/*
 * Intent action names and extra keys shared by the services; the three package-private actions
 * stay inside this package, the rest are public. MSG_SEND_NETWORK_TEST_INFO is the local broadcast
 * NetworkTestService sends before Lollipop after queueing a test result.
 */
package net.valnoria.online.services;

public class ServiceMessages {
    static final String MSG_NEW_FCM_TOKEN = "net.valnoria.online.fcm.token";
    static final String MSG_SEND_NETWORK_TEST_INFO = "net.valnoria.online.send.net.test.info";
    static final String MSG_FORCE_SEND_STATS = "net.valnoria.online.force.send.stats";

    public static final String MSG_NEW_MESSAGES = "net.valnoria.online.messages";

    public static final String KEY_MESSAGES_NUMBER = "messages.number";
    public static final String KEY_MESSAGE_USER = "message.user";
    public static final String KEY_PUSH_NOTIFICATION = "push.notification";

    public static final String KEY_MESSAGE_TITLE_1 = "message.title.1";
    public static final String KEY_MESSAGE_BODY_1 = "message.body.1";
}
