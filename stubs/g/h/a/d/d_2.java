// Stands in for OkGo's StringCallback (com.lzy.okgo.callback.StringCallback) as g.h.a.d.d_2: the
// body is read as a String.
package g.h.a.d;

public abstract class d_2 extends a<String> {
    @Override
    public String convertResponse(okhttp3.Response response) throws Throwable {
        return response.body() == null ? null : response.body().string();
    }
}
