/*
 * Receives status messages from a mesh service on the Handler's thread and routes each one by its
 * what code to the MeshController, the optional CommandQueueService, the EventBus or the log.
 * Block data (215) is either an acknowledgement passed to the queue, or a packet added to a static
 * receive buffer; when that buffer reaches its end sequence, the buffer is handed out and then
 * cleared. A map of pending targets lets a UUID report (101) become a command for a known device
 * id instead of stopping the controller. Both collaborators are set through setters. The
 * controller is called without a null check, so it must be set before any message that uses it
 * arrives.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;
import android.os.ParcelUuid;

import com.dalvinix.homebrite.bll.app.CommandQueueService;
import com.dalvinix.homebrite.bll.colleagues.AnalyticsController;
import com.dalvinix.homebrite.bll.colleagues.MeshCommands;
import com.dalvinix.homebrite.bll.colleagues.MeshController;

import java.util.HashMap;

/**
 * Handles messages from the mesh control service
 */
public class MeshMessageHandler extends Handler {

    protected MeshController meshController;
    protected CommandQueueService commandQueue;
    /**
     * Wall-clock time in milliseconds of the last bridge connection (case 1); it stays 0 until one
     * occurs.
     */
    protected long lastConnectedTime = 0L;

    /**
     * Static, so every handler instance reads and writes this same reassembly buffer.
     */
    protected static MeshCommands.ReceivedDataHolder receiveBuffer = new MeshCommands.ReceivedDataHolder();

    /**
     * Maps a UUID hash to the device id that a later UUID report with that hash is applied to;
     * takePendingTarget consumes the entries.
     */
    protected HashMap<Integer, Integer> pendingTargets = new HashMap<Integer, Integer>();

    public void setCommandQueue(CommandQueueService mCommandQueueService) {
        commandQueue = mCommandQueueService;
    }

    public void setMeshController(MeshController mController) {
        meshController = mController;
    }

    /**
     * Removes the entry while reading it, so each mapping is used at most once; returns -1 when
     * there is no entry, e.g. takePendingTarget(7) on an empty map gives -1.
     */
    public int takePendingTarget(int uuidHash) {
        int deviceId = -1;

        if (pendingTargets.keySet().contains(uuidHash)) {
            deviceId = pendingTargets.get(uuidHash);
            pendingTargets.remove(uuidHash);
        }

        return deviceId;
    }

    public boolean hasPendingTarget(int uuidHash) {

        return pendingTargets.keySet().contains(uuidHash);
    }

    /**
     * Restarts the shared static receiveBuffer through start with the device, command, event and
     * first sequence number; because the buffer is static, this affects every handler instance.
     */
    public void sendDataCommand(int deviceId, byte cmd, int eventId, int sequenceStart) {
        // load receive buffer
        receiveBuffer.start(deviceId, cmd, eventId, sequenceStart);
    }

    /**
     * Drops only the assembled bytes. Case 215 calls this after every consumer has been handed the
     * data; nulling it earlier would pass null to meshController.handleData.
     */
    public void clearReceiveBuffer() {
        receiveBuffer.bulkData = null;
    }

