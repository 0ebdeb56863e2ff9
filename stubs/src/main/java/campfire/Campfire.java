/*
 * Stand-in for Campfire, which can't be reached here: a small HTTP server on localhost that keeps the
 * text messages posted to each room. Start: java -cp stubs/target/classes campfire.Campfire <port> <auth token>
 */
package campfire;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class Campfire {
    private static final Pattern SPEAK = Pattern.compile("/room/([^/]+)/speak\\.xml");

    /** The texts posted to each room, in order, by room id. */
    public final Map<String, List<String>> rooms = new ConcurrentHashMap<>();
    private final String token;

    public Campfire(int port, String token) throws IOException {
        this.token = token;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/room/", this::speak);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        new Campfire(Integer.parseInt(args[0]), args[1]);
        System.out.println("Campfire stand-in on localhost:" + args[0]);
    }

    private void speak(HttpExchange exchange) throws IOException {
        Matcher path = SPEAK.matcher(exchange.getRequestURI().getPath());
        if (!exchange.getRequestMethod().equals("POST") || !path.matches()) {
            answer(exchange, 404, "Not Found");
            return;
        }
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Basic ")
                || !new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).startsWith(token + ":")) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"Campfire\"");
            answer(exchange, 401, "Unauthorized");
            return;
        }
        byte[] message = exchange.getRequestBody().readAllBytes();
        Node body;
        try {
            body = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(message))
                    .getElementsByTagName("body").item(0);
        } catch (SAXException | ParserConfigurationException e) {
            body = null;
        }
        if (body == null) {
            answer(exchange, 400, "Bad Request");
            return;
        }
        String room = path.group(1);
        String text = body.getTextContent();
        // Only the body element's text is kept, and any message type element is ignored, unlike
        // Campfire, which uses it to tell text, paste and sound messages apart.
        rooms.computeIfAbsent(room, id -> new CopyOnWriteArrayList<>()).add(text);
        System.out.println("room " + room + ": " + text);
        exchange.getResponseHeaders().set("Content-Type", "application/xml");
        // The 201 reply echoes the posted XML, unlike Campfire, which returns the stored message
        // with its own id and timestamps.
        answer(exchange, 201, new String(message, StandardCharsets.UTF_8));
    }

    private static void answer(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
