/*
 * Answers the cloud API names that CloudHome passes on. Fixed facts come from the seed, and timers
 * and push tokens are kept in maps that last only as long as the CloudHome that owns this object.
 */
package com.tuya.smart.sdk;

import android.content.Context;
import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.tuya.smart.android.device.bean.AlarmTimerBean;
import com.tuya.smart.android.device.event.DeviceListChangeEventModel;
import com.tuya.smart.android.network.ApiParams;
import com.tuya.smart.android.timer.response.DpTimerListBean;
import com.tuya.smart.sdk.bean.DeviceBean;
import com.tuyasmart.stencil.bean.DevInfoBean;
import com.tuyasmart.stencil.bean.DeviceTypeBean;
import com.tuyasmart.stencil.bean.home.WeatherBean;
import com.tuya.smart.panel.base.bean.ShareInfoBean;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

/**
 * Stand-in for the rest of the IoT cloud behind the SDK, beside CloudHome and started with it:
 * the timers of devices, tasks and groups, device network facts, the device-type catalogue,
 * the weather, sharing owners and push registrations. Facts come from cloud_more.json
 * (stubs/src/main/resources); timers and push tokens are kept in memory.
 */
public final class CloudMore {

    /** A stored timer: loops, status and its timed instructions [{"dps":{..},"time":"HH:mm"}]. */
    private static class Stored {
        String id;
        String owner;
        String loops;
        int status = 1;
        JSONArray instruct;
    }

    private final CloudHome home;
    private final JSONObject seed;
    /**
     * Kept in memory only: each CloudHome.start() builds a new CloudHome and with it a new
     * CloudMore, which drops every timer and push token.
     */
    private final Map<String, Stored> timers = new LinkedHashMap<>();
    private final Map<String, String> pushTokens = new HashMap<>();
    private int nextTimerId = 1;

    CloudMore(CloudHome home) {
        this.home = home;
        try (InputStream in = CloudMore.class.getClassLoader().getResourceAsStream("cloud_more.json")) {
            seed = JSON.parseObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        } catch (java.io.IOException e) {
            throw new IllegalStateException("cloud_more.json", e);
        }
    }

    /**
     * Timers are stored, listed and switched but never run: nothing here applies their data points
     * at the set time, as the real cloud does.
     */
    Object api(ApiParams p) throws CloudHome.ApiException {
        Map<String, Object> d = p.getPostData();
        switch (p.getApiName()) {
            // device timers (one timed instruction each)
            case "tuya.m.timer.gw.list":
                device((String) d.get("gwId"));
                ArrayList<AlarmTimerBean> beans = new ArrayList<>();
                for (Stored t : owned("gw:" + d.get("gwId"))) {
                    AlarmTimerBean b = new AlarmTimerBean();
                    b.setId(t.id);
                    b.setLoops(t.loops);
                    b.setStatus(t.status);
                    b.setTime(t.instruct.getJSONObject(0).getString("time"));
                    b.setValue(t.instruct.getJSONObject(0).getJSONObject("dps").toJSONString());
                    beans.add(b);
                }
                return beans;
            case "tuya.m.timer.gw.add":
                device((String) d.get("devId"));
                return Integer.valueOf(add("gw:" + d.get("gwId"), (String) d.get("loops"), single(d)).id);
            case "tuya.m.timer.gw.update":
                update(timer((String) d.get("id")), (String) d.get("loops"), single(d));
                return true;
            // task timers of a device and group timers (an "on" and an "off" instruction)
            case "tuya.m.timer.task.list":
                device((String) d.get("devId"));
                return listBean("task:" + d.get("task") + ":" + d.get("devId"));
            case "tuya.m.timer.task.add":
                device((String) d.get("devId"));
                return add("task:" + d.get("task") + ":" + d.get("devId"), (String) d.get("loops"),
                        JSON.parseArray((String) d.get("instruct"))).id;
            case "tuya.m.timer.group.list":
                group(d.get("bizId"));
                return listBean("group:" + d.get("bizId"));
            case "tuya.m.timer.group.add":
                group(d.get("bizId"));
                return add("group:" + d.get("bizId"), (String) d.get("loops"), JSON.parseArray((String) d.get("instruct"))).id;
            case "tuya.m.timer.task.update":
            case "tuya.m.timer.group.update":
                update(timer(String.valueOf(d.get("groupId"))), (String) d.get("loops"), JSON.parseArray((String) d.get("instruct")));
                return "true";
            case "tuya.m.timer.status":
                timer((String) d.get("id")).status = (Integer) d.get("status");
                return true;
            case "tuya.m.timer.group.status.update":
                timer((String) d.get("groupId")).status = (Integer) d.get("status");
                return "true";
            case "tuya.m.timer.remove":
                timers.remove(timer((String) d.get("id")).id);
                return true;
            case "tuya.m.timer.group.remove":
                timers.remove(timer((String) d.get("groupId")).id);
                return "true";
            // devices
            case "tuya.m.device.info.get": {
                DeviceBean dev = device((String) d.get("devId"));
                JSONObject net = seed.getJSONObject("network").getJSONObject(dev.getDevId());
                return net == null ? new DevInfoBean() : net.toJavaObject(DevInfoBean.class);
            }
            case "tuya.m.device.type.list":
                return new ArrayList<>(seed.getJSONArray("deviceTypes").toJavaList(DeviceTypeBean.class));
            case "tuya.m.weather.get":
                return seed.getJSONObject("weather").toJavaObject(WeatherBean.class);
            case "tuya.m.sharing.sharer.resowner.find": {
                DeviceBean dev = device((String) d.get("resId"));
                JSONObject owner = seed.getJSONObject("owners").getJSONObject(dev.getDevId());
                return (owner != null ? owner : seed.getJSONObject("user")).toJavaObject(ShareInfoBean.class);
            }
            case "tuya.m.sharing.sharer.remove.res": {
                DeviceBean dev = device((String) d.get("resId"));
                if (!Boolean.TRUE.equals(dev.getIsShare())) {
                    throw new CloudHome.ApiException("NOT_SHARED", "This device is not shared with you");
                }
                home.removeDevice(dev.getDevId(), null);
                return true;
            }
            // push
            case "b.m.device.register":
                pushTokens.put(home.getUid(), (String) d.get("pushToken"));
                JSONObject ok = new JSONObject();
                ok.put("success", true);
                return ok;
            default:
                throw new CloudHome.ApiException("API_NOT_FOUND", "no such API: " + p.getApiName());
        }
    }

