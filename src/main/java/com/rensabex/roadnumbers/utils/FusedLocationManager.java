package com.rensabex.roadnumbers.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.util.Pair;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.rensabex.roadnumbers.MainActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Custom Singleton Fused Location Manager (FLM) utility class.
 * The request for location updates is set up so it updates every 0.5 seconds with a good accuracy. The updated
 * locations are sent through a LocationDataListener interfaces to all interested listeners.
 * A list allows multiple listeners.
 */
public class FusedLocationManager {

    private static final long UPDATE_INTERVAL = 500;  /* 0.5 sec */
    private static final long FASTEST_INTERVAL = 500; /* 0.5 sec */
    private FusedLocationProviderClient mFusedLocationClient;
    /**
     * Each listener is paired with a class-name key, with at most one entry per key.
     */
    List<Pair<LocationDataListener, String>> listenerList = new ArrayList<>();
    /**
     * Request code for the permission prompt. The activity's permission result handler has to
     * compare against this value.
     */
    public static final int FINE_LOCATION_PERMISSION_ID = 1986;

    private FusedLocationManager() {
    }

    private static class Loader { // thread-safe lazy loading of singleton
        static volatile FusedLocationManager INSTANCE = new FusedLocationManager();
    }

    public static FusedLocationManager getSharedInstance() {
        return Loader.INSTANCE;
    }

    /**
     * Method that starts looking for location updates. Location request is passed into it with
     * an interval and priority that will give us the best accuracy. After the request has been
     * set up, Fused Location Provider Client object is created and location updates are requested.
     *
     * @param context - Activity or BackgroundService context.
     */
    public void startLocationUpdates(Context context) {
        // Interval and fastest interval are both 500 ms, so updates arrive no more often than
        // twice a second.
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(UPDATE_INTERVAL);
        locationRequest.setFastestInterval(FASTEST_INTERVAL);
        // A new client replaces the old one on every call. stopLocationUpdates removes updates
        // only from the most recent client.
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
        // Without permission, no updates are requested, so this must be called again once
        // permission is granted. The context must be a MainActivity here or the cast fails.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions((MainActivity) context, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, FINE_LOCATION_PERMISSION_ID);
            return;
        }
        // A null Looper delivers callbacks on the calling thread's Looper, so this must be called
        // from a thread that has one.
        mFusedLocationClient.requestLocationUpdates(locationRequest, mLocationCallback,
                null /*Looper*/);
    }


    /**
     * Stop updating the location by removing the location request. When updates are removed,
     * all listeners are cleared.
     */
    public void stopLocationUpdates() {
        // Must follow startLocationUpdates, because the client is null before that. All listeners
        // are cleared, so each must register again after a restart.
        Log.d("com.roadnumbers", "Stopping location updates.");
        mFusedLocationClient.removeLocationUpdates(mLocationCallback);
        listenerList.clear();
    }


    /**
     * Call to register the new location updates listener. If there's already a listener related to a certain
     * activity or service, it will be removed from the list. Only 1 listener is set per Activity and per Service.
     * @param listener - LocationDataListener that will be notified when new location is available.
     * @param listeningClass - Simple class name of the Activity or Service that is calling this method.
     */
    public void setListener(LocationDataListener listener, String listeningClass) {
        Log.d("com.roadnumbers", listeningClass + " location updates listener registered.");
        // The list holds at most one entry per name, so this loop removes at most one.
        for (int i = 0; i < listenerList.size(); i++) {
            if (listenerList.get(i).second.equals(listeningClass))
                listenerList.remove(i);
        }
        listenerList.add(new Pair<>(listener, listeningClass));
    }


    /**
     * Method that goes through the list of LocationDataListeners and notifies each of them. Result
     * depends what the listener is doing when calling on new data.
     * @param location - Location from the location location result
     */
    private void sendLocationUpdates(Location location) {
        for (int i = 0; i < listenerList.size(); i++) {
            // Listeners are called in registration order. A re-registered listener moves to the
            // end.
            listenerList.get(i).first.onNewLocationData(location);
        }
    }


    /**
     * Listeners objects need to implement this interface to receive messages when new location
     * update is available.
     */
    public interface LocationDataListener {
        void onNewLocationData(Location location);
    }


    /**
     * Location callback object that is a callback for location result. Extract the location from the
     * result and send it through the listeners. Location has to not be null.
     */
    private LocationCallback mLocationCallback = new LocationCallback() {

        @Override
        public void onLocationResult(LocationResult locationResult) {
            if (locationResult == null) {
                return;
            }
            // One result can carry several batched locations, ordered oldest to newest, and each
            // is forwarded in turn.
            for (Location location : locationResult.getLocations()) {
                if (location != null) {
                    sendLocationUpdates(location);
                }
            }
        }

    };
}
