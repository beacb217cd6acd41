package cern.cmw.rda.server;

import cern.cmw.BadParameter;
import cern.cmw.CmwException;
import cern.cmw.Data;
import cern.cmw.IOError;
import cern.cmw.adm.ConnectionAdmin;
import cern.cmw.corba.rda.IOPoint;
import cern.cmw.corba.rda.MonRequest;
import cern.cmw.corba.rda.SetRequest;
import cern.cmw.rda.TestServers;
import cern.cmw.rda.client.DeviceHandle;
import cern.cmw.rda.client.RDAService;
import cern.cmw.rda.client.Recorder;
import cern.cmw.rda.client.ReplyAdapter;
import cern.cmw.rda.client.Request;
import cern.cmw.rda.client.SubscriptionRequest;
import cern.cmw.rda.corba.Converter;
import cern.cmw.rda.examples.NoiseGeneratorServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The NoiseGenerator server started as its users start it; any device name is a
 * NoiseGenerator with properties AQN, CCV and TIME. Also takeSetRequests against a device's
 * update thread.
 */
public class NoiseGeneratorServerTest
{
	private static final String SERVER = "SRV-NOISE";

	private static Process server;

	@BeforeClass
	public static void startServer() throws Exception
	{
		TestServers.mapDevices("NGT.DEV1..9", SERVER);
		server = TestServers.startServer(NoiseGeneratorServer.class, SERVER);
		Wait.output(server);
	}

	@AfterClass
	public static void stopServer() throws Exception
	{
		TestServers.stop(server);
	}

	/**
	 * CCV starts at 50, takes values 0..100 and refuses others, a missing or non-double value; a
	 * CCV subscriber gets the value at once on subscription and on each set.
	 */
	@Test
	public void ccvReadWriteWithRangeCheck() throws Exception
	{
		DeviceHandle device = RDAService.init().getDeviceHandle("NGT.DEV1");
		assertEquals(50.0, device.get("CCV").extractDouble(), 0);
		Values ccv = new Values();
		SubscriptionRequest subscription = device.monitorOn("CCV", false, ccv);
		try
		{
			assertEquals(50.0, ccv.next().extractDouble(), 0);
			device.set("CCV", Recorder.value(100.0));
			assertEquals(100.0, ccv.next().extractDouble(), 0);
		}
		finally
		{
			device.monitorOff(subscription);
		}
		assertSetRefused(device, "CCV", Recorder.value(100.5), "Value out of range (0 ... 100)");
		assertSetRefused(device, "CCV", Recorder.value(-1.0), "Value out of range (0 ... 100)");
		Data text = new Data();
		text.insert("value", "20");
		assertSetRefused(device, "CCV", text, "Bad value type (DOUBLE expected)");
		assertSetRefused(device, "CCV", new Data(), "No 'value' in data");
		device.set("CCV", Recorder.value(0.0));
		assertEquals(0.0, device.get("CCV").extractDouble(), 0);
	}

	/**
	 * TIME gives the server's clock and can only be read; AQN cannot be written; other properties
	 * do not exist.
	 */
	@Test
	public void timeReadOnlyAndAqnNotWritable() throws Exception
	{
		DeviceHandle device = RDAService.init().getDeviceHandle("NGT.DEV2");
		assertEquals(System.currentTimeMillis(), device.get("TIME").extractDouble(), 5000);
		assertSetRefused(device, "TIME", Recorder.value(1.0), "No such property");
		try
		{
			device.monitorOn("TIME", false, new Values());
			fail("TIME cannot be subscribed to");
		}
		catch(BadParameter ex)
		{
			assertEquals("No such property", ex.getMessage());
		}
		try
		{
			device.set("AQN", Recorder.value(1.0));
			fail("AQN cannot be written");
		}
		catch(IOError ex)
		{
			assertEquals(111, ex.getCode());
			assertEquals("TEST", ex.getCategory());
			assertEquals("No write access", ex.getMessage());
		}
		try
		{
			device.get("VOLTAGE");
			fail("VOLTAGE does not exist");
		}
		catch(BadParameter ex)
		{
			assertEquals("No such property", ex.getMessage());
		}
	}

