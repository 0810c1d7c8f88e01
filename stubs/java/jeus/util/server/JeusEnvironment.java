package jeus.util.server;

/**
 * Stand-in for the application server's API: the context of the running server. Cloud mode is the
 * system property jeus.cloud.mode.
 */
public class JeusEnvironment {

    public static JeusEnvironment currentServerContext() {
        return new JeusEnvironment();
    }

    public boolean isCloudMode() {
        return Boolean.getBoolean("jeus.cloud.mode");
    }
}
