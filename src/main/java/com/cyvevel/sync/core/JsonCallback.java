package com.cyvevel.sync.core;

import org.json.JSONObject;

public interface JsonCallback {
    /**
     * Receives the parsed response together with its ApiResult.
     */
    void onResponse(JSONObject json, ApiResult code);
}
