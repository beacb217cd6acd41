package cern.cmw.rda.server;

import cern.cmw.Config;
import cern.cmw.Data;
import cern.cmw.adm.ConnectionAdmin;
import cern.cmw.adm.ServerAdmin;
import cern.cmw.corba.cmw.BadParameter;
import cern.cmw.rda.TestServers;
import cern.cmw.rda.Version;
import cern.cmw.rda.client.DeviceHandle;
import cern.cmw.rda.client.RDAService;
import cern.cmw.rda.client.ReplyAdapter;
import cern.cmw.rda.client.Request;
import cern.cmw.rda.client.SubscriptionRequest;
import cern.cmw.rda.examples.SimpleServer;
import cern.cmw.rda.examples.Subscribe;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The server framework (DeviceServerBase, RDAServerImpl, ClientConnection) as SimpleServer
 * runs it: calls routed and counted, version and class name, and the client garbage collector.
 */
public class ServerFrameworkTest
{
	private static final String SERVER = "SRV-FRAMEWORK";

	private static Process server;

	@BeforeClass
	public static void startServer() throws Exception
	{
		TestServers.mapDevices("TSTGM.DEV2..100", SERVER);
		server = TestServers.startServer(SimpleServer.class, SERVER);
		Wait.output(server);
	}

	@AfterClass
	public static void stopServer() throws Exception
	{
		TestServers.stop(server);
	}

	/**
	 * The server's state counters (ServerAdmin.getState) and those of this client's connection
	 * (ConnectionAdmin.getState) move with the calls made, failed ones included; a cancelled
	 * subscription is no longer counted.
	 */
	@Test
	public void stateCountersMoveWithCalls() throws Exception
	{
		DeviceHandle device = RDAService.init().getDeviceHandle("TSTGM.DEV3", SERVER);
		device.get("Acquisition");
		ServerAdmin admin = new ServerAdmin(SERVER);
		Data before = admin.getState();
		Data connectionBefore = ownConnection().getState();

		device.get("Acquisition");
		try
		{
			RDAService.init().getDeviceHandle("TSTGM.DEV1", SERVER).get("Acquisition");
			fail("TSTGM.DEV1 is not served");
		}
		catch(cern.cmw.BadParameter ex)
		{
			// counted all the same
		}
		device.set("Setting", new Data());
		final AtomicInteger values = new AtomicInteger();
		SubscriptionRequest subscription = device.monitorOn("Acquisition", false, new ReplyAdapter()
		{
			@Override
			public void handleReply(Request request, Data value)
			{
				values.incrementAndGet();
			}
		});
		Wait.until("two values", () -> values.get() >= 2, 5000);
		Data during = admin.getState();
		device.monitorOff(subscription);
		Data after = admin.getState();
		Data connectionAfter = ownConnection().getState();

		for(Data[] pair : new Data[][] {{before, after}, {connectionBefore, connectionAfter}})
		{
			assertEquals(2, pair[1].extractLong("rda.numGetCalls") - pair[0].extractLong("rda.numGetCalls"));
			assertEquals(1, pair[1].extractLong("rda.numSetCalls") - pair[0].extractLong("rda.numSetCalls"));
			assertEquals(1, pair[1].extractLong("rda.numMonCalls") - pair[0].extractLong("rda.numMonCalls"));
			assertEquals(1, pair[1].extractLong("rda.numMofCalls") - pair[0].extractLong("rda.numMofCalls"));
			assertTrue(pair[1].extractLong("rda.numReports") - pair[0].extractLong("rda.numReports") >= 2);
			assertEquals(pair[0].extractInt("rda.numSubscriptions"), pair[1].extractInt("rda.numSubscriptions"));
		}
		assertEquals(before.extractInt("rda.numSubscriptions") + 1, during.extractInt("rda.numSubscriptions"));
		assertTrue(after.extractInt("rda.maxSubscriptions") >= during.extractInt("rda.numSubscriptions"));
		assertTrue(after.extractShort("rda.maxClients") >= 1);
		assertEquals(Version.version, after.extractString("rda.version"));
	}

