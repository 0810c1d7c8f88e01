package stubs;

import java.util.ServiceLoader;

import com.renmeno.jeus.spi.cloud.CloudServiceProvider;

/**
 * Stand-in for the application server's part: loads the cloud service providers with ServiceLoader
 * as the host does, starts each, prints its servers and the address of each server name given on
 * the command line, then stops it.
 */
public class Example {

    public static void main(String[] args) {
        for (CloudServiceProvider provider : ServiceLoader.load(CloudServiceProvider.class)) {
            provider.start();
            System.out.println(provider.getWasServerInfos());
            for (String serverName : args) {
                System.out.println(serverName + " = " + provider.getWasServerAddress(serverName));
            }
            provider.stop();
        }
    }
}
