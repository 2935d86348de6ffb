/*
 * Stand-in for the tracking server at www.tracking.example, which can't be had here. It serves
 * POST /track_install/ over HTTPS and is reached as an HTTPS proxy
 * (-Dhttps.proxyHost/-Dhttps.proxyPort): each CONNECT is tunnelled to its own HTTPS server. Its
 * certificate, for www.tracking.example, is made by keytool into target/tracking-stub.p12, which the
 * client takes as its trust store (pom.xml). It records each install and answers 200 when the form
 * carries the event and the package name, 400 otherwise. Run: java stubs/TrackingServer.java PORT
 */
package com.torvito.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class TrackingServer {
    private static final String KEY_STORE = "target/tracking-stub.p12";
    private static final String PASSWORD = "changeit";

    /** Each install recorded, as its form fields. */
    public final List<Map<String, String>> installs = new CopyOnWriteArrayList<>();
    private final HttpsServer mServer;
    private final ServerSocket mProxy;

    public TrackingServer(int port) throws Exception {
        mServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        mServer.createContext("/track_install/", this::handle);
        mServer.start();
        mProxy = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        start(this::accept);
    }

    public int getPort() {
        return mProxy.getLocalPort();
    }

    public void stop() throws IOException {
        mProxy.close();
        mServer.stop(0);
    }

    private static SSLContext sslContext() throws Exception {
        if (!new File(KEY_STORE).exists()) {
            new File(KEY_STORE).getParentFile().mkdirs();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                    "-genkeypair", "-keystore", KEY_STORE, "-storepass", PASSWORD, "-alias", "tracking",
                    "-keyalg", "RSA", "-validity", "3650", "-dname", "CN=www.tracking.example",
                    "-ext", "SAN=dns:www.tracking.example").inheritIO().start();
            if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEY_STORE)) {
            store.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    private static void start(Runnable task) {
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
    }

    private void accept() {
        try {
            while (true) {
                Socket client = mProxy.accept();
                start(() -> tunnel(client));
            }
        } catch (IOException closed) {
            // stop() closed the proxy socket.
        }
    }

    /** Answers a CONNECT, then copies bytes both ways between the client and the HTTPS server. */
    private void tunnel(Socket client) {
        try (client; Socket server = new Socket("127.0.0.1", mServer.getAddress().getPort())) {
            InputStream in = client.getInputStream();
            StringBuilder head = new StringBuilder();
            for (int c; !head.toString().endsWith("\r\n\r\n"); head.append((char) c)) {
                if ((c = in.read()) < 0) return;
            }
            OutputStream out = client.getOutputStream();
            boolean connect = head.toString().startsWith("CONNECT ");
            out.write((connect ? "HTTP/1.1 200 Connection established\r\n\r\n"
                    : "HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.flush();
            if (!connect) return;
            start(() -> {
                try {
                    in.transferTo(server.getOutputStream());
                    server.shutdownOutput();
                } catch (IOException closed) {
                    // The tunnel's other side closed it.
                }
            });
            server.getInputStream().transferTo(out);
        } catch (IOException closed) {
            // The client or the HTTPS server closed the tunnel.
        }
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

    public static void main(String[] args) throws Exception {
        TrackingServer server = new TrackingServer(Integer.parseInt(args[0]));
        System.out.println("tracking stand-in on 127.0.0.1:" + server.getPort());
    }
}
