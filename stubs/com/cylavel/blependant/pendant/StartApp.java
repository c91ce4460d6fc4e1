package com.cylavel.blependant.pendant;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.cylavel.blependant.DeviceActivity;
import com.cylavel.blependant.MainActivity;
import com.cylavel.blependant.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Not a test: the host's part in starting the app under Robolectric as a phone would, with
 * Bluetooth on, permissions granted and the pendant stand-in in range. It opens the launcher,
 * taps the first device found, lets DeviceActivity connect and handshake, and prints what each
 * screen shows, saving a PNG of each under target/. Run it with `mvn -B test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
        Pendant pendant = new Pendant("C4:7F:51:00:00:01", 2);
        pendant.advertise();

        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) main.findViewById(R.id.listViewDevices);
        for (int i = 0; i < list.getCount(); i++) {
            System.out.println("Launcher row " + i + ": " + String.valueOf(list.getItemAtPosition(i)).replace('\n', ' '));
        }
        save(main, "target/launcher.png");

        shadowOf(list).performItemClick(0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        DeviceActivity device = Robolectric.buildActivity(DeviceActivity.class, intent).setup().get();
        pendant.linkUp();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        for (int id : new int[] {R.id.textViewDeviceType, R.id.textViewTime, R.id.editTextName, R.id.spinnerLevel,
                R.id.spinnerPRGx, R.id.textViewProgram, R.id.textViewCycleDay, R.id.textViewWillRunAt,
                R.id.textViewPersonalised}) {
            View view = device.findViewById(id);
            Object shown = view instanceof Spinner ? ((Spinner) view).getSelectedItem() : ((TextView) view).getText();
            System.out.println(device.getResources().getResourceEntryName(id) + ": " + shown);
        }
        save(device, "target/device.png");
    }

    private static void save(Activity activity, String file) throws Exception {
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file);
    }
}
