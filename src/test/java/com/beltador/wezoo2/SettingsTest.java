/*
 * Drives the settings page of the main activity as different accounts and checks both the views
 * and the records in backend.store. Each test opens ActivityMain with openMain on tab 4, which
 * holds FragmentSettings, then clicks views. It calls settle for UI work, and waitFor or
 * waitForBackgroundWork where a result comes later. The cases cover the profile summary and its
 * links, notification switches kept in preferences, the camera round trip of a verification photo,
 * the place picker for the own location, and the admin's photo and profile review.
 */
package com.beltador.wezoo2;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.beltador.wezoo2.adapter.AdminPhotosAdapter;
import com.beltador.wezoo2.fragments.FragmentAdminPhotoVerification;
import com.beltador.wezoo2.fragments.FragmentAdminProfileVerification;
import com.beltador.wezoo2.fragments.FragmentMyProfile;
import com.beltador.wezoo2.fragments.FragmentSearchResults;
import com.beltador.wezoo2.fragments.FragmentSettings;
import com.beltador.wezoo2.fragments.FragmentSettingsNotifications;
import com.beltador.wezoo2.fragments.FragmentUsers;
import com.beltador.wezoo2.fragments.FragmentVerifyProfile;
import com.beltador.wezoo2.widget.RecyclerViewEx;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.google.android.gms.tasks.Task;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import org.json.JSONObject;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.junit.Test;

import java.util.concurrent.CountDownLatch;

