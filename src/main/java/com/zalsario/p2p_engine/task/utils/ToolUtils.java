/*
 * Helpers the engine shares: a JSON-object check, MD5 digests that verify joined slices, and
 * 4-byte int conversions.
 */
package com.zalsario.p2p_engine.task.utils;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class ToolUtils {
    /**
     * True only for a JSON object, which is how Task reads a valid body.
     */
    public static boolean isJSONValid(String text) {
        try {
            // A JSON array or plain text throws JSONException, so the answer is false.
            new JSONObject(text);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    public static byte[] md5Byte(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this path is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Big-endian, the inverse of byteArrayToInt.
     */
    public static byte[] intToByteArray(int value) {
        // Example: 1 gives the bytes 00 00 00 01.
        return ByteBuffer.allocate(4).putInt(value).array();
    }

    public static int byteArrayToInt(byte[] bytes) {
        // Reads only the first four bytes; fewer than four throw BufferUnderflowException.
        return ByteBuffer.wrap(bytes).getInt();
    }
}
