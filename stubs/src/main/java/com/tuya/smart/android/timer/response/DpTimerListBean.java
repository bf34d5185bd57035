package com.tuya.smart.android.timer.response;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the cloud's reply to a timer list: the stored timers, each with its loops, status
 * and instruct (a JSON list of {"dps":{..},"time":"HH:mm"}).
 */
public class DpTimerListBean {
    public static class Group {
        public String id;
        public String loops;
        public String instruct;
        public int status;
    }

    private List<Group> groups = new ArrayList<>();

    public List<Group> getGroups() { return groups; }
    public void setGroups(List<Group> v) { groups = v; }
}
