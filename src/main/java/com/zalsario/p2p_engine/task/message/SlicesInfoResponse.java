/*
 * Type-1 message whose payload is passed through unchanged and read back as a JSON array of slice
 * indices.
 */
package com.zalsario.p2p_engine.task.message;

import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class SlicesInfoResponse extends DataBody {
    SlicesInfoResponse(byte[] payload) {
        super(payload);
    }

    public static DataMessage CreateDataMessage(byte[] payload) {
        return new DataMessage((byte) 1, payload);
    }

    /**
     * On a parse error the list keeps whatever indices were read before it, so bad input yields an
     * empty or partial list, never null.
     */
    public List<Integer> getSlices() {
        List<Integer> slices = new LinkedList<>();
        String raw_string = new String(payload, StandardCharsets.UTF_8);
        try {
            JSONArray array = new JSONArray(raw_string);
            for (int i = 0; i < array.length(); i++)
                slices.add(array.getInt(i));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return slices;
    }
}