    /** The push token the user's phone registered, or null. */
    public synchronized String getPushToken() {
        return pushTokens.get(home.getUid());
    }

    /** The cloud sends a message to the user's phone: GCM delivers it to the app's receiver. */
    public synchronized boolean push(String title, String message) {
        String token = getPushToken();
        if (token == null) {
            return false;
        }
        Context c = TuyaSdk.getApplication();
        // The intent is started inside the app rather than arriving through Google's servers, so
        // delivery needs only a registered token and no network link.
        c.startService(new Intent(GoogleCloudMessaging.ACTION_RECEIVE).setPackage(c.getPackageName())
                .putExtra("from", token.substring(token.lastIndexOf('-') + 1)).putExtra("title", title).putExtra("message", message));
        return true;
    }

    /** The range (min, max, step) of a product's number data point, or null. */
    public int[] valueRange(String productId, String dpId) {
        JSONObject product = seed.getJSONObject("valueRanges").getJSONObject(productId);
        JSONArray r = product == null ? null : product.getJSONArray(dpId);
        return r == null ? null : new int[]{r.getIntValue(0), r.getIntValue(1), r.getIntValue(2)};
    }

    /** A new device of a catalogue type (its product, ui and data points), or null for an unknown type. */
    DeviceBean newDevice(int typeId) {
        JSONArray types = seed.getJSONArray("deviceTypes");
        for (int i = 0; i < types.size(); i++) {
            JSONObject type = types.getJSONObject(i);
            if (type.getIntValue("id") == typeId) {
                return JSON.parseObject(type.getString("device"), DeviceBean.class);
            }
        }
        return null;
    }

    /** Renames a device of the home. */
    void rename(String devId, String name) throws CloudHome.ApiException {
        device(devId).setName(name);
        home.postLater(new DeviceListChangeEventModel());
    }

    private DeviceBean device(String devId) throws CloudHome.ApiException {
        DeviceBean dev = home.getDev(devId);
        if (dev == null) {
            throw new CloudHome.ApiException("DEVICE_NOT_FOUND", "The device was removed");
        }
        return dev;
    }

    private void group(Object groupId) throws CloudHome.ApiException {
        if (home.getGroupBean(((Number) groupId).longValue()) == null) {
            throw new CloudHome.ApiException("GROUP_NOT_FOUND", "The group was dismissed");
        }
    }

    private Stored timer(String id) throws CloudHome.ApiException {
        Stored t = timers.get(id);
        if (t == null) {
            throw new CloudHome.ApiException("TIMER_NOT_FOUND", "The timer was deleted");
        }
        return t;
    }

    private static JSONArray single(Map<String, Object> d) {
        JSONObject step = new JSONObject();
        step.put("dps", JSON.parseObject((String) d.get("value")));
        step.put("time", d.get("time"));
        JSONArray a = new JSONArray();
        a.add(step);
        return a;
    }

    private static void check(String loops, JSONArray instruct) throws CloudHome.ApiException {
        if (loops == null || !loops.matches("[01]{7}") || instruct == null || instruct.isEmpty()) {
            throw new CloudHome.ApiException("PARAM_ILLEGAL", "A timer needs seven day flags and a time");
        }
    }

    private Stored add(String owner, String loops, JSONArray instruct) throws CloudHome.ApiException {
        check(loops, instruct);
        Stored t = new Stored();
        t.id = String.valueOf(nextTimerId++);
        t.owner = owner;
        t.loops = loops;
        t.instruct = instruct;
        timers.put(t.id, t);
        return t;
    }

    private static void update(Stored t, String loops, JSONArray instruct) throws CloudHome.ApiException {
        check(loops, instruct);
        t.loops = loops;
        t.instruct = instruct;
        t.status = 1;
    }

    private List<Stored> owned(String owner) {
        List<Stored> list = new ArrayList<>();
        for (Stored t : timers.values()) {
            if (t.owner.equals(owner)) {
                list.add(t);
            }
        }
        return list;
    }

    private DpTimerListBean listBean(String owner) {
        DpTimerListBean bean = new DpTimerListBean();
        for (Stored t : owned(owner)) {
            DpTimerListBean.Group g = new DpTimerListBean.Group();
            g.id = t.id;
            g.loops = t.loops;
            g.status = t.status;
            g.instruct = t.instruct.toJSONString();
            bean.getGroups().add(g);
        }
        return bean;
    }
}
