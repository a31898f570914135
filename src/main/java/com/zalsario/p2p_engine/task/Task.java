/*
 * Keeps one room's HLS playlist and its segment slots. getM3u8File downloads the playlist,
 * rewrites each segment URI to a local index name, and stores the absolute segment URL in a Track
 * under that index. Traffic counts go to the room's PeerManager. A timer shared by all instances
 * runs autoCleanTask every five seconds to drop stale segment data. refreshUrl must set the
 * playlist URL before getM3u8File is called. rawInfo gathers fetch diagnostics, which getRawInfo
 * returns as JSON.
 */
package com.zalsario.p2p_engine.task;

import android.os.Handler;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.zalsario.p2p_engine.P2pEngine;
import com.zalsario.p2p_engine.task.listener.PeerFetchListener;
import com.zalsario.p2p_engine.task.utils.HttpUtils;
import com.zalsario.p2p_engine.task.utils.ToolUtils;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Response;

public class Task {
    private final String room_id;
    private final PeerManager peerManager;
    private final Map<Integer, Track> tracks = new ConcurrentHashMap<>();
    private final Map<String, Object> rawInfo = Collections.synchronizedMap(new HashMap<>());
    /**
     * Static, so one timer thread serves every Task; release cancels only this instance's
     * TimerTask.
     */
    private final static Timer autoCleanTimer = new Timer();
    private final TimerTask autoCleanTimerTask;
    private String url;
    private StringBuilder m3u8out;

    public Task(String room_id) {
        this.room_id = room_id;
        this.peerManager = new PeerManager(room_id);
        autoCleanTimerTask = new TimerTask() {
            @Override
            public void run() {
                autoCleanTask();
            }
        };
        autoCleanTimer.schedule(autoCleanTimerTask, 0, 5000);
    }

    private void saveTrackList() {
        rawInfo.put("tracks", getList());
    }

    /**
     * Integer division to kilobytes: 1500 bytes counts as 1, and anything under 1024 counts as 0.
     */
    public void addHttpCount(int size) {
        peerManager.addHttpCount(size / 1024);
    }

    public void addP2pCount(int size) {
        peerManager.addP2pCount(size / 1024);
    }

    /**
     * Each pass cleans tracks older than the timeout and sums the sizes of the rest. While that
     * sum exceeds the buffer limit, the timeout shrinks by 5000 ms and another pass runs. Starting
     * from 12000 ms, passes run at 12000, 7000 and 2000, then the loop stops even if the buffer is
     * still too large.
     */
    public synchronized void autoCleanTask() {
        int timeout = P2pEngine.getTaskTimeout();
        int buffer_max_size = P2pEngine.getTaskBufferMax();
        // Drop expired track data, tightening the timeout until the buffer fits
        for (int dataSize = Integer.MAX_VALUE; dataSize > buffer_max_size; ) {
            dataSize = 0;
            for (Map.Entry<Integer, Track> trackInfo : tracks.entrySet()) {
                if (trackInfo.getValue().dataExisted()) {
                    if (System.currentTimeMillis() - trackInfo.getValue().time_stamp > timeout) {
                        trackInfo.getValue().clean();
                    } else {
                        dataSize += trackInfo.getValue().dataSize();
                    }
                }
            }
            timeout -= 5000;
            if (timeout <= 0) {
                break;
            }
        }
        peerManager.autoCleanTask();
    }

    public void fetch(int index, PeerFetchListener listener) {
        peerManager.fetch(index, listener);
    }

    public synchronized byte[] getData(int index) {
        Track track = tracks.get(index);
        if (track != null) {
            return track.getData();
        } else {
            return null;
        }
    }

    public synchronized List<Integer> getList() {
        List<Integer> indexArray = new ArrayList<>();
        for (Map.Entry<Integer, Track> entry : tracks.entrySet()) {
            if (entry.getValue().dataExisted()) {
                indexArray.add(entry.getKey());
            }
        }
        return indexArray;
    }

    /**
     * Returns the cached playlist if one is present. Only an IOException triggers another of the
     * three attempts; any response ends the loop. Unless the body starts with #EXTM3U, the JSON or
     * text is kept in rawInfo and an IOException is thrown.
     */
    public String getM3u8File() throws IOException {
        if (m3u8out == null) {
            String m3u8content = null;
            URL url_object = new URL(url);
            rawInfo.clear();
            for (int i = 0; i < 3; i++) {
                try {
                    Response response = HttpUtils.get(url);
                    rawInfo.put("version", P2pEngine.version);
                    rawInfo.put("code", response.code());
                    String body = response.body().string();
                    if (ToolUtils.isJSONValid(body)) {
                        Gson gson = new Gson();
                        JsonObject jsonObject = gson.fromJson(body, JsonObject.class);
                        rawInfo.put("json", jsonObject);
                    } else if (body.startsWith("#EXTM3U")) {
                        m3u8content = body;
                    } else {
                        rawInfo.put("body", body);
                    }
                    break;
                } catch (IOException e) {
                    rawInfo.put("io", e.getMessage());
                }
                try {
                    // An interrupt restores the thread's flag and abandons the remaining attempts.
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            if (m3u8content == null) {
                throw new IOException();
            }

            m3u8out = new StringBuilder();
            int out_track_index = 0;
            String[] lines = m3u8content.split("\n");

            // Each #EXTINF line is copied, and the URI line after it becomes a sequential name
            // such as 0.ts; t is advanced so the URI itself is not copied too.
            for (int t = 0; t < lines.length; t++) {
                String oneStr = lines[t];
                if (oneStr.startsWith("#EXTINF:")) {
                    m3u8out.append(oneStr).append("\n");

                    m3u8out.append(out_track_index).append(".ts\n");
                    t += 1;
                    String track_url;
                    if (!lines[t].startsWith("http://") && !lines[t].startsWith("https://")) {
                        if (lines[t].startsWith("/")) {
                            String root_url = url.substring(0, url.indexOf(url_object.getPath()));
                            track_url = root_url + lines[t];
                        } else {
                            String root_url = url.substring(0, url.lastIndexOf("/") + 1);
                            track_url = root_url + lines[t];
                        }
                    } else {
                        track_url = lines[t];
                    }
                    int in_track_index = out_track_index;
                    out_track_index = out_track_index + 1;
                    // An existing Track keeps its data and only gets the new URL, so a refreshed
                    // playlist reuses slots by position.
                    if (tracks.get(in_track_index) == null) {
                        tracks.put(in_track_index, new Track());
                    }
                    tracks.get(in_track_index).setUrl(track_url);
                } else {
                    m3u8out.append(oneStr).append("\n");
                }
            }
        }
        return m3u8out.toString();
    }

    public String getRawInfo() {
        Gson gson = new Gson();
        synchronized (rawInfo) {
            return gson.toJson(rawInfo);
        }
    }

    public String getRoomId() {
        return this.room_id;
    }

    /**
     * Each call posts another saveTrackList to the engine thread, which refreshes rawInfo's index
     * list one second later.
     */
    public Track getTrack(int index) {
        Handler mHandler = new Handler(P2pEngine.thread.getLooper());
        mHandler.postDelayed(this::saveTrackList, 1000);
        return tracks.get(index);
    }

    public void refreshUrl(String url) {
        this.url = url;
        // Dropping the cache makes the next getM3u8File download from the new URL.
        m3u8out = null;
        rawInfo.clear();
    }

    public void release() {
        autoCleanTimerTask.cancel();
        peerManager.release();
    }

}
