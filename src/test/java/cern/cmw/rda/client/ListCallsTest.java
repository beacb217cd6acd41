/*
 * Starts SimpleServer and NoiseGeneratorServer under names of their own for the class and sends
 * list calls through one RDAService. Each list mixes entries of both servers with unknown devices
 * or properties, and the assertions check by index that a result list is as long as its input and
 * that a failure stays at its own entry while the others succeed. Subscription results go through
 * assertSubscribed, which waits for a value on each good entry and then cancels them together.
 */
package cern.cmw.rda.client;

import cern.cmw.BadParameter;
import cern.cmw.Data;
import cern.cmw.rda.TestServers;
import cern.cmw.rda.client.IRDAService.GetElement;
import cern.cmw.rda.client.IRDAService.SubscriptionResult;
import cern.cmw.rda.examples.NoiseGeneratorServer;
import cern.cmw.rda.examples.SimpleServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The list calls of RDAService: entries "device/property" of two servers (SimpleServer
 * for TSTGM.DEV2..100, the NoiseGenerator server for LSTN.DEV1..9) and unknown ones, mixed, give
 * one result per entry in input order, errors per entry.
 */
public class ListCallsTest
{
	private static Process simple;
	private static Process noise;
	private static RDAService rda;

	@BeforeClass
	public static void startServers() throws Exception
	{
		TestServers.mapDevices("TSTGM.DEV2..100", "LIST-SIMPLE");
		TestServers.mapDevices("LSTN.DEV1..9", "LIST-NOISE");
		simple = TestServers.startServer(SimpleServer.class, "LIST-SIMPLE");
		noise = TestServers.startServer(NoiseGeneratorServer.class, "LIST-NOISE");
		rda = RDAService.init();
	}

	@AfterClass
	public static void stopServers() throws Exception
	{
		TestServers.stop(simple);
		TestServers.stop(noise);
	}

	@Test
	public void listSetAndGet() throws Exception
	{
		// Index 3 writes 150 to a CCV whose range is 0 to 100, and index 4 names an unmapped
		// device; the three writes before them must still succeed.
		List<String> errors = rda.listSet(
			Arrays.asList("LSTN.DEV1/CCV", "TSTGM.DEV5/X", "LSTN.DEV3/CCV", "LSTN.DEV2/CCV", "NOPE.DEV1/X"),
			Arrays.asList(Recorder.value(11.0), Recorder.value(0.5), Recorder.value(33.0), Recorder.value(150.0), Recorder.value(1.0)), null);
		assertEquals(5, errors.size());
		assertNull(errors.get(0));
		assertNull(errors.get(1));
		assertNull(errors.get(2));
		assertEquals("Value out of range (0 ... 100)", errors.get(3));
		assertTrue(errors.get(4).contains("not known by naming server"));

		Data context = new Data();
		context.insert("user", "test");
		// Reads back what was written above: index 0 gives 11 and index 4 gives 33, while index 3
		// asks LSTN.DEV2 for a property it lacks.
		List<GetElement> got = rda.listGet(
			Arrays.asList("LSTN.DEV1/CCV", "TSTGM.DEV5/X", "NOPE.DEV1/X", "LSTN.DEV2/NOPROP", "LSTN.DEV3/CCV"),
			"CPS.USER.ALL", context);
		assertEquals(5, got.size());
		assertEquals(11.0, got.get(0).value.extractDouble(), 0.0);
		assertTrue(got.get(1).value.extractDouble() < 1.0);
		assertNull(got.get(1).errorCause);
		assertNull(got.get(2).value);
		assertTrue(got.get(2).errorCause.contains("not known by naming server"));
		assertNull(got.get(3).value);
		assertEquals("No such property", got.get(3).errorCause);
		assertEquals(33.0, got.get(4).value.extractDouble(), 0.0);

		// An entry with no slash, and a value list shorter than the entry list, make the whole
		// call fail with BadParameter instead of giving errors per entry.
		assertThrows(BadParameter.class, () -> rda.listGet(Arrays.asList("LSTN.DEV1"), null));
		assertThrows(BadParameter.class, () -> rda.listSet(Arrays.asList("LSTN.DEV1/CCV"), new ArrayList<Data>(), null));
	}

