package com.tuya.feitpanel.model;

import com.tuya.smart.android.hardware.model.IControlCallback;

/**
 * Description：方便处理与设备的通信
 **/
public interface ICommunicateModel {
    /**
     * 连接设备
     */
    void connect();

    /**
     * 发送指令
     */
    void sendCommand(String control, IControlCallback iControlCallback);

    /**
     * 设备是否已经连接
     */
    boolean isConnected();

    /**
     * 主动断开与设备的连接
     */
    void disconnect();
}
