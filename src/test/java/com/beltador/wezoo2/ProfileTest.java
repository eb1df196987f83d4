/*
 * Robolectric UI tests for the member profile screens, run against a fake backend whose store each
 * test seeds before opening a screen and inspects afterwards. A test signs in through openMain,
 * opens a profile with openProfile, then clicks or types into views. It then waits until the
 * store, the visible text or both reach the expected state. The private helpers locate the current
 * details page, read view text, read drawable resource ids and send raw touches to lists. settle
 * and waitFor from AppTest sit between each action and the assertions that depend on it.
 */
package com.beltador.wezoo2;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.beltador.wezoo2.adapter.AlbumsAdapter;
import com.beltador.wezoo2.fragments.FragmentMyProfile;
import com.beltador.wezoo2.fragments.FragmentProfile;
import com.beltador.wezoo2.fragments.FragmentProfileDetails;
import com.beltador.wezoo2.fragments.FragmentVerifyProfile;
import com.beltador.wezoo2.fragments.SlideshowDialogFragment;
import com.beltador.wezoo2.fragments.WZFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfileTest extends AppTest {
    private static final String CARLA = "carla0000000000000000000000C";
    private static final String ADMIN = "CEL7ZKTzUJSKE9GTgb2iZSpfx262";

    /** The details page of the profile opened last. */
    private static View details(ActivityMain main) {
        // Scans every fragment and keeps the last details fragment in the manager's list that
        // still has a view, so fragments whose views were destroyed are skipped; the assert fails
        // the test when none qualifies.
        View view = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof FragmentProfileDetails && f.getView() != null) view = f.getView();
        }
        assertTrue("no profile", view != null);
        return view;
    }

    private static ActivityMain openProfile(ActivityMain main, String uid) throws Exception {
        // The name field stays empty until profile data is shown, so waiting for non-empty text
        // marks the load as finished; returning main lets callers chain openMain straight into
        // this call.
        main.displayUserProfile(uid, "details");
        settle();
        waitFor(() -> ((TextView) details(main).findViewById(R.id.txtUserName)).length() > 0);
        return main;
    }

    private static String text(View root, int id) {
        // Throws ClassCastException if the id is not a TextView, and NullPointerException if no
        // view with that id exists under root.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static TabLayout tabs(ActivityMain main) {
        return (TabLayout) main.findViewById(R.id.tabLayout);
    }

    @Test
    public void viewsAMemberWithHeaderTableDatesAndAlbumsAndKeepsTheTabsTidy() throws Exception {
        // Seeded before the profile opens, so the first load already includes one date and one
        // album.
        backend.store.addDate(new JSONObject().put("uid", ANNA).put("description", "Museum on Sunday"));
        backend.store.addPhoto(ANNA, "Summer", "http://127.0.0.1:1/summer.jpg", "http://127.0.0.1:1/summer_t.jpg", "Beach");
        ActivityMain main = openProfile(openMain("ben@wezoo.example", "ben-pass"), ANNA);
        View page = details(main);
        // Every WZFragment present must have been created with an arguments bundle.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof WZFragment) assertNotNull(f.getClass().getSimpleName(), f.getArguments());
        }
        // The action menu starts expanded and a click on the actions FAB must collapse it.
        assertTrue(page.findViewById(R.id.containerActions).isShown());
        page.findViewById(R.id.fabActions).performClick();
        settle();
        assertFalse(page.findViewById(R.id.containerActions).isShown());
        assertEquals("Anna", text(page, R.id.txtUserName));
        assertEquals(main.getString(R.string.away), text(page, R.id.txtOnline));
        assertTrue(text(page, R.id.txtDistance).endsWith("km"));
        assertEquals("Coffee, books and long walks.", text(page, R.id.txtAbout));
        List<String> table = texts(page.findViewById(R.id.tableProfile));
        assertTrue(table.contains("170 cm") && table.contains("Blond") && table.contains("Single"));
        // Hidden for a single account; the couple test below covers the shown case.
        assertFalse(page.findViewById(R.id.card_user_profileOther).isShown());
        waitFor(() -> page.findViewById(R.id.dateList).isShown());
        assertTrue(texts(page.findViewById(R.id.dateList)).contains("Museum on Sunday"));
        FragmentProfile profile = (FragmentProfile) shown(main);
        assertTrue(profile.getView().findViewById(R.id.card_albums).isShown());

        page.findViewById(R.id.imgProfilePicture).performClick();
        // The started activity is only recorded by the shadow, so the test checks its class name
        // without launching it.
        assertEquals(BigSingleImageActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Added after the first load, so finding it in the list proves that pull-to-refresh
        // fetches dates again instead of keeping the earlier result.
        backend.store.addDate(new JSONObject().put("uid", ANNA).put("description", "Concert on Friday"));
        pullToRefresh((SwipeRefreshLayout) profile.getView().findViewById(R.id.swiperefresh));
        waitFor(() -> texts(page.findViewById(R.id.dateList)).contains("Concert on Friday"));

        // Another member's profile has three tabs; pushing a second profile and popping back once
        // must still leave three, and popping the last profile hides the tab bar.
        assertEquals(3, tabs(main).getTabCount());
        assertTrue(tabs(main).isShown());
        openProfile(main, CARLA);
        assertEquals(3, tabs(main).getTabCount());
        main.getSupportFragmentManager().popBackStack();
        settle();
        assertEquals(3, tabs(main).getTabCount());
        main.getSupportFragmentManager().popBackStack();
        settle();
        assertFalse(tabs(main).isShown());
    }

    @Test
    public void aCoupleProfileShowsTheSecondTable() throws Exception {
        // account_type 1 with a second birthday and profile_height2 makes a couple profile; the
        // test expects the second table to show 180 cm and the about title to switch to the
        // post_aboutus_hint text.
        backend.store.seed(new JSONObject().put("members", new org.json.JSONArray().put(new JSONObject()
                .put("uid", "couple000000000000000000000X").put("email", "pair@wezoo.example").put("password", "pair-pass")
                .put("profile", new JSONObject().put("nickname", "Pair").put("gender", 2).put("account_type", 1)
                        .put("birthday", "1990-05-05 00:00:00").put("birthday2", "1992-07-07 00:00:00")
                        .put("lat", 52.5).put("lng", 13.4).put("profile_height2", 50)))));
        ActivityMain main = openProfile(openMain("anna@wezoo.example", "anna-pass"), "couple000000000000000000000X");
        View page = details(main);
        assertTrue(page.findViewById(R.id.card_user_profileOther).isShown());
        assertEquals(main.getString(R.string.post_aboutus_hint), text(page, R.id.titleAbout));
        assertTrue(texts(page.findViewById(R.id.tableProfileOther)).contains("180 cm"));
    }

    @Test
    public void followsFavoritesBlocksAndReportsAMember() throws Exception {
        ActivityMain main = openProfile(openMain("anna@wezoo.example", "anna-pass"), CARLA);
        View page = details(main);
        // Each click waits for both the store change and the visible label or snackbar, so UI and
        // backend must agree; fabBlock is clicked twice to check that it toggles back.
        page.findViewById(R.id.fabAddFavorite).performClick();
        waitFor(() -> backend.store.isFollowing(ANNA, CARLA) && main.getString(R.string.user_followed).equals(snackText(main)));
        page.findViewById(R.id.fabFavorite).performClick();
        waitFor(() -> backend.store.isFavorite(ANNA, CARLA) && main.getString(R.string.unfavorite).equals(text(page, R.id.txtAddFavorite)));
        page.findViewById(R.id.fabBlock).performClick();
        waitFor(() -> backend.store.isBlocked(ANNA, CARLA) && main.getString(R.string.unblock_user).equals(text(page, R.id.txtBlock)));
        page.findViewById(R.id.fabBlock).performClick();
        waitFor(() -> !backend.store.isBlocked(ANNA, CARLA));
        // fabFollow files a report here; exactly one report naming CARLA must reach the store.
        page.findViewById(R.id.fabFollow).performClick();
        waitFor(() -> backend.store.reports.size() == 1);
        assertEquals(CARLA, backend.store.reports.get(0).getString("reported_uid"));

        // With the backend stopped, the same click must still show the followed snackbar and the
        // filled white heart, so the button does not wait on a successful response.
        stopBackend();
        page.findViewById(R.id.fabAddFavorite).performClick();
        waitFor(() -> main.getString(R.string.user_followed).equals(snackText(main)) && heart(page) == R.drawable.ic_favorite_white_24dp);
    }

    private static int heart(View page) {
        // Robolectric records the resource a drawable was created from, so comparing that id
        // checks the icon without comparing bitmaps.
        return shadowOf(((android.widget.ImageView) page.findViewById(R.id.fabAddFavorite)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void onTheirOwnProfileAMemberEditsTextAttributesAndPicture() throws Exception {
        ActivityMain main = openProfile(openMain("ben@wezoo.example", "ben-pass"), BEN);
        View page = details(main);
        // On one's own profile the action and chat FABs are hidden and one tab is dropped, leaving
        // two.
        assertFalse(page.findViewById(R.id.fabActions).isShown());
        assertFalse(page.findViewById(R.id.fabChat).isShown());
        assertEquals(2, tabs(main).getTabCount());

        // The edit icon toggles: the first click opens the editor, the second saves the typed text
        // to about_me.
        page.findViewById(R.id.imgEditProfileText).performClick();
        ((EditText) page.findViewById(R.id.txtEditProfileText)).setText("Bouldering, mostly.");
        page.findViewById(R.id.imgEditProfileText).performClick();
        waitFor(() -> "Bouldering, mostly.".equals(backend.store.storedProfile(BEN).getString("about_me")));

        TableLayout table = (TableLayout) page.findViewById(R.id.tableProfile);
        View eyes = null;
        // Finds the row whose texts include Eye colour; if none matches, eyes stays null and the
        // click below throws.
        for (int i = 0; i < table.getChildCount(); i++) {
            if (texts(table.getChildAt(i)).contains("Eye colour")) eyes = table.getChildAt(i).findViewById(R.id.txtName);
        }
        eyes.performClick();
        // Choosing the second dialog entry is expected to store the string 1 as profile_eyecolor.
        chooseInDialog(1);
        waitFor(() -> "1".equals(backend.store.storedProfile(BEN).optString("profile_eyecolor")));

        page.findViewById(R.id.btnChangeProfilePicture).performClick();
        pickAndCropPhoto(main, photoFile("ben"));
        // %2F is the URL-encoded slash, so the stored picture URL must lie under profile_pictures/
        // followed by BEN's uid.
        waitFor(() -> backend.store.storedProfile(BEN).getString("picture").contains("profile_pictures%2F" + BEN));

        // The verified badge leads to the verification screen.
        page.findViewById(R.id.imgFakeChecked).performClick();
        settle();
        assertTrue(shown(main) instanceof FragmentVerifyProfile);
    }

    private static FragmentMyProfile myProfile(ActivityMain main) {
        return (FragmentMyProfile) shown(main);
    }

    @Test
    public void myProfileScreenEditsAboutPreferencesAndPicture() throws Exception {
        ActivityMain main = openMain("carla@wezoo.example", "carla-pass", 4);
        main.findViewById(R.id.btnMyProfile).performClick();
        settle();
        View v = myProfile(main).getView();
        waitFor(() -> "Carla".equals(text(v, R.id.txtUserName)));
        assertEquals("New in town.", text(v, R.id.txtAboutMe));
        // The expected age is computed with UIUtils.timeSinceInYrs at run time, so the check stays
        // correct as years pass.
        assertTrue(text(v, R.id.txtGenderAge).endsWith(String.valueOf(com.beltador.wezoo2.utils.UIUtils.timeSinceInYrs("1995-09-09"))));

        // Clicking the about text opens the status editor; clicking the editor field commits what
        // was typed.
        v.findViewById(R.id.txtAboutMe).performClick();
        ((EditText) v.findViewById(R.id.txtStatusUpdate)).setText("Settled in now.");
        v.findViewById(R.id.txtStatusUpdate).performClick();
        waitFor(() -> "Settled in now.".equals(backend.store.storedProfile(CARLA).getString("about_me")));

        v.findViewById(R.id.txtMyPrefs).performClick();
        settle();
        AlertDialog prefs = (AlertDialog) dialog();
        // Builds the third row's view from the dialog's adapter to reach its checkbox; ticking it
        // must add the Tanzen chip at once, before the positive button is pressed.
        CheckBox dancing = (CheckBox) prefs.getListView().getAdapter().getView(2, null, prefs.getListView()).findViewById(R.id.checkBoxPrefCategory);
        dancing.setChecked(true);
        settle();
        assertTrue(texts(v.findViewById(R.id.prefChips)).contains("Tanzen"));
        prefs.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        main.getSupportFragmentManager().popBackStack();
        settle();
        // The stored preferences are checked only after the dialog is confirmed and the back stack
        // popped; the test expects 3 among them.
        waitFor(() -> backend.store.preferencesOf(CARLA).contains("3"));

        // A freshly built my-profile screen shows the chip reloaded from the backend rather than
        // left over in the old view; clicking the btn_remove label must drop it immediately.
        main.displayMyProfile();
        settle();
        View again = myProfile(main).getView();
        waitFor(() -> texts(again.findViewById(R.id.prefChips)).contains("Tanzen"));
        clickText(again.findViewById(R.id.prefChips), main.getString(R.string.btn_remove));
        assertFalse(texts(again.findViewById(R.id.prefChips)).contains("Tanzen"));

        again.findViewById(R.id.txtUserPhotos).performClick();
        answerPicker(main, photoFile("carla"));
        waitFor(() -> backend.store.storedProfile(CARLA).getString("picture").contains("profile_pictures%2F" + CARLA));
    }

    private static void tap(RecyclerView list, View child) {
        // Centre of the child in the list's coordinates, because getLeft and getTop are relative
        // to the parent; a down then an up 50 ms later goes through the list's touch handling,
        // which performClick on the child does not use.
        float x = child.getLeft() + child.getWidth() / 2f, y = child.getTop() + child.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    @Test
    public void albumsOpenInASlideshowAndTheOwnerManagesPhotosAndAlbums() throws Exception {
        // Two photos share the Summer album, whose id is read back from the first photo, and a
        // third creates Winter, so the grid must show two albums.
        String first = backend.store.addPhoto(CARLA, "Summer", "http://127.0.0.1:1/a.jpg", "http://127.0.0.1:1/a_t.jpg", "Beach").getString("media_id");
        backend.store.addPhoto(CARLA, "Summer", "http://127.0.0.1:1/b.jpg", "http://127.0.0.1:1/b_t.jpg", "Harbour");
        String album = backend.store.photos.get(first).getString("album_id");
        String winter = backend.store.addPhoto(CARLA, "Winter", "http://127.0.0.1:1/c.jpg", "http://127.0.0.1:1/c_t.jpg", "Snow").getString("album_id");
        ActivityMain main = openProfile(openMain("carla@wezoo.example", "carla-pass"), CARLA);
        FragmentProfile profile = (FragmentProfile) shown(main);
        GridView grid = (GridView) profile.getView().findViewById(R.id.gridAlbums);
        waitFor(() -> grid.getChildCount() == 2);

        grid.getChildAt(0).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(album, open.getStringExtra("albumID"));
        // The started intent is only recorded, so the test launches the album screen itself from
        // it.
        ProfileAlbumActivity albumScreen = launch(ProfileAlbumActivity.class, open);
        RecyclerView photos = (RecyclerView) albumScreen.findViewById(R.id.albumContentGrid);
        waitFor(() -> photos.getAdapter() != null && photos.getAdapter().getItemCount() == 2);
        settle();
        JSONObject mine = backend.store.photos.get(first);
        Dialog before = dialog();
        // Rebinds a row with a copy of the photo whose uid is BEN, not the signed-in CARLA; a long
        // press on it must leave the current dialog unchanged.
        reuseRow(photos, mine, without(mine).put("uid", BEN)).findViewById(R.id.imgPhotoCover).performLongClick();
        assertSame(before, dialog());
        // The second row holds the Harbour photo, so the slideshow opened by the tap must caption
        // it Harbour.
        tap(photos, photos.getChildAt(1));
        SlideshowDialogFragment slideshow = (SlideshowDialogFragment) albumScreen.getSupportFragmentManager().findFragmentByTag("slideshow");
        assertEquals("Harbour", ((TextView) slideshow.getView().findViewById(R.id.txtSlideCaption)).getText().toString());
        slideshow.dismiss();
        settle();

        photos.getChildAt(0).findViewById(R.id.imgPhotoCover).performLongClick();
        // In the owner's photo menu, entry 1 renames and entry 0, used further down, deletes.
        chooseInDialog(1);
        AlertDialog rename = (AlertDialog) dialog();
        ((EditText) rename.findViewById(R.id.itemNameInput)).setText("Sunset");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Sunset".equals(backend.store.photos.get(first).getString("caption")));
        waitForBackgroundWork();
        settle();
        // After the rename and its background work, a tap must leave exactly one slideshow
        // fragment.
        tap(photos, photos.getChildAt(1));
        assertEquals(1, albumScreen.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof SlideshowDialogFragment).count());
        ((SlideshowDialogFragment) albumScreen.getSupportFragmentManager().findFragmentByTag("slideshow")).dismiss();
        settle();
        photos.getChildAt(0).findViewById(R.id.imgPhotoCover).performLongClick();
        chooseInDialog(0);
        waitFor(() -> !backend.store.photos.containsKey(first) && photos.getAdapter().getItemCount() == 1);
        albumScreen.finish();

        shadowOf(main).clearNextStartedActivities();
        // A long press on an album must start no activity; entry 0 of its menu renames Winter to
        // Ski, and invalidateViews rebinds the grid so both captions can be read.
        longPress(grid.getChildAt(1));
        assertNull(shadowOf(main).getNextStartedActivity());
        chooseInDialog(0);
        AlertDialog renameAlbum = (AlertDialog) dialog();
        ((EditText) renameAlbum.findViewById(R.id.itemNameInput)).setText("Ski");
        renameAlbum.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Ski".equals(backend.store.albums.get(winter).getString("caption")));
        waitForBackgroundWork();
        grid.invalidateViews();
        settle();
        assertEquals("Summer", text(grid.getChildAt(0), R.id.txtItemName));
        assertEquals("Ski", text(grid.getChildAt(1), R.id.txtItemName));
        // Entries with missing fields must still produce a view, and with no convertView each call
        // returns a distinct view.
        AlbumsAdapter odd = new AlbumsAdapter(main, new JSONArray().put(new JSONObject().put("countPhotos", 0)).put(new JSONObject()).put(new JSONObject()));
        assertNotNull(odd.getView(0, null, grid));
        assertNotSame(odd.getView(1, null, grid), odd.getView(2, null, grid));
        // Deleting Summer takes entry 1 plus confirmation; afterwards the screen is expected to be
        // FragmentMyProfile.
        grid.getChildAt(0).performLongClick();
        chooseInDialog(1);
        ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !backend.store.albums.containsKey(album) && shown(main) instanceof FragmentMyProfile);
    }

    @Test
    public void theAdminDeletesAMembersProfile() throws Exception {
        // Signed in as the admin, another member's profile shows the delete panel; the member must
        // vanish from the store and the profile_deleted snackbar appear.
        ActivityMain main = openProfile(openMain("admin@wezoo.example", "admin-pass"), BEN);
        View page = details(main);
        assertTrue(page.findViewById(R.id.admin_delete_profile).isShown());
        page.findViewById(R.id.fabAdminDeleteProfile).performClick();
        waitFor(() -> !backend.store.hasMember(BEN));
        waitFor(() -> main.getString(R.string.profile_deleted).equals(snackText(main)));
    }
}
