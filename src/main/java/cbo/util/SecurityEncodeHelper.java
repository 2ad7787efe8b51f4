/*
 * Reversibly scrambles a string. Encoding rotates its UTF-8 bytes left by each offset in
 * byteShiftOffsets in turn, then Base64-encodes the result. Decoding Base64-decodes, then rotates
 * right by the same offsets in reverse order, so each step undoes the matching one.
 */
package cbo.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

public class SecurityEncodeHelper {
    /**
     * Offsets not smaller than the byte length are skipped in both directions, so for a given
     * length both sides skip the same steps.
     */
    private static int[] byteShiftOffsets = {3, 224, 58, 10};

    public static String EncodeString(String src) {
        if (src != null && src != "") {
            byte[] data = null;

            try {
                data = src.getBytes("UTF8");
            } catch (UnsupportedEncodingException e) {
                ;
            }

            byte[] tempdata;
            int srcDataLength = data.length;
            int shiftOffset;

            for (int idx = 0; idx < byteShiftOffsets.length; idx++) {
                shiftOffset = byteShiftOffsets[idx];

                if ((shiftOffset < srcDataLength)) {
                    tempdata = new byte[srcDataLength];
                    // For five bytes abcde and offset 2, the first two bytes move to the end and
                    // the rest move to the front, giving cdeab.
                    System.arraycopy(data, 0, tempdata, (srcDataLength - shiftOffset), shiftOffset);
                    System.arraycopy(data,  shiftOffset, tempdata, 0, (srcDataLength - shiftOffset));
                    data = tempdata;
                }
            }

            return Base64.encodeToString(data, Base64.DEFAULT);
        }
        else {
            return "";
        }
    }

    /**
     * src must not be null; an empty string decodes to an empty string, since no rotation runs on
     * zero bytes.
     */
    public static String DecodeString(String src) {
        byte[] data = null;

        try {
            data = Base64.decode(src.getBytes("UTF8"), Base64.DEFAULT);
        } catch (UnsupportedEncodingException e) {
            ;
        }

        byte[] tempdata;
        int srcDataLength = data.length;
        int shiftOffset;

        for (int idx = byteShiftOffsets.length-1; idx >= 0 ; idx--) {
            shiftOffset = byteShiftOffsets[idx];

            if ((shiftOffset < srcDataLength)) {
                tempdata = new byte[srcDataLength];
                // Rotating cdeab right by 2 restores abcde.
                System.arraycopy(data, 0, tempdata, shiftOffset, (srcDataLength - shiftOffset));
                System.arraycopy(data,  (srcDataLength - shiftOffset), tempdata, 0, shiftOffset);
                data = tempdata;
            }
        }

        try {
            return new String(data, "UTF8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }
}
