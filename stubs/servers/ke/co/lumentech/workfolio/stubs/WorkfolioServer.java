/*
 * Stand-in for a Work-Folio server, which is not here: a small HTTP server on this machine
 * (the JDK's own) that answers from the name and portal it is given at start.
 *   GET /                    a home page naming Workfolio (also for any path not below)
 *   GET /api/app_info.php    {"app":"workfolio","name":...,"portalUrl":...}
 *   GET /public/             a page whose <title> is the name
 * Start, once `mvn test-compile` has built it:
 *   java -cp target/test-classes ke.co.lumentech.workfolio.stubs.WorkfolioServer \
 *          [--host 127.0.0.1] [--port 8080] [--name "Hill School"] [--portal http://...]
 */
package ke.co.lumentech.workfolio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class WorkfolioServer {

    private final HttpServer server;

    public WorkfolioServer(String host, int port, String name, String portal) throws IOException {
        server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext("/", ex -> send(ex, "text/html",
                "<html><head><title>Workfolio</title></head><body><h1>Workfolio</h1><p>"
                        + name + "</p></body></html>"));
        server.createContext("/api/app_info.php", ex -> send(ex, "application/json",
                "{\"app\":\"workfolio\",\"name\":" + quote(name) + ",\"portalUrl\":" + quote(portal) + "}"));
        server.createContext("/public/", ex -> send(ex, "text/html",
                "<html><head><title>" + name + "</title></head><body>" + name + "</body></html>"));
        server.start();
    }

    /** The address the server answers on, e.g. http://127.0.0.1:8080. */
    public String url() {
        InetSocketAddress a = server.getAddress();
        return "http://" + a.getHostString() + ":" + a.getPort();
    }

    public void stop() {
        server.stop(0);
    }

    static void send(HttpExchange ex, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** --key value pairs, with the defaults given. */
    static Map<String, String> options(String[] args, String... defaults) {
        Map<String, String> o = new HashMap<>();
        for (int i = 0; i + 1 < defaults.length; i += 2) o.put(defaults[i], defaults[i + 1]);
        for (int i = 0; i + 1 < args.length; i += 2) o.put(args[i].replaceFirst("^--", ""), args[i + 1]);
        return o;
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> o = options(args, "host", "127.0.0.1", "port", "8080", "name", "Workfolio", "portal", "");
        WorkfolioServer s = new WorkfolioServer(o.get("host"), Integer.parseInt(o.get("port")), o.get("name"), o.get("portal"));
        System.out.println("Work-Folio stand-in \"" + o.get("name") + "\" on " + s.url());
    }
}
