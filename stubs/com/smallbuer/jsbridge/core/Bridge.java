// Stands in for the JS bridge library's global handler registry (com.smallbuer.jsbridge.core.Bridge):
// handlers registered here by name serve every BridgeTiny (a BridgeTiny's own handlers come first).
// dispatch(context, message, answer) runs one page message without a page, e.g. from a test.
package com.smallbuer.jsbridge.core;

import android.content.Context;
import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Bridge {
    public static final Bridge INSTANCE = new Bridge();

    private final Map<String, BridgeHandler> handlers = new ConcurrentHashMap<>();

    private Bridge() {
    }

    public void registerHandler(String handlerName, BridgeHandler handler) {
        handlers.put(handlerName, handler);
    }

    public void registerHandler(Map<String, BridgeHandler> map) {
        handlers.putAll(map);
    }

    public BridgeHandler getHandler(String handlerName) {
        return handlers.get(handlerName);
    }

    /**
     * Runs the page message {"handlerName", "data", "callbackId"} on the calling thread: the
     * handler registered under handlerName gets the context, the data text, and answer as its
     * CallBackFunction. Returns false (and runs nothing) when no handler has that name.
     */
    public boolean dispatch(Context context, String message, CallBackFunction answer) {
        JsonObject msg = JsonParser.parseString(message).getAsJsonObject();
        return dispatch(context, msg, null, answer);
    }

    boolean dispatch(Context context, JsonObject msg, Map<String, BridgeHandler> local, CallBackFunction answer) {
        String name = text(msg.get("handlerName"));
        BridgeHandler handler = name == null ? null : local != null && local.containsKey(name) ? local.get(name) : handlers.get(name);
        if (handler == null) {
            Log.w("Bridge", "no handler for " + name);
            return false;
        }
        handler.handler(context, text(msg.get("data")), answer);
        return true;
    }

    /** A string member as its text; any other JSON value as its JSON text; absent/null as null. */
    static String text(JsonElement e) {
        if (e == null || e.isJsonNull()) return null;
        if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) return e.getAsString();
        return e.toString();
    }
}
