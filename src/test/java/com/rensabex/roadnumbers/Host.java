package com.rensabex.roadnumbers;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.media.SoundPool;
import android.os.Looper;
import android.support.design.widget.Snackbar;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rensabex.roadnumbers.sound.SoundManager;
import com.rensabex.roadnumbers.utils.SampleSQLiteDBHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Collections;
import java.util.Locale;

/**
 * Plays the phone's part for the tests: permission answers, the IMEI, location fixes and the
 * geocoder's answers, and starts the app through its launcher intent.
 */
class Host {

    static final String IMEI = "356938035643809";

    static ActivityController<MainActivity> controller;

    static MainActivity start(String... grantedPermissions) {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(grantedPermissions);
        shadowOf((TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE))
                .setDeviceId(IMEI);
        // The reverse geocoding task runs at once, its result reaching the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        HostGeocoder.addresses = Collections.emptyList();
        HostLocationClient.callback = null;
        // Each test is a new run of the app, with a new Application: the database helper and the
        // snackbar queue, singletons that outlive one test, are made anew for it.
        ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(Host.class.getClassLoader(),
                "android.support.design.widget.SnackbarManager"), "snackbarManager", null);
        ReflectionHelpers.setStaticField(SampleSQLiteDBHelper.class.getDeclaredClasses()[0],
                "INSTANCE", ReflectionHelpers.callConstructor(SampleSQLiteDBHelper.class));
        Intent launcher = application.getPackageManager()
                .getLaunchIntentForPackage(application.getPackageName());
        // The auto panel's flip animation repeats for ever: frames run only as idle moves the clock.
        ShadowChoreographer.setPaused(true);
        controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        MainActivity activity = controller.get();
        idle();
        sounds().notifyResourceLoaded(R.raw.zero, true);
        sounds().clearPlayed();
        return activity;
    }

    static MainActivity startWithPermissions() {
        return start(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE);
    }

    static ShadowSoundPool sounds() {
        SoundPool soundPool = ReflectionHelpers.getField(SoundManager.getInstance(), "soundPool");
        return shadowOf(soundPool);
    }

    static Location fix(double latitude, double longitude, float accuracy, float bearing) {
        Location location = new Location("fused");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setBearing(bearing);
        HostLocationClient.deliver(location);
        idle();
        return location;
    }

    static void geocoderAnswers(String street, String number, double latitude, double longitude) {
        Address address = new Address(Locale.getDefault());
        address.setThoroughfare(street);
        address.setSubThoroughfare(number);
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        HostGeocoder.addresses = Collections.singletonList(address);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /**
     * The text of the snackbar shown last, or null.
     */
    static String snackbar(Activity activity) {
        ViewGroup coordinator = activity.findViewById(R.id.coordinator);
        for (int i = coordinator.getChildCount() - 1; i >= 0; i--) {
            if (coordinator.getChildAt(i) instanceof Snackbar.SnackbarLayout) {
                TextView text = coordinator.getChildAt(i).findViewById(
                        android.support.design.R.id.snackbar_text);
                return text.getText().toString();
            }
        }
        return null;
    }

    /**
     * Runs the main looper until a snackbar other than the given one shows, for replies that come
     * from other threads.
     */
    static void waitForSnackbarAfter(Activity activity, String shown) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (snackbar(activity) == null || shown.equals(snackbar(activity))) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(50);
            idle();
        }
    }
}
