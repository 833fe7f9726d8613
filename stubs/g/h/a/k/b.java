// Stands in for OkGo's PostRequest (com.lzy.okgo.request.PostRequest) as g.h.a.k.b: a POST on
// OkHttp; upJson_2(json) = upJson, the body sent as application/json;charset=utf-8.
package g.h.a.k;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

public class b<T> extends g.h.a.k.c.d_2<T, b<T>> {
    private RequestBody body = RequestBody.create(new byte[0], null);

    public b(String url) {
        super(url);
    }

    public b<T> upJson_2(String json) {
        body = RequestBody.create(json, MediaType.get("application/json;charset=utf-8"));
        return this;
    }

    @Override
    protected Request buildRequest() {
        return new Request.Builder().url(url).post(body).build();
    }
}
