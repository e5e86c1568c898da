package com.talnotra.AlfarizkiDev;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** An HTTP server on loopback for tests: /audio/* gives audio/mpeg bodies, /page.html text/html. */
final class LoopbackServer implements AutoCloseable {
    final HttpServer server;
    /** While held, a /slow/ response stops after its first 3 MB. */
    final CountDownLatch gate = new CountDownLatch(1);

    LoopbackServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean slow = path.startsWith("/slow/");
            byte[] body = new byte[slow ? 6 << 20 : 1000];
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (slow) {
                    out.write(body, 0, 3 << 20);
                    out.flush();
                    gate.await(20, TimeUnit.SECONDS);
                    out.write(body, 3 << 20, body.length - (3 << 20));
                } else {
                    out.write(body);
                }
            } catch (IOException | InterruptedException ignored) {
                // the client went away
            }
        });
        server.start();
    }

    /** Serves the hosts that the app's tracks name too, as the JVM's HTTP proxy, until closed. */
    LoopbackServer proxyForTracks() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        return this;
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        gate.countDown();
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }
}
