// Stand-in for the JPush Android SDK: a notification message; notificationExtras is its JSON payload.
package cn.jpush.android.api;

public class NotificationMessage {
    public String notificationExtras;
}
