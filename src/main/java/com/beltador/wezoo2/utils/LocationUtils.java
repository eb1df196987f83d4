/*
 * Finds the device position and turns coordinates into a place name. checkLocation registers a
 * listener on the best provider and also reports the cached fix, passing each longitude and
 * latitude pair to the activity. The manager and listener are kept in static fields so that
 * stopUpdating can unregister later. Both reverseGeoCode overloads take the first non-null of
 * locality, feature name, admin area or country from the first geocoder match, one on the caller's
 * thread and one on an AsyncTask with a callback.
 */
package com.beltador.wezoo2.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.beltador.wezoo2.WZActivity;
import com.beltador.wezoo2.interfaces.StringCallback;

import java.util.List;
import java.util.Locale;

public class LocationUtils {

    private static final String TAG = "LocationUtils";
    /**
     * These fields are shared by checkLocation and stopUpdating, and each checkLocation call
     * overwrites both, so stopUpdating removes only the most recently registered listener.
     */
    private static LocationManager locationManager;
    private static LocationListener locationListener;


    public static void checkLocation(final WZActivity activity) {
        locationManager = (LocationManager) activity.getSystemService(activity.LOCATION_SERVICE);
        // Default Criteria sets no requirements, and with enabledOnly false the chosen provider
        // may be one that is currently switched off.
        final String provider = locationManager.getBestProvider(new Criteria(), false);
        locationListener = new LocationListener(){
            @Override
            public void onLocationChanged(Location location) {
                 if (location !=null) {
                     Log.v(TAG, "LOCATION FOUND:"+location.toString());
                     // Longitude is passed before latitude, matching updateLocation's argument
                     // order.
                     activity.updateLocation(location.getLongitude(), location.getLatitude());
                } else {
                     Log.v(TAG, "LOCATION NOT FOUND");
                }
            }
            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {

            }
            @Override
            public void onProviderEnabled(String provider) {

            }
            @Override
            public void onProviderDisabled(String provider) {

            }
        };

        // Both fine and coarse location permissions are required
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Without both permissions nothing is registered and the cached fix is never read, so
            // the activity gets no location from this call.
            return;
        } else {
            // Registers with a minimum interval of 10000 ms and a minimum distance of 1000 m
            // between updates.
            locationManager.requestLocationUpdates(provider, 10000, 1000, locationListener);
        }

        // The cached fix is read and reported after registering; it may be old, or null if the
        // provider has none yet.
        Location location = locationManager.getLastKnownLocation(provider);
        if (location != null) {
            Log.v(TAG, "LOCATION PROVIDER FOUND:"+provider);
            Log.v(TAG, "LOCATION FOUND:"+location.toString());
            activity.updateLocation(location.getLongitude(), location.getLatitude());
        } else {
            Log.v(TAG, "LOCATION NOT FOUND");
        }

    }

    /**
     * Does nothing before checkLocation has stored a manager and listener.
     */
    public static void stopUpdating() {
        if (locationManager != null && locationListener != null) {
            locationManager.removeUpdates(locationListener);
        }
    }

    /**
     * Runs the blocking geocoder lookup on the caller's thread. It returns an empty string when
     * nothing matches, when the match has none of the four fields, or when the lookup throws.
     */
    public static String reverseGeoCode(Location location, Context context) {
        try {
            String placeName = "";
            try {
                Log.v("LocationFragment", "starting reverse geocoding...");
                Geocoder geocoder = new Geocoder(context, Locale.getDefault());
                // Asks for at most one result, and the geocoder takes latitude first.
                List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                if (addresses != null && addresses.size() > 0) {
                    Address addr = addresses.get(0);
                    // For example, an address with no locality but a feature name yields the
                    // feature name; admin area and then country are tried only after both are
                    // null.
                    if (addr.getLocality() != null) {
                        placeName = addr.getLocality();
                    } else if (addr.getFeatureName() != null) {
                        placeName = addr.getFeatureName();
                    } else if (addr.getAdminArea() != null) {
                        placeName = addr.getAdminArea();
                    } else if (addr.getCountryName() != null) {
                        placeName = addr.getCountryName();
                    }
                } else {
                    Log.v("BaseFragmentActivity", "No address found.");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return placeName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
    /**
     * Takes longitude first and swaps the pair for the geocoder. The callback runs inside
     * doInBackground on the worker thread and gets an empty string on any failure, so callers that
     * update views must switch threads themselves.
     */
    public static void reverseGeoCode(final double lng, final double lat, final Context ctx, final StringCallback callback) {
        new AsyncTask(){

            @Override
            protected Object doInBackground(Object[] objects) {
                String placeName = "";
                try {
                    Log.v("LocationFragment", "starting reverse geocoding 2...");
                    Geocoder geocoder = new Geocoder(ctx, Locale.getDefault());
                    List<Address> addresses = geocoder.getFromLocation(lat, lng, 1);
                    if (addresses != null && addresses.size() > 0) {
                        Address addr = addresses.get(0);
                        if (addr.getLocality() != null) {
                            placeName = addr.getLocality();
                        } else if (addr.getFeatureName() != null) {
                            placeName = addr.getFeatureName();
                        } else if (addr.getAdminArea() != null) {
                            placeName = addr.getAdminArea();
                        } else if (addr.getCountryName() != null) {
                            placeName = addr.getCountryName();
                        }
                    } else {
                        Log.v("BaseFragmentActivity", "No address found.");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                callback.result(placeName);
                return null;
            }
        }.execute();


    }
    /**
     * Bounds are inclusive: (180, -90) is valid, while (180.5, 0) fails on longitude.
     */
    public static boolean isValidLatLng(double lng, double lat) {
        if (lng < -180 || lng > 180) return false;
        if (lat < -90 || lat > 90) return false;
        return true;
    }
}
