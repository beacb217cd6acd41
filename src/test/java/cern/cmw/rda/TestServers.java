package cern.cmw.rda;

import cern.cmw.Config;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Starts the project's programs in processes of their own, with this JVM's class path, the
 * configuration (cmw.config) and the directory file (cmw.directory.file) that the build gives the
 * tests, and maps devices to servers in that directory file.
 */
public final class TestServers
{
	private TestServers()
	{
	}

	/**
	 * Appends "device DEVICES SERVER" to the directory file.
	 */
	public static void mapDevices(String devices, String server) throws IOException
	{
		try(FileWriter out = new FileWriter(directoryFile(), true))
		{
			out.write("device " + devices + " " + server + "\n");
		}
	}

	/**
	 * Starts a program; its output is merged and can be read from the process.
	 */
	public static Process start(Class<?> main, String... args) throws IOException
	{
		List<String> cmd = new ArrayList<String>(Arrays.asList(
			System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
			"-Dcmw.config=" + Config.getProperty("cmw.config"),
			"-Dcmw.directory.file=" + directoryFile(), main.getName()));
		cmd.addAll(Arrays.asList(args));
		return new ProcessBuilder(cmd).redirectErrorStream(true).start();
	}

	/**
	 * Starts a device server and waits until it has bound a new endpoint under its name.
	 */
	public static Process startServer(Class<?> main, String name) throws Exception
	{
		String before = endpoint(name);
		Process server = start(main, name);
		for(int i = 0; i < 300; i++)
		{
			String now = endpoint(name);
			if(now != null && !now.equals(before))
			{
				return server;
			}
			if(!server.isAlive())
			{
				throw new IllegalStateException(name + " ended: " + output(server));
			}
			Thread.sleep(100);
		}
		server.destroyForcibly();
		throw new IllegalStateException(name + " did not bind");
	}

	/**
	 * Reads the output of a process until a line contains the text; returns all lines read.
	 */
	public static List<String> readUntil(Process process, String text) throws IOException
	{
		BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
		List<String> lines = new ArrayList<String>();
		for(String line = in.readLine(); line != null; line = in.readLine())
		{
			lines.add(line);
			if(line.contains(text))
			{
				break;
			}
		}
		return lines;
	}

	/**
	 * Waits for a process to end and returns its whole output.
	 */
	public static String output(Process process) throws Exception
	{
		String text = new String(process.getInputStream().readAllBytes());
		process.waitFor();
		return text;
	}

	/**
	 * Ends a process and every process it started.
	 */
	public static void stop(Process process) throws InterruptedException
	{
		if(process != null)
		{
			process.descendants().forEach(ProcessHandle::destroyForcibly);
			process.destroyForcibly();
			process.waitFor();
		}
	}

	private static File directoryFile()
	{
		return new File(Config.getProperty("cmw.directory.file"));
	}

	private static String endpoint(String name) throws IOException
	{
		String endpoint = null;
		if(directoryFile().exists())
		{
			for(String line : Files.readAllLines(directoryFile().toPath()))
			{
				String[] words = line.trim().split("\\s+");
				if(words.length == 3 && words[0].equals("server") && words[1].equals(name))
				{
					endpoint = words[2];
				}
			}
		}
		return endpoint;
	}
}
