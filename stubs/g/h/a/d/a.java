// Stands in for OkGo's AbsCallback (com.lzy.okgo.callback.AbsCallback) as g.h.a.d.a: start and
// progress do nothing, an error is logged; the subclass handles success.
package g.h.a.d;

import android.util.Log;

@SuppressWarnings("rawtypes")
public abstract class a<T> implements b<T> {
    @Override
    public void e(g.h.a.k.c.d_2<T, ? extends g.h.a.k.c.d_2> request) {
    }

    @Override
    public void b(g.h.a.j.e_2<T> response) {
        Log.w("OkGo", "request failed", response.getException());
    }

    @Override
    public void d(g.h.a.j.d_2 progress) {
    }
}
