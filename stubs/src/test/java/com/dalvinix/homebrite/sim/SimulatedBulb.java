package com.dalvinix.homebrite.sim;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.UUID;

import unnamed.MeshBulb;

/**
 * Stand-in for one mesh bulb (test code): the device side of the mesh protocols (MeshBulb) plus
 * what the bulb itself does: a factory reset (A5 5A FF FF) makes it forget its id, network key,
 * tags and schedules and report its UUID again; a timer sets its level when its time comes on
 * the bulb's clock (seconds from 2010-01-01 local time, set by the clock command); its name is the
 * name in the data saved as tag 255; the status request (4), which the app sends to start a firmware
 * update, makes it leave the mesh for its OTA side (SimulatedOtaTarget) until that restarts it; an
 * unplugged bulb hears nothing and so acknowledges nothing.
 */
public class SimulatedBulb extends MeshBulb {
    private static final byte[] RESET = {(byte) 0xA5, 0x5A, (byte) 0xFF, (byte) 0xFF};
    /** Seconds the bulb's clock is ahead of this machine's local time. */
    private long clockOffset;
    public SimulatedOtaTarget ota;
    public volatile boolean unplugged;

    SimulatedBulb(int index, Outlet outlet) {
        super(new UUID(0x486f6d6542726974L, index + 1), outlet);
    }

    @Override
    protected void apply(byte[] d) {
        if (Arrays.equals(d, RESET)) {
            deviceId = 0;
            networkKey = null;
            level = 0;
            timerMode = 0;
            tags.clear();
            schedules.clear();
            return;
        }
        super.apply(d);
        if (d[0] == 4 && ota != null) {
            ota.start();
        }
        if (d[0] == 8 && d.length >= 9) {
            Calendar set = Calendar.getInstance();
            set.clear();
            set.set(2010 + d[2], d[3] - 1, d[4], d[5], d[6], d[7]);
            clockOffset = toSeconds(set.getTimeInMillis()) - toSeconds(System.currentTimeMillis());
        }
    }

    @Override
    public synchronized void receive(byte[] frame) {
        if ((ota == null || !ota.inOta) && !unplugged) {
            super.receive(frame);
        }
    }

    /** Seconds from 2010-01-01 00:00 local time on the bulb's clock. */
    private long now() {
        return toSeconds(System.currentTimeMillis()) + clockOffset;
    }

    private static long toSeconds(long millis) {
        return (millis + TimeZone.getDefault().getOffset(millis)) / 1000 - 1262304000L;
    }

    /** Fires the timer once its time has come. */
    synchronized void tick() {
        if (timerMode != 0 && now() >= timerTime) {
            level = timerLevel;
            timerMode = 0;
        }
    }

    public boolean isOn() {
        return (level & 0x80) != 0;
    }

    /** The level bits, without the on flag. */
    public int brightness() {
        return level & 0x7F;
    }

    public String name() {
        byte[] tag = tags.get(255);
        if (tag == null) {
            return null;
        }
        int end = 0;
        while (end < 32 && tag[end] != 0) {
            end++;
        }
        return new String(tag, 0, end, StandardCharsets.US_ASCII);
    }

    @Override
    public String toString() {
        return String.format("bulb %04X: %s, level %d, colour %02X%02X%02X%s", deviceId, isOn() ? "on" : "off",
                brightness(), red, green, blue, name() == null ? "" : ", name " + name());
    }
}
