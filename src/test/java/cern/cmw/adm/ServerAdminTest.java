package cern.cmw.adm;

import cern.cmw.BadParameter;
import cern.cmw.Config;
import cern.cmw.Data;
import cern.cmw.LogLevel;
import cern.cmw.NoConnection;
import cern.cmw.rda.TestServers;
import cern.cmw.rda.client.DeviceHandle;
import cern.cmw.rda.client.RDAService;
import cern.cmw.rda.client.ReplyAdapter;
import cern.cmw.rda.client.Request;
import cern.cmw.rda.client.SubscriptionRequest;
import cern.cmw.rda.examples.SimpleServer;
import cern.cmw.rda.server.RawClient;
import cern.cmw.rda.server.Wait;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The administration of a running SimpleServer through cern.cmw.adm.
 */
public class ServerAdminTest
{
	private static final String SERVER = "SRV-ADMIN";

	private static Process server;

	private static StringBuffer output;

	private static long started;

	@BeforeClass
	public static void startServer() throws Exception
	{
		TestServers.mapDevices("TSTGM.DEV2..100", SERVER);
		started = System.currentTimeMillis();
		server = TestServers.startServer(SimpleServer.class, SERVER);
		output = Wait.output(server);
	}

	@AfterClass
	public static void stopServer() throws Exception
	{
		TestServers.stop(server);
	}

	/**
	 * Who and where the server is, and since when (milliseconds since 1970).
	 */
	@Test
	public void serverInformation() throws Exception
	{
		ServerInformation info = new ServerAdmin(SERVER).getServerInformation();
		assertEquals(SERVER, info.getName());
		assertEquals(String.valueOf(server.pid()), info.getPid());
		assertEquals(InetAddress.getLocalHost().getHostName(), info.getHost());
		assertEquals(System.getProperty("user.name"), info.getUser());
		assertEquals(System.getProperty("os.name") + " " + System.getProperty("os.version"), info.getOs());
		assertTrue(info.getStartTime() >= started && info.getStartTime() <= System.currentTimeMillis());
	}

	/**
	 * Status, state, the configuration the server loaded, its log type, and the operations that
	 * the server framework leaves empty: command, detailed status and state, restart (which
	 * leaves the server serving).
	 */
	@Test
	public void statusStateConfigurationAndCommands() throws Exception
	{
		ServerAdmin admin = new ServerAdmin(SERVER);
		assertEquals(Status.GREEN, admin.getStatus());
		Data state = admin.getState();
		assertEquals("Java", state.extractString("rda.language"));
		assertTrue(state.extractInt("rda.vm.processors") > 0);
		Data configuration = admin.getConfiguration();
		assertEquals(Config.getProperty("OAIAddr"), configuration.extractString("OAIAddr"));
		assertEquals("false", configuration.extractString("jacorb.dns.enable"));
		assertEquals("default", admin.getLogType());
		assertEquals("Empty Command implementation", admin.command("reset", new Data()));
		assertEquals(0, admin.getDetailedStatus().length);
		assertTrue(admin.getDetailedState().isEmpty());
		assertEquals(0, admin.restart(""));
		RDAService.init().getDeviceHandle("TSTGM.DEV2", SERVER).get("Acquisition");
	}

	/**
	 * The server's loggers are listed with their levels (OFF unless started with a level); a
	 * level set for one logger or for all shows in the list and in what the server prints; an
	 * unknown logger is refused.
	 */
	@Test
	public void loggers() throws Exception
	{
		ServerAdmin admin = new ServerAdmin(SERVER);
		try
		{
			Map<String, LogLevel> levels = levels(admin);
			for(String logger : new String[] {"global", "calls", "clients", "subscriptions"})
			{
				assertEquals(logger, LogLevel.OFF, levels.get(logger));
			}
			admin.setLogLevel("calls", LogLevel.TRACE);
			assertEquals(LogLevel.TRACE, levels(admin).get("calls"));
			assertEquals(LogLevel.OFF, levels(admin).get("global"));
			RDAService.init().getDeviceHandle("TSTGM.DEV9", SERVER).get("Acquisition");
			Wait.until("the get traced", () -> output.indexOf("device  : TSTGM.DEV9") >= 0, 3000);

			admin.setLogLevels(LogLevel.WARNING);
			for(LogLevel level : levels(admin).values())
			{
				assertEquals(LogLevel.WARNING, level);
			}
			try
			{
				admin.setLogLevel("nothing", LogLevel.INFO);
				fail("no logger is named nothing");
			}
			catch(BadParameter ex)
			{
				assertEquals("Logger 'nothing' is unknown", ex.getMessage());
			}
		}
		finally
		{
			admin.setLogLevels(LogLevel.OFF);
		}
	}

