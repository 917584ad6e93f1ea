/*
 * Checks HttpPostRequest against a real loopback HTTP server. The handler copies the request body
 * into received and answers "ok", and the test compares both the returned text and the body that
 * was posted.
 */
package com.huawei.juad.android.request;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpPostRequestTest {

    @Test
    public void getSendsItsJsonBodyAndReadsTheReply() throws Exception {
        final ByteArrayOutputStream received = new ByteArrayOutputStream();
        // Port 0 lets the system pick a free port, which is read back from getAddress() to build
        // the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            // The body is read in full before the reply is sent, so once the client holds the
            // reply, received is complete.
            public void handle(HttpExchange exchange) throws IOException {
                InputStream in = exchange.getRequestBody();
                for (int b = in.read(); b != -1; b = in.read()) {
                    received.write(b);
                }
                byte[] reply = "ok".getBytes("UTF-8");
                exchange.sendResponseHeaders(200, reply.length);
                exchange.getResponseBody().write(reply);
                exchange.close();
            }
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            // The one-line reply comes back with a newline after it.
            assertEquals("ok\n", new HttpPostRequest().convertInputStreamToString(url));
            assertEquals("{\"v\":\"1.1.1\"}", received.toString("UTF-8"));
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }
}
