/*
 * Every call and the timeout run as posts to one background thread's handler, so the request
 * fields, the current state and the retry count are only touched from that thread. start() must
 * run before send() or receive(), because both post to the handler it creates. Subclasses build
 * the state table with addState and chained onMessage/onEnter calls, and supply how an opcode is
 * read, how a sequence is written and how a failed request is reported.
 */
package unnamed;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.util.SparseArray;

import com.calterex.mesh.Packet;

/**
 * A protocol worker as a table of states, each naming the opcodes it takes, run on the worker's
 * own thread. send() transmits a request: with state 0 it only posts the state's response message
 * (213, data sent, unless the state names another) and stops; otherwise it waits in the given
 * state. A received packet goes to the current state's handler, and a packet the handler returns
 * is transmitted. With nothing back within PacketRouter's timeout the last packet is sent again,
 * up to RETRIES times; then a request reports through sendResult. A packet no IDLE handler takes is
 * decoded through the message registry (com.calterex.mesh.McpMessageRegistry) and posted under its message code.
 * stop() makes the worker idle and posts message 3 so PacketWorker can reuse it.
 */
abstract class ProtocolStateMachine extends MessageBase {

    /**
     * Counts resends after the first send: with 2, a packet goes out at most three times before
     * the worker gives up.
     */
    private static final int RETRIES = 2;
    private static final int DATA_SENT = 213;

    private final SparseArray<StateEntry> states = new SparseArray<StateEntry>();
    private final int idleState;
    private final Handler resultHandler;
    private Handler handler;
    private int deviceId;
    private int state;
    private boolean active;
    private boolean streaming;
    private Packet request;
    private Packet lastSent;
    private Bundle stateData;
    private int meshRequestId;
    private int requestMode;
    private int requestOpcode;
    private int responseType = DATA_SENT;
    private int expectedResponses;
    private int retries;

