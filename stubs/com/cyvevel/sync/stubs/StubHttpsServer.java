package com.cyvevel.sync.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the outside servers the app calls: one HTTPS server on 127.0.0.1:443 that routes each
 * request by its Host header to the handler a stand-in registered for that host. The build maps the
 * host names of stubs/hosts.txt to 127.0.0.1 (jdk.net.hosts.file) and makes a self-signed certificate
 * for them in a key store that is also the JVM's trust store (see pom.xml's argLine).
 * The server and its routes are kept in the JVM's system properties, so that test classes loaded by
 * different Robolectric sandboxes share the one port.
 */
public final class StubHttpsServer {
    private static final String KEY = "com.cyvevel.sync.stubs.routes";

    private StubHttpsServer() {}

    @SuppressWarnings("unchecked")
    private static Map<String, HttpHandler> routes() {
        return (Map<String, HttpHandler>) System.getProperties().get(KEY);
    }

    /** Routes requests for host to handler, starting the server on first use. */
    public static void register(String host, HttpHandler handler) throws IOException {
        synchronized (System.getProperties()) {
            if (routes() == null) {
                Map<String, HttpHandler> routes = new ConcurrentHashMap<>();
                start(routes);
                System.getProperties().put(KEY, routes);
            }
            routes().put(host, handler);
        }
    }

    public static void unregister(String host) {
        Map<String, HttpHandler> routes = routes();
        if (routes != null) routes.remove(host);
    }

    private static void start(Map<String, HttpHandler> routes) throws IOException {
        try {
            String path = System.getProperty("javax.net.ssl.trustStore");
            char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(path)) {
                keys.load(in, password);
            }
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keys, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(factory.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(context));
            https.createContext("/", exchange -> route(routes, exchange));
            https.setExecutor(Executors.newCachedThreadPool());
            https.start();
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("stand-in HTTPS server did not start", e);
        }
    }

    private static void route(Map<String, HttpHandler> routes, HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host != null && host.indexOf(':') >= 0) host = host.substring(0, host.indexOf(':'));
        HttpHandler handler = host == null ? null : routes.get(host);
        try {
            if (handler == null) {
                send(exchange, 404, "text/plain", "no stand-in for " + host);
            } else {
                handler.handle(exchange);
            }
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain", String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    /** Reads the whole request body. */
    public static byte[] body(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        exchange.getRequestBody().transferTo(out);
        return out.toByteArray();
    }

    public static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
        send(exchange, status, type, text.getBytes(StandardCharsets.UTF_8));
    }

    public static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }
}
