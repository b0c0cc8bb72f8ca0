/*
 * Robolectric checks of the main screen as it first appears and of its screen-wide controls.
 * Covered are the toolbar and its menu, which panels are shown, the keep-screen-on flag, the two
 * permission prompts and their answers, the IMEI menu item, exit against back, the snackbar
 * lifting the FAB menu, and square keypad keys. Each test starts a new app through Host.start with
 * the permissions it needs granted; startWithPermissions grants both.
 */
package com.rensabex.roadnumbers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.rensabex.roadnumbers.sound.SoundList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Passed with request code 1987 to play the phone-state answer; RecordingTest pairs 1986 with
     * the location permission.
     */
    private static final String[] PHONE_STATE = {Manifest.permission.READ_PHONE_STATE};

    @Test
    public void launcherIntentStartsTheMainScreen() {
        // No permission is granted, so both the location and the phone-state prompts are raised.
        MainActivity activity = Host.start();

        assertTrue(activity.getApplication() instanceof MyApplication);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals("Αριθμοί Οδών", toolbar.getTitle().toString());
        Menu menu = toolbar.getMenu();
        assertNotNull(menu.findItem(R.id.action_imei));
        assertNotNull(menu.findItem(R.id.action_gps));
        assertNotNull(menu.findItem(R.id.action_accuracy));
        assertEquals(View.GONE, activity.findViewById(R.id.et_poi).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tableLayout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.rl_auto).getVisibility());
        // Checks a single bit of the window flags; other flags may be set as well.
        assertTrue((activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // Both prompts are raised; the location one is asked while the phone state one is open.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Expects the sync entry of SoundList to hold a sound id above zero once start-up has
        // loaded the sounds.
        assertTrue(SoundList.getInstance().getList().get(SoundList.SYNC).getLoadedSound() > 0);
    }

    @Test
    public void imeiItemShowsTheImeiInGroups() throws Exception {
        MainActivity activity = Host.startWithPermissions();

        shadowOf(activity).clickMenuItem(R.id.action_imei);
        Host.idle();

        // Host's IMEI has 15 digits, shown as three groups of five: 356938035643809 becomes 35693
        // - 80356 - 43809.
        assertEquals("IMEI:   35693 - 80356 - 43809", Host.snackbar(activity));

        // A device without telephony, such as a Wi-Fi tablet, has no device id.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
                .setDeviceId(null);
        shadowOf(activity).clickMenuItem(R.id.action_imei);
        // The first snackbar is still showing, so one idle is not enough; this polls until the
        // shown text changes. With no device id, only the label is left.
        Host.waitForSnackbarAfter(activity, "IMEI:   35693 - 80356 - 43809");
        assertEquals("IMEI:   ", Host.snackbar(activity));
    }

    @Test
    public void phoneStateAnswers() {
        // Only location is granted, so the prompt raised last is for phone state.
        MainActivity activity = Host.start(Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals(Manifest.permission.READ_PHONE_STATE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        activity.onRequestPermissionsResult(1987, PHONE_STATE,
                new int[]{PackageManager.PERMISSION_DENIED});
        Host.idle();
        assertEquals("Το Imei δε μπορεί να παραχθεί χωρίς την έγκρισή σας", Host.snackbar(activity));

        // Clearing the stored callback means the non-null check below can only pass if the
        // phone-state grant itself started location updates.
        HostLocationClient.callback = null;
        activity.onRequestPermissionsResult(1987, PHONE_STATE,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertNotNull(HostLocationClient.callback);
    }

    @Test
    public void exitFinishesAndStopsLocationUpdatesButBackDoesNothing() {
        MainActivity activity = Host.startWithPermissions();

        // Back is expected to leave the activity running; only the exit button finishes it.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        Host.click(activity, R.id.exit);
        assertTrue(activity.isFinishing());
        // Runs the activity down to destroy. HostLocationClient clears its callback only when it
        // is given the same callback it stored.
        Host.controller.pause().stop().destroy();
        assertNull(HostLocationClient.callback);
    }

    @Test
    public void snackbarLiftsTheFabMenu() {
        MainActivity activity = Host.startWithPermissions();

        // With no records, sync only raises a snackbar. Twenty idles move the clock 400 ms, enough
        // for the snackbar to be laid out with a height.
        Host.click(activity, R.id.sync);
        for (int i = 0; i < 20; i++) {
            Host.idle();
        }

        ViewGroup coordinator = activity.findViewById(R.id.coordinator);
        View snackbar = coordinator.getChildAt(coordinator.getChildCount() - 1);
        assertTrue(snackbar.getHeight() > 0);
        // The FAB menu is expected to move up by exactly the snackbar's height, within half a
        // pixel.
        assertEquals(-snackbar.getHeight(), activity.findViewById(R.id.fab_menu).getTranslationY(),
                0.5);
    }

    @Test
    public void keypadKeysAreSquare() {
        MainActivity activity = Host.start();
        View key = ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.tableLayout))
                .getChildAt(0)).getChildAt(0);

        // With both sides fixed, a 300 by 200 offer gives a 200 by 200 key, so the smaller side
        // sets the square.
        key.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));

        assertEquals(200, key.getMeasuredWidth());
        assertEquals(200, key.getMeasuredHeight());

        // A scrolling parent leaves the height open: the width alone gives the side.
        key.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(300, key.getMeasuredHeight());
    }
}
