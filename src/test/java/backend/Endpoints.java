package backend;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/** Makes one endpoint of the backend stand-in refuse, wait or answer as a server in trouble does. */
public final class Endpoints {
    private Endpoints() {
    }

    /** Answers 503 for that many requests, then as before. */
    public static void refuse(BackendServer server, String path, int times) throws Exception {
        BackendServer.Route route = route(server, path);
        AtomicInteger left = new AtomicInteger(times);
        server.route(path, r -> {
            if (left.getAndDecrement() > 0) throw new BackendServer.HttpError(503, "UNAVAILABLE");
            return route.handle(r);
        });
    }

    /** Answers only once the returned latch is counted down. */
    public static CountDownLatch hold(BackendServer server, String path) throws Exception {
        BackendServer.Route route = route(server, path);
        CountDownLatch latch = new CountDownLatch(1);
        server.route(path, r -> {
            latch.await();
            return route.handle(r);
        });
        return latch;
    }

    /** Always gives this answer. */
    public static void answer(BackendServer server, String path, JSONObject answer) {
        server.route(path, r -> answer);
    }

    @SuppressWarnings("unchecked")
    private static BackendServer.Route route(BackendServer server, String path) throws Exception {
        Field routes = BackendServer.class.getDeclaredField("routes");
        routes.setAccessible(true);
        return ((Map<String, BackendServer.Route>) routes.get(server)).get(path);
    }
}
