// Stands in for OkGo's base request (com.lzy.okgo.request.base.Request) as g.h.a.k.c.d_2:
// execute() runs the call on OkHttp and returns the okhttp3.Response; execute(callback) runs it
// in the background and reports e (start), d (download progress), c (success) or b (error) on the
// main looper.
package g.h.a.k.c;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

@SuppressWarnings("rawtypes")
public abstract class d_2<T, R extends d_2> {
    protected final String url;

    protected d_2(String url) {
        this.url = url;
    }

    protected abstract Request buildRequest();

    public Response execute() throws IOException {
        return g.h.a.a.h().i().newCall(buildRequest()).execute();
    }

    /**
     * Only e, c and b are called back; OkGo also calls onFinish after success or error, and its
     * cache modes are not applied in this stub.
     */
    public void execute(final g.h.a.d.b<T> callback) {
        runOnMain(() -> {
            if (callback != null) callback.e(this);
            Call call = g.h.a.a.h().i().newCall(buildRequest());
            call.enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(Call c, IOException e) {
                    if (callback != null) runOnMain(() -> callback.b(new g.h.a.j.e_2<T>(null, null, e)));
                }

                @Override
                public void onResponse(Call c, Response response) {
                    if (callback == null) {
                        response.close();
                        return;
                    }
                    try {
                        if (!response.isSuccessful()) throw new IOException("HTTP " + response.code() + " " + url);
                        T body = callback.convertResponse(response);
                        runOnMain(() -> callback.c(new g.h.a.j.e_2<T>(body, response, null)));
                    } catch (Throwable t) {
                        runOnMain(() -> callback.b(new g.h.a.j.e_2<T>(null, response, t)));
                    } finally {
                        response.close();
                    }
                }
            });
        });
    }

    public static void runOnMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else new Handler(Looper.getMainLooper()).post(r);
    }
}
