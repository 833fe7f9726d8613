// Stand-in for the XMPP client library (Tigase Jaxmpp, obfuscated names): connector.StreamError, the
// condition of a <stream:error> (toString gives its name, e.g. "conflict", "reset").
package o.a.b.a.u;

public enum h_2 {
    bad_format, bad_namespace_prefix, conflict, connection_timeout, host_gone, host_unknown,
    improper_addressing, internal_server_error, invalid_from, invalid_namespace, invalid_xml,
    not_authorized, not_well_formed, policy_violation, remote_connection_failed, reset,
    resource_constraint, restricted_xml, see_other_host, system_shutdown, undefined_condition,
    unsupported_encoding, unsupported_feature, unsupported_stanza_type, unsupported_version;

    /** The condition named by an element of urn:ietf:params:xml:ns:xmpp-streams, or undefined_condition. */
    public static h_2 a(String elementName) {
        for (h_2 v : values()) if (v.name().replace('_', '-').equals(elementName)) return v;
        return undefined_condition;
    }
}
