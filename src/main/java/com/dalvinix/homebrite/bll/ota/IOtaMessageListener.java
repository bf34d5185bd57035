/*
 * Declares the callbacks that a single listener receives during an over-the-air update: device
 * identity values as strings or numbers, raw CS block bytes, transfer progress and status,
 * connection and bond state changes, and moves between OtaState steps.
 */
package com.dalvinix.homebrite.bll.ota;

public interface IOtaMessageListener {

    void onBtAddressUpdate(String btAddress);

    void onCrystalTrimUpdate(int trim);

    void onApplicationVersionUpdate(String version);

    void onSoftwareVersionUpdate(String version);

    void onCsrOtaVersionUpdate(String version);

    void onBootloaderVersionUpdate(String version);

    void onEncryptionRootUpdate(String keyStr);

    void onIdentityRootUpdate(String keyStr);

    void onCsBlockData(byte[] data);

    void onOtaMessageUpdate(int status);

    void onOtauStarted();

    void onOtauEnabled(boolean val);

    void onOtaProgressUpdate(int progress, int current, int total);

    void onConnectionStateUpdate(int state);

    void onBondStateUpdate(int state);

    void onOtaTransferControlStatus(short status);

    void onOtaStateUpdate(State.OtaState state);
}
