package cern.cmw.rda.client;

import cern.cmw.BadParameter;
import cern.cmw.CmwException;
import cern.cmw.Data;
import cern.cmw.IOError;
import cern.cmw.NoConnection;
import cern.cmw.corba.cmw.DataEntry;
import cern.cmw.corba.cmw.ErrorValue;
import cern.cmw.corba.cmw._ValueHolder;
import cern.cmw.corba.rda.ReplyHandler;
import cern.cmw.corba.rda.ReplyPacket;
import cern.cmw.corba.rda.ReplyPacketComposite;
import cern.cmw.rda.TestServers;
import cern.cmw.rda.examples.NoiseGeneratorServer;

import java.lang.reflect.Field;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Subscriptions through DeviceHandle and Subscription against the NoiseGenerator server
 * (SUBN.DEV1..9; SUBR.DEV1..9 on a server that is restarted).
 * AQN subscriptions get a value or an error each second, CCV ones the value on subscribing and
 * on each set.
 */
public class SubscriptionTest
{
	private static Process noise;
	private static RDAService rda;

	@BeforeClass
	public static void startServer() throws Exception
	{
		TestServers.mapDevices("SUBN.DEV1..9", "SUB-NOISE");
		TestServers.mapDevices("SUBR.DEV1..9", "SUB-RESTART");
		noise = TestServers.startServer(NoiseGeneratorServer.class, "SUB-NOISE");
		rda = RDAService.init();
	}

	@AfterClass
	public static void stopServer() throws Exception
	{
		TestServers.stop(noise);
	}

	@Test
	public void monitorOnAndOff() throws Exception
	{
		Recorder replies = new Recorder();
		SubscriptionRequest periodic = rda.getDeviceHandle("SUBN.DEV1").monitorOn("AQN", false, replies);
		DeviceHandle generator = rda.getDeviceHandle("SUBN.DEV2");
		SubscriptionRequest onChange = generator.monitorOn("CCV", null, true, replies);
		assertEquals(50.0, replies.awaitValue(onChange).extractDouble(), 0.0);
		generator.set("CCV", Recorder.value(60.0));
		assertEquals(60.0, replies.awaitValue(onChange).extractDouble(), 0.0);
		replies.awaitValue(periodic);
		replies.awaitValue(periodic);

		// AQN fails about every second update when CCV is at the top of its range
		DeviceHandle failing = rda.getDeviceHandle("SUBN.DEV3");
		failing.set("CCV", Recorder.value(100.0));
		SubscriptionRequest errors = failing.monitorOn("AQN", false, replies);
		IOError error = (IOError)replies.await(errors, IOError.class);
		assertEquals("TEST", error.getCategory());
		assertEquals(777, error.getCode());
		assertEquals("Overrange", error.getMessage());

		for(SubscriptionRequest request : new SubscriptionRequest[] {periodic, onChange, errors})
		{
			request.getDeviceHandle().monitorOff(request);
			replies.await(request, "cancelled");
			assertFalse(request.isPending());
		}
		assertThrows(BadParameter.class, () -> generator.monitorOff(onChange));
		assertEquals("No such property",
			assertThrows(BadParameter.class, () -> generator.monitorOn("TIME", false, replies)).getMessage());
	}

