/*
 * Holds one segment's source URL and its downloaded bytes, plus a timestamp Task uses to expire
 * the data; data access is synchronized between the cleaner thread and readers.
 */
package com.zalsario.p2p_engine.task;

public class Track {
    private String track_url;
    private byte[] data;
    /**
     * Package-private so Task can read it. It is set at creation and by each setData, and clean
     * leaves it unchanged.
     */
    long time_stamp;

    public Track() {
        this.time_stamp = System.currentTimeMillis();
    }

    public synchronized void clean() {
        data = null;
    }

    public synchronized boolean dataExisted(){
        return data != null;
    }

    public synchronized int dataSize() {
        if (data == null) {
            return 0;
        } else {
            return data.length;
        }
    }

    public synchronized byte[] getData() {
        return data;
    }

    public String getUrl() {
        return this.track_url;
    }

    public synchronized void setData(byte[] data) {
        this.data = data;
        this.time_stamp = System.currentTimeMillis();
    }

    public void setUrl(String track_url) {
        this.track_url = track_url;
    }
}
