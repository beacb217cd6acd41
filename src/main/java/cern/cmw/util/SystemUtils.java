package cern.cmw.util;

import java.awt.Window;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;

import javax.swing.JFrame;

/**
 * Utility methods for system related operations, on Windows,
 * Linux OS platforms.
 * 
 */
public abstract class SystemUtils {

	public static final int INVALID_PID = -1;

	private SystemUtils() {
		;// do not create an instance of this
	}

	/**
	 * Provides current process ID.
	 * 
	 * @return current process ID or -1 if failed to recognise the PID.
	 */
	public static int getCurrentPid() {
		return ProcessUtils.getMyPid();
	}

	/**
	 * Provides current process name.
	 * 
	 * <p>
	 * If the process is a JNLP JavaWebStart process, then the return value is
	 * the actual JNLP application name.
	 * 
	 * 
	 * @return current process name, or the String representation of PID if
	 *         process name cannot be determined.
	 */
	public static String getCurrentProcessName() {
		return ProcessUtils.getMyProcessName();
	}

	/**
	 * Inner class used for algorithm implementation. It should be
	 * initialiazable to:
	 * <ul>
	 * <li>a ProcessUtilsWindows instance for Windows operating systems</li>
	 * <li>a ProcessUtilsLinux instance for Linux operating system</li>
	 * <li>a ProcessUtilsUnknown instance for other operating systems</li>
	 * <ul>
	 * 
	 */
	private static abstract class ProcessUtils {

		/**
		 * Property defining current Operating System.
		 */
		private static final boolean IS_WINDOWS = System.getProperty("os.name").startsWith("Win");
		private static final boolean IS_LINUX = System.getProperty("os.name").startsWith("Linux");

		/**
		 * Property defining line separator
		 */
		private static String NEWLINE = System.getProperty("line.separator");

		/**
		 * Extension of a program when used in a JavaWebStart application
		 */
		private static final String JNLP_SUFFIX = ".jnlp";

		private static final RuntimeMXBean JMX_RT_BEAN = ManagementFactory.getRuntimeMXBean();

		/**
		 * PID of current process, or -1 if PID cannot be found
		 */
		static int myPid = extractPid(JMX_RT_BEAN.getName());

		/**
		 * Current operating system specific process utils implementation
		 * instance
		 */
		private static ProcessUtils singleton = createProcessUtilsForPlatform();

		static int getMyPid() {
			return singleton.getPid();
		}

		static String getMyProcessName() {
			return singleton.getFullProcessNameImpl();
		}

		static String getMyShortProcessName() {
			return singleton.getShortProcessName();
		}

		protected ProcessUtils() {
		}

		/**
		 * @return the current process PID, or -1 if it fails to look up
		 *         the PID
		 */
		private final int getPid() {
			return myPid;
		}

		/***
		 * @return the short process name: for non JavaWebStart processes, it
		 *         returns the full process name; for JavaWebStart processes, it
		 *         shortens the returned process name
		 */
		private final String getShortProcessName() {
			return extractJnlpName(getFullProcessNameImpl());
		}

		/**
		 * @return the full process name
		 */
		protected abstract String getFullProcessNameImpl();

		static final class ProcessUtilsWindows extends ProcessUtils {

			private static String WIN_TASKLIST_CMD = "tasklist /V /NH /FO csv /FI \"pid eq $PID\"";

			private static String computeCmdNameOnWindows() {
				String taskListCmd = WIN_TASKLIST_CMD.replace("$PID", "" + myPid);
				try {
					Process process = Runtime.getRuntime().exec(taskListCmd);
					String allLines = readAllText(process.getInputStream());
					return extractNiceProcessName(allLines);
				} catch (IOException e) {
					return "pid=" + myPid;
				}
			}

			private static String extractNiceProcessName(String line) {
				String[] lineElements = line.split(",");
				String windowTitle = lineElements[lineElements.length - 1];
				if ("\"N/A\"".equals(windowTitle)) {
					return trimOffQuotes(lineElements[0]);
				} else {
					return trimOffQuotes(windowTitle);
				}
			}

			@Override
			protected String getFullProcessNameImpl() {
				String externalFrameTitle = findFrameTitle(false);
				if (!externalFrameTitle.isEmpty()) {
					return externalFrameTitle;
				} else {
					return computeCmdNameOnWindows();
				}
			}
		}

		static final class ProcessUtilsLinux extends ProcessUtils {

			private static String composeProcCmdlineFileName(int pid) {
				return "/proc/" + pid + "/cmdline";
			}

