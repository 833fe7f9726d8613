// Stands in for the JS bridge library's WebView host (com.smallbuer.jsbridge.core.BridgeTiny): it
// joins a WebView and the handlers registered by name, and carries calls both ways.
//
// Page-side protocol (all messages are JSON text):
//  * Native adds the object window.WebViewJavascriptBridgeNative (an @JavascriptInterface) with
//    postMessage(String json). The page posts:
//      - a call:   {"handlerName": "<name>", "data": "<text>", "callbackId": "<id>"}
//                  (data may also be any JSON value; the handler then gets its JSON text;
//                   callbackId may be left out when no answer is wanted)
//      - an answer to a native call: {"responseId": "<native id>", "responseData": "<text>"}
//  * Native delivers by evaluating  window.WebViewJavascriptBridge._handleMessageFromNative("<json>")
//    with the message as one JS string argument (the page JSON.parse's it):
//      - the answer to a page call: {"responseId": "<page's callbackId>", "responseData": "<handler's answer>"}
//      - a native call (callHandler): {"handlerName": "<name>", "data": "<text>", "callbackId": "<native id>"}
//  * PAGE_JS (injectJavascript(), e.g. from onPageFinished) defines window.WebViewJavascriptBridge
//    with callHandler(name, data, callback(responseData)), registerHandler(name, fn(data, respond))
//    and _handleMessageFromNative on top of this; a page may define the same itself instead.
// Page calls run on the main looper; answers may come from any thread.
package com.smallbuer.jsbridge.core;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class BridgeTiny {
    public static final String NATIVE_OBJECT = "WebViewJavascriptBridgeNative";
    public static final String RECEIVE_FUNCTION = "window.WebViewJavascriptBridge._handleMessageFromNative";
    public static final String PAGE_JS = "(function(){if(window.WebViewJavascriptBridge)return;"
            + "var n=0,cbs={},hs={};function post(m){window." + NATIVE_OBJECT + ".postMessage(JSON.stringify(m));}"
            + "window.WebViewJavascriptBridge={"
            + "callHandler:function(name,data,cb){var m={handlerName:name,data:data};"
            + "if(cb){var id='cb_'+(++n)+'_'+Date.now();cbs[id]=cb;m.callbackId=id;}post(m);},"
            + "registerHandler:function(name,fn){hs[name]=fn;},"
            + "_handleMessageFromNative:function(s){var m=JSON.parse(s);"
            + "if(m.responseId){var cb=cbs[m.responseId];delete cbs[m.responseId];if(cb)cb(m.responseData);return;}"
            + "var h=hs[m.handlerName];var respond=function(d){if(m.callbackId)post({responseId:m.callbackId,responseData:d});};"
            + "if(h)h(m.data,respond);else respond(null);}};"
            + "document.dispatchEvent(new Event('WebViewJavascriptBridgeReady'));})();";

    private final WebView webView;
    private final Map<String, BridgeHandler> handlers = new ConcurrentHashMap<>();
    private final Map<String, OnBridgeCallback> pending = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Gson gson = new Gson();

    public BridgeTiny(WebView webView) {
        this.webView = webView;
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new NativeObject(), NATIVE_OBJECT);
    }

    /** A handler of this WebView only; it takes precedence over Bridge.INSTANCE's. */
    public void registerHandler(String handlerName, BridgeHandler handler) {
        handlers.put(handlerName, handler);
    }

    public Map<String, BridgeHandler> getMessageHandlers() {
        return handlers;
    }

    /** Defines window.WebViewJavascriptBridge in the loaded page (PAGE_JS). */
    public void injectJavascript() {
        evaluate(PAGE_JS);
    }

    /**
     * Handles one message from the page (a call or an answer, see the header) on the calling
     * thread: a call runs its handler, whose answer is sent back to the page's callbackId.
     */
    public void dispatch(String message) {
        JsonObject msg = JsonParser.parseString(message).getAsJsonObject();
        String responseId = Bridge.text(msg.get("responseId"));
        if (responseId != null) {
            OnBridgeCallback cb = pending.remove(responseId);
            if (cb != null) cb.onCallBack(Bridge.text(msg.get("responseData")));
            return;
        }
        final String callbackId = Bridge.text(msg.get("callbackId"));
        Bridge.INSTANCE.dispatch(webView.getContext(), msg, handlers, data -> {
            if (callbackId == null) return;
            JsonObject answer = new JsonObject();
            answer.addProperty("responseId", callbackId);
            answer.addProperty("responseData", data);
            send(answer);
        });
    }

    /** Calls the page's handler registered under handlerName; its answer goes to callback. */
    public void callHandler(String handlerName, String data, OnBridgeCallback callback) {
        JsonObject msg = new JsonObject();
        msg.addProperty("handlerName", handlerName);
        msg.addProperty("data", data);
        if (callback != null) {
            String id = "native_cb_" + ids.incrementAndGet();
            pending.put(id, callback);
            msg.addProperty("callbackId", id);
        }
        send(msg);
    }

    public void freeMemory() {
        pending.clear();
        handlers.clear();
    }

    private void send(JsonObject msg) {
        evaluate(RECEIVE_FUNCTION + "(" + gson.toJson(msg.toString()) + ");");
    }

    private void evaluate(final String js) {
        Runnable r = () -> webView.evaluateJavascript(js, null);
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else main.post(r);
    }

    private final class NativeObject {
        @JavascriptInterface
        public void postMessage(final String json) {
            main.post(() -> {
                try {
                    dispatch(json);
                } catch (RuntimeException e) {
                    Log.e("BridgeTiny", "bad message " + json, e);
                }
            });
        }
    }
}
