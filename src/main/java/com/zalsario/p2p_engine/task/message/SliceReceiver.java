package com.zalsario.p2p_engine.task.message;

import com.zalsario.p2p_engine.task.utils.ToolUtils;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Collects the chunks of one slice; Peer drops it when updateTimeStamp is 5 s old.
 */
public class SliceReceiver {
    public long updateTimeStamp = System.currentTimeMillis();
    private final Map<Integer, byte[]> chunks = new HashMap<>();
    private int total = -1;
    private byte[] md5;

    /**
     * Returns true once every chunk of the slice is in.
     */
    public synchronized boolean add(SliceData sliceData) {
        updateTimeStamp = System.currentTimeMillis();
        total = sliceData.getTotal();
        if (sliceData.getDataIndex() == 0) {
            md5 = sliceData.getMd5();
        }
        chunks.put(sliceData.getDataIndex(), sliceData.getData());
        return chunks.size() >= total;
    }

    /**
     * The chunks joined in order, or null when they don't match the md5 of chunk 0.
     */
    public synchronized byte[] getData() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < total; i++) {
            byte[] chunk = chunks.get(i);
            if (chunk == null) {
                return null;
            }
            out.write(chunk, 0, chunk.length);
        }
        byte[] data = out.toByteArray();
        return Arrays.equals(ToolUtils.md5Byte(data), md5) ? data : null;
    }
}
