/*
 * Reads the first line of the /version classpath resource once, at class load, into version and
 * splits it on dots into major, minor and tiny. It falls back to "<undefined>" and zeros when the
 * resource is missing, unreadable or malformed.
 */
package cern.cmw.rda;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

public final class Version {

	private static final String VERSION_FILE = "/version";

	public static final String version;
	public static final int versionAsInt;
	public static final int major;
	public static final int minor;
	public static final int tiny;

	static {
		// Any failure below, including a null URL when the resource is absent, leaves this
		// default.
		String versionTemp = "<undefined>";
		try {
			URL url = Version.class.getResource(VERSION_FILE);
			InputStreamReader isr = new InputStreamReader(url.openStream());
			BufferedReader br = new BufferedReader(isr);
			String line = br.readLine();
			if (line != null)
				versionTemp = line;
			br.close();
		} catch (Exception ex) {
		}

		int majorTemp = 0;
		int minorTemp = 0;
		int tinyTemp = 0;
		String[] tokens = versionTemp.split("\\.");
		// Only exactly three parts are parsed, so "2.8" leaves all zeros. A bad later part keeps
		// the earlier ones: "2.x.1" gives major 2, minor 0, tiny 0.
		if (tokens.length == 3) {
			try {
				majorTemp = Integer.parseInt(tokens[0]);
				minorTemp = Integer.parseInt(tokens[1]);
				tinyTemp = Integer.parseInt(tokens[2]);
			} catch (NumberFormatException nfe) {
			}
		}
		
		version = versionTemp;
		major = majorTemp;
		minor = minorTemp;
		tiny = tinyTemp;
		// Example: "2.8.13" gives 2*10000 + 8*100 + 13 = 20813; a minor or tiny of 100 or more
		// spills into the next field.
		versionAsInt = major * 10000 + minor * 100 + tiny;
	}

}
