package com.cylavel.blependant.pendant;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the pendant, a Bluetooth LE device that this project cannot have. It lives in the
 * Robolectric host: ShadowPendantGatt hands it every GATT read and write of the app. Reads of
 * characteristics two to four are encoded from its own state, one byte a value and the name in
 * UTF-8; each write to characteristic one is kept and applied to that state, raising the counter
 * of the characteristic whose value it changed.
 */
public class Pendant {

    static final UUID SERVICE = UUID.fromString("4d696372-6f63-6869-702d-524e34383730");
    static final UUID CHARACTERISTIC_ONE = UUID.fromString("bf3fbd80-063f-11e5-9e69-0002a5d5c501");
    static final UUID CHARACTERISTIC_TWO = UUID.fromString("bf3fbd80-063f-11e5-9e69-0002a5d5c502");
    static final UUID CHARACTERISTIC_THREE = UUID.fromString("bf3fbd80-063f-11e5-9e69-0002a5d5c503");
    static final UUID CHARACTERISTIC_FOUR = UUID.fromString("bf3fbd80-063f-11e5-9e69-0002a5d5c504");
    // Generic Access and Generic Attribute, offered before the pendant's own service
    static final UUID[] STANDARD_SERVICES = {
            UUID.fromString("00001800-0000-1000-8000-00805f9b34fb"),
            UUID.fromString("00001801-0000-1000-8000-00805f9b34fb")};

    static final Map<String, Pendant> nearby = new HashMap<String, Pendant>();

    public final String address;
    // In the order that service discovery reports them
    final List<BluetoothGattService> services = new ArrayList<BluetoothGattService>();
    // A copy of every write to characteristic one, in order
    public final List<byte[]> writes = new ArrayList<byte[]>();

    // Characteristic two
    public int counterTwo = 1;
    public int[] serial = {0x12, 0x34, 0x56, 0x78, 0x9a};
    public int deviceType = 4;
    public int distributor = 7;
    public int batch = 3;
    public int firmwareMajor = 1, firmwareMinor = 2;
    public int therapyMajor = 2, therapyMinor = 5;
    public int resets = 0;
    public int battery = 3;
    public int hour = 9, minute = 5;

    // Characteristic three
    public int counterThree = 1;
    public int level = 2;
    public String programme = "STR";
    public int cycleDay = 3, cycleLength = 14;
    public int startDay = 3, startHour = 21, startMinute = 30;
    public int lastPersonalised = 127;
    public int prgx = 1;

    // Characteristic four
    public int counterFour = 1;
    public String name = "Pendant";

    public boolean unlocked = false;
    public boolean asleep = false;

    /** A pendant in range at this address, whose own service follows standardServices others. */
    public Pendant(String address, int standardServices) {
        this.address = address;
        for (int i = 0; i < standardServices; i++) {
            services.add(new BluetoothGattService(STANDARD_SERVICES[i], BluetoothGattService.SERVICE_TYPE_PRIMARY));
        }
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(CHARACTERISTIC_ONE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        for (UUID uuid : new UUID[] {CHARACTERISTIC_TWO, CHARACTERISTIC_THREE, CHARACTERISTIC_FOUR}) {
            service.addCharacteristic(new BluetoothGattCharacteristic(uuid,
                    BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ));
        }
        services.add(service);
        nearby.put(address, this);
    }

    /** Lets a Bluetooth LE scan of the phone find this pendant, by its name. The adapter must be on. */
    public void advertise() {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner())
                .addScanResult(new ScanResult(device, null, -60, 0));
    }

    /** The link the app opened to this pendant most recently. */
    private BluetoothGatt gatt() {
        List<BluetoothGatt> gatts = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)).getBluetoothGatts();
        return gatts.get(gatts.size() - 1);
    }

    public void linkUp() {
        shadowOf(gatt()).notifyConnection(address);
    }

    public void linkDown() {
        shadowOf(gatt()).notifyDisconnection(address);
    }

    /** The value of a status characteristic, as the pendant would send it now. */
    byte[] read(UUID characteristic) {
        String value;
        if (characteristic.equals(CHARACTERISTIC_TWO)) {
            value = chars(counterTwo, serial[0], serial[1], serial[2], serial[3], serial[4], deviceType,
                    distributor, batch, firmwareMajor, firmwareMinor, therapyMajor, therapyMinor, resets,
                    battery, hour, minute);
        } else if (characteristic.equals(CHARACTERISTIC_THREE)) {
            value = chars(counterThree, level) + programme + chars(cycleDay, cycleLength, startDay,
                    startHour, startMinute, lastPersonalised, prgx);
        } else {
            byte[] text = name.getBytes(StandardCharsets.UTF_8);
            byte[] data = new byte[text.length + 1];
            data[0] = (byte) counterFour;
            System.arraycopy(text, 0, data, 1, text.length);
            return data;
        }
        return value.getBytes(StandardCharsets.ISO_8859_1);
    }

    /** Applies a command written to characteristic one. Only the password opens a session. */
    void write(byte[] value) {
        byte[] data = Arrays.copyOf(value, value.length);
        writes.add(data);
        if (data[0] == 0) {
            unlocked = data[1] == 9;
        } else if (unlocked) {
            switch (data[0]) {
                case 1:
                    unlocked = false;
                    break;
                case 2:
                    hour = data[1];
                    minute = data[2];
                    counterTwo++;
                    break;
                case 3:
                    name = new String(data, 1, data.length - 2, StandardCharsets.UTF_8);
                    counterFour++;
                    break;
                case 4:
                    lastPersonalised = 0;
                    counterThree++;
                    break;
                case 5:
                    if (level != data[1]) {
                        level = data[1];
                        counterThree++;
                    }
                    break;
                case 6:
                    if (prgx != data[1]) {
                        prgx = data[1];
                        counterThree++;
                    }
                    break;
                case 7:
                    asleep = true;
                    unlocked = false;
                    break;
            }
        }
    }

    private static String chars(int... values) {
        StringBuilder builder = new StringBuilder();
        for (int value : values) {
            builder.appendCodePoint(value);
        }
        return builder.toString();
    }
}
