/*
 * Runs two device servers in processes of their own for the whole class, maps device ranges to
 * them in the directory file, and drives them through one RDAService shared by all tests. The
 * mappings are written before the servers start, and RDAService.init comes last, once both have
 * bound. Some tests freeze servers with SIGSTOP or kill one, and the tests use different CLN
 * devices so a value set by one test is not read by another.
 */
package cern.cmw.rda.client;

import cern.cmw.BadParameter;
import cern.cmw.CmwException;
import cern.cmw.Data;
import cern.cmw.IOError;
import cern.cmw.NoConnection;
import cern.cmw.TimeOut;
import cern.cmw.adm.ConnectionAdmin;
import cern.cmw.adm.ServerConnectionsAdmin;
import cern.cmw.rda.TestServers;
import cern.cmw.rda.examples.NoiseGeneratorServer;
import cern.cmw.rda.examples.SimpleServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Synchronous and asynchronous calls of DeviceHandle, errors, time-outs and the connections of
 * RDAService, against SimpleServer (TSTGM.DEV2..100) and the NoiseGenerator server (CLN.DEV1..9).
 */
public class ClientTest
{
	private static Process simple;
	private static Process noise;
	private static RDAService rda;

	@BeforeClass
	public static void startServers() throws Exception
	{
		TestServers.mapDevices("TSTGM.DEV2..100", "CLIENT-SIMPLE");
		TestServers.mapDevices("CLN.DEV1..9", "CLIENT-NOISE");
		// startServer returns only once a new server line for the name is in the directory file,
		// so init and the first lookups find the endpoint.
		simple = TestServers.startServer(SimpleServer.class, "CLIENT-SIMPLE");
		noise = TestServers.startServer(NoiseGeneratorServer.class, "CLIENT-NOISE");
		rda = RDAService.init();
	}

	@AfterClass
	public static void stopServers() throws Exception
	{
		TestServers.stop(simple);
		TestServers.stop(noise);
	}

	@Test
	public void synchronousGetAndSet() throws Exception
	{
		DeviceHandle generator = rda.getDeviceHandle("CLN.DEV1");
		generator.set("CCV", Recorder.value(20.0));
		assertEquals(20.0, generator.get("CCV").extractDouble(), 0.0);
		Data context = new Data();
		context.insert("user", "test");
		// The same value written with a cycle selector and a context must come back when read with
		// them.
		generator.set("CCV", "CPS.USER.ALL", Recorder.value(30.0), context);
		assertEquals(30.0, generator.get("CCV", "CPS.USER.ALL", context).extractDouble(), 0.0);

		DeviceHandle device = rda.getDeviceHandle("TSTGM.DEV5", "CLIENT-SIMPLE");
		Data random = device.get("Acquisition", "CPS.USER.ALL");
		// SimpleServer's Acquisition answers a number in [0, 1), which is then written back as
		// Setting.
		assertTrue(random.extractDouble() >= 0.0 && random.extractDouble() < 1.0);
		device.set("Setting", "CPS.USER.ALL", random);
		assertEquals("UNKNOWN", device.getClassName());
	}

	@Test
	public void synchronousErrors() throws Exception
	{
		assertTrue(assertThrows(BadParameter.class, () -> rda.getDeviceHandle("NOPE.DEV1"))
			.getMessage().contains("not known by naming server"));
		assertTrue(assertThrows(BadParameter.class, () -> rda.getDeviceHandle("TSTGM.DEV5", "NO-SUCH-SERVER"))
			.getMessage().contains("not known by naming server"));

		DeviceHandle generator = rda.getDeviceHandle("CLN.DEV2");
		// The NoiseGenerator's errors keep their text: CCV takes 0 to 100, so 150 is out of range,
		// and AQN cannot be written, which gives an IOError with category TEST and code 111.
		assertEquals("No such property", assertThrows(BadParameter.class, () -> generator.get("NOPROP")).getMessage());
		assertTrue(assertThrows(BadParameter.class, () -> generator.set("CCV", Recorder.value(150.0)))
			.getMessage().contains("out of range"));
		IOError error = assertThrows(IOError.class, () -> generator.set("AQN", Recorder.value(1.0)));
		assertEquals("TEST", error.getCategory());
		assertEquals(111, error.getCode());
		assertEquals("No write access", error.getMessage());
	}

	@Test
	public void asynchronousGetAndSet() throws Exception
	{
		DeviceHandle generator = rda.getDeviceHandle("CLN.DEV3");
		Recorder replies = new Recorder();
		SetRequest set = generator.set("CCV", Recorder.value(40.0), replies);
		assertEquals("done", replies.await(set, "done"));
		GetRequest get = generator.get("CCV", replies);
		assertEquals(40.0, replies.awaitValue(get).extractDouble(), 0.0);

		GetRequest badGet = generator.get("NOPROP", replies);
		assertEquals("No such property", ((CmwException)replies.await(badGet, BadParameter.class)).getMessage());
		SetRequest badSet = generator.set("AQN", Recorder.value(1.0), replies);
		assertEquals(111, ((IOError)replies.await(badSet, IOError.class)).getCode());
	}

