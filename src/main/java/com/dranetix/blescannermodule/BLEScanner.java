/*
 * Wraps the platform Bluetooth LE scanner as one shared instance that starts and stops scans and
 * reports events to a single BLEScannerCallback. startDeviceScan checks the adapter, refuses a
 * second concurrent scan and any start over the BleScanVerification rate limit, then arms a
 * timeout on the handler. It then builds filters from the add* buffers and starts the scan with a
 * fresh ScanCallback that forwards results and failures. stopScan runs either from the caller or
 * from ScanTimeoutRunnable, and timeoutFlag decides whether it reports a stop or a timeout.
 * Filters, timeout and listener must be set before startDeviceScan, which reads them.
 */
package com.dranetix.blescannermodule;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelUuid;

import androidx.annotation.RequiresApi;

import com.dranetix.blescannermodule.exceptions.BLEScanException;
import com.dranetix.blescannermodule.exceptions.BLEScanTimeoutException;
import com.dranetix.blescannermodule.exceptions.BleScanThrottleException;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class BLEScanner {

    private BluetoothAdapter bluetoothAdapter;
    private BluetoothLeScanner bluetoothLeScanner;
    private ScanCallback scanCallback;
    /**
     * Created with no Looper argument, so it binds to the Looper of the thread that constructs the
     * singleton; timeouts and posted callbacks run on that thread.
     */
    private Handler handler = new Handler();
    private ScanTimeoutRunnable scanTimeoutRunnable;
    private BLEScannerCallback callback;
    /**
     * Created by the first getInstance call and returned to every later one, whatever context they
     * pass.
     */
    private static BLEScanner instance = null;
    private BluetoothAdapter.LeScanCallback leScanCallback;
    /**
     * Set to true only by ScanTimeoutRunnable and cleared at each start; stopScan reads it to
     * choose onScanTimeout over onStopScan.
     */
    private boolean timeoutFlag;
    private boolean isScanning;
    /**
     * When true, the failure, stop and timeout callbacks are posted to handler; onStartScan and
     * onScanResult are always called directly.
     */
    private boolean allowOperationsOnUIThread = false;
    private BleScanVerification bleScanVerification;

    /**
     * Synchronized so two threads making the first call cannot each build an instance.
     */
    public synchronized static BLEScanner getInstance(Context context) {
        if (instance == null) {
            instance = new BLEScanner(context);
        }

        return instance;
    }

    private BLEScanner(Context context) {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        bleScanVerification = new BleScanVerification();
        scanTimeoutRunnable = new ScanTimeoutRunnable(this);
    }

    /**
     * Static with an explicit scanner reference, so a single runnable object can be posted and
     * later removed by identity.
     */
    private static class ScanTimeoutRunnable implements Runnable{

        private BLEScanner scanner;

        private ScanTimeoutRunnable(BLEScanner scanner) {
            this.scanner = scanner;
        }

        @Override
        public void run() {
            // Set before stopScan so that call reports a timeout rather than a normal stop.
            scanner.timeoutFlag = true;
            scanner.stopScan();
        }
    }

    private static final int MINIMUM_SCAN_TIMEOUT = 5000;
    /**
     * Used when no timeout was set: 1,740,000 ms is 29 minutes.
     */
    private static final int DEFAULT_SCAN_TIMEOUT = 1740000;
    /**
     * LinkedHashSets drop duplicate entries and keep insertion order; nothing here removes
     * entries, so filters added for one scan apply to every later scan.
     */
    private Set<String> deviceNameFilterBuffer = new LinkedHashSet<>();
    private Set<String> deviceMacAddressFilterBuffer = new LinkedHashSet<>();
    private Set<UUID> deviceServiceUUIDFilterBuffer = new LinkedHashSet<>();
    private List<ScanFilter> scanFilters = new ArrayList<>();
    /**
     * Zero means unset; startDeviceScan replaces it with DEFAULT_SCAN_TIMEOUT and keeps that value
     * for later scans.
     */
    private long timeout = 0;

    public interface BLEScannerCallback {
        void onStartScan();
        void onStopScan();
        void onScanTimeout();
        void onScanFailed(int errorCode, String errorMessage);
        void onScanResult(BluetoothDevice result, byte[] manufacturerData);
    }

    /**
     * Method that returns ScanSettings object for Bluetooth LE Scan. Used only after
     * Android 6.0(SDK 23)
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private ScanSettings getScanSettings() {
        // Low latency with report delay 0 delivers each match at once rather than in batches;
        // aggressive matching with one advertisement reports a device after a single sighting.
        int scanMode = ScanSettings.SCAN_MODE_LOW_LATENCY;
        int callbackType = ScanSettings.CALLBACK_TYPE_ALL_MATCHES;
        int matchMode = ScanSettings.MATCH_MODE_AGGRESSIVE;
        int numofMatches = ScanSettings.MATCH_NUM_ONE_ADVERTISEMENT;
        long reportDelay = 0;

        return new ScanSettings.Builder()
                .setScanMode(scanMode)
                .setCallbackType(callbackType)
                .setMatchMode(matchMode)
                .setNumOfMatches(numofMatches)
                .setReportDelay(reportDelay)
                .build();
    }

    /**
     * Method that returns list of ScanFilters for Bluetooth LE Scan.
     */
    private List<ScanFilter> getScanFilters() {

        ScanFilter scanFilter;
        // Rebuilt from the buffers at each start, so earlier scans' filters are not repeated.
        scanFilters.clear();

        // Each UUID, name and address becomes its own ScanFilter, and a result matching any one of
        // them is reported; for example, one UUID and two names give three filters. With all
        // buffers empty the list is empty and no filtering applies.
        if(deviceServiceUUIDFilterBuffer != null) {
            for (UUID serviceUUID : deviceServiceUUIDFilterBuffer) {
                scanFilter = new  ScanFilter.Builder().setServiceUuid(new ParcelUuid(serviceUUID)).build();
                scanFilters.add(scanFilter);
            }

            if (deviceNameFilterBuffer != null) {
                for (String deviceName : deviceNameFilterBuffer) {
                    scanFilter = new ScanFilter.Builder().setDeviceName(deviceName).build();
                    scanFilters.add(scanFilter);
                }
            }

            if (deviceMacAddressFilterBuffer != null) {
                for (String macAddress : deviceMacAddressFilterBuffer) {
                    scanFilter = new ScanFilter.Builder().setDeviceAddress(macAddress).build();
                    scanFilters.add(scanFilter);
                }
            }
        }

        return scanFilters;
    }

    /**
     * Checks run in order: adapter exists (100), adapter enabled (101), not already scanning, the
     * scan-rate guard, then the timeout is armed and the scan started. Error 102 is reported, and
     * the timeout disarmed, if no LE scanner is available.
     */
    public void startDeviceScan() {

        if (bluetoothAdapter == null) {
            if (callback != null) {
                if (allowOperationsOnUIThread) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onScanFailed(100, "Bluetooth is not supported in this mobile phone.");
                            }
                        }
                    });
                } else {
                    callback.onScanFailed(100, "Bluetooth is not supported in this mobile phone.");
                }
            }
            return;
        } else {
            if (!bluetoothAdapter.isEnabled()) {
                if (callback != null) {
                    if (allowOperationsOnUIThread) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (callback != null) {
                                    callback.onScanFailed(101, "Bluetooth is not enabled. Please switch on Bluetooth to continue scanning for devices.");
                                }
                            }
                        });
                    } else {
                        callback.onScanFailed(101, "Bluetooth is not enabled. Please switch on Bluetooth to continue scanning for devices.");
                    }
                }
                return;
            }
        }

        // Checked before the rate guard, so a refused duplicate start uses none of the five
        // allowed slots.
        if(isScanning) {
            try {
                throw new BLEScanException("Already Scanning");
            } catch (BLEScanException e) {
                e.printStackTrace();
            }
            // Refused, so the running scan keeps its callback and can still be stopped.
            return;
        }

        // At most five scans in any 30 s: a throttled start is refused.
        try {
            // Records this start's time in the guard's window only when it passes; a throttled
            // start is not recorded.
            bleScanVerification.verify();
        } catch (BleScanThrottleException e) {
            e.printStackTrace();
            return;
        }

        // Cleared so a timeout from an earlier scan cannot turn this scan's manual stop into a
        // timeout report.
        timeoutFlag = false;

        if (timeout == 0) {
            timeout = DEFAULT_SCAN_TIMEOUT;
        }

        if (timeout < MINIMUM_SCAN_TIMEOUT) {
            try {
                throw new BLEScanTimeoutException("Timeout is lesser than 5 seconds. Please set timeout greater than 5 seconds");
            } catch (BLEScanTimeoutException e) {
                e.printStackTrace();
            }
        }


        // scanTimeoutRunnable calls stopScan on the handler's thread after timeout milliseconds unless
        // stopScan removes it first.
        handler.postDelayed(scanTimeoutRunnable, timeout);

        // The platform returns null here when Bluetooth is not on, which the null branch below
        // handles.
        bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();

        // A new callback per scan; stopScan must pass this same object to stop this scan, so the
        // field is replaced only here.
        scanCallback = new ScanCallback() {

            @Override
            public void onScanResult(int callbackType, final ScanResult result) {
                BluetoothDevice newDevice = result.getDevice();

                if (newDevice == null) {
                    return;
                }

                if (callback != null) {
                    // The raw scan record bytes are the length-type-value layout that
                    // AdvertisementParser.parseData walks.
                    // A result without a scan record is passed on with null bytes.
                    callback.onScanResult(newDevice, result.getScanRecord() == null ? null
                            : result.getScanRecord().getBytes());
                }
            }

            @Override
            public void onScanFailed(final int errorCode) {
                super.onScanFailed(errorCode);

                String message = "Unknown error";

                // Codes other than these four keep the "Unknown error" message.
                switch (errorCode) {
                    case SCAN_FAILED_ALREADY_STARTED : {
                        message = "Scan failed. Already Started";
                        break;
                    }
                    case SCAN_FAILED_APPLICATION_REGISTRATION_FAILED : {
                        message = "Scan failed. Applicaton registration failed";
                        break;
                    }
                    case SCAN_FAILED_INTERNAL_ERROR : {
                        message = "Scan failed. Internal Error";
                        break;
                    }
                    case SCAN_FAILED_FEATURE_UNSUPPORTED : {
                        message = "Scan failed. Feature unsupported";
                        break;
                    }
                }

                if (callback != null) {
                    if (allowOperationsOnUIThread) {
                        final String finalMessage = message;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (callback != null) {
                                    callback.onScanFailed(errorCode, finalMessage);
                                }
                            }
                        });
                    } else {
                        callback.onScanFailed(errorCode, message);
                    }
                }

            }
        };

        ScanSettings scanSettings = null;

        List<ScanFilter> scanFilters = getScanFilters();

        if (bluetoothLeScanner != null) {

           // Below API 23 scanSettings stays null and is passed as is.
           if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
               scanSettings = getScanSettings();
           }

           bluetoothLeScanner.startScan(scanFilters, scanSettings, scanCallback);
           // Set only once startScan has been called, so the 102 failure path leaves the scanner
           // not scanning.
           isScanning = true;

           if (callback != null) {
               // Called directly on the calling thread, unlike the failure reports.
               callback.onStartScan();
           }
        } else {
            // No scan started, so no timeout may report one.
            handler.removeCallbacks(scanTimeoutRunnable);

            if (callback != null) {
                if (allowOperationsOnUIThread) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onScanFailed(102, "Scan failed. Bluetooth LE Scanner object is null");
                            }
                        }
                    });
                } else {
                    callback.onScanFailed(102, "Scan failed. Bluetooth LE Scanner object is null");
                }
            }
        }
    }

    public void stopScan() {

        // Removed first so a pending timeout cannot fire after a manual stop and call stopScan a
        // second time.
        handler.removeCallbacks(scanTimeoutRunnable);

        // startScan is called from API 21 (LOLLIPOP) on, so the scanner is stopped from there on too.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            // The platform scanner is told to stop only while the adapter is on; otherwise only
            // local state is reset and the stop is still reported.
            if (bluetoothLeScanner != null && bluetoothAdapter.isEnabled()
                    && bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
                if (bluetoothLeScanner != null && scanCallback != null) {
                    bluetoothLeScanner.stopScan(scanCallback);
                }
            }
        }

        // Cleared on every call, including one made when no scan was running, which still reports
        // a stop.
        isScanning = false;
        if (!timeoutFlag) {
            if (callback != null) {
                if (allowOperationsOnUIThread) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onStopScan();
                            }
                        }
                    });
                } else {
                    callback.onStopScan();
                }
            }
        } else {
            if (callback != null) {
                if (allowOperationsOnUIThread) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onScanTimeout();
                            }
                        }
                    });
                } else {
                    callback.onScanTimeout();
                }
            }
        }
    }

    /**
     * Read at the next startDeviceScan; 0 restores the default.
     */
    public void setTimeoutInMs(long timeoutInMs) {
        timeout = timeoutInMs;
    }

    /**
     * Takes effect at the next startDeviceScan, when getScanFilters rebuilds the filter list.
     */
    public void addFilterDeviceService(UUID uuid) {
        deviceServiceUUIDFilterBuffer.add(uuid);
    }

    public void addFilterDeviceName(String deviceName) {
        deviceNameFilterBuffer.add(deviceName);
    }

    public void addFilterDeviceMacAddress(String macAddress) {
        deviceMacAddressFilterBuffer.add(macAddress);
    }

    public void setOnBLEScanListener(BLEScannerCallback callback) {
        this.callback = callback;
    }

    /**
     * Posted runnables recheck callback when they run, so removing it before then silences reports
     * already queued.
     */
    public void removeBLEScanCallback() {
        this.callback = null;
    }

    public boolean isScanning() {
        return isScanning;
    }

    public void allowOperationsOnMainThread(boolean value) {
        allowOperationsOnUIThread = value;
    }
}
