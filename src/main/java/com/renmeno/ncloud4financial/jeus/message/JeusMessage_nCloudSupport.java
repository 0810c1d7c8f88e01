/*
 * Defines the log messages of the nCloud module that Client and NCloudProvider emit. Each message
 * is a set of three fields: an int id, a logging Level and a pattern whose {n} placeholders take
 * the arguments logged with it. Callers test the matching _LEVEL with isLoggable before they pass
 * the int id and its arguments to the logger.
 */
package com.renmeno.ncloud4financial.jeus.message;

import java.util.logging.Level;

import jeus.util.logging.message.ErrorMsgManager;
import jeus.util.message.JeusMessage;

public class JeusMessage_nCloudSupport extends JeusMessage {
    public static final String moduleName = "nCloud";

    /**
     * The pattern of _000 prints its single argument unchanged, so Client uses this message to log
     * the text of any exception it catches.
     */
    public static int _000;

    public static final Level _000_LEVEL = Level.INFO;

    public static final String _000_MSG = "{0}";

    public static int _001;

    public static final Level _001_LEVEL = Level.INFO;

    public static final String _001_MSG = "NCP_ACG_NAME, NCP_ACCESS_KEY, NCP_SECRET_KEY should be registered by environment variables.";

    public static int _002;

    public static final Level _002_LEVEL = Level.INFO;

    public static final String _002_MSG = "Failed to get server information from NCP. SCF will not work properly.";

    public static int _003;

    public static final Level _003_LEVEL = Level.INFO;

    public static final String _003_MSG = "Some of the SCF members have no IP or name.";

    public static int _004;

    public static final Level _004_LEVEL = Level.INFO;

    public static final String _004_MSG = "An error occurred during parsing the response from NCP.\n{0}";

    public static int _005;

    public static final Level _005_LEVEL = Level.INFO;

    public static final String _005_MSG = "Server Name = {0}\tServer IP = {1}";

    public static int _006;

    /**
     * _006, _009 and _010 are FINE rather than INFO. Request URLs, raw responses and configuration
     * therefore appear only when the logger is set to FINE or finer.
     */
    public static final Level _006_LEVEL = Level.FINE;

    public static final String _006_MSG = "Request = {0}";

    public static int _007;

    public static final Level _007_LEVEL = Level.INFO;

    public static final String _007_MSG = "There is no ACG [{0}].";

    public static int _008;

    public static final Level _008_LEVEL = Level.INFO;

    public static final String _008_MSG = "Response from api server is empty.";

    public static int _009;

    public static final Level _009_LEVEL = Level.FINE;

    public static final String _009_MSG = "Response = {0}";

    public static int _010;

    public static final Level _010_LEVEL = Level.FINE;

    /**
     * Takes four arguments in this order. NCloudProvider passes a mask, or null, in the secret-key
     * slot, so the key is not logged.
     */
    public static final String _010_MSG = "NCP_ACCESS_KEY = {0}\nNCP_SECRET_KEY = {1}\nNCP_ACG_NAME = {2}\nNCP_API_URL = {3}";

    static {
        // Runs once, when the class is initialized, and hands this class to ErrorMsgManager.
        ErrorMsgManager.init(JeusMessage_nCloudSupport.class);
    }
}
