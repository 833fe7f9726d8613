// Stand-in for the XMPP client library (Tigase Jaxmpp, obfuscated names): modules.registration.
// InBandRegistrationModule (XEP-0077): a() asks the server's form and fires ReceivedRequestedFields;
// b1(form, callback) registers.
package o.a.b.a.a0.c.z;

public class a extends o.a.b.a.a0.c.b<o.a.b.a.a0.d.a> {
    public static final String XMLNS = "jabber:iq:register";

    @Override
    public o.a.b.a.v.a P() { return null; }

    @Override
    public Object b() { return null; }

    @Override
    public void H0(o.a.b.a.a0.d.a stanza) {}

    private o.a.b.a.i_2 domain() {
        Object d = session().a("domainName");
        return o.a.b.a.i_2.f(d != null ? d.toString() : session().f().d());
    }

    /** start: asks the registration form */
    public void a() {
        o.a.b.a.a0.d.a iq = o.a.b.a.a0.d.a.L();
        iq.K(o.a.b.a.a0.d.e_2.get);
        iq.J(domain());
        iq.i(new o.a.b.a.z.b("query", null, XMLNS));
        // A failed write is swallowed here; the library's start throws it instead.
        try {
            context.d().b(iq, null, new o.a.b.a.c_2() {
                @Override
                public void a(o.a.b.a.a0.d.d_2 response) {
                    o.a.b.a.a0.d.a result = (o.a.b.a.a0.d.a) response;
                    fire(new d_2.a_2(session(), result, new b(result)));
                }

                // An error answer is dropped here; the library's module fires a received-error
                // event for it.
                @Override
                public void b(o.a.b.a.a0.d.d_2 response, o.a.b.a.q.a error) {}

                // A timeout is dropped too; the library fires a timeout event.
                @Override
                public void c() {}
            });
        } catch (o.a.b.a.x.a ignored) {
        }
    }

    /** register(form, callback) */
    public void b1(b form, o.a.b.a.c_2 callback) throws o.a.b.a.x.a {
        o.a.b.a.a0.d.a iq = o.a.b.a.a0.d.a.L();
        iq.K(o.a.b.a.a0.d.e_2.set);
        iq.J(domain());
        o.a.b.a.z.b query = iq.i(new o.a.b.a.z.b("query", null, XMLNS));
        if (form.G()) {
            for (o.a.b.a.a0.b.a<?> f : form.C()) {
                if (f.t() != null && !"FORM_TYPE".equals(f.t())) query.i(new o.a.b.a.z.b(f.t(), String.valueOf(f.m()), null));
            }
        } else {
            query.i(form.E(o.a.b.a.a0.b.n_2.submit));
        }
        context.d().b(iq, null, callback);
    }

    /** ReceivedRequestedFieldsHandler */
    public interface d_2 {
        void h0(o.a.b.a.n_2 sessionObject, o.a.b.a.a0.d.a stanza, b form);

        final class a_2 extends o.a.b.a.w.b<d_2> {
            private final o.a.b.a.a0.d.a stanza;
            private final b form;

            public a_2(o.a.b.a.n_2 sessionObject, o.a.b.a.a0.d.a stanza, b form) {
                super(sessionObject);
                this.stanza = stanza;
                this.form = form;
            }

            @Override
            protected void c(d_2 handler) { handler.h0(sessionObject, stanza, form); }
        }
    }
}
