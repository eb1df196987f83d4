/*
 * Lets a registering member give a position in one of two ways. The first is the newest last-known
 * fix among the enabled providers. The second is a place chosen in the Play services place picker.
 * Title, description and LocationCallback come from the arguments read in onCreate, so they must
 * be set before the fragment is created. A missing permission is asked for first, and a grant
 * leads back into the same lookup.
 */
package com.beltador.wezoo2.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beltador.wezoo2.R;
import com.beltador.wezoo2.interfaces.LocationCallback;
import com.beltador.wezoo2.utils.UIUtils;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlacePicker;

/**
 * Registration step: the device's position or a picked place. The callback gets the longitude
 * first and the latitude second, the order RegisterAccountTypeActivity stores them in.
 */
public class FragmentRegistrationLocation extends WZFragment {
    /**
     * These request codes tell this fragment's picker result and permission answer apart.
     */
    private static final int PLACE_PICKER_REQUEST = 1993;
    private static final int REQUEST_LOCATION = 1994;
    private LocationCallback callback;
    private int titleRes;
    private int descRes;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Put in as Serializable; a missing key leaves callback null.
        callback = (LocationCallback) getArguments().getSerializable(FRAGMENT_CALLBACK);
        titleRes = getArguments().getInt(FRAGMENT_TITLE_RES_ID);
        descRes = getArguments().getInt(FRAGMENT_DESC_RES_ID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_reg_location, container, false);
        ((TextView) view.findViewById(R.id.title)).setText(titleRes);
        ((TextView) view.findViewById(R.id.descriptionReg)).setText(descRes);
        view.findViewById(R.id.btnUseMyLocation).setOnClickListener(v -> useDeviceLocation());
        view.findViewById(R.id.btnPickPlace).setOnClickListener(v -> {
            try {
                // The picked place comes back in onActivityResult under PLACE_PICKER_REQUEST.
                startActivityForResult(new PlacePicker.IntentBuilder().build(getWZActivity()), PLACE_PICKER_REQUEST);
            } catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e) {
                // Without usable Play services the picker doesn't open, and the error is only
                // logged.
                e.printStackTrace();
            }
        });
        return view;
    }

    private void useDeviceLocation() {
        // Only the fine permission is checked, but both are requested. The answer arrives in
        // onRequestPermissionsResult, which calls this method again.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION);
            return;
        }
        LocationManager manager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        Location location = null;
        // Compares only cached fixes of providers that are enabled now; no new fix is requested.
        // The newest wins: a GPS fix from 10 minutes ago loses to a network fix from 1 minute ago.
        for (String provider : manager.getProviders(true)) {
            Location last = manager.getLastKnownLocation(provider);
            if (last != null && (location == null || last.getTime() > location.getTime())) location = last;
        }
        if (location == null) {
            // No enabled provider has a cached fix, so the member is told and the callback isn't
            // called.
            UIUtils.snack(getWZActivity(), getString(R.string.location_unavailable));
        } else {
            callback.result(location.getLongitude(), location.getLatitude());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the first result, the fine permission, is looked at; a refusal does nothing.
        if (requestCode == REQUEST_LOCATION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            useDeviceLocation();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Leaving the picker without a choice gives another result code and is ignored.
        if (requestCode == PLACE_PICKER_REQUEST && resultCode == Activity.RESULT_OK) {
            Place place = PlacePicker.getPlace(getContext(), data);
            // The same longitude-first order as the device path.
            if (place.isDataValid()) callback.result(place.getLatLng().longitude, place.getLatLng().latitude);
        }
    }
}
