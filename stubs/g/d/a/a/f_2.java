// Stand-in for the JCamera library's focus callback (CameraInterface.FocusCallback), called under its
// obfuscated name g.d.a.a.f_2: a() = focus done.
package g.d.a.a;

public interface f_2 {
    void a();
}
