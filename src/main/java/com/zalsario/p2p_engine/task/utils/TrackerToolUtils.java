/*
 * Reads tracker server replies, which carry a numeric code, a message and a data object. Every
 * method treats only code 20000 as success. Any other code is logged with the message under the
 * Tracker tag, and the method returns null (for the id and peer list) or 0 (for the intervals).
 * The same fallback applies on a JSONException.
 */
package com.zalsario.p2p_engine.task.utils;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalsario.p2p_engine.task.bean.PeerInfo;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackerToolUtils {
    public static String getPeerId(JSONObject res) {
        try {
            int code = res.getInt("code");
            if (code != 20000) {
                // If message is missing, getString throws here and the catch still leads to null.
                Log.e("Tracker", "Tracker Server Return Code: "+code+" Message: "+res.getString("message"));
                return null;
            }
            JSONObject data = res.getJSONObject("data");
            return data.getString("id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns null when data.peers is missing or not an array. Otherwise Gson maps each element
     * onto PeerInfo by field name, and an empty array gives an empty list.
     */
    public static List<PeerInfo> getPeerInfoList(JSONObject res){
        try {
            int code = res.getInt("code");
            if (code != 20000) {
                Log.e("Tracker", "Tracker Server Return Code: "+code+" Message: "+res.getString("message"));
                return null;
            }
            JSONObject data = res.getJSONObject("data");
            if(data.optJSONArray("peers")!=null){
                JSONArray peers = data.getJSONArray("peers");
                return new Gson().fromJson(peers.toString(), new TypeToken<List<PeerInfo>>() {}.getType());
            }
            return null;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A 0 result cannot be told apart from a server that sent report_interval 0.
     * getTracksReportInterval follows the same rule for tracks_interval.
     */
    public static int getTrackerReportInterval(JSONObject res){
        try {
            int code = res.getInt("code");
            if (code != 20000) {
                Log.e("Tracker", "Tracker Server Return Code: "+code+" Message: "+res.getString("message"));
                return 0;
            }
            JSONObject data = res.getJSONObject("data");
            return data.getInt("report_interval");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static int getTracksReportInterval(JSONObject res){
        try {
            int code = res.getInt("code");
            if (code != 20000) {
                Log.e("Tracker", "Tracker Server Return Code: "+code+" Message: "+res.getString("message"));
                return 0;
            }
            JSONObject data = res.getJSONObject("data");
            return data.getInt("tracks_interval");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }
}
