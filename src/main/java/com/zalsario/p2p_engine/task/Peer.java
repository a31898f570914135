/*
 * Wraps one WebRTC peer connection and its single data channel, which exchange media slices
 * (indexed byte arrays) with one remote peer in a room. Signalling comes in through init,
 * setOffer, setAnswer and addIceCandidates, and the SDP and ICE candidates made here go back out
 * through the PeerListener. Once the remote data channel arrives, a timer keeps pushing the local
 * slice list. Incoming binary messages reach messageCallBack, which answers list requests, stores
 * the remote list, serves slice requests through the chunked sendSlice, or rebuilds incoming
 * chunks with per-index SliceReceivers. init must run before the signalling methods, and release
 * tears everything down.
 */
package com.zalsario.p2p_engine.task;

import android.util.Log;

import com.google.gson.Gson;
import com.zalsario.p2p_engine.P2pEngine;
import com.zalsario.p2p_engine.VodLog;
import com.zalsario.p2p_engine.task.listener.PeerListener;
import com.zalsario.p2p_engine.task.message.DataBody;
import com.zalsario.p2p_engine.task.message.DataMessage;
import com.zalsario.p2p_engine.task.message.SliceData;
import com.zalsario.p2p_engine.task.message.SliceGet;
import com.zalsario.p2p_engine.task.message.SliceReceiver;
import com.zalsario.p2p_engine.task.message.SlicesInfoRequest;
import com.zalsario.p2p_engine.task.message.SlicesInfoResponse;
import com.zalsario.p2p_engine.task.utils.SignalToolUtils;
import com.zalsario.p2p_engine.task.utils.ToolUtils;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

import org.webrtc.CandidatePairChangeEvent;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpTransceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

public class Peer {
	PeerConnection mPeerConnection;
	DataChannel mDataChannel;
	MediaConstraints mSdpConstraints;
	List<IceCandidate> mIceCandidates;
	private boolean inited;
	SessionDescription mLocalSdp;
	/**
	 * Separate monitors for the connection and the channel, so sending on the channel and
	 * signalling calls on the connection do not block each other.
	 */
	private final Object peerConnectionLock = new Object(), dataChannelLock = new Object();
	/**
	 * Slice indices the remote peer last advertised; null until its first SlicesInfoResponse, then
	 * replaced as a whole under sliceListLock.
	 */
	List<Integer> sliceList;
	/**
	 * Time of the last list update, starting at construction; hasSlice treats the list as stale
	 * once this is too old.
	 */
	long slice_get_time_stamp;
	private final ReentrantLock sliceListLock;
	/**
	 * One reassembly buffer per slice index being received, guarded by receiverLock.
	 */
	Map<Integer, SliceReceiver> sliceReceivers;
	/**
	 * sendLock lets only one slice upload run at a time and also acts as a busy flag for
	 * messageCallBack.
	 */
	private final ReentrantLock receiverLock, sendLock;
	/**
	 * Largest message sizes parsed from the remote and local SDP; getClipSize uses the smaller
	 * one.
	 */
	int remoteDataChannelMaxSize;
	int localDataChannelMaxSize;
	String room_id, peer_id;
	PeerListener listener;
	private Timer sliceUpdateTimer;

	public Peer(String room_id, String peer_id) {
		mIceCandidates = new LinkedList<IceCandidate>();
		inited = false;
		slice_get_time_stamp = System.currentTimeMillis();
		sliceListLock = new ReentrantLock();
		sliceReceivers = new HashMap<>();
		receiverLock = new ReentrantLock();
		sendLock = new ReentrantLock();
		remoteDataChannelMaxSize = 100000;
		localDataChannelMaxSize = 100000;
		this.room_id = room_id;
		this.peer_id = peer_id;
	}

	public void addIceCandidates(IceCandidate iceCandidate) {
		synchronized (peerConnectionLock) {
			if (mPeerConnection != null) {
				mPeerConnection.addIceCandidate(iceCandidate);
			} else {
				VodLog.d("mPeerConnection is null!");
			}
		}
	}

