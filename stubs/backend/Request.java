package backend;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/** One request to the backend stand-in: path, query, body and the caller the token names. */
final class Request {
    final String method;
    final String path;
    final String rawPath;
    final String base;
    final String token;
    final Map<String, String> query;
    final byte[] body;
    private final String contentType;
    private JSONObject json;
    private Map<String, byte[]> parts;
    /** The signed-in caller's uid, or null. */
    String uid;

    Request(HttpExchange ex, byte[] body) throws IOException {
        method = ex.getRequestMethod();
        rawPath = ex.getRequestURI().getRawPath();
        path = ex.getRequestURI().getPath();
        query = BackendServer.parseQuery(ex.getRequestURI().getRawQuery());
        base = "http://" + ex.getRequestHeaders().getFirst("Host");
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
        contentType = ex.getRequestHeaders().getFirst("Content-Type");
        this.body = body;
    }

    /** The body as JSON; an empty object when there is none. */
    JSONObject json() throws Exception {
        if (json == null) {
            String text = new String(body, "UTF-8").trim();
            json = text.isEmpty() || !text.startsWith("{") ? new JSONObject() : new JSONObject(text);
        }
        return json;
    }

    /** The parts of a multipart/form-data body by name. */
    Map<String, byte[]> parts() throws IOException {
        if (parts != null) return parts;
        parts = new HashMap<>();
        if (contentType == null || !contentType.startsWith("multipart/form-data")) return parts;
        byte[] boundary = ("--" + contentType.substring(contentType.indexOf("boundary=") + 9)).getBytes("ISO-8859-1");
        int pos = indexOf(body, boundary, 0);
        while (pos >= 0) {
            int headerStart = pos + boundary.length + 2;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes("ISO-8859-1"), headerStart);
            int next = indexOf(body, boundary, headerStart);
            if (headerEnd < 0 || next < 0) break;
            String headers = new String(body, headerStart, headerEnd - headerStart, "ISO-8859-1");
            int n = headers.indexOf("name=\"");
            String name = headers.substring(n + 6, headers.indexOf('"', n + 6));
            byte[] content = new byte[next - 2 - (headerEnd + 4)];
            System.arraycopy(body, headerEnd + 4, content, 0, content.length);
            parts.put(name, content);
            pos = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** A value from the query, else from the JSON body. */
    String param(String name) throws Exception {
        if (query.containsKey(name)) return query.get(name);
        return json().has(name) && !json().isNull(name) ? json().get(name).toString() : null;
    }

    String require(String name) throws Exception {
        String value = param(name);
        if (value == null) throw new BackendServer.HttpError(400, "Missing " + name);
        return value;
    }

    /** The caller's uid; a request without a valid token is refused. */
    String caller() throws BackendServer.HttpError {
        if (uid == null) throw new BackendServer.HttpError(401, "Not signed in");
        return uid;
    }
}
