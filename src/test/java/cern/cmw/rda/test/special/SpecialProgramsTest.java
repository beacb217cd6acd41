package cern.cmw.rda.test.special;

import cern.cmw.Config;
import cern.cmw.Data;
import cern.cmw.adm.ServerAdmin;
import cern.cmw.rda.TestServers;
import cern.cmw.rda.client.DeviceHandle;
import cern.cmw.rda.client.RDAService;
import cern.cmw.rda.client.ReplyAdapter;
import cern.cmw.rda.client.Request;
import cern.cmw.rda.client.SubscriptionRequest;
import cern.cmw.rda.examples.NoiseGeneratorServer;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The special test programs (JOBS.md 7 to 10), each run from its main in its own process against
 * a NoiseGeneratorServer of its own.
 */
public class SpecialProgramsTest
{
	private final List<Process> processes = new ArrayList<Process>();

	@After
	public void stopAll() throws Exception
	{
		// Programs first, then their servers.
		for(int i = processes.size() - 1; i >= 0; i--)
		{
			TestServers.stop(processes.get(i));
		}
	}

	/**
	 * Starts a NoiseGeneratorServer that serves TST.DEV1 .. TST.DEV100.
	 */
	private void startServer(String name) throws Exception
	{
		TestServers.mapDevices("TST.DEV1..100", name);
		processes.add(TestServers.startServer(NoiseGeneratorServer.class, name));
	}

	private Process start(Class<?> main, String... args) throws Exception
	{
		Process program = TestServers.start(main, args);
		processes.add(program);
		return program;
	}

	/**
	 * What a running program has printed so far.
	 */
	private static String printed(Process program) throws Exception
	{
		InputStream in = program.getInputStream();
		return new String(in.readNBytes(in.available()));
	}

	/**
	 * JOBS.md 7: its gets run without error (the timings come only after 300 s).
	 */
	@Test(timeout = 20000)
	public void accessTimeRunsItsGets() throws Exception
	{
		startServer("SPECIAL-ACCESS");
		Process program = start(AccessTime.class, "TST.DEV2", "AQN");
		assertFalse(program.waitFor(3, TimeUnit.SECONDS));
		String output = printed(program);
		assertFalse(output, output.contains("Error"));
	}

	/**
	 * JOBS.md 8: while BadClient's monitors block in their handler, the server still serves another
	 * client.
	 */
	@Test(timeout = 30000)
	public void serverSurvivesBadClient() throws Exception
	{
		String server = "SPECIAL-BAD";
		startServer(server);
		Process program = start(BadClient.class);
		List<String> lines = TestServers.readUntil(program, "monitors installed");
		assertEquals("==> 100 monitors installed", lines.get(lines.size() - 1));
		final CountDownLatch values = new CountDownLatch(3);
		DeviceHandle device = RDAService.init().getDeviceHandle("TST.DEV1", server);
		SubscriptionRequest request = device.monitorOn("AQN", false, new ReplyAdapter()
		{
			@Override
			public void handleReply(Request request, Data value)
			{
				values.countDown();
			}
		});
		try
		{
			assertTrue(values.await(10, TimeUnit.SECONDS));
		}
		finally
		{
			device.monitorOff(request);
		}
		assertTrue("BadClient ended", program.isAlive());
	}

	/**
	 * JOBS.md 9: the first child started by ManyClients monitors server RDA-DEMO and reports OK.
	 */
	@Test(timeout = 30000)
	public void manyClientsFirstChildReportsOk() throws Exception
	{
		startServer("RDA-DEMO");
		// The children get only the class path from their parent: the configuration goes through
		// the environment they inherit.
		ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
			"-cp", System.getProperty("java.class.path"), ManyClients.class.getName());
		builder.environment().put("JAVA_TOOL_OPTIONS", "-Dcmw.config=" + Config.getProperty("cmw.config")
			+ " -Dcmw.directory.file=" + Config.getProperty("cmw.directory.file"));
		Process parent = builder.redirectErrorStream(true).start();
		processes.add(parent);
		List<String> lines = TestServers.readUntil(parent, "Starting client 0");
		assertEquals("Starting client 0 ... OK", lines.get(lines.size() - 1));
		// Stops the parent while it waits for its next child, which then is among the ones stopped.
		for(int i = 0; i < 100 && parent.descendants().count() < 2; i++)
		{
			Thread.sleep(50);
		}
	}

	/**
	 * JOBS.md 10: the 100 lasting subscriptions reach the server and the ones of the loop are
	 * cancelled there, with no error printed.
	 */
	@Test(timeout = 30000)
	public void testSubscriptionSubscribesAndCancels() throws Exception
	{
		String server = "SPECIAL-SUBSCRIPTIONS";
		startServer(server);
		Process program = start(TestSubscription.class);
		ServerAdmin admin = new ServerAdmin(server);
		Data state = admin.getState();
		for(int i = 0; i < 150 && state.extractLong("rda.numMofCalls") < 10; i++)
		{
			Thread.sleep(100);
			state = admin.getState();
		}
		assertTrue(state.extractLong("rda.numMofCalls") >= 10);
		int subscriptions = state.extractInt("rda.numSubscriptions");
		assertTrue("subscriptions: " + subscriptions, subscriptions >= 100 && subscriptions <= 110);
		assertTrue(program.isAlive());
		// The program prints nothing itself; JacORB may warn of its busy thread pool.
		for(String line : printed(program).split("\n", -1))
		{
			assertTrue(line, line.isEmpty() || line.contains(" WARN org.jacorb."));
		}
	}
}
