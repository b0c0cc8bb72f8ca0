package com.rensabex.roadnumbers;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the geocoder (robolectric.properties names it): every Geocoder the app makes answers with
 * the addresses a test sets.
 */
@Implements(Geocoder.class)
public class HostGeocoder {

    static List<Address> addresses = new ArrayList<>();

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        return addresses;
    }
}
