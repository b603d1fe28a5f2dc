/*
 * Scans for Bluetooth Low Energy devices that advertise one fixed service UUID and reports each
 * newly seen device to a single listener on the main thread. init must run first to get the
 * adapter and, on API 21 and later, the scanner. startScan and stopScan then choose the legacy
 * adapter scan or the newer scanner by API level. Both scan paths feed onDeviceFound, which keeps
 * a per-scan list of devices with no repeated addresses. On the legacy path, onLeScan first parses
 * the raw advertisement to check the service UUID, because that scan runs unfiltered.
 */
package com.drarano.framework.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Log;

import com.drarano.framework.log.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BleManager implements BluetoothAdapter.LeScanCallback {
    private static String TAG = "BLEManager";
    /**
     * Created when the class loads, so every caller shares one device list and one listener.
     */
    private static BleManager instance = new BleManager();
    private BluetoothAdapter adapter;
    /**
     * Devices found in the current scan; cleared on every start and stop under this object's lock,
     * which onDeviceFound also holds.
     */
    private ArrayList<BleDevice> devices = new ArrayList<BleDevice>();
    private DeviceListener listener;
    private BluetoothLeScanner scanner;
    private LollipopScanCallback scanCallback;
    private boolean scanning;
    /**
     * When non-null, onDeviceFound reports only the latest device through pendingDevice instead of
     * building the list; startScan and stopScan both reset it to null.
     */
    private UUID filterUuid;
    private BleDevice pendingDevice;
    /**
     * Bound to the main looper so that listener callbacks leave the scan callback threads and run
     * on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    public static synchronized BleManager getInstance() {
        return BleManager.instance;
    }

    public interface DeviceListener {
        void onDevice(BleDevice device);

        void onDeviceList(ArrayList<BleDevice> deviceList);
    }

    public void setListener(DeviceListener listener) {
        this.listener = listener;
    }

    /**
     * Returns true only when scanning can start: on API 21+ a scanner must exist, which the
     * platform does not supply while Bluetooth is off; on API 18–20 the adapter must be enabled;
     * with no adapter the result is false.
     */
    public boolean init(Context context) {
        boolean flag = false;

        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        this.adapter = bluetoothManager.getAdapter();
        if (adapter == null) {
            Log.e(TAG, "Create Bluetooth Failed!");
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                initScanner();
                flag = (scanner != null);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                flag = adapter.isEnabled();
            } else {
                flag = true;
            }
        }
        return flag;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void initScanner() {
        this.scanner = adapter.getBluetoothLeScanner();
        scanCallback = new LollipopScanCallback();
    }

    private UUID getServiceUuid() {
        // The literal passes through formatUuid, which reverses its byte order before parsing, so
        // the UUID used for matching differs from the literal text.
        return UUID.fromString(formatUuid("2f897f10-a749-24a0-2641-44cd0a4f23eb"));
    }

    public void startScan() {
        // Clearing the list here means devices seen in an earlier scan are reported again.
        this.scanning = true;
        synchronized (this) { this.devices.clear(); }
        this.filterUuid = null;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            UUID[] uuids = new UUID[1];
            uuids[0] = getServiceUuid();

            // The legacy scan gets no UUID filter, so every advertisement reaches onLeScan, which
            // does the filtering itself.
            adapter.startLeScan(this);
        } else {
            startLollipopScan();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void startLollipopScan() {
        ArrayList<ScanFilter> scanFilters = new ArrayList<ScanFilter>();
        scanFilters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(getServiceUuid())).build());
        // Low-power mode trades discovery speed for battery; if init found no scanner, nothing
        // starts and no error is reported.
        ScanSettings scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).build();
        if (null != scanner) {
            this.scanner.startScan(scanFilters, scanSettings, this.scanCallback);
        }
    }

    public void stopScan() {
        this.scanning = false;
        synchronized (this) { this.devices.clear(); }
        this.filterUuid = null;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            adapter.stopLeScan(this);
        } else {
            if (null != scanner)
                scanner.stopScan(scanCallback);
        }
    }

    /**
     * Synchronized because scan results arrive on platform callback threads while startScan and
     * stopScan clear the list from the caller's thread.
     */
    private synchronized void onDeviceFound(BluetoothDevice device) {

        if (filterUuid == null) {
            Iterator<BleDevice> deviceIterator = this.devices.iterator();
            while (deviceIterator.hasNext()) {
                BleDevice bleDevice = deviceIterator.next();
                // Devices are matched by address, so a device that keeps advertising is added and
                // reported only once per scan.
                if (bleDevice.getAddress().equals(device.getAddress()))
                    return;
            }

            final BleDevice bleDevice = new BleDevice(device);
            this.devices.add(bleDevice);
            Log.i(TAG, "Scanned new device - " + bleDevice);
            if (this.listener != null) {
                // The runnable passes a copy of the devices list taken when this device was added.
                final ArrayList<BleDevice> snapshot = new ArrayList<BleDevice>(devices);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The whole list goes out before the single new device, both inside one
                        // main-thread task.
                        listener.onDeviceList(snapshot);
                        listener.onDevice(bleDevice);
                    }
                });
            }
        } else {
            this.pendingDevice = new BleDevice(device);
            if (this.listener != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Reads the field when the task runs, not when it was posted, so if
                        // another device arrived in between, the listener gets the newer one.
                        listener.onDevice(pendingDevice);
                    }
                });
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    class LollipopScanCallback extends ScanCallback {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            onDeviceFound(device);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            // Batched results take the same per-device path, so they are checked for repeated
            // addresses too.
            for (ScanResult result : results) {
                BluetoothDevice device = result.getDevice();
                onDeviceFound(device);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
/*
* 1 SCAN_FAILED_ALREADY_STARTED 已经在开启扫描
* 2 SCAN_FAILED_APPLICATION_REGISTRATION_FAILED 无法注册扫描
* 3 SCAN_FAILED_INTERNAL_ERROR 内部错误
* 4 SCAN_FAILED_FEATURE_UNSUPPORTED 不支持该功能
* */
            Log.d(TAG, "Error Code: " + errorCode);
            // Only logs; the scan is not retried and the listener is not told.
            switch (errorCode) {
                case 1:
                    Log.d(TAG, "Fails to start scan as BLE scan with the same settings is already started by the app.");
                    break;
                case 2:
                    Log.d(TAG, "Fails to start scan as app cannot be registered.");
                    break;
                case 3:
                    Log.d(TAG, "Fails to start scan due an internal error.");
                    break;
                case 4:
                    Log.d(TAG, "Fails to start power optimized scan as this feature is not supported.");
                    break;
            }
        }
    }

    /**
     * Walks advertisement data as length-type-value structures, where the length byte counts the
     * type byte plus the data, and collects the 16-bit and 128-bit service UUIDs. A zero length
     * ends the walk.
     */
    private List<UUID> parseUuids(byte[] advdata) {
        List<UUID> uuids = new ArrayList<UUID>();

        int offset = 0;
        while (offset < advdata.length - 2) {
            int length = advdata[offset++] & 0xFF;
            if (length == 0) break;

            int type = advdata[offset++];
            switch (type) {
                case 0x02: // Partial list of 16-bit UUIDs
                case 0x03: // Complete list of 16-bit UUIDs
                    while (length > 1 && offset + 1 < advdata.length) {
                        int low = advdata[offset] & 0xFF;
                        // A 16-bit value is stored low byte first and widened into the Bluetooth
                        // base UUID; for example, bytes 0x34 0x12 give 0x1234 and so
                        // 00001234-0000-1000-8000-00805f9b34fb.
                        uuids.add(UUID.fromString(String.format(
                                "%08x-0000-1000-8000-00805f9b34fb", ((advdata[offset + 1] & 0xFF) << 8) + low)));

                        length -= 2;
                        offset += 2;
                    }
                    break;

                case 0x06: // Partial list of 128-bit UUIDs
                case 0x07: // Complete list of 128-bit UUIDs
                    while (length >= 16) {
                        try {
                            // 128-bit UUIDs are little-endian too, so the first eight bytes read
                            // as the least significant half and the next eight as the most
                            // significant half.
                            ByteBuffer buffer = ByteBuffer.wrap(advdata, offset, 16).order(ByteOrder.LITTLE_ENDIAN);
                            long lsb = buffer.getLong();
                            long msb = buffer.getLong();
                            uuids.add(new UUID(msb, lsb));
                        } catch (IndexOutOfBoundsException e) {
                            // Defensive programming.
                            Logger.error(TAG, "BLEDEvice", e.toString());
                            continue;
                        } finally {
                            // Move the offset to read the next uuid.
                            offset += 16;
                            length -= 16;
                        }
                    }
                    break;

                default:
                    // Skips the data of other types; length - 1 because the type byte has already
                    // been read.
                    offset += length - 1;
                    break;
            }
        }
        return uuids;
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] bytes) {
        List<UUID> uuids = this.parseUuids(bytes);
        // A device is reported when its advertisement lists the filter UUID or the fixed service
        // UUID; all others are dropped.
        if (filterUuid != null && uuids.contains(filterUuid)) {
            onDeviceFound(device);
        } else if (uuids.contains(getServiceUuid())) {
            onDeviceFound(device);
        }
    }

    /**
     * Removes the dashes, reverses the 32 hex digits pair by pair, then puts the dashes back. Each
     * insert shifts later positions by one, so indexes 8, 13, 18 and 23 give the usual 8-4-4-4-12
     * grouping.
     */
    private String formatUuid(String uuid) {
        String compactId = uuid.replace("-", "");
        StringBuilder section1 = new StringBuilder(reverseHexPairs(compactId));
        section1.insert(8, '-');
        section1.insert(13, '-');
        section1.insert(18, '-');
        section1.insert(23, '-');

        return section1.toString();
    }

    /**
     * Reverses the order of two-character groups and keeps each pair intact, so "a1b2c3" becomes
     * "c3b2a1"; input must have an even length of at least two, otherwise the result is null.
     */
    private String reverseHexPairs(String number) {
        String reverseNumber = null;
        int size = number.length();
        if (2 <= size && 1 != (size % 2)) {
            char[] number_array = number.toCharArray();
            char[] reverseNumber_array = new char[number_array.length];
            int j = 0;
            for (int i = number_array.length - 2; 0 <= i; i -= 2, j += 2) {
                reverseNumber_array[j] = number_array[i];
                reverseNumber_array[j + 1] = number_array[i + 1];
            }

            reverseNumber = new String(reverseNumber_array);
        }

        return reverseNumber;
    }
}