    /**
     * Each run either resends lastSent or ends the exchange; retries goes 0, 1, 2, so the third
     * expiry reports and stops.
     */
    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            if (!active) return;
            if (lastSent != null && retries++ < RETRIES) {
                transmit(lastSent);
            } else {
                // A worker woken only by a received packet has no request, so it stops without
                // reporting.
                if (request != null) sendResult();
                stop();
            }
        }
    };

    /**
     * Handlers are keyed by opcode, so a second onMessage with the same opcode replaces the first.
     */
    final class StateEntry {
        final String name;
        final int responseWhat;
        private final SparseArray<PacketState> handlers = new SparseArray<PacketState>();
        private BundleState enter;

        StateEntry(String name, int responseWhat) {
            this.name = name;
            this.responseWhat = responseWhat;
        }

        StateEntry onMessage(byte opcode, PacketState packetState) {
            handlers.put(opcode, packetState);
            return this;
        }

        StateEntry onEnter(BundleState bundleState) {
            enter = bundleState;
            return this;
        }
    }

    ProtocolStateMachine(int idleState, int deviceId, Handler resultHandler) {
        this.idleState = idleState;
        this.state = idleState;
        this.deviceId = deviceId;
        this.resultHandler = resultHandler;
    }

    StateEntry addState(int id, String name) {
        return addState(id, name, DATA_SENT);
    }

    StateEntry addState(int id, String name, int responseWhat) {
        StateEntry entry = new StateEntry(name, responseWhat);
        states.put(id, entry);
        return entry;
    }

    void setState(int id) {
        state = id;
    }

    /**
     * The id must have been added; an unknown id gives a null entry and the log line throws. The
     * enter callback gets the request's Bundle, which may be null.
     */
    void transitionTo(int id) {
        state = id;
        StateEntry entry = states.get(id);
        Log.v("Mesh:" + getClass().getSimpleName(), "State " + entry.name);
        if (entry.enter != null) entry.enter.handle(stateData);
    }

    @Override
    public void start() {
        HandlerThread thread = new HandlerThread("Mesh:" + getClass().getSimpleName());
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    @Override
    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    @Override
    public void send(final Packet packet, final int stateId, final int expectedProcessorResponses,
                     final int expectedClientResponses, final int requestId, final Bundle data) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // An unregistered state id falls back to idle, so the packet is still sent and
                // replies go through the idle handlers and the registry.
                int target = states.get(stateId) != null ? stateId : idleState;
                // begin zeroes the request fields, so the ones below must be set after it.
                begin(packet, requestId, data);
                requestMode = stateId == 1 ? 1 : 0;
                requestOpcode = getMessageType(packet);
                responseType = states.get(target).responseWhat;
                // At least one response is awaited; for example 2 processor and 1 client responses
                // make the worker stop after the third packet handled in idle.
                expectedResponses = Math.max(1, expectedProcessorResponses + expectedClientResponses);
                setState(target);
                transitionTo(target);
                // begin made the worker active, so this arms the timeout; for state 0 the stop()
                // below cancels it again.
                transmit(packet);
                if (stateId == 0) {
                    Message message = Message.obtain(resultHandler, responseType);
                    Bundle bundle = new Bundle();
                    bundle.putInt("DEVICEID", deviceId);
                    bundle.putInt("MESHREQUESTID", meshRequestId);
                    message.setData(bundle);
                    message.sendToTarget();
                    stop();
                }
            }
        });
    }

    @Override
    public void receive(final Packet packet) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // An unsolicited packet makes the worker active with no request, so the stop()
                // below still posts message 3.
                if (!active) begin(null, 0, null);
                int type = getMessageType(packet);
                // The current state is always a registered id or idleState, so the idle state must
                // itself be added with addState.
                PacketState packetState = states.get(state).handlers.get(type);
                if (packetState != null) {
                    Packet reply = packetState.handle(packet, stateData);
                    if (reply != null) {
                        // A reply restarts the resend count, so each packet a handler sends gets
                        // its own RETRIES resends.
                        retries = 0;
                        transmit(reply);
                    }
                } else if (state == idleState) {
                    com.calterex.mesh.McpMessageRegistry entry = packet.getProtocol() == Packet.ProtocolId.MCP ? com.calterex.mesh.McpMessageRegistry.forOpcode(type) : null;
                    if (entry != null) {
                        Bundle bundle = entry.decode(packet);
                        bundle.putInt("DEVICEID", packet.readInt(3, 2, true));
                        bundle.putInt("MESHREQUESTID", meshRequestId);
                        Message message = Message.obtain(resultHandler, entry.getMessageCode());
                        message.setData(bundle);
                        message.sendToTarget();
                    }
                } else {
                    // Not an opcode this state waits for: keep waiting.
                    return;
                }
                // The exchange ends only once the state is idle: with no request after any packet
                // that reaches here, otherwise when expectedResponses counts down to zero. A
                // handler that moves to another state keeps the worker waiting.
                if (active && state == idleState && (request == null || --expectedResponses <= 0)) stop();
            }
        });
    }

    /**
     * Clearing lastSent keeps the timeout from resending a packet of an earlier exchange.
     */
    private void begin(Packet packet, int requestId, Bundle data) {
        active = true;
        request = packet;
        lastSent = null;
        meshRequestId = requestId;
        stateData = data;
        requestMode = 0;
        requestOpcode = 0;
        responseType = DATA_SENT;
        retries = 0;
    }

    /**
     * The timeout is re-armed on every send and doubled while streaming; when the worker is
     * inactive the packet goes out with no timeout.
     */
    private void transmit(Packet packet) {
        writeSequence(packet);
        lastSent = packet;
        PacketRouter.getInstance().enqueueOutgoing(packet);
        handler.removeCallbacks(timeout);
        if (active) {
            handler.postDelayed(timeout, PacketRouter.getInstance().getTimeout() * (streaming ? 2 : 1));
        }
    }

    /**
     * Message 3 is posted only on the change from active to idle, so a second call sends nothing.
     */
    void stop() {
        handler.removeCallbacks(timeout);
        setState(idleState);
        streaming = false;
        if (active) {
            active = false;
            Message message = Message.obtain(resultHandler, 3);
            Bundle bundle = new Bundle();
            bundle.putInt("DEVICEID", deviceId);
            message.setData(bundle);
            message.sendToTarget();
        }
    }

    Handler getHandler() {
        return resultHandler;
    }

    int getMeshRequestId() {
        return meshRequestId;
    }

    int getDeviceId() {
        return deviceId;
    }

    int getRequestMode() {
        return requestMode;
    }

    int getRequestOpcode() {
        return requestOpcode;
    }

    int getResponseMessageType() {
        return responseType;
    }

    /**
     * Only lengthens the timeouts armed after this call; stop() clears it.
     */
    void setStreaming(boolean streaming) {
        this.streaming = streaming;
    }

    protected abstract int getMessageType(Packet packet);

    protected abstract void writeSequence(Packet packet);

    /**
     * Runs on the worker thread once a request's resends are used up, right before stop().
     */
    abstract void sendResult();
}
