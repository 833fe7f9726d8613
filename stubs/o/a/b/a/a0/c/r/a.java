// Stand-in for the XMPP client library (Tigase Jaxmpp, obfuscated names): modules.disco.DiscoveryModule:
// answers disco#info, asks the server's features after login and fires ServerFeaturesReceivedEvent.
package o.a.b.a.a0.c.r;

import java.util.ArrayList;
import java.util.List;

public class a extends o.a.b.a.a0.c.b<o.a.b.a.a0.d.a> {
    public static final String INFO_XMLNS = "http://jabber.org/protocol/disco#info";

    @Override
    public void J0(o.a.b.a.h_2 context) {
        super.J0(context);
        context.b().a(o.a.b.a.j_2.l_2.a.class, sessionObject -> {
            try {
                a();
            } catch (o.a.b.a.x.a ignored) {
            }
        });
    }

    @Override
    public o.a.b.a.v.a P() { return crit("iq", "get", "query", INFO_XMLNS); }

    @Override
    public Object b() { return new String[]{INFO_XMLNS}; }

    /** Answers disco#info with the client identity and the features of the registered modules. */
    @Override
    public void H0(o.a.b.a.a0.d.a stanza) throws o.a.b.a.x.a {
        o.a.b.a.a0.d.a result = resultOf(stanza);
        o.a.b.a.z.b query = result.i(new o.a.b.a.z.b("query", null, INFO_XMLNS));
        o.a.b.a.z.b identity = query.i(new o.a.b.a.z.b("identity"));
        Object category = session().a("IDENTITY_CATEGORY_KEY");
        Object type = session().a("IDENTITY_TYPE_KEY");
        Object name = session().a("SOFTWARE_VERSION#NAME_KEY");
        identity.j("category", category == null ? "client" : category.toString());
        identity.j("type", type == null ? "pc" : type.toString());
        if (name != null) identity.j("name", name.toString());
        List<String> features = new ArrayList<>();
        for (Object f : moduleFeatures()) if (!features.contains(f.toString())) features.add(f.toString());
        for (String f : features) {
            o.a.b.a.z.b feature = query.i(new o.a.b.a.z.b("feature"));
            feature.j("var", f);
        }
        write(result);
    }

    private List<Object> moduleFeatures() {
        List<Object> all = new ArrayList<>();
        // Features come only from these five module classes, unlike the library, which gathers the
        // features of every registered module.
        for (Class<?> c : new Class<?>[]{o.a.b.a.a0.c.r.a.class, o.a.b.a.a0.c.j_2.class, o.a.b.a.a0.c.e_2.class,
                o.a.b.a.a0.c.q.e_2.class, o.a.b.a.a0.c.v.c_2.class}) {
            Object m = context.c().f(c);
            Object f = m == null ? null : ((o.a.b.a.r) m).b();
            if (f instanceof String[]) for (String s : (String[]) f) all.add(s);
        }
        return all;
    }

    /** Asks the server's disco#info and fires ServerFeaturesReceivedEvent with its features. */
    public void a() throws o.a.b.a.x.a {
        o.a.b.a.d_2 user = session().f();
        Object domain = session().a("domainName");
        o.a.b.a.a0.d.a iq = o.a.b.a.a0.d.a.L();
        iq.K(o.a.b.a.a0.d.e_2.get);
        iq.J(o.a.b.a.i_2.f(domain != null ? domain.toString() : user.d()));
        iq.i(new o.a.b.a.z.b("query", null, INFO_XMLNS));
        context.d().b(iq, null, new o.a.b.a.c_2() {
            @Override
            public void a(o.a.b.a.a0.d.d_2 response) {
                List<String> vars = new ArrayList<>();
                o.a.b.a.z.b query = response.q("query", INFO_XMLNS);
                if (query != null) for (o.a.b.a.z.b f : query.e("feature")) if (f.a("var") != null) vars.add(f.a("var"));
                fire(new f_2.a_2(session(), (o.a.b.a.a0.d.a) response, vars.toArray(new String[0])));
            }

            @Override
            public void b(o.a.b.a.a0.d.d_2 response, o.a.b.a.q.a error) {}

            @Override
            public void c() {}
        });
    }

    /** ServerFeaturesReceivedHandler */
    public interface f_2 {
        void g(o.a.b.a.n_2 sessionObject, o.a.b.a.a0.d.a stanza, String[] features);

        final class a_2 extends o.a.b.a.w.b<f_2> {
            private final o.a.b.a.a0.d.a stanza;
            private final String[] features;

            public a_2(o.a.b.a.n_2 sessionObject, o.a.b.a.a0.d.a stanza, String[] features) {
                super(sessionObject);
                this.stanza = stanza;
                this.features = features;
            }

            @Override
            protected void c(f_2 handler) { handler.g(sessionObject, stanza, features); }
        }
    }
}
