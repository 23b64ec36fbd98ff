/*
 * A checked exception that pairs its message with how long the caller must wait. The wait is fixed
 * at construction and read through a public final field.
 */
package com.dranetix.blescannermodule.exceptions;

public class BleScanThrottleException extends Exception {

    /**
     * Whole seconds until BleScanVerification accepts another scan.
     */
    public final long timeToWaitForNextScan;

    public BleScanThrottleException(String message, long timeToWaitForNextScan) {
        super(message);
        this.timeToWaitForNextScan = timeToWaitForNextScan;
    }
}
