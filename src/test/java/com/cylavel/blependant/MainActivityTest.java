/*
 * Checks the launcher with Bluetooth on and the scan permissions granted. A pendant that
 * advertises twice must give one row, made of its name and address, and a tap on that row must
 * start DeviceActivity with the address in "btAddress".
 */
package com.cylavel.blependant;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.widget.ListView;

import com.cylavel.blependant.pendant.Pendant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void scannedPendantIsListedOnceAndATapOpensIt() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
        Pendant pendant = new Pendant("C4:7F:51:00:00:01", 2);
        // Both results are queued before the activity starts scanning, so the single row expected
        // below depends on the duplicate check by address.
        pendant.advertise();
        pendant.advertise();

        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ListView list = (ListView) activity.findViewById(R.id.listViewDevices);
        assertEquals(1, list.getCount());
        assertEquals("Pendant\nC4:7F:51:00:00:01", list.getItemAtPosition(0));

        shadowOf(list).performItemClick(0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(DeviceActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("C4:7F:51:00:00:01", intent.getStringExtra("btAddress"));
    }
}
