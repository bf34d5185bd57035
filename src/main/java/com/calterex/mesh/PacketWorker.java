/*
 * Routes mesh packets on this class's own looper thread to a pool of worker objects, with at most
 * one active worker per device id. Callers on any thread post Messages through receivePacket,
 * sendPacket and sendRequest, which block until run() has created the handler. IncomingHandler
 * then decides, on the looper thread, whether each packet goes to the device's active worker, to a
 * newly dispatched worker, or to the pending queue. A what-3 message frees the device's worker and
 * restarts at most one queued request, and any other what code is passed on to forwardHandler. The
 * worker maps, the pending list and workerCount are only touched from handleMessage and the
 * methods it calls, all on this thread.
 */
package com.calterex.mesh;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import unnamed.MessageBase;

abstract public class PacketWorker extends Thread {

	
	/**
	 * Created in run() on this thread and published under the object's monitor; awaitHandler reads
	 * it under the same monitor.
	 */
	protected Handler handler;

	 /**
	  * Receives every message whose what is not 1, 2 or 3, with its data Bundle unchanged.
	  */
	 Handler forwardHandler = null;
	
	/**
	 * Called by dispatch only while fewer than 10 workers exist, and dispatch starts the returned
	 * worker itself.
	 */
	abstract public MessageBase createWorker(int aDeviceId);

	/**
	 * Outgoing packets are keyed by resolveDeviceId and incoming ones by getDeviceId, and both
	 * values index activeWorkers.
	 */
	abstract public int resolveDeviceId(Packet aPacket);

	abstract public int getDeviceId(Packet aPacket);

	/**
	 * Returning true makes handleMessage drop an incoming packet before any worker sees it.
	 */
	abstract public boolean isFiltered(Packet aPacket);

	public byte [] filterBytes(byte [] aData) throws MeshException {
		return aData;
	}

	public void consumeBytes(byte[] aData) throws MeshException {
		// Do nothing by default.
	}	
	
	protected PacketWorker(boolean aConcurrent) {
		super();
		concurrent = aConcurrent;
	}

	/**
	 * Static, so request ids are unique across all PacketWorker instances in one process.
	 */
	private static AtomicInteger requestIdCounter = new AtomicInteger(1);

	// Whether new workers may be started while other workers are active
	private boolean concurrent = false;

	enum MessageKind {
		SEND, RECEIVE,
	}

	/**
	 * Holds every argument of dispatch, so a queued request can be replayed unchanged when a
	 * worker frees up.
	 */
	class PendingRequest {
		MessageKind kind;
		int deviceId;
		Packet packet;
		int stateId;
		int expectedProcessorResponses;
		int expectedClientResponses;
		int requestId;
		Bundle stateData;

		public PendingRequest(MessageKind kind, int deviceId, Packet packet,
				int stateId, int expectedProcessorResponses,
				int expectedClientResponses, int requestId, Bundle aStateData) {
			super();
			this.kind = kind;
			this.deviceId = deviceId;
			this.packet = packet;
			this.stateId = stateId;
			this.expectedProcessorResponses = expectedProcessorResponses;
			this.expectedClientResponses = expectedClientResponses;
			this.requestId = requestId;
			if (aStateData != null) {
				this.stateData = aStateData;
			}
		}
	}

	/**
	 * Idle workers whose threads are already started; dispatch takes from index 0 and case 3
	 * appends, so reuse is first in, first out.
	 */
	private ArrayList<MessageBase> freeWorkers = new ArrayList<MessageBase>(10);

	/**
	 * Maps a device id to its busy worker; put in dispatch replaces any earlier entry for the same
	 * id.
	 */
	private HashMap<Integer, MessageBase> activeWorkers = new HashMap<Integer, MessageBase>(
			10);

	private ArrayList<PendingRequest> pendingRequests = new ArrayList<PendingRequest>();

	/**
	 * Counts workers ever created, not active ones; freed workers are reused and it never goes
	 * down, so the pool is capped at 10.
	 */
	private int workerCount = 0;

	private AtomicBoolean started = new AtomicBoolean(false);

	void attachHandler(Handler aForwardHandler) {
		forwardHandler = aForwardHandler;

		// Only the first call starts the thread; later calls just replace forwardHandler.
		if (started.compareAndSet(false, true)) {
			super.start();
		}
	}

	@Override
	public void run() {
		// The Looper must exist on this thread before the Handler is built, because a Handler made
		// without a Looper argument binds to the current thread's.
		Looper.prepare();
		synchronized (this) {
			handler = new IncomingHandler(this);
			// Wakes callers blocked in awaitHandler.
			notifyAll();
		}
		// Blocks here, dispatching messages for the life of the thread.
		Looper.loop();
	}

	private synchronized Handler awaitHandler() {

		// Loops rather than waiting once because wait() can return early; an interrupt is ignored
		// and the wait resumes.
		while (handler == null) {
			try {
				wait();
			} catch (InterruptedException e) {
			}
		}

		return handler;
	}

