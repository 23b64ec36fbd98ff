/*
 * Walks raw advertisement bytes as length-type-value records and keeps the last flags and
 * manufacturer records in static fields for the getters. parseData must run before getAdvGeneral
 * or getManufacturerDataPacket, which return null until then; a later parse without one of these
 * record types leaves the earlier result in place.
 */
package com.dranetix.blescannermodule.advertisement;

import java.util.Arrays;

public class AdvertisementParser {

    public static final int FLAG_GENERAL = 0x01;
    public static final int FLAG_MANUFACTURER_SPECIFIC_DATA = 0xFF;
    public static final int FLAG_DEVICE_FULL_NAME = 0x09;
    public static final int FLAG_TX_POWER_LEVEL = 0x0A;
    public static final int FLAG_SERVICE_DATA = 0x16;
    /**
     * Indexes into AdvGeneral.binaryData as filled by parseData.
     */
    public static final int LE_LIMITED_DISCOVERABLE_MODE = 0;
    public static final int LE_GENERAL_DISCOVERABLE_MODE = 1;
    public static final int BR_EDR_SUPPORT = 2;
    public static final int SIMULTANEOUS_BR_EDR_CONTROLLER_SUPPORT_49_BIT = 3;
    public static final int SIMULTANOUE_BR_EDR_CONTROLLER_HOST_SUPPORT_66_BIT = 4;
    public static final int MAX_DATA_LEN = 1;

    /**
     * Shared by all callers, so concurrent parses overwrite each other's results.
     */
    private static AdvManufacturerData advManufacturerData = null;
    private static AdvGeneral advGeneral = null;

    public static void parseData(byte[] advData) {

        if (advData != null) {
            // Input of two bytes or fewer is ignored without changing stored results.
            if (advData.length > 2) {

                int dataLength, dataType, flags;

                byte[] data;
                String binaryString, paddedBinaryString;
                int start = 0, end = 0;
                int[] binaryArray;

                // start always points at a record's length byte; each branch leaves it on the next
                // one.
                while (start < (advData.length - 1)) {
                    dataLength = advData[start++] & 0xFF;
                    // The length counts the type byte plus the data, so a record spans start to
                    // start + dataLength − 1. A zero length, or a record running past the array,
                    // ends the parse.
                    if (dataLength == 0 || start + dataLength > advData.length) {
                        return;
                    }
                    dataType = advData[start] & 0xFF;

                    if (dataType == FLAG_GENERAL) {
                        start++;
                        // Data is dataLength − 1 bytes, and end is the next record's length byte.
                        end = start + dataLength - 1;
                        data = Arrays.copyOfRange(advData, start, end);
                        start = end;
                        flags = convertByteArrayToInt(data);

                        binaryString = Integer.toBinaryString(flags);
                        // Example: record 02 01 06 gives flags 6, binary "110", padded "00000110".
                        // Reversed into the array, index 1 and index 2 are 1 and the rest are 0.
                        paddedBinaryString = String.format("%8s", binaryString).replaceAll(" ", "0");
                        binaryArray = new int[8];
                        for (int i = 0; i < binaryArray.length; i++) {
                            binaryArray[binaryArray.length - 1 - i] = Integer.parseInt(String.valueOf(paddedBinaryString.charAt(i)));
                        }

                        advGeneral = new AdvGeneral();
                        advGeneral.binaryData = binaryArray;
                    } else if (dataType == FLAG_MANUFACTURER_SPECIFIC_DATA) {

                        start++;
                        end = start + dataLength - 1;

                        data = Arrays.copyOfRange(advData, start, end);

                        advManufacturerData = new AdvManufacturerData();
                        // Example: record 05 FF AA BB CC DD gives id AA BB and data CC DD;
                        // copyOfRange pads the id with zeros if fewer than two data bytes exist.
                        advManufacturerData.id = Arrays.copyOfRange(data, 0, 2);
                        advManufacturerData.data = Arrays.copyOfRange(data, Math.min(2, data.length), data.length);
                        start = end;

                    } else if (dataType == FLAG_DEVICE_FULL_NAME) {
                        start++;
                        end = start + dataLength - 1;
                        start = end;

                    } else if (dataType == FLAG_TX_POWER_LEVEL) {
                        start++;
                        end = start + dataLength - 1;
                        start = end;

                    } else if (dataType == FLAG_SERVICE_DATA) {
                        start++;
                        end = start + dataLength - 1;
                        start = end;

                    } else if (dataType == 2 || dataType == 3 || dataType == 4 || dataType == 5
                            || dataType == 6 || dataType == 7 || dataType == 8) {
                        start++;
                        end = start + dataLength - 1;
                        start = end;

                    } else {
                        // Any other type stops the parse, leaving later records unread.
                        return;
                    }
                }
            }
        } else {
            System.out.println("Input is null");
        }
    }

    public static AdvManufacturerData getManufacturerDataPacket() {
        return advManufacturerData;
    }

    public static AdvGeneral getAdvGeneral() {
        return advGeneral;
    }

    private static String bytesToHex(byte[] bytes) {

        final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();

        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_ARRAY[v >>> 4];
            hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Big-endian: [0x01, 0x02] gives 0x0102 = 258; past four bytes the leading bytes are shifted
     * out.
     */
    private static int convertByteArrayToInt(byte[] bytes) {
        int val = 0;
        for (int i = 0; i < bytes.length; i++) {
            val = val << 8;
            val = val | bytes[i] & 0xFF;
        }
        return val;
    }
}
