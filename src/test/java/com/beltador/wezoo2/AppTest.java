package com.beltador.wezoo2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beltador.wezoo2.utils.MyFirebaseMessagingService;
import com.beltador.wezoo2.webservice.HTTPHandler;
import com.google.firebase.StandInBackend;
import com.google.firebase.auth.FirebaseAuth;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import com.theartofdev.edmodo.cropper.CropImageActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import backend.BackendServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: a seeded backend stand-in on a free port, which the backend setting
 * points at, and helpers to wait for the app's background work.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {
    protected static final String ANNA = "anna00000000000000000000000A";
    protected static final String BEN = "ben000000000000000000000000B";
    protected BackendServer backend;
    private static final List<ActivityController<?>> activities = new ArrayList<>();

    @Before
    public void startBackend() throws Exception {
        backend = new BackendServer();
        backend.seed(new File("stubs/seed.json"));
        System.setProperty("backend.url", "http://127.0.0.1:" + backend.start(0));
    }

    /** Ends the test's own work: answers in flight, then its activities, then the backend. */
    @After
    public void finishTest() throws Exception {
        closeActivities();
        MyFirebaseMessagingService.activeChat = null;
        MyFirebaseMessagingService.activeConversation = null;
        backend.stop();
    }

    /** Lets the answers in flight arrive, then destroys the activities that the test started. */
    protected static void closeActivities() throws Exception {
        waitForBackgroundWork();
        for (int i = activities.size() - 1; i >= 0; i--) activities.get(i).close();
        activities.clear();
        waitForBackgroundWork();
    }

    /** Destroys the activity as leaving it does, without waiting for its requests. */
    protected static void close(Activity activity) {
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (activities.get(i).get() == activity) activities.remove(i).close();
        }
    }

    /** Lets the answers in flight arrive, then stops the backend. */
    protected void stopBackend() throws Exception {
        waitForBackgroundWork();
        backend.stop();
    }

    /** Runs the main looper until no request of the app or of the Firebase stand-ins is running or queued. */
    protected static void waitForBackgroundWork() throws Exception {
        HTTPHandler http = HTTPHandler.instance(null);
        Field field = HTTPHandler.class.getDeclaredField("executor");
        field.setAccessible(true);
        ThreadPoolExecutor requests = http == null ? null : (ThreadPoolExecutor) field.get(http);
        ThreadPoolExecutor firebase = (ThreadPoolExecutor) StandInBackend.EXECUTOR;
        int[] quiet = {0};
        waitFor(() -> {
            boolean idle = (requests == null || requests.getTaskCount() == requests.getCompletedTaskCount())
                    && firebase.getTaskCount() == firebase.getCompletedTaskCount();
            return (quiet[0] = idle ? quiet[0] + 1 : 0) >= 3;
        });
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Runs the main looper until the condition holds; fails after twenty seconds. */
    public static void waitFor(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.holds()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets animations run: one second of the main looper's clock. */
    public static void settle() {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Signs the member in through the FirebaseAuth stand-in, as a former session would have. */
    protected static void signIn(String email, String password) throws Exception {
        com.google.android.gms.tasks.Task<?> task = FirebaseAuth.getInstance().signInWithEmailAndPassword(email, password);
        waitFor(task::isComplete);
        assertTrue(task.isSuccessful());
    }

    /** All texts on the screen, in view order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() == 0) text = ((TextView) view).getHint();
            if (text != null && text.length() > 0) out.add(text.toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** The text of the snackbar showing on the activity, or null. */
    public static String snackText(Activity activity) {
        View text = activity.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
        return text == null ? null : ((TextView) text).getText().toString();
    }

    public static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /** A real JPEG picture in the app's files, as a camera or gallery would give it. */
    public static File photoFile(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name + ".jpg");
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 80, 40));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** Answers the picker that the activity opened with a gallery picture. */
    public static void answerPicker(Activity activity, File picture) {
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the picker with a picture, then crops it on the cropper's screen. */
    public static void pickAndCropPhoto(Activity activity, File picture) {
        answerPicker(activity, picture);
        Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
        CropImageActivity cropper = launch(CropImageActivity.class, crop);
        clickText(cropper.getWindow().getDecorView(), "Crop");
        shadowOf(activity).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the first shown view whose text is the given one. */
    public static void clickText(View root, String text) {
        View view = findText(root, text);
        assertTrue("no view shows " + text, view != null);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View findText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The dialog showing last. */
    public static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Signs the member in and opens the main screen as the login screen does, once it has loaded. */
    protected static ActivityMain openMain(String email, String password) throws Exception {
        signIn(email, password);
        LoginRegActivity login = start(LoginRegActivity.class);
        waitFor(login::isFinishing);
        ActivityMain main = launch(ActivityMain.class, shadowOf(login).getNextStartedActivity());
        settle();
        waitForBackgroundWork();
        return main;
    }

    /** Opens the main screen on that tab. */
    protected static ActivityMain openMain(String email, String password, int tab) throws Exception {
        ActivityMain main = openMain(email, password);
        main.mainFragment.showTab(tab);
        settle();
        return main;
    }

    /** The main screen's page of that type. */
    protected static <T extends Fragment> T page(ActivityMain main, Class<T> type) {
        for (Fragment f : main.mainFragment.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError("no page " + type.getSimpleName());
    }

    /** The fragment showing in the main screen's content container. */
    protected static Fragment shown(ActivityMain main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_container);
    }

    /** The row view at the adapter position, scrolled into view. */
    protected static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        settle();
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertTrue("no row " + position, holder != null);
        return holder.itemView;
    }

    /** Binds the items in turn to one new row of the list, as a scrolling list reuses a row; returns the row. */
    @SuppressWarnings("unchecked")
    protected static View reuseRow(RecyclerView list, JSONObject... items) throws Exception {
        RecyclerView.Adapter adapter = list.getAdapter();
        Field field = adapter.getClass().getDeclaredField("feed");
        field.setAccessible(true);
        Object feed = field.get(adapter);
        field.set(adapter, new JSONArray(Arrays.asList(items)));
        try {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(0));
            for (int i = 0; i < items.length; i++) adapter.bindViewHolder(holder, i);
            return holder.itemView;
        } finally {
            field.set(adapter, feed);
        }
    }

    /** A copy of the item without those keys. */
    protected static JSONObject without(JSONObject item, String... keys) throws Exception {
        JSONObject copy = new JSONObject(item.toString());
        for (String key : keys) copy.remove(key);
        return copy;
    }

    /** Holds a finger on the view for a long press, then lifts it. */
    protected static void longPress(View view) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks an entry of the list dialog showing last. */
    protected static void chooseInDialog(int which) {
        ((android.support.v7.app.AlertDialog) dialog()).getListView().performItemClick(null, which, which);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Pulls the list down to refresh, as the user's gesture does. */
    protected static void pullToRefresh(SwipeRefreshLayout refresher) throws Exception {
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresher)).onRefresh();
    }

    protected static <T extends Activity> T start(Class<T> type) {
        T activity = launch(type, null);
        settle();
        return activity;
    }

    /** Creates, starts and resumes the activity; the test's end destroys it. */
    protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        activities.add(controller);
        return controller.setup().get();
    }
}
