/*
 * Exercises the database jobs behind the bulb, tag, schedule, location and config models. A first
 * start copies the database from the shipped asset, and a later start reopens the same file. Each
 * test begins as a fresh process: singletons are cleared and the application's onCreate runs
 * again. AsyncTasks run inline, but their listener results arrive only when the main looper idles.
 * Queries therefore go through list and all, which capture the listener's result and idle the
 * looper before returning it, so tests read results in line.
 */
package com.dalvinix.homebrite.dal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dalvinix.homebrite.bll.helpers.DB;
import com.dalvinix.homebrite.dal.models.Actions;
import com.dalvinix.homebrite.dal.models.Config;
import com.dalvinix.homebrite.dal.models.LightBulbs;
import com.dalvinix.homebrite.dal.models.Locations;
import com.dalvinix.homebrite.dal.models.Schedules;
import com.dalvinix.homebrite.dal.models.TagStates;
import com.dalvinix.homebrite.dal.models.Tags;
import com.dalvinix.homebrite.dal.models.base.DataObjectBase;
import com.dalvinix.homebrite.dal.models.base.DataObjectBase.OnDataObjectResultListener;
import com.dalvinix.homebrite.dal.models.base.TargetBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import unnamed.AppManager;

/** The data jobs of the mesh half, through the models, on the database a first start copies from the shipped asset. */
@RunWith(RobolectricTestRunner.class)
public class DataJobsTest {
    /**
     * These differ only in their last character, so their MACs (the last 12 characters) differ and
     * each gets its own id.
     */
    static final String UUID_A = "00000000-0000-1000-8000-a0b1c2d3e4f5";
    static final String UUID_B = "00000000-0000-1000-8000-a0b1c2d3e4f6";

    /**
     * The database AppManager holds after the latest start; it is replaced on each restart.
     */
    DB db;

    @Before
    public void firstStart() throws Exception {
        // AsyncTasks run at once; their results arrive when the main looper idles
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        start();
    }

    void start() throws Exception {
        // The app's singletons outlive a Robolectric test: clear them as a new process would have them
        com.dalvinix.homebrite.uil.ScreensTest.newProcess();
        RuntimeEnvironment.getApplication().onCreate();
        db = AppManager.getDatabase();
        // Delivers any results the startup queued on the main looper.
        idle();
    }

    @Test
    public void firstStartCopiesTheShippedTablesAndSeedRows() throws Exception {
        assertEquals(RuntimeEnvironment.getApplication(), AppManager.getAppContext());
        assertTrue(db.isOpened());
        assertTrue(RuntimeEnvironment.getApplication().getDatabasePath("homebrite.sqlite").exists());
        ArrayList<String> names = db.queryFirstColumn("SELECT name FROM sqlite_master WHERE type IN ('table','view') ORDER BY name");
        assertTrue(names.toString(), names.containsAll(Arrays.asList("config", "devices", "groups", "group_states", "locations",
                "schedules", "schedule_devices", "actions", "vw_bulbs", "vw_tags", "vw_bulb_tags", "vw_tag_states", "vw_tag_scenes",
                "vw_available_tag_indexes", "vw_available_schedule_indexes", "vw_schedule_booked_targets", "vw_schedule_actions")));
        // Row 0 of groups is the seeded All tag, which is why an empty database already lists
        // [All].
        assertEquals("All", db.queryScalar("SELECT group_name FROM groups WHERE _id = 0"));
        assertEquals("1", db.queryScalar("PRAGMA foreign_keys"));
        assertEquals("[All]", names(all(new Tags())));
        // no bulbs yet: the schedule's target list is empty
        assertEquals(0, TargetBase.getScheduleTargets().size());

        // a later start opens the same file: the saved rows stay
        saveBulb(UUID_A);
        // Closing first makes start reopen the file rather than reuse the open handle.
        AppManager.closeDatabase();
        start();
        assertTrue(LightBulbs.hasBulbs());
    }

