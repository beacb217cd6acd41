package cern.cmw.rda.server;

import cern.cmw.adm.ConnectionAdmin;
import cern.cmw.adm.ServerConnectionsAdmin;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;

/**
 * Waits with a bound for what the servers do in their own time, and keeps their output.
 */
public final class Wait
{
	private Wait()
	{
	}

	/**
	 * Polls the condition until it holds; fails after the given milliseconds.
	 */
	public static void until(String what, Callable<Boolean> condition, long millis) throws Exception
	{
		long end = System.currentTimeMillis() + millis;
		while(!condition.call())
		{
			if(System.currentTimeMillis() > end)
			{
				fail("not within " + millis + " ms: " + what);
			}
			Thread.sleep(50);
		}
	}

	/**
	 * Reads the process's output in a thread of its own, so that the process never blocks on a
	 * full pipe; the returned buffer fills as the process writes.
	 */
	public static StringBuffer output(Process process)
	{
		final StringBuffer text = new StringBuffer();
		final InputStream in = process.getInputStream();
		Thread reader = new Thread()
		{
			@Override
			public void run()
			{
				byte[] buffer = new byte[4096];
				try
				{
					for(int n = in.read(buffer); n >= 0; n = in.read(buffer))
					{
						text.append(new String(buffer, 0, n));
					}
				}
				catch(IOException ex)
				{
					// the process ended
				}
			}
		};
		reader.setDaemon(true);
		reader.start();
		return text;
	}

	/**
	 * The server's connection whose client gave this pid, or null.
	 */
	public static ConnectionAdmin connection(String server, int pid) throws Exception
	{
		for(ConnectionAdmin connection : new ServerConnectionsAdmin(server).getConnections())
		{
			try
			{
				if(connection.getClientInformation().getPid().equals(String.valueOf(pid)))
				{
					return connection;
				}
			}
			catch(org.omg.CORBA.OBJECT_NOT_EXIST dropped)
			{
				// the server dropped this connection after listing it
			}
		}
		return null;
	}
}
