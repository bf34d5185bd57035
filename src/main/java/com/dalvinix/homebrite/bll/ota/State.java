/*
 * Holds process-wide state for connection, scan, OTA and CS block reading, with one enum per kind
 * of state. Each field stays null until its setter runs, and all callers share it through the
 * static getters and setters. Only the OTA state accessors are synchronized; the others read and
 * write their field directly. ReadCsBlockState can also walk its constants in declaration order
 * through getNext.
 */
package com.dalvinix.homebrite.bll.ota;

public class State {

    /**
     * These static fields are shared by every caller, and nothing in this class resets them once
     * they are set.
     */
    private static ConnectionState connectionState;

    private static ScanState scanState;

    private static OtaState otaState;

    private static ReadCsBlockState readCsBlockState;

    public static void setConnectionState(ConnectionState newState) {
        connectionState = newState;
    }

    public static ConnectionState getConnectionState() {
        return connectionState;
    }

    public static void setScanState(ScanState newState) {
        scanState = newState;
    }

    /**
     * Synchronized on the State class, so this setter and getOtaState cannot run at the same time
     * as each other.
     */
    public static synchronized void setOtaState(OtaState newState) {
        otaState = newState;
    }

    public static synchronized OtaState getOtaState() {
        return otaState;
    }

    public static void setReadCsBlockState(ReadCsBlockState newState) {
        readCsBlockState = newState;
    }

    public static ReadCsBlockState getReadCsBlockState() {
        return readCsBlockState;
    }

    public enum ConnectionState {
        STATE_INVALID(0),
        STATE_INIT(1),
        STATE_IDLE(2),
        STATE_CONNECTING(3),
        STATE_CONNECTED(4),
        STATE_DISCONNECTING(5),
        STATE_CANCEL_CONNECTING(6);

        private final int index;

        ConnectionState(int index) {
            this.index = index;
        }

        /**
         * Returns the numeric code given in the constructor; taking no argument, it overloads the
         * enum's static valueOf(String) and does no name lookup.
         */
        public int valueOf() {
            return index;
        }
    }

    public enum ScanState {
        STATE_SCAN_IDLE(0),
        STATE_SCAN_SCANNING(1),
        STATE_SCAN_CANCEL(2);

        private final int index;

        ScanState(int index) {
            this.index = index;
        }

        public int valueOf() {
            return index;
        }
    }

    public enum ReadCsBlockState {
        READ_CS_BLOCK_BUILD_ID(0),
        READ_CS_BLOCK_BT_ADDRESS(1),
        READ_CS_BLOCK_XLST(2),
        /**
         * Codes jump here, from 2 to 4 and then to 17, so a code is not a position; getNext steps
         * by ordinal instead.
         */
        READ_CS_USER_KEY(4),
        READ_CS_BLOCK_IDENTITY_ROOT(17),
        READ_CS_BLOCK_ENCRYPTION_ROOT(18);

        private int index = 0;

        ReadCsBlockState(int index) {
            this.index = index;
        }

        public int valueOf()
        {
            return index;
        }

        /**
         * Returns the next constant in declaration order, e.g. READ_CS_USER_KEY (code 4) gives
         * READ_CS_BLOCK_IDENTITY_ROOT (code 17); after READ_CS_BLOCK_ENCRYPTION_ROOT it returns
         * null to mark the end.
         */
        public ReadCsBlockState getNext() {
            if (ordinal() < values().length - 1) {
                return values()[ordinal() + 1];
            } else {
                return null;
            }
        }
    }

    public enum OtaState {
        /**
         * Codes here run from 0 to 29 in declaration order, so each code equals the constant's
         * ordinal.
         */
        STATE_OTA_IDLE(0),
        STATE_OTA_INIT_READ_DATABASE(1),
        STATE_OTA_INIT_READ_VERSION(2),
        STATE_OTA_INIT_CONFIGURING_CCD(3),
        STATE_OTA_INIT_READ_BT_ADDRESS(4),
        STATE_OTA_INIT_READ_XTAL_TRIM(5),
        STATE_OTA_INIT_READ_CHALLENGE(6),
        STATE_OTA_INIT_READ_CURRENT_APP(7),
        STATE_OTA_INIT_SET_CURRENT_APP(8),
        STATE_OTA_DATA_TRANSFER(9),
        STATE_OTA_PAUSE_DATA_TRANSFER(10),
        STATE_OTA_RESET_TRANSFER_CTRL(11),
        STATE_OTA_ABORT_DATA_TRANSFER(12),
        STATE_OTA_SET_MODE(13),
        STATE_OTA_SET_CURRENT_APP(14),
        STATE_OTA_GET_CURRENT_APP(15),
        STATE_OTA_WRITE_RESPONSE(16),
        STATE_OTA_SET_TRANSFER_CTRL(17),
        STATE_OTA_SET_TRANSFER_COMPLETE(18),
        STATE_OTA_INIT_READ_IDENTITY_ROOT(19),
        STATE_OTA_INIT_READ_ENCRYPTION_ROOT(20),
        STATE_OTA_INIT_READ_BT_ADDRES_FROM_BL(21),
        STATE_OTA_INIT_READ_XTAL_TRIM_FROM_BL(22),
        STATE_OTA_INIT_READ_IDENTITY_ROOT_FROM_BL(23),
        STATE_OTA_INIT_READ_ENCRPTION_APP_FROM_BL(24),
        STATE_OTA_INIT_READ_CS_BLOCK(25),
        STATE_OTA_READ_CS_BLOCK(26),
        STATE_OTA_READ_CS_BLOCK_PENDING(27),
        STATE_OTA_REFRESH_ATTRIBUTES(28),
        STATE_OTA_RECONNECT_GATT(29);

        private final int index;

        OtaState(int index) {
            this.index = index;
        }

        public int valueOf() {
            return index;
        }
    }
}
