package com.rensabex.roadnumbers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;

import com.rensabex.roadnumbers.sound.SoundList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void launcherIntentStartsTheMainScreen() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.rensabex.roadnumbers");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();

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
        assertTrue((activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // Both prompts are raised; the location one is asked while the phone state one is open.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(SoundList.getInstance().getList().get(SoundList.SYNC).getLoadedSound() > 0);
    }
}