    @Test
    public void bulbsAreSavedListedRenamedReIconedAndDeleted() {
        int a = saveBulb(UUID_A), b = saveBulb(UUID_B);
        // New MACs get ids in order from 0x8001.
        assertEquals(0x8001, a);
        assertEquals(0x8002, b);
        // the MAC (last 12 characters of the uuid) keys the id and the stored name
        StringBuilder name = new StringBuilder();
        // A different uuid ending in UUID_A's last 12 characters gets a's id back, and the builder
        // is filled with a's stored name, spacing included.
        assertEquals(a, LightBulbs.fetchNextOrMatchingDeviceId("11111111-2222-3333-4444-a0b1c2d3e4f5", name));
        assertEquals("Light Bulb    1", name.toString());

        ArrayList<LightBulbs> bulbs = list(LightBulbs::fetchAllBulbs);
        assertEquals("[Light Bulb    1, Light Bulb    2]", names(bulbs));
        LightBulbs bulb = bulbs.get(1);
        // The MAC is those 12 characters split into colon-separated pairs.
        assertEquals("A0:B1:C2:D3:E4:F6", bulb.getMacAddress());
        assertTrue(bulb.rename("Power")); // a name equal to a column stays a name
        assertTrue(bulb.updateIcon("/icons/porch.png"));
        // Major 1 and minor 5 read back as "1.05".
        bulb.setFirmware(1, 5);
        assertTrue(bulb.update());
        LightBulbs stored = LightBulbs.getBulbById(b);
        assertEquals("Power", stored.getName());
        assertEquals("/icons/porch.png", stored.getIcon());
        assertEquals("1.05", stored.getFirmwareVersion());
        assertEquals("Power", LightBulbs.getBulbNameById(b));

        assertTrue(bulb.delete());
        assertNull(LightBulbs.getBulbById(b));
        // Deleting b leaves a, so bulbs remain until clearBulbs removes them.
        assertTrue(LightBulbs.hasBulbs());
        assertTrue(LightBulbs.clearBulbs());
        assertFalse(LightBulbs.hasBulbs());
    }

    @Test
    public void tagsAreCreatedAssignedStatedAndRemoved() {
        LightBulbs a = LightBulbs.getBulbById(saveBulb(UUID_A)), b = LightBulbs.getBulbById(saveBulb(UUID_B));
        Tags kitchen = new Tags("Kitchen");
        assertTrue(kitchen.saveTag());
        // Names are unique regardless of case.
        assertFalse("a name is taken once", new Tags("kitchen").saveTag());
        Tags porch = new Tags("Porch");
        assertTrue(porch.saveTag());
        assertEquals("Kitchen", db.queryScalar("SELECT group_name FROM groups WHERE _id = " + kitchen.getId()));

        // assign as MainActivityController does: a free slot per bulb, then replaceTags
        assertEquals(0, TagStates.getNextTagIndex(a.getId()));
        // Each bulb has its own index space: a's first free index is 0, then 1 once Kitchen holds
        // 0.
        kitchen.setTagindex(TagStates.getNextTagIndex(a.getId()));
        assertTrue(a.replaceTags(new ArrayList<TargetBase>(Arrays.asList(kitchen))));
        porch.setTagindex(TagStates.getNextTagIndex(a.getId()));
        assertEquals(1, porch.getTagIndex());
        assertTrue(a.replaceTags(new ArrayList<TargetBase>(Arrays.asList(kitchen, porch))));
        // The same tag object is re-indexed for b, whose first free index is again 0.
        kitchen.setTagindex(TagStates.getNextTagIndex(b.getId()));
        assertTrue(b.replaceTags(new ArrayList<TargetBase>(Arrays.asList(kitchen))));
        // a now holds indexes 0 and 1, so its next free one is 2.
        assertEquals(2, TagStates.getNextTagIndex(a.getId()));
        assertEquals("[Kitchen, Porch]", names(list(a::getTags)));
        assertEquals(2, list(kitchen::getBulbs).size());
        assertEquals("[All, Kitchen, Porch]", names(Tags.getAllAssignedTags()));

        // per-bulb tag states; differing states make the tag a scene
        assertFalse(kitchen.updateIsScene());
        // 0x80 | 40 is 168. Only a's state gets it, so a's and b's Kitchen states now differ.
        kitchen.setLevel(0x80 | 40);
        assertTrue(LightBulbs.updateTagState(a.getId(), kitchen));
        assertEquals(kitchen.getLevel(), a.getTagState(kitchen.getId()).getLevel());
        assertTrue(kitchen.updateIsScene());
        // One state row for each bulb that carries Kitchen.
        assertEquals(2, kitchen.getTagStates().size());

        // renamed as MainActivityController.renameTag does; a name equal to a column stays a name
        kitchen.setName("Level");
        assertTrue(kitchen.update());
        assertEquals("[Level, Porch]", names(list(a::getTags)));

        // Removing Porch frees index 1, which becomes a's next free index.
        assertTrue(a.removeTags(new ArrayList<>(Arrays.asList(porch))));
        assertEquals(1, TagStates.getNextTagIndex(a.getId()));
        // Deleting the tag drops it from a's tags and from the tag list, leaving All and Porch.
        assertTrue(kitchen.delete());
        assertEquals(0, list(a::getTags).size());
        assertEquals("[All, Porch]", names(all(new Tags())));
    }

