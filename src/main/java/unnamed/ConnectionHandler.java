/*
 * Reacts to connection and bond messages during an over-the-air update by steering the
 * OtaUpdateManager singleton and its listener. For a connect message, getMode reads the service
 * list in the message bundle, resets and sets the manager's capability flags, and picks
 * application, bootloader, refresh or unknown handling. The two mode handlers then queue the
 * opening requests for that mode. A disconnect closes the link and, depending on the static State
 * OTA state, reconnects or reconnects with refresh. Bond messages are only forwarded, and every
 * path fetches the singleton afresh and reads or writes the shared State.
 */
package unnamed;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelUuid;
import android.util.Log;

import com.calterex.btsmart.BtSmartService;
import com.dalvinix.homebrite.bll.ota.IOtaMessageListener;
import com.dalvinix.homebrite.bll.ota.State;

import java.lang.ref.WeakReference;

class ConnectionHandler extends Handler {

    /**
     * Set only by initHandler, to a second ConnectionHandler on the given looper; it is a separate
     * object from the one the String constructor builds.
     */
    private ConnectionHandler looperHandler;

    private ConnectionHandler initHandler(Looper looper) {
        looperHandler = new ConnectionHandler(looper);
        return looperHandler;
    }

    private ConnectionHandler(Looper looper) {
        super(looper);
    }

    /**
     * Must run on a thread with a looper: the implicit no-argument Handler constructor binds this
     * object to that thread's looper, and initHandler takes the same looper from
     * Looper.myLooper().
     */
    protected ConnectionHandler(String name) {
        Looper looper = Looper.myLooper();
        initHandler(looper);
    }

    /**
     * The bonding check comes before msg.what is read, so bond updates 16 to 18 are also held back
     * while bonding is under way.
     */
    @Override
    public void handleMessage(Message msg) {
        IOtaMessageListener listener = null;

        WeakReference<OtaUpdateManager> weakRef = new WeakReference<>(
                OtaUpdateManager.getInstance());
        if (weakRef.get() != null) {
            listener = weakRef.get().getListener();
        }
        Log.w("Connectionhander", "State.getOtaState() = " + State.getOtaState());
        Log.w("Connectionhander", "State.getState() = " + State.getConnectionState());

        // Do not process messages if device is bonding.
        if (weakRef.get().isBonding()) {
            Log.w("Connectionhander", "Device is bonding... waiting for bonded state.");
            return;
        }

        switch (msg.what) {
            case 2:
                // Modes 1 and 2 run their handlers and then break; mode 3 only logs, because
                // getMode has already started service discovery; any other value, such as 0 when
                // no OTA service matched, marks the link invalid and reports -1.
                byte mode = getMode(msg);
                if (mode == 1) {
                    Log.d("Connectionhander", "in application mode");
                    handleApplicationMode();
                } else
                if (mode == 2) {
                    Log.d("Connectionhander", "in bootloader mode");
                    handleBootloaderMode();
                } else
                if (mode == 3) {
                    Log.d("Connectionhander", "Refresh Service mode");
                } else {
                    State.setConnectionState(State.ConnectionState.STATE_INVALID);
                    Log.d("Connectionhander", "in unknown mode");
                    if (listener != null) {
                        listener.onConnectionStateUpdate(-1);
                    }
                    return;
                }
                break;
            // The OTA state picks what follows the disconnect: SET_MODE reconnects, and
            // TRANSFER_COMPLETE reconnects with refresh only once the manager reports complete.
            // Any other state stays disconnected, and a set listener is told 3 in every case.
            case 3:
                if (weakRef.get() != null) {
                    weakRef.get().disconnect();
                    if (State.getOtaState() == State.OtaState.STATE_OTA_SET_MODE) {
                        weakRef.get().reconnect();
                    } else if (State.getOtaState()
                            == State.OtaState.STATE_OTA_SET_TRANSFER_COMPLETE) {
                        if (weakRef.get().isComplete()) {
                            weakRef.get().connectAndRefresh(true);
                        }
                    }
                }
                if (listener != null) {
                    listener.onConnectionStateUpdate(3);
                }
                break;
            // Bond codes reach onBondStateUpdate unchanged.
            case 16:
                if (listener != null) {
                    listener.onBondStateUpdate(16);
                }
                break;
            case 17:
                if (listener != null) {
                    listener.onBondStateUpdate(17);
                }
                break;
            case 18:
                if (listener != null) {
                    listener.onBondStateUpdate(18);
                }
                break;
            default:
                // Unhandled msg.what code.
                break;
        }
    }

