package cern.cmw.rda.test.perf.wsMonitor;

import cern.cmw.rda.TestServers;
import cern.cmw.rda.examples.NoiseGeneratorServer;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * WsSub (JOBS.md 11) run from its main against a NoiseGeneratorServer of the 155 simulated devices.
 */
public class WsSubTest
{
	private Process server;
	private Process program;

	@After
	public void stopAll() throws Exception
	{
		TestServers.stop(program);
		TestServers.stop(server);
	}

	/**
	 * Every subscription and get succeeds (an error ends it with status 3) and the timings are
	 * printed.
	 */
	@Test(timeout = 60000)
	public void wsSubPrintsTimings() throws Exception
	{
		TestServers.mapDevices("_CmwSim_cfv-sr7-bpmb1la_0.tst0..154", "WS-NOISE");
		server = TestServers.startServer(NoiseGeneratorServer.class, "WS-NOISE");
		program = TestServers.start(WsSub.class, "WS-TEST", "CPS.USER.ALL", "4043", "AQN", "CCV");
		List<String> lines = new ArrayList<String>();
		for(String line : TestServers.output(program).split("\n"))
		{
			// JacORB may warn of its busy thread pool.
			if(!line.contains(" WARN org.jacorb."))
			{
				lines.add(line);
			}
		}
		assertEquals(String.join("\n", lines), 0, program.exitValue());
		String[] labels = {"init time", "DB query (get WS device names) time", "get device handles time",
			"monitor on time", null, "Total CMW initialization", null, "get time"};
		assertEquals("Statistics for WS WS-TEST (310 subscriptions)", lines.get(0));
		assertEquals(labels.length + 1, lines.size());
		for(int i = 0; i < labels.length; i++)
		{
			String line = lines.get(i + 1);
			assertTrue(line, labels[i] == null ? line.isEmpty() : line.matches(Pattern.quote(labels[i]) + " \\d+"));
		}
	}
}
