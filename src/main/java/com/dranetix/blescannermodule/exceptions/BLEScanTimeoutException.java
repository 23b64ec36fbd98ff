/*
 * A checked exception that carries only a message; it extends Exception directly, not
 * BLEScanException.
 */
package com.dranetix.blescannermodule.exceptions;

public class BLEScanTimeoutException extends Exception {

    public BLEScanTimeoutException(String message) {
        super(message);
    }
}
