package vizserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A stand-in for the visualization server that {@code edu.belsara.hj.viz.Request.post} talks to.
 * It takes the multipart {@code POST /_eg?link_only}, keeps the posted event log and source, and
 * answers with a link under its own address; a GET of that link returns a page showing them.
 */
public final class VizServer {

    private static final Pattern NAME = Pattern.compile("name=\"?([^\";\r\n]+)");

    private final Map<String, String> pages = new ConcurrentHashMap<>();
    private final HttpServer server;

    private VizServer(final int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the stand-in on the given port (0 picks a free one); stop it with {@code stop(0)}. */
    public static HttpServer start(final int port) throws IOException {
        return new VizServer(port).server;
    }

    public static void main(final String[] args) throws IOException {
        final HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("visualization stand-in on http://localhost:" + server.getAddress().getPort() + "/");
    }

    private void handle(final HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getPath();
        if (exchange.getRequestMethod().equals("POST") && path.equals("/_eg")) {
            final String id = String.valueOf(pages.size() + 1);
            pages.put(id, page(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            answer(exchange, 200, "text/plain", "http://localhost:" + server.getAddress().getPort() + "/view/" + id + "\n");
        } else if (exchange.getRequestMethod().equals("GET") && pages.containsKey(path.replaceFirst("^/view/", ""))) {
            answer(exchange, 200, "text/html; charset=utf-8", pages.get(path.replaceFirst("^/view/", "")));
        } else {
            answer(exchange, 404, "text/plain", "not found\n");
        }
    }

    /**
     * Reads the form leniently, as Request sends it: boundary lines end in a bare LF, and the
     * events part runs straight into the next boundary. Line breaks before a boundary are dropped.
     */
    private static String page(final String body) {
        String events = "";
        String source = "";
        for (final String part : body.split("--formboundary")) {
            final String[] headersContent = part.replaceFirst("^\r?\n", "").split("\r?\n\r?\n", 2);
            final Matcher name = NAME.matcher(headersContent[0]);
            if (headersContent.length < 2 || !name.find()) {
                continue;
            }
            final String content = headersContent[1].replaceFirst("[\r\n]+$", "");
            if (name.group(1).equals("events")) {
                events = content;
            } else if (name.group(1).equals("hiddenJava")) {
                source = content;
            }
        }
        final StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">"
                + "<title>Event log</title></head><body>\n<h1>Events</h1>\n<ol>\n");
        for (final String event : events.split("\r?\n")) {
            if (!event.isEmpty()) {
                html.append("<li>").append(escape(event)).append("</li>\n");
            }
        }
        return html.append("</ol>\n<h1>Source</h1>\n<pre>").append(escape(source)).append("</pre>\n</body></html>\n").toString();
    }

    private static String escape(final String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void answer(final HttpExchange exchange, final int status, final String type, final String text) throws IOException {
        final byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
