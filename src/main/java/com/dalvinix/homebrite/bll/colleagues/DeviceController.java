package com.dalvinix.homebrite.bll.colleagues;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.os.SystemClock;

import com.calterex.mesh.MeshService;
import com.dalvinix.homebrite.bll.app.CommandQueueService;
import com.dalvinix.homebrite.dal.models.base.DataObjectBase;
import com.squareup.otto.Subscribe;
import com.tuyasmart.stencil.app.StencilApp;

import java.util.ArrayList;
import java.util.UUID;

import unnamed.AppManager;
import unnamed.MeshMessageHandler;
import unnamed.BulbFoundEvent;
import unnamed.EventBus;
import unnamed.DataPacketEvent;
import unnamed.DeviceVersion;
import unnamed.MeshControllerEvent;
import unnamed.Logger;
import unnamed.Preferences;
import unnamed.ScanInfo;

/**
 * Singleton that binds the mesh service and the command queue service, relays mesh callbacks as
 * bus events and builds light commands. Scan state and the bridge device are static, so they
 * outlive any single connect call.
 */
public class DeviceController implements MeshController
{
	/**
	 * Thrown by setNetworkKey when no mesh service is bound.
	 */
	public static class MeshServiceNotConnectedException extends Exception
	{
		public MeshServiceNotConnectedException(String detailMessage) {
			super(detailMessage);
		}
	}

	/**
	 * Thrown by setNetworkKey when the key passed is null.
	 */
	public static class MeshNetworkKeyNotSetException extends Exception
	{
		public MeshNetworkKeyNotSetException(String detailMessage) {
			super(detailMessage);
		}
	}

	/**
	 * Must be set before associateDeviceUuid runs with a bound service and a non-null UUID, or
	 * that call throws IllegalStateException.
	 */
	public interface OnDeviceIdAssignmentListener
	{
		int assignDeviceId(UUID deviceUUID);
	}

	/** Static reference to singleton. */

	protected static DeviceController	instance;
	/** Bridge message handler. */
	protected static MeshMessageHandler bridgeHandler;

	/** Log tag. */

	private static final String TAG = DeviceController.class.getSimpleName();

	/** Is true while scanning for bulbs. */

	protected static boolean scanInProgress = false;
	/** Mesh bridge device. */
	protected static BluetoothDevice bridgeDevice				= null;
	/** Mesh device scan results. */
	protected static ArrayList<ScanInfo> deviceScanInfos		= new ArrayList<ScanInfo>();
	/** If set, a connection is made to first found mesh bridge device immediately. */
	protected static boolean connectToFirst = false;

	/** Class variables. */

	/** Last address of bridge device we attempted to connect to. */
	protected String bridgeAddress;
	/** Intent used to bind the mesh service. */
	protected Intent meshServiceIntent;
	/** Bulb scan results. */
	protected ArrayList<ScanInfo> scanResults			= new ArrayList<>();
	/** List of all scanned addresses. */
	protected ArrayList<String>   scannedAddresses		= new ArrayList<String>();
	/** Bulb scan completed listener. */
	protected OnBridgeScanCompletedListener scanCompletedListener;

	/** Reference to Bluetooth mesh service. */
	protected MeshService meshService;
	/** Context used to launch connection services. */
	protected Context context;
	/** Main looper handler for updating the UI.  */
	protected Handler mainHandler;

	/** Indicates if the power-up initial scan is currently being performed. */
	protected Boolean initialScan = null;
	/** Reset callback. */
	protected OnMeshResetListener meshResetListener;
	/** Indicates if a reset command is pending. */
	protected boolean resetPending = false;
	/** Device id assignment listener. */
	protected OnDeviceIdAssignmentListener deviceIdAssignmentListener;

	/** Number of connect attempts made. */
	protected int connectAttempts;
	/** Time stamp of the last bridge connection. */
	protected long lastEventTime = 0;

	/** Reference to the application background mesh command service. */
	private CommandQueueService queueService;
	/** Simple dim level for quick commands. */
	protected int dimLevel = 100;
	/** Simple color for quick commands. */
	protected int color;

	/** Intent for queue service management. */
	private Intent queueServiceIntent;
	/** Service connections. */
	ServiceConnection queueConnection;

	/** Set if any commands should be queued. */
	protected boolean queueRunning = false;

	/** Last tracked command. */

	protected MeshCommands.CommandHolder pendingCommand;


	/**
	 * Mesh Discovery protocol callback. Called when a Mesh message is received.
	 */