	/**
	 * getClassName reaches the device server (DeviceServerBase's default); getVersion answers
	 * "rda" with the library's version and refuses other components.
	 */
	@Test
	public void classNameAndVersion() throws Exception
	{
		assertEquals("UNKNOWN", RDAService.init().getDeviceHandle("TSTGM.DEV4", SERVER).getClassName());
		RawClient client = new RawClient(SERVER, 990001);
		try
		{
			assertEquals(Version.versionAsInt, client.connection.getVersion("rda"));
			assertTrue(Version.versionAsInt > 0);
			try
			{
				client.connection.getVersion("fesa");
				fail("fesa is no component of this server");
			}
			catch(BadParameter ex)
			{
				assertEquals("fesa is unknown", ex.message);
			}
		}
		finally
		{
			client.connection.close();
		}
	}

	/**
	 * A client that closes its connection is dropped at once.
	 */
	@Test
	public void closedClientDropped() throws Exception
	{
		RawClient client = new RawClient(SERVER, 990002);
		assertNotNull(Wait.connection(SERVER, 990002));
		client.connection.close();
		Wait.until("the closed client dropped", () -> Wait.connection(SERVER, 990002) == null, 3000);
	}

	/**
	 * A subscribed client whose process is killed is dropped as soon as the server fails to send
	 * it a value, long before the idle limit (30 s by default), and its subscription is removed.
	 */
	@Test
	public void deadClientDropped() throws Exception
	{
		final ServerAdmin admin = new ServerAdmin(SERVER);
		final int subscriptions = admin.getState().extractInt("rda.numSubscriptions");
		Process client = TestServers.start(Subscribe.class, "TSTGM.DEV5", "Acquisition");
		try
		{
			TestServers.readUntil(client, "Value");
			final int pid = (int)client.pid();
			assertNotNull(Wait.connection(SERVER, pid));
			assertEquals(subscriptions + 1, admin.getState().extractInt("rda.numSubscriptions"));
			client.destroyForcibly().waitFor();
			Wait.until("the dead client dropped", () -> Wait.connection(SERVER, pid) == null, 10000);
			assertEquals(subscriptions, admin.getState().extractInt("rda.numSubscriptions"));
		}
		finally
		{
			TestServers.stop(client);
		}
	}

	/**
	 * With cmw.rda.gcInterval (seconds) in the server's configuration, a client silent for longer
	 * is dropped, while one that pings is kept.
	 */
	@Test
	public void idleClientDropped() throws Exception
	{
		String idle = "SRV-IDLE";
		File config = new File("target/idle-server.properties");
		try(FileWriter out = new FileWriter(config))
		{
			out.write(new String(Files.readAllBytes(Paths.get(Config.getProperty("cmw.config")))));
			out.write("\ncmw.rda.gcInterval=2\n");
		}
		String testConfig = Config.getProperty("cmw.config");
		Process idleServer = null;
		Config.setProperty("cmw.config", config.getAbsolutePath());
		try
		{
			idleServer = TestServers.startServer(SimpleServer.class, idle);
		}
		finally
		{
			Config.setProperty("cmw.config", testConfig);
		}
		try
		{
			Wait.output(idleServer);
			new RawClient(idle, 990003);
			final RawClient pinging = new RawClient(idle, 990004);
			Callable<Boolean> silentDropped = () ->
			{
				pinging.connection.ping();
				return Wait.connection(idle, 990003) == null;
			};
			Wait.until("the silent client dropped", silentDropped, 6000);
			assertNotNull(Wait.connection(idle, 990004));
		}
		finally
		{
			TestServers.stop(idleServer);
		}
	}

	private static ConnectionAdmin ownConnection() throws Exception
	{
		return Wait.connection(SERVER, (int)ProcessHandle.current().pid());
	}
}
