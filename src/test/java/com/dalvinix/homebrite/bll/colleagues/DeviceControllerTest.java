package com.dalvinix.homebrite.bll.colleagues;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.dalvinix.homebrite.bll.app.CommandQueueService;
import com.dalvinix.homebrite.bll.colleagues.MeshCommands.ReceivedDataHolder;
import com.dalvinix.homebrite.sim.SimulatedBulb;
import com.dalvinix.homebrite.sim.SimulatedMesh;
import com.squareup.otto.Subscribe;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import unnamed.BulbFoundEvent;
import unnamed.CryptoUtils;
import unnamed.EventBus;
import unnamed.MeshControllerEvent;
import unnamed.MeshMessageHandler;

/**
 * The bulb jobs as the screens run them, through DeviceController and CommandQueueService, against
 * three simulated bulbs behind a simulated bridge. The jobs build on each other (connect,
 * discover, associate, then control), so they share one mesh and run in name order.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DeviceControllerTest {
    private static SimulatedMesh mesh;
    private static final List<Integer> statuses = new CopyOnWriteArrayList<>();
    private static final List<UUID> found = new CopyOnWriteArrayList<>();
    private static DeviceController dc;

    @Subscribe
    public void on(MeshControllerEvent event) {
        statuses.add(event.status);
    }

    @Subscribe
    public void on(BulbFoundEvent event) {
        if (!found.contains(event.uuid)) {
            found.add(event.uuid);
        }
    }

    @Before
    public void setUp() {
        if (mesh == null) {
            Application app = RuntimeEnvironment.getApplication();
            mesh = SimulatedMesh.install(app, 3);
            EventBus.getBus().register(this);
            dc = DeviceController.getInstance();
        }
    }

    /** The bulb associated n-th (id 0x8000 + n). */
    private static SimulatedBulb bulb(int n) {
        for (SimulatedBulb bulb : mesh.bulbs) {
            if (bulb.deviceId == 0x8000 + n) return bulb;
        }
        throw new AssertionError("no bulb " + n);
    }

    /** Runs the main looper along with real time until the condition holds. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void a_findsBridgeAndConnectsWithPin() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DeviceController.setConnectToFirst(true);
        dc.startDefaultScan(results -> dc.connect(app, new MeshMessageHandler(),
                BluetoothController.getInstance().getAdapter().getRemoteDevice(results.get(0).address)));
        await(() -> statuses.contains(51));
        dc.setNetworkKey("4321");
        assertTrue(statuses.contains(60));
        assertArrayEquals(CryptoUtils.deriveKey("4321", "\0MCP"), CryptoUtils.getKey("NETKEY"));
    }

    @Test
    public void b_reportsUnassociatedBulbs() throws Exception {
        dc.setDiscoveryFilterEnabled(true);
        await(() -> found.size() == 3);
        dc.setDiscoveryFilterEnabled(false);
    }

    @Test
    public void c_associatesEachBulbWithIdsFrom8001() throws Exception {
        int[] next = {0x8001};
        dc.setDeviceIdAssignmentListener(uuid -> next[0]++);
        for (UUID uuid : found) {
            int before = count(102);
            dc.associateDevice(uuid);
            await(() -> count(102) > before);
        }
        for (int n = 1; n <= 3; n++) {
            assertArrayEquals(CryptoUtils.getKey("NETKEY"), bulb(n).networkKey);
            System.out.println("Associated " + bulb(n));
        }
    }

    private static int count(int status) {
        int n = 0;
        for (int s : statuses) n += s == status ? 1 : 0;
        return n;
    }

    @Test
    public void d_powersAndDimsOneBulbAndAll() throws Exception {
        dc.buildBrightnessPacket(0, 100);
        await(() -> bulb(1).isOn() && bulb(2).isOn() && bulb(3).isOn() && bulb(3).brightness() == 100);
        dc.buildPowerCommand(0x8001, false, 0);
        await(() -> !bulb(1).isOn() && bulb(2).isOn());
        dc.buildBrightnessPacket(0x8002, 40);
        // The wheel's 40% goes out as level 41 (MeshCommands.encodeLevelWithValue).
        await(() -> bulb(2).isOn() && bulb(2).brightness() == 41 && bulb(3).brightness() == 100);
        System.out.println("Dimmed the second bulb to 40%: " + bulb(2));
    }

    @Test
    public void e_runsOnToOffAndOffToOnTimers() throws Exception {
        dc.startOnToOffTimer(0x8003, 1);
        dc.startOffToOnTimer(0x8001, 1);
        await(() -> !bulb(3).isOn() && bulb(1).isOn() && bulb(1).brightness() == 100);
    }

    @Test
    public void f_syncsTheBulbsClocks() throws Exception {
        dc.sendTimeSync();
        await(() -> bulb(1).clock != null && bulb(3).clock != null);
        assertEquals(Calendar.getInstance().get(Calendar.YEAR) - 2010, bulb(2).clock[2]);
    }

    @Test
    public void g_renamesABulbOverTheMesh() throws Exception {
        List<byte[]> acks = new CopyOnWriteArrayList<>();
        dc.sendNamedColorCommand(0x8002, "Porch", 100, (byte) 255, (byte) 255, (byte) 255, new Listener(acks));
        await(() -> "Porch".equals(bulb(2).name()) && !acks.isEmpty());
        assertArrayEquals(new byte[]{0, 48, 1}, acks.get(0));
        assertEquals(null, bulb(1).name());
    }

    @Test
    public void h_fetchesBulbInfo() throws Exception {
        List<byte[]> acks = new CopyOnWriteArrayList<>();
        dc.getQueueService().setListener(new Listener(acks));
        dc.sendCommand(0x8003, MeshCommands.buildDefaultInfoRequest(), true);
        await(() -> !acks.isEmpty());
        byte[] info = acks.get(0);
        assertTrue(MeshCommands.isFullInfoPacket(info));
        // [0, 3, firmware, hardware, temperature], each two bytes low first
        SimulatedBulb third = bulb(3);
        assertArrayEquals(new int[]{third.firmware, third.hardware, third.temperature},
                new int[]{info[2] & 0xFF | info[3] << 8, info[4] & 0xFF | info[5] << 8, info[6] & 0xFF | info[7] << 8});
    }

    @Test
    public void i_commandToUnknownIdTimesOutAsFailed() throws Exception {
        List<String> failed = new ArrayList<>();
        CommandQueueService.ResultTracker tracker = new CommandQueueService.ResultTracker(0x8009) {
            { retriesLeft = 0; }
            @Override protected void onTransferComplete() { }
            @Override protected boolean isSaveSuccessful(byte[] ackData) { return true; }
            @Override protected void logTimeout() { failed.add("timeout"); }
        };
        dc.getQueueService().setListener(tracker);
        dc.sendCommand(0x8009, MeshCommands.buildDefaultInfoRequest(), true);
        await(() -> !failed.isEmpty());
    }

    @Test
    public void j_resetsOneBulb() throws Exception {
        SimulatedBulb third = bulb(3);
        dc.sendOnCommand(0x8003);
        await(() -> third.networkKey == null && third.deviceId == 0);
        assertArrayEquals(CryptoUtils.getKey("NETKEY"), bulb(2).networkKey);
    }

    @Test
    public void k_clearsTheMesh() throws Exception {
        boolean[] done = {false};
        dc.resetMeshWithCallback(event -> done[0] = true);
        await(() -> done[0] && mesh.bulbs.stream().allMatch(bulb -> bulb.networkKey == null));
    }

    /** Keeps the acks the queue hands on. */
    private static class Listener implements CommandQueueService.OnCommandQueueTransferListener {
        private final List<byte[]> acks;
        Listener(List<byte[]> acks) { this.acks = acks; }
        @Override public void onDataAck(int targetId, byte[] data) { acks.add(data); }
        @Override public void onTransferTimeout() { }
        @Override public void onMeshMessage(int type, byte[] data, int id, ReceivedDataHolder holder) { }
    }
}
