/*
 * Holds the whole home in one shared object and makes no network calls. TuyaDevice and TuyaGroup
 * route each command here, and start() swaps in a fresh copy. State changes at once under the
 * object's lock, while callbacks, listener calls and events are queued to the main looper.
 */
package com.tuya.smart.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tuya.smart.android.base.event.BaseEventSender;
import com.tuya.smart.android.base.event.MqttStatusEventModel;
import com.tuya.smart.android.base.event.NetWorkStatusEventModel;
import com.tuya.smart.android.common.utils.NetworkUtil;
import com.tuya.smart.android.device.event.DeviceListChangeEventModel;
import com.tuya.smart.android.device.event.GwUpdateEventModel;
import com.tuya.smart.android.hardware.model.IControlCallback;
import com.tuya.smart.android.network.ApiParams;
import com.tuya.smart.sdk.api.IDevListener;
import com.tuya.smart.sdk.api.IGroupListener;
import com.tuya.smart.sdk.bean.DeviceBean;
import com.tuya.smart.sdk.bean.GroupBean;
import com.tuya.smart.sdk.bean.GroupDeviceBean;
import com.tuyasmart.stencil.event.type.DevControlPanelEventModel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the IoT cloud behind the SDK: the user's home (lights with their data points,
 * groups, the user, the MQTT link), kept in memory and seeded from tuya_home.json
 * (stubs/src/main/resources) at each TuyaSdk.init. Commands change this state, notify the
 * registered device and group listeners and post the SDK's events; answers come on the main
 * thread, as the SDK's do. A paired device of a catalogue type joins the home (addDevice).
 */
public final class CloudHome implements TuyaUser.DeviceManager {

    public static class ApiException extends Exception {
        public final String code;

