/*
 * Stand-in for the tracking server at www.tracking.example, which can't be had here. It serves
 * POST /track_install/, also when reached as an HTTP proxy (-Dhttp.proxyHost/-Dhttp.proxyPort),
 * records each install and answers 200 when the form carries the event and the package name,
 * 400 otherwise. Run: java stubs/TrackingServer.java PORT
 */
package com.torvito.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class TrackingServer {
    /** Each install recorded, as its form fields. */
    public final List<Map<String, String>> installs = new CopyOnWriteArrayList<>();
    private final HttpServer mServer;

    public TrackingServer(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/track_install/", this::handle);
        mServer.start();
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 400;
        if ("POST".equals(exchange.getRequestMethod())) {
            Map<String, String> form = new LinkedHashMap<>();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String pair : body.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
            if (!form.getOrDefault("event", "").isEmpty() && !form.getOrDefault("package", "").isEmpty()) {
                installs.add(form);
                System.out.println("install recorded: " + form);
                status = 200;
            }
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        TrackingServer server = new TrackingServer(Integer.parseInt(args[0]));
        System.out.println("tracking stand-in on 127.0.0.1:" + server.getPort());
    }
}
