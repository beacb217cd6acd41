/*
 * Starts SimpleServer child processes whose configuration is the current file with extra lines
 * appended, then asks the running server through ServerAdmin which logger factory, logger names
 * and levels it took. The other tests run in this process: one watches System.out and a log4j
 * appender to see which levels get through each factory, and one loads a temporary properties file
 * into Config. Config and Logger state is static and shared with later tests, so every test puts
 * back what it changes (cmw.config, stdout, logger levels, system properties) in a finally block
 * or in stop.
 */
package cern.cmw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cern.cmw.adm.LoggerInfo;
import cern.cmw.adm.ServerAdmin;
import cern.cmw.logging.L4JLoggerFactory;
import cern.cmw.rda.MessageLogger;
import cern.cmw.rda.TestServers;
import cern.cmw.rda.examples.SimpleServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.After;
import org.junit.Test;

/**
 * Config, Logger with the default and the log4j factory, prefixes, MessageLogger; LogLevel
 * parsing and level filtering through Logger.
 */
public class ConfigLoggerTest
{
	/**
	 * Set by startServer and cleaned up by stop after each test.
	 */
	private Process server;
	private File configFile;

	@After
	public void stop() throws Exception
	{
		TestServers.stop(server);
		// configFile stays null in the tests that never call startServer.
		if (configFile != null)
		{
			configFile.delete();
		}
	}

	/**
	 * Starts SimpleServer with the test configuration plus the given lines, handed to it as a
	 * file path or as a URL.
	 */
	private void startServer(String name, boolean asUrl, String... lines) throws Exception
	{
		// The temporary file holds the original configuration text followed by the extra lines, so
		// the extra settings come last.
		String original = Config.getProperty("cmw.config");
		configFile = File.createTempFile("cmw-config", ".properties");
		Files.write(configFile.toPath(), (new String(Files.readAllBytes(Paths.get(original))) + "\n"
			+ String.join("\n", lines) + "\n").getBytes());
		// As a URL this is a file: URI string, so both ways Config is told where its file is get
		// tested.
		Config.setProperty("cmw.config", asUrl ? configFile.toURI().toString() : configFile.getPath());
		try
		{
			server = TestServers.startServer(SimpleServer.class, name);
		}
		finally
		{
			// The property only has to hold while the child is launched, so it is put back at
			// once, even when the start fails.
			Config.setProperty("cmw.config", original);
		}
	}

	private static Map<String,LogLevel> loggers(String server) throws Exception
	{
		Map<String,LogLevel> result = new HashMap<String,LogLevel>();
		for (LoggerInfo info : new ServerAdmin(server).getLoggerInfos())
		{
			result.put(info.getName(), info.getLevel());
		}
		return result;
	}

	@Test(timeout = 60000)
	public void log4jFactoryAndServerNamePrefixFromConfigUrl() throws Exception
	{
		// The server name replaces _SERVERNAME_ in the prefix, so every logger should be named
		// TST.CFGLOG4J.<name>. The lower-case "warning" should still parse to WARNING.
		startServer("CFGLOG4J", true, "cmw.loggerFactory=cern.cmw.logging.L4JLoggerFactory",
			"cmw.logger.sourceType=TST", "cmw.logger.sourceID=_SERVERNAME_", "cmw.defaultLogLevel=warning");
		assertEquals("log4j", new ServerAdmin("CFGLOG4J").getLogType());
		Map<String,LogLevel> loggers = loggers("CFGLOG4J");
		for (String name : new String[] {"global", "calls", "clients", "subscriptions"})
		{
			assertEquals(loggers.toString(), LogLevel.WARNING, loggers.get("TST.CFGLOG4J." + name));
		}
	}

	@Test(timeout = 60000)
	public void defaultFactoryAndFixedPrefixFromConfigFile() throws Exception
	{
		// With the fixed ID the global logger becomes TST.ID.global.
		startServer("CFGDEFAULT", false, "cmw.logger.sourceType=TST", "cmw.logger.sourceID=ID",
			"cmw.defaultLogLevel=INFO");
		assertEquals("default", new ServerAdmin("CFGDEFAULT").getLogType());
		assertEquals(LogLevel.INFO, loggers("CFGDEFAULT").get("TST.ID.global"));
		// The server's output is read up to its start message, and the last line shows the default
		// format: level, a tab, " - ", then the message.
		List<String> lines = TestServers.readUntil(server, "new server running");
		assertEquals("INFO\t - new server running", lines.get(lines.size() - 1));
	}