        public ApiException(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static CloudHome home;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, DeviceBean> devices = new LinkedHashMap<>();
    private final Map<Long, GroupBean> groups = new LinkedHashMap<>();
    private final Map<String, List<IDevListener>> devListeners = new HashMap<>();
    private final Map<Long, List<IGroupListener>> groupListeners = new HashMap<>();
    private String uid;
    private long messageStamp;
    private long nextGroupId = 1;
    private int nextDevId = 1;
    private boolean mqtt;
    private Map<String, Object> deviceReport;
    private final CloudMore more = new CloudMore(this);

    public static synchronized CloudHome get() {
        if (home == null) {
            home = new CloudHome();
        }
        return home;
    }

    /** A fresh home from the seed file, as after a login. */
    static synchronized void start() {
        home = new CloudHome();
    }

    private CloudHome() {
        JSONObject seed = JSON.parseObject(readSeed());
        uid = seed.getString("uid");
        messageStamp = seed.getLongValue("messageStamp");
        mqtt = seed.getBooleanValue("mqtt");
        for (DeviceBean d : seed.getJSONArray("devices").toJavaList(DeviceBean.class)) {
            devices.put(d.getDevId(), d);
        }
        for (GroupBean g : seed.getJSONArray("groups").toJavaList(GroupBean.class)) {
            groups.put(g.getId(), g);
            nextGroupId = Math.max(nextGroupId, g.getId() + 1);
        }
    }

    private static String readSeed() {
        try (InputStream in = CloudHome.class.getClassLoader().getResourceAsStream("tuya_home.json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("tuya_home.json", e);
        }
    }

    // ---- user and queries ----

    public String getUid() {
        return uid;
    }

    @Override
    public synchronized DeviceBean getDev(String devId) {
        return devId == null ? null : devices.get(devId);
    }

    @Override
    public synchronized GroupBean getGroupBean(long groupId) {
        return groups.get(groupId);
    }

    @Override
    public synchronized List<DeviceBean> getDevList() {
        return new ArrayList<>(devices.values());
    }

    @Override
    public synchronized List<GroupBean> getGroupList() {
        return new ArrayList<>(groups.values());
    }

    /** Cloud API calls that the home can answer. */
    public synchronized Object api(ApiParams params) throws ApiException {
        // Only two API names are answered here; every other name goes to CloudMore, which throws
        // API_NOT_FOUND for any name it does not know.
        switch (params.getApiName()) {
            case "tuya.m.msg.stamp":
                return messageStamp;
            case "tuya.m.device.info.report":
                deviceReport = new HashMap<>(params.getPostData());
                return true;
            default:
                return more.api(params);
        }
    }

    public CloudMore more() {
        return more;
    }

    // ---- link ----

    private boolean networkUp() {
        Context c = TuyaSdk.getApplication();
        return c != null && NetworkUtil.isNetworkAvailable(c);
    }

    public synchronized boolean isMqttConnected() {
        return mqtt && networkUp();
    }

    /**
     * Only the flag flips and the event is posted; no broker connection is made, unlike the SDK's
     * MQTT link.
     */
    public synchronized void reconnect() {
        if (!mqtt && networkUp()) {
            mqtt = true;
            postLater(new MqttStatusEventModel(true));
        }
    }

    /** The system's connectivity changed: MQTT drops with the network and reconnects when it returns. */
    synchronized void onConnectivity(boolean available) {
        postLater(new NetWorkStatusEventModel(available));
        if (!available && mqtt) {
            mqtt = false;
            postLater(new MqttStatusEventModel(false));
        } else if (available) {
            reconnect();
        }
    }

    // ---- devices ----

    synchronized void addDevListener(String devId, IDevListener l) {
        List<IDevListener> list = devListeners.get(devId);
        if (list == null) {
            devListeners.put(devId, list = new ArrayList<>());
        }
        list.add(l);
    }

    synchronized void removeDevListener(String devId, IDevListener l) {
        List<IDevListener> list = devListeners.get(devId);
        if (list != null) {
            list.remove(l);
        }
    }

    /**
     * The change is written into the stored data points and sent to listeners before success is
     * posted, with no device in between; with the SDK the new values come back from the device
     * itself.
     */
    synchronized void publish(final String devId, final String dps, IControlCallback cb) {
        DeviceBean d = devices.get(devId);
        if (d == null) {
            fail(cb, "DEVICE_NOT_FOUND", "The device was removed");
        } else if (!Boolean.TRUE.equals(d.getIsOnline())) {
            fail(cb, "DEVICE_OFFLINE", "The device is offline");
        } else {
            apply(d, dps);
            postLater(new GwUpdateEventModel());
            ok(cb);
        }
    }

    private void apply(DeviceBean d, final String dps) {
        for (Map.Entry<String, Object> e : JSON.parseObject(dps).entrySet()) {
            Object v = e.getValue();
            d.getDps().put(e.getKey(), v instanceof Number ? (Object) ((Number) v).intValue() : v);
        }
        final String devId = d.getDevId();
        for (final IDevListener l : listeners(devListeners, devId)) {
            main.post(() -> l.onDpUpdate(devId, dps));
        }
    }

    /**
     * Pairing found a device of the type: it joins the home under the name, the lists
     * refresh and, as the SDK does after pairing, its panel is asked for. Returns its id.
     */
    public synchronized String addDevice(int typeId, String name) throws ApiException {
        DeviceBean d = more.newDevice(typeId);
        if (d == null) {
            throw new ApiException("DEVICE_TYPE_NOT_FOUND", "No device of this type can be added");
        }
        // Ids come from a counter that restarts with each fresh home, so the first device paired
        // after start() is vdev-1, whereas the real cloud assigns its own ids.
        d.setDevId("vdev-" + nextDevId++);
        d.setName(name);
        devices.put(d.getDevId(), d);
        postLater(new DeviceListChangeEventModel());
        postLater(new DevControlPanelEventModel(d.getDevId()));
        return d.getDevId();
    }

    synchronized void removeDevice(final String devId, IControlCallback cb) {
        if (devices.remove(devId) == null) {
            fail(cb, "DEVICE_NOT_FOUND", "The device was removed");
            return;
        }
        for (GroupBean g : groups.values()) {
            g.getDevIds().remove(devId);
        }
        for (final IDevListener l : listeners(devListeners, devId)) {
            main.post(() -> l.onRemoved(devId));
        }
        devListeners.remove(devId);
        postLater(new DeviceListChangeEventModel());
        ok(cb);
    }

    // ---- groups ----

    synchronized void addGroupListener(long groupId, IGroupListener l) {
        List<IGroupListener> list = groupListeners.get(groupId);
        if (list == null) {
            groupListeners.put(groupId, list = new ArrayList<>());
        }
        list.add(l);
    }

    synchronized void removeGroupListener(long groupId, IGroupListener l) {
        List<IGroupListener> list = groupListeners.get(groupId);
        if (list != null) {
            list.remove(l);
        }
    }

    synchronized void publishGroup(long groupId, final String dps, IControlCallback cb) {
        GroupBean g = groups.get(groupId);
        if (g == null) {
            fail(cb, "GROUP_NOT_FOUND", "The group was dismissed");
            return;
        }
        int sent = 0;
        for (String devId : g.getDevIds()) {
            DeviceBean d = devices.get(devId);
            if (d != null && Boolean.TRUE.equals(d.getIsOnline())) {
                apply(d, dps);
                sent++;
            }
        }
        if (sent == 0) {
            fail(cb, "GROUP_NO_ONLINE_DEVICE", "No device in this group is online");
            return;
        }
        for (final IGroupListener l : listeners(groupListeners, groupId)) {
            main.post(() -> l.onDpUpdate(dps));
        }
        postLater(new GwUpdateEventModel());
        ok(cb);
    }

    synchronized void dismissGroup(long groupId, IControlCallback cb) {
        if (groups.remove(groupId) == null) {
            fail(cb, "GROUP_NOT_FOUND", "The group was dismissed");
            return;
        }
        groupListeners.remove(groupId);
        postLater(new DeviceListChangeEventModel());
        ok(cb);
    }

    synchronized long createGroup(String productId, String name, List<String> devIds) {
        GroupBean g = new GroupBean();
        g.setId(nextGroupId++);
        g.setName(name);
        g.setProductId(productId);
        g.setDevIds(new ArrayList<>(devIds));
        groups.put(g.getId(), g);
        postLater(new DeviceListChangeEventModel());
        return g.getId();
    }

    synchronized void updateGroup(long groupId, String name, List<String> devIds, IControlCallback cb) {
        GroupBean g = groups.get(groupId);
        if (g == null) {
            fail(cb, "GROUP_NOT_FOUND", "The group was dismissed");
            return;
        }
        if (name != null) {
            g.setName(name);
        }
        if (devIds != null) {
            g.setDevIds(new ArrayList<>(devIds));
        }
        postLater(new DeviceListChangeEventModel());
        ok(cb);
    }

    /** The lights of a product, checked where they belong to the group (groupId -1: none). */
    synchronized ArrayList<GroupDeviceBean> groupDevices(String productId, long groupId) {
        GroupBean g = groups.get(groupId);
        ArrayList<GroupDeviceBean> list = new ArrayList<>();
        for (DeviceBean d : devices.values()) {
            if (d.getProductId() != null && d.getProductId().equals(productId) && d.isSupportGroup()) {
                list.add(new GroupDeviceBean(d, g != null && g.getDevIds().contains(d.getDevId())));
            }
        }
        return list;
    }

    // ---- delivery ----

    private static <K, L> List<L> listeners(Map<K, List<L>> map, K key) {
        List<L> list = map.get(key);
        return list == null ? new ArrayList<L>() : new ArrayList<>(list);
    }

    public void postLater(final Object event) {
        main.post(() -> BaseEventSender.send(event));
    }

    void ok(final IControlCallback cb) {
        if (cb != null) {
            main.post(cb::onSuccess);
        }
    }

    void fail(final IControlCallback cb, final String code, final String msg) {
        if (cb != null) {
            main.post(() -> cb.onError(code, msg));
        }
    }
}