	private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord)
		{
			// Exceptions from advert processing are swallowed so one bad advert cannot end the
			// scan callback; only a missing service is logged.
			try {
				meshService.processMeshAdvert(scanRecord, rssi);
			} catch (Exception e) {
				// Nothing to see here, just telling us if the service is null or not
				if (meshService == null) {
					Logger.error(TAG, "MESH SERVICE FAILED TO START!!!!!!");
				}
			}
		}
	};

	/**
	 * Mesh service connection callback.
	 */

	private ServiceConnection meshConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder rawBinder)
		{
			// The retry task is scheduled only when the binder yields a service; a null result
			// leaves the controller unbound with no retry.
			meshService = ((MeshService.LocalBinder) rawBinder).getService();
			if (queueService != null) {
				// The queue may have connected first; it sends through this service.
				queueService.setMeshService(meshService);
			}
			if (meshService != null) {
				connectAttempts = 0;
				connectToBridge();
				// The first retry fires 5 s after binding; start() cancels it once the bridge
				// reports a connection.
				bridgeHandler.postDelayed(connectRetryTask, 5000);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName classname)
		{
			meshService = null;
		}
	};

	/**
	 * Runnable called after a period has passed during Mesh bridge scanning.
	 */

	protected Runnable scanFinishedTask = new Runnable() {
		@Override
		public void run()
		{
			// Stopping first means the listener never sees a scan still running. It gets null
			// rather than an empty list when nothing matched.
			DeviceController.this.stopScan();
			if (DeviceController.this.scanCompletedListener != null) {
				scanCompletedListener.onScanCompleted(scanResults.size() > 0 ? scanResults : null);
			}
		}
	};

	/**
	 * Initial task to retry connecting to mesh network via bridge.
	 */

	private Runnable connectRetryTask = new Runnable() {
		@Override
		public void run()
		{
			// With connectAttempts starting at 0, retries run at 5 s and 10 s after binding, and
			// the error event is posted at 15 s unless start() cancels the task first.
			if (connectAttempts < 2) {
				// Rescheduling before connecting keeps the chain going even if this attempt fails.
				bridgeHandler.postDelayed(connectRetryTask, 5000);
				connectToBridge();
				connectAttempts++;
			} else {
				notifyError();
			}
		}
	};

	public interface OnMeshResetListener
	{
		void onMeshReset(DataPacketEvent event);
	}


	/**
	 * Finalize and release the device controller.
	 * Unregisters the controller from the event bus.
	 */

	@Override
	public void finalize()
	{
		try {

			// The bus holds this controller, so it must be unregistered here or it keeps receiving
			// events.
			EventBus.getBus().unregister(this);

		} finally {

			try {
				super.finalize();
			}
			catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	public interface OnBridgeScanCompletedListener
	{
		public void onScanCompleted(ArrayList<ScanInfo> scanResults);
	}

	public static void setConnectToFirst(boolean connectToFirst)
	{
		DeviceController.connectToFirst = connectToFirst;
	}


	/**
	 * Private constructor - ensures only one instance is ever created.
	 */

	private DeviceController()
	{
		// Handler() binds to the calling thread's looper, so the first getInstance call must come
		// from a thread that has one.
		mainHandler = new Handler();
		EventBus.getBus().register(this);
	}

	/**
	 * Disconnects from the Mesh bridge device.
	 */

	public void disconnect()
	{
		// If service isn't connected, no need to try to clean-up.
		if (context != null && meshConnection != null) {
			try {
				if (meshService != null) {
					// The bridge link is dropped before the service is stopped and unbound.
					meshService.disconnectBridge();
				}

				context.stopService(meshServiceIntent);
				// Unbinding a connection that was never bound throws; that is caught below so
				// cleanup continues.
				context.unbindService(meshConnection);

			} catch(Exception exx) {
				// Do nothing.  If we get here, we didn't cleanly disconnect
				// from the service, but we're choosing to continue.
			}
		}

		// Clear the service object to indicate that we aren't bound.
		if (meshService != null) {
			// Cleared even after a failed cleanup, so isConnected reports false afterwards.
			meshService = null;
		}
	}

	/**
	 * Returns true if device is connected to the mesh bridge device.
	 * @return true if connected.
	 */

	public boolean isConnected()
	{
		// Only reports that the mesh service is bound; the bridge link itself is not checked.
		return meshService != null;
	}

	/**
	 * Enables or disables the mesh device discovery filter.
	 * @param enableFilter
	 */

	public void setDiscoveryFilterEnabled(boolean enableFilter)
	{
		if (meshService != null) {
			meshService.setDeviceDiscoveryFilterEnabled(enableFilter);
		} else {
			connect(context, bridgeHandler, bridgeDevice);
			if (meshService != null) {
				meshService.setDeviceDiscoveryFilterEnabled(enableFilter);
			}
		}
	}

	/**
	 * Associates the device with the specified device UUID.
	 * @param deviceUUID
	 */

	public void associateDevice(UUID deviceUUID)
	{
		associateDeviceUuid(deviceUUID);
	}

	/* #######################################################################################
	 * MeshController Interface Methods.
	 * ####################################################################################### */

	/**
	 * Called when connected to the Mesh network bridge.
	 */

	@Override
	public void start(Bundle data)
	{
		Logger.debug(TAG, "Connected to Mesh network bridge!");
		// Marks the connection time; reset() compares against it.
		lastEventTime = SystemClock.elapsedRealtime();
		// Ends the retry chain started in onServiceConnected.
		bridgeHandler.removeCallbacks(connectRetryTask);
		// Connected.
		EventBus.getBus().post(new MeshControllerEvent(51));
	}

	/**
	 * Handles a reset of the Mesh bridge connection.
	 */

	@Override
	public void reset()
	{
		// A reset at least 500 ms after the last connection while in the foreground is posted as
		// an event. One sooner, for example 300 ms after, triggers a reconnect if Bluetooth is on.
		// In the background with Bluetooth off, the process is killed.
		if ((SystemClock.elapsedRealtime() - lastEventTime) >= 500 && StencilApp.isApplicationInForeground()) {
			// Reset.
			EventBus.getBus().post(new MeshControllerEvent(52));
		}
		else if (BluetoothController.getInstance().isEnabled()) {
			connectToBridge();
		}
		else if (!StencilApp.isApplicationInForeground()) {
			AppManager.killProcess();
		}
	}

	/**
	 * Notify the mesh controller that an error occurred.
	 */

	public void notifyError()
	{
		EventBus.getBus().post(new MeshControllerEvent(-1));
	}

	/**
	 * Handles a Mesh device found during a scan.
	 */

	@Override
	public void stop(Bundle data)
	{
		// The bundle must carry a "UUID" parcelable, or getUuid() below throws
		// NullPointerException.
		ParcelUuid	uuid = data.getParcelable("UUID");
		int uuidHash		 = data.getInt("UUIDHASH31");
		int rssi = data.getInt("RSSI");

		// Build a scan info object to add to our device scan infos array.
		ScanInfo scanInfo = new ScanInfo(uuid.getUuid(), rssi, uuidHash);
		// Duplicates are detected with ScanInfo equality through contains. The bus event is posted
		// for every sighting, repeats included.
		if (!deviceScanInfos.contains(scanInfo)) {
			deviceScanInfos.add(scanInfo);
		}

		// Post the bus event.
		BulbFoundEvent event = new BulbFoundEvent(uuid.getUuid(), uuidHash, rssi);
		EventBus.getBus().post(event);
	}

	/**
	 * Handles the result of configuring a light bulb.
	 *
	 * @param data
	 * 		the background result data.
	 */

	@Override
	public void configure(Bundle data)
	{
		// A null bundle is ignored and posts nothing.
		if (data != null) {
			int deviceId = data.getInt("DEVICEID");
			int deviceUUID = data.getInt("UUIDHASH31");
			// Configured.
			EventBus.getBus().post(new MeshControllerEvent(102, deviceId, deviceUUID));
		}
	}

	/**
	 * Handle a mesh command received by the bridge. Handle command pong.
	 */

	@Override
	public void handleCommand(int deviceId, Bundle data)
	{
		// Validate the device id.
		if (deviceId > 0) {
			// Command complete.
			EventBus.getBus().post(new MeshControllerEvent(107, deviceId));
		}
	}

	/**
	 * Handles device pending notification.
	 */

	@Override
	public void sendMessage(Bundle data)
	{
		Logger.debug(TAG, "Received timeout for device!");
		// Device pending.
		EventBus.getBus().post(new MeshControllerEvent(103));
	}

	/**
	 * Handle message.
	 */

	@Override
	public void processMessage(Bundle data)
	{
		if (data != null) {
			Logger.debug(TAG, "Received repose from group query: %s", data);
		}
	}

	/**
	 * Physical data packet received from bridge.
	 */

	@Override
	public void handleData(int deviceId, byte[] data)
	{
	}

	/* #######################################################################################
	 * Class Methods.
	 * ####################################################################################### */

	/**
	 * Returns an instance of MC Mesh Controller.
	 * @return the mesh controller singleton instance.
	 */

	public static DeviceController getInstance()
	{
		// Double-checked locking: the lock is taken only while no instance exists yet.
		if (instance == null) {
			synchronized (DeviceController.class) {
				if (instance == null) {
					instance = new DeviceController();
				}
			}
		}

		return instance;
	}

	/** Convert byte array to hex string. */

	public static String toHexString(byte[] buffer)
	{
		return MeshCommands.bytesToHex(buffer, false);
	}

	/* #######################################################################################
	 * Event Methods.
	 * ####################################################################################### */

	/** Handle mesh controller events. */

	@Subscribe
	public void onMeshControllerEvent(MeshControllerEvent event)
	{
		switch (event.status) {
		default:
			break;
		}
	}

	/** Handle Mesh data event. */

	@Subscribe
	public void onDataPacketEvent(DataPacketEvent event)
	{
		switch (event.message) {
		case 200:
			// Only a reply with device id 0 while a reset is pending ends it; the flag is cleared
			// before the listener runs, so it fires at most once per reset.
			if (resetPending && event.targetId == 0) {
				resetPending = false;
				if (meshResetListener != null) {
					meshResetListener.onMeshReset(event);
				}
			}
			break;

		case 202:
				if (MeshCommands.isZeroHeader(event.data)) {
					if (MeshCommands.isFullInfoPacket(event.data)) {
						// Bytes are signed, so a value above 127 arrives here as a negative int.
						int versionMinor = event.data[2];
						int versionMajor = event.data[3];
						EventBus.getBus().post(new DeviceVersion(event.targetId, versionMajor, versionMinor));
					}
				}
			break;
		}
	}

	/* #######################################################################################
	 * Convenience Methods.
	 * ####################################################################################### */

	public void setPromptedForLogin(boolean promptedForLogin)
	{
		Preferences.putBoolean("PromptedForLogin", promptedForLogin);
	}

	public boolean isPromptedForLogin()
	{
		return Preferences.getBoolean("PromptedForLogin", false);
	}

	public int incrementPowerCycleCount()
	{
		// First call stores and returns 1; with 2 stored, it stores and returns 3.
		int count = Preferences.getInt("PowerCycleCount", 0) + 1;
		Preferences.putInt("PowerCycleCount", count);
		return count;
	}

	public void resetPowerCycleCount()
	{
		Preferences.putInt("PowerCycleCount", 0);
	}

	public void setMeshResetListener(OnMeshResetListener meshResetListener)
	{
		this.meshResetListener = meshResetListener;
	}

	public void setDeviceIdAssignmentListener(OnDeviceIdAssignmentListener deviceIdAssignmentListener)
	{
		this.deviceIdAssignmentListener = deviceIdAssignmentListener;
	}

	public void associateDeviceUuid(UUID deviceUUID)
	{
		// Quietly does nothing without a bound service or with a null UUID.
		if (meshService == null || deviceUUID == null) return;

		if (deviceIdAssignmentListener == null) {
			throw new IllegalStateException("OnDeviceIdAssignmentListener must be handled and return a valid device id.");
		}
		int deviceId = deviceIdAssignmentListener.assignDeviceId(deviceUUID);
		Logger.info(TAG, "Attempting to associate device: %d - %s", deviceId, deviceUUID);
		// The id is set on the service before the association request is issued.
		meshService.setNextDeviceId(deviceId);
		meshService.associateDevice(MeshService.getDeviceHashFromUuid(deviceUUID), 0);
	}

	/**
	 * Sends the reset command to the specified mesh network device.
	 * @param deviceId the mesh network device id.
	 */

	public void sendResetCommand(int deviceId)
	{
		// Ids below 32769 and an unbound service make this a no-op.
		if (meshService == null || deviceId < DataObjectBase.DEVICE_ADDR_BASE) return;

		byte[] buffer = MeshCommands.buildResetCommand();
		sendCommand(deviceId, buffer, false);
	}

	/**
	 * Resets all devices on the mesh network and notifies the callback.
	 * @param meshResetListener
	 */

	public void resetMeshWithCallback(OnMeshResetListener meshResetListener)
	{
		// Listener and flag are set before queueing so a quick reply is matched. A null listener
		// is allowed; the flag is still cleared.
		setMeshResetListener(meshResetListener);
		resetPending = true;

		final byte[] resetCommand = MeshCommands.buildResetCommand();
		final byte[] timeSync	  = MeshCommands.buildClockSetCommand();

		queueCommands(new ArrayList<MeshCommands.DataHolder>() {
			{
				// Time sync is queued first, then the reset command twice, all addressed to 0.
				add(new MeshCommands.CommandHolder(0, timeSync,   false));
				add(new MeshCommands.CommandHolder(0, resetCommand, false));
				add(new MeshCommands.CommandHolder(0, resetCommand, false));
			}
		});
	}

	/**
	 * Resets all devices on the mesh network.
	 */

	public void resetMesh()
	{
		resetMeshWithCallback((OnMeshResetListener) null);
	}

	/**
	 * Sends a command to the bridge device to be relayed to specified mesh network device #.
	 * @param deviceId the device id to send the command to.
	 * @param data the command data.
	 * @param withAck set if an ack to the command is desired.
	 */

	public void sendCommand(int deviceId,
							byte[] data,
							boolean withAck)
	{
		MeshCommands.CommandHolder ch = new MeshCommands.CommandHolder(deviceId, data, withAck);

		queueCommand(ch);
	}

	/**
	 * Sends a queued command to the bridge device to be relayed to specified mesh network device #.
	 * @param ch the command holder.
	 */

	public void queueCommand(MeshCommands.DataHolder ch)
	{
		// Without a connected queue service the command is logged and dropped.
		if (queueService != null) {

			queueService.queCommand(ch);

		} else {
			Logger.error(TAG, "COMMAND QUEUE SERVICE NOT RUNNING ========>>>>>>>>>>>>>>>>>>>>>>");
		}
	}

	/**
	 * Queues an array list of commands to be sent to the mesh bridge.
	 * @param commandHolders array of commands to queue
	 */

	public void queueCommands(ArrayList<MeshCommands.DataHolder> commandHolders)
	{
		// This may start and bind the queue service, but binding is asynchronous, so commands sent
		// before the connection arrives are logged and dropped.
		if (DeviceController.getInstance().getQueueService() != null) {
			queueService.queCommands(commandHolders);
		} else {
			Logger.error(TAG, "COMMAND QUEUE IS NOT INSTANTIATED OR RUNNING!!!!!!!!!!!!!!!!!!!!!!!");
		}
	}

	/**
	 * Queues a command with the given tracking flag and keeps it as the pending command.
	 * @param deviceId the device id to send the command to.
	 */

	public void sendTrackedCommand(final int deviceId, final byte[] data, boolean withAck, boolean withTracking)
	{
		queueConnection = getQueueServiceConnection();
		// Kept as the pending command before it is queued.
		pendingCommand = new MeshCommands.CommandHolder(deviceId, data, withAck, withTracking);

		queueCommands(new ArrayList<MeshCommands.DataHolder>() {
			{
				add(pendingCommand);
			}
		});
	}

	/**
	 * Sends a queued command to the bridge device to be relayed to specified mesh network device #.
	 *
	 * @param deviceId
	 * 		the device id to send the command to.
	 * @param data
	 * 		the command data.
	 * @param withAck
	 * 		set if an ack to the command is desired.
	 */

	public void sendQueuedCommand(final int deviceId, final byte[] data, boolean withAck)
	{
		sendTrackedCommand(deviceId, data, withAck, false);
	}

	/**
	 * Sends a command to the specified mesh network device.
	 */

	public void sendCommandRange(int deviceId, byte seq, int startAddr, int endAddr)
	{
		// Goes straight to the bridge handler, bypassing the command queue.
		bridgeHandler.sendDataCommand(deviceId, seq, startAddr, endAddr);
	}

	/**
	 * Builds a power command given the level and state. Also sets global dim and brightness levels.
	 * @param level the level of the dim.
	 * @param state the state of the light.
	 */

	public byte[] buildPowerCommand(int deviceId, boolean state, int level)
	{
		// Updates the shared dimLevel and color that later buildCurrentCommand calls reuse.
		dimLevel = MeshCommands.encodeLevel(state, level );
		color = MeshCommands.brightnessToColor(MeshCommands.getLevelBits((byte)level));

		byte[] data = buildCurrentCommand(deviceId);
		// Queued to address 0; deviceId is only passed to the command builder.
		sendCommand(0, data, false);
		return data;
	}

	/**
	 * Builds a color brightness command given the brightness level of the bulb.
	 * @param brightness the brightness of the light.
	 */

	public byte[] buildBrightnessCommand(int deviceId, int brightness)
	{
		color = MeshCommands.brightnessToColor(brightness);

		byte[] data;
		// Extreme values go through the power path with state on when brightness is above 0. Other
		// values keep the previous dimLevel and encode brightness + 1 into it.
		if (MeshCommands.isBrightnessExtreme(brightness)) {
			dimLevel = brightness;
			data = buildPowerCommand(deviceId, brightness > 0, dimLevel);
		} else {
			Logger.error(TAG, "Brightness: %d, Dim Level: %d, Color: %06X", brightness, dimLevel, color);
			dimLevel = MeshCommands.encodeLevelWithValue(true, dimLevel, brightness + 1);
			data = buildCurrentCommand(deviceId);
			sendCommand(0, data, false);
		}

		return data;
	}

	/**
	 * Builds a color light command given a color and dim level.
	 * @return byte array of the command to send to the mesh bridge device.
	 */

	public byte[] buildLightCommand(int deviceId, int dimLevel, int color)
	{
		byte[] data = MeshCommands.buildLightCommandFromColor(deviceId, dimLevel, color);
		Logger.warn(TAG, "Light command is: %s", toHexString(data));
		return data;
	}

	/**
	 * Builds the light command for the current color brightness & dim level
	 * @return byte array of the command to send to the mesh bridge device.
	 */

	public byte[] buildCurrentCommand(int deviceId)
	{
		return buildLightCommand(deviceId, dimLevel, color);
	}

	/**
	 * Builds the light command for the specified color brightness and sets the current dim level
	 * @return byte array of the command sent to the mesh bridge device.
	 */

	public byte[] buildBrightnessPacket(int deviceId, int brightness)
	{
		return buildBrightnessCommand(deviceId, brightness);
	}

	/**
	 * Sends the color name to the specified device
	 * @param deviceId the target device for the named color.
	 * @param name the name of the color.
	 * @param level the intensity of the color.
	 * @param red the red component of the color.
	 * @param green the green component of the color.
	 * @param blue the blue component of the color.
	 * @param listener the event handler.
	 */

	public void sendNamedColorCommand(int deviceId, String name, int level, byte red, byte green, byte blue,
									  CommandQueueService.OnCommandQueueTransferListener listener)
	{
		byte[] nameStarter = MeshCommands.buildTagData(name, level, red, green, blue);
		MeshCommands.BulkDataHolder bh = new MeshCommands.BulkDataHolder(0, 0, 255, nameStarter);
		bh.saveCommands.add(new MeshCommands.CommandHolder(deviceId, MeshCommands.buildTagRequest(255, 0), true, false));
		getQueueService().setListener(listener).queCommand(bh);
	}

	/**
	 * Clears the event listener for the queue queue. The queue service no longer sends notifications.
	 */

	public void clearCommandListener()
	{
		if (getQueueService() != null) {
			getQueueService().setListener(null);
		}
	}

	/**
	 * Sends a on-to-off timer command to the specified light bulb(s)
	 * @param deviceId the destination light bulb(s).
	 * @param duration the amount of time to be on before turning off.
	 */

	public void startOnToOffTimer(int deviceId, int duration)
	{
		Logger.info(TAG, "Starting on to off timer for %d seconds", duration);

		byte[] data = MeshCommands.buildTimedOnCommand(deviceId, duration);
		// The command data is built with the original id first. Ids of 32767 or below are then
		// queued to address 0, larger ids to themselves.
		deviceId = deviceId <= 32767 ? 0 : deviceId;
		MeshCommands.CommandHolder cmd = new MeshCommands.CommandHolder(deviceId, data, false);
		queueCommand(cmd);
	}

	/**
	 * Sends a off-to-on timer command to the specified light bulb(s)
	 * @param deviceId the destination light bulb(s).
	 * @param duration the amount of time to be off before turning on.
	 */

	public void startOffToOnTimer(int deviceId, int duration)
	{
		Logger.info(TAG, "Starting off to on timer for %d seconds", duration);

		// The full-white light command is queued before the timed-off command, so it runs first in
		// the queue.
		byte[] data = MeshCommands.buildLightCommand(deviceId, 100, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF);
		data[3] = 100;
		MeshCommands.CommandHolder cmd = new MeshCommands.CommandHolder(deviceId, data, false);
		queueCommand(cmd);

		data = MeshCommands.buildTimedOffCommand(deviceId, duration);
		// Same addressing as the on-to-off timer: ids of 32767 or below go to 0. The light command
		// above keeps the original id.
		deviceId = deviceId <= 32767 ? 0 : deviceId;
		cmd = new MeshCommands.CommandHolder(deviceId, data, false);
		queueCommand(cmd);
	}

	/**
	 * Sends cancel timer command to the specified light bulb(s)
	 * @param deviceId the destination light bulb(s).
	 */

	public void cancelTimer(int deviceId)
	{
		byte[] data = MeshCommands.buildCancelTimerCommand(deviceId);
		// Data is built with the original id before the address is remapped, as in the timers.
		deviceId = deviceId <= 32767 ? 0 : deviceId;
		MeshCommands.CommandHolder cmd = new MeshCommands.CommandHolder(deviceId, data, false);
		queueCommand(cmd);
	}

	/**
	 * Sends the time sync command to the bridge device.
	 */

	public void sendTimeSync()
	{
		sendQueuedCommand(0, MeshCommands.buildClockSetCommand(), false);
	}

	/**
	 * Stop Mesh Service and Mesh Handler releasing up the resources they are holding
	 */

	public void releaseServices()
	{
		// The queue is stopped before the mesh service is disconnected.
		if (queueService != null) {

			stopQueueService();
		}

		// For good measure, let's disconnect the mesh service, too.
		if (meshService != null) {
			disconnect();
		}
	}

	/**
	 * Sets the context.
	 */

	public void setContext(Context context)
	{
		this.context = context;
	}

	/**
	 * Launch the connection service for bluetooth mesh.
	 */

	public void connect(Context context,
						MeshMessageHandler messageHandler,
						BluetoothDevice device)
	{
		// Do nothing if we are already connected.
		if (isConnected()) {
			// Being bound to the service is enough to skip; no new device or handler is taken in
			// that case.
			return;
		}

		bridgeDevice = device;

		setContext(context);
		// messageHandler must be non-null. The bind below triggers meshConnection, which starts
		// the bridge connection and its retries.
		messageHandler.setMeshController(this);
		bridgeHandler = messageHandler;

		// Bind to the Mesh service.
		meshServiceIntent = new Intent(this.context, MeshService.class);
		this.context.bindService(meshServiceIntent, meshConnection, Context.BIND_AUTO_CREATE);

		getQueueService();
	}

	/**
	 * Starts and returns the queue service for mesh commands.
	 * @return the queue service.
	 */

	public CommandQueueService getQueueService()
	{
		if (context == null) {
			// Falls back to the application context when none was set.
			context = AppManager.getAppContext();
		}

		if (queueService == null && context != null) {
			queueServiceIntent = new Intent(context, CommandQueueService.class);
			// Started as well as bound, so the service keeps running apart from the binding. Flag
			// 0 means the bind does not create it by itself.
			context.startService(queueServiceIntent);
			// queueService is set only in the connection callback. Each call made before that
			// callback starts and binds again, and this returns null.
			context.bindService(queueServiceIntent, getQueueServiceConnection(), 0);
			queueRunning = true;
		}
		return queueService;
	}

	/**
	 * Stop the queue service.
	 */

	public void stopQueueService()
	{
		queueRunning = false;
		if (context != null && queueConnection != null) {
			try {
				if (queueService != null) {
					queueService.stopQueue();
				}

				context.stopService(queueServiceIntent);
				// Exceptions from stop or unbind are printed and cleanup continues.
				context.unbindService(queueConnection);
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		if (queueService != null) {
			// Cleared even if stopping failed, so the next getQueueService starts a fresh one.
			queueService = null;
		}
	}

	/**
	 * Sets the Mesh network passphrase.
	 *
	 * @param networkKey
	 * 		the Mesh network passphrase.
	 *
	 * @return the controller so that more methods can be called in a chain.
	 *
	 * @throws MeshServiceNotConnectedException
	 * 		if the Mesh service is not connected.
	 * @throws MeshNetworkKeyNotSetException
	 * 		if the Mesh network key is null.
	 */
	public DeviceController setNetworkKey(String networkKey) throws
																MeshServiceNotConnectedException,
																MeshNetworkKeyNotSetException
	{
		// The key is checked before the service, so a null key is reported even when unbound.
		if (networkKey ==  null) {
			throw new MeshNetworkKeyNotSetException("Network key must be set!");
		}

		if (meshService == null) {
			throw new MeshServiceNotConnectedException("Mesh service is not connected!");
		}

		// The key-set event is posted only after the service accepted the passphrase.
		meshService.setNetworkPassPhrase(networkKey);
		// Network key set.
		EventBus.getBus().post(new MeshControllerEvent(60, 0));
		return this;
	}

	/**
	 * Indicates if this is an initial scan or not. Assumes that first scan is true.
	 * @return true if this is an initial scan and false if it is not.
	 */

	public boolean isInitialScan()
	{
		if (initialScan == null) {
			// Loaded once from preferences, defaulting to true; null means not yet loaded.
			initialScan = Preferences.getBoolean("IsInitialDeviceScan", true);
			Logger.info(TAG, "This is an initial scan; bulb scan will commence immediately after connecting to mesh.");
		}

		return initialScan;
	}

	/**
	 * Set the initial bulb scan flag.
	 * @param initialScan the flag to set.
	 */

	public void setInitialScan(boolean initialScan)
	{
		// Saved and cached together so later reads agree.
		Preferences.putBoolean("IsInitialDeviceScan", initialScan);
		this.initialScan = initialScan;
	}

	/* #######################################################################################
	 * Helper Methods.
	 * ####################################################################################### */

	/** Connect the Mesh Service to the Mesh device. */

	private void connectToBridge()
	{
		try {
			// A null bridgeDevice throws here; that is caught below and nothing is posted.
			bridgeAddress = bridgeDevice.getAddress();
			Logger.debug(TAG, "Connect attempt %d, address: %s", connectAttempts, bridgeAddress);

			// Cleared on every attempt, retries included.
			deviceScanInfos.clear();

			if (meshService != null) {
				// Handler and scan callback are set before connectBridge so early callbacks are
				// routed.
				meshService.setHandler(bridgeHandler);
				meshService.setLeScanCallback(leScanCallback);
				// The address is resolved again through the adapter rather than using the stored
				// device object.
				meshService.connectBridge(BluetoothController.getInstance().getAdapter().getRemoteDevice(bridgeAddress));

				// Flag bridge connection.  If we get here, we are trying to connect.
				EventBus.getBus().post(new MeshControllerEvent(50));
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Validates the specified device.
	 * @param device the device to validate.
	 * @return true if device is an LE device.
	 */

	private boolean isLeDevice(BluetoothDevice device)
	{
		boolean isLEDevice = false;

		if (device != null) {
			switch (device.getType()) {
			case BluetoothDevice.DEVICE_TYPE_LE:
				// Only pure LE devices pass; dual-mode devices do not.
				isLEDevice = true;
				break;
			case BluetoothDevice.DEVICE_TYPE_DUAL:
				break;
			case BluetoothDevice.DEVICE_TYPE_CLASSIC:
				break;
			case BluetoothDevice.DEVICE_TYPE_UNKNOWN:
				break;
			}
		}

		return isLEDevice;
	}

	/**
	 * Looks at scan record to determine if the device matches the mesh bridge.
	 * @param device	 the device to parse.
	 * @param rssi		 the rssi of the device.
	 * @param scanRecord the LE scan record.
	 * @return true if the device is a valid mesh bridge devices.
	 */

	private boolean isMatchingDevice(BluetoothDevice device, int rssi, byte[] scanRecord)
	{
		boolean result = false;

		// Get the name of the device.
		if (device.getName() != null) {

			// Does the scan record look right?
			boolean match1 = -15 == scanRecord[5];
			// Bytes 5 and 6 must be 0xF1 and 0xFE, which read as -15 and -2 when signed. Records
			// shorter than 7 bytes throw ArrayIndexOutOfBoundsException.
			boolean match2 = -2  == scanRecord[6];

			// Log the result.
			Logger.debug(TAG, "Device: %s - Scans match: %s, %s, %d == %d AND %d == %d",
					BluetoothController.getDeviceTypeName(device),
					match1,
					match2,
					(byte) 0xF1,
					scanRecord[5],
					(byte) 0xFE,
					scanRecord[6]);

			// Request information about this device.
			if (isLeDevice(device)) {
				// A device also needs a non-null name to get here.
				if (match1 && match2) {
					Logger.info(TAG, "Found Valid Device: %s %s - %s", device.getAddress(), device.getName(), device.toString());
					result = true;
				}
			}
		}

		return result;
	}

	/**
	 * Stops the bulb scan.
	 */

	public void stopScan()
	{
		// Does nothing if no scan is running.
		if (scanInProgress) {
			BluetoothController.getInstance().stopScan();
			scanInProgress = false;
		}
	}

	/**
	 * Start a scan looking for Bluetooth devices.
	 *
	 * @param scanPeriod
	 * 		amount of time to wait before stopping the scan.
	 * @param completedListener
	 * 		the callback for when the scan has completed.
	 */
	public void startScan(int scanPeriod, OnBridgeScanCompletedListener completedListener)
	{
		if (mainHandler == null) {
			// Without a handler no completion could be scheduled, so no scan is started.
			return;
		}

		// Clear existing scan data.
		scannedAddresses.clear();
		scanResults.clear();

		// Notify UI that scan has started.
		scanInProgress = true;
		scanCompletedListener = completedListener;

		BluetoothController.getInstance()
		  .startScan(new BluetoothController.OnBluetoothDeviceFoundListener() {
				@Override
				public void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord)
				{
					if (isMatchingDevice(device, rssi, scanRecord)) {
						// Addresses are deduplicated, so each device is added once per scan.
						if (!scannedAddresses.contains(device.getAddress())) {
							scannedAddresses.add(device.getAddress());
							scanResults.add(new ScanInfo(device, rssi));

							// Update the signal strength of the matching results.
							if (!connectToFirst) {
								for (ScanInfo info : scanResults) {
									if (info.address.equalsIgnoreCase(device.getAddress())) {
										info.rssi = rssi;
									}
								}
							}

							// If we connect on first scan result, kill the scan now.
							else if (scanCompletedListener != null) {
								synchronized (DeviceController.class) {
									if (scanCompletedListener != null) {
										// In connect-to-first mode the timed finish is cancelled
										// and the finish runs on the first new match.
										mainHandler.removeCallbacks(scanFinishedTask);
										mainHandler.post(scanFinishedTask);
									}
								}
							}
						}
					}
				}
			});

		// Wait for period of time, then stop the scan.
		mainHandler.postDelayed(scanFinishedTask, scanPeriod);
	}

	/**
	 * Start a scan looking for Bluetooth devices.
	 */

	public void startDefaultScan(OnBridgeScanCompletedListener completedListener)
	{
		// 20000 ms is a 20 s scan.
		startScan(20000, completedListener);
	}

	/**
	 * Launch an service connection to the queue service.
	 * @return the service connection.
	 */

	private ServiceConnection getQueueServiceConnection()
	{
		// Created once and reused, so unbindService gets the same object that was bound.
		if (queueConnection == null) {

			queueConnection = new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName className, IBinder serviceBinder)
				{
					if (bridgeHandler == null) {
						// A handler is created if connect() has not supplied one yet.
						bridgeHandler = new MeshMessageHandler();
					}

					CommandQueueService.LocalBinder binder = (CommandQueueService.LocalBinder) serviceBinder;
					queueService = binder.getService();
					// Passes the mesh service as it is now, which may still be null if the queue
					// connects first.
					queueService.setMeshService(meshService);
					bridgeHandler.setCommandQueue(queueService);
				}

				@Override
				public void onServiceDisconnected(ComponentName name)
				{
					queueService = null;
				}
			};
		}

		return queueConnection;
	}
}
