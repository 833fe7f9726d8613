// Stands in for the HTTP helper OkGo 3.x (com.lzy.okgo.OkGo) under the short names the app calls
// (g.h.a.a): h() = getInstance, k(app) = init, i() = getOkHttpClient, a(url) = get, l(url) = post.
// Requests are carried by OkHttp 4.
package g.h.a;

import android.app.Application;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public final class a {
    private static final a INSTANCE = new a();

    private Application application;
    private OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build();

    private a() {
    }

    public static a h() {
        return INSTANCE;
    }

    public a k(Application app) {
        application = app;
        return this;
    }

    public OkHttpClient i() {
        return client;
    }

    /** GET; raw so that callers may leave out the body type. */
    @SuppressWarnings("rawtypes")
    public static g.h.a.k.a a(String url) {
        return new g.h.a.k.a(url);
    }

    /** POST. */
    public static <T> g.h.a.k.b<T> l(String url) {
        return new g.h.a.k.b<T>(url);
    }
}
