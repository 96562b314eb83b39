/* Stand-in for TAM's JRAS logger, writing through java.util.logging. */
package com.tivoli.pd.jras.pdjlog.jlog;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ILogger {
    private final Logger logger;
    private final Level level;

    ILogger(String name, Level level) {
        this.logger = Logger.getLogger(name);
        this.level = level;
    }

    public boolean isLogging() {
        return logger.isLoggable(level);
    }

    public void entry(long type, String className, String method) {
        logger.logp(level, className, method, "Entry");
    }

    public void exit(long type, String className, String method) {
        logger.logp(level, className, method, "Exit");
    }

    public void text(long type, String className, String method, String text) {
        logger.logp(level, className, method, text);
    }
}
