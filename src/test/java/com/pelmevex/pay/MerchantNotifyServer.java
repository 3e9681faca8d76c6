/*
 * Runs a small HTTP server on loopback for tests to use as a merchant's callback endpoint. It
 * starts lazily on the first url() call and is then shared by the whole JVM. Each request body is
 * parsed as a URL-encoded form and appended to RECEIVED before any reply goes out. The path suffix
 * then chooses whether the reply is immediate success, success after a delay, or fail. last()
 * scans RECEIVED for the newest form carrying a given mOrderId.
 */
package com.pelmevex.pay;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

/**
 * The merchant's own server in tests: "/ok" answers success, "/slow" the same after three seconds,
 * and "/fail" answers fail; every form posted to any of them is kept.
 */
public final class MerchantNotifyServer {

    /**
     * Stays null until the first url() call; after that, every caller shares this one instance.
     */
    private static HttpServer server;

    /**
     * Handler threads append to this list while test threads iterate over it, and a copy-on-write
     * list lets both happen without locking.
     */
    public static final List<Map<String, String>> RECEIVED = new CopyOnWriteArrayList<>();

    private MerchantNotifyServer() {
    }

    /**
     * Synchronized so that concurrent first calls create only one server.
     */
    public static synchronized String url(String path) {
        if (server == null) {
            try {
                // Port 0 lets the OS pick a free port. url() reads the chosen port back, so the
                // port is never fixed.
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            server.createContext("/", exchange -> {
                Map<String, String> form = new HashMap<>();
                // An empty body yields one pair with the key "", because split returns the whole
                // string.
                for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                    // A limit of 2 keeps any further '=' inside the value.
                    String[] kv = pair.split("=", 2);
                    // A key with no '=' is recorded with an empty value.
                    form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
                }
                // The form is recorded before the /slow delay, so a test can see the callback
                // arrive while the reply is still held back.
                RECEIVED.add(form);
                String answered = exchange.getRequestURI().getPath();
                // Matching is by suffix, so a prefix before /slow, /ok or /fail makes no
                // difference.
                if (answered.endsWith("/slow")) {
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        // The interrupt flag is restored, and the reply is still sent.
                        Thread.currentThread().interrupt();
                    }
                }
                // Any path other than /ok or /slow, /fail included, answers "fail".
                byte[] body = (answered.endsWith("/ok") || answered.endsWith("/slow") ? "success" : "fail").getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            // A cached pool gives each request its own thread, so a sleeping /slow request does
            // not delay the others.
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
        // The given path is appended as is, and so becomes the suffix the handler checks.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * The last callback received for a merchant order id, or null.
     */
    public static Map<String, String> last(String merchantOrderId) {
        // The scan goes on past a match so that the newest form wins; with no match, the result
        // stays null.
        Map<String, String> found = null;
        for (Map<String, String> form : RECEIVED) {
            if (merchantOrderId.equals(form.get("mOrderId"))) {
                found = form;
            }
        }
        return found;
    }
}
