package com.zalsario.p2p_engine.task.message;

/**
 * Message type 0: asks the other peer for its slice list.
 */
public class SlicesInfoRequest extends DataBody {
    SlicesInfoRequest(byte[] payload) {
        super(payload);
    }
}
