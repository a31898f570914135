package com.zalsario.p2p_engine.task.bean;

/**
 * One entry of the tracker's peer list, filled by Gson.
 */
public class PeerInfo {
    private String id;

    public String getId() {
        return id;
    }
}
