package com.cylavel.blependant.pendant;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.Comparator;
import java.util.List;

/**
 * Part of the pendant stand-in: Robolectric's GATT link, with the pendant at the other end. It
 * offers the pendant's services in the pendant's own order, fills each read from the pendant's
 * state and hands each write to it; Robolectric's shadow does the rest.
 */
@Implements(BluetoothGatt.class)
public class ShadowPendantGatt extends ShadowBluetoothGatt {

    @RealObject
    BluetoothGatt realGatt;

    private Pendant pendant() {
        return Pendant.nearby.get(realGatt.getDevice().getAddress());
    }

    @Implementation
    @Override
    protected boolean discoverServices() {
        for (BluetoothGattService service : pendant().services) {
            addDiscoverableService(service);
        }
        return super.discoverServices();
    }

    @Implementation
    @Override
    protected List<BluetoothGattService> getServices() {
        List<BluetoothGattService> services = super.getServices();
        services.sort(Comparator.comparingInt(pendant().services::indexOf));
        return services;
    }

    @Implementation
    @Override
    protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        // The value is set before the read is reported, so the callback sees it straight away. On
        // Android, it arrives from the device later.
        characteristic.setValue(pendant().read(characteristic.getUuid()));
        return super.readCharacteristic(characteristic);
    }

    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        pendant().write(characteristic.getValue());
        return super.writeCharacteristic(characteristic);
    }
}
