/*
 * Implements the JEUS CloudServiceProvider SPI. The constructor reads the API host, the keys and
 * the ACG name from environment variables and builds one Client from them. Every call to
 * getWasServerInfos or getWasServerAddress queries the cloud again through the Client and replaces
 * the cached name-to-HostInfo map. start and stop only set isStarted, and no other method reads
 * that flag.
 */
package com.renmeno.ncloud4financial.jeus.provider;

import com.renmeno.jeus.spi.cloud.CloudServiceProvider;
import com.renmeno.ncloud4financial.jeus.message.JeusMessage_nCloudSupport;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jeus.util.HostInfo;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessage_CloudSupport;
import jeus.util.server.JeusEnvironment;

public class NCloudProvider implements CloudServiceProvider {

    private Client client;

    /**
     * volatile, so a change made by start or stop is seen by other threads.
     */
    private volatile boolean isStarted;
    private Map<String, HostInfo> serverList;
    private static JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.cloud.ncloud");

    public NCloudProvider() {
        init();
    }

    private void init() {
        serverList = new HashMap<>();

        String ncpAPIURL = System.getenv("NCP_API_URL");
        String ncpAccessKey = System.getenv("NCP_ACCESS_KEY");
        String ncpSecretKey = System.getenv("NCP_SECRET_KEY");
        String ncpAcgName = System.getenv("NCP_ACG_NAME");

        // The non-short-circuit | checks all three values, but a missing value only produces a log
        // entry. Construction continues and the nulls are passed to Client.
        if (ncpAcgName == null | ncpAccessKey == null | ncpSecretKey == null) {
            if (logger.isLoggable(JeusMessage_nCloudSupport._001_LEVEL)) {
                logger.log(JeusMessage_nCloudSupport._001_LEVEL, JeusMessage_nCloudSupport._001);
            }
        }

        if (ncpAPIURL == null) {
            // Used only when NCP_API_URL is unset. An empty string set in the environment is kept
            // as it is.
            ncpAPIURL = "fin-ncloud.apigw.fin-ntruss.com";
        }

        if (logger.isLoggable(JeusMessage_nCloudSupport._010_LEVEL)) {
            // the secret key itself is never written to the log
            logger.log(JeusMessage_nCloudSupport._010_LEVEL, JeusMessage_nCloudSupport._010, ncpAccessKey,
                    ncpSecretKey == null ? null : "********", ncpAcgName, ncpAPIURL);
        }

        this.client = new Client(ncpAPIURL, ncpAccessKey, ncpSecretKey, ncpAcgName);
    }


    private List<ServerInstance> getServerInstanceList() {
        return client.getServerInstances();
    }

    private void retrieveServerList() {
        List<ServerInstance> serverInstanceList = getServerInstanceList();

        // Every failure path in Client ends here as an empty list. The warning is logged and the
        // map below becomes empty.
        if (serverInstanceList.isEmpty()) {
            if (logger.isLoggable(JeusMessage_nCloudSupport._002_LEVEL)) {
                logger.log(JeusMessage_nCloudSupport._002_LEVEL, JeusMessage_nCloudSupport._002);
            }
        }

        // Each call builds a new map, so names gone from the cloud are dropped. A repeated name
        // overwrites the earlier entry.
        Map<String, HostInfo> servers = new HashMap<>();
        for (ServerInstance serverInstance : serverInstanceList) {
            servers.put(serverInstance.getInstanceName(), new HostInfo(serverInstance.getInstanceIp()));
        }
        serverList = servers;
    }


    /**
     * Each call makes three HTTP requests through Client before it returns the newly built map.
     */
    public Map<String, HostInfo> getWasServerInfos() {
        retrieveServerList();
        return serverList;
    }

    public HostInfo getWasServerAddress(String serverName) {
        // A single-name lookup also fetches the whole list again and returns null for an unknown
        // name.
        return getWasServerInfos().get(serverName);
    }

    public Map<String, String> getWasNodeInfos() {
        // Always returns null.
        return null;
    }

    public void start() {
        if (isStarted) {
            return;
        }

        // The flag becomes true only in cloud mode. A later start returns early only if the
        // earlier call set it to true.
        if (JeusEnvironment.currentServerContext().isCloudMode()) {
            isStarted = true;
        } else {
            isStarted = false;
        }
    }

    public void stop() {
        // Only clears the flag; Client has no connection that outlives a single request.
        isStarted = false;

        if (logger.isLoggable(JeusMessage_CloudSupport._103_LEVEL)) {
            logger.log(JeusMessage_CloudSupport._103_LEVEL, JeusMessage_CloudSupport._103, this);
        }
    }

    public void notifyReady() {
    }
}
