/*
 * Checks the version the library reports against the project's build file, the pid and version
 * that a running SimpleServer reports through ServerAdmin, and the name of the current process.
 * Only the first test starts a process, and it stops it in finally so a failing assertion leaves
 * no server behind.
 */
package cern.cmw.rda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cern.cmw.adm.ServerAdmin;
import cern.cmw.rda.examples.SimpleServer;
import cern.cmw.util.SystemUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * Version from the version resource, SystemUtils pid and process name.
 */
public class VersionTest
{
	@Test(timeout = 60000)
	public void serverReportsItsPidAndVersion() throws Exception
	{
		Process server = TestServers.startServer(SimpleServer.class, "VERSIONSRV");
		try
		{
			ServerAdmin admin = new ServerAdmin("VERSIONSRV");
			// The server reports its pid as a string, so it is compared with the decimal form of
			// the started process's pid.
			assertEquals(Long.toString(server.pid()), admin.getServerInformation().getPid());
			assertEquals(Version.version, admin.getState().extractString("rda.version"));
		}
		finally
		{
			TestServers.stop(server);
		}
	}

	@Test
	public void versionIsTheProjectVersion() throws Exception
	{
		// The project's own version, from the build file this test runs in.
		Matcher pom = Pattern.compile("<artifactId>cmw-rda</artifactId>\\s*<version>(\\d+)\\.(\\d+)\\.(\\d+)</version>")
			.matcher(new String(Files.readAllBytes(Paths.get("pom.xml"))));
		assertTrue(pom.find());
		assertEquals(pom.group(1) + "." + pom.group(2) + "." + pom.group(3), Version.version);
		// The integer form gives the minor and patch numbers two decimal digits each: 2.7.0 gives
		// 2 * 10000 + 7 * 100 + 0 = 20700.
		assertEquals(Integer.parseInt(pom.group(1)) * 10000 + Integer.parseInt(pom.group(2)) * 100
			+ Integer.parseInt(pom.group(3)), Version.versionAsInt);
	}

	@Test
	public void processNameIsTheJavaProgram()
	{
		assertEquals("java", new File(SystemUtils.getCurrentProcessName()).getName());
	}
}
