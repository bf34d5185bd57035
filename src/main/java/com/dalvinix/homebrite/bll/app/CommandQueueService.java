/*
 * Runs a bound Android service that sends commands to a mesh network one at a time. Callers add
 * holders to a shared concurrent queue. A producer thread drops repeated light commands and hands
 * each remaining holder to a consumer thread through a synchronous queue. The consumer sends light
 * commands at once and locks the mesh for all other commands, using a fair two-permit semaphore:
 * taking both permits marks a send in progress and taking one marks a wait for an acknowledgement.
 * handleMessage, handleDataAck, handleCommandTimeout and a handler-posted timeout give the permits
 * back. onStartCommand must create the threads and handler before queCommand or startQueue starts
 * them, and stopQueue discards them; ResultTracker counts acknowledgements and requeues failed
 * commands.
 */
package com.dalvinix.homebrite.bll.app;

import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import com.calterex.mesh.MeshService;
import com.dalvinix.homebrite.bll.colleagues.DeviceController;
import com.dalvinix.homebrite.bll.colleagues.MeshCommands;
import com.dalvinix.homebrite.bll.colleagues.MeshCommands.BulkDataHolder;
import com.dalvinix.homebrite.bll.colleagues.MeshCommands.CommandHolder;
import com.dalvinix.homebrite.bll.colleagues.MeshCommands.DataHolder;
import com.dalvinix.homebrite.bll.colleagues.MeshCommands.ReceivedDataHolder;
import com.squareup.otto.Subscribe;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.atomic.AtomicLong;

import unnamed.AppManager;
import unnamed.DeviceTarget;
import unnamed.MeshMessage;
import unnamed.EventBus;
import unnamed.MeshControllerEvent;
import unnamed.Logger;

/**
 * This service handles the command queue for commands and data.
 */
public class CommandQueueService extends Service {
    public static final String TAG = CommandQueueService.class.getSimpleName();
    public static final String TAG_LIGHTCOMMAND = "LIGHTCOMMAND";
    /**
     * Single listener that receives mesh messages, data acks and transfer timeouts; each call to
     * setListener replaces it, and ResultTracker uses that to register and clear itself.
     */
    private OnCommandQueueTransferListener mCommandQueueTransferListener;
    /**
     * The consumer, producer and sender threads are created in onStartCommand and set to null by
     * stopQueue, so a later onStartCommand builds fresh ones.
     */
    protected volatile ConsumerThread mConsumerThread;
    protected volatile ProducerThread mProducerThread;
    protected volatile HandlerThread mSenderThread;
    /**
     * Static, so the mesh service set through any instance is shared by the consumer, the
     * CommandSender runs and the ack handlers.
     */
    protected static MeshService mMeshService;
    /**
     * Bound to the MESH_SENDER looper; it runs CommandSender tasks and the lock timeout runnable,
     * so both happen on that one thread.
     */
    protected Handler mHandler;
    protected final static int MAX_COMMAND_QUEUE_COMMANDS = 50;
    /**
     * Hand-off point between producer and consumer: put blocks until take is called, so the
     * producer never runs ahead of the command the consumer is handling.
     */
    protected static SynchronousQueue<DataHolder> mSyncQue = new SynchronousQueue<>();
    /**
     * Pending commands added by queCommand and queCommands, drained by the producer and cleared by
     * stopQueue.
     */
    protected static ConcurrentLinkedQueue<DataHolder> mCommandQueue = new ConcurrentLinkedQueue<>();
    protected AtomicLong mCommandsHandled = new AtomicLong(0);
    /**
     * Time of the last packet sent, in milliseconds since the epoch; CommandSender.scheduleSend
     * measures the 270 ms spacing from it.
     */
    protected static AtomicLong mLastPacketTransmitTime = new AtomicLong(0);
    final protected static String SHUTDOWN = "Shutting down command queue service...";
    /**
     * Permit counts of mMeshLock: 2 available means unlocked, 0 means a send holds both permits,
     * and 1 means one permit is held while an ack is awaited.
     */
    final protected static int UNLOCKED_MESH = 2;
    final protected static int LOCKED_SENDING = 0;
    final protected static int LOCKED_RECEIVING = 1;
    /**
     * Fair, so threads blocked in acquire get permits in the order they asked for them.
     */
    protected static Semaphore mMeshLock = new Semaphore(UNLOCKED_MESH, true);

    // OnCommandQueueTransferListener

    public interface OnCommandQueueTransferListener {
        /**
         * Called from the lock timeout runnable on the sender handler thread when no release
         * arrived within the timeout.
         */
        public void onTransferTimeout();

        /**
         * Called at the end of handleDataAck, after the mesh lock has been adjusted.
         */
        public void onDataAck(int commandAckType, byte[] data);

        /**
         * Called from handleMessage for every message type, after the MeshMessage has been posted
         * on the event bus.
         */
        public void onMeshMessage(int commandMessageType, byte[] data, int messageBundle, ReceivedDataHolder holder);
    }

    /**
     * Marker interface with no methods; ConsumerThread implements it.
     */
    public interface OnBulkDataTransferCompletedListener {}

    // Binder implementation
    // ##########################################################################################

