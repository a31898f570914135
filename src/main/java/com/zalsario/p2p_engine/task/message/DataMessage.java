/*
 * Frames the messages peers exchange: parse reads a received buffer, toByteBuffer builds an
 * outgoing one, and body maps type bytes 0 to 3 onto their DataBody subclasses. A buffer from
 * toByteBuffer, passed to parse, gives back the same type and payload.
 */
package com.zalsario.p2p_engine.task.message;

import java.nio.ByteBuffer;

/**
 * Wire form: one type byte, then the payload.
 */
public class DataMessage {
    private final byte type;
    private final byte[] payload;

    public DataMessage(byte type, byte[] payload) {
        this.type = type;
        this.payload = payload;
    }

    public static DataMessage parse(ByteBuffer buffer) {
        // An empty buffer throws BufferUnderflowException here.
        byte type = buffer.get();
        // The payload is every byte left after the type byte, counted from the buffer's current
        // position.
        byte[] payload = new byte[buffer.remaining()];
        buffer.get(payload);
        return new DataMessage(type, payload);
    }

    /**
     * A new heap buffer at position 0 on each call.
     */
    public ByteBuffer toByteBuffer() {
        ByteBuffer buffer = ByteBuffer.allocate(1 + payload.length);
        buffer.put(type).put(payload);
        buffer.rewind();
        return buffer;
    }

    /**
     * Null for an unknown type.
     */
    public DataBody body() {
        // Each call builds a new body object over the same payload array.
        switch (type) {
            case 0:
                return new SlicesInfoRequest(payload);
            case 1:
                return new SlicesInfoResponse(payload);
            case 2:
                return new SliceGet(payload);
            case 3:
                return new SliceData(payload);
            default:
                return null;
        }
    }
}
