package cern.cmw.rda.server;

import cern.cmw.BadParameter;
import cern.cmw.CmwException;
import cern.cmw.Data;
import cern.cmw.rda.TestServers;
import cern.cmw.rda.client.DeviceHandle;
import cern.cmw.rda.client.RDAService;
import cern.cmw.rda.client.ReplyAdapter;
import cern.cmw.rda.client.Request;
import cern.cmw.rda.client.SubscriptionRequest;
import cern.cmw.rda.examples.SimpleServer;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * SimpleServer started as its users start it, with a client in this process.
 */
public class SimpleServerTest
{
	private static final String SERVER = "SRV-SIMPLE";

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
	 * A device found through the directory gives random values in [0, 1), accepts a set and
	 * sends its subscribers a new value each second; a device outside DEV2..DEV100 is refused.
	 */
	@Test
	public void servesGetSetAndSubscriptions() throws Exception
	{
		DeviceHandle device = RDAService.init().getDeviceHandle("TSTGM.DEV100");
		double value = device.get("Acquisition").extractDouble();
		assertTrue(value >= 0 && value < 1);
		device.set("Setting", new Data());

		final BlockingQueue<Data> values = new LinkedBlockingQueue<Data>();
		SubscriptionRequest subscription = device.monitorOn("Acquisition", false, new ReplyAdapter()
		{
			@Override
			public void handleReply(Request request, Data value)
			{
				values.add(value);
			}

			@Override
			public void handleError(Request request, CmwException exception)
			{
				values.add(new Data());
			}
		});
		try
		{
			// the first value comes on subscription, without time stamp; then one a second
			assertNotNull(values.poll(5, TimeUnit.SECONDS));
			double first = values.poll(3, TimeUnit.SECONDS).extractDouble("timestamp");
			double second = values.poll(3, TimeUnit.SECONDS).extractDouble("timestamp");
			assertEquals(1000, second - first, 300);
		}
		finally
		{
			device.monitorOff(subscription);
		}

		try
		{
			RDAService.init().getDeviceHandle("TSTGM.DEV101", SERVER).get("Acquisition");
			fail("TSTGM.DEV101 is not served");
		}
		catch(BadParameter ex)
		{
			assertEquals("Device 'TSTGM.DEV101' not found", ex.getMessage());
		}
	}
}
