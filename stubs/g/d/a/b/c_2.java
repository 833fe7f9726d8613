// Stand-in for the JCamera library's ErrorListener, called under its obfuscated name g.d.a.b.c_2:
// onError() = the camera could not be opened, a() = no permission to record audio.
package g.d.a.b;

public interface c_2 {
    void onError();

    void a();
}
