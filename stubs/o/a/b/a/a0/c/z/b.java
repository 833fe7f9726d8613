// Stand-in for the XMPP client library (Tigase Jaxmpp, obfuscated names): modules.registration.
// UnifiedRegistrationForm: the server's registration form (a data form, or the legacy fields made
// into one); P username, O password, N email, plus the inherited A addTextSingleField.
package o.a.b.a.a0.c.z;

public class b extends o.a.b.a.a0.b.f_2 {
    private final boolean legacy;

    public b() {
        super(o.a.b.a.a0.b.n_2.submit);
        legacy = true;
    }

    public b(o.a.b.a.a0.d.a response) {
        super(dataForm(response));
        legacy = response.M() == null || response.M().q("x", XMLNS) == null;
    }

    private static o.a.b.a.z.b dataForm(o.a.b.a.a0.d.a response) {
        o.a.b.a.z.b query = response.M();
        o.a.b.a.z.b x = query == null ? null : query.q("x", XMLNS);
        if (x != null) return x;
        o.a.b.a.a0.b.f_2 form = new o.a.b.a.a0.b.f_2(o.a.b.a.a0.b.n_2.form);
        if (query != null) {
            for (o.a.b.a.z.b c : query.d()) {
                if (!c.getName().equals("instructions") && !c.getName().equals("registered")) form.A(c.getName(), c.getValue());
            }
        }
        return form;
    }

    /** Whether the server asked with legacy fields (not a data form). */
    public boolean G() { return legacy; }

    /** setEmail */
    public void N(String email) { A("email", email); }

    /** setPassword */
    public void O(String password) { A("password", password); }

    /** setUsername */
    public void P(String username) { A("username", username); }
}
