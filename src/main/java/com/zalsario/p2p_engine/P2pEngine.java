/*
 * Static facade over a lazily created singleton that keeps one Task per room id in a synchronized
 * map, plus a shared HandlerThread named "p2pEngine". init stores the context, starts that thread
 * once, and posts a config request to the tracker server. Its response overwrites enable, buffer
 * size, timeouts, the report interval, the fetch offset and the server addresses, each kept at or
 * above a floor. Callers must call addTask for a room before cacheExist, setCache, getCache, fetch
 * or getTrackUrl, which use the task directly. getTs, getList, getListJson, getM3U8 and getInfo
 * instead return null, "" or a message when the room is absent. A slice's data is stored either by
 * setCache, counted as HTTP bytes, or by fetch's peer listener, counted as P2P bytes.
 */
package com.zalsario.p2p_engine;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.google.gson.Gson;
import com.zalsario.p2p_engine.task.Task;
import com.zalsario.p2p_engine.task.Track;
import com.zalsario.p2p_engine.task.listener.PeerFetchListener;
import com.zalsario.p2p_engine.task.utils.HttpUtils;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class P2pEngine {

    public static String version = "2";
    /**
     * Room id to Task, wrapped as synchronized because it is read both on the Flutter main thread
     * and on the engine thread, as in getM3U8.
     */
    private static final Map<String, Task> task_list = Collections.synchronizedMap(new HashMap<>());
    /**
     * getM3U8 in the bridge and initConfig post their work onto this thread's looper.
     */
    public static HandlerThread thread = new HandlerThread("p2pEngine");
    /**
     * Guards thread.start, since a Java Thread can be started only once; a second start throws
     * IllegalThreadStateException.
     */
    public static boolean init = false;
    /**
     * Stays false until a config response sets it. It is written on the engine thread and read
     * through getEnable.
     */
    private static boolean enable = false;
    private static volatile P2pEngine instance;
    private Context application;
    /**
     * Defaults that hold until initConfig's response replaces them. Sizes are in bytes and times
     * in milliseconds, e.g. 30 * 1024 * 1024 = 31457280 bytes.
     */
    private static int task_buffer_max_size = 30 * 1024 * 1024;
    private static int task_buffer_timeout = 30 * 1000;
    private static int fetch_candidate_timeout = 60 * 1000;
    private static int p2p_report_slice_list_interval = 10 * 1000;
    /**
     * A plain count with no unit scaling; a remote value below 3 is raised to 3.
     */
    private static int fetch_track_offset = 10;
    /**
     * initConfig builds its config URL from this value.
     */
    private static String tracker_server = "http://tracker.example:8087";
    private static String signal_server = "ws://signal.example:8088";


    /**
     * Double-checked locking: the volatile field makes the instance built inside the lock visible
     * to threads that skip the lock.
     */
    private static P2pEngine getInstance() {
        if (instance == null) {
            synchronized (P2pEngine.class) {
                if (instance == null) {
                    instance = new P2pEngine();
                }
            }
        }
        return instance;
    }

    public static Context getApplication() {
        return getInstance()._getApplication();
    }

    public static void init(Context application) {
        getInstance()._init(application);
    }

    public static boolean cacheExist(String roomId, int index) {
        return getInstance()._cacheExist(roomId, index);
    }

    public static boolean getEnable() {
        return enable;
    }

    public static String getSignalServer() {
        return signal_server;
    }

    public static int getTaskBufferMax() {
        return task_buffer_max_size;
    }

    public static int getTaskTimeout() {
        return task_buffer_timeout;
    }

    public static int getCandidateTimeout() {
        return fetch_candidate_timeout;
    }

    public static int getP2pReportSliceListInterval() {
        return p2p_report_slice_list_interval;
    }

    public static int getFetchTrackOffset() {
        return fetch_track_offset;
    }

    public static String getTrackerServer() {
        return tracker_server;
    }

    public static String getTrackUrl(String roomId, int index) {
        return getInstance()._getTrackUrl(roomId, index);
    }

    public static String getM3U8(String roomId) {
        return getInstance()._getM3U8(roomId);
    }

    public static void fetch(String roomId, int index) {
        getInstance()._fetch(roomId, index);
    }

    public static byte[] getCache(String roomId, int index) {
        return getInstance()._getCache(roomId, index);
    }

    public static boolean setCache(String roomId, int index, byte[] data) {
        return getInstance()._setCache(roomId, index, data);
    }

    public static boolean addTask(String roomId, String url) {
        return getInstance()._addTask(roomId, url);
    }

    public static byte[] getTs(String roomId, int index) {
        return getInstance()._getTs(roomId, index);
    }

    public static List<Integer> getListJson(String roomId) {
        return getInstance()._getListJson(roomId);
    }

    public static String getList(String roomId) {
        return getInstance()._getList(roomId);
    }

    public static String getInfo(String roomId) {
        return getInstance()._getInfo(roomId);
    }

    public static void setLogLevel(int logLevel) {
        VodLog.LOG_LEVEL = logLevel;
    }

    public static void setCustomLogger(CustomVodLogger logger) {
        VodLog.setCustomVodLog(logger);
    }

    //self
    private boolean _cacheExist(String roomId, int index) {
        Task task = task_list.get(roomId);
        Track track = task.getTrack(index);
        // A missing track counts as cached, so fetch's listener drops data for that index.
        if (track == null) {
            return true;
        }
        return track.dataExisted();
    }

    private Context _getApplication() {
        // Requires init first, because application is null until then.
        return this.application.getApplicationContext();
    }

    /**
     * The context is replaced on every call, and config is requested every time, but the thread is
     * started only on the first call.
     */
    private void _init(Context application) {
        this.application = application;
        if (!init) {
            initServer();
        }
        initConfig();
    }

    private byte[] _getTs(String roomId, int index) {
        Task task = task_list.get(roomId);
        if (task != null) {
            return task.getData(index);
        }
        return null;
    }

    private boolean _addTask(String roomId, String url) {
        // A new Task is created only for an unseen room. refreshUrl runs every time, so calling
        // addTask again updates the URL of the existing task.
        if (task_list.get(roomId) == null) {
            task_list.put(roomId, new Task(roomId));
        }
        task_list.get(roomId).refreshUrl(url);
        return true;
    }

    private boolean _setCache(String roomId, int index, byte[] data) {
        Task task = task_list.get(roomId);
        // Requires that the room's task and the track at index exist and that data is non-null.
        // Its length is added to the HTTP byte count.
        task.getTrack(index).setData(data);
        task.addHttpCount(data.length);
        return true;
    }

    private void _fetch(String room_id, int index) {
        Task task = task_list.get(room_id);
        // The listener may be called later, after this method returns; each callback looks the
        // task up again by room id.
        task.fetch(index, new PeerFetchListener() {
            @Override
            public void onData(byte[] data) {
                // Checked again on arrival because setCache may have filled the slice in the
                // meantime; returning here keeps the bytes from also being stored and counted as
                // P2P.
                if (P2pEngine.cacheExist(room_id, index)) {
                    return;
                }
                Task task = task_list.get(room_id);
                task.getTrack(index).setData(data);
                task.addP2pCount(data.length);
                VodLog.d("RoomId: " + room_id + ", SliceIndex: " + index + " Fetched By P2p");
            }

            @Override
            public void onError() {
                VodLog.d("RoomId: " + room_id + ", SliceIndex: " + index + " Fetch Error");
            }

            @Override
            public void onTimeout() {
                VodLog.d("RoomId: " + room_id + ", SliceIndex: " + index + " Fetch Timeout");
            }
        });
    }

    private byte[] _getCache(String roomId, int index) {
        Task task = task_list.get(roomId);
        return task.getTrack(index).getData();
    }

    private String _getTrackUrl(String roomId, int index) {
        return task_list.get(roomId).getTrack(index).getUrl();
    }

    private String _getM3U8(String roomId) {
        Task task = task_list.get(roomId);
        if (task != null) {
            try {
                return task.getM3u8File();
            } catch (IOException e) {
                // A read failure is printed and falls through to "", the same result as a missing
                // room.
                e.printStackTrace();
            }
        }
        return "";
    }

    private List<Integer> _getListJson(String roomId) {
        Task task = task_list.get(roomId);
        if (task == null) {
            return null;
        }
        return task.getList();
    }

    private String _getList(String roomId) {
        Task task = task_list.get(roomId);
        if (task == null) {
            return null;
        }
        // Gson writes the index list as a JSON array, e.g. [1,2,3].
        return new Gson().toJson(task.getList());
    }

    private String _getInfo(String roomId) {
        Task task = task_list.get(roomId);
        if (task == null) {
            return "{\"msg\": \"task not exist\"}";
        }
        return task.getRawInfo();
    }

    private void initServer() {
        init = true;
        thread.start();
    }

    private void initConfig() {
        // The cast binds before the divisions, so the byte count is narrowed to int and then
        // scaled to MiB; e.g. 268435456 bytes gives 256.
        int max_memory = (int) Runtime.getRuntime().maxMemory() / 1024 / 1024;
        // Built from tracker_server before posting, so a tracker server changed by this response
        // only affects the next init.
        String url = tracker_server + "/v1/config";
        Handler handler = new Handler(thread.getLooper());
        // The HTTP request runs on the engine thread because Android rejects network calls on the
        // main thread with NetworkOnMainThreadException.
        handler.post(() -> {
            try {
                Map<String, Object> m = new HashMap<>();
                m.put("version", version);
                m.put("max_memory", max_memory);
                String str = new Gson().toJson(m);
                Response resp = HttpUtils.post(url, str);
                // With no body, every setting keeps its current value.
                if (resp.body() == null) {
                    return;
                }
                String body = resp.body().string();
                JSONObject json = new JSONObject(body);
                if (json.has("enable")) {
                    enable = json.getBoolean("enable");
                }
                if (json.has("taskBufferMaxSize")) {
                    // The value is in KiB and is clamped to 10240..102400 (10 to 100 MiB), then
                    // converted to bytes; e.g. 5000 becomes 10240, then 10485760.
                    int taskBufferSize = json.getInt("taskBufferMaxSize");
                    if (taskBufferSize < 10 * 1024) {
                        taskBufferSize = 10 * 1024;
                    }
                    if (taskBufferSize > 100 * 1024) {
                        taskBufferSize = 100 * 1024;
                    }
                    task_buffer_max_size = taskBufferSize * 1024;
                }
                if (json.has("taskBufferTimeout")) {
                    // Seconds with a floor of 30, stored in milliseconds; e.g. 45 becomes 45000.
                    int taskBufferTimeout = json.getInt("taskBufferTimeout");
                    if (taskBufferTimeout < 30) {
                        taskBufferTimeout = 30;
                    }
                    task_buffer_timeout = taskBufferTimeout * 1000;
                }

                if (json.has("fetchCandidateTimeout")) {
                    // Seconds with a floor of 30, stored in milliseconds.
                    int fetchCandidateTimeout = json.getInt("fetchCandidateTimeout");
                    if (fetchCandidateTimeout < 30) {
                        fetchCandidateTimeout = 30;
                    }
                    fetch_candidate_timeout = fetchCandidateTimeout * 1000;
                }

                if (json.has("peerToPeerReportSliceListInterval")) {
                    // Seconds with a floor of 3, stored in milliseconds; e.g. 1 becomes 3000.
                    int p2pReportInterval = json.getInt("peerToPeerReportSliceListInterval");
                    if (p2pReportInterval < 3) {
                        p2pReportInterval = 3;
                    }
                    p2p_report_slice_list_interval = p2pReportInterval * 1000;
                }

                if (json.has("fetchTrackerOffset")) {
                    int fetchTrackerOffset = json.getInt("fetchTrackerOffset");
                    if (fetchTrackerOffset < 3) {
                        fetchTrackerOffset = 3;
                    }
                    fetch_track_offset = fetchTrackerOffset;
                }
                if (json.has("trackerServer")) {
                    // Only the "host" of the first array entry is used; an empty string keeps the
                    // current server.
                    String trackerServer = json.getJSONArray("trackerServer").getJSONObject(0).getString("host");
                    if (!trackerServer.equals("")) {
                        tracker_server = trackerServer;
                    }
                }
                if (json.has("signalServer")) {
                    String signalServer = json.getString("signalServer");
                    if (!signalServer.equals("")) {
                        signal_server = signalServer;
                    }
                }
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        });
    }
}
