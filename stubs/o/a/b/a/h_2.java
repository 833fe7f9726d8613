// Stand-in for the XMPP client library (Tigase Jaxmpp, obfuscated names): Context, what modules and
// rooms reach the session, event bus, modules and writer through.
package o.a.b.a;

public interface h_2 {
    /** getSessionObject */
    n_2 a();

    /** getEventBus */
    o.a.b.a.w.c_2 b();

    /** getModuleProvider */
    s c();

    /** getWriter */
    l_2 d();
}
