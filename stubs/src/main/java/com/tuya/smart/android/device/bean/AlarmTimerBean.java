package com.tuya.smart.android.device.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * Stand-in for the cloud SDK's timer row: time "HH:mm", loops (seven '0'/'1' day flags, Sunday
 * first), value (the data points it sets, JSON), status (1 on, 0 off), id (the server's id of a
 * device timer) and groupId (the id of a task or group timer).
 */
public class AlarmTimerBean implements Parcelable, Serializable {
    private String id;
    private String loops;
    private String value;
    private String time;
    private int status = 1;
    private String groupId;

    public AlarmTimerBean() {
    }

    public String getId() { return id; }
    public void setId(String v) { id = v; }
    public String getLoops() { return loops; }
    public void setLoops(String v) { loops = v; }
    public String getValue() { return value; }
    public void setValue(String v) { value = v; }
    public String getTime() { return time; }
    public void setTime(String v) { time = v; }
    public int getStatus() { return status; }
    public void setStatus(int v) { status = v; }
    public String getGroupId() { return groupId; }
    public void setGroupId(String v) { groupId = v; }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel p, int flags) {
        p.writeString(id);
        p.writeString(loops);
        p.writeString(value);
        p.writeString(time);
        p.writeInt(status);
        p.writeString(groupId);
    }

    public static final Creator<AlarmTimerBean> CREATOR = new Creator<AlarmTimerBean>() {
        @Override
        public AlarmTimerBean createFromParcel(Parcel p) {
            AlarmTimerBean b = new AlarmTimerBean();
            b.id = p.readString();
            b.loops = p.readString();
            b.value = p.readString();
            b.time = p.readString();
            b.status = p.readInt();
            b.groupId = p.readString();
            return b;
        }

        @Override
        public AlarmTimerBean[] newArray(int size) {
            return new AlarmTimerBean[size];
        }
    };
}
