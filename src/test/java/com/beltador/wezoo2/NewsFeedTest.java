/*
 * Covers the news feed tab against the in-process backend. The tests cover paging, pull-to-refresh
 * and the cached cold start, the empty state, posting text and photos, posts that finish after the
 * screen closes, likes and blocks that roll back on failure, row reuse, the comment thread and the
 * per-post actions. The helpers always re-fetch the FragmentNewsFeed page from the activity. Feed
 * contents are read both through the rendered rows and straight from newsAdapter.feed, while the
 * backend store is checked for what actually reached the server.
 */
package com.beltador.wezoo2;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.beltador.wezoo2.adapter.CommentsAdapter;
import com.beltador.wezoo2.fragments.FragmentComments;
import com.beltador.wezoo2.fragments.FragmentLikes;
import com.beltador.wezoo2.fragments.FragmentNewsFeed;
import com.beltador.wezoo2.widget.RecyclerViewEx;

import org.json.JSONObject;
import org.junit.Test;

import java.util.concurrent.CountDownLatch;

import backend.Endpoints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NewsFeedTest extends AppTest {
    private static final String CARLA = "carla0000000000000000000000C";

    private static RecyclerViewEx feed(ActivityMain main) {
        return (RecyclerViewEx) page(main, FragmentNewsFeed.class).getView().findViewById(R.id.feedList);
    }

    private static int count(ActivityMain main) {
        // Reads the adapter's count, not the number of rows laid out, so it includes items that
        // are not on screen.
        return page(main, FragmentNewsFeed.class).newsAdapter.getItemCount();
    }

    private static String content(View row) {
        return ((TextView) row.findViewById(R.id.postContent)).getText().toString();
    }

    @Test
    public void browsesPagesRefreshesAndShowsTheCachedFirstPageOnAColdStart() throws Exception {
        // Twelve posts by CARLA. The feed's totals of 15 below show it also holds other posts the
        // store already has.
        for (int i = 1; i <= 12; i++) backend.store.addPost(CARLA, "Post " + i, null);
        ActivityMain main = openMain("anna@wezoo.example", "anna-pass");
        waitFor(() -> count(main) == 10);
        assertEquals("Post 12", content(row(feed(main), 0)));

        // Row 9 ends the first page of 10. Paging must bring the total to 15, and once endReached
        // is set the count must stay at 15.
        row(feed(main), 9);
        waitFor(() -> count(main) == 15);
        row(feed(main), 14);
        waitFor(() -> page(main, FragmentNewsFeed.class).endReached);
        assertEquals(15, count(main));
        // Forcing a further page after the end and calling refresh must not bring up the global
        // loading bar.
        page(main, FragmentNewsFeed.class).currentPage++;
        page(main, FragmentNewsFeed.class).refresh();
        assertEquals(View.GONE, main.findViewById(R.id.loadingBar).getVisibility());

        // Returns to the top, then adds a post so that the refresh can be seen. The refresh must
        // reset to 10 items with the fresh post first, and paging must still work afterwards.
        row(feed(main), 0);
        backend.store.addPost(CARLA, "Fresh news", null);
        pullToRefresh((SwipeRefreshLayout) page(main, FragmentNewsFeed.class).getView().findViewById(R.id.swiperefresh));
        waitFor(() -> count(main) == 10 && "Fresh news".equals(content(row(feed(main), 0))));
        row(feed(main), 9);
        waitFor(() -> count(main) > 10);

        // A cold start with the backend stopped must rebuild the first page from the cache, still
        // headed by the post seen last.
        stopBackend();
        ActivityMain again = launch(ActivityMain.class, null);
        waitFor(() -> count(again) == 10);
        assertEquals("Fresh news", content(row(feed(again), 0)));
    }

    @Test
    public void emptyFeedOffersToFindMembers() throws Exception {
        // With no posts at all, the empty container appears. Its find-members button must switch
        // the pager to item 3.
        backend.store.posts.clear();
        ActivityMain main = openMain("anna@wezoo.example", "anna-pass");
        View empty = page(main, FragmentNewsFeed.class).getView().findViewById(R.id.container_empty_feed);
        waitFor(empty::isShown);
        clickText(empty, main.getString(R.string.btn_find_members));
        settle();
        assertEquals(3, currentTab(main));
    }

    private static int currentTab(ActivityMain main) {
        return ((android.support.v4.view.ViewPager) main.mainFragment.getView().findViewById(R.id.pager)).getCurrentItem();
    }

    private static void openEditor(ActivityMain main) {
        page(main, FragmentNewsFeed.class).getView().findViewById(R.id.fabAddStatus).performClick();
        settle();
    }

    /**
     * Idles the main looper after the click, so any snackbar the click posts is already visible to
     * snackText.
     */
    private static void post(ActivityMain main, String text) {
        View v = page(main, FragmentNewsFeed.class).getView();
        ((EditText) v.findViewById(R.id.txtStatusUpdate)).setText(text);
        v.findViewById(R.id.btnPostStatusUpdate).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void postsATextStatusAndRejectsATooShortOne() throws Exception {
        ActivityMain main = openMain("anna@wezoo.example", "anna-pass");
        openEditor(main);
        assertTrue(page(main, FragmentNewsFeed.class).getView().findViewById(R.id.txtStatusUpdate).isShown());
        // A single character must be rejected with status_too_short.
        post(main, "H");
        assertEquals(main.getString(R.string.status_too_short), snackText(main));

        // A photo is picked but the crop is cancelled, so the next post must be stored with a null
        // image.
        page(main, FragmentNewsFeed.class).getView().findViewById(R.id.fabPostPhoto).performClick();
        answerPicker(main, photoFile("park"));
        Intent crop = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(crop, android.app.Activity.RESULT_CANCELED, null);
        post(main, "Hello feed");
        waitFor(() -> main.getString(R.string.status_update_posted).equals(snackText(main)));
        waitFor(() -> "Hello feed".equals(content(row(feed(main), 0))));
        assertEquals(ANNA, backend.store.lastPost().getString("uid"));
        assertTrue(backend.store.lastPost().isNull("image"));

        openEditor(main);
        // Holds the /status answer while the activity is closed. The post must still reach the
        // store once the latch is released.
        CountDownLatch answer = Endpoints.hold(backend, "/status");
        post(main, "Bye feed");
        close(main);
        answer.countDown();
        waitForBackgroundWork();
        assertEquals("Bye feed", backend.store.lastPost().getString("content"));
    }

    @Test
    public void postsAStatusWithAPhotoThatOpensFullScreen() throws Exception {
        ActivityMain main = openMain("anna@wezoo.example", "anna-pass");
        openEditor(main);
        View v = page(main, FragmentNewsFeed.class).getView();
        v.findViewById(R.id.fabPostPhoto).performClick();
        // After a picked and cropped photo, both the preview and its remove button must show.
        pickAndCropPhoto(main, photoFile("park"));
        settle();
        assertTrue(v.findViewById(R.id.imgPost).isShown());
        assertTrue(v.findViewById(R.id.btnRemovePhoto).isShown());

        post(main, "Look at this");
        waitFor(() -> "Look at this".equals(content(row(feed(main), 0))));
        // The stored image URL must point into status_pictures. Posting must also clear the
        // editor's preview.
        String image = backend.store.lastPost().getString("image");
        assertTrue(image.contains("status_pictures"));
        assertFalse(v.findViewById(R.id.imgPost).isShown());

        View picture = row(feed(main), 0).findViewById(R.id.postImage);
        assertTrue(picture.isShown());
        // Tapping the feed picture must start BigSingleImageActivity with the same URL as its
        // "photoURL" extra.
        picture.performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(BigSingleImageActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(image, opened.getStringExtra("photoURL"));
    }

    /**
     * Returns the resource id the like button's drawable was created from. The tests use it to
     * tell the filled heart from the outlined one.
     */
    private static int heart(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.imgLikeButton)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void likesUnlikesAndSeesWhoLiked() throws Exception {
        String id = backend.store.addPost(CARLA, "Like me", null);
        ActivityMain main = openMain("anna@wezoo.example", "anna-pass");
        waitFor(() -> "Like me".equals(content(row(feed(main), 0))));

        row(feed(main), 0).findViewById(R.id.imgLikeButton).performClick();
        // Like counts are keyed "status_update:" plus the post id. The wait also requires the row
        // counter to read "1".
        waitFor(() -> backend.store.likeCount("status_update:" + id) == 1
                && "1".equals(((TextView) row(feed(main), 0).findViewById(R.id.txtLikes)).getText().toString()));
        View row = row(feed(main), 0);
        assertEquals(R.drawable.ic_favorite_black_24dp, heart(row));

        row.findViewById(R.id.txtLikes).performClick();
        settle();
        FragmentLikes likes = (FragmentLikes) shown(main);
        assertNotNull(likes.getArguments());
        RecyclerViewEx likers = (RecyclerViewEx) likes.getView().findViewById(R.id.commentsList);
        waitFor(() -> likers.getAdapter() != null && likers.getAdapter().getItemCount() == 1);
        assertTrue(texts(row(likers, 0)).contains("Anna"));
        likes.getView().findViewById(R.id.btnCloseComments).performClick();
        settle();

        // A second tap must unlike, bringing both the store count and the counter back to 0.
        row(feed(main), 0).findViewById(R.id.imgLikeButton).performClick();
        waitFor(() -> backend.store.likeCount("status_update:" + id) == 0
                && "0".equals(((TextView) row(feed(main), 0).findViewById(R.id.txtLikes)).getText().toString()));
    }

    @Test
    public void aLikeOrABlockThatFailsIsTakenBack() throws Exception {
        backend.store.addPost(CARLA, "Like me", null);
        // Refuses every /block_user request. Choosing action 1, block, must then not end in the
        // user_blocked snackbar.
        Endpoints.refuse(backend, "/block_user", Integer.MAX_VALUE);
        ActivityMain main = openMain("anna@wezoo.example", "anna-pass");
        waitFor(() -> "Like me".equals(content(row(feed(main), 0))));
        View row = row(feed(main), 0);
        row.findViewById(R.id.btnNewsFeedItemActions).performClick();
        chooseInDialog(1);
        waitForBackgroundWork();
        assertNotEquals(main.getString(R.string.user_blocked), snackText(main));

        stopBackend();
        // With the backend gone, the heart fills at once. It must then fall back to the outline
        // with the count at "0" when the request fails.
        row.findViewById(R.id.imgLikeButton).performClick();
        assertEquals(R.drawable.ic_favorite_black_24dp, heart(row));
        waitFor(() -> heart(row) == R.drawable.ic_favorite_border_black_24dp);
        assertEquals("0", ((TextView) row.findViewById(R.id.txtLikes)).getText().toString());
    }

    @Test
    public void aReusedRowShowsItsOwnDistanceAndABlurredPictureDoesNotOpen() throws Exception {
        backend.store.addPost(CARLA, "Look", null);
        ActivityMain main = openMain("anna@wezoo.example", "anna-pass");
        waitFor(() -> "Look".equals(content(row(feed(main), 0))));
        // Gives a copy of the first post an image URL. The row is bound three times, and the last
        // binding carries media_verified set to 2.
        JSONObject post = without(page(main, FragmentNewsFeed.class).newsAdapter.feed.getJSONObject(0)).put("image", "http://127.0.0.1:1/p.jpg");
        View row = reuseRow(feed(main), without(post, "distance"), without(post).put("media_verified", 2));
        // The distance must be visible again after a binding that lacked it. The picture must have
        // no click listener after the last binding.
        assertEquals(View.VISIBLE, row.findViewById(R.id.txtDistance).getVisibility());
        assertFalse(row.findViewById(R.id.postImage).hasOnClickListeners());
    }

    @Test
    public void commentsShowNewestAtTheBottomAndTheRowCountFollows() throws Exception {
        String id = backend.store.addPost(CARLA, "Talk to me", null);
        backend.store.addComment("status_update:" + id, CARLA, "First!");
        ActivityMain main = openMain("anna@wezoo.example", "anna-pass");
        waitFor(() -> "Talk to me".equals(content(row(feed(main), 0))));
        row(feed(main), 0).findViewById(R.id.imgCommentsButton).performClick();
        settle();

        FragmentComments comments = (FragmentComments) shown(main);
        assertNotNull(comments.getArguments());
        View v = comments.getView();
        ((EditText) v.findViewById(R.id.txtNewFeedComment)).setText("Hi Carla");
        v.findViewById(R.id.btnSendComment).performClick();
        RecyclerViewEx list = (RecyclerViewEx) v.findViewById(R.id.commentsList);
        // The sent comment must be at position 0. The wait requires 2 items, the seeded one and
        // the sent one.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        assertTrue(texts(row(list, 0)).contains("Hi Carla"));
        JSONObject comment = ((CommentsAdapter) list.getAdapter()).feed.getJSONObject(1);
        // Binds the same row from a full comment, then from one that has only a nickname, then
        // from one without gender fields. The row and its text views must end up visible, and the
        // gender-and-age text must be empty.
        View reused = reuseRow(list, comment, new JSONObject().put("nickname", "Nobody"), without(comment, "gender", "gender2"));
        assertEquals(View.VISIBLE, reused.getVisibility());
        assertEquals(View.VISIBLE, reused.findViewById(R.id.txtComment).getVisibility());
        assertEquals(View.VISIBLE, reused.findViewById(R.id.txtCommentDate).getVisibility());
        assertEquals("", ((TextView) reused.findViewById(R.id.txtGenderAge)).getText().toString());
        // Position 0, the newest, must be drawn lower than position 1, so the list stacks
        // bottom-up.
        View newest = list.findViewHolderForAdapterPosition(0).itemView, oldest = row(list, 1);
        assertTrue(newest.getTop() > oldest.getTop());

        // Only the next /comment_status request is refused. The typed text must stay in the box
        // and the progress view must be hidden.
        Endpoints.refuse(backend, "/comment_status", 1);
        ((EditText) v.findViewById(R.id.txtNewFeedComment)).setText("Still there?");
        v.findViewById(R.id.btnSendComment).performClick();
        waitFor(() -> main.getString(R.string.network_error).equals(snackText(main)));
        assertEquals("Still there?", ((EditText) v.findViewById(R.id.txtNewFeedComment)).getText().toString());
        assertEquals(View.GONE, v.findViewById(R.id.progressLoading).getVisibility());

        // Closing the thread must update the feed row's comment counter to 2, although only one
        // comment went through.
        v.findViewById(R.id.btnCloseComments).performClick();
        waitFor(() -> "2".equals(((TextView) row(feed(main), 0).findViewById(R.id.txtComments)).getText().toString()));
    }

    @Test
    public void deletesOwnPostReportsAndBlocksOthers() throws Exception {
        String own = backend.store.addPost(ANNA, "Mine", null);
        String other = backend.store.addPost(CARLA, "Theirs", null);
        ActivityMain main = openMain("anna@wezoo.example", "anna-pass");
        waitFor(() -> "Theirs".equals(content(row(feed(main), 0))));

        // Row 0 is the other member's post, and choice 0 on it files a report carrying that post's
        // id.
        row(feed(main), 0).findViewById(R.id.btnNewsFeedItemActions).performClick();
        chooseInDialog(0);
        waitFor(() -> backend.store.reports.size() == 1);
        assertEquals(other, backend.store.reports.get(0).getString("status_update_id"));

        // The same choice 0 on the member's own post, row 1, deletes it instead.
        row(feed(main), 1).findViewById(R.id.btnNewsFeedItemActions).performClick();
        chooseInDialog(0);
        waitFor(() -> "Theirs".equals(content(row(feed(main), 0))) && !"Mine".equals(content(row(feed(main), 1))));
        assertFalse(backend.store.posts.containsKey(own));

        row(feed(main), 0).findViewById(R.id.btnNewsFeedItemActions).performClick();
        // Choice 1 blocks the author. No post left in the adapter may come from CARLA.
        chooseInDialog(1);
        waitFor(() -> !texts(feed(main)).contains("Theirs"));
        for (int i = 0; i < count(main); i++) {
            JSONObject post = page(main, FragmentNewsFeed.class).newsAdapter.feed.getJSONObject(i);
            assertFalse(CARLA.equals(post.getString("uid")));
        }
    }

    @Test
    public void sharedTextOpensTheEditorPrefilled() throws Exception {
        signIn("anna@wezoo.example", "anna-pass");
        // A plain-text share goes first to LoginRegActivity. With a member already signed in, it
        // must finish and start ActivityMain, which then opens the editor filled with the shared
        // text.
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "https://example.org/story");
        LoginRegActivity login = launch(LoginRegActivity.class, share);
        waitFor(login::isFinishing);
        ActivityMain main = launch(ActivityMain.class, shadowOf(login).getNextStartedActivity());
        settle();
        EditText editor = (EditText) page(main, FragmentNewsFeed.class).getView().findViewById(R.id.txtStatusUpdate);
        assertTrue(editor.isShown());
        assertEquals("https://example.org/story", editor.getText().toString());

        // Runs five seconds of main-looper time. Going to the profile and back must not show the
        // shared text as a snackbar.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        main.displayMyProfile();
        settle();
        main.getSupportFragmentManager().popBackStack();
        settle();
        assertNotEquals("https://example.org/story", snackText(main));
    }
}
