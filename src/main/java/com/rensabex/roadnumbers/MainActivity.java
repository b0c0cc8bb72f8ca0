/*
 * Runs a single screen for logging road points from GPS fixes and user input, and sending them to
 * a server. Each fix first updates the toolbar accuracy readout; fixes under 30 m accuracy become
 * currentLocation and start a reverse geocode whose street name fills the street label. In auto
 * mode, that lookup can also save the address. Direction buttons save the typed numbers or POI
 * text at the current fix, shifted 7 m sideways for left or right. Sync posts a snapshot of the
 * local database, and sentRecords holds that snapshot so an "OK" reply deletes exactly those rows.
 */
package com.rensabex.roadnumbers;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;
import com.rensabex.roadnumbers.sound.SoundManager;
import com.rensabex.roadnumbers.utils.DBManager;
import com.rensabex.roadnumbers.utils.FusedLocationManager;
import com.rensabex.roadnumbers.utils.Record;
import com.rensabex.roadnumbers.utils.RequestManager;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements
        FusedLocationManager.LocationDataListener, RequestManager.ErrorListener, RequestManager.ResponseListener{

    /**
     * Compared with Location.getAccuracy(), which is in meters; a fix passes only when its
     * accuracy is strictly below this value.
     */
    private static final float MINIMUM_ALLOWED_ACCURACY = 30;
    /**
     * Name under which the JSON payload is passed to RequestManager.makeRequest on sync.
     */
    private static final String USERDATA_KEY = "userdata";

    private static final int READ_PHONE_STATE_PERMISSION_ID = 1987;
    /**
     * Request name passed with the sync request and matched in onRequestResponse and
     * onRequestError to recognise its reply.
     */
    private static final String UPDATE_SERVER_REQUEST = "UPDATE_SERVER_REQUEST";
    private static final String UPDATE_SERVER_URL = "https://apps.roadservice" +
            ".example/osm/develop/php/insert_from_android.php";

    /**
     * Saved with each record as the string "1" in POI mode or "0" otherwise; the toggle button
     * flips it together with the visibility of etPoi.
     */
    private String isPoi = POI_IS_DISABLED;
    private EditText etPoi;
    private TextView tvNumbers;
    /**
     * Rows shown by the history dialog, rebuilt by loadDBRecordsToList; list positions match
     * adapter positions because the adapter is filled from this list.
     */
    private List<Record> recordsList = new ArrayList<>();
    /**
     * Snapshot of the rows posted by the last sync; replaced on each sync so a success reply
     * deletes only what was actually sent.
     */
    private JSONArray sentRecords = new JSONArray();
    /**
     * Null until onCreateOptionsMenu runs, so updateToolBarMenus checks it before touching items.
     */
    private Menu toolbarMenu;

    /**
     * Street numbers whose first digit run is 999 or more are neither shown nor auto-saved.
     */
    private static final int STREET_NUMBER_LIMIT = 999;
    private static String DIRECTION_LEFT = "left";
    private static String DIRECTION_RIGHT = "right";
    private static String POI_IS_ENABLED = "1";
    private static String POI_IS_DISABLED = "0";
    /**
     * Sideways offset in meters applied by movePoint for left and right presses.
     */
    private static int DISTANCE_IN_METERS = 7;
    private static int NO_ITEM_SELECTED = -1;
    /**
     * Row picked in the history dialog, or -1 when none; it decides whether Delete removes one row
     * or asks to clear all.
     */
    private int selectedItemPosition = NO_ITEM_SELECTED;

    /**
     * Last fix that passed the accuracy check; movePoint shifts it in place, so repeated left or
     * right presses add up until the next accepted fix replaces it.
     */
    private Location currentLocation;
    private boolean autoUpdateEnabled = false;
    /**
     * Guards addRepeatingFlipCardAnimation so tapping auto on again while a loop still runs does
     * not start a second loop.
     */
    private boolean repeatingFlipCardAnimationStarted = false;

    /**
     * Content view is set before any setup step because each one looks up views. getImei runs
     * early so the phone-state prompt appears at launch. Request listeners are registered before
     * any sync can be started, and the sound pool is created before any button can play a sound.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Keeps the display on while logging, so the screen does not turn off between presses.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setupToolbar();
        setupFab();
        setupUserInputControls();
        setupToggle();
        getImei();
        registerRequestListeners();
        SoundManager.getInstance().createSoundPool(this);
        startLocationUpdates();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops location updates and pending requests and drops this activity's request listeners,
        // so no callback reaches this destroyed activity.
        stopLocationUpdates();
        RequestManager.getInstance().stopRequests();
        RequestManager.getInstance().removeListeners(this.getClass().getSimpleName());
    }

    @Override
    public void onBackPressed() {
        // Back button is disabled.
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        toolbarMenu = menu;
        return true;
    }

    /**
     * The IMEI item shows the id in groups of five, joined by " - "; for example "123451234512345"
     * becomes "12345 - 12345 - 12345". The lookahead stops a separator after the last group.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_imei) {
            showSnackBar("IMEI:   " + getImei().replaceAll("(.{5})(?!$)", "$1 - "), true);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Both codes restart location updates on a grant; a denial only shows a red snackbar.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case FusedLocationManager.FINE_LOCATION_PERMISSION_ID: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startLocationUpdates();
                }
                else {
                    showSnackBar("Το Gps δε μπορεί να λειτουργήσει χωρίς την έγκρισή σας", false);
                }
                break;
            }
            case READ_PHONE_STATE_PERMISSION_ID: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startLocationUpdates();
                }
                else {
                    showSnackBar("Το Imei δε μπορεί να παραχθεί χωρίς την έγκρισή σας", false);
                }
                break;
            }
        }
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    private void setupUserInputControls() {
        tvNumbers = findViewById(R.id.tv_numbers);
        etPoi = findViewById(R.id.et_poi);
    }

    /**
     * Wires the floating menu: sync, auto, history and exit each vibrate and collapse the menu
     * first.
     */
    private void setupFab() {
        final FloatingActionsMenu fabMenu = findViewById(R.id.fab_menu);
        fabMenu.setOnFloatingActionsMenuUpdateListener(new FloatingActionsMenu
                .OnFloatingActionsMenuUpdateListener() {
            @Override
            public void onMenuExpanded() {
                // If there are data to sync, animate the fab.
                if (!DBManager.getSharedInstance().isTableEmpty()){
                    addShakeAnimation(findViewById(R.id.sync));
                }
            }
            @Override
            public void onMenuCollapsed() {
                //NOOP
            }
        });
        findViewById(R.id.sync).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SoundManager.getInstance().playSound("SYNC");
                vibrate();
                fabMenu.collapse();
                // With rows present, getUpdateJson stores the snapshot in sentRecords before the
                // request is queued; the reply arrives later through onRequestResponse or
                // onRequestError.
                if (DBManager.getSharedInstance().isTableEmpty()){
                    showSnackBar("Δεν υπάρχουν καταχωρημένα δεδομένα", false);
                } else {
                    showSnackBar("Γίνεται ενημέρωση", true);
                    RequestManager.getInstance().makeRequest(UPDATE_SERVER_REQUEST,
                            UPDATE_SERVER_URL, USERDATA_KEY, String.valueOf(getUpdateJson()));
                }
            }
        });
        findViewById(R.id.auto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vibrate();
                fabMenu.collapse();
                RelativeLayout rlAuto = findViewById(R.id.rl_auto);
                if (autoUpdateEnabled) {
                    // Disable auto update and hide the auto view.
                    autoUpdateEnabled = false;
                    showSnackBar("Αυτόματη λειτουργία ανενεργή", true);
                    Animation bottomDown = AnimationUtils.loadAnimation(MainActivity.this,
                            R.anim.bottom_down);
                    rlAuto.startAnimation(bottomDown);
                    rlAuto.setVisibility(View.GONE);
                } else {
                    // Enable auto update and display the auto view.
                    autoUpdateEnabled = true;
                    showSnackBar("Αυτόματη λειτουργία ενεργή", true);
                    ((TextView)findViewById(R.id.tv_auto)).setText("");
                    Animation bottomUp = AnimationUtils.loadAnimation(MainActivity.this,
                            R.anim.bottom_up);
                    rlAuto.startAnimation(bottomUp);
                    rlAuto.setVisibility(View.VISIBLE);
                    // Does nothing if a loop from an earlier session is still running; that loop
                    // keeps going because the flag is true again.
                    addRepeatingFlipCardAnimation(findViewById(R.id.iv_auto), R.drawable.auto100);
                }
            }
        });
        findViewById(R.id.history).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                vibrate();
                fabMenu.collapse();
                // Reloads from the database on each open, so rows saved or synced since the last
                // open are shown.
                loadDBRecordsToList();
                if (recordsList.isEmpty()){
                    showSnackBar("Δεν υπάρχει καμία καταχώρηση", false);
                } else {
                    showListDialog();
                }
            }
        });
        findViewById(R.id.exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                vibrate();
                fabMenu.collapse();
                finish();
            }
        });
    }

    /**
     * Switches between number entry and POI text entry. The number table is made INVISIBLE rather
     * than GONE, so it keeps its space while the EditText covers it. Each switch clears the input
     * of the mode being entered or left.
     */
    private void setupToggle() {
        findViewById(R.id.bt_toggle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                vibrate();
                addFlipCardAnimation(view, R.drawable.toggle);
                if (etPoi.getVisibility() == View.GONE) {
                    isPoi = POI_IS_ENABLED;
                    etPoi.setVisibility(View.VISIBLE);
                    findViewById(R.id.tableLayout).setVisibility(View.INVISIBLE);
                    showKeyboard(etPoi);
                    tvNumbers.setText("");
                } else {
                    isPoi = POI_IS_DISABLED;
                    etPoi.setVisibility(View.GONE);
                    hideKeyboard(etPoi);
                    findViewById(R.id.tableLayout).setVisibility(View.VISIBLE);
                    etPoi.setText("");
                }
            }
        });
    }

    /**
     * Reads and clears the current input first, whichever mode is active; the input is saved only
     * when a fix exists. Left and right shift currentLocation 7 m to that side before saving,
     * while straight saves at the fix. An empty input still plays the sound and moves the point,
     * but writes no row.
     */
    public void onDirectionClick(View view){
        vibrate();
        String userInput;
        if (isPoi.equals(POI_IS_ENABLED)){
            userInput = etPoi.getText().toString();
            etPoi.setText("");
        }
        else {
            userInput = tvNumbers.getText().toString();
            tvNumbers.setText("");
        }
        if (currentLocation != null) {
            switch (view.getId()){
                case R.id.bt_left:
                    SoundManager.getInstance().playSound("LEFT");
                    movePoint(DIRECTION_LEFT);
                    break;
                case R.id.bt_straight:
                    SoundManager.getInstance().playSound("STRAIGHT");
                    break;
                case R.id.bt_right:
                    SoundManager.getInstance().playSound("RIGHT");
                    movePoint(DIRECTION_RIGHT);
                    break;
            }
            if (!userInput.isEmpty()) {
                TextView tvStreet = findViewById(R.id.tv_street);
                // Stores the street label as it is now, which is the last reverse-geocoded street
                // and may be older than the shifted point.
                DBManager.getSharedInstance()
                        .saveToDB(userInput, isPoi, currentLocation, tvStreet.getText().toString());
            }
        }
        else {
            showSnackBar("Συσκευή χωρίς σήμα GPS", false);
        }
    }

    /**
     * A key label such as "7" or "1.5" plays its own sound; other labels play nothing but are
     * still appended.
     */
    public void onCharacterClick(View view) {
        String key = ((Button) view).getText().toString();
        if (key.matches("\\d+(?:\\.\\d+)?")) { // Match a number with optional '.'.
            SoundManager.getInstance().playSound(key);
        }
        vibrate();
        // Only allow numbers to be added if POI is disabled.
        if (etPoi.getVisibility() ==  View.GONE) {
            tvNumbers.append(key);
        }
    }

    /**
     * Clears both inputs whatever the mode, so the hidden field is always empty too.
     */
    public void onEraseClick(View view) {
        vibrate();
        tvNumbers.setText("");
        etPoi.setText("");
    }

    private void startLocationUpdates() {
        //Start updates
        FusedLocationManager.getSharedInstance().startLocationUpdates(this);

        //Listen for location updates
        FusedLocationManager.getSharedInstance().setListener(this, getClass()
                .getSimpleName());
    }

    private void stopLocationUpdates() {
        FusedLocationManager.getSharedInstance().stopLocationUpdates();
    }

    /**
     * The toolbar readout updates for every fix, even a rejected one. Only an accepted fix
     * replaces currentLocation and starts a geocode; a rejected fix keeps the previous location
     * and turns the toolbar red.
     */
    @Override
    public void onNewLocationData(Location location) {
        updateToolBarMenus(location);
        if (passesAccuracyCheck(location)){
            Log.d("com.roadnumbers", "Approved location: " + location);
            currentLocation = location;
            // Each accepted fix starts its own lookup, and the street label ends with whichever
            // lookup finishes last.
            new ReverseGeoTask(MainActivity.this, location).execute();
            paintToolbar(R.color.colorPrimary, R.color.colorPrimaryDark);
        } else {
            Log.d("com.roadnumbers", "Rejected location: " + location);
            paintToolbar(R.color.delete_red_light, R.color.delete_red);
        }
    }

    private void useAcquiredAddress(Address address) {
        String street;
        // Missing street name becomes "" so a number can still be shown, for example " 12".
        if (address.getThoroughfare() == null) {
            street = "";
        } else {
            street = address.getThoroughfare();
        }
        // Get street number.
        String streetNumber = address.getSubThoroughfare();
        // Append the street number only if it exists and is below the allowed limit.
        if (streetNumber != null && getFirstNumericPartOfString(streetNumber)
                < STREET_NUMBER_LIMIT) {
            street += " " + streetNumber;
            if (autoUpdateEnabled){
                autoUpdateDatabase(address, street);
            }
        }
        ((TextView) findViewById(R.id.tv_street)).setText(street);
    }

    /**
     * The address's own coordinates are used rather than the device fix. The saved input is the
     * raw street number, for example "12A", not the label text.
     */
    private void autoUpdateDatabase(Address address, String street) {
        // Update the database only if the saved street address is new.
        if (!DBManager.getSharedInstance().isAlreadyInserted(street)) {
            if (address.hasLatitude() && address.hasLongitude()) {
                Location newLocation = new Location("auto");
                newLocation.setLatitude(address.getLatitude());
                newLocation.setLongitude(address.getLongitude());
                DBManager.getSharedInstance().saveToDB(address.getSubThoroughfare(), POI_IS_DISABLED,
                        newLocation, street);
                updateAutoHistory(street);
            }
        }
    }

    /**
     * Builds a fresh dialog on each open. Tapping a row only arms the Delete button; Delete then
     * removes that row from the database and the list, or opens the clear-all prompt when no row
     * is armed.
     */
    private void showListDialog() {
        final Dialog listDialog = new Dialog(this);
        // A row picked before the dialog was last cancelled no longer counts.
        selectedItemPosition = NO_ITEM_SELECTED;
        listDialog.setContentView(R.layout.list_dialog);
        final Button btDelete = listDialog.findViewById(R.id.delete);
        Button btBack = listDialog.findViewById(R.id.back);
        RecordsAdapter adapter = new RecordsAdapter(this);
        final ListView listView = listDialog.findViewById(R.id.listview);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
               // Sets the Delete button caption once a row is armed.
               btDelete.setText("Διαγραφή");
                selectedItemPosition = position;
            }
        });
        adapter.addAll(recordsList);
        listDialog.setTitle("Ιστορικό");

        btDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                vibrate();
            if (selectedItemPosition != NO_ITEM_SELECTED){
                Record currentRecord = recordsList.get(selectedItemPosition);
                // The row is matched by its input text and coordinates; no id is used.
                DBManager.getSharedInstance().deleteRow(currentRecord.getUserInput(),
                        currentRecord.getLatitude(), currentRecord.getLongitude());
                recordsList.remove(selectedItemPosition);
                showSnackBar("Η καταχώρηση διαγράφηκε", true);
                selectedItemPosition = NO_ITEM_SELECTED;
                listDialog.dismiss();
            } else {
                showConfirmationDialog(listDialog);
            }
            }
        });

        btBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                vibrate();
                selectedItemPosition = NO_ITEM_SELECTED;
                listDialog.dismiss();
            }
        });

        listDialog.show();
    }


    /**
     * Clear-all confirmation: "yes" drops the whole table and empties the list, then closes this
     * dialog and the history dialog below it; "no" closes only this one.
     */
    private void showConfirmationDialog(final Dialog parentDialog) {
        final Dialog confirmationDialog = new Dialog(this);
        confirmationDialog.setContentView(R.layout.confirmation_dialog);
        confirmationDialog.findViewById(R.id.yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vibrate();
                recordsList.clear();
                DBManager.getSharedInstance().dropDB();
                showSnackBar("Οι καταχωρήσεις διαγράφηκαν", true);
                confirmationDialog.dismiss();
                parentDialog.dismiss();
            }
        });
        confirmationDialog.findViewById(R.id.no).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vibrate();
                confirmationDialog.dismiss();
            }
        });
        confirmationDialog.show();
    }

    /**
     * Listeners are keyed by the class name, the same key that onDestroy uses to remove them.
     */
    private void registerRequestListeners() {
        RequestManager.getInstance().setResponseListener(this, this.getClass().getSimpleName());
        RequestManager.getInstance().setErrorListener(this, this.getClass().getSimpleName());
    }

    @Override
    public void onRequestResponse(String requestName, String response) {
        switch (requestName) {
            case UPDATE_SERVER_REQUEST:
                Log.d("com.roadnumbers", requestName + " response: " + response);
                // Only the exact body "OK" clears the records sent. Any other reply keeps them so
                // a later sync can send them again.
                if (response.equals("OK")){
                    showSnackBar("Ενημέρωση επιτυχής", true);
                    recordsList.clear();
                    // Only the records sent are deleted; points saved while the request was in
                    // flight stay for the next sync.
                    for (int i = 0; i < sentRecords.length(); i++) {
                        // Each sent object is read back by the DBManager key constants, so its
                        // name and coordinates match the stored row for deleteRow.
                        JSONObject record = sentRecords.optJSONObject(i);
                        DBManager.getSharedInstance().deleteRow(
                                record.optString(DBManager.KEY_NAME),
                                record.optString(DBManager.KEY_LATITUDE),
                                record.optString(DBManager.KEY_LONGITUDE));
                    }
                } else {
                    showSnackBar("Ενημέρωση μη εφικτή", false);
                }
                break;
        }
    }

    /**
     * Network failure shows a red snackbar and leaves the database and sentRecords as they are.
     */
    @Override
    public void onRequestError(String requestName, String response) {
        switch (requestName) {
            case UPDATE_SERVER_REQUEST:
                Log.e("com.roadnumbers", requestName + " error: " + response);
                showSnackBar("Ενημέρωση ανεπιτυχής", false);
                break;
        }
    }

    /**
     * Rounds accuracy to whole meters for the title; for example 12.6 shows "13".
     */
    private void updateToolBarMenus(Location location) {
        if (toolbarMenu != null) {
            toolbarMenu.findItem(R.id.action_gps).setIcon(getResources()
                    .getDrawable(R.drawable.gps));
            toolbarMenu.findItem(R.id.action_accuracy)
                    .setTitle("" + Math.round(location.getAccuracy()));
        }
    }

    /**
     * SHOW_FORCED makes the keyboard appear as soon as POI mode opens, and the call only runs if
     * the field took focus.
     */
    private void showKeyboard(EditText etPoi){
        if (etPoi.requestFocus()) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager
                    .HIDE_IMPLICIT_ONLY);
        }
    }

    private void hideKeyboard(EditText etPoi){
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(etPoi.getWindowToken(), 0);
    }

    private void showSnackBar(String message, boolean isPositive) {
        Snackbar snackbar = Snackbar
                .make(findViewById(R.id.coordinator), message, Snackbar
                        .LENGTH_SHORT);

        View sbView = snackbar.getView();
        // Stretch the snack bar to the full width.
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) sbView.getLayoutParams();
        params.width = CoordinatorLayout.LayoutParams.MATCH_PARENT;
        sbView.setLayoutParams(params);

        // Set snack bar color.
        if (isPositive) {
            sbView.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
        } else {
            sbView.setBackgroundColor(getResources().getColor(R.color.delete_red));
        }
        // Set snack bar text size.
        TextView sbTv = sbView.findViewById(android.support.design.R.id.snackbar_text);
        sbTv.setTextSize(18);
        snackbar.show();
    }

    /**
     * Moves currentLocation 7 m at right angles to its bearing. For example, a bearing of 30 gives
     * 300 for left and 120 for right. SphericalUtil.computeOffset does the great-circle step, and
     * the result is rounded and written back into currentLocation.
     */
    private void movePoint(String direction){

        double bearing;
        // Bearings count clockwise from north, so the left side is 90 degrees less.
        if (direction.equals(DIRECTION_LEFT)) {
            bearing = currentLocation.getBearing() - 90;
        } else {
            bearing = currentLocation.getBearing() + 90;
        }
        // Brings a right turn past north back into range; for example 300 + 90 = 390 becomes 30.
        if (bearing > 360.0) {
            bearing -= 360.0;
        }
        // A left turn from a bearing under 90 goes negative; for example 40 - 90 = -50 becomes
        // 310.
        if (bearing < 0) {
            bearing += 360.0;
        }

        //getBP location
        LatLng beforePointLatLng = new LatLng(currentLocation.getLatitude(), currentLocation
                .getLongitude());
        //get AP latlon
        LatLng afterPointLatLng = SphericalUtil.computeOffset(beforePointLatLng, DISTANCE_IN_METERS,
                bearing);
        // BigDecimal of the double keeps its exact binary value, so setScale rounds that exact
        // value.
        BigDecimal latitude = new BigDecimal(afterPointLatLng.latitude);
        BigDecimal longitude = new BigDecimal(afterPointLatLng.longitude);
        // Rounds half up to six decimal places. For example, 37.98381249 becomes 37.983812, which
        // is about 0.1 m of latitude.
        latitude = latitude.setScale(6, RoundingMode.HALF_UP);
        longitude = longitude.setScale(6, RoundingMode.HALF_UP);
        currentLocation.setLatitude(latitude.doubleValue());
        currentLocation.setLongitude(longitude.doubleValue());
        Log.e("com.roadnumbers", "BP|latitude: " + beforePointLatLng.latitude  +", longitude: " +
                "" + beforePointLatLng.longitude);
        Log.e("com.roadnumbers", "AP|latitude: " + latitude +", longitude: " +  longitude  );
    }

    /**
     * Looks up the street for a fix off the main thread and hands the first address back on the
     * main thread.
     */
    private static class ReverseGeoTask extends AsyncTask<Void, Void, Address> {

        private WeakReference<MainActivity> activityReference;
        private Location newLocation;

        // only retain a weak reference to the activity
        ReverseGeoTask(MainActivity context, Location location) {
            activityReference = new WeakReference<>(context);
            newLocation = location;
        }

        @Override
        protected Address doInBackground(Void... params) {
            MainActivity activity = activityReference.get();

            Geocoder geocoder = new Geocoder(activity, Locale.getDefault());
            List<Address> addresses = null;
            try {
                // Asks for at most one result at the fix's coordinates, in the device's default
                // locale.
                addresses = geocoder.getFromLocation(newLocation.getLatitude(), newLocation
                        .getLongitude(), 1);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // An empty list, or an IOException that leaves addresses null, both yield null, and
            // onPostExecute then skips the update.
            return (addresses != null && !addresses.isEmpty()) ? addresses.get(0) : null;
        }

        // onPostExecute displays the results of the AsyncTask.
        @Override
        protected void onPostExecute(Address addr) {
            MainActivity activity = activityReference.get();
            if (addr == null || activity == null) {
                return;
            }
            activity.useAcquiredAddress(addr);
        }
    }

    /**
     * One flip on an ImageButton: scaleX goes 1 to 0, the image is set while the view is edge-on,
     * then scaleX goes 0 to 1.
     */
    private void addFlipCardAnimation(final View view, final int resource){
        final ObjectAnimator oa1 = ObjectAnimator.ofFloat(view, "scaleX", 1f, 0f);
        final ObjectAnimator oa2 = ObjectAnimator.ofFloat(view, "scaleX", 0f, 1f);
        oa1.setInterpolator(new DecelerateInterpolator());
        oa2.setInterpolator(new AccelerateDecelerateInterpolator());
        oa1.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                ((ImageButton)view).setImageResource(resource);
                oa2.start();
            }
        });
        oa1.start();
    }

    /**
     * Same flip as addFlipCardAnimation but on an ImageView, and each animator starts the other
     * when it ends.
     */
    private void addRepeatingFlipCardAnimation(final View view, final int resource) {
        // The flag makes only one loop run at a time. Each animator restarts the other when it
        // ends, so the flip repeats while auto mode is on and the activity is not finishing.
        if (!repeatingFlipCardAnimationStarted){
            repeatingFlipCardAnimationStarted = true;
            final ObjectAnimator oa1 = ObjectAnimator.ofFloat(view, "scaleX", 1f, 0f);
            final ObjectAnimator oa2 = ObjectAnimator.ofFloat(view, "scaleX", 0f, 1f);
            oa1.setInterpolator(new DecelerateInterpolator());
            oa2.setInterpolator(new AccelerateDecelerateInterpolator());
            oa1.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    ((ImageView)view).setImageResource(resource);
                    oa2.start();
                }
            });
            oa2.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    ((ImageView)view).setImageResource(resource);
                    if (autoUpdateEnabled && !isFinishing()) {
                        oa1.start();
                    } else {
                        // Clearing the flag lets a later switch to auto mode start a new loop.
                        repeatingFlipCardAnimationStarted = false;
                    }
                }
            });
            oa1.start();
        }
    }

    /**
     * Shakes the view around its current x position without moving it for good.
     */
    private void addShakeAnimation(final View view) {
        TimeInterpolator shakeInterpolator = new TimeInterpolator() {
            @Override
            public float getInterpolation(float input) {
                // Gives ten full sine swings over the duration, damped by e^(-2t) so the last
                // swings are about 0.14 as wide as the first. Since sin(20π) is about 0, the value
                // at input 1 is near 0, so the view ends close to where it started.
                return (float)(Math.sin(10.0f * input * 2.0f * Math.PI) * Math.exp(-input * 2.0f));
            }
        };
        // The 20 px shift is scaled by the interpolator, so the swings start near 20 px either
        // side and shrink from there.
        view.animate().xBy(-20).setInterpolator(shakeInterpolator).setDuration(1500).start();
    }

    /**
     * Adapter for the history list; each row shows a record's street and its user input.
     */
    public class RecordsAdapter extends ArrayAdapter<Record> {

        public RecordsAdapter(Context context) {
            // Resource 0 is passed because getView inflates list_row itself and never uses the
            // ArrayAdapter default view.
            super(context, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Record record = getItem(position);
            // A recycled row view is reused and only its texts are reset.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_row, parent,
                        false);
            }
            TextView tvStreet = convertView.findViewById(R.id.tvStreet);
            TextView tvUserInput = convertView.findViewById(R.id.tvUserInput);
            tvStreet.setText(record.getStreet());
            tvUserInput.setText(record.getUserInput());
            return convertView;
        }
    }

    /**
     * Builds the sync body {"imei": ..., "data": [rows]} and records the rows as sentRecords
     * first, so the reply handler knows what was posted. On a JSONException the object may lack
     * one or both keys.
     */
    private JSONObject getUpdateJson() {
        JSONArray dbRecords = DBManager.getSharedInstance().getRecordsInJson();
        sentRecords = dbRecords;
        JSONObject jObject = new JSONObject();
        try {
            // Can be "" if phone-state permission is not granted yet, and in that case this call
            // also raises the prompt again.
            jObject.put("imei", getImei());
            jObject.put("data", dbRecords);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jObject;
    }

    /**
     * Returns "" when there is no TelephonyManager or device id, or the permission is not yet
     * granted. In the last case it also raises the permission prompt, which is why onCreate calls
     * it early.
     */
    private String getImei(){
        String imei = "";
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context
                .TELEPHONY_SERVICE);
        if (telephonyManager != null){
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission
                    .READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission
                        .READ_PHONE_STATE}, READ_PHONE_STATE_PERMISSION_ID);
            } else {
                imei = telephonyManager.getDeviceId() == null ? "" : telephonyManager.getDeviceId();
                Log.d("com.roadnumbers", "Device IMEI is: " + imei);
            }
        }
        return imei;
    }

    /**
     * Replaces the list with a new one built from the database. Entries missing any of the four
     * keys are skipped, and the list is then reversed, so with rows stored oldest first the newest
     * shows at the top.
     */
    private void loadDBRecordsToList(){
        recordsList = new ArrayList<>();
        JSONArray dbRecords = DBManager.getSharedInstance().getRecordsInJson();
        for (int i = 0 ; i < dbRecords.length(); i++){
            try {
                JSONObject record = (JSONObject) dbRecords.get(i);
                Record rc = new Record();
                rc.setUserInput(record.getString("name"));
                rc.setLatitude(record.getString("lat"));
                rc.setLongitude(record.getString("lon"));
                rc.setStreet(record.getString("street"));
                recordsList.add(rc);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Collections.reverse(recordsList);
    }

    /**
     * 60 ms buzz used as tap feedback on each button handled here.
     */
    private void vibrate() {
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(60);
    }

    /**
     * Puts the newest street on top; for example "B 4" then "C 7" shows "C 7" above "B 4".
     */
    private void updateAutoHistory(String street) {
        TextView tvAuto = findViewById(R.id.tv_auto);
        String streetInHistory = tvAuto.getText().toString();
        if (streetInHistory.equals("")) {
            tvAuto.setText(street);
        } else {
            tvAuto.setText(street + System.getProperty("line.separator") + streetInHistory);
        }
    }

    private boolean passesAccuracyCheck(Location location) {
        boolean result;
        if (location.getAccuracy() < MINIMUM_ALLOWED_ACCURACY){
            result = true;
        } else {
            Log.d("com.roadnumbers", "Location failed accuracy check.");
            result = false;
        }
        return result;
    }

    /**
     * The toolbar color changes on any API level; the status bar color only from Lollipop, where
     * Window.setStatusBarColor exists. It needs FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS to take effect.
     */
    private void paintToolbar(int toolbarColor, int statusbarColor){
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(getResources().getColor(toolbarColor));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(statusbarColor));
        }
    }
    /**
     * Returns the first run of digits as an int. For example, "12A" gives 12 and "3-5" gives 3.
     * With no digits at all it returns the limit, so such a number is not shown.
     */
    private int getFirstNumericPartOfString(String streetNumber) {
        Matcher matcher = Pattern.compile("\\d+").matcher(streetNumber);
        if (!matcher.find()) {
            return STREET_NUMBER_LIMIT;
        }
        // A run of digits too long for an int would make Integer.valueOf throw
        // NumberFormatException.
        int number = Integer.valueOf(matcher.group());
        return number;
    }
}