    /**
     * Handles messages when connected in application mode.
     */
    private void handleApplicationMode() {
        IOtaMessageListener listener = null;
        WeakReference<OtaUpdateManager> weakRef = new WeakReference<>(
                OtaUpdateManager.getInstance());
        if (weakRef.get() != null) {
            listener = weakRef.get().getListener();
        }
        // Connected and idle are set before either branch, so the refresh branch below then
        // replaces the idle OTA state with REFRESH_ATTRIBUTES.
        State.setConnectionState(State.ConnectionState.STATE_CONNECTED);
        State.setOtaState(State.OtaState.STATE_OTA_IDLE);

        // isDone holds the REFRESH_ATTRIBUTE_DONE flag that getMode stored from this same message.
        // It is cleared so that the next application-mode connect takes the full path, and
        // REFRESH_ATTRIBUTES is the state OtaMessageHandler checks on a request-13 read before it
        // schedules a delayed disconnect.
        if (weakRef.get() != null) {
            //from refresh service
            if (weakRef.get().isDone()) {
                weakRef.get().setDone(false);
                weakRef.get().requestSoftwareRevision();
                weakRef.get().requestCurrentApplication();
                State.setOtaState(State.OtaState.STATE_OTA_REFRESH_ATTRIBUTES);
            } else {
                // Full path: the listener hears 2 first, then the revision and application reads,
                // the service-changed indication and the notification setup are queued ahead of
                // the key reads.
                if (listener != null) {
                    listener.onConnectionStateUpdate(2);
                }
                weakRef.get().requestSoftwareRevision();
                weakRef.get().requestCurrentApplication();
                weakRef.get().indicateServiceChanged();
                weakRef.get().enableNotifications(
                        BtSmartService.BtSmartUuid.OTAU_APPLICATION_SERVICE.getUuid());
                // When getMode found no CS block characteristic, four separate key reads are
                // written and the application is reset; otherwise a single block read replaces
                // them.
                if (!weakRef.get().isCsBlockSupported()) {
                    weakRef.get().writeReadCsKey(3, 1);
                    weakRef.get().writeReadCsKey(4, 2);
                    weakRef.get().writeReadCsKey(5, 17);
                    weakRef.get().writeReadCsKey(6, 18);
                    weakRef.get().resetApplication();
                } else {
                    weakRef.get().readCsBlock();
                }
            }
        }
    }

    /**
     * Handles messages when connected in bootloader mode.
     */
    private void handleBootloaderMode() {
        IOtaMessageListener listener = null;
        WeakReference<OtaUpdateManager> weakRef = new WeakReference<>(
                OtaUpdateManager.getInstance());
        if (weakRef.get() != null) {
            listener = weakRef.get().getListener();
        }

        // The listener hears 2 before any request is issued, whichever branch follows.
        if (listener != null) {
            listener.onConnectionStateUpdate(2);
        }

        if (weakRef.get() != null) {

            // The boot data transfer request depends only on the bond state and is made apart from
            // the bootloader check below.
            if (!weakRef.get().isBonded()) {
                weakRef.get().requestDataTransferBoot();
            }

            // Without OTAU enabled, this is the same sequence OtaMessageHandler runs on a
            // request-10 write acknowledgement, and each key write is directly followed by its own
            // data transfer request.
            if (!weakRef.get().isBootloaderPresent()) {
                if (weakRef.get().isOtauEnabled()) {
                    weakRef.get().requestDataTransfer();
                } else {
                    weakRef.get().enableTransferControlNotification();
                    weakRef.get().requestOtaVersion();
                    if (weakRef.get().isOtauSupported()) {
                        weakRef.get().writeReadCsKeyBootloader(21, 1);
                        weakRef.get().requestDataTransfer();
                        weakRef.get().writeReadCsKeyBootloader(22, 2);
                        weakRef.get().requestDataTransfer();
                        weakRef.get().writeReadCsKeyBootloader(23, 17);
                        weakRef.get().requestDataTransfer();
                        weakRef.get().writeReadCsKeyBootloader(24, 18);
                        weakRef.get().requestDataTransfer();
                    }
                    if (listener != null) {
                        listener.onOtauStarted();
                    }
                }
            } else {
                // When getMode found the bootloader software version characteristic, only transfer
                // control is requested, and onOtauStarted is not sent from here.
                weakRef.get().requestTransferControl();
            }
        }
    }