	/**
	 * Two frozen servers answer nothing: the synchronous get fails with TimeOut when the ORB gives
	 * up (cmw.rda.timeout, 10 s when unset); the asynchronous one, whose sending timed out the same
	 * way, is failed with TimeOut by the connection's sweep, which must be on when the property is
	 * unset and must see the request as old (its send time is 0).
	 */
	@Test
	public void unansweredRequestsTimeOut() throws Exception
	{
		DeviceHandle device = rda.getDeviceHandle("TSTGM.DEV8");
		DeviceHandle generator = rda.getDeviceHandle("CLN.DEV4");
		// fresh activity: no ping is due on either connection while the servers are frozen
		device.get("X");
		generator.get("CCV");
		Recorder replies = new Recorder();
		GetRequest request;
		// The synchronous get runs on a thread of its own so the asynchronous one can be sent
		// while it blocks; the exception is returned, not thrown, so get.get() yields the TimeOut
		// itself instead of an ExecutionException.
		FutureTask<Object> get = new FutureTask<Object>(() ->
		{
			try
			{
				return device.get("X");
			}
			catch(CmwException ex)
			{
				return ex;
			}
		});
		// Both servers are frozen after the task is built and before either call, and thawed in
		// finally so later tests and stopServers meet running servers.
		signal("STOP", simple, noise);
		try
		{
			new Thread(get).start();
			request = generator.get("CCV", replies);
			assertTrue(get.get() instanceof TimeOut);
		}
		finally
		{
			signal("CONT", simple, noise);
		}
		// Awaited after the thaw: the connection's sweep must fail this request with TimeOut,
		// whatever the server does afterwards.
		replies.await(request, TimeOut.class);
	}

	/**
	 * A server killed leaves its endpoint in the directory: a get, set or monitorOn that finds the
	 * connection down makes one reconnect attempt, and when that fails it is a NoConnection.
	 */
	@Test
	public void callsOnAServerThatIsDownFailWithNoConnection() throws Exception
	{
		TestServers.mapDevices("CLD.DEV1", "CLIENT-DOWN");
		Process down = TestServers.startServer(NoiseGeneratorServer.class, "CLIENT-DOWN");
		DeviceHandle device = rda.getDeviceHandle("CLD.DEV1");
		device.get("CCV");
		TestServers.stop(down);
		assertThrows(NoConnection.class, () -> device.get("CCV"));
		// The connection is taken from the handle and called directly, so get, set and monitorOn
		// each meet the down connection in turn.
		ServerConnection connection = device.getServerConnection(RDAService.ListOperationType.ListGetOperation);
		assertThrows(NoConnection.class, () -> connection.get(device, "CCV", null, null));
		assertThrows(NoConnection.class, () -> connection.set(device, "CCV", null, Recorder.value(1.0), null));
		assertThrows(NoConnection.class, () -> connection.monitorOn(device, "CCV", null, true, new Recorder(), null));
	}

	@Test
	public void handlesOfOneServerShareOneConnection() throws Exception
	{
		// Three SimpleServer handles, one with the server named explicitly, which must all go
		// through the CLIENT-SIMPLE connection.
		List<DeviceHandle> handles = Arrays.asList(rda.getDeviceHandle("TSTGM.DEV9"), rda.getDeviceHandle("TSTGM.DEV10"),
			rda.getDeviceHandle("TSTGM.DEV11", "CLIENT-SIMPLE"));
		for(DeviceHandle handle : handles)
		{
			handle.get("X");
		}
		rda.getDeviceHandle("CLN.DEV5");
		assertTrue(rda.getOutgoingConnectionNames().containsAll(Arrays.asList("CLIENT-SIMPLE", "CLIENT-NOISE")));

		List<ConnectionAdmin> mine = new ArrayList<ConnectionAdmin>();
		// The server may hold connections from other processes, so only those whose client pid is
		// this JVM's are kept; exactly one shows the three handles share it.
		for(ConnectionAdmin connection : new ServerConnectionsAdmin("CLIENT-SIMPLE").getConnections())
		{
			if(connection.getClientInformation().getPid().equals(Long.toString(ProcessHandle.current().pid())))
			{
				mine.add(connection);
			}
		}
		assertEquals(1, mine.size());
		// At least, not exactly, because other tests in this class also call get over this
		// connection.
		assertTrue(mine.get(0).getState().extractLong("rda.numGetCalls") >= handles.size());
	}

	private static void signal(String signal, Process... processes) throws Exception
	{
		for(Process process : processes)
		{
			// waitFor makes sure the signal has been sent before the caller goes on.
			new ProcessBuilder("kill", "-" + signal, Long.toString(process.pid())).inheritIO().start().waitFor();
		}
	}
}
