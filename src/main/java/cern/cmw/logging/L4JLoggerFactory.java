/*
 * Adapts the logging abstraction to log4j. createLogger wraps the log4j logger of the same name in
 * a private Logger subclass, which maps each LogLevel onto a log4j Level. destroy shuts down the
 * whole log4j LogManager rather than a single logger.
 */
package cern.cmw.logging;

import cern.cmw.LogLevel;
import cern.cmw.Logger;
import cern.cmw.LoggerFactory;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;

public final class L4JLoggerFactory extends LoggerFactory {

    @Override
    public Logger createLogger(String name) {
        return new L4JLogger(name);
    }

    @Override
    public String getType() {
        return "log4j";
    }

    @Override
    public void destroy() {
        LogManager.shutdown();
    }

    private final static class L4JLogger extends Logger {

        private final org.apache.log4j.Logger logger;

        L4JLogger(String name) {
            super(name);
            logger = org.apache.log4j.Logger.getLogger(name);
            // Each logger created here is opened to every level, so log4j level settings on that
            // logger never drop a message.
            logger.setLevel(Level.ALL);
        }

        @Override
        public void log(LogLevel level, String message) {
            switch (level) {
                case ERROR:
                    logger.log(Level.ERROR, message);
                    break;
                case WARNING:
                    logger.log(Level.WARN, message);
                    break;
                case INFO:
                    logger.log(Level.INFO, message);
                    break;
                case DEBUG:
                // TRACE shares DEBUG because this mapping uses no log4j TRACE level; a level not
                // listed matches no case and is not logged.
                case TRACE:
                    logger.log(Level.DEBUG, message);
                    break;
            }
        }

    }

}
