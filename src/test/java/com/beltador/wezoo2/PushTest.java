/*
 * Robolectric tests for push handling. deliver builds a Firebase messaging intent from key and
 * value pairs and runs MyFirebaseMessagingService through one create, start and destroy cycle, and
 * the notifications it posts are read back by id from the shadow NotificationManager. Tests check
 * each kind's title, text and channel, the side effects on the unread badge and open lists, and
 * which screen a tapped notification opens after passing through LoginRegActivity.
 */
package com.beltador.wezoo2;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;

import com.beltador.wezoo2.fragments.FragmentComments;
import com.beltador.wezoo2.fragments.FragmentConversations;
import com.beltador.wezoo2.fragments.FragmentProfile;
import com.beltador.wezoo2.fragments.FragmentUsers;
import com.beltador.wezoo2.utils.MyFirebaseMessagingService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushTest extends AppTest {
    private static final String CARLA = "carla0000000000000000000000C";

    /** The platform delivers a push message with this data map. */
    private static void deliver(String... keysAndValues) {
        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("from", "backend");
        // Entries alternate key, value; an odd count makes the last key read past the array end
        // and throw.
        for (int i = 0; i < keysAndValues.length; i += 2) push.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        // One full service lifecycle per push, then the main looper is idled so that work the
        // service posted there runs before the caller asserts.
        Robolectric.buildService(MyFirebaseMessagingService.class, push).create().startCommand(0, 1).destroy();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static NotificationManager manager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static List<Notification> notifications() {
        return shadowOf(manager()).getAllNotifications();
    }

    /** The notification showing under the id: 2 for visits, 3 for follows, else the uid's digits. */
    private static Notification shown(int id) {
        return shadowOf(manager()).getNotification(id);
    }

    private static String title(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    private static String text(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void aMessagePostsItsNotificationRaisesTheBadgeAndReloadsTheScreens() throws Exception {
        // One seeded conversation makes the list start at one row; the second message is stored
        // before its push so the reload the push causes finds it and the list grows to two.
        backend.store.addMessage(ANNA, BEN, new JSONObject().put("content", "Hi Ben"));
        ActivityMain main = openMain("anna@wezoo.example", "anna-pass", 2);
        RecyclerView list = (RecyclerView) page(main, FragmentConversations.class).getView().findViewById(R.id.grid);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        backend.store.addMessage(CARLA, ANNA, new JSONObject().put("content", "Are you free tonight?"));
        deliver("type", "message", "uid", CARLA, "nickname", "Carla", "content", "Are you free tonight?");

        Notification n = shown(0);
        assertEquals(main.getString(R.string.notification_message_title, "Carla"), title(n));
        assertEquals("Are you free tonight?", text(n));
        assertEquals("wz_chanelid", n.getChannelId());
        assertTrue(main.app.getPrefInt("unreadCountMessages") >= 1);
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        // The bottom bar tab at index 2 must display the unread count.
        assertTrue(texts(main.bottomBar.getTabAtPosition(2)).contains("1"));

        // The first stored message is marked read beforehand; a read_message push must post no new
        // notification and only switch that row's indicator to the double-check icon.
        int before = notifications().size();
        backend.store.messages.get(0).put("read", true);
        deliver("type", "read_message", "uid", BEN);
        assertEquals(before, notifications().size());
        waitFor(() -> shadowOf(row(list, 1).findViewById(R.id.readIndicator).getBackground()).getCreatedFromResId() == R.drawable.ic_check_all_black_24dp);
    }

    @Test
    public void eachKindShowsItsTextAndASwitchedOffKindShowsNone() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        deliver("type", "visit", "uid", BEN);
        assertEquals(c.getString(R.string.notification_visit_title), title(shown(2)));
        deliver("type", "follow", "uid", BEN);
        assertEquals(c.getString(R.string.notification_follower), text(shown(3)));
        // Several kinds share id 0, so each is checked right after its own delivery, before the
        // next one replaces it.
        deliver("type", "status_comment", "uid", BEN, "nickname", "Ben", "content", "Nice!", "status_update_id", "7");
        assertEquals(c.getString(R.string.notification_status_comment_title, "Ben"), title(shown(0)));
        // The {NEW_PROFILE_PICTURE} content turns a status like into the picture-like title.
        deliver("type", "status_like", "uid", CARLA, "nickname", "Carla", "content", "{NEW_PROFILE_PICTURE}", "status_update_id", "7");
        assertEquals(c.getString(R.string.notification_picture_like_title, "Carla"), title(shown(0)));
        deliver("type", "date_comment", "uid", BEN, "nickname", "Ben", "content", "See you", "user_date_id", "9");
        assertEquals("See you", text(shown(0)));
        deliver("type", "date_like", "uid", CARLA, "nickname", "Carla", "content", "Picnic", "user_date_id", "9");
        assertEquals(c.getString(R.string.notification_date_like_title, "Carla"), title(shown(0)));
        deliver("type", "verification", "uid", BEN, "verificationResult", "1");
        assertEquals(c.getString(R.string.notification_verification_message_success), text(shown(0)));
        ((WZApp) c).setPrefBool("switchNotifyLikes", false);
        deliver("type", "status_like", "uid", "1234", "nickname", "Ben", "content", "A post", "status_update_id", "8");
        assertEquals(null, shown(1234));
    }

    /** Taps the last notification, signed in: the login screen, then the main screen it leads to. */
    private static ActivityMain tapNotification(int id) throws Exception {
        // The PendingIntent is not fired; its saved intent is read and launched by hand, and the
        // main screen is taken from what the login screen started.
        PendingIntent tap = shown(id).contentIntent;
        Intent opened = shadowOf(tap).getSavedIntent();
        assertEquals(LoginRegActivity.class.getName(), opened.getComponent().getClassName());
        LoginRegActivity login = launch(LoginRegActivity.class, opened);
        waitFor(login::isFinishing);
        ActivityMain main = launch(ActivityMain.class, shadowOf(login).getNextStartedActivity());
        settle();
        return main;
    }

    private static int pagerItem(android.view.View root) {
        return ((ViewPager) root.findViewById(R.id.pager)).getCurrentItem();
    }

    @Test
    public void openingANotificationShowsTheScreenItNames() throws Exception {
        // Signing in first lets the login screen finish and forward to the main screen.
        signIn("anna@wezoo.example", "anna-pass");
        deliver("type", "message", "uid", CARLA, "nickname", "Carla", "content", "Hi");
        ActivityMain chat = tapNotification(0);
        assertTrue(shown(chat) instanceof FragmentProfile);
        // A message notification opens the sender's profile with its pager on page 2.
        waitFor(() -> ((ViewPager) shown(chat).getView().findViewById(R.id.pager)).getCurrentItem() == 2);

        deliver("type", "visit", "uid", BEN);
        ActivityMain visit = tapNotification(2);
        // A visit opens main pager page 3 with the users pager on 1; a follow puts the users pager
        // on 2.
        assertEquals(3, pagerItem(visit.mainFragment.getView()));
        assertEquals(1, pagerItem(page(visit, FragmentUsers.class).getView()));

        deliver("type", "follow", "uid", BEN);
        ActivityMain follow = tapNotification(3);
        assertEquals(2, pagerItem(page(follow, FragmentUsers.class).getView()));

        // A real post id is stored first so the opened comments screen has a post to load.
        String post = backend.store.addPost(ANNA, "My post", null);
        deliver("type", "status_comment", "uid", BEN, "nickname", "Ben", "content", "Nice", "status_update_id", post);
        ActivityMain comments = tapNotification(0);
        assertTrue(shown(comments) instanceof FragmentComments);

        // The date and its comment are stored before the push, so the opened thread must show
        // Count me in.
        String date = backend.store.addDate(new JSONObject().put("uid", ANNA).put("description", "Picnic"));
        backend.store.addComment("user_date:" + date, BEN, "Count me in");
        deliver("type", "date_like", "uid", BEN, "nickname", "Ben", "content", "Picnic", "user_date_id", date);
        ActivityMain dateThread = tapNotification(0);
        waitFor(() -> texts(shown(dateThread).getView()).contains("Count me in"));
    }
}