	/**
	 * Drops receivers not updated for more than 5 seconds, so slices whose chunks stopped arriving
	 * do not pile up in the map.
	 */
	void autoCleanTask() {
		receiverLock.lock();
		Iterator<Map.Entry<Integer, SliceReceiver>> it = sliceReceivers.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Integer, SliceReceiver> item = it.next();
			if ((System.currentTimeMillis() - item.getValue().updateTimeStamp) > 5 * 1000) {
				it.remove();
			}
		}
		receiverLock.unlock();
	}

	private void sendMessage(DataMessage message) {
		synchronized (dataChannelLock) {
			if (mDataChannel != null) {
				// The true flag marks the buffer binary, and the receiving observer ignores
				// anything that is not binary.
				mDataChannel.send(new DataChannel.Buffer(message.toByteBuffer(), true));
			}
		}
	}

	// Sends the requested slice in chunks, waiting while the channel buffer is too full
	private void sendSlice(int index) {
		sendLock.lock();
		try {
			// A null result means there is no local data for this index, so nothing is sent and
			// the lock is released at once.
			byte[] data = P2pEngine.getTs(room_id, index);
			if (data != null) {
				VodLog.d("Request SliceIndex: " + index + ", Length: " + data.length);
				int packetSize = getClipSize();
				// Ceiling division: with 250000 bytes and a clip size of 99936 this gives 2 full
				// chunks plus one of 50128, so count is 3.
				int count = data.length / packetSize + ((data.length % packetSize) == 0 ? 0 : 1);
				for (int i = 0; i < count; i++) {
					int startIndex = i * packetSize;
					int endIndex = Math.min((i + 1) * packetSize, data.length);
					int length = endIndex - startIndex;
					byte[] chunk = new byte[length];
					System.arraycopy(data, startIndex, chunk, 0, chunk.length);
					// Each chunk carries the slice index, the chunk count, its position and an MD5
					// of the whole slice along with its own bytes.
					DataMessage message = SliceData.CreateDataMessage(index, count, i, ToolUtils.md5Byte(data), chunk);
					// Backpressure: while the queued bytes plus this message exceed 8 MiB, poll
					// every 200 ms, dropping the channel lock between checks.
					while (true) {
						boolean mustWait = false;
						synchronized (dataChannelLock) {
							if (mDataChannel != null && mDataChannel.bufferedAmount() + message.toByteBuffer().array().length > 8 * 1024 * 1024) {
								mustWait = true;
							}
						}
						if (!mustWait) {
							break;
						}
						Thread.sleep(200);
					}
					synchronized (dataChannelLock) {
						if (mDataChannel != null) {
							mDataChannel.send(new DataChannel.Buffer(message.toByteBuffer(), true));
						}
					}
				}
				PeerListener listener = this.listener;
				if (listener != null) {
					// Counts whole KiB, truncated: 250000 bytes adds 244.
					listener.onAddShareCount(data.length / 1024);
				}
				// Holds sendLock until the channel buffer is fully drained; SliceGet requests that
				// arrive meanwhile are dropped, not queued.
				while (true) {
					boolean mustWait = false;
					synchronized (dataChannelLock) {
						if (mDataChannel != null && mDataChannel.bufferedAmount() != 0) {
							mustWait = true;
						}
					}
					if (!mustWait) {
						break;
					}
					Thread.sleep(200);
				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			sendLock.unlock();
		}
	}

	/**
	 * Sends on a new thread so the caller never waits on dataChannelLock or the channel.
	 */
	void fetch(int index) {
		DataMessage fetch = SliceGet.CreateDataMessage(index);
		new Thread(() -> {
			sendMessage(fetch);
		}).start();
	}

	/**
	 * Default sizes give 100000 - 64 = 99936 bytes. The SDP setters accept only sizes above 64, so
	 * the remote limit keeps this positive.
	 */
	int getClipSize() {
		return Math.min(localDataChannelMaxSize, remoteDataChannelMaxSize) - 64;
	}

	/**
	 * Creates the receiver on first use, so the result is never null and the first chunk of any
	 * index starts a new buffer.
	 */
	SliceReceiver getReceiver(int index) {
		receiverLock.lock();
		if (!sliceReceivers.containsKey(index)) {
			sliceReceivers.put(index, new SliceReceiver());
		}
		SliceReceiver result = sliceReceivers.get(index);
		receiverLock.unlock();
		return result;
	}

	public boolean hasSlice(int index) {
		// A list older than 2.5 report intervals counts as stale; with a 1000 ms interval, this
		// returns false 2500 ms after the last update.
		if ((System.currentTimeMillis() - slice_get_time_stamp) > P2pEngine.getP2pReportSliceListInterval() * 2.5) {
			return false;
		}
		if (sliceList == null) {
			return false;
		}
		sliceListLock.lock();
		boolean result = sliceList.contains(index);
		sliceListLock.unlock();
		return result;
	}

	/**
	 * The inited flag and the method lock make repeat calls no-ops. If createPeerConnection
	 * returns null, inited stays false, so a later call can try again.
	 */
	public synchronized void init(PeerConnectionFactory factory, List<PeerConnection.IceServer> list, PeerListener listener, boolean isInitiator) {
		if (!inited) {
			this.listener = listener;
			mPeerConnection = factory.createPeerConnection(list, peerConnectionObserver);
			if (mPeerConnection == null) {
				return;
			}
			DataChannel.Init init = new DataChannel.Init();
			init.maxRetransmits = -1;
			init.maxRetransmitTimeMs = -1;
			init.id = 0;
			mSdpConstraints = new MediaConstraints();
			mSdpConstraints.optional.add(new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));
			mDataChannel = mPeerConnection.createDataChannel("P2P MSG DC", init);
			mDataChannel.registerObserver(dataChannelObserver);
			// Only the initiator makes an offer; the other side waits for setOffer. The result
			// arrives in sdpObserver.onCreateSuccess.
			if (isInitiator) {
				mPeerConnection.createOffer(sdpObserver, mSdpConstraints);
			}
			inited = true;
		}
	}

	void messageCallBack(ByteBuffer byteBuffer) {
		DataMessage dataMessage = DataMessage.parse(byteBuffer);
		DataBody dataBody = dataMessage.body();
		if (dataBody instanceof SlicesInfoRequest) {
			// Replies with the local slice list from P2pEngine, encoded as UTF-8 bytes.
			DataMessage sliceListMessage = SlicesInfoResponse.CreateDataMessage(P2pEngine.getList(room_id).getBytes(StandardCharsets.UTF_8));
			synchronized (dataChannelLock) {
				if (mDataChannel != null) {
					mDataChannel.send(new DataChannel.Buffer(sliceListMessage.toByteBuffer(), true));
				}
			}
		} else if (dataBody instanceof SlicesInfoResponse) {
			setSliceList(((SlicesInfoResponse) dataBody).getSlices());
		} else if (dataBody instanceof SliceGet) {
			int sliceIndex = ((SliceGet) dataBody).getIndex();
			if (sliceIndex != -1) {
				// A request that arrives while an upload holds sendLock is ignored, and the
				// requester receives nothing for it.
				if (!sendLock.isLocked()) {
					new Thread(() -> {
						sendSlice(sliceIndex);
					}).start();
				}
			}
		} else if (dataBody instanceof SliceData) {
			SliceData sliceData = (SliceData) dataBody;
			int sliceIndex = sliceData.getSliceIndex();
			SliceReceiver sliceReceiver = getReceiver(sliceIndex);
			if (sliceReceiver != null) {
				// A true result from add ends this slice. The assembled bytes, if getData returns
				// any, go to the listener, and the receiver is removed either way so a later
				// transfer of the same index starts fresh.
				if (sliceReceiver.add(sliceData)) {
					byte[] data = sliceReceiver.getData();
					if (data != null) {
						VodLog.d("Receive SliceIndex: " + sliceData.getSliceIndex() + ", Length: " + data.length);
						PeerListener listener = this.listener;
						if (listener != null) {
							listener.onDataReceive(sliceIndex, data);
						}
					}
					removeReceiver(sliceIndex);
				}
			}
		}
	}

	public void release() {
		// Cleared first so callbacks fired during teardown are no longer forwarded.
		listener = null;
		// Stops the periodic slice-list broadcasts before the channel goes away.
		if (sliceUpdateTimer != null) {
			sliceUpdateTimer.cancel();
			sliceUpdateTimer = null;
		}
		synchronized (dataChannelLock) {
			if (mDataChannel != null) {
				mDataChannel.close();
				mDataChannel.dispose();
				mDataChannel = null;
			}
		}
		synchronized (peerConnectionLock) {
			if (mPeerConnection != null) {
				mPeerConnection.dispose();
				mPeerConnection = null;
			}
		}
		sliceReceivers.clear();
	}

	void removeReceiver(int index) {
		receiverLock.lock();
		sliceReceivers.remove(index);
		receiverLock.unlock();
	}

	public void setAnswer(SessionDescription answer) {
		VodLog.d("SDP: Set Remote Sdp By Answer, Id = " + peer_id);
		synchronized (peerConnectionLock) {
			if (mPeerConnection != null) {
				mPeerConnection.setRemoteDescription(sdpObserver, answer);
			} else {
				VodLog.d("mPeerConnection is null!");
			}
		}
		// Sizes of 64 or less are ignored, which keeps getClipSize above zero.
		int packetSize = SignalToolUtils.parseDataChannelMaxSize(answer);
		if (packetSize > 64) {
			remoteDataChannelMaxSize = packetSize;
		}
	}

	public void setOffer(SessionDescription offer) {
		VodLog.d("SDP: Set Remote Sdp By Offer, Id = " + peer_id);
		synchronized (peerConnectionLock) {
			if (mPeerConnection != null) {
				mPeerConnection.setRemoteDescription(sdpObserver, offer);
				// The answer is made right after the remote offer is applied; sdpObserver then
				// forwards it and sets it locally.
				mPeerConnection.createAnswer(sdpObserver, mSdpConstraints);
			} else {
				VodLog.d("mPeerConnection is null!");
			}
		}
		int packetSize = SignalToolUtils.parseDataChannelMaxSize(offer);
		if (packetSize > 64) {
			remoteDataChannelMaxSize = packetSize;
		}
	}

	public void setSliceList(List<Integer> sliceList) {
		String logString = new Gson().toJson(sliceList);
		VodLog.d("PeerId: " + peer_id + ", sliceList: " + logString);
		sliceListLock.lock();
		this.sliceList = sliceList;
		sliceListLock.unlock();
		// Updated after the list so hasSlice measures freshness from this moment.
		slice_get_time_stamp = System.currentTimeMillis();
	}

	PeerConnection.Observer peerConnectionObserver = new PeerConnection.Observer() {
		@Override
		public void onAddStream(MediaStream mediaStream) {

		}

		@Override
		public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {

		}

		@Override
		public void onConnectionChange(PeerConnection.PeerConnectionState newState) {

		}

		// Takes the channel the remote side opened in place of the local one. A timer then sends
		// the local slice list at once and every report interval after that; any earlier timer is
		// cancelled so only one runs.
		@Override
		public void onDataChannel(final DataChannel dc) {
			VodLog.d("DataChannel Connected! ");
			mDataChannel = dc;
			dc.registerObserver(dataChannelObserver);
			if (sliceUpdateTimer != null) {
				sliceUpdateTimer.cancel();
				sliceUpdateTimer = null;
			}
			sliceUpdateTimer = new Timer();
			sliceUpdateTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					DataMessage sliceListMessage = SlicesInfoResponse.CreateDataMessage(P2pEngine.getList(room_id).getBytes(StandardCharsets.UTF_8));
					synchronized (dataChannelLock) {
						if (mDataChannel != null) {
							mDataChannel.send(new DataChannel.Buffer(sliceListMessage.toByteBuffer(), true));
						}
					}
				}
			}, 0, P2pEngine.getP2pReportSliceListInterval());
		}

		@Override
		public void onIceCandidate(final IceCandidate candidate) {
			// Each new candidate is passed to the listener for signalling and also kept in
			// mIceCandidates.
			PeerListener listener = Peer.this.listener;
			if (listener != null) {
				listener.onCandidateCreate(peer_id, candidate);
			}
			mIceCandidates.add(candidate);
		}

		@Override
		public void onIceCandidatesRemoved(final IceCandidate[] candidates) {
			for (IceCandidate item : candidates) {
				mIceCandidates.remove(item);
			}
		}

		@Override
		public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {

		}

		@Override
		public void onIceConnectionReceivingChange(boolean b) {

		}

		@Override
		public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {

		}

		@Override
		public void onRemoveStream(MediaStream mediaStream) {

		}


		@Override
		public void onRenegotiationNeeded() {

		}

		@Override
		public void onSelectedCandidatePairChanged(CandidatePairChangeEvent event) {

		}

		@Override
		public void onSignalingChange(PeerConnection.SignalingState newState) {

		}

		@Override
		public void onStandardizedIceConnectionChange(PeerConnection.IceConnectionState newState) {

		}

		@Override
		public void onTrack(RtpTransceiver transceiver) {

		}
	};

	DataChannel.Observer dataChannelObserver = new DataChannel.Observer() {
		@Override
		public void onBufferedAmountChange(long l) {

		}

		@Override
		public void onMessage(DataChannel.Buffer buffer) {
			// Only binary buffers are handled; text messages are dropped.
			if (buffer.binary) {
				messageCallBack(buffer.data);
			}
		}

		@Override
		public void onStateChange() {

		}
	};

	SdpObserver sdpObserver = new SdpObserver() {
		@Override
		public void onCreateFailure(String s) {
			Log.e("Sdp onCreateFailure", s);
		}

		@Override
		public void onCreateSuccess(SessionDescription sessionDescription) {
			// The SDP goes to the listener for signalling before it is applied as the local
			// description.
			PeerListener listener = Peer.this.listener;
			if (listener != null) {
				listener.onSdpCreate(peer_id, sessionDescription);
			}
			VodLog.d("SDP: Set Local Sdp By " + (sessionDescription.type == SessionDescription.Type.OFFER ? "Offer" : "Answer") + ", Id = " + peer_id);
			PeerConnection peerConnection = mPeerConnection;
			if (peerConnection != null) {
				peerConnection.setLocalDescription(sdpObserver, sessionDescription);
			} else {
				VodLog.d("mPeerConnection is null!");
			}
			int packetSize = SignalToolUtils.parseDataChannelMaxSize(sessionDescription);
			// Unlike the remote setters, any parsed value other than -1 replaces the local limit.
			if (packetSize != -1) {
				localDataChannelMaxSize = packetSize;
			}
		}

		@Override
		public void onSetFailure(String s) {

		}

		@Override
		public void onSetSuccess() {
			PeerConnection peerConnection = mPeerConnection;
			if (peerConnection != null) {
				mLocalSdp = peerConnection.getLocalDescription();
			} else {
				VodLog.d("mPeerConnection is null!");
			}
		}
	};
}
