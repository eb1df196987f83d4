/*
 * Static helpers used across screens, sharing nothing but the date pattern. Image loaders go
 * through Glide with the application context. The rounded and circular ones decode to a Bitmap and
 * draw it through a RoundedBitmapDrawable target, and the blurred ones add a shrink-and-grow
 * transformation. Date helpers read backend text through one parser that takes a full timestamp or
 * a bare day. Each treats unreadable text as no date and gives it its own fallback value.
 */
package com.beltador.wezoo2.utils;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentManager;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AlertDialog;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.beltador.wezoo2.R;
import com.beltador.wezoo2.interfaces.BooleanCallback;
import com.beltador.wezoo2.interfaces.ConfirmCallback;
import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.bumptech.glide.request.target.Target;
import com.roughike.bottombar.BottomBar;

import org.json.JSONObject;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Shared helpers of the screens: messages and dialogs, the keyboard, view animations, image
 * loading, dates as the backend writes them ("yyyy-MM-dd HH:mm:ss"), ages, distances.
 */
public class UIUtils {
    private static final String SQL_DATE = "yyyy-MM-dd HH:mm:ss";

    // Messages and dialogs

    public static void snack(Activity activity, String message) {
        // A null activity, or one without a content view, shows nothing instead of failing.
        View root = activity == null ? null : activity.findViewById(android.R.id.content);
        if (root != null) Snackbar.make(root, message, Snackbar.LENGTH_LONG).show();
    }

    public static void toast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /** A message with OK, which runs the callback. */
    public static void showDialog(Activity activity, int message, ConfirmCallback callback) {
        // Not cancelable, so back can't close it: OK is the only way out, and the callback runs
        // once.
        new AlertDialog.Builder(activity).setMessage(message).setCancelable(false)
                .setPositiveButton(R.string.txtOk, (dialog, which) -> callback.execute()).show();
    }

    /** A question with OK and Cancel, which answer true and false. */
    public static void showDialog(Activity activity, int message, BooleanCallback callback) {
        // Cancelable by default, so closing it with back calls neither answer.
        new AlertDialog.Builder(activity).setMessage(message)
                .setPositiveButton(R.string.txtOk, (dialog, which) -> callback.result(true))
                .setNegativeButton(R.string.txtCancel, (dialog, which) -> callback.result(false)).show();
    }

    // Keyboard

