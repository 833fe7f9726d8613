// Stand-in for the XMPP client library (Tigase Jaxmpp, obfuscated names): modules.AbstractStanzaExtendableModule,
// the base of modules that take stanzas of one kind: P() getCriteria, H0 process(stanza), b() getFeatures.
package o.a.b.a.a0.c;

public abstract class b<T extends o.a.b.a.a0.d.d_2> implements o.a.b.a.r {
    protected o.a.b.a.h_2 context;

    @Override
    public void J0(o.a.b.a.h_2 context) { this.context = context; }

    @Override
    public abstract o.a.b.a.v.a P();

    @Override
    public abstract Object b();

    /** process(stanza) */
    public abstract void H0(T stanza) throws o.a.b.a.x.a;

    @Override
    @SuppressWarnings("unchecked")
    public void I0(o.a.b.a.z.b element) throws o.a.b.a.x.a { H0((T) o.a.b.a.a0.d.d_2.y(element)); }

    protected void write(o.a.b.a.z.b element) throws o.a.b.a.x.a { context.d().a(element); }

    protected void fire(o.a.b.a.w.b<?> event) { context.b().c(event); }

    protected o.a.b.a.n_2 session() { return context.a(); }

    /** Criteria: an element of this name, with (when given) a child of this name and namespace. */
    public static o.a.b.a.v.a crit(final String name, final String type, final String childName, final String childXmlns) {
        return new o.a.b.a.v.a() {
            @Override
            public o.a.b.a.v.a a(o.a.b.a.v.a criteria) { return this; }

            @Override
            public boolean b(o.a.b.a.z.b element) {
                if (!name.equals(element.getName())) return false;
                if (type != null && !type.equals(element.a("type"))) return false;
                return childName == null || element.q(childName, childXmlns) != null;
            }
        };
    }

    /** An IQ result addressed back to the sender of the request. */
    protected static o.a.b.a.a0.d.a resultOf(o.a.b.a.a0.d.d_2 request) {
        o.a.b.a.a0.d.a iq = o.a.b.a.a0.d.a.L();
        iq.K(o.a.b.a.a0.d.e_2.result);
        iq.I(request.D());
        iq.J(request.C());
        return iq;
    }
}
