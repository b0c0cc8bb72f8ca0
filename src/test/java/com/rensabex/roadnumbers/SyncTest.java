/*
 * Robolectric tests of the sync button. One test runs the update server stub as a separate HTTPS
 * process and checks what it received. The others run with no server, or call onRequestResponse
 * directly with a reply. They check that a successful sync empties the table, that the server gets
 * one JSON line per row carrying the IMEI, the failure and refusal snackbars, that a later OK
 * deletes only the rows that were sent, and that an empty table sends nothing.
 */
package com.rensabex.roadnumbers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import com.rensabex.roadnumbers.utils.DBManager;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    /**
     * The snackbar shown while the request is in flight. waitForSnackbarAfter waits for a
     * different one.
     */
    private static final String SYNCING = "Γίνεται ενημέρωση";

    /**
     * Stores a numbered row of type "0" and a POI row of type "1" at the same point, in that
     * order.
     */
    private static void storeTwoRecords() {
        Location location = new Location("test");
        location.setLatitude(37.9838);
        location.setLongitude(23.7275);
        DBManager.getSharedInstance().saveToDB("57", "0", location, "Ερμού 15");
        DBManager.getSharedInstance().saveToDB("Φαρμακείο", "1", location, "Ερμού 17");
    }

    @Test
    public void syncDeliversTheRecordsToTheUpdateServer() throws Exception {
        // The directory that holds the stub server's keystore, server.p12.
        String keys = System.getProperty("updateServer");
        File received = File.createTempFile("received", ".jsonl");
        // Only the unique temporary path is kept; the file itself is removed, leaving the path for
        // the server process to write to.
        received.delete();
        // Runs the stub from source with the current JVM's java binary, on port 443, with the
        // keystore, its password and the output file. Its error output is merged into standard
        // output.
        Process server = new ProcessBuilder(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/update-server/UpdateServer.java", "443", keys + "/server.p12", "changeit",
                received.getPath()).redirectErrorStream(true).start();
        try {
            // Blocks until the server process writes its first line or ends its output, before the
            // app is started and sends anything.
            new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
            MainActivity activity = Host.startWithPermissions();
            storeTwoRecords();

            Host.click(activity, R.id.sync);
            // The reply comes from another thread, so this polls the main looper until the
            // snackbar changes.
            Host.waitForSnackbarAfter(activity, SYNCING);

            assertEquals("Ενημέρωση επιτυχής", Host.snackbar(activity));
            assertTrue(DBManager.getSharedInstance().isTableEmpty());
            List<String> lines = Files.readAllLines(received.toPath(), StandardCharsets.UTF_8);
            assertEquals(2, lines.size());
            // The first line must match exactly: key order, coordinates as strings, and the IMEI
            // set by Host.
            assertEquals("{\"imei\":\"" + Host.IMEI + "\",\"name\":\"57\",\"type\":\"0\","
                    + "\"lat\":\"37.9838\",\"lon\":\"23.7275\",\"street\":\"Ερμού 15\"}", lines.get(0));
            assertTrue(lines.get(1).contains("\"name\":\"Φαρμακείο\",\"type\":\"1\""));
        } finally {
            // Runs even when an assertion fails. waitFor returns only once the process has ended.
            server.destroy();
            server.waitFor();
        }
    }

    @Test
    public void syncWithoutTheServerKeepsTheRecordsAndOkDeletesOnlyThoseSent() throws Exception {
        MainActivity activity = Host.startWithPermissions();
        storeTwoRecords();

        Host.click(activity, R.id.sync);
        Host.waitForSnackbarAfter(activity, SYNCING);

        // With no server listening, the sync fails and both rows stay.
        assertEquals("Ενημέρωση ανεπιτυχής", Host.snackbar(activity));
        assertEquals(2, DBManager.getSharedInstance().getRecordsInJson().length());

        // A point saved after the sync was sent stays when the OK comes.
        Location later = new Location("test");
        // A third row saved after the sync was sent.
        later.setLatitude(37.9839);
        later.setLongitude(23.7276);
        DBManager.getSharedInstance().saveToDB("59", "0", later, "Ερμού 19");
        // Plays a late OK for the earlier request. Only the two rows that were sent are deleted.
        activity.onRequestResponse("UPDATE_SERVER_REQUEST", "OK");
        JSONArray records = DBManager.getSharedInstance().getRecordsInJson();
        assertEquals(1, records.length());
        assertEquals("59", records.getJSONObject(0).getString("name"));
    }

    @Test
    public void replyOtherThanOkKeepsTheRecords() {
        MainActivity activity = Host.startWithPermissions();
        storeTwoRecords();

        // Any reply other than "OK" raises the refusal snackbar and keeps every row.
        activity.onRequestResponse("UPDATE_SERVER_REQUEST", "ERROR");
        Host.idle();

        assertEquals("Ενημέρωση μη εφικτή", Host.snackbar(activity));
        assertEquals(2, DBManager.getSharedInstance().getRecordsInJson().length());
    }

    @Test
    public void syncWithNoRecordsSendsNothing() {
        MainActivity activity = Host.startWithPermissions();

        Host.click(activity, R.id.sync);

        // An empty table sends nothing and only raises a snackbar, yet the sync sound still plays.
        assertEquals("Δεν υπάρχουν καταχωρημένα δεδομένα", Host.snackbar(activity));
        assertTrue(Host.sounds().wasResourcePlayed(R.raw.sync));
    }
}
