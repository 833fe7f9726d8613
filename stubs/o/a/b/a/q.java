// Stand-in for the XMPP client library (Tigase Jaxmpp, obfuscated names): XMPPException and its
// ErrorCondition (the stanza error conditions of RFC 6120).
package o.a.b.a;

public class q extends o.a.b.a.x.a {
    private final a condition;

    public q(a condition) {
        super(String.valueOf(condition));
        this.condition = condition;
    }

    /** getCondition */
    public a a() { return condition; }

    public enum a {
        bad_request, conflict, feature_not_implemented, forbidden, gone, internal_server_error,
        item_not_found, jid_malformed, not_acceptable, not_allowed, not_authorized, payment_required,
        policy_violation, recipient_unavailable, redirect, registration_required, remote_server_not_found,
        remote_server_timeout, resource_constraint, service_unavailable, subscription_required,
        undefined_condition, unexpected_request;

        /** getElementName */
        public String a() { return name().replace('_', '-'); }

        /** The condition of an <error> element's children, or null when none is named. */
        public static a b(o.a.b.a.z.b error) {
            if (error == null) return null;
            for (o.a.b.a.z.b child : error.d()) {
                for (a v : values()) if (v.a().equals(child.getName())) return v;
            }
            return null;
        }
    }
}
