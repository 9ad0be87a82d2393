// Host platform stand-in: logger factory writing through java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        return new JulLog(Logger.getLogger(type.getName()));
    }

    private static class JulLog implements Log {

        private final Logger logger;

        JulLog(Logger logger) {
            this.logger = logger;
        }

        /** Fills each "{}" with the next argument; a trailing Throwable is logged with its stack. */
        private void log(Level level, String msg, Object[] args) {
            StringBuilder sb = new StringBuilder();
            int from = 0;
            int i = 0;
            int at;
            while (i < args.length && (at = msg.indexOf("{}", from)) >= 0) {
                sb.append(msg, from, at).append(args[i++]);
                from = at + 2;
            }
            sb.append(msg.substring(from));
            Throwable t = args.length > 0 && args[args.length - 1] instanceof Throwable ? (Throwable) args[args.length - 1] : null;
            logger.log(level, sb.toString(), t);
        }

        public void info(String msg) {
            logger.info(msg);
        }

        public void info(String msg, Object... args) {
            log(Level.INFO, msg, args);
        }

        public void info(String msg, Throwable t) {
            logger.log(Level.INFO, msg, t);
        }

        public void warn(String msg) {
            logger.warning(msg);
        }

        public void error(String msg) {
            logger.severe(msg);
        }

        public void error(String msg, Object... args) {
            log(Level.SEVERE, msg, args);
        }

        public void error(String msg, Throwable t) {
            logger.log(Level.SEVERE, msg, t);
        }

        public void error(Throwable t) {
            logger.log(Level.SEVERE, String.valueOf(t), t);
        }
    }
}
