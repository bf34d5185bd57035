package com.dalvinix.homebrite.bll.colleagues;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.dalvinix.homebrite.sim.SimulatedBulb;
import com.dalvinix.homebrite.sim.SimulatedMesh;
import com.squareup.otto.Subscribe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import unnamed.CryptoUtils;
import unnamed.EventBus;
import unnamed.MeshControllerEvent;
import unnamed.MeshMessageHandler;

/**
 * The time sync the main screen sends on each start, against a simulated bulb behind a simulated
 * bridge: the screens send it, but no screen test looks at the clock it sets on the bulbs.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceControllerTest {
    private final List<Integer> statuses = new CopyOnWriteArrayList<>();

    @Subscribe
    public void on(MeshControllerEvent event) {
        statuses.add(event.status);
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
    public void syncsTheBulbsClocks() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SimulatedBulb bulb = SimulatedMesh.install(app, 1).bulbs.get(0);
        EventBus.getBus().register(this);
        DeviceController dc = DeviceController.getInstance();
        dc.connect(app, new MeshMessageHandler(),
                BluetoothController.getInstance().getAdapter().getRemoteDevice(SimulatedMesh.BRIDGE_ADDRESS));
        await(() -> statuses.contains(51));
        dc.setNetworkKey("4321");
        // the bulb as association leaves it (associating is ScreensTest's job)
        bulb.networkKey = CryptoUtils.getKey("NETKEY");
        bulb.deviceId = 0x8001;
        dc.sendTimeSync();
        await(() -> bulb.clock != null);
        // the year is counted from 2010
        assertEquals(Calendar.getInstance().get(Calendar.YEAR) - 2010, bulb.clock[2]);
    }
}
