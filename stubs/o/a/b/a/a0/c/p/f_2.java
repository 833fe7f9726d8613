// Stand-in for the XMPP client library (Tigase Jaxmpp, obfuscated names): modules.auth.SaslModule's
// SaslError, the condition of a SASL <failure>.
package o.a.b.a.a0.c.p;

public final class f_2 {
    private f_2() {}

    /** SaslError */
    public enum d_2 {
        aborted, account_disabled, credentials_expired, encryption_required, incorrect_encoding,
        invalid_authzid, invalid_mechanism, malformed_request, mechanism_too_weak, not_authorized,
        server_not_trusted, temporary_auth_failure;

        /** The error named by a <failure> child, or not_authorized. */
        public static d_2 a(String elementName) {
            for (d_2 v : values()) if (v.name().replace('_', '-').equals(elementName)) return v;
            return not_authorized;
        }
    }
}
