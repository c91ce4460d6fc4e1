/*
 * Checks the auto-sync switch: with nothing stored it starts checked, and each click stores the
 * new state under "autoSync" at once.
 */
package com.cylavel.blependant;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest {

    @Test
    public void autoSyncSwitchStartsOnAndStoresEachChange() {
        SetupActivity activity = Robolectric.setupActivity(SetupActivity.class);
        Switch autoSync = (Switch) activity.findViewById(R.id.switchAutoSyncTime);
        SharedPreferences preferences = activity.getSharedPreferences("com.example.blependant", Context.MODE_PRIVATE);
        assertTrue(autoSync.isChecked());

        autoSync.performClick();
        // Each getBoolean default is the opposite of the expected value, so the assertion passes
        // only if the click really stored one.
        assertFalse(preferences.getBoolean("autoSync", true));
        autoSync.performClick();
        assertTrue(preferences.getBoolean("autoSync", false));
    }
}