    @Test
    public void schedulesAreSavedInOneTransactionListedRenamedAndRemoved() {
        LightBulbs a = LightBulbs.getBulbById(saveBulb(UUID_A)), b = LightBulbs.getBulbById(saveBulb(UUID_B));
        Tags porch = new Tags("Porch");
        porch.saveTag();
        a.replaceTags(new ArrayList<TargetBase>(Arrays.asList(porch)));
        b.replaceTags(new ArrayList<TargetBase>(Arrays.asList(porch)));

        Schedules none = new Schedules();
        // A schedule without actions is refused and leaves the table empty.
        assertFalse("no actions: nothing is kept", none.save(porch));
        assertEquals("0", db.queryScalar("SELECT COUNT(*) FROM schedules"));

        Schedules evening = schedule("Porch evening");
        evening.setActions(new ArrayList<>(Arrays.asList(
                new Actions(-1, 0, "on", "FFFFFF", 18 * 60, 0, Actions.DEFAULT_FLAGS, 100),
                new Actions(-1, 0, "off", "FFFFFF", 23 * 60, 0, Actions.FLAG_ENABLE, 0))));
        assertTrue(evening.save(porch));
        Schedules morning = schedule("Light Bulb    1 morning");
        assertTrue(morning.save(a));
        // one slot (0..5) per bulb and schedule
        assertEquals("{32769=0, 32770=0}", Schedules.getScheduleIndicies(evening.getId()).toString());
        assertEquals(1, Schedules.getScheduleIndex(a.getId(), morning.getId()));

        ArrayList<Schedules> all = all(new Schedules());
        assertEquals(2, all.size());
        Schedules stored = all.get(0);
        // Target and actions are read only after populateData.
        stored.populateData();
        assertEquals("Porch", stored.getTarget().getName());
        assertEquals(2, stored.getActions().size());
        assertEquals(18 * 60, stored.getActions().get(0).getStartTime());
        assertEquals(0, all.get(1).getActions().size() % 2);

        // The target name inside the schedule name is replaced: "Porch evening" becomes "Deck
        // evening".
        assertTrue(Schedules.renameSchedulesForTarget("Porch", "Deck"));
        assertEquals("Deck evening", all(new Schedules()).get(0).getName());

        assertTrue(Schedules.removeScheduleForTarget(porch));
        // Only the evening schedule and its two actions go; the morning schedule's two actions
        // stay.
        assertEquals("1", db.queryScalar("SELECT COUNT(*) FROM schedules"));
        assertEquals("2", db.queryScalar("SELECT COUNT(*) FROM actions"));
        assertTrue(Schedules.getScheduleIndicies(evening.getId()).isEmpty());
    }

    @Test
    public void locationsAndNetworkConfigAreSaved() {
        assertTrue(new Locations("Upstairs").saveLocation());
        // Location names are also unique regardless of case.
        assertFalse(new Locations("upstairs").saveLocation());
        ArrayList<Locations> locations = all(new Locations());
        assertEquals(1, locations.size());
        assertEquals("Upstairs", locations.get(0).getName());

        // There is no config until a network key is saved; after two updates, the last key saved
        // is the one loaded.
        assertNull(Config.loadDefaultConfig());
        Config.updateConfig("1234");
        Config.updateConfig("9876");
        assertEquals("9876", Config.loadDefaultConfig().getNetworkKey());
        Config.clearConfig();
        assertNull(Config.loadDefaultConfig());
    }

    /**
     * Adds a bulb the way the app does: take the next or matching id and its default name, then
     * replace by id.
     */
    static int saveBulb(String uuid) {
        StringBuilder name = new StringBuilder();
        int id = LightBulbs.fetchNextOrMatchingDeviceId(uuid, name);
        assertTrue(new LightBulbs(id, uuid, name.toString()).replace());
        return id;
    }

    /**
     * Two actions with start times 7 * 60 and 8 * 60, so that save accepts the schedule.
     */
    static Schedules schedule(String name) {
        Schedules s = new Schedules();
        s.setName(name);
        s.setActions(new ArrayList<>(Arrays.asList(
                new Actions(-1, 0, "on", "FFFFFF", 7 * 60, 0, Actions.DEFAULT_FLAGS, 100),
                new Actions(-1, 0, "off", "FFFFFF", 8 * 60, 0, Actions.FLAG_ENABLE, 0))));
        return s;
    }

    /**
     * Selects every stored row of the model's type through its asynchronous select.
     */
    static <E extends DataObjectBase> ArrayList<E> all(E model) {
        return list(l -> DataObjectBase.selectDataObjects(model, l));
    }

    /**
     * The listener only stores the list. Idle delivers it, and null comes back if no result had
     * arrived by then.
     */
    static <E extends DataObjectBase> ArrayList<E> list(Consumer<OnDataObjectResultListener<ArrayList<E>>> call) {
        AtomicReference<ArrayList<E>> result = new AtomicReference<>();
        call.accept(result::set);
        idle();
        return result.get();
    }

    /**
     * Tags and bulbs give their names; other models fall back to toString.
     */
    static String names(ArrayList<? extends DataObjectBase> objects) {
        ArrayList<String> names = new ArrayList<>();
        for (DataObjectBase o : objects) names.add(o instanceof TargetBase ? ((TargetBase) o).getName() : o.toString());
        return names.toString();
    }

    /**
     * Runs every message due on the main looper, which is where the AsyncTask results arrive.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

}
