package cern.cmw.rda.examples;

import cern.cmw.BadParameter;
import cern.cmw.Data;
import cern.cmw.InternalException;
import cern.cmw.rda.TestServers;
import cern.cmw.rda.server.DeviceServerBase;
import cern.cmw.rda.server.IOPoint;
import cern.cmw.rda.server.ValueChangeListener;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The example programs (JOBS.md 3 to 6), each run from its main in its own process against a
 * SimpleServer for TSTGM.DEVn and a server of CPS.TGM/SCCHIST.
 */
public class ExamplesTest
{
	private static final String SIMPLE = "EXAMPLES-SIMPLE";
	private static final String TGM = "EXAMPLES-TGM";
	private static final String SUPERCYCLE = "SFTPRO MD LHC";

	private static Process simple;
	private static Process tgm;

	private final List<Process> programs = new ArrayList<Process>();

	/**
	 * Serves CPS.TGM/SCCHIST, the subscription of SubscriptionIntro, which no server of the
	 * project serves: each subscriber gets one supercycle at once.
	 */
	public static final class SupercycleServer extends DeviceServerBase
	{
		private SupercycleServer(String name) throws InternalException
		{
			super(name);
		}

		@Override
		public Data get(IOPoint iop, Data context) throws BadParameter
		{
			throw new BadParameter("No get");
		}

		@Override
		public void set(IOPoint iop, Data value, Data context) throws BadParameter
		{
			throw new BadParameter("No set");
		}

		@Override
		public void monitorOn(IOPoint iop, ValueChangeListener listener) throws BadParameter
		{
			if(!iop.getDeviceName().equals("CPS.TGM") || !iop.getPropertyName().equals("SCCHIST"))
			{
				throw new BadParameter("No such property");
			}
			Data value = new Data();
			value.insert(SUPERCYCLE);
			listener.valueUpdated(null, value, true);
		}

		@Override
		public void monitorOff(IOPoint iop, ValueChangeListener listener)
		{
		}

		public static void main(String[] args) throws Exception
		{
			new SupercycleServer(args[0]).runServer();
		}
	}

	@BeforeClass
	public static void startServers() throws Exception
	{
		// TSTGM.DEV1 goes to the SimpleServer, which has no such device.
		TestServers.mapDevices("TSTGM.DEV1..100", SIMPLE);
		TestServers.mapDevices("CPS.TGM", TGM);
		simple = TestServers.startServer(SimpleServer.class, SIMPLE);
		tgm = TestServers.startServer(SupercycleServer.class, TGM);
	}

	@AfterClass
	public static void stopServers() throws Exception
	{
		TestServers.stop(tgm);
		TestServers.stop(simple);
	}

	@After
	public void stopPrograms() throws Exception
	{
		for(Process program : programs)
		{
			TestServers.stop(program);
		}
	}

	private Process start(Class<?> main, String... args) throws Exception
	{
		Process program = TestServers.start(main, args);
		programs.add(program);
		return program;
	}

	private static BufferedReader reader(Process program)
	{
		return new BufferedReader(new InputStreamReader(program.getInputStream()));
	}

	/**
	 * JOBS.md 3: ten values, then the subscription is cancelled although the program runs on.
	 */
	@Test(timeout = 30000)
	public void subscribePrintsTenValuesThenCancels() throws Exception
	{
		BufferedReader in = reader(start(Subscribe.class, "TSTGM.DEV5", "X", "CPS.USER.ALL"));
		int values = 0;
		while(values < 10)
		{
			String line = in.readLine();
			assertNotNull("output ended after " + values + " values", line);
			if(line.equals("Value:"))
			{
				values++;
			}
		}
		// The server publishes every second: a subscription still open would print two more.
		Thread.sleep(2500);
		while(in.ready())
		{
			assertNotEquals("Value:", in.readLine());
		}
	}

	/**
	 * Example.setParameters: without a property the usage line and exit code 1, before any call.
	 */
	@Test(timeout = 10000)
	public void exampleWithoutPropertyPrintsUsage() throws Exception
	{
		Process program = start(Subscribe.class, "TSTGM.DEV5");
		assertEquals("Usage: <device> <property> [<cycle>]", TestServers.output(program).trim());
		assertEquals(1, program.exitValue());
	}

	/**
	 * JOBS.md 4: the reply of a set, and the error that the server returns for a device it lacks.
	 */
	@Test(timeout = 20000)
	public void setAsyncPrintsReplyOrError() throws Exception
	{
		String reply = TestServers.output(start(SetAsync.class, "TSTGM.DEV5", "X"));
		assertTrue(reply, reply.contains("Empty Data"));
		assertFalse(reply, reply.contains("Error"));
		String error = TestServers.output(start(SetAsync.class, "TSTGM.DEV1", "X"));
		assertTrue(error, error.contains("Error: cern.cmw.BadParameter: Device 'TSTGM.DEV1' not found"));
	}

	/**
	 * JOBS.md 5: the program stays subscribed and prints the supercycle it gets.
	 */
	@Test(timeout = 20000)
	public void subscriptionIntroPrintsSupercycle() throws Exception
	{
		BufferedReader in = reader(start(SubscriptionIntro.class));
		String line = in.readLine();
		while(line != null && !line.equals("LAST SUPERCYCLE"))
		{
			line = in.readLine();
		}
		assertNotNull("no supercycle printed", line);
		while(line != null && !line.contains(SUPERCYCLE))
		{
			line = in.readLine();
		}
		assertNotNull("no value after the heading", line);
	}

	/**
	 * JOBS.md 6: the details of the running server.
	 */
	@Test(timeout = 20000)
	public void serverInfoPrintsServerDetails() throws Exception
	{
		Process program = start(ServerInfo.class, SIMPLE);
		List<String> lines = Arrays.asList(TestServers.output(program).split("\n"));
		assertEquals(0, program.exitValue());
		Matcher upSince = Pattern.compile("up since \\.\\.\\. (.*)").matcher(lines.get(0));
		assertTrue(lines.get(0), upSince.matches());
		long started = new SimpleDateFormat("HH:mm:ss dd/MM/yy").parse(upSince.group(1)).getTime();
		assertTrue(lines.get(0), Math.abs(System.currentTimeMillis() - started) < 600000);
		assertEquals(Arrays.asList(
			"host ....... " + InetAddress.getLocalHost().getHostName(),
			"OS ......... " + System.getProperty("os.name") + " " + System.getProperty("os.version"),
			"user ....... " + System.getProperty("user.name"),
			"pid ........ " + simple.pid()), lines.subList(1, lines.size()));
	}
}
