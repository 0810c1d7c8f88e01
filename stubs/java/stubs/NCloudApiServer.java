package stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Stand-in for the nCloud vserver v2 API: an HTTPS server on loopback that answers the three calls
 * of Client from a servers file, and refuses requests that the account did not sign.
 * <p>
 * The servers file holds, one to a line, the account's access key and secret key, then the servers:
 * instanceNo, name, status, ip and one or more access control group names. Blank lines and lines
 * starting with # are skipped. The groups are numbered in the order they first appear.
 * <p>
 * It serves with the JDK's default SSL context, so javax.net.ssl.keyStore must hold the key for
 * localhost.
 */
public class NCloudApiServer implements HttpHandler {
    private static final String path = "/vserver/v2/";

    private String accessKey;
    private String secretKey;
    private final List<String[]> servers = new ArrayList<>();
    private final Map<String, Integer> acgNumbers = new LinkedHashMap<>();

    private NCloudApiServer(Path serversFile) throws IOException {
        for (String line : Files.readAllLines(serversFile)) {
            String[] fields = line.trim().split("\\s+");
            if (fields[0].isEmpty() || fields[0].startsWith("#")) {
                continue;
            }
            if (accessKey == null) {
                accessKey = fields[0];
                secretKey = fields[1];
                continue;
            }
            servers.add(fields);
            for (int i = 4; i < fields.length; i++) {
                acgNumbers.putIfAbsent(fields[i], acgNumbers.size() + 1);
            }
        }
    }

    public static HttpsServer start(Path serversFile, int port) throws IOException, GeneralSecurityException {
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext(path, new NCloudApiServer(serversFile));
        server.start();
        return server;
    }

    /**
     * Usage: NCloudApiServer SERVERS_FILE [PORT]. Prints the port it listens on.
     */
    public static void main(String[] args) throws Exception {
        HttpsServer server = start(Paths.get(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println(server.getAddress().getPort());
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String query = uri.getRawQuery();
        String response = null;
        int status = 401;
        if (isSigned(exchange, query == null ? uri.getRawPath() : uri.getRawPath() + "?" + query)) {
            response = respond(uri.getRawPath().substring(path.length()), query);
            status = response == null ? 404 : 200;
        }

        byte[] body = response == null ? new byte[0] : response.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/xml");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * The signature is Base64(HMAC-SHA256 keyed by the secret key, of "METHOD path?query\ntimestamp\naccessKey").
     */
    private boolean isSigned(HttpExchange exchange, String pathWithQuery) {
        Headers headers = exchange.getRequestHeaders();
        String key = headers.getFirst("x-ncp-iam-access-key");
        String message = exchange.getRequestMethod() + " " + pathWithQuery + "\n"
                + headers.getFirst("x-ncp-apigw-timestamp") + "\n" + key;
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            String signature = Base64.getEncoder().encodeToString(mac.doFinal(message.getBytes(StandardCharsets.UTF_8)));
            return accessKey.equals(key) && signature.equals(headers.getFirst("x-ncp-apigw-signature-v2"));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The response of the API, or null for an unknown one.
     */
    private String respond(String api, String query) {
        StringBuilder list = new StringBuilder();
        if (api.equals("getAccessControlGroupList")) {
            for (Map.Entry<String, Integer> acg : acgNumbers.entrySet()) {
                list.append("<accessControlGroup><accessControlGroupNo>").append(acg.getValue())
                        .append("</accessControlGroupNo><accessControlGroupName>").append(acg.getKey())
                        .append("</accessControlGroupName></accessControlGroup>");
            }
        } else if (api.equals("getNetworkInterfaceList")) {
            for (String[] server : servers) {
                list.append("<networkInterface><instanceNo>").append(server[0]).append("</instanceNo><ip>")
                        .append(server[3]).append("</ip><accessControlGroupNoList>");
                for (int i = 4; i < server.length; i++) {
                    list.append("<accessControlGroupNo>").append(acgNumbers.get(server[i])).append("</accessControlGroupNo>");
                }
                list.append("</accessControlGroupNoList></networkInterface>");
            }
        } else if (api.equals("getServerInstanceList")) {
            String statusCode = parameter(query, "serverInstanceStatusCode");
            for (String[] server : servers) {
                if (statusCode == null || statusCode.equals(server[2])) {
                    list.append("<serverInstance><serverInstanceNo>").append(server[0])
                            .append("</serverInstanceNo><serverName>").append(server[1])
                            .append("</serverName></serverInstance>");
                }
            }
        } else {
            return null;
        }
        // getServerInstanceList answers <getServerInstanceListResponse><serverInstanceList>...
        String listName = Character.toLowerCase(api.charAt(3)) + api.substring(4);
        return "<" + api + "Response><" + listName + ">" + list + "</" + listName + "></" + api + "Response>";
    }

    private static String parameter(String query, String name) {
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return pair.substring(name.length() + 1);
                }
            }
        }
        return null;
    }
}
