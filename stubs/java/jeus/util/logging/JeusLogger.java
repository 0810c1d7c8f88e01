package jeus.util.logging;

import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import jeus.util.logging.message.ErrorMsgManager;

/**
 * Stand-in for the application server's API: a java.util.logging logger that writes catalog
 * messages by their code.
 */
public class JeusLogger extends Logger {

    protected JeusLogger(String name) {
        super(name, null);
    }

    /**
     * Gives one JeusLogger per name, registered with the LogManager so that its handlers and
     * logging.properties levels apply.
     */
    public static synchronized Logger getLogger(String name) {
        LogManager manager = LogManager.getLogManager();
        if (manager.getLogger(name) == null) {
            manager.addLogger(new JeusLogger(name));
        }
        return manager.getLogger(name);
    }

    /**
     * Writes the catalog message of the code, with the arguments filled in.
     */
    public void log(Level level, int code, Object... args) {
        if (isLoggable(level)) {
            log(level, ErrorMsgManager.getMessage(code, args));
        }
    }
}
