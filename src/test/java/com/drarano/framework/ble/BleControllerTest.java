/*
 * Drives BleController through a full BLE camera setup under Robolectric, with ShadowCameraGatt
 * answering GATT reads and writes from a StandinBleCamera. The controller's listener appends each
 * status code and result to two parallel lists, and next() advances the main looper and checks
 * only the newest entry. The steps run in a fixed order: connect, a wrong then a right PIN, the AP
 * list, a wrong then a right Wi-Fi key, bind status and device info.
 */
package com.drarano.framework.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;

import standin.StandinBleCamera;

/** Sets a camera up over BLE through BleController: connect, PIN unlock, AP list, Wi-Fi, bind status. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCameraGatt.class)
public class BleControllerTest {
    /**
     * Status codes in arrival order; data holds the result that arrived with each, at the same
     * index.
     */
    private final List<Integer> codes = new ArrayList<>();
    private final List<Object> data = new ArrayList<>();

    /**
     * Advances main-looper time by the given seconds, asserts that the last code received equals
     * the expected one, and returns its result; earlier codes in the same interval are not
     * checked.
     */
    private Object next(int code, long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        assertEquals(code, (int) codes.get(codes.size() - 1));
        return data.get(data.size() - 1);
    }

    @Test
    public void connectUnlockListNetworksAndJoinOne() {
        StandinBleCamera camera = new StandinBleCamera("DCS-8000LH-1A2B", "135790", "B0:C5:54:00:00:02");
        // Set before connecting because the shadow reads this static field when the controller
        // discovers services and reads or writes.
        ShadowCameraGatt.camera = camera;
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("B0:C5:54:00:00:02");
        shadowOf(device).setName("DCS-8000LH-1A2B");
        BleController controller = BleController.getInstance(RuntimeEnvironment.getApplication());
        controller.setListener((status, result) -> {
            codes.add(status);
            data.add(result);
        });

        controller.connectDevice(new BleDevice(device));
        // Robolectric does not connect on its own, so the test reports a successful connection to
        // trigger service discovery.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        next(BleController.MSG_SERVICE_READY, 1);
        // MSG_SERVICE_READY is the last code, so MSG_CONNECTED is checked anywhere in the list
        // instead.
        assertTrue(codes.contains(BleController.MSG_CONNECTED));

        controller.authenticate("000000");
        next(BleController.MSG_FAILED, 2);
        assertFalse(camera.isUnlocked());
        controller.authenticate("135790");
        next(BleController.MSG_UNLOCKED, 2);

        controller.requestApList();
        ApListParser aps = (ApListParser) next(BleController.MSG_AP_INFO, 1);
        assertEquals(3, aps.getApList().size());
        assertEquals("HomeNet", aps.getApList().get(0).get("ssid"));

        controller.sendUserSettings("HomeNet", "1", "WPA2PSK", "AES", "wrong key");
        next(BleController.MSG_CONNECT_WIFI_OK, 1);
        controller.queryWifiState(true);
        // With the wrong key, the failure is only reported after 70 s of looper time.
        next(BleController.MSG_FAILED, 70);

        controller.sendUserSettings("HomeNet", "1", "WPA2PSK", "AES", "homepass1");
        next(BleController.MSG_CONNECT_WIFI_OK, 1);
        controller.queryWifiState(true);
        next(BleController.MSG_WIFI_STATE_OK, 1);
        controller.queryBindStatus(true);
        next(BleController.MSG_BIND_STATUS_OK, 1);
        assertEquals("HomeNet", camera.joinedNetwork());

        controller.requestDeviceStatus();
        // The device info returned after setup carries the PIN the camera was created with.
        assertEquals("135790", ((BleDevice.DeviceInfo) next(BleController.MSG_DEVICE_INFO, 1)).pin);
    }
}