	/**
	 * The connected clients as the server sees them, listed by a program of its own that uses
	 * ServerConnectionsAdmin alone: this process's connection with its host, user, OS, pid,
	 * connection time and its own state counters.
	 */
	@Test
	public void connections() throws Exception
	{
		RDAService.init().getDeviceHandle("TSTGM.DEV3", SERVER).get("Acquisition");
		Process lister = TestServers.start(ListConnections.class, SERVER);
		String listed = TestServers.output(lister);
		assertEquals(listed, 0, lister.exitValue());
		String[] own = null;
		for(String line : listed.split("\n"))
		{
			String[] fields = line.split("\\|");
			if(fields.length == 6 && fields[3].equals(String.valueOf(ProcessHandle.current().pid())))
			{
				own = fields;
			}
		}
		assertNotNull(listed, own);
		assertEquals(InetAddress.getLocalHost().getHostName(), own[0]);
		assertEquals(System.getProperty("user.name"), own[1]);
		assertEquals(System.getProperty("os.name") + " " + System.getProperty("os.version"), own[2]);
		double connected = Double.parseDouble(own[4]);
		assertTrue(connected > started && connected <= System.currentTimeMillis());
		assertTrue(Long.parseLong(own[5]) >= 1);
	}

	/**
	 * An administration tool that lists a server's connections: host|user|os|pid|time|gets.
	 */
	public static final class ListConnections
	{
		public static void main(String[] args) throws Exception
		{
			for(ConnectionAdmin connection : new ServerConnectionsAdmin(args[0]).getConnections())
			{
				ClientInformation info = connection.getClientInformation();
				System.out.println(info.getHost() + "|" + info.getUser() + "|" + info.getOs() + "|"
					+ info.getPid() + "|" + info.getConnectionTime() + "|"
					+ connection.getState().extractLong("rda.numGetCalls"));
			}
		}
	}

	/**
	 * Shutdown tells the connected clients, and the server process ends; a subscribed client
	 * sees the server gone.
	 */
	@Test
	public void shutdown() throws Exception
	{
		String name = "SRV-ADMIN-DOWN";
		Process down = TestServers.startServer(SimpleServer.class, name);
		try
		{
			Wait.output(down);
			RawClient notified = new RawClient(name, 990201);
			final CountDownLatch values = new CountDownLatch(1);
			final CountDownLatch disconnected = new CountDownLatch(1);
			DeviceHandle device = RDAService.init().getDeviceHandle("TSTGM.DEV2", name);
			SubscriptionRequest subscription = device.monitorOn("Acquisition", false, new ReplyAdapter()
			{
				@Override
				public void handleReply(Request request, Data value)
				{
					values.countDown();
				}

				@Override
				public void disconnected(SubscriptionRequest request)
				{
					disconnected.countDown();
				}
			});
			assertTrue(values.await(5, TimeUnit.SECONDS));

			new ServerAdmin(name).shutdown("");
			assertTrue("the server ended", down.waitFor(10, TimeUnit.SECONDS));
			assertEquals(0, down.exitValue());
			Wait.until("the shutdown notice", () -> name.equals(notified.shutdownOf), 3000);
			try
			{
				device.get("Acquisition");
				fail("the server is down");
			}
			catch(NoConnection ex)
			{
				// expected
			}
			assertTrue(disconnected.await(5, TimeUnit.SECONDS));
			device.monitorOff(subscription);
		}
		finally
		{
			TestServers.stop(down);
		}
	}

	/**
	 * Kill ends the server process at once.
	 */
	@Test
	public void kill() throws Exception
	{
		String name = "SRV-ADMIN-KILL";
		Process killed = TestServers.startServer(SimpleServer.class, name);
		try
		{
			Wait.output(killed);
			try
			{
				new ServerAdmin(name).kill("");
			}
			catch(org.omg.CORBA.COMM_FAILURE ex)
			{
				// the server ends before it answers
			}
			assertTrue("the server ended", killed.waitFor(10, TimeUnit.SECONDS));
			assertEquals(1, killed.exitValue());
		}
		finally
		{
			TestServers.stop(killed);
		}
	}

	/**
	 * The timeout set for all administration calls: a server that does not answer (its process
	 * stopped) fails a call after that time rather than after the default 10 s.
	 */
	@Test
	public void timeout() throws Exception
	{
		final ServerAdmin admin = new ServerAdmin(SERVER);
		admin.getStatus();
		ExecutorService caller = Executors.newSingleThreadExecutor();
		new ProcessBuilder("kill", "-STOP", String.valueOf(server.pid())).start().waitFor();
		try
		{
			ServerAdmin.setTimeout(500);
			long start = System.currentTimeMillis();
			Future<Status> call = caller.submit(() -> admin.getStatus());
			try
			{
				call.get(3, TimeUnit.SECONDS);
				fail("the server is stopped");
			}
			catch(ExecutionException ex)
			{
				assertTrue(ex.getCause() instanceof org.omg.CORBA.TIMEOUT);
				assertTrue(System.currentTimeMillis() - start >= 400);
			}
			catch(TimeoutException ex)
			{
				fail("no timeout within 3 s");
			}
		}
		finally
		{
			ServerAdmin.setTimeout(Config.getInteger("cmw.rda.timeout", 10) * 1000);
			new ProcessBuilder("kill", "-CONT", String.valueOf(server.pid())).start().waitFor();
			caller.shutdownNow();
		}
		assertEquals(Status.GREEN, admin.getStatus());
	}

	private static Map<String, LogLevel> levels(ServerAdmin admin)
	{
		Map<String, LogLevel> levels = new HashMap<String, LogLevel>();
		for(LoggerInfo info : admin.getLoggerInfos())
		{
			levels.put(info.getName(), info.getLevel());
		}
		return levels;
	}
}
