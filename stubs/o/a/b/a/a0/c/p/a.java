// Stand-in for the XMPP client library (Tigase Jaxmpp, obfuscated names): modules.auth.AuthModule's
// AuthFailedHandler and event (the SASL exchange itself is done by the connector, o.a.b.a.g_2).
package o.a.b.a.a0.c.p;

public final class a {
    private a() {}

    /** AuthFailedHandler */
    public interface g_2 {
        void c(o.a.b.a.n_2 sessionObject, f_2.d_2 error);

        final class a_2 extends o.a.b.a.w.b<g_2> {
            private final f_2.d_2 error;

            public a_2(o.a.b.a.n_2 sessionObject, f_2.d_2 error) {
                super(sessionObject);
                this.error = error;
            }

            @Override
            protected void c(g_2 handler) { handler.c(sessionObject, error); }
        }
    }
}
