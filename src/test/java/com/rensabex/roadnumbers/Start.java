package com.rensabex.roadnumbers;

import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/**
 * The README's start command: launches the app in its host, Robolectric, through the manifest's
 * launcher intent and the app's own Application, and prints what the main screen shows. Its name
 * keeps it out of the test run.
 * <p>
 * With -Dtaps=5,7,bt_right,sync (keypad texts and view ids, in order), the host grants the
 * permissions and plays a fix with its address first, the views are clicked, and the screen is
 * printed once a sync has its answer.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        String taps = System.getProperty("taps", "");
        MainActivity activity;
        if (taps.isEmpty()) {
            activity = Host.start();
        } else {
            activity = Host.startWithPermissions();
            Host.geocoderAnswers("Ερμού", "15", 37.97596, 23.72842);
            Host.fix(37.9759, 23.7284, 8, 0);
            for (String tap : taps.split(",")) {
                int id = tap.matches("[a-z_]+") ? activity.getResources()
                        .getIdentifier(tap, "id", activity.getPackageName()) : 0;
                ArrayList<View> views = new ArrayList<>();
                activity.findViewById(R.id.tableLayout).findViewsWithText(views, tap,
                        View.FIND_VIEWS_WITH_TEXT);
                (id != 0 ? activity.findViewById(id) : views.get(0)).performClick();
                Host.idle();
            }
            if (taps.contains("sync")) {
                Host.waitForSnackbarAfter(activity, "Γίνεται ενημέρωση");
            }
        }
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        StringBuilder items = new StringBuilder();
        Menu menu = toolbar.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            items.append(" [").append(menu.getItem(i).getTitle()).append(']');
        }
        System.out.println("Toolbar: " + toolbar.getTitle() + ", menu:" + items);
        print(activity.findViewById(R.id.coordinator), "");
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String line = indent + view.getClass().getSimpleName();
        if (view.getId() != View.NO_ID) {
            line += " #" + view.getResources().getResourceEntryName(view.getId());
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line += " \"" + ((TextView) view).getText() + "\"";
        }
        System.out.println(line);
        if (view instanceof ViewGroup && !(view instanceof Toolbar)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
