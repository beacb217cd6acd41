package cern.cmw.rda.client;

import cern.cmw.CmwException;
import cern.cmw.Data;
import cern.cmw.IOError;
import cern.cmw.rda.client.group.GroupUpdateHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import static org.junit.Assert.fail;

/**
 * Keeps the callbacks of a reply handler (keyed by request) or of a group or subscription handler
 * (keyed by device name) for the tests to wait on: a value (a copy of the Data), an exception, or
 * the name of the callback ("done", "disconnected", "reconnected", "cancelled", "confirmed").
 */
public class Recorder extends ReplyAdapter implements GroupUpdateHandler
{
	/**
	 * Long enough for a lost server to be noticed and a restarted one to be found again (each
	 * takes up to the 10 s ping interval).
	 */
	private static final long WAIT = 25000;

	/**
	 * A Data holding one double under the default tag.
	 */
	public static Data value(double value)
	{
		Data data = new Data();
		data.insert(value);
		return data;
	}

	private final List<Object[]> events = new ArrayList<Object[]>();

	/**
	 * Waits for a callback for the key (any key when null) that is an instance of the class or
	 * equals the name, takes it out and returns it; the others stay. Fails after a bound.
	 */
	public synchronized Object await(Object key, Object what) throws InterruptedException
	{
		long end = System.currentTimeMillis() + WAIT;
		while(true)
		{
			for(Iterator<Object[]> i = events.iterator(); i.hasNext();)
			{
				Object[] event = i.next();
				if((key == null || key.equals(event[0]))
					&& (what instanceof Class ? ((Class<?>)what).isInstance(event[1]) : what.equals(event[1])))
				{
					i.remove();
					return event[1];
				}
			}
			long left = end - System.currentTimeMillis();
			if(left <= 0)
			{
				fail("no " + what + " for " + key + " in " + WAIT + " ms");
			}
			wait(left);
		}
	}

	public Data awaitValue(Object key) throws InterruptedException
	{
		return (Data)await(key, Data.class);
	}

	/**
	 * Forgets every callback received so far.
	 */
	public synchronized void clear()
	{
		events.clear();
	}

	synchronized void record(Object key, Object what)
	{
		events.add(new Object[] {key, what});
		notifyAll();
	}

	@Override
	public void handleReply(Request request, Data value)
	{
		// the Data of a packet is shared by its subscribers and valid during the callback only
		record(request, value.copy());
	}

	@Override
	public void handleError(Request request, CmwException exception)
	{
		record(request, exception);
	}

	@Override
	public void done(SetRequest request)
	{
		record(request, "done");
	}

	@Override
	public void disconnected(SubscriptionRequest request)
	{
		record(request, "disconnected");
	}

	@Override
	public void reconnected(SubscriptionRequest request)
	{
		record(request, "reconnected");
	}

	@Override
	public void cancelled(SubscriptionRequest request)
	{
		record(request, "cancelled");
	}

	@Override
	public void rejected(String deviceName, CmwException why)
	{
		record(deviceName, why);
	}

	@Override
	public void confirmed(String deviceName)
	{
		record(deviceName, "confirmed");
	}

	@Override
	public void disconnected(String deviceName)
	{
		record(deviceName, "disconnected");
	}

	@Override
	public void reconnected(String deviceName)
	{
		record(deviceName, "reconnected");
	}

	@Override
	public void handleValue(String deviceName, Data value)
	{
		record(deviceName, value.copy());
	}

	@Override
	public void handleError(String deviceName, IOError exception)
	{
		record(deviceName, exception);
	}
}
