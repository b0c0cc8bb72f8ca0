package com.rensabex.roadnumbers;

import android.location.Location;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.tasks.Task;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Arrays;

/**
 * Plays Play Services' location feed (robolectric.properties names it): keeps the callback that
 * the app hands to requestLocationUpdates, so that a test can deliver fixes to it.
 */
@Implements(FusedLocationProviderClient.class)
public class HostLocationClient {

    static LocationCallback callback;

    @Implementation
    protected Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback,
                                                Looper looper) {
        HostLocationClient.callback = callback;
        return null;
    }

    @Implementation
    protected Task<Void> removeLocationUpdates(LocationCallback callback) {
        if (HostLocationClient.callback == callback) {
            HostLocationClient.callback = null;
        }
        return null;
    }

    static void deliver(Location... fixes) {
        callback.onLocationResult(LocationResult.create(Arrays.asList(fixes)));
    }
}
