/*
 * Runs a foreground service that keeps a server-sent-event stream open to a chat server and turns
 * new inbox messages into Android notifications. Static helpers write the endpoint, the session
 * cookie and per-user alert and sound flags into one SharedPreferences store, then start or stop
 * the service. onStartCommand reads that store and runs listen on a single worker thread. Each run
 * carries a generation number, and current() rechecks it, the stopped flag and the stored values,
 * so stale runs and their posted callbacks give up. listen fetches /api/me, pages the notification
 * inbox from a saved cursor, then reads /api/events, while notifyMessage posts alerts on the main
 * thread after claim removes duplicates.
 */
package com.jalvovo.privateapp;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.service.notification.StatusBarNotification;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MessageNotificationService extends Service {
  /**
   * STORE names the preferences file shared by every static helper and the service; the other
   * three are notification channel ids registered in onCreate.
   */
  static final String STORE = "xchat-background", STATUS = "xchat_connection_v1";
  static final String SOUND = "xchat_messages_sound_v1", QUIET = "xchat_messages_quiet_v1";
  /**
   * Signals a lost session, from a 401 or 403 response or from a session-ending event type; listen
   * clears the cookie instead of retrying.
   */
  private static final class Expired extends IOException {}
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  /**
   * connection is the latest request opened by request() and eventConnection is the open event
   * stream; other threads disconnect them to unblock the worker's reads.
   */
  private volatile HttpURLConnection connection, eventConnection; private DomainDiscovery domains;
  /**
   * generation rises with each new endpoint and cookie pair and on destroy; a run keeps its own
   * attempt number and stops once the two differ.
   */
  private Handler main; private volatile boolean stopped; private volatile int generation; private NotificationManager manager;
  private volatile String activeCookie="", activeEndpoint=""; private Future<?> task; static volatile boolean activityVisible=false;
  @Override public IBinder onBind(Intent intent){ return null; }
  /**
   * Accepts only endpoints passing validEndpoint and cookies of the form session= plus 64
   * lowercase hex digits. A changed endpoint or cookie drops knownUser, since the account may
   * differ. The service is not started when the known user has alerts off, and start failures are
   * swallowed.
   */
  static void connect(Context context,String endpoint,String cookie){
    if(!validEndpoint(endpoint)||!cookie.matches("session=[a-f0-9]{64}"))return;
    SharedPreferences p=context.getSharedPreferences(STORE,MODE_PRIVATE);
    if(!endpoint.equals(p.getString("endpoint",""))||!cookie.equals(p.getString("cookie",""))) p.edit().putString("endpoint",endpoint).putString("cookie",cookie).remove("knownUser").apply();
    String current=p.getString("knownUser",""); if(!current.isEmpty()&&!p.getBoolean("alerts:"+current,true))return;
    try{ context.startForegroundService(new Intent(context,MessageNotificationService.class)); }catch(IllegalStateException|SecurityException ignored){}
  }
  /**
   * Stops JPushBridge and clears the credentials before stopping the service, so a restart cannot
   * find a cookie and reconnect.
   */
  static void logout(Context context){ JPushBridge.stop(context); context.getSharedPreferences(STORE,MODE_PRIVATE).edit().remove("cookie").remove("endpoint").remove("knownUser").apply(); context.stopService(new Intent(context,MessageNotificationService.class)); ((NotificationManager)context.getSystemService(NOTIFICATION_SERVICE)).cancelAll(); }
  /**
   * Plays the default notification sound, with no notification, only while the activity is
   * visible, for the known user with alerts on, and only when claim succeeds. claim shares its
   * seen list with notifyMessage, so a message sounded here is not alerted again later. Parse
   * errors are ignored.
   */
  static void foregroundMessage(Context context,String payload){ try{ JSONObject message=new JSONObject(payload); String userId=message.getString("userId"),messageId=message.getString("messageId"); SharedPreferences p=context.getSharedPreferences(STORE,MODE_PRIVATE); if(!activityVisible||!userId.equals(p.getString("knownUser",""))||!p.getBoolean("alerts:"+userId,true)||!claim(context,userId,messageId))return; if(p.getBoolean("sound:"+userId,true)){ Ringtone ring=RingtoneManager.getRingtone(context,RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)); if(ring!=null)ring.play(); } }catch(Exception ignored){} }
  // Remembers the last 200 message ids per user so each message alerts only once.
  static synchronized boolean claim(Context context,String userId,String messageId){
    // Ids must be 36 hex digits or hyphens; any other id is never claimed, so it never alerts.
    if(!messageId.matches("[a-f0-9-]{36}"))return false;
    SharedPreferences p=context.getSharedPreferences(STORE,MODE_PRIVATE); String key="seen:"+userId;
    try{ JSONArray seen=new JSONArray(p.getString(key,"[]")); for(int i=0;i<seen.length();i++) if(messageId.equals(seen.getString(i)))return false;
      // Copies at most the newest 199 ids and then appends the new one. With 200 stored, copying
      // starts at index 1, keeping 199, and the list stays at 200.
      JSONArray next=new JSONArray(); for(int i=Math.max(0,seen.length()-199);i<seen.length();i++)next.put(seen.getString(i)); next.put(messageId); p.edit().putString(key,next.toString()).apply(); return true;
    }catch(JSONException ignored){ return false; }
  }
  /**
   * Ignores ids not shaped like 36 hex digits or hyphens. Turning alerts off stops the service and
   * cancels only the notifications tagged message:. Turning them on calls connect again with the
   * stored cookie, which revalidates both values.
   */
  static void preferences(Context context,String userId,boolean alerts,boolean sound){ if(userId==null||!userId.matches("[a-f0-9-]{36}"))return; SharedPreferences p=context.getSharedPreferences(STORE,MODE_PRIVATE); p.edit().putBoolean("alerts:"+userId,alerts).putBoolean("sound:"+userId,sound).apply(); if(!alerts){ context.stopService(new Intent(context,MessageNotificationService.class)); NotificationManager n=(NotificationManager)context.getSystemService(NOTIFICATION_SERVICE); for(StatusBarNotification notice:n.getActiveNotifications()) if(notice.getTag()!=null&&notice.getTag().startsWith("message:"))n.cancel(notice.getTag(),notice.getId()); } else { String cookie=p.getString("cookie",""); if(!cookie.isEmpty()) connect(context,p.getString("endpoint",""),cookie); } }
  static boolean validEndpoint(String url){ try{ URI u=new URI(url); String host=u.getHost(); if(host==null||u.getUserInfo()!=null||u.getQuery()!=null||u.getFragment()!=null||!(u.getPath().isEmpty()||u.getPath().equals("/")))return false; if(u.getScheme().equals("https"))return true; return u.getScheme().equals("http")&&(host.equals("127.0.0.1")||host.equals("localhost")||host.startsWith("192.168.")||host.startsWith("10.")||host.matches("172\\.(1[6-9]|2[0-9]|3[01])\\..+")); }catch(Exception e){return false;} }
  /**
   * Creates a silent low-importance status channel, a high-importance channel with the default
   * sound and vibration, and a silent default-importance channel. It then calls startForeground
   * with status id 1, which later status updates replace.
   */
  @Override public void onCreate(){ super.onCreate(); domains=new DomainDiscovery(this); manager=(NotificationManager)getSystemService(NOTIFICATION_SERVICE); main=new Handler(Looper.getMainLooper()); NotificationChannel channel=new NotificationChannel(STATUS,"后台消息连接",NotificationManager.IMPORTANCE_LOW); channel.setSound(null,null); channel.setShowBadge(false); manager.createNotificationChannel(channel); NotificationChannel sound=new NotificationChannel(SOUND,"新消息（有声音）",NotificationManager.IMPORTANCE_HIGH); sound.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build()); sound.enableVibration(true); manager.createNotificationChannel(sound); NotificationChannel quiet=new NotificationChannel(QUIET,"新消息（静音）",NotificationManager.IMPORTANCE_DEFAULT); quiet.setSound(null,null); quiet.enableVibration(false); manager.createNotificationChannel(quiet); startForeground(1,status("正在连接聊天服务")); }
  /**
   * setOnlyAlertOnce keeps text updates to the ongoing status from alerting again.
   */
  private Notification status(String text){ return new Notification.Builder(this,STATUS).setSmallIcon(R.drawable.ic_message_notification).setContentTitle("XChat 后台消息").setContentText(text).setOngoing(true).setOnlyAlertOnce(true).setContentIntent(openIntent(null)).setVisibility(Notification.VISIBILITY_PRIVATE).build(); }
  /**
   * The per-peer data URI makes each peer's PendingIntent distinct despite request code 0. Extras
   * alone would not, and FLAG_UPDATE_CURRENT would overwrite them.
   */
  private PendingIntent openIntent(String peerId){ Intent open=new Intent(this,MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP); if(peerId!=null){ open.putExtra("notificationPeer",peerId); open.setData(Uri.parse("xchat://notification/"+peerId)); } return PendingIntent.getActivity(this,0,open,PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE); }
  /**
   * Restarts only when the stored pair differs from the active one, so repeated connect calls
   * leave a healthy stream alone. Bumping generation, disconnecting both connections and
   * cancelling the task end the old run before a new one is queued. Message notifications from the
   * previous session are cleared.
   */
  @Override public int onStartCommand(Intent intent,int flags,int startId){ SharedPreferences p=getSharedPreferences(STORE,MODE_PRIVATE); String endpoint=p.getString("endpoint",""),cookie=p.getString("cookie",""); if(!validEndpoint(endpoint)||!cookie.matches("session=[a-f0-9]{64}")){ stopSelf(); return START_NOT_STICKY; } if(!endpoint.equals(activeEndpoint)||!cookie.equals(activeCookie)){ activeEndpoint=endpoint; activeCookie=cookie; final int attempt=++generation; if(connection!=null)connection.disconnect(); if(eventConnection!=null)eventConnection.disconnect(); if(task!=null)task.cancel(true); for(StatusBarNotification notice:manager.getActiveNotifications()) if(notice.getTag()!=null&&notice.getTag().startsWith("message:"))manager.cancel(notice.getTag(),notice.getId()); task=worker.submit(()->listen(attempt,endpoint,cookie)); } return START_STICKY; }
  private boolean current(int attempt){ SharedPreferences p=getSharedPreferences(STORE,MODE_PRIVATE); return !stopped&&generation==attempt&&activeCookie.equals(p.getString("cookie",""))&&activeEndpoint.equals(p.getString("endpoint","")); }
  /**
   * Stores each new connection in the field so onStartCommand and onDestroy can abort it.
   * Redirects are not followed, so a 3xx fails in json(). The 35 s read timeout means the event
   * stream must send some line within that time, or the read throws and listen reconnects.
   */
  private HttpURLConnection request(String endpoint,String cookie,String path) throws IOException { HttpURLConnection c=(HttpURLConnection)new URL(endpoint+path).openConnection(); connection=c; c.setInstanceFollowRedirects(false); c.setConnectTimeout(8000); c.setReadTimeout(35000); c.setRequestProperty("Cookie",cookie); return c; }
  /**
   * Maps 401 and 403 to Expired and any other non-200 to IOException. It rejects bodies over 1 MiB
   * before writing the chunk that would exceed it, and always disconnects.
   */
  private JSONObject json(String endpoint,String cookie,String path) throws Exception { HttpURLConnection c=request(endpoint,cookie,path); try{ if(c.getResponseCode()==401||c.getResponseCode()==403)throw new Expired(); if(c.getResponseCode()!=200)throw new IOException("Request failed"); ByteArrayOutputStream body=new ByteArrayOutputStream(); try(InputStream in=c.getInputStream()){ byte[] buffer=new byte[8192]; int read; while((read=in.read(buffer))!=-1){ if(body.size()+read>1048576)throw new IOException("Response too large"); body.write(buffer,0,read);} } return new JSONObject(body.toString("UTF-8")); } finally { c.disconnect(); } }
  /**
   * The cursor and stream are keyed by endpoint and user, and the first call sends no query. One
   * call reads at most 100 pages. current() is rechecked after each fetch so a stale page neither
   * posts alerts nor moves the cursor. The user's own messages are skipped, and the cursor
   * advances only after that page's alerts are posted.
   */
  private void catchup(int attempt,String endpoint,String cookie,String userId) throws Exception { SharedPreferences p=getSharedPreferences(STORE,MODE_PRIVATE); String cursorKey="cursor:"+endpoint+":"+userId,streamKey="stream:"+endpoint+":"+userId; for(int pages=0;pages<100&&current(attempt);pages++){ String query=""; String cursor=p.getString(cursorKey,""),stream=p.getString(streamKey,""); if(!cursor.isEmpty()) query="?after="+URLEncoder.encode(cursor,"UTF-8")+"&stream="+URLEncoder.encode(stream,"UTF-8"); JSONObject page=json(endpoint,cookie,"/api/notification-inbox"+query); JSONArray messages=page.getJSONArray("messages"); if(!current(attempt))return; for(int i=0;i<messages.length();i++){ JSONObject message=messages.getJSONObject(i); if(userId.equals(message.optString("from")))continue; String senderId=message.getString("from"),messageId=message.getString("id"),senderName=message.optString("senderName","好友"),kind=message.optString("kind"); main.post(()->notifyMessage(attempt,userId,senderId,senderName,kind,messageId)); } p.edit().putString(cursorKey,page.getString("cursor")).putString(streamKey,page.getString("stream")).apply(); if(!page.optBoolean("more"))return; } }
  private void listen(int attempt,String initialEndpoint,String cookie){
    // Retry delay doubles after each failed round, 1, 2, 4, 8, 16 and then capped at 30 seconds.
    // It resets to 1 s once the event stream opens.
    String endpoint=initialEndpoint; long delay=1000;
    while(current(attempt)){
      // When resolve returns another endpoint, stores it, copies the known user's cursor and
      // stream under the new key so catch-up resumes rather than restarting, and updates
      // activeEndpoint so current() still matches the store.
      String resolved=domains.resolve(endpoint,false); if(!resolved.equals(endpoint)&&current(attempt)){ SharedPreferences preferences=getSharedPreferences(STORE,MODE_PRIVATE); String knownUser=preferences.getString("knownUser",""); SharedPreferences.Editor edit=preferences.edit().putString("endpoint",resolved); if(!knownUser.isEmpty()){ edit.putString("cursor:"+resolved+":"+knownUser,preferences.getString("cursor:"+endpoint+":"+knownUser,"")); edit.putString("stream:"+resolved+":"+knownUser,preferences.getString("stream:"+endpoint+":"+knownUser,"")); } activeEndpoint=resolved; edit.apply(); JPushBridge.sync(this); endpoint=resolved; }
      HttpURLConnection active=null; try{
        // Saves the user id as knownUser. If that user has alerts off, the service is stopped from
        // the main thread and this run ends.
        JSONObject me=json(endpoint,cookie,"/api/me"); String userId=me.getString("id"); if(!current(attempt))return; getSharedPreferences(STORE,MODE_PRIVATE).edit().putString("knownUser",userId).apply(); JPushBridge.sync(this); if(!getSharedPreferences(STORE,MODE_PRIVATE).getBoolean("alerts:"+userId,true)){ main.post(()->{ if(current(attempt))stopSelf(); }); return; } catchup(attempt,endpoint,cookie,userId);
        if(!current(attempt))return; active=request(endpoint,cookie,"/api/events"); if(active.getResponseCode()==401||active.getResponseCode()==403)throw new Expired(); if(active.getResponseCode()!=200)throw new IOException(); eventConnection=active; delay=1000; main.post(()->{ if(current(attempt))manager.notify(1,status("已连接 · 可接收后台消息")); });
        // Each data or comment line, keep-alives included, triggers a full inbox catch-up instead
        // of reading messages from the event. Lines over 128000 characters abort the stream. A
        // changed resolution breaks out so the outer loop switches endpoint. The end of the stream
        // falls through to the backoff sleep.
        try(BufferedReader reader=new BufferedReader(new InputStreamReader(active.getInputStream(),StandardCharsets.UTF_8))){ for(String line;current(attempt)&&(line=reader.readLine())!=null;){ if(line.length()>128000)throw new IOException(); if(!line.startsWith("data:")&&!line.startsWith(":"))continue; if(!domains.resolve(endpoint,false).equals(endpoint))break; if(line.startsWith("data:")){ String type=new JSONObject(line.substring(5).trim()).optString("type"); if(type.equals("account-disabled")||type.equals("password-changed")||type.equals("session-expired"))throw new Expired(); } catchup(attempt,endpoint,cookie,userId); } }
      }catch(Expired expired){ main.post(()->{ if(current(attempt)){ SharedPreferences p=getSharedPreferences(STORE,MODE_PRIVATE); p.edit().remove("cookie").apply(); manager.cancelAll(); stopForeground(STOP_FOREGROUND_REMOVE); if(manager.areNotificationsEnabled())manager.notify(3,new Notification.Builder(this,STATUS).setSmallIcon(R.drawable.ic_message_notification).setContentTitle("XChat 需要重新登录").setContentText("登录已失效，点此恢复聊天和后台连接提醒").setAutoCancel(true).setContentIntent(openIntent(null)).build()); stopSelf(); } }); return; }
      catch(Exception ignored){ main.post(()->{ if(current(attempt))manager.notify(1,status("连接中断，正在重连")); }); }
      finally{ if(active!=null)active.disconnect(); }
      // cancel(true) or shutdownNow interrupts this sleep, which ends the run.
      try{ Thread.sleep(delay); }catch(InterruptedException e){return;} delay=Math.min(delay*2,30000);
    }
  }
  /**
   * Skipped while the app is visible on an interactive, unlocked screen. The sound preference
   * picks the channel. The tag message: plus sender with id 2 keeps one notification per sender,
   * newer replacing older, and is the tag that onStartCommand and preferences cancel. The public
   * version hides sender and content on the lock screen.
   */
  private void notifyMessage(int attempt,String userId,String senderId,String senderName,String kind,String messageId){ PowerManager power=(PowerManager)getSystemService(POWER_SERVICE); KeyguardManager keyguard=(KeyguardManager)getSystemService(KEYGUARD_SERVICE); boolean foreground=activityVisible&&power.isInteractive()&&!keyguard.isKeyguardLocked(); if(!current(attempt)||foreground)return; SharedPreferences p=getSharedPreferences(STORE,MODE_PRIVATE); if(!p.getBoolean("alerts:"+userId,true)||!manager.areNotificationsEnabled())return; if(!claim(this,userId,messageId))return; String channel=p.getBoolean("sound:"+userId,true)?SOUND:QUIET; String summary=kind.equals("voice")?"发来一条语音":kind.equals("image")?"发来一张图片":kind.equals("file")?"发来一个文件":"发来一条新消息"; Notification privateVersion=new Notification.Builder(this,channel).setSmallIcon(R.drawable.ic_message_notification).setContentTitle("XChat").setContentText("收到新消息").build(); Notification notice=new Notification.Builder(this,channel).setSmallIcon(R.drawable.ic_message_notification).setContentTitle(senderName).setContentText(summary).setCategory(Notification.CATEGORY_MESSAGE).setAutoCancel(true).setContentIntent(openIntent(senderId)).setVisibility(Notification.VISIBILITY_PRIVATE).setPublicVersion(privateVersion).build(); manager.notify("message:"+senderId,2,notice); }
  /**
   * Setting stopped and bumping generation make current() false for every pending callback.
   * Disconnecting unblocks I/O, and shutdownNow interrupts the worker's sleep.
   */
  @Override public void onDestroy(){ stopped=true; generation++; if(connection!=null)connection.disconnect(); if(eventConnection!=null)eventConnection.disconnect(); worker.shutdownNow(); super.onDestroy(); }
}
