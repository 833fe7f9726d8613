// Stands in for OkGo's GetRequest (com.lzy.okgo.request.GetRequest) as g.h.a.k.a: a GET on OkHttp.
package g.h.a.k;

import okhttp3.Request;

public class a<T> extends g.h.a.k.c.d_2<T, a<T>> {
    public a(String url) {
        super(url);
    }

    @Override
    protected Request buildRequest() {
        return new Request.Builder().url(url).get().build();
    }
}
