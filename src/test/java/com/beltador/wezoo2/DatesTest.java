/*
 * Drives the dates tab end to end against an in-process backend whose store the tests seed and
 * inspect directly. The tests cover paging and the cache, posting a date with a day and a place, a
 * post that finishes after the screen closes, likes and comments, and the per-row actions. The
 * small helpers always re-fetch the FragmentDates page, its list and the adapter count from the
 * activity instead of keeping references, so a lookup after a refresh or relaunch sees the current
 * views.
 */
package com.beltador.wezoo2;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.beltador.wezoo2.adapter.DatesAdapter;
import com.beltador.wezoo2.fragments.FragmentComments;
import com.beltador.wezoo2.fragments.FragmentDates;
import com.beltador.wezoo2.fragments.FragmentLikes;
import com.beltador.wezoo2.widget.RecyclerViewEx;
import com.google.android.gms.location.places.ui.PlacePicker;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Calendar;
import java.util.concurrent.CountDownLatch;

import backend.Endpoints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DatesTest extends AppTest {
    private static final String CARLA = "carla0000000000000000000000C";

    /**
     * Stores a date for the given uid with a fixed day, place name and coordinates, and returns
     * the id the store assigns. The coordinates are strings, and the map-link test expects exactly
     * 52.51,13.33 from them.
     */
    private String addDate(String uid, String description) throws Exception {
        return backend.store.addDate(new JSONObject().put("uid", uid).put("description", description)
                .put("happening", "2027-01-15 00:00:00").put("date_location_name", "Zoo Cafe")
                .put("date_lat", "52.51").put("date_lng", "13.33"));
    }

    private static FragmentDates dates(ActivityMain main) {
        return page(main, FragmentDates.class);
    }

    private static RecyclerViewEx list(ActivityMain main) {
        return (RecyclerViewEx) dates(main).getView().findViewById(R.id.feedList);
    }

    private static int count(ActivityMain main) {
        return list(main).getAdapter().getItemCount();
    }

    private static String description(View row) {
        return ((TextView) row.findViewById(R.id.postContent)).getText().toString();
    }

    @Test
    public void browsesTheDatesOfTheWantedGenderInPagesAndFromTheCache() throws Exception {
        // The CARLA date is the control case: it must never appear in the list of the signed-in
        // member, which is checked once every page has loaded.
        addDate(CARLA, "Not for Anna");
        for (int i = 1; i <= 12; i++) addDate(BEN, "Date " + i);
        ActivityMain main = openMain("anna@wezoo.example", "anna-pass", 1);
        waitFor(() -> count(main) == 10);
        // The twelfth date was stored last and is expected first, so the list is newest first.
        assertEquals("Date 12", description(row(list(main), 0)));
        JSONObject date = ((DatesAdapter) list(main).getAdapter()).feed.getJSONObject(0);
        // Binds one row first with a copy that lacks "distance" and then with the full date. The
        // distance view must end up visible, so a recycled row must not keep the hidden state from
        // its previous binding.
        View reused = reuseRow(list(main), without(date, "distance"), date);
        assertEquals(View.VISIBLE, reused.findViewById(R.id.txtDistance).getVisibility());
        // Row 9 is the last of the first 10; reaching it must load the second page, which adds the
        // remaining 2 to make 12.
        row(list(main), 9);
        waitFor(() -> count(main) == 12);
        row(list(main), 11);
        waitFor(() -> dates(main).endReached);
        assertFalse(texts(list(main)).contains("Not for Anna"));
        // Once endReached is set, moving to a further page and calling refresh must not show the
        // global loading bar.
        dates(main).currentPage++;
        dates(main).refresh();
        assertEquals(View.GONE, main.findViewById(R.id.loadingBar).getVisibility());

        // With the store emptied, a pull-to-refresh must swap the list for the no-dates container,
        // and its own refresh button must then load the one new date.
        backend.store.dates.clear();
        pullToRefresh((android.support.v4.widget.SwipeRefreshLayout) dates(main).getView().findViewById(R.id.swiperefresh));
        View empty = dates(main).getView().findViewById(R.id.container_no_dates);
        waitFor(empty::isShown);
        addDate(BEN, "Back again");
        empty.findViewById(R.id.btnRefresh).performClick();
        waitFor(() -> count(main) == 1);

        // With the backend down, a fresh activity can show the date only from what the app cached
        // on its last load.
        stopBackend();
        ActivityMain again = launch(ActivityMain.class, null);
        waitFor(() -> dates(again).getView() != null && count(again) == 1);
        assertEquals("Back again", description(row(list(again), 0)));
    }

    private static void pickDay(ActivityMain main, int daysFromToday) {
        dates(main).getView().findViewById(R.id.dateDate).performClick();
        answerDayPicker(daysFromToday);
    }

    /**
     * Sets the shown picker to today plus the given offset, so the test never depends on a fixed
     * calendar date. For example, -3 gives a day in the past. Calendar months are zero-based, as
     * updateDate expects. settle runs first so that the dialog exists, and again afterwards so
     * that the click's effects have landed.
     */
    private static void answerDayPicker(int daysFromToday) {
        settle();
        DatePickerDialog picker = (DatePickerDialog) dialog();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, daysFromToday);
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    @Test
    public void postsADateWithDayAndPlaceThatShowsOnTopAfterPaging() throws Exception {
        // Twelve dates make two pages, and the new post is checked later against a total of 13.
        for (int i = 1; i <= 12; i++) addDate(BEN, "Date " + i);
        ActivityMain main = openMain("anna@wezoo.example", "anna-pass", 1);
        row(list(main), 9);
        waitFor(() -> count(main) == 12);
        // Returns to the top of the list before the editor is opened.
        row(list(main), 0);

        View fab = main.findViewById(R.id.fabAddDate);
        fab.performClick();
        settle();
        View editor = dates(main).getView().findViewById(R.id.container_post_status_update);
        assertTrue(editor.findViewById(R.id.txtStatusUpdate).isShown());

        pickDay(main, -3);
        // A day three days back must be refused with the date_in_past snackbar and not stored.
        assertEquals(main.getString(R.string.date_in_past), snackText(main));
        pickDay(main, 5);
        // a picker the system rebuilds has only its empty constructor
        new FragmentDates.DatePicker().show(dates(main).getFragmentManager(), "rebuilt");
        answerDayPicker(6);
        // The picked day is kept in the view's tag, and the later answer of 6 days must replace
        // the earlier 5. The tag's prefix is compared with today plus 6 formatted as yyyy-MM-dd,
        // and at the end it must equal the stored "happening".
        String day = (String) editor.findViewById(R.id.dateDate).getTag();
        Calendar sixDays = Calendar.getInstance();
        sixDays.add(Calendar.DAY_OF_MONTH, 6);
        assertTrue(day.startsWith(new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(sixDays.getTime())));

        editor.findViewById(R.id.dateLocation).performClick();
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(PlacePicker.ACTION_PICK_PLACE, picker.getAction());
        // Answers the place-picker request with a name and double coordinates. The store must
        // later hold them as the strings "51.33" and "12.38".
        shadowOf(main).receiveResult(picker, android.app.Activity.RESULT_OK, new Intent()
                .putExtra(PlacePicker.EXTRA_NAME, "Kaffeesatz").putExtra(PlacePicker.EXTRA_LATITUDE, 51.33)
                .putExtra(PlacePicker.EXTRA_LONGITUDE, 12.38));
        TextView place = (TextView) editor.findViewById(R.id.dateLocation);
        waitFor(() -> "Kaffeesatz".equals(place.getText().toString()));

        ((EditText) editor.findViewById(R.id.txtStatusUpdate)).setText("x");
        editor.findViewById(R.id.btnPostDate).performClick();
        // Runs the main looper so the rejection snackbar for the one-character text has been shown
        // before it is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(main.getString(R.string.status_too_short), snackText(main));

        ((EditText) editor.findViewById(R.id.txtStatusUpdate)).setText("Coffee and cake?");
        // Only the first /date request is refused. The first click must end in the network_error
        // snackbar, and the second click must go through.
        Endpoints.refuse(backend, "/date", 1);
        editor.findViewById(R.id.btnPostDate).performClick();
        waitFor(() -> main.getString(R.string.network_error).equals(snackText(main)));
        editor.findViewById(R.id.btnPostDate).performClick();
        // A successful post reloads the first page of 10 with the new date on top. Paging on then
        // gives 13, the 12 seeded dates plus the new one.
        waitFor(() -> count(main) == 10 && "Coffee and cake?".equals(description(row(list(main), 0))));
        row(list(main), 9);
        waitFor(() -> count(main) == 13);
        // lastId picks the date the app just posted. The stored fields below prove that the day
        // and the place reached the backend unchanged.
        JSONObject posted = backend.store.dates.get(lastId());
        assertEquals(day, posted.getString("happening"));
        assertEquals("Kaffeesatz", posted.getString("date_location_name"));
        assertEquals("51.33", posted.getString("date_lat"));
        assertEquals("12.38", posted.getString("date_lng"));
    }

    @Test
    public void aDatePostedAsTheMemberLeavesIsKept() throws Exception {
        ActivityMain main = openMain("anna@wezoo.example", "anna-pass", 1);
        main.findViewById(R.id.fabAddDate).performClick();
        settle();
        View editor = dates(main).getView().findViewById(R.id.container_post_status_update);
        ((EditText) editor.findViewById(R.id.txtStatusUpdate)).setText("Late lunch?");
        // Holds the /date answer until the latch is released, so the activity is closed while the
        // request is still open. The description must be stored anyway.
        CountDownLatch answer = Endpoints.hold(backend, "/date");
        editor.findViewById(R.id.btnPostDate).performClick();
        close(main);
        answer.countDown();
        waitForBackgroundWork();
        assertEquals("Late lunch?", backend.store.dates.get(lastId()).getString("description"));
    }

    /**
     * Returns the last key in keySet iteration order, or null when no date exists. This is the
     * newest date only if the store's map keeps insertion order.
     */
    private String lastId() {
        String last = null;
        for (String id : backend.store.dates.keySet()) last = id;
        return last;
    }

    @Test
    public void likesADateSeesWhoLikedCommentsAndOpensThePlace() throws Exception {
        String id = addDate(BEN, "Picnic");
        ActivityMain main = openMain("anna@wezoo.example", "anna-pass", 1);
        waitFor(() -> count(main) == 1);
        row(list(main), 0).findViewById(R.id.imgLikeButton).performClick();
        // Like counts are keyed "user_date:" plus the date id. The wait also requires the row's
        // counter to show "1", so both the server and the UI must agree.
        waitFor(() -> backend.store.likeCount("user_date:" + id) == 1
                && "1".equals(((TextView) row(list(main), 0).findViewById(R.id.txtLikes)).getText().toString()));
        row(list(main), 0).findViewById(R.id.txtLikes).performClick();
        settle();
        FragmentLikes likes = (FragmentLikes) shown(main);
        RecyclerViewEx likers = (RecyclerViewEx) likes.getView().findViewById(R.id.commentsList);
        waitFor(() -> likers.getAdapter() != null && likers.getAdapter().getItemCount() == 1);
        likes.getView().findViewById(R.id.btnCloseComments).performClick();
        settle();
        // A second tap on the same heart must unlike, taking the count back to 0.
        row(list(main), 0).findViewById(R.id.imgLikeButton).performClick();
        waitFor(() -> backend.store.likeCount("user_date:" + id) == 0);

        row(list(main), 0).findViewById(R.id.imgCommentsButton).performClick();
        settle();
        View thread = ((FragmentComments) shown(main)).getView();
        ((EditText) thread.findViewById(R.id.txtNewFeedComment)).setText("I bring the blanket");
        thread.findViewById(R.id.btnSendComment).performClick();
        RecyclerViewEx comments = (RecyclerViewEx) thread.findViewById(R.id.commentsList);
        waitFor(() -> comments.getAdapter() != null && comments.getAdapter().getItemCount() == 1);
        assertEquals(1, backend.store.commentsOf("user_date:" + id).size());
        thread.findViewById(R.id.btnCloseComments).performClick();
        settle();

        // Tapping the place must start a geo: view intent built from the stored coordinates, with
        // the place name in its query.
        row(list(main), 0).findViewById(R.id.txtDateWhere).performClick();
        Intent map = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertTrue(map.getData().toString().startsWith("geo:52.51,13.33?q="));
        assertTrue(map.getData().toString().contains("Zoo"));
    }

    @Test
    public void deletesOwnDateAndReportsAnother() throws Exception {
        String other = addDate(BEN, "Ben's date");
        // The own date is stored later than BEN's, so it is row 0 when the actions are first
        // opened.
        String own = backend.store.addDate(new JSONObject().put("uid", ANNA).put("description", "Anna's date"));
        ActivityMain anna = openMain("anna@wezoo.example", "anna-pass", 1);
        waitFor(() -> count(anna) == 2);
        row(list(anna), 0).findViewById(R.id.btnNewsFeedItemActions).performClick();
        // Choice 0 deletes on the member's own date, but on another member's date, at 225, the
        // same choice files a report that carries that date's id.
        chooseInDialog(0);
        waitFor(() -> !backend.store.dates.containsKey(own) && count(anna) == 1);
        row(list(anna), 0).findViewById(R.id.btnNewsFeedItemActions).performClick();
        chooseInDialog(0);
        waitFor(() -> backend.store.reports.size() == 1);
        assertEquals(other, backend.store.reports.get(0).getString("date_id"));
    }
}
