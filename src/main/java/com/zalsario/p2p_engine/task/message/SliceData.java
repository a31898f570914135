/*
 * Builds and reads type-3 messages that each carry one chunk of a segment. The payload starts with
 * three 4-byte ints: slice index, total and chunk index. The first chunk (index 0) adds a 16-byte
 * MD5 at offset 12, so its data begins at 28; other chunks begin at 12.
 */
package com.zalsario.p2p_engine.task.message;

import com.zalsario.p2p_engine.task.utils.ToolUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class SliceData extends DataBody {

    SliceData(byte[] payload) {
        super(payload);
    }

    public static DataMessage CreateDataMessage(int slice_index, int total, int data_index, byte[] md5, byte[] data) {
        // Example: chunk 0 with 100 data bytes gives a 128-byte buffer. md5 must be 16 bytes to
        // fill the header that readers expect.
        int header_size = data_index == 0 ? 28 : 12;
        ByteBuffer buf = ByteBuffer.allocate(header_size + data.length);
        buf.put(ToolUtils.intToByteArray(slice_index));
        buf.put(ToolUtils.intToByteArray(total));
        buf.put(ToolUtils.intToByteArray(data_index));
        if (data_index == 0)
            buf.put(md5);
        buf.put(data);
        ((Buffer) buf).position(0);
        return new DataMessage((byte) 3, buf.array());
    }

    public byte[] getData() {
        int data_begin_index = getDataIndex() == 0 ? 28 : 12;
        if (this.payload == null || this.payload.length < data_begin_index) {
            return new byte[0];
        }
        byte[] data = new byte[this.payload.length - data_begin_index];
        System.arraycopy(this.payload, data_begin_index, data, 0, this.payload.length - data_begin_index);
        return data;
    }

    public int getDataIndex() {
        return readInt(8);
    }

    public byte[] getMd5() {
        if (getDataIndex() == 0 && this.payload.length >= 28) {
            byte[] dst = new byte[16];
            System.arraycopy(this.payload, 12, dst, 0, 16);
            return dst;
        } else {
            return null;
        }
    }

    public int getSliceIndex() {
        return readInt(0);
    }

    public int getTotal() {
        return readInt(4);
    }

    /**
     * Returns -1 when the payload is null or too short, which getData and getMd5 then treat as a
     * non-first chunk.
     */
    private int readInt(int offset) {
        if (this.payload == null || this.payload.length < offset + 4) {
            return -1;
        }
        byte[] dst = new byte[4];
        System.arraycopy(this.payload, offset, dst, 0, 4);
        return ToolUtils.byteArrayToInt(dst);
    }
}
