/*
 * Default logger factory whose loggers print the level name, a tab, a dash and the message to
 * standard output.
 */
package cern.cmw;

public class LoggerFactory {

	public Logger createLogger(String name) {
		// The Logger constructor registers each new instance, so getLogger finds it by name later.
		return new DefaultLogger(name);
	}
	
	public String getType() {
		return "default";
	}

	public void destroy() {
	}

	private static final class DefaultLogger extends Logger {

		public DefaultLogger(String name) {
			super(name);
		}

		@Override
		public synchronized void log(LogLevel level, String message) {
			System.out.println(level.getName() + "\t - " + message);
		}
	}
}