	/**
	 * The server goes away: subscriptions (of handles and a Subscription) are told disconnected and
	 * calls fail with NoConnection; it comes back under the same name: they are renewed (periodic
	 * ones in a list, on-change ones one by one), told reconnected, and values come again.
	 */
	@Test
	public void subscriptionsSurviveAServerRestart() throws Exception
	{
		Process server = TestServers.startServer(NoiseGeneratorServer.class, "SUB-RESTART");
		try
		{
			Recorder replies = new Recorder();
			DeviceHandle generator = rda.getDeviceHandle("SUBR.DEV1");
			SubscriptionRequest periodic = generator.monitorOn("AQN", false, replies);
			SubscriptionRequest onChange = rda.getDeviceHandle("SUBR.DEV2").monitorOn("CCV", null, true, replies);
			Subscription subscription = subscription("SUBR.DEV3", replies);
			replies.awaitValue(periodic);
			replies.awaitValue(onChange);
			replies.awaitValue("SUBR.DEV3");

			replies.clear();
			TestServers.stop(server);
			replies.await(periodic, "disconnected");
			replies.await(onChange, "disconnected");
			replies.await("SUBR.DEV3", "disconnected");
			assertThrows(NoConnection.class, () -> generator.get("CCV"));

			replies.clear();
			server = TestServers.startServer(NoiseGeneratorServer.class, "SUB-RESTART");
			replies.await(periodic, "reconnected");
			replies.await(onChange, "reconnected");
			replies.await("SUBR.DEV3", "reconnected");
			replies.awaitValue(periodic);
			assertEquals(50.0, replies.awaitValue(onChange).extractDouble(), 0.0);
			replies.awaitValue("SUBR.DEV3");
			generator.monitorOff(periodic);
			generator.monitorOff(onChange);
			subscription.cancel();
		}
		finally
		{
			TestServers.stop(server);
		}
	}

	@Test
	public void subscriptionObject() throws Exception
	{
		rda.getDeviceHandle("SUBN.DEV6").set("CCV", Recorder.value(100.0));
		Recorder events = new Recorder();
		Subscription rejected;
		Subscription confirmed;
		// Both wait for the same pass of the manager thread, the rejected one first: the other
		// must not be left for the retry.
		synchronized(managerList())
		{
			rejected = subscription("SUBN.NOPE", events);
			confirmed = subscription("SUBN.DEV6", events);
		}
		assertTrue(((CmwException)events.await("SUBN.NOPE", BadParameter.class)).getMessage()
			.contains("not known by naming server"));
		assertTrue(rejected.isRejected());
		synchronized(managerList())
		{
			assertTrue(confirmed.isConfirmed());
		}
		events.await("SUBN.DEV6", "confirmed");
		events.awaitValue("SUBN.DEV6");
		assertEquals(777, ((IOError)events.await("SUBN.DEV6", IOError.class)).getCode());

		events.clear();
		confirmed.cancel();
		assertFalse(confirmed.isConfirmed());
		events.await("SUBN.DEV6", "disconnected");
	}

	/**
	 * A subscription refused by the server (the first one of each device) is tried again by
	 * start(); the server takes it then, and it must stay confirmed.
	 */
	@Test
	public void startAfterARejection() throws Exception
	{
		TestServers.mapDevices("SUBO.DEV1", "SUB-ONCE");
		Process server = TestServers.startServer(RbacTest.ContextServer.class, "SUB-ONCE");
		try
		{
			Recorder events = new Recorder();
			Subscription subscription = subscription("SUBO.DEV1", events);
			events.await("SUBO.DEV1", BadParameter.class);
			subscription.start();
			assertTrue(subscription.isConfirmed());
			assertFalse(subscription.isRejected());
			subscription.cancel();
		}
		finally
		{
			TestServers.stop(server);
		}
	}

	/**
	 * cancel() on a pending subscription that the manager thread is confirming at that moment
	 * (the confirmation of the one before it in the same pass starts the cancel) must cancel the
	 * confirmed request.
	 */
	@Test
	public void cancelWhileTheManagerConfirms() throws Exception
	{
		Recorder events = new Recorder();
		Subscription[] second = new Subscription[1];
		Thread canceller = new Thread(() -> second[0].cancel());
		Subscription first;
		synchronized(managerList())
		{
			first = new Subscription("SUBN.DEV7", "AQN")
			{
				@Override
				protected void handleValue(Data data)
				{
				}

				@Override
				protected void handleError(IOError exception)
				{
				}

				@Override
				protected void confirmed()
				{
					canceller.start();
					while(canceller.getState() != Thread.State.BLOCKED)
					{
						Thread.yield();
					}
				}
			};
			second[0] = subscription("SUBN.DEV8", events);
			events.clear();
		}
		events.await("SUBN.DEV8", "confirmed");
		canceller.join();
		assertFalse(second[0].isConfirmed());
		events.await("SUBN.DEV8", "disconnected");
		first.cancel();
	}