			private static String extractNiceCmdName(String procCmdLine) {
				String[] args = procCmdLine.split(Character.toString('\u0000'));
				String title = findFrameTitle(true);
				if (args.length > 0) {
					String lastArg = args[args.length - 1];
					if (lastArg.contains(SystemUtils.ProcessUtils.JNLP_SUFFIX)) {
						return lastArg;
					} else {
						if (!title.isEmpty()) {
							return title;
						} else {
							return args[0];
						}
					}
				}
				return title;
			}

			@Override
			protected String getFullProcessNameImpl() {
				try {
					return extractNiceCmdName(readAllText(composeProcCmdlineFileName(myPid)));
				} catch (IOException e) {
					return "PID=" + myPid;
				}
			}
		}

		static final class ProcessUtilsUnknown extends ProcessUtils {

			final String unsupportedOs;

			public ProcessUtilsUnknown(String unsupportedOs) {
				super();
				this.unsupportedOs = unsupportedOs;
			}

			@Override
			protected String getFullProcessNameImpl() {
				return "unsupported OS: " + unsupportedOs;
			}
		}

		private static String extractJnlpName(String completeProcessName) {
			int jnlpIndex = completeProcessName.indexOf(JNLP_SUFFIX);
			int lastSlash = completeProcessName.lastIndexOf('/');
			if (lastSlash > 0) {
				if (jnlpIndex > 0) {
					return completeProcessName.substring(lastSlash + 1, jnlpIndex + JNLP_SUFFIX.length());
				} else {
					return completeProcessName.substring(lastSlash + 1);
				}
			}
			return completeProcessName;
		}

		private static ProcessUtils createProcessUtilsForPlatform() {
			if (IS_WINDOWS) {
				return new ProcessUtils.ProcessUtilsWindows();
			} 
			else if (IS_LINUX){
				return new ProcessUtils.ProcessUtilsLinux();
			}
			else {
				String unsupportedOs = System.getProperty("os.name");
				return new ProcessUtilsUnknown(unsupportedOs);
			}
		}

		static String readAllText(String fileName) throws FileNotFoundException, IOException {
			return readAllText(new FileInputStream(fileName));
		}

		static String readAllText(InputStream is) throws IOException {
			BufferedReader br = null;
			try {
				br = new BufferedReader(new InputStreamReader(is));
				StringBuilder sb = new StringBuilder();
				String line = br.readLine();
				if (line != null) {
					sb.append(line);
				}
				while ((line = br.readLine()) != null) {
					sb.append(NEWLINE);
					sb.append(line);
				}
				return sb.toString();
			}

			finally {
				if (br != null) {
					br.close();
				}
			}
		}

		static String trimOffQuotes(String input) {
			String str = input;
			if (str.charAt(0) == '\"') {
				str = str.substring(1);
			}
			int posLastChar = str.length() - 1;
			if (str.charAt(posLastChar) == '\"') {
				str = str.substring(0, posLastChar);
			}
			return str;
		}

		/**
		 * Extract the PID prefix from runtime MX bean name. <b>Note:</b> On
		 * Windows, the method does not work if an Java WebStart application is
		 * launched using freshly installed organic JavaWS. On Linux, it works
		 * fine.
		 * 
		 * @param procName
		 *            the runtime MX bean name, as being <i>pid@machinename</i>
		 * @return the PID, or -1 if fails
		 */
		static int extractPid(String procName) {
			if (procName == null || !procName.contains("@")) {
				return SystemUtils.INVALID_PID;
			}
			String[] procNameElements = procName.split("@");
			if (procNameElements.length <= 0) {
				return SystemUtils.INVALID_PID;
			}
			String pid = procNameElements[0];
			try {
				return Integer.parseInt(pid);
			} catch (NumberFormatException ex) {
				return SystemUtils.INVALID_PID;
			}
		}

		/**
		 * In case the triviala processs process name returns by the <i>tasklist
		 * (Windows) /proc/{pid}/cmdline (Linux)</i> commands are not satisfying,
		 * then we should look for a "nice" application name. Some Java
		 * classes like <i>com.serena.platforms.managementconsole.ui.MCAWindow</i>
		 * or any class implementing <i>ExternalFrame</i> interface will have its window title
		 * reflecting a more nice program name. 
		 * 
		 * @return the external frame title 
		 */
		static String findFrameTitle(boolean acceptJFrameTitle) {
			Window[] windows = Window.getWindows();
			for (Window window : windows) {
				Class<?> interfaces[] = window.getClass().getInterfaces();
				for (Class<?> interf : interfaces) {
					if ("ExternalFrame".equals(interf.getSimpleName())) {
						return ((JFrame) window).getTitle();
					}
				}
			}
			if (acceptJFrameTitle) {
				for (Window window : windows) {
					if (window instanceof JFrame) {
						String thisTitle = ((JFrame) window).getTitle();
						if (thisTitle != null && thisTitle.length() > 0) {
							return thisTitle;
						}
					}
				}
			}
			return "";
		}
	}
}
