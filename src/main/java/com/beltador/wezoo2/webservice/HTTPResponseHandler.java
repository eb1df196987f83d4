package com.beltador.wezoo2.webservice;

import org.json.JSONObject;

/**
 * Receives the answer of one backend request on the main thread. success is true for a 2xx
 * answer with a JSON object; on failure response holds the backend's JSON error body, if any.
 */
public interface HTTPResponseHandler {
    void onResponse(boolean success, JSONObject response);
}
