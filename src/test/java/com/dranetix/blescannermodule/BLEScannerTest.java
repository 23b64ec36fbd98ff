/*
 * Robolectric tests drive BLEScanner through the shadow Bluetooth adapter and LE scanner. A single
 * listener turns every callback into a string in events, and each test checks that sequence. Each
 * test also builds a fresh singleton, hands results or failures to the shadow's active scan
 * callback, and moves time forward with ShadowLooper to reach timeouts. The last two tests cover
 * the five-scans-in-thirty-seconds limit, first through the scanner and then on
 * BleScanVerification directly. JUnit makes a new test instance per test, so events starts empty
 * each time.
 */
package com.dranetix.blescannermodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.ParcelUuid;
import android.provider.Settings;

import com.dranetix.blescannermodule.exceptions.BleScanThrottleException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BLEScannerTest {

    private final List<String> events = new ArrayList<>();
    private final BLEScanner.BLEScannerCallback listener = new BLEScanner.BLEScannerCallback() {
        public void onStartScan() { events.add("start"); }
        public void onStopScan() { events.add("stop"); }
        public void onScanTimeout() { events.add("timeout"); }
        // A failure is recorded as "code message", for example "3 Scan failed. Internal Error".
        public void onScanFailed(int code, String message) { events.add(code + " " + message); }
        public void onScanResult(BluetoothDevice device, byte[] bytes) {
            // A result is recorded as the address plus the length of the raw record, or "none"
            // when the scanner passes null bytes.
            events.add("result " + device.getAddress() + " " + (bytes == null ? "none" : bytes.length));
        }
    };
    private BluetoothAdapter adapter;

    @Before
    public void setUp() {
        adapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter is enabled before each test because a disabled adapter makes startDeviceScan
        // report error 101 instead of scanning.
        shadowOf(adapter).setEnabled(true);
    }

    /** A new scanner for each test, since getInstance keeps the first one for the process. */
    private BLEScanner newScanner() {
        // The string must match BLEScanner's static field name; if that field is renamed,
        // setStaticField fails at run time.
        ReflectionHelpers.setStaticField(BLEScanner.class, "instance", null);
        BLEScanner scanner = BLEScanner.getInstance(RuntimeEnvironment.getApplication());
        scanner.setOnBLEScanListener(listener);
        return scanner;
    }

    private ShadowBluetoothLeScanner leScanner() {
        return shadowOf(adapter.getBluetoothLeScanner());
    }

    private ScanCallback activeCallback() {
        // This assumes at least one active scan; get(0) throws when none has started.
        return leScanner().getActiveScans().get(0).scanCallback();
    }

    /**
     * Swaps System.err for a buffer and restores it in finally even if the action throws. The
     * scanner's warnings and the throttle exception's trace are read from this text.
     */
    private String stderrOf(Runnable action) {
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out, true));
        try {
            action.run();
        } finally {
            System.setErr(err);
        }
        return out.toString();
    }

    @Test
    public void scanStartsLowLatencyAndReportsEachAdvertisement() {
        BLEScanner scanner = newScanner();
        scanner.startDeviceScan();

        assertTrue(scanner.isScanning());
        assertEquals(List.of("start"), events);
        ShadowBluetoothLeScanner.ScanParams scan = leScanner().getActiveScans().get(0);
        assertEquals(ScanSettings.SCAN_MODE_LOW_LATENCY, scan.scanSettings().getScanMode());

        // The advertisement has two records, 7 bytes in all: flags (length 2, type 0x01, value
        // 0x06) and manufacturer data (length 3, type 0xFF, bytes 0x34 0x12).
        byte[] advertisement = {2, 0x01, 0x06, 3, (byte) 0xFF, 0x34, 0x12};
        // parseFromBytes is hidden API, so it is reached through reflection.
        ScanRecord record = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes",
                ReflectionHelpers.ClassParameter.from(byte[].class, advertisement));
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                new ScanResult(device, record, -50, 0));
        assertEquals("result 00:11:22:33:44:55 7", events.get(1));
        // A result with no ScanRecord reaches the listener as null bytes, which is recorded as
        // "none".
        scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                new ScanResult(device, null, -50, 0));
        assertEquals("result 00:11:22:33:44:55 none", events.get(2));
    }

    @Test
    public void filtersGiveOneScanFilterPerValueAtEachStart() {
        BLEScanner scanner = newScanner();
        UUID service = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
        scanner.addFilterDeviceService(service);
        scanner.addFilterDeviceName("Sensor");
        // The name is added twice, yet the expected list holds one name filter. Filters come out
        // in the order service, name, address.
        scanner.addFilterDeviceName("Sensor");
        scanner.addFilterDeviceMacAddress("00:11:22:33:44:55");
        List<ScanFilter> expected = List.of(
                new ScanFilter.Builder().setServiceUuid(new ParcelUuid(service)).build(),
                new ScanFilter.Builder().setDeviceName("Sensor").build(),
                new ScanFilter.Builder().setDeviceAddress("00:11:22:33:44:55").build());

        scanner.startDeviceScan();
        assertEquals(expected, leScanner().getActiveScans().get(0).scanFilters());

        scanner.stopScan();
        // After a stop, the next start rebuilds the same filter list rather than appending a
        // second copy.
        scanner.startDeviceScan();
        assertEquals(expected, leScanner().getActiveScans().get(0).scanFilters());
    }

    @Test
    public void stopAndTimeoutEndTheScan() {
        BLEScanner scanner = newScanner();
        scanner.startDeviceScan();
        scanner.stopScan();
        assertFalse(scanner.isScanning());
        assertTrue(leScanner().getActiveScans().isEmpty());
        assertEquals(List.of("start", "stop"), events);

        scanner.setTimeoutInMs(6000);
        scanner.startDeviceScan();
        // With a 6000 ms timeout, the scan survives 5999 ms and ends on the next millisecond. It
        // reports "timeout", not "stop".
        ShadowLooper.idleMainLooper(5999, TimeUnit.MILLISECONDS);
        assertTrue(scanner.isScanning());
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertFalse(scanner.isScanning());
        assertTrue(leScanner().getActiveScans().isEmpty());
        assertEquals(List.of("start", "stop", "start", "timeout"), events);
    }

    @Test
    public void timeoutZeroIsTheDefaultAndUnderFiveSecondsWarns() {
        BLEScanner scanner = newScanner();
        scanner.setTimeoutInMs(0);
        scanner.startDeviceScan();
        // A zero timeout falls back to 29 minutes: still scanning one second before, stopped at
        // exactly 29 * 60 seconds.
        ShadowLooper.idleMainLooper(29 * 60 - 1, TimeUnit.SECONDS);
        assertTrue(scanner.isScanning());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(scanner.isScanning());

        scanner.setTimeoutInMs(1000);
        assertTrue(stderrOf(scanner::startDeviceScan).contains("Timeout is lesser than 5 seconds"));
        // A second start while scanning prints "Already Scanning" and adds no second active scan;
        // the size check confirms one.
        assertTrue(stderrOf(scanner::startDeviceScan).contains("Already Scanning"));
        assertEquals(1, leScanner().getActiveScans().size());
        scanner.stopScan();
        assertTrue(leScanner().getActiveScans().isEmpty());
    }

    @Test
    public void failuresAreReportedWithTheirCodes() {
        BLEScanner scanner = newScanner();
        shadowOf(adapter).setEnabled(false);
        scanner.startDeviceScan();
        // The disabled-adapter error is the first event because no scan starts.
        assertEquals("101 Bluetooth is not enabled. Please switch on Bluetooth to continue scanning"
                + " for devices.", events.get(0));

        shadowOf(adapter).setEnabled(true);
        scanner.startDeviceScan();
        // SCAN_FAILED_INTERNAL_ERROR is code 3. An unrecognised code such as 42 maps to "Unknown
        // error". subList(2, 4) skips the 101 failure and the second "start".
        activeCallback().onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        activeCallback().onScanFailed(42);
        assertEquals(List.of("3 Scan failed. Internal Error", "42 Unknown error"),
                events.subList(2, 4));

        // With airplane mode on, Android hands out no LE scanner.
        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 1);
        events.clear();
        // A new scanner is needed so it asks the adapter again; with airplane mode on there is no
        // LE scanner, giving code 102.
        newScanner().startDeviceScan();
        assertEquals(List.of("102 Scan failed. Bluetooth LE Scanner object is null"), events);

        // Unsupported Bluetooth is reported as code 100.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        events.clear();
        newScanner().startDeviceScan();
        assertEquals(List.of("100 Bluetooth is not supported in this mobile phone."), events);
    }

    @Test
    public void mainThreadDeliveryPostsThroughTheHandlerAndRemovalEndsCalls() {
        BLEScanner scanner = newScanner();
        scanner.allowOperationsOnMainThread(true);
        scanner.startDeviceScan();
        scanner.stopScan();
        // With main-thread delivery, callbacks are posted to a handler, so "stop" appears only
        // after the main looper runs.
        assertEquals(List.of("start"), events);
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("start", "stop"), events);

        scanner.startDeviceScan();
        scanner.stopScan();
        // The expected list shows that, of the calls queued before removal, only the second
        // "start" arrives. Nothing made after removal arrives at all.
        scanner.removeBLEScanCallback();
        ShadowLooper.idleMainLooper();
        scanner.startDeviceScan();
        scanner.stopScan();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("start", "stop", "start"), events);
    }

    @Test
    public void sixthScanWithinThirtySecondsIsRefused() {
        BLEScanner scanner = newScanner();
        // Five start/stop cycles use up the whole allowance in well under thirty seconds.
        for (int i = 0; i < 5; i++) {
            scanner.startDeviceScan();
            scanner.stopScan();
        }
        events.clear();
        // The refused start prints the throttle exception to stderr. It starts no scan and fires
        // no callback.
        String err = stderrOf(scanner::startDeviceScan);
        assertTrue(err.contains("BleScanThrottleException"));
        assertFalse(scanner.isScanning());
        assertTrue(events.isEmpty());
    }

    @Test
    public void verifyAllowsFiveScansInThirtySeconds() throws Exception {
        BleScanVerification verification = new BleScanVerification();
        for (int i = 0; i < 5; i++) {
            verification.verify();
        }
        try {
            verification.verify();
            throw new AssertionError("sixth scan passed");
        } catch (BleScanThrottleException e) {
            // The wait is given in whole seconds counted from the oldest stamp. A few milliseconds
            // have passed since then, so it can be 29 or 30.
            assertTrue(e.timeToWaitForNextScan >= 29 && e.timeToWaitForNextScan <= 30);
        }

        // Moving one stamp past the 30000 ms window frees one slot. The next verify succeeds and
        // writes its fresh stamp into that same slot, index 2.
        verification.previousScanTimeStamps[2] = System.currentTimeMillis() - 30001;
        verification.verify();
        assertTrue(verification.previousScanTimeStamps[2] > System.currentTimeMillis() - 30001);
    }
}
