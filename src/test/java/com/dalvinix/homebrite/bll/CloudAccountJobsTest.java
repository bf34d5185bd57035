package com.dalvinix.homebrite.bll;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.dalvinix.homebrite.bll.colleagues.MTOneApiController;
import com.dalvinix.homebrite.bll.helpers.FILES;
import com.dalvinix.homebrite.bll.helpers.REST;
import com.dalvinix.homebrite.sim.MTOneServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import unnamed.AppManager;
import unnamed.Preferences;

/** The cloud account jobs through MTOneApiController as the screens call it, against the account server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CloudAccountJobsTest {
    Application app;
    MTOneServer server;
    String email = "ann" + System.nanoTime() + "@example.com";

    @Before
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppManager.getInstance(app).init(app);
        server = MTOneServer.start(app);
    }

    @Test
    public void registerLogOutAndLogInAgain() {
        assertNotNull(await(r -> MTOneApiController.createAccount(email, "pw1", "pw1", r::set)));
        assertTrue(MTOneApiController.isOnline());
        MTOneApiController.logout();
        assertFalse(MTOneApiController.isOnline());
        REST.getInstance(app).stopQueue(); // as a closing ScanActivity does: later requests still run
        assertNull("wrong password refused", login(email, "pw2"));
        assertFalse(MTOneApiController.isOnline());
        assertNotNull(login(email, "pw1"));
        assertTrue(MTOneApiController.isOnline());
    }

    @Test
    public void resetThePasswordThenUpdateEmailAndPassword() {
        await(r -> MTOneApiController.createAccount(email, "pw1", "pw1", r::set));
        Object[] reset = await(r -> MTOneApiController.resetPassword("nobody@example.com", (ok, msg) -> r.set(new Object[]{ok, msg})));
        assertEquals(false, reset[0]);
        assertEquals("No account with this email", reset[1]);
        reset = await(r -> MTOneApiController.resetPassword(email, (ok, msg) -> r.set(new Object[]{ok, msg})));
        assertEquals(true, reset[0]);
        String mailed = server.mail.get(email).replaceAll(".*: ", "");
        assertNull(login(email, "pw1"));
        assertNotNull(login(email, mailed));

        String newEmail = "bob" + email;
        Object[] update = await(r -> MTOneApiController.updateAccount(newEmail, "pw3", "pw3", (ok, msg) -> r.set(new Object[]{ok, msg})));
        assertEquals(true, update[0]);
        // as MyAccountFragment does: drop the token, log in with the stored credentials
        MTOneApiController.clearApiToken();
        assertNotNull(login(Preferences.getString("mtoneUsername", null), Preferences.getString("mtonePassword", null)));
        assertEquals(newEmail, Preferences.getString("mtoneUsername", null));
        assertNull(login(email, "pw3"));
    }

    @Test
    public void saveAndRestoreTheConfiguration() throws Exception {
        await(r -> MTOneApiController.createAccount(email, "pw1", "pw1", r::set));
        Object[] none = await(r -> MTOneApiController.downloadConfig(app, (f, status) -> r.set(new Object[]{f, status})));
        assertNull(none[0]);
        assertEquals("nothing stored: expired", 404, none[1]);

        File backup = new File(app.getCacheDir(), "backup.sqlite");
        Files.write(backup.toPath(), new byte[]{'S', 'Q', 'L', 0, 1, 2, (byte) 0xFF, '\r', '\n', '-', '-'});
        assertEquals(true, await(r -> MTOneApiController.uploadConfig(app, backup, r::set)));
        Object[] got = await(r -> MTOneApiController.downloadConfig(app, (f, status) -> r.set(new Object[]{f, status})));
        assertEquals(200, got[1]);
        assertArrayEquals(Files.readAllBytes(backup.toPath()), Files.readAllBytes(((File) got[0]).toPath()));
    }

    @Test
    public void fetchTheFirmwareList() throws Exception {
        await(r -> MTOneApiController.createAccount(email, "pw1", "pw1", r::set));
        JSONObject list = await(r -> MTOneApiController.fetchFirmwareUpdate(r::set));
        JSONObject update = list.getJSONObject("response").getJSONArray("data").getJSONObject(0).getJSONArray("updates").getJSONObject(0);
        assertEquals("feit_ota_update", update.getString("type"));
        assertEquals(0x0001, (int) Integer.decode(update.getString("target_hardware")));
        String uri = update.getString("uri");
        ArrayList<File> files = await(r -> FILES.downloadFiles(new String[]{uri}, app, new FILES.OnFileDownloadedListener() {
            @Override public void onFilesDownloaded(ArrayList<File> loaded) { r.set(loaded); }
            @Override public void onFileDownloadProgressUpdate(int progress) { }
        }));
        assertEquals(1, files.size());
        assertTrue(files.get(0).length() > 0);
    }

    String login(String email, String password) {
        Object[] token = await(r -> MTOneApiController.login(email, password, t -> r.set(new Object[]{t})));
        return (String) token[0];
    }

    /** Starts the call and idles the main looper, where the answers arrive, until it answers. */
    static <T> T await(java.util.function.Consumer<AtomicReference<T>> call) {
        AtomicReference<T> answer = new AtomicReference<>();
        call.accept(answer);
        for (int i = 0; i < 1000 && answer.get() == null; i++) {
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull("no answer", answer.get());
        return answer.get();
    }
}
