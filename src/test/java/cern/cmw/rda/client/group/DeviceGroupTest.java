/*
 * Maps GRPN.DEV1..9 to one NoiseGenerator server started once for the class, then checks a group's
 * synchronous and asynchronous get and set and its subscription. In every result the GRPN.NOPE
 * slot holds the very exception object recorded when the group was built. Values written in one
 * step are read back in the next, so the steps of each test depend on their order.
 */
package cern.cmw.rda.client.group;

import cern.cmw.BadParameter;
import cern.cmw.CmwException;
import cern.cmw.Data;
import cern.cmw.IOError;
import cern.cmw.rda.TestServers;
import cern.cmw.rda.client.RDAService;
import cern.cmw.rda.client.Recorder;
import cern.cmw.rda.examples.NoiseGeneratorServer;
import cern.cmw.rda.server.Wait;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * DeviceGroup against the NoiseGenerator server (GRPN.DEV1..9): results per device in
 * the group's order, a device unknown to the directory failing alone with its construction
 * error.
 */
public class DeviceGroupTest
{
	private static Process noise;

	@BeforeClass
	public static void startServer() throws Exception
	{
		TestServers.mapDevices("GRPN.DEV1..9", "GROUP-NOISE");
		noise = TestServers.startServer(NoiseGeneratorServer.class, "GROUP-NOISE");
	}

	@AfterClass
	public static void stopServer() throws Exception
	{
		TestServers.stop(noise);
	}

	@Test
	public void groupGetAndSet() throws Exception
	{
		DeviceGroup group = new DeviceGroup(new String[] {"GRPN.DEV1", "GRPN.NOPE", "GRPN.DEV2"});
		CmwException[] construction = group.getDeviceExceptions();
		assertNull(construction[0]);
		assertTrue(construction[1].getMessage().contains("not known by naming server"));
		assertNull(construction[2]);

		// 150 lies outside the 0..100 range of CCV, so the third slot gets BadParameter while the
		// first device still takes 10.
		CmwException[] errors = group.set("CCV", null, new Data[] {Recorder.value(10.0), Recorder.value(20.0), Recorder.value(150.0)}, null);
		assertNull(errors[0]);
		assertSame(construction[1], errors[1]);
		assertTrue(errors[2] instanceof BadParameter);
		Object[] got = group.get("CCV", null, null);
		assertEquals(10.0, ((Data)got[0]).extractDouble(), 0.0);
		assertSame(construction[1], got[1]);
		// DEV2 still reads 50, the starting value of CCV, because its set was refused.
		assertEquals(50.0, ((Data)got[2]).extractDouble(), 0.0);

		Recorder replies = new Recorder();
		errors = group.set("CCV", null, new Data[] {Recorder.value(30.0), Recorder.value(0.0), Recorder.value(40.0)}, null, replies);
		assertArrayEquals(new CmwException[] {null, construction[1], null}, errors);
		// One done callback comes for each live device, while the unknown device yields its
		// construction error in the returned array instead.
		replies.await(null, "done");
		replies.await(null, "done");
		Data context = new Data();
		context.insert("user", "test");
		// A context is given per device, with null for DEV2. The reads show 30 and 40 from the
		// asynchronous set above, whose done callbacks were awaited first.
		got = group.get("CCV", "CPS.USER.ALL", new Data[] {context, context, null});
		assertEquals(30.0, ((Data)got[0]).extractDouble(), 0.0);
		assertSame(construction[1], got[1]);
		assertEquals(40.0, ((Data)got[2]).extractDouble(), 0.0);
	}

	@Test
	public void groupSubscription() throws Exception
	{
		// AQN of GRPN.DEV4 fails about every second update
		RDAService.init().getDeviceHandle("GRPN.DEV4").set("CCV", Recorder.value(100.0));
		DeviceGroup group = new DeviceGroup(new String[] {"GRPN.DEV3", "GRPN.NOPE", "GRPN.DEV4"});
		Recorder updates = new Recorder();
		group.subscribe("AQN", null, false, null, updates);
		// The unknown device is rejected by name through the handler, while the other two are
		// confirmed.
		assertTrue(((CmwException)updates.await("GRPN.NOPE", BadParameter.class)).getMessage()
			.contains("not known by naming server"));
		updates.await("GRPN.DEV3", "confirmed");
		updates.await("GRPN.DEV4", "confirmed");
		updates.awaitValue("GRPN.DEV3");
		assertEquals(777, ((IOError)updates.await("GRPN.DEV4", IOError.class)).getCode());

		// a second subscribe replaces the first, whose members must not stay on the server
		group.subscribe("AQN", null, false, null, updates);
		updates.await("GRPN.DEV3", "confirmed");
		// Clearing here drops the callbacks left by both subscribes, so the awaits below see only
		// those caused by unsubscribe.
		updates.clear();
		group.unsubscribe();
		updates.await("GRPN.DEV3", "disconnected");
		updates.await("GRPN.DEV4", "disconnected");
		// The server's admin state for this client's connection, found by this process's pid, must
		// count no subscriptions, so the members of the replaced subscription are gone as well.
		assertEquals(0, Wait.connection("GROUP-NOISE", (int)ProcessHandle.current().pid()).getState()
			.extractInt("rda.numSubscriptions"));
	}
}
