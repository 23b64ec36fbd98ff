/*
 * A checked exception that carries only a message for scan errors.
 */
package com.dranetix.blescannermodule.exceptions;

public class BLEScanException extends Exception {

    public BLEScanException(String message) {
        super(message);
    }
}
