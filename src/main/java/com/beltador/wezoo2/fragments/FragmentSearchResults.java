/*
 * Shows a paged list of users found by a server search, and a dialog for setting the search
 * filters. Filter choices are written to app preferences as soon as they change. refresh() reads
 * those preferences back into the POST body, so the dialog and the request share state only
 * through preferences. The sexual-preference choices come from a separate GET made once the view
 * exists; the filter spinner for them uses whatever captions have arrived by the time the dialog
 * opens. Pressing the dialog's done button resets paging to page 0 and calls refresh().
 */
package com.beltador.wezoo2.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.beltador.wezoo2.R;
import com.beltador.wezoo2.utils.UIUtils;
import com.beltador.wezoo2.webservice.HTTPHandler;
import com.beltador.wezoo2.webservice.HTTPResponseHandler;
import com.google.firebase.auth.FirebaseAuth;

import io.apptik.widget.MultiSlider;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentSearchResults extends WZFragmentUserList {
    public static final String TAG = "SearchResultsFragment";
    /**
     * Set to false the first time page 0 loads, so the cached page-0 response is shown at most
     * once per fragment instance.
     */
    private boolean firstLoad = true;
    /**
     * Sent unchanged as the "order" request parameter; read from the "type" argument.
     */
    private String searchType;
    private FloatingActionButton filterToggle;
    private AlertDialog filterDialog;
    private MultiSlider sliderRadius;
    private MultiSlider sliderAge;
    private TextView searchRadiusInfoText;
    private TextView searchAgeRangeInfoText;
    private CheckBox checkPhotoOnly;
    private CheckBox checkOnlineOnly;
    private CheckBox checkApprovedOnly;
    private TextView txtFilterByNickname;
    /**
     * Parallel to sexPrefIDs: index 0 is always the "none" entry with id -1, and server entries
     * start at index 1.
     */
    private String[] sexPrefCaptions;
    private int[] sexPrefIDs;

    @Override
    public void setArguments(Bundle b) {
        super.setArguments(b);
        searchType  = b.getString("type");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated view is kept and returned again, so the layout is inflated only once even
        // when the view is requested again.
        if (view != null) {return view;}
        view = inflater.inflate(R.layout.fragment_searchgrid_filtered, null);
        // Starts with only the "none" entry so the sexual-preference spinner has valid data even
        // if the network request never succeeds.
        sexPrefCaptions = new String[1];
        sexPrefIDs = new int[1];
        sexPrefCaptions[0] = getString(R.string.select_none);
        sexPrefIDs[0] = -1;

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        filterToggle = view.findViewById(R.id.fabFilterUserSearch);

        filterToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFilter();
            }
        });
        // Starts the asynchronous caption download; the arrays are replaced only when the response
        // arrives.
        loadSexualPrefs();
    }

    /**
     * Fetches the sexual-preference list for the signed-in user and hands the "data" array to
     * parseSexPrefs.
     */
    private void loadSexualPrefs() {
        String url;
        // With no signed-in user, getCurrentUser() is null, the call throws, and the method
        // returns without any request.
        try {
            url = "https://api.service.example/sexual_preferences?uid="+FirebaseAuth.getInstance().getCurrentUser().getUid();
        } catch (Exception e) {
            return;
        }

        HTTPHandler.instance(app).get(url, new HTTPResponseHandler() {
            @Override
            public void onResponse(boolean success, JSONObject response) {
                if (success) {
                    try {
                        parseSexPrefs(response.getJSONArray("data"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Rebuilds both arrays one slot longer than the server list, keeping the "none" entry at index
     * 0. For example, two server entries give arrays of length 3: captions [none, A, B] and ids
     * [-1, idA, idB].
     */
    private void parseSexPrefs(JSONArray sexPrefs) throws Exception {
        if(sexPrefs == null) return;
        try {
            if(sexPrefs.length() >= 0) {
                sexPrefCaptions = new String[sexPrefs.length() + 1];
                sexPrefIDs = new int[sexPrefs.length() + 1];
            }
            sexPrefCaptions[0] = getString(R.string.select_none);
            sexPrefIDs[0] = -1;
            for (int i = 0; i < sexPrefs.length(); i++) {
                JSONObject preference = sexPrefs.getJSONObject(i);
                // A German default locale picks the "caption" field; every other language uses
                // "caption_en".
                String lang = Locale.getDefault().getLanguage();
                if (lang != null && lang.contains("de")) {
                    sexPrefCaptions[i + 1] = preference.getString("caption");
                } else {
                    sexPrefCaptions[i + 1] = preference.getString("caption_en");
                }
                // The stored id, not the list position, is what later goes into the
                // "sexPrefSelect" preference.
                sexPrefIDs[i + 1] = preference.getInt("sexual_preference_id");
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A list that fails part way leaves only the "none" entry, never an empty slot.
            sexPrefCaptions = new String[]{getString(R.string.select_none)};
            sexPrefIDs = new int[]{-1};
        }
    }

    /**
     * Builds a new dialog on every call, so every widget field below is rebound to this dialog's
     * views by initFilter.
     */
    private void showFilter() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getWZActivity());
                builder.setView(getWZActivity().getLayoutInflater().inflate(R.layout.search_filter, null))
                .setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        // Resetting the page and end flag makes refresh() reload from the first
                        // page with the new filters.
                        currentPage = 0;
                        endReached = false;
                        refresh();
                    }
                });
        filterDialog = builder.create();
        filterDialog.show();
        // Must run after show(): an AlertDialog creates its content views when shown, and
        // findViewById would return null before that.
        initFilter();
    }

    private void initFilter() {
        checkOnlineOnly = filterDialog.findViewById(R.id.checkOnlineOnly);
        checkPhotoOnly = filterDialog.findViewById(R.id.checkWithPhoto);
        checkApprovedOnly = filterDialog.findViewById(R.id.checkApprovedOnly);
        sliderRadius = filterDialog.findViewById(R.id.seekRadius);
        sliderAge = filterDialog.findViewById(R.id.seekAgeRange);
        searchAgeRangeInfoText = filterDialog.findViewById(R.id.searchAgeRangeInfoText);
        searchRadiusInfoText = filterDialog.findViewById(R.id.searchRadiusInfoText);
        txtFilterByNickname = filterDialog.findViewById(R.id.txtFilterByNickname);

        filterDialog.findViewById(R.id.btnCloseFilter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterDialog.dismiss();
            }
        });

        // The trimmed text is saved on every edit, so the filter holds even if the dialog is
        // closed with the close button instead of done.
        txtFilterByNickname.setText(app.getPrefStr("nicknameFilter"));
        txtFilterByNickname.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                app.setPrefStr("nicknameFilter", s.toString().trim());
            }
        });

        // The advanced section starts collapsed every time the dialog opens.
        setCanExpandStatus();

        // Defaults used when nothing is stored yet: radius 400 km and ages 18 to 60.
        int lastSearchRadius = app.getPrefInt("searchRadius", 400);
        int lastAgeMin = app.getPrefInt("ageMin", 18);
        int lastAgeMax = app.getPrefInt("ageMax", 60);
        // Radius runs from 10 to 1000 km in steps of 10. Both the thumb and the slider bounds are
        // set before the stored value is applied.
        sliderRadius.getThumb(0).setMax(1000);
        sliderRadius.getThumb(0).setMin(10);
        sliderRadius.setMax(1000);
        sliderRadius.setMin(10);
        sliderRadius.setStep(10);
        sliderRadius.getThumb(0).setValue(lastSearchRadius);
        // Both age thumbs share the 18 to 99 range; thumb 0 is the minimum age and thumb 1 the
        // maximum.
        sliderAge.getThumb(0).setMax(99);
        sliderAge.getThumb(0).setMin(18);
        sliderAge.getThumb(0).setValue(lastAgeMin);
        sliderAge.getThumb(1).setMax(99);
        sliderAge.getThumb(1).setMin(18);
        sliderAge.getThumb(1).setValue(lastAgeMax);
        sliderAge.setMax(99);
        sliderAge.setMin(18);

        searchRadiusInfoText.setText(getString(R.string.search_radius, lastSearchRadius + " km"));
        searchAgeRangeInfoText.setText(getString(R.string.search_agerange, "" + lastAgeMin, "" + lastAgeMax));

        // Each move updates the label and the preference at once, with no confirm step.
        sliderRadius.setOnThumbValueChangeListener(new MultiSlider.OnThumbValueChangeListener() {
            @Override
            public void onValueChanged(MultiSlider multiSlider, MultiSlider.Thumb thumb, int thumbIndex, int value) {
                searchRadiusInfoText.setText(getString(R.string.search_radius, value + " km"));
                app.setPrefInt("searchRadius", value);
            }
        });

        sliderAge.setOnThumbValueChangeListener(new MultiSlider.OnThumbValueChangeListener() {
            @Override
            public void onValueChanged(MultiSlider multiSlider, MultiSlider.Thumb thumb, int thumbIndex, int value) {
                // Whichever thumb moved, both values are read again and stored, so ageMin and
                // ageMax always reflect the current pair.
                searchAgeRangeInfoText.setText(getString(R.string.search_agerange, "" + multiSlider.getThumb(0).getValue(), "" + multiSlider.getThumb(1).getValue()));
                app.setPrefInt("ageMin", multiSlider.getThumb(0).getValue());
                app.setPrefInt("ageMax", multiSlider.getThumb(1).getValue());
            }
        });

        // Online and photo filters are always switched off
        app.setPrefBool("checkOnlineOnly", false);
        app.setPrefBool("checkPhotoOnly", false);

        // Only the approved-only box is restored and tracked; the other two boxes get no listener
        // here.
        checkApprovedOnly.setChecked(app.getPrefBool("checkApprovedOnly", false));
        checkApprovedOnly.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton v, boolean checked) {
                app.setPrefBool("checkApprovedOnly", checked);
            }
        });

        Spinner spinner = filterDialog.findViewById(R.id.genders_spinner);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getContext(), R.array.genders_array_plural, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        spinner.setAdapter(adapter);

        // The gender preference stores the raw spinner position.
        spinner.setSelection(app.getPrefInt("genderSelect", 0));

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                Log.v(TAG, "GenderSelect:" + position);
                app.setPrefInt("genderSelect", position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        //Sexuality Selector
        spinner = filterDialog.findViewById(R.id.sexuality_spinner);
        adapter = ArrayAdapter.createFromResource(getContext(), R.array.sexuality, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        spinner.setAdapter(adapter);

        // Like gender, the sexuality preference stores the raw spinner position.
        spinner.setSelection(app.getPrefInt("sexualitySelect", 0));

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                Log.v(TAG, "sexualitySelect:" + position);
                app.setPrefInt("sexualitySelect", position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        //Relationship selector
        spinner = filterDialog.findViewById(R.id.relationship_spinner);
        adapter = ArrayAdapter.createFromResource(getContext(), R.array.user_relationship_filter, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        spinner.setAdapter(adapter);
        // The stored value is position minus one, so the first item means -1. For example, a
        // stored 2 selects position 3. If setting the selection throws, the preference is reset to
        // -1.
        try {spinner.setSelection(app.getPrefInt("relationshipStatusSelect", -1) + 1); } catch (Exception e) {app.setPrefInt("relationshipStatusSelect", -1);}

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                Log.v(TAG, "relationshipStatusSelect:" + (position-1));
                // Shifting by one keeps -1 as the value for the first entry, which matches the
                // default read in refresh().
                app.setPrefInt("relationshipStatusSelect", position - 1);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        //Role selector
        spinner = filterDialog.findViewById(R.id.role_spinner);
        adapter = ArrayAdapter.createFromResource(getContext(), R.array.user_roles_filter, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        spinner.setAdapter(adapter);
        // Uses the same minus-one encoding as the relationship spinner.
        try {spinner.setSelection(app.getPrefInt("roleSelect", -1) + 1); } catch (Exception e) {app.setPrefInt("roleSelect", -1);}

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                Log.v(TAG, "roleSelect:" + (position-1));
                app.setPrefInt("roleSelect", position - 1);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        spinner = filterDialog.findViewById(R.id.sexpref_spinner);
        // Built from the arrays as they are at this moment; captions that arrive after the dialog
        // opens appear only the next time it is opened.
        adapter = new ArrayAdapter(getContext(), android.R.layout.simple_spinner_item, sexPrefCaptions);
        adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        spinner.setAdapter(adapter);
        // The preference holds a server id, not a position, so findPref maps it back to an index.
        spinner.setSelection(findPref(app.getPrefInt("sexPrefSelect", 0)));

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                Log.v(TAG, "sexPrefSelect:" + position);
                // Stores the id at this position, so position 0 stores -1.
                app.setPrefInt("sexPrefSelect", sexPrefIDs[position]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        // The two literals are equal, so this branch always runs and hides the role, gender,
        // sexual-preference and sexuality selectors along with their labels.
        if("leslie".equals("leslie")) {
            spinner = filterDialog.findViewById(R.id.role_spinner);
            spinner.setVisibility(View.GONE);
            filterDialog.findViewById(R.id.textView12).setVisibility(View.GONE);
            spinner = filterDialog.findViewById(R.id.genders_spinner);
            spinner.setVisibility(View.GONE);
            filterDialog.findViewById(R.id.txtGenderInfo).setVisibility(View.GONE);
            spinner = filterDialog.findViewById(R.id.sexpref_spinner);
            spinner.setVisibility(View.GONE);
            filterDialog.findViewById(R.id.textView10).setVisibility(View.GONE);
            spinner = filterDialog.findViewById(R.id.sexuality_spinner);
            spinner.setVisibility(View.GONE);
            filterDialog.findViewById(R.id.txtSexualityInfo).setVisibility(View.GONE);
        }else if("leslie".equals("casual")) {
            spinner = filterDialog.findViewById(R.id.role_spinner);
            spinner.setVisibility(View.GONE);
            filterDialog.findViewById(R.id.textView12).setVisibility(View.GONE);
        }
    }

    /**
     * Returns the last index whose id equals sexPrefId, or 0 when the id is 0, the array is null,
     * or no id matches. For example, with ids [-1, 5, 7] and sexPrefId 7 it returns 2.
     */
    private int findPref(int sexPrefId) {
        int index = 0;
        if(sexPrefId == 0) return 0;
        if(this.sexPrefIDs == null) return 0;
        for(int a = 0; a < this.sexPrefIDs.length; a++) {
            if(this.sexPrefIDs[a] == sexPrefId) index = a;
        }

        return index;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Tabs are shown again each time the fragment comes back to the foreground.
        showTabs();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void refresh() {
        super.refresh();
        if(currentPage == 0) endReached = false;
        if(endReached) return;
        showLoadingBar();
        // The request URL also serves as the preference key for the cached response read below.
        String uri = "https://api.service.example/search/user?page="+currentPage;
        if(firstLoad && currentPage == 0) {
            firstLoad = false;
            // On the very first load, a response cached under this URL fills the list right away;
            // the network result then replaces it.
            String cached = app.getPrefStr(uri);
            if(cached.length()>0) {
                try {
                    fillWith(new JSONObject(cached));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        JSONObject params = new JSONObject();
        try {
            params.put("lat", app.getPrefDouble("lat"));
            params.put("lng", app.getPrefDouble("lng"));
            // Photo-only and online-only are sent as fixed strings, whatever the stored checkbox
            // preferences hold.
            params.put("only_with_pic", "true");
            params.put("online_only", "false");
            params.put("approved_only", "" + app.getPrefBool("checkApprovedOnly", false));
            params.put("order", searchType);
            // This condition always holds, so gender 2 and sexuality 3 are always sent in place of
            // the stored spinner choices.
            if ("leslie".equals("leslie")) {
                params.put("gender", 2);
                params.put("sexuality", 3);
            }else{
                params.put("gender", app.getPrefInt("genderSelect", -1));
                params.put("sexuality", app.getPrefInt("sexualitySelect", -1));
            }
            // If the dialog never stored a radius, 800 is sent here, while the dialog itself shows
            // 400 as its default.
            params.put("radius", app.getPrefInt("searchRadius", 800));
            params.put("ageMin", app.getPrefInt("ageMin", 18));
            params.put("ageMax", app.getPrefInt("ageMax", 99));
            params.put("nickname_contains", app.getPrefStr("nicknameFilter"));
            // Each -1 default means no selection: it is the id of the "none" entry and the value
            // stored for the first entry of the relationship and role spinners.
            params.put("with_sex_pref", app.getPrefInt("sexPrefSelect", -1));
            params.put("with_relationship_status", app.getPrefInt("relationshipStatusSelect", -1));
            params.put("with_role", app.getPrefInt("roleSelect", -1));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Each callback ends the loading state and pull-to-refresh. Success passes the JSON to
        // fillWith; failure shows the activity's network error.
        HTTPHandler.instance(getWZActivity()).postCached(uri, params, new HTTPResponseHandler() {
                    @Override
                    public void onResponse(boolean success, JSONObject response) {
                        hideLoadingBar();
                        if (refresher != null) refresher.setRefreshing(false);
                        // Marked as loaded even on failure, so the attempt counts as finished.
                        loaded = true;
                        if (success) {
                            fillWith(response);
                        } else {
                            getWZActivity().showNetworkError();
                        }
                    }
                });
    }

    /**
     * Same reset as the dialog's done button, but it also clears loaded before reloading from page
     * 0.
     */
    public void refreshAfterFilter() {
        loaded = false;
        currentPage = 0;
        endReached = false;
        refresh();
    }

    /**
     * Expands the advanced section and sets an up arrow. The teaser's click listener is then
     * replaced so the next tap collapses it, and the two methods keep swapping the listener.
     */
    private void setCanCollapseStatus() {
        // Does nothing when no dialog has been created yet.
        if(filterDialog == null) return;
        ((ImageView)filterDialog.findViewById(R.id.btnToggleAdvancedFilter)).setImageResource(R.drawable.ic_keyboard_arrow_up_black_24dp);
        UIUtils.expand(filterDialog.findViewById(R.id.containerAdvancedFilter));

        filterDialog.findViewById(R.id.container_status_teaser).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UIUtils.collapse(filterDialog.findViewById(R.id.containerAdvancedFilter));
                setCanExpandStatus();
            }
        });
    }

    /**
     * Mirror of setCanCollapseStatus: collapses the section, shows a down arrow, and sets the next
     * tap on the teaser to expand it.
     */
    private void setCanExpandStatus() {
        if(filterDialog == null) return;
        ((ImageView)filterDialog.findViewById(R.id.btnToggleAdvancedFilter)).setImageResource(R.drawable.ic_keyboard_arrow_down_black_24dp);
        UIUtils.collapse(filterDialog.findViewById(R.id.containerAdvancedFilter));
        filterDialog.findViewById(R.id.container_status_teaser).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UIUtils.expand(filterDialog.findViewById(R.id.containerAdvancedFilter));
                setCanCollapseStatus();
            }
        });
    }
}
