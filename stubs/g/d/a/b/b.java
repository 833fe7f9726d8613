// Stand-in for the JCamera library's ClickListener, called under its obfuscated name g.d.a.b.b:
// a() = the button was clicked.
package g.d.a.b;

public interface b {
    void a();
}
