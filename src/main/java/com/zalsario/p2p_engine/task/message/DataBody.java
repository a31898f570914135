package com.zalsario.p2p_engine.task.message;

/**
 * The payload of a DataMessage, read by the body of its type.
 */
public class DataBody {
    protected final byte[] payload;

    DataBody(byte[] payload) {
        this.payload = payload;
    }
}
