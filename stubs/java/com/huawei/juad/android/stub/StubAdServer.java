/*
 * Stand-in for the ad server (an ad service, not rebuilt): a plain HTTP server on this machine's loopback.
 */
package com.huawei.juad.android.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Answers /result.ad with the ads its caller gives it, one per request (an empty reply when none is
 * left), in the form the banner parses: document.write("...") followed by the HIAD.name=value; fields.
 * Each ad gets a report URL of its own that points back here at /report, so that every ad request and
 * action report is kept.
 * Any other path serves the file that the caller gave for it.
 */
public final class StubAdServer implements HttpHandler {

    private static StubAdServer running;

    private final String base;
    private final Queue<String> ads = new ConcurrentLinkedQueue<String>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
    private final List<Map<String, String>> adRequests = new CopyOnWriteArrayList<Map<String, String>>();
    private final List<String> reports = new CopyOnWriteArrayList<String>();
    private final AtomicInteger adCount = new AtomicInteger();

    private StubAdServer(String base) throws IOException {
        this.base = base;
        URI uri = URI.create(base);
        HttpServer server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        server.createContext("/", this);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /**
     * Starts the server at base (http://127.0.0.1:port), or empties the one already running there.
     */
    public static synchronized StubAdServer start(String base) throws IOException {
        if (running == null || !running.base.equals(base)) {
            running = new StubAdServer(base);
        }
        running.ads.clear();
        running.files.clear();
        running.adRequests.clear();
        running.reports.clear();
        return running;
    }

    /**
     * Queues an ad: its banner HTML (without double quotes) and its fields, such as "HIAD.ad_can_be_closed=N".
     */
    public void addAd(String html, String... fields) {
        StringBuilder ad = new StringBuilder("document.write(\"").append(html).append("\");\n/* ");
        ad.append("HIAD.action_report_url=").append(url("/report?ad=" + adCount.incrementAndGet() + "&type=@actionType;"));
        for (String field : fields) {
            ad.append(field).append(';');
        }
        ads.add(ad.append(" */").toString());
    }

    public void serve(String path, byte[] body) {
        files.put(path, body);
    }

    public String url(String path) {
        return base + path;
    }

    /** The parameters of each ad request, in the order they came. */
    public List<Map<String, String>> adRequests() {
        return adRequests;
    }

    /** The action type of each report, in the order they came. */
    public List<String> reports() {
        return reports;
    }

    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = params(exchange.getRequestURI().getRawQuery());
        byte[] body;
        if ("/result.ad".equals(path)) {
            adRequests.add(params);
            String ad = ads.poll();
            body = (ad == null ? "" : ad).getBytes("UTF-8");
        } else if ("/report".equals(path)) {
            reports.add(params.get("type"));
            body = new byte[0];
        } else {
            body = files.get(path);
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            String type = URLConnection.guessContentTypeFromName(path);
            exchange.getResponseHeaders().set("Content-Type", type == null ? "text/html; charset=UTF-8" : type);
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
        }
        exchange.close();
    }

    private static Map<String, String> params(String query) throws UnsupportedEncodingException {
        Map<String, String> params = new LinkedHashMap<String, String>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                params.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }
}