	/**
	 * A subscription to a server that is down stays pending and is retried (each second, as the
	 * build configures) until the server is back.
	 */
	@Test
	public void subscriptionRetriesUntilTheServerIsBack() throws Exception
	{
		TestServers.mapDevices("SUBL.DEV1", "SUB-LATE");
		TestServers.stop(TestServers.startServer(NoiseGeneratorServer.class, "SUB-LATE"));
		Recorder events = new Recorder();
		Subscription late = subscription("SUBL.DEV1", events);
		Thread.sleep(2500);
		assertFalse(late.isConfirmed() || late.isRejected());
		Process server = TestServers.startServer(NoiseGeneratorServer.class, "SUB-LATE");
		try
		{
			events.await("SUBL.DEV1", "confirmed");
			events.awaitValue("SUBL.DEV1");
			late.cancel();
		}
		finally
		{
			TestServers.stop(server);
		}
	}

	/**
	 * The list of the subscription manager thread, whose lock each of its passes holds.
	 */
	private static Object managerList() throws Exception
	{
		Field list = Subscription.class.getDeclaredField("subscriptions");
		list.setAccessible(true);
		return list.get(null);
	}

	private static Subscription subscription(String device, Recorder events)
	{
		return new Subscription(device, "AQN")
		{
			@Override
			protected void handleValue(Data data)
			{
				events.handleValue(getDevice(), data);
			}

			@Override
			protected void handleError(IOError exception)
			{
				events.handleError(getDevice(), exception);
			}

			@Override
			protected void rejected(CmwException why)
			{
				events.rejected(getDevice(), why);
			}

			@Override
			protected void confirmed()
			{
				events.confirmed(getDevice());
			}

			@Override
			protected void disconnected()
			{
				events.disconnected(getDevice());
			}

			@Override
			protected void reconnected()
			{
				events.reconnected(getDevice());
			}
		};
	}

	/**
	 * No server of this project sends packets, so they are sent here to the client's CORBA reply
	 * handler, as a server would, for two live subscriptions: an error entry must reach
	 * handleException as an IOError, neither carrying the value of another subscription of the
	 * packet nor wiped out by a later value entry of its own.
	 */
	@Test
	public void errorEntriesOfPackets() throws Exception
	{
		Recorder replies = new Recorder();
		SubscriptionRequest first = rda.getDeviceHandle("SUBN.DEV4").monitorOn("CCV", null, true, replies);
		SubscriptionRequest second = rda.getDeviceHandle("SUBN.DEV5").monitorOn("CCV", null, true, replies);
		replies.awaitValue(first);
		replies.awaitValue(second);
		ReplyHandler client = first.getDeviceHandle().getServerConnection(RDAService.ListOperationType.ListMonitorOperation).replyHandler;

		client.handleReplyPacket(new ReplyPacket(new DataEntry[0], new int[] {first.getId(), second.getId()},
			new _ValueHolder[] {doubleValue(42.0), overrange()}));
		assertEquals(42.0, replies.awaitValue(first).extractDouble(), 0.0);
		IOError error = (IOError)replies.await(second, IOError.class);
		assertEquals(777, error.getCode());
		assertEquals("Overrange", error.getMessage());
		assertFalse(error.getDetails().contains("value"));

		client.handleReplyPacketComposite(new ReplyPacketComposite(new DataEntry[0],
			new int[] {first.getId(), first.getId(), second.getId()}, new String[] {"status", "value", "value"},
			new _ValueHolder[] {overrange(), doubleValue(1.0), doubleValue(2.0)}));
		assertEquals(2.0, replies.awaitValue(second).extractDouble(), 0.0);
		assertEquals(777, ((IOError)replies.await(first, IOError.class)).getCode());

		first.getDeviceHandle().monitorOff(first);
		second.getDeviceHandle().monitorOff(second);
	}

	private static _ValueHolder doubleValue(double value)
	{
		_ValueHolder holder = new _ValueHolder();
		holder.doubleValue(value);
		return holder;
	}

	private static _ValueHolder overrange()
	{
		_ValueHolder holder = new _ValueHolder();
		holder.error(new ErrorValue("TEST", 777, "Overrange"));
		return holder;
	}
}
