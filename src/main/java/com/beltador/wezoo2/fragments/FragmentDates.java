/*
 * Shows a paged list of dates and a collapsible form for posting a new one. onCreateView inflates
 * the layout once and keeps it. onViewCreated wires the form and, on first use, builds the list
 * and calls refresh, which fetches one page per call and hands it to fillWith. The form keeps its
 * state in fields and view tags: the date picker writes a label and an SQL-style tag to the date
 * field, and the place picker sets place and selectedPlaceName. postDate reads that state, clears
 * it on success and reloads page 0. The inherited currentPage and endReached are shared by
 * refresh, fillWith and the endless scroll listener.
 */
package com.beltador.wezoo2.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.beltador.wezoo2.R;
import com.beltador.wezoo2.adapter.DatesAdapter;
import com.beltador.wezoo2.interfaces.StringCallback;
import com.beltador.wezoo2.listener.EndlessRecyclerViewScrollListener;
import com.beltador.wezoo2.listener.ShyButtonBarScrollListener;
import com.beltador.wezoo2.utils.LocationUtils;
import com.beltador.wezoo2.utils.UIUtils;
import com.beltador.wezoo2.webservice.HTTPHandler;
import com.beltador.wezoo2.webservice.HTTPResponseHandler;
import com.beltador.wezoo2.widget.RecyclerViewEx;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlacePicker;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentDates extends WZFragment {
    public static final String TAG = "FragmentDates";
    public DatesAdapter datesAdapter;
    /**
     * Set from the place picker's result and cleared after a successful post; postDate sends
     * coordinates only when this is non-null with valid data and a name is set.
     */
    Place place = null;
    private View postStatusUpdateView;
    private EditText txtPostStatusUpdate;
    private EndlessRecyclerViewScrollListener scrollListener;
    private FloatingActionButton fabAdd;
    private FloatingActionButton fabAddLocation;
    /**
     * When non-null, a post with a description shorter than two characters is still allowed
     * through the post button's check.
     */
    private String postImage;
    /**
     * Set by refresh; once true, onViewCreated skips building the list again, so a reused view
     * keeps its adapter and listeners.
     */
    private boolean loaded = false;
    private View view;
    private String feedType;
    /**
     * Request code passed to startActivityForResult and matched in onActivityResult to recognise
     * the place picker's answer.
     */
    int PLACE_PICKER_REQUEST = 1991;
    private String selectedPlaceName;
    /**
     * Lets refresh show the cached page-0 response once, before the network answer arrives.
     */
    private boolean firstLoad = true;

    @Override
    public void setArguments(Bundle bundle) {
        super.setArguments(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Returning the kept view on later calls preserves the list and the form's content across
        // view recreation.
        if (view != null)
            return view;

        this.view = inflater.inflate(R.layout.fragment_dates, null);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        showTabs();
    }

    /**
     * Opens the editor with focus, keyboard and an up arrow, then rebinds the teaser so its next
     * tap collapses; together with setCanExpandStatus this swaps the teaser's listener so each tap
     * toggles.
     */
    private void setCanCollapseStatus() {
        txtPostStatusUpdate.requestFocus();
        UIUtils.showKeyboard(getContext(), txtPostStatusUpdate);
        ((ImageView) postStatusUpdateView.findViewById(R.id.btnCreateStatus)).setImageResource(R.drawable.ic_keyboard_arrow_up_black_24dp);
        UIUtils.expand(postStatusUpdateView.findViewById(R.id.container_status_editor));
        postStatusUpdateView.findViewById(R.id.container_status_teaser).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UIUtils.collapse(postStatusUpdateView.findViewById(R.id.container_status_editor));
                setCanExpandStatus();
            }
        });
    }

    /**
     * Counterpart of setCanCollapseStatus: hides the keyboard, shows a down arrow, collapses the
     * editor and rebinds the teaser so its next tap expands.
     */
    private void setCanExpandStatus() {
        UIUtils.hideKeyboard(txtPostStatusUpdate, getWZActivity());
        ((ImageView) postStatusUpdateView.findViewById(R.id.btnCreateStatus)).setImageResource(R.drawable.ic_keyboard_arrow_down_black_24dp);
        UIUtils.collapse(postStatusUpdateView.findViewById(R.id.container_status_editor));
        postStatusUpdateView.findViewById(R.id.container_status_teaser).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UIUtils.expand(postStatusUpdateView.findViewById(R.id.container_status_editor));
                setCanCollapseStatus();
                UIUtils.hideKeyboard(postStatusUpdateView.findViewById(R.id.txtStatusUpdate), getWZActivity());
            }
        });
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        postStatusUpdateView = view.findViewById(R.id.container_post_status_update);

        // Looked up in the activity, not in this fragment's view, so the button belongs to the
        // host layout.
        fabAdd = getWZActivity().findViewById(R.id.fabAddDate);
        fabAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setCanCollapseStatus();
            }
        });

        fabAddLocation = postStatusUpdateView.findViewById(R.id.fabAddLocation);

        View.OnClickListener onPickLocationClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PlacePicker.IntentBuilder builder = new PlacePicker.IntentBuilder();
                // If Play Services is missing or needs repair, the exception is only printed and
                // no picker opens.
                try {
                    startActivityForResult(builder.build(getWZActivity()), PLACE_PICKER_REQUEST);
                } catch (GooglePlayServicesRepairableException e) {
                    e.printStackTrace();
                } catch (GooglePlayServicesNotAvailableException e) {
                    e.printStackTrace();
                }
            }
        };
        postStatusUpdateView.findViewById(R.id.dateLocation).setOnClickListener(onPickLocationClick);
        fabAddLocation.setOnClickListener(onPickLocationClick);

        txtPostStatusUpdate = postStatusUpdateView.findViewById(R.id.txtStatusUpdate);
        UIUtils.hideKeyboard(txtPostStatusUpdate, getWZActivity());

        postStatusUpdateView.findViewById(R.id.btnPostDate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A description must have at least two characters unless an image is set; for
                // example "a" with no image is rejected with a snackbar.
                if (txtPostStatusUpdate.getText().toString().length() < 2 && postImage == null) {
                    UIUtils.snack(getWZActivity(), getString(R.string.status_too_short));
                    return;
                }
                try {
                    postDate();
                } catch (JSONException e) {
                    e.printStackTrace();
                    UIUtils.snack(getWZActivity(), FragmentDates.this.getString(R.string.network_error));
                }
            }
        });

        View.OnClickListener onCalendarClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker gets the date field so it can write the chosen date's label and tag
                // straight into it.
                DialogFragment picker = new DatePicker((TextView) postStatusUpdateView.findViewById(R.id.dateDate));
                picker.show(getFragmentManager(), getString(R.string.select_date_date));
            }
        };
        postStatusUpdateView.findViewById(R.id.dateDate).setOnClickListener(onCalendarClick);
        postStatusUpdateView.findViewById(R.id.fabAddDate).setOnClickListener(onCalendarClick);


        // The form starts collapsed and bound so that the teaser expands it.
        setCanExpandStatus();

        if (!loaded) {
            initList();
            refresh();
        }

        // Forwards to the teaser's current listener, so this button toggles the editor the same
        // way.
        view.findViewById(R.id.btnCreateDate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                postStatusUpdateView.findViewById(R.id.container_status_teaser).performClick();
            }
        });

        view.findViewById(R.id.btnRefresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Going back to page 0 and clearing the end flag lets a list that has reached its
                // last page load again.
                endReached = false;
                currentPage = 0;
                refresh();
            }
        });


    }

    private void postDate() throws JSONException {
        JSONObject postParam = new JSONObject();
        // Sends the SQL-style tag the date picker stored, or an empty string when no date was
        // chosen.
        postParam.put("happening", postStatusUpdateView.findViewById(R.id.dateDate).getTag() != null ? postStatusUpdateView.findViewById(R.id.dateDate).getTag().toString() : "" );
        // An empty selectedPlaceName still passes this check, so a place without a usable name or
        // address is sent with an empty name.
        if(selectedPlaceName != null && place != null && place.isDataValid()) {

            postParam.put("date_location_name", selectedPlaceName);
            postParam.put("date_lat", Double.toString(place.getLatLng().latitude));
            postParam.put("date_lng", Double.toString(place.getLatLng().longitude));
        }


        postParam.put("description", txtPostStatusUpdate.getText().toString());

        HTTPHandler.instance(getContext()).post("https://api.app.example/date", postParam, new HTTPResponseHandler() {
            @Override
            public void onResponse(boolean success, JSONObject response) {
                if (!success) {
                    // The response can arrive after the fragment is detached; getString needs it
                    // attached, so the snackbar is shown only when it is.
                    if (isAdded()) {
                        UIUtils.snack(getWZActivity(), getString(R.string.network_error));
                    }
                    return;
                }

                // On success the form returns to its empty state: text, place, name, date tag and
                // both labels are reset before the editor collapses.
                txtPostStatusUpdate.setText("");
                selectedPlaceName = null;
                place = null;

                postStatusUpdateView.findViewById(R.id.dateDate).setTag(null);
                ((TextView) postStatusUpdateView.findViewById(R.id.dateDate)).setText(R.string.fixed_date);
                ((TextView) postStatusUpdateView.findViewById(R.id.dateLocation)).setText(R.string.fixed_location);
                ((TextView) postStatusUpdateView.findViewById(R.id.dateLocation)).setTag(null);
                setCanExpandStatus();
                if (isAdded()) UIUtils.snack(getWZActivity(), getString(R.string.date_posted));

                // Back to the first page, where the new date is.
                currentPage = 0;
                refresh();
            }
        });
    }

    /**
     * addItems reports whether the last page was reached, and that result goes into endReached so
     * later refresh calls stop requesting. On page 0 the scroll listener's own page count is reset
     * to match. A response without a "data" array is only printed and leaves endReached unchanged.
     */
    public void fillWith(JSONObject response) {
        try {
            endReached = datesAdapter.addItems(response.getJSONArray("data"), currentPage);
            if (currentPage == 0) scrollListener.resetState();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // The isAdded check keeps a result that arrives while detached from touching the activity
        // or resources.
        if (requestCode == PLACE_PICKER_REQUEST && isAdded()) {
            if (resultCode == Activity.RESULT_OK) {
                // Starting from an empty name lets the callback tell whether the picker's name was
                // usable.
                selectedPlaceName = "";
                place = PlacePicker.getPlace(getWZActivity(), intent);
                if (UIUtils.validLocationName(place.getName())) {
                    selectedPlaceName = place.getName().toString();
                }
                // The address lookup reports back through a callback; its result is applied on the
                // UI thread because it updates the location field.
                LocationUtils.reverseGeoCode(place.getLatLng().longitude, place.getLatLng().latitude, getContext(), new StringCallback() {
                    @Override
                    public void result(final String address) {

                        getWZActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // With no usable name, the address is used alone. Otherwise a
                                // found, differing address is appended, for example "Cafe" and
                                // "Main St 1" become "Cafe, Main St 1".
                                if (selectedPlaceName.isEmpty()) {
                                    selectedPlaceName = address;
                                } else if (address != null && !address.isEmpty() && !address.equals(selectedPlaceName)) {
                                    selectedPlaceName = selectedPlaceName + ", " + address;
                                }
                                // Both tag and text carry the final name for the location field.
                                postStatusUpdateView.findViewById(R.id.dateLocation).setTag(selectedPlaceName);
                                ((TextView) postStatusUpdateView.findViewById(R.id.dateLocation)).setText(selectedPlaceName);
                            }
                        });


                    }
                });


            }
        }
    }

    public void initList() {
        RecyclerViewEx rv = view.findViewById(R.id.feedList);
        LinearLayoutManager lm = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        rv.setLayoutManager(lm);
        // setOnScrollListener replaces any single listener, while the later addOnScrollListener
        // calls add more, so the bar hides along with fabAdd and with the status button while
        // scrolling.
        rv.setOnScrollListener(new ShyButtonBarScrollListener(getContext(), bottomBar, fabAdd));


        datesAdapter = new DatesAdapter(getContext(), getWZActivity());
        datesAdapter.app = app;
        rv.setEmptyView(view.findViewById(R.id.container_no_dates));
        rv.setAdapter(datesAdapter);
        rv.addOnScrollListener(new ShyButtonBarScrollListener(getContext(), bottomBar, (FloatingActionButton) getWZActivity().findViewById(R.id.fabAddStatus)));


        // The listener reports the page it wants next; storing it in currentPage makes refresh
        // fetch that page, and fillWith resets the listener when page 0 comes back.
        scrollListener = new EndlessRecyclerViewScrollListener(lm) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                // Triggered only when new data needs to be appended to the list
                currentPage = page;
                refresh();
            }
        };
        // Adds the scroll listener to RecyclerView
        rv.addOnScrollListener(scrollListener);

    }


    public static class DatePicker extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {
        /**
         * Null when the system rebuilds the dialog through the no-argument constructor; onDateSet
         * then finds the field itself.
         */
        private TextView target = null;

        public DatePicker() {
        }

        @SuppressLint("ValidFragment")
        public DatePicker(TextView target) {
            this.target = target;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current date as the default date in the picker
            Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        @Override
        public void onDateSet(android.widget.DatePicker view, int year, int month, int day) {
            // Midnight at the start of the chosen day in the default time zone; month is
            // zero-based, as DatePickerDialog reports it.
            Calendar cal = new GregorianCalendar(year, month, day);

            // Rejects a day whose midnight is more than 24 hours before now. At 10:00 today,
            // today's midnight is 10 hours back and passes, while yesterday's is 34 hours back and
            // is refused, so only today and later days pass.
            if (cal.getTime().getTime() < System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1)) {
                UIUtils.snack(getActivity(), getString(R.string.date_in_past));
                return;
            }
            // A picker the system rebuilt has no target; the date form's own field is it.
            if (target == null) target = (TextView) getActivity().findViewById(R.id.dateDate);

            // The label is for display; the tag is what postDate sends as "happening".
            target.setText(UIUtils.formatDate(cal.getTime()));
            target.setTag(UIUtils.formatDateForSQL(cal.getTime()));
        }
    }


    @Override
    public void refresh() {
        super.refresh();

        showLoadingBar();
        setCanExpandStatus();
        loaded = true;

        // A request for page 0 always fetches, even after the last page was reached.
        if (currentPage == 0) {
            endReached = false;
        }

        // Past the last page no request is made; only the loading indicators are stopped.
        if (endReached) {
            hideLoadingBar();
            if (refresher != null) refresher.setRefreshing(false);
            return;
        }

        int gender = app.getPreferredGender();
        // The URL carries the page and the preferred gender, and also serves as the preferences
        // key of the cached copy.
        String url = "https://api.app.example/dates?page=" + currentPage + "&gender=" + gender;

        // Only on the first load of page 0 is the stored copy under this URL shown, so the list
        // fills before the network answers; an empty stored string means nothing is shown.
        if (firstLoad && currentPage == 0) {
            firstLoad = false;
            String cached = app.getPrefStr(url);
            if (cached.length() > 0) {
                try {
                    fillWith(new JSONObject(cached));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // On success the page is added; on failure a network error appears if attached. Either way
        // both loading indicators stop.
        HTTPHandler.instance(app).getCached(url, new HTTPResponseHandler() {
            @Override
            public void onResponse(boolean success, JSONObject response) {

                if (success) {
                    fillWith(response);
                } else {
                    if (isAdded()) {
                        getWZActivity().showNetworkError();
                    }
                }
                hideLoadingBar();
                if (refresher != null) {
                    refresher.setRefreshing(false);
                }
                if (isAdded()) {
                    UIUtils.hideKeyboard(txtPostStatusUpdate, getWZActivity());
                }
            }
        });
    }
}
