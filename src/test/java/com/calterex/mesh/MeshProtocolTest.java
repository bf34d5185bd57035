/*
 * Drives the app's mesh stack end to end against simulated bulbs in one process. Commands leave
 * through Transport's bearer, which hands each frame to every listed bulb, and the bulbs answer
 * through Transport.receive into PacketRouter. The stack posts reports to an app handler, which
 * queues them. Each test waits on those reports by message code and steps the paused clock so that
 * timeouts fire.
 */
package com.calterex.mesh;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.ParcelUuid;

import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import unnamed.BbCodec;
import unnamed.CryptoUtils;
import unnamed.DeviceRegistry;
import unnamed.MeshBulb;
import unnamed.MeshTransport;
import unnamed.PacketRouter;
import unnamed.Transport;

/** The app's mesh stack (PacketRouter, BbCodec, DeviceRegistry, the state machines) against bulbs' device side. */
@RunWith(RobolectricTestRunner.class)
public class MeshProtocolTest {
	/**
	 * Copies of every message the app thread handled, read by await and by the last drop check.
	 */
	private final BlockingQueue<Message> posted = new LinkedBlockingQueue<Message>();
	/**
	 * Copy-on-write, so the bearer can iterate while the test thread adds bulbs.
	 */
	private final List<MeshBulb> bulbs = new CopyOnWriteArrayList<MeshBulb>();

