// Stand-in for the platform's log factory, over java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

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

        // The last argument, when a Throwable, is logged as the cause; the others fill "{}" in turn.
        private void log(Level level, String msg, Object[] args) {
            if (!logger.isLoggable(level)) {
                return;
            }
            Throwable t = null;
            int n = args.length;
            if (n > 0 && args[n - 1] instanceof Throwable) {
                t = (Throwable) args[--n];
            }
            StringBuilder sb = new StringBuilder();
            int from = 0;
            for (int i = 0; i < n; i++) {
                int at = msg == null ? -1 : msg.indexOf("{}", from);
                if (at < 0) {
                    sb.append(msg == null ? "" : msg.substring(from)).append(' ').append(args[i]);
                    from = msg == null ? 0 : msg.length();
                } else {
                    sb.append(msg, from, at).append(args[i]);
                    from = at + 2;
                }
            }
            if (msg != null && from < msg.length()) {
                sb.append(msg.substring(from));
            }
            logger.log(level, sb.toString(), t);
        }
    }
}
