/*
 * Tests NCloudProvider and Client against a local HTTPS API server that is started once for the
 * class from stubs/servers.txt and stopped after all tests. Before each test a handler is attached
 * to the "jeus.cloud.ncloud" logger and removed afterwards, so logged holds only the messages of
 * that test. The rename test replaces the server with one built from an edited copy of the file,
 * then restores the original in finally so that later tests see the original servers.
 */
package com.renmeno.ncloud4financial.jeus.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import jeus.util.HostInfo;
import jeus.util.logging.JeusLogger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.NCloudApiServer;

/**
 * Runs against the nCloud API stand-in with stubs/servers.txt, on the port of NCP_API_URL that the
 * build sets.
 */
class NCloudProviderTest {
    private static final String apiURL = System.getenv("NCP_API_URL");
    /**
     * Takes everything after the first colon, so NCP_API_URL must be plain host:port with no
     * scheme; for "localhost:8443" the port is 8443.
     */
    private static final int port = Integer.parseInt(apiURL.substring(apiURL.indexOf(':') + 1));
    private static final Path servers = Paths.get("stubs/servers.txt");
    private static HttpsServer api;

    private final Logger logger = JeusLogger.getLogger("jeus.cloud.ncloud");
    private final List<String> logged = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler() {
        @Override
        public void publish(LogRecord record) {
            logged.add(record.getMessage());
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };

    @BeforeAll
    static void startApi() throws Exception {
        api = NCloudApiServer.start(servers, port);
    }

    @AfterAll
    static void stopApi() {
        api.stop(0);
    }

    @BeforeEach
    void listen() {
        logger.addHandler(handler);
    }

    @AfterEach
    void stopListening() {
        logger.removeHandler(handler);
    }

    @Test
    void stopLogsThatTheProviderHasStopped() {
        NCloudProvider provider = new NCloudProvider();
        provider.start();
        provider.stop();

        // The expected text is the CloudSupport 103 catalog message with the provider's toString
        // filled in for {0}.
        assertTrue(logged.contains("[CloudSupport-103] The cloud service provider " + provider + " has stopped."), logged::toString);
    }

    @Test
    void serverInfosHoldTheRunningServersOfTheGroup() throws Exception {
        NCloudProvider provider = new NCloudProvider();
        // Comparing addresses as strings keeps the check independent of whether HostInfo defines
        // equals.
        assertEquals(Map.of("was1", "10.0.1.11", "was2", "10.0.1.12"), addresses(provider.getWasServerInfos()));

        // was2 is renamed in the cloud between two lookups.
        Path renamed = Files.createTempFile("servers", ".txt");
        Files.write(renamed, Files.readAllLines(servers).stream().map(line -> line.replace("was2", "was4")).collect(Collectors.toList()));
        // The old server is stopped before the new one starts because both bind the same fixed
        // port.
        api.stop(0);
        api = NCloudApiServer.start(renamed, port);
        try {
            // The same provider instance must report was4, so this asserts that each call asks the
            // API again instead of reusing the first answer.
            assertEquals(Map.of("was1", "10.0.1.11", "was4", "10.0.1.12"), addresses(provider.getWasServerInfos()));
        } finally {
            api.stop(0);
            api = NCloudApiServer.start(servers, port);
            Files.delete(renamed);
        }
    }

    /**
     * The TreeMap makes the assertion message list servers in name order.
     */
    private static Map<String, String> addresses(Map<String, HostInfo> serverInfos) {
        Map<String, String> addresses = new TreeMap<>();
        for (Map.Entry<String, HostInfo> server : serverInfos.entrySet()) {
            addresses.put(server.getKey(), server.getValue().toString());
        }
        return addresses;
    }

    @Test
    void serverAddressIsTheIpOfTheName() {
        NCloudProvider provider = new NCloudProvider();

        assertEquals("10.0.1.11", provider.getWasServerAddress("was1").toString());
        // A name that is not among the running servers yields null.
        assertNull(provider.getWasServerAddress("nobody"));
    }

    @Test
    void clientFindsNoServersWhenTheApiCannotBeUsed() {
        // These keys are expected to match the first line of the servers file, since the server
        // rejects any request it cannot verify with that key pair.
        String accessKey = System.getenv("NCP_ACCESS_KEY");
        String secretKey = System.getenv("NCP_SECRET_KEY");

        // A wrong secret key makes the signature check fail, so the server answers 401 and the
        // client returns an empty list.
        assertTrue(new Client(apiURL, accessKey, "wrong", "scf").getServerInstances().isEmpty());

        // "nope" is not a group in the servers file, so the lookup finds no group number and logs
        // nCloud-007.
        assertTrue(new Client(apiURL, accessKey, secretKey, "nope").getServerInstances().isEmpty());
        assertTrue(logged.contains("[nCloud-007] There is no ACG [nope]."), logged::toString);

        Client doctype = new Client(apiURL, accessKey, secretKey, "scf") {
            @Override
            protected String responseFromNCP(String api) throws IOException {
                // A valid response with a DOCTYPE declaration put in front of it is expected to
                // produce no servers.
                return "<!DOCTYPE response>" + super.responseFromNCP(api);
            }
        };
        assertTrue(doctype.getServerInstances().isEmpty());
    }
}
