/*
 * Finds nearby devices with a Bluetooth LE scan and opens one on a tap. The scan starts in one of
 * two places: in onCreate when every permission is already held, or in onRequestPermissionsResult
 * when the user grants all of them. If any permission is refused, no scan runs. The scan callback
 * and the list's click listener share two things, deviceAddresses and deviceAdapter, and these
 * must grow in step because a tapped row's position indexes both.
 */
package com.cylavel.blependant;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Launcher screen. Scans for pendants with Bluetooth LE, lists each device found once, and opens
 * DeviceActivity with the tapped device's address in the "btAddress" extra.
 */
public class MainActivity extends AppCompatActivity {

    // Scanning needs these at run time from Android 12 on, and location before that
    final String[] PERMISSIONS = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            ? new String[] {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}
            : new String[] {Manifest.permission.ACCESS_FINE_LOCATION};

    /**
     * Set once in onCreate, then used both to start the scan and to stop it when a row is tapped.
     */
    BluetoothLeScanner bluetoothLeScanner;

    // Addresses of the listed devices, in the order of the list's rows
    List<String> deviceAddresses = new ArrayList<String>();
    ArrayAdapter<String> deviceAdapter;

    /**
     * Results arrive on every advertisement, so the same device is reported again and again while
     * the scan runs.
     */
    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            // The address alone decides if the device is new, and the row and the address are
            // added together or not at all. So row n always matches deviceAddresses.get(n): a
            // device that advertises twice gives one row and one address.
            if (!deviceAddresses.contains(device.getAddress())) {
                deviceAddresses.add(device.getAddress());
                deviceAdapter.add(device.getName() + "\n" + device.getAddress());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        bluetoothLeScanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();

        deviceAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        ListView deviceList = (ListView) findViewById(R.id.listViewDevices);
        deviceList.setAdapter(deviceAdapter);
        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
                // Stopping here stops further results from changing this list while DeviceActivity
                // runs.
                bluetoothLeScanner.stopScan(scanCallback);
                Intent deviceIntent = new Intent(MainActivity.this, DeviceActivity.class);
                // pos is valid for deviceAddresses because each row was appended in the same step
                // as its address.
                deviceIntent.putExtra("btAddress", deviceAddresses.get(pos));
                startActivity(deviceIntent);
            }
        });

        // One missing permission is enough to ask for the whole set at once, with request code 0.
        // The return leaves the scan to onRequestPermissionsResult.
        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, PERMISSIONS, 0);
                return;
            }
        }
        bluetoothLeScanner.startScan(scanCallback);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The request code is not checked. A single refusal returns without scanning, and this
        // class never asks again.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        bluetoothLeScanner.startScan(scanCallback);
    }
}