    public static void hideKeyboard(View view, Activity activity) {
        if (view == null || activity == null) return;
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showKeyboard(Context context, View view) {
        if (view == null) return;
        // Focus comes first, since the input method shows for the focused view.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    // View animations

    /** Shows the view, growing it from no height to its natural height. */
    public static void expand(final View view) {
        // Measures with the parent's width as the upper bound and an unbounded height, which gives
        // the height the content wants at that width. Example: in a 720 px wide parent, text that
        // wraps to 3 lines gives those 3 lines' height as the target.
        view.measure(View.MeasureSpec.makeMeasureSpec(((View) view.getParent()).getWidth(), View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        animateHeight(view, 0, view.getMeasuredHeight(), View.VISIBLE);
    }

    /** Shrinks the view to no height, then hides it. */
    public static void collapse(final View view) {
        animateHeight(view, view.getHeight(), 0, View.GONE);
    }

    private static void animateHeight(final View view, int from, int to, final int endVisibility) {
        // The start height is set before the view becomes visible, so an expanding view doesn't
        // flash at full size for a frame.
        view.getLayoutParams().height = from;
        view.setVisibility(View.VISIBLE);
        ValueAnimator animator = ValueAnimator.ofInt(from, to);
        animator.setDuration(200);
        animator.addUpdateListener(a -> {
            // Each frame writes the height and asks for a new layout; without requestLayout the
            // change wouldn't show.
            view.getLayoutParams().height = (Integer) a.getAnimatedValue();
            view.requestLayout();
        });
        animator.addListener(new android.animation.AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(android.animation.Animator animation) {
                // Back to WRAP_CONTENT so the view can follow its content later; a collapsed view
                // is GONE by then, so this height doesn't show.
                view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                view.setVisibility(endVisibility);
                view.requestLayout();
            }
        });
        animator.start();
    }

    /** Slides the bar into view and tags it "visible". */
    public static void slideUpBottomBar(Context context, BottomBar bar, FrameLayout contentContainer) {
        // This tag is what slideDownBottomBar's end action checks.
        bar.setTag("visible");
        bar.setVisibility(View.VISIBLE);
        bar.animate().translationY(0).setDuration(200).start();
    }

    /** Slides the bar out of view and tags it "hidden"; the content gets its room. */
    public static void slideDownBottomBar(Context context, final BottomBar bar, FrameLayout contentContainer) {
        bar.setTag("hidden");
        bar.animate().translationY(bar.getHeight()).setDuration(200).withEndAction(() -> {
            // Hides the bar only if no slide-up has retagged it meanwhile, so a quick down-then-up
            // leaves it shown.
            if ("hidden".equals(bar.getTag())) bar.setVisibility(View.GONE);
        }).start();
    }

    public static float dp2px(Context context, int dp) {
        // Example: 8 dp at a display density of 2 gives 16 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static void scrollViewToBottom(final NestedScrollView scrollView) {
        // Posted so it runs after the pending layout, when newly added content has its size.
        scrollView.post(() -> scrollView.fullScroll(View.FOCUS_DOWN));
    }

    // Images

    private static BitmapRequestBuilder<String, Bitmap> bitmap(Context context, String url) {
        // The application context ties loads to the app rather than to one screen. asBitmap hands
        // the targets a Bitmap for the rounded drawable.
        return Glide.with(context.getApplicationContext()).load(url).asBitmap();
    }

    /** A round picture, as for avatars. */
    public static void imageCircular(Context context, String url, ImageView view) {
        // The radius is ignored when circular.
        bitmap(context, url).centerCrop().into(rounded(view, 0, true));
    }

    public static void image(Context context, String url, ImageView view) {
        Glide.with(context.getApplicationContext()).load(url).into(view);
    }

    /** Like image; the callback runs once the picture is shown or failed to load. */
    public static void image(Context context, String url, ImageView view, final ConfirmCallback loaded) {
        Glide.with(context.getApplicationContext()).load(url).listener(new RequestListener<String, GlideDrawable>() {
            @Override
            public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                loaded.execute();
                // Returning false lets Glide go on to show the picture or the error as it would
                // without a listener.
                return false;
            }

            @Override
            public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                loaded.execute();
                return false;
            }
        }).into(view);
    }

    public static void imageRounded(Context context, String url, ImageView view) {
        // 8 dp corners, converted to pixels for the drawable.
        bitmap(context, url).centerCrop().into(rounded(view, dp2px(context, 8), false));
    }

    public static void imageRoundedNoCrop(Context context, String url, ImageView view) {
        bitmap(context, url).fitCenter().into(rounded(view, dp2px(context, 8), false));
    }

    /** A blurred picture with rounded corners, for media that is not shown plainly. */
    public static void blurImageRounded(Context context, String url, ImageView view) {
        bitmap(context, url).transform(new Blur(context)).into(rounded(view, dp2px(context, 8), false));
    }

    /** A blurred picture; crop fills the view, otherwise the whole picture fits in it. */
    public static void blurImage(Context context, String url, ImageView view, boolean crop) {
        // Set before the load, so the blurred bitmap is drawn with this scaling.
        view.setScaleType(crop ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
        bitmap(context, url).transform(new Blur(context)).into(view);
    }

    /** A local file, read afresh each time (a crop rewrites the same file). */
    public static void imageFromFile(Context context, String path, ImageView view) {
        // Skips both memory and disk cache, so a rewritten file at the same path isn't served from
        // an older copy.
        Glide.with(context.getApplicationContext()).load(new File(path)).skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE).into(view);
    }

    private static BitmapImageViewTarget rounded(ImageView view, final float radius, final boolean circular) {
        return new BitmapImageViewTarget(view) {
            @Override
            protected void setResource(Bitmap resource) {
                // Wraps the decoded bitmap so its corners or circle are clipped when drawn.
                RoundedBitmapDrawable d = RoundedBitmapDrawableFactory.create(view.getResources(), resource);
                if (circular) d.setCircular(true);
                else d.setCornerRadius(radius);
                view.setImageDrawable(d);
            }
        };
    }

    /** Blurs by shrinking the picture to a sixteenth and scaling it back up smoothly. */
    private static class Blur extends BitmapTransformation {
        Blur(Context context) {
            super(context);
        }

        @Override
        protected Bitmap transform(BitmapPool pool, Bitmap source, int outWidth, int outHeight) {
            // Example: 800×600 becomes 50×37, then 800×600 again, and the smooth upscaling spreads
            // each small pixel, which blurs. The max keeps a side under 16 px from reaching 0.
            Bitmap small = Bitmap.createScaledBitmap(source, Math.max(1, source.getWidth() / 16),
                    Math.max(1, source.getHeight() / 16), true);
            return Bitmap.createScaledBitmap(small, source.getWidth(), source.getHeight(), true);
        }

        @Override
        public String getId() {
            // Glide's cache key for this transformation; if the blur changes but the id doesn't,
            // cached blurs of the old kind are reused.
            return "blur16";
        }
    }

    // Dates

    private static Date parse(String datetime) {
        if (datetime == null) return null;
        try {
            // Locale.US keeps the digits readable whatever the device language. A new formatter
            // per call, since SimpleDateFormat holds parse state. Times are read in the device's
            // time zone.
            return new SimpleDateFormat(SQL_DATE, Locale.US).parse(datetime);
        } catch (ParseException e) {
            try {
                // A bare day such as a birthday falls through to this pattern and means that day's
                // midnight.
                return new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(datetime);
            } catch (ParseException e2) {
                return null;
            }
        }
    }

    public static String formatDateForSQL(Date date) {
        // The same pattern and locale as parse, so parse reads the result back.
        return new SimpleDateFormat(SQL_DATE, Locale.US).format(date);
    }

    public static String formatDate(Date date) {
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(date);
    }

    /** The day of a backend date for display; text that is no date comes back as it is. */
    public static String formatDate(String datetime) {
        Date date = parse(datetime);
        // Unreadable text, null included, comes back unchanged.
        return date == null ? datetime : formatDate(date);
    }

    /** How long ago, as "5 minutes ago"; "" for text that is no date. */
    public static String timeSince(String datetime) {
        Date date = parse(datetime);
        return date == null ? "" : timeSince(date.getTime());
    }

    public static String timeSince(long millis) {
        // Measured against the current time at minute granularity.
        return DateUtils.getRelativeTimeSpanString(millis, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
    }

    /** Minutes since the date; Long.MAX_VALUE for text that is no date. */
    public static long minutesSince(String datetime) {
        Date date = parse(datetime);
        // Integer division: 150000 ms gives 2. A date in the future gives a negative count.
        return date == null ? Long.MAX_VALUE : (System.currentTimeMillis() - date.getTime()) / 60000L;
    }

    /** Whole years since the date, or 0 for text that is no date. */
    public static long timeSinceInYrs(String datetime) {
        Date date = parse(datetime);
        if (date == null) return 0;
        Calendar then = Calendar.getInstance(), now = Calendar.getInstance();
        then.setTime(date);
        int years = now.get(Calendar.YEAR) - then.get(Calendar.YEAR);
        // One year fewer while this year's day of the year is still before the date's. Example:
        // born on day 200, today is day 150, 30 calendar years later: 29.
        if (now.get(Calendar.DAY_OF_YEAR) < then.get(Calendar.DAY_OF_YEAR)) years--;
        return years;
    }

    public static int getAgeInt(Context context, String birthday) {
        return (int) timeSinceInYrs(birthday);
    }

    public static String getAge(Context context, String birthday) {
        // Checks the parse first so text that is no date shows "" rather than "0".
        return parse(birthday) == null ? "" : String.valueOf(getAgeInt(context, birthday));
    }

    // Profiles and places

    private static String genderIcon(int gender) {
        // Codes 0, 1 and 2; any other gives no icon.
        switch (gender) {
            case 0: return "{faw-mars}";
            case 1: return "{faw-venus}";
            case 2: return "{faw-venus-mars}";
            default: return "";
        }
    }

    /** Icon markup for an IconicsTextView: the gender, and the partner's of a couple. */
    public static String getGenderIcon(JSONObject item) {
        // A missing "gender2" reads as -1 and adds nothing, so a single member gets one icon.
        // Gender 1 with gender2 0 gives "{faw-venus}{faw-mars}".
        return genderIcon(item.optInt("gender", -1)) + genderIcon(item.optInt("gender2", -1));
    }

    public static String getDisplayDistance(Context context, String distance) {
        // The distance text goes into the string resource as it comes; null or empty gives "".
        return distance == null || distance.isEmpty() ? "" : context.getString(R.string.distance_away, distance);
    }

    public static String getDisplayDistanceShort(Context context, String distance) {
        return distance == null || distance.isEmpty() ? "" : context.getString(R.string.distance_short, distance);
    }

    /** False for no name and for the coordinates a picker gives a dropped pin as its name. */
    public static boolean validLocationName(CharSequence name) {
        if (name == null || name.toString().trim().isEmpty()) return false;
        // False for text with digits before a degree sign, and for text that is only two decimal
        // numbers with a comma between. Example: "12.5, -3.25" is rejected, "Lakeside" is kept.
        return !name.toString().matches(".*\\d+\\s*°.*|\\s*[-+]?\\d+(\\.\\d+)?\\s*,\\s*[-+]?\\d+(\\.\\d+)?\\s*");
    }

    public static String br2ln(String html) {
        // Example: "a<br>b<BR />c" becomes three lines; null stays null.
        return html == null ? null : html.replaceAll("(?i)<br\\s*/?>", "\n");
    }

    public static String getSubscriptionTypeStr(Context context, int subscriptionType) {
        if (subscriptionType <= 0) return context.getString(R.string.subscription_none);
        // 0 or below means none, 99 means lifetime, and any other positive value means VIP.
        return context.getString(subscriptionType == 99 ? R.string.subscription_lifetime : R.string.subscription_vip);
    }

    // System

    public static boolean isConnectedToInternet(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // Looks only at the active network's state; it doesn't test whether a server answers.
        return info != null && info.isConnected();
    }

    public static void clearFragmentBackStack(FragmentManager fragmentManager) {
        if (fragmentManager.getBackStackEntryCount() > 0) {
            // Null with POP_BACK_STACK_INCLUSIVE pops every entry, and the pop runs
            // asynchronously. On ActivityMain's manager, reaching zero entries makes its listener
            // refresh the tabs.
            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }
}
