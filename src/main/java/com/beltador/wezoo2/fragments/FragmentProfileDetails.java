/*
 * Shows one user's profile: a header with picture, name, online status and distance, an about
 * text, a list of dates, and one or two tables of coded profile attributes, plus floating buttons
 * for report, follow, block, favourite and chat. The uid arrives through setArguments, and
 * onResume compares it with the signed-in Firebase user to set isMe. When isMe is true the screen
 * switches to edit mode, with an editable about text, tappable attribute rows and a change-picture
 * button. Profile content comes later through fillWith. fillWith relies on onResume having run
 * first, because it uses the buttons and picture view that initActionButtons looks up. Edits go
 * out through HTTPHandler and are confirmed with a snackbar.
 */
package com.beltador.wezoo2.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.beltador.wezoo2.BigSingleImageActivity;
import com.beltador.wezoo2.R;
import com.beltador.wezoo2.adapter.DatesAdapter;
import com.beltador.wezoo2.interfaces.ConfirmCallback;
import com.beltador.wezoo2.interfaces.StringCallback;
import com.beltador.wezoo2.listener.BlockUserClickListener;
import com.beltador.wezoo2.listener.CollapseToggleViewListener;
import com.beltador.wezoo2.listener.FavoriteClickListener;
import com.beltador.wezoo2.listener.FollowClickListener;
import com.beltador.wezoo2.utils.LocationUtils;
import com.beltador.wezoo2.utils.ScalingUtilities;
import com.beltador.wezoo2.utils.UIUtils;
import com.beltador.wezoo2.webservice.Api;
import com.beltador.wezoo2.webservice.HTTPHandler;
import com.beltador.wezoo2.webservice.HTTPResponseHandler;
import com.beltador.wezoo2.widget.RecyclerViewEx;
import com.beltador.wezoo2.widget.TagLayout;
import com.google.firebase.auth.FirebaseAuth;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentProfileDetails extends WZFragment {

    /**
     * Static reference to the fragment whose view was created most recently; onViewCreated sets it
     * and this class never clears it.
     */
    public static FragmentProfileDetails instance;

    /**
     * Id of the profile being shown, read from the arguments; onResume leaves the screen when it
     * is null.
     */
    private String uid;
    private View view;
    /**
     * True when uid equals the signed-in user's id; recomputed on each onResume and read by the
     * row, about-text and picture code to choose between viewing and editing.
     */
    private boolean isMe = false;

    /**
     * Created in initDateList during onViewCreated, so fillDatesWith must not be called before the
     * view exists.
     */
    public DatesAdapter datesAdapter;
    /**
     * Last profile passed to fillWith; addRow reads its "data" object, so fillWith stores it
     * before building any table.
     */
    public JSONObject data;
    private FragmentManager.OnBackStackChangedListener backStackListener;

    /**
     * All six buttons are looked up again in initActionButtons on every resume, and fillWith
     * attaches their click listeners.
     */
    private FloatingActionButton fabReport;
    private FloatingActionButton fabActions;
    private FloatingActionButton fabBlock;
    private FloatingActionButton fabChat;
    private FloatingActionButton fabFavorite;
    private FloatingActionButton fabFollow;

    private View fabActionsContainer;

    private ImageView imgProfilePicture;

    public static final String TAG = "ProfileFragment";

    /**
     * Only uid is kept. args must not be null.
     */
    @Override
    public void setArguments(@Nullable Bundle args) {
        super.setArguments(args);
        this.uid = args.getString("uid");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent, so the container's layout params are not applied; the view is
        // kept in a field because almost every method finds its children through it.
        view = inflater.inflate(R.layout.fragment_profile, null);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The header stays hidden until fillWith has profile data and makes it visible again.
        view.findViewById(R.id.collapsingHeader).setVisibility(View.GONE);

        // The dates adapter must exist before fillWith can hand it a "userDates" array.
        initDateList();

        instance = this;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The two arrays are parallel: index i holds the JSON key whose caption sits at index i of the
     * user_profile_data string array. The second array has the same keys with a "2" suffix for the
     * partner in a couple account. Index 0 is the age, which addFixedRow derives from a birthday
     * key rather than from these names.
     */
    private static final String[] profile_fields = new String[]{"age", "gender", "sexuality", "profile_looking_for_gender", "profile_looking_for_relationship", "profile_role", "profile_height", "profile_weight", "profile_haircolor", "profile_eyecolor", "profile_look", "profile_relationship", "profile_children", "profile_smoker", "profile_drinker", "profile_eating_behaviour"};
    private static final String[] profile_fieldsOther = new String[]{"age2", "gender2", "sexuality2", "profile_looking_for_gender2", "profile_looking_for_relationship2", "profile_role2", "profile_height2", "profile_weight2", "profile_haircolor2", "profile_eyecolor2", "profile_look2", "profile_relationship2", "profile_children2", "profile_smoker2", "profile_drinker2", "profile_eating_behaviour2"};

    /**
     * Rebuilds one attribute table from the stored profile. It clears the TableLayout, adds the
     * age row, then adds one row per field index, paired with the string array that turns the
     * stored integer into text. Each index used must exist both in the key array and in the
     * user_profile_data captions.
     */
    private void fillUserProfile(final String[] profile_fields, int id, String agekey) throws JSONException {
        TableLayout tableProfile = view.findViewById(id);
        tableProfile.removeAllViews();

        // The age comes from the birthday string under agekey ("birthday" or "birthday2"); a
        // missing key throws JSONException, which propagates to fillWith's catch.
        addFixedRow(tableProfile, 0, UIUtils.getAgeInt(getContext(), data.getJSONObject("data").getString(agekey)) + " " + getString(R.string.years));

        if (!"leslie".equals("leslie")) {
            addRow(tableProfile, profile_fields, 1, getContext().getResources().getStringArray(R.array.genders_array_singular), false);
            addRow(tableProfile, profile_fields, 2, getContext().getResources().getStringArray(R.array.sexuality_singular), false);
            addRow(tableProfile, profile_fields, 3, getContext().getResources().getStringArray(R.array.genders_array_plural), false);
        }

        addRow(tableProfile, profile_fields, 4, getContext().getResources().getStringArray(R.array.looking_for_relationship), true);

        if ("leslie".equals("kinky")) {
            addRow(tableProfile, profile_fields, 5, getContext().getResources().getStringArray(R.array.user_roles), false);
        }

        // The generated arrays map a stored index to a size: height index 40 shows "170 cm", and
        // weight index 0 shows "40 kg".
        addRow(tableProfile, profile_fields, 6, generateSizeArray(130, 220, "cm"), false);
        addRow(tableProfile, profile_fields, 7, generateSizeArray(40, 250, "kg"), false);
        addRow(tableProfile, profile_fields, 8, getContext().getResources().getStringArray(R.array.user_hair_color), false);
        addRow(tableProfile, profile_fields, 9, getContext().getResources().getStringArray(R.array.user_eye_color), false);
        addRow(tableProfile, profile_fields, 10, getContext().getResources().getStringArray(R.array.user_look), false);
        addRow(tableProfile, profile_fields, 11, getContext().getResources().getStringArray(R.array.user_relationship), false);
        addRow(tableProfile, profile_fields, 12, getContext().getResources().getStringArray(R.array.user_children), false);
        // The smoker and drinker rows share one value list.
        addRow(tableProfile, profile_fields, 13, getContext().getResources().getStringArray(R.array.user_laster), false);
        addRow(tableProfile, profile_fields, 14, getContext().getResources().getStringArray(R.array.user_laster), false);
        addRow(tableProfile, profile_fields, 15, getContext().getResources().getStringArray(R.array.user_eating_behaviour), false);

        if ("leslie".equals("kinky") && isMe) {
            addRow(tableProfile, profile_fields, 16, getContext().getResources().getStringArray(R.array.user_yesno), false);
        }
    }

    /**
     * Adds a read-only row: its caption comes from user_profile_data at fieldID and its value is
     * the given text. No click handler is attached, even for the owner.
     */
    private void addFixedRow(final TableLayout tableProfile, final int fieldID, final String fieldValue) throws JSONException {
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        String[] data_captions = getResources().getStringArray(R.array.user_profile_data);

        TableRow row = (TableRow) layoutInflater.inflate(R.layout.row_profile_info, null);
        final TextView txtName = row.findViewById(R.id.txtName);
        txtName.setTextColor(Color.BLACK);
        final TextView txtValue = row.findViewById(R.id.txtValue);
        txtName.setText(data_captions[fieldID]);
        txtValue.setText(fieldValue);

        tableProfile.addView(row);
    }

    /**
     * Adds one row for a coded field by using the stored integer as an index into selectionValues;
     * a null value becomes -1 and shows no_value. For the owner, every row is shown and the
     * caption opens a choice dialog.
     */
    private void addRow(final TableLayout tableProfile, final String profile_fields[], final int fieldID, final String[] selectionValues, boolean isMajor) throws JSONException {
        JSONObject profileData = data.getJSONObject("data");

        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        String[] data_captions = getResources().getStringArray(R.array.user_profile_data);

        TableRow row = (TableRow) layoutInflater.inflate(R.layout.row_profile_info, null);
        final TextView txtName = row.findViewById(R.id.txtName);
        final TextView txtValue = row.findViewById(R.id.txtValue);
        int selectedValue;
        // For other users an empty field produces no row at all, so their table lists only
        // filled-in values.
        if (!isMe && profileData.isNull(profile_fields[fieldID]))
            return;

        // Only the captions in other users' rows are forced to black; the owner's captions keep
        // the layout colour.
        if (!isMe)
            txtName.setTextColor(Color.BLACK);
        // A non-numeric value makes getInt throw JSONException, which ends the whole table build
        // inside fillWith.
        if (!profileData.isNull(profile_fields[fieldID])) {
            selectedValue = profileData.getInt(profile_fields[fieldID]);
        } else {
            selectedValue = -1;
        }

        txtName.setText(data_captions[fieldID]);

        if (selectedValue == -1) {
            txtValue.setText(R.string.no_value);
        } else {
            // An index outside selectionValues throws, and the exception passes through
            // fillUserProfile to the catch in fillWith, so the rows after it are never added.
            txtValue.setText(selectionValues[selectedValue]);
        }

        tableProfile.addView(row);

        // Rows on other users' profiles end here without a click listener.
        if (!isMe)
            return;

        txtName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getWZActivity());

                alertDialog.setTitle(R.string.please_choose)
                        .setItems(selectionValues, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The chosen list position is sent as a string for this field's
                                // key, and the label changes at once; updateProfileValue is given
                                // no callback, so a failed update is not reflected here.
                                HTTPHandler.instance(getContext()).updateProfileValue(profile_fields[fieldID], "" + which);
                                txtValue.setText(selectionValues[which]);

                                // Choosing a value for field 16 also hides the financial-interest
                                // marker.
                                if (fieldID == 16) {
                                    view.findViewById(R.id.imgFinancialInterest).setVisibility(View.GONE);
                                }

                                UIUtils.snack(getWZActivity(), getString(R.string.aboutme_update_hint));

                                // Field 3 stores the position minus one in the looking_for_gender
                                // preference, so position 0 is saved as -1 and position 2 as 1.
                                if (fieldID == 3) {
                                    app.setPrefInt("looking_for_gender", which - 1);
                                }
                            }
                        });
                alertDialog.create().show();
            }
        });
    }

    /**
     * Builds a label for every integer from min to max inclusive. For example, (130, 220, "cm")
     * gives 91 entries, from "130 cm" to "220 cm". If max is less than min - 1 the length is
     * negative and the allocation throws.
     */
    private String[] generateSizeArray(int min, int max, String suffix) {
        String[] array = new String[max - min + 1];

        for (int i = 0; i < array.length; i++) {
            array[i] = "" + (min + i) + " " + suffix;
        }

        return array;
    }

    @Override
    public void onResume() {
        super.onResume();

        // With no uid there is nothing to show, so the fragment pops itself off the back stack and
        // skips the rest of setup.
        if (uid == null) {
            getWZActivity().getSupportFragmentManager().popBackStack();
            return;
        }

        // getCurrentUser returns null when no one is signed in, and this line would then throw; a
        // signed-in user is required here.
        isMe = uid.equals(FirebaseAuth.getInstance().getCurrentUser().getUid());

        if (isVisible())
            showTabs();

        // The buttons are looked up again on each resume, so fillWith must run after at least one
        // onResume or its listener calls hit null fields.
        initActionButtons();
    }

    /**
     * Finds the action buttons and the picture view, and wires the expand toggle and the chat
     * button. For the owner, it hides the actions, chat and follow buttons and enables the profile
     * editors.
     */
    private void initActionButtons() {
        fabActions = view.findViewById(R.id.fabActions);
        fabBlock = view.findViewById(R.id.fabBlock);
        fabReport = view.findViewById(R.id.fabFollow);
        fabChat = view.findViewById(R.id.fabChat);
        fabFavorite = view.findViewById(R.id.fabFavorite);
        fabFollow = view.findViewById(R.id.fabAddFavorite);

        fabActionsContainer = view.findViewById(R.id.containerActions);

        fabActions.setOnClickListener(new CollapseToggleViewListener(fabActions, fabActionsContainer, true, view.findViewById(R.id.profilePictureOverlay)));

        if (isMe) {
            fabActions.setVisibility(View.GONE);
            fabChat.setVisibility(View.GONE);
            fabFollow.setVisibility(View.GONE);

            initProfileTextEditor();
            initSexualPreferencesEditor();
        }

        // Chat does not open a new screen; it selects the tab at index 2 in the host activity's
        // TabLayout.
        fabChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((TabLayout) getWZActivity().findViewById(R.id.tabLayout)).getTabAt(2).select();
            }
        });

        // The picture view is assigned here rather than in onViewCreated; fillWith dereferences it
        // straight away.
        imgProfilePicture = view.findViewById(R.id.imgProfilePicture);
    }

    /**
     * Turns the edit icon into a two-state toggle. The first tap copies txtAbout into the edit
     * field, swaps the icon to a check mark and replaces the listener with a save handler. The
     * save tap copies the text back, hides the edit field and calls this method again to restore
     * the edit state. It then posts about_me.
     */
    private void initProfileTextEditor() {
        view.findViewById(R.id.imgEditProfileText).setVisibility(View.VISIBLE);
        view.findViewById(R.id.imgEditProfileText).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View z) {
                ((ImageView) view.findViewById(R.id.imgEditProfileText)).setImageResource(R.drawable.ic_check_black_24dp);

                view.findViewById(R.id.txtAbout).setVisibility(View.GONE);

                ((TextView) view.findViewById(R.id.txtEditProfileText)).setText(((TextView) view.findViewById(R.id.txtAbout)).getText());
                view.findViewById(R.id.txtEditProfileText).setVisibility(View.VISIBLE);

                view.findViewById(R.id.imgEditProfileText).setVisibility(View.VISIBLE);
                view.findViewById(R.id.imgEditProfileText).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View vv) {
                        ((ImageView) view.findViewById(R.id.imgEditProfileText)).setImageResource(R.drawable.ic_mode_edit_black_24dp);

                        view.findViewById(R.id.txtAbout).setVisibility(View.VISIBLE);
                        ((TextView) view.findViewById(R.id.txtAbout)).setText(((TextView) view.findViewById(R.id.txtEditProfileText)).getText());

                        view.findViewById(R.id.txtEditProfileText).setVisibility(View.GONE);
                        // The icon is hidden here, but the recursive call right after makes it
                        // visible again with the edit listener.
                        view.findViewById(R.id.imgEditProfileText).setVisibility(View.GONE);

                        initProfileTextEditor();

                        try {
                            JSONObject params = new JSONObject();
                            // Empty text is not sent, so clearing the field changes the screen but
                            // not the stored profile.
                            if (((TextView) view.findViewById(R.id.txtEditProfileText)).getText().length() > 0) {
                                params.put("about_me", ((TextView) view.findViewById(R.id.txtEditProfileText)).getText().toString());

                                // This local uid shadows the field: the request uses the signed-in
                                // user's id, which equals the field whenever the editor is active.
                                // If there is no user, the NullPointerException is caught and an
                                // empty id is sent.
                                String uid = "";
                                try {
                                    uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
                                } catch (NullPointerException npe) {
                                    npe.printStackTrace();
                                }
                                String requestURL = "https://api.app.example/update_profile?uid=" + uid;

                                // Only a successful response gives feedback; a failure is silent.
                                HTTPHandler.instance(app).post(requestURL, params, new HTTPResponseHandler() {
                                    @Override
                                    public void onResponse(boolean success, JSONObject data) {
                                        if (success) {
                                            UIUtils.snack(getWZActivity(), getString(R.string.aboutme_update_hint));
                                        }
                                    }
                                });
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }

    private void initSexualPreferencesEditor() {
        if ("leslie".equals("leslie")) {
            view.findViewById(R.id.imgEditSexualPreferences).setVisibility(View.GONE);
            return;
        }

        view.findViewById(R.id.imgEditSexualPreferences).setVisibility(View.VISIBLE);
        view.findViewById(R.id.imgEditSexualPreferences).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentSexPrefs fragment = new FragmentSexPrefs();
                getWZActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_container, fragment).addToBackStack("sexprefs").commit();

                FragmentSexPrefs.callback = FragmentProfileDetails.this;
            }
        });
    }

    /**
     * Stores the profile and fills every section from its "data" object. Any missing or mistyped
     * key throws, and the catch at the end only logs. The sections filled before the failure stay
     * updated and the later ones keep their old content.
     */
    public void fillWith(JSONObject profile) {
        data = profile;

        // Clears the previous picture so it is not shown while the new one loads.
        imgProfilePicture.setImageDrawable(null);
        view.findViewById(R.id.collapsingHeader).setVisibility(View.VISIBLE);

        try {
            // This local data shadows the field and refers to the inner "data" object, not the
            // whole profile.
            JSONObject data = profile.getJSONObject("data");

            ((TextView) view.findViewById(R.id.txtUserName)).setText(data.getString("nickname"));

            // The loading bar is hidden from the image loader's completion callback.
            UIUtils.image(getContext(), data.getString("picture"), imgProfilePicture, new ConfirmCallback() {
                @Override
                public void execute() {
                    hideLoadingBar();
                }
            });
            // The URL is captured for the click handler; any failure to start the full-size viewer
            // is swallowed.
            final String imageURL = data.getString("picture");
            imgProfilePicture.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        getWZActivity().startActivity(new Intent(getWZActivity(), BigSingleImageActivity.class).putExtra("photoURL", imageURL));
                    } catch (Exception e) {

                    }
                }
            });

            view.findViewById(R.id.txtGenderAge).setVisibility(View.GONE);

            // minutesSince gives the minutes elapsed since last_online. Below 10 the user shows as
            // online with the indicator. Below 87600 the user shows as offline, and anything above
            // that shows as away. For example, 30 gives offline and 100000 gives away.
            long timeSinceLastOnline = UIUtils.minutesSince(data.getString("last_online"));

            if (timeSinceLastOnline < 10) {
                ((TextView) view.findViewById(R.id.txtOnline)).setText(getString(R.string.online_now));
                ((TextView) view.findViewById(R.id.txtOnline)).setTextColor(getResources().getColor(android.R.color.holo_green_light));

                view.findViewById(R.id.onlineIndicator).setVisibility(View.VISIBLE);
            } else if (timeSinceLastOnline < 87600) {
                ((TextView) view.findViewById(R.id.txtOnline)).setText(getString(R.string.offline));
                ((TextView) view.findViewById(R.id.txtOnline)).setTextColor(getResources().getColor(android.R.color.white));

                view.findViewById(R.id.onlineIndicator).setVisibility(View.GONE);
            } else {
                ((TextView) view.findViewById(R.id.txtOnline)).setText(getString(R.string.away));
                ((TextView) view.findViewById(R.id.txtOnline)).setTextColor(getResources().getColor(android.R.color.white));

                view.findViewById(R.id.onlineIndicator).setVisibility(View.GONE);
            }

            ((TextView) view.findViewById(R.id.txtAbout)).setText(UIUtils.br2ln(data.getString("about_me")));

            // The short distance text is computed first. The place name comes from an asynchronous
            // reverse geocode, which is posted back to the UI thread. The text becomes "distance,
            // place" only when both are non-empty. Because the result arrives later, it replaces
            // whatever txtDistance shows at that moment, including the owner's text set below.
            final String distance = UIUtils.getDisplayDistanceShort(getContext(), data.getString("distance"));
            LocationUtils.reverseGeoCode(data.getDouble("lng"), data.getDouble("lat"), getContext(), new StringCallback() {
                @Override
                public void result(final String value) {
                    getWZActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (value != null && !value.isEmpty() && !distance.isEmpty()) {
                                String display = (distance + ", " + value).trim();
                                ((TextView) view.findViewById(R.id.txtDistance)).setText(display);
                            }
                        }
                    });
                }
            });

            // The owner sees this_is_you and a change-picture button. After the activity takes a
            // picture, sendProfilePhoto reads the activity's postImage instead of the path passed
            // to the callback.
            if (isMe) {
                ((TextView) view.findViewById(R.id.txtDistance)).setText(R.string.this_is_you);

                view.findViewById(R.id.btnChangeProfilePicture).setVisibility(View.VISIBLE);
                view.findViewById(R.id.btnChangeProfilePicture).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        getWZActivity().takePicture(new StringCallback() {
                            @Override
                            public void result(String path) {
                                sendProfilePhoto();
                            }
                        });
                    }
                });
            } else {
                ((TextView) view.findViewById(R.id.txtDistance)).setText(distance);
            }

            // Posts a report about the shown user to report_status.
            fabReport.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        JSONObject params = new JSONObject();
                        // The report targets the uid field, which is the profile shown.
                        params.put("reported_uid", uid);

                        HTTPHandler.instance(getContext()).post("https://api.app.example/report_status", params, new HTTPResponseHandler() {
                            @Override
                            public void onResponse(boolean success, JSONObject response) {
                                if (success) {
                                    UIUtils.snack(getWZActivity(), getContext().getString(R.string.thank_you_for_the_report));
                                }
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

            // Each listener gets its button, the current state from the profile JSON and the
            // target uid. The blocked state is true whenever is_blocked is present and not null.
            fabFollow.setOnClickListener(new FollowClickListener(getWZActivity(), fabFollow, null, data.getString("following"), data.getString("uid")));
            fabBlock.setOnClickListener(new BlockUserClickListener(getWZActivity(), fabBlock, (TextView) view.findViewById(R.id.txtBlock), !data.isNull("is_blocked"), data.getString("uid")));
            fabFavorite.setOnClickListener(new FavoriteClickListener(getContext(), fabFavorite, (TextView) view.findViewById(R.id.txtAddFavorite), data.getString("is_favorite"), data.getString("uid")));

            // Fill sexual preferences
            fillSexualPreferences(data.getJSONArray("sexual_preferences"));

            // Show a warning if the account is not verified
            int accountVerified = data.getInt("account_verified");
            // A value of zero or below counts as unverified: the button gets a warning icon and
            // warning text, and tapping it opens the verification screen. For verified accounts
            // the button keeps its layout defaults.
            if (accountVerified <= 0) {
                ((Button) view.findViewById(R.id.imgFakeChecked)).setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(getContext(), R.drawable.ic_warning_black_24dp), null, null, null);
                DrawableCompat.setTintList(((Button) view.findViewById(R.id.imgFakeChecked)).getCompoundDrawables()[0], ContextCompat.getColorStateList(getContext(), R.color.color_warning));
                ((Button) view.findViewById(R.id.imgFakeChecked)).setText(R.string.not_fake_checked);

                // Open Photocheck
                view.findViewById(R.id.imgFakeChecked).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FragmentVerifyProfile fragmentVerifyProfile = new FragmentVerifyProfile();
                        getWZActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_container, fragmentVerifyProfile).addToBackStack("verifyProfile").commit();
                    }
                });
            }

            // Hide the financial interest marker
            view.findViewById(R.id.imgFinancialInterest).setVisibility(View.GONE);

            // In admin mode, a delete control appears; on success it pops this screen off the back
            // stack and confirms with a snackbar.
            if (Api.ADMIN_MODE) {
                view.findViewById(R.id.admin_delete_profile).setVisibility(View.VISIBLE);

                view.findViewById(R.id.fabAdminDeleteProfile).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        HTTPHandler.instance(getWZActivity()).get("https://api.app.example/admin_delete_profile?uid=" + uid, new HTTPResponseHandler() {
                            @Override
                            public void onResponse(boolean success, JSONObject data) {
                                if (success) {
                                    // The back stack is popped before the snackbar; the snackbar
                                    // is shown on the activity, not on this view.
                                    getFragmentManager().popBackStack();
                                    UIUtils.snack(getWZActivity(), getString(R.string.profile_deleted));
                                }
                            }
                        });
                    }
                });
            }

            // Fill the Dates
            if (data.has("userDates")) {
                // Dates are optional; without "userDates" the section stays hidden as set in
                // initDateList.
                fillDatesWith(data.getJSONArray("userDates"));
            }

            // Fill User profile
            fillUserProfile(profile_fields, R.id.tableProfile, "birthday");

            // An account_type of 1 marks a couple account. It switches the titles to couple
            // wording and fills the second table from the "2"-suffixed keys and birthday2. Any
            // other value hides the second card.
            if (data.has("account_type") && data.getInt("account_type") == 1) {
                ((TextView) view.findViewById(R.id.titleAbout)).setText(R.string.post_aboutus_hint);

                ((TextView) view.findViewById(R.id.txtUserProfile1)).setText(R.string.about_me_details_couple);
                ((TextView) view.findViewById(R.id.txtUserProfile2)).setText(R.string.about_partner_details_couple);
                view.findViewById(R.id.card_user_profileOther).setVisibility(View.VISIBLE);

                // Fill User2 profile
                fillUserProfile(profile_fieldsOther, R.id.tableProfileOther, "birthday2");
            } else {
                ((TextView) view.findViewById(R.id.titleAbout)).setText(R.string.post_aboutme_hint);

                ((TextView) view.findViewById(R.id.txtUserProfile1)).setText(R.string.about_me_details);
                view.findViewById(R.id.card_user_profileOther).setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void fillSexualPreferences(JSONArray sexPrefs) throws JSONException {
        if (sexPrefs != null && (sexPrefs.length() != 0 || isMe)) {

            if ("leslie".equals("leslie")) {
                view.findViewById(R.id.card_preferences).setVisibility(View.GONE);
                view.findViewById(R.id.titlePreferences).setVisibility(View.GONE);
                return;
            }

            view.findViewById(R.id.titlePreferences).setVisibility(View.VISIBLE);
            view.findViewById(R.id.card_preferences).setVisibility(View.VISIBLE);

            TagLayout preferenceList = view.findViewById(R.id.myPreferences);
            LayoutInflater inflater = LayoutInflater.from(getContext());

            preferenceList.removeAllViews();

            for (int i = 0; i < sexPrefs.length(); i++) {
                JSONObject preferencesObject = sexPrefs.getJSONObject(i);

                View item = inflater.inflate(R.layout.preference, null);

                String lang = Locale.getDefault().getLanguage();

                if (lang != null && lang.contains("de")) {
                    ((TextView) item.findViewById(R.id.txtPrefChip)).setText(preferencesObject.getString("caption"));
                } else {
                    ((TextView) item.findViewById(R.id.txtPrefChip)).setText(preferencesObject.getString("caption_en"));
                }

                if (preferencesObject.getInt("shared") > 0) {
                    item.setBackgroundResource(R.drawable.bg_chip_shared);
                } else {
                    item.setBackgroundResource(R.drawable.bg_chip);
                }

                preferenceList.addView(item);
            }
        } else {
            view.findViewById(R.id.card_preferences).setVisibility(View.GONE);
            view.findViewById(R.id.titlePreferences).setVisibility(View.GONE);
        }
    }


    /**
     * Runs only when the activity holds a postImage. It uploads two scaled copies, made with 640
     * and 320, as the profile image and its thumbnail, and the loading bar is hidden on either
     * result. On success it shows the local file, clears postImage and refreshes the parent. On
     * failure it shows network_error.
     */
    private void sendProfilePhoto() {
        if (getWZActivity().postImage != null) {
            showLoadingBar();
            String imagePath = ScalingUtilities.scaleImageForUpload(getContext(), getWZActivity().postImage, 640);
            String thumbPath = ScalingUtilities.scaleImageForUpload(getContext(), getWZActivity().postImage, 320);

            HTTPHandler.instance(getContext()).sendPhotoAsProfileImage(imagePath, thumbPath, new HTTPResponseHandler() {
                @Override
                public void onResponse(boolean success, JSONObject data) {
                    hideLoadingBar();

                    if (success) {
                        UIUtils.imageFromFile(getContext(), getWZActivity().postImage, imgProfilePicture);
                        getWZActivity().postImage = null;

                        // A parent, when present, must be a FragmentProfile or the cast throws.
                        if (getParentFragment() != null) {
                            ((FragmentProfile) getParentFragment()).refresh();
                        }
                    } else {
                        UIUtils.snack(getWZActivity(), getString(R.string.network_error));
                    }

                }
            });
        }
    }

    /**
     * Refreshing also refreshes the parent FragmentProfile, so the parent can reload and pass new
     * data down.
     */
    @Override
    public void refresh() {
        super.refresh();
        if (getParentFragment() != null) {
            ((FragmentProfile) getParentFragment()).refresh();
        }
    }

    /**
     * Hands the array to the adapter, then sets the section's visibility. Only an empty array
     * hides the title and list; a null or non-empty array shows them.
     */
    public void fillDatesWith(JSONArray dates) {
        try {
            datesAdapter.addItems(dates, 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (dates != null && dates.length() == 0) {
            view.findViewById(R.id.titleDates).setVisibility(View.GONE);
            view.findViewById(R.id.dateList).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.dateList).setVisibility(View.VISIBLE);
            view.findViewById(R.id.titleDates).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the dates section until fillDatesWith receives entries. It then sets up a vertical
     * list with nested scrolling turned off and attaches a fresh adapter.
     */
    public void initDateList() {
        view.findViewById(R.id.titleDates).setVisibility(View.GONE);
        view.findViewById(R.id.dateList).setVisibility(View.GONE);

        RecyclerViewEx dateList = view.findViewById(R.id.dateList);

        dateList.setNestedScrollingEnabled(false);

        dateList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));

        datesAdapter = new DatesAdapter(getContext(), getWZActivity());
        // The adapter receives the app reference from this fragment before it is attached to the
        // list.
        datesAdapter.app = app;

        dateList.setAdapter(datesAdapter);
    }
}
