// Stand-in for the app's server (the backend behind the hosts in MyApplication.initAppParams); it is
// not that server. JDK's com.sun.net.httpserver, state in memory seeded from stubs/server/data.
package standin.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Listens on localhost at the port res/values/config.xml names (port_release_https). The api host
 * is the root; the other hosts are the subpaths chat/, shop/, science/, article/, coupon/ and
 * usercenter/. Every path is written as the app writes it ("patients/%d/"); an unknown path
 * answers 404. Requests are served one at a time, so endpoints need no locking.
 */
public class StandInServer {
    public static final int PORT = 8765;
    /** What the stand-in's own pages and files are reached under, e.g. an uploaded head picture. */
    public static final String BASE_URL = "http://localhost:" + PORT + "/";

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();

    private static HttpServer server;
    private static Store store;
    private static final List<Route> ROUTES = new ArrayList<>();

    static {
        AppEndpoints.register();
        PatientEndpoints.register();
        DoctorEndpoints.register();
        OrganizationEndpoints.register();
        MessageEndpoints.register();
        DutyOfficeEndpoints.register();
        ShopEndpoints.register();
        GroupEndpoints.register();
        TopicEndpoints.register();
        VideoCallEndpoints.register();
        AccountEndpoints.register();
        ShopCartEndpoints.register();
        ShopOrderEndpoints.register();
        ServiceEndpoints.register();
        AppointEndpoints.register();
        AppointEndpoints.registerShop();
    }

    /** An endpoint answers the JSON object the app reads, or throws a Failure. */
    interface Endpoint {
        JsonElement handle(Request request, Store store);
    }

    static final class Route {
        final String method;
        final Pattern pattern;
        final Endpoint endpoint;

        Route(String method, String path, Endpoint endpoint) {
            this.method = method;
            // The app's own format strings: %d is a number, %s one path segment.
            String regex = Pattern.quote(path).replace("%d", "\\E(\\d+)\\Q").replace("%s", "\\E([^/]+)\\Q");
            this.pattern = Pattern.compile(regex);
            this.endpoint = endpoint;
        }
    }

    static void get(String path, Endpoint endpoint) {
        ROUTES.add(new Route("GET", path, endpoint));
    }

    static void post(String path, Endpoint endpoint) {
        ROUTES.add(new Route("POST", path, endpoint));
    }

    /** Starts the server with the seed data, once; a second call leaves the running one. */
    public static synchronized void start() {
        if (server != null) {
            return;
        }
        try {
            store = Store.load();
        } catch (IOException e) {
            throw new IllegalStateException("stand-in server cannot read its seed data (server-data/ or stubs/server/data)", e);
        }
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("localhost"), PORT), 0);
        } catch (IOException e) {
            throw new IllegalStateException("stand-in server cannot listen on localhost:" + PORT, e);
        }
        server.createContext("/", StandInServer::serve);
        server.start();
        log("listening on " + BASE_URL);
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
            log("stopped");
        }
    }

    /** The running server's state, for the start command and tests to read what it holds. */
    public static Store store() {
        return store;
    }

    static void log(String line) {
        System.out.println("[stand-in server] " + line);
    }

    private static void serve(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] body;
        String contentType = "application/json; charset=utf-8";
        Request request = null;
        try {
            request = Request.read(exchange);
            Object answer;
            synchronized (store) {
                answer = dispatch(request);
            }
            if (answer instanceof byte[]) {
                body = (byte[]) answer;
                contentType = "application/octet-stream";
            } else {
                body = GSON.toJson((JsonElement) answer).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Failure f) {
            status = f.status;
            body = GSON.toJson(f.body()).getBytes(StandardCharsets.UTF_8);
        } catch (NumberFormatException e) {
            status = 400;
            body = GSON.toJson(new Failure(400, String.valueOf(e), "参数错误").body()).getBytes(StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 500;
            body = GSON.toJson(new Failure(500, String.valueOf(e), "").body()).getBytes(StandardCharsets.UTF_8);
        }
        log(exchange.getRequestMethod() + " " + (request != null ? request.path : exchange.getRequestURI()) + " -> " + status);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static Object dispatch(Request request) {
        if (request.path.startsWith(Store.MEDIA)) {
            byte[] file = store.media.get(request.path);
            if (file == null) {
                throw new Failure(404, "no such file: " + request.path, "");
            }
            return file;
        }
        boolean pathKnown = false;
        for (Route route : ROUTES) {
            Matcher m = route.pattern.matcher(request.path);
            if (!m.matches()) {
                continue;
            }
            pathKnown = true;
            if (route.method.equals(request.method)) {
                for (int i = 1; i <= m.groupCount(); i++) {
                    request.groups.add(m.group(i));
                }
                return route.endpoint.handle(request, store);
            }
        }
        if (pathKnown) {
            throw new Failure(405, request.method + " not allowed on " + request.path, "");
        }
        throw new Failure(404, "no such path: " + request.path, "");
    }

    /** An error answer, in the body shape KKHVolleyRequest.deliverError and LoginActivity read. */
    static final class Failure extends RuntimeException {
        final int status;
        final String msgToUser;
        /** The body's errorCode: the status, or a finer code of the app's (400050...). */
        final long errorCode;

        Failure(int status, String msg, String msgToUser) {
            this(status, status, msg, msgToUser);
        }

        Failure(int status, long errorCode, String msg, String msgToUser) {
            super(msg);
            this.status = status;
            this.errorCode = errorCode;
            this.msgToUser = msgToUser;
        }

        JsonObject body() {
            JsonObject o = new JsonObject();
            o.addProperty("errorCode", errorCode);
            o.addProperty("errorMsg", getMessage());
            o.addProperty("errorMsgToUser", msgToUser);
            return o;
        }
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        Thread.currentThread().join();
    }
}
