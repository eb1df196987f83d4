package backend;

import org.json.JSONObject;

import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * The file store behind the FirebaseStorage stand-in: {@code /v0/b/wezoo/o/<path with %2F>};
 * POST stores, GET with alt=media reads, GET without it describes, DELETE removes.
 */
final class FileStore {
    static final String PREFIX = "/v0/b/wezoo/o/";

    private FileStore() {
    }

    /** Stores a file and returns its Firebase-style download URL. */
    static String put(Store s, String base, String path, byte[] content) throws Exception {
        s.files.put(path, content);
        return base + PREFIX + URLEncoder.encode(path, "UTF-8") + "?alt=media";
    }

    static void register(BackendServer server) {
        Store s = server.store;
        server.route(PREFIX, r -> {
            String path = URLDecoder.decode(r.rawPath.substring(PREFIX.length()), "UTF-8");
            switch (r.method) {
                case "POST":
                    r.caller();
                    put(s, r.base, path, r.body);
                    return new JSONObject().put("name", path).put("size", r.body.length);
                case "DELETE":
                    r.caller();
                    if (s.files.remove(path) == null) throw new BackendServer.HttpError(404, "No file " + path);
                    return new JSONObject();
                default:
                    byte[] content = s.files.get(path);
                    if (content == null) throw new BackendServer.HttpError(404, "No file " + path);
                    if ("media".equals(r.query.get("alt"))) return content;
                    return new JSONObject().put("name", path).put("size", content.length);
            }
        });
    }
}
