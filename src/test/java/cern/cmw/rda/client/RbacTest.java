package cern.cmw.rda.client;

import cern.cmw.BadParameter;
import cern.cmw.BadToken;
import cern.cmw.Data;
import cern.cmw.InternalException;
import cern.cmw.rda.TestServers;
import cern.cmw.rda.client.IRDAService.GetElement;
import cern.cmw.rda.server.DeviceServerBase;
import cern.cmw.rda.server.IOPoint;
import cern.cmw.rda.server.ValueChangeListener;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * RBAC tokens and the context of list calls. The servers here take a token
 * without looking at it, so what reaches a server is seen through a device server that gives back
 * the context of a get (RBAC.DEV1..9).
 * These servers report no RBAC version, so they accept the old part of a combined token only.
 */
public class RbacTest
{
	private static Process server;
	private static RDAService rda;

	/**
	 * A device server whose get gives back the context it received, whose set fails without a
	 * user in it, and which refuses the first subscription of each device.
	 */
	public static final class ContextServer extends DeviceServerBase
	{
		private final Set<String> subscribed = ConcurrentHashMap.newKeySet();

		private ContextServer(String name) throws InternalException
		{
			super(name);
		}

		@Override
		public Data get(IOPoint iop, Data context)
		{
			return context;
		}

		@Override
		public void set(IOPoint iop, Data value, Data context) throws BadParameter
		{
			if (!context.contains("user"))
			{
				throw new BadParameter("No user in the context");
			}
		}

		@Override
		public void monitorOn(IOPoint iop, ValueChangeListener listener) throws BadParameter
		{
			if (subscribed.add(iop.getDeviceName()))
			{
				throw new BadParameter("First subscription refused");
			}
		}

		@Override
		public void monitorOff(IOPoint iop, ValueChangeListener listener)
		{
		}

		public static void main(String[] args) throws Exception
		{
			new ContextServer(args[0]).runServer();
		}
	}

	@BeforeClass
	public static void startServer() throws Exception
	{
		TestServers.mapDevices("RBAC.DEV1..9", "RBAC-CONTEXT");
		server = TestServers.startServer(ContextServer.class, "RBAC-CONTEXT");
		rda = RDAService.init();
	}

	@AfterClass
	public static void stopServer() throws Exception
	{
		TestServers.stop(server);
	}

	/**
	 * "COMBINED", the length of the old token (4 bytes, least significant first), the old token,
	 * the new one.
	 */
	private static byte[] combined(byte[] oldToken, byte[] newToken)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes("COMBINED".getBytes());
		out.writeBytes(new byte[] {(byte)oldToken.length, 0, 0, 0});
		out.writeBytes(oldToken);
		out.writeBytes(newToken);
		return out.toByteArray();
	}

	@Test
	public void tokensAreCutToWhatTheServerAccepts() throws Exception
	{
		DeviceHandle device = rda.getDeviceHandle("RBAC.DEV1");
		byte[] oldToken = "old token".getBytes();
		byte[] newToken = "new token".getBytes();
		Data context = new Data();
		context.insert("_rbac.fullToken", combined(oldToken, newToken));
		context.insert("user", "test");
		Data seen = device.get("P", null, context);
		assertArrayEquals(oldToken, seen.extractByteArray("_rbac.fullToken"));
		assertEquals("test", seen.extractString("user"));
		assertArrayEquals(combined(oldToken, newToken), context.extractByteArray("_rbac.fullToken"));

		Data newOnly = new Data();
		newOnly.insert("_rbac.fullToken", newToken);
		assertThrows(BadToken.class, () -> device.get("P", null, newOnly));

		try
		{
			rda.setRBACToken(combined(oldToken, newToken));
			assertThrows(BadToken.class, () -> rda.setRBACToken(newToken));
		}
		finally
		{
			rda.setRBACToken(null);
		}
	}

	/**
	 * The one context of a list call, its token cut to this server's part, reaches the get or
	 * set of every entry.
	 */
	@Test
	public void listCallsGiveEveryEntryTheContext() throws Exception
	{
		byte[] oldToken = "old token".getBytes();
		Data context = new Data();
		context.insert("_rbac.fullToken", combined(oldToken, "new token".getBytes()));
		context.insert("user", "test");
		List<String> entries = Arrays.asList("RBAC.DEV2/P", "RBAC.DEV3/P", "RBAC.DEV4/P");
		for(GetElement element : rda.listGet(entries, null, context))
		{
			assertEquals("test", element.value.extractString("user"));
			assertArrayEquals(oldToken, element.value.extractByteArray("_rbac.fullToken"));
		}
		List<Data> values = Arrays.asList(Recorder.value(1.0), Recorder.value(2.0), Recorder.value(3.0));
		assertEquals(Arrays.asList(null, null, null), rda.listSet(entries, values, null, context));
	}
}