	@Test
	public void listSubscribeAndUnsubscribe() throws Exception
	{
		List<String> entries = Arrays.asList("LSTN.DEV4/AQN", "TSTGM.DEV6/X", "NOPE.DEV1/X", "LSTN.DEV5/NOPROP", "TSTGM.DEV7/Y");
		Recorder replies = new Recorder();
		List<SubscriptionResult> results = rda.listSubscribe(entries, null, replies);
		assertEquals(5, results.size());
		assertTrue(results.get(2).errorCause.contains("not known by naming server"));
		// A missing property fails at the server, so the result has no request but does name the
		// server that refused it.
		assertNull(results.get(3).request);
		assertEquals("No such property", results.get(3).errorCause);
		assertEquals("LIST-NOISE", results.get(3).serverName);
		assertSubscribed(entries, results, replies, 0, 1, 4);
	}

	/**
	 * On-change entries are subscribed one by one, and so are the periodic ones with a context
	 * (these servers' version, 2.7.0, takes no context in list calls).
	 */
	@Test
	public void listSubscribeOnChangeAndWithContext() throws Exception
	{
		Data context = new Data();
		context.insert("user", "test");
		Recorder replies = new Recorder();
		List<String> onChange = Arrays.asList("LSTN.DEV6/CCV", "NOPE.DEV2/X", "LSTN.DEV7/TIME", "TSTGM.DEV8/X");
		List<SubscriptionResult> results = rda.listSubscribe(onChange, null, context, true, replies);
		assertEquals(4, results.size());
		assertTrue(results.get(1).errorCause.contains("not known by naming server"));
		assertTrue(results.get(2).errorCause.contains("No such property"));
		// Index 0 must be an on-change subscription; index 3 shows that a SimpleServer entry in
		// the same on-change list is subscribed as well.
		assertTrue(((SubscriptionRequest)results.get(0).request).isOnChange());
		assertSubscribed(onChange, results, replies, 0, 3);

		List<String> periodic = Arrays.asList("LSTN.DEV8/TIME", "LSTN.DEV8/CCV");
		results = rda.listSubscribe(periodic, null, context, replies);
		// LSTN.DEV8/TIME fails here while CCV of the same device succeeds, so one entry's error
		// does not stop the rest.
		assertNull(results.get(0).request);
		assertNotNull(results.get(0).errorCause);
		assertSubscribed(periodic, results, replies, 1);
	}

	/**
	 * The entries at the indexes have their own subscription, which gives values and is
	 * cancelled by listUnsubscribe.
	 */
	private static void assertSubscribed(List<String> entries, List<SubscriptionResult> results, Recorder replies,
		int... indexes) throws Exception
	{
		List<ISubscriptionRequest> requests = new ArrayList<ISubscriptionRequest>();
		for(int i : indexes)
		{
			SubscriptionRequest request = (SubscriptionRequest)results.get(i).request;
			assertNull(results.get(i).errorCause);
			// The request must belong to the entry at the same index, which checks that results
			// keep input order.
			assertEquals(entries.get(i), request.getDeviceHandle().getDeviceName() + "/" + request.getPropertyName());
			// A value must arrive before cancelling, so each subscription is known to deliver.
			replies.awaitValue(request);
			requests.add(request);
		}
		// All are cancelled in one list call; each must then be reported as cancelled and no
		// longer pending.
		rda.listUnsubscribe(requests);
		for(ISubscriptionRequest request : requests)
		{
			replies.await(request, "cancelled");
			assertFalse(((SubscriptionRequest)request).isPending());
		}
	}
}
