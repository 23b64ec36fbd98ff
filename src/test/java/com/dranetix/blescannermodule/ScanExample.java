/*
 * Runs the library end to end as an app would. The app sets a "Thermo" name filter and a 10 s
 * timeout, and its listener parses each record with AdvertisementParser and prints the flags and
 * manufacturer data. Three devices then advertise through advertise, which builds raw records and
 * hands them to matching active scans. Only the device named "Thermo" passes the filter. Advancing
 * the looper by the timeout ends the scan with onScanTimeout.
 */
package com.dranetix.blescannermodule;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import com.dranetix.blescannermodule.advertisement.AdvManufacturerData;
import com.dranetix.blescannermodule.advertisement.AdvertisementParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.HexFormat;
import java.util.concurrent.TimeUnit;

/**
 * A short example of the library as an app uses it, run by
 * {@code mvn -B -q test -Dtest=ScanExample}. Robolectric stands in for Android, and this class
 * stands in for the BLE devices: it hands each device's advertisement to every active scan whose
 * filters let it through.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanExample {

    @Test
    public void run() {
        // The app.
        BLEScanner scanner = BLEScanner.getInstance(RuntimeEnvironment.getApplication());
        scanner.addFilterDeviceName("Thermo");
        scanner.setTimeoutInMs(10000);
        scanner.setOnBLEScanListener(new BLEScanner.BLEScannerCallback() {
            public void onStartScan() {
                System.out.println("scan started");
            }

            public void onStopScan() {
                System.out.println("scan stopped");
            }

            public void onScanTimeout() {
                System.out.println("scan timed out");
            }

            public void onScanFailed(int errorCode, String errorMessage) {
                System.out.println("scan failed: " + errorCode + " " + errorMessage);
            }

            public void onScanResult(BluetoothDevice device, byte[] scanRecord) {
                // parseData keeps its results in static state, so the getters are read right away,
                // before another record is parsed.
                AdvertisementParser.parseData(scanRecord);
                AdvManufacturerData manufacturer = AdvertisementParser.getManufacturerDataPacket();
                // For the Thermo device, flags 0x06 print as [0, 1, 1, 0, 0, 0, 0, 0]. The
                // manufacturer bytes 59 00 15 2A split into id "5900" and data "152A".
                HexFormat hex = HexFormat.of().withUpperCase();
                System.out.println("found " + device.getAddress()
                        + " flags " + Arrays.toString(AdvertisementParser.getAdvGeneral().binaryData)
                        + " manufacturer " + hex.formatHex(manufacturer.id)
                        + " data " + hex.formatHex(manufacturer.data));
            }
        });

        // The devices: Bluetooth on, and three advertisers.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        scanner.startDeviceScan();
        // Of the three advertisers, only this one's name matches the filter.
        advertise(adapter, "C0:FF:EE:00:00:01", "Thermo", new byte[] {0x59, 0x00, 0x15, 0x2A});
        advertise(adapter, "C0:FF:EE:00:00:02", "Lamp", new byte[] {0x4C, 0x00, 0x01});
        advertise(adapter, "C0:FF:EE:00:00:03", "Scale", new byte[] {0x06, 0x00, 0x50, 0x46});

        // Ten seconds equals the 10000 ms timeout, so the scan ends and "scan timed out" is
        // printed.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
    }

    /** Flags, complete name and manufacturer data, as a device advertises them. */
    private static void advertise(BluetoothAdapter adapter, String address, String name,
            byte[] manufacturerData) {
        // The size is 3 bytes of flags, 2 header bytes plus the name, and 2 header bytes plus the
        // data. "Thermo" with 4 data bytes gives 3 + 2 + 6 + 2 + 4 = 17.
        byte[] bytes = new byte[3 + 2 + name.length() + 2 + manufacturerData.length];
        int i = 0;
        bytes[i++] = 2;
        bytes[i++] = 0x01;
        bytes[i++] = 0x06;
        // Each length byte counts the type byte plus the payload.
        bytes[i++] = (byte) (name.length() + 1);
        bytes[i++] = 0x09;
        for (char c : name.toCharArray()) {
            // Casting a char to byte keeps only its low 8 bits, which is enough for ASCII names
            // like these.
            bytes[i++] = (byte) c;
        }
        bytes[i++] = (byte) (manufacturerData.length + 1);
        bytes[i++] = (byte) 0xFF;
        System.arraycopy(manufacturerData, 0, bytes, i, manufacturerData.length);

        ScanRecord record = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes",
                ReflectionHelpers.ClassParameter.from(byte[].class, bytes));
        ScanResult result = new ScanResult(adapter.getRemoteDevice(address), record, -60, 0);
        for (ShadowBluetoothLeScanner.ScanParams scan
                : shadowOf(adapter.getBluetoothLeScanner()).getActiveScans()) {
            // A scan with no filters accepts everything. Otherwise any one matching filter is
            // enough, because the results are OR-ed.
            boolean passes = scan.scanFilters().isEmpty();
            for (ScanFilter filter : scan.scanFilters()) {
                passes |= filter.matches(result);
            }
            if (passes) {
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }
}
