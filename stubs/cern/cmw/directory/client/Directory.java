package cern.cmw.directory.client;

import cern.cmw.Config;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the directory server client.
 * The directory is one text file shared by every process of the machine, named by the property
 * cmw.directory.file (default cmw-directory.txt in java.io.tmpdir). One entry a line, words
 * separated by blanks, '#' starts a comment:
 * <pre>
 * server NAME [ENDPOINT]    written by bind, one line a name; no endpoint: known but not bound
 * device DEVICE SERVER      DEVICE is a name or a range such as TST.DEV1..100; the last match wins
 * </pre>
 * A server named by a server or a device line is known. Each access locks the file, shared to
 * read it and exclusive to change it.
 */
public class Directory {

	private static final Directory INSTANCE = new Directory();

	/**
	 * PREFIX FROM..[PREFIX]TO, e.g. TST.DEV1..100 or TST.DEV1..TST.DEV100
	 */
	private static final Pattern RANGE = Pattern.compile("(.*?)(\\d{1,9})\\.\\.(?:\\1)?(\\d{1,9})");

	private Directory() {
	}

	public static Directory getInstance() {
		return INSTANCE;
	}

	/**
	 * Records the server's name and endpoint, replacing an earlier binding of the same name.
	 */
	public synchronized void bind(ServerInfo info) throws DirectoryException, OperationFailedException {
		String name = info.getServerName();
		String endpoint = info.getEndpoint();
		if (!isWord(name) || !isWord(endpoint))
			throw new DirectoryException("cannot bind server '" + name + "' to endpoint '" + endpoint + "'");
		File file = file();
		try (RandomAccessFile raf = new RandomAccessFile(file, "rw"); FileChannel channel = raf.getChannel()) {
			// released when the channel closes
			channel.lock();
			StringBuilder text = new StringBuilder();
			for (String line : read(channel)) {
				String[] words = words(line);
				if (!(words.length >= 2 && words[0].equals("server") && words[1].equals(name)))
					text.append(line).append('\n');
			}
			text.append("server ").append(name).append(' ').append(endpoint).append('\n');
			ByteBuffer buffer = ByteBuffer.wrap(text.toString().getBytes(StandardCharsets.UTF_8));
			channel.truncate(0);
			while (buffer.hasRemaining())
				channel.write(buffer, buffer.position());
		} catch (IOException e) {
			throw new OperationFailedException("Cannot write directory file " + file + ": " + e, e);
		}
	}

	/**
	 * Gives a ServerInfo whose name is null when the directory does not know the server.
	 */
	public synchronized ServerInfo getServerInfo(String name) throws DirectoryException, OperationFailedException {
		if (!isWord(name))
			throw new DirectoryException("invalid server name '" + name + "'");
		return server(entries(), name);
	}

	/**
	 * Gives the device with its server, whose name is null when the device is not known.
	 */
	public synchronized DeviceInfo getDeviceInfo(String device) throws OperationFailedException {
		return device(entries(), device);
	}

	/**
	 * One DeviceInfo per name, in the order of the names.
	 */
	public synchronized List<DeviceInfo> getDeviceInfo(List<String> devices) throws OperationFailedException {
		List<String[]> entries = entries();
		List<DeviceInfo> infos = new ArrayList<DeviceInfo>();
		for (String device : devices)
			infos.add(device(entries, device));
		return infos;
	}

	private static File file() {
		return new File(Config.getProperty("cmw.directory.file",
				new File(System.getProperty("java.io.tmpdir"), "cmw-directory.txt").getPath()));
	}

	/**
	 * The words of every line; a missing file is an empty directory.
	 */
	private static List<String[]> entries() throws OperationFailedException {
		File file = file();
		if (!file.exists())
			return Collections.emptyList();
		try (RandomAccessFile raf = new RandomAccessFile(file, "r"); FileChannel channel = raf.getChannel()) {
			channel.lock(0, Long.MAX_VALUE, true);
			List<String[]> entries = new ArrayList<String[]>();
			for (String line : read(channel))
				entries.add(words(line));
			return entries;
		} catch (IOException e) {
			throw new OperationFailedException("Cannot read directory file " + file + ": " + e, e);
		}
	}

	private static List<String> read(FileChannel channel) throws IOException {
		ByteBuffer buffer = ByteBuffer.allocate((int) channel.size());
		while (buffer.hasRemaining() && channel.read(buffer, buffer.position()) >= 0)
			;
		String text = new String(buffer.array(), 0, buffer.position(), StandardCharsets.UTF_8);
		List<String> lines = new ArrayList<String>();
		BufferedReader reader = new BufferedReader(new StringReader(text));
		for (String line = reader.readLine(); line != null; line = reader.readLine())
			lines.add(line);
		return lines;
	}

	private static String[] words(String line) {
		int comment = line.indexOf('#');
		String text = (comment < 0 ? line : line.substring(0, comment)).trim();
		return text.isEmpty() ? new String[0] : text.split("\\s+");
	}

	private static boolean isWord(String text) {
		return text != null && text.matches("[^\\s#]+");
	}

	private static ServerInfo server(List<String[]> entries, String name) {
		boolean known = false;
		String endpoint = null;
		for (String[] words : entries) {
			if (words.length >= 2 && words[0].equals("server") && words[1].equals(name)) {
				known = true;
				endpoint = words.length > 2 ? words[2] : null;
			} else if (words.length >= 3 && words[0].equals("device") && words[2].equals(name)) {
				known = true;
			}
		}
		return known ? ServerInfo.createRDA(name, endpoint) : new ServerInfo(null, null, null);
	}

	private static DeviceInfo device(List<String[]> entries, String device) {
		String server = null;
		for (String[] words : entries)
			if (words.length >= 3 && words[0].equals("device") && matches(words[1], device))
				server = words[2];
		return new DeviceInfo(device, server == null ? new ServerInfo(null, null, null) : server(entries, server));
	}

	private static boolean matches(String entry, String device) {
		if (entry.equals(device))
			return true;
		Matcher range = RANGE.matcher(entry);
		if (device == null || !range.matches() || !device.startsWith(range.group(1)))
			return false;
		String number = device.substring(range.group(1).length());
		if (!number.matches("0|[1-9]\\d{0,8}"))
			return false;
		int n = Integer.parseInt(number);
		return Integer.parseInt(range.group(2)) <= n && n <= Integer.parseInt(range.group(3));
	}

}
