package cern.cmw.rda.client;

import cern.cmw.Data;
import cern.cmw.rda.TestServers;
import cern.cmw.rda.examples.SimpleServer;
import org.junit.Test;
import static org.junit.Assert.*;

public class SmokeTest {
	@Test
	public void get() throws Exception {
		TestServers.mapDevices("TSTGM.DEV2..100", "SMOKE");
		Process p = TestServers.startServer(SimpleServer.class, "SMOKE");
		try {
			Data d = RDAService.init().getDeviceHandle("TSTGM.DEV3").get("X");
			assertNotNull(d);
		} finally {
			TestServers.stop(p);
		}
	}
}
