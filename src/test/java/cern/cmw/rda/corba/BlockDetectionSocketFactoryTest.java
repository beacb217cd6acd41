/*
 * Checks the socket factory in three ways: a socket it creates to a local listener that never
 * reads, repeated failed connections to an unresolvable host measured by this process's open file
 * descriptors, and a separate JacORB ORB configured to use it. The host comes from the Config
 * loaded before any test runs.
 */
package cern.cmw.rda.corba;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import cern.cmw.Config;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.stream.Stream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * BlockDetectionSocketFactory as JacORB's socket factory; a write that makes no progress fails
 * after about 10 s.
 */
public class BlockDetectionSocketFactoryTest
{
	private static String HOST;

	@BeforeClass
	public static void loadConfig() throws Exception
	{
		if (!Config.loaded())
		{
			Config.load();
		}
		// OAIAddr gives the local address that each listener binds to and each client socket
		// connects to.
		HOST = Config.getProperty("OAIAddr");
	}

	@Test(timeout = 30000)
	public void writeToPeerThatNeverReadsFailsAfterTenSeconds() throws Exception
	{
		// With a backlog of 1 and no reads from the peer, each write blocks once the socket
		// buffers are full.
		try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getByName(HOST));
			Socket socket = new BlockDetectionSocketFactory().createSocket(HOST, listener.getLocalPort());
			Socket peer = listener.accept())
		{
			OutputStream out = socket.getOutputStream();
			byte[] chunk = new byte[65536];
			// lastProgress is updated after each completed write, so stalled measures only the
			// final blocked write.
			long lastProgress = System.currentTimeMillis();
			try
			{
				while (true)
				{
					out.write(chunk);
					lastProgress = System.currentTimeMillis();
				}
			}
			catch (IOException expected)
			{
				long stalled = System.currentTimeMillis() - lastProgress;
				// The window of 9 to 20 s allows for the limit of about 10 s plus timing slack,
				// and the 30 s test timeout bounds the loop if no failure ever comes.
				assertTrue(expected + " after " + stalled + " ms", stalled >= 9000 && stalled < 20000);
				assertTrue(expected.getMessage(), expected.getMessage().startsWith("Blocked write"));
			}
		}
	}

	/**
	 * A connection to a host that cannot be resolved fails and leaves no channel open behind it.
	 */
	@Test
	public void unresolvableHostLeavesNothingOpen() throws Exception
	{
		// Counting the entries of /proc/self/fd makes this check depend on Linux.
		long before = openFiles();
		for (int i = 0; i < 20; i++)
		{
			assertThrows(Exception.class, () -> new BlockDetectionSocketFactory().createSocket("nohost.invalid", 1));
		}
		long after = openFiles();
		// A leak of one descriptor per attempt would give a growth of 20 and fail, while a growth
		// below 20 leaves room for unrelated files opened in the meantime.
		assertTrue(before + " open files before, " + after + " after", after - before < 20);
	}

	/**
	 * A second ORB of its own (not the RDA one) with the factory configured sends a request to a
	 * peer that never answers; the thread waiting for the reply reads through the factory's stream.
	 */
	@Test(timeout = 30000)
	public void jacorbTakesTheFactoryFromItsProperty() throws Exception
	{
		Properties props = new Properties();
		props.setProperty("org.omg.CORBA.ORBClass", "org.jacorb.orb.ORB");
		props.setProperty("org.omg.CORBA.ORBSingletonClass", "org.jacorb.orb.ORBSingleton");
		props.setProperty("jacorb.orb.print_version", "off");
		props.setProperty("jacorb.net.socket_factory", BlockDetectionSocketFactory.class.getName());
		org.omg.CORBA.ORB orb = org.omg.CORBA.ORB.init(new String[0], props);
		try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getByName(HOST)))
		{
			// send_deferred returns without waiting for a reply, so the ORB connects and a thread
			// waits for an answer the peer never sends.
			orb.string_to_object("corbaloc:iiop:1.2@" + HOST + ":" + listener.getLocalPort() + "/test")
				._request("op").send_deferred();
			try (Socket peer = listener.accept())
			{
				// The loop polls up to 100 times at 50 ms intervals, about 5 s in all, for that
				// reader thread to appear.
				for (int i = 0; i < 100 && !readingThroughFactory(); i++)
				{
					Thread.sleep(50);
				}
				assertTrue(readingThroughFactory());
			}
		}
		finally
		{
			// The ORB is shut down without waiting for pending requests, since the peer never
			// replies.
			orb.shutdown(false);
			orb.destroy();
		}
	}

	private static long openFiles() throws IOException
	{
		try (Stream<Path> files = Files.list(Paths.get("/proc/self/fd")))
		{
			return files.count();
		}
	}

	private static boolean readingThroughFactory()
	{
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
		{
			for (StackTraceElement frame : stack)
			{
				// Matching by class-name suffix and method name across the stack of every live
				// thread means any thread of this process reading through the factory's inner
				// stream counts.
				if (frame.getClassName().endsWith("$BlockDetectionInputStream") && frame.getMethodName().equals("read"))
				{
					return true;
				}
			}
		}
		return false;
	}
}
