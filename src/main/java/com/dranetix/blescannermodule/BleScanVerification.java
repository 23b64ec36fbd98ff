/*
 * Limits scan starts to MAXIMUM_SCANS_ALLOWED within MAXIMUM_SCAN_INTERVAL by keeping the times of
 * the most recent accepted starts. verify compares now with the oldest kept time and either throws
 * or overwrites that entry with now.
 */
package com.dranetix.blescannermodule;

import com.dranetix.blescannermodule.exceptions.BleScanThrottleException;

import java.util.concurrent.TimeUnit;

public class BleScanVerification {

    public static final int MAXIMUM_SCANS_ALLOWED = 5;
    public static final long MAXIMUM_SCAN_INTERVAL = TimeUnit.SECONDS.toMillis(30);
    /**
     * Starts as all zeros, so the first five verifications always pass.
     */
    public long[] previousScanTimeStamps = new long[MAXIMUM_SCANS_ALLOWED];

    public void verify() throws BleScanThrottleException {

        int oldestScanTimeStampIndex = getOldestScanTimeStampIndex();
        long oldestScanTimeStamp = previousScanTimeStamps[oldestScanTimeStampIndex];
        long currentTimeStamp = System.currentTimeMillis();
        // Example: starts at 0, 1, 2, 3 and 4 s, then one at 10 s; oldest is 0, 10000 < 30000, so
        // it throws with (0 + 30000 − 10000) / 1000 = 20 s to wait, truncated to whole seconds.
        if (currentTimeStamp - oldestScanTimeStamp < MAXIMUM_SCAN_INTERVAL) {
            long timeToWaitForNextScan = (oldestScanTimeStamp + MAXIMUM_SCAN_INTERVAL - currentTimeStamp) / 1000;
            throw new BleScanThrottleException("Ble Scan Abuse", timeToWaitForNextScan);
        } else {
            previousScanTimeStamps[oldestScanTimeStampIndex] = currentTimeStamp;
        }
    }

    private int getOldestScanTimeStampIndex() {

        int index = -1;
        long scanTimeStamp;
        long oldestScanTimeStamp = Long.MAX_VALUE;

        for (int i = 0; i < MAXIMUM_SCANS_ALLOWED; i++) {
            scanTimeStamp = previousScanTimeStamps[i];
            // Strict comparison picks the lowest index among equal times.
            if (scanTimeStamp < oldestScanTimeStamp) {
                index = i;
                oldestScanTimeStamp = scanTimeStamp;
            }
        }

        return index;
    }
}
