package cern.cmw.rda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cern.cmw.Config;
import cern.cmw.rda.client.RDAService;
import cern.cmw.rda.examples.SimpleServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * A registered BlockDetectionCallback is told about a client call that blocks,
 * with the threshold taken from the configuration.
 */
public class BlockDetectorTest
{
	private Process server;
	private Process client;
	private File configFile;

	/**
	 * The client: loads the configuration, registers a callback that prints what blocked, then
	 * gets a value from the device named by the argument.
	 */
	public static void main(String[] args) throws Exception
	{
		Config.load();
		BlockDetector.getInstance(BlockDetector.DetectorType.SERVER_CONNECTION).registerCallback(
			new BlockDetectionCallback()
			{
				@Override
				public void gotBlocked(String details)
				{
					System.out.println("blocked: " + details);
				}
			});
		try
		{
			RDAService.init().getDeviceHandle(args[0]).get("X");
		}
		catch (Exception ex)
		{
			System.out.println(ex);
		}
		System.exit(0);
	}

	@After
	public void stop() throws Exception
	{
		TestServers.stop(client);
		TestServers.stop(server);
		if (configFile != null)
		{
			configFile.delete();
		}
	}

	@Test(timeout = 60000)
	public void callbackToldOfCallToStoppedServer() throws Exception
	{
		TestServers.mapDevices("TSTBLOCK.DEV1", "BLOCKSRV");
		server = TestServers.startServer(SimpleServer.class, "BLOCKSRV");
		// The server process is frozen: it accepts connections in the kernel but never answers.
		assertEquals(0, new ProcessBuilder("kill", "-STOP", Long.toString(server.pid())).start().waitFor());
		String original = Config.getProperty("cmw.config");
		configFile = File.createTempFile("cmw-config", ".properties");
		Files.write(configFile.toPath(), (new String(Files.readAllBytes(Paths.get(original)))
			+ "\ncmw.rda.blockdetection.threshold=200\ncmw.rda.blockdetection.interval=50\n").getBytes());
		Config.setProperty("cmw.config", configFile.getPath());
		try
		{
			client = TestServers.start(BlockDetectorTest.class, "TSTBLOCK.DEV1");
		}
		finally
		{
			Config.setProperty("cmw.config", original);
		}
		long start = System.currentTimeMillis();
		List<String> lines = TestServers.readUntil(client, "blocked: ");
		assertEquals(lines.toString(), "blocked: Connecting to BLOCKSRV", lines.get(lines.size() - 1));
		// Well before the defaults (30 s threshold, 10 s interval) could report it.
		assertTrue(lines.toString(), System.currentTimeMillis() - start < 10000);
	}
}
