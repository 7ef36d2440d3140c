// Stand-in for the platform's log factory, over java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Each call wraps a java.util.logging Logger. Arguments are appended after the message rather than
 * substituted, and debug logs at FINE.
 */
public class LogFactory {
    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        return new JulLog(Logger.getLogger(type.getName()));
    }

    private static final class JulLog implements Log {
        private final Logger logger;

        JulLog(Logger logger) {
            this.logger = logger;
        }

        public void debug(String msg) {
            logger.fine(msg);
        }

        public void info(String msg) {
            logger.info(msg);
        }

        public void warn(String msg, Object... args) {
            log(Level.WARNING, msg, args);
        }

        public void error(String msg, Object... args) {
            log(Level.SEVERE, msg, args);
        }

        public void error(Throwable t) {
            logger.log(Level.SEVERE, String.valueOf(t), t);
        }

        // The message with its arguments appended; the last argument, when a Throwable, is logged as the cause.
        private void log(Level level, String msg, Object[] args) {
            Object last = args.length > 0 ? args[args.length - 1] : null;
            StringBuilder sb = new StringBuilder(String.valueOf(msg));
            for (Object arg : args) {
                sb.append(' ').append(arg);
            }
            logger.log(level, sb.toString(), last instanceof Throwable ? (Throwable) last : null);
        }
    }
}
