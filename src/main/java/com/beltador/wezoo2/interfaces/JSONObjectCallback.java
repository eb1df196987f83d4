package com.beltador.wezoo2.interfaces;

import org.json.JSONObject;

/**
 * JSONObjectCallback
 * - returns a result in form of a Json Object.
 */
public interface JSONObjectCallback {
    /**
     * Receives the result as an org.json JSONObject.
     */
    void result(JSONObject result);
}
