// Stands in for OkGo's Callback interface (com.lzy.okgo.callback.Callback) as g.h.a.d.b:
// e = onStart, c = onSuccess, b = onError, d = downloadProgress, plus the body conversion.
package g.h.a.d;

@SuppressWarnings("rawtypes")
public interface b<T> {
    void e(g.h.a.k.c.d_2<T, ? extends g.h.a.k.c.d_2> request);

    void c(g.h.a.j.e_2<T> response);

    void b(g.h.a.j.e_2<T> response);

    void d(g.h.a.j.d_2 progress);

    T convertResponse(okhttp3.Response response) throws Throwable;
}
