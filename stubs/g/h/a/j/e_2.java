// Stands in for OkGo's Response (com.lzy.okgo.model.Response) as g.h.a.j.e_2: a() = body(), the
// converted body; on failure the exception that ended the call.
package g.h.a.j;

public class e_2<T> {
    private final T body;
    private final okhttp3.Response rawResponse;
    private final Throwable exception;

    public e_2(T body, okhttp3.Response rawResponse, Throwable exception) {
        this.body = body;
        this.rawResponse = rawResponse;
        this.exception = exception;
    }

    public T a() {
        return body;
    }

    public Throwable getException() {
        return exception;
    }

    @Override
    public String toString() {
        return "Response{code=" + (rawResponse == null ? -1 : rawResponse.code())
                + (exception == null ? "" : ", error=" + exception) + "}";
    }
}
