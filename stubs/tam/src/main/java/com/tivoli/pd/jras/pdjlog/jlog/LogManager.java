/* Stand-in for TAM's JRAS log manager: trace loggers log at FINER, message loggers at INFO. */
package com.tivoli.pd.jras.pdjlog.jlog;

import java.util.logging.Level;

public class LogManager {

    public ILogger getTraceLogger(String name) {
        return new ILogger(name, Level.FINER);
    }

    public ILogger getMessageLogger(String name) {
        return new ILogger(name, Level.INFO);
    }
}