    @Override
    public void handleMessage(Message msg) {

        // A null message is ignored without logging.
        if (msg != null) {
            Logger.debug("MESH_HANDLER", "Received message from mesh service!" + msg.toString());
            int deviceId;
            byte[] data;

            switch (msg.what) {
                case 1:
                    // Register the bridge
                    Logger.verbose("MESH_HANDLER", ":\n<<<<<<<<<<=======================================\nBridge connected: %s\n=======================================>>>>>>>>>>", msg.getData().toString());
                    meshController.start(msg.getData());
                    lastConnectedTime = System.currentTimeMillis();
                    AnalyticsController.logEvent(AnalyticsController.AnalyticsEvent.MESH_CONNECTED);
                    break;
                case 2:
                    // Bridge lost
                    Logger.error("MESH_HANDLER", "\n<<<<<<<<<<=======================================\nWarning, Bridge disconnected: %s\n=======================================>>>>>>>>>>", msg.getData().toString());
                    meshController.reset();
                    break;
                case 102:
                    Logger.verbose("MESH_HANDLER", "Device associated: %s", msg.getData().toString());
                    meshController.configure(msg.getData());
                    break;
                case 202:
                    Logger.verbose("MESH_HANDLER", "Device ID: %s", msg.getData().toString());
                    break;
                case 101:
                    ParcelUuid associatingUuid = msg.getData().getParcelable("UUID");
                    int uuidHash = msg.getData().getInt("UUIDHASH31");

                    // With no pending target for the UUIDHASH31 value, the report stops the
                    // controller; otherwise the stored device id is consumed and the bundle goes
                    // to handleCommand for that device.
                    if (!hasPendingTarget(uuidHash)) {
                        Logger.verbose("MESH_HANDLER", "Device UUID received: %s", msg.getData().toString());
                        meshController.stop(msg.getData());
                    } else {
                        Logger.error("MESH_HANDLER", "Device disassociated: %s", msg.getData().toString());

                        meshController.handleCommand(takePendingTarget(uuidHash), msg.getData());
                    }
                    break;
                case 203:
                    Logger.verbose("MESH_HANDLER", "Config models: %s", msg.getData().toString());
                    break;
                case 204:
                    meshController.processMessage(msg.getData());
                    break;
                case 205:
                    Logger.verbose("MESH_HANDLER", "Group Model: %s", msg.getData().toString());
                    break;
                case 208:
                    Logger.verbose("MESH_HANDLER", "Light state: %s", msg.getData().toString());
                    break;
                case 209:
                    Logger.verbose("MESH_HANDLER", "Power State: %s", msg.getData().toString());
                    break;
                case 214:
                    Logger.verbose("MESH_HANDLER", "Data received: %s", msg.getData().toString());
                    break;
                case 216:
                    Logger.verbose("MESH_HANDLER", "Data end: %s", msg.getData().toString());
                    break;
                case 217:
                    // Report status
                    int progressInfo = msg.getData().getInt("PROGRESSINFO");
                    String progressMessage = msg.getData().getString("PROGRESSMESSAGE");

                    Logger.verbose("MESH_HANDLER", "Device associating: %d - %s", progressInfo, progressMessage);
                    break;
                case 213:
                    // Bundle.getInt yields 0 when DEVICEID is absent, so the code-200 event would
                    // then name device 0.
                    deviceId = msg.getData().getInt("DEVICEID");

                    EventBus.getBus().post(new DataPacketEvent(200, deviceId));

                    Logger.verbose("MESH_HANDLER", "Data sent to: %d", deviceId);
                    break;
                case 212:
                    Logger.verbose("MESH_HANDLER", "Attention state: %s", msg.getData().toString());
                    break;
                case 215:
                    deviceId = msg.getData().getInt("DEVICEID");
                    data = msg.getData().getByteArray("DATA");

                    // Zero-header packets are acknowledgements and go only to the command queue,
                    // which is skipped when none is set. All other packets are data blocks, with
                    // the command id in byte 0 and the sequence number in byte 1.
                    if (MeshCommands.isZeroHeader(data)) {

                        Logger.verbose("MESH_HANDLER", "ACK RECEIVED, command: %s(%s)", MeshCommands.commandName(data[0]), MeshCommands.toBracketedHex(data));

                        if (commandQueue != null) {
                            commandQueue.handleDataAck(deviceId, data);
                        }
                    } else {
                        Logger.verbose("MESH_HANDLER", "MESSAGE_RECEIVE_BLOCK_DATA triggered, command: %s(%s)", MeshCommands.commandName(data[0]), MeshCommands.toBracketedHex(data));
                        byte commandId = data[0];
                        int sequenceNum = data[1];

                        // Packets the buffer does not match are dropped without logging; a
                        // matching packet is appended, and only the end-of-sequence packet
                        // triggers delivery.
                        if (receiveBuffer.matchPacket(commandId, sequenceNum)) {
                            receiveBuffer.addPacket(data);
                            boolean receivedAllBytes = receiveBuffer.isEndSequence(sequenceNum);

                            // Order matters here: the event, the controller and the queue all read
                            // the buffer before clearReceiveBuffer nulls its bulkData.
                            if (receivedAllBytes) {
                                receiveBuffer.isComplete();

                                // Push event to EventBus for Event Manager
                                EventBus.getBus().post(new DeviceTarget(deviceId, receiveBuffer));

                                meshController.handleData(deviceId, receiveBuffer.bulkData);

                                if (commandQueue != null) {
                                    commandQueue.handleMessage(msg.what, data, deviceId, receiveBuffer);
                                }

                                Logger.debug("MESH_HANDLER", "RECEIVED ALL DATA FOR DEVICE ID = %d, \nDATA = %s", deviceId, bytesToHex(receiveBuffer.bulkData));

                                clearReceiveBuffer();
                            }
                        }
                    }
                    break;
                case 201:
                    // Timeout
                    Logger.error("MESH_HANDLER", "Message timeout: %s", msg.getData().toString());

                    meshController.sendMessage(msg.getData());

                    // A positive start sequence number means a block transfer was under way when
                    // the timeout came, so it is reported as incomplete; the buffer itself is not
                    // cleared here.
                    if (receiveBuffer.startSequenceNumber > 0) {
                        Logger.error("MESH_HANDLER", "DATA TRANSFER FAILED TO COMPLETE - %s", msg);
                    }

                    deviceId = msg.getData().getInt("DEVICEID");

                    // Timeouts reach the queue only while it is processing commands, so an idle or
                    // missing queue ignores them.
                    if (commandQueue != null && commandQueue.processingCommands()) {

                        commandQueue.handleCommandTimeout(deviceId);
                    }
                    break;
                case 207:
                    Logger.verbose("MESH_HANDLER", "Firmware Version: %s", msg.getData().toString());
                    break;
                case 210:
                    Logger.verbose("MESH_HANDLER", "Config Device Info: %s", msg.getData().toString());
                    break;
                case 211:
                    Logger.verbose("MESH_HANDLER", "Ping Response: %s", msg.getData().toString());
                    break;
                // Codes not listed above are only logged.
                default:
                    Logger.verbose("MESH_HANDLER", "Some Mesh message: %s", msg.getData().toString());
                    break;
            }
        }
    }

    /**
     * Writes each byte as two lowercase hex digits followed by a comma, e.g. {0x0A, (byte)0xFF}
     * gives "0a,ff,". Masking with 0xff turns the signed byte -1 into 255, so it prints as ff.
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();

        for (byte b : bytes) {
            sb.append(String.format("%02x,", b & 0xff));
        }

        return sb.toString();
    }
}
