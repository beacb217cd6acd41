package cern.cmw.adm;

import cern.cmw.BadParameter;
import cern.cmw.NoConnection;
import cern.cmw.corba.rda.RDAServerHelper;
import cern.cmw.rda.TestServers;
import cern.cmw.rda.client.CmwDirectoryServer;
import cern.cmw.rda.client.DeviceInfo;
import cern.cmw.rda.client.RDAService;
import cern.cmw.rda.examples.NoiseGeneratorServer;
import cern.cmw.rda.server.Wait;

import java.util.Arrays;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Servers and devices found through the directory by its callers, CorbaResolver
 * (administration) and CmwDirectoryServer (RDAService's device directory); the name cache.
 */
public class DirectoryTest
{
	private static final String SERVER = "SRV-DIRECTORY";

	private static Process server;

	@BeforeClass
	public static void startServer() throws Exception
	{
		TestServers.mapDevices("DIRT.DEV1..5", SERVER);
		TestServers.mapDevices("DIRT.LOST", "SRV-UNBOUND");
		server = TestServers.startServer(NoiseGeneratorServer.class, SERVER);
		Wait.output(server);
	}

	@AfterClass
	public static void stopServer() throws Exception
	{
		TestServers.stop(server);
	}

	/**
	 * A bound server is resolved to its object; a device mapped to it leads to it, alone or in a
	 * list, where an unmapped device is refused.
	 */
	@Test
	public void boundServerAndMappedDevicesFound() throws Exception
	{
		RDAService.init();
		assertEquals(SERVER, RDAServerHelper.narrow(CorbaResolver.resolve(SERVER, false))
			.getServerInformation().name);

		DeviceInfo device = new CmwDirectoryServer().getDeviceInfo("DIRT.DEV5");
		assertEquals(SERVER, device.serverForGet());
		assertEquals(SERVER, device.serverForMon());
		assertTrue(device.locationForSet().startsWith("IOR:"));
		assertEquals(50.0, RDAService.init().getDeviceHandle("DIRT.DEV5").get("CCV").extractDouble(), 0);

		Map<String, Object> devices = new CmwDirectoryServer().getDeviceInfo(Arrays.asList("DIRT.DEV1", "DIRT.DEV6"));
		assertEquals(SERVER, ((DeviceInfo)devices.get("DIRT.DEV1")).serverForSet());
		assertEquals("Device 'DIRT.DEV6' is not known by naming server",
			((BadParameter)devices.get("DIRT.DEV6")).getMessage());
	}

	/**
	 * A server the directory does not know, and one it knows (a device is mapped to it) but that
	 * never bound, are refused with their own messages by each caller.
	 */
	@Test
	public void unknownAndUnboundServersRefused() throws Exception
	{
		assertResolveRefused("SRV-NOWHERE", "'SRV-NOWHERE' is unknown by naming server");
		assertResolveRefused("SRV-UNBOUND", "'SRV-UNBOUND' is not bound to naming server");
		try
		{
			new ServerAdmin("SRV-NOWHERE");
			fail("SRV-NOWHERE is unknown");
		}
		catch(BadParameter ex)
		{
			assertEquals("'SRV-NOWHERE' is unknown by naming server", ex.getMessage());
		}
		assertDeviceRefused("DIRT.LOST", "Server 'SRV-UNBOUND' is not bound to naming server");
		assertDeviceRefused("DIRT.NONE", "Device 'DIRT.NONE' is not known by naming server");
		try
		{
			RDAService.init().getDeviceHandle("DIRT.DEV1", "SRV-NOWHERE");
			fail("SRV-NOWHERE is unknown");
		}
		catch(BadParameter ex)
		{
			assertEquals("Server 'SRV-NOWHERE' is not known by naming server", ex.getMessage());
		}
	}

	/**
	 * A restarted server binds a new endpoint under its name and is found there again, except
	 * through the name cache, which keeps the old endpoint until it is emptied (every 10 s).
	 */
	@Test
	public void restartedServerFoundAgainExceptThroughNameCache() throws Exception
	{
		RDAService.init();
		String before = new CmwDirectoryServer().getDeviceInfo("DIRT.DEV2").locationForGet();
		for(int attempt = 0; ; attempt++)
		{
			org.omg.CORBA.Object cached = CorbaResolver.resolve(SERVER, true);
			TestServers.stop(server);
			server = TestServers.startServer(NoiseGeneratorServer.class, SERVER);
			Wait.output(server);
			if(CorbaResolver.resolve(SERVER, true) == cached)
			{
				break;
			}
			// the cache was emptied meanwhile; it cannot be again within 10 s
			assertEquals(0, attempt);
		}
		ServerAdmin.setCacheEnabled(true);
		try
		{
			new ServerAdmin(SERVER);
			fail("the cached endpoint is the old server's");
		}
		catch(NoConnection ex)
		{
			assertEquals("Server '" + SERVER + "' is down or unreachable", ex.getMessage());
		}
		finally
		{
			ServerAdmin.setCacheEnabled(false);
		}
		assertEquals(String.valueOf(server.pid()), new ServerAdmin(SERVER).getServerInformation().getPid());
		assertNotEquals(before, new CmwDirectoryServer().getDeviceInfo("DIRT.DEV2").locationForGet());
	}

	private static void assertResolveRefused(String server, String why) throws Exception
	{
		try
		{
			CorbaResolver.resolve(server, false);
			fail(server + " resolved");
		}
		catch(BadParameter ex)
		{
			assertEquals(why, ex.getMessage());
		}
	}

	private static void assertDeviceRefused(String device, String why) throws Exception
	{
		try
		{
			new CmwDirectoryServer().getDeviceInfo(device);
			fail(device + " found");
		}
		catch(BadParameter ex)
		{
			assertEquals(why, ex.getMessage());
		}
	}
}