    /**
     * Gets current connection mode: 1 application, 2 bootloader, 3 refresh, 0 unknown.
     */
    private byte getMode(Message msg) {

        // The three capability flags are cleared before any return, so a refresh or an unmatched
        // service list leaves them false. The done flag is always replaced by the bundle value,
        // which is false when the key is absent.
        WeakReference<OtaUpdateManager> weakRef = new WeakReference<>(
                OtaUpdateManager.getInstance());
        Bundle bundle = msg.getData();
        ParcelUuid ServiceUuidArray[] = (ParcelUuid[]) bundle
                .getParcelableArray("SERVUUID_ARRAY");
        boolean isRefresh = bundle.getBoolean("REFRESH_ATTRIBUTE");
        boolean isRefreshDone = bundle
                .getBoolean("REFRESH_ATTRIBUTE_DONE");

        weakRef.get().setCsBlockSupported(false);
        weakRef.get().setOtauSupported(false);
        weakRef.get().setBootloaderPresent(false);
        weakRef.get().setDone(isRefreshDone);
        // A refresh request wins over the service list: discovery starts and 3 is returned without
        // any UUID being read.
        if (isRefresh) {
            weakRef.get().discoverServices();
            return 3;
        }

        // Services are checked in bundle order, and the first one matching either OTA service
        // decides the mode. For example, [other, bootloader, application] returns 2; compareTo
        // equal to 0 means the UUIDs are equal.
        for (ParcelUuid uuid : ServiceUuidArray) {
            if (uuid.getUuid()
                    .compareTo(
                            BtSmartService.BtSmartUuid.OTAU_APPLICATION_SERVICE.getUuid()) == 0) {
                ParcelUuid ChrctrUuidArray[] = (ParcelUuid[]) bundle
                        .getParcelableArray("CHARAUUID_ARRAY");
                // With a null characteristic array the mode is still returned, and the flags stay
                // false.
                if (ChrctrUuidArray != null) {
                    for (ParcelUuid chrctrUuid : ChrctrUuidArray) {
                        if (chrctrUuid
                                .getUuid()
                                .compareTo(
                                        BtSmartService.BtSmartUuid.OTAU_APPLICATION_READCSBLOCK
                                                .getUuid()) == 0) {
                            weakRef.get().setCsBlockSupported(true);
                        }
                        if (chrctrUuid.getUuid().compareTo(
                                BtSmartService.BtSmartUuid.OTAU_CSR_OTA_VERSION.getUuid()) == 0) {
                            weakRef.get().setReadKeySupported(true);
                        }
                    }
                }

                return 1;
            } else
            if (uuid.getUuid()
                    .compareTo(
                            BtSmartService.BtSmartUuid.OTAU_BOOTLOADER_SERVICE.getUuid()) == 0) {
                ParcelUuid ChrctrUuidArray[] = (ParcelUuid[]) bundle
                        .getParcelableArray("CHARAUUID_ARRAY");
                if (ChrctrUuidArray != null) {
                    for (ParcelUuid chrctrUuid : ChrctrUuidArray) {
                        if (chrctrUuid
                                .getUuid()
                                .compareTo(
                                        BtSmartService.BtSmartUuid.OTAU_APPLICATION_READCSKEY
                                                .getUuid()) == 0) {
                            weakRef.get().setOtauSupported(true);
                        }
                        if (chrctrUuid
                                .getUuid()
                                .compareTo(
                                        BtSmartService.BtSmartUuid.OTAU_BOOTLOADER_SOFTWARE_VERSION
                                                .getUuid()) == 0) {
                            weakRef.get().setBootloaderPresent(true);
                        }
                    }
                }
                return 2;
            }
        }
        return 0;
    }
}
