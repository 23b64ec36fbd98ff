/*
 * Unit tests for AdvertisementParser. Because its results are static, each test first parses a
 * known manufacturer packet. A bad input is then shown to leave that packet in place, which means
 * parsing stopped before any later manufacturer record.
 */
package com.dranetix.blescannermodule.advertisement;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

public class AdvertisementParserTest {

    /**
     * A manufacturer record of length 4, type 0xFF, id 4C 00 and data 01.
     */
    private static final byte[] MANUFACTURER_A = {4, (byte) 0xFF, 0x4C, 0x00, 0x01};

    /** Results are static: each test starts from a known manufacturer packet. */
    @Before
    public void setUp() {
        AdvertisementParser.parseData(MANUFACTURER_A);
    }

    private void assertManufacturerIsStillA() {
        AdvManufacturerData manufacturer = AdvertisementParser.getManufacturerDataPacket();
        assertArrayEquals(new byte[] {0x4C, 0x00}, manufacturer.id);
        assertArrayEquals(new byte[] {0x01}, manufacturer.data);
    }

    @Test
    public void flagsAndManufacturerDataAreReadPastTheOtherRecords() {
        // The name, TX power, service data and service UUID records are stepped over to reach the
        // final manufacturer record.
        AdvertisementParser.parseData(new byte[] {
                2, 0x01, 0x06,
                3, 0x09, 'N', 'o',
                2, 0x0A, (byte) 0xF4,
                4, 0x16, 0x0D, 0x18, 0x01,
                3, 0x03, 0x0D, 0x18,
                5, (byte) 0xFF, 0x59, 0x00, 0x0A, 0x0B});

        // Flag byte 0x06 is read least significant bit first: bits 1 and 2 are set, so indexes 1
        // and 2 hold 1.
        assertArrayEquals(new int[] {0, 1, 1, 0, 0, 0, 0, 0},
                AdvertisementParser.getAdvGeneral().binaryData);
        AdvManufacturerData manufacturer = AdvertisementParser.getManufacturerDataPacket();
        assertArrayEquals(new byte[] {0x59, 0x00}, manufacturer.id);
        assertArrayEquals(new byte[] {0x0A, 0x0B}, manufacturer.data);
    }

    @Test
    public void parsingEndsAtZeroLengthOverrunOrUnknownType() {
        // A zero length byte ends parsing at once.
        AdvertisementParser.parseData(new byte[] {0, 4, (byte) 0xFF, 0x11, 0x22, 0x33});
        assertManufacturerIsStillA();
        // Type 0x20 is not among the types the parser steps over, so the manufacturer record after
        // it is never read.
        AdvertisementParser.parseData(new byte[] {2, 0x20, 0x00, 4, (byte) 0xFF, 0x11, 0x22, 0x33});
        assertManufacturerIsStillA();
        // Length 5 claims more bytes than the 4 that follow.
        AdvertisementParser.parseData(new byte[] {5, (byte) 0xFF, 0x11, 0x22, 0x33});
        assertManufacturerIsStillA();
        // A manufacturer record with no id bytes leaves the previous packet unchanged.
        AdvertisementParser.parseData(new byte[] {1, (byte) 0xFF});
        assertManufacturerIsStillA();
    }

    @Test
    public void nullInputIsReported() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            // A null input prints "Input is null" to System.out and keeps the earlier results.
            AdvertisementParser.parseData(null);
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("Input is null"));
        assertManufacturerIsStillA();
    }
}
