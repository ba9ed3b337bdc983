package com.cyvevel.sync.core;

import org.json.JSONObject;

public interface JsonCallback {
    /**
     * Receives the parsed response, or the error that took its place.
     */
    void onResponse(JSONObject json, ApiException error);
}
