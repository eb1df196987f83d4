package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's backend server (not available here): a small HTTP server that keeps its
 * data in memory ({@link Store}) and computes every answer from it. The app calls one backend
 * under several example hosts; this server answers by path alone. Besides the app's endpoints it
 * serves the identity endpoints of the FirebaseAuth stand-in and the file store of the
 * FirebaseStorage stand-in.
 *
 * Run alone: {@code java -cp <classes> backend.BackendServer [port] [seed.json]}.
 */
public class BackendServer {
    /** A route's answer: a JSON object, or bytes of a stored file. */
    interface Route {
        Object handle(Request request) throws Exception;
    }

    /** An answer with an error status. */
    static class HttpError extends Exception {
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    public final Store store = new Store();
    private final Map<String, Route> routes = new HashMap<>();
    private HttpServer server;
    private ExecutorService executor;

    public BackendServer() {
        Identity.register(this);
        FileStore.register(this);
        Profiles.register(this);
        Feed.register(this);
        Dates.register(this);
        Chat.register(this);
        Members.register(this);
        Albums.register(this);
        Admin.register(this);
    }

    void route(String path, Route route) {
        routes.put(path, route);
    }

    /** Two routes that add and remove the caller's pair of a relation, the other member in param. */
    void relation(String addPath, String removePath, java.util.Map<String, java.util.Set<String>> relation, String param) {
        route(addPath, r -> {
            Store.relate(relation, r.caller(), r.require(param), true);
            return new JSONObject();
        });
        route(removePath, r -> {
            Store.relate(relation, r.caller(), r.require(param), false);
            return new JSONObject();
        });
    }

    /** Starts on 127.0.0.1 at the port (0 picks a free one) and returns the port. */
    public synchronized int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-standin");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::exchange);
        server.start();
        return server.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server != null) server.stop(0);
        if (executor != null) executor.shutdownNow();
        server = null;
    }

    public void seed(File seedFile) throws IOException, JSONException {
        store.seed(new JSONObject(new String(Files.readAllBytes(seedFile.toPath()), "UTF-8")));
    }

    private void exchange(HttpExchange ex) throws IOException {
        int status = 200;
        byte[] out;
        String type = "application/json";
        try {
            Request request = new Request(ex, read(ex.getRequestBody()));
            Route route = routes.get(request.path);
            if (route == null && request.path.startsWith(FileStore.PREFIX)) route = routes.get(FileStore.PREFIX);
            if (route == null) throw new HttpError(404, "No route " + request.path);
            Object answer;
            synchronized (store) {
                request.uid = store.uidForToken(request.token);
                if (request.uid != null) store.touch(request.uid);
                answer = route.handle(request);
            }
            if (answer instanceof byte[]) {
                out = (byte[]) answer;
                type = "application/octet-stream";
            } else {
                out = String.valueOf(answer == null ? new JSONObject() : answer).getBytes("UTF-8");
            }
        } catch (HttpError e) {
            status = e.status;
            out = error(e.getMessage());
        } catch (Exception e) {
            status = 400;
            out = error(String.valueOf(e));
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static byte[] error(String message) throws IOException {
        try {
            return new JSONObject().put("error", message).toString().getBytes("UTF-8");
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    static Map<String, String> parseQuery(String query) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (query == null) return params;
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return params;
    }

    public static void main(String[] args) throws Exception {
        BackendServer backend = new BackendServer();
        if (args.length > 1) backend.seed(new File(args[1]));
        int port = backend.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Backend stand-in listening on http://127.0.0.1:" + port);
    }
}
