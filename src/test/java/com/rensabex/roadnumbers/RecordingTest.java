/*
 * Robolectric tests of how points are recorded. They cover keypad typing, POI mode, how accurate
 * and poor fixes change the toolbar and the point kept, the street text built from the geocoder's
 * answer, the left, right and straight buttons, auto mode, and the location permission. Fixes
 * enter through Host.fix, which hands them to the callback HostLocationClient captured and then
 * idles. Geocoder answers must be set before the fix they apply to. Stored rows are read back
 * through getRecordsInJson, oldest first.
 */
package com.rensabex.roadnumbers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.rensabex.roadnumbers.utils.DBManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {

    /**
     * The test point. The value of SEVEN_METRES is worked out for this latitude.
     */
    private static final double LATITUDE = 37.9838;
    private static final double LONGITUDE = 23.7275;
    /** 7 m of longitude at that latitude. */
    private static final double SEVEN_METRES = 0.0000798;

    /**
     * Clicks one keypad key for each character. findViewsWithText matches any key whose text
     * contains the character, and the first match is clicked. A character that no key shows makes
     * found.get(0) throw.
     */
    private static void type(MainActivity activity, String keys) {
        for (char key : keys.toCharArray()) {
            ArrayList<View> found = new ArrayList<>();
            activity.findViewById(R.id.tableLayout).findViewsWithText(found, String.valueOf(key),
                    View.FIND_VIEWS_WITH_TEXT);
            found.get(0).performClick();
        }
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static JSONArray records() {
        return DBManager.getSharedInstance().getRecordsInJson();
    }

    /**
     * Assumes the toolbar's background is a plain ColorDrawable; any other drawable makes the cast
     * throw.
     */
    private static int toolbarColor(MainActivity activity) {
        return ((ColorDrawable) activity.<Toolbar>findViewById(R.id.toolbar).getBackground()).getColor();
    }

    @Test
    public void keypadAppendsDigitsAndEraseClears() {
        MainActivity activity = Host.startWithPermissions();

        // Each key adds its digit to the number and plays that digit's sound.
        type(activity, "12");
        assertEquals("12", text(activity, R.id.tv_numbers));
        assertTrue(Host.sounds().wasResourcePlayed(R.raw.one));
        assertTrue(Host.sounds().wasResourcePlayed(R.raw.two));

        activity.<EditText>findViewById(R.id.et_poi).setText("Φούρνος");
        // Erase empties both the typed number and the POI text.
        type(activity, "⌫");
        assertEquals("", text(activity, R.id.tv_numbers));
        assertEquals("", text(activity, R.id.et_poi));
    }

    @Test
    public void poiModeStoresTheTypedNameAsPoi() throws Exception {
        MainActivity activity = Host.startWithPermissions();
        // A fix comes first, since directionWithoutFixOrInputStoresNothing shows that nothing is
        // stored without one.
        Host.fix(LATITUDE, LONGITUDE, 10, 0);
        type(activity, "4");

        // The toggle hides the keypad as INVISIBLE, so it keeps its space, shows the POI field,
        // and clears the "4" typed before.
        Host.click(activity, R.id.bt_toggle);
        EditText poi = activity.findViewById(R.id.et_poi);
        assertEquals(View.VISIBLE, poi.getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.tableLayout).getVisibility());
        assertEquals("", text(activity, R.id.tv_numbers));
        // In POI mode a keypad click does not add to the number.
        type(activity, "5");
        assertEquals("", text(activity, R.id.tv_numbers));

        poi.setText("Φαρμακείο");
        Host.click(activity, R.id.bt_straight);
        JSONObject record = records().getJSONObject(0);
        assertEquals("Φαρμακείο", record.getString("name"));
        // A POI row is stored with type "1"; typed numbers get type "0".
        assertEquals("1", record.getString("type"));

        poi.setText("Περίπτερο");
        // Toggling back hides the POI field with GONE and clears the name that was not stored.
        Host.click(activity, R.id.bt_toggle);
        assertEquals(View.GONE, poi.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tableLayout).getVisibility());
        assertEquals("", poi.getText().toString());
    }

    @Test
    public void goodFixIsKeptAndItsAddressShown() {
        MainActivity activity = Host.startWithPermissions();
        Host.geocoderAnswers("Ερμού", "15", LATITUDE, LONGITUDE);

        // An accuracy of 12 is shown as the accuracy item's title and leaves the toolbar in the
        // primary color.
        Host.fix(LATITUDE, LONGITUDE, 12, 0);

        assertEquals("12", activity.<Toolbar>findViewById(R.id.toolbar).getMenu()
                .findItem(R.id.action_accuracy).getTitle().toString());
        assertNotNull(activity.<Toolbar>findViewById(R.id.toolbar).getMenu()
                .findItem(R.id.action_gps).getIcon());
        assertEquals(activity.getResources().getColor(R.color.colorPrimary), toolbarColor(activity));
        // The street text is the thoroughfare and the number, joined by a space.
        assertEquals("Ερμού 15", text(activity, R.id.tv_street));
    }

    @Test
    public void poorFixTurnsTheToolbarRedAndKeepsThePreviousFix() throws Exception {
        MainActivity activity = Host.startWithPermissions();
        Host.fix(LATITUDE, LONGITUDE, 12, 0);

        // An accuracy of 30 counts as poor: the toolbar turns red and the fix is not used. The row
        // stored next keeps the earlier latitude, 37.9838, not 38.5.
        Host.fix(38.5, 22.5, 30, 0);
        assertEquals(activity.getResources().getColor(R.color.delete_red_light),
                toolbarColor(activity));
        type(activity, "3");
        Host.click(activity, R.id.bt_straight);

        assertEquals(String.valueOf(LATITUDE), records().getJSONObject(0).getString("lat"));
    }

    @Test
    public void streetNumbersFrom999OrWithoutDigitsAreNotShown() {
        MainActivity activity = Host.startWithPermissions();
        Host.geocoderAnswers("Ερμού", "999", LATITUDE, LONGITUDE);

        // The number 999 is left out, so only the street name shows.
        Host.fix(LATITUDE, LONGITUDE, 12, 0);

        assertEquals("Ερμού", text(activity, R.id.tv_street));

        Host.geocoderAnswers("Αθηνάς", "Α", LATITUDE, LONGITUDE);
        // A number with no digits is left out too.
        Host.fix(LATITUDE, LONGITUDE, 12, 0);
        assertEquals("Αθηνάς", text(activity, R.id.tv_street));
    }

    @Test
    public void directionButtonsStoreThePointOnTheirSide() throws Exception {
        MainActivity activity = Host.startWithPermissions();
        Host.geocoderAnswers("Ερμού", "15", LATITUDE, LONGITUDE);

        // With bearing 0 the fix faces north, so left is west (lower longitude) and right is east.
        // Each button is given its own fix just before it.
        Host.fix(LATITUDE, LONGITUDE, 10, 0);
        type(activity, "57");
        Host.click(activity, R.id.bt_left);
        Host.fix(LATITUDE, LONGITUDE, 10, 0);
        type(activity, "58");
        Host.click(activity, R.id.bt_right);
        Host.fix(LATITUDE, LONGITUDE, 10, 0);
        type(activity, "59");
        Host.click(activity, R.id.bt_straight);

        JSONArray records = records();
        assertEquals(3, records.length());
        JSONObject left = records.getJSONObject(0);
        assertEquals("57", left.getString("name"));
        assertEquals("0", left.getString("type"));
        assertEquals("Ερμού 15", left.getString("street"));
        assertEquals(LATITUDE, left.getDouble("lat"), 0.000001);
        // Left is stored 7 m west: 23.7275 minus 0.0000798 gives 23.7274202. Latitude and street
        // are unchanged.
        assertEquals(LONGITUDE - SEVEN_METRES, left.getDouble("lon"), 0.000002);
        assertEquals(LONGITUDE + SEVEN_METRES, records.getJSONObject(1).getDouble("lon"), 0.000002);
        assertEquals(LONGITUDE, records.getJSONObject(2).getDouble("lon"), 0.0000001);
        // A successful store clears the typed number and plays the direction's sound.
        assertEquals("", text(activity, R.id.tv_numbers));
        assertTrue(Host.sounds().wasResourcePlayed(R.raw.left));
        assertTrue(Host.sounds().wasResourcePlayed(R.raw.right));
        assertTrue(Host.sounds().wasResourcePlayed(R.raw.straight));
    }

    @Test
    public void directionWithoutFixOrInputStoresNothing() {
        MainActivity activity = Host.startWithPermissions();
        type(activity, "57");
        // With no fix, the click only raises the no-GPS snackbar.
        Host.click(activity, R.id.bt_left);
        assertEquals("Συσκευή χωρίς σήμα GPS", Host.snackbar(activity));

        Host.fix(LATITUDE, LONGITUDE, 10, 0);
        Host.click(activity, R.id.bt_left);

        // Across both clicks the table stays empty.
        assertEquals(0, records().length());
    }

    @Test
    public void autoModeStoresEachNewAddressOnce() throws Exception {
        MainActivity activity = Host.startWithPermissions();

        // Turning auto mode on shows its panel and a snackbar.
        Host.click(activity, R.id.auto);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_auto).getVisibility());
        assertEquals("Αυτόματη λειτουργία ενεργή", Host.snackbar(activity));
        Host.geocoderAnswers("Ερμού", "15", 37.97601, 23.72841);
        Host.fix(LATITUDE, LONGITUDE, 10, 0);
        // A second fix with the same geocoder answer adds no row. Each address is stored once.
        Host.fix(LATITUDE, LONGITUDE, 10, 0);
        Host.geocoderAnswers("Ερμού", "17", 37.97605, 23.72861);
        Host.fix(LATITUDE, LONGITUDE, 10, 0);

        JSONArray records = records();
        assertEquals(2, records.length());
        // In auto mode a row takes its name, street and coordinates from the address, not from the
        // fix: latitude 37.97601, not 37.9838.
        assertEquals("15", records.getJSONObject(0).getString("name"));
        assertEquals("Ερμού 15", records.getJSONObject(0).getString("street"));
        assertEquals(37.97601, records.getJSONObject(0).getDouble("lat"), 0.0000001);
        // The auto panel lists the addresses newest first, one per line.
        assertEquals("Ερμού 17" + System.lineSeparator() + "Ερμού 15", text(activity, R.id.tv_auto));

        Host.click(activity, R.id.auto);
        assertEquals(View.GONE, activity.findViewById(R.id.rl_auto).getVisibility());
        Host.geocoderAnswers("Ερμού", "19", 37.97609, 23.72881);
        // Once auto mode is off, a new address is not stored.
        Host.fix(LATITUDE, LONGITUDE, 10, 0);
        assertEquals(2, records().length());
    }

    @Test
    public void locationPermissionAnswers() {
        // Only phone state is granted, so the location answer is played through
        // onRequestPermissionsResult with code 1986.
        MainActivity activity = Host.start(Manifest.permission.READ_PHONE_STATE);
        String[] location = {Manifest.permission.ACCESS_FINE_LOCATION};

        activity.onRequestPermissionsResult(1986, location,
                new int[]{PackageManager.PERMISSION_DENIED});
        Host.idle();
        assertEquals("Το Gps δε μπορεί να λειτουργήσει χωρίς την έγκρισή σας", Host.snackbar(activity));
        // A denial leaves no location callback registered.
        assertNull(HostLocationClient.callback);

        // The grant is also made on the application before the answer is delivered, so the
        // permission state matches the answer.
        org.robolectric.Shadows.shadowOf(activity.getApplication()).grantPermissions(location);
        activity.onRequestPermissionsResult(1986, location,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertNotNull(HostLocationClient.callback);
    }
}