	/**
	 * AQN walks within 5 of CCV, each second; where that leaves 0..100 the subscribers get the
	 * Underrange (555) or Overrange (777) error instead of a value.
	 */
	@Test
	public void aqnNoiseAroundCcvWithOutOfRangeErrors() throws Exception
	{
		DeviceHandle low = RDAService.init().getDeviceHandle("NGT.DEV3");
		DeviceHandle high = RDAService.init().getDeviceHandle("NGT.DEV4");
		low.set("CCV", Recorder.value(0.0));
		high.set("CCV", Recorder.value(100.0));
		Values lowAqn = new Values();
		Values highAqn = new Values();
		SubscriptionRequest lowSubscription = low.monitorOn("AQN", false, lowAqn);
		SubscriptionRequest highSubscription = high.monitorOn("AQN", false, highAqn);
		try
		{
			// each update leaves the range with a chance of one half
			Wait.until("values and errors of both devices",
				() -> lowAqn.valuesAndErrors() && highAqn.valuesAndErrors(), 20000);
		}
		finally
		{
			low.monitorOff(lowSubscription);
			high.monitorOff(highSubscription);
		}
		for(Data value : lowAqn.values)
		{
			double aqn = value.extractDouble();
			assertTrue(aqn + " around 0", aqn >= 0 && aqn < 5);
		}
		for(Data value : highAqn.values)
		{
			double aqn = value.extractDouble();
			assertTrue(aqn + " around 100", aqn >= 95 && aqn <= 100);
		}
		for(IOError error : lowAqn.errors)
		{
			assertEquals(555, error.getCode());
			assertEquals("Underrange", error.getMessage());
		}
		for(IOError error : highAqn.errors)
		{
			assertEquals(777, error.getCode());
			assertEquals("Overrange", error.getMessage());
		}
	}

	/**
	 * Two clients subscribed to a device's AQN and CCV send it lists of
	 * asynchronous CCV sets (takeSetRequests) at the same time. Under the device's lock, each set
	 * notifies the CCV subscribers and the update thread the AQN ones, each notification taking
	 * the client connection's lock. Every list must be served and the updates go on; a list
	 * call that holds its connection's lock while it takes the device's lock deadlocks at once.
	 * The clients take no replies, so that only the server's locks count.
	 */
	@Test
	public void setListsOnSubscribedDeviceDoNotDeadlock() throws Exception
	{
		ExecutorService callers = Executors.newFixedThreadPool(2);
		try
		{
			List<Future<Integer>> calls = new ArrayList<Future<Integer>>();
			for(int pid = 990101; pid <= 990102; pid++)
			{
				final RawClient client = new RawClient(SERVER, pid, false);
				client.connection.monitorOn(new MonRequest(1, new IOPoint("NGT.DEV5", "AQN", ""), false));
				client.connection.monitorOn(new MonRequest(2, new IOPoint("NGT.DEV5", "CCV", ""), false));
				final SetRequest[] sets = new SetRequest[100];
				for(int i = 0; i < sets.length; i++)
				{
					sets[i] = new SetRequest(100 + i, new IOPoint("NGT.DEV5", "CCV", ""),
						Converter.toCorba(new Data()), Converter.toCorba(Recorder.value(i % 100)));
				}
				calls.add(callers.submit(() ->
				{
					int lists = 0;
					for(long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; lists++)
					{
						client.connection.takeSetRequests(sets);
					}
					return lists;
				}));
			}
			for(int pid = 990101; pid <= 990102; pid++)
			{
				int lists = 0;
				try
				{
					lists = calls.get(pid - 990101).get(5, TimeUnit.SECONDS);
				}
				catch(TimeoutException ex)
				{
					fail("takeSetRequests blocked: the server deadlocked");
				}
				final ConnectionAdmin connection = Wait.connection(SERVER, pid);
				assertEquals(lists * 100, connection.getState().extractLong("rda.numSetCalls"));
				final long reports = connection.getState().extractLong("rda.numReports");
				Wait.until("updates going on", () -> connection.getState().extractLong("rda.numReports") > reports, 3000);
			}
		}
		finally
		{
			callers.shutdownNow();
		}
	}

	private static void assertSetRefused(DeviceHandle device, String property, Data value, String why)
		throws Exception
	{
		try
		{
			device.set(property, value);
			fail(property + " set to " + value);
		}
		catch(BadParameter ex)
		{
			assertEquals(why, ex.getMessage());
		}
	}

	/**
	 * Keeps what a subscription receives.
	 */
	private static final class Values extends ReplyAdapter
	{
		final List<Data> values = Collections.synchronizedList(new ArrayList<Data>());

		final List<IOError> errors = Collections.synchronizedList(new ArrayList<IOError>());

		private final BlockingQueue<Data> queue = new LinkedBlockingQueue<Data>();

		@Override
		public void handleReply(Request request, Data value)
		{
			values.add(value);
			queue.add(value);
		}

		@Override
		public void handleException(Request request, IOError exception)
		{
			errors.add(exception);
		}

		@Override
		public void handleError(Request request, CmwException exception)
		{
			fail("unexpected " + exception);
		}

		Data next() throws InterruptedException
		{
			Data value = queue.poll(5, TimeUnit.SECONDS);
			if(value == null)
			{
				fail("no value within 5 s");
			}
			return value;
		}

		boolean valuesAndErrors()
		{
			return !values.isEmpty() && !errors.isEmpty();
		}
	}
}
