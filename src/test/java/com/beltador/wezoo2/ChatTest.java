package com.beltador.wezoo2;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.beltador.wezoo2.adapter.ChatAdapter;
import com.beltador.wezoo2.adapter.ConversationsAdapter;
import com.beltador.wezoo2.fragments.FragmentConversations;
import com.beltador.wezoo2.model.ChatMessage;
import com.beltador.wezoo2.fragments.FragmentGroups;
import com.beltador.wezoo2.fragments.FragmentProfile;
import com.beltador.wezoo2.fragments.FragmentProfileChat;
import com.beltador.wezoo2.utils.IabHelper;
import com.beltador.wezoo2.utils.IabResult;
import com.beltador.wezoo2.widget.RecyclerViewEx;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import backend.Endpoints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ChatTest extends AppTest {
    private static final String CARLA = "carla0000000000000000000000C";

    private void message(String from, String to, String content) throws Exception {
        backend.store.addMessage(from, to, new JSONObject().put("content", content));
    }

    private static RecyclerViewEx conversations(ActivityMain main) {
        return (RecyclerViewEx) page(main, FragmentConversations.class).getView().findViewById(R.id.grid);
    }

    /** The chat page of the profile opened last. */
    private static FragmentProfileChat chat(ActivityMain main) {
        // Keeps the last match in the manager's list that still has a view, so a chat left on the
        // back stack without a view is skipped in favour of the one showing.
        FragmentProfileChat chat = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof FragmentProfileChat && f.getView() != null) chat = (FragmentProfileChat) f;
        }
        assertNotNull("no chat", chat);
        return chat;
    }

    /** The thread's message at the position, once the backend has answered for it. */
    private static JSONObject sent(ActivityMain main, int position) throws Exception {
        // Reads the adapter's own feed rather than the rows; callers wait for a positive
        // message_id to know the backend has answered for a sent message.
        return ((ChatAdapter) thread(main).getAdapter()).feed.getJSONObject(position);
    }

    private static RecyclerViewEx thread(ActivityMain main) {
        return (RecyclerViewEx) chat(main).getView().findViewById(R.id.container_messages);
    }

    private static int messages(ActivityMain main) {
        // Counts zero while the thread has no adapter yet, so waits can start before the first
        // page arrives.
        return thread(main).getAdapter() == null ? 0 : thread(main).getAdapter().getItemCount();
    }

    private static ActivityMain openChat(ActivityMain main, String uid) throws Exception {
        // The wait accepts either the partner's name being filled in or the blocked indicator
        // showing, so it also returns for a chat with a partner who has blocked the member.
        main.displayUserProfile(uid, "chat");
        settle();
        waitFor(() -> ((TextView) chat(main).getView().findViewById(R.id.txtUserName)).length() > 0
                || chat(main).getView().findViewById(R.id.blockedIndicator).isShown());
        return main;
    }

    private static void type(ActivityMain main, String text) {
        ((EditText) chat(main).getView().findViewById(R.id.txtNewMessage)).setText(text);
    }

    private static void pressSend(ActivityMain main) {
        chat(main).getView().findViewById(R.id.btnSend).performClick();
        // Only the main looper is run, so the request the send starts may still be in flight;
        // callers wait on the store or the thread themselves.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void conversationListShowsPartnersNewestFirstCountsUnreadAndOpensTheChat() throws Exception {
        // Ben's message is stored after Carla's, so Ben's row must come first; only Carla's
        // message is to Anna and unread, giving the count of one on the tab badge.
        message(CARLA, ANNA, "Hi Anna");
        message(ANNA, BEN, "Hey Ben");
        ActivityMain main = openMain("anna@wezoo.example", "anna-pass", 2);
        waitFor(() -> conversations(main).getAdapter().getItemCount() == 2);
        List<String> first = texts(row(conversations(main), 0)), second = texts(row(conversations(main), 1));
        assertTrue(first.contains("Ben") && first.contains("Hey Ben"));
        assertTrue(second.contains("Carla") && second.contains("Hi Anna"));
        assertEquals(1, main.app.getPrefInt("unreadCountMessages"));
        assertTrue(texts(main.bottomBar.getTabAtPosition(2)).contains("1"));

        // Row 1 is Carla's conversation; opening it must load her one message and mark it read in
        // the store.
        row(conversations(main), 1).performClick();
        settle();
        assertTrue(shown(main) instanceof FragmentProfile);
        waitFor(() -> messages(main) == 1);
        assertTrue(texts(row(thread(main), 0)).contains("Hi Anna"));
        assertTrue(backend.store.messages.get(0).getBoolean("read"));
    }

    @Test
    public void deletingAConversationRemovesItEverywhere() throws Exception {
        message(CARLA, ANNA, "Hi Anna");
        ActivityMain main = openMain("anna@wezoo.example", "anna-pass", 2);
        waitFor(() -> conversations(main).getAdapter().getItemCount() == 1);
        JSONObject conversation = ((ConversationsAdapter) conversations(main).getAdapter()).feed.getJSONObject(0);
        // Binding an empty item and then the real conversation to one row checks that the row ends
        // up visible again when it is reused.
        assertEquals(View.VISIBLE, reuseRow(conversations(main), new JSONObject(), conversation).getVisibility());
        // A long press must open the options dialog rather than the profile; its first entry
        // deletes the conversation from the backend, the list and the local database.
        longPress(row(conversations(main), 0));
        assertFalse(shown(main) instanceof FragmentProfile);
        chooseInDialog(0);
        waitFor(() -> backend.store.messages.isEmpty() && conversations(main).getAdapter().getItemCount() == 0);
        assertEquals(0, page(main, FragmentConversations.class).dbHelper.getData().size());
        assertEquals(main.getString(R.string.conversation_deleted), snackText(main));
    }

    @Test
    public void readsPagesSendsTextDropsEmptyTextAndKeepsTheDraft() throws Exception {
        for (int i = 1; i <= 12; i++) message(i % 2 == 0 ? CARLA : ANNA, i % 2 == 0 ? ANNA : CARLA, "Line " + i);
        ActivityMain main = openChat(openMain("anna@wezoo.example", "anna-pass"), CARLA);
        // The first page holds ten messages; position 0 is the newest, and its top being at or
        // below row 1's shows that the thread grows upwards from the bottom.
        waitFor(() -> messages(main) == 10);
        assertTrue(texts(row(thread(main), 0)).contains("Line 12"));
        View newest = row(thread(main), 0);
        assertTrue(newest.getTop() >= row(thread(main), 1).getTop());
        // Scrolling to the oldest loaded row, position 9, fetches the next page, giving all 12;
        // scrolling to row 11 then finds nothing more and sets endReached.
        row(thread(main), 9);
        waitFor(() -> messages(main) == 12);
        row(thread(main), 11);
        waitFor(() -> chat(main).endReached);
        row(thread(main), 0);

        // Text of spaces only must not reach the backend, so the store still holds 12 messages.
        type(main, "   ");
        pressSend(main);
        settle();
        assertEquals(12, backend.store.messages.size());

        type(main, "Still there?");
        // The draft is saved per partner under pending_chat_txt plus the partner's id as soon as
        // it is typed, and cleared to an empty string once it is sent.
        assertEquals("Still there?", main.app.getPrefStr("pending_chat_txt" + CARLA));
        pressSend(main);
        waitFor(() -> backend.store.messages.size() == 13);
        assertEquals("Still there?", backend.store.messages.get(12).getString("content"));
        // After the send the thread shows a first page of ten again, with the new message at
        // position 0.
        waitFor(() -> texts(row(thread(main), 0)).contains("Still there?") && messages(main) == 10);
        assertEquals("", main.app.getPrefStr("pending_chat_txt" + CARLA));

        type(main, "a draft");
        main.getSupportFragmentManager().popBackStack();
        settle();
        openChat(main, CARLA);
        assertEquals("a draft", ((EditText) chat(main).getView().findViewById(R.id.txtNewMessage)).getText().toString());
    }

    @Test
    public void anUnverifiedMemberIsAskedToVerifyBeforeSending() throws Exception {
        // Ben's profile is not marked verified here, so sending must open the verify dialog and
        // the store keeps only Carla's message.
        message(CARLA, BEN, "Hello Ben");
        ActivityMain main = openChat(openMain("ben@wezoo.example", "ben-pass"), CARLA);
        type(main, "Hi Carla");
        pressSend(main);
        settle();
        assertTrue(texts(dialog().getWindow().getDecorView()).contains(main.getString(R.string.verify_profile_before_sending)));
        assertEquals(1, backend.store.messages.size());
    }

    @Test
    public void sendsAPhotoThatOpensFullScreen() throws Exception {
        message(CARLA, ANNA, "Show me");
        ActivityMain main = openChat(openMain("anna@wezoo.example", "anna-pass"), CARLA);
        // The picker answer sends the photo at once; its stored msgPicture URL must be the one the
        // full-screen viewer receives as photoURL.
        chat(main).getView().findViewById(R.id.sendPhoto).performClick();
        answerPicker(main, photoFile("lake"));
        waitFor(() -> backend.store.messages.size() == 2);
        String picture = backend.store.messages.get(1).getString("msgPicture");
        assertTrue(picture.contains("chat_pictures"));
        waitFor(() -> messages(main) == 2 && sent(main, 0).getLong("message_id") > 0);
        row(thread(main), 0).findViewById(R.id.imgMsg).performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(BigSingleImageActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(picture, opened.getStringExtra("photoURL"));
    }

    /** Starts a recording and lets it fill its file; pressing send stops it. */
    private static void record(ActivityMain main) throws Exception {
        // The button pulses while recording, so the looper is left alone until it stops.
        chat(main).getView().findViewById(R.id.btnSend).performClick();
        // The fragment's current recording path is private, so it is read by reflection; a few
        // bytes are written there so the file the send uploads is not empty.
        Field file = FragmentProfileChat.class.getDeclaredField("currentAudioFile");
        file.setAccessible(true);
        String recording = (String) file.get(chat(main));
        assertNotNull(recording);
        File recorded = new File(recording);
        recorded.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(recorded)) {
            out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        }
    }

    /**
     * Detaching and attaching the chat makes its view anew; the thread must be loaded again into
     * the new view and sending must still work.
     */
    @Test
    public void aChatWhoseViewIsMadeAgainShowsItsThreadAndSends() throws Exception {
        message(CARLA, ANNA, "Hi Anna");
        ActivityMain main = openChat(openMain("anna@wezoo.example", "anna-pass"), CARLA);
        waitFor(() -> messages(main) == 1);
        FragmentProfileChat page = chat(main);
        page.getFragmentManager().beginTransaction().detach(page).commitNow();
        page.getFragmentManager().beginTransaction().attach(page).commitNow();
        settle();
        waitFor(() -> messages(main) == 1);
        type(main, "Hi again");
        pressSend(main);
        waitFor(() -> backend.store.messages.size() == 2);
    }

    @Test
    public void recordsSendsAndPlaysAVoiceMessage() throws Exception {
        message(CARLA, ANNA, "Say something");
        // Recording needs the audio permission granted before the chat opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ActivityMain main = openChat(openMain("anna@wezoo.example", "anna-pass"), CARLA);
        // The backend refuses the next request under that storage path once, so the first voice
        // message fails with the network error snackbar and the thread keeps its one message.
        Endpoints.refuse(backend, "/v0/b/wezoo/o/", 1);
        record(main);
        pressSend(main);
        waitFor(() -> main.getString(R.string.network_error).equals(snackText(main)));
        waitFor(() -> messages(main) == 1);
        record(main);
        pressSend(main);
        waitFor(() -> backend.store.messages.size() == 2);
        JSONObject voice = backend.store.messages.get(1);
        assertEquals(main.getString(R.string.audio_message), voice.getString("content"));
        // The upload path shows in the URL as audiomessage followed by an encoded slash.
        assertTrue(voice.getString("audio").contains("audiomessage%2F"));

        // The media player shadow needs this URL registered with a duration of 1000 ms, or
        // playback cannot start; a playing message shows the pause icon.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice.getString("audio")), new ShadowMediaPlayer.MediaInfo(1000, 0));
        waitFor(() -> messages(main) == 2 && sent(main, 0).getLong("message_id") > 0);
        android.widget.ImageView play = (android.widget.ImageView) row(thread(main), 0).findViewById(R.id.btnPlayAudio);
        play.performClick();
        assertEquals(R.drawable.ic_pause_circle_filled_white_24dp, shadowOf(play.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aSecondVoiceMessageStopsTheFirstAndPlaysOn() throws Exception {
        for (int i = 1; i <= 2; i++) message(CARLA, ANNA, "Voice " + i);
        // Each stored message gets its own audio URL; they point at port 1 and are only ever
        // played through the registered media infos.
        for (JSONObject m : backend.store.messages) m.put("audio", "http://127.0.0.1:1/" + m.getString("content").replace(' ', '_') + ".m4a");
        ActivityMain main = openChat(openMain("anna@wezoo.example", "anna-pass"), CARLA);
        waitFor(() -> messages(main) == 2);
        for (int i = 0; i < 2; i++) {
            // Position 0 gets 1000 ms and position 1 gets 5000 ms, by 1000 plus 4000 times the
            // position.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sent(main, i).getString("audio")), new ShadowMediaPlayer.MediaInfo(1000 + 4000 * i, 0));
        }
        View first = row(thread(main), 0), second = row(thread(main), 1);
        first.findViewById(R.id.btnPlayAudioOther).performClick();
        second.findViewById(R.id.btnPlayAudioOther).performClick();
        // After 1500 ms the first message would have ended; the adapter's private player still
        // playing shows that the second click took over the player and keeps playing its 5000 ms
        // message.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1500));
        Field player = ChatAdapter.class.getDeclaredField("mp");
        player.setAccessible(true);
        android.media.MediaPlayer playing = (android.media.MediaPlayer) player.get(thread(main).getAdapter());
        assertTrue(playing != null && playing.isPlaying());
    }

    /**
     * A store whose purchase flow reports success at once for whatever product is asked, so a test
     * can complete a purchase without a real billing service.
     */
    private static class PaidStore extends IabHelper {
        PaidStore(Activity activity) {
            super(activity);
        }

        @Override
        public void launchPurchaseFlow(Activity activity, String sku, OnIabPurchaseFinishedListener listener) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Paid in the test"), sku);
        }
    }

    @Test
    public void aNewChatIsLockedUntilPaidForAndUnpaidPurchasesKeepItLocked() throws Exception {
        // Ben has no messages with Carla here, so the chat opens empty and locked, and its unlock
        // button offers recharging.
        ActivityMain main = openChat(openMain("ben@wezoo.example", "ben-pass"), CARLA);
        TextView hint = (TextView) chat(main).getView().findViewById(R.id.txtEmptyChat);
        waitFor(() -> hint.isShown() && main.getString(R.string.not_chatted_yet, "Carla").equals(hint.getText().toString()));
        View locked = chat(main).getView().findViewById(R.id.layoutLockedChat);
        assertTrue(locked.isShown());
        TextView unlock = (TextView) chat(main).getView().findViewById(R.id.btnUnlockNow);
        assertEquals(main.getString(R.string.recharge_chats), unlock.getText().toString());
        // With the activity's own billing helper neither the unlock button nor the VIP button
        // removes the lock.
        unlock.performClick();
        settle();
        assertTrue(locked.isShown());
        chat(main).getView().findViewById(R.id.btnGetVIP).performClick();
        settle();
        assertTrue(locked.isShown());

        // Swapping in the paying store makes the VIP purchase succeed, which must hide the lock
        // and show the message box.
        main.iabHelper = new PaidStore(main);
        chat(main).getView().findViewById(R.id.btnGetVIP).performClick();
        settle();
        assertFalse(locked.isShown());
        assertTrue(chat(main).getView().findViewById(R.id.txtNewMessage).isShown());
    }

    @Test
    public void aCoinUnlocksTheChatAndTheFirstMessageSpendsIt() throws Exception {
        // With 2 coins and a verified profile the button offers unlocking now; after unlocking,
        // the first message leaves 1 coin in the stored profile.
        backend.store.setCoins(BEN, 2);
        backend.store.setVerified(BEN);
        ActivityMain main = openChat(openMain("ben@wezoo.example", "ben-pass"), CARLA);
        TextView unlock = (TextView) chat(main).getView().findViewById(R.id.btnUnlockNow);
        assertEquals(main.getString(R.string.unlock_chat_now), unlock.getText().toString());
        unlock.performClick();
        settle();
        assertFalse(chat(main).getView().findViewById(R.id.layoutLockedChat).isShown());
        type(main, "Hello Carla");
        pressSend(main);
        waitFor(() -> backend.store.messages.size() == 1);
        assertEquals(1, backend.store.storedProfile(BEN).getInt("coins"));
    }

    @Test
    public void blocksFromTheChatHeaderAndABlockingPartnerDisablesSending() throws Exception {
        message(CARLA, ANNA, "Hi");
        ActivityMain main = openChat(openMain("anna@wezoo.example", "anna-pass"), CARLA);
        // The same button toggles blocking: the first click blocks Carla in the store and relabels
        // the button to unblock, the second click unblocks her.
        chat(main).getView().findViewById(R.id.fabBlock).performClick();
        waitFor(() -> backend.store.isBlocked(ANNA, CARLA)
                && main.getString(R.string.unblock_user).equals(((TextView) chat(main).getView().findViewById(R.id.txtBlock)).getText().toString()));
        chat(main).getView().findViewById(R.id.fabBlock).performClick();
        waitFor(() -> !backend.store.isBlocked(ANNA, CARLA));

        // Carla now blocks Anna in the store; reopening the chat must show the blocked indicator
        // and hide the message box.
        backend.store.block(CARLA, ANNA);
        main.getSupportFragmentManager().popBackStack();
        settle();
        openChat(main, CARLA);
        assertTrue(chat(main).getView().findViewById(R.id.blockedIndicator).isShown());
        assertFalse(chat(main).getView().findViewById(R.id.txtNewMessage).isShown());
    }

    @Test
    public void groupRoomsShowMessagesWithTheSenderAndSwitchRooms() throws Exception {
        ActivityMain main = openMain("anna@wezoo.example", "anna-pass");
        // Room 0 is the Lounge; the fragment must be given arguments, and a message sent there
        // must show in the room's list.
        main.displayGroupChat(0);
        settle();
        assertNotNull(shown(main).getArguments());
        View room = ((FragmentGroups) shown(main)).getView();
        assertEquals(main.getString(R.string.room_header, "Lounge"), ((TextView) room.findViewById(R.id.txtRoomHeader)).getText().toString());
        ((EditText) room.findViewById(R.id.txtNewMessage)).setText("Hello room");
        room.findViewById(R.id.btnSend).performClick();
        RecyclerViewEx list = (RecyclerViewEx) room.findViewById(R.id.container_messages);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertTrue(texts(row(list, 0)).contains("Hello room"));

        room.findViewById(R.id.btnChangeRoom).performClick();
        // Entry 1 of the room dialog is the Flirt room, which starts empty.
        chooseInDialog(1);
        settle();
        View flirt = ((FragmentGroups) shown(main)).getView();
        assertEquals(main.getString(R.string.room_header, "Flirt"), ((TextView) flirt.findViewById(R.id.txtRoomHeader)).getText().toString());
        RecyclerViewEx flirtList = (RecyclerViewEx) flirt.findViewById(R.id.container_messages);
        assertEquals(0, flirtList.getAdapter().getItemCount());
        String path = "chatroom_leslie_" + Locale.getDefault().getISO3Country() + "_Flirt";
        Field listeners = Query.class.getDeclaredField("LISTENERS");
        listeners.setAccessible(true);
        assertEquals(1, ((Map<?, List<?>>) listeners.get(null)).get(path).size());

        for (int i = 1; i <= 15; i++) {
            ChatMessage line = new ChatMessage();
            line.messageText = "Line " + i;
            line.messageUser = "Ben";
            line.messageUID = BEN;
            line.messageProfilePicture = "";
            FirebaseDatabase.getInstance().getReference().child(path).push().setValue(line);
        }
        waitFor(() -> flirtList.getAdapter().getItemCount() == 15);
        ((EditText) flirt.findViewById(R.id.txtNewMessage)).setText("Hello Flirt");
        flirt.findViewById(R.id.btnSend).performClick();
        settle();
        // After sending, the list must be scrolled so that position 14 or later is visible, that
        // is, the list shows its newest end.
        assertTrue(((LinearLayoutManager) flirtList.getLayoutManager()).findLastVisibleItemPosition() >= 14);
    }
}
