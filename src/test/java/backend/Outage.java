package backend;

/** Makes one endpoint of the backend stand-in answer as a server in trouble does. */
public final class Outage {
    private Outage() {
    }

    public static void of(BackendServer server, String path) {
        server.route(path, r -> {
            throw new BackendServer.HttpError(503, "UNAVAILABLE");
        });
    }
}
