/*
 * Classifies a byte array in three steps: compare its start with a table of fixed leading byte
 * sequences, then check its first kilobyte for control bytes, then look at the start of text
 * content for XML or HTML markers.
 */
package com.im.ijc.core.api.renderers;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Recognises the type of binary content from its leading bytes ("magic numbers"). The result is
 * the usual file name extension of the type, e.g. {@code "png"}; content that is not recognised
 * gives {@code "txt"} when it looks like text and {@code "bin"} otherwise.
 */
public final class MimeTypes {

    /** Leading bytes and the extension of the type they start. */
    private static final Object[][] SIGNATURES = {
        {new int[]{0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A}, "png"}, // NOI18N
        {new int[]{0xFF, 0xD8, 0xFF}, "jpg"}, // NOI18N
        {new int[]{'G', 'I', 'F', '8'}, "gif"}, // NOI18N
        {new int[]{'B', 'M'}, "bmp"}, // NOI18N
        {new int[]{'I', 'I', 0x2A, 0x00}, "tif"}, // NOI18N
        {new int[]{'M', 'M', 0x00, 0x2A}, "tif"}, // NOI18N
        {new int[]{'%', 'P', 'D', 'F'}, "pdf"}, // NOI18N
        {new int[]{'P', 'K', 0x03, 0x04}, "zip"}, // NOI18N
        {new int[]{0x1F, 0x8B}, "gz"}, // NOI18N
        {new int[]{'{', '\\', 'r', 't', 'f'}, "rtf"}, // NOI18N
    };

    private MimeTypes() {
    }

    /**
     * @param data the content
     * @return file name extension (without the dot) for the type of the content
     */
    public static String getContentType(byte[] data) {
        // Signatures are tried in table order and the first match wins, before any text test, so
        // content that starts with 0xFF 0xD8 0xFF is "jpg" whatever follows.
        for (Object[] signature : SIGNATURES) {
            if (startsWith(data, (int[]) signature[0])) {
                return (String) signature[1];
            }
        }
        if (!isText(data)) {
            return "bin"; // NOI18N
        }
        // At most 256 bytes are decoded, then trimmed and lower-cased with the English locale, so
        // "  <HTML>" gives "html"; empty data passes every step and ends as "txt".
        String start = new String(data, 0, Math.min(data.length, 256), StandardCharsets.UTF_8).trim().toLowerCase(Locale.ENGLISH);
        if (start.startsWith("<?xml")) { // NOI18N
            return "xml"; // NOI18N
        }
        if (start.startsWith("<!doctype html") || start.startsWith("<html")) { // NOI18N
            return "html"; // NOI18N
        }
        return "txt"; // NOI18N
    }

    private static boolean startsWith(byte[] data, int[] prefix) {
        if (data.length < prefix.length) {
            return false;
        }
        for (int i = 0; i < prefix.length; i++) {
            // Masking with 0xFF turns the signed byte into 0..255, so the data byte 0x89 equals
            // the table's int 0x89 and not -119.
            if ((data[i] & 0xFF) != prefix[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Text has no control characters other than white space among its first bytes.
     */
    private static boolean isText(byte[] data) {
        // Only the first 1024 bytes are checked; any byte below 0x20 there, other than tab,
        // newline, carriage return or form feed, makes the content "bin".
        int n = Math.min(data.length, 1024);
        for (int i = 0; i < n; i++) {
            int b = data[i] & 0xFF;
            if (b < 0x20 && b != '\t' && b != '\n' && b != '\r' && b != '\f') {
                return false;
            }
        }
        return true;
    }
}
