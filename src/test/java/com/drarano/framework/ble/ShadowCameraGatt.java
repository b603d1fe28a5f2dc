/*
 * Replaces Robolectric's BluetoothGatt shadow so that GATT traffic goes to the StandinBleCamera
 * held in a static field. Service discovery builds one primary service with a read/write
 * characteristic for each ID the camera lists. Reads and writes are passed to the camera by short
 * UUID, and the result is reported at once through the GATT callback.
 */
package com.drarano.framework.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Build;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

import standin.StandinBleCamera;

/** Robolectric's GATT client, its reads and writes answered by the stand-in camera's GATT side. */
@Implements(BluetoothGatt.class)
public class ShadowCameraGatt extends ShadowBluetoothGatt {
    /**
     * Static so a test can set it before any BluetoothGatt, and thus any shadow, exists; all
     * instances share it.
     */
    public static StandinBleCamera camera;

    @RealObject private BluetoothGatt gatt;

    private static String shortUuid(BluetoothGattCharacteristic c) {
        // Takes characters 4 to 7 of the UUID string, uppercased; a UUID string beginning
        // 0000d001- gives "D001".
        return c.getUuid().toString().substring(4, 8).toUpperCase();
    }

    @Implementation(minSdk = Build.VERSION_CODES.O)
    @Override
    protected boolean discoverServices() {
        // Adds the service only the first time, so repeated discovery does not register it twice.
        if (getServices().isEmpty()) {
            BluetoothGattService service = new BluetoothGattService(BleDevice.BleUuid.fromShortUuid("D001"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            for (String id : StandinBleCamera.CHARACTERISTICS) {
                service.addCharacteristic(new BluetoothGattCharacteristic(BleDevice.BleUuid.fromShortUuid(id),
                        BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                        BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE));
            }
            addDiscoverableService(service);
        }
        return super.discoverServices();
    }

    @Implementation(minSdk = Build.VERSION_CODES.O)
    @Override
    protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        // A null value from the camera leaves the characteristic's value unchanged and is reported
        // with the camera's error status.
        String value = camera.read(shortUuid(characteristic));
        if (value != null) characteristic.setValue(value);
        getGattCallback().onCharacteristicRead(gatt, characteristic, value != null ? BluetoothGatt.GATT_SUCCESS : StandinBleCamera.GATT_ERROR);
        // Returns true to accept the request; the result has already been delivered through the
        // callback.
        return true;
    }

    @Implementation(minSdk = Build.VERSION_CODES.O)
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        // Decodes the written bytes with the platform charset and passes the camera's returned
        // status straight to the callback.
        int status = camera.write(shortUuid(characteristic), new String(characteristic.getValue()));
        getGattCallback().onCharacteristicWrite(gatt, characteristic, status);
        return true;
    }
}
