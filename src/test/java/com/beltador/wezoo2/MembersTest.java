/*
 * Exercises the members tab through its five FragmentUsers child pages, reached by the order in
 * which the child fragment manager returns them. The covered cases are nearby search with paging
 * and filters, visitors, the premium overlay, and the follow and block lists. Members, follows and
 * blocks are seeded straight into the backend store, and Endpoints can replace or refuse single
 * backend routes. The device location is faked through Robolectric's LocationManager shadow before
 * the app starts.
 */
package com.beltador.wezoo2;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.beltador.wezoo2.fragments.FragmentBlocked;
import com.beltador.wezoo2.fragments.FragmentFollowing;
import com.beltador.wezoo2.fragments.FragmentProfile;
import com.beltador.wezoo2.fragments.FragmentSearchResults;
import com.beltador.wezoo2.fragments.FragmentUsers;
import com.beltador.wezoo2.fragments.FragmentVisitors;
import com.beltador.wezoo2.fragments.WZFragmentUserList;
import com.beltador.wezoo2.widget.RecyclerViewEx;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import backend.Endpoints;
import io.apptik.widget.MultiSlider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MembersTest extends AppTest {
    private static final String CARLA = "carla0000000000000000000000C";

    /** The device is in Berlin when the app starts. */
    private static void inBerlin() {
        // Grants both location permissions and plants a fresh GPS fix. The test then expects the
        // app to save 52.52 as its "lat" preference.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(52.52);
        here.setLongitude(13.405);
        here.setTime(System.currentTimeMillis());
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    /** The members tab's pages in their order: nearby, visitors, followers, following, blocked. */
    private static List<WZFragmentUserList> pages(ActivityMain main) {
        List<WZFragmentUserList> out = new ArrayList<>();
        for (Fragment f : page(main, FragmentUsers.class).getChildFragmentManager().getFragments()) out.add((WZFragmentUserList) f);
        return out;
    }

    private static RecyclerViewEx grid(WZFragmentUserList page) {
        return (RecyclerViewEx) page.getView().findViewById(R.id.grid);
    }

    private static List<String> names(WZFragmentUserList page) throws Exception {
        List<String> names = new ArrayList<>();
        // Each name is the first text found in the row at position i, so names only holds for
        // layouts that show the nickname first.
        for (int i = 0; i < page.adapter.getItemCount(); i++) names.add(texts(row(grid(page), i)).get(0));
        return names;
    }

    @Test
    public void searchesNearbyInPagesFiltersAndOpensAProfile() throws Exception {
        JSONArray more = new JSONArray();
        // Ten extra members stand slightly north of the faked location, moving 0.01 degrees of
        // latitude further each.
        for (int i = 1; i <= 10; i++) {
            more.put(new JSONObject().put("email", "m" + i + "@wezoo.example").put("password", "pass-" + i)
                    .put("profile", new JSONObject().put("nickname", "Near " + i).put("gender", 0)
                            .put("birthday", "1990-01-01 00:00:00").put("lat", 52.52 + i * 0.01).put("lng", 13.405)));
        }
        backend.store.seed(new JSONObject().put("members", more));
        // Serves two sexual preferences, the second with no caption. At 336 the spinner must list
        // only one entry.
        Endpoints.answer(backend, "/sexual_preferences", new JSONObject().put("data", new JSONArray()
                .put(new JSONObject().put("sexual_preference_id", 1).put("caption", "Eins").put("caption_en", "One"))
                .put(new JSONObject().put("sexual_preference_id", 2))));
        inBerlin();
        ActivityMain main = openMain("anna@wezoo.example", "anna-pass", 3);
        FragmentSearchResults nearby = (FragmentSearchResults) pages(main).get(0);
        assertEquals(52.52, main.app.getPrefDouble("lat"), 1e-9);
        waitFor(() -> nearby.adapter.getItemCount() == 10);
        // Admin is expected first among the nearby results.
        assertEquals("Admin", names(nearby).get(0));
        row(grid(nearby), 9);
        waitFor(() -> nearby.adapter.getItemCount() == 13);
        // Paging moves from 10 to 13 members. The 13th, at index 12, must be Carla once the end is
        // reached.
        row(grid(nearby), 12);
        waitFor(() -> nearby.endReached);
        assertEquals("Carla", texts(row(grid(nearby), 12)).get(0));
        row(grid(nearby), 0);
        // Refreshing must reset to a first page of 10, and paging again must restore 13.
        pullToRefresh((SwipeRefreshLayout) nearby.getView().findViewById(R.id.swiperefresh));
        waitFor(() -> nearby.adapter.getItemCount() == 10);
        row(grid(nearby), 9);
        waitFor(() -> nearby.adapter.getItemCount() == 13);

        nearby.getView().findViewById(R.id.fabFilterUserSearch).performClick();
        settle();
        AlertDialog filter = (AlertDialog) dialog();
        Spinner preferences = (Spinner) filter.findViewById(R.id.sexpref_spinner);
        preferences.performClick();
        settle();
        assertEquals(1, preferences.getAdapter().getCount());
        ((EditText) filter.findViewById(R.id.txtFilterByNickname)).setText("near 1");
        ((MultiSlider) filter.findViewById(R.id.seekRadius)).getThumb(0).setValue(100);
        filter.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The nickname text "near 1" must leave two results. Among Near 1 to Near 10, a
        // case-insensitive match fits Near 1 and Near 10. The radius of 100 set on the slider must
        // also be saved under "searchRadius".
        waitFor(() -> nearby.adapter.getItemCount() == 2);
        assertEquals(100, main.app.getPrefInt("searchRadius", 0));

        nearby.getView().findViewById(R.id.fabFilterUserSearch).performClick();
        settle();
        filter = (AlertDialog) dialog();
        ((EditText) filter.findViewById(R.id.txtFilterByNickname)).setText("");
        ((CheckBox) filter.findViewById(R.id.checkApprovedOnly)).setChecked(true);
        filter.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // With the nickname cleared and approved-only checked, only Admin must remain.
        waitFor(() -> nearby.adapter.getItemCount() == 1);
        assertEquals("Admin", names(nearby).get(0));

        row(grid(nearby), 0).performClick();
        settle();
        assertTrue(shown(main) instanceof FragmentProfile);

        // With the backend stopped, the relaunched activity can fill the nearby page only from
        // cache. It must hold the single filtered result from the last search.
        stopBackend();
        ActivityMain again = launch(ActivityMain.class, null);
        again.mainFragment.showTab(3);
        settle();
        FragmentSearchResults cached = (FragmentSearchResults) pages(again).get(0);
        waitFor(() -> cached.adapter != null && cached.adapter.getItemCount() == 1);
    }

    @Test
    public void visitorsAreWhoOpenedTheProfile() throws Exception {
        ActivityMain ben = openMain("ben@wezoo.example", "ben-pass");
        ben.displayUserProfile(ANNA, "details");
        // Opening ANNA's profile in "details" mode must record BEN as a visitor. Opening it again
        // in "chat" mode must not raise the count above 1.
        waitFor(() -> backend.store.visitorsOf(ANNA).contains(BEN));
        ben.displayUserProfile(ANNA, "chat");
        settle();
        closeActivities();
        assertEquals(1, backend.store.visitorsOf(ANNA).size());

        ActivityMain anna = openMain("anna@wezoo.example", "anna-pass", 3);
        WZFragmentUserList visitors = pages(anna).get(1);
        assertTrue(visitors instanceof FragmentVisitors);
        waitFor(() -> visitors.adapter.getItemCount() == 1);
        assertEquals("Ben", names(visitors).get(0));
        // The signed-in member here must see the visitors list without the premium overlay.
        assertTrue(!visitors.getView().findViewById(R.id.premiumOverlay).isShown());
    }

    @Test
    public void aMemberWithoutSubscriptionSeesTheVisitorsBehindTheOverlay() throws Exception {
        ActivityMain main = openMain("ben@wezoo.example", "ben-pass", 3);
        WZFragmentUserList visitors = pages(main).get(1);
        // For this member the overlay is shown, and tapping the get-VIP button must leave it in
        // place.
        assertTrue(visitors.getView().findViewById(R.id.premiumOverlay).getVisibility() == android.view.View.VISIBLE);
        visitors.getView().findViewById(R.id.btnGetVIP).performClick();
        settle();
        assertTrue(visitors.getView().findViewById(R.id.premiumOverlay).getVisibility() == android.view.View.VISIBLE);
    }

    @Test
    public void followersFollowingAndBlockedListThoseMembers() throws Exception {
        backend.store.follow(CARLA, ANNA);
        backend.store.follow(ANNA, BEN);
        backend.store.block(ANNA, "CEL7ZKTzUJSKE9GTgb2iZSpfx262");
        ActivityMain main = openMain("anna@wezoo.example", "anna-pass", 3);
        List<WZFragmentUserList> pages = pages(main);
        // Checks the page types by index before relying on them. Each page must also carry
        // arguments.
        assertTrue(pages.get(2) instanceof FragmentFollowing && pages.get(4) instanceof FragmentBlocked);
        for (WZFragmentUserList page : pages) assertNotNull(page.getArguments());
        // Index 2 lists members X stored by follow(X, ANNA), index 3 those stored by follow(ANNA,
        // X), and index 4 the blocked member.
        waitFor(() -> pages.get(2).adapter.getItemCount() == 1 && pages.get(3).adapter.getItemCount() == 1
                && pages.get(4).adapter.getItemCount() == 1);
        assertEquals("Carla", names(pages.get(2)).get(0));
        assertEquals("Ben", names(pages.get(3)).get(0));
        assertEquals("Admin", names(pages.get(4)).get(0));

        // A follower added after the first load must show only after a pull-to-refresh on index 2,
        // which raises that page to 2 members.
        backend.store.follow(BEN, ANNA);
        pullToRefresh((SwipeRefreshLayout) pages.get(2).getView().findViewById(R.id.swiperefresh));
        waitFor(() -> pages.get(2).adapter.getItemCount() == 2);
    }
}
