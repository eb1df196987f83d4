/*
 * Builds the signed-in user's settings screen from the cached JSON in app.currentUser. It wires
 * buttons to the profile, notification, verification, additional-settings and admin screens; each
 * of those opens by replacing content_container and adding a back-stack entry. fillUserInfo runs
 * after the view is created and again on every resume, so the shown values follow the cache. When
 * the cache is empty, fillUserInfo first asks the app to refresh the user and calls itself again
 * on success. A new location is chosen with the place picker: onActivityResult writes the picked
 * coordinates into the cache, passes them to the activity and relabels the location button through
 * reverse geocoding.
 */
package com.beltador.wezoo2.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.beltador.wezoo2.ActivityMain;
import com.beltador.wezoo2.R;
import com.beltador.wezoo2.interfaces.BooleanCallback;
import com.beltador.wezoo2.interfaces.StringCallback;
import com.beltador.wezoo2.utils.LocationUtils;
import com.beltador.wezoo2.utils.UIUtils;
import com.beltador.wezoo2.webservice.Api;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlacePicker;

import org.json.JSONException;

public class FragmentSettings extends WZFragment  {

	public static final String TAG = "FragmentSettings";
	/**
	 * Request code passed to startActivityForResult; onActivityResult acts only on results that
	 * carry this same value.
	 */
	int PLACE_PICKER_REQUEST = 1992;
	private boolean firstStart = true;
    private View view;

	/**
	 * Empty override: the given Bundle is not handed to the Fragment superclass, and nothing in
	 * this class reads arguments.
	 */
	@Override
	public void setArguments(Bundle args){ }
	
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// The inflated root is kept in view because the click handlers and the geocoding callbacks
		// look up widgets through it, not through the parameter of onViewCreated.
		view = inflater.inflate(R.layout.fragment_settings, null);
		return view;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		fillUserInfo();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Filled again on every resume, so changes made on screens opened from here, such as a new
		// location, show up on return. Setting the listeners again just replaces the earlier ones.
		fillUserInfo();

