/*
 * Holds one manufacturer-specific record split into its id bytes and the rest.
 */
package com.dranetix.blescannermodule.advertisement;

public class AdvManufacturerData {

    public byte[] id;
    public byte[] data;
}