	@Test
	public void levelFilteringThroughBothFactories()
	{
		final List<String> log4j = new ArrayList<String>();
		org.apache.log4j.Logger target = org.apache.log4j.Logger.getLogger("cfgtest.log4j");
		// Without additivity the events reach only the collecting appender and not the appenders
		// of parent loggers.
		target.setAdditivity(false);
		target.addAppender(new AppenderSkeleton()
		{
			@Override
			protected void append(LoggingEvent event)
			{
				log4j.add(event.getLevel() + " " + event.getMessage());
			}

			@Override
			public boolean requiresLayout()
			{
				return false;
			}

			@Override
			public void close()
			{
			}
		});
		Logger plain = new LoggerFactory().createLogger("cfgtest.default");
		Logger l4j = new L4JLoggerFactory().createLogger("cfgtest.log4j");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// The default level and every logger's level are saved, because
		// MessageLogger.setTraceLevel changes them for all loggers and the finally block must
		// restore them.
		LogLevel defaultLevel = Logger.getDefaultLevel();
		Map<Logger,LogLevel> levels = new HashMap<Logger,LogLevel>();
		for (Logger l : Collections.list(Logger.getLoggers()))
		{
			levels.put(l, l.getLevel());
		}
		try
		{
			System.setOut(new PrintStream(out, true));
			// Trace level 2 is expected to mean WARNING, so out of the five calls below only error
			// and warning should come out of each logger.
			MessageLogger.setTraceLevel(2);
			assertEquals(LogLevel.WARNING, Logger.getDefaultLevel());
			for (Logger l : new Logger[] {plain, l4j})
			{
				l.error("cfgtest e");
				l.warning("cfgtest w");
				l.info("cfgtest i");
				l.trace("cfgtest t");
				l.debug("cfgtest d");
			}
			// Parsing ignores case here. At TRACE the trace call gets through and the debug call
			// does not, as the log4j list below shows.
			l4j.setLevel(LogLevel.parse("Trace"));
			l4j.trace("cfgtest t2");
			l4j.debug("cfgtest d2");
			// Trace level -1 turns logging off, so "cfgtest off" must not be printed. Level 9 then
			// gives DEBUG.
			MessageLogger.setTraceLevel(-1);
			plain.error("cfgtest off");
			MessageLogger.setTraceLevel(9);
			assertEquals(LogLevel.DEBUG, plain.getLevel());
		}
		finally
		{
			System.setOut(stdout);
			Logger.setDefaultLevel(defaultLevel);
			for (Map.Entry<Logger,LogLevel> e : levels.entrySet())
			{
				e.getKey().setLevel(e.getValue());
			}
		}
		List<String> printed = new ArrayList<String>();
		// The output is split on any line break and kept only where it contains cfgtest, because
		// other logging shares stdout.
		for (String line : out.toString().split("\\R"))
		{
			if (line.contains("cfgtest"))
			{
				printed.add(line);
			}
		}
		assertEquals(List.of("ERROR\t - cfgtest e", "WARNING\t - cfgtest w"), printed);
		// log4j shows WARNING as WARN, and the trace message arrives at log4j's DEBUG level.
		assertEquals(List.of("ERROR cfgtest e", "WARN cfgtest w", "DEBUG cfgtest t2"), log4j);
		try
		{
			LogLevel.parse("verbose");
			fail();
		}
		catch (IllegalArgumentException expected)
		{
		}
	}

	@Test
	public void configFileOverSystemProperties() throws Exception
	{
		String original = Config.getProperty("cmw.config");
		File file = File.createTempFile("cmw-config", ".properties");
		// One key is also set as a system property, one value is not an integer, and one is a
		// negative integer.
		Files.write(file.toPath(), "cfgtest.key=file\ncfgtest.bad=12a\ncfgtest.int=-7\n".getBytes());
		System.setProperty("cfgtest.key", "system");
		System.setProperty("cfgtest.system", "beneath");
		try
		{
			Config.load(file.getPath());
			assertEquals(file.getPath(), Config.configFile());
			// The file's value wins in Config, while the system property itself stays as it was.
			assertEquals("file", Config.getProperty("cfgtest.key"));
			assertEquals("system", System.getProperty("cfgtest.key"));
			// A system property the file lacks can still be read through Config.
			assertEquals("beneath", Config.getProperty("cfgtest.system"));
			// "12a" does not parse, so the default 5 is returned.
			assertEquals(5, Config.getInteger("cfgtest.bad", 5));
			assertEquals(-7, Config.getInteger("cfgtest.int", 5));
			assertNull(Config.getProperty("cfgtest.none"));
			try
			{
				// A missing file throws InternalException and leaves the file that was loaded
				// before as Config.configFile().
				Config.load(file.getPath() + ".missing");
				fail();
			}
			catch (InternalException expected)
			{
			}
			assertEquals(file.getPath(), Config.configFile());
		}
		finally
		{
			file.delete();
			System.clearProperty("cfgtest.key");
			System.clearProperty("cfgtest.system");
			for (String key : new String[] {"cfgtest.key", "cfgtest.bad", "cfgtest.int"})
			{
				// The keys from the file are removed from Config so that no later test sees them.
				Config.getProperties().remove(key);
			}
			Config.load(original);
		}
	}
}
