package jeus.util.message;

import java.util.logging.Level;

import jeus.util.logging.message.ErrorMsgManager;

/**
 * Stand-in for the application server's API: its catalog of cloud support messages, with the one
 * message that the provider logs.
 */
public class JeusMessage_CloudSupport extends JeusMessage {
    public static final String moduleName = "CloudSupport";

    public static int _103;

    public static final Level _103_LEVEL = Level.INFO;

    public static final String _103_MSG = "The cloud service provider {0} has stopped.";

    static {
        ErrorMsgManager.init(JeusMessage_CloudSupport.class);
    }
}