		getWZActivity().trackScreen("Settings");
	}
	
	private void fillUserInfo(){

        // With no cached user nothing is drawn yet; the else branch fetches the user and re-enters
        // this method.
        if (app.currentUser != null) {
            // Any exception in this outer try, for instance a missing thumb or nickname key,
            // aborts every step after it, so later buttons stay without listeners. Put steps that
            // must always run before risky lookups or in their own try.
            try {

                UIUtils.imageCircular(getContext(),app.currentUser.getJSONObject("data").getString("thumb"),(ImageView) view.findViewById(R.id.imgProfilePicture));

				((TextView) view.findViewById(R.id.txtUserName)).setText(app.currentUser.getJSONObject("data").getString("nickname"));

                view.findViewById(R.id.btnMyProfile).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((ActivityMain)getWZActivity()).displayMyProfile();
                    }
                });
                view.findViewById(R.id.txtUserName).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((ActivityMain)getWZActivity()).displayMyProfile();
                    }
                });
                view.findViewById(R.id.imgProfilePicture).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((ActivityMain)getWZActivity()).displayMyProfile();
                    }
                });

                // The subscription container is only ever made visible here, and only when
                // getMyGender returns 0; for other values its layout visibility is left unchanged.
                if (app.getMyGender() == 0) {
                    view.findViewById(R.id.containerSubscription).setVisibility(View.VISIBLE);
                }

                view.findViewById(R.id.btnLogout).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        app.signOut(getWZActivity());
                    }
                });

                view.findViewById(R.id.btnChangeNotificationSettings).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FragmentSettingsNotifications fragmentSettingsNotifications = new FragmentSettingsNotifications();
                        fragmentSettingsNotifications.setArguments(new Bundle());
                        getWZActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_container, fragmentSettingsNotifications).addToBackStack("userSettingsNotifications").commit();
                    }
                });


                // Separate try, so a missing account_verified or subscription_type key skips just
                // these two blocks and not the listener setup that follows.
                try {
                    // The verify button is hidden once account_verified is above 0; a value of 0
                    // or below shows it.
                    if (app.currentUser != null && app.currentUser.getJSONObject("data").getInt("account_verified") > 0) {
                        view.findViewById(R.id.btnVerifyProfile).setVisibility(View.GONE);
                    } else {
                        view.findViewById(R.id.btnVerifyProfile).setVisibility(View.VISIBLE);
                    }
                    // Without a subscription_type key, the label and the chat hints keep whatever
                    // the layout set.
                    if (app.currentUser != null && app.currentUser.getJSONObject("data").has("subscription_type")) {
                        int subscriptionType = app.currentUser.getJSONObject("data").getInt("subscription_type");
                        String subscriptionText = UIUtils.getSubscriptionTypeStr(getWZActivity(), subscriptionType);
                        ((TextView) view.findViewById(R.id.txtSubscriptionType)).setText(subscriptionText);
                        // Any positive type hides the chat hint image and text, while 0 or a
                        // negative value shows them. The label text comes from UIUtils for every
                        // type.
                        if (subscriptionType > 0) {
                            view.findViewById(R.id.imgSubscriptionChats).setVisibility(View.GONE);
                            view.findViewById(R.id.txtSubscriptionChats).setVisibility(View.GONE);
                        } else {
                            view.findViewById(R.id.imgSubscriptionChats).setVisibility(View.VISIBLE);
                            view.findViewById(R.id.txtSubscriptionChats).setVisibility(View.VISIBLE);
                        }


                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                view.findViewById(R.id.btnVerifyProfile).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FragmentVerifyProfile fragmentVerifyProfile = new FragmentVerifyProfile();

                        getWZActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_container, fragmentVerifyProfile).addToBackStack("verifyProfile").commit();
                    }
                });


                view.findViewById(R.id.btnAdditionalSettings).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FragmentProfileDetailsAdditional fragmentProfileDetailsAdditional = new FragmentProfileDetailsAdditional();
                        getWZActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_container, fragmentProfileDetailsAdditional).addToBackStack("additionalSettings").commit();
                    }
                });

                // Longitude is passed before latitude, the same order used in onActivityResult.
                // The callback may arrive off the main thread, so the label is set inside
                // runOnUiThread.
                LocationUtils.reverseGeoCode(app.currentUser.getJSONObject("data").getDouble("lng"), app.currentUser.getJSONObject("data").getDouble("lat"), getContext(), new StringCallback() {
                    @Override
                    public void result(final String result) {
                        getWZActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Catches failures when the result arrives after the fragment has
                                // left its activity, where getString can throw.
                                try {
                                    ((TextView)view.findViewById(R.id.btnChangeMyLocation)).setText(FragmentSettings.this.getString(R.string.my_location) + " " +result);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        });
                    }
                });

                view.findViewById(R.id.btnChangeMyLocation).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        PlacePicker.IntentBuilder builder = new PlacePicker.IntentBuilder();
                        try {
                            // Started through the fragment rather than the activity, so the result
                            // is delivered to this fragment's onActivityResult.
                            FragmentSettings.this.startActivityForResult(builder.build(getWZActivity()), PLACE_PICKER_REQUEST);
                        } catch (GooglePlayServicesRepairableException e) {
                            e.printStackTrace();
                        } catch (GooglePlayServicesNotAvailableException e) {
                            e.printStackTrace();
                        }
                    }
                });


                // Bottom tabs are hidden while this screen shows; they are shown again after a
                // location update in onActivityResult.
                hideTabs();


                if (firstStart) {
                    firstStart = false;

                }
                // Admin options become visible only when Api.ADMIN_MODE is set; the two admin
                // buttons below get listeners either way.
                if (Api.ADMIN_MODE) {
                    view.findViewById(R.id.adminOptions).setVisibility(View.VISIBLE);
                }

                view.findViewById(R.id.btnAdminProfiles).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FragmentAdminProfileVerification fragmentAdminProfileVerification = new FragmentAdminProfileVerification();
                        getWZActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_container, fragmentAdminProfileVerification).addToBackStack("adminVerifyProfiles").commit();
                    }
                });
                view.findViewById(R.id.btnAdminPhotos).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FragmentAdminPhotoVerification fragmentAdminPhotoVerification = new FragmentAdminPhotoVerification();
                        getWZActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_container, fragmentAdminPhotoVerification).addToBackStack("adminVerifyPhotos").commit();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // On success the cache is filled and fillUserInfo repeats with a non-null user. On
            // failure the activity shows its network error and nothing is filled.
            app.refreshUserInfo(new BooleanCallback() {
                @Override
                public void result(boolean success) {
                    if (success) {
                        fillUserInfo();
                    } else {
                        getWZActivity().showNetworkError();
                    }
                }
            });
        }

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{

		super.onActivityResult(requestCode, resultCode, data);

		// Other request codes and cancelled pickers fall through with no change.
		if (requestCode == PLACE_PICKER_REQUEST) {
			if (resultCode == Activity.RESULT_OK) {



				final Place place = PlacePicker.getPlace(getWZActivity(), data);


                //set new location coordinates
                try {
                    // The cache is updated first, so a later fillUserInfo, for example on resume,
                    // reverse-geocodes the new point rather than the old one.
                    app.currentUser.getJSONObject("data").put("lng", place.getLatLng().longitude);
                    app.currentUser.getJSONObject("data").put("lat", place.getLatLng().latitude);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                //update location
                getWZActivity().updateLocation(place.getLatLng().longitude, place.getLatLng().latitude);

                // Reverse geocoding the picked point relabels the location button; the snackbar
                // and the tab restore wait until the answer arrives.
                LocationUtils.reverseGeoCode(place.getLatLng().longitude, place.getLatLng().latitude, getContext(), new StringCallback() {
                    @Override
                    public void result(final String result) {
                        getWZActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // If the fragment was detached while geocoding ran, getString and
                                // the view lookup are skipped entirely.
                                if (!isAdded()) return;

                                UIUtils.snack(getWZActivity(),getString(R.string.location_updated));

                                ((TextView)view.findViewById(R.id.btnChangeMyLocation)).setText(FragmentSettings.this.getString(R.string.my_location) + " " + result);

                                showTabs();
                            }
                        });
                    }
                });



			}
		}
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}