import backend.Endpoints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTest {
    /**
     * Uid of the member whose verification request the admin test denies, next to Ben's approved
     * one.
     */
    private static final String CARLA = "carla0000000000000000000000C";

    private static View screen(ActivityMain main) {
        return page(main, FragmentSettings.class).getView();
    }

    @Test
    public void showsTheMemberSubscriptionAndVerificationAsTheProfileSays() throws Exception {
        ActivityMain ben = openMain("ben@wezoo.example", "ben-pass", 4);
        View v = screen(ben);
        // Ben's page shows the subscription row with subscription_none and the verify button, but
        // no admin options; further down, Anna's page hides both the subscription row and the
        // verify button.
        assertEquals("Ben", ((TextView) v.findViewById(R.id.txtUserName)).getText().toString());
        assertTrue(v.findViewById(R.id.containerSubscription).isShown());
        assertEquals(ben.getString(R.string.subscription_none), ((TextView) v.findViewById(R.id.txtSubscriptionType)).getText().toString());
        assertTrue(v.findViewById(R.id.btnVerifyProfile).isShown());
        assertFalse(v.findViewById(R.id.adminOptions).isShown());
        // The button, the name and the picture must each lead to FragmentMyProfile. Popping the
        // back stack after each returns to settings, so the next view is clicked on a live page.
        for (int id : new int[]{R.id.btnMyProfile, R.id.txtUserName, R.id.imgProfilePicture}) {
            v.findViewById(id).performClick();
            settle();
            assertTrue(shown(ben) instanceof FragmentMyProfile);
            // Lets the work the profile page started finish before the page is popped, so it does
            // not run on into the next iteration.
            waitForBackgroundWork();
            ben.getSupportFragmentManager().popBackStack();
            settle();
        }
        closeActivities();

        ActivityMain anna = openMain("anna@wezoo.example", "anna-pass", 4);
        assertFalse(screen(anna).findViewById(R.id.containerSubscription).isShown());
        assertFalse(screen(anna).findViewById(R.id.btnVerifyProfile).isShown());
    }

    @Test
    public void notificationSwitchesKeepTheirState() throws Exception {
        ActivityMain main = openMain("anna@wezoo.example", "anna-pass", 4);
        screen(main).findViewById(R.id.btnChangeNotificationSettings).performClick();
        settle();
        View v = ((FragmentSettingsNotifications) shown(main)).getView();
        Switch messages = (Switch) v.findViewById(R.id.switchNotifyMessages);
        assertTrue(messages.isChecked());
        // Turning the message switch off must write false under its own preference key during the
        // click itself, since no settle comes between. It must leave switchNotifyLikes true and
        // show as off when the page is opened again.
        messages.performClick();
        assertFalse(main.app.getPrefBool("switchNotifyMessages"));
        assertTrue(main.app.getPrefBool("switchNotifyLikes"));
        main.getSupportFragmentManager().popBackStack();
        settle();
        screen(main).findViewById(R.id.btnChangeNotificationSettings).performClick();
        settle();
        assertFalse(((Switch) ((FragmentSettingsNotifications) shown(main)).getView().findViewById(R.id.switchNotifyMessages)).isChecked());
    }

    @Test
    public void sendsAVerificationPhotoWithTheCode() throws Exception {
        ActivityMain main = openMain("ben@wezoo.example", "ben-pass", 4);
        screen(main).findViewById(R.id.btnVerifyProfile).performClick();
        settle();
        View v = ((FragmentVerifyProfile) shown(main)).getView();
        // The page shows the code BEN00, and the same code must end up in the stored profile next
        // to the photo.
        assertEquals("BEN00", ((TextView) v.findViewById(R.id.txtVerifyCode)).getText().toString());
        v.findViewById(R.id.btnSendVerificationPhoto).performClick();
        // The page starts an activity for a result. Feeding the result back against the same
        // intent makes the activity receive it as that request's answer, here RESULT_OK with a 320
        // by 240 bitmap in the data extra.
        Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
        Bitmap selfie = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        shadowOf(main).receiveResult(camera, android.app.Activity.RESULT_OK, new Intent().putExtra("data", selfie));
        // The stored profile is read only once the dialog shows, so the test relies on the dialog
        // following the upload's answer; the picture path lies under verification_pictures.
        // Confirming the dialog must bring back the main fragment.
        waitFor(() -> dialog() != null && dialog().isShowing());
        JSONObject ben = backend.store.storedProfile(BEN);
        assertEquals("BEN00", ben.getString("verification_code"));
        assertTrue(ben.getString("verification_picture").contains("verification_pictures"));
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(shown(main) == main.mainFragment);
    }

    @Test
    public void changesTheLocationForProfileAndSearch() throws Exception {
        ActivityMain main = openMain("anna@wezoo.example", "anna-pass", 4);
        // Picking Hamburg at 53.55, 9.99 must reach the stored profile, the signed-in user's JSON
        // and the preferences, then show location_updated and relabel the button with my_location.
        screen(main).findViewById(R.id.btnChangeMyLocation).performClick();
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(picker, android.app.Activity.RESULT_OK, new Intent()
                .putExtra(PlacePicker.EXTRA_NAME, "Hamburg").putExtra(PlacePicker.EXTRA_LATITUDE, 53.55)
                .putExtra(PlacePicker.EXTRA_LONGITUDE, 9.99));
        waitFor(() -> backend.store.storedProfile(ANNA).getDouble("lat") == 53.55);
        assertEquals(9.99, backend.store.storedProfile(ANNA).getDouble("lng"), 1e-9);
        assertEquals(53.55, main.app.currentUser.getJSONObject("data").getDouble("lat"), 1e-9);
        assertEquals(9.99, main.app.getPrefDouble("lng"), 1e-9);
        waitFor(() -> main.getString(R.string.location_updated).equals(snackText(main)));
        assertTrue(((TextView) screen(main).findViewById(R.id.btnChangeMyLocation)).getText().toString()
                .startsWith(main.getString(R.string.my_location)));

        // Tab 3 holds FragmentUsers, whose first child fragment is the search results. After
        // refreshAfterFilter the test expects three members, with Carla in the first row, once the
        // new location is in place.
        main.mainFragment.showTab(3);
        settle();
        FragmentSearchResults search = (FragmentSearchResults) page(main, FragmentUsers.class).getChildFragmentManager().getFragments().get(0);
        search.refreshAfterFilter();
        waitFor(() -> search.adapter.getItemCount() == 3);
        assertEquals("Carla", texts(row((RecyclerViewEx) search.getView().findViewById(R.id.grid), 0)).get(0));

        main.mainFragment.showTab(4);
        settle();
        // A second pick is made while AsyncTask work goes to a paused executor. The activity is
        // then closed, and only after that are the held tasks run. Nothing is asserted, so the
        // test passes as long as work finishing for a closed activity throws nothing.
        PausedExecutorService geocoder = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(geocoder);
        screen(main).findViewById(R.id.btnChangeMyLocation).performClick();
        picker = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(picker, android.app.Activity.RESULT_OK, new Intent()
                .putExtra(PlacePicker.EXTRA_NAME, "Bremen").putExtra(PlacePicker.EXTRA_LATITUDE, 53.08)
                .putExtra(PlacePicker.EXTRA_LONGITUDE, 8.8));
        close(main);
        geocoder.runAll();
        waitForBackgroundWork();
        geocoder.shutdown();
    }

    /**
     * Uploads three bytes to FirebaseStorage under path and returns the download URL. The URL is
     * asked for only after the upload completed, since the object has to exist first.
     */
    private String upload(String path) throws Exception {
        StorageReference ref = FirebaseStorage.getInstance().getReference().child(path);
        Task<?> put = ref.putBytes(new byte[]{1, 2, 3});
        waitFor(put::isComplete);
        Task<android.net.Uri> url = ref.getDownloadUrl();
        waitFor(url::isComplete);
        return url.getResult().toString();
    }

    /**
     * Reads the list from whatever fragment fills content_container now, since the admin pages
     * replace each other; callers call it again after each step instead of keeping the view.
     */
    private static RecyclerViewEx adminList(ActivityMain main) {
        return (RecyclerViewEx) main.getSupportFragmentManager().findFragmentById(R.id.content_container).getView().findViewById(R.id.adminList);
    }

    @Test
    public void theAdminReviewsPhotosAndVerifiesProfiles() throws Exception {
        ActivityMain main = openMain("admin@wezoo.example", "admin-pass", 4);
        String[] ids = new String[3];
        for (int i = 0; i < 3; i++) {
            String url = upload("profile_pictures/" + BEN + "/p" + i + ".jpg");
            ids[i] = backend.store.addPhoto(BEN, "Profile pictures", url, url, "Photo " + i).getString("media_id");
        }
        assertTrue(screen(main).findViewById(R.id.adminOptions).isShown());

        screen(main).findViewById(R.id.btnAdminPhotos).performClick();
        settle();
        assertTrue(shown(main) instanceof FragmentAdminPhotoVerification);
        waitFor(() -> adminList(main).getAdapter().getItemCount() == 3);
        // The list is newest first, so row 0 is Photo 2, whose id is ids[2].
        assertTrue(texts(row(adminList(main), 0)).contains("Photo 2"));
        JSONObject photo = ((AdminPhotosAdapter) adminList(main).getAdapter()).feed.getJSONObject(0);
        // Binding the row to a copy of the photo without birthday and approving from it must leave
        // the photo unreviewed, with media_verified 0. Row 0 keeps Photo 2 for the deny that
        // follows.
        reuseRow(adminList(main), photo, without(photo, "birthday")).findViewById(R.id.btnApprove).performClick();
        waitForBackgroundWork();
        assertEquals(0, backend.store.photos.get(ids[2]).getInt("media_verified"));
        // Denying must delete both the record and the stored file and shrink the list to two, so
        // row 0 becomes Photo 1. The next approve stores 1, and the dashboard button stores 4 for
        // Photo 0.
        row(adminList(main), 0).findViewById(R.id.btnDeny).performClick();
        waitFor(() -> !backend.store.photos.containsKey(ids[2]) && !backend.store.hasFile("profile_pictures/" + BEN + "/p2.jpg"));
        waitFor(() -> adminList(main).getAdapter().getItemCount() == 2);
        row(adminList(main), 0).findViewById(R.id.btnApprove).performClick();
        waitFor(() -> backend.store.photos.get(ids[1]).getInt("media_verified") == 1);
        waitFor(() -> adminList(main).getAdapter().getItemCount() == 1);
        row(adminList(main), 0).findViewById(R.id.btnMoveToDashboard).performClick();
        waitFor(() -> backend.store.photos.get(ids[0]).getInt("media_verified") == 4);
        main.getSupportFragmentManager().popBackStack();
        settle();

        backend.store.requestVerification(BEN, "BEN00");
        backend.store.requestVerification(CARLA, "CARLA");
        screen(main).findViewById(R.id.btnAdminProfiles).performClick();
        settle();
        assertTrue(shown(main) instanceof FragmentAdminProfileVerification);
        waitFor(() -> adminList(main).getAdapter().getItemCount() == 2);
        // Ben's request comes first, with CODE: BEN00. An approved row is hidden (GONE) rather
        // than removed, so Carla's request stays at position 1 for the denial, which stores -1.
        assertTrue(texts(row(adminList(main), 0)).contains("CODE: BEN00"));
        View ben = row(adminList(main), 0);
        ben.findViewById(R.id.btnApprove).performClick();
        waitFor(() -> backend.store.storedProfile(BEN).getInt("account_verified") == 1 && ben.getVisibility() == View.GONE);
        row(adminList(main), 1).findViewById(R.id.btnDeny).performClick();
        waitFor(() -> backend.store.storedProfile(CARLA).getInt("account_verified") == -1);

        // After Endpoints.refuse and Endpoints.hold are set on the unverified profiles route, the
        // page is opened and left before the latch is released. Its answer then comes for a page
        // that is gone, and no network_error snackbar may follow.
        main.getSupportFragmentManager().popBackStack();
        settle();
        Endpoints.refuse(backend, "/admin_unverified_profiles", 1);
        CountDownLatch answer = Endpoints.hold(backend, "/admin_unverified_profiles");
        screen(main).findViewById(R.id.btnAdminProfiles).performClick();
        settle();
        main.getSupportFragmentManager().popBackStack();
        settle();
        answer.countDown();
        waitForBackgroundWork();
        assertNotEquals(main.getString(R.string.network_error), snackText(main));
    }
}
