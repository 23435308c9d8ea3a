/*
 * Starts a JDK HttpServer on a free loopback port, points an XmlPostClient at it and records the
 * User-Agent header and UTF-8 body of the one POST in seen, joined by a bar.
 */
package com.bravara.network;

import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What the deposit service stand-in does not look at: the user agent and a body beyond ASCII. */
@RunWith(RobolectricTestRunner.class)
public class XmlPostClientTest {

    @Test
    public void sendsItsUserAgentAndTheBodyAsUtf8() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        AtomicReference<String> seen = new AtomicReference<>();
        // The handler answers 200 with length -1, meaning no response body, and closes the
        // exchange.
        server.createContext("/svc", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            seen.set(exchange.getRequestHeaders().getFirst("User-Agent") + "|" + body);
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            XmlPostClient client = new XmlPostClient();
            client.setBaseUrl("http://127.0.0.1:" + server.getAddress().getPort());
            client.postXml("/svc", "<a>é</a>");
            // Only the agent's prefix is fixed; the part after Android/ depends on the runtime.
            assertTrue(seen.get().startsWith("BravaRa/2.6.1000.31 Android/"));
            // é is outside ASCII, so this check passes only if the body went out as UTF-8.
            assertTrue(seen.get().endsWith("|<a>é</a>"));
        } finally {
            server.stop(0);
        }
    }
}
