/*
 * Finds the servers that belong to one access control group by calling the cloud's vserver REST
 * API over HTTPS, and returns each as a name and IP pair. getServerInstances makes three GET calls
 * in a fixed order. The ACG list gives the group number. The network interface list, filtered by
 * that number, gives instance numbers and IPs. The list of running servers maps instance numbers
 * to names. Each call goes through responseFromNCP, which signs the request with makeSignature and
 * reads the body with readContents; one parse method per call reads the XML. I/O and parse
 * failures are logged and end in an empty list, not an exception.
 */
package com.renmeno.ncloud4financial.jeus.provider;

import com.renmeno.ncloud4financial.jeus.message.JeusMessage_nCloudSupport;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import jeus.util.logging.JeusLogger;

import org.apache.commons.codec.binary.Base64;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class Client {
    /**
     * This is also the first token of the signed string, so it must match the HTTP method actually
     * used; HttpsURLConnection sends GET by default.
     */
    private static final String method = "GET";
    /**
     * Appears in both the request path and the signed query, so changing it keeps the two
     * consistent.
     */
    private static final String apiVersion = "v2";
    private static final String algorithm = "HmacSHA256";
    private static final String newLine = "\n";
    private static final String space = " ";

    private final String ncpAPIURL;
    private final String ncpAccessKey;
    private final String ncpSecretKey;
    private final String ncpAcgName;

    private static JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.cloud.ncloud");


    /**
     * Stores the values without checks. A null secret key is noticed only when makeSignature runs;
     * it then logs the error and returns null.
     */
    public Client(String apiURL, String accessKey, String secretKey, String acgName) {
        ncpAPIURL = apiURL;
        ncpAccessKey = accessKey;
        ncpSecretKey = secretKey;
        ncpAcgName = acgName;
    }

    /**
     * The early exits return Collections.emptyList(), which is immutable, while the normal path
     * returns the mutable LinkedList built by parseNetworkResponse.
     */
    public List<ServerInstance> getServerInstances() {
        // 1. get ACG info.
        // 2. get network interface info and get running server instances.
        // 3. find the intersection of above two.

        String acgID = getAcgInfo();
        if (acgID == null) {
            return Collections.emptyList();
        }

        // Runs only after the group number is known, because it filters interfaces by that number.
        List<ServerInstance> serverInstanceList = getNetworkInfo(acgID);
        if (serverInstanceList == null || serverInstanceList.isEmpty()) {
            return Collections.emptyList();
        }
        Map<String, String> runningInstanceMap = getInstanceInfo();
        if (runningInstanceMap == null || runningInstanceMap.isEmpty()) {
            return Collections.emptyList();
        }


        // Until this loop runs, each entry's name holds the instance number. For example, if the
        // interfaces give instances 101 and 102 and the running map is {101=was1}, then 101 is
        // renamed was1 and 102 is removed because it is not running.
        Iterator<ServerInstance> iterator = serverInstanceList.iterator();
        while (iterator.hasNext()) {
            ServerInstance serverInstance = iterator.next();
            String instanceId = serverInstance.getInstanceName();
            String runningInstanceName = runningInstanceMap.get(instanceId);
            // A running instance whose name is empty is removed as well, the same as one that is
            // not running.
            if (runningInstanceName != null && !runningInstanceName.isEmpty()) {
                serverInstance.setServerInstanceName(runningInstanceName);
            } else {
                iterator.remove();
            }

        }

        return serverInstanceList;
    }

    /**
     * Returns null when the call fails or no group has the configured name.
     */
    private String getAcgInfo() {
        String response = null;
        try {
            String apiName = "getAccessControlGroupList";
            response = responseFromNCP(apiName);
        } catch (IOException e) {
            if (logger.isLoggable(JeusMessage_nCloudSupport._000_LEVEL)) {
                logger.log(JeusMessage_nCloudSupport._000_LEVEL, JeusMessage_nCloudSupport._000, e.getMessage());
            }
        }
        if (response == null) {
            return null;
        }
        return parseAcgResponse(response);
    }

    /**
     * Returns null only on an I/O failure. A parsed response with no matching interface gives an
     * empty list.
     */
    private List<ServerInstance> getNetworkInfo(String acgID) {
        String response = null;
        try {
            String apiName = "getNetworkInterfaceList";
            response = responseFromNCP(apiName);
        } catch (IOException e) {
            if (logger.isLoggable(JeusMessage_nCloudSupport._000_LEVEL)) {
                logger.log(JeusMessage_nCloudSupport._000_LEVEL, JeusMessage_nCloudSupport._000, e.getMessage());
            }
        }
        if (response == null) {
            return null;
        }
        return parseNetworkResponse(response, acgID);
    }

    /**
     * Returns an empty map rather than null on failure; getServerInstances treats both the same
     * way.
     */
    private Map<String, String> getInstanceInfo() {
        String response = null;
        try {
            String apiName = "getServerInstanceList";
            // The filter is part of the query string, so it is signed together with the path.
            String apiParameters = "?serverInstanceStatusCode=RUN";

            String api = apiName + apiParameters;

            response = responseFromNCP(api);
        } catch (IOException e) {
            if (logger.isLoggable(JeusMessage_nCloudSupport._000_LEVEL)) {
                logger.log(JeusMessage_nCloudSupport._000_LEVEL, JeusMessage_nCloudSupport._000, e.getMessage());
            }
        }
        if (response == null) {
            return Collections.emptyMap();
        }
        return parseInstanceResponse(response);
    }

    /**
     * Protected, so a subclass can replace the HTTP exchange.
     */
    protected String responseFromNCP(String api) throws IOException {
        String requestURL = "https://" + ncpAPIURL;
        // API call Example
        // /vserver/v2/getAccessControlGroupList
        String query = "/vserver/" + apiVersion + "/" + api;

        requestURL += query;
        if (logger.isLoggable(JeusMessage_nCloudSupport._006_LEVEL)) {
            logger.log(JeusMessage_nCloudSupport._006_LEVEL, JeusMessage_nCloudSupport._006, requestURL);
        }

        URL url = new URL(requestURL);
        HttpsURLConnection con = (HttpsURLConnection) url.openConnection();

        // Milliseconds since the epoch. The same value is sent in the header and included in the
        // signature.
        String timestamp = String.valueOf(System.currentTimeMillis());

        con.setRequestProperty("x-ncp-apigw-timestamp", timestamp);
        con.setRequestProperty("x-ncp-iam-access-key", ncpAccessKey);
        con.setRequestProperty("x-ncp-apigw-signature-v2", makeSignature(query, timestamp));

        // A read error is thrown, so this is never null. The connection is released either way.
        String response;
        // An HTTP error status makes getContent throw IOException, which propagates to the caller.
        // try-with-resources closes the stream before finally disconnects.
        try (InputStream input = (InputStream) con.getContent()) {
            response = readContents(input);
        } finally {
            con.disconnect();
        }

        if (logger.isLoggable(JeusMessage_nCloudSupport._009_LEVEL)) {
            logger.log(JeusMessage_nCloudSupport._009_LEVEL, JeusMessage_nCloudSupport._009, response);
        }

        if (response == null && logger.isLoggable(JeusMessage_nCloudSupport._002_LEVEL)) {
            logger.log(JeusMessage_nCloudSupport._002_LEVEL, JeusMessage_nCloudSupport._002);
        }

        return response;
    }


    /*
        Looks up the accessControlGroup whose accessControlGroupName matches the
        configured ACG name and returns its accessControlGroupNo.
    */
    private String parseAcgResponse(String input) {
        try {
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            // Makes the parser reject any document that contains a DOCTYPE, so DTDs and external
            // entities are never processed; the rejection ends up in the catch below. The other
            // two parse methods set the same feature.
            documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            InputSource source = new InputSource(new StringReader(input));
            Document document = documentBuilder.parse(source);

            NodeList acgNodeList = document.getElementsByTagName("accessControlGroup");

            // Returns the number of the first group whose name matches exactly; later groups with
            // the same name are ignored.
            for (int i = 0; i < acgNodeList.getLength(); i++) {
                Node acgNode = acgNodeList.item(i);
                Element acgElement = (Element) acgNode;

                // If a group lacks accessControlGroupName, item(0) is null and the resulting
                // NullPointerException is caught below as a parse error.
                if (acgElement.getElementsByTagName("accessControlGroupName").item(0).getTextContent().equals(ncpAcgName)) {
                    return acgElement.getElementsByTagName("accessControlGroupNo").item(0).getTextContent();
                }

            }
        } catch (Exception e) {
            // Execution then falls through to the "no ACG" message, so a parse failure logs both
            // messages and returns null.
            if (logger.isLoggable(JeusMessage_nCloudSupport._004_LEVEL)) {
                logger.log(JeusMessage_nCloudSupport._004_LEVEL, JeusMessage_nCloudSupport._004, e.getMessage());
            }
        }

        if (logger.isLoggable(JeusMessage_nCloudSupport._007_LEVEL)) {
            logger.log(JeusMessage_nCloudSupport._007_LEVEL, JeusMessage_nCloudSupport._007, ncpAcgName);
        }

        return null;
    }

    /*
        Collects instanceNo and ip of every networkInterface that has an
        accessControlGroupNo equal to the given ACG ID.
    */
    private List<ServerInstance> parseNetworkResponse(String input, String acgID) {
        // Entries added before an exception are kept and returned, because the return statement
        // follows the catch.
        List<ServerInstance> result = new LinkedList<>();
        try {
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            InputSource source = new InputSource(new StringReader(input));
            Document document = documentBuilder.parse(source);

            NodeList networkInterfaceNodeList = document.getElementsByTagName("networkInterface");
            for (int i = 0; i < networkInterfaceNodeList.getLength(); i++) {
                Node networkInterfaceNode = networkInterfaceNodeList.item(i);
                Element networkInterfaceElement = (Element) networkInterfaceNode;

                // getElementsByTagName searches all descendants. An interface that lists the same
                // group number twice is therefore added twice.
                NodeList acgNodeList = networkInterfaceElement.getElementsByTagName("accessControlGroupNo");
                for (int j = 0; j < acgNodeList.getLength(); j++) {
                    Node acgNode = acgNodeList.item(j);
                    if (acgNode.getTextContent().equals(acgID)) {

                        Node instanceID = networkInterfaceElement.getElementsByTagName("instanceNo").item(0);
                        Node instanceIp = networkInterfaceElement.getElementsByTagName("ip").item(0);

                        // An interface that lacks instanceNo or ip is skipped silently.
                        if (instanceID != null && instanceIp != null) {
                            result.add(new ServerInstance(instanceID.getTextContent(),instanceIp.getTextContent()));
                        }

                    }
                }

            }
        } catch (Exception e) {
            if (logger.isLoggable(JeusMessage_nCloudSupport._004_LEVEL)) {
                logger.log(JeusMessage_nCloudSupport._004_LEVEL, JeusMessage_nCloudSupport._004, e.getMessage());
            }
        }

        return result;
    }

    /*
        Maps serverInstanceNo to serverName for every serverInstance in the response.
    */
    private Map<String, String> parseInstanceResponse(String input) {
        Map<String, String> serverInstanceMap = new HashMap<>();

        if (input == null) {
            return Collections.emptyMap();
        }

        try {
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            InputSource source = new InputSource(new StringReader(input));
            Document document = documentBuilder.parse(source);

            NodeList instanceNodeList = document.getElementsByTagName("serverInstance");
            for (int i = 0; i < instanceNodeList.getLength(); i++) {
                Node instanceNode = instanceNodeList.item(i);
                Element instanceElement = (Element) instanceNode;
                Node serverInstanceNo = instanceElement.getElementsByTagName("serverInstanceNo").item(0);
                Node serverName = instanceElement.getElementsByTagName("serverName").item(0);

                // If a serverInstanceNo appears twice, the later serverName overwrites the earlier
                // one.
                if (serverInstanceNo != null && serverName != null) {
                    serverInstanceMap.put(serverInstanceNo.getTextContent(), serverName.getTextContent());
                }

            }
        } catch (Exception e) {
            if (logger.isLoggable(JeusMessage_nCloudSupport._004_LEVEL)) {
                logger.log(JeusMessage_nCloudSupport._004_LEVEL, JeusMessage_nCloudSupport._004, e.getMessage());
            }
        }

        return serverInstanceMap;
    }

    /**
     * Signs "GET <query>\n<timestamp>\n<accessKey>" with HMAC-SHA256 keyed by the secret key and
     * returns it Base64-encoded. For example: "GET
     * /vserver/v2/getAccessControlGroupList\n<ms>\n<key>". Logs the error and returns null if
     * anything throws.
     */
    private String makeSignature(String query, String timestamp) {
        String result = null;

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(method);
        stringBuilder.append(space);
        stringBuilder.append(query);
        stringBuilder.append(newLine);
        stringBuilder.append(timestamp);
        stringBuilder.append(newLine);
        stringBuilder.append(ncpAccessKey);
        String msg = stringBuilder.toString();

        try {
            Mac mac = Mac.getInstance(algorithm);
            // Both the key and the message are converted with the platform default charset, so
            // non-ASCII keys depend on the JVM's settings.
            mac.init(new SecretKeySpec(ncpSecretKey.getBytes(), algorithm));
            byte[] resultByte = mac.doFinal(msg.getBytes());

            result = Base64.encodeBase64String(resultByte);
        } catch (Exception e) {
            if (logger.isLoggable(JeusMessage_nCloudSupport._000_LEVEL)) {
                logger.log(JeusMessage_nCloudSupport._000_LEVEL, JeusMessage_nCloudSupport._000, e.getMessage());
            }
        }

        return result;
    }

    /**
     * Each byte read becomes one char. A read error is thrown, and the partial text is dropped.
     */
    private String readContents(InputStream input) throws IOException {
        StringBuilder sb = new StringBuilder();

        while (true) {
            int ch = input.read();
            // read() returns -1 only at end of stream, and that ends the loop.
            if (ch == -1) {
                break;
            }
            // Casting a value from 0 to 255 gives the char with the same code, so the body is read
            // as ISO-8859-1.
            sb.append((char) ch);
        }
        return sb.toString();
    }

}
