/*
 * Robolectric tests of the history dialog. Each test starts a new app through Host, writes rows
 * straight through DBManager's shared instance, and opens the dialog by clicking the history
 * button, then takes it from ShadowDialog as the dialog shown last. The tests cover the empty
 * table, a list shown newest first, deleting one picked row, and a confirmation dialog before
 * every row is deleted. Host.idle after a delete lets work posted to the main looper run before
 * the snackbar and the table are checked.
 */
package com.rensabex.roadnumbers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.location.Location;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.rensabex.roadnumbers.utils.DBManager;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    /**
     * Saves rows named "1" to "3" in that order, with type "0" and street "Οδός i". Each row is
     * 0.001 degrees further north and east than the one before, so no two rows share coordinates.
     * For example, row 2 is at 37.982, 23.722.
     */
    private static MainActivity startWithThreeRecords() {
        MainActivity activity = Host.startWithPermissions();
        for (int i = 1; i <= 3; i++) {
            Location location = new Location("test");
            // Dividing by 1000.0 keeps this in double arithmetic; i / 1000 would be integer
            // division and give 0 for every i.
            location.setLatitude(37.98 + i / 1000.0);
            location.setLongitude(23.72 + i / 1000.0);
            DBManager.getSharedInstance().saveToDB(String.valueOf(i), "0", location, "Οδός " + i);
        }
        return activity;
    }

    /**
     * Host.click also idles the looper. When the table is empty no dialog is shown and this would
     * return null, as the first test asserts directly.
     */
    private static Dialog openHistory(MainActivity activity) {
        Host.click(activity, R.id.history);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void historyWithoutRecordsShowsNoDialog() {
        MainActivity activity = Host.startWithPermissions();

        Host.click(activity, R.id.history);

        // Host.start builds a new database helper, so the table starts empty. The click only
        // raises a snackbar.
        assertEquals("Δεν υπάρχει καμία καταχώρηση", Host.snackbar(activity));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void historyListsNewestFirstAndDeletesThePickedRow() throws Exception {
        MainActivity activity = startWithThreeRecords();
        Dialog dialog = openHistory(activity);
        dialog.findViewById(R.id.back).performClick();
        assertFalse(dialog.isShowing());

        dialog = openHistory(activity);
        ListView list = dialog.findViewById(R.id.listview);
        // getView(0, null, list) builds the row for position 0 without a layout pass. It shows
        // "3", the row saved last, so the list runs newest first.
        View firstRow = list.getAdapter().getView(0, null, list);
        assertEquals("Οδός 3", ((TextView) firstRow.findViewById(R.id.tvStreet)).getText().toString());
        assertEquals("3", ((TextView) firstRow.findViewById(R.id.tvUserInput)).getText().toString());
        // Position 1 in the newest-first list is the row named "2". Once a row is picked, the
        // delete button reads as a single-row delete.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Button delete = dialog.findViewById(R.id.delete);
        assertEquals("Διαγραφή", delete.getText().toString());
        delete.performClick();
        Host.idle();

        assertEquals("Η καταχώρηση διαγράφηκε", Host.snackbar(activity));
        JSONArray records = DBManager.getSharedInstance().getRecordsInJson();
        // getRecordsInJson returns rows oldest first, the reverse of the list. Only the middle row
        // is gone.
        assertEquals(2, records.length());
        assertEquals("1", records.getJSONObject(0).getString("name"));
        assertEquals("3", records.getJSONObject(1).getString("name"));
    }

    @Test
    public void deleteWithNoRowPickedAsksBeforeDeletingAll() {
        MainActivity activity = startWithThreeRecords();
        Dialog dialog = openHistory(activity);
        // A row picked in a dialog closed by the back key is forgotten.
        ListView list = dialog.findViewById(R.id.listview);
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        // cancel() acts as the back key. The row picked before it must not carry over to the
        // reopened dialog.
        dialog.cancel();
        dialog = openHistory(activity);

        dialog.findViewById(R.id.delete).performClick();
        Dialog confirmation = ShadowDialog.getLatestDialog();
        // Answering no closes only the confirmation and leaves all three rows.
        confirmation.findViewById(R.id.no).performClick();
        assertFalse(confirmation.isShowing());
        assertFalse(DBManager.getSharedInstance().isTableEmpty());

        dialog.findViewById(R.id.delete).performClick();
        // Answering yes empties the table, closes the history dialog and shows the snackbar.
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        Host.idle();

        assertTrue(DBManager.getSharedInstance().isTableEmpty());
        assertFalse(dialog.isShowing());
        assertEquals("Οι καταχωρήσεις διαγράφηκαν", Host.snackbar(activity));
    }
}
