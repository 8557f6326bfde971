/*
 * Stand-in for the online institution directory, which is not reachable here: a small HTTP
 * server on this machine that lists the institutions it is given at start.
 *   GET /api/find_institution.php?all=1   {"institutions":[{"name","code","portalUrl"}, ...]}
 *   GET /                                  a plain page (it is not a Work-Folio server)
 * Start, once `mvn test-compile` has built it:
 *   java -cp target/test-classes ke.co.lumentech.workfolio.stubs.DirectoryServer \
 *          [--host 127.0.0.1] [--port 8090] "Name|CODE|http://portal" ...
 * and point the app at it with -Dworkfolio.directory=http://127.0.0.1:8090.
 */
package ke.co.lumentech.workfolio.stubs;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

public final class DirectoryServer {

    private final HttpServer server;

    /** Each institution is "name|code|portalUrl". */
    public DirectoryServer(String host, int port, List<String> institutions) throws IOException {
        StringBuilder json = new StringBuilder("{\"institutions\":[");
        for (String entry : institutions) {
            String[] f = entry.split("\\|", -1);
            if (json.charAt(json.length() - 1) != '[') json.append(',');
            json.append("{\"name\":").append(WorkfolioServer.quote(f[0]))
                    .append(",\"code\":").append(WorkfolioServer.quote(f[1]))
                    .append(",\"portalUrl\":").append(WorkfolioServer.quote(f[2])).append('}');
        }
        String list = json.append("]}").toString();
        server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext("/", ex -> WorkfolioServer.send(ex, "text/html",
                "<html><body>Institution directory</body></html>"));
        server.createContext("/api/find_institution.php", ex -> WorkfolioServer.send(ex, "application/json", list));
        server.start();
    }

    public String url() {
        InetSocketAddress a = server.getAddress();
        return "http://" + a.getHostString() + ":" + a.getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        String host = "127.0.0.1";
        int port = 8090;
        List<String> institutions = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--host")) host = args[++i];
            else if (args[i].equals("--port")) port = Integer.parseInt(args[++i]);
            else institutions.add(args[i]);
        }
        DirectoryServer s = new DirectoryServer(host, port, institutions);
        System.out.println("Directory stand-in with " + institutions.size() + " institutions on " + s.url());
    }
}
