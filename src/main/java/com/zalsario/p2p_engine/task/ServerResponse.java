/*
 * Builds a complete HTTP/1.1 response in a byte buffer: status line, content type, UTF-8 byte
 * length, Connection: close, a blank line, then the body. Each send variant counts down a one-shot
 * latch so a waiting thread can pick up the bytes with getData. code() must be called before send,
 * because the status line is written at send time.
 */
package com.zalsario.p2p_engine.task;

import java.io.StringWriter;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

public class ServerResponse {
    private ByteBuffer out;
    /**
     * Counted down by each send. After the first send it stays at zero, and later sends only
     * replace out.
     */
    public final CountDownLatch countDownLatch = new CountDownLatch(1);
    int code = 200;

    /**
     * Only 500 and 404 get their own reason phrase; any other code, for example 403, goes out as
     * "OK".
     */
    private String getInfoString() {
        if (this.code == 500) return "Internal Server Error";
        if (this.code == 404) return "Not Found";
        return "OK";
    }

    public void code(int code) {
        this.code = code;
    }

    public byte[] getData() {
        // Returns null until some send has run. Otherwise it returns the whole backing array,
        // which allocate sized to the exact response length.
        if (out == null) return null;
        ((Buffer) out).position(0);
        return out.array();
    }

    public void send(String data) {
        StringWriter sw = new StringWriter();
        sw.write("HTTP/1.1 " + this.code + " " + this.getInfoString() + "\r\n");
        sw.write("Content-type:text/html\r\n");
        // The length counts UTF-8 bytes, not characters, so a body of "é" declares 2.
        sw.write("Content-length:" + data.getBytes(StandardCharsets.UTF_8).length + "\r\n");
        sw.write("Connection:close\r\n");
        sw.write("\r\n");
        sw.write(data);
        sw.flush();
        byte[] bytes = sw.toString().getBytes(StandardCharsets.UTF_8);
        ByteBuffer byteBuffer = ByteBuffer.allocate(bytes.length);
        byteBuffer.put(bytes);
        out = byteBuffer;
        countDownLatch.countDown();
    }

    public void send(String contentType, String data) {
        StringWriter sw = new StringWriter();
        sw.write("HTTP/1.1 " + this.code + " " + this.getInfoString() + "\r\n");
        sw.write("Content-type:" + contentType + "\r\n");
        sw.write("Content-length:" + data.getBytes(StandardCharsets.UTF_8).length + "\r\n");
        sw.write("Connection:close\r\n");
        sw.write("\r\n");
        sw.write(data);
        sw.flush();
        byte[] bytes = sw.toString().getBytes(StandardCharsets.UTF_8);
        ByteBuffer byteBuffer = ByteBuffer.allocate(bytes.length);
        byteBuffer.put(bytes);
        out = byteBuffer;
        countDownLatch.countDown();
    }

    /**
     * The raw body is appended after the encoded header, so the declared length equals
     * data.length.
     */
    public void send(String contentType, byte[] data) {
        StringWriter sw = new StringWriter();
        sw.write("HTTP/1.1 " + this.code + " " + this.getInfoString() + "\r\n");
        sw.write("Content-type:" + contentType + "\r\n");
        sw.write("Content-length:" + data.length + "\r\n");
        sw.write("Connection:close\r\n");
        sw.write("\r\n");
        sw.flush();

        byte[] head = sw.toString().getBytes(StandardCharsets.UTF_8);
        ByteBuffer byteBuffer = ByteBuffer.allocate(head.length + data.length);
        byteBuffer.put(head);
        byteBuffer.put(data);
        out = byteBuffer;
        countDownLatch.countDown();
    }
}
