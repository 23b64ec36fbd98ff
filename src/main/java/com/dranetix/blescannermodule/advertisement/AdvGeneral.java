package com.dranetix.blescannermodule.advertisement;

/**
 * Flags bits unpacked by AdvertisementParser; each entry is 0 or 1.
 */
public class AdvGeneral {
    /**
     * The 8 bits of the flags field, one per entry.
     * Index 0 is the least significant bit.
     * 0. LE Limited Discoverable Mode
     * 1. LE general discoverable Mode
     * 2. BR/EDR not supported
     * 3. Simultaneous BR/EDR to Same device capable (Controller)
     * 4. Simultaneous BR/EDR to Same device capable (Host)
     * 5-7. Reserved
     */
    public int[] binaryData;
}