	public void receivePacket(Packet aPacket) {
		Handler handler = awaitHandler();
		final Message m = Message.obtain(handler, 1);
		final Bundle b = new Bundle();
		// What 1 marks an incoming packet, and its device id is computed here on the caller's
		// thread.
		b.putInt("DEVICEID", getDeviceId(aPacket));
		b.putParcelable("PACKET", aPacket);
		m.setData(b);
		m.sendToTarget();
	}

	public void sendPacket(Packet aPacket) {
		Handler handler = awaitHandler();
		final Message m = Message.obtain(handler, 2);
		final Bundle b = new Bundle();
		b.putInt("DEVICEID", resolveDeviceId(aPacket));
		b.putParcelable("PACKET", aPacket);
		// State 0 and no UNIQUEREQUESTID key, so the handler reads a request id of 0, the value
		// nextRequestId never hands out.
		b.putInt("STATEID", 0);
		m.setData(b);
		m.sendToTarget();
	}

	public int sendRequest(Packet aPacket, int aStateId, Bundle aStateData,
			int aExpectedClientResponses) {
		Handler handler = awaitHandler();
		final Message m = Message.obtain(handler, 2);
		final Bundle b = new Bundle();
		int deviceId = resolveDeviceId(aPacket);
		// The id is returned to the caller so that later responses can be matched to this request.
		int requestId = nextRequestId();
		b.putInt("DEVICEID", deviceId);
		b.putParcelable("PACKET", aPacket);
		b.putInt("STATEID", aStateId);
		b.putInt("UNIQUEREQUESTID", requestId);
		// The handler reads this count only when aStateId is not 1; for state 1 it reads
		// EXPECTEDPROCESSORRSP instead.
		b.putInt("EXPECTEDCLIENTRESPONSED", aExpectedClientResponses);
		b.putBundle("STATEDATA", aStateData);
		m.setData(b);
		m.sendToTarget();
		return requestId;
	}

	public static int nextRequestId() {
		// The counter functions usually return the new incremented values.
		// However, we want a value other than 0 that will enable us to tell
		// whether a message was sent without a request id. So we return the old
		// value. If we reach 0 again, we increment again.
		int requestId = requestIdCounter.getAndIncrement();
		// After Integer.MAX_VALUE the counter wraps to Integer.MIN_VALUE, so negative ids are
		// handed out before 0 comes round again.
		if (requestId == 0) {
			requestId = requestIdCounter.getAndIncrement();
		}
		return requestId;
	}

	static class IncomingHandler extends Handler {

		/**
		 * Weak, so a reference from the handler alone does not keep the owner reachable.
		 */
		private final WeakReference<PacketWorker> owner;

		IncomingHandler(PacketWorker aOwner) {
			this.owner = new WeakReference<PacketWorker>(aOwner);
		}

