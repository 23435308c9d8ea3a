package com.bravara.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XmlPostClientTest {

    @Test
    public void postsXmlToTheServicePathAndReturnsTheReply() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        AtomicReference<String> seen = new AtomicReference<>();
        server.createContext("/svc", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            seen.set(exchange.getRequestHeaders().getFirst("User-Agent") + "|" + body);
            byte[] reply = ("<echo>" + body + "</echo>").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        try {
            XmlPostClient client = new XmlPostClient();
            client.setBaseUrl("http://127.0.0.1:" + server.getAddress().getPort());
            InputStream in = client.postXml("/svc", "<a>é</a>");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            assertEquals("<echo><a>é</a></echo>", out.toString(StandardCharsets.UTF_8));
            assertTrue(seen.get().startsWith("BravaRa/2.6.1000.31 Android/"));
            assertTrue(seen.get().endsWith("|<a>é</a>"));
        } finally {
            server.stop(0);
        }
    }
}
