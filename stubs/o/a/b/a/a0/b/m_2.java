// Stand-in for the XMPP client library (Tigase Jaxmpp, obfuscated names): xmpp.forms.TextSingleField.
package o.a.b.a.a0.b;

public class m_2 extends a<String> {
    public m_2(o.a.b.a.z.b field) { super(field); }

    @Override
    public String m() { return text(); }

    @Override
    public void o(String value) { setText(value); }
}