    public class LocalBinder extends Binder {
        /**
         * Lets a bound client reach this service instance directly, which works only when client
         * and service run in the same process.
         */
        public CommandQueueService getService() {
            return CommandQueueService.this;
        }
    }
    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is returned for each bind; each one points at this same service instance.
        return new LocalBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Unbinding stops the worker threads and the service itself, so a client that binds again
        // needs a new onStartCommand before queuing commands.
        stopQueue();
        stopSelf();
        return super.onUnbind(intent);
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    protected void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
        super.dump(fd, writer, args);
    }

    // Service lifecycle
    // ##########################################################################################

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The service registers on the event bus only together with creating the producer, so
        // registration and thread creation happen in the same start call.
        if (mProducerThread == null) {
            EventBus.getBus().register(this);
            mProducerThread = new ProducerThread();
        }
        if (mConsumerThread == null) {
            mConsumerThread = new ConsumerThread();
        }
        // The sender HandlerThread is started here, unlike the producer and consumer, because its
        // looper must exist before the Handler can be built on it.
        if (mSenderThread == null) {
            mSenderThread = new HandlerThread("MESH_SENDER");
            mSenderThread.setDaemon(true);
            mSenderThread.start();
        }

        // Every lock timeout and CommandSender post goes through mHandler, so nothing in the queue
        // can run until this Handler exists.
        if (mHandler == null && mSenderThread != null) {
            mHandler = new Handler(mSenderThread.getLooper());
        }

        // START_NOT_STICKY: if the system kills the process, the service is not restarted until
        // something starts it again.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Stops the threads before unregistering, so no mesh event can unpause a consumer that is
        // being torn down.
        stopQueue();
        EventBus.getBus().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }

    @Subscribe
    public void onBulkDataReceived(DeviceTarget deviceTarget) {
        // Only logs the bulk data of the received target as hex.
        Logger.info(TAG, "Recieved bulk data: %s", DeviceController.toHexString(deviceTarget.holder.bulkData));
    }

    @Subscribe
    public void onMeshEvent(MeshControllerEvent mce) {
        switch (mce.status) {
            // Status 51 clears the consumer's paused flag; every other status is ignored.
            case 51:
                // The class lock guards against stopQueue setting mConsumerThread to null between
                // the null check and the write.
                synchronized (CommandQueueService.class) {
                    if (mConsumerThread != null) {
                        mConsumerThread.paused = false;
                    }
                }
                break;
            default:
                // No-op, ignore any others
                break;
        }
    }

    /**
     * Change the mesh transfer timeout
     */
    public CommandQueueService setMeshTimeout(int ms) {
        // The value goes through ConsumerThread.setTimeoutMS, so anything below 4000 ms is raised
        // to 4000.
        if (mConsumerThread != null) {
            mConsumerThread.setTimeoutMS(ms);
        }
        return this;
    }

    /**
     * Resets the mesh transfer timeout
     */
    public CommandQueueService resetMeshTimeout() {
        if (mConsumerThread != null) {
            mConsumerThread.resetTimeoutMS();
        }
        return this;
    }

    /**
     * Returns true if the consumer thread has handled any command that needed the mesh lock.
     */
    public boolean processingCommands() {
        // The counter only grows, once for each non-light command the consumer locked the mesh
        // for; nothing here resets it.
        return mCommandsHandled.get() > 0;
    }

    // Public methods
    // ##########################################################################################

    /**
     * Set the bulk data transfer listener.
     */
    public CommandQueueService setListener(OnCommandQueueTransferListener listener) {
        // Passing null detaches the listener; ResultTracker.clearListener does this when it
        // reaches a final result.
        mCommandQueueTransferListener = listener;
        return this;
    }

    /**
     * Set the mesh service.
     */
    public CommandQueueService setMeshService(MeshService meshService) {
        // Must be set before any non-light command runs, because CommandSender.run restarts the
        // app when the mesh service is null.
        mMeshService = meshService;
        return this;
    }
    /**
     * Places a new command data object onto the mesh network queue and starts the queue if it isn't running.
     */
    public synchronized void queCommand(DataHolder commandHolder) {
        try {
            // ConcurrentLinkedQueue rejects a null element with an exception, which is caught and
            // printed here, and the queue is still started afterwards.
            mCommandQueue.add(commandHolder);
            Logger.verbose(TAG, "%d Commands Left in que\n~~~~~~~~~~~~~~~~~<<<<<<<",
                    mCommandQueue.size());
        } catch (Exception ex) {
            // Exceptions are printed and not rethrown, so callers cannot tell if the add failed.
            ex.printStackTrace();
        }
        // Starts the threads only if neither is alive; they must already exist, which
        // onStartCommand ensures.
        startQueue();
    }

    /**
     * Places a list of new command data objects onto the mesh network queue and starts the queue if it isn't
     * running.
     */
    public synchronized void queCommands(Collection<? extends DataHolder> collection) {
        try {
            // addAll stops at the first null element and throws, so elements before it stay
            // queued.
            mCommandQueue.addAll(collection);
            Logger.verbose(TAG, "%d Commands Left in que\n~~~~~~~~~~~~~~~~~<<<<<<<",
                    mCommandQueue.size());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        startQueue();
    }

    /**
     * Starts the producer and consumer threads if neither of them is running.
     */
    public void startQueue() {
        // Starts both threads only when neither is alive; once a Thread has run it cannot be
        // started again, so stopQueue and onStartCommand must supply new ones.
        if (!isQueueRunning()) {
            mProducerThread.start();
            mConsumerThread.start();
        }
    }

    /**
     * Signals the sender/producer/consumer threads to stop, forever, and clears the command queue.
     */
    public void stopQueue() {
        // Records liveness first, so each thread is stopped only if it was running when stopQueue
        // began.
        boolean isSenderRunning = mSenderThread != null && mSenderThread.isAlive();
        boolean isProducerRunning = mProducerThread != null && mProducerThread.isAlive();
        boolean isConsumerRunning = mConsumerThread != null && mConsumerThread.isAlive();

        // quit ends the sender looper, which drops any CommandSender or timeout runnable still
        // posted to it.
        if (isSenderRunning) {
            mSenderThread.quit();
        }

        if (isProducerRunning) {
            mProducerThread.stopProducer();
        }

        if (isConsumerRunning) {
            mConsumerThread.stopConsumer();
        }

        // Clear the command queue
        mCommandQueue.clear();

        // If a thread is still alive after the queue is cleared, a default info request is added
        // so the producer has an element to move.
        if (isQueueRunning()) {
            // Request some data to prevent further blocking
            synchronized (mCommandQueue) {
                mCommandQueue.add(new CommandHolder(0, MeshCommands.buildDefaultInfoRequest(), false));
            }
        }

        try {
            // Waits 500 ms plus 10 ns for the interrupted threads to leave their loops before the
            // references are dropped.
            Thread.sleep(500,10);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Clearing the references makes the next onStartCommand create new threads and a new
        // handler.
        mProducerThread = null;
        mConsumerThread = null;
        mSenderThread = null;
        mHandler = null;
    }

    /**
     * Returns true if the producer/consumer threads are running
     */
    public boolean isQueueRunning() {
        // True when at least one of the producer or consumer is alive, so a queue with one dead
        // thread still counts as running.
        return (mProducerThread != null && mProducerThread.isAlive()) || (mConsumerThread != null && mConsumerThread.isAlive());
    }

    /**
     * This method will handle all mesh messages from the mesh controller events.
     */
    public void handleMessage(int messageType, byte[] dataFromMessage, int fromMessageTargetId, MeshCommands.ReceivedDataHolder messageBundle) {
        Logger.info(TAG, "MESH LOCKED: %s", mMeshLock.availablePermits() < UNLOCKED_MESH);

        switch (messageType) {
            // Message type 213 is logged and then falls through into the 215 handling; other types
            // skip the lock handling and go straight to posting.
            case 213:
                Logger.info(TAG, "MESSAGE_DATA_SENT for target: %d - %s = %s", fromMessageTargetId, messageBundle, dataFromMessage != null ? MeshCommands.toBracketedHex(dataFromMessage) : "");
                // Purposely fall through
            case 215:
                // From 0 available permits, releaseLockAfterSend returns one (0 to 1) and
                // releaseLockAfterAck returns the second (1 to 2), which unlocks the mesh.
                if (mConsumerThread.isMeshLocked()) {
                    mConsumerThread.releaseLockAfterSend();
                }
                // If only one permit was held, this call alone restores both; with both already
                // free it does nothing.
                mConsumerThread.releaseLockAfterAck();
                // Turn off continuous scan
                mMeshService.setContinuousLeScanEnabled(false);
                break;
            default:
                break;
        }

        Logger.info(TAG, "MESH LOCKED: %s", mMeshLock.availablePermits() < UNLOCKED_MESH);

        // Posted for the screens that follow received data (TestActivity)
        MeshMessage message = new MeshMessage();
        // The message type, data, target id and bundle are copied into the MeshMessage fields as
        // written, for subscribers on the event bus.
        message.targetId = messageType;
        message.data = dataFromMessage;
        message.length = fromMessageTargetId;
        message.holder = messageBundle;
        EventBus.getBus().post(message);

        // The listener gets every message type, including types that did not touch the lock.
        if (mCommandQueueTransferListener != null) {
            mCommandQueueTransferListener.onMeshMessage(messageType, dataFromMessage, fromMessageTargetId, messageBundle);
        }
    }

    /**
     * Processes all data acknowledgements from the mesh network.
     */
    public void handleDataAck(int ackType, byte[] data) {
        // The tag and schedule checks decide only which success line is logged; the lock handling
        // below runs for every ack.
        boolean tagSaved = MeshCommands.isTagPacket(data) && MeshCommands.isTagPacketEnabled(data);
        boolean scheduleSaved = MeshCommands.isSchedulePacket(data) && MeshCommands.isSchedulePacketEnabled(data);

        if (tagSaved) {
            Logger.info(TAG, "SUCCESS: Saved tag to target: %d - %s - %s, LOCKED: %s", ackType, MeshCommands.commandName(data[0]), MeshCommands.toBracketedHex(data), mMeshLock.availablePermits() < UNLOCKED_MESH);
        } else if (scheduleSaved) {
            Logger.info(TAG, "SUCCESS: Saved schedule for target: %d - %s - %s, LOCKED: %s", ackType, MeshCommands.commandName(data[0]), MeshCommands.toBracketedHex(data), mMeshLock.availablePermits() < UNLOCKED_MESH);
        }

        // Allow other command processing to release the lock
        if (!mConsumerThread.hasQueuedData()) {
            // With no save commands pending, the mesh is fully unlocked: from 0 permits through
            // unlockMesh, or from 1 permit by releasing one.
            if (mConsumerThread.isMeshLocked()) {
                mConsumerThread.unlockMesh();
            } else {
                mConsumerThread.releaseLockAfterAck();
            }
        } else if (mConsumerThread.isMeshLocked()) {
            // While save commands are still pending, only one permit is returned, going from 0 to
            // 1, so processReceivedData can move on to its next save command.
            mConsumerThread.releaseLockAfterSend();
        }

        Logger.info(TAG, "MESH LOCKED: %s", mMeshLock.availablePermits() < UNLOCKED_MESH);

        // Turn off continuous scan
        mMeshService.setContinuousLeScanEnabled(false);

        if (mCommandQueueTransferListener != null) {
            // Dispatch the data acknowledgement to the listener
            mCommandQueueTransferListener.onDataAck(ackType, data);
        }
    }

    /**
     * Processes a command timeout for a target. This method will release the lock semaphore.
     */
    public void handleCommandTimeout(int trId) {
        // Frees the mesh after a timeout: all permits if both were held, one if a single permit
        // was held.
        Logger.error(TAG, "Command timeout for target: %d", trId);

        if (mConsumerThread.isMeshLocked()) {
            mConsumerThread.unlockMesh();
        } else if (mConsumerThread.isSingleLockHeld()) {
            // Runs only when exactly one permit is held; with both permits free nothing is
            // released.
            mConsumerThread.releaseLockAfterAck();
        }

        // Turn off continuous scan
        mMeshService.setContinuousLeScanEnabled(false);
    }

    /**
     * Forcefully clears a mesh transfer timeout on the mesh command lock and unlocks the mesh.
     */
    public void clearTransferTimeout() {
        // unlockMesh also cancels the pending timeout, so no onTransferTimeout follows this call.
        if (mConsumerThread != null) {
            mConsumerThread.unlockMesh();
        }
    }

    /**
     * This method sets a generic timestamp for when a packet is transferred to the mesh network. It is used in the
     * ConsumerThread and in the CommandSender class.
     */
    private static void updateTransmitTime() {
        // Wall-clock milliseconds; scheduleSend subtracts this value from the current time.
        mLastPacketTransmitTime.set(System.currentTimeMillis());
    }

    // Internals
    // ##########################################################

    /**
     * This method builds a CommandSender and schedules it to send its packets with the required delay.
     */
    private CommandSender senderFactorySend(DataHolder dataHolder) {
        // The sender is posted to the handler right away or after the spacing delay; the caller
        // keeps it to check the transfer state.
        CommandSender sender = new CommandSender(dataHolder);
        sender.scheduleSend();
        return sender;
    }

    /**
     * This method builds a CommandSender for a target and schedules it to send its packets with the required delay.
     */
    private CommandSender senderFactorySend(int targetId, DataHolder dataHolder) {
        // The explicit target overrides the holder's own targetId when it is greater than zero, as
        // CommandSender.run decides.
        CommandSender sender = new CommandSender(targetId, dataHolder);
        sender.scheduleSend();
        return sender;
    }

    /**
     * Convenience method for sleeping up to 30ms
     */
    private void sleepRandom() {
        // Math.random() times 30, cast to int, gives 0 to 29 ms, and sleeper adds 0 to 999 ns.
        int sleepTime = (int) (Math.random() * 30);
        sleeper(sleepTime);
    }

    /**
     * Convenience method for sleeping up to 10ms
     */
    private void sleepTiny() {
        // Gives 0 to 9 ms, and sleeper adds a random 0 to 999 ns.
        int sleepTime = (int) (Math.random() * 10);
        sleeper(sleepTime);
    }

    private void sleeper(int ms) {
        // The random nanosecond part stays within 0 to 999, the range Thread.sleep accepts.
        int ns = (int) (Math.random() * 1000);
        long sleepTime = ms;
        try {
            Thread.sleep(sleepTime, ns);
        } catch (InterruptedException e) {
            Logger.info(TAG, SHUTDOWN);
            // Restores the interrupt flag so the calling thread's while (!Thread.interrupted())
            // loop sees it and exits.
            Thread.currentThread().interrupt();
        }
    }

    private void sleeper(long ms, int ns) {
        try {
            Thread.sleep(ms, ns);
        } catch (InterruptedException e) {
            Logger.info(TAG, SHUTDOWN);
            // Same interrupt handling as the other sleeper, for callers that pass fixed
            // milliseconds and nanoseconds.
            Thread.currentThread().interrupt();
        }
    }

    // ConsumerThread
    // ##########################################################

    public class ConsumerThread extends Thread implements OnBulkDataTransferCompletedListener {
        /**
         * Public and volatile; while true, the run loop takes no new command and keeps cancelling
         * the lock timeout. onMeshEvent clears it.
         */
        public volatile boolean paused;
        /**
         * Lower bound for timeoutMS: setTimeoutMS raises any smaller value to this, and
         * resetTimeoutMS restores it.
         */
        private final int defaultTimeoutMS = 4000;
        /**
         * Posted on mHandler by startLockTimeout; if it is not removed within timeoutMS, it stops
         * continuous scan, tells the listener about the timeout and fully unlocks the mesh.
         */
        private Runnable timeoutRunnable = new Runnable() {
            public void run() {
                Logger.verbose(TAG, "Mesh command lock timeout %s", mMeshLock);

                // Turn off continuous scan
                if (mMeshService != null) {
                    mMeshService.setContinuousLeScanEnabled(false);
                }

                // Deliver a timeout listener
                if (mCommandQueueTransferListener != null) {
                    mCommandQueueTransferListener.onTransferTimeout();
                }

                // If it hasn't been fixed already, fix it.
                unlockMesh();
            }
        };
        /**
         * Read each time startLockTimeout posts, so a change takes effect from the next post.
         */
        private volatile int timeoutMS = defaultTimeoutMS;
        /**
         * Command being sent; it is kept across iterations so that holdCommand can resend it
         * without taking a new one.
         */
        private DataHolder currentCommand;
        /**
         * When set, the next iteration reuses currentCommand instead of taking from the
         * synchronous queue, and the flag is then cleared.
         */
        public volatile boolean holdCommand;
        /**
         * Save commands from a finished bulk transfer; handleDataAck reads whether it is empty to
         * decide how many permits to release.
         */
        private ArrayDeque<CommandHolder> pendingBulkData = new ArrayDeque<>();

        public ConsumerThread() {
            // Daemon, so a consumer blocked in take does not keep the process alive.
            super("MESH_CONSUMER");
            setDaemon(true);
        }

        public boolean hasQueuedData() {
            // True while processReceivedData still has save commands waiting to be sent.
            return !pendingBulkData.isEmpty();
        }

        public void stopConsumer() {
            // The mesh is unlocked first, so no other thread stays blocked on permits once the
            // consumer stops.
            unlockMesh();
            interrupt();
        }

        public void releaseLock() {
            synchronized (mMeshLock) {
                // Releases one permit only while fewer than 2 are free, so permits never go above
                // 2; the check and the release share the mMeshLock monitor.
                if (mMeshLock.availablePermits() < UNLOCKED_MESH) {
                    mMeshLock.release();
                }
            }
            // If a permit is still held afterwards, the timeout is restarted. For example, 0
            // permits go to 1 and the timeout restarts; 1 permit goes to 2 and no timeout is
            // posted.
            if (UNLOCKED_MESH != mMeshLock.availablePermits()) {
                startLockTimeout();
            }
        }

        void unlockMesh() {
            cancelLockTimeout();

            synchronized (mMeshLock) {
                try {
                    // Restores the semaphore to 2 permits whatever was held: 0 free gets 2 back, 1
                    // free gets 1 back, and 2 free stays unchanged.
                    if (mMeshLock.availablePermits() == LOCKED_SENDING) {
                        Logger.debug(TAG, "There are %d waiting acquirers", mMeshLock.getQueueLength());
                        // A release of 2 can satisfy a waiter in acquireLockForSend, which needs
                        // both permits at once.
                        mMeshLock.release(UNLOCKED_MESH);
                    } else if (LOCKED_RECEIVING == mMeshLock.availablePermits()) {
                        mMeshLock.release();
                    }
                } catch (Exception e) {
                    Logger.warn(TAG, e.getLocalizedMessage(), e);
                }
            }
            Logger.info(TAG, "MESH UNLOCKED: %s", mMeshLock.availablePermits() == UNLOCKED_MESH);
        }

        public void releaseLockAfterSend() {
            releaseLock();
        }

        public void acquireLockForAck() throws InterruptedException {
            // The timeout is posted before blocking, so a wait for a permit that never comes still
            // ends with unlockMesh from the runnable.
            startLockTimeout();
            mMeshLock.acquire();
        }

        /**
         * True only when both permits are taken.
         */
        public boolean isMeshLocked() {
            return mMeshLock.availablePermits() == LOCKED_SENDING;
        }

        public void releaseLockAfterAck() {
            releaseLock();
        }

        /**
         * True when exactly one permit is taken, which is the state after one release of a send
         * lock or after taking a lock for an ack.
         */
        public boolean isSingleLockHeld() {
            return LOCKED_RECEIVING == mMeshLock.availablePermits();
        }

        public void startLockTimeout() {
            cancelLockTimeout();
            // cancelLockTimeout runs first, so at most one timeout runnable is pending and each
            // call restarts the full timeoutMS countdown.
            mHandler.postDelayed(timeoutRunnable, timeoutMS);
        }

        public void cancelLockTimeout() {
            mHandler.removeCallbacks(timeoutRunnable);
        }

        public void setTimeoutMS(int ms) {
            // Clamps to the default minimum: 2500 becomes 4000 and 6000 stays 6000.
            if (ms >= defaultTimeoutMS) {
                timeoutMS = ms;
            } else {
                timeoutMS = defaultTimeoutMS;
            }
        }

        public void resetTimeoutMS() {
            timeoutMS = defaultTimeoutMS;
        }

        public void acquireLockForSend() throws InterruptedException {
            startLockTimeout();
            // Blocks until both permits are free at once.
            mMeshLock.acquire(UNLOCKED_MESH);
        }

        /**
         * Prepares the mesh network to receive an ack or send a command, locking the devices appropriately.
         *
         * @param aoc true if the command expects an ack or is sending
         */
        public void prepareLock(boolean aoc) {
            // When aoc is false, no lock is taken and no timeout is started.
            try {
                if (aoc) {
                    // One permit free: take it, going from 1 to 0. Two free: take both. None free:
                    // the lock is already held, so only the timeout is restarted.
                    if (mConsumerThread.isSingleLockHeld()) {
                        mConsumerThread.acquireLockForAck();
                    } else if (!mConsumerThread.isMeshLocked()) {
                        mConsumerThread.acquireLockForSend();
                    } else {
                        // The mesh is already fully locked, so only the timeout countdown is
                        // renewed.
                        mConsumerThread.startLockTimeout();
                    }
                }
            } catch (InterruptedException e) {
                Logger.info(TAG, SHUTDOWN);
                Thread.currentThread().interrupt();
            }
        }

        public boolean isMeshBusy() {
            return mMeshLock.availablePermits() < UNLOCKED_MESH;
        }

        public void run() {

            // Runs until interrupted. sleeper and the InterruptedException handler set the flag
            // again, and this check clears it and ends the loop.
            while (!Thread.interrupted()) {

                // While paused, the loop only sleeps 0 to 29 ms and keeps cancelling the timeout,
                // so no timeout callback fires during a pause.
                if (paused) {
                    sleepRandom();
                    cancelLockTimeout();
                    continue;
                }

                try {
                    // take blocks until the producer puts the next holder.
                    if (!holdCommand) {
                        // Have the thread wait for data from the producer
                        currentCommand = mSyncQue.take();
                    } else if (holdCommand && !paused) {
                        // Clear the flag for a new command
                        holdCommand = false;
                    }

                    // Send the next command as the consumer
                    if (currentCommand != null) {
                        // The timeout runs during the send and is cancelled after a light command;
                        // for other commands acquireLockForSend restarts it.
                        startLockTimeout();
                        byte[] commandData = currentCommand.getData();

                        // No locking needed for light commands
                        if (MeshCommands.isLightCommand(commandData)) {
                            // Light commands are sent to target 0 without taking the semaphore,
                            // then 250 ms plus 10 ns pass before the next command.
                            Logger.verbose(TAG, "Light Cmd: %s(%s)", MeshCommands.commandName(commandData[0]),
                                    MeshCommands.toBracketedHex(commandData));
                            // Targeting all devices on mesh network for light commands
                            MeshCommands.sendCommand(0, commandData);

                            // Set the transmit time so that the sender's delay waits
                            updateTransmitTime();

                            // Sleep for 250ms until next command
                            sleeper(250,10);

                            // No lock is held for light commands, so no timeout should remain
                            cancelLockTimeout();
                            continue;
                        }
                        // Lock until ack arrives

                        // Lock the mesh network
                        acquireLockForSend();

                        // Blocks until both permits are free, so a new non-light command waits
                        // until the previous one's ack or timeout has released the lock.
                        mCommandsHandled.incrementAndGet();
                        // The sender runs on the MESH_SENDER handler thread; this thread only
                        // watches the semaphore from here on.
                        CommandSender sender = senderFactorySend(currentCommand);

                        // Wait for the command data to transfer
                        while (isMeshBusy() && !paused) {
                            // Process the save commands once the bulk transfer has completed
                            if (!sender.isTransferActive() && sender.isBulkData()) {
                                // Once a bulk sender has marked its transfer finished, its save
                                // commands are sent on this thread while the lock is still held.
                                processReceivedData((BulkDataHolder) sender.getCommand());
                            }
                            sleepRandom();
                        }

                        Logger.verbose(TAG, "Command consumed: %s\n~~~~~~~~~~~~~~~~~<<<<<<<", currentCommand);

                        // A very small sleep
                        sleepTiny();
                    } else {
                        // A null currentCommand only sleeps before the loop tries again.
                        sleepRandom();
                    }
                } catch (InterruptedException e) {
                    Logger.info(TAG, "Shutting down command service consumer.");
                    // Puts the interrupt flag back so the while condition ends the loop.
                    Thread.currentThread().interrupt();
                } catch (Exception e) {
                    // Any other exception is logged and the loop goes on to the next command.
                    Logger.warn(TAG, e.toString(), e);
                }
            }
        }

        @Override
        public synchronized void start() {
            // Adds only synchronization to Thread.start; calling it twice still throws.
            super.start();
        }

        public void processReceivedData(BulkDataHolder data) {
            Logger.verbose(TAG, "Received data: %s", data);
            // A null saveCommands list fully unlocks the mesh instead, so the waiting loop in run
            // can exit.
            if (data.saveCommands != null) {
                // The deque is drained in order, and each save command waits for its own lock
                // cycle before the next is sent.
                pendingBulkData.addAll(data.saveCommands);
                for (; !pendingBulkData.isEmpty(); ) {
                    CommandHolder sc = pendingBulkData.poll();
                    // Commands already marked completed, for example by
                    // ResultTracker.markCommandsSaved before a requeue, are skipped after a 270 ms
                    // pause.
                    if (sc.completed) {
                        sleeper(270);
                        continue;
                    }
                    int targetId = sc.targetId;
                    // aoc is true when the save command expects an ack or is sending; only then
                    // does prepareLock take permits and this method wait.
                    boolean aoc = sc.ack || sc.sending;
                    prepareLock(aoc);
                    // Re-number
                    sc.setSequenceNumber((byte) data.sequenceNumber);
                    // Sent with the holder's own sequence number, set just before from the bulk
                    // holder and cast to a byte.
                    senderFactorySend(targetId, sc);
                    // Restarts the countdown after the send, so the wait below ends either at the
                    // ack or at the timeout.
                    startLockTimeout();
                    // Wait until the mesh lock is released
                    if (aoc) {
                        // Waits while no permit is free; handleDataAck returns one permit when
                        // save commands are still pending, which ends this wait.
                        while (isMeshLocked()) {
                            sleepRandom();
                        }
                    }
                    sleeper(270);
                }
            } else {
                // No save commands: both permits are returned at once.
                unlockMesh();
            }
        }
    }

    // ProducerThread
    // ##########################################################

    public class ProducerThread extends Thread {
        public ProducerThread() {
            // Daemon, so a producer blocked in put does not keep the process alive.
            super("MESH_PRODUCER");
            setDaemon(true);
        }

        public void stopProducer() {
            // Only interrupts; a put in progress throws InterruptedException, which ends the loop.
            interrupt();
        }

        public void run() {
            // Holds the data of the most recent holder taken from the queue, and is checked
            // against isLightCommand in the loop below.
            byte[] lcmd = null;
            while (!Thread.interrupted()) {
                // poll returns null on an empty queue, so the producer does not block here.
                DataHolder dataFromQueue = mCommandQueue.poll();

                if(dataFromQueue != null) {
                    lcmd = dataFromQueue.getData();
                }

                // Repeated light commands are collapsed: while the head of the queue equals the
                // holder just taken (by equals), the head is taken in its place, and only the last
                // copy is handed on.
                while(dataFromQueue != null && MeshCommands.isLightCommand(lcmd)) {
                    // A different holder at the head, or an empty queue, stops the collapsing and
                    // leaves the head for the next pass.
                    if(dataFromQueue.equals(mCommandQueue.peek())) {
                        dataFromQueue = mCommandQueue.poll();
                        if(dataFromQueue != null) {
                            lcmd = dataFromQueue.getData();
                        } else {
                            lcmd = null;
                        }
                    } else {
                        break;
                    }
                }
                // Empty polls hand nothing to the consumer and just sleep before polling again.
                if (dataFromQueue != null) {
                    try {
                        Logger.verbose(TAG_LIGHTCOMMAND, "Command produced: %s\n %d Commands Left in que\n~~~~~~~~~~~~~~~~~<<<<<<<",
                                dataFromQueue,
                                mCommandQueue.size());
                        // Blocks until the consumer takes it, so only one command moves at a time.
                        mSyncQue.put(dataFromQueue);
                    } catch (InterruptedException e) {
                        Logger.info(TAG, "Shutting down command service producer.");
                        Thread.currentThread().interrupt();
                    } catch (Exception e) {
                        Logger.warn(TAG, e.toString(), e);
                    }
                }


                // Runs after every pass, including empty ones, so an idle queue is polled every 0
                // to 29 ms.
                sleepRandom();
            }
        }
    }

    /**
     * Runnable posted on mHandler that sends one command, or sends bulk data one packet per run by
     * reposting itself.
     */
    class CommandSender implements Runnable {
        MeshCommands.DataHolder commandHolder;
        /**
         * -1 means no explicit target; run then uses the CommandHolder's own targetId.
         */
        int targetId = -1;
        /**
         * Starts true; sendBulkChunk sets it false once all bulk data is sent, and the consumer's
         * wait loop reads that.
         */
        volatile boolean transferActive = true;

        public CommandSender(MeshCommands.DataHolder dataHolder) {
            this.commandHolder = dataHolder;
        }

        public CommandSender(int targetId, MeshCommands.DataHolder dataHolder) {
            this(dataHolder);
            this.targetId = targetId;
        }

        /**
         * The consumer checks this to decide whether to run the save commands after the transfer.
         */
        public boolean isBulkData() {
            return commandHolder instanceof BulkDataHolder;
        }

        public MeshCommands.DataHolder getCommand() {
            return commandHolder;
        }

        public boolean isTransferActive() {
            return transferActive;
        }

        public void scheduleSend() {
            // Spacing rule: if more than 270 ms have passed since the last transmit, post now;
            // otherwise post after the rest, for example 100 ms elapsed gives a 170 ms delay.
            long ellapsed = System.currentTimeMillis() - mLastPacketTransmitTime.get();
            // Exactly 270 ms elapsed falls into the delayed branch with a 0 ms delay.
            if (ellapsed > 270) {
                mHandler.post(this);
            } else {
                final long diff = 270 - ellapsed;
                mHandler.postDelayed(this, diff);
            }
        }

        @Override
        public void run() {
            Logger.info(TAG, "Processing command: %s\n~~~~~~~~~~~~~~~~~<<<<<<<", commandHolder);
            // Verify and send command
            if (mMeshService != null) {
                // Turn off continuous scan
                mMeshService.setContinuousLeScanEnabled(false);

                // Holders that are neither bulk nor CommandHolder do nothing here.
                if (commandHolder instanceof BulkDataHolder) {
                    transferActive = true;
                    sendBulkChunk((BulkDataHolder) commandHolder);
                } else if (commandHolder instanceof CommandHolder) {
                    Logger.debug(TAG, "Sending Non-Light Cmd: %s", commandHolder);
                    CommandHolder h = ((CommandHolder) commandHolder);
                    // The explicit target wins only when positive; the default -1 and 0 both fall
                    // back to the holder's targetId.
                    sendNonLightCommand(targetId > 0 ? targetId : h.targetId, h);
                }
            } else {
                // Without a mesh service nothing is sent and the app is restarted; any exception
                // from the restart is printed.
                Logger.error(TAG, "MeshService cannot be null");
                try {
                    AppManager.restartApp(AppManager.getAppContext());
                } catch(Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        private void sendBulkChunk(BulkDataHolder data) {
            if (data != null) {
                // The first byte of the next packet is kept as seq only for the completion log.
                byte[] nextPacket = MeshCommands.nextBulkPacket(data);
                int seq = nextPacket[0];

                // While data remains, each run sends one packet, stamps the transmit time and
                // reposts itself, so packets go out at least 270 ms apart.
                if (!data.allDataSent) {
                    Logger.verbose(TAG, "%d - Bulk Data Cmd: %s(%s) Holder: %s",
                            System.currentTimeMillis(),
                            MeshCommands.commandName(nextPacket[0]),
                            DeviceController.toHexString(nextPacket),
                            data);
                    // Send bulk packet
                    MeshCommands.sendCommand(data.targetId, nextPacket);

                    // Set the transmit time so that the sender's delay waits
                    updateTransmitTime();

                    // Re-send with the appropriate delay
                    scheduleSend();
                } else {
                    Logger.info(TAG, "%d - Bulk Data Cmd: SYSTEM_XFER_COMPLETE(%d) - %s",
                            System.currentTimeMillis(), seq, data);
                    // No more packets: the sender stops reposting and reports the transfer as
                    // finished through isTransferActive.
                    transferActive = false;
                }
            }
        }

        private void sendNonLightCommand(int targetId, CommandHolder h) {
            Logger.info(TAG, "Sending non-light command to target: %d - %s", targetId, h);
            // A sending holder with exactly four sequenceInfo values first passes them to
            // DeviceController.sendCommandRange.
            if (h.sending && h.sequenceInfo != null && 4 == h.sequenceInfo.length) {
                DeviceController.getInstance().sendCommandRange(h.sequenceInfo[0], (byte) h.sequenceInfo[1], h.sequenceInfo[2], h.sequenceInfo[3]);
            }

            // Acked or sending commands keep the mesh lock after the send; the ack or the timeout
            // releases it.
            boolean ackOrSend = h.ack || h.sending;
            if (ackOrSend) {
                Logger.info(TAG, "Sending data packet command: %s - %s",
                        MeshCommands.commandName(h.commandData[0]),
                        MeshCommands.toBracketedHex(h.commandData));

                // Turn on continuous scan
                try {
                    // Continuous scanning is enabled before the send; handleMessage,
                    // handleDataAck, handleCommandTimeout and the timeout runnable all turn it off
                    // again.
                    mMeshService.setContinuousLeScanEnabled(true);
                } catch(Exception ex) {
                    ex.printStackTrace();
                }


                // Stamping the time after the send makes the next scheduleSend wait from this
                // packet.
                MeshCommands.sendCommand(targetId, h.commandData);

                // Set the transmit time so that the sender's delay waits
                updateTransmitTime();
            } else if (h.commandData.length <= 10) {
                Logger.info(TAG, "Sending data packet command: %s - %s",
                        MeshCommands.commandName(h.commandData[0]),
                        MeshCommands.toBracketedHex(h.commandData));
                // This branch sends only data of at most 10 bytes, and then unlocks the mesh
                // because no ack is awaited.
                MeshCommands.sendCommand(targetId, h.commandData);
                // Set the transmit time so that the sender's delay waits
                updateTransmitTime();
                // Not in ack or send so release the lock
                if (mConsumerThread.isMeshBusy()) {
                    // Releasing here lets the consumer's wait loop end and take the next command.
                    mConsumerThread.unlockMesh();
                }
            }
        }

    }

    /* Static methods and classes */

    /**
     * This convenience class will track the results of a command being sent to the command queue. If the
     * command is sent multiple times the tracker instance can be inspected for the outcome of the directive.
     */
    public static abstract class ResultTracker implements OnCommandQueueTransferListener {
        /**
         * Commands tracked by this instance, filled in by subclasses; the flattened order of their
         * save commands defines the indices used below.
         */
        protected ArrayList<DataHolder> commandHolders = new ArrayList<>();
        /**
         * Each entry is the successCount value when a save succeeded; failedIndices records
         * failureCount the same way for failures.
         */
        protected ArrayList<Integer> savedIndices = new ArrayList<>();
        protected ArrayList<Integer> failedIndices = new ArrayList<>();
        protected int lastTargetId = 0;
        protected int successCount = 0;
        protected int failureCount = 0;
        /**
         * Shared by all commands of this tracker; each requeue uses one, and failures count only
         * after the retries are used up.
         */
        protected int retriesLeft = 3;
        protected int targetId;
        /**
         * Chooses the total used in onDataAck: true counts save commands and tag or schedule
         * packets, false counts list entries.
         */
        protected boolean trackSaveCommands;

        // Constructors
        // ###########################

        public ResultTracker(int targetId) {
            // Save-command tracking is on by default; the two-argument constructor can turn it
            // off.
            trackSaveCommands = true;
            this.targetId = targetId;
            successCount = 0;
        }

        public ResultTracker(int targetId, boolean trackSaveCommands) {
            this(targetId);
            this.trackSaveCommands = trackSaveCommands;
        }

        // Required
        // ###########################

        protected abstract void onTransferComplete();
        /**
         * Decides success from the ack data; isSaveFailed is its negation unless a subclass
         * overrides it.
         */
        protected abstract boolean isSaveSuccessful(byte[] ackData);

        // Overrides
        // ###########################

        @Override
        public void onTransferTimeout() {
            // A timeout first spends a retry; only after the retries are used up is a failure
            // recorded and the listener cleared.
            if (retriesLeft > 0) {
                requeueCommand();
            } else {
                // Records the current failureCount as the failed index, then increments it.
                failedIndices.add(failureCount++);
                clearListener();
                logTimeout();
            }
        }

        @Override
        public void onMeshMessage(int msgId, byte[] data, int deviceId, ReceivedDataHolder dataHolder) {
            // Need override
            throw new RuntimeException("Child classes should override this method when needed.");
        }

        @Override
        public void onDataAck(int targetId, byte[] data) {
            // The first argument is whatever handleDataAck passed as the ack type; it is stored as
            // lastTargetId.
            lastTargetId = targetId;
            // With the default isSaveFailed, exactly one of the success or failure branches runs
            // for each ack.
            if (isSaveSuccessful(data)) {
                Logger.info(TAG, "TQUEUE SUCCESS - command: %s %s to target: %d", MeshCommands.commandName(data[0]),
                        MeshCommands.commandName(data[1]), targetId);
                // Records the current successCount as the saved index, then increments it.
                savedIndices.add(successCount);
                successCount += 1;
                logSuccess();
            } else if (isSaveFailed(data)) {
                Logger.error(TAG, "TQUEUE FAILURE - command: %s %s to target: %d", MeshCommands.commandName(data[0]),
                        MeshCommands.commandName(data[1]), targetId);
                // Add to the failed indices only if there are no retries left
                if (retriesLeft > 0) {
                    Logger.warn(TAG, "TQUEUE REQUEUE - command: %s %s to target: %d", MeshCommands.commandName(data[0]),
                            MeshCommands.commandName(data[1]), targetId);
                    // A retry requeues the current command, and no failure is counted.
                    requeueCommand();
                } else {
                    // With no retries left, the failure is recorded and counted.
                    failedIndices.add(failureCount);
                    failureCount += 1;
                    Logger.error(TAG, "TQUEUE FAILED - command: %s %s to target: %d", MeshCommands.commandName(data[0]),
                            MeshCommands.commandName(data[1]), targetId);
                    logFailure();
                }
            }
            int tcc;
            // tcc is the total the counts are compared with, taken from the list size or from
            // countAllCommands.
            if (!trackSaveCommands) {
                tcc = commandHolders.size();
            } else {
                tcc = countAllCommands();
            }
            // Example with tcc 3: 3 successes completes, 3 failures is all failed, and 2 plus 1 is
            // mixed; any lower total waits for more acks.
            if (tcc == successCount) {
                Logger.info(TAG, "TQUEUE ALL SUCCESS - command: %s %s to target: %d", MeshCommands.commandName(data[0]),
                        MeshCommands.commandName(data[1]), targetId);
                // All completed successfully
                clearListener();
                onTransferComplete();
            } else if (tcc == failureCount) {
                Logger.info(TAG, "TQUEUE ALL FAILED - command: %s %s to target: %d", MeshCommands.commandName(data[0]),
                        MeshCommands.commandName(data[1]), targetId);
                // Fail
                clearListener();
                logAllFailed();
            } else if (tcc == failureCount + successCount) {
                Logger.info(TAG, "TQUEUE MIXED RESULT - command: %s %s to target: %d", MeshCommands.commandName(data[0]),
                        MeshCommands.commandName(data[1]), targetId);
                // Mixed results
                clearListener();
                logMixedResults();
            }
        }

        // Subclasses
        // ###########################

        protected boolean isSaveFailed(byte[] data) {
            // Default: anything not successful counts as a failure.
            return !isSaveSuccessful(data);
        }

        protected void logMixedResults() {
            Logger.warn(TAG, "TQUEUE - Some commands failed to save: Saved: %s, Failed: %s", savedIndices, failedIndices);
        }

        protected void logTimeout() {
            Logger.error(TAG, "TQUEUE - Command timed out: %s", failedIndices);
        }

        protected void logAllFailed() {
            Logger.warn(TAG, "TQUEUE - All commands failed to save: %s", failedIndices);
        }

        protected void logFailure() {
            Logger.error(TAG, "TQUEUE - Command failed!");
        }

        protected void logSuccess() {
            Logger.info(TAG, "TQUEUE - Command success");
        }

        protected void requeueCommand() {
            // The index of the first unresolved command equals successCount plus failureCount; for
            // example 3 saves and 1 failure point at index 4.
            final int currentCmdIdx = currentCommandIndex(); // The last inserted command
            BulkDataHolder holder = findCommandHolder(currentCmdIdx); // Find holder
            final int saveCommandIndex = findHolderIndex(currentCmdIdx); // Find index within the holder

            // Example: holders [bulk with 3 saves, bulk with 2 saves] and index 3 give the second
            // holder and position 0 inside it.
            if (holder != null && -1 != saveCommandIndex) {
                // Mark the previous commands as completed
                markCommandsSaved(holder, saveCommandIndex);
                // Reset the holder so it can be sent again
                holder.reset();
                /** Now add the holder to the service **/
                // Send the command with the result tracker set
                DeviceController.getInstance().getQueueService().setListener(this).queCommand(holder);
                // Decrement the number of retries left
                retriesLeft -= 1;
                Logger.verbose(TAG, "Requeueing command: %s, Remaining retries: %d", holder, retriesLeft);
            } else if (currentCmdIdx >= 0 && currentCmdIdx < commandHolders.size()) {
                // Otherwise the index is used as a position in commandHolders, and that holder is
                // queued again as it is.
                DataHolder ch = commandHolders.get(currentCmdIdx);
                DeviceController.getInstance().getQueueService().setListener(this).queCommand(ch);
                // Decrement the number of retries left
                retriesLeft -= 1;
                Logger.verbose(TAG, "Requeueing command: %s, Remaining retries: %d", ch, retriesLeft);
            }
        }


        protected BulkDataHolder findCommandHolder(int commandIndex) {
            // Counts save commands across non-empty bulk holders in list order and returns the
            // holder that contains the given index, or null.
            if (!commandHolders.isEmpty()) {
                int holderIndex = 0;
                int cmdIdx = 0;
                for (DataHolder h : commandHolders) {
                    // Non-bulk holders and empty bulk holders are skipped in the count, but
                    // holderIndex still advances past them so it matches the list position.
                    if (h instanceof BulkDataHolder && !((BulkDataHolder) h).saveCommands.isEmpty()) {
                        for (CommandHolder j : ((BulkDataHolder) h).saveCommands) {
                            if (cmdIdx == commandIndex) {
                                return (BulkDataHolder) commandHolders.get(holderIndex);
                            }
                            cmdIdx++;
                        }
                    }
                    holderIndex++;
                }
            }
            return null;
        }

        /**
         * Uses the same flattened count as findCommandHolder and returns the position inside the
         * holder, or -1 if the index is past the end.
         */
        protected int findHolderIndex(int nearestDataIndex) {
            if (!commandHolders.isEmpty()) {
                int iteration = 0;
                for (DataHolder h : commandHolders) {
                    if (h instanceof BulkDataHolder && !((BulkDataHolder) h).saveCommands.isEmpty()) {
                        int index = 0;
                        for (CommandHolder j : ((BulkDataHolder) h).saveCommands) {
                            // For example, with save counts 3 and 2, index 4 matches at position 1
                            // of the second holder.
                            if (nearestDataIndex == iteration) {
                                return index;
                            }
                            index++;
                            iteration += 1;
                        }
                    }
                }
            }
            return -1;
        }

        /**
         * Returns the save command at the current index, or null when no bulk holder contains it.
         */
        protected CommandHolder findSaveCommand() {
            CommandHolder holder = null;
            final int currentCmdIdx = currentCommandIndex(); // The last inserted command
            BulkDataHolder bd = findCommandHolder(currentCmdIdx); // Find holder
            final int saveCommandIndex = findHolderIndex(currentCmdIdx); // Find index within the holder
            if (bd != null && saveCommandIndex >= 0 && saveCommandIndex < bd.saveCommands.size()) {
                holder = bd.saveCommands.get(saveCommandIndex);
            }
            return holder;
        }

        protected boolean markCommandsSaved(BulkDataHolder holder, int removeBeforeIndex) {
            boolean result = false;
            // Position 0 means no earlier commands to mark, but it still returns true so the
            // requeue can go ahead.
            if (removeBeforeIndex == 0) {
                result = true;
            } else if (!holder.saveCommands.isEmpty() && removeBeforeIndex < holder.saveCommands.size()) {
                // Commands before the index are marked completed, so processReceivedData skips
                // them on the resend; an index at or past the end marks nothing and returns false.
                List<CommandHolder> keepers = new ArrayList<>();
                for (int i = 0; i < removeBeforeIndex; i++) {
                    holder.saveCommands.get(i).completed = true;
                    result = true;
                }
            }

            return result;
        }


        /**
         * Detaches whichever listener is set on the service returned by DeviceController, not only
         * this tracker.
         */
        protected void clearListener() {
            DeviceController.getInstance().getQueueService().setListener(null);
        }

        protected int currentCommandIndex() {
            // Each ack settles one command, so the counts added together point at the next command
            // in order.
            int curIndex = successCount + failureCount;
            return curIndex;
        }

        protected int countAllCommands() {
            int commands = 0;
            // A bulk holder counts as its number of save commands; any other holder counts as 1
            // only if its data is a tag or schedule packet.
            for (DataHolder d : commandHolders) {
                if (d instanceof BulkDataHolder) {
                    commands += ((BulkDataHolder) d).getSaveCommandCount();
                } else {
                    if (MeshCommands.isTagOrSchedulePacket(d.getData())) {
                        commands += 1;
                    }
                }
            }
            return commands;
        }

    }

}
