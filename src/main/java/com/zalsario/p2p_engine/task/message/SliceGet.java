/*
 * Type-2 request for one slice, carried as UTF-8 JSON of the form {"index": n}; getIndex parses it
 * back.
 */
package com.zalsario.p2p_engine.task.message;

import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SliceGet extends DataBody {
    SliceGet(byte[] payload) {
        super(payload);
    }

    public static DataMessage CreateDataMessage(int index) {
        Map<String, Integer> map = new HashMap<>();
        map.put("index", index);
        Gson gson = new Gson();
        return new DataMessage((byte) 2, gson.toJson(map).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Returns -1 when the payload is not JSON or lacks an integer index.
     */
    public int getIndex() {
        String raw_string = new String(payload, StandardCharsets.UTF_8);
        try {
            JSONObject option = new JSONObject(raw_string);
            return option.getInt("index");
        } catch (JSONException e) {
            e.printStackTrace();
            return -1;
        }
    }

}
