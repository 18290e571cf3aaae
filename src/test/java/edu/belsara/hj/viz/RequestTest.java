/*
 * Starts a local VizServer on a free port and posts an event log and a source snippet to it with
 * Request.post. It then follows the link on the answer's last line and checks that the fetched
 * page lists each event and shows the source HTML-escaped, with the non-ASCII character intact.
 */
package edu.belsara.hj.viz;

import com.sun.net.httpserver.HttpServer;
import org.junit.Test;
import vizserver.VizServer;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertTrue;

public class RequestTest {

    /** Posts a log that does not end in a line break, so the boundary follows the last event directly. */
    @Test
    public void postedLogAndSourceShowOnTheLinkedPage() throws Exception {
        // Port 0 lets the system pick a free port, which is read back from the server to build the
        // URL.
        final HttpServer server = VizServer.start(0);
        try {
            final String answer = Request.post(new URL("http://localhost:" + server.getAddress().getPort() + "/"),
                    "activity 1 spawns 2\nactivity 2 ends", "int é = a < b ? 1 : 2;");
            assertTrue(answer, answer.startsWith("HTTP/1.1 200"));
            // The link is whatever follows the last line break of the answer.
            final String link = answer.substring(answer.lastIndexOf('\n') + 1);
            final String page;
            try (InputStream in = new URL(link).openStream()) {
                page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            assertTrue(page, page.contains("<li>activity 1 spawns 2</li>"));
            assertTrue(page, page.contains("<li>activity 2 ends</li>"));
            // The < must arrive as &lt;, and é must survive the UTF-8 round trip.
            assertTrue(page, page.contains("<pre>int é = a &lt; b ? 1 : 2;</pre>"));
        } finally {
            server.stop(0);
        }
    }
}