	@Before
	public void setUp() {
		ShadowLog.stream = System.out;
		HandlerThread thread = new HandlerThread("app");
		thread.start();
		Handler app = new Handler(thread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Message.obtain takes a copy, because the looper recycles the original once
				// handleMessage returns.
				posted.add(Message.obtain(msg));
			}
		};
		((PacketWorker) BbCodec.getInstance()).attachHandler(app);
		((PacketWorker) DeviceRegistry.getInstance()).attachHandler(app);
		PacketRouter.getInstance().start();
		// Each outgoing frame reaches every bulb in the list; a bulb that was never added hears
		// nothing.
		Transport.getInstance().setBearer(frame -> bulbs.forEach(bulb -> bulb.receive(frame)));
	}

	private MeshBulb bulb(UUID uuid, int deviceId) {
		// The bulb's replies come back as received frames with an RSSI of -40.
		MeshBulb bulb = new MeshBulb(uuid, frame -> Transport.getInstance().receive(frame, -40));
		// A device id of 0 leaves the bulb unassociated; any other id presets that id and the
		// NETKEY key, as association would.
		if (deviceId != 0) {
			bulb.deviceId = deviceId;
			bulb.networkKey = CryptoUtils.getKey("NETKEY");
		}
		bulbs.add(bulb);
		return bulb;
	}

	/** Waits for a posted message; the workers' timeouts run on the paused clock, so it moves 1 s per idle 50 ms. */
	private Bundle await(int what) throws InterruptedException {
		// Only empty polls count: up to 100 of them, so at most 100 s of clock. Messages with
		// another code are dropped without counting.
		for (int idle = 0; idle < 100; ) {
			Message m = posted.poll(50, MILLISECONDS);
			if (m == null) {
				ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
				idle++;
			} else if (m.what == what) {
				return m.getData();
			}
		}
		throw new AssertionError("no message " + what);
	}

	/** Waits for the next frame sent, moving the paused clock as await does. */
	private static byte[] next(BlockingQueue<byte[]> sent) throws InterruptedException {
		for (int idle = 0; idle < 100; idle++) {
			byte[] frame = sent.poll(50, MILLISECONDS);
			if (frame != null) return frame;
			ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
		}
		throw new AssertionError("no frame sent");
	}

	@Test
	public void associatesBulbAndBothHoldItsIdAndTheNetworkKey() throws Exception {
		UUID uuid = UUID.randomUUID();
		MeshBulb bulb = bulb(uuid, 0);
		DeviceRegistry.getInstance().requestUuids();
		Bundle report = await(101);
		assertEquals(uuid, ((ParcelUuid) report.getParcelable("UUID")).getUuid());
		// Fixing the next id before associating lets the asserts expect 0x8003.
		BbCodec.getInstance().setNextDeviceId(0x8003);
		DeviceRegistry.getInstance().associateDevice(report.getInt("UUIDHASH31"), 0);
		assertEquals(0x8003, await(102).getInt("DEVICEID"));
		assertEquals(0x8003, bulb.deviceId);
		assertArrayEquals(CryptoUtils.getKey("NETKEY"), bulb.networkKey);
	}

	@Test
	public void associationWithWrongAuthCodeFailsAndGivesItsDeviceIdBack() throws Exception {
		MeshBulb bulb = bulb(UUID.randomUUID(), 0);
		// The bulb expects 0x1234 while associateDevice is given 0, so the first attempt fails
		// with code 103.
		bulb.authCode = 0x1234;
		BbCodec.getInstance().setNextDeviceId(0x8007);
		DeviceRegistry.getInstance().associateDevice(bulb.uuidHash, 0);
		assertEquals(bulb.uuidHash, await(103).getInt("UUIDHASH31"));
		assertNull(bulb.networkKey);
		bulb.authCode = 0;
		// With the codes matching, the retry gets 0x8007 again, so the failed attempt gave its id
		// back.
		DeviceRegistry.getInstance().associateDevice(bulb.uuidHash, 0);
		assertEquals(0x8007, await(102).getInt("DEVICEID"));
	}

	@Test
	public void lightCommandIsDecryptedAndAppliedByTheBulb() throws Exception {
		MeshBulb bulb = bulb(UUID.randomUUID(), 0x8011);
		MeshTransport.sendCommand(0, new byte[]{0x11, 0x11, (byte) 0x80, (byte) 0xB2, 10, 20, 30}, false);
		assertEquals(0, await(213).getInt("DEVICEID"));
		// The bulb may apply the command after 213 is posted, so this polls up to 100 × 20 ms for
		// the level.
		for (int k = 0; k < 100 && bulb.level != 0xB2; k++) Thread.sleep(20);
		assertEquals(0xB2, bulb.level);
		assertEquals(20, bulb.green);
	}

	/** Frames go out with TTL 0xff, or with the TTL set on the router (one more than the value given). */
	@Test
	public void sentFramesCarryTheRouterTtl() throws Exception {
		BlockingQueue<byte[]> sent = new LinkedBlockingQueue<byte[]>();
		// Captures frames instead of delivering them to bulbs, so the raw bytes can be checked.
		Transport.getInstance().setBearer(sent::add);
		MeshTransport.sendCommand(0, new byte[]{0x11, 0x11, (byte) 0x80, 1, 0, 0, 0}, false);
		byte[] frame = next(sent);
		assertEquals((byte) 0xff, frame[frame.length - 1]);
		PacketRouter.getInstance().setTtl(2);
		MeshTransport.sendCommand(0, new byte[]{0x11, 0x11, (byte) 0x80, 2, 0, 0, 0}, false);
		frame = next(sent);
		assertEquals(3, frame[frame.length - 1]);
	}

	@Test
	public void wrongMacRepeatedSequenceAndOtherNetworkKeyAreDropped() throws Exception {
		MeshBulb bulb = bulb(UUID.randomUUID(), 0x8021);
		// Never added to the list and given no sender: it only builds frames, under another
		// network's key.
		MeshBulb stranger = new MeshBulb(UUID.randomUUID(), null);
		stranger.deviceId = 0x8021;
		stranger.networkKey = CryptoUtils.deriveKey("OTHERNETWORK", "\0MCP");
		byte[] badMac = bulb.mcpFrame(101, 0x8000, new byte[]{115, 0, 3, 3});
		// Flips one bit of the second-to-last byte so that this frame fails its check.
		badMac[badMac.length - 2] ^= 1;
		// Sequence 100 is accepted once and its repeat is dropped. Sequence 101 is still new when
		// the last frame arrives, because the bad-MAC and foreign-key frames that carried it were
		// dropped.
		byte[][] frames = {bulb.mcpFrame(100, 0x8000, new byte[]{115, 0, 1, 1}),
				bulb.mcpFrame(100, 0x8000, new byte[]{115, 0, 2, 2}), badMac,
				stranger.mcpFrame(101, 0x8000, new byte[]{115, 0, 4, 4}),
				bulb.mcpFrame(101, 0x8000, new byte[]{115, 0, 5, 5})};
		for (byte[] frame : frames) Transport.getInstance().receive(frame, -40);
		// DATA is the payload without its first byte: {115, 0, 1, 1} arrives as {0, 1, 1}.
		assertArrayEquals(new byte[]{0, 1, 1}, await(215).getByteArray("DATA"));
		assertArrayEquals(new byte[]{0, 5, 5}, await(215).getByteArray("DATA"));
		// Gives any third 215 report 300 ms to show up; other codes may still arrive.
		Message more = posted.poll(300, MILLISECONDS);
		assertTrue(more == null || more.what != 215);
	}

	@Test
	public void modelMessageIsDecodedIntoNamedFieldsAndPosted() throws Exception {
		MeshBulb bulb = bulb(UUID.randomUUID(), 0x8031);
		// COLORTEMP is read low byte first from 0xAC, 0x0D, giving 0x0DAC; the other bytes map to
		// power 1, level 0x40, blue 30 and supports 7.
		bulb.sendMcp(0x8000, new byte[]{(byte) 0x8A, 0x08, 1, 0x40, 10, 20, 30, (byte) 0xAC, 0x0D, 7});
		Bundle state = await(208);
		assertEquals(0x8031, state.getInt("DEVICEID"));
		assertEquals(1, state.getByte("POWERSTATE"));
		assertEquals(0x40, state.getByte("LEVEL"));
		assertEquals(30, state.getByte("BLUE"));
		assertEquals(0x0DAC, state.getInt("COLORTEMP"));
		assertEquals(7, state.getByte("SUPPORTS"));
	}
}
