/*
 * Extracts fields from signaling messages given as JSON text: the top-level action and
 * from_peer_id, and under data the sdp, the type and an ICE candidate object. Each method parses
 * the string afresh. On any JSONException it prints the trace and returns a fallback instead of
 * throwing. parseDataChannelMaxSize reads the data channel size limit from an SDP.
 */
package com.zalsario.p2p_engine.task.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

public class SignalToolUtils {
    /**
     * Falls back to an empty string, unlike the other methods here, which fall back to null.
     */
    public static String getAction(String raw_string) {
        try {
            JSONObject option = new JSONObject(raw_string);
            return option.getString("action");
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * The SDP type is fixed by which method is called, not read from the message;
     * getSignalOfferSdp follows the same path for offers.
     */
    public static SessionDescription getSignalAnswerSdp(String raw_string) {
        try {
            JSONObject option = new JSONObject(raw_string);
            JSONObject data = option.getJSONObject("data");
            String sdp = data.getString("sdp");
            return new SessionDescription(SessionDescription.Type.ANSWER, sdp);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Expects data.candidate to hold candidate, sdpMLineIndex and sdpMid; a missing field gives
     * null rather than a partial candidate.
     */
    public static IceCandidate getSignalCandidate(String raw_string) {
        try {
            JSONObject option = new JSONObject(raw_string);
            JSONObject data = option.getJSONObject("data");
            JSONObject candidate = data.getJSONObject("candidate");
            String sdp = candidate.getString("candidate");
            int sdpMLineIndex = candidate.getInt("sdpMLineIndex");
            String sdpMid = candidate.getString("sdpMid");
            return new IceCandidate(sdpMid, sdpMLineIndex, sdp);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String getSignalFromPeerId(String raw_string) {
        try {
            JSONObject option = new JSONObject(raw_string);
            return option.getString("from_peer_id");
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static SessionDescription getSignalOfferSdp(String raw_string) {
        try {
            JSONObject option = new JSONObject(raw_string);
            JSONObject data = option.getJSONObject("data");
            String sdp = data.getString("sdp");
            return new SessionDescription(SessionDescription.Type.OFFER, sdp);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns null both when data is absent and when parsing fails.
     */
    public static String getSignalType(String raw_string) {
        try {
            JSONObject option = new JSONObject(raw_string);
            if (option.has("data")) {
                JSONObject data = option.getJSONObject("data");
                return data.getString("type");
            } else {
                return null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the number from the first a=max-message-size line, so for a=max-message-size:262144
     * it returns 262144. It returns -1 when the SDP text is null or has no such line.
     */
    public static int parseDataChannelMaxSize(SessionDescription description) {
        String description_string = description.description;
        int size = -1;
        if(description_string==null)
            return size;
        Pattern p = Pattern.compile("a=max-message-size:([0-9]*)");
        Matcher matcher = p.matcher(description_string);
        if (matcher.find()) {
            size = Integer.parseInt(matcher.group(1));
        }
        return size;
    }
}
