// Stand-in for the JPush Android SDK: a custom (pass-through) message; extra is its JSON payload.
package cn.jpush.android.api;

public class CustomMessage {
    public String extra;
}
