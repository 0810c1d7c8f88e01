package com.renmeno.jeus.spi.cloud;

import java.util.Map;

import jeus.util.HostInfo;

/**
 * Stand-in for the application server's API: the cloud service provider that the host finds with
 * ServiceLoader and asks for its servers.
 */
public interface CloudServiceProvider {
    Map<String, HostInfo> getWasServerInfos();

    HostInfo getWasServerAddress(String serverName);

    Map<String, String> getWasNodeInfos();

    void start();

    void stop();

    void notifyReady();
}