		@Override
		public void handleMessage(Message msg) {
			// Reset for each message; aStateData stays null unless a what-2 message carries
			// STATEDATA.
			int deviceId = 0;
			Bundle aStateData = null;
			switch (msg.what) {
			// Incoming message from network
			case 1:
				deviceId = msg.getData().getInt("DEVICEID");
				final Packet messagePacket = (Packet) msg.getData()
						.getParcelable("PACKET");
				// When the owner is non-concurrent and another device's worker is busy, a packet
				// with no active worker for its device is dropped, not queued.
				if ((messagePacket != null)
						&& (!owner.get().isFiltered(messagePacket))) {
					// If the worker for the sender is active, send the request to
					// the same worker
					if (owner.get().activeWorkers.containsKey(deviceId)) {
						owner.get().activeWorkers.get(deviceId)
								.receive(messagePacket);
					}
					// If there are no active workers, or if the PacketWorker
					// supports processing in the presence of existing
					// workers, create a new worker
					else if ((owner.get().concurrent)
							|| (owner.get().activeWorkers.isEmpty())) {
						owner.get().dispatch(MessageKind.RECEIVE, deviceId,
								messagePacket, 0, 0, 0, 0, null);
					}
				}
				break;
			// Outgoing message to send
			case 2:
				deviceId = msg.getData().getInt("DEVICEID");
				final Packet stateDataPacket = (Packet) msg.getData()
						.getParcelable("PACKET");
				int stateId = msg.getData().getInt("STATEID");
				// Bundle.getInt returns 0 for a missing key, so packets from sendPacket carry
				// request id 0 and no expected counts.
				int uniqueRequestId = msg.getData().getInt("UNIQUEREQUESTID");
				int expectedProcessorResponses = 0;
				int expectedClientResponses = 0;
				if (stateId == 1) {
					expectedProcessorResponses = msg.getData().getInt(
							"EXPECTEDPROCESSORRSP");
				} else {
					expectedClientResponses = msg.getData().getInt(
							"EXPECTEDCLIENTRESPONSED");
				}
				if (msg.getData().containsKey("STATEDATA")) {
					aStateData = msg.getData().getBundle("STATEDATA");
				}
				// Requests for a busy device are always queued, even in concurrent mode, so one
				// device's sends run one at a time in arrival order.
				if (stateDataPacket != null) {
					// If the worker for the device is busy, queue the request
					// until it is free
					if (owner.get().activeWorkers.containsKey(deviceId)) {
						owner.get().enqueuePending(MessageKind.SEND, deviceId,
								stateDataPacket, stateId,
								expectedProcessorResponses,
								expectedClientResponses, uniqueRequestId,
								aStateData);
					}
					// If there are no active workers, or if the PacketWorker
					// supports processing in the presence of existing
					// workers, create a new worker
					else if ((owner.get().concurrent)
							|| (owner.get().activeWorkers.isEmpty())) {
						owner.get().dispatch(MessageKind.SEND, deviceId,
								stateDataPacket, stateId,
								expectedProcessorResponses,
								expectedClientResponses, uniqueRequestId,
								aStateData);
					} else {
						owner.get().enqueuePending(MessageKind.SEND, deviceId,
								stateDataPacket, stateId,
								expectedProcessorResponses,
								expectedClientResponses, uniqueRequestId,
								aStateData);
					}
				}
				break;
			// Result message processed with worker
			case 3:
				deviceId = msg.getData().getInt("DEVICEID");
				// If this device has no active worker, nothing is freed, but the queue is still
				// checked.
				if (owner.get().activeWorkers.containsKey(deviceId)) {
					MessageBase w = owner.get().activeWorkers.remove(deviceId);
					owner.get().freeWorkers.add(w);
				}
				if (!owner.get().pendingRequests.isEmpty()) {
					int index = 0;
					// Scans in queue order and starts only the first runnable entry: a SEND whose
					// device is now idle, or any RECEIVE. For example, the queue [SEND for busy
					// device 4, RECEIVE for device 7] starts the RECEIVE and leaves the SEND
					// queued.
					for (PendingRequest p : owner.get().pendingRequests) {
						if (p.kind == MessageKind.SEND) {
							if (!owner.get().activeWorkers
									.containsKey(p.deviceId)) {
								// Removing by index inside the for-each only works because the
								// loop breaks straight after, before the iterator advances again.
								owner.get().pendingRequests.remove(index);
								owner.get().dispatch(MessageKind.SEND,
										p.deviceId, p.packet, p.stateId,
										p.expectedProcessorResponses,
										p.expectedClientResponses, p.requestId,
										p.stateData);
								break;
							}
						} else if (p.kind == MessageKind.RECEIVE) {
							owner.get().pendingRequests.remove(index);
							owner.get().dispatch(MessageKind.RECEIVE, p.deviceId,
									p.packet, p.stateId,
									p.expectedProcessorResponses,
									p.expectedClientResponses, p.requestId,
									p.stateData);
							break;
						}
						// Keeps index equal to the position of p, so remove(index) deletes exactly
						// this entry.
						index++;
					}
				}
				break;
			default:
				// Unknown codes are relayed to forwardHandler with the same what code and data.
				Message sendingMsg = Message.obtain(owner.get().forwardHandler,
						msg.what);
				sendingMsg.setData(msg.getData());
				sendingMsg.sendToTarget();
			}
			
		}		
	}
	

	private void enqueuePending(MessageKind kind, int deviceId, Packet aPacket,
			int aStateId, int aExpectedProcessorResponses,
			int aExpectedClientResponses, int aUniqueRequestId, Bundle aStateData) {
		
		PendingRequest pendingRequest = new PendingRequest(kind, deviceId,
				aPacket, aStateId, aExpectedProcessorResponses,	aExpectedClientResponses, aUniqueRequestId, aStateData);
		pendingRequests.add(pendingRequest);		
	}

	/**
	 * Serves both fresh requests and requests replayed from the queue; when the pool is full, the
	 * request goes back to the end of the queue.
	 */
	private void dispatch(MessageKind kind, int deviceId, Packet aPacket,
			int aStateId, int aExpectedProcessorResponses,
			int aExpectedClientResponses, int aUniqueRequestId, Bundle aStateData) {
		
		// If there is a worker available, use it
		MessageBase messageBase;
		 
		// A reused worker keeps its running thread and only has its device id switched.
		if (!freeWorkers.isEmpty()) {
			messageBase = freeWorkers.get(0);
			freeWorkers.remove(0);
			messageBase.setDeviceId(deviceId);
		}
		// Otherwise, if we haven't reached the maximum number of
		// workers, create a new one
		else if (workerCount < 10) {
			messageBase = createWorker(deviceId);
			messageBase.start();
			workerCount++;
		}
		// There are no free workers, and we cannot create new ones,
		// so enqueue
		else {
			enqueuePending(kind, deviceId, aPacket, aStateId,
					aExpectedProcessorResponses, aExpectedClientResponses, aUniqueRequestId, aStateData);
			return;
		}
		
		// Registered before the work is handed over, so the next packet for this device that the
		// handler processes goes to the same worker.
		activeWorkers.put(deviceId, messageBase);
		
		// Send work to the new worker
		if (kind == MessageKind.SEND) {
			messageBase.send(aPacket, aStateId,
					aExpectedProcessorResponses, aExpectedClientResponses, aUniqueRequestId, aStateData);
		} else if (kind == MessageKind.RECEIVE) {
			messageBase.receive(aPacket);
		}
		
	}
}
