/*
 * Handles incoming push messages, where the data payload's type decides the action. A "message"
 * push is forwarded to the open chat through the static activeChat hook, raises a stored unread
 * counter and asks the app to refresh its counts. A "read_message" push is only forwarded to the
 * open conversation and chat hooks and shows nothing. Other known types put target ids into extras
 * of an intent that opens LoginRegActivity, then a title and text are built, the per-type switches
 * read by isEnabled are checked, and a notification is posted whose ID is fixed for visits and
 * follows and otherwise comes from the sender's uid.
 */
package com.beltador.wezoo2.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.beltador.wezoo2.LoginRegActivity;
import com.beltador.wezoo2.R;
import com.beltador.wezoo2.WZApp;
import com.beltador.wezoo2.interfaces.ActiveChat;
import com.beltador.wezoo2.interfaces.ActiveConversation;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Firebase messaging service class to handle notifications.
 */

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    /**
     * These hooks are set from outside this class and receive payloads while non-null; being
     * static, they are shared between the service and the screens that set them.
     */
    public static ActiveChat activeChat;
    public static ActiveConversation activeConversation;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());
        final Intent intent = new Intent(this, LoginRegActivity.class);
        // NEW_TASK is required to start an activity from a service context, and CLEAR_TOP drops
        // any activities above an existing LoginRegActivity.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // Intent.filterEquals ignores extras but compares the action, so this timestamp is what
        // makes each intent distinct.
        intent.setAction(Long.toString(System.currentTimeMillis()));
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());

            // Type strings here set only the intent extras; the second chain further down builds
            // the text and returns for any type it does not list, so a type added here alone posts
            // nothing.
            if(remoteMessage.getData().get("type").equals("message")) {
                if(activeChat!=null) {
                    activeChat.newMessage(remoteMessage.getData());
                }
                try {
                    intent.putExtra("mtype", "chat");
                    intent.putExtra("uid", remoteMessage.getData().get("uid"));
                }catch(Exception e) { e.printStackTrace(); }
                // The name condition compares two different constants, so the second file name is
                // always used; isEnabled reads the same file.
                SharedPreferences prefs = getSharedPreferences(("leslie".equals("kinkyzoo") ? "wz-prefs" : "leslie-prefs"), Context.MODE_PRIVATE);
                int unreadMessagesCount = prefs.getInt("unreadCountMessages", 0);
                // Counts every chat push, even while that chat is open or message notifications
                // are switched off; for example, a stored 4 becomes 5.
                unreadMessagesCount++;
                prefs.edit().putInt("unreadCountMessages", unreadMessagesCount).apply();
                // Lets the app pick up the new stored count straight away.
                if(getApplication() != null && getApplication() instanceof WZApp) {
                    ((WZApp)getApplication()).refreshUnreadCounts(true);
                }

            } else if(remoteMessage.getData().get("type").equals("read_message")) {
                if(activeConversation!=null) {
                    activeConversation.readMessage(remoteMessage.getData());
                }
                if(activeChat!=null) {
                    activeChat.readMessage(remoteMessage.getData());
                }
                // Read receipts stop here, so they never post a notification.
                return;
            } else if(remoteMessage.getData().get("type").equals("visit")) {
                try {
                    intent.putExtra("mtype", "visit");
                    intent.putExtra("uid", remoteMessage.getData().get("uid"));
                }catch(Exception e) { e.printStackTrace(); }
            } else if(remoteMessage.getData().get("type").equals("follow")) {
                try {
                    intent.putExtra("mtype", "follow");
                    intent.putExtra("uid", remoteMessage.getData().get("uid"));
                }catch(Exception e) { e.printStackTrace(); }
            } else if(remoteMessage.getData().get("type").equals("status_comment") || remoteMessage.getData().get("type").equals("status_like")) {
                try {
                    // status_comment and status_like share this branch, and the raw type is passed
                    // on as mtype.
                    intent.putExtra("mtype", remoteMessage.getData().get("type"));
                    intent.putExtra("uid", remoteMessage.getData().get("uid"));
                    intent.putExtra("status_update_id", remoteMessage.getData().get("status_update_id"));
                }catch(Exception e) { e.printStackTrace(); }
            } else if(remoteMessage.getData().get("type").equals("date_comment")) {
                try {
                    intent.putExtra("mtype", remoteMessage.getData().get("type"));
                    intent.putExtra("uid", remoteMessage.getData().get("uid"));
                    intent.putExtra("user_date_id", remoteMessage.getData().get("user_date_id"));
                }catch(Exception e) { e.printStackTrace(); }
            } else if(remoteMessage.getData().get("type").equals("date_like")) {
                try {
                    intent.putExtra("mtype", remoteMessage.getData().get("type"));
                    intent.putExtra("uid", remoteMessage.getData().get("uid"));
                    intent.putExtra("user_date_id", remoteMessage.getData().get("user_date_id"));
                }catch(Exception e) { e.printStackTrace(); }
            } else if(remoteMessage.getData().get("type").equals("verification")) {
                try {
                    intent.putExtra("mtype", remoteMessage.getData().get("type"));
                    intent.putExtra("uid", remoteMessage.getData().get("uid"));
                }catch(Exception e) { e.printStackTrace(); }
            }
        }

        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
            String content = remoteMessage.getData().get("content");
            String nickname = remoteMessage.getData().get("nickname");
            String type = remoteMessage.getData().get("type");
            String title = "";
            boolean isVisitFlag = false;
            boolean isFollowerFlag = false;

            // Each type sets a title and text, then returns without notifying if the user has
            // switched that type off. Unknown types, and a push without one, return before
            // anything is posted.
            if (type == null) return;
            try {
                if(type.equals("message")) {
                    // The nickname fills the title's format argument and the pushed content fills
                    // the text's, so these string resources must accept those arguments.
                    title = getString(R.string.notification_message_title, nickname);
                    content = getString(R.string.notification_message, content);
                    if(!isEnabled("switchNotifyMessages")) return;
                } else if(type.equals("visit")) {
                    title = getString(R.string.notification_visit_title);
                    content = getString(R.string.notification_visit);
                    isVisitFlag = true;
                    if(!isEnabled("switchNotifyVisitors")) return;
                } else if(type.equals("follow")) {
                    title = getString(R.string.notification_follower_title);
                    content = getString(R.string.notification_follower);
                    isFollowerFlag = true;
                    if(!isEnabled("switchNotifyFollower")) return;
                } else if(type.equals("status_comment")) {
                    title = getString(R.string.notification_status_comment_title, nickname);
                    content = getString(R.string.notification_status_comment, content);
                    if(!isEnabled("switchNotifyComments")) return;
                } else if(type.equals("status_like")) {
                    title = getString(R.string.notification_status_like_title, nickname);
                    content = getString(R.string.notification_status_like, content);
                    // The marker is checked after formatting, so it is found only if the resource
                    // keeps the pushed content; a match gets the picture-like title and empty
                    // text.
                    if(content != null && content.contains("{NEW_PROFILE_PICTURE}")) {
                        title = getString(R.string.notification_picture_like_title, nickname);
                        content = "";
                    }
                    // Likes on statuses and dates share switchNotifyLikes, just as both comment
                    // types share switchNotifyComments.
                    if(!isEnabled("switchNotifyLikes")) return;
                } else if(type.equals("date_like")) {
                    title = getString(R.string.notification_date_like_title, nickname);
                    content = getString(R.string.notification_date_like, content);
                    if(!isEnabled("switchNotifyLikes")) return;
                }  else if(type.equals("date_comment")) {
                    title = getString(R.string.notification_date_comment_title, nickname);
                    content = getString(R.string.notification_date_comment, content);
                    if(!isEnabled("switchNotifyComments")) return;
                }  else if(type.equals("verification")) {
                    title = getString(R.string.notification_verification_title);
                    // Verification has no switch, so it always posts; a result of "1" selects the
                    // success text and any other value the failure text.
                    content = (remoteMessage.getData().get("verificationResult").equals("1")
                            ? getString(R.string.notification_verification_message_success)
                            : getString(R.string.notification_verification_message_failed));

                } else {
                    return;
                }
            } catch(Exception e) {
                // An exception here is only logged, and the notification is still built with
                // whatever title and content were set before it.
                e.printStackTrace();
            }

            // The later setContentTitle replaces the app name, and every notification is marked as
            // the summary of the app-name group.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                    .setContentTitle(getResources().getText(R.string.app_name))
                    .setGroup(getResources().getText(R.string.app_name).toString())
                    .setGroupSummary(true)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setColor(ContextCompat.getColor(getBaseContext(), R.color.colorAccent))
                    .setSmallIcon(R.drawable.ic_notification)
                    .setWhen(System.currentTimeMillis());

            final NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // Android O and later require a channel; creating one again with the same id on each
            // push leaves the existing channel in place.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel channel = new NotificationChannel("wz_chanelid", "notifications", importance);
                channel.setDescription("in app notifications");

                notificationManager.createNotificationChannel(channel);

                notificationBuilder.setChannelId("wz_chanelid");
                notificationBuilder.setPriority(Notification.PRIORITY_HIGH);
            }

            // With request code 0 on every call, only the unique action set earlier keeps
            // notifications from cancelling each other's intents.
            notificationBuilder.setContentIntent(PendingIntent.getActivity(MyFirebaseMessagingService.this,0,intent,PendingIntent.FLAG_CANCEL_CURRENT));

            Notification notification = notificationBuilder.build();
            // Auto-cancel removes the notification when the user taps it.
            notification.flags |= Notification.FLAG_AUTO_CANCEL;


            // Visits and followers share fixed IDs; other notifications are keyed by the sender's uid digits
            int notificationID = 1;
            if(isVisitFlag) {
                notificationID = 2;
            } else if(isFollowerFlag) {
                notificationID = 3;
            } else {
                try {
                    // Keeps only the digits of uid, so "u12a34" gives 1234; a missing uid, one
                    // with no digits, or one with too many digits for an int leaves the ID at 1.
                    notificationID = Integer.parseInt(remoteMessage.getData().get("uid").replaceAll("[\\D]", ""));
                } catch(Exception e) {e.printStackTrace(); }
            }

            // Posting with an ID already on screen replaces that notification, so all visits share
            // one entry, all follows share another, and one sender's pushes collapse into one.
            notificationManager.notify(notificationID, notification);
    }

    /**
     * A missing key defaults to true, so every switch stays enabled until the user turns it off.
     */
    private boolean isEnabled(String key) {
        SharedPreferences prefs = getSharedPreferences(("leslie".equals("kinkyzoo") ? "wz-prefs" : "leslie-prefs"), Context.MODE_PRIVATE);
        return prefs.getBoolean(key, true);
    }
}
