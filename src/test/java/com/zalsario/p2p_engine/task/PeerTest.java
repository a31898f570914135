/*
 * Connects two Peer objects of one room in the same process and links their signalling through
 * Signal. The Peer backed by a cached 700 KiB segment must tell the other that it has slice 0. It
 * must then send the slice in chunks that join back to the same bytes. Finally, hand-made chunks
 * whose md5 does not match are fed in, and nothing may be delivered.
 */
package com.zalsario.p2p_engine.task;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.zalsario.guoguo.MainActivity;
import com.zalsario.p2p_engine.task.listener.PeerListener;
import com.zalsario.p2p_engine.task.message.SliceData;

import host.DartSide;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;

@RunWith(RobolectricTestRunner.class)
public class PeerTest {
    /** Hands one Peer's descriptions and candidates to the other, as PeerManager and the signal server do. */
    private static class Signal implements PeerListener {
        /**
         * Set after both Peers exist, since each Signal needs the Peer on the other side.
         */
        Peer other;
        final BlockingQueue<byte[]> received = new LinkedBlockingQueue<>();

        @Override
        public void onAddShareCount(int share) {
        }

        @Override
        public void onCandidateCreate(String peerId, IceCandidate iceCandidate) {
            other.addIceCandidates(iceCandidate);
        }

        @Override
        public void onDataReceive(int index, byte[] data) {
            // Whole slices the owning Peer delivers are queued here for the test to poll.
            received.add(data);
        }

        @Override
        public void onSdpCreate(String peerId, SessionDescription description) {
            // Offers go to the other side's setOffer and answers to its setAnswer, which completes
            // the exchange between the pair.
            if (description.type == SessionDescription.Type.OFFER) {
                other.setOffer(description);
            } else {
                other.setAnswer(description);
            }
        }
    }

    @Test
    public void aSliceOfSeveralChunksPassesBetweenTwoPeersOnlyWhenItsMd5Matches() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // A single-segment playlist, so the task has only index 0.
            byte[] body = "#EXTM3U\n#EXTINF:4.0,\na.ts\n".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        MainActivity activity = DartSide.launch();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/p.m3u8";
        DartSide.call(activity, DartSide.P2P_ENGINE, "addTask", Map.of("roomId", "pair", "url", url));
        DartSide.call(activity, DartSide.P2P_ENGINE, "getM3U8", Map.of("roomId", "pair"));
        // The server stops once the playlist is read, so the segment can come only from the cache.
        server.stop(0);
        byte[] segment = new byte[700 * 1024];
        // Seed 5 makes the random segment the same on every run.
        new Random(5).nextBytes(segment);
        DartSide.call(activity, DartSide.P2P_ENGINE, "setCache", Map.of("roomId", "pair", "index", 0, "data", segment));

        PeerConnectionFactory factory = PeerConnectionFactory.builder().createPeerConnectionFactory();
        // The names are crossed: the Peer kept as holder gets "fetcher", and the one kept as
        // fetcher gets "holder".
        Peer holder = new Peer("pair", "fetcher"), fetcher = new Peer("pair", "holder");
        Signal toFetcher = new Signal(), toHolder = new Signal();
        toFetcher.other = fetcher;
        toHolder.other = holder;
        // Each Peer's listener is the Signal that feeds the other side, so fetcher reports to
        // toHolder and holder to toFetcher; only holder passes true.
        fetcher.init(factory, new ArrayList<>(), toHolder, false);
        holder.init(factory, new ArrayList<>(), toFetcher, true);
        // Polls up to 100 times, 100 ms apart, for the holder's slice list to reach the fetcher.
        for (int i = 0; i < 100 && !fetcher.hasSlice(0); i++) {
            Thread.sleep(100);
        }
        assertTrue(fetcher.hasSlice(0));
        // A chunk size below half of 716800 bytes means the slice crosses in at least three
        // chunks, so SliceReceiver really joins them.
        assertTrue(fetcher.getClipSize() < segment.length / 2);

        fetcher.fetch(0);
        // The slice reaches the test through toHolder, the fetcher's listener, and must equal the
        // cached bytes.
        assertArrayEquals(segment, toHolder.received.poll(30, TimeUnit.SECONDS));

        byte[] wrongMd5 = new byte[16];
        // Two hand-made chunks of slice 0 go straight to messageCallBack; SliceReceiver keeps the
        // md5 carried by the chunk whose third argument is 0.
        fetcher.messageCallBack(SliceData.CreateDataMessage(0, 2, 0, wrongMd5, new byte[]{1, 2}).toByteBuffer());
        fetcher.messageCallBack(SliceData.CreateDataMessage(0, 2, 1, wrongMd5, new byte[]{3}).toByteBuffer());
        // Nothing arrives within 1 s: the joined bytes 1, 2, 3 fail the md5 check, so getData
        // gives null and the slice is not delivered.
        assertNull(toHolder.received.poll(1, TimeUnit.SECONDS));
        // Both Peers are released so their connections do not outlive the test.
        holder.release();
        fetcher.release();
    }
}
